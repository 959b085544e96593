/*
 * Tests AudioService on its own, with no screen: setUp binds it the way the screens do and keeps
 * the instance, and each test drives it with start intents and reads back the state broadcasts.
 * The checks cover transport actions and their state sequence, what happens when a track ends
 * under each repeat mode, and shuffle with out-of-range indexes. The last two tests send a PLAY
 * naming a playlist the service does not hold, then pass the LOAD it sends on to Audio585638's
 * playlist manager, with and without a saved file.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player service, bound as the screens bind it, playing Audio585638's playlist. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names the service uses.
     */
    private static final String P = "com.mivorio.dev794332.app1024400.";
    private static final String STATE_CHANGED = P + "broadcast.STATE_CHANGED";
    /**
     * Action prefix of Audio585638's playlist manager, used to build its LOAD, EXPAND and
     * broadcast names.
     */
    private static final String M = Audio585638_PlaylistManager.getActionPrefix();
    private static final String FILE = "Audio585638_playlist.json";

    private Application app;
    private LocalBroadcasts broadcasts;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every media source gets a 1000 ms duration and no preparing delay, so idling the looper
        // for 1000 ms plays a track to its end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        broadcasts = new LocalBroadcasts(app, STATE_CHANGED, P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        // The binder from onBind is registered for bindService, so the bind below hands back this
        // controller's service rather than a new one.
        controller = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                controller.get().onBind(null));
        // The connection unwraps the ServiceBinder's reference to reach the service object the
        // tests call directly.
        app.bindService(new Intent(P + "audio.action.START", null, app, AudioService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected. Clearing started services afterwards means
        // getNextStartedService only sees intents sent later.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices();
    }

    /**
     * Builds Audio585638's playlist from its resource arrays, with the id and owner class that
     * screen uses. Each call makes a new object, so two calls can be compared.
     */
    private Playlist screenPlaylist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.playlistId = "Audio585638/playlist_0";
        builder.ownerClassName = P + "Audio585638";
        return builder.addTracks(app, R.array.Audio585638_track_files, R.array.Audio585638_track_titles,
                R.array.Audio585638_track_descriptions, R.array.Audio585638_track_types).build();
    }

    /**
     * Runs one start command on the service with the action and, when given, the track index
     * extra. The command goes straight to onStartCommand.
     */
    private void send(String action, Integer index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index != null) intent.putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, 1);
    }

    /** The states broadcast since the last call, once the main looper has run for the given time. */
    private List<String> states(long millis) {
        // Keeps only STATE_CHANGED broadcasts, in order, and then clears the list, so the next
        // call sees only new ones; other broadcasts are dropped as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        List<String> states = new ArrayList<>();
        for (Intent i : broadcasts.received) {
            if (STATE_CHANGED.equals(i.getAction())) states.add(i.getStringExtra(P + "extra.STATE"));
        }
        broadcasts.received.clear();
        return states;
    }

    /**
     * Reads the states without advancing time, so only broadcasts already delivered count.
     */
    private List<String> states() {
        return states(0);
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playsPausesStopsAndSteps() throws Exception {
        Playlist playlist = screenPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 1);
        assertEquals(AudioService.PlayerState.Preparing.name(), broadcasts.await(STATE_CHANGED).getStringExtra(P + "extra.STATE"));
        assertEquals(playlist.getItem(1).title, broadcasts.await(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertEquals(Arrays.asList("Playing"), states());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        // The duration 1000 comes from the MediaInfo set in setUp.
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), null);
        assertEquals(Arrays.asList("Paused"), states());
        assertEquals(AudioService.PlayerState.Paused, playlist.playerState);
        // Playing the same index while paused resumes without a Preparing step.
        send(service.getPlayAction(), 1);
        assertEquals("a paused track resumes", Arrays.asList("Playing"), states());

        send(service.getNextAction(), null);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(2, current());
        send(service.getPreviousAction(), null);
        // The states from the step back are read and dropped; only the index matters here.
        states();
        assertEquals(1, current());

        // the asset track plays from the bundled file
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertTrue(service.getCurrentItem().isAsset());

        // After stop the service holds no track and reports position -1.
        send(service.getStopAction(), null);
        assertEquals(Arrays.asList("Stopped"), states());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        Playlist playlist = screenPlaylist();
        int last = playlist.size() - 1;
        service.setPlaylist(playlist);
        // Worked example with Audio585638's three tracks: play index 1 and discard its states.
        // Idling 1000 ms ends it, so index 2 prepares and plays. After 1000 ms more with repeat
        // off, playback stops and stays on index 2.
        send(service.getPlayAction(), last - 1);
        states();
        assertEquals(Arrays.asList("Preparing", "Playing"), states(1000));
        assertEquals(last, current());
        assertEquals("off: stops after the last", Arrays.asList("Stopped"), states(1000));
        assertEquals(last, current());

        // One-track repeat replays index 0 when it ends; all-tracks repeat later wraps from the
        // last index to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        states();
        assertEquals(Arrays.asList("Preparing", "Playing"), states(1000));
        assertEquals("one: repeats", 0, current());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), last);
        states();
        assertEquals(Arrays.asList("Preparing", "Playing"), states(1000));
        assertEquals("all: wraps", 0, current());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndBadIndexesPlayNothing() {
        Playlist playlist = screenPlaylist();
        Playlist unshuffled = screenPlaylist();
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        states();
        AudioItem playing = service.getCurrentItem();
        // Shuffle reorders the items, but the current track keeps index 2, so the service's item
        // and playback stay as they were.
        playlist.shuffle();
        assertFalse(playlist.hasSameOrder(unshuffled));
        assertSame(playing, playlist.getCurrentItem());
        assertEquals("the track keeps its place", 2, playlist.getCurrentIndex());
        assertSame(playing, service.getCurrentItem());
        assertTrue(service.isPlaying());

        // Indexes -1 and size are both out of range: lookups give null, and a PLAY after a stop
        // yields only Stopped.
        for (int bad : new int[]{-1, playlist.size()}) {
            assertNull(playlist.getItem(bad));
            assertNull(playlist.getTrackUri(bad));
            assertFalse(playlist.isCurrentIndex(bad));
            send(service.getStopAction(), null);
            send(service.getPlayAction(), bad);
            assertEquals(Arrays.asList("Stopped"), states());
        }
        // Setting an index past the end sets the current index to -1. Previous from there goes to
        // the last index, size - 1, just as from the first.
        playlist.setCurrentIndex(playlist.size());
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        playlist.previous();
        assertEquals("previous from none or the first goes to the last", playlist.size() - 1, playlist.getCurrentIndex());
    }

    /** A PLAY intent as the screens give it to the cache, with Audio585638's manager LOAD. */
    private void sendPlay(int index) {
        // The PLAY carries the playlist id, the manager's prefix and a PendingIntent wrapping the
        // manager's LOAD for the file. The service holds no playlist yet, and none is set right
        // after the command.
        Intent load = Audio585638_PlaylistManager.createLoadIntent(app, FILE);
        controller.withIntent(new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", index)
                .putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", "Audio585638/playlist_0")
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio585638_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7, load, 0))).startCommand(0, 1);
        assertNull(service.getPlaylist());
    }

    /** Hands the intent the service sent on to the manager, as Android would. */
    private void startSentIntent(ServiceController<Audio585638_PlaylistManager> manager) {
        // Robolectric only records started services, so the next one, which must be the manager's
        // LOAD, is handed to the manager controller by hand.
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(M + "action.LOAD", sent.getAction());
        manager.withIntent(sent).startCommand(0, 1);
    }

    @Test
    public void playIntentLoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        // The playlist is saved first so the LOAD finds it. After the state broadcast, the service
        // holds a playlist with the same id and order, current at index 1.
        Playlist saved = screenPlaylist();
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        sendPlay(1);
        startSentIntent(Robolectric.buildService(Audio585638_PlaylistManager.class).create());
        broadcasts.await(STATE_CHANGED);
        assertTrue(service.getPlaylist().isSamePlaylist(saved) && service.getPlaylist().hasSameOrder(saved));
        assertEquals(1, current());
        assertEquals(saved.getTrackUri(1), service.getCurrentItem().uri);
    }

    @Test
    public void playIntentWaitsForTheExpansionWhenNothingIsSaved() throws Exception {
        // With the file deleted, LOAD answers PLAYLIST_NOT_LOADED.
        app.deleteFile(FILE);
        LocalBroadcasts managerBroadcasts = new LocalBroadcasts(app, M + "broadcast.PLAYLIST_NOT_LOADED", M + "broadcast.PLAYLIST_SAVED");
        ServiceController<Audio585638_PlaylistManager> manager = Robolectric.buildService(Audio585638_PlaylistManager.class).create();
        sendPlay(2);
        startSentIntent(manager);
        managerBroadcasts.await(M + "broadcast.PLAYLIST_NOT_LOADED");

        // what the screen does then: expand and save
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        // A shell playlist holding only the id becomes the manager's current one. EXPAND then
        // fills it from the resource arrays and saves it to the same file.
        shell.playlistId = "Audio585638/playlist_0";
        Audio585638_PlaylistManager.setCurrentPlaylist(shell.build());
        String x = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.";
        manager.withIntent(new Intent(M + "action.EXPAND")
                .putExtra(x + "FILES_RES_ID", R.array.Audio585638_track_files)
                .putExtra(x + "TITLES_RES_ID", R.array.Audio585638_track_titles)
                .putExtra(x + "DESCRIPTIONS_RES_ID", R.array.Audio585638_track_descriptions)
                .putExtra(x + "TRACK_TYPES_RES_ID", R.array.Audio585638_track_types)
                .putExtra(x + "FILENAME", FILE)
                .putExtra(x + "SAVE_AFTER_EXPANDING", true)).startCommand(0, 2);
        managerBroadcasts.await(M + "broadcast.PLAYLIST_SAVED");

        // After the save, the service sends LOAD again. Handing it on lets the service take the
        // playlist and play index 2.
        startSentIntent(manager);
        broadcasts.await(STATE_CHANGED);
        assertEquals("Audio585638/playlist_0", service.getPlaylist().playlistId);
        assertEquals(2, current());
    }
}
