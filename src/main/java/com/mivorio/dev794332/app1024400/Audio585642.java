/*
 * Runs the screen for one audio playlist: it builds or requests the playlist, binds to the
 * playback service, and keeps the music controls and track list in step with the player. A
 * playlist that needs no expansion is built at once from resource arrays. An expandable one is
 * loaded from, or expanded into, a JSON file by the playlist manager service, and the results come
 * back through PlaylistManagerReceiver. Playback commands go out as service intents, while state,
 * position and title changes come back through AudioServiceReceiver and drive the seek bar,
 * buttons, title and blink. onStart binds the service and registers the receivers, and onStop
 * undoes both.
 */
package com.mivorio.dev794332.app1024400;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Acts as the click listener for the control buttons and as both adapter callbacks;
 * refreshPlaylistView passes this activity to the adapter for each of those roles.
 */
public class Audio585642 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
	private static boolean defaultFlag = true;
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Reachability comes from the static activityConfig, which every instance shares, checked
		// under the key material.
		return activityConfig.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	
	/**
	 * Static, so one config object is shared by every instance of this activity and survives
	 * recreation on rotation.
	 */
	private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio585642_activity_title);
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Last toolbar swatch that was not -1; it becomes the background of the music controls.
	 */
	private int swatchColor;
	/**
	 * Copy of the text last given to setTrackTitle. It is compared with the no_track string to
	 * decide whether a stop blanks the title, and it is saved and restored with the instance
	 * state.
	 */
	private String statusText;
	
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * All receivers go through this local broadcast manager, so only broadcasts sent inside this
	 * app reach them.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Both colours start as a translucent white (alpha 0xdf) until applyColors replaces them. The
	 * primary colour tints play, pause, prev, next, the title and both times; the secondary colour
	 * tints the shuffle and repeat indicators while they are off.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	/**
	 * Created with no looper argument, so it binds to the thread that builds the activity, the
	 * main thread. Metadata callbacks post their UI work here.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * One Toast is reused by showToast, so quick mode toggles replace the text on screen instead
	 * of queueing a new toast each time.
	 */
	private Toast toast = null;

	@Override
	protected void onToolbarSwatchReady(int swatch, int color)
	{
		if (swatch != -1)
		{
			swatchColor = swatch;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(swatchColor);
			}
		}
		applyColors(color);
	}

	/**
	 * When color is -1 the primary colour comes from the theme named by the toolbar_theme
	 * attribute; if that id is 0 the previous primaryColor stays. The secondary colour starts
	 * equal to the primary and is derived from the theme only when one exists, so without a theme
	 * the two match. Every view is null-checked because the controls come from a ViewStub that may
	 * not be present.
	 */
	private void applyColors(int color)
	{
		if (color == -1) {
			int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, theme));
			}
		} else {
			primaryColor = color;
		}
		
		secondaryColor = primaryColor;
		int theme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, theme), primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat start in the secondary colour; updateShuffleIcon and updateRepeatIcon
		// switch them to the primary colour when their mode is on.
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryColor);
		}
	}
	
	/**
	 * Lower-cases the prefix and appends the suffix: "Audio" becomes "audio", and the result is
	 * "audio_event".
	 */
	private static String getEventKey()
	{
		String prefix = "Audio";
		prefix = prefix.toLowerCase();
		return prefix + "_event";
	}
	
	/**
	 * True between connect and disconnect of the cache service connection below.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCache;
	/**
	 * On connect this stores the cache service, marks it bound, makes audio_cache.dat the current
	 * file and then merges Audio585642_cache.dat into it. Code that uses audioCache checks it for
	 * null and falls back to intents sent to AudioCacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			audioCache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCache.setCurrentFile("audio_cache.dat");
			audioCache.mergeAndDelete("Audio585642_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheOperations = null;
		}
	};
	
	/**
	 * Each tick flips timeCurrent between visible and invisible, which makes the elapsed time
	 * blink while paused. startBlink and stopBlink drive it.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrent != null) {
				if (blinkVisible) {
					timeCurrent.setVisibility(View.VISIBLE);
				} else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				// blinkVisible starts false, so the first tick hides the time and sets the flag to
				// true, and the second tick shows it again.
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Checks whether the cached file for the given name exists on storage
	private boolean cachedFileExists(String fileName)
	{
		// A null or empty name, or a cache that is not bound, gives false without touching
		// storage; otherwise the answer comes from File.exists on the path the cache service
		// builds.
		return audioCache != null && fileName != null && fileName.length() > 0
			&& new File(audioCache.getPath(fileName)).exists();
	}

	/**
	 * Works in the background to bring each playlist track's cache entry in line with the cache
	 * settings and the player's current state, then redraws the list if any entry changed. It
	 * reaches every piece of state through its activity field.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected final void onPostExecute(Boolean updated) {
			// A cancelled task skips the redraw, since onStop cancels it; only a true result
			// causes a full notifyDataSetChanged.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Boolean doInBackground(Void... params) {
			// Returns false when there is no playlist or no bound cache, and nothing is touched in
			// that case.
			Playlist playlist = activity.currentPlaylist;
			boolean updated = false;

			if (playlist != null && activity.audioCache != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean downloadEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					// playing is true only when the service holds this same playlist. Otherwise
					// the empty item stands in, so no track counts as current.
					boolean playing = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem current = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						// Cancellation is checked before each track, so cancel(true) from onStop
						// ends a long loop early; the updated flag collected so far is still
						// returned.
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.currentPlaylist.getItem(trackIndex);
						if (track != null) {
							String trackId = track.uri;
							boolean isCurrent = track.isSameTrack(current);
							if (activity.audioCache.isFileReady(trackId)) {
								CacheItem cacheItem = activity.audioCache.getItem(trackId);
								// A kept entry loses its keep flag once caching is off or its file
								// is gone. A downloaded entry that is not kept becomes kept if its
								// file exists, or otherwise drops to NONE. Example: cache
								// disabled, state DOWNLOADED, keep false gives status NONE and
								// updated true.
								if (cacheItem.keep) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCache.setKeepFlag(trackId, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCache.setKeepFlag(trackId, true);
									} else {
										activity.audioCache.setStatus(trackId, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								
								CacheItem.CacheState cacheState = cacheItem.state;
								// With auto download on, a QUEUED track starts downloading only if
								// it is downloadable and not a live stream. A track marked PLAYING
								// or STREAMING that is not the service's current track on this
								// playlist is set to STOPPED.
								if (downloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream()) {
										activity.audioCache.startDownload(track.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!playing || !isCurrent) {
										activity.audioCache.setStatus(trackId, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
							// This runs whether or not the cache entry was ready. The current
							// track's status is overwritten from the live player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the status as set above.
							if (playing && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCache.setStatus(trackId, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCache.setStatus(trackId, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCache.setStatus(trackId, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				} else {
					// With no bound playback service no track can be current, so only the keep and
					// downloaded reconciliation runs.
					int trackCount = activity.currentPlaylist.size();
					for (int trackIndex = 0; trackIndex < trackCount; ++trackIndex) {
						if (isCancelled()) {
							break;
						}
						AudioItem track = activity.currentPlaylist.getItem(trackIndex);
						if (track != null) {
							String trackId = track.uri;
							if (activity.audioCache.isFileReady(trackId)) {
								CacheItem cacheItem = activity.audioCache.getItem(trackId);
								if (cacheItem.keep) {
									if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCache.setKeepFlag(trackId, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCache.setKeepFlag(trackId, true);
									} else {
										activity.audioCache.setStatus(trackId, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCache;
			}

			return updated;
		}

		CacheSyncTask()
		{
			super();
		}
		
		/**
		 * Every step of the task reads the activity's playlist, services and list through this
		 * reference.
		 */
		Audio585642 activity;
	}
	
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	/**
	 * The values shown by the track info dialog live in fields and in the saved state, so the
	 * dialog can be filled again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * The track whose metadata is being fetched while progress dialog 3 is up. If it is non-null
	 * after a restore, onCreate treats track info as showing, and onPrepareDialog(3) starts the
	 * fetch for it.
	 */
	AudioItem gettingTrackInfo;
	MetadataLoadTask metadataTask;
	/**
	 * Volatile, so a write on one thread is seen by reads on any other. isNewHtml returns false
	 * for a uri equal to this value.
	 */
	volatile String lastBadHtml;

	/**
	 * Every broadcast is dropped unless the service is playing this activity's playlist, so
	 * playback started from another screen never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED".equals(action)) {
				String changedState = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.STATE");
				intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
				// A null STATE extra makes valueOf throw NullPointerException, and a name outside
				// the enum makes it throw IllegalArgumentException.
				switch (AudioService.PlayerState.valueOf(changedState)) {
					// A new track is starting. The title is taken from the service, pause is
					// shown, the blink stops, and progress and time return to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Playing:
						updateNowPlaying();
						updatePlayButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayButtons(false);
						startBlink();
						break;
					// The seek bar is looked up again because onStop sets it to null. The title is
					// blanked unless it already shows no_track, so an idle no_track label survives
					// a stop.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// Every state change redraws the whole list so the rows reflect the new player
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			
			// One position value drives both the bar progress and the elapsed-time text. The bar's
			// maximum was set from the duration in updateNowPlaying.
			if ("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			// Empty or null text becomes no_track. While stopped, non-empty text is replaced by ""
			// unless the title shows no_track. Example: stopped, title "Song A", broadcast "Song
			// B" gives an empty title.
			if ("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
				return;
			}

			if ("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			}
			
			if ("com.mivorio.dev794332.app1024400.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
				return;
			}
		}
		
		public AudioServiceReceiver()
		{
			super();
		}
	}
	
	/**
	 * Registered for the ringtone success and error actions, but neither leads to any change here.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		public SetRingtoneReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// nothing to do here
				return;
			}
			if ("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR".equals(action)) {
				// nothing to do here
				return;
			}
		}
	}

	/**
	 * Handles results from the playlist manager service. LOADED and EXPANDED both adopt the
	 * manager's current playlist, reapply the stored repeat mode and order, sync with the service
	 * and redraw. LOADED also saves the playlist and refreshes now playing, while EXPANDED ends
	 * the refresh spinner. NOT_LOADED starts an expansion instead.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public PlaylistManagerReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before currentPlaylist is replaced. The service counts as following this
				// screen when it has no playlist or holds the same one, and only then is it handed
				// the new list with start position 0.
				boolean playlistAttached = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
						playlistAttached = true;
					}
				}

				// Read before the swap because the incoming playlist may carry other values; the
				// getters prefer the saved preferences.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getPlaybackOrder();

				Playlist restoredPlaylist = Audio585642_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					currentPlaylist = restoredPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = order;
					syncCurrentPlaylist();

					refreshPlaylistView();
					updateModeIndicators();
					// After a load the adopted playlist, with the current modes and synced index,
					// is written back through the manager.
					savePlaylist();
					if (playlistAttached) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
					updateNowPlaying();
					
					// If this playlist is paused in the service, the blinking elapsed time resumes
					// after the reload.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlayerState.Paused) {
							startBlink();
						}
					}
				}
			} else if ("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to a fresh expansion, which also starts the refresh
				// spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistAttached = false;
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null || audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
						playlistAttached = true;
					}
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.PlaybackOrder order = getPlaybackOrder();

				Playlist expandedPlaylist = Audio585642_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					currentPlaylist = expandedPlaylist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.playbackOrder = order;
					syncCurrentPlaylist();

					refreshPlaylistView();
					updateModeIndicators();
					if (playlistAttached) {
						audioService.setPlaylist(currentPlaylist);
						audioService.startPosition = 0;
					}
				}
				// Runs whether or not the manager had a playlist, so the spinner always stops once
				// the expansion reports back.
				stopRefreshing();
			} else if ("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// ignore
			} else if ("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for an unknown status name. Only ERROR_EXPANDING needs work
					// here, ending the spinner; load and save errors change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshing();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Set to null in onStop and looked up again by updateNowPlaying and by the Stopped branch of
	 * the service receiver.
	 */
	private SeekBar seekBar;
	private TextView timeCurrent;
	private TextView timeTotal;
	private TextView trackTitle;
	protected RecyclerView recyclerView;
	private Playlist currentPlaylist;
	/**
	 * True when the track arrays need expanding by the playlist manager. It decides the save in
	 * onStop and the reload in onRestart, and it is kept in the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * A request to start track 0 once both a playlist and the service exist; onCreate clears it.
	 */
	private boolean pendingAutoPlay;
	private ImageButton playButton, pauseButton;
	/**
	 * serviceBinding marks a bind that has not connected yet, so onStart does not bind twice.
	 * onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * Overwritten from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private ConnectionHandle cacheOperations;
	/**
	 * Switches for the context and options menu items. All start true and nothing in this class
	 * changes them.
	 */
	private boolean ringtoneOption = true;
	private boolean notificationOption = true;
	private boolean alarmOption = true;
	private boolean shareContextOption = true;
	private boolean shareMenuOption = true;
	private boolean blinkVisible = false;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefresh;
	boolean trackInfoShowing;
	/**
	 * -1 until onCreate resolves the app label resource once.
	 */
	int appLabelRes = -1;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. It is reset to -1 by whichever of
	 * refreshPlaylistView or the service connection first runs with both a playlist and a service,
	 * so it is used at most once.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;
	/**
	 * Set when a refresh starts before the menu item exists. onCreateOptionsMenu then starts the
	 * spinner, and the flag is saved across recreation.
	 */
	private boolean startProgressWhenReady;
	private MenuItem refreshItem;
	protected LinearLayoutManager layoutManager;
	private boolean retainingInstance;
	/**
	 * A set-as request waiting on a permission or settings screen: type 1 is ringtone, 2 is
	 * notification and 3 is alarm, with its track index. Both are -1 when nothing is pending.
	 */
	private int pendingType = -1, pendingTrack = -1;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Obtained first because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio585642_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID keeps the id of the inflated layout's root. onToolbarSwatchReady later looks up
			// R.id.music_controls and casts it to LinearLayout.
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updatePlayButtons. Each lookup is null-checked
		// because the controls come from a ViewStub.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton indicatorShuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicatorShuffleButton != null)
		{
			indicatorShuffleButton.setOnClickListener(this);
		}
		
		ImageButton indicatorRepeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (indicatorRepeatButton != null)
		{
			indicatorRepeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that changes to the adapter's contents do not change its
		// own size, so it can skip relayout of itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (appLabelRes == -1) {
			appLabelRes = AppInfo.getLabelRes(this);
		}
		
		boolean showingTrackInfo;
		// Keys must match those written in onSaveInstanceState. A pending metadata fetch counts as
		// showing track info, and that later forces a playlist load with maximum age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			showingTrackInfo = false;
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a first launch, not on recreation from saved state,
		// so a rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio585642_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio585642_track_types, R.array.Audio585642_track_files);
			if (playlistExpandable) {
				// The playlist requires expansion

				needRefresh = true;

				// Only load the playlist again if it is stale.

				long maximumAgeMillis = DateUtils.DAY_IN_MILLIS;

				// With track info showing the maximum age is 0 instead of one day (86,400,000 ms),
				// so the saved file is never reused in that case.
				if (trackInfoShowing || showingTrackInfo) {
					maximumAgeMillis = 0;
				}
				loadPlaylist(maximumAgeMillis);
			} else {
				// The playlist is static (no expansion)
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistId = "Audio585642/playlist_1";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio585642_track_files,
					R.array.Audio585642_track_titles, R.array.Audio585642_track_descriptions,
					R.array.Audio585642_track_types);
				trackBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
				trackBuilder.playbackOrder = getPlaybackOrder();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				currentPlaylist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// The playlist is being loaded or has been loaded
			
			if (savedInstanceState == null) {
				// Only a fresh start recomputes the flags; after recreation the restored values
				// stay.
				needRefresh = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio585642_track_types, R.array.Audio585642_track_files);
			}
			
			// Restores the refresh spinner for an expansion that is still running from the
			// previous instance.
			if (Audio585642_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Volume keys on this screen adjust the music stream, even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// Runs last, so the theme colours reach the views inflated above.
		applyColors(-1);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Read on every start so a preference changed elsewhere takes effect on return.
		playerType = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed. serviceBinding is set before the call so
		// a second onStart before the connection arrives does not bind again.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev794332.app1024400.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered once per start. onStop unregisters it and sets the field to
		// null, so the next start registers it again.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}
		
		// Runs before the service connects, so the controls first show the idle state;
		// onServiceConnected refreshes them.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status starts another
		// expansion, a SAVED status reloads a file up to one day old, and any other status leaves
		// the list as it is.
		if (playlistExpandable) {
			AdLoader.resumeAds();
			
			PlaylistStatus playlistStatus = Audio585642_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		// Saved on every pause so restoreListPosition can scroll back after the list is refreshed
		// or the activity is recreated.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdLoader.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable && !Audio585642_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		// cancel(true) also interrupts the worker, and onPostExecute is then skipped.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Both flags are cleared so the next onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Set to null so later calls look these views up again; setTrackTitle and updateNowPlaying
		// do the lookup.
		trackTitle = null;
		seekBar = null;
		
		stopRefreshing();
	}

	@Override
	public void onDestroy()
	{
		// Cancels any metadata fetch still running and drops the pending track before the activity
		// is destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		
		gettingTrackInfo = null;
		
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The scroll offset is taken from the live dialog view only while the dialog shows.
		// Otherwise the key is not written and onCreate reads the default 0.
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	private void expandPlaylist()
	{
		// Hands the manager a playlist with no tracks that carries the id, save mode, order,
		// repeat mode and owner class, together with the resource ids of the four track arrays.
		// SAVE_AFTER_EXPANDING and the filename name the same JSON file that loadPlaylist and
		// savePlaylist use.
		Intent intent = new Intent(
			"com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio585642_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistId = "Audio585642/playlist_1";
		builder.saveMode = Playlist.SaveMode.AUTOMATIC;
		builder.playbackOrder = getPlaybackOrder();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio585642_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio585642_track_files);
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio585642_track_titles);
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio585642_track_descriptions);
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio585642_track_types);
		String filename = "Audio585642_playlist.json";
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshing();
	}
	
	/**
	 * Creates the adapter on the first call and afterwards swaps the playlist into it, then
	 * scrolls to the saved position. With both a playlist and a service it runs one pending
	 * auto-play. The requested track, or track 0 for pendingAutoPlay, starts only if the service
	 * is stopped, or paused on another playlist, so current playback here is not interrupted.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist,
				R.layout.audio_list_row_audio585642));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(currentPlaylist);
			}
		}
		restoreListPosition();

		if (currentPlaylist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				// Cleared even when nothing was started, so the request is used at most once.
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(0);
				}
			}
			pendingAutoPlay = false;
		}
	}
	
	@Override
	public final void onTrackSelected(int position)
	{
		// Negative positions come from non-track rows and are ignored.
		if (position < 0) {
			// Ignore a header or footer being clicked.
			return;
		}
		
		playTrackAt(position);
		
		getEventKey();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Marks the index current in the playlist, then reads the item through the adapter; with no
	 * item or no service nothing is sent. The service gets this playlist, start position 0 and
	 * auto-resume off before the play intent with TRACK_INDEX.
	 */
	private void playTrackAt(int position)
	{
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(position);
		}
		
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			
			// Change track
			String action = audioService.getPlayAction();
			Intent intent = new Intent(action, null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", position);
			startService(intent);
			
			// Clearing the cached title view makes updateNowPlaying rewrite the title from the
			// service's now-playing text.
			trackTitle = null;
			if (!serviceBound) {
				// If not bound, the same intent is used to bind, and the controls are refreshed in
				// onServiceConnected instead.
				serviceBinding = true;
				bindService(intent, playbackConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * A fixed preferences name, so the repeat and shuffle choices survive restarts and are shared
	 * with any code that opens the same name.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev794332.app1024400.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * Pushes the mode to the service, the playlist, the icon and the preferences (commit writes
	 * synchronously). A toast appears only for a non-empty message; the options menu passes null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String showToast)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}
	
	/**
	 * SHUFFLE reshuffles this screen's playlist. The service's playlist is also shuffled only when
	 * hasSameOrder reports a different order from this screen's playlist, which avoids a second
	 * shuffle when the two already match.
	 */
	private void setPlaybackOrder(Playlist.PlaybackOrder playbackOrder, String showToast)
	{
		if (currentPlaylist != null) {
			currentPlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		
		Playlist playingPlaylist = null;
		if (audioService != null) {
			playingPlaylist = audioService.getPlaylist();
		}
		if (playingPlaylist != null) {
			playingPlaylist.playbackOrder = playbackOrder;
			if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
				boolean playlistChanged = true;
				if (currentPlaylist != null) {
					playlistChanged = !playingPlaylist.hasSameOrder(currentPlaylist);
				}
				if (playlistChanged) {
					playingPlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(playbackOrder);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", playbackOrder.name());
				editor.commit();
			}
		}

		if (showToast != null && showToast.length() > 0) {
			showToast(showToast);
		}
	}

	/**
	 * The saved value wins. The fallbacks apply only when getSavedRepeatMode returns null, which
	 * happens only without a preferences object, because a missing key already gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same precedence as getRepeatMode: a missing key gives SEQUENTIAL, so the playlist and
	 * service fallbacks run only without a preferences object.
	 */
	private Playlist.PlaybackOrder getPlaybackOrder()
	{
		Playlist.PlaybackOrder playbackOrder = getSavedPlaybackOrder();
		if (playbackOrder == null) {
			if (currentPlaylist != null) {
				playbackOrder = currentPlaylist.playbackOrder;
			} else if (audioService != null) {
				playbackOrder = audioService.getPlaybackOrder();
			} else {
				playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
			}
		}
		return playbackOrder;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Stores enum names; a name that matches no constant makes valueOf throw
			// IllegalArgumentException.
			return Playlist.RepeatMode.valueOf(
				prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			return null;
		}
	}
	
	private Playlist.PlaybackOrder getSavedPlaybackOrder() {
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			return Playlist.PlaybackOrder.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name()));
		} else {
			return null;
		}
	}

	private void restoreListPosition()
	{
		// Uses the activity's own preferences file, which is separate from the shared one getPrefs
		// returns. With no saved index the list scrolls to row 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			String listIndexKey = "listIndex";
			int listIndex = prefs.getInt(listIndexKey, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// Saves the first fully visible row. NO_POSITION, for example when no row is fully
			// visible, is stored as 0. The playlist's player state and current index are saved
			// alongside it.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (currentPlaylist != null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share item is removed when the option is off; otherwise it is forced into the
		// toolbar with its icon.
		if (!shareMenuOption) {
			menu.removeItem(R.id.share);
		} else {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		// refreshItem is kept only while the refresh item stays in the menu. A refresh requested
		// before the menu existed starts its spinner now.
		if (!needRefresh) {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		} else {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();

				// Any order other than SEQUENTIAL checks the shuffle-on item.
				int shuffle_id = (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem submenuItem = submenu.findItem(shuffle_id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// OFF and any unlisted mode check the off item.
				int repeat_id = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeat_id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeat_id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem submenuItem = submenu.findItem(repeat_id);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean consumed = false;
		
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				// This item always just shows the no current track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before the list is expanded again, so it can be
				// restored when the new list arrives.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				consumed = true;
				break;
			case R.id.share:
				// Find active song information
				String shareText = "";
				// With a track in the service the text is listening_to with the now-playing title
				// (skipped when it is no_track), plus the uri for sharable items. Otherwise the
				// playlist's current item goes through describe. If both give nothing, the app
				// name is used.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null && audioItem.isSharable()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += audioItem.uri;
					}
				} else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
					shareText = describe(currentPlaylist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				consumed = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
				consumed = true;
				break;
			case R.id.shuffle_mode_off:
				// consumed stays false for the shuffle items, so super.onOptionsItemSelected still
				// runs after the change.
				setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
				break;
			case R.id.repeat_mode_single:
				// The repeat items act, and count as consumed, only when a playlist exists.
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (currentPlaylist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
				break;
			default:
				break;
		}
		
		return consumed || super.onOptionsItemSelected(item);
	}
	
	/**
	 * False when either side is missing; otherwise isSamePlaylist decides between this playlist
	 * and the service's.
	 */
	private boolean isPlayingThisPlaylist()
	{
		if (audioService == null || currentPlaylist == null) {
			return false;
		}

		Playlist playingPlaylist = audioService.getPlaylist();
		return currentPlaylist.isSamePlaylist(playingPlaylist);
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex)
	{
		// The group id encodes the action and the item id carries the track index, which
		// onContextItemSelected reads back. Groups used here: 6 track info, 1 ringtone (phones
		// only), 2 notification, 3 alarm, 4 share. The info item appears only when the track item
		// exists.
		if (currentPlaylist != null)
		{
			if (currentPlaylist.isValidIndex(trackIndex))
			{
				AudioItem audioItem = currentPlaylist.getItem(trackIndex);
				if (audioItem != null) {
					contextMenu.setHeaderTitle(audioItem.title);
					contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				if (ringtoneOption && isPhoneDevice()) {
					// Only show 'set as ringtone' on a phone
					contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationOption) {
					contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmOption) {
					contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareContextOption) {
					contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index. Groups 1 to 3 need WRITE_SETTINGS on API 23 and up;
		// without it a dialog leads to the system settings screen. Groups 11 to 19 download, play,
		// pause, stop, reset or remove tracks. Handled groups return true and unknown ones go to
		// super.
		int trackIndex = item.getItemId();

		if (trackIndex != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneOption) {
						if (canWriteSettings()) {
							requestSetAs(1, trackIndex);
						} else {
							showWriteSettingsDialog(1, trackIndex);
						}
					}
					break;
				case 2:
					if (notificationOption) {
						if (canWriteSettings()) {
							requestSetAs(2, trackIndex);
						} else {
							showWriteSettingsDialog(2, trackIndex);
						}
					}
					break;
				case 3:
					if (alarmOption) {
						if (canWriteSettings()) {
							requestSetAs(3, trackIndex);
						} else {
							showWriteSettingsDialog(3, trackIndex);
						}
					}
					break;
				case 4:
					// Share text comes from describe; an empty result falls back to listening_to
					// with the app name. A missing playlist or item shows an error toast instead.
					if (shareContextOption) {
						Intent shareIntent = null;
						if (currentPlaylist != null) {
							AudioItem audioItem = currentPlaylist.getItem(trackIndex);
							if (audioItem != null) {
								String shareText = describe(audioItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Info fetch runs through managed dialog 3; onPrepareDialog(3) reads
				// gettingTrackInfo and starts the fetch.
				case 6:
					// Show track info
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							gettingTrackInfo = audioItem;
							showDialog(3);
						}
					}
					break;
				// Builds a play intent and a playlist load intent and wraps both as service
				// PendingIntents. Each gets a new IdGenerator request code, so it does not replace
				// an earlier one. The download is then queued with AUTOPLAY and the play intent,
				// either on the bound cache or as a DOWNLOAD intent to AudioCacheService.
				case 11:
					// Download and play track
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							int requestCode = IdGenerator.nextId();
							Playlist playlist = currentPlaylist;
							String trackTitle = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev794332.app1024400.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_ID", playlist.playlistId);
							}
							
							playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_MANAGER_PREFIX",
								Audio585642_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TITLE", trackTitle);
							}
							String filename = "Audio585642_playlist.json";
							Intent loadIntent = Audio585642_PlaylistManager.createLoadIntent(this, filename);
							
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							
							PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playPendingIntent != null) {
								if (audioCache != null) {
									audioCache.enqueueDownload(audioItem.uri, false, true, playPendingIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY_INTENT", playPendingIntent);
									startService(downloadIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// Download track
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// The bound cache is used directly when present; otherwise the
							// equivalent DOWNLOAD intent goes to the cache service with AUTOPLAY
							// false.
							if (audioCache != null) {
								audioCache.startDownload(audioItem.uri);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (currentPlaylist != null && audioCache != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							audioCache.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 14:
					playTrackAt(trackIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(trackIndex);
					getEventKey();
					getActivityTitleForAnalytics();
					break;
				// Pause acts only when the service holds this playlist and the row is its current
				// track; other rows are left alone.
				case 16:
					// Pause playback
					if (audioService != null && currentPlaylist != null) {
						boolean playlistChanged = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean trackChanged = !currentPlaylist.isCurrentIndex(trackIndex);
						if (!playlistChanged && !trackChanged) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							String action = audioService.getPauseAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Same guard as pause: only the current track of the playlist the service is
				// playing can be stopped here.
				case 17:
					// Stop playback
					if (audioService != null && currentPlaylist != null) {
						boolean playlistChanged = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean trackChanged = !currentPlaylist.isCurrentIndex(trackIndex);
						if (!playlistChanged && !trackChanged) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							String action = audioService.getStopAction();
							Intent intent = new Intent(action, null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// For the current track the service seeks to 0. Any track, current or not, has its
				// cache priority set to 0 when a cache is bound, and the list redraws after either
				// change.
				case 18:
					// Reset the playback position
					if (audioService != null && currentPlaylist != null) {
						boolean progressableChange = false;
						boolean playlistChanged = !currentPlaylist.isSamePlaylist(audioService.getPlaylist());
						boolean trackChanged = !currentPlaylist.isCurrentIndex(trackIndex);
						if (!playlistChanged && !trackChanged) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCache != null) {
								audioCache.setPriority(currentPlaylist.getTrackUri(trackIndex), 0);
							}
							progressableChange = true;
						} else if (audioCache != null) {
							audioCache.setPriority(currentPlaylist.getTrackUri(trackIndex), 0);
							progressableChange = true;
						}
						if (progressableChange) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound cache, or otherwise sends a DELETE
				// intent to AudioCacheService.
				case 19:
					// Remove track from cache
					if (currentPlaylist != null) {
						AudioItem audioItem = currentPlaylist.getItem(trackIndex);
						if (audioItem != null) {
							if (audioCache != null) {
								audioCache.deleteCachedFile(audioItem.uri);
							} else {
								Intent deleteIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			
			return true;
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Stores the request first. Without WRITE_EXTERNAL_STORAGE it shows a rationale dialog or asks
	 * directly, using the type (1 to 3) as the request code so onRequestPermissionsResult can tell
	 * the kinds apart. With the permission it sets the sound at once and clears the pending
	 * request.
	 */
	private void requestSetAs(int type, int trackIndex)
	{
		String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

		pendingType = type;
		pendingTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				String message = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingType is read when the button is clicked, so it is the
								// value stored when this dialog opened.
								ActivityCompat.requestPermissions(Audio585642.this,
									new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingType = -1;
								pendingTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingType = -1;
						pendingTrack = -1;
					}
				};
				showPermissionDialog(message, clickListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this, new String[]{permission}, type);
			}
		} else {
			switch (type) {
				case 1:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingType = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Both buttons share clickListener, which tells them apart by the which argument; a back press
	 * or tap outside goes to cancelListener.
	 */
	private void showPermissionDialog(String msg,
		DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1 to 3 mirror the set-as types, and the sound is applied to pendingTrack
		// saved before the request. The pending fields are cleared afterwards whatever the
		// outcome, for other codes too.
		switch (requestCode) {
			case 1:
			case 2:
			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					switch (requestCode) {
						case 1:
							setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
							break;
						case 2:
							setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
							break;
						case 3:
							setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
							break;
					}
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingType = -1;
		pendingTrack = -1;
	}
	
	private void showWriteSettingsDialog(int type, int trackIndex) {
		pendingType = type;
		pendingTrack = trackIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// Opens the system write-settings screen for this package with request
						// code 50; onActivityResult then retries from the pending fields.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024400"));
						startActivityForResult(intent, 50);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingType = -1;
						pendingTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingType = -1;
				pendingTrack = -1;
			}
		};
		showPermissionDialog(message, clickListener, cancelListener);
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 this permission is granted at install, so the answer is true.
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Clears the fetch state at once and posts the UI work to uiHandler, so it runs on the main
	 * thread whatever thread delivers the result. Without stream info only the item title is used.
	 * With it, the song title follows two line separators, and the shoutcast text lists status,
	 * listeners, peak, maximum and bitrate on separate lines.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		metadataTask = null;
		gettingTrackInfo = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					// removeDialog rather than dismiss, so the managed progress dialog is built
					// fresh the next time.
					removeDialog(3);
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						String newline = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + streamInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						// A nonzero streamStatus reads as online and zero as offline.
						String status = getString(
							streamInfo.streamStatus != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						String metadataNow = getString(
							R.string.metadata_current_listeners,
							streamInfo.currentListeners, streamInfo.uniqueListeners);
						String metadataPeak = getString(
							R.string.metadata_peak_listeners, streamInfo.peakListeners);
						String metadataMax = getString(
							R.string.metadata_max_listeners, streamInfo.maxListeners);
						String metadataBitRate = getString(
							R.string.metadata_bitrate, streamInfo.bitrate);

						trackInfoShoutcast = status + newline
							+ metadataNow + newline
							+ metadataPeak + newline
							+ metadataMax + newline
							+ metadataBitRate;
					}
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					// The flag must be set before showDialog(2), because onPrepareDialog fills
					// nothing while it is false.
					trackInfoShowing = true;
					showDialog(2);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null uri that differs from lastBadHtml; for example, while lastBadHtml is
	 * null every non-null uri is new.
	 */
	private boolean isNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Managed dialogs: 2 is the info view and 3 the progress spinner. Each is created once and
		// refilled by onPrepareDialog every time it is shown.
		switch (id) {
		case 2:
			// The view is inflated with no parent and kept in a field, because onPrepareDialog and
			// onSaveInstanceState reach into it.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
			.setCancelable(true)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int whichButton) {
					trackInfoShowing = false;
				}
			})
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					trackInfoShowing = false;
				}
			})
			.create();
		case 3:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			// Cancelling the spinner stops the fetch and clears the pending track, but only when a
			// task is running.
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						gettingTrackInfo = null;
						removeDialog(3);
					}
				}
			});

			return progress;
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			// Nothing is refilled unless the info is marked as showing and the view exists.
			if (!trackInfoShowing || trackInfoView == null) {
				break;
			}

			TextView value = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (value != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					value.setText(trackInfoTitle);
				} else {
					value.setText(getString(R.string.track_has_no_title));
				}
			}

			// Each optional row (artist, album, year, shoutcast, description) shows its heading,
			// rule and text only for a non-empty value; otherwise all three are set to GONE.
			int visibility;

			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			value = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setText(trackInfoArtist);
					value.setVisibility(visibility);
				}
			} else {
				visibility = View.GONE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			value = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setText(trackInfoAlbum);
					value.setVisibility(visibility);
				}
			} else {
				visibility = View.GONE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			value = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setText(trackInfoYear);
					value.setVisibility(visibility);
				}
			} else {
				visibility = View.GONE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setText(trackInfoShoutcast);
					value.setVisibility(visibility);
				}
			} else {
				visibility = View.GONE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setVisibility(visibility);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			value = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				visibility = View.VISIBLE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setText(trackInfoDescription);
					value.setVisibility(visibility);
	
					// The scroll is posted so it runs after layout, when the content height is
					// known. It happens only when a description is present.
					ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				visibility = View.GONE;
				if (heading != null) heading.setVisibility(visibility);
				if (line != null) line.setVisibility(visibility);
				if (value != null) {
					value.setVisibility(visibility);
				}
			}
			break;
		case 3:
			// Chooses the fetch for gettingTrackInfo. Live streams use the shoutcast task unless
			// the uri equals lastBadHtml, in which case the info shows at once without stream
			// data. Assets open a file descriptor, and anything else uses the HTTP task.
			final AudioItem audioItem = gettingTrackInfo;
			if (audioItem != null) {
				if (audioItem.trackType.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						gettingTrackInfo = audioItem;
						MetadataResultReceiver resultReceiver = new MetadataResultReceiver() {
							public void receiverFoundShoutcast(String address, StreamInfo streamInfo, boolean isPlaying) {
								// Results for another address are ignored, so a late reply for an
								// earlier stream cannot fill this dialog.
								if (address.equals(audioItem.uri)) {
									showTrackInfo(audioItem, streamInfo);
								}
							}
						};
						ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(resultReceiver);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, StreamInfo.empty());
					}
				} else {
					gettingTrackInfo = audioItem;
					MetadataResultReceiver resultReceiver = new MetadataResultReceiver() {
						public void receiverFoundHeader(String fileName, final Map<String, String> metaDataMap) {
							metadataTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// The metadata title wins when non-empty. Artist, album
										// and year may be null, and onPrepareDialog hides null
										// rows.
										String title = (metaDataMap == null) ? null : metaDataMap.get("title");
										if (title != null && title.length() > 0) {
											trackInfoTitle = title;
										} else {
											trackInfoTitle = audioItem.title;
										}
										trackInfoArtist = (metaDataMap == null) ? null : metaDataMap.get("artist");
										trackInfoAlbum = (metaDataMap == null) ? null : metaDataMap.get("album");
										trackInfoYear = (metaDataMap == null) ? null : metaDataMap.get("year");
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										trackInfoShowing = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (audioItem.isAsset()) {
						AssetMetadataTask assetTask = new AssetMetadataTask(resultReceiver);
						metadataTask = assetTask;
						try {
							String pathName = audioItem.uri;
							String folder = currentPlaylist != null ? currentPlaylist.folder : null;
							// The playlist folder prefixes the asset path; for example folder
							// "music" and uri "a.mp3" open "music/a.mp3".
							if (folder != null && !"".equals(folder)) {
								pathName = folder + "/" + pathName;
							}
							// The path within the asset directory
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(pathName)});
						} catch (IOException e) {
							// If the asset cannot be opened, the spinner is removed and dialog 2
							// is shown with the fields it already holds.
							e.printStackTrace();
							metadataTask = null;
							gettingTrackInfo = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showDialog(2);
										isNewHtml(audioItem.uri);
									}
								});
							}
						}
					} else {
						HttpMetadataTask httpTask = new HttpMetadataTask(resultReceiver);
						metadataTask = httpTask;
						httpTask.execute(new String[]{audioItem.uri});
					}
				}
			} else {
				// With no pending track the spinner is just removed.
				if (uiHandler != null) {
					uiHandler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Code 50 returns from the write-settings screen. The request is retried only if
				// the permission is now granted and both pending fields are set; otherwise they
				// are cleared. super always runs afterwards.
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingTrack != -1) {
						requestSetAs(pendingType, pendingTrack);
					}
				} else {
					pendingType = -1;
					pendingTrack = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private boolean isPhoneDevice() {
		boolean phoneDevice = true;
		TelephonyManager telephonyManager =
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		// Only PHONE_TYPE_NONE counts as not a phone; a missing TelephonyManager is treated as a
		// phone.
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phoneDevice = false;
			}
		}

		return phoneDevice;
	}
	
	/**
	 * Checks in order: storage mounted, a playlist exists, the index is valid, the track is not a
	 * live stream, and a ringtone is not requested on a non-phone. Each failure shows its own
	 * toast; otherwise SetRingtoneService gets the item, the folder and the type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		// Gets the current audio item
		AudioItem audioItem = null;
		if (isStorageMounted()) {
			if (currentPlaylist != null) {
				if (currentPlaylist.isValidIndex(trackIndex)) {
					audioItem = currentPlaylist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.trackType.isLiveStream()) {
						// Can't set this as a ringtone (stream only)
						String message = getString(R.string.unable_to_set_live_stream, getSoundName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
							String message = getString(R.string.unable_to_set_ringtone_on_wifi);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
							intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					// Can't get the item we're looking for
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Can't set ringtone (no external storage)
			String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getSoundName(int type)
	{
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types reach here from setAsSound; any other value
				// throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	private static boolean isStorageMounted() {
		// Only MEDIA_MOUNTED counts; a read-only mount gives a different state and so reads as not
		// mounted.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * This builds the share text. For example, title "Intro", artist "Band", album "Live" and no
	 * year give "Intro (Band, Live)". With no artist, album or year the text is just the title. A
	 * remote address is appended after a space. Without a title, only the address is used. A
	 * text is wrapped in the listening_to string; without title or address it is "".
	 */
	private String describe(AudioItem audioItem)
	{
		String desc = "";
		
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// More cases: artist "Band" and year "1999" give "Intro (Band, 1999)", and album
				// "Live" with year "1999" give "Intro (Live, 1999)".
				if (hasArtist || hasAlbum || hasYear) {
					desc = title + " (";
					if (hasArtist) {
						desc += artist;
						if (hasAlbum) {
							desc += ", " + album;
						}
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasAlbum) {
						desc += album;
						if (hasYear) {
							desc += ", " + year;
						}
					} else if (hasYear) {
						desc += year;
					}
					desc += ")";
				} else {
					desc = title;
				}
				if (audioItem.isSharable()) {
					if (desc.length() > 0) {
						desc += " ";
					}
					desc += audioItem.uri;
				}
			} else {
				String address = audioItem.uri;
				if (address != null && address.length() > 0) {
					desc = audioItem.uri;
				}
			}
		}
		
		return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int clickedId = view.getId();
			
			// Plays the playlist's current index, or 0 without a playlist, after handing the
			// playlist to the service. Unlike playTrackAt, auto-resume is left unchanged.
			if (clickedId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;

					// Change track
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					int trackIndex = 0;
					if (currentPlaylist != null) {
						trackIndex = currentPlaylist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
					startService(intent);
					
					getEventKey();
					getActivityTitleForAnalytics();
				}
			} else if (clickedId == R.id.pause) {
				if (audioService != null) {
					String action = audioService.getPauseAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (clickedId == R.id.stop) {
				if (audioService != null) {
					String action = audioService.getStopAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				}
			} else if (clickedId == R.id.prev) {
				// When the service plays this playlist the move goes to the service. Otherwise
				// only this screen's playlist index moves and the list redraws, without starting
				// playback.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getPreviousAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.previous();
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (clickedId == R.id.next) {
				// Same split as prev; a manual advance on an idle playlist only moves its index.
				if (isPlayingThisPlaylist()) {
					String action = audioService.getNextAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					startService(intent);
				} else if (currentPlaylist != null) {
					currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
					if (recyclerViewAdapter != null) {
						recyclerViewAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (clickedId == R.id.indicator_shuffle) {
				// Toggles between sequential and shuffle and shows a toast with the new state.
				Playlist.PlaybackOrder playbackOrder = getPlaybackOrder();
				if (playbackOrder == Playlist.PlaybackOrder.SEQUENTIAL) {
					setPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, 
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (clickedId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				
				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast for
				// each step.
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
							getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	
	/**
	 * Before the menu exists the request is parked in startProgressWhenReady, and
	 * onCreateOptionsMenu starts the spinner.
	 */
	private void startRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	private void updateNowPlaying()
	{
		// Looks up the seek bar on every call. The idle state (no service, or another playlist)
		// disables it, zeroes both times and shows no_track.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int maxPosition = audioService.getDuration();
					seekBar.setMax(maxPosition);
					// The title is refreshed from the service only when the cached view is null or
					// the title is missing or no_track, so a title already shown is not
					// overwritten.
					if (trackTitle == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					// -1 from the service reads as 0:00 for both position and duration.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts one-second polling; progressUpdater keeps rescheduling itself while
					// playing.
					if (audioService.isPlaying()) {
						// If we are playing start the progressUpdater
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				
				// The listener is replaced on each call. A drag seeks the service only for this
				// playlist, but the elapsed time follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				
				// Pause shows only while the service plays this playlist.
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Polls once a second and reschedules itself only while playing, so a pause or stop ends the
	 * chain until updateNowPlaying starts it again. A null seekBar after onStop also ends it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					// setProgress clamps -1 up to 0.
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					// If we are playing keep updating
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Asks the manager to load the JSON file if it is no older than maximumAgeMillis; the receiver
	 * handles PLAYLIST_LOADED and PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maximumAgeMillis)
	{
		Intent intent = new Intent(
				"com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.action.LOAD", null,
				this, Audio585642_PlaylistManager.class);
		String fileName = "Audio585642_playlist.json";
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillis);
		startService(intent);
	}
	
	/**
	 * If the service holds an equivalent list, nothing is remapped. If it holds the same playlist
	 * with other contents, its current track is found in the new list, first by item and then by
	 * uri, and made current. A service on a different playlist is left alone, because the method
	 * returns before handing this one over.
	 */
	private void syncCurrentPlaylist() {
		if (audioService != null && currentPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.ensureLoaded();
				if (!audioServicePlaylist.isEquivalentTo(currentPlaylist)) {
					if (!audioServicePlaylist.isSamePlaylist(currentPlaylist)) {
						return;
					}
					int index = audioServicePlaylist.getCurrentIndex();
					// Example: the service's index 2 no longer matches its playing item "b.mp3",
					// and the new list has "b.mp3" at 4, so index 4 becomes current. No match
					// leaves -1, and the current index is not changed.
					if (index == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem playingTrack = audioService.getCurrentItem();
						index = -1;
						if (playingTrack != null) {
							index = currentPlaylist.indexOf(playingTrack);
							if (index == -1) {
								index = currentPlaylist.indexOf(playingTrack.uri);
							}
						}
					}
					if (currentPlaylist.isValidIndex(index)) {
						currentPlaylist.setCurrentIndex(index);
					}
				}
				currentPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service has no playlist, so that case takes this one.
			audioService.setPlaylist(currentPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIcon(getPlaybackOrder());
		updateRepeatIcon(getRepeatMode());
	}
	
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585642.PlaylistManager.action.SAVE", null, this, Audio585642_PlaylistManager.class);
		String fileName = "Audio585642_playlist.json";
		intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", fileName);
		// The playlist travels through the manager's static slot rather than the intent, so it is
		// set before startService.
		Audio585642_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void updatePlayButtons(boolean playing)
	{
		// Pause shows only while playing this playlist; play and pause are never visible together.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * SEQUENTIAL redraws the plain icon in the secondary colour. SHUFFLE keeps the current
	 * drawable and tints it in the primary colour.
	 */
	private void updateShuffleIcon(Playlist.PlaybackOrder playbackOrder) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (playbackOrder) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and ONE_TRACK use the primary
	 * colour, while OFF uses the secondary.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Empty or null text shows nothing. The single toast is created lazily and reused.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setTotalTime(String text) {
		if (timeTotal == null) {
			timeTotal = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (timeCurrent == null) {
			timeCurrent = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(text);
		}
	}

	private void setTrackTitle(String text) {
		// statusText is updated even when the view cannot be found, so the saved state and the
		// receiver checks still see the latest text.
		statusText = text;
		if (trackTitle == null) {
			trackTitle = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitle != null) {
			trackTitle.setText(text);
		}
	}

	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlink() {
		// Forces the time visible after stopping, since the blinker may stop on the hidden phase.
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}

	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// On connect the controls are refreshed, and the blink resumes if paused on this
			// playlist. If the service already holds a non-empty copy of this playlist, that
			// object replaces currentPlaylist so both share one instance. A null or empty service
			// playlist is replaced by this one. A pending auto-play then runs.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();

			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlayerState.Paused) {
					startBlink();
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
					if (currentPlaylist.isSamePlaylist(audioServicePlaylist)) {
						currentPlaylist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};
	
	@Override
	protected void onUserLeaveHint()
	{
	}

	// Called by the track info callbacks and tasks.

	static void applyLoadResult(Audio585642 a, AudioItem item, StreamInfo info)
	{
		// A static entry point for callbacks that hold an instance; showTrackInfo then posts its
		// work to the UI thread.
		a.showTrackInfo(item, info);
	}

	static void clearLoadingState(Audio585642 a)
	{
		// The same reset that showTrackInfo performs first, ending the pending fetch state.
		a.metadataTask = null;
		a.gettingTrackInfo = null;
	}

	static void bindTrackInfo(Audio585642 a)
	{
		// onPrepareDialog(2) fills the dialog's views; a new dialog opens at the top.
		a.trackInfoScrollY = 0;
	}

	static void prepareTrackInfoUi(Audio585642 a)
	{
	}
}
