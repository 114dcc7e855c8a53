/*
 * Runs playback as a started and bound service: start commands play, pause, stop or step through
 * the current playlist, while bound clients use the getters and seekTo. A PLAY for a playlist the
 * service does not hold is parked until the playlist manager hands that playlist over through the
 * static onPlaylistLoaded or onPlaylistExpanded, which reach the running instance. Each track gets
 * a fresh MediaPlayer fed from assets, a cached file or its url, and prepared asynchronously.
 * Positions are saved on pause and stop and restored when the track next prepares.
 */
package com.lannedor.newalbum;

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

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer: asset tracks from assets/<folder>/, tracks the cache holds
 * from their cache file, others from their url. It reports through local broadcasts, advances at
 * a track's end by the playlist's repeat and shuffle modes, and keeps each track's position in
 * its cache entry so playback resumes there.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Preparing, Paused, Stopped }

    private static final String PREFIX = "com.lannedor.newalbum.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREV = PREFIX + "audio.action.PREV";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    /** The cache file whose entries hold the tracks' files and positions. */
    static final String CACHE_FILE_NAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static hand-overs. */
    private static volatile AudioService instance;

    /** The track to start when a waiting PLAY's playlist arrives. */
    public int pendingIndex;
    /**
     * Set while a PLAY waits for its playlist; deliver acts only while it is set and clears it, so
     * a second arrival of the same playlist does not restart the track.
     */
    private boolean pendingStart;
    private String pendingPlaylistId;
    private String pendingTitle;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * Playing and Paused are set only once a player has been prepared; getDuration, getPosition,
     * seekTo and savePosition rely on this.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True when the track is read from its url rather than from an asset or a cached file.
     */
    private boolean streaming;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        stop();
        // Another instance may already have taken the static field, so an instance clears it only
        // if it still holds itself.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing; PREV and NEXT also need a playlist.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action) && playlist != null) {
            // The playlist picks the new index; play then loads whatever currentIndex answers, and
            // stops if that index is invalid.
            playlist.previous();
            play(playlist.currentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.currentIndex());
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold waits for it: the index is kept, the
     * request's load intent is sent, and onPlaylistLoaded or onPlaylistExpanded starts the track.
     * A PLAY of the track that is paused resumes it.
     */
    private void onPlay(Intent intent) {
        // With no index extra, the current track is replayed, or the first one when no playlist is
        // held.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.currentIndex() : 0);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A null id means the held playlist; a different id parks the request.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingIndex = index;
            pendingStart = true;
            pendingPlaylistId = playlistId;
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    // A cancelled load intent leaves the request parked until a matching playlist
                    // arrives some other way.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException ignored) {
                }
            }
            return;
        }
        // When the same track is already loaded, only Paused resumes, while Playing or Preparing
        // is left running rather than restarted; the index is still updated because identical
        // tracks at different positions compare equal.
        if (playlist != null && state != PlaybackState.Stopped && AudioItem.areSame(currentItem, playlist.itemAt(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        play(index);
    }

    private void play(int index) {
        // The old player is released before anything else, so a stop here leaves no player behind
        // and two tracks never play at once.
        releasePlayer();
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.itemAt(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
            streaming = false;
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                // Asset names are relative to the playlist's folder, or to the root of assets when
                // there is no folder; e.g. folder "mix" and url "a.mp3" open "mix/a.mp3".
                AssetFileDescriptor file = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + currentItem.url : currentItem.url);
                player.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                // The player no longer needs the descriptor once setDataSource has returned, so it
                // is closed here.
                file.close();
            } else if (cache != null && cache.isCached(currentItem.url) && new File(cache.getFilePath(currentItem.url)).exists()) {
                player.setDataSource(cache.getFilePath(currentItem.url));
            } else {
                streaming = true;
                player.setDataSource(currentItem.url);
            }
            // The broadcasts go out before prepareAsync, so listeners learn of the new track at
            // once, and getTitle already answers its title because the state has left Stopped.
            setState(PlaybackState.Preparing);
            broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED").putExtra(EXTRA_TRACK_INDEX, index));
            broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getTitle()));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A callback from a player that has already been replaced is ignored.
        if (mediaPlayer != player) {
            return;
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // Live streams always start at 0, and a saved position at or past the duration is ignored;
        // e.g. 200000 ms on a 180000 ms track starts from the beginning.
        int position = cache != null && !currentItem.streamType.isLiveStream() ? cache.getItem(currentItem.url).progress : 0;
        if (position > 0 && position < mediaPlayer.getDuration()) {
            mediaPlayer.seekTo(position);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        // A finished track's position is reset so its next play starts from the beginning; hasItem
        // keeps this from creating entries.
        if (cache != null && currentItem != null && cache.hasItem(currentItem.url)) {
            cache.setProgress(currentItem.url, 0);
        }
        // advance answers whether the playlist's modes give a next track; when there is none, the
        // player goes and playback ends Stopped.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.currentIndex());
        } else {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void fail() {
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The message names the failed track; an error before any track has loaded names an empty
        // title.
        broadcast(new Intent(PREFIX + "broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.error_playing_track, title)));
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            savePosition();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // The position must be read before the player is released and while the state is still
        // Playing or Paused.
        savePosition();
        releasePlayer();
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    /** Keeps the position of a file track in its cache entry, so a later play resumes there. */
    private void savePosition() {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
        if (cache != null && currentItem != null && !currentItem.streamType.isLiveStream()
                && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            // This creates an entry for a track the cache did not hold, so streamed tracks also
            // resume where they stopped.
            cache.setProgress(currentItem.url, player.getCurrentPosition());
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist gets the same state, so it stays in step with the service.
            playlist.playbackState = newState;
        }
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", newState.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
    }

    private void broadcast(Intent intent) {
        // Receivers must match CATEGORY_DEFAULT as well as the action.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    /** Starts a waiting PLAY, on the main thread, when the playlist it names arrives. */
    private static void deliver(final Playlist arrived) {
        // Posting to the main looper lets the playlist manager call from any thread, while the
        // service's state is changed only on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A playlist with another id, or one arriving when no PLAY waits, is dropped
                // without replacing the held playlist.
                if (service != null && service.pendingStart && arrived != null && arrived.id != null
                        && arrived.id.equals(service.pendingPlaylistId)) {
                    service.pendingStart = false;
                    service.playlist = arrived;
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    void setPendingStart(boolean pendingStart) {
        this.pendingStart = pendingStart;
    }

    String getTitle() {
        if (currentItem != null && state != PlaybackState.Stopped) {
            return currentItem.title;
        }
        // While a PLAY waits, the title it carried is shown; otherwise the title is empty.
        return pendingStart && pendingTitle != null ? pendingTitle : "";
    }

    PlaybackState getState() {
        return state;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    boolean hasTrack() {
        return player != null && currentItem != null;
    }

    /** The track's length in milliseconds, or -1 while it is unknown. */
    int getDuration() {
        // The player is read only in Playing or Paused, so no call reaches a player that is absent
        // or still preparing.
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getDuration() : -1;
    }

    /** The position in milliseconds, or -1 while it is unknown. */
    int getPosition() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused ? player.getCurrentPosition() : -1;
    }

    boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    boolean isStreaming() {
        return streaming;
    }

    void seekTo(int position) {
        // Seeks outside Playing and Paused are dropped without a broadcast.
        if (state == PlaybackState.Playing || state == PlaybackState.Paused) {
            player.seekTo(position);
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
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

    String getPrevAction() {
        return ACTION_PREV;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    Playlist.RepeatMode getRepeatMode() {
        // With no playlist, the defaults are answered and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }
}
