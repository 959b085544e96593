/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Callers send LOAD, EXPAND or SAVE intents;
 * onHandleIntent dispatches them to loadPlaylist, the builder block or savePlaylist. The static
 * current playlist is the shared input for EXPAND and SAVE, and it is replaced when a load or
 * expand succeeds. Every status change is stored in a volatile field and also written to
 * SharedPreferences, so the static getStatus helpers can read it from other components. CANCEL is
 * handled in onStartCommand on the main thread, where it flags the loader and builder that the
 * worker thread is using.
 */
package com.mivorio.dev794332.app1024400;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class Audio585638_PlaylistManager extends IntentService {

	/**
	 * Kept as a static method so the constant initializers below can build their action strings
	 * from it while the class is initialized.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.";
	}
	
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered in this process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are used both on incoming requests and on
	 * outgoing broadcasts.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Name of the private preferences file that holds the persisted status under the STATUS key.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager";
	
	//holds the playlist to be "acted upon". do all access using static setters/getters
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist pl) { currentPlaylist = pl; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Set in onCreate, so every broadcast helper depends on onCreate having run first.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses the same objects on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * Holds the last value passed to setStatus; the error and not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio585638_PlaylistManager() {
		super("Audio585638_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop unfinished work, but let a running save complete
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) builder.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is acted on here because onHandleIntent would queue it behind the running
		// request. The intent still goes to super, reaches onHandleIntent later, and is ignored
		// there.
		if (intent != null && Audio585638_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (builder != null) builder.cancel();
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent the maximum age is one day. createLoadIntent passes 0, which
			// turns off the staleness check in loadPlaylist.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, TimeUnit.DAYS.toMillis(1));
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over a successful result, so even a loaded playlist is reported as
			// CANCELLED_LOADING instead of being broadcast.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				broadcastPlaylistLoaded(playlist, filename);
			} else {
				// The broadcast's status tells receivers why nothing was loaded, for example
				// STALE, NOT_FOUND or ERROR_LOADING.
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND operates on the static current playlist, set by an earlier load or expand
			// broadcast or by setCurrentPlaylist.
			final Playlist origPlaylist = getCurrentPlaylist();
			if (origPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String origPlaylistId = origPlaylist.playlistId;
			// A missing extra gives resource id 0, which getStringArray cannot resolve and throws
			// Resources.NotFoundException for, so callers must supply all four ids.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty string is rejected here. A null filename with the flag set still
			// passes, and savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist playlist = null;
			if (cancelled) { 
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylist.playlistId);
				return;
			} else {
				if (origPlaylist != null) {
					final Resources res = this.getResources();
					if (res != null) {
						// Stored in the field before building so a CANCEL arriving on the main
						// thread can reach it.
						this.builder = new Playlist.PlaylistBuilder(origPlaylist.playlistId, origPlaylist.title);
						if (this.builder != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);
							// The overrides and owner are copied so the expanded playlist keeps
							// the settings of the original.
							this.builder.titleOverride = origPlaylist.titleOverride;
							this.builder.artistOverride = origPlaylist.artistOverride;
							this.builder.descriptionOverride = origPlaylist.descriptionOverride;
							this.builder.typeOverride = origPlaylist.typeOverride;
							this.builder.ownerClassName = origPlaylist.ownerClassName;
							playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Checked after build so that a cancel which arrived during addTracks discards the
			// result.
			if (this.builder != null && this.builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, origPlaylistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the broadcast. The optional save then moves the
				// status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding) savePlaylist(playlist, filename);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, origPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}
	
	/**
	 * Each call creates a new loader and stores it in the field for cancellation. The time is
	 * taken before load so that slow I/O does not count toward the age. If the loader is cancelled
	 * without failing, the status stays LOADING and null is returned; onHandleIntent then reports
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					final long diff = (now - loader.lastModified);
					// A positive maximum age rejects files that are too old or dated in the
					// future. For example, with one day (86,400,000 ms) and lastModified two days
					// ago, diff is 172,800,000, so the status becomes STALE and null is returned.
					if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Wraps the given playlist in a new loader to write it. Because the status is SAVING,
	 * onDestroy leaves this loader running.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			// Returning here is what separates success from the fall-through error path below.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private static final String STATUS = "STATUS";
	
	/**
	 * commit writes synchronously, so the persisted status matches the field as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(STATUS, newStatus);
	}
	
	private void saveStatus(String key, PlaylistStatus newStatus) {
		final SharedPreferences pref = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor ed = pref.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
				return;
			}
		}
	}

	/**
	 * Reads the persisted value, so it still reflects the last status after the service has
	 * stopped. It returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException
	 * if the stored text matches no PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(STATUS)) {
			status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		final PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A maximum age of 0 means the file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context ctx, String filename) {
		final Intent i = new Intent(Audio585638_PlaylistManager.ACTION_LOAD, null, ctx, Audio585638_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return i;
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			final Intent bi = new Intent();
			bi.setAction(ACTION_PLAYLIST_LOADED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending so receivers calling getCurrentPlaylist
			// already see the new one.
			setCurrentPlaylist(playlist);
			bi.putExtra(EXTRA_FILENAME, filename);
			bi.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(bi);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		final Intent bi = new Intent();
		bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bi);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			final Intent bi = new Intent();
			bi.setAction(ACTION_PLAYLIST_EXPANDED);
			bi.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			bi.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(bi);
		}
	}
	
	private void broadcastSaved(String filename) {
		final Intent bi = new Intent();
		bi.setAction(ACTION_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bi);
	}
	
	/**
	 * The filename and playlist id are added only when they are non-null; receivers get the
	 * failure kind from EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent bi = new Intent();
		bi.setAction(ACTION_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) bi.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) bi.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bi);
	}
	
}
