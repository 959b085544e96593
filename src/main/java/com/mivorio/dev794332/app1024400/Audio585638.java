/*
 * Shows an audio playlist in a RecyclerView with play, pause, skip, shuffle and repeat controls,
 * and drives a bound AudioService through intents while following its state through local
 * broadcasts. The playlist is either built at once from resource arrays or, when it is expandable,
 * obtained from Audio585638_PlaylistManager, which loads, expands and saves it as a JSON file and
 * reports back through PlaylistManagerReceiver. Setup is spread over the lifecycle: onCreate wires
 * views and picks the playlist source, onStart binds the service and registers three receivers,
 * and onStop saves the playlist, unbinds and unregisters them. Long-pressing a track offers track
 * info, which fills a dialog from a metadata task, or setting the track as a sound, which first
 * passes write-settings and storage permission steps and then hands off to SetRingtoneService. The
 * playlist field, the audioService reference and a group of flags are shared by all these paths,
 * and the flags go into the instance-state bundle.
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
 * The activity serves as its own click listener for the control buttons, and refreshAdapter passes
 * it to PlaylistAdapter as both the track-selection listener and the context-menu listener.
 */
public class Audio585638 extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Protected rather than private because CacheSyncTask.onPostExecute reaches the adapter
     * through it; it is assigned in onCreate and read without null checks in several places.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created and registered in onStart and set back to null in onStop, so the null check in
     * onStart keeps the receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set from the resource arrays by Playlist.isExpandable and saved as "PlaylistIsExpandable";
     * when true, onRestart reloads or re-expands the playlist and onStop saves it through the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Menu item whose action view becomes a progress indicator; it stays null until
     * onCreateOptionsMenu finds it, and also whenever needRefreshAction is false and the item is
     * removed.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the menu exists; onCreateOptionsMenu checks it and
     * starts the indicator once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved as
     * "NeedRefreshAction" so a recreated activity keeps the same menu.
     */
    private boolean needRefreshAction;

    /**
     * Static, so one value is shared by every instance of this activity for as long as the process
     * lives.
     */
    private static boolean firstRun = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * Static and shared by all instances; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ActivityConfig activityConfig = new MivorioActivity.ActivityConfig();

    @Override
    protected boolean isParentReachable()
    {
        return activityConfig.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio585638_activity_title);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantSwatch, int windowColor)
    {
        // -1 marks "no swatch", and in that case toolbarColor and the control bar keep their
        // current colors; the controls are still recolored from windowColor below.
        if ( vibrantSwatch != -1 )
        {
            toolbarColor = vibrantSwatch;
            // The music_controls id is found again after inflation because onCreate sets the
            // stub's inflated id to NO_ID, which leaves the inflated layout's own root id in
            // place.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if ( layout != null )
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Passing -1 here makes applyControlColors read the colors from the toolbar theme instead
        // of using the window color.
        applyControlColors(windowColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private static String getEventName()
    {
        // Builds "audio_event" from the lowercased type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Receivers are registered through this manager in onStart, so it has to be set before the
        // first onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio585638_activity_title);

        // Create music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // Null when the layout has no view with this id; then no control bar is built, and each
        // later lookup below simply finds nothing.
        if ( stub != null )
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout instead
            // of taking the stub's.
            stub.setInflatedId(View.NO_ID);
            // inflate returns the new root view; the stub is hidden only if nothing came back.
            if ( stub.inflate() == null )
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields, looked up lazily here and again in
        // setPlayControlsVisible, so whichever runs first fills them.
        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setOnClickListener(this);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if ( prevButton != null )
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if ( nextButton != null )
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( shuffleButton != null )
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( repeatButton != null )
        {
            repeatButton.setOnClickListener(this);
        }

        // Not null-checked: the layout must provide R.id.recycler, since playTrack,
        // refreshPlaybackUi and the receivers all call recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change the list's own size, so it can
        // skip full relayouts when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 is the "not yet known" value, so the label resource is looked up once per instance;
        // the share fallbacks pass it to AppInfo.getAppName.
        if (appLabelRes == -1)
        {
            appLabelRes = AppInfo.getLabelRes(this);
        }

        // A local copy of the track-info flag; it also turns true when a pending track-info load
        // was saved, while the field keeps only the saved dialog state, and the age test below
        // checks both.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key "LastBad7Html" must match the one written in onSaveInstanceState, or the
            // value comes back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Present only if a metadata load was running when the state was saved; the progress
            // dialog's onPrepareDialog uses it to start the load again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restores the text last shown in the title view; setTrackTitle also writes it back
            // into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null )
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        // Intent extras are read only on first creation, so a track that was auto-played is not
        // started again after a rotation; -1 means no auto-play.
        if ( intent != null && savedInstanceState == null )
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            // The returned flag is not stored.
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here; refreshAdapter and onServiceConnected act on it only when it is true.
        playlistLoadPending = false;
        // When the manager is not busy, this activity chooses the source: a load for an expandable
        // playlist, or a playlist built directly; otherwise it waits for the manager's broadcast.
        if ( !Audio585638_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio585638_track_types, R.array.Audio585638_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;

                // Load a cached playlist up to a day old, unless the track info is being shown
                long maxAge = 86400000L;
                // With track info on screen the age limit drops from 86,400,000 ms (24 × 60 × 60 ×
                // 1000, one day) to 0.
                if (this.showingTrackInfo || showingTrackInfo)
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // Non-expandable playlists are built synchronously from four parallel resource
                // arrays; the id matches the one expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio585638/playlist_0";
                Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Audio585638_track_files,
                        R.array.Audio585638_track_titles,
                        R.array.Audio585638_track_descriptions,
                        R.array.Audio585638_track_types);
                tracksBuilder.saveMode = Playlist.SaveMode.AUTOMATIC;
                // getShuffleMode and getRepeatMode read the saved preferences first, so a new
                // playlist starts with the modes the user last picked.
                tracksBuilder.playbackOrder = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();

                // audioService is still null in onCreate because binding starts in onStart, so any
                // auto-play here waits for onServiceConnected.
                refreshAdapter();
            }
        }
        else
        {
            // Only a first creation recomputes these; a recreated activity keeps the values
            // restored from the bundle above.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio585638_track_types, R.array.Audio585638_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already under way gets its progress indicator back; PLAYLIST_EXPANDED
            // or an expansion error hides it.
            if ( Audio585638_PlaylistManager.isExpanding(this) )
            {
                showRefreshItem();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded here and again in onDelayedAdLoad.
        AdLoader.loadContentAd(this, adLayout);

        // The rotation is recorded once per creation; it stays -1 if the display cannot be
        // obtained.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
        {
            rotation = display.getRotation();
        }

        // Sets the first control colors from the theme; onToolbarSwatchReady calls this again
        // later with a window color.
        applyControlColors(-1);
    }

    /**
     * With -1 the main color comes from the primary color of the toolbar theme, and otherwise from
     * windowColor; the accent starts as the main color and is replaced by the theme's secondary
     * color when a toolbar theme is set. Play, pause, skip and the time and title texts get the
     * main color, and the shuffle and repeat indicators get the accent.
     */
    private void applyControlColors(int windowColor)
    {
        if ( windowColor == -1 )
        {
            int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute (0), themeColor keeps its earlier value.
            if ( toolbarTheme != 0 )
            {
                themeColor = ThemeAttrs.getPrimaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            themeColor = windowColor;
        }

        themeAccentColor = themeColor;

        int toolbarTheme = ThemeAttrs.getResourceId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 )
        {
            // getSecondaryColor receives themeColor, so that color is available to it when the
            // theme yields no secondary color.
            themeAccentColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.getThemedContext(this, toolbarTheme), themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if ( playView != null )
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if ( pauseView != null )
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if ( trackTitle != null )
        {
            trackTitle.setTextColor(themeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if ( currentTime != null )
        {
            currentTime.setTextColor(themeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if ( prevView != null )
        {
            prevView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if ( nextView != null )
        {
            nextView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // The mode indicators start in the accent color; updateShuffleIcon and updateRepeatIcon
        // later switch to the main color to show that a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( shuffleView != null )
        {
            shuffleView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( repeatView != null )
        {
            repeatView.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if ( totalTime != null )
        {
            totalTime.setTextColor(themeColor);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a preference change takes effect when
        // the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Make sure we have the audio service bound
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so a second onStart, or playTrack, does not bind again while
            // the first connection is pending; onServiceConnected sets serviceBound.
            serviceBinding = true;

            Intent audioIntent = new Intent("com.mivorio.dev794332.app1024400.audio.action.START", null, this, AudioService.class);
            // The player type extra is always 0 from this activity; the play intents in onClick
            // and the download-and-play path send the same value.
            audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop unregisters it and
        // nulls the field, so broadcasts arrive only between onStart and onStop.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev794332.app1024400.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if ( setRingtoneReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if ( playlistManagerReceiver == null )
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService still holds the reference from the last binding, because
        // only onDestroy clears it, so the UI can be refreshed before the new connection arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an EXPANDED status sets off a new
        // expansion, SAVED reloads the file accepting copies up to a day old, and any other status
        // changes nothing.
        if ( playlistExpandable )
        {
            AdLoader.resumeAds();

            PlaylistStatus status = Audio585638_PlaylistManager.getStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
            {
                expandPlaylist();
            }
            else if ( status == PlaylistStatus.SAVED )
            {
                long maxAge = 86400000L;

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current list position
        saveListState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        configChanging = false;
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

        // The save is skipped while the manager is already saving or expanding, since an expansion
        // was started with SAVE_AFTER_EXPANDING and will write the file itself.
        if (playlistExpandable && !Audio585638_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if ( cacheSyncTask != null )
        {
            // cancel(true) makes isCancelled() true, which ends the task's per-track loops early
            // and stops onPostExecute from touching the adapter.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or binding. Both flags are cleared so the next onStart binds again.
        if ( serviceBound || serviceBinding )
        {
            // Unbinding covers a connection that is still pending as well as an established one,
            // so no connection outlives the stopped activity.
            unbindService(audioServiceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if ( audioServiceReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if ( setRingtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if ( playlistManagerReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so setTrackTitle and refreshPlaybackUi
        // look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Also clears startProgressWhenReady, so a recreated menu does not show a stale progress
        // indicator.
        hideRefreshItem();
    }

    @Override
    public void onDestroy()
    {
        // Cancels a metadata load that is still running so its callback does not post track info
        // to a destroyed activity.
        if ( metadataTask != null )
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        // The only place audioService is cleared; onStop leaves it set after unbinding.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Runs only when the activity is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when a load is pending; onCreate treats the key's presence as "track info
        // showing" and restores the item for onPrepareDialog.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only when it is showing; otherwise no
        // offset is written and onCreate reads back 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if ( scrollView != null )
            {
                // The value is kept in the field too, so a dialog prepared later in the same
                // instance scrolls to the same place.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist()
    {
        // Sent to the application context, so the expansion request does not depend on this
        // activity.
        Intent expandIntent = new Intent("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio585638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio585638/playlist_0";
        builder.saveMode = Playlist.SaveMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // An empty playlist carrying the id, modes and owner is passed through the manager's
        // static holder; the intent below carries only resource ids and a file name, and the
        // result comes back through getCurrentPlaylist.
        Audio585638_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILES_RES_ID", R.array.Audio585638_track_files);
        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio585638_track_titles);
        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio585638_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio585638_track_types);

        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585638_playlist.json");

        // Tells the manager to write the expanded playlist to the JSON file, which is why
        // PLAYLIST_EXPANDED does not call savePlaylist.
        expandIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver.
        showRefreshItem();
    }

    /**
     * The adapter is created once and later only given the new playlist, so the RecyclerView keeps
     * its adapter across reloads; the saved scroll index is applied every time.
     */
    private void refreshAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // The adapter receives this activity twice more as its selection and context-menu
        // listeners, plus the row layout for this playlist.
        if ( recyclerView.getAdapter() == null )
        {
            PlaylistAdapter pa = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio585638);
            recyclerView.setAdapter(pa);
        }
        else
        {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if ( pa != null )
            {
                pa.setPlaylist(playlist);
            }
        }

        restoreListIndex();

        // Auto-play runs only once both the playlist and the service exist; otherwise
        // onServiceConnected handles it when the binding completes.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean playlistAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so this playlist's paused track is never restarted from here. For
                // example, AutoPlayTrack 2 with the service stopped plays track 2.
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyPlaying) )
                {
                    playTrack(autoPlayTrack);
                }
                // The request is used up even when playback did not start, so a later refresh will
                // not start it.
                autoPlayTrack = -1;
            }
            else if ( playlistLoadPending )
            {
                boolean playlistAlreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !playlistAlreadyPlaying) )
                {
                    playTrack(0);
                }
            }
            // Cleared only when both the playlist and the service exist; otherwise it waits for
            // onServiceConnected.
            playlistLoadPending = false;
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if ( position < 0 )
        {
            return;
        }

        playTrack(position);

        // Both results are discarded.
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position)
    {
        if ( playlist != null )
        {
            // The playlist's current index is moved before the service receives the playlist, so
            // both agree on which track is current.
            playlist.setCurrentIndex(position);
        }

        // The track is looked up through the adapter, which shows the same playlist; with no
        // adapter or no service nothing is started.
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = pa != null ? pa.getItem(position) : null;
        if ( track != null && audioService != null )
        {
            audioService.setPlaylist(playlist);
            // A start offset of 0 plays the chosen track from its beginning, and auto-resume is
            // turned off for this explicit choice.
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Start the player with the selected track
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", position);
            startService(audioIntent);

            // Dropping the cached title view makes refreshPlaybackUi write the new track's title.
            trackTitleView = null;

            // Make sure we're bound to the service
            if ( !serviceBound )
            {
                // The play intent doubles as the bind intent; onServiceConnected then refreshes
                // the UI, so this path returns early.
                serviceBinding = true;

                bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                return;
            }

            refreshPlaybackUi();
        }
    }

    private SharedPreferences getPrefs()
    {
        // A private preferences file shared by the repeat and shuffle modes; the list position
        // goes into the separate per-activity preferences from getPreferences.
        return getSharedPreferences("com.mivorio.dev794332.app1024400.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The new mode goes to the service and to the local playlist, updates the icon and is saved as
     * the default for later playlists; a null or empty toast text shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if ( audioService != null )
        {
            audioService.setRepeatMode(repeatMode);
        }

        if ( playlist != null )
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save it as the repeat mode for new playlists
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the next getRepeatMode call already reads the
                // new value.
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }

    private void setShuffleMode(Playlist.PlaybackOrder shuffleMode, String toast)
    {
        if ( playlist != null )
        {
            // The activity's playlist is reshuffled each time shuffle is chosen, giving a new
            // order every time it is switched on.
            playlist.playbackOrder = shuffleMode;
            if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE )
            {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( audioPlaylist != null )
        {
            audioPlaylist.playbackOrder = shuffleMode;
            if ( shuffleMode == Playlist.PlaybackOrder.SHUFFLE )
            {
                // The service's playlist is reshuffled only when hasSameOrder does not report it
                // as already matching the activity's playlist; choosing SEQUENTIAL only changes
                // the order flag.
                if ( playlist == null || !audioPlaylist.hasSameOrder(playlist) )
                {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save it as the shuffle mode for new playlists
        SharedPreferences prefs = getPrefs();
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ( toast != null && toast.length() > 0 )
        {
            showToast(toast);
        }
    }

    /**
     * loadRepeatMode returns null only when getPrefs does; otherwise the stored name, or OFF as
     * the default, is used and the fallbacks below do not run.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        // Preferences first, then the playlist, then the service
        Playlist.RepeatMode mode = loadRepeatMode();
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.repeatMode;
            }
            else if ( audioService != null )
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * The same order as getRepeatMode: a non-null preferences object always gives a value,
     * SEQUENTIAL when nothing is stored.
     */
    private Playlist.PlaybackOrder getShuffleMode()
    {
        // Preferences first, then the playlist, then the service
        Playlist.PlaybackOrder mode = loadShuffleMode();
        if ( mode == null )
        {
            if ( playlist != null )
            {
                mode = playlist.playbackOrder;
            }
            else if ( audioService != null )
            {
                mode = audioService.getPlaybackOrder();
            }
            else
            {
                mode = Playlist.PlaybackOrder.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        // Load and return the repeat mode, or null if it's not available
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
        // constant name; setRepeatMode stores name(), which matches.
        Playlist.RepeatMode repeatMode = prefs != null ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
                null;
        return repeatMode;
    }

    private Playlist.PlaybackOrder loadShuffleMode()
    {
        // Load and return the shuffle mode, or null if it's not available
        SharedPreferences prefs = getPrefs();
        // The stored value is written by setShuffleMode with name(); any other string would make
        // valueOf throw.
        Playlist.PlaybackOrder shuffleMode = prefs != null ?
                Playlist.PlaybackOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaybackOrder.SEQUENTIAL.name())) :
                null;
        return shuffleMode;
    }

    private void restoreListIndex()
    {
        // Uses the per-activity preferences, where saveListState writes "listIndex"; with nothing
        // saved the list scrolls to position 0.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if ( pref != null )
        {
            int index = pref.getInt("listIndex", 0);
            if ( layoutManager != null )
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListState()
    {
        if ( layoutManager != null )
        {
            // The first fully visible row is saved; NO_POSITION, for example with an empty list,
            // is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( index == RecyclerView.NO_POSITION )
            {
                index = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if ( pref != null )
            {
                SharedPreferences.Editor editor = pref.edit();
                if ( editor != null )
                {
                    editor.putInt("listIndex", index);

                    if ( playlist != null )
                    {
                        // The player state and current index are saved next to the scroll
                        // position; restoreListIndex reads only "listIndex".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // shareOptionVisible starts true and nothing shown changes it, so the share item is
        // normally pinned to the toolbar with its icon.
        if (shareOptionVisible)
        {
            MenuItem shareOption = menu.findItem(R.id.share);
            if ( shareOption != null )
            {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ( shareOption != null )
                {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Only expandable playlists keep the refresh item; without it refreshItem is null, and
        // showRefreshItem then only records startProgressWhenReady.
        if ( needRefreshAction )
        {
            refreshItem = menu.findItem(R.id.refresh);

            // Now that we have the item, start the refresh indicator if loading already began
            if ( startProgressWhenReady )
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if ( shuffleMenu != null )
            {
                Playlist.PlaybackOrder current = getShuffleMode();
                // Any order other than SEQUENTIAL checks the "shuffle on" entry.
                int subMenuId = (current == Playlist.PlaybackOrder.SEQUENTIAL) ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                item = shuffleMenu.findItem(subMenuId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }
        // Check the current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            SubMenu repeatMenu = item.getSubMenu();
            if ( repeatMenu != null )
            {
                Playlist.RepeatMode current = getRepeatMode();
                int subMenuId;
                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the "off" entry.
                switch ( current )
                {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        subMenuId = R.id.repeat_mode_off;
                        break;
                }
                item = repeatMenu.findItem(subMenuId);
                if ( item != null )
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch ( item.getItemId() )
        {
            // The shuffle cases leave handled false, so the item is also passed to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaybackOrder.SHUFFLE, null);
                break;
            // Repeat changes apply only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null )
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share the current track
                String shareText = "";
                // Prefers the service's now-playing text, unless it is the no_track placeholder,
                // and then appends the track URI when the item allows sharing. For example, "Song"
                // with a sharable URI gives the listening_to text for "Song" followed by a space
                // and the URI.
                if ( audioService != null && audioService.hasTrack() )
                {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0
                            && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isSharable())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if ( playlist != null && playlist.getCurrentIndex() != -1 )
                {
                    // With no track in the service, the playlist's current item is described by
                    // listeningTo.
                    shareText = listeningTo(playlist.getCurrentItem());
                }
                // Fall back to the app name if there's no track information
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if ( audioService != null )
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                saveListState();
                // The scroll position is saved first so refreshAdapter restores it after the
                // expanded playlist arrives.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                // Only shows a message; no scrolling happens.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // super.onOptionsItemSelected is reached only for items not handled above.
        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying()
    {
        // True when the service holds the same playlist as the activity according to
        // isSamePlaylist, whether it is playing, paused or stopped.
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id names the action and its item id carries the playlist position,
        // which onContextItemSelected decodes.
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem track = playlist.getItem(position);
            if ( track != null )
            {
                menu.setHeaderTitle(track.title);
                // The track info entry is added only when the item exists; the sound and share
                // entries are added for any valid position.
                menu.add(GroupTrackInfo, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only when the device reports a phone radio.
            if ( ringtoneMenuEnabled && hasTelephony() )
            {
                menu.add(GroupRingtone, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if ( notificationMenuEnabled )
            {
                menu.add(GroupNotification, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if ( alarmMenuEnabled )
            {
                menu.add(GroupAlarm, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if ( shareMenuEnabled )
            {
                menu.add(GroupShare, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position
        int position = item.getItemId();

        // -1 cannot be a playlist position, so such items go to the superclass.
        if ( position == -1 )
        {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        int groupId = item.getGroupId();
        switch ( groupId )
        {
            case GroupTrackInfo:
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(position);
                    if ( track != null )
                    {
                        pendingTrackItem = track;

                        // Showing the progress dialog is what starts the load, because
                        // onPrepareDialog for DialogTrackInfoProgress reads pendingTrackItem.
                        showDialog(DialogTrackInfoProgress);
                    }
                }
                break;
            case GroupRingtone:
                if ( ringtoneMenuEnabled )
                {
                    // When settings can be written the storage permission step comes next;
                    // otherwise the user is first sent to the write-settings screen, and
                    // onActivityResult resumes with the same group and position.
                    if ( canWriteSettings() )
                    {
                        requestStorageAndSetSound(GroupRingtone, position);
                    }
                    else
                    {
                        requestWriteSettings(GroupRingtone, position);
                    }
                }
                break;
            case GroupNotification:
                if ( notificationMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStorageAndSetSound(GroupNotification, position);
                    }
                    else
                    {
                        requestWriteSettings(GroupNotification, position);
                    }
                }
                break;
            case GroupAlarm:
                if ( alarmMenuEnabled )
                {
                    if ( canWriteSettings() )
                    {
                        requestStorageAndSetSound(GroupAlarm, position);
                    }
                    else
                    {
                        requestWriteSettings(GroupAlarm, position);
                    }
                }
                break;
            case GroupShare:
                if ( shareMenuEnabled )
                {
                    if ( playlist != null )
                    {
                        AudioItem track = playlist.getItem(position);
                        if ( track != null )
                        {
                            // An empty text from listeningTo, for a track with no title and no
                            // URI, falls back to the app name.
                            String shareText = listeningTo(track);
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if ( intent != null )
                    {
                        startActivity(intent);
                    }
                }
                break;

            case GroupDownloadAndPlay:
            {
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(position);
                    // Only downloadable tracks that are not live streams are downloaded.
                    if ( track != null && track.isDownloadable() && !track.trackType.isLiveStream() )
                    {
                        // Download the track, then play it through the audio service
                        int requestCode = IdGenerator.nextId();
                        Playlist localPlaylist = playlist;
                        String title = track.title;

                        Intent audioIntent = new Intent("com.mivorio.dev794332.app1024400.audio.action.PLAY", null,
                                this, AudioService.class);
                        audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                        if (localPlaylist != null)
                        {
                            audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_ID", localPlaylist.playlistId);
                        }

                        audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_MANAGER_PREFIX", Audio585638_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TITLE", title);
                        }

                        Intent playlistIntent = Audio585638_PlaylistManager.createLoadIntent(this, "Audio585638_playlist.json");
                        // The cache side receives a second PendingIntent that asks the playlist
                        // manager to load the JSON file, along with the manager's action prefix
                        // and the playlist id.
                        audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                        if (pendingIntent != null)
                        {
                            // The bound cache service queues the download directly; otherwise the
                            // same request goes out as a DOWNLOAD intent with auto-play and the
                            // play PendingIntent.
                            if ( audioCacheService != null )
                            {
                                audioCacheService.enqueueDownload(track.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case GroupDownload:
            {
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(position);
                    if ( track != null && track.isDownloadable() && !track.trackType.isLiveStream() )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.startDownload(track.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the entry does nothing.
            case GroupCancelDownload:
                if ( playlist != null && audioCacheService != null )
                {
                    AudioItem track = playlist.getItem(position);
                    if ( track != null )
                    {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case GroupPlay:
            case GroupPlayHere:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GroupPause:
                // Pause and stop act only when the position is the current track of the playlist
                // the service is playing; for any other row nothing happens.
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GroupStop:
                if ( audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GroupRestart:
                if ( audioService != null && playlist != null )
                {
                    boolean refresh = false;
                    // For the current track, playback seeks to 0 and the cache priority is reset;
                    // for another row only the cache priority changes, and only when the cache
                    // service is bound.
                    if ( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position) )
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if ( audioCacheService != null )
                        {
                            audioCacheService.setPriority(playlist.getTrackUri(position), 0);
                        }
                        refresh = true;
                    }
                    else if ( audioCacheService != null )
                    {
                        audioCacheService.setPriority(playlist.getTrackUri(position), 0);
                        refresh = true;
                    }
                    // The list is redrawn only when something changed.
                    if ( refresh )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case GroupDeleteDownload:
            {
                if ( playlist != null )
                {
                    AudioItem track = playlist.getItem(position);
                    if ( track != null )
                    {
                        if ( audioCacheService != null )
                        {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.mivorio.dev794332.app1024400.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev794332.app1024400.extra.FROM_URI", track.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            default:
                // Groups not listed here go to the superclass; every listed group returns true
                // below even when it did nothing.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Sets a ringtone, notification or alarm sound once storage write permission is held. The
     * group id doubles as the permission request code, which is why onRequestPermissionsResult
     * switches on the same Group constants. The track position is kept in pendingTrackPosition
     * across the permission round trip.
     */
    private void requestStorageAndSetSound(final int requestCode, final int pendingTrackPosition)
    {
        // Stored before any prompt, so the dialog callbacks and onRequestPermissionsResult know
        // which sound and track to set.
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ( writePermission != PackageManager.PERMISSION_GRANTED )
        {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            // If the user refused before, an explanation is shown first and the system request
            // goes out only from its positive button; dismissing it clears the pending values.
            if ( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) )
            {
                String explanation = getString(R.string.file_save_permission_request);
                showPermissionDialog(explanation,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch ( which )
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio585638.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio585638.this.pendingRequestCode = -1;
                                        Audio585638.this.pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Audio585638.this.pendingRequestCode = -1;
                                Audio585638.this.pendingTrackPosition = -1;
                            }
                        }
                );
                return;
            }

            // Without an explanation the system request goes out directly, and the answer arrives
            // in onRequestPermissionsResult with this group id as its code.
            ActivityCompat.requestPermissions(this,
                    new String[]{ permission },
                    requestCode);
            return;
        }

        // Permission is already held, so the sound is set at once; a code other than the three
        // sound groups does nothing.
        switch ( requestCode )
        {
            case GroupRingtone:
                setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                break;
            case GroupNotification:
                setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case GroupAlarm:
                setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    private void showPermissionDialog(String explanation, DialogInterface.OnClickListener onAccept, DialogInterface.OnCancelListener onDismiss)
    {
        // Both buttons use the same listener, which tells them apart by the which argument; a
        // cancel by back press or an outside touch goes to onDismiss.
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, onAccept)
                .setNegativeButton(android.R.string.cancel, onAccept)
                .setOnCancelListener(onDismiss)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults)
    {
        switch ( requestCode )
        {
            case GroupRingtone:
                // grantResults can be empty when the request was interrupted, so the length is
                // checked before the first entry is read.
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case GroupNotification:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case GroupAlarm:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED )
                {
                    setSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared whatever the outcome, so a later result cannot reuse
        // them.
        this.pendingRequestCode = -1;
        this.pendingTrackPosition = -1;
    }

    private void requestWriteSettings(int requestCode, int pendingTrackPosition)
    {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = pendingTrackPosition;
        String explanation = getString(R.string.write_settings_permission_request);
        showPermissionDialog(explanation,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch ( which )
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; the
                                // result comes back to onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev794332.app1024400"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio585638.this.pendingRequestCode = -1;
                                Audio585638.this.pendingTrackPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        Audio585638.this.pendingRequestCode = -1;
                        Audio585638.this.pendingTrackPosition = -1;
                    }
                });
    }

    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        // Below API level 23 writing system settings needs no runtime grant, so it counts as
        // allowed.
        if ( Build.VERSION.SDK_INT >= 23 )
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Can be reached from a metadata task's callback, so the UI work is posted to the handler,
     * which belongs to the thread that built the activity.
     */
    private void onTrackInfoLoaded(final AudioItem item, final StreamInfo streamInfo)
    {
        // Cleared before posting so onSaveInstanceState stops saving a pending load and a late
        // cancel finds no task.
        metadataTask = null;
        pendingTrackItem = null;
        if ( handler != null )
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog instead of hiding it, so the next
                    // showDialog builds a new one and onPrepareDialog starts a new load.
                    removeDialog(DialogTrackInfoProgress);

                    setTrackInfo(item, streamInfo);

                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DialogTrackInfo);

                    // The result is not used.
                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, StreamInfo streamInfo)
    {
        // StreamInfo.empty() is compared by reference as the no-data value. It yields the item
        // title with an empty stream section.
        if ( streamInfo != null && streamInfo != StreamInfo.empty() )
        {
            String lineSeparator = System.getProperty("line.separator");

            // For example, item title "Radio" with song title "Tune" gives "Radio", two line
            // separators, then "Tune".
            if ( streamInfo.getSongTitle().length() > 0 )
            {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // Five lines: online when streamStatus is nonzero and offline when it is 0, then
            // current and unique listeners, peak, maximum and bitrate.
            trackInfoShoutcast = getString(streamInfo.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewTrackHtml(String trackHtml)
    {
        // A null URI counts as not new, and so does a URI equal to lastBadHtml; onPrepareDialog
        // then shows the item with empty stream info and no fetch.
        boolean isNew = trackHtml != null && !trackHtml.equals(lastBadHtml);
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        // Managed dialogs: onCreateDialog builds each one once and onPrepareDialog refreshes it
        // before every show.
        switch ( id )
        {
            case DialogTrackInfo:
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id)
                                        {
                                            // Closing the dialog by either route clears the flag,
                                            // so a later state save does not reopen it.
                                            showingTrackInfo = false;
                                        }
                                    }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface)
                                    {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
                break;
            case DialogTrackInfoProgress:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running task and removes the dialog; if no task has
                        // started yet, the dialog is only dismissed.
                        if ( metadataTask != null )
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DialogTrackInfoProgress);
                        }
                    }
                }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch ( id )
        {
            case DialogTrackInfo:
                // The dialog is filled only while it is meant to be showing; each section is shown
                // with its text when the text is non-empty and hidden when it is null or empty.
                if ( showingTrackInfo && trackInfoView != null )
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if ( titleText != null )
                    {
                        if ( trackInfoTitle != null && trackInfoTitle.length() > 0 )
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            // An empty title is replaced by the track_has_no_title string.
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ( trackInfoArtist != null && trackInfoArtist.length() > 0 )
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if ( artistText != null )
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( artistHeading != null )
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if ( artistLine != null )
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if ( artistText != null )
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 )
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if ( albumText != null )
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( albumHeading != null )
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if ( albumLine != null )
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if ( albumText != null )
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ( trackInfoYear != null && trackInfoYear.length() > 0 )
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if ( yearText != null )
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( yearHeading != null )
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if ( yearLine != null )
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if ( yearText != null )
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 )
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if ( shoutcastHeading != null )
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if ( shoutcastLine != null )
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if ( shoutcastText != null )
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ( trackInfoDescription != null && trackInfoDescription.length() > 0 )
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll offset is restored only inside the description branch,
                            // since the description is what makes the view tall enough to scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if ( scrollView != null )
                            {
                                // The scroll position can only be set once the view has been laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                                trackInfoScrollY);
                                    }
                                }
                                );
                            }
                        }
                    }
                    else
                    {
                        if ( descriptionHeading != null )
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if ( descriptionLine != null )
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if ( descriptionText != null )
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DialogTrackInfoProgress:
                // The load starts here, each time the progress dialog is shown; a recreated dialog
                // after rotation starts it again from the restored pendingTrackItem.
                final AudioItem item = pendingTrackItem;
                if ( item != null )
                {
                    if ( item.trackType.isLiveStream() )
                    {
                        // Live streams get a Shoutcast query unless their URI matches lastBadHtml,
                        // in which case the item is shown at once with empty stream info.
                        if ( isNewTrackHtml(item.uri) )
                        {
                            pendingTrackItem = item;

                            MetadataResultReceiver callback = new MetadataResultReceiver()
                            {
                                @Override
                                public void receiverFoundShoutcast(String address, StreamInfo streamInfo, boolean isPlaying)
                                {
                                    onTrackInfoLoaded(item, streamInfo);
                                }
                            };

                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                            metadataTask = shoutcastTask;
                            // The task is stored in metadataTask so the progress dialog's cancel
                            // and onDestroy can stop it.
                            shoutcastTask.execute(new String[]{ item.uri });
                            return;
                        }
                        onTrackInfoLoaded(item, StreamInfo.empty());
                        return;
                    }

                    pendingTrackItem = item;

                    MetadataResultReceiver callback = new MetadataResultReceiver()
                    {
                        @Override
                        public void receiverFoundHeader(String fileName, java.util.Map<String, String> tags)
                        {
                            // The header callback's tags are not used; the dialog is filled from
                            // the item with empty stream info.
                            onTrackInfoLoaded(item, StreamInfo.empty());
                        }
                    };
                    if ( item.isAsset() )
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;
                        try
                        {
                            // Assets may live in the playlist's subfolder
                            String assetUri = item.uri;
                            String subfolder = playlist.folder;
                            // Assets are resolved under the playlist's folder when it is set:
                            // folder "tracks" and URI "a.mp3" open "tracks/a.mp3", while an empty
                            // or null folder opens "a.mp3".
                            String assetPath = subfolder != null && !"".equals(subfolder) ? subfolder + "/" + assetUri : assetUri;
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
                            return;
                        }
                        catch ( IOException e )
                        {
                            // On a failed open the dialog still appears, with the item's own data
                            // and no stream section.
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackItem = null;
                            if ( handler != null )
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        onTrackInfoLoaded(item, StreamInfo.empty());
                                    }
                                }
                                );
                            }
                            return;
                        }
                    }

                    // Anything that is neither a live stream nor an asset is read over HTTP from
                    // its URI.
                    HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                    metadataTask = httpTask;
                    httpTask.execute(new String[]{ item.uri });
                    return;
                }

                // With no pending item the progress dialog is removed in a posted runnable, so the
                // removal happens after the current show call finishes.
                if ( handler != null )
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DialogTrackInfoProgress);
                        }
                    }
                    );
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if ( requestCode == REQUEST_CODE_WRITE_SETTINGS )
        {
            if ( canWriteSettings() )
            {
                // -1 in either value means the request was cancelled in the meantime, so nothing
                // resumes.
                if ( this.pendingRequestCode != -1 && this.pendingTrackPosition != -1 )
                {
                    // Coming back with the grant continues at the storage permission step, using
                    // the group and position saved before leaving.
                    requestStorageAndSetSound(this.pendingRequestCode, this.pendingTrackPosition);
                }
            }
            else
            {
                this.pendingRequestCode = -1;
                this.pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Only PHONE_TYPE_NONE counts as no telephony; a null TelephonyManager is treated as
        // having a phone.
        if ( telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE )
        {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * The checks run in order: mounted external storage, a playlist, a valid index, not a live
     * stream, and a phone for ringtones; each failure shows its own toast, and only a full pass
     * starts SetRingtoneService.
     */
    private void setSound(int position, int type)
    {
        if ( isExternalStorageMounted() )
        {
            AudioItem item;
            if ( playlist != null )
            {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if ( item != null )
                {
                    if ( item.trackType.isLiveStream() )
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ( !hasTelephony() && type == RingtoneManager.TYPE_RINGTONE )
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the RingtoneManager type travel as
                        // extras; the folder lets the service find asset files stored in a
                        // subfolder.
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type)
    {
        String typeStr;
        switch ( type )
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeStr = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeStr = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeStr = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types are accepted, and setSound and the
                // permission flow pass nothing else.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return typeStr;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so read-only media also fails this check.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text. For title "Intro" with album "Live" and no artist or year, it gives
     * "Intro (Live)", then the URI if the track allows sharing. Without a title, only the URI is
     * used. A text is wrapped in the listening_to string; without title or URI it is "".
     */
    private String listeningTo(AudioItem track)
    {
        String what = "";
        if (track != null)
        {
            // Without a title the URI is the whole text and the sharable check is skipped.
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                what = title;

                // Wrap the artist/album/year up in parentheses
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // For example, artist "Band" and album "Live" give "Intro (Band, Live)"; the parts
                // are joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear)
                {
                    what += " (";
                    if (hasArtist)
                    {
                        what += artist;
                        if (hasAlbum)
                        {
                            what += ", " + album;
                        }
                        if (hasYear)
                        {
                            what += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        what += album;
                        if (hasYear)
                        {
                            what += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        what += year;
                    }
                    what += ")";
                }

                if (track.isSharable())
                {
                    if (what.length() > 0)
                    {
                        what += " ";
                    }
                    what += track.uri;
                }
            }
            else
            {
                String uri = track.uri;
                if (uri != null && uri.length() > 0)
                {
                    what = track.uri;
                }
            }
        }

        // An empty result stays "" so callers can substitute the app name.
        return what.length() > 0 ? getString(R.string.listening_to, what) : "";
    }

    @Override
    public void onClick(View v)
    {
        if ( v != null )
        {
            int id = v.getId();
            if ( id == R.id.play )
            {
                // Play restarts from the playlist's current track, or track 0 with no playlist,
                // and sends startPosition 0.
                if ( audioService != null )
                {
                    // Play hands the activity's playlist to the service on every tap, replacing
                    // whatever playlist the service was holding.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Start the player with the current track
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioIntent.putExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if ( id == R.id.pause )
            {
                if ( audioService != null )
                {
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
                                                    audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if ( id == R.id.stop )
            {
                if ( audioService != null )
                {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
                                                    audioService.getClass());
                    startService(audioIntent);
                }
            }
            else if ( id == R.id.prev )
            {
                // When the service holds this playlist, previous and next go to the service;
                // otherwise only the local cursor moves and the list is redrawn, with no playback.
                if ( isCurrentPlaylistPlaying() )
                {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else if ( playlist != null )
                {
                    // Previous track
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.next )
            {
                if ( isCurrentPlaylistPlaying() )
                {
                    Intent audioIntent = new Intent(audioService.getNextAction(),
                            null, this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                else if ( playlist != null )
                {
                    // Next track
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if ( id == R.id.indicator_shuffle )
            {
                // Toggles between the two orders and shows a toast naming the new state.
                if ( getShuffleMode() == Playlist.PlaybackOrder.SEQUENTIAL )
                {
                    setShuffleMode(Playlist.PlaybackOrder.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.PlaybackOrder.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if ( id == R.id.indicator_repeat )
            {
                Playlist.RepeatMode current = getRepeatMode();
                // Each tap moves to the next mode: OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and
                // ALL_TRACKS back to OFF.
                switch ( current )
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

    private void showRefreshItem()
    {
        if ( refreshItem != null )
        {
            // The refresh_progress layout replaces the icon with a progress view until
            // hideRefreshItem clears it.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            // Start the indicator once the menu item exists
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshItem()
    {
        if ( refreshItem != null )
        {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void refreshPlaybackUi()
    {
        // The seek bar is looked up again on each call because onStop drops the cached view;
        // without one in the layout nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar == null )
        {
            return;
        }

        // The service must hold this activity's playlist; otherwise every control is reset to the
        // idle state further down.
        if ( audioService != null && isCurrentPlaylistPlaying() )
        {
            seekBar.setEnabled(true);
            if ( audioService.hasTrack() )
            {
                seekBar.setMax(audioService.getDuration());
                // The title is rewritten only when the cached view was dropped, no title is set
                // yet, or the no_track placeholder is showing, so an error message set by the
                // receiver stays in place.
                if ( trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track)) )
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                // -1 from the service means no position is known, which shows as 0:00.
                if ( position != -1 )
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }

                int duration = audioService.getDuration();
                if ( duration != -1 )
                {
                    setTotalTimeText(TimeFormatter.format(duration));
                }
                else
                {
                    setTotalTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                {
                    // Starts the once-a-second update chain; positionUpdater keeps posting itself
                    // while playback continues.
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                {
                    // Only user drags seek, and only while the service still holds this playlist;
                    // the time text follows the drag either way.
                    if ( fromUser && audioService != null )
                    {
                        if ( isCurrentPlaylistPlaying() )
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar)
                {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar)
                {
                }
            });

            setPlayControlsVisible(audioService.isPlaying());
            return;
        }

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayControlsVisible(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        // Besides the text, setTrackTitle sets statusText to the placeholder, which other checks
        // compare against.
        setTrackTitle(getString(R.string.no_track));
        stopBlink();

        // The list is redrawn so rows drop any playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if ( adapter != null )
        {
            adapter.notifyDataSetChanged();
        }
    }

    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.action.LOAD", null,
                this, Audio585638_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585638_playlist.json");
        // The manager uses the age limit to decide about the saved file; it replies with
        // PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
        loadIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.action.SAVE", null,
                this, Audio585638_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.FILENAME", "Audio585638_playlist.json");
        // The save intent carries only the file name, so the playlist itself reaches the manager
        // through the static setter, which must be called before the service is started.
        Audio585638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayControlsVisible(boolean playing)
    {
        // Pause shows only when playback is running and the service holds this playlist; in every
        // other case play shows, and exactly one of the two is visible.
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if ( playButton == null )
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if ( playButton != null )
        {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if ( pauseButton == null )
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null )
        {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateShuffleIcon(Playlist.PlaybackOrder shuffleMode)
    {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( button != null )
        {
            switch ( shuffleMode )
            {
                // In shuffle mode only the tint changes to the main color; the sequential case
                // also resets the drawable and uses the accent.
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if ( view != null )
        {
            switch ( repeatMode )
            {
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the main color with
                    // SRC_IN is the tint that remains.
                    view.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(themeAccentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads both modes through the getters, so the icons match the saved preferences.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void showToast(String text)
    {
        if ( text != null && text.length() > 0 )
        {
            // Reuse a single toast so messages replace each other
            if ( statusToast == null )
            {
                // The toast is created empty and reused, and each new text replaces the one on
                // screen instead of queuing.
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( statusToast != null )
            {
                statusToast.setText(text);
                statusToast.show();
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if ( timeTotalView == null )
        {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if ( timeTotalView != null )
        {
            timeTotalView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if ( timeCurrentView == null )
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if ( timeCurrentView != null )
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even when no title view exists, so onSaveInstanceState and the
        // checks against no_track see the latest text.
        statusText = text;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if ( trackTitleView != null )
        {
            trackTitleView.setText(text);
        }
    }

    private void stopBlink()
    {
        // The time text may have been left invisible by the blink, so stopping also makes it
        // visible again.
        if ( blinkController != null && timeCurrentView != null )
        {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlink()
    {
        if ( blinkController != null )
        {
            blinkController.start();
        }
    }

    private boolean cacheFileExists(String fileName)
    {
        // False without a bound cache service or with a null or empty name; otherwise the cache's
        // full path is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private static String formatTime(int position)
    {
        return TimeFormatter.format(position);
    }

    private void resetSeekBar()
    {
        if ( seekBar == null )
        {
            // Looked up again when onStop has dropped the cached view.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if ( seekBar != null )
        {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * When the service's playlist is not equivalent to the activity's, the new playlist takes the
     * service's current track only if it has the same playlist id; a different id returns early
     * and the service keeps its own playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ( audioService != null && newPlaylist != null )
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if ( servicePlaylist != null )
            {
                // Runs before isEquivalentTo compares the two playlists.
                Playlist.ensureLoaded();
                if ( !servicePlaylist.isEquivalentTo(playlist) )
                {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist) )
                    {
                        return;
                    }

                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when the item at that index is the track
                    // actually playing; otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by URI. For example, a playing track
                    // found at position 4 makes 4 the new current index.
                    if ( index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()) )
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if ( current != null )
                        {
                            index = newPlaylist.indexOf(current);
                            if ( index == -1 )
                            {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if ( newPlaylist.isValidIndex(index) )
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's player state is copied so the saved playlist records whether it
                // was playing.
                newPlaylist.playerState = audioService.getState();
            }
            // The service always ends up holding the new playlist object. Resetting startPosition
            // makes the next play start at the beginning, not at a remembered offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts are dropped while the service holds another playlist, so a different
            // activity's playback does not change these controls.
            if ( !isCurrentPlaylistPlaying() )
            {
                return;
            }

            if ( "com.mivorio.dev794332.app1024400.broadcast.STATE_CHANGED".equals(action) )
            {
                String playerStateStr = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.STATE");
                intent.getIntExtra("com.mivorio.dev794332.app1024400.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(playerStateStr);
                switch (playerState)
                {
                    case Preparing:
                        if ( audioService != null )
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the time, before
                        // playback actually starts.
                        setPlayControlsVisible(true);
                        stopBlink();

                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        setPlayControlsVisible(false);
                        stopBlink();
                        // A stop clears the title to empty, unless the no_track placeholder is
                        // already showing.
                        if ( statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds the whole playback UI, which also restarts the
                        // once-a-second position updates.
                        refreshPlaybackUi();
                        setPlayControlsVisible(true);
                        stopBlink();
                        break;
                    // Pause starts the blink on the current time. Every other state stops it
                    // through stopBlink.
                    case Paused:
                        setPlayControlsVisible(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list shows the new state of the
                // current track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ( "com.mivorio.dev794332.app1024400.broadcast.POSITION_CHANGED".equals(action) )
            {
                // The position is applied only while a seek bar is cached; onStop clears it.
                if ( seekBar != null )
                {
                    int seekerPosition = intent.getIntExtra(
                            "com.mivorio.dev794332.app1024400.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekerPosition);
                    setCurrentTimeText(formatTime(seekerPosition));
                }
            }
            else if ( "com.mivorio.dev794332.app1024400.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) )
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev794332.app1024400.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if ( nowPlayingText != null && nowPlayingText.length() != 0 )
                {
                    // A stopped player clears the title
                    if ( audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)) )
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            }
            else if ( "com.mivorio.dev794332.app1024400.broadcast.TRACK_CHANGED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev794332.app1024400.broadcast.ERROR".equals(action) )
            {
                // A missing message leaves the title unchanged.
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev794332.app1024400.extra.ERROR_MESSAGE");
                if ( errorMessage != null )
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev794332.app1024400.SetRingtoneService.RINGTONE_SET".equals(action) )
            {
            }
            else if ( "com.mivorio.dev794332.app1024400.SetRingtoneService.ERROR".equals(action) )
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ( "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) )
            {
                // Computed before the field changes: true when the service has no playlist or
                // holds the one being replaced, so the new object can take its place in the
                // service.
                boolean playlistAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap; the getters prefer the saved preferences, so the loaded
                // file's own modes do not override the user's choices.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldShuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio585638_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;

                    // Keep the user's repeat and shuffle preferences
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    // The loaded playlist is written straight back, with the preference modes and
                    // the service's current track applied above.
                    savePlaylist();

                    if ( playlistAttached )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    // A paused service resumes the blinking time after the reload.
                    if ( audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlayerState.Paused )
                    {
                        startBlink();
                    }
                }
            }
            else if ( "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) )
            {
                // A missing or too-old file leads to a fresh expansion from the resource arrays.
                expandPlaylist();
            }
            else if ( "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) )
            {
                boolean playlistAttached = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.PlaybackOrder oldShuffleMode = getShuffleMode();

                // The same steps as PLAYLIST_LOADED apart from the save, because the expansion was
                // requested with SAVE_AFTER_EXPANDING.
                Playlist newPlaylist = Audio585638_PlaylistManager.getCurrentPlaylist();
                if ( newPlaylist != null )
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.playbackOrder = oldShuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshAdapter();

                    updateModeIcons();

                    if ( playlistAttached )
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The indicator is hidden even when the manager returned no playlist.
                hideRefreshItem();
            }
            else if ( "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) )
            {
            }
            else if ( "com.mivorio.dev794332.app1024400.Audio585638.PlaylistManager.broadcast.ERROR".equals(action) )
            {
                String status = intent.getStringExtra("com.mivorio.dev794332.app1024400.PlaylistManager.extra.STATUS");

                if ( status != null )
                {
                    // valueOf throws if the status is not a PlaylistStatus name; only an expansion
                    // error changes the UI, by hiding the progress indicator.
                    PlaylistStatus error = PlaylistStatus.valueOf(status);
                    switch ( error )
                    {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache records of every playlist track in line with the files on disk and with the
     * service's current track on a background thread, then redraws the list on the main thread
     * when anything changed. The activity field has to be set before execute, since doInBackground
     * reads the playlist and both services through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Audio585638 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if ( currentPlaylist != null && activity.audioCacheService != null )
            {
                boolean useCachedFiles = CachePreferences.isCacheEnabled();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                // With the service present, the cache's playing states are reconciled as well;
                // without it only the keep and downloaded records are.
                if ( activity.audioService != null )
                {
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(
                            activity.audioService.getPlaylist());
                    // When another playlist is playing, AudioItem.empty() stands in for the
                    // current item, so no row here counts as playing.
                    AudioItem currentItem = currentlyPlaying ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) in onStop ends the loop
                    // between tracks.
                    for ( int i = 0; i < playlistSize && !isCancelled(); i++ )
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if ( track == null )
                        {
                            continue;
                        }
                        String tag = track.uri;

                        boolean playing = track.isSameTrack(currentItem);

                        if ( activity.audioCacheService.isFileReady(tag) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                            if ( cacheItem.keep )
                            {
                                // Unmark the item if its file is gone
                                if ( !(useCachedFiles && activity.cacheFileExists(cacheItem.fileName)) )
                                {
                                    activity.audioCacheService.setKeepFlag(tag, false);
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED )
                            {
                                // A finished download is marked as kept when caching is on and its
                                // file exists; otherwise its record goes back to NONE.
                                if ( useCachedFiles && activity.cacheFileExists(cacheItem.fileName) )
                                {
                                    activity.audioCacheService.setKeepFlag(tag, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(tag,
                                            CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are started only when auto-download is on and the track
                            // is downloadable and not a live stream.
                            if ( downloadQueued && state == CacheItem.CacheState.QUEUED )
                            {
                                if (track.isDownloadable() && !track.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(track.uri);
                                }
                            }
                            else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!currentlyPlaying || !playing) )
                            {
                                activity.audioCacheService.setStatus(tag,
                                                CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's record follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while paused; any other state skips the row
                        // without setting changed.
                        if ( currentlyPlaying && playing )
                        {
                            if ( activity.audioService.isPlaying() )
                            {
                                if ( activity.audioService.isStreaming() )
                                {
                                    activity.audioCacheService.setStatus(tag,
                                                    CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(tag,
                                                    CacheItem.CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if ( !activity.audioService.isPaused() )
                                {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(tag,
                                                CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    int playlistSize = activity.playlist.size();
                    for ( int i = 0; i < playlistSize && !isCancelled(); i++ )
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if ( track == null )
                        {
                            continue;
                        }
                        String tag = track.uri;

                        if ( activity.audioCacheService.isFileReady(tag) )
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(tag);
                            // A kept item whose file is still usable is skipped; otherwise it
                            // loses the mark and counts as a change.
                            if ( cacheItem.keep )
                            {
                                if ( useCachedFiles && activity.cacheFileExists(cacheItem.fileName) )
                                {
                                    continue;
                                }
                                activity.audioCacheService.setKeepFlag(tag, false);
                            }
                            else
                            {
                                // Only DOWNLOADED records are looked at among unkept items; they
                                // become kept or go back to NONE, as in the branch above.
                                if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED )
                                {
                                    continue;
                                }
                                if ( useCachedFiles && activity.cacheFileExists(cacheItem.fileName) )
                                {
                                    activity.audioCacheService.setKeepFlag(tag, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(tag,
                                            CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if ( activity.playlist != null )
            {
                AudioCacheService ourAudioCache = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed)
        {
            // Runs on the main thread; a cancelled task or one with no changes leaves the list
            // alone.
            if ( !isCancelled() && changed && activity.recyclerView != null )
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
     * between onStop and the next onStart.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound is true between onServiceConnected and either onStop or a disconnect; together
     * with serviceBinding it keeps bindService from being called twice.
     */
    private boolean serviceBound;
    /**
     * Set and cleared by audioCacheServiceConnection.
     */
    private boolean cacheBound;

    /**
     * onStop cancels any task held here.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ConnectionHandle cacheItemPending;

    /**
     * Ids for the managed dialogs built by onCreateDialog and filled by onPrepareDialog.
     */
    static final int DialogTrackInfo = 2;
    static final int DialogTrackInfoProgress = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int GroupRingtone = 1;
    /**
     * The ringtone, notification and alarm group ids also serve as permission request codes, which
     * is why onRequestPermissionsResult switches on them.
     */
    private static final int GroupNotification = 2;
    private static final int GroupAlarm = 3;
    private static final int GroupShare = 4;
    private static final int GroupTrackInfo = 6;
    private static final int GroupDownloadAndPlay = 11;
    private static final int GroupDownload = 12;
    private static final int GroupCancelDownload = 13;
    private static final int GroupPlay = 14;
    private static final int GroupPlayHere = 15;
    private static final int GroupPause = 16;
    private static final int GroupStop = 17;
    private static final int GroupRestart = 18;
    private static final int GroupDeleteDownload = 19;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Parcelable and saved as "GettingTrackInfo"; non-null while a track-info load is pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    MetadataLoadTask metadataTask;
    private View trackInfoView;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * The track info strings are filled by setTrackInfo, shown by onPrepareDialog and carried
     * through the instance-state bundle.
     */
    String trackInfoTitle;
    String trackInfoYear;
    String trackInfoShoutcast;
    int trackInfoScrollY;
    /**
     * volatile, so a write from any thread is seen by the next read; it is compared with the track
     * URI in isNewTrackHtml.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private Playlist playlist;
    int appLabelRes = -1;
    /**
     * -1 means no pending auto-play; a value of 0 or more is a track index to play once the
     * playlist and the service are both available.
     */
    private int autoPlayTrack = -1;
    /**
     * Once true, the first track is played when the service connects or the adapter refreshes with
     * a service present.
     */
    private boolean playlistLoadPending;
    /**
     * -1 means no sound request is pending; otherwise it holds the group id, and
     * pendingTrackPosition holds the row, until a permission or settings result arrives.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The text last put in the title view, compared with the no_track string in several places and
     * saved across recreation.
     */
    private String statusText;
    /**
     * Flipped by the blink runnable on each tick.
     */
    private boolean blinkVisible = false;

    /**
     * Starting color until applyControlColors sets the real one in onCreate.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private int toolbarColor;
    private boolean serviceBinding = false;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Read by onCreateOptionsMenu to pin or remove the share item.
     */
    private boolean shareOptionVisible = true;

    /**
     * Created during construction, so it posts to the main thread's looper; onTrackInfoLoaded and
     * onPrepareDialog use it to run UI work.
     */
    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder holds a reference to the service; get() may give null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed as soon as the service is known, before the playlists are
            // reconciled.
            refreshPlaybackUi();

            if ( audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlayerState.Paused )
            {
                startBlink();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // Only a non-empty service playlist can be adopted; an empty one, or none, is
                // replaced by the activity's.
                if ( audioPlaylist != null && audioPlaylist.size() != 0 )
                {
                    // Use the service's copy of the same playlist
                    if (playlist.isSamePlaylist(audioPlaylist))
                    {
                        // The activity switches to the service's object, so both share one
                        // instance and its current index and order.
                        playlist = audioPlaylist;

                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }

                // A pending auto-play is done here, because in onCreate the service did not exist
                // yet.
                if ( autoPlayTrack >= 0 )
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playlistLoadPending = false;
                }
                else if ( playlistLoadPending )
                {
                    playTrack(0);
                    playlistLoadPending = false;
                }
            }

            // The icons are refreshed after the playlist may have been swapped, since
            // getRepeatMode and getShuffleMode can fall back to the playlist.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();

            cacheBound = true;

            // The cache service is pointed at the shared "audio_cache.dat" file and told to merge
            // "Audio585638_cache.dat" into it, by the method's name deleting the source.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio585638_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // A disconnect also drops the pending cache handle.
            cacheItemPending = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController blinkController = new BlinkController(
        new Runnable()
        {
            @Override
            public void run()
            {
                // blinkVisible starts false, so the first tick hides the time, the next shows it,
                // and so on.
                if ( timeCurrentView != null )
                {
                    if ( blinkVisible )
                    {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    /**
     * Moves the seek bar and time text to the service's position, then posts itself 1000 ms later
     * while the service is still playing; a pause ends the chain, and refreshPlaybackUi starts it
     * again.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if ( audioService != null && seekBar != null )
            {
                int position = audioService.getCurrentPosition();
                if ( position != -1 )
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    // Called by the track info callbacks and tasks.

    static void applyLoadResult(Audio585638 a, AudioItem item, StreamInfo info)
    {
        // Gives outside callers the same path as the activity's own callbacks, including the
        // posted UI update.
        a.onTrackInfoLoaded(item, info);
    }

    /**
     * Clears the pending item and task without touching any dialog.
     */
    static void clearLoadingState(Audio585638 a)
    {
        a.metadataTask = null;
        a.pendingTrackItem = null;
    }

    static void bindTrackInfo(Audio585638 a)
    {
        // onPrepareDialog(2) fills the dialog's views; a new dialog opens at the top.
        a.trackInfoScrollY = 0;
    }

    /**
     * Has an empty body.
     */
    static void prepareTrackInfoUi(Audio585638 a)
    {
    }
}
