/*
 * Loads, expands and saves a playlist on an IntentService worker thread, reports each outcome as a
 * local broadcast, and records progress as a PlaylistStatus in shared preferences. onHandleIntent
 * picks the work by action: it calls loadPlaylist or savePlaylist, or builds an expanded playlist
 * from four string-array resources. The latest loaded or expanded playlist is kept in a static
 * field that the rest of the package can read, and AudioService is told after a load or expand
 * succeeds. A CANCEL intent is handled in onStartCommand on the main thread, which sets a flag,
 * cancels the current loader and builder, and stops the service. The worker checks these once
 * loading or building returns, and other components can poll the stored status through readStatus
 * and its helpers.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585650_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name below begins with this prefix, and getActionPrefix returns
     * it to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.";
    private static final String ACTION_LOAD = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_LOADED = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager.broadcast.ERROR";

    /**
     * These keys are read from incoming intents and also written into the outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * One preferences file holds a single entry, the last status under KEY_STATUS, so readers
     * outside the service see the most recent step.
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev794332.app1024400.Audio585650.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * The field is static, so it is shared by every instance and by package code through
     * setLoadedPlaylist and getLoadedPlaylist. EXPAND reads it as its source and replaces it on
     * success; SAVE writes it out.
     */
    private static Playlist loadedPlaylist;
    /**
     * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work. playlistLoader is replaced by every load and
     * every save.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only onStartCommand sets this, and nothing in this class clears it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * This holds an in-memory copy of the last setStatus value. Broadcasts carry its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status;
    private LocalBroadcastManager broadcastManager;

    public Audio585650_PlaylistManager() {
        super("Audio585650_PlaylistManager");
        // UNKNOWN is set directly here, not through setStatus, so the stored status from an
        // earlier instance stays in preferences until the first real step.
        status = PlaylistStatus.UNKNOWN;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistLoader is the object writing the file, so it is not marked
        // cancelled. Otherwise only a pending or running load is marked.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect even while another intent is busy in onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and it later reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves the {@link Playlist} depending on the intent's action
     * and reports the result as a local broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // A missing or empty file name skips loading and ends in ERROR_LOADING with an
                // error broadcast.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns, and any of the
                    // three signals counts. A cancelled load sends an error broadcast, not
                    // NOT_LOADED.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else {
                        if (playlist != null) {
                            //Send back a broadcast
                            if (playlist != null) {
                                final Intent broadcast =
                                        new Intent();
                                broadcast.setAction(BROADCAST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so a
                                // receiver that calls getLoadedPlaylist gets this playlist.
                                loadedPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // A null playlist leaves whatever status loadPlaylist set, such as
                            // STALE or NOT_FOUND, and the broadcast carries that name so receivers
                            // can tell the cases apart.
                            final Intent broadcast =
                                    new Intent();
                            broadcast.setAction(BROADCAST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND builds on whatever playlist is stored in the static field. With none
                // stored, it reports ERROR_EXPANDING with no playlist id.
                Playlist mainPlaylist = loadedPlaylist;
                if (mainPlaylist != null) {
                    String playlistId = mainPlaylist.playlistId;
                    // resource ids of [files, titles, descriptions, trackTypes]
                    int[] resources = new int[4];
                    // A missing extra leaves 0 in that slot.
                    resources[0] = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    resources[1] = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    resources[2] = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    resources[3] = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // The return skips the result checks below, so this cancel sends only one
                    // error broadcast.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, mainPlaylist.playlistId);
                        return;
                    } else {
                        if (mainPlaylist != null) {
                            Resources appResources = getResources();
                            if (appResources != null) {
                                // The builder is stored in the field before building so that
                                // onStartCommand or onDestroy can cancel it while addTracks runs.
                                playlistExpander =
                                        new Playlist.PlaylistBuilder(mainPlaylist.playlistId, mainPlaylist.title);
                                if (playlistExpander != null) {
                                    // The arrays are read in the order fixed by the resources
                                    // array (files, titles, descriptions, track types), which is
                                    // also the order addTracks takes them.
                                    String[] fileUrls = appResources.getStringArray(resources[0]);
                                    String[] titles = appResources.getStringArray(resources[1]);
                                    String[] descriptions = appResources.getStringArray(resources[2]);
                                    String[] trackTypes = appResources.getStringArray(resources[3]);
                                    // The main playlist's overrides and owner class are copied so
                                    // the expanded playlist keeps them.
                                    playlistExpander.titleOverride = mainPlaylist.titleOverride;
                                    playlistExpander.artistOverride = mainPlaylist.artistOverride;
                                    playlistExpander.descriptionOverride = mainPlaylist.descriptionOverride;
                                    playlistExpander.typeOverride = mainPlaylist.typeOverride;
                                    playlistExpander.ownerClassName = mainPlaylist.ownerClassName;
                                    expandedPlaylist = playlistExpander.addTracks(
                                            fileUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Builder cancellation is checked first, so a cancelled build reports
                    // CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    } else if (expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent and before the static
                        // playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        //Send back a broadcast
                        if (expandedPlaylist != null) {
                            final Intent broadcast =
                                    new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs inside the same worker call, so the status moves from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING, and any SAVED
                        // broadcast comes after EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; setting it here as well means a null
                // playlist or file name still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do, cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * The method returns a playlist only when the load was neither cancelled nor failed and the
     * file is fresh enough. In every other case it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // now is taken before the load, so the time spent reading does not add to the
                // computed age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, fileName);

                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long age = now - playlistLoader.lastModified;
                    // A max age of zero or less turns the check off; createLoadIntent passes 0.
                    // With the default of one day (86,400,000 ms) and a file modified two days
                    // ago, age is 172,800,000, which is greater than the limit, so the result is
                    // STALE and null. A negative age means lastModified is later than now, and
                    // that also counts as stale.
                    if (maxAgeMillisecs > 0 &&
                            (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The loader is replaced by one that wraps the given playlist, which means onDestroy can see
     * it while the status is SAVING. A successful save returns early. A null playlist, a null or
     * empty name, or an IOException reaches the ERROR_SAVING lines and sends an error broadcast
     * with the file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(fileName);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(fileName, null);
    }

    /**
     * Every status change goes through here, so the in-memory value and the stored value always
     * change together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs =
                getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor prefsEditor = statusPrefs.edit();
            if (prefsEditor != null) {
                //Write the status under the given key
                prefsEditor.putString(key, status.name());

                // commit writes synchronously, so the new status is stored before the worker moves
                // on and any readStatus after that sees it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * This returns UNKNOWN when no status has been stored yet. valueOf reads back names that
     * storeStatus wrote with name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs =
                context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains(KEY_STATUS))
                status = PlaylistStatus.valueOf(statusPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers compare a fresh readStatus against the in-progress states, so they reflect the
     * last step any instance recorded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The max age is 0, so the staleness check is skipped and any saved file that loads without
     * error is returned.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio585650_PlaylistManager.ACTION_LOAD, null,
                context, Audio585650_PlaylistManager.class);
        intent.putExtra(Audio585650_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio585650_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendSavedBroadcast(String fileName) {
        final android.content.Intent broadcast =
                new android.content.Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * The current status name tells receivers which step failed or was cancelled. The file name
     * and playlist id are added only when they are not null.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
        final android.content.Intent broadcast =
                new android.content.Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(android.content.Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * This gives callers the prefix shared by the action and broadcast names above.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

}
