/*
 * Drives the audio screens through jobs beyond playing a tapped row: transport controls and menu
 * items, the blinking time label, refresh, shuffle, setting a ringtone, sharing, rotation and the
 * up button, plus the track-info case where the screens each answer differently. Every test builds
 * a fresh ScreenDriver, opens one screen by its dashboard position, waits for the playlist rows
 * through the helper open, and then reads the state of the AudioService the driver holds. All
 * screens bind that one service, so modes set on one screen show on the next screen opened. The
 * MediaStore provider below takes the media authority so the ringtone test can read what was
 * inserted.
 */
package com.mivorio.dev794332.app1024400;

import static com.mivorio.dev794332.app1024400.ScreenDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The jobs of the screens besides their main flow, each on one screen, and where the copies differ. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreenJobsTest {
    /**
     * Rebuilt before every test and stopped after it, so no screen or service outlives a test.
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
     * Opens the screen at the given dashboard position and blocks until its list has an adapter
     * with exactly rows items. Without this wait, a playlist that expands in the background, such
     * as the 5-row ones, would be read half built.
     */
    private <T extends Activity> T open(int position, Class<T> screen, int rows) throws Exception {
        T activity = driver.open(position, screen);
        driver.runUntil(() -> driver.list().getAdapter() != null && driver.list().getAdapter().getItemCount() == rows);
        return activity;
    }

    /**
     * Clicks the view with that id on whichever screen the driver shows now, not on a screen held
     * from before a rotation.
     */
    private void click(int id) {
        driver.screen().findViewById(id).performClick();
    }

    /**
     * Takes the next activity the current screen started, checks that it is an ACTION_SEND share,
     * and returns its text so callers can compare the message.
     */
    private String shared() {
        Intent sent = shadowOf(driver.screen()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void controlsAndMenuDriveThePlayerAndTheModesCarryToTheOtherScreens() throws Exception {
        // The screen at position 2 shows three rows and nothing is chosen yet, so the play control
        // starts row 0, "Intro Three".
        Audio585645 screen = open(2, Audio585645.class, 3);
        AudioService service = driver.audio.get();
        click(R.id.play);
        driver.runUntil(service::isPlaying);
        assertEquals("Intro Three", text(screen, R.id.track_title));
        assertNull(text(screen, R.id.play));
        // Advancing the main looper by 2 seconds moves the elapsed-time label to 0:02, so the
        // label follows the player position on the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(screen, R.id.time_current));

        click(R.id.pause);
        driver.runUntil(service::isPaused);
        assertNull(text(screen, R.id.pause));
        // Pausing updates the row as well as the controls: row 0 shows Paused.
        assertEquals("Paused", text(driver.row(0), R.id.row_state));
        click(R.id.next);
        driver.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Web Sample Three", text(screen, R.id.track_title));
        shadowOf(screen).clickMenuItem(R.id.share);
        // The share text is "Listening to ", then the title, then the track's web address, here
        // for row 1.
        assertEquals("Listening to Web Sample Three http://media.example.com/585645/track.mp3", shared());
        click(R.id.prev);
        driver.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
        shadowOf(screen).clickMenuItem(R.id.stop);
        driver.runUntil(service::isStopped);
        // After stop the title label is emptied rather than kept at the last track.
        assertEquals("", text(screen, R.id.track_title));

        // The indicators switch modes and announce them with toasts; the menu item afterwards sets
        // repeat to all tracks directly.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // Opening another screen binds the same service, so its toolbar menu must show shuffle on
        // and repeat all checked, as set on the first screen.
        Audio585638 other = open(0, Audio585638.class, 3);
        Menu menu = other.toolbar.getMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void timeLabelStaysShownWhilePlayingAndBlinksWhilePaused() throws Exception {
        Audio585645 screen = open(2, Audio585645.class, 3);
        AudioService service = driver.audio.get();
        driver.row(0).performClick();
        driver.runUntil(service::isPlaying);
        // Each set gathers the visibilities seen over four 500 ms steps. While playing, only
        // VISIBLE may appear; while paused, exactly two different values must appear, meaning the
        // label toggles within those 2 seconds.
        Set<Integer> playing = new HashSet<>();
        Set<Integer> paused = new HashSet<>();
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            playing.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        click(R.id.pause);
        driver.runUntil(service::isPaused);
        for (int tick = 0; tick < 4; tick++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            paused.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(Collections.singleton(View.VISIBLE), playing);
        assertEquals(2, paused.size());
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithItsIndicator() throws Exception {
        Audio585642 screen = open(1, Audio585642.class, 5);
        // Refresh swaps the menu item's action view for a ProgressBar while the playlist expands
        // again, and clears it once done. The row count must still be 5 afterwards.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(screen.toolbar.getMenu().findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        driver.runUntil(() -> screen.toolbar.getMenu().findItem(R.id.refresh).getActionView() == null);
        assertEquals(5, driver.list().getAdapter().getItemCount());
    }

    @Test
    public void shuffleLeavesTheRowsInPlaceSoATapAndARefreshKeepTheTrackThatPlays() throws Exception {
        // Shuffle must not reorder the rows: row 2 keeps its title, and tapping it plays index 2,
        // so rows and playlist indexes stay matched.
        Audio585650 screen = open(4, Audio585650.class, 5);
        AudioService service = driver.audio.get();
        driver.row(0).performClick();
        driver.runUntil(service::isPlaying);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("Silent Radio Five", text(driver.row(2), R.id.row_title));
        driver.row(2).performClick();
        driver.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 2);
        assertEquals("Silent Radio Five", text(screen, R.id.track_title));

        // After a refresh the same track is still current, and its row is still marked Playing.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        driver.runUntil(() -> screen.toolbar.getMenu().findItem(R.id.refresh).getActionView() == null);
        assertEquals("Playing", text(driver.row(2), R.id.row_state));
        assertEquals("Silent Radio Five", service.getCurrentItem().title);

        // Five next presses from the current track, each waiting for the index to change, must
        // meet five different titles. An order that repeated or skipped a track would give fewer.
        Set<String> played = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            int from = service.getPlaylist().getCurrentIndex();
            played.add(service.getCurrentItem().title);
            click(R.id.next);
            driver.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() != from);
        }
        assertEquals("Next covers every track", 5, played.size());
        assertEquals("Silent Radio Five", text(driver.row(2), R.id.row_title));
    }

    /** The system's media store, as far as SetRingtoneService uses it. */
    public static class MediaStore extends ContentProvider {
        /**
         * Values of the last insert, kept static so the test can read them after the screen's work
         * has called the provider. It is never cleared, so it keeps its value across tests.
         */
        static ContentValues inserted;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Records the values and answers with the table uri plus id 7, which is why the
            // ringtone setting checked below ends in /media/7.
            inserted = values;
            return ContentUris.withAppendedId(uri, 7);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Sets the WRITE_SETTINGS app-op for this app's uid and package. The ringtone test starts with
     * it errored and switches it to allowed before returning from the settings page.
     */
    private void allowWriteSettings(int mode) {
        ((AppOpsManager) driver.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), driver.app.getPackageName(), mode);
    }

    @Test
    public void setAsRingtoneGoesThroughBothPermissionStepsAndSetsTheSound() throws Exception {
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaStore.class).create(info);
        // Storage is reported as mounted, because the public ringtones folder checked below lives
        // on external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        // Listens for the local RINGTONE_SET broadcast, which the test waits on as the sign that
        // the work finished.
        LocalBroadcasts answers = new LocalBroadcasts(driver.app,
                "com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET");
        Audio585650 screen = open(4, Audio585650.class, 5);

        // Long-pressing row 0 and choosing context item 1 brings up an AlertDialog, whose positive
        // button starts the ringtone steps.
        driver.contextMenu(0, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work run. With the app-op errored, the screen then starts the
        // system write-settings page for a result.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        // The test allows the app-op first and then delivers RESULT_OK, as after the user toggles
        // the setting. The screen next asks for the storage permission.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant result 0 is PackageManager.PERMISSION_GRANTED, matching the permission granted
        // to the app just above.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});

        driver.runUntil(() -> !answers.received.isEmpty());
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "intro.mp3");
        assertEquals(driver.app.getAssets().openFd("Audio585650/intro.mp3").getLength(), copy.length());
        assertEquals(copy.getPath(), MediaStore.inserted.getAsString("_data"));
        assertTrue(MediaStore.inserted.getAsBoolean("is_ringtone"));
        assertEquals("content://media/external/audio/media/7",
                Settings.System.getString(driver.app.getContentResolver(), Settings.System.RINGTONE));

        // A live stream is refused with its message.
        driver.contextMenu(2, 3);
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressShareSendsTheTracksText() throws Exception {
        open(0, Audio585638.class, 3);
        // Row 1 with context item 4 shares the same "Listening to" text as the player's share
        // menu.
        driver.contextMenu(1, 4);
        assertEquals("Listening to Web Sample One http://media.example.com/585638/track.mp3", shared());
    }

    @Test
    public void rotationKeepsThePlaylistAndTheTrackInfoAndRebindsTheService() throws Exception {
        Audio585642 screen = open(1, Audio585642.class, 5);
        // Row 3 plays and row 0's info dialog is opened, so both must survive the recreate.
        driver.row(3).performClick();
        driver.runUntil(driver.audio.get()::isPlaying);
        driver.trackInfo(0);

        // recreate gives a new activity instance whose info flag, title and artist fields must
        // carry over. The list is awaited again because the new screen rebuilds it and binds the
        // service again.
        driver.controller.recreate();
        Audio585642 rotated = (Audio585642) driver.screen();
        assertTrue(rotated != screen && rotated.trackInfoShowing);
        assertEquals("Bundled Intro", rotated.trackInfoTitle);
        assertEquals("Mivorio Players", rotated.trackInfoArtist);
        driver.runUntil(() -> driver.list().getAdapter() != null && driver.list().getAdapter().getItemCount() == 5);
        assertEquals("Quiet Cast Two, episode 1", text(rotated, R.id.track_title));
        assertEquals("Playing", text(driver.row(3), R.id.row_state));
    }

    @Test
    public void aTrackTheLaunchAutoPlaysIsNotPlayedAgainAfterARotation() throws Exception {
        // The launch extra AutoPlayTrack 1 plays row 1, and the user then switches to row 2. After
        // recreate, the same launch intent must not restart row 1.
        driver.open(2, Audio585645.class, launch -> launch.putExtra("AutoPlayTrack", 1));
        driver.runUntil(() -> driver.audio.get().isPlaying());
        assertEquals("Web Sample Three", driver.audio.get().getCurrentItem().title);
        driver.row(2).performClick();
        driver.runUntil(() -> "Silent Radio Three".equals(driver.audio.get().getCurrentItem().title));

        driver.controller.recreate();
        driver.runUntil(() -> text(driver.screen(), R.id.track_title) != null);
        // one more pass hands on any PLAY the rotated screen sent
        driver.runUntil(() -> true);
        assertEquals("Silent Radio Three", driver.audio.get().getCurrentItem().title);
    }

    @Test
    public void rotationWhileTheInfoOfABundledTrackLoadsStillShowsIt() throws Exception {
        open(1, Audio585642.class, 5);
        // Row 0's info is asked for, and the screen is rotated before the info arrives; the new
        // instance must still show the bundled track's tags.
        driver.contextMenu(0, 0);
        driver.controller.recreate();
        Audio585642 rotated = (Audio585642) driver.screen();
        // Android shows the progress dialog again, and prepares it, before the playlist is back;
        // Robolectric restores no managed dialog.
        rotated.showDialog(3);
        driver.runUntil(() -> rotated.trackInfoShowing);
        assertEquals("Bundled Intro", rotated.trackInfoTitle);
    }

    @Test
    public void upReturnsToTheDashboard() throws Exception {
        Audio585638 screen = open(0, Audio585638.class, 3);
        // Up starts Dashboard_000 and also finishes this screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Dashboard_000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Breaks the bundled track of the screen's playlist and asks for its info. */
    private Dialog infoOfAMissingAsset(int position, Class<? extends Activity> screen, int rows, String asset) throws Exception {
        // Opens the screen, then points item 0 at the given asset path. Clearing toasts first lets
        // callers tell whether this request raised one.
        open(position, screen, rows);
        ((PlaylistAdapter) driver.list().getAdapter()).getItem(0).uri = asset;
        ShadowToast.reset();
        return driver.trackInfo(0);
    }

    @Test
    public void anAssetThatCannotBeOpenedGetsEachScreensOwnAnswer() throws Exception {
        // 38 (and 45) open the dialog with the playlist's title and description.
        Dialog info = infoOfAMissingAsset(0, Audio585638.class, 3, "Audio585638/missing.mp3");
        assertEquals("Intro One", text(info, R.id.title_text));
        assertEquals("A short silent track bundled with the app.", text(info, R.id.description_text));
        // 42 opens it with its views as they were: empty in a new dialog.
        info = infoOfAMissingAsset(1, Audio585642.class, 5, "Audio585642/missing.mp3");
        assertEquals("", text(info, R.id.title_text));
        // 50 shows its error instead.
        open(4, Audio585650.class, 5);
        ((PlaylistAdapter) driver.list().getAdapter()).getItem(0).uri = "Audio585650/missing.mp3";
        // This screen is driven through contextMenu rather than trackInfo, and the test waits for
        // its error toast instead of reading dialog fields.
        driver.contextMenu(0, 0);
        driver.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to show the track information", ShadowToast.getTextOfLatestToast());
        assertNotNull(ShadowDialog.getLatestDialog());
    }
}
