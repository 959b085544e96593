/*
 * Robolectric tests of AudioCacheService's download, delete, save, load and merge paths against
 * files served from a temporary folder through MediaHost. Commands go in through the service
 * controller; each IntentService the service starts in turn is taken from the started-service
 * queue and run on the test thread by handOn, which checks the classes arrive in the expected
 * order. The recorder turns the local broadcasts into the events list, and waitFor covers work
 * that finishes later.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import mediahost.MediaHost;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The package prefix every action and extra name below is built from.
     */
    private static final String P = AudioCacheService.PACKAGE;
    /**
     * Its path, audio/track.mp3, matches the file setUp writes into the served folder.
     */
    private static final String TRACK = "http://media.example.org/audio/track.mp3";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * 3000 bytes, so a complete download reports progress 3000/3000.
     */
    private final byte[] trackData = new byte[3000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private MediaHost host;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    /** Records the cache's statuses and broadcasts, and the notification shown at each progress. */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action's last dot-separated part, e.g. DOWNLOADED from the
            // AudioCache.broadcast.DOWNLOADED action.
            String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            if (action.equals("STATUS_CHANGE")) {
                events.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            } else if (action.equals("PROGRESS")) {
                Notification shown = shadowOf(app.getSystemService(NotificationManager.class))
                        .getNotification(R.id.audio_download_notification);
                events.add("progress " + shown.extras.getInt(Notification.EXTRA_PROGRESS)
                        + "/" + shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            } else {
                // Lowercase keeps broadcast events apart from statuses of the same name: the
                // DOWNLOADED broadcast records downloaded, the DOWNLOADED status records
                // DOWNLOADED.
                events.add(action.toLowerCase());
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        new File(folder.getRoot(), "audio").mkdir();
        Arrays.fill(trackData, (byte) 7);
        // The track the downloads fetch, plus an HTML page a download must reject.
        Files.write(new File(folder.getRoot(), "audio/track.mp3").toPath(), trackData);
        Files.write(new File(folder.getRoot(), "audio/page.html").toPath(), "<html/>".getBytes());
        host = MediaHost.start(folder.getRoot()).useAsProxy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter(P + ".FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + ".AudioCache.broadcast." + action);
        }
        // A filter must list every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Unregistered first, so nothing broadcast during teardown lands in events; the host stops
        // last, after the service.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        host.stop();
    }

    private void command(Intent intent) {
        // Delivers the intent to the already created service's onStartCommand, always with start
        // id 1.
        controller.withIntent(intent).startCommand(0, 1);
    }

    private static Intent action(String action, String track) {
        return new Intent(P + ".AudioCache.action." + action).putExtra(AudioCacheService.EXTRA_FROM_URI, track);
    }

    /** The next service started that the test has not taken yet, checked against its class. */
    private Intent started(Class<?> service) {
        // Takes the intent off the queue; with no service started, getComponent fails on a null
        // intent.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Runs the next started IntentService as Android would, on this thread, and delivers its replies. */
    private <T extends android.app.IntentService> void handOn(Class<T> service) {
        Intent intent = started(service);
        T instance = Robolectric.buildService(service, intent).create().get();
        try {
            // onHandleIntent is protected, so it is called by reflection; getDeclaredMethod finds
            // it only when the class itself declares it.
            java.lang.reflect.Method handler = service.getDeclaredMethod("onHandleIntent", Intent.class);
            handler.setAccessible(true);
            handler.invoke(instance, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Idling the main looper delivers the local broadcasts and other replies the handler
        // posted there.
        shadowOf(getMainLooper()).idle();
    }

    private void download(Intent intent) {
        command(intent);
        handOn(FileDownloader.class);
    }

    private Notification downloadNotification() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls up to 500 times 10 ms, about five seconds, idling the main looper each time so
        // posted replies arrive.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void downloadsIntoTheCacheFolderWithProgressThenPlays() {
        Intent play = new Intent("test.PLAY");
        download(action("DOWNLOAD", TRACK).putExtra(P + ".extra.AUTOPLAY", true)
                .putExtra(P + ".extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));

        // The statuses come in order QUEUED, DOWNLOADING, DOWNLOADED, with one full-size progress
        // broadcast between the first two and the downloaded broadcast last.
        assertEquals(Arrays.asList("QUEUED", "progress 3000/3000", "DOWNLOADING", "DOWNLOADED", "downloaded"), events);
        File file = new File(cache.getPath(TRACK));
        // The file sits directly in the cache directory and holds exactly the served bytes.
        assertEquals(cache.getCacheDirectory(), file.getParent());
        assertArrayEquals(trackData, readAll(file));
        // The progress notification is gone once the download ends.
        assertNull(downloadNotification());
        // The autoplay PendingIntent's broadcast is the first one sent through the application.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A track already in the cache is reported so, and shows no download notification.
        events.clear();
        command(action("DOWNLOAD", TRACK));
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("READY", "already_in_cache"), events);
        // No FileDownloader is started for a cached track.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(downloadNotification());
    }

    @Test
    public void anHtmlPageOrAMissingFileEndsInErrorWithoutAFile() {
        // The first URL is served but is an HTML page, the second names a file that does not
        // exist; both must end the same way.
        for (String track : new String[] {"http://media.example.org/audio/page.html", "http://other.example.org/none.mp3"}) {
            events.clear();
            download(action("DOWNLOAD", track));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "ERROR", "error"), events);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(track).state);
            // No rejected file is left at the path the cache reserved.
            assertFalse(new File(cache.getPath(track)).exists());
            assertNull(downloadNotification());
        }
    }

    @Test
    public void deleteRemovesADownloadedFile() throws Exception {
        download(action("DOWNLOAD", TRACK));
        final File file = new File(cache.getPath(TRACK));
        events.clear();
        command(action("DELETE", TRACK));
        // Deletion reports through a later broadcast, so the test polls for it.
        waitFor(() -> events.contains("deleted"));
        assertFalse(file.exists());
        assertFalse(cache.isInCache(TRACK));
        // One no longer in the cache can't be deleted.
        assertFalse(cache.deleteCachedFile(TRACK));
    }

    /** Binds to the service as a client would, through the binder it hands out. */
    @SuppressWarnings("unchecked")
    private AudioCacheService bind(AudioCacheService service) {
        // Registers this instance's binder so bindService connects to it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), service.onBind(null));
        final List<AudioCacheService> bound = new ArrayList<>();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder keeps a reference to its service; get() returns that instance.
                bound.add(((ServiceBinder<AudioCacheService>) binder).serviceReference.get());
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling delivers onServiceConnected, which fills bound.
        shadowOf(getMainLooper()).idle();
        // Takes the AudioCacheService start queued by then, so later checks for no started service
        // see only what follows.
        started(AudioCacheService.class);
        return bound.get(0);
    }

    @Test
    public void aSavedCacheComesBackInANewInstanceForTheBoundApi() {
        // A cache file that does not exist loads as an error.
        command(new Intent(P + ".AudioCache.action.LOAD_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "none.dat"));
        handOn(AudioCacheLoader.class);
        // A missing cache file gives only the error broadcast, no status change.
        assertEquals(Arrays.asList("error"), events);

        download(action("DOWNLOAD", TRACK));
        String path = cache.getPath(TRACK);
        // SAVE_CACHE with a file name writes the current map through AudioCacheSaver.
        command(new Intent(P + ".AudioCache.action.SAVE_CACHE").putExtra(AudioCacheService.EXTRA_FILENAME, "cache.dat"));
        handOn(AudioCacheSaver.class);
        assertTrue(events.contains("saved"));
        controller.destroy();

        // A new process starts with no map registered; making the file current loads it.
        AudioCacheService.registerMap("cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService client = bind(controller.get());
        // Making the file current starts AudioCacheLoader, which handOn runs next.
        client.setCurrentFile("cache.dat");
        handOn(AudioCacheLoader.class);
        assertTrue(events.contains("loaded"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, client.getItem(TRACK).state);
        assertTrue(client.isInCache(TRACK));
        // The saved path survives the reload unchanged.
        assertEquals(path, client.getPath(TRACK));
        // Already in the cache: nothing is downloaded, so there is nothing to cancel.
        assertTrue(client.startDownload(TRACK));
        client.cancelDownload(TRACK);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, client.getItem(TRACK).state);
    }

    @Test
    public void aScreenCacheMergesInAndIsDeletedOnce() throws Exception {
        download(action("DOWNLOAD", TRACK));
        // A separate map of 16 entries with no listener, written into app-private storage as a
        // screen's cache file.
        AudioCacheMap screen = new AudioCacheMap(16, null);
        screen.setStatus(TRACK, CacheItem.CacheState.ERROR);
        screen.setStatus("http://media.example.org/audio/next.mp3", CacheItem.CacheState.QUEUED);
        try (OutputStream out = app.openFileOutput("screen.dat", Context.MODE_PRIVATE)) {
            screen.write(out);
        }

        // Merging starts AudioCacheLoader for the file; the test then polls for the file's
        // deletion.
        cache.mergeAndDelete("screen.dat");
        handOn(AudioCacheLoader.class);
        waitFor(() -> !app.getFileStreamPath("screen.dat").exists());
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem("http://media.example.org/audio/next.mp3").state);
        // The entries in use win over the merged file's.
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
        // A second merge of the same name starts no loader.
        cache.mergeAndDelete("screen.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // A screen cache that does not exist is no error, and is not looked for again.
        events.clear();
        cache.mergeAndDelete("none.dat");
        handOn(AudioCacheLoader.class);
        cache.mergeAndDelete("none.dat");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(events.contains("error"));
    }

    @Test
    public void aDownloadFinishingAfterACacheSwitchIsWrittenIntoItsOwnCache() throws Exception {
        // Makes a.dat current and loads it, so the download below is queued under a.dat.
        cache.setCurrentFile("a.dat");
        handOn(AudioCacheLoader.class);
        command(action("DOWNLOAD", TRACK));
        // Switching before the downloader runs makes the download finish while b.dat is current.
        cache.setCurrentFile("b.dat");
        // handOn checks each class, so these four must run in the order the services were started:
        // downloader, saver, loader, updater.
        handOn(FileDownloader.class);
        handOn(AudioCacheSaver.class);
        handOn(AudioCacheLoader.class);
        events.clear();
        // Events are cleared just before the updater, so only its broadcasts are checked.
        handOn(AudioCacheUpdater.class);

        assertTrue(events.contains("downloaded"));
        assertNull(downloadNotification());
        // The current map, b.dat, holds no ready file for the track.
        assertFalse(cache.isFileReady(TRACK));
        // Reading a.dat back shows the finished download was written into the cache that queued
        // it.
        AudioCacheMap saved = new AudioCacheMap(16, null);
        try (InputStream in = app.openFileInput("a.dat")) {
            saved.read(in);
        }
        assertTrue(saved.isInCache(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItem(TRACK).state);
        assertArrayEquals(trackData, readAll(new File(saved.getPath(TRACK))));
    }

    @Test
    public void aCancelStopsARunningDownloadAndLeavesNoFile() throws Exception {
        // A server that sends the first chunk of the track and holds the rest until released.
        final CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port, backlog 1 serves one connection, and the loopback address
        // keeps it local.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Points the HTTP proxy port at this server, so the download's request reaches it.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                while (!request.readLine().isEmpty()) {
                    // read the request's head
                }
                // The header promises 8388608 bytes; 2097152 go out at once and the other 6291456
                // only after release, so the download is still running when it is cancelled.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 8388608\r\n\r\n".getBytes());
                out.write(new byte[2097152]);
                out.flush();
                release.await();
                out.write(new byte[6291456]);
            } catch (Exception e) {
                // the client stops reading once cancelled
            }
        });
        serving.start();

        command(action("DOWNLOAD", TRACK));
        final File file = new File(cache.getPath(TRACK));
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, started(FileDownloader.class)).create().startCommand(0, 1);
        waitFor(() -> events.contains("DOWNLOADING"));
        // Cancelling starts FileDownloader again with a cancel intent, delivered here as start id
        // 2.
        cache.cancelDownload(TRACK);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        shadowOf(getMainLooper()).idle();
        // The cancel makes the downloader stop itself and drop the notification, and the item
        // reads CANCELLED at once.
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
        assertNull(downloadNotification());

        // Android ends the service that stopped itself; the download stops at its next chunk.
        downloader.destroy();
        // Releasing the server lets the next chunk arrive; the stopped download then removes its
        // partial file.
        release.countDown();
        serving.join();
        server.close();
        waitFor(() -> !file.exists());
        // Removing the partial file does not move the state away from CANCELLED.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK).state);
    }

    @Test
    public void aCancelTheDownloaderCannotMatchIsNoDownloadAndNoError() throws Exception {
        command(action("DOWNLOAD", TRACK));
        // The download intent is held back so it can be delivered after the cancel.
        Intent download = started(FileDownloader.class);
        cache.cancelDownload(TRACK);
        // The cancel reaches the downloader before it has begun this download, so it is queued.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 1);
        downloader.withIntent(download).startCommand(0, 2);
        // The download then runs to the end, and the early cancel raises no error.
        waitFor(() -> events.contains("downloaded"));
        assertFalse(events.toString(), events.contains("error"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
    }

    @Test
    public void theFirstCacheFileKeepsWhatWasDownloadedBeforeIt() {
        // The download happens while no cache file is current.
        download(action("DOWNLOAD", TRACK));
        // The first file made current keeps the entry rather than replacing it with an empty map.
        cache.setCurrentFile("first.dat");
        handOn(AudioCacheLoader.class);
        assertTrue(cache.isInCache(TRACK));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(TRACK).state);
    }

    /**
     * Wraps IOException as AssertionError so callers need no throws clause.
     */
    private static byte[] readAll(File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
