/*
 * Plays a playlist's tracks, one MediaPlayer at a time. onStartCommand turns the PLAY, PAUSE,
 * STOP, PREV and NEXT actions into play, resume, stop or a move through the playlist. playCurrent
 * builds a fresh player and prepares it asynchronously; onPrepared starts it, onCompletion
 * advances, and onError goes through failed. Each change of state goes through setState, which
 * copies it onto the playlist and broadcasts it. A PLAY for a playlist that isn't loaded yet is
 * parked in waitingPlaylistId, pendingTrackIndex and autoplay until the static deliver hands the
 * playlist over on the main thread.
 */
package com.torlelor.ThunderandLighting;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's folder,
 * remote ones from their url. Clients bind through LocalServiceBinder and drive it with the
 * PLAY, PAUSE, STOP, PREV and NEXT actions; it reports by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing runs from prepareAsync until onPrepared. The player is queried for position,
     * duration or seeking only in Playing or Paused.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.torlelor.ThunderandLighting.audio.action.";
    private static final String EXTRA_PREFIX = "com.torlelor.ThunderandLighting.extra.";
    private static final String BROADCAST_PREFIX = "com.torlelor.ThunderandLighting.broadcast.";

    /**
     * The running service, for the playlist manager's static calls. Set in onCreate, cleared in
     * onDestroy.
     */
    private static AudioService instance;

    // The track to play once the playlist with waitingPlaylistId arrives, when autoplay is set.
    public int pendingTrackIndex;
    /**
     * Set by a PLAY for another playlist and cleared once deliver plays it, or when the load
     * intent was canceled. While it is set, an arriving playlist with the waited-for id starts
     * playing.
     */
    private boolean autoplay;
    private String waitingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Null whenever releasePlayer has run, so each playCurrent starts from a new MediaPlayer.
     */
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;
    /**
     * deliver is called on the playlist manager's thread and posts through this handler, so the
     * playlist and the player are changed only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static only when it still points at this service, so a newer service's
        // reference survives.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // Taken when PLAY names a playlist other than the loaded one, or when none is loaded.
            // A PLAY without a playlist id always plays from the current playlist.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
                // Another playlist's track: have it loaded, and play the track when it arrives.
                waitingPlaylistId = playlistId;
                pendingTrackIndex = index;
                autoplay = true;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                if (loadIntent != null) {
                    try {
                        // When no load intent comes along, autoplay stays set and waits for the
                        // playlist to arrive by another route. A canceled intent clears it, so a
                        // later arrival won't start playback.
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoplay = false;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // PAUSE toggles between Playing and Paused. It is ignored while Preparing or Stopped.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Paused) {
                resume();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // moveToPrevious and advance report whether there is a track to move to. When there is
            // none, the current playback goes on untouched.
            if (playlist != null && playlist.moveToPrevious()) {
                playCurrent();
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceType.MANUAL)) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index. An index that isn't in the playlist plays the current track, or
     * the first one; when that track is paused it goes on from where it was.
     */
    private void play(int index) {
        // With no playlist, or an empty one, the request is dropped and the state stays as it was.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // Example: with index -1 and a valid current index of 2, track 2 plays. If the current
            // index isn't valid either, track 0 plays.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // A paused track goes on only if it is the same index and an equal item. Otherwise the
        // track starts again from its beginning.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
            resume();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // The old player is released first, so at most one MediaPlayer exists.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            setState(PlaybackState.Stopped);
            return;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String path = currentItem.url;
                // Example: folder "sounds" and url "rain.mp3" open the asset "sounds/rain.mp3".
                // With an empty folder, the url alone is opened.
                if (playlist.folder != null && playlist.folder.length() > 0) {
                    path = playlist.folder + "/" + path;
                }
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed here because MediaPlayer keeps its own
                    // reference once setDataSource returns.
                    fd.close();
                }
            } else {
                // A remote track that the screens' cache holds plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
                // The cached file is used only when the cache map registered as "audio_cache.dat"
                // exists and marks this url as cached. Otherwise the track streams from its url.
                player.setDataSource(cache != null && cache.isFileCached(currentItem.url)
                        ? cache.getFilePath(currentItem.url) : currentItem.url);
            }
            // prepareAsync returns at once, so the state reads Preparing and the new track is
            // announced before playback begins in onPrepared.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
            broadcastNowPlaying(currentItem.title);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            failed(e.getMessage());
        }
    }

    private void resume() {
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * The message names the current track's title, or an empty title when there is no track,
     * together with the given detail.
     */
    private void failed(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
                getString(R.string.unable_to_play, currentItem != null ? currentItem.title : "", message));
        broadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    // At the end of a track the next one plays by the repeat and shuffle modes.
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion and advance the playlist.
        failed("(" + what + ", " + extra + ")");
        return true;
    }

    /**
     * The state is written onto the current playlist as well, so the playlist carries the last
     * playback state.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", newState.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    PlaybackState getState() { return state; }

    boolean isPreparing() { return state == PlaybackState.Preparing; }

    boolean isPaused() { return state == PlaybackState.Paused; }

    boolean isPlaying() { return state == PlaybackState.Playing; }

    boolean isStreaming() { return currentItem != null && currentItem.isRemote(); }

    boolean hasTrack() { return currentItem != null && state != PlaybackState.Stopped; }

    String getTitle() {
        return currentItem != null && currentItem.title != null ? currentItem.title : getString(R.string.no_track);
    }

    // The position in ms, -1 when no track is playing or paused.
    int getPosition() {
        // The player is asked only in Playing or Paused, the states in which it exists.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    // The duration in ms, -1 when unknown.
    int getDuration() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    AudioItem getCurrentItem() { return currentItem; }

    Playlist getPlaylist() { return playlist; }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; }

    void setAutoplay(boolean autoplay) { this.autoplay = autoplay; }

    void seekTo(int position) {
        // Seeking is ignored while Preparing or Stopped. Otherwise POSITION_CHANGED reports the
        // requested position.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    /**
     * The modes live on the playlist, so without one a set is dropped, and the getters return OFF
     * and SEQUENTIAL.
     */
    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    String getPlayAction() { return ACTION_PREFIX + "PLAY"; }

    String getPauseAction() { return ACTION_PREFIX + "PAUSE"; }

    String getStopAction() { return ACTION_PREFIX + "STOP"; }

    String getPrevAction() { return ACTION_PREFIX + "PREV"; }

    String getNextAction() { return ACTION_PREFIX + "NEXT"; }

    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Called on the playlist manager's thread: a playlist that the running player waits for
     * becomes its playlist, and the pending track plays.
     */
    private static void deliver(final Playlist arrived) {
        // The static is read once into a local, so the check and the posted task both use the same
        // service even if onDestroy clears the static meanwhile.
        final AudioService service = instance;
        if (service == null || arrived == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Both onPlaylistLoaded and onPlaylistExpanded land here. Because autoplay and the
                // waited-for id are cleared before playing, a second arrival of the same playlist
                // does not start its track again.
                if (service.autoplay && arrived.size() > 0
                        && EqualsUtil.areEqual(service.waitingPlaylistId, arrived.playlistId)) {
                    service.autoplay = false;
                    service.waitingPlaylistId = null;
                    service.playlist = arrived;
                    // play falls back to the current or first track when the pending index isn't
                    // in the arrived playlist.
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }
}
