/*
 * Drives a single MediaPlayer for the current Playlist. Start commands arrive through
 * onStartCommand; screens bind and call the package-level getters and setters, and every state
 * change is mirrored into the playlist and sent as a local broadcast. A PLAY for a playlist not
 * yet held is parked in the pending fields while its load PendingIntent runs. The static hooks
 * called by manager threads then finish that request on the main looper. Each play() releases the
 * old player and prepares a new one asynchronously, and onPrepared and onCompletion continue from
 * there.
 */
package com.mivorio.dev794332.app1024400;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets through their file descriptors
 * and http addresses. The screens bind to it and send it the action intents; it tells them what
 * happens through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev794332.app1024400.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * Carries a PendingIntent that the service sends to get the requested playlist loaded.
     */
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The running service, read on the main thread by the static hooks and BackgroundNotifier. */
    static AudioService instance;

    /** Start position (ms) of the next track that is prepared. */
    public int startPosition;

    /**
     * Read once and reset to true by each play(). Setting it to false first makes play() prepare
     * the track again instead of resuming a paused one.
     */
    private boolean autoResume = true;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True from onPrepared until releasePlayer(). It guards the player calls in seekTo,
     * getDuration and getCurrentPosition.
     */
    private boolean prepared;
    private PlayerState state = PlayerState.Stopped;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private LocalBroadcastManager broadcaster;

    // A PLAY for a playlist this service doesn't hold waits here until the manager loads it.
    private String pendingPlaylistId;
    private int pendingIndex;
    private PendingIntent pendingLoadIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so it only clears a waiting request.
        final String action = intent != null ? intent.getAction() : null;
        // a newer command replaces a PLAY that waits for its playlist
        pendingPlaylistId = null;
        pendingLoadIntent = null;
        if (ACTION_PLAY.equals(action)) {
            // Without the extra it plays the current index, or 0 when there is no playlist.
            final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A request is parked only when both the id and the load intent are present and the
            // held playlist matches neither. Otherwise it plays on the current playlist.
            if (playlistId != null && loadIntent != null && !holds(playlist, playlistId)) {
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingLoadIntent = loadIntent;
                send(loadIntent);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // Ignored without a playlist. Disabling auto-resume makes a paused current track start
            // over.
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            autoResume = false;
            play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            autoResume = false;
            play(playlist.getCurrentIndex());
        }
        // The service is not recreated after being killed unless new commands arrive.
        return START_NOT_STICKY;
    }

    private static boolean holds(Playlist playlist, String playlistId) {
        // A playlist matches by its playlistId or by its ownerClassName.
        return playlist != null && (playlistId.equals(playlist.playlistId) || playlistId.equals(playlist.ownerClassName));
    }

    private static void send(PendingIntent intent) {
        try {
            intent.send();
        } catch (PendingIntent.CanceledException e) {
            // The waiting request stays parked, though this load will not run.
            e.printStackTrace();
        }
    }

    /** Called by a manager's worker thread after a fresh load; plays a PLAY request that waited for it. */
    static void onPlaylistLoaded(final Playlist playlist) {
        // Posting to the main looper keeps the pending fields on the thread that onStartCommand
        // uses.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // A load that no longer matches, or arrives after a newer command cleared the
                // request, is ignored.
                if (service != null && service.pendingPlaylistId != null && holds(playlist, service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.pendingLoadIntent = null;
                    service.setPlaylist(playlist);
                    service.autoResume = false;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a manager's worker thread with the expanded playlist. When a PLAY request waits for
     * that playlist, its load is sent once more: the manager runs it after the expansion and its
     * save.
     */
    static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                // pendingLoadIntent is only non-null together with pendingPlaylistId, so holds()
                // gets a non-null id. Clearing the intent sends it at most once, while the id
                // stays for onPlaylistLoaded.
                if (service != null && service.pendingLoadIntent != null && holds(playlist, service.pendingPlaylistId)) {
                    final PendingIntent loadIntent = service.pendingLoadIntent;
                    service.pendingLoadIntent = null;
                    send(loadIntent);
                }
            }
        });
    }

    /** Plays item index of the playlist; a paused current track resumes unless auto-resume is off. */
    private void play(int index) {
        // Taken before the early returns, so even a call that does nothing re-enables auto-resume.
        final boolean resume = autoResume;
        autoResume = true;
        if (playlist == null) return;
        // Pausing on the same index resumes the existing player without preparing it again.
        if (resume && state == PlayerState.Paused && playlist.isCurrentIndex(index)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        final AudioItem item = playlist.getItem(index);
        if (item == null) return;
        playlist.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        // Falls back to the uri when the track has no title.
        nowPlayingText = item.title != null ? item.title : item.uri;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3".
                final String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
                // MediaPlayer allows the descriptor to be closed once setDataSource returns, so
                // the try block closes it here.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // fail() stops playback and broadcasts an error naming the track.
            fail();
            return;
        }
        setState(PlayerState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
        // Playback continues in onPrepared once preparation completes.
        player.prepareAsync();
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void fail() {
        releasePlayer();
        setState(PlayerState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                getString(R.string.audio_error, nowPlayingText)));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player that has since been replaced are ignored.
        if (mp != player) return;
        prepared = true;
        // The start position is used by one preparation only and cleared even when it is 0.
        if (startPosition > 0) mp.seekTo(startPosition);
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    /** At the end of a track: ONE_TRACK repeats it, ALL_TRACKS wraps, OFF stops after the last. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) return;
        if (playlist == null) {
            stop();
            return;
        }
        final int before = playlist.getCurrentIndex();
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        // An unchanged index with repeat OFF means there was no next track, so playback stops. Any
        // other outcome plays the new current index from the start.
        if (playlist.getCurrentIndex() == before && playlist.repeatMode == Playlist.RepeatMode.OFF) {
            stop();
        } else {
            autoResume = false;
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // Keeps the playlist's copy of the state in step with the service.
        if (playlist != null) playlist.playerState = newState;
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        // Changes no playback. It takes the repeat mode from the playlist and pushes the current
        // state into it.
        this.playlist = playlist;
        if (playlist != null) {
            repeatMode = playlist.repeatMode;
            playlist.playerState = state;
        }
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isStreaming() {
        return state != PlayerState.Stopped && currentItem != null && currentItem.trackType.isLiveStream();
    }

    /** A track is prepared (playing or paused). */
    boolean hasTrack() {
        return prepared;
    }

    String getNowPlayingText() {
        return nowPlayingText;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    PlayerState getState() {
        return state;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        if (playlist != null) playlist.repeatMode = repeatMode;
    }

    Playlist.RepeatMode getRepeatMode() {
        return repeatMode;
    }

    Playlist.PlaybackOrder getPlaybackOrder() {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    void seekTo(int millis) {
        // Ignored before preparation; receivers are told the new position.
        if (!prepared) return;
        player.seekTo(millis);
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
    }

    /** -1 when unknown. */
    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /** -1 when there is no track. */
    int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }
}
