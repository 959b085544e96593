/*
 * Runs playlist load, expand and save requests on a background worker, one queued Intent at a
 * time, and reports each outcome through local broadcasts. onStartCommand runs on the main thread
 * and handles cancel at once, while onHandleIntent does the work, so the two share state through
 * volatile fields. The loaded or expanded playlist is kept in a static field that other components
 * read. Each status change is also committed to shared preferences, so the static status queries
 * work without a reference to the running service.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio585645_PlaylistManager extends IntentService
{
  // Playlist actions (Activity -> Service)
  private static final String ACTION_PREFIX =
      "com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.";
  private static final String PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

  // Name of the preferences holding the playlist status.
  private static final String PREFERENCES_NAME =
      "com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager";

  // Extras for all playlist actions (Activity -> Service)
  private static final String EXTRA_PREFIX = "com.mivorio.dev794332.app1024400.PlaylistManager.";
  private static final String PLAYLIST_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String PLAYLIST_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
   */
  private static final long DEFAULT_PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000; // 1 day in milliseconds

  // Extras for PLAYLIST_EXPAND (Activity -> Service)
  private static final String PLAYLIST_FILES_RES = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String PLAYLIST_TITLES_RES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String PLAYLIST_DESCRIPTIONS_RES =
      EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String PLAYLIST_TYPES_RES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String PLAYLIST_SAVE_AFTER_EXPANDING =
      EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

  // Playlist intent filters (Service -> Activity)
  private static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

  // Extras for Playlist intent filters (Service -> Activity)
  private static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String PLAYLIST_STATUS = EXTRA_PREFIX + "extra.STATUS";

  /**
   * Static, so it outlives this service instance; it is replaced only after a successful load or
   * expand, and read back by expand and save.
   */
  private static Playlist currentPlaylist;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;
  /**
   * Set on the main thread by a cancel request and read on the worker thread in onHandleIntent;
   * volatile makes the write visible there.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader during a load, but savePlaylist reassigns it to a saver, so after a save it
   * no longer refers to a load.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistExpander;

  static void setCurrentPlaylist(Playlist current)
  {
    currentPlaylist = current;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  public Audio585645_PlaylistManager()
  {
    // The name is given to IntentService for its worker thread.
    super("Audio585645_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // Cancel any load in progress.
    if ((status != PlaylistStatus.SAVING) && (playlistLoader != null)) {
      if (playlistLoader.isRunning() || playlistLoader.isPending()) {
        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }

    // Cancel any expand in progress.
    if ((playlistExpander != null)
      && (playlistExpander.isPending() || playlistExpander.isRunning())) {
      playlistExpander.cancel();
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // There is nothing to inspect, so IntentService's own handling applies.
    if (intent == null) {
      return super.onStartCommand(intent, flags, startId);
    }

    String action = intent.getAction();

    // Cancel is handled here on the main thread because onHandleIntent would only see it after the
    // current request finishes; it sets the flag, cancels any loader or expander, then stops the
    // service.
    if (PLAYLIST_CANCEL.equals(action)) {
      cancelled = true;

      if (playlistLoader != null) {
        playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (playlistExpander != null) {
        playlistExpander.cancel();
      }

      stopSelf();
    }
    // Every Intent, cancel included, is still queued for onHandleIntent, which ignores cancel.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }

    Playlist playlist = null;

    final String action = intent.getAction();

    if (PLAYLIST_LOAD.equals(action)) {
      // LOADING is committed before any work, so isLoadingOrExpanding reports it to other
      // components during the load.
      setStatus(PlaylistStatus.LOADING);

      // Determine the playlist to load.
      String filename = intent.getStringExtra(PLAYLIST_FILENAME);
      // Without the extra, the max age is one day; createLoadIntent passes 0, which turns off the
      // staleness check in loadPlaylist.
      long maxAgeMillis = intent.getLongExtra(PLAYLIST_MAX_AGE, DEFAULT_PLAYLIST_MAX_AGE);

      // Load the playlist.
      if ((filename != null) && !"".equals(filename)) {
        playlist = loadPlaylist(filename, maxAgeMillis);
      } else {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      // Notify the Activity.
      if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
        || (playlistExpander != null && playlistExpander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      } else if (playlist != null) {
        if (playlist != null) {
          Intent response = new Intent();
          response.setAction(PLAYLIST_LOADED);
          response.addCategory(Intent.CATEGORY_DEFAULT);
          setCurrentPlaylist(playlist);
          response.putExtra(PLAYLIST_FILENAME, filename);
          response.putExtra(PLAYLIST_ID, playlist.playlistId);
          broadcastManager.sendBroadcast(response);
        }
      } else {
        // With no playlist, the broadcast carries the reason left by loadPlaylist, such as STALE,
        // NOT_FOUND or ERROR_LOADING.
        Intent response = new Intent();
        response.setAction(PLAYLIST_NOT_LOADED);
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra(PLAYLIST_STATUS, status.name());
        response.putExtra(PLAYLIST_FILENAME, filename);
        broadcastManager.sendBroadcast(response);

      }
    } else if (PLAYLIST_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Ensure that we have a current playlist.
      playlist = getCurrentPlaylist();
      if (playlist != null) {
        String playlistId = playlist.playlistId;

        // Resource IDs of the arrays describing the tracks.
        int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES, 0);
        int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES, 0);
        int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES, 0);
        int typesResId = intent.getIntExtra(PLAYLIST_TYPES_RES, 0);

        // Get the filename if there is one, i.e. to save the playlist after expanding.
        String filename = intent.getStringExtra(PLAYLIST_FILENAME);
        boolean saveAfterExpanding = false;
        // An empty filename turns off saving; a null one does not, and savePlaylist then ends in
        // ERROR_SAVING.
        if (!"".equals(filename)) {
          saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);
        }

        // Expand the tracks, if we aren't cancelled.
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist.playlistId);
          return;

        } else if (playlist != null) {
          // Expand the playlist.
          Resources res = getResources();
          if (res != null) {
            // A new builder is made for each request and stored in the field, so a cancel or
            // onDestroy can stop it while addTracks runs.
            playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title);

            if (playlistExpander != null) {
              String[] sources = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] types = res.getStringArray(typesResId);

              // Transfer the overrides from the existing playlist.
              playlistExpander.titleOverride = playlist.titleOverride;
              playlistExpander.artistOverride = playlist.artistOverride;
              playlistExpander.descriptionOverride = playlist.descriptionOverride;
              playlistExpander.typeOverride = playlist.typeOverride;
              playlistExpander.ownerClassName = playlist.ownerClassName;

              // The built playlist replaces only the local reference; the stored current playlist
              // changes after the cancel check below.
              playlist =
                  playlistExpander.addTracks(sources, titles, descriptions, types).build();
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }
        }

        // Notify the Activity if we were cancelled.
        if ((playlistExpander != null) && playlistExpander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is told first, and only then do listeners get PLAYLIST_EXPANDED with the
          // ID.
          AudioService.onPlaylistExpanded(playlist);

          if (playlist != null) {
            Intent response = new Intent();
            response.setAction(PLAYLIST_EXPANDED);
            response.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            response.putExtra(PLAYLIST_ID, playlist.playlistId);
            broadcastManager.sendBroadcast(response);
          }

          // Save the playlist, if we are to save it.
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }

        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
      }
    } else if (PLAYLIST_SAVE.equals(action)) {
      setStatus(PlaylistStatus.SAVING);

      // Ensure that we have a current playlist.
      playlist = getCurrentPlaylist();

      // Save the current playlist.
      savePlaylist(playlist, intent.getStringExtra(PLAYLIST_FILENAME));
    } else if (PLAYLIST_CANCEL.equals(action)) {
      // Already handled in onStartCommand().
    }
  }

  /**
   * Returns null when the load is cancelled, fails, is stale or not found, or hits an I/O error.
   * On cancel the status is left unchanged.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistLoader();
    if (playlistLoader != null) {
      try {
        // Taken before the load, so the age is measured from when the request started.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);

        // Update the playlist's status.
        if (playlistLoader.isCancelled()) {
          // Cancelled: nothing to build.
        } else if (playlistLoader.hasFailed()) {
          // Failed: nothing to build.
          setStatus(PlaylistStatus.ERROR_LOADING);
        } else {
          // Example: now 100,000, lastModified 10,000 and max age 60,000 give elapsed 90,000,
          // which is stale. A negative elapsed, meaning a file dated in the future, also counts as
          // stale, and a max age of 0 or less skips the check.
          long elapsed = now - playlistLoader.lastModified;
          if ((maxAgeMillis > 0) && ((elapsed < 0) || (elapsed > maxAgeMillis))) {
            // Show that the playlist is stale.
            setStatus(PlaylistStatus.STALE);
          } else {
            // Build the playlist from the loaded data.
            playlist = playlistLoader.createPlaylist(this);

            // Show that the playlist is fresh.
            setStatus(PlaylistStatus.FRESH);

            // AudioService hears of the playlist here, before onHandleIntent sends the LOADED
            // broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }

      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);

      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);

      }
    }

    return playlist;
  }

  /**
   * Success sends SAVED through broadcastSaved; every other path (a null playlist, a null or empty
   * filename, or an IOException) falls through to ERROR_SAVING and broadcastError.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null) {
      if ((filename != null) && !"".equals(filename)) {
        setStatus(PlaylistStatus.SAVING);
        // This overwrites the field that held the last loader, and onDestroy guards it with the
        // SAVING status.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
          return;
        }
        try {

          playlistLoader.save(this, filename);

          // Show that the playlist was saved.
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
          return;

        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates both the in-memory status read by broadcasts and the persisted copy read by the static
   * queries.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    putStatusPreference("STATUS", status);
  }

  private void putStatusPreference(String key, PlaylistStatus status)
  {
    // Obtain the preferences for the playlist.
    SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor ed = sp.edit();
      if (ed != null) {
        ed.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // next step, such as a broadcast, runs.
        ed.commit();
      }
    }
  }

  /**
   * Reads the persisted status, so it works from any component, and returns UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper ctx)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences sp = ctx.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        // The stored string is an enum name written by putStatusPreference, which valueOf turns
        // back into a constant.
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    return getStatus(ctx) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    PlaylistStatus status = getStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Builds an explicit Intent for this service; a max age of 0 means the saved playlist loads
   * whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(PLAYLIST_LOAD, null, context, Audio585645_PlaylistManager.class);
    intent.putExtra(PLAYLIST_FILENAME, filename);
    intent.putExtra(PLAYLIST_MAX_AGE, 0L);

    return intent;
  }

  private void broadcastSaved(String filename)
  {
    Intent response = new Intent();
    response.setAction(PLAYLIST_SAVED);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(PLAYLIST_FILENAME, filename);
    broadcastManager.sendBroadcast(response);
  }

  /**
   * Carries the current status so receivers can tell what kind of failure occurred; the filename
   * and ID are added only when given.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent response = new Intent();
    response.setAction(PLAYLIST_ERROR);
    response.addCategory(Intent.CATEGORY_DEFAULT);
    response.putExtra(PLAYLIST_STATUS, status.name());
    if (filename != null) {
      response.putExtra(PLAYLIST_FILENAME, filename);
    }
    if (playlistId != null) {
      response.putExtra(PLAYLIST_ID, playlistId);
    }

    broadcastManager.sendBroadcast(response);
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

}
