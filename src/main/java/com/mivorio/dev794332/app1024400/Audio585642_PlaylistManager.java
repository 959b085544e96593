/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome through local broadcasts. onHandleIntent handles LOAD, EXPAND and SAVE requests one at a
 * time. CANCEL is acted on earlier, in onStartCommand on the main thread, where it flags and stops
 * the active loader or builder. Each status change goes into a field and into SharedPreferences,
 * so other components can poll it through readStatus and its helpers. A static current playlist is
 * set after a successful load or expansion, and EXPAND and SAVE work on it.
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

public class Audio585642_PlaylistManager extends IntentService {

    private static final String PACKAGE_NAME = "com.mivorio.dev794332.app1024400.Audio585642";

    /**
     * The prefix is the package constant plus ".PlaylistManager.", so ACTION_LOAD ends in
     * ".PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    /**
     * This works during static initialisation because PACKAGE_NAME is a compile-time constant, so
     * getActionPrefix never sees it unset.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Extra keys use a different namespace from the actions; receivers must read these exact
     * strings.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS";

    /**
     * Name of the preferences file; STATUS is the only key written to it.
     */
    private static final String SHARED_PREFERENCES_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and write these fields on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Nothing in this class resets the flag, so once CANCEL arrives every later LOAD handled by
     * this instance reports CANCELLED_LOADING.
     */
    private volatile boolean cancelled = false;

	/**
	 * Static, so the playlist outlives a single service instance and is shared with callers of the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio585642_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	public Audio585642_PlaylistManager() {
		super("Audio585642_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
		// The loader is left alone during SAVING because savePlaylist reuses the loader field, and
		// cancelling it would interrupt the save; the builder is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}

        if (builder != null) {
            if (builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while onHandleIntent is still busy with earlier work. The intent still goes to
            // super, reaches onHandleIntent and does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day (86,400,000 ms). createLoadIntent passes 0, which turns
                // off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;
                // A null or empty filename ends the request with ERROR_LOADING and an error
                // broadcast carrying that filename.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

				// Cancellation is checked before the result because a cancelled load returns null
				// and leaves the status at LOADING; this branch moves it to CANCELLED_LOADING.
				if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
				else if (playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                }
				else {
					// Reached when loadPlaylist returned null without a cancel; the status extra
					// tells receivers whether it was STALE, NOT_FOUND or ERROR_LOADING.
					final Intent nloadIntent = new Intent();
					nloadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					nloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					nloadIntent.putExtra(EXTRA_STATUS, status.name());
					nloadIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(nloadIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Taking a local copy means the expansion keeps using the same playlist if the
				// static is replaced during the work.
				final Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String origPlaylistId = origPlaylist.playlistId;
				// All four resource ids must be supplied; each array is read with getStringArray,
				// and the default of 0 is not a valid id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test because "".equals(null) is false; savePlaylist
				// then rejects it and reports ERROR_SAVING.
				final boolean save = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist expanded = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.playlistId);
					return;
				}
				else {
					if (origPlaylist != null) {
						final Resources res = getResources();
						if (res != null) {
							builder = new Playlist.PlaylistBuilder(origPlaylist.playlistId, origPlaylist.title);
							if (builder != null) {
								final String[] filenames = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
	                            final String[] descriptions = res.getStringArray(descriptionsResId);
	                            final String[] trackTypes = res.getStringArray(trackTypesResId);

							    // The original's overrides and owner are copied so the expanded
							    // playlist shows the same metadata as the one it replaces.
							    builder.titleOverride = origPlaylist.titleOverride;
							    builder.artistOverride = origPlaylist.artistOverride;
							    builder.descriptionOverride = origPlaylist.descriptionOverride;
							    builder.typeOverride = origPlaylist.typeOverride;
							    builder.ownerClassName = origPlaylist.ownerClassName;

                                expanded = builder.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

                // Checked after build() because a CANCEL or onDestroy on the main thread can
                // cancel the builder while it is adding tracks.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origPlaylistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, and the broadcast then makes the expanded
                    // playlist current. Saving comes last, so a save failure does not undo the
                    // expansion.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    if (save) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, origPlaylistId);
                }
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before the save starts so that onDestroy skips cancelling the
				// loader. A null current playlist leads to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when cancelled, failed, stale or missing. On cancel the status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The loader is kept in the field rather than a local so that onStartCommand and onDestroy
		// can mark it cancelled while load() runs.
		Playlist loaded = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured against this start time, not the finish time, so a slow load
				// does not push a file over the limit.
				final long then = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled()) {
					return null;
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					final long lastModified = loader.lastModified;
					// age is measured from the time the load started
					long age = then - lastModified;
					// Example: with maxAge 86,400,000 and a file modified two days before the load
					// began, age is 172,800,000, so the result is STALE and null. A negative age,
					// meaning a modification time after the start, also counts as stale. A maxAge
					// of 0 or less skips the check.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Only a fresh file becomes a Playlist, and AudioService hears of it
						// before any broadcast goes out.
						loaded = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
					}
				}
            } catch (FileNotFoundException e) {
				// This handler must stay ahead of the IOException one because
				// FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loaded;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader is wrapped around the playlist to write it. Storing it in the shared
			// field exposes it to CANCEL and onDestroy.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

                // SAVED and the broadcast are reached only if save() returned without an
                // exception. Every other path falls through to ERROR_SAVING below.
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Updates both the in-memory field, which the broadcasts read, and the stored copy, which
     * readStatus reads.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously on the worker thread, so a readStatus call made
                // after this returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
     * stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_PREFIX, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // Reads the stored status rather than the field, so it works without access to the service
        // instance.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, so loads started through this intent accept a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio585642_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        final Intent lintent = new Intent();
        lintent.setAction(BROADCAST_PLAYLIST_LOADED);
        lintent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent, so receivers calling
        // getCurrentPlaylist see the new one.
        setCurrentPlaylist(playlist);
        lintent.putExtra(EXTRA_FILENAME, filename);
        lintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(lintent);
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        final Intent eintent = new Intent();
        eintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        eintent.addCategory(Intent.CATEGORY_DEFAULT);
        setCurrentPlaylist(playlist);
        eintent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        broadcaster.sendBroadcast(eintent);
    }

    private void broadcastSaved(final String filename) {
        final Intent sintent = new Intent();
        sintent.setAction(BROADCAST_PLAYLIST_SAVED);
        sintent.addCategory(Intent.CATEGORY_DEFAULT);
        sintent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(sintent);
    }

    private void broadcastError(final String filename, final String playlistId) {
        final Intent eintent = new Intent();
        eintent.setAction(BROADCAST_ERROR);
        eintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status current at send time; callers set the error or cancel status first.
        // Filename and playlist id are added only when non-null.
        eintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            eintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            eintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(eintent);
    }
}
