package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import mediahost.MediaHost;

/** The rules the track info lookups rest on: the stream status page and the ID3 tag. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {

    @Test
    public void statusPageFieldsAndPagesThatAreNotOne() {
        StreamInfo info = ShoutcastMetadataTask.parse("<html><body>3,0,7,50,2,64,A, B and C</body></html>");
        assertEquals(3, info.currentListeners);
        assertEquals("offline", 0, info.streamStatus);
        assertEquals(7, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(64, info.bitrate);
        assertEquals("the song title keeps its commas", "A, B and C", info.getSongTitle());
        assertSame(StreamInfo.empty(), ShoutcastMetadataTask.parse("<html>404 Not Found</html>"));
        assertSame(StreamInfo.empty(), ShoutcastMetadataTask.parse("1,1,x,4,5,6,Song"));
    }

    @Test
    public void aStreamWhoseServerHasNoStatusPageGivesNoInfo() throws Exception {
        File root = Files.createTempDirectory("media").toFile();
        MediaHost host = MediaHost.start(root).useAsProxy();
        AtomicReference<StreamInfo> answer = new AtomicReference<>();
        try {
            new ShoutcastMetadataTask(new MetadataResultReceiver() {
                @Override
                public void receiverFoundShoutcast(String address, StreamInfo info, boolean isPlaying) {
                    answer.set(info);
                }
            }).execute("http://radio.example.org:8000/stream.mp3");
            for (long end = System.currentTimeMillis() + 10000; answer.get() == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            host.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        assertSame(StreamInfo.empty(), answer.get());
    }

    /** An ID3v2.4 frame: its size is synchsafe (7 bits a byte), its text follows an encoding byte. */
    private static byte[] frame(String id, int encoding, byte[] text) {
        int size = text.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(id.getBytes(StandardCharsets.ISO_8859_1), 0, 4);
        out.write(new byte[]{0, 0, (byte) (size >> 7), (byte) (size & 0x7f), 0, 0, (byte) encoding}, 0, 7);
        out.write(text, 0, text.length);
        return out.toByteArray();
    }

    @Test
    public void tagsOfAVersion4TagInUtf16AndTheYearOfItsRecordingTime() throws IOException {
        // A title long enough for sizes over 127 bytes, where synchsafe and plain sizes differ.
        String title = "Song for the Long Night, Played Twice Over by the Quiet Late Orchestra";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(frame("TIT2", 1, ("\ufeff" + title + "\u0000").getBytes(StandardCharsets.UTF_16BE)));
        body.write(frame("TDRC", 0, "2019-05-01".getBytes(StandardCharsets.ISO_8859_1)));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, (byte) (body.size() >> 7), (byte) (body.size() & 0x7f)});
        file.write(body.toByteArray());

        Map<String, String> tags = MetadataLoadTask.readTags(new ByteArrayInputStream(file.toByteArray()));
        assertEquals(title, tags.get("title"));
        assertEquals("2019", tags.get("year"));
        assertEquals(2, tags.size());
        assertTrue("no tag, no tags", MetadataLoadTask.readTags(
                new ByteArrayInputStream(new byte[]{(byte) 0xff, (byte) 0xfb, (byte) 0x90, 0, 0, 0, 0, 0, 0, 0})).isEmpty());
    }
}
