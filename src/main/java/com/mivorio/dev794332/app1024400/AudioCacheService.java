/*
 * Keeps an in-memory map of cached audio items for one named cache file and drives separate
 * downloader, saver, loader and updater services by intent, reacting to their local broadcasts to
 * update item status, the set of pending downloads and a foreground notification. onCreate builds
 * the map and registers four receivers. onStartCommand and the public methods, reached through the
 * binder, start the work, and the receivers finish it. Each started download raises
 * activeDownloads. Each completion, cancel or error for a pending key lowers it, and at zero the
 * map is saved if it changed and the service leaves the foreground. savingFileName and
 * loadingFileName keep one name from being saved or loaded twice at once, and lastChangeTime
 * compared with lastSaveTime decides whether a save is due.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev794332.app1024400.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance and call the public methods directly,
 * while started clients send action intents to onStartCommand.
 */
public class AudioCacheService extends Service implements ConnectionHandle {
    /**
     * Name of the private SharedPreferences file that holds the notfound_ flags written by
     * markNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Static registry from cache file name to map, shared by every instance and kept after this
     * service is destroyed. It is created lazily as a ConcurrentHashMap, so a lookup before the
     * first registration sees null.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Map for currentFileName. It is replaced by switchCache and by a merge-and-delete load, and
     * it is set to null in onDestroy, which is why the accessors below check for null.
     */
    private AudioCacheMap cacheMap;
    private StatusListener listener;

    /**
     * Name of the cache file the current map belongs to. It stays empty until setCurrentFile, it
     * is the fallback name for SAVE_CACHE and LOAD_CACHE, and it is stamped on each download so
     * results can be matched to the cache that started them.
     */
    private String currentFileName = "";
    /**
     * Name to load once the running save finishes; the saver receiver starts it, and startLoader
     * clears it when it starts that name itself.
     */
    private String pendingFileName = "";
    /**
     * lastSaveTime takes the start time of the last save that reported SAVED, saveStartTime is
     * stamped when a save is started, and lastChangeTime is stamped on every status change and
     * after each load. hasPendingChanges compares these values.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Names of the save and the load in flight. An empty string means none is running, and a
     * result broadcast for any other name is ignored.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Keys queued or downloading for which this service owes a decrement of activeDownloads. The
     * set is created on first use and set back to null when it becomes empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of foreground obligations still open. It is clamped at zero on each decrement, and
     * reaching zero triggers the final save and stopForeground.
     */
    private int activeDownloads;
    /**
     * The builder is kept so that progress updates change the same notification that
     * startForeground showed.
     */
    private NotificationCompat.Builder downloadNotificationBuilder;
    private NotificationManager notificationManager;

