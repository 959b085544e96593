/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD intent reads a file through a
 * PlaylistLoader and rejects it as stale when it is older than the allowed age; on success it
 * becomes the shared static current playlist. An EXPAND intent rebuilds that current playlist with
 * tracks from resource string arrays and may then save it, and a SAVE intent writes the current
 * playlist to a file. Each status change is kept in a field and also written to private shared
 * preferences, so the static query methods can read the last status from any context. Cancellation
 * arrives through onStartCommand on the main thread, and the worker sees it through the volatile
 * flag and the loader and expander state.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585647_PlaylistManager extends IntentService {

  // Prefix of the keys of the intent extras
  private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.";

  /**
   * Action names are formed by appending, for example, "action.LOAD" to this string, and broadcast
   * names by appending, for example, "broadcast.PLAYLIST_LOADED".
   */
  public static String getPrefix() {
    return "com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.";
  }

  // Currently loaded playlist
  private static Playlist currentPlaylist = null;

  // Status of the current operation
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled by
   * the same instance is treated as cancelled.
   */
  private volatile boolean cancelled;

  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  // The loader being used
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Created only by EXPAND, and checked after building to tell a cancelled expansion apart from a
   * failed one.
   */
  private volatile Playlist.PlaylistBuilder expander;

  public Audio585647_PlaylistManager() {
    super("Audio585647_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // All results go through this local broadcast manager, so only receivers registered in this
    // app's process get them.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancels work that is still pending or running when the service goes away. A loader doing a
    // save is skipped, so the save is not cut short.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * CANCEL is handled here because onStartCommand runs at once on the main thread, while queued
   * intents wait for earlier ones to finish. Flagging the loader and expander lets the job that is
   * already running notice. The super call still queues the intent, and its branch in
   * onHandleIntent does nothing.
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      final String prefix = getPrefix();
      if ((prefix + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Handles one queued request at a time on the worker thread, choosing a branch by the action
   * string. Each LOAD and EXPAND outcome ends in at least one broadcast.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      final String prefix = getPrefix();
      if ((prefix + "action.LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        Playlist playlist = null;
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        // A null or empty name skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);

          // A cancel may arrive after loadPlaylist returns, so the flag and both workers are
          // checked again before anything is published.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                final Intent i = new Intent();
                i.setAction(prefix + "broadcast.PLAYLIST_LOADED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
                broadcastManager.sendBroadcast(i);
              }
            }
            else {
              // The playlist is null here, so STATUS carries the reason set in loadPlaylist, such
              // as STALE or NOT_FOUND.
              final Intent i = new Intent();
              i.setAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
              i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
              broadcastManager.sendBroadcast(i);
            }
          }
          else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ((prefix + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        String playlistId = null;
        // Expansion starts from the playlist set by the last successful load or expansion. If
        // there is none, ERROR_EXPANDING is reported with no id.
        final Playlist origPlaylist = currentPlaylist;

        if (origPlaylist != null) {
          playlistId = origPlaylist.playlistId;

          // A missing resource id defaults to 0, and getStringArray throws
          // Resources.NotFoundException for an id it cannot find.
          final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
          final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
          final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
          // Saving needs a non-empty name and the SAVE_AFTER_EXPANDING flag. A missing name gives
          // null, which passes this test, but savePlaylist then refuses it and broadcasts
          // ERROR_SAVING.
          boolean saveFile = !"".equals(filename);

          saveFile = saveFile && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

          Playlist playlist = null;

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, origPlaylist.playlistId);
            return;
          }
          else if (origPlaylist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The builder takes the original id and title, and then the overrides and owner
              // class below. The result keeps the original's settings, while its tracks come from
              // the four arrays.
              expander = new Playlist.PlaylistBuilder(origPlaylist.playlistId, origPlaylist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);

                expander.titleOverride = origPlaylist.titleOverride;
                expander.artistOverride = origPlaylist.artistOverride;
                expander.descriptionOverride = origPlaylist.descriptionOverride;
                expander.typeOverride = origPlaylist.typeOverride;
                expander.ownerClassName = origPlaylist.ownerClassName;

                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Checked before the result, so a cancel that arrived during the build is reported as
          // CANCELLED_EXPANDING even if a playlist was produced.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);

            return;
          }
          else if (playlist != null) {
            // AudioService is told first. The static current playlist is then replaced, so a later
            // SAVE writes the expanded version.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null) {
              final Intent i = new Intent();

              i.setAction(prefix + "broadcast.PLAYLIST_EXPANDED");
              i.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
              broadcastManager.sendBroadcast(i);
            }
            if (saveFile) {
              savePlaylist(playlist, filename);
            }
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ((prefix + "action.SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves the static current playlist. A null playlist or a null or empty name ends in
        // ERROR_SAVING.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
      }
      else if ((prefix + "action.CANCEL").equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the file loads without being cancelled or failing and is fresh
   * enough. Every other path returns null with the status set. The age is measured from a time
   * taken before the file is read.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        final long currentTimeMillis = System.currentTimeMillis();

        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          // Time since last update in milliseconds
          final long millisSinceUpdated = currentTimeMillis - loader.lastModified;

          // For example, with the one-day default of 86,400,000 ms and a file modified 25 hours
          // earlier, the difference is 90,000,000, which is over the limit, so the status is
          // STALE. A modification time in the future gives a negative difference and is also
          // stale, and a limit of 0 skips the check.
          if (maxAgeMillis > 0 && (millisSinceUpdated < 0 || millisSinceUpdated > maxAgeMillis)) {
            setStatus(PlaylistStatus.STALE);
          }
          else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (final FileNotFoundException ex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ex) {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * On success it broadcasts PLAYLIST_SAVED and returns. A null playlist, a null or empty name, or
   * an IOException falls through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);

          return;
        }
        catch (final IOException ex) {
          ex.printStackTrace();
        }
      }
      else {
        return;
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Each status change is persisted, so other components can query it through getStatus after this
   * service has stopped.
   */
  private void setStatus(final PlaylistStatus s) {
    status = s;
    saveStatus("STATUS", s);
  }

  private void saveStatus(final String key, final PlaylistStatus s) {
    final SharedPreferences preferences = getSharedPreferences("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, s.name());
        // commit writes synchronously on the worker thread, so the stored status is written before
        // any broadcast that follows.
        editor.commit();
      }
    }
  }

  /**
   * Reads the status stored by saveStatus, using the same preferences name, and returns UNKNOWN
   * when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(final ContextWrapper activity) {
    PlaylistStatus ret = PlaylistStatus.UNKNOWN;
    final SharedPreferences preferences = activity.getSharedPreferences("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null && preferences.contains("STATUS")) {
      ret = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return ret;
  }

  static boolean isExpanding(final ContextWrapper activity) {
    final PlaylistStatus status = getStatus(activity);

    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper activity) {
    final PlaylistStatus status = getStatus(activity);

    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper activity) {
    final PlaylistStatus status = getStatus(activity);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds an explicit LOAD intent. The zero max age turns off the staleness check, so the file is
   * accepted whatever its modification time.
   */
  static android.content.Intent createLoadIntent(final android.content.Context context, final String filename) {
    final Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audio585647_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  private void broadcastSaved(final String filename) {
    final Intent i = new Intent();
    i.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    broadcastManager.sendBroadcast(i);
  }

  /**
   * STATUS carries the current status name, so the caller sets the status first, as every caller
   * here does. The filename and playlist id are added only when they are non-null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent i = new Intent();
    i.setAction(getPrefix() + "broadcast.ERROR");
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {
      i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }
    if (playlistId != null) {
      i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(i);
  }
}
