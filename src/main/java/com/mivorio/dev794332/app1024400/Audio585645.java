/*
 * Runs a music-player screen that lists one playlist of tracks and drives playback through a bound
 * AudioService, keeping the list, seek bar, time labels, status line and transport buttons in step
 * with it. The playlist is either built at once from resource arrays or, when those need
 * expanding, loaded, expanded and saved by Audio585645_PlaylistManager. That manager's result
 * arrives as a local broadcast and is read from its static current playlist. onStart binds the
 * service and registers the local receivers, and onStop reverses both. The playlist field and the
 * audioService reference are shared by the receivers, the connection callback, the menus and the
 * click handler.
 */
package com.mivorio.dev794332.app1024400;

import android.Manifest;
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
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the transport buttons and its own selection and
 * context-menu listener for the list; refreshPlaylistView passes this for all three roles when it
 * creates the PlaylistAdapter, so the callbacks below are the only way row taps and long presses
 * reach playback.
 */
public class Audio585645 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    /**
     * Serves as the analytics activity type and as the base of getEventName, which lowercases it
     * and appends a suffix, so "Audio" becomes "audio_event".
     */
    private static final String EVENT_NAME = "Audio";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability of the parent screen is decided by the static parentConfig, keyed by the string
     * "material", rather than by any per-instance state.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio585645.parentConfig.isReachable(this, "material");
    }

    /**
     * The parent class names come from a string-array resource, so they can be changed without
     * touching this class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Static, so every instance of this screen shares the same parent configuration object for the
     * whole process.
     */
    private static ActivityConfig parentConfig = new ActivityConfig();
    private static boolean enabled = true;

    /**
     * Inner, non-static receiver for broadcasts sent by the audio service; it reads and writes the
     * activity's fields directly. onStart creates and registers it with the local broadcast
     * manager, and onStop unregisters it and drops the reference.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service's playlist is this screen's playlist,
            // so playback started from another playlist cannot move this seek bar or change this
            // status line.
            if (!isPlaylistPlaying()) {
                return;
            }

            // The STATE extra must hold the exact name of a PlayerState constant, because
            // Enum.valueOf throws for any other string, including null.
            if ("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);

                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);
                switch (playerState) {

                    // Preparing means a new track is loading: the now-playing text is shown, the
                    // pause button replaces play, blinking stops, and both the seek bar and the
                    // current time are reset to zero until position updates arrive.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing delegates to refreshPlaybackUi, which re-reads duration and position
                    // from the service and restarts the once-a-second progress updater.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        resetBlink();
                        break;
                    // Paused shows the play button and starts the blinker, which flashes the
                    // current-time label until resetBlink stops it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so the view is looked up again before it is
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // The status line is blanked on stop, unless it already shows the no-track
                        // message, so that message is not replaced by an empty label.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                }

                // Every state change rebinds all rows so that whatever each row shows for the
                // playing track is redrawn.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED".equals(action)) {

                // The position extra defaults to 0 when absent; it moves the seek bar and is
                // formatted by TimeFormatter for the current-time label.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // A null or empty text becomes the no-track message. A non-empty text is dropped
                // in favour of an empty label while the service is Stopped and the label is not
                // already the no-track message, which matches what the Stopped branch above does.
                String text = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlayerState.Stopped)) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setStatusText(text);

            } else if ("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app1024400.broadcast.ERROR".equals(action)) {

                // A broadcast error message replaces the status line; when the extra is missing
                // the label is left unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; both branches leave the
     * screen unchanged. It is registered and unregistered in step with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }

    }

    /**
     * Handles the results of the playlist manager service. The loaded or expanded playlist is not
     * carried in the intent; it is read from Audio585645_PlaylistManager.getCurrentPlaylist, so
     * the manager must have stored it there before broadcasting.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Captured before the playlist field is replaced: true when the service holds no
                // playlist at all or holds the same playlist as this screen's previous one.
                boolean playlistAttached = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap; getRepeatMode and getPlaylistMode prefer the
                // saved preferences, so the user's current choices are copied onto the newly
                // loaded playlist rather than whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                // A null current playlist from the manager means there is nothing to show, and the
                // branch does nothing at all.
                Playlist currentPlaylist = Audio585645_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    if (audioService != null && currentPlaylist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;

                        // Reconciles the service's playlist with the new one. An equivalent
                        // playlist changes nothing. The same playlist with differences gets its
                        // current index moved to the track the service is on. A different playlist
                        // leaves the service untouched.
                        if (oldPlaylist != null) {
                            int toPlay = 0;
                            Playlist.ensureLoaded();
                            if (!oldPlaylist.isEquivalentTo(playlist)) {
                                if (oldPlaylist.isSamePlaylist(currentPlaylist)) {
                                    // If the current item is not the same, try setting the current item to the one in the service (using URL)
                                    int oldCurrentIndex = oldPlaylist.getCurrentIndex();
                                    // Worked example: if the old list's current index is 3 and the
                                    // service's current item is the same track, toPlay is 3. If
                                    // the index is -1 or the tracks differ, the service's item is
                                    // looked up in the new list, first as an item and then by its
                                    // uri.
                                    if (oldCurrentIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            toPlay = currentPlaylist.indexOf(currentItem);
                                            if (toPlay == -1) {
                                                toPlay = currentPlaylist.indexOf(currentItem.uri);
                                            }
                                        } else {
                                            // With no current item in the service, toPlay becomes
                                            // -1, which isValidIndex rejects, so the new playlist
                                            // keeps its own current index.
                                            toPlay = -1;
                                        }
                                    } else {
                                        toPlay = oldCurrentIndex;
                                    }
                                    if (currentPlaylist.isValidIndex(toPlay)) {

                                        currentPlaylist.setCurrentIndex(toPlay);
                                    }
                                } else {
                                    // The service holds a different playlist; leave it alone.
                                    replaceServicePlaylist = false;
                                }
                            }

                            // The new playlist takes on the service's player state, so it reports
                            // what the service is actually doing after the swap.
                            if (replaceServicePlaylist) {
                                currentPlaylist.playerState = audioService.getState();
                            }
                        }
                        // The service is handed the new playlist and startPosition is reset to 0
                        // whenever the swap is allowed, including when the service had no playlist
                        // at all.
                        if (replaceServicePlaylist) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    // Rebinds the adapter to the new playlist, restores the saved scroll position,
                    // and may start the track requested at launch.
                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the freshly loaded list back through the manager, which stores it in
                    // Audio585645_playlist.json.
                    savePlaylist();

                    // Set the AudioService's playlist directly to the current playlist from PlaylistManager
                    if (playlistAttached) {
                        // This uses the attachment state captured before the swap, so when the
                        // service held nothing or held this screen's previous list, it receives
                        // this playlist even if the reconciliation above chose to leave it alone.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Update the playback UI
                    refreshPlaybackUi();
                    // refreshPlaybackUi does not start the blinker, so a paused service needs it
                    // started here for the time label to keep flashing.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved copy exists, so the playlist is expanded from the resource
                // arrays; the result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if ("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Performs the same reconciliation as the PLAYLIST_LOADED branch, but without
                // savePlaylist, because expandPlaylist already asks the manager to save after
                // expanding, and without refreshing the playback UI.
                boolean playlistAttached = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();

                Playlist currentPlaylist = Audio585645_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playlistMode;

                    if (audioService != null && currentPlaylist != null) {
                        Playlist oldPlaylist = audioService.getPlaylist();
                        boolean replaceServicePlaylist = true;

                        if (oldPlaylist != null) {
                            int toPlay = 0;
                            Playlist.ensureLoaded();
                            if (!oldPlaylist.isEquivalentTo(playlist)) {
                                if (oldPlaylist.isSamePlaylist(currentPlaylist)) {
                                    // If the current item is not the same, try setting the current item to the one in the service (using URL)
                                    int oldCurrentIndex = oldPlaylist.getCurrentIndex();
                                    if (oldCurrentIndex == -1 || !AudioItem.sameTrack(oldPlaylist.getItem(oldCurrentIndex), audioService.getCurrentItem())) {
                                        AudioItem currentItem = audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            toPlay = currentPlaylist.indexOf(currentItem);
                                            if (toPlay == -1) {
                                                toPlay = currentPlaylist.indexOf(currentItem.uri);
                                            }
                                        } else {
                                            toPlay = -1;
                                        }
                                    } else {
                                        toPlay = oldCurrentIndex;
                                    }
                                    if (currentPlaylist.isValidIndex(toPlay)) {

                                        currentPlaylist.setCurrentIndex(toPlay);
                                    }
                                } else {
                                    // The service holds a different playlist; leave it alone.
                                    replaceServicePlaylist = false;
                                }
                            }

                            if (replaceServicePlaylist) {
                                currentPlaylist.playerState = audioService.getState();
                            }
                        }
                        if (replaceServicePlaylist) {
                            audioService.setPlaylist(currentPlaylist);
                            audioService.startPosition = 0;
                        }
                    }
                    refreshPlaylistView();

                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    // Set the AudioService's playlist directly to the current playlist from PlaylistManager
                    if (playlistAttached) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager has no current playlist, so
                // an expansion never leaves it spinning.
                hideRefreshItem();
            } else if ("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant, because valueOf throws otherwise.
                // Only an expansion error needs handling here, to stop the spinner; save and load
                // errors leave the screen as it is.
                String status = intent.getStringExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection used for AudioService. onStart binds it, and playTrackAt binds it when not yet
     * bound. On connect, the service instance is taken from the binder's serviceReference and the
     * screen is synchronised with it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Until now refreshPlaybackUi could only show the no-track state, because it had no
            // service to read from.
            refreshPlaybackUi();
            if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlayerState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // A service with a null or empty playlist is given this screen's playlist, starting
            // from position 0 with auto-resume off.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    // The service has no playlist yet, so give it this one.
                    audioService.setPlaylist(Audio585645.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // The service already has a playlist; use it if it matches this one.
                    if (Audio585645.this.playlist.isSamePlaylist(playlist)) {
                        // Adopting the service's instance makes this screen and the player share
                        // one object, so current index and state changes are seen by both; the
                        // adapter is pointed at it too.
                        Audio585645.this.playlist = playlist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // A track index from the launch intent takes precedence over a pending start
                // request. Both are cleared after use, so each triggers at most once.
                if (Audio585645.this.autoPlayIndex >= 0) {
                    Audio585645.this.playTrackAt(Audio585645.this.autoPlayIndex);
                    Audio585645.this.autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
            // The icons are redrawn from the current modes now that the service's playlist may
            // have been adopted.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared on disconnect; the audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * When true, the next point where both a playlist and a service exist plays track 0 and clears
     * the flag; onServiceConnected and refreshPlaylistView both consume it.
     */
    private boolean startPlaybackPending;

    /**
     * Connection for AudioCacheService. On connect, the service is pointed at the shared cache
     * file name and given this screen's own cache file through mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio585645_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The pending cache request handle is dropped together with the bound flag when the
            // cache service disconnects.
            cacheRequest = null;
        }
    };

    /**
     * Created in onCreate; many methods call getAdapter on it without a null check, so they rely
     * on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private TextView titleView;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Mirrors the text of the title label. It survives recreation through the saved state and is
     * compared with the no-track message to decide whether the label needs refreshing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * A single toast is reused, so each new message replaces the one showing instead of queueing
     * behind it.
     */
    private Toast statusToast = null;
    /**
     * Body colour from the toolbar swatch, applied as the background of the music controls.
     */
    private int swatchColor;
    /**
     * Initial tints; applyToolbarColors replaces both once theme or swatch colours are known.
     */
    private int selectedColor = 0xDFFFFFFF;
    private int unselectedColor = 0xDFFFFFFF;

    /**
     * Keys in the shared player preferences file, stored as enum names and read back with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in this activity's own preferences: the first fully visible row and the current track
     * index.
     */
    private static final String LISTVIEW_POSITION = "listIndex";
    private static final String LISTVIEW_CURRENT = "currentTrack";

    /**
     * The refresh menu item. It stays null before the menu is created or when the refresh action
     * was removed, and showRefreshItem and hideRefreshItem check for that.
     */
    private MenuItem refreshItem;
    /**
     * Records that the spinner was requested before the menu existed; onCreateOptionsMenu starts
     * it once the item is available. It is also kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ConnectionHandle cacheRequest;
    private boolean cacheBound;
    /**
     * serviceBound is set when the connection arrives. serviceBinding is set as soon as
     * bindService is called, so onStart does not bind twice and onStop unbinds even if the
     * connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Feature switches consulted when building the context menu and when handling its items.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether the toolbar share action is shown or removed in onCreateOptionsMenu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the refresh entry in the options menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Track info dialog state. These fields are written by onTrackInfoLoaded, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    AudioItem pendingTrackItem;
    private Playlist playlist;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoDescription;
    MetadataLoadTask metadataTask; // Not null indicates activity is busy loading metadata.
    /**
     * Set when the activity is handing over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Volatile because it can be read off the main thread. isNewHtml compares a track uri against
     * it, and a match skips the live-stream metadata fetch.
     */
    volatile String lastBadHtml;
    /**
     * Player type preference, re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The value -1 means the label resource has not been resolved yet; onCreate resolves it once.
     */
    int appLabelRes = -1;

    /**
     * Carry a context-menu action (1 ringtone, 2 notification, 3 alarm) and its track index across
     * the asynchronous permission and settings callbacks; -1 in both means nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackPosition = -1;
    /**
     * Screen rotation captured in onCreate; it stays -1 if no display is available.
     */
    private int displayRotation = -1;
    /**
     * The inflated view of the track info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * True when the track resource arrays need expanding by the playlist manager. It drives
     * loading in onCreate and onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    // track index to autostart, or -1 to do nothing
    private int autoPlayIndex = -1;

    /**
     * Combines the event name with a suffix: "Audio" becomes "audio_event".
     */
    private static String getEventName() {
        return EVENT_NAME.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_NAME;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio585645_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up views and the playlist. Playback and broadcasts are wired later in onStart, which
     * relies on the localBroadcastManager created here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio585645_activity_title);

        // The music controls live behind a ViewStub, which is given the controls layout and
        // inflated here, before any transport button is looked up.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id given in their own layout rather than
            // taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already cached, and the activity is attached as the
        // click listener; a button missing from the layout is skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // The app label is resolved once and reused by the share fallbacks.
        if (appLabelRes == -1) {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // restoredShowingTrackInfo is true when the track info dialog was open or still loading
        // before recreation; it changes the maximum age passed to loadPlaylist below.
        boolean restoredShowingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingTrackInfo = showingTrackInfo;
            // Each key read here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Putting the restored text back into the title label keeps the status line from going
            // blank after rotation.
            if (statusText != null) {
                setStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read the intent that started the activity, if any, when it is not a recreation.
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreation does not replay the
        // auto-play request.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;

        // An expandable playlist is loaded or expanded by the PlaylistManager service.
        if (!Audio585645_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, the activity decides for itself. If the manager is already
            // loading or expanding, the decision is left to the broadcast that will arrive.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio585645_track_types, R.array.Audio585645_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age in milliseconds: 0 when restoring the track info dialog, otherwise
                // 1000*60*60*24 = 86,400,000, which is one day.
                loadPlaylist(restoredShowingTrackInfo ? 0 : 1000 * 60 * 60 * 24);
            } else {
                // Non-expandable playlists are built synchronously from four resource arrays,
                // using the same playlist id as expandPlaylist and the saved playback and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio585645/playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio585645_track_files, R.array.Audio585645_track_titles, R.array.Audio585645_track_descriptions, R.array.Audio585645_track_types);
                resourceBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getPlaylistMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // On recreation these flags came from the saved state; only a fresh start recomputes
            // them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio585645_track_types, R.array.Audio585645_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Restarts the spinner if the manager is still expanding, because the toolbar has just
            // been rebuilt.
            if (Audio585645_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);

        // The display can be null; displayRotation then keeps -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Color.WHITE makes applyToolbarColors take the tint from the toolbar theme rather than
        // from a fixed colour.
        applyToolbarColors(Color.WHITE);
    }

    /**
     * Color.WHITE is the int -1, which the existing comment calls -1. Any other value is used
     * directly as the selected tint. If the theme has no toolbar_theme attribute (resource id 0),
     * selectedColor keeps its previous value.
     */
    private void applyToolbarColors(int toolbarColor) {
        // Update the color of the elements that are updated by this activity.
        // A color of -1 means the color is taken from the toolbar theme.
        if (toolbarColor == Color.WHITE) {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                selectedColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            selectedColor = toolbarColor;
        }

        // The unselected tint starts equal to the selected one and is replaced by the theme's
        // secondary colour, derived from the selected tint, when a toolbar theme exists.
        unselectedColor = selectedColor;
        int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            unselectedColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), selectedColor);
        }

        // The transport buttons, title and time labels take the selected tint. The shuffle and
        // repeat indicators take the unselected tint here; updateShuffleIcon and updateRepeatIcon
        // later choose per mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(selectedColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(selectedColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(selectedColor);
        }
    }

    /**
     * A white body colour is treated as no swatch, so the controls keep their background; the
     * toolbar colour is passed on either way.
     */
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int toolbarColor) {
        if (bodyColor != Color.WHITE) {
            swatchColor = bodyColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Binds the audio service, registers the local receivers and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before the asynchronous bind, so a second onStart before the
        // connection arrives does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev794332.app1024400.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop nulls the
        // fields, so every start registers once and every stop unregisters once.
        if (audioServiceReceiver == null) {

            // Broadcast receiver to get updates from the audio service.
            IntentFilter audioMessageFilter = new IntentFilter("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.ERROR");
            // The default category is added to the filter, so intents carrying that category still
            // match, since matching needs every category of the intent to be in the filter.
            audioMessageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioMessageFilter);
            }
        }

        if (setRingtoneReceiver == null) {

            // Broadcast receiver to get updates from the ringtone service.
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // Listens for the manager's load, expand, save and error outcomes for this screen's
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Without a service reference this resets the controls to the no-track state;
        // onServiceConnected refreshes them again once the bind completes.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists reload on restart. An EXPANDED status triggers a new
        // expansion, a SAVED status loads the saved file if it is at most one day old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdLoader.resumeAds();

            PlaylistStatus status = Audio585645_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long withinTime = 1000 * 60 * 60 * 24;
                loadPlaylist(withinTime);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position and current index in this activity's preferences, so
        // refreshPlaylistView can restore the scroll later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, adLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so a
        // save does not overlap a running job.
        if (playlistExpandable && !Audio585645_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that has not connected yet, which is why serviceBinding is
        // checked too.
        if (serviceBound || serviceBinding) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped, so the next access looks them up again; a null titleView also
        // makes refreshPlaybackUi reload the status text.
        titleView = null;
        seekBar = null;
        // Stops the spinner and clears any pending request to start it.
        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback does not touch a destroyed activity; the
        // service reference is released as well.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a retained instance during a configuration
        // change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending track item is stored only when a metadata load is in progress; onCreate
        // treats its presence as the info dialog being active.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position of the track info dialog if being viewed
        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Puts a playlist holding only this screen's id, modes and owner into the manager as its
     * current playlist, then starts EXPAND with the ids of the resource arrays. The manager fills
     * that playlist, saves it to Audio585645_playlist.json because SAVE_AFTER_EXPANDING is true,
     * and answers with PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585645_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.playlistId = "Audio585645/playlist_2";
        playlistBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
        playlistBuilder.playbackOrder = getPlaylistMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio585645_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585645_track_files);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585645_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585645_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585645_track_types);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585645_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED, an expansion error or onStop hides it.
        showRefreshItem();
    }

    /**
     * The first call creates the adapter and later calls only swap its playlist; after either, the
     * saved scroll position is restored and a pending auto-play or start request may run.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio585645));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if ((playlist != null) && (audioService != null)) {
                // A request plays only when the service is stopped, or paused on a different
                // playlist. Example: with autoPlayIndex 2 and the service paused on this same
                // playlist, nothing plays and the index is still cleared to -1.
                if (autoPlayIndex >= 0) {
                    boolean playlistAttached = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistAttached)) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    boolean playlistAttached = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistAttached)) {
                        playTrackAt(0);
                    }
                    startPlaybackPending = false;
                }
            }
        }
    }

    /**
     * Row taps go straight to playTrackAt; a negative position is dropped.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            // Invalid index.
            return;
        }
        playTrackAt(position);
        String eventName = getEventName();
        String tagName = getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the <code>index</code>.
     */
    private void playTrackAt(int index) {
        // The playlist's current index is set first, so the service receives a list already
        // pointing at the chosen track.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is read from the adapter; when there is no adapter or item, nothing is sent to
        // the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                // The service always receives this screen's playlist, starting from position 0,
                // with auto-resume off, before the play intent is sent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);

                // Send an intent to play the track even if the AudioService is already playing.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // TRACK_INDEX tells the service which entry to play, even if it is already playing
                // another one.
                intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing titleView makes refreshPlaybackUi reload the now-playing text instead
                // of keeping the old label.
                titleView = null;

                // When not yet bound, the same intent is used to bind, and the UI refresh then
                // happens in onServiceConnected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * A named preferences file rather than the activity's own, so the shuffle and repeat modes are
     * read from the same place by anything using this name.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.mivorio.dev794332.app1024400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, to the local playlist and to the icon, then persists
     * it with a synchronous commit. An empty or null message skips the toast, which is how the
     * menu items change the mode quietly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, repeatMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the playback order to the local playlist and to the service's playlist. A shuffle
     * reorders the local list first, and the service's list is reshuffled only when its order
     * differs: if both are the same adopted instance, hasSameOrder is true and it is not shuffled
     * twice.
     */
    private void setPlaylistMode(Playlist.PlaybackOrder playlistMode, String toastMessage) {

        if (playlist != null) {
            playlist.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist pbPlaylist = null;
        if (audioService != null) {
            pbPlaylist = audioService.getPlaylist();
        }
        if (pbPlaylist != null) {
            pbPlaylist.playbackOrder = playlistMode;
            if (playlistMode == Playlist.PlaybackOrder.SHUFFLE) {
                if (playlist != null ? !pbPlaylist.hasSameOrder(playlist) : true) {
                    pbPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playlistMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, playlistMode.name());
                ed.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * getSavedRepeatMode falls back to OFF when no value is stored and returns null only when
     * there are no preferences, so the playlist, service and OFF fallbacks apply only in that last
     * case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * This follows the same fallback order as getRepeatMode, with SEQUENTIAL as the stored default
     * and as the final fallback.
     */
    private Playlist.PlaybackOrder getPlaylistMode() {
        Playlist.PlaybackOrder playlistMode = getSavedPlaylistMode();
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.playbackOrder;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaybackOrder();
            } else {
                playlistMode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * A stored string that is not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.PlaybackOrder getSavedPlaylistMode() {
        SharedPreferences prefs = getPlayerPreferences();
        return prefs != null ? Playlist.PlaybackOrder.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Restores the saved position within the list.
     */
    private void restoreListPosition() {
        // Reads from the activity's own preferences; a missing value scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePosition = prefs.getInt(LISTVIEW_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the position within the list.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, for example on an empty
            // list, and is stored as 0 instead.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                // No "completely" visible items
                firstVisible = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(LISTVIEW_POSITION, firstVisible);
                    if (playlist != null) {
                        // The player state is stored by name alongside the current index, so both
                        // describe the same moment.
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt(LISTVIEW_CURRENT, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The share action is kept in the toolbar with its icon or removed, depending on the flag. The
     * refresh entry is kept only when needRefreshAction is set, and a spinner requested earlier
     * starts as soon as the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the base class's overload taking the inflater and a flag instead of the plain super
        // call.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entry that matches the current mode: SEQUENTIAL maps to shuffle off and
        // any other order to shuffle on.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subShuffleMenu = shuffleMenu.getSubMenu();
            if (subShuffleMenu != null) {
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                int itemId = (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem modeItem = subShuffleMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subRepeatMenu = repeatMenu.getSubMenu();
            if (subRepeatMenu != null) {
                // OFF, and any mode not listed, leaves the default repeat-off entry checked.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = subRepeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                gotoCurrentTrack();
                handled = true;
                break;

            // The scroll position is saved before expansion, because the arriving playlist rebinds
            // the list and restores the saved position.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                String eventName = getEventName();
                String tagName = getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share: {
                String text = "";

                // This takes the service's current track whenever it has one, even if it belongs
                // to another playlist. Example: title "Song" with a sharable uri gives the
                // listening_to text for "Song", then a space, then the uri.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isSharable()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Without a service track, the playlist's current item is shared via
                    // buildShareText, which returns an empty string when it has neither a title
                    // nor a uri.
                    text = buildShareText(playlist.getCurrentItem());
                }

                // Fall back to using the app name if no track can be shared.
                if (text.length() == 0) {
                    // When no track text is available, the app name is shared.
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.repeat_mode_off:
                // The repeat entries count as handled only when a playlist exists; otherwise the
                // event goes on to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // The shuffle entries leave handled false, so after changing the mode the event is
                // still offered to super.
                setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;

            case R.id.stop:
                // The stop action is sent as a service intent to whichever service class is bound.
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows only a toast saying there is no current track; the list is not scrolled.
     */
    private void gotoCurrentTrack() {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    // Context menu call backs
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's group id encodes the action and its item id encodes the track index, which
        // onContextItemSelected decodes. The info entry appears only when the item exists, and the
        // ringtone entry only on devices with telephony.
        if (playlist != null)
        {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);

                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                    if (ringtoneEnabled && hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (notificationEnabled) {
                        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmEnabled) {
                        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareEnabled) {
                        menu.add(4, index, 0, R.string.audio_context_menu_share);
                    }
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                    if (ringtoneEnabled && hasTelephony()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                    if (notificationEnabled) {
                        menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                    }
                    if (alarmEnabled) {
                        menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                    }
                    if (shareEnabled) {
                        menu.add(4, index, 0, R.string.audio_context_menu_share);
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the track index placed by onCreateTrackContextMenu; -1 and unknown groups
        // go to super.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: // set as ringtone
                    if (ringtoneEnabled) {
                        // When system settings are already writable, the code goes straight to the
                        // storage permission step. Otherwise the settings screen comes first, and
                        // onActivityResult resumes the same mode and index.
                        if (canWriteSettings()) {
                            requestPermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    return true;

                case 2: // set as notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    return true;

                case 3: // set as alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestPermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    return true;

                // Shares one track's text, falling back to the app name when buildShareText
                // returns an empty string; a missing item or playlist shows an error toast
                // instead.
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                String text = buildShareText(track);
                                // Fall back to using the app name if no track can be shared.
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    return true;

                case 6: // track info dialog
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // Stores the track before showing the progress dialog, because
                            // onPrepareDialog for dialog 3 reads pendingTrackItem to start
                            // loading.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download, then play. A pending service intent to play the track is built
                // carrying index, playlist owner, manager prefix, optional title and a pending
                // intent that loads the playlist file, then handed to the cache service. Each
                // pending intent gets its own IdGenerator request code, so they stay distinct
                // rather than being matched to one another.
                case 11:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            int queueId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = track.title;
                            Intent playIntent = new Intent("com.mivorio.dev794332.app1024400.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_ID", currentPlaylist.ownerClassName);
                            }
                            playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_MANAGER_PREFIX", Audio585645_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent = Audio585645_PlaylistManager.createLoadIntent(this, "Audio585645_playlist.json");
                            playIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, queueId, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A connected cache service queues the download with the play
                                // intent directly; otherwise a DOWNLOAD intent with AUTOPLAY true
                                // starts the cache service.
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                String eventName = getEventName();
                                String tagName = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                }

                case 12:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        // Download only, for downloadable tracks that are not live streams;
                        // AUTOPLAY is false when the cache service has to be started by intent.
                        if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(track.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    return true;
                }

                case 13:
                {
                    // Cancelling a download needs the connected cache service; without it nothing
                    // is sent.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    return true;
                }

                case 14:
                {
                    // Both this case and the next play the chosen track through playTrackAt.
                    playTrackAt(index);
                    String eventName = getEventName();
                    String tagName = getActivityTitleForAnalytics();
                    return true;
                }

                case 15:
                {
                    playTrackAt(index);
                    String eventName = getEventName();
                    String tagName = getActivityTitleForAnalytics();
                    return true;
                }

                case 16:
                {
                    if (audioService != null && playlist != null) {
                        // The pause is sent only when the service holds this playlist and the
                        // chosen row is its current track, so pausing from another row does
                        // nothing.
                        boolean plIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (plIsCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                }

                case 17:
                {
                    if (audioService != null && playlist != null) {
                        // Stop applies under the same condition as pause: this playlist attached
                        // and the row is the current track.
                        boolean plIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (plIsCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                }

                case 18:
                {
                    boolean update = false;
                    if (audioService != null && playlist != null) {
                        // For the playing track this seeks to 0 and resets the cache priority. For
                        // any other track only the priority is reset, which requires the cache
                        // service; the list is redrawn only when something changed.
                        boolean plIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (plIsCurrent) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getTrackUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPriority(playlist.getTrackUri(index), 0);
                                update = true;
                            }
                        }
                    }
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return true;
                }

                case 19:
                {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // The cached file is deleted through the connected cache service, or
                            // through a DELETE intent that starts it.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    return true;
                }
            }
        }
        return super.onContextItemSelected(item);
    }

    private void requestPermissionThenSet(final int mode, final int index) {
        // The mode doubles as the permission request code, so onRequestPermissionsResult maps
        // codes 1, 2 and 3 back to ringtone, notification and alarm; the pending fields carry the
        // index across the asynchronous callback.
        pendingPermissionRequest = mode;
        pendingTrackPosition = index;

        // Check if a permission needs to be asked for.
        int configPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // When storage permission is missing and the platform wants a rationale, a confirm dialog
        // is shown first. OK requests the permission with the pending mode, while Cancel or a
        // dismissal clears both pending fields.
        if (configPermission != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user sees it, request the permission.
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio585645.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogClickListener, cancelListener);
                // This returns with the pending fields still set, so the later permission result
                // knows which track and type to use.
                return;

            } else {
                // No explanation needed: Request the permission.
                // The callback method will handle whether or not the permission is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, mode);
            }
        } else {
            // Permission has already been granted
            switch (mode) {
                // With permission already granted, the sound is set at once and the pending fields
                // are reset.
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset these to indicate that nothing is pending
            pendingPermissionRequest = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                           DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
            {
                // An empty grantResults array, as when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending state is cleared after every result, including request codes passed on to
        // super.
        pendingPermissionRequest = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Shows a confirm dialog whose OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult then continues to the storage permission step.
     */
    private void requestWriteSettingsThenSet(final int mode, final int index) {
        pendingPermissionRequest = mode;
        pendingTrackPosition = index;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024400"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogClickListener, cancelListener);
    }

    /**
     * Write-settings permission exists only from API 23, so older releases report true without
     * checking.
     */
    private boolean canWriteSettings() {
        // This setting is only required in API 23 and up
        return (Build.VERSION.SDK_INT < 23) || Settings.System.canWrite(this);
    }

    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo info) {
        // The loading state is cleared immediately, while the dialog work is posted to the main
        // thread, because the task callbacks can arrive off it.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // An empty or null StreamInfo yields only the item title and no stream
                    // section. Example: title "Radio" with song "Song" gives "Radio", two line
                    // separators, then "Song".
                    if ((info == null) || (info == StreamInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Listener counts, peak, maximum and bitrate are each put on their own
                        // line beneath the online or offline status.
                        trackInfoShoutcast = getString(info.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those
                    // sections after a fresh load.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog 3 is removed before the info dialog 2 is shown with
                    // scroll reset to the top.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for null and for the uri recorded in lastBadHtml, which makes dialog 3 show the empty
     * result instead of fetching live-stream metadata.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: 2 is the track info view and 3 is the indeterminate progress shown while
     * metadata loads. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case 2: {
                android.support.v7.app.AlertDialog.Builder builder;

                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the info dialog clears showingTrackInfo, so it is not
                                // shown again after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task and removes the dialog, so
                        // the next showDialog(3) builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                // Runs each time dialog 2 is shown, including after recreation. Each section's
                // heading, divider and text are shown only when its string is non-empty, otherwise
                // all three are hidden together.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is restored in a posted runnable, so it runs after the
                            // text has been laid out and the offset can be reached.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // Dialog 3 starts the load for the stored item, choosing the task by track type:
                // shoutcast for live streams, and asset or HTTP header reading for files.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            // The shoutcast callback acts only on non-null info, so a failed
                            // lookup leaves the progress dialog up until it is cancelled.
                            MetadataResultReceiver listener = new MetadataResultReceiver() {
                                @Override
                                public void receiverFoundShoutcast(String address, StreamInfo info, boolean isPlaying) {
                                    if (info != null) {
                                        onTrackInfoLoaded(item, info);
                                    }
                                }
                            };
                            ShoutcastMetadataTask task = new ShoutcastMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // A stream whose uri equals lastBadHtml skips the fetch and shows the
                            // title-only result.
                            onTrackInfoLoaded(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        MetadataResultReceiver listener = new MetadataResultReceiver() {
                            @Override
                            public void receiverFoundHeader(String fileName, java.util.Map<String, String> info) {
                                if (info != null) {
                                    // The header map is only checked for null; the dialog then
                                    // shows the item's own title and description with an empty
                                    // stream section.
                                    onTrackInfoLoaded(item, StreamInfo.empty());
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(listener);
                            metadataTask = task;
                            try {
                                String assetName = item.uri;
                                String audioAssetFolder = playlist.folder;
                                // An asset path is the playlist folder plus the uri when the
                                // folder is non-empty. Example: folder "music" and uri "a.mp3"
                                // become "music/a.mp3".
                                if ((audioAssetFolder != null) && !"".equals(audioAssetFolder)) {
                                    assetName = audioAssetFolder + "/" + assetName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the loading state is cleared
                                // and an empty result is posted, so the user still gets a dialog
                                // rather than a stuck spinner.
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;

                                // Show an empty dialog
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoLoaded(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpMetadataTask task = new HttpMetadataTask(listener);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Nothing to load; close the progress dialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if writing is now allowed and a mode and index are
        // pending, the flow goes on to the storage permission step; otherwise the pending request
        // is dropped.
        if (requestCode == 50) { // REQUEST_CODE_WRITE_SETTINGS
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackPosition != -1) {
                    requestPermissionThenSet(pendingPermissionRequest, pendingTrackPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, then telephony for the ringtone type only. Each failure shows its own toast. Success
     * hands the item, folder and type to SetRingtoneService, whose outcome arrives as a broadcast.
     */
    private void setAsRingtone(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        if ((hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE))) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int type) {
        String text = "";
        // Only the three RingtoneManager types used by this screen have labels; any other value
        // throws IllegalArgumentException.
        switch (type) {

            case RingtoneManager.TYPE_RINGTONE:
                text = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                text = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                text = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return text;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes setAsRingtone refuse.
     */
    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * Example: title "Song", empty album, artist "Band" and year "1999" give "Song (Band, 1999)",
     * then a space and the uri if the item is sharable, all wrapped in listening_to. With no title
     * the uri alone is used, sharable or not. With neither, the result is empty and the callers
     * fall back to the app name.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean addAlbum = ((album != null) && (album.length() > 0));
                boolean addArtist = ((artist != null) && (artist.length() > 0));
                boolean addYear = ((year != null) && (year.length() > 0));

                if (addAlbum || addArtist || addYear) {
                    text = title + " (";
                    if (addAlbum) {
                        text += album;
                        if (addArtist) {
                            text += ", " + artist;
                        }
                        if (addYear) {
                            text += ", " + year;
                        }
                    } else if (addArtist) {
                        text += artist;
                        if (addYear) {
                            text += ", " + year;
                        }
                    } else if (addYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isSharable()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                text = item.uri;
            }
        }
        // A text is wrapped in the listening_to template; an empty one stays empty.
        text = text.length() > 0 ? getString(R.string.listening_to, text) : "";
        // The wrap is applied once at the end, so each branch above builds only the bare text.
        return text;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {

            int vid = view.getId();
            if (vid == R.id.play) {
                // Play hands this screen's playlist to the service and plays its current index, or
                // index 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getEventName();
                    String tagName = getActivityTitleForAnalytics();
                }
            } else if (vid == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (vid == R.id.prev) {
                // When the service holds this playlist, previous and next are forwarded to it.
                // Otherwise only the local selection moves and the rows are redrawn, with no
                // playback started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (vid == R.id.indicator_shuffle) {
                // The shuffle indicator toggles: SEQUENTIAL becomes SHUFFLE and any other order
                // becomes SEQUENTIAL, each with a confirming toast.
                Playlist.PlaybackOrder playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.PlaybackOrder.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaybackOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaybackOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vid == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
                // OFF, showing a toast for the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                }
            }
        }
    }

    /**
     * With the menu built, the action view becomes the progress layout. Before that, the request
     * is remembered in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress action view and any pending request to show it.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up again each time, because onStop clears the field, and does nothing if
     * the layout has none. With this playlist attached, the controls mirror the service; otherwise
     * they are reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                boolean active = audioService.hasTrack();
                if (active) {
                    seekBar.setMax(audioService.getDuration());
                    // The status text is reloaded when the label is not cached, unset, or showing
                    // the no-track message, so a meaningful label is not overwritten on every
                    // refresh.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 is shown as 0 and "0:00" rather than as a
                    // negative time.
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
                    if (audioService.isPlaying()) {
                        // While playing, progressUpdater runs after 1000 ms and keeps rescheduling
                        // itself until playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Make the seek bar update the service's play position
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromuser) {
                        // Only user drags seek, so the programmatic setProgress calls from
                        // broadcasts and the updater do not feed back into the service; the time
                        // label follows the drag even when not attached.
                        if (fromuser && (audioService != null)) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }
                });

                // The buttons follow the service's playing flag, and updatePlayButtons also checks
                // attachment.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setStatusText(getString(R.string.no_track));
                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * withinTime is the maximum age in milliseconds of the saved file that the manager may use; it
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long withinTime) {
        Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.action.LOAD", null, this, Audio585645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585645_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS", withinTime);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585645.PlaylistManager.action.SAVE", null, this, Audio585645_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585645_playlist.json");
        // The intent carries only the file name, so the playlist is handed to the manager through
        // its static setter before the service starts.
        Audio585645_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isplaying) {
        // The pause button shows only when playing and the service holds this playlist; exactly
        // one of play and pause is visible when both exist.
        isplaying = isplaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isplaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isplaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the selected tint; any other order restores the
     * shuffle drawable with the unselected tint.
     */
    private void updateShuffleIcon(Playlist.PlaybackOrder playlistMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playlistMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            // ALL_TRACKS and OFF share the plain repeat drawable and differ only in tint, while
            // ONE_TRACK uses the repeat-one drawable.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * A null or empty message shows nothing; otherwise the single reused toast has its text
     * replaced and is shown again.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    private void setTotalTime(String time) {
        // The label is looked up lazily and cached; a layout without it makes the call a no-op.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setStatusText(String text) {
        // The text is recorded even when the label cannot be found, so saved state and the
        // no-track comparisons still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Toggled by each blinker tick and read as the visibility to apply on that tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * While paused, each tick flips the current-time label between visible and invisible. Paused
     * starts it, and resetBlink stops it with the label shown.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Example: the first tick sees false and hides the label, and the next sees true and
            // shows it. With no cached label, nothing toggles.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blinker and leaves the label visible, but only once the label has been looked up.
     */
    private void resetBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Refreshes the seek bar and time once, then reschedules itself after 1000 ms only
            // while the service is playing. A position of -1 is passed to setProgress, which
            // ProgressBar clamps to its minimum, and the label shows "0:00".
            if (null != audioService) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's per-track state with the files on disk
     * and with what the service is playing. The activity field must be set before execute, because
     * doInBackground reads the activity's playlist and services from the worker thread; the
     * Boolean result says whether the rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio585645 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {
            boolean update = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepCached = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // If the music player is active, any item being played will not be removed
                    boolean playlistAttached = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, each item is compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = playlistAttached ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            // If the file is not marked as ready, the cache process is still running so skip it here.
                            if (activity.audioCacheService.isFileReady(url)) {
                                // Only files the cache service marks ready are examined; others
                                // are still being processed.
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A kept item whose local file is missing loses its keep flag.
                                // With caching disabled, keepCached makes exists false, so every
                                // ready kept item is cleared.
                                if (cacheItem.keep) {
                                    // If the file should be kept but its local file is missing, clear the keep flag
                                    boolean exists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued items that are downloadable and
                                // not live streams are started here.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // If either the item is not also at the index in the active playlist or
                                    // none of the playlists match, mark the item as stopped.
                                    if (!playlistAttached || !isCurrent) {
                                        // A PLAYING or STREAMING mark is cleared to STOPPED on any
                                        // item that is not the service's current track on this
                                        // playlist.
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        update = true;
                                    }
                                }
                            }

                            // The current track's state is refreshed from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused, and unchanged
                            // otherwise.
                            if (playlistAttached && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    update = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    update = true;
                                }
                            }
                        }
                    }
                } else {
                    // There is no audio service, so nothing can be streaming or playing at this point.
                    int itemCount = activity.playlist.size();
                    // Without a service only the keep and downloaded reconciliation runs, since
                    // nothing can be playing.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // If the file is not marked as ready, the cache process is still running so skip it here.
                            if (activity.audioCacheService.isFileReady(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    // If the file should be kept but its local file is missing, clear the keep flag
                                    boolean exists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setKeepFlag(url, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = keepCached && (activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getPath(cacheItem.fileName))).exists();
                                    if (exists) {
                                        activity.audioCacheService.setKeepFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only when the pass changed something and was not cancelled.
            Boolean update = (Boolean) result;
            if (!isCancelled() && update && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Called by the track info callbacks and tasks.

    static void applyLoadResult(Audio585645 a, AudioItem item, StreamInfo info) {
        // Static entry points let code outside the activity deliver a metadata result or clear the
        // loading state without reaching private methods directly.
        a.onTrackInfoLoaded(item, info);
    }

    /**
     * Clears the same two fields that onTrackInfoLoaded clears, without showing any dialog.
     */
    static void clearLoadingState(Audio585645 a) {
        a.metadataTask = null;
        a.pendingTrackItem = null;
    }

    static void bindTrackInfo(Audio585645 a) {
        // onPrepareDialog(2) fills the dialog's views; a new dialog opens at the top.
        a.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoUi(Audio585645 a) {
    }
}
