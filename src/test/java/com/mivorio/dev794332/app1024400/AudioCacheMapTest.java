/*
 * Checks AudioCacheMap's size limit: with room for two entries, a third entry pushes out the
 * lowest priority one, deletes the file it kept and reports it to the listener.
 */
package com.mivorio.dev794332.app1024400;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void pastItsSizeTheLowestPriorityEntryGoesWithItsKeptFile() throws IOException {
        final List<String> deleted = new ArrayList<>();
        // The listener records each call as key and result, so the deletion of a reporting true
        // reads "a true".
        AudioCacheMap map = new AudioCacheMap(2, (key, fileName, result) -> deleted.add(key + " " + result));
        File file = folder.newFile("a.mp3");
        map.setKeepFlag("a", true);
        map.setPath("a", file.getPath());
        map.setPriority("b", 5);
        map.setPriority("c", 1);

        assertFalse(map.isFileReady("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a true"), deleted);
        // Adding d leaves b ready and c not, and calls the listener no more.
        map.setPriority("d", 1);
        assertTrue(map.isFileReady("b"));
        assertFalse(map.isFileReady("c"));
        assertEquals(1, deleted.size());
    }
}