    /**
     * All status and result traffic in this file goes through in-process local broadcasts.
     */
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below are registered and before
        // statusListener can send anything.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Create notification channel for O+
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. On older versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the id used in getNotificationBuilder, or
            // posts on O and later go to a channel that does not exist.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel is hidden on the lock screen and has no badge, lights or vibration.
            // Together with low importance, this keeps frequent progress updates silent.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A fresh instance starts with no map, so a new one of getDefaultSize() entries is made.
        // The EMPTY sentinel is treated the same as null.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultSize(), fileDeleteListener);
        }
        // Attaching the listener makes every setStatus on the map stamp lastChangeTime and send a
        // STATUS_CHANGE broadcast.
        cacheMap.statusListener = statusListener;
        // Each receiver is registered at most once per instance. onDestroy unregisters it and
        // nulls the field so the pair stays balanced.
        if (downloaderReceiver == null) {
            // The filter lists all five downloader result actions. FileDownloaderReceiver checks
            // the action string itself, so an action added here also needs a branch there.
            IntentFilter intentFilter = new IntentFilter(PACKAGE + ".FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction(PACKAGE + ".FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction(PACKAGE + ".FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction(PACKAGE + ".FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction(PACKAGE + ".FileDownloader.broadcast.ERROR");
            // A filter matches only if it lists every category the intent carries, so broadcasts
            // sent with CATEGORY_DEFAULT need it here.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PACKAGE + ".AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction(PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction(PACKAGE + ".AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // With no save running yet, the empty name lets the first startSaver call for any
                // real name go through.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PACKAGE + ".AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction(PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction(PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction(PACKAGE + ".AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which the downloader receiver starts for
        // downloads that finished for a cache other than the current one.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(PACKAGE + ".AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction(PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction(PACKAGE + ".AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action below is compared by equals on this string. START_NOT_STICKY means the
        // system does not restart the service with a null intent after killing it.
        String action = intent.getAction();
        // START only brings the service up, so onCreate builds the map and registers the
        // receivers.
        if (action.equals(PACKAGE + ".AudioCache.action.START")) {
            // nothing to do on start
        } else if (action.equals(PACKAGE + ".AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current cache name. If both are empty,
            // startSaver returns without doing anything.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last successful save. Otherwise it runs every time, subject to the guards in
            // startSaver.
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            if (!onlyIfChanged || hasPendingChanges()) {
                saveCache(name);
            }
        } else if (action.equals(PACKAGE + ".AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE. A name already loading is ignored by startLoader.
            String name = intent.getStringExtra(EXTRA_FILENAME);
            if ((name == null || name.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                name = currentFileName;
            }
            startLoader(name);
        } else if (action.equals(PACKAGE + ".AudioCache.action.SET_ITEM")) {
            // nothing to do for a single item
        } else if (action.equals(PACKAGE + ".AudioCache.action.DOWNLOAD")) {
            // Download requests carry the source URI, overwrite and autoplay flags, and an
            // optional PendingIntent that is sent when the file arrives.
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(PACKAGE + ".extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra(PACKAGE + ".extra.AUTOPLAY_INTENT");
            enqueueDownload(from, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals(PACKAGE + ".AudioCache.action.DELETE")) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // Delete removes the cached file for a key. The boolean result is dropped because a
            // started command has no caller to return it to.
            deleteCachedFile(from);
        }

        return START_NOT_STICKY;
    }

    /**
     * Start a download in the foreground, and call {@link #persistIfChanged()} when the download is complete.
     * Each call must be paired with a call to notify a single download is complete (it will call {@link #persistIfChanged()}
     * and {@link #stopForeground(boolean)} when all downloads are complete.
     * @param not Notification to show while downloading.
     */
    private void startDownloadForeground(Notification not) {
        // The count goes up before startForeground. Repeated calls reuse the same notification id,
        // so the shown notification is replaced rather than duplicated.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, not);
    }


    /**
     * Save the current version of the cache if any downloads change the cache state.
     */
    private void persistIfChanged() {
            // Saves under currentFileName; while no current name is set, startSaver returns
            // without saving.
            if (hasPendingChanges()) {
                startSaver(currentFileName, cacheMap);
            }
    }

    private void saveCache(String fileName) {
        // Saves regardless of pending changes, though still subject to the name and in-flight
        // guards in startSaver.
        startSaver(fileName, cacheMap);
    }

    private void startSaver(String file, AudioCacheMap map) {
        // A missing name or a null map means there is nothing to save.
        if (file == null || file.length() <= 0 || map == null) {
            return;
        }
        // A second request for the name already being saved is dropped, not queued. A request for
        // a different name replaces savingFileName, so only that newer save's SAVED result stamps
        // lastSaveTime.
        if (file.equals(savingFileName)) {
            return; //already saving this item
        }

        Intent saverService = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name, so the map is placed in the static registry
        // under that name before the saver starts.
        registerMap(file, map);
        saverService.putExtra(EXTRA_FILENAME, file);
        savingFileName = file;
        // Stamped before the saver starts. Any status change after this moment stays pending even
        // after this save reports SAVED.
        saveStartTime = System.currentTimeMillis();
        // On Android O and later, a service started this way must call startForeground within the
        // platform's time limit.
        ContextCompat.startForegroundService(this, saverService);
    }

    final void startLoader(String fileName) {
        // Empty or null names are ignored, and a load already running for the same name is not
        // restarted.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return; //already loading this item
        }
        Intent loaderService = new Intent(this, AudioCacheLoader.class);
        loaderService.putExtra(EXTRA_FILENAME, fileName);
        // Set before the loader starts. The loader receiver clears it on LOADED for the current
        // name, and on CANCELLED, ERROR or FILE_NOT_FOUND for this name.
        loadingFileName = fileName;
        startService(loaderService);
        // Clearing the deferred name stops the SAVED handler from loading this file a second time.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * A null map removes the name from the registry, and an empty or null name is ignored.
     */
    public static void registerMap(String file, AudioCacheMap map) {
        if (file == null || file.length() <= 0) {
            return;
        }
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cachesByName != null) {
            if (map != null) {
                cachesByName.put(file, map);
            } else {
                cachesByName.remove(file);
            }
        }
    }

    /**
     * Returns null for an empty name or before anything has been registered.
     */
    public static AudioCacheMap getMap(String file) {
        return (file != null && file.length() > 0 && cachesByName != null ? cachesByName.get(file) : null);
    }

    /**
     * Called by the map for deletions it performs itself. Success sends DELETED, and failure sends
     * ERROR with a readable message naming the file.
     */
    private final AudioCacheMap.DeleteListener fileDeleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String key, String fileName, boolean result) {
            if (result) {
                broadcastDeleted(key, fileName);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fileName));
            }
        }
    };

    /**
     * Asks the loader to read another cache file with the merge-and-delete flag. Its LOADED result
     * merges the current entries into that map and removes the file.
     */
    public final void mergeAndDelete(String file) {
        // Names already flagged in preferences, because they were merged or not found before, are
        // not tried again.
        if (file.length() <= 0 || isMarkedNotFound(this, file)) {
            return;
        }
        // Merging the current cache into itself and deleting its file would lose it, so that case
        // returns.
        if (file.equals(currentFileName)) {
            return; //can't delete the current cache
        }
        // loadingFileName is not set here, so a merge-and-delete load neither blocks nor is
        // blocked by an ordinary load.
        Intent loaderService = new Intent(this, AudioCacheLoader.class);
        loaderService.putExtra(EXTRA_FILENAME, file);
        loaderService.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loaderService);
    }

    /**
     * Registers the map under its name before saving, so the saver finds the current map even if
     * the registry held another one for that name.
     */
    private void persistCurrent() {
        registerMap(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    private void switchCache(String newFile, boolean mergeOld) {
        AudioCacheMap newMap = getMap(newFile);
        // With no map registered under the name, a new map (holding the old entries when merging)
        // is registered right away and the loader is started. When LOADED arrives for this name,
        // switchCache runs again with merging, so entries gathered in the meantime are kept.
        if (newMap == null) {
            AudioCacheMap oldMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultSize(), fileDeleteListener);
            cacheMap.statusListener = statusListener;
            if (mergeOld && oldMap != null) {
                cacheMap.merge(oldMap);
            }
            registerMap(newFile, cacheMap);
            startLoader(newFile);
        } else {
            // A map already registered under the new name takes over the listeners. The current
            // entries are merged into it only on request and only when it is a different object.
            newMap.deleteListener = fileDeleteListener;
            newMap.statusListener = statusListener;
            if (mergeOld && cacheMap != null && newMap != cacheMap) {
                newMap.merge(cacheMap);
            }
            cacheMap = newMap;
        }
        // The name is switched in both branches and only after the map is chosen, so LOADED for
        // this name will match currentFileName.
        currentFileName = newFile;
    }

    /**
     * There are three cases. With no name set yet, for example "" switching to "a", the entries
     * gathered so far are merged into "a". When a name is already set, for example "a" switching
     * to "b", "a" is saved first and then "b" starts without merging. When cacheMap is null, as
     * after onDestroy, the switch happens without merging.
     */
    public final void setCurrentFile(String newFile) {
        if (newFile.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (newFile.equals(currentFileName)) { //no change
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) { //have a map detached/uninitialized
                switchCache(newFile, true);
                return;
            }
            persistCurrent();
        }
        switchCache(newFile, false);
    }

    static int getDefaultSize() {
        // Capacity handed to each new AudioCacheMap made by this service.
        return 1024;
    }

    /**
     * A save is due only when the last status change is newer than the last successful save. Every
     * status change stamps lastChangeTime, and only a matching SAVED broadcast stamps
     * lastSaveTime, with the time that save started. For example, a change at 1000 ms and a save
     * started at 1500 ms give false; a later change at 2000 ms gives true again, even while that
     * save still runs. Equal times count as saved.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private void markPending(String key) {
        // The set is created only when a first key is added and dropped again by the receivers
        // once it empties, so isPending must check for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        // Null-safe check that a key still owes a foreground decrement.
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    public final boolean startDownload(String from) {
        // Plain download with no overwrite, no autoplay and no autoplay intent.
        return enqueueDownload(from, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Later setContentText and setProgress calls change this same
        // builder, so values set by one build remain in the next unless they are overwritten.
        if (this.downloadNotificationBuilder == null) {
            this.downloadNotificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.downloadNotificationBuilder;
    }

    public final boolean enqueueDownload(String from, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // The foreground count is raised only when the downloader is started below. A key already
        // queued or downloading, a file already in the cache, caching off or bad input return
        // before that, so they add no decrement obligation.
        if (isPending(from)) {
            return true; //already queued or downloading
        }
        if (cacheMap != null && from != null && from.length() > 0) {
            // When overwrite is off and the map has the item, an existing file is reported as
            // ready. If the file is missing on disk, the item is downloaded again below.
            if (!overwrite && cacheMap.isInCache(from)) {
                String path = cacheMap.getPath(from);
                File file = new File(path);
                if (file.exists()) {
                    cacheMap.setStatus(from, CacheState.READY); //force READY state
                    broadcastAlreadyInCache(from, path);
                    return true; //the specified item is ready already - not an error
                }
            }
            // The disabled-cache check comes after the existing-file check, so files already
            // cached are still reported as ready when caching is off.
            if (!CachePreferences.isCacheEnabled()) {
                return false;
            }
            // Setting QUEUED goes through statusListener, which stamps lastChangeTime and
            // broadcasts the change.
            cacheMap.setStatus(from, CacheState.QUEUED);
            File cacheDir = new File(cacheMap.getDirectory());
            cacheDir.mkdirs();
            // The target path is created and stored in the map before the intent reads it back
            // with getPath.
            String name = cacheMap.createPath(from);
            cacheMap.setPath(from, name);
            Intent fileService = new Intent(this, FileDownloader.class);
            fileService.putExtra(EXTRA_FROM_URI, from);
            fileService.putExtra(EXTRA_TO_PATH, cacheMap.getPath(from));
            fileService.putExtra(PACKAGE + ".extra.ACCEPT_HEADER", "audio/*");
            fileService.putExtra(PACKAGE + ".extra.AUTOPLAY", autoPlay);
            // The downloader echoes this name in its broadcasts, and the receiver compares it with
            // currentFileName to tell whether the result belongs to the cache now in use.
            fileService.putExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME", currentFileName);
            // Time the request was made, passed to the downloader with the request.
            fileService.putExtra(PACKAGE + ".extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                fileService.putExtra(PACKAGE + ".extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            fileService.putExtra(PACKAGE + ".extra.OVERWRITE", false);
            ArrayList<String> mimeTypes = new ArrayList<>();
            mimeTypes.add("text/html");
            fileService.putStringArrayListExtra(PACKAGE + ".extra.UNACCEPTABLE_MIME_TYPES",
                    mimeTypes);
            // The content text is cleared, but progress set by an earlier PROGRESS update stays on
            // the builder.
            Notification persistentNotification = this.getNotificationBuilder().setContentText("").build();
            startDownloadForeground(persistentNotification);
            startService(fileService);
            // Once marked, further calls for this key return early at isPending until a result
            // removes it.
            markPending(from);
            return true;
        }
        return false;
    }

    public final void cancelDownload(String key) {
        // A null map or an empty key means there is nothing to cancel.
        if (cacheMap == null || key == null || key.length() <= 0) {
            return;
        }
        CacheState state = cacheMap.getStatus(key);
        // Only QUEUED or DOWNLOADING items have a downloader job. The resulting CANCELLED
        // broadcast is what lowers activeDownloads, not this method.
        if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING) {
            return; //only cancel if currently queued or downloading
        }
        // The cancel request is tagged with the current cache name in the same way as the original
        // download.
        Intent fileService = new Intent(PACKAGE + ".FileDownloader.action.CANCEL", null,
                this.getApplicationContext(), FileDownloader.class);
        fileService.putExtra(EXTRA_FROM_URI, key);
        fileService.putExtra(PACKAGE + ".extra.TIMESTAMP", System.currentTimeMillis());
        fileService.putExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(fileService);
    }

    public final boolean deleteCachedFile(final String key) {
        // Returns false for bad input, when caching is off or when the key is not cached. It
        // returns true once deletion has started, when the file is already gone, or when no path
        // is stored.
        if (cacheMap == null || key == null || key.length() <= 0) {
            return false; //invalid param
        }
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        if (!cacheMap.isInCache(key)) {
            return false; //not in cache, so can't delete
        }
        final String path = cacheMap.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                // Deletion runs asynchronously. Only on success are the keep flag cleared, the
                // status set to READY and DELETED broadcast with the path.
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onResult(boolean result) {
                        if (result) {
                            cacheMap.setKeepFlag(key, false);
                            cacheMap.setStatus(key, CacheState.READY);
                            broadcastDeleted(key, path);
                        } else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            } else {
                // A file that is already missing gets the same map updates as a successful delete,
                // but no DELETED broadcast is sent.
                cacheMap.setKeepFlag(key, false);
                cacheMap.setStatus(key, CacheState.READY);
            }
        }
        return true;
    }

    public final String getCacheDirectory() {
        // The accessors and setters from here on delegate to the current map. With no map, as
        // after onDestroy, they return empty strings, false or CacheItem.empty(), or do nothing.
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    public final CacheItem getItem(String key) {
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final boolean isFileReady(String key) {
        return (cacheMap != null ? cacheMap.isFileReady(key) : false);
    }

    public final boolean isInCache(String key) {
        return (cacheMap != null ? cacheMap.isInCache(key) : false);
    }

    public final void setKeepFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setKeepFlag(key, flag);
        }
    }

    public final void setPriority(String key, int value) {
        if (cacheMap != null) {
            cacheMap.setPriority(key, value);
        }
    }

    public final void setStatus(String key, CacheState value) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, value);
        }
    }

    public final void setPriorityStatus(String key, int priority, CacheState status) {
        if (cacheMap != null) {
            cacheMap.setPriorityStatus(key, priority, status);
        }
    }

    public final String getPath(String key) {
        return (cacheMap != null ? cacheMap.getPath(key) : "");
    }

    public final String getAlternatePath(String key) {
        return (cacheMap != null ? cacheMap.getAlternatePath(key) : "");
    }

    private final StatusListener statusListener = new StatusListener() {
        // Every status change on the current map passes through here. Stamping lastChangeTime
        // first makes hasPendingChanges true until a save that started later reports SAVED.
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(DOWNLOAD_STATUS_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The state is sent by its enum name under EXTRA_STATUS, with the item key under
            // EXTRA_FILE.
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no downloader, saver or loader result can change
        // the map while it is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // savingFileName is cleared before persistIfChanged below, so an earlier save still in
            // flight for the same name does not block this final save.
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save runs while cacheMap is still set. Once it is null, nothing is left to
        // save.
        persistIfChanged();
        if (cacheMap != null) {
            // The map remains in the static registry after this service ends. Detaching the
            // listeners stops it from calling back into a destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service, so bound clients call the public
        // methods on this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }

    /**
     * Handles the five downloader results. Each one is acted on only when the download was tagged
     * with the current cache name, or when the current map reports the file as ready.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fromAudioCache = intent.getStringExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME");
            // Downloads started before a cache switch carry the old name, so forCurrentCache is
            // false for them even though the file may still be tracked here.
            boolean forCurrentCache = (fromAudioCache != null && fromAudioCache.equals(currentFileName));

            if ((PACKAGE + ".FileDownloader.broadcast.DOWNLOADING").equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.isFileReady(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(from, CacheState.DOWNLOADING);
                        // The key is marked again in case the download was started while a
                        // different cache was current or by a different route.
                        markPending(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ((PACKAGE + ".FileDownloader.broadcast.DOWNLOADED").equals(action)) {
                // done decides whether this result pays back a foreground obligation. It becomes
                // false only for another cache's download that is not pending here.
                boolean done = true;
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.isFileReady(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is marked to keep before its status becomes
                        // DOWNLOADED.
                        cacheMap.setKeepFlag(from, true);
                        cacheMap.setStatus(from, CacheState.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(PACKAGE + ".extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, so autoplay is skipped
                                    // without failing the download.
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        if (!forCurrentCache && !isPending(from)) {
                            done = false;
                        }
                        // The key is removed before DOWNLOADED is broadcast, so a listener that
                        // reacts by calling enqueueDownload starts a new request instead of being
                        // treated as already pending.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        // When the count reaches zero, the map is saved if it changed and the
                        // notification is removed with stopForeground(true).
                        if (done) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // A download finished for another cache. AudioCacheUpdater records it in that
                    // cache's saved file, using a copy of all original extras plus the cache name,
                    // key and path.
                    if (!forCurrentCache) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fromAudioCache == null || fromAudioCache.isEmpty() ||
                                from == null || from.isEmpty() || to == null || to.isEmpty()) {
                            // Without the cache name, key and target path the updater could not
                            // locate the entry, so nothing is sent.
                            return;
                        }
                        Intent updaterIntent = new Intent(PACKAGE + ".AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra(PACKAGE + ".extra.AUDIO_CACHE_FILENAME", fromAudioCache);
                        updaterIntent.putExtra(PACKAGE + ".extra.KEY", from);
                        updaterIntent.putExtra(PACKAGE + ".extra.PATH", to);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            if ((PACKAGE + ".FileDownloader.broadcast.PROGRESS").equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.isFileReady(from)) {
                        // Update the download notification with the file name and progress
                        long progressBytes = intent.getLongExtra(PACKAGE + ".extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra(PACKAGE + ".extra.TOTAL_BYTES", 0);
                        String text = "";
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (path != null) {
                            // The notification shows only the file name. For example
                            // "/data/cache/a.mp3" gives "a.mp3". A backslash is tried when there
                            // is no slash, and a path with neither is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0) {
                                index = path.lastIndexOf('\\');
                            }
                            if (index >= 0) {
                                text = path.substring(index + 1);
                            } else {
                                text = path;
                            }
                        }
                        Notification persistentNotification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the foreground notification's id replaces that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, persistentNotification);
                    }
                }
            }
            if ((PACKAGE + ".FileDownloader.broadcast.CANCELLED").equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.isFileReady(from)) {
                        cacheMap.setStatus(from, CacheState.CANCELLED);
                        // Only downloads for the current cache, or those still pending here, lower
                        // the foreground count. Others only get their status updated.
                        if (forCurrentCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ((PACKAGE + ".FileDownloader.broadcast.ERROR").equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (forCurrentCache || cacheMap.isFileReady(from)) {
                        cacheMap.setStatus(from, CacheState.ERROR);
                        // Text from the downloader is sent as the EXTRA_FILE extra of
                        // ERROR_BROADCAST. Without text, broadcastError sends an empty EXTRA_FILE.
                        String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent message = new Intent();
                            message.setAction(ERROR_BROADCAST);
                            message.addCategory(Intent.CATEGORY_DEFAULT);
                            message.putExtra(EXTRA_FILE, error);
                            broadcastManager.sendBroadcast(message);
                        } else {
                            broadcastError();
                        }
                        // Same rule as CANCELLED: only downloads for the current cache or still
                        // pending here pay back their foreground obligation.
                        if (forCurrentCache || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only results naming the save in flight are handled, so a late result for an earlier,
     * replaced name is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE + ".AudioCacheSaver.broadcast.SAVED").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    // lastSaveTime takes the save's start time, not the current time. Changes
                    // stamped while the save ran, for example at 1600 ms after a start at 1500 ms,
                    // still count as pending.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(name);
                    savingFileName = "";
                    //after save, do load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // A load deferred behind this save is started now that the save has ended,
                        // and cleared so it runs once.
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime alone, so the changes stay pending for the next
            // save.
            if ((PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    broadcastCancelled(name);
                    savingFileName = "";
                    //after save, do load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            // A failed save likewise leaves the changes pending and only clears the in-flight
            // name.
            if ((PACKAGE + ".AudioCacheSaver.broadcast.ERROR").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    //after save, do load
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results for both ordinary loads and merge-and-delete loads, telling them
     * apart by the EXTRA_MERGE_AND_DELETE flag the loader echoes back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE + ".AudioCacheLoader.broadcast.LOADED").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                if (name != null && name.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    if (mergeAndDelete) {
                        boolean doBroadcast = false;
                        AudioCacheMap loadedMap;
                        // The current cache is never merged into itself or deleted.
                        if (name == null || name.length() <= 0 || name.equals(currentFileName)) {
                            // invalid name or the current cache
                        } else {
                            // The loaded map is looked up in the registry under the other file's
                            // name. If it is not there, nothing changes and no broadcast is sent.
                            loadedMap = getMap(name);
                            if (loadedMap != null) {
                                if (loadedMap != null) {
                                    loadedMap.deleteListener = fileDeleteListener;
                                    loadedMap.statusListener = statusListener;
                                    // The current entries are merged into the loaded map, and that
                                    // map then becomes the current one, keeping the listeners of
                                    // this service.
                                    if (loadedMap != cacheMap && cacheMap != null) {
                                        loadedMap.merge(cacheMap);
                                    }
                                    cacheMap = loadedMap;
                                    // The merged map replaces the registry entry for the current
                                    // name, so the next save writes it under that name.
                                    registerMap(currentFileName, cacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The old file is deleted asynchronously and its
                                // result is not checked.
                                File file = getFileStreamPath(name);
                                final String fileName = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean result) {

                                        }
                                    }).execute(fileName);
                                }
                                // Flagging the name makes mergeAndDelete skip it from now on, and
                                // the registry entry under the old name is dropped.
                                markNotFound(AudioCacheService.this, name);
                                if (name != null && name.length() > 0 && cachesByName != null) {
                                    cachesByName.remove(name);
                                }
                                doBroadcast = true; // ensure listeners know we updated the cache
                            }
                        }
                        if (doBroadcast) {
                            // Stamping the change time makes the merged map count as unsaved, so
                            // persistIfChanged will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                        }
                    } else {
                        // An ordinary load applies only if its name is still current. A load for a
                        // cache that was switched away from is ignored.
                        if (name.equals(currentFileName)) {
                            // switchCache looks the name up again. A different map registered
                            // there takes over with the entries gathered meanwhile merged in,
                            // while the same object needs no merge.
                            switchCache(name, true);
                            if (name.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(name);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ((PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                // A cancelled load is reported only if it is the load in flight, and it frees the
                // name for a new attempt.
                if (name != null && name.equals(loadingFileName)) {
                    broadcastCancelled(name);
                    loadingFileName = "";
                }
            }
            if ((PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // A merge-and-delete file that does not exist is flagged so it is not tried again,
                // and no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, name);
                } else {
                    if (name != null && name.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ((PACKAGE + ".AudioCacheLoader.broadcast.ERROR").equals(action)) {
                String name = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                // Merge-and-delete errors are silent. Ordinary load errors are broadcast only for
                // the load in flight.
                if (!mergeAndDelete && name != null && name.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater runs started for downloads that finished for
     * another cache.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((PACKAGE + ".AudioCacheUpdater.broadcast.SAVED").equals(action)) {
                String key = intent.getStringExtra(PACKAGE + ".extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra(PACKAGE + ".extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra(PACKAGE + ".extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(PACKAGE + ".extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // If the downloader receiver already removed the key, the foreground
                    // obligation was paid there, so only DOWNLOADED is sent. Otherwise it is paid
                    // here, which prevents a double decrement.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ((PACKAGE + ".AudioCacheUpdater.broadcast.CANCELLED").equals(action)) {
                String key = intent.getStringExtra(PACKAGE + ".extra.KEY");
                // A cancelled update pays back the obligation only for a key still pending, and
                // nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            if ((PACKAGE + ".AudioCacheUpdater.broadcast.ERROR").equals(action)) {
                String key = intent.getStringExtra(PACKAGE + ".extra.KEY");
                // A failed update is handled like a cancelled one: a pending key is removed and
                // the count is lowered without any broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Prefix for every action and extra name in this file, so that senders and filters build
     * matching strings.
     */
    public static final String PACKAGE = "com.mivorio.dev794332.app1024400";

    /**
     * Extras read by onStartCommand and echoed by the saver and loader.
     */
    public static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = PACKAGE + ".extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

    /**
     * Actions this service sends to local listeners for save, load, download, cache-hit, cancel,
     * delete and error events.
     */
    public static final String SAVED_BROADCAST = PACKAGE + ".AudioCache.broadcast.SAVED";
    public static final String LOADED_BROADCAST = PACKAGE + ".AudioCache.broadcast.LOADED";
    public static final String DOWNLOADING_BROADCAST = PACKAGE + ".AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED_BROADCAST = PACKAGE + ".AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE_BROADCAST = PACKAGE + ".AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String CANCELLED_BROADCAST = PACKAGE + ".AudioCache.broadcast.CANCELLED";
    public static final String DELETED_BROADCAST = PACKAGE + ".AudioCache.broadcast.DELETED";
    public static final String ERROR_BROADCAST = PACKAGE + ".AudioCache.broadcast.ERROR";

    /**
     * Sent for every status change, with the state name and item key.
     */
    public static final String DOWNLOAD_STATUS_BROADCAST = PACKAGE + ".AudioCache.broadcast.STATUS_CHANGE";

    public static final String EXTRA_STATUS = PACKAGE + ".extra.STATUS";
    public static final String EXTRA_FILE = PACKAGE + ".extra.FILE";
    public static final String EXTRA_FROM_URI = PACKAGE + ".extra.FROM_URI";
    public static final String EXTRA_TO_PATH = PACKAGE + ".extra.TO_PATH";

    public static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";

    final void broadcastDownloaded(String key, String path) {
        // The broadcast helpers below all send locally with CATEGORY_DEFAULT. Key and path travel
        // as EXTRA_FROM_URI and EXTRA_TO_PATH, and cache file names as EXTRA_FILENAME.
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(ALREADY_IN_CACHE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(DELETED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(intent);
    }

    //Intent for receivers of unspecified errors
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        // Unlike broadcastError, this puts the item key in EXTRA_FILE and the readable text in
        // EXTRA_ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    // Remember cache files that were merged or not found so they are not merged again
    private static void markNotFound(Context context, String fileName) {
        // An empty or null name is never flagged, so it can never be skipped by mergeAndDelete.
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The flag key is "notfound_" followed by the file name. apply() writes it
                // asynchronously, but later reads in this process already see it.
                editor.putBoolean("notfound_" + fileName, true);
                editor.apply();
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String fileName) {
        // Names that were never flagged read as false, so they remain eligible for merging.
        boolean result = false;
        if (fileName == null || fileName.length() <= 0) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            result = prefs.getBoolean("notfound_" + fileName, false);
        }
        return result;
    }
}
