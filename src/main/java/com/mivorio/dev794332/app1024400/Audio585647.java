/*
 * Drives a playlist screen. It builds or loads the playlist, shows it in a RecyclerView, and sends
 * play, pause, stop, seek and mode commands to a bound AudioService through start intents. Loading
 * and expanding go through Audio585647_PlaylistManager, whose results arrive as local broadcasts
 * and are merged with whatever playlist the service holds. Context menu entries set system sounds
 * after a permission chain (write settings, then storage), manage cache downloads, or fetch track
 * info through a metadata task, a progress dialog (id 3) and an info dialog (id 2). Shuffle and
 * repeat modes persist in a private preferences file.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Audio list screen. It shows the playlist, binds to AudioService for playback, and listens for
 * local broadcasts from the service, the ringtone service and the playlist manager. Receivers and
 * the binding are registered in onStart and released in onStop.
 */
public class Audio585647 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener {
    private static boolean enabled = true;
    /**
     * One static config shared by every instance. isParentReachable asks it whether this screen
     * can reach its parent under the "material" key.
     */
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();
    /**
     * The colour last applied to the control bar background. It changes only when
     * onToolbarSwatchReady receives a value other than -1, and stays 0 until then.
     */
    private int swatchColor;
    /**
     * The text last handed to setTitleText, kept even when no title view exists. It survives
     * recreation as "StatusText". updatePlaybackUi, the Stopped branch and the now-playing handler
     * compare it with the no_track string to decide whether the shown title may be replaced or
     * blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. It therefore keeps
     * its last value after onStop unbinds and after a disconnect, so code running while unbound
     * can still reach the old service object. Every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null whenever no cache service has connected. The download and delete actions then start the
     * service with an intent, while cancel and priority resets do nothing.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption and dropped in onStop. The task reaches the activity through its
     * own owner field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Created with dialog 2 and null until that dialog has been built once. onPrepareDialog and
     * onSaveInstanceState skip their view work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's ScrollView. It is read back from the saved state and
     * reapplied by onPrepareDialog once the view is laid out. onTrackInfoLoaded and bindTrackInfo
     * set it to 0, so only a restored dialog reopens partway down.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog's sections, written by the track info paths and saved under
     * matching keys. A null or empty value makes onPrepareDialog hide that section, except the
     * title, which falls back to the track_has_no_title string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. The context menu sets it before dialog 3 is shown, and
     * onPrepareDialog(3) reads it to start the fetch. It is cleared when the result is handled,
     * when the progress dialog is cancelled and in onDestroy. While set, it is parcelled into the
     * saved state.
     */
    AudioItem pendingItem;
    /**
     * The metadata task started for pendingItem. It is non-null only while a result may still
     * arrive, which is what lets a cancel of dialog 3 or onDestroy stop it with cancel(true).
     */
    MetadataLoadTask pendingTask;
    /**
     * Declared volatile so a write from another thread is seen by the main thread. hasNewHtml
     * compares a live stream's URI with it; when they are equal, onPrepareDialog skips the network
     * fetch and opens the info dialog with empty stream info. It survives recreation under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when isExpandable says the resource arrays describe a playlist the manager has to
     * expand. It decides whether onStop saves and whether onRestart resumes ads and reloads, and
     * through needRefreshAction whether the refresh item stays in the menu. After recreation it
     * keeps the saved value.
     */
    private boolean playlistExpandable;
    /**
     * A request to play from index 0 once both the playlist and the service are present. onCreate
     * resets it. refreshPlaylistView or onServiceConnected, whichever finds both ready, acts on it
     * and clears it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause of the same
     * instance.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The menu's refresh item, or null before the options menu exists and whenever the menu was
     * built without it. showRefreshAction falls back to the deferred flag while it is null.
     */
    private MenuItem refreshItem;
    /**
     * A spinner request made while refreshItem was null. onCreateOptionsMenu starts the spinner
     * when it finds this set. The flag is saved, so a recreated menu resumes the request.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and it is also saved and restored on its own, so a recreated screen rebuilds the same menu.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should show its content. The info paths set it before showDialog(2), and
     * the dialog's OK button and cancel clear it. onCreate restores it so a recreated dialog is
     * filled again; when true, it also makes onCreate load the playlist with maximum age 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. onServiceConnected can replace it with the service's
     * instance and PlaylistManagerReceiver with the manager's instance, so it is read through this
     * field each time instead of being kept in a local across those events.
     */
    private Playlist playlist;
    private ConnectionHandle cacheStatusMonitor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Looked up lazily and kept. updatePlayPauseButtons shows exactly one of the two buttons at a
     * time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not read yet. onCreate fills it from AppInfo on first start.
     */
    int appLabelRes = -1;
    /**
     * -1 in both fields means no ringtone request is pending. The type is 1 to 3 and the position
     * is a track index.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for active controls. It keeps this initial value until applyToolbarTint finds a toolbar
     * theme or receives an explicit colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is called and cleared only by onStop, not on
     * connection. serviceBound is set in onServiceConnected and cleared by a disconnect or by
     * onStop. onStart binds only when both are false. For example, if onStop comes before the
     * connection arrives, unbindService still runs because serviceBinding is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each flag offers one context menu entry (ringtone, notification, alarm, share) and gates
     * that entry's handling in onContextItemSelected. All four start true and this class never
     * assigns them again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * True keeps the share item as an always-visible action with its icon; false removes it from
     * the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the next tick shows the current-time label when true and hides it when false.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the thread's looper at construction time. Posts from metadata callbacks
     * therefore run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate. It stays -1 if the window manager returns no
     * display.
     */
    private int rotation = -1;
    /**
     * Taken from the "AutoPlayTrack" intent extra. -1 means none, and it is cleared once acted on.
     */
    private int autoPlayIndex = -1;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio585647.activityConfig.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are named by class name in a string-array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio585647_activity_title);
    }

    @Override
    protected void setContentView() {
        // audio_main is expected to hold the list, the control stub and the ad container that
        // onCreate looks up. Of these, only the list is required.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Fetched once per instance. onStart and onStop register and unregister the three
        // receivers through this same manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio585647_activity_title);
        // The control bar lives in a ViewStub. When the layout has no stub this block is skipped,
        // and the button lookups below simply find nothing.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep the id it was given in its own XML.
            viewStub.setInflatedId(View.NO_ID);
            final View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                // Hides the stub when nothing was inflated.
                viewStub.setVisibility(View.GONE);
            }
        }
        // playButton and pauseButton go into fields because updatePlayPauseButtons later switches
        // their visibility. The other controls only need this activity as their click listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the buttons, the list is not checked for null, so the layout must contain
        // R.id.recycler.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // setHasFixedSize(true) promises that adapter content never changes the RecyclerView's own
        // size.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // A new instance always starts at -1, so the label resource id is read on every creation,
        // including after a rotation.
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppInfo.getLabelRes(this);
        }
        // True when a track info request was restored from the saved state. It decides the
        // playlist load age below.
        boolean trackInfoRestored = false;
        // Restores what onSaveInstanceState wrote. Missing keys give false, null or the given
        // default, so a bundle without these keys leaves the fields empty.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key must stay identical to the one used in onSaveInstanceState; the two are
            // linked only by this literal.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                trackInfoRestored = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The saved title is shown at once. Without it, the title waits for updatePlaybackUi.
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            // These three flags bring back the menu and spinner state. The spinner itself starts
            // only once onCreateOptionsMenu runs.
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The intent extras are read only on a fresh start. After recreation autoPlayIndex stays
        // -1, so rotating the screen never replays the requested track.
        if (intent != null && bundle == null) {
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            // The extra is read but its value is not used.
            intent.getBooleanExtra("fromNotification", false);
        }
        // Reset on every creation. Only refreshPlaylistView and onServiceConnected act on it.
        this.autoPlayPending = false;
        // When the playlist manager is busy, the playlist is not loaded here. Its broadcast
        // delivers the result instead, and only the refresh spinner state is restored.
        if (!Audio585647_PlaylistManager.isLoadingOrExpanding(this)) {
            // isExpandable decides from the track types and files arrays. An expandable playlist
            // is never built here; it comes from the manager's saved file or from an expand.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio585647_track_types, R.array.Audio585647_track_files);
            if (this.playlistExpandable) {
                // The refresh item is kept whenever the playlist comes from the manager.
                this.needRefreshAction = true;
                // 86,400,000 ms is one day (24 × 60 × 60 × 1000), passed as the maximum age of the
                // saved playlist file. When the info dialog is showing or a track info request was
                // restored, the maximum age is 0 instead.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || trackInfoRestored) {
                    maxAge = 0L;
                }
                // playlist stays null until PlaylistManagerReceiver handles the result, so the
                // list is empty and has no adapter until then.
                this.loadPlaylist(maxAge);
            } else {
                // A playlist that cannot be expanded is built straight from the resource arrays
                // and auto-saved under "Audio585647/playlist_3". Shuffle and repeat come from
                // preferences.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio585647/playlist_3";
                // The remaining settings go on the builder that addTracks returns, which is the
                // one that gets built.
                final Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio585647_track_files, R.array.Audio585647_track_titles, R.array.Audio585647_track_descriptions, R.array.Audio585647_track_types);
                resourceBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the stored preferences first. Both
                // playlist and audioService are still null here, so only a missing preferences
                // object makes them return the defaults.
                resourceBuilder.playbackOrder = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                // The owner class name is what the download-and-play intent later sends as
                // PLAYLIST_ID.
                resourceBuilder.ownerClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                // The service is not connected yet, since binding starts in onStart. An
                // "AutoPlayTrack" request therefore waits for onServiceConnected.
                this.refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag comes from the resources. After recreation it
            // keeps the saved value.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio585647_track_types, R.array.Audio585647_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Only an expand in progress shows the spinner. A busy load leaves the refresh item
            // idle.
            if (Audio585647_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }
        // The hardware volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Initial tint from the toolbar theme. onToolbarSwatchReady later applies it again with
        // the toolbar colour it receives.
        this.applyToolbarTint(-1);
    }

    /**
     * toolbarColor is a colour, or -1 to use the toolbar theme's primary colour. primaryColor
     * tints the active controls. secondaryColor is the theme's tint of that colour, used for
     * shuffle and repeat while they are off. Without a toolbar theme secondaryColor equals
     * primaryColor.
     */
    private void applyToolbarTint(final int toolbarColor) {
        // For example, a call with -1 under a theme without toolbar_theme keeps primaryColor
        // unchanged and then copies it into secondaryColor.
        if (toolbarColor == -1) {
            final int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // 0 means no toolbar theme, so primaryColor keeps its current value.
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        this.secondaryColor = this.primaryColor;
        // Looked up a second time because the branch above runs only for -1. An explicit colour
        // still gets its secondary tint from the toolbar theme.
        final int toolbarThemeId = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the tint over the icon's opaque pixels and keeps its transparent ones,
            // so the icon takes the tint's colour.
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.primaryColor);
        }
        final ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to primaryColor when their mode is active.
        final ImageView indicatorShuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor) {
        // -1 means no swatch was found, so the control bar background is left unchanged, but the
        // tint is still applied.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // The stub removed itself from the hierarchy when it inflated, so this finds the
            // inflated root only if that root carries the music_controls id. A root that is not a
            // LinearLayout fails the cast.
            final LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarTint(toolbarColor);
    }

    private static String getEventPrefix() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read on each start, so a change made elsewhere takes effect when the screen comes back.
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding guards against a second bindService call while the first is still
        // connecting.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The binder arrives later
            // in serviceConnection.onServiceConnected.
            final Intent intent = new Intent("com.mivorio.dev794332.app1024400.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null. onStop unregisters the
        // receivers and nulls the fields, so every onStart registers them exactly once.
        if (this.audioReceiver == null) {
            final IntentFilter audioMessageFilter = new IntentFilter("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED");
            audioMessageFilter.addAction("com.mivorio.dev794332.app1024400.broadcast.ERROR");
            // An intent matches a filter only if all of its categories are in the filter, so
            // adding CATEGORY_DEFAULT still accepts broadcasts sent without any category.
            audioMessageFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioMessageFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, setRingtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            // Five manager actions share this filter. The receiver handles LOADED, NOT_LOADED,
            // EXPANDED and ERROR, and returns at once on SAVED.
            final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistManagerFilter);
            }
        }
        // audioService may still hold the object from an earlier binding here, since only
        // onDestroy clears it. onServiceConnected refreshes again once the new binding is up.
        this.updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, the manager's saved status decides the refresh: an expanded playlist is
        // expanded again, and a saved one is reloaded with the one-day maximum age.
        if (this.playlistExpandable) {
            // resumeAds reloads interstitials for the activity AdLoader saw last, which need not
            // be this one.
            AdLoader.resumeAds();
            // Any status other than EXPANDED or SAVED leaves the playlist as it is.
            final PlaylistStatus status = Audio585647_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        // Saved here so the scroll position survives even if the process is killed after pausing.
        this.saveListPosition();
        this.retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is tried again after the base class's delayed ad step. The container is
        // then shown or hidden according to this second outcome.
        AdLoader.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saved only when no save or expand is already running in the manager, so two writes never
        // overlap on the same file.
        if (this.playlistExpandable && !Audio585647_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        // cancel(true) also interrupts the background thread. The reconciliation loop checks
        // isCancelled between items and stops early.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds whether the connection completed or is still pending. audioService itself is
        // kept until onDestroy.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Nulled so setTitleText and the progress updater stop touching views while the activity
        // is stopped. Both are looked up again on the next start.
        this.titleView = null;
        this.seekBar = null;
        // Only the spinner stops. An expand already handed to the manager carries on, and its
        // broadcast is missed while the receivers are unregistered; onRestart then asks the
        // manager for its status.
        this.hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancelling the metadata task keeps its callback from posting dialog work to a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        // Dropping pendingItem and audioService keeps the destroyed activity from holding the item
        // or the service object.
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // onPause sets this back to false.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingItem is saved only while set. On restore its presence makes onCreate ask for a fresh
     * playlist load. The scroll offset is saved only while the info dialog is on screen.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        // Written even when null; getString then gives null back in onCreate.
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Without the offset key, onCreate restores trackInfoScrollY as 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner and menu flags are saved so that a screen recreated while the manager is
        // still busy rebuilds the same menu state without starting a new load.
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Seeds the manager with an empty playlist carrying the storage key, modes and owner. It then
     * asks the manager to fill it from the resource arrays and save it to
     * "Audio585647_playlist.json". The refresh spinner stays until PLAYLIST_EXPANDED or an expand
     * error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio585647_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // The same storage key as the resource-built playlist in onCreate, so both paths describe
        // the same playlist.
        playlistBuilder.playlistId = "Audio585647/playlist_3";
        playlistBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
        playlistBuilder.playbackOrder = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.ownerClassName = this.getClass().getName();
        Audio585647_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        // The manager receives resource ids rather than strings and reads the arrays itself.
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585647_track_files);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585647_track_titles);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585647_track_descriptions);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585647_track_types);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585647_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The spinner starts at once or, before the menu exists, is deferred through
        // startProgressWhenReady.
        this.showRefreshAction();
    }

    /**
     * Attaches the adapter on first use and only swaps the playlist afterwards, so the adapter
     * keeps its listeners. The saved scroll position is applied on every call.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            // This activity is passed as context, track selection listener and context menu
            // listener, together with this screen's row layout.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio585647));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        // Auto-play can only act once the service is connected. Until then autoPlayIndex and
        // autoPlayPending are left as they are, and onServiceConnected handles them instead.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                // matches compares the shown playlist with the one the service holds, using the
                // same isSamePlaylist check as the rest of this class.
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Playback starts when the service reports itself active, or when it is paused on
                // a different playlist. A service paused on this same playlist is not restarted.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayIndex);
                }
                // Cleared even when the condition above did not start playback, so the intent's
                // "AutoPlayTrack" extra is honoured at most once.
                this.autoPlayIndex = -1;
            } else {
                // Without an index or a pending start there is nothing to do, and both flags stay
                // as they are.
                if (!this.autoPlayPending) {
                    return;
                }
                // Same start rule as above, but playback begins at the first track.
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    @Override
    public final void onTrackSelected(final int position) {
        // A negative position is dropped before it can move the playlist's current index.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        getEventPrefix();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at currentIndex through the service. The adapter must hold an item at that
     * index, otherwise nothing is sent. The index is moved on the playlist first, even when no
     * service is bound.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The adapter lookup acts as the bounds check: an index with no adapter item sends nothing
        // to the service. recyclerView must already exist here.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(currentIndex) : null) != null) {
            if (this.audioService != null) {
                // The service is handed this activity's playlist before each play, so it plays
                // this screen's tracks even if it held another playlist.
                this.audioService.setPlaylist(this.playlist);
                // The track is chosen by the TRACK_INDEX extra, so startPosition is reset to 0 and
                // auto-play is turned off before the play action is sent.
                this.audioService.startPosition = 0;
                this.audioService.setAutoResume(false);
                // Both the play action and the target class come from the bound service object, so
                // the intent goes to that service's class.
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", currentIndex);
                this.startService(intent);
                // Cleared so the next setTitleText looks the view up again and updatePlaybackUi
                // treats the title as stale.
                this.titleView = null;
                // After a stop the service may be unbound. Binding again with the same play intent
                // lets onServiceConnected refresh the UI once the service is reachable.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound, so no onServiceConnected will follow; the UI is refreshed
                    // here instead.
                    this.updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // A named file rather than getPreferences, so the stored modes do not depend on the
        // activity class. The scroll position uses getPreferences instead.
        return this.getSharedPreferences("com.mivorio.dev794332.app1024400.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Pushes one repeat mode to the service, the playlist, the repeat icon and the stored
     * preference, in that order, and then shows the toast when one is given. A null or empty
     * message, as the menu items pass, shows nothing.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIcon(repeatMode);
        final SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored as the constant's name. loadRepeatMode parses it back with valueOf, so
                // renaming a RepeatMode constant makes stored values throw.
                edit.putString("REPEAT_MODE", repeatMode.name());
                // commit() writes synchronously, so getRepeatMode reads the new value right away.
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The activity's playlist is reshuffled whenever SHUFFLE is chosen. The service's playlist is
     * shuffled separately only when it is a different object, so a shared instance is not shuffled
     * twice.
     */
    private void applyPlaybackOrder(final Playlist.PlaybackOrder playbackOrder, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's playlist is changed as well, so the mode applies to what is actually
        // playing.
        final Playlist playlist = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.PlaybackOrder.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIcon(playbackOrder);
        final SharedPreferences preferences = this.getPlayerPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                // Stored by constant name in the same file and parsed back by loadShuffleMode.
                edit.putString("PLAYLIST_MODE", playbackOrder.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Stored preferences win. The playlist, the service and OFF are used only when no
     * SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Same order of sources as getRepeatMode: stored preference, then playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.PlaybackOrder getShuffleMode() {
        Playlist.PlaybackOrder playbackOrder = this.loadShuffleMode();
        if (playbackOrder == null) {
            if (this.playlist != null) {
                playbackOrder = this.playlist.playbackOrder;
            } else if (this.audioService != null) {
                playbackOrder = this.audioService.getPlaybackOrder();
            } else {
                playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }
        return playbackOrder;
    }

    /**
     * Falls back to "OFF" when the key is missing. A stored string that is not a RepeatMode
     * constant name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences preferences = this.getPlayerPreferences();
        return (preferences != null) ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same rules as loadRepeatMode, with "SEQUENTIAL" as the default.
     */
    private Playlist.PlaybackOrder loadShuffleMode() {
        final SharedPreferences preferences = this.getPlayerPreferences();
        return (preferences != null) ? Playlist.PlaybackOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from this activity's own preferences, written by saveListPosition. A
     * missing key scrolls to the first row.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                // scrollToPosition only brings the row into view; the pixel offset inside it is
                // not restored.
                this.layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    private void saveListPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            // getPreferences keys the file by this activity, so it is separate from the shared
            // player preferences that hold the modes.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    // For example, a list scrolled so that row 7 is the first fully visible row
                    // stores 7, and restoreListPosition later scrolls row 7 into view.
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    // Player state and current index are stored next to the scroll position only
                    // when a playlist exists.
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Decides between an always-visible share action with its icon and no share item at all.
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists. If showRefreshAction ran before
        // the menu existed, the deferred spinner is started now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Runs each time the menu is shown, so the checked items follow changes made with the
        // shuffle and repeat buttons.
        final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            final SubMenu subShuffleMenu = shuffleMenu.getSubMenu();
            if (subShuffleMenu != null) {
                // Anything other than SEQUENTIAL checks the "shuffle on" item.
                final MenuItem modeItem = subShuffleMenu.findItem((this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            final SubMenu subRepeatMenu = repeatMenu.getSubMenu();
            if (subRepeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // OFF, and any mode without a case below, checks the off item.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem modeItem = subRepeatMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // When handled is true it is returned as is; when false, the superclass receives the item
        // as well.
        boolean handled = false;
        switch (menuItem.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text comes from the service's current track if it has one. Otherwise it
                // comes from the playlist's current item, and as a last resort from the app's
                // source name.
                String text = "";
                // The service's now-playing text is used only when it has a track. Otherwise the
                // playlist's current item provides the text.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String trackTitle = this.audioService.getNowPlayingText();
                    // The placeholder no_track title is never shared as if it were a song.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
                        // listening_to is a format string with one argument, which the track title
                        // fills.
                        text = this.getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    // The URI follows only for sharable items, after a space when a title came
                    // first. For title "Song" and URI "u" the text becomes the listening_to text
                    // for "Song", a space, then "u"; with no title it is just "u".
                    if (currentItem != null && currentItem.isSharable()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                }
                // Started directly as a plain-text ACTION_SEND, without a chooser.
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, null);
                // false lets the superclass also see the shuffle items.
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat changes are reported as handled only when a playlist exists.
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.stop: {
                // Without a service the stop is skipped, but the item still counts as handled.
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The scroll position is saved before expanding, so the rebuilt list reopens at the
            // same row.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventPrefix();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches, whether it is playing,
     * paused or stopped. Most controls, the broadcast handler and the seek bar are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Builds the long-press menu for one row. The group id of each entry names the action that
     * onContextItemSelected performs.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null) {
            // An index outside the playlist gets an empty menu with neither header nor entries.
            if (this.playlist.isValidIndex(index)) {
                final AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    // The track info entry (group 6) is offered only when the item exists. A null
                    // item only gets the generic header.
                    contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry needs telephony. Notification, alarm and share depend only on
                // their enable flags.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // itemId carries the track index for every group, because onCreateTrackContextMenu adds
        // each entry with the track index as its item id. -1 means the item was not added that
        // way, so it goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 is the track info entry. Groups 1, 2, 3 and 4 are ringtone, notification sound,
        // alarm sound and share. Groups 11 to 19 act on playback and the cache. Any other group
        // falls through to the superclass.
        if (groupId != 6) {
            // Only the share group fills shareIntent; every other group acts at once.
            Intent shareIntent = null;
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        case 11: {
                            if (this.playlist != null) {
                                // A null item, or one that cannot be downloaded, ends the action
                                // without a message.
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable()) {
                                    // Live streams are never queued for download. Only on-demand
                                    // tracks reach the cache service.
                                    if (!item.trackType.isLiveStream()) {
                                        // The PendingIntent asks AudioService to play this track
                                        // once the download is done. It carries the playlist
                                        // owner, the manager's action prefix and a second
                                        // PendingIntent that reloads the saved playlist, so the
                                        // service can rebuild the playlist if the activity is gone
                                        // by then.
                                        final int requestCode = IdGenerator.nextId();
                                        // Captured now, so the pending intent carries the playlist
                                        // owner as it stands when the request is made.
                                        final Playlist playlist = this.playlist;
                                        final String title = item.title;
                                        // PendingIntent.getService starts AudioService when the
                                        // intent is sent, so playback can begin after the download
                                        // even with no AudioService bound at that time.
                                        final Intent intent = new Intent("com.mivorio.dev794332.app1024400.audio.action.PLAY", null, this, AudioService.class);
                                        intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", itemId);
                                        intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                                        if (playlist != null) {
                                            intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_ID", playlist.ownerClassName);
                                        }
                                        intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_MANAGER_PREFIX", Audio585647_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            intent.putExtra("com.mivorio.dev794332.app1024400.extra.TITLE", title);
                                        }
                                        // The load intent names the same saved file that the other
                                        // manager calls use.
                                        final Intent loadIntent = Audio585647_PlaylistManager.createLoadIntent(this, "Audio585647_playlist.json");
                                        // Each PendingIntent gets its own request code from
                                        // IdGenerator. PendingIntents that differ only in extras
                                        // would otherwise be matched to one another and share one
                                        // set of extras.
                                        intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                        // When the cache service is bound it is called directly.
                                        // Otherwise a DOWNLOAD intent with AUTOPLAY set starts it,
                                        // carrying the same play PendingIntent.
                                        if (playPendingIntent != null) {
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.enqueueDownload(item.uri, false, true, playPendingIntent);
                                            }
                                            else {
                                                final Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", item.uri);
                                                downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY_INTENT", playPendingIntent);
                                                this.startService(downloadIntent);
                                            }
                                            getEventPrefix();
                                            this.getActivityTitleForAnalytics();
                                        }
                                        else {
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case 12: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable()) {
                                    if (!item.trackType.isLiveStream()) {
                                        // Same as the download-and-play case, but with AUTOPLAY
                                        // false and no play intent.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.startDownload(item.uri);
                                        }
                                        else {
                                            final Intent downloadIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", item.uri);
                                            downloadIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", false);
                                            this.startService(downloadIntent);
                                        }
                                    }
                                }
                                break;
                            }
                            break;
                        }
                        case 13: {
                            // Cancelling needs a connected cache service. Without one this action
                            // does nothing.
                            if (this.playlist != null && this.audioCacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                }
                                break;
                            }
                            break;
                        }
                        case 14: {
                            // Groups 14 and 15 both go through playTrack, so its adapter bounds
                            // check and its service-null rule apply here too.
                            this.playTrack(itemId);
                            getEventPrefix();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 15: {
                            this.playTrack(itemId);
                            getEventPrefix();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        case 16: {
                            boolean isCurrentTrack;
                            // Pause is sent only when this playlist is the one the service holds
                            // and itemId is its current track. A context action on any other row
                            // does nothing.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            }
                            else {
                                isCurrentTrack = false;
                            }
                            if (isCurrentTrack) {
                                // The same resets playTrack makes are applied before the pause
                                // action is sent.
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 17: {
                            boolean isCurrentTrack;
                            // Same rule as the pause case: stop is sent only for the current track
                            // of the playlist the service holds.
                            if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                isCurrentTrack = true;
                            }
                            else {
                                isCurrentTrack = false;
                            }
                            if (isCurrentTrack) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 18: {
                            boolean changed = false;
                            if (this.audioService != null && this.playlist != null) {
                                // For the track that is playing, playback seeks back to 0 and the
                                // cache priority of its file is reset. For any other track only
                                // the cache priority is reset, and only when the cache service is
                                // connected. The list is redrawn only when one of these changes
                                // happened.
                                if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setPriority(this.playlist.getTrackUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setPriority(this.playlist.getTrackUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    // notifyDataSetChanged redraws every row, since the changed
                                    // row is not singled out.
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    // Deletes through the bound cache service when connected,
                                    // otherwise through a DELETE intent that starts the service.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                    }
                                    else {
                                        final Intent deleteIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", item.uri);
                                        this.startService(deleteIntent);
                                    }
                                }
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        // Without write-settings access the user is first sent to the system
                        // screen. The request then resumes in onActivityResult with request code
                        // 50.
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(2, itemId);
                            break;
                        }
                        this.requestSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Ringtone runs the same write-settings then storage chain as the notification
                    // case above.
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(1, itemId);
                            break;
                        }
                        this.requestSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
                case 3: {
                    // Alarm follows the same chain. For example, on API 23 without write-settings
                    // access, type 3 and the index are stored and the settings screen opens with
                    // code 50. onActivityResult then finds access granted and calls
                    // requestRingtonePermission(3, index), which asks for storage with request
                    // code 3. A grant ends in setAsRingtone with TYPE_ALARM, and both pending
                    // fields are cleared.
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestRingtonePermission(3, itemId);
                            break;
                        }
                        this.requestSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 4: {
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                // Falls back to the app name through listening_to when the item
                                // gives no text, as the options-menu share does.
                                String text = this.buildShareText(item);
                                if (text.length() == 0) {
                                    text = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appLabelRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // shareIntent is set only when an item was found and a share text built.
                        // The error toasts above leave it null, so no chooser is opened.
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            break;
                        }
                        break;
                    }
                    break;
                }
            }
        }
        else if (this.playlist != null) {
            // The item id is the track index. An index without an item opens no dialog but still
            // reports true.
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                // The item is held in pendingItem so that onPrepareDialog for the progress dialog
                // (id 3) knows which metadata to fetch.
                this.pendingItem = item;
                this.showDialog(3);
            }
        }
        // Every handled group reports true, including the cases that did nothing because of
        // missing state.
        return true;
    }

    /**
     * Records the request in pendingPermissionType (1 ringtone, 2 notification, 3 alarm) and
     * pendingTrackPosition (track index). It then either asks for external storage write access
     * or, if already granted, applies the sound at once and clears both fields.
     */
    private void requestRingtonePermission(final int pendingPermissionType, final int pendingTrackPosition) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackPosition = pendingTrackPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after the user has denied the
            // permission once without choosing never to be asked again. The explanation dialog
            // then comes first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks for the permission. Cancel, any other button and a cancelled dialog all
                // clear the pending request, so nothing is applied later.
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending type (1 to 3), which is how
                                // onRequestPermissionsResult tells the three requests apart.
                                ActivityCompat.requestPermissions(Audio585647.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio585647.this.pendingPermissionType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio585647.this.pendingPermissionType = -1;
                                Audio585647.this.pendingTrackPosition = -1;
                                break;
                            }
                            default: {
                                Audio585647.this.pendingPermissionType = -1;
                                Audio585647.this.pendingTrackPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio585647.this.pendingPermissionType = -1;
                        Audio585647.this.pendingTrackPosition = -1;
                    }
                });
            }
            else {
                // No rationale is needed, so the system prompt is shown directly, again using the
                // pending type as the request code.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
            }
        }
        else {
            // Already granted: the sound is applied at once, with the ringtone type that matches
            // the pending type.
            switch (pendingPermissionType) {
                case 1: {
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Alarm is context group 3 but ringtone type 4. setAsRingtone and
                    // getRingtoneTypeName accept only 1, 2 and 4.
                    this.setAsRingtone(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. The
     * cancel listener covers the back key and a tap outside the dialog.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the pending types. An empty results array, which means the
        // request was interrupted, counts as a denial.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The callback carries no track, so the position stored by
                    // requestRingtonePermission is used.
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        // Cleared for every request code, granted or not, so a stale track index is never reused.
        this.pendingPermissionType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Shows a dialog explaining why write-settings access is needed. The positive button opens the
     * system's write-settings screen for this package with request code 50. Any other button or a
     * cancel clears the pending request.
     */
    private void requestSettingsPermission(final int pendingPermissionType, final int pendingTrackPosition) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingTrackPosition = pendingTrackPosition;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    default: {
                        Audio585647.this.pendingPermissionType = -1;
                        Audio585647.this.pendingTrackPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI is a fixed literal. It must equal the installed
                        // application id for the settings screen to show this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024400"));
                        Audio585647.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio585647.this.pendingPermissionType = -1;
                        Audio585647.this.pendingTrackPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio585647.this.pendingPermissionType = -1;
                Audio585647.this.pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Before API 23 apps cannot be refused write-settings access, so this is always true there.
     * From API 23 on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Called by the metadata task callback. The fields and dialogs are changed inside a Runnable
     * posted to the handler. The handler was created while the activity was being constructed, so
     * it runs on the main thread whatever thread the callback comes from.
     */
    private void onTrackInfoLoaded(final AudioItem pendingItem, final StreamInfo streamInfo) {
        // Cleared at once on the calling thread, so a cancel of dialog 3 that arrives before the
        // posted work runs finds no task and changes nothing.
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the managed dialog, so the next showDialog(3) builds a
                    // new one through onCreateDialog.
                    Audio585647.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity. That same instance is what
                    // onPrepareDialog passes when it skips the fetch, and it leads to a dialog
                    // showing only the title and description.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Lines in the title and in the stream status are joined with the platform
                        // line separator.
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a current song, the title becomes the item title, two line breaks,
                        // then the song.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Audio585647.this.trackInfoTitle = pendingItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        }
                        else {
                            Audio585647.this.trackInfoTitle = pendingItem.title;
                        }
                        // A serverStatus of 0 reads as offline, anything else as online. The
                        // listener and bitrate lines follow, each on its own line.
                        Audio585647.this.trackInfoShoutcast = Audio585647.this.getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio585647.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator + Audio585647.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator + Audio585647.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator + Audio585647.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    else {
                        Audio585647.this.trackInfoTitle = pendingItem.title;
                        Audio585647.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for this dialog.
                    Audio585647.this.trackInfoArtist = "";
                    Audio585647.this.trackInfoAlbum = "";
                    Audio585647.this.trackInfoYear = "";
                    Audio585647.this.trackInfoDescription = pendingItem.description;
                    // Reset to 0 so a fresh dialog opens at the top. Only a restored dialog reuses
                    // the saved scroll offset.
                    Audio585647.this.trackInfoScrollY = 0;
                    Audio585647.this.showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which fills the views from the
                    // fields set just above.
                    Audio585647.this.showDialog(2);
                    Audio585647.this.hasNewHtml(pendingItem.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. A null url is never treated as new.
     */
    private boolean hasNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Managed dialogs: each id is built here once until removeDialog, and every showDialog
        // runs onPrepareDialog before the dialog appears.
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 2: {
                // The inflated view is kept in trackInfoView, because onPrepareDialog and
                // onSaveInstanceState look up its children later.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both dismissing through the button and cancelling clear showingTrackInfo, so a
                // later state save does not reopen the dialog.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio585647.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio585647.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Indeterminate, since the fetch reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling only has an effect while a metadata task is pending. Cancelling it
                // and clearing pendingItem stops a late result from opening the info dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Audio585647.this.pendingTask != null) {
                            Audio585647.this.pendingTask.cancel(true);
                            Audio585647.this.pendingTask = null;
                            Audio585647.this.pendingItem = null;
                            Audio585647.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section is shown only when its text is non-empty. Otherwise its heading, divider
        // line and text are set to View.GONE.
        if (id == 2) {
            // Without showingTrackInfo or a created view, the dialog keeps whatever its views held
            // before.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is never hidden; the track_has_no_title text takes its place.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    }
                    else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // For a live stream this section holds the multi-line status that
                // onTrackInfoLoaded built from the stream info.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is applied only when a description is shown, because
                        // the ScrollView lookup sits inside this branch.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the ScrollView has not been laid out yet when the
                            // dialog is prepared, so scrolling at once would have no effect.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio585647.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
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
        }
        else if (id == 3) {
            // Dialog 3 starts the metadata fetch for pendingItem. Without an item the dialog is
            // just removed again on the next loop turn.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.trackType.isLiveStream()) {
                    // For live streams the network fetch runs only when the URL differs from
                    // lastBadHtml. For the same URL the info dialog opens at once with empty
                    // stream info.
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        // The callback captures this item, so the result goes with it even after
                        // pendingItem has been cleared.
                        final MetadataResultReceiver metadataLoadedCallback = new MetadataResultReceiver() {
                            @Override
                            public void receiverFoundShoutcast(final String address, final StreamInfo streamInfo, final boolean isPlaying) {
                                Audio585647.this.onTrackInfoLoaded(pendingItem, streamInfo);
                            }
                        };
                        final ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(metadataLoadedCallback);
                        // Kept so that a cancel of dialog 3 or onDestroy can stop the task.
                        this.pendingTask = shoutcastTask;
                        shoutcastTask.execute(pendingItem.uri);
                    }
                    else {
                        // Called directly, but onTrackInfoLoaded posts its dialog work, so dialog
                        // 3 is removed only after this prepare step has returned.
                        this.onTrackInfoLoaded(pendingItem, StreamInfo.empty());
                    }
                }
                else {
                    this.pendingItem = pendingItem;
                    final MetadataResultReceiver metadataLoadedCallback = new MetadataResultReceiver() {
                        @Override
                        public void receiverFoundHeader(final String fileName, final java.util.Map<String, String> tags) {
                            // The file name and tags are not read. A header result opens the
                            // dialog with empty stream info, which shows only the item's title and
                            // description.
                            Audio585647.this.onTrackInfoLoaded(pendingItem, StreamInfo.empty());
                        }
                    };
                    // Assets are opened through a file descriptor, which openFd gives only for
                    // entries stored uncompressed. A missing or compressed entry throws
                    // IOException and takes the error path below.
                    if (pendingItem.isAsset()) {
                        final AssetMetadataTask assetTask = new AssetMetadataTask(metadataLoadedCallback);
                        this.pendingTask = assetTask;
                        try {
                            final String url = pendingItem.uri;
                            // Asset paths are relative to the playlist folder when it is
                            // non-empty. Folder "a" with URL "b.mp3" opens "a/b.mp3". A null or
                            // empty folder leaves the URL as it is.
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            String string = url;
                            if (folder != null) {
                                string = url;
                                if (!"".equals(folder)) {
                                    string = folder + "/" + url;
                                }
                            }
                            assetTask.execute(this.getAssets().openFd(string));
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            // The error is posted as well, so dialog 3 is removed after the
                            // current prepare step.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio585647.this.removeDialog(3);
                                        Toast.makeText(Audio585647.this, Audio585647.this.getString(R.string.error_unable_to_show_track_information), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Any item that is neither a live stream nor an asset is read from its URI
                        // by the HTTP task.
                        final HttpMetadataTask httpTask = new HttpMetadataTask(metadataLoadedCallback);
                        this.pendingTask = httpTask;
                        httpTask.execute(pendingItem.uri);
                    }
                }
            }
            else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio585647.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used for the write-settings screen. That screen reports nothing
        // useful in its result code, so access is checked again with canWriteSettings. The storage
        // permission step resumes only if both pending values survived.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackPosition != -1) {
                    this.requestRingtonePermission(this.pendingPermissionType, this.pendingTrackPosition);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only phone type 0
     * (TelephonyManager.PHONE_TYPE_NONE) reports a device without it.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * index is a track index, type a ringtone type of 1, 2 or 4. Checks run in this order: external
     * storage mounted, playlist present, index valid, not a live stream, and telephony present
     * when type is 1. Only then is the item, the playlist folder and the type handed to
     * SetRingtoneService.
     */
    private void setAsRingtone(final int index, final int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only 1, 2 and 4, the types setAsRingtone is called with. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        switch (type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return this.getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return this.getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return this.getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Only MEDIA_MOUNTED passes; MEDIA_MOUNTED_READ_ONLY and every other state fail.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds the share line for an item. Artist, album and year that are present are joined with
     * ", " in brackets after the title; for example title "T" with only album "B" gives "T (B)".
     * Remote items append a space and the URL. Without a title only the URL is used, or "" if it
     * is missing. A text is passed through the listening_to format string; an empty one, as for a
     * null item, stays "".
     */
    private String buildShareText(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                String titleLine = title;
                // With all three present, title "T", artist "A", album "B" and year "Y" give "T
                // (A, B, Y)"; with only a year the result is "T (Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    titleLine = title + " (";
                    if (hasArtist) {
                        titleLine += artist;
                        if (hasAlbum) {
                            titleLine = titleLine + ", " + album;
                        }
                        if (hasYear) {
                            titleLine = titleLine + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        titleLine = titleLine + album;
                        if (hasYear) {
                            titleLine = titleLine + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleLine += year;
                    }
                    titleLine += ")";
                }
                // For a sharable item the URI follows after a space, so "T (B)" with URI "u"
                // becomes "T (B) u" before the listening_to format is applied.
                if (audioItem.isSharable()) {
                    if (titleLine.length() > 0) {
                        titleLine += " ";
                    }
                    text = titleLine + audioItem.uri;
                }
                else {
                    text = titleLine;
                }
            }
            else {
                final String url = audioItem.uri;
                text = "";
                if (url != null) {
                    text = "";
                    if (url.length() > 0) {
                        text = audioItem.uri;
                    }
                }
            }
        }
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                // Play hands the service this playlist first, so the play action acts on this
                // screen's tracks even if the service held another playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays from the playlist's current index, or from 0 when there is no playlist.
                intent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventPrefix();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (this.audioService != null) {
                // Pause is sent without checking whose playlist the service holds, unlike previous
                // and next below.
                final Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(pauseIntent);
                return;
            }
            return;
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // only the list's current index moves and the rows are redrawn.
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.next) {
            if (this.isCurrentPlaylistPlaying()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                // MANUAL is passed as the reason for this move.
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored mode, so a tap flips the saved value and shows the
            // matching toast.
            if (this.getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL) {
                this.applyPlaybackOrder(Playlist.PlaybackOrder.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.applyPlaybackOrder(Playlist.PlaybackOrder.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
            return;
        } else {
            if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();

                // Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS,
                // ALL_TRACKS back to OFF.
                switch (repeatMode) {
                    // Any other mode changes nothing.
                    default:
                        break;
                    case ALL_TRACKS:
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                }
            }
            return;
        }
    }

    /**
     * The refresh item may not exist yet if the options menu has not been created. The request is
     * then kept in startProgressWhenReady, and onCreateOptionsMenu starts the spinner.
     */
    private void showRefreshAction() {
        if (this.refreshItem != null) {
            // The progress layout replaces the item's icon until hideRefreshAction sets the action
            // view back to null.
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        // Also clears a deferred request, so a later menu creation does not start the spinner.
        this.startProgressWhenReady = false;
    }

    /**
     * Refreshes seek bar, times, title and buttons from the service. Nothing happens when the
     * layout has no seek bar. The bar is enabled only while the service holds this activity's
     * playlist. A position or duration of -1 shows "0:00".
     */
    private void updatePlaybackUi() {
        // Looked up on every call, because onStop nulls the field.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isCurrentPlaylistPlaying()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // Duration, progress and seek targets all use the service's own position
                    // units, so no conversion happens in this method or in the listener.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title replaces the shown one only when the title view was reset,
                    // no status text is set, or the status text is the no_track placeholder. This
                    // keeps a newer now-playing or error text.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getCurrentPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    final int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progress loop only while playing. progressUpdater
                        // posts itself again for as long as that holds.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh and replaces the earlier one, so a user
                // drag reaches the service once.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only changes by the user (fromUser) seek the service, and only when it
                        // holds this playlist. Calls from setProgress are ignored, which avoids a
                        // seek loop.
                        if (fromUser && Audio585647.this.audioService != null) {
                            if (Audio585647.this.isCurrentPlaylistPlaying()) {
                                Audio585647.this.audioService.seekTo(progress);
                            }
                            Audio585647.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                // The button follows isPlaying here, since this branch already holds only while
                // the service has this playlist.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
            else {
                // No service, or a service on another playlist: the controls show an idle state
                // and the rows redraw against the current service state.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTitleText(this.getString(R.string.no_track));
                this.resetBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Seek bar to 0 and current time to "0:00". The total time and title are left as they are.
     */
    private void clearProgress() {
        if (this.seekBar == null) {
            // Looked up again when onStop has nulled it.
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * maxAge is the maximum age in milliseconds the saved "Audio585647_playlist.json" may have. The
     * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.action.LOAD", null, this, Audio585647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585647_playlist.json");
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.action.SAVE", null, this, Audio585647_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585647_playlist.json");
        // The playlist is handed to the manager's static slot before the service starts, because
        // the SAVE intent carries only the file name.
        Audio585647_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause is shown only while playing this activity's playlist. For a different playlist the
        // play button stays visible.
        final boolean showPause = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Active modes use primaryColor, inactive ones secondaryColor, matching the other controls'
     * tints from applyToolbarTint.
     */
    private void updateShuffleIcon(final Playlist.PlaybackOrder playbackOrder) {
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playbackOrder) {
                case SHUFFLE: {
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS: {
                    // ONE_TRACK gets the repeat-one drawable; every other mode uses the plain
                    // repeat drawable.
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter replaces the first, so ALL_TRACKS ends up tinted
                    // with primaryColor in SRC_IN mode, like ONE_TRACK.
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast, so quick taps replace the text instead of queueing several toasts.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Cached on the first lookup; when the layout has no such view the text is dropped.
     * setCurrentTimeText works the same way.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when the view is missing. It is saved in the instance state and
     * drives the no_track checks elsewhere.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Needs currentTimeView to have been looked up already. Stops the blinking and leaves the
     * label shown.
     */
    private void resetBlink() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Started when the service is paused on this playlist. resetBlink stops it on play, prepare
     * and stop.
     */
    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    // Reports whether a cached file with the given name still exists on storage.
    private boolean cachedFileExists(final String fileName) {
        // A missing cache service, a null name or an empty name all count as absent.
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getPath(fileName)).exists();
    }

    private static boolean isPlaybackRefreshEnabled() {
        return true;
    }

    private static boolean isSeekLoggingEnabled() {
        return false;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Its false value is what onServiceConnected passes to setAutoResume.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected void onUserLeaveHint() {}

    /**
     * Binding callbacks for AudioService. On connect it sets audioService and serviceBound,
     * refreshes the controls, starts the pause blink, reconciles the two playlists, consumes a
     * pending auto-play and refreshes the mode icons, in that order.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder is expected to be a ServiceBinder wrapping a reference to the
            // AudioService. Any other binder type fails the cast.
            Audio585647.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            // serviceBinding stays true here; onStop clears both flags together.
            Audio585647.this.serviceBound = true;
            Audio585647.this.updatePlaybackUi();
            Audio585647.isSeekLoggingEnabled();
            if (Audio585647.this.audioService != null && Audio585647.this.isCurrentPlaylistPlaying() && Audio585647.this.audioService.getState() == AudioService.PlayerState.Paused) {
                Audio585647.this.startBlink();
            }
            // Reconciles the two playlists once the service is reachable. If the service already
            // holds a non-empty playlist that matches, the activity adopts the service's instance,
            // so the shown index and state are the service's. If the service holds nothing, the
            // activity's playlist is handed to it. A non-empty playlist that does not match is
            // left alone.
            if (Audio585647.this.playlist != null && Audio585647.this.audioService != null) {
                final Playlist playlist = Audio585647.this.audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    if (Audio585647.this.playlist.isSamePlaylist(playlist)) {
                        Audio585647.this.playlist = playlist;
                        Audio585647.this.audioService.startPosition = 0;
                        Audio585647.this.audioService.setAutoResume(Audio585647.isCacheSyncEnabled());
                        Audio585647.isCacheSyncEnabled();
                        final PlaylistAdapter adapter = (PlaylistAdapter)Audio585647.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                else {
                    Audio585647.this.audioService.setPlaylist(Audio585647.this.playlist);
                    Audio585647.this.audioService.startPosition = 0;
                    Audio585647.this.audioService.setAutoResume(Audio585647.isCacheSyncEnabled());
                }
                Audio585647.isCacheSyncEnabled();
                // A pending auto-play request is consumed here at most once. autoPlayIndex is
                // reset to -1 and autoPlayPending to false, so a later reconnect does not restart
                // playback.
                if (Audio585647.this.autoPlayIndex >= 0) {
                    Audio585647.this.playTrack(Audio585647.this.autoPlayIndex);
                    Audio585647.this.autoPlayIndex = -1;
                    Audio585647.this.autoPlayPending = false;
                }
                else if (Audio585647.this.autoPlayPending) {
                    Audio585647.this.playTrack(0);
                    Audio585647.this.autoPlayPending = false;
                }
            }
            // Refreshed last, after the playlist may have been swapped. The icons show the stored
            // modes whenever preferences exist.
            Audio585647.this.updateShuffleIcon(Audio585647.this.getShuffleMode());
            Audio585647.this.updateRepeatIcon(Audio585647.this.getRepeatMode());
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared. audioService keeps its last reference until
            // onDestroy nulls it.
            Audio585647.this.serviceBound = false;
        }
    };
    
    /**
     * Binding callbacks for AudioCacheService. On connect it sets audioCacheService, points it at
     * "audio_cache.dat" and passes this screen's own cache file name to mergeAndDelete. This runs
     * on every connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The cast expects the same ServiceBinder shape as the audio connection.
            Audio585647.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio585647.this.cacheBound = true;
            Audio585647.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Audio585647.this.audioCacheService.mergeAndDelete("Audio585647_cache.dat");
            Audio585647.isCacheSyncEnabled();
        }
        
        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio585647.this.cacheBound = false;
            // Dropped together with the binding, so nothing keeps reporting against a service that
            // has gone away.
            Audio585647.this.cacheStatusMonitor = null;
            Audio585647.isCacheSyncEnabled();
        }
    };

    // Toggles the current-time label on each tick while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // Alternates between View.VISIBLE and View.INVISIBLE. INVISIBLE keeps the
            // label's space, so the layout does not jump. blinkVisible flips only while the view
            // exists.
            if (Audio585647.this.currentTimeView != null) {
                if (Audio585647.this.blinkVisible) {
                    Audio585647.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio585647.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio585647.this.blinkVisible = !Audio585647.this.blinkVisible;
            }
        }
    });

    /**
     * Runs every 1000 ms while the service is playing and stops posting itself once playback
     * pauses or stops. It also stops when the seek bar has been nulled in onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio585647.this.audioService != null) {
                if (Audio585647.this.seekBar != null) {
                    final int position = Audio585647.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio585647.this.seekBar.setProgress(position);
                        Audio585647.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 shows "0:00".
                        Audio585647.this.seekBar.setProgress(position);
                        Audio585647.this.setCurrentTimeText("0:00");
                    }
                    if (Audio585647.this.audioService.isPlaying()) {
                        Audio585647.this.seekBar.postDelayed(Audio585647.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio585647.isSeekLoggingEnabled();
            }
        }
    };

    /**
     * Reconciles the cache service's per-URL state with the playlist on a background thread. It
     * returns true when any flag or status changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; every step reaches the activity's playlist and services
         * through it.
         */
        Audio585647 owner;
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object o) {
            // doInBackground returns a Boolean, and this cast relies on that.
            final Boolean changed = (Boolean)o;
            // A cancelled task never touches the list, even if it finished its loop.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Read once per run, so a change made during the loop applies from the next run.
                final boolean cacheEnabled = CachePreferences.isCacheEnabled();
                final boolean queuedDownloadEnabled = CachePreferences.isAutoDownloadEnabled();
                if (this.owner.audioService != null) {
                    final boolean matches = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // When the service holds another playlist, matches is false. The current-item
                    // branch below then never runs, and any ready row still marked PLAYING or
                    // STREAMING is set to STOPPED.
                    final AudioItem currentItem = matches ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameTrack(currentItem);
                            // The keep, downloaded and queued checks cover only URLs that the
                            // cache reports as ready. The current-item status below is set
                            // regardless.
                            if (this.owner.audioCacheService.isFileReady(url)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    // A kept file loses its keep flag when caching is off or the
                                    // file is no longer on storage. A DOWNLOADED file gains the
                                    // keep flag when both still hold, and is reset to NONE
                                    // otherwise.
                                    if (!(cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setKeepFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setKeepFlag(url, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A queued entry starts downloading only while queued downloads
                                // are enabled and the item is downloadable and not a live stream.
                                // Starting a download does not count as a change.
                                if (queuedDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        this.owner.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameAs)) {
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING, PLAYING or PAUSED from the service.
                            // In any other state it keeps its status and does not count as a
                            // change.
                            if (matches && sameAs) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!this.owner.audioService.isPaused()) {
                                        // Neither playing nor paused: the row keeps its status and
                                        // changed is left as it was.
                                        continue;
                                    }
                                    this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the keep and downloaded state is reconciled.
                    // Play statuses are left unchanged.
                    final int size = this.owner.playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String url = item.uri;
                            if (this.owner.audioCacheService.isFileReady(url)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setKeepFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setKeepFlag(url, true);
                                    }
                                    else {
                                        this.owner.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Reached only after a keep flag or status was changed; rows that
                                // needed nothing continued before this point.
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.audioCacheService;
            }
            // Autoboxed to Boolean for onPostExecute. It is false when there is no playlist or no
            // cache service.
            return changed;
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio585647.isCacheSyncEnabled();
        }
    }

    /**
     * Handles the playback broadcasts registered in onStart. LocalBroadcastManager delivers them
     * on the main thread, so the views can be changed directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so a
            // different screen's playback does not change these controls.
            if (isCurrentPlaylistPlaying()) {
                if ("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED".equals(action)) {
                    final String state = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be the name of a PlayerState constant, otherwise
                    // valueOf throws.
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Playing:
                        isPlaybackRefreshEnabled();
                        // Playing refreshes the whole panel, which also restarts the one-second
                        // progress updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                        case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                        case Stopped:
                        // Only the position is cleared; the total time stays on screen.
                        clearProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop a real title is blanked, while the no_track placeholder is
                        // kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                        case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        // The pause button already appears while the track is still preparing.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                        default:
                        break;
                    }
                    // Every state change redraws the rows so that they reflect the new player
                    // state.
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra moves the bar back to 0.
                        final int position = intent.getIntExtra(
                                "com.mivorio.dev794332.app1024400.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        isSeekLoggingEnabled();
                    }
                }
                else if ("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isNowPlayingEnabled();
                    String title = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.NOW_PLAYING_TEXT");
                    // An empty now-playing text shows the no_track placeholder. While the service
                    // is stopped and a real title is on screen, an incoming text blanks it instead
                    // of showing it.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);    
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTitleText(title);
                }
                else if ("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev794332.app1024400.broadcast.ERROR".equals(action)) {
                    final String errorMessage = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.ERROR_MESSAGE");
                    // A null error message leaves the current title in place.
                    if (errorMessage != null) {
                        setTitleText(errorMessage);
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET".equals(action)) {
                if ("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR".equals(action)) {}
            }
        }
    }

    /**
     * Turns the manager's broadcasts into playlist changes. LOADED and EXPANDED adopt the
     * manager's current playlist and merge it with the service's, and NOT_LOADED falls back to an
     * expand. SAVED is ignored, and among the errors only a failed expand stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean playlistAttached = true;
                // Computed before this.playlist is replaced. playlistAttached stays true only when
                // the service is bound and either holds no playlist or holds one that matches the
                // playlist this activity showed until now. In that case the service is handed the
                // newly loaded playlist again, after the view refresh below.
                if (Audio585647.this.audioService == null
                        || Audio585647.this.audioService.getPlaylist() != null
                        && !Audio585647.this.audioService.getPlaylist().isSamePlaylist(Audio585647.this.playlist)) {
                    playlistAttached = false;
                }
                // Repeat and shuffle are read before the swap, so the loaded playlist takes the
                // user's stored modes rather than the ones it was saved with. While preferences
                // are available they come from the "REPEAT_MODE" and "PLAYLIST_MODE" keys.
                final Playlist.RepeatMode repeatMode = Audio585647.this.getRepeatMode();
                final Playlist.PlaybackOrder shuffleMode = Audio585647.this.getShuffleMode();
                // The loaded playlist comes from the manager's static slot, not from the intent. A
                // null value leaves the screen as it was.
                final Playlist loadedPlaylist = Audio585647_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio585647.this.playlist = loadedPlaylist;
                    Audio585647.this.playlist.repeatMode = repeatMode;
                    Audio585647.this.playlist.playbackOrder = shuffleMode;
                    // The labelled block lets a non-matching service playlist jump straight past
                    // setPlaylist. A service that is playing some other playlist therefore keeps
                    // that playlist.
                    loadMerge: if (Audio585647.this.audioService != null && Audio585647.this.playlist != null) {
                        final Playlist playlist = Audio585647.this.audioService.getPlaylist();
                        if (playlist != null) {
                            Playlist.ensureLoaded();
                            // The position is carried over when the service's playlist is not
                            // equivalent but still matches. First the service playlist's own
                            // current index is tried. If that index is -1, or points at a
                            // different item than the one the service is playing, the service's
                            // current item is looked up in the new playlist by item and then by
                            // URL. If the index is still -1 or out of range, the new playlist's
                            // current index is left untouched.
                            if (!playlist.isEquivalentTo(Audio585647.this.playlist)) {
                                if (!playlist.isSamePlaylist(Audio585647.this.playlist)) {
                                    break loadMerge;
                                }
                                int currentIndex = playlist.getCurrentIndex();
                                // For example, if the service's playlist has index 2 current but
                                // the service plays a different track, that track is looked up in
                                // the new playlist, first as an item and then by URI. A valid
                                // result becomes the current index.
                                if (currentIndex == -1 || !AudioItem.sameTrack(playlist.getItem(currentIndex), Audio585647.this.audioService.getCurrentItem())) {
                                    final AudioItem currentItem = Audio585647.this.audioService.getCurrentItem();
                                    if (currentItem != null) {
                                        currentIndex = Audio585647.this.playlist.indexOf(currentItem);
                                        if (currentIndex == -1) {
                                            currentIndex = Audio585647.this.playlist.indexOf(currentItem.uri);
                                        }
                                    }
                                    else {
                                        currentIndex = -1;
                                    }
                                }
                                if (Audio585647.this.playlist.isValidIndex(currentIndex)) {
                                    Audio585647.this.playlist.setCurrentIndex(currentIndex);
                                }
                            }
                            // Copied so the list rows show the service's actual player state for
                            // the carried-over track.
                            Audio585647.this.playlist.playerState = Audio585647.this.audioService.getState();
                        }
                        Audio585647.this.audioService.setPlaylist(Audio585647.this.playlist);
                        Audio585647.this.audioService.startPosition = 0;
                    }
                    // Attaches or updates the adapter, and can act on a pending auto-play now that
                    // the playlist exists.
                    Audio585647.this.refreshPlaylistView();
                    Audio585647.this.updateShuffleIcon(Audio585647.this.getShuffleMode());
                    Audio585647.this.updateRepeatIcon(Audio585647.this.getRepeatMode());
                    // Saved straight after loading, so the manager's file holds the merged index
                    // and modes.
                    Audio585647.this.savePlaylist();
                    if (playlistAttached) {
                        Audio585647.this.audioService.setPlaylist(Audio585647.this.playlist);
                        Audio585647.this.audioService.startPosition = 0;
                    }
                    Audio585647.isPlaybackRefreshEnabled();
                    // Refreshed after the swap, so isCurrentPlaylistPlaying is checked against the
                    // new playlist.
                    Audio585647.this.updatePlaybackUi();
                    Audio585647.isSeekLoggingEnabled();
                    if (Audio585647.this.audioService != null && Audio585647.this.isCurrentPlaylistPlaying()
                            && Audio585647.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        Audio585647.this.startBlink();
                    }
                    Audio585647.isCacheSyncEnabled();
                }
            }
            else {
                // A playlist that could not be loaded from the saved file is rebuilt by expanding
                // it from the resource arrays.
                if ("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    Audio585647.this.expandPlaylist();
                    return;
                }
                if ("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                    // Same merge rules as the PLAYLIST_LOADED branch. Nothing is saved here,
                    // because expandPlaylist already asks the manager to save after expanding.
                    boolean playlistAttached = true;
                    if (Audio585647.this.audioService == null
                            || Audio585647.this.audioService.getPlaylist() != null
                            && !Audio585647.this.audioService.getPlaylist().isSamePlaylist(Audio585647.this.playlist)) {
                        playlistAttached = false;
                    }
                    final Playlist.RepeatMode repeatMode = Audio585647.this.getRepeatMode();
                    final Playlist.PlaybackOrder shuffleMode = Audio585647.this.getShuffleMode();
                    final Playlist loadedPlaylist = Audio585647_PlaylistManager.getCurrentPlaylist();
                    if (loadedPlaylist != null) {
                        Audio585647.this.playlist = loadedPlaylist;
                        Audio585647.this.playlist.repeatMode = repeatMode;
                        Audio585647.this.playlist.playbackOrder = shuffleMode;
                        loadMerge: if (Audio585647.this.audioService != null && Audio585647.this.playlist != null) {
                            final Playlist playlist = Audio585647.this.audioService.getPlaylist();
                            if (playlist != null) {
                                Playlist.ensureLoaded();
                                if (!playlist.isEquivalentTo(Audio585647.this.playlist)) {
                                    if (!playlist.isSamePlaylist(Audio585647.this.playlist)) {
                                        break loadMerge;
                                    }
                                    int currentIndex = playlist.getCurrentIndex();
                                    if (currentIndex == -1 || !AudioItem.sameTrack(playlist.getItem(currentIndex), Audio585647.this.audioService.getCurrentItem())) {
                                        final AudioItem currentItem = Audio585647.this.audioService.getCurrentItem();
                                        if (currentItem != null) {
                                            currentIndex = Audio585647.this.playlist.indexOf(currentItem);
                                            if (currentIndex == -1) {
                                                currentIndex = Audio585647.this.playlist.indexOf(currentItem.uri);
                                            }
                                        }
                                        else {
                                            currentIndex = -1;
                                        }
                                    }
                                    if (Audio585647.this.playlist.isValidIndex(currentIndex)) {
                                        Audio585647.this.playlist.setCurrentIndex(currentIndex);
                                    }
                                }
                                Audio585647.this.playlist.playerState = Audio585647.this.audioService.getState();
                            }
                            Audio585647.this.audioService.setPlaylist(Audio585647.this.playlist);
                            Audio585647.this.audioService.startPosition = 0;
                        }
                        Audio585647.this.refreshPlaylistView();
                        Audio585647.this.updateShuffleIcon(Audio585647.this.getShuffleMode());
                        Audio585647.this.updateRepeatIcon(Audio585647.this.getRepeatMode());
                        if (playlistAttached) {
                            Audio585647.this.audioService.setPlaylist(Audio585647.this.playlist);
                            Audio585647.this.audioService.startPosition = 0;
                        }
                        Audio585647.isCacheSyncEnabled();
                    }
                    // Runs whether or not a playlist came back, so the refresh spinner never
                    // outlives the expand request.
                    Audio585647.this.hideRefreshAction();
                } else {
                    if ("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                        return;
                    }
                    if ("com.mivorio.dev794332.app1024400.Audio585647.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        final String status = intent
                                .getStringExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS");
                        // A missing STATUS extra is ignored.
                        if (status != null) {
                            // valueOf throws IllegalArgumentException if the STATUS extra is not
                            // the name of a PlaylistStatus constant.
                            final PlaylistStatus playlistStatus = PlaylistStatus
                                    .valueOf(status);
                            // Only a failed expand stops the refresh spinner. Load and save errors
                            // leave the UI unchanged.
                            switch (playlistStatus) {
                                case ERROR_EXPANDING: {
                                    Audio585647.this.hideRefreshAction();
                                    return;
                                }
                                case ERROR_LOADING: {
                                    return;
                                }
                                case ERROR_SAVING: {
                                    return;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Called by the track info callbacks and tasks.

    static void applyLoadResult(Audio585647 a, AudioItem item, StreamInfo info) {
        // Entry point for the load callbacks. onTrackInfoLoaded clears the fetch state and posts
        // the dialog work to the handler.
        a.onTrackInfoLoaded(item, info);
    }

    static void clearLoadingState(Audio585647 a) {
        // Clears the fetch state without touching any dialog; the callers remove dialog 3
        // themselves.
        a.pendingTask = null;
        a.pendingItem = null;
    }

    static void bindTrackInfo(Audio585647 a) {
        // onPrepareDialog(2) fills the dialog's views; a new dialog opens at the top.
        a.trackInfoScrollY = 0;
    }

    static void prepareTrackInfoUi(Audio585647 a) {
    }
}
