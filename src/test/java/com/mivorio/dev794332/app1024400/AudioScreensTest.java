/*
 * Opens each of the five audio screens at its dashboard position and checks the rows its playlist
 * produces. It then taps one row to check that the controls follow AudioService, and reads that
 * screen's own track-info dialog. The screens differ in what the dialog holds: file title and
 * description, ID3 tags, live stream status, or podcast episode text. Position 3 also checks which
 * file its own manager saves the expanded playlist to.
 */
package com.mivorio.dev794332.app1024400;

import static com.mivorio.dev794332.app1024400.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each screen as the dashboard opens it: its playlist shows, a tap plays the track through
 * AudioService, and a long press shows the track's info as that screen's code does.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * A fresh driver for each test, stopped afterwards, so each screen starts with no track
     * playing.
     */
    private ScreenDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new ScreenDriver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Waits until the list holds exactly as many rows as there are titles, so a playlist still
     * expanding is never compared. It then matches each row's title in order.
     */
    private void showsRows(String... titles) throws Exception {
        driver.runUntil(() -> driver.list().getAdapter() != null
                && driver.list().getAdapter().getItemCount() == titles.length);
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(driver.row(i), R.id.row_title));
        }
    }

    /** Taps the row; the controls and the row follow the track AudioService plays. */
    private void tapPlays(int row, String title) throws Exception {
        // The tapped row must become the playlist's current index. Worked numbers: the seek bar
        // max is the duration in milliseconds, 90000, and the total time label shows those 90
        // seconds as 1:30.
        driver.row(row).performClick();
        driver.runUntil(() -> driver.audio.get().isPlaying());
        assertEquals(row, driver.audio.get().getPlaylist().getCurrentIndex());
        assertEquals(title, text(driver.screen(), R.id.track_title));
        assertEquals("1:30", text(driver.screen(), R.id.time_total));
        assertEquals(90000, ((SeekBar) driver.screen().findViewById(R.id.seekbar)).getMax());
        assertEquals("Playing", text(driver.row(row), R.id.row_state));
    }

    @Test
    public void audio585638() throws Exception {
        driver.open(0, Audio585638.class);
        showsRows("Intro One", "Web Sample One", "Silent Radio One");
        tapPlays(1, "Web Sample One");
        // This screen shows a file's title and description, not its tags.
        Dialog info = driver.trackInfo(0);
        assertEquals("Intro One", text(info, R.id.title_text));
        assertNull(text(info, R.id.artist_text));
        assertEquals("A short silent track bundled with the app.", text(info, R.id.description_text));
    }

    @Test
    public void audio585642() throws Exception {
        driver.open(1, Audio585642.class);
        showsRows("Intro Two", "Web Sample Two", "Silent Radio Two",
                "Quiet Cast Two, episode 1", "Quiet Cast Two, episode 2");
        tapPlays(4, "Quiet Cast Two, episode 2");
        // This screen shows the ID3 tags of the bundled MP3.
        Dialog info = driver.trackInfo(0);
        assertEquals("Bundled Intro", text(info, R.id.title_text));
        assertEquals("Mivorio Players", text(info, R.id.artist_text));
        assertEquals("Bundled Silence", text(info, R.id.album_text));
        assertEquals("2020", text(info, R.id.year_text));
    }

    @Test
    public void audio585645() throws Exception {
        driver.open(2, Audio585645.class);
        showsRows("Intro Three", "Web Sample Three", "Silent Radio Three");
        tapPlays(2, "Silent Radio Three");
        // The live stream's server status, from its /7.html.
        Dialog info = driver.trackInfo(2);
        assertEquals("Silent Radio Three\n\nSilent Radio - Quiet Hour, Part 2", text(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Maximum listeners: 100\nBitrate: 128 kbit/s", text(info, R.id.shoutcast_text));
        assertNull(text(info, R.id.year_text));
    }

    @Test
    public void audio585650() throws Exception {
        driver.open(4, Audio585650.class);
        showsRows("Intro Five", "Web Sample Five", "Silent Radio Five",
                "Quiet Cast Five, episode 1", "Quiet Cast Five, episode 2");
        tapPlays(0, "Intro Five");
        // Row 3 is the first podcast episode; its info has no album, only the episode description.
        Dialog info = driver.trackInfo(3);
        assertEquals("Quiet Cast Five, episode 1", text(info, R.id.title_text));
        assertNull(text(info, R.id.album_text));
        assertEquals("Episode 1 of the silent podcast.", text(info, R.id.description_text));
    }

    @Test
    public void audio585647() throws Exception {
        driver.open(3, Audio585647.class);
        // The podcast expands through the screen's own manager, which saves it as playlist_3 in
        // the screen's own file.
        showsRows("Intro Four", "Web Sample Four", "Silent Radio Four",
                "Quiet Cast Four, episode 1", "Quiet Cast Four, episode 2");
        // The podcast screen saves in the background, so the test waits for SAVED before reading
        // the file.
        driver.runUntil(() -> Audio585647_PlaylistManager.getStatus(driver.screen()) == PlaylistStatus.SAVED);
        // JSON output may write slashes as \/, so they are turned back before looking for the
        // playlist id. The other screen's file must not exist, which shows the save stays in this
        // screen's own file.
        String saved = new String(java.nio.file.Files.readAllBytes(
                driver.screen().getFileStreamPath("Audio585647_playlist.json").toPath()), "UTF-8");
        assertTrue(saved, saved.replace("\\/", "/").contains("\"Audio585647/playlist_3\""));
        assertFalse(driver.screen().getFileStreamPath("Audio585650_playlist.json").exists());
        tapPlays(3, "Quiet Cast Four, episode 1");
        Dialog info = driver.trackInfo(4);
        assertEquals("Quiet Cast Four, episode 2", text(info, R.id.title_text));
        assertEquals("Episode 2 of the silent podcast.", text(info, R.id.description_text));
    }
}
