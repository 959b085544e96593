/*
 * Drives Audio585650_PlaylistManager with start-command intents whose actions come from P and
 * whose extras come from X, and reads its replies as local broadcasts through LocalBroadcasts. The
 * tests cover loading the saved playlist file by its age and expanding the podcast entry from a
 * feed served by MediaHost, then saving. They also cover a failed feed fetch and cancelling an
 * expansion in progress. Tests that route HTTP through a proxy set system properties, which
 * tearDown clears.
 */
package com.mivorio.dev794332.app1024400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

/** Audio585650's manager (the screen with a podcast feed), started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the actions and broadcasts specific to the Audio585650 manager. The extras use X
     * instead.
     */
    private static final String P = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.";
    private static final String X = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.";
    private static final String FILE = "Audio585650_playlist.json";

    private Application app;
    private LocalBroadcasts broadcasts;
    private ServiceController<Audio585650_PlaylistManager> manager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The receiver is registered before the service is created, so no broadcast sent from its
        // first start is missed.
        broadcasts = new LocalBroadcasts(app, P + "broadcast.PLAYLIST_LOADED", P + "broadcast.PLAYLIST_NOT_LOADED",
                P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");
        manager = Robolectric.buildService(Audio585650_PlaylistManager.class).create();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void start(Intent intent) {
        // Each call hands the intent to the service's onStartCommand with flags 0 and start id 1.
        manager.withIntent(intent).startCommand(0, 1);
    }

    private void load(Long maxAge) {
        Intent load = new Intent(P + "action.LOAD").putExtra(X + "FILENAME", FILE);
        // Without a MAX_AGE_MILLISECS extra the manager's default applies, which the load test
        // shows is one day.
        if (maxAge != null) load.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        start(load);
    }

    private void expand() {
        // The shell carries only an id and an owner. EXPAND fills in the tracks from the resource
        // arrays named by id below.
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.playlistId = "Audio585650/playlist_4";
        shell.ownerClassName = "com.mivorio.dev794332.app1024400.Audio585650";
        // The shell is made the loaded playlist before EXPAND is sent. The expanded result keeps
        // its ownerClassName, as the expand test checks.
        Audio585650_PlaylistManager.setLoadedPlaylist(shell.build());
        start(new Intent(P + "action.EXPAND")
                .putExtra(X + "FILES_RES_ID", R.array.Audio585650_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio585650_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio585650_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio585650_track_types)
                .putExtra(X + "FILENAME", FILE)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
    }

    /** The address of the screen's podcast feed. */
    private URL feedUrl() throws Exception {
        Resources res = app.getResources();
        String[] types = res.getStringArray(R.array.Audio585650_track_types);
        for (int i = 0; i < types.length; i++) {
            // The first entry typed podcast gives the feed address. Its path is where the expand
            // test writes the feed under the host's root.
            if ("podcast".equals(types[i])) return new URL(res.getStringArray(R.array.Audio585650_track_files)[i]);
        }
        throw new AssertionError("no podcast");
    }

    @Test
    public void loadGivesFreshStaleOrNotFound() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio585650/playlist_4", "Five");
        Playlist saved = builder.addTracks(new String[]{"a.mp3", "http://media.example.com/b.mp3"},
                new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"audio", "audio"}).build();
        // save writes the same file name that LOAD reads.
        new Playlist.PlaylistLoader(saved).save(app, FILE);
        File file = app.getFileStreamPath(FILE);

        load(null);
        assertEquals("Audio585650/playlist_4", broadcasts.await(P + "broadcast.PLAYLIST_LOADED").getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = Audio585650_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.isEquivalentTo(saved));

        // older than the default day: stale; a max age of 0 takes any age; a time ahead is stale
        long now = System.currentTimeMillis();
        // 25 hours is past the one-day default, so the file is STALE. 23 hours is within it. A max
        // age of 0 loads at any age, and a modification time one hour ahead is also treated as
        // STALE.
        assertTrue(file.setLastModified(now - TimeUnit.HOURS.toMillis(25)));
        load(null);
        assertEquals("STALE", broadcasts.await(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
        load(0L);
        broadcasts.await(P + "broadcast.PLAYLIST_LOADED");
        assertTrue(file.setLastModified(now - TimeUnit.HOURS.toMillis(23)));
        load(null);
        broadcasts.await(P + "broadcast.PLAYLIST_LOADED");
        assertTrue(file.setLastModified(now + TimeUnit.HOURS.toMillis(1)));
        load(null);
        assertEquals("STALE", broadcasts.await(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));

        assertTrue(file.delete());
        load(null);
        // A missing file gives NOT_FOUND rather than STALE.
        assertEquals("NOT_FOUND", broadcasts.await(P + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(X + "STATUS"));
    }

    @Test
    public void expandPutsTheFeedItemsInPlaceThenSaves() throws Exception {
        File root = Files.createTempDirectory("media").toFile();
        // The feed is stored at the feed address's path under root, so the host answers that
        // address when used as proxy.
        File feed = new File(root, feedUrl().getPath());
        feed.getParentFile().mkdirs();
        // Of the three items, the first has an enclosure plus itunes and media tags, the second
        // has no enclosure, and the third has an enclosure without a type. The test expects the
        // second item dropped and the plain title and description kept for the first.
        Files.write(feed.toPath(), ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>Cast</title>"
                + "<item><title>One</title><description>First</description><itunes:title>iTunes One</itunes:title>"
                + "<media:description>Media first</media:description>"
                + "<enclosure url=\"http://podcast.example.org/e1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>Notes only</title><description>No audio</description></item>"
                + "<item><title>Two</title><enclosure url=\"http://podcast.example.org/e2.mp3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8));
        MediaHost host = MediaHost.start(root);
        try {
            host.useAsProxy();
            expand();
            // The two awaits expect EXPANDED to arrive and then SAVED.
            broadcasts.await(P + "broadcast.PLAYLIST_EXPANDED");
            broadcasts.await(P + "broadcast.PLAYLIST_SAVED");
        } finally {
            host.stop();
        }
        Playlist expanded = Audio585650_PlaylistManager.getLoadedPlaylist();
        String[] files = app.getResources().getStringArray(R.array.Audio585650_track_files);
        // The single podcast entry is replaced by the two items with enclosures, so the size grows
        // by one.
        assertEquals(files.length - 1 + 2, expanded.size());
        int first = expanded.indexOf("http://podcast.example.org/e1.mp3");
        AudioItem one = expanded.getItem(first);
        assertEquals("One", one.title);
        assertEquals("First", one.description);
        assertEquals(AudioItem.TrackType.AUDIO, one.trackType);
        // The feed items are expected in feed order, side by side where the podcast entry was.
        assertEquals("Two", expanded.getItem(first + 1).title);
        // This holds only while the podcast entry is not the first in the resource array.
        assertEquals(files[0], expanded.getTrackUri(0));
        assertEquals("com.mivorio.dev794332.app1024400.Audio585650", expanded.ownerClassName);
        assertEquals(PlaylistStatus.SAVED, Audio585650_PlaylistManager.readStatus(app));
        assertTrue(app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void expandFailsWhenTheFeedCannotBeFetched() throws Exception {
        // The host's root is empty, so the feed request finds nothing and the fetch fails.
        MediaHost host = MediaHost.start(Files.createTempDirectory("empty").toFile());
        try {
            host.useAsProxy();
            expand();
            assertEquals("ERROR_EXPANDING", broadcasts.await(P + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        } finally {
            host.stop();
        }
        // Once the ERROR broadcast is taken, the list is empty, which shows that neither EXPANDED
        // nor SAVED was sent.
        assertTrue(broadcasts.received.isEmpty());
    }

    @Test
    public void cancelEndsARunningExpansion() throws Exception {
        // a host that takes the feed request and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CountDownLatch asked = new CountDownLatch(1);
            Thread acceptor = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    // Reading the first byte proves the request has arrived. The loop after it
                    // holds the connection open until the client closes it.
                    s.getInputStream().read();
                    asked.countDown();
                    while (s.getInputStream().read() >= 0) {
                        // hold the request until the client gives up
                    }
                } catch (Exception ignored) {
                }
            });
            acceptor.start();
            // These proxy properties send the feed request to the silent socket. tearDown clears
            // them.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            expand();
            assertTrue(asked.await(10, TimeUnit.SECONDS));
            // CANCEL is sent only after the request is known to be waiting, so it interrupts an
            // expansion that is still running.
            start(new Intent(P + "action.CANCEL"));
            assertEquals("CANCELLED_EXPANDING", broadcasts.await(P + "broadcast.ERROR").getStringExtra(X + "STATUS"));
        }
        // Neither EXPANDED nor SAVED may follow a cancelled expansion.
        assertTrue(broadcasts.received.isEmpty());
    }
}
