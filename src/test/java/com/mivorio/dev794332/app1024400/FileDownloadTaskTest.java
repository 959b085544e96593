/*
 * Serves a ten-byte file through MediaHost, acting as the HTTP proxy, to
 * FileDownloadTask.download. The download helper records every callback as a string. The test
 * expects the total first, then the running byte count after each 4-byte chunk. It also expects
 * that returning true from onProgress stops the download and deletes the destination file.
 */
package com.mivorio.dev794332.app1024400;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import mediahost.MediaHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MediaHost host;

    /**
     * host is assigned inside the test, so every test must start it before this runs.
     */
    @After
    public void tearDown() {
        host.stop();
    }

    /** Records the progress it is told, and asks to stop at stopAt. */
    private static List<String> download(File to, final long stopAt) throws IOException {
        final List<String> calls = new ArrayList<>();
        // With the host as proxy, the path /a.mp3 of this address is answered from the file
        // written at the temporary folder's root.
        FileDownloadTask.download("http://media.example.org/a.mp3", to, "audio/*",
                Collections.singletonList("text/html"), new FileDownloadTask.DownloadCallback() {
                    @Override
                    public int getChunkSize() {
                        // With 4-byte chunks, ten bytes report 4, 8 and then 10, so the last chunk
                        // is short.
                        return 4;
                    }

                    @Override
                    public void setTotalBytes(long totalBytes) {
                        calls.add("total " + totalBytes);
                    }

                    @Override
                    public boolean onProgress(long progressBytes) {
                        calls.add(String.valueOf(progressBytes));
                        // A stopAt of -1 never equals a byte count, so the whole file downloads. A
                        // stopAt of 4 stops after the first chunk.
                        return progressBytes == stopAt;
                    }
                });
        return calls;
    }

    @Test
    public void reportsTheTotalThenEachChunkAndStopsWhenToldLeavingNoFile() throws IOException {
        byte[] data = "0123456789".getBytes();
        Files.write(folder.newFile("a.mp3").toPath(), data);
        host = MediaHost.start(folder.getRoot()).useAsProxy();
        File to = new File(folder.getRoot(), "out.mp3");

        assertEquals(Arrays.asList("total 10", "4", "8", "10"), download(to, -1));
        assertArrayEquals(data, Files.readAllBytes(to.toPath()));

        // This reuses the destination that already holds the complete copy, so the missing file
        // afterwards shows the stopped download removed it.
        assertEquals(Arrays.asList("total 10", "4"), download(to, 4));
        assertFalse(to.exists());
    }
}
