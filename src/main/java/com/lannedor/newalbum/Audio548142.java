package com.lannedor.newalbum;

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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

import com.lannedor.newalbum.AudioService.PlaybackState;
import com.lannedor.newalbum.CacheItem.CacheStatus;
import com.lannedor.newalbum.Playlist.PlaylistMode;
import com.lannedor.newalbum.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio548142 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter.TrackSelectListener {
    /**
     * Lowercases the literal "Audio" and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The playlist shown in the list. It is replaced by playlists the manager loads or expands,
     * and by the service's own instance when onServiceConnected finds they match.
     */
    private Playlist playlist;
    /**
     * Receives AudioService's local broadcasts, registered in onStart with a filter for five
     * actions and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action decides which of the four branches below runs; TRACK_CHANGED passes the
            // filter but reaches no branch that acts on it.
            String action = intent.getAction();
            // While the service is unbound or playing another playlist every broadcast is dropped,
            // so this screen's controls only follow playback of its own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lannedor.newalbum.broadcast.STATE_CHANGED".equals(action)) {
                // stateName must be the name of a PlaybackState constant; Enum.valueOf throws on
                // null or on any other name.
                String stateName = intent.getStringExtra("com.lannedor.newalbum.extra.STATE");
                intent.getIntExtra("com.lannedor.newalbum.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Playing: the full UI refresh also schedules progressUpdater;
                    // stopProgressUpdates then stops any blinking left from a pause and shows the
                    // time label again.
                    case Playing: {
                        Audio548142.this.updatePlayerUi();
                        Audio548142.this.updatePlayPauseButtons(true);
                        Audio548142.this.stopProgressUpdates();
                    break; }
                    // Preparing: the title comes from the service, the seek bar and time go back
                    // to zero, and the pause button shows while the track loads.
                    case Preparing: {
                        if (Audio548142.this.audioService != null) {
                            Audio548142.this.setTrackTitle(Audio548142.this.audioService.getTitle());
                        }
                        Audio548142.this.updatePlayPauseButtons(true);
                        Audio548142.this.stopProgressUpdates();
                        if (Audio548142.this.seekBar != null) {
                            Audio548142.this.seekBar.setProgress(0);
                        }
                        Audio548142.this.setCurrentTime("0:00");
                    break; }
                    // Paused: starts blinking the time label. The running flag keeps a second post
                    // from being queued while one is already pending.
                    case Paused: {
                        Audio548142.this.updatePlayPauseButtons(false);
                        if (Audio548142.this.blinkTimer != null) {
                            Blinker blinker = Audio548142.this.blinkTimer;
                            if (!blinker.running) {
                                blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                                blinker.running = true;
                            }
                        }
                    break; }
                    case Stopped: {
                        // The seek bar field is nulled in onStop, so a Stopped broadcast that
                        // arrives before updatePlayerUi ran looks the view up itself.
                        if (Audio548142.this.seekBar == null) {
                            Audio548142.this.seekBar = (SeekBar) Audio548142.this.findViewById(R.id.seekbar);
                        }
                        if (Audio548142.this.seekBar != null) {
                            Audio548142.this.seekBar.setProgress(0);
                        }
                        Audio548142.this.setCurrentTime("0:00");
                        Audio548142.this.updatePlayPauseButtons(false);
                        Audio548142.this.stopProgressUpdates();
                        // The title is blanked only when it holds real text; the no_track
                        // placeholder stays on screen after a stop.
                        if (Audio548142.this.statusText != null
                                && !Audio548142.this.statusText.equals(Audio548142.this.getString(R.string.no_track))) {
                            Audio548142.this.setTrackTitle("");
                        }
                    break; }
                    default:
                        break;
                } //switch
                // After any state change the adapter rebinds every row, so rows reflect the
                // service's new state.
                RecyclerView.Adapter adapter = Audio548142.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lannedor.newalbum.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio548142.this.seekBar != null) {
                    // A missing extra gives 0, which puts the bar at the start and shows "0:00".
                    int position = intent.getIntExtra("com.lannedor.newalbum.extra.SEEK_POSITION", 0);
                    Audio548142.this.seekBar.setProgress(position);
                    Audio548142.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lannedor.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.lannedor.newalbum.extra.NOW_PLAYING_TEXT");
                // Empty or missing text turns into the no_track placeholder. Real text is replaced
                // by an empty title when the service is stopped and the title already shows real
                // text, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio548142.this.getString(R.string.no_track);
                } else if (Audio548142.this.audioService != null
                        && Audio548142.this.audioService.getState() == PlaybackState.Stopped
                        && Audio548142.this.statusText != null
                        && !Audio548142.this.statusText.equals(Audio548142.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio548142.this.setTrackTitle(nowPlayingText);
            } else if (!"com.lannedor.newalbum.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lannedor.newalbum.broadcast.ERROR".equals(action)) {
                // The error text replaces the track title; a missing message leaves the title as
                // it was.
                String errorMessage = intent.getStringExtra("com.lannedor.newalbum.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio548142.this.setTrackTitle(errorMessage);
                }
            }
        } // onReceive
    } // class AudioServiceReceiver

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lannedor.newalbum.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lannedor.newalbum.SetRingtoneService.ERROR".equals(action);
            }
        }
    } //class SetRingtoneReceiver


    /**
     * Handles Audio548142_PlaylistManager's broadcasts. The playlist itself is not in the intent;
     * it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // PLAYLIST_LOADED: a stored playlist was read within the maximum age passed to
            // loadPlaylist.
            if ("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced: true when the service is bound and
                // either holds no playlist or holds one matching the playlist shown until now.
                // Only then is the new playlist handed to the service below.
                boolean matches = Audio548142.this.audioService != null
                        && (Audio548142.this.audioService.getPlaylist() == null
                        || Audio548142.this.audioService.getPlaylist().matches(Audio548142.this.playlist));
                // The stored shuffle and repeat preferences override whatever modes the loaded
                // playlist carried.
                RepeatMode repeatMode = Audio548142.this.getRepeatMode();
                PlaylistMode playlistMode = Audio548142.this.getShuffleMode();
                Playlist loadedPlaylist = Audio548142_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.playlistMode = playlistMode;
                    // synchronizePlaylist must run before the assignment, because it compares the
                    // service's playlist with the old this.playlist to decide whether to hand the
                    // new one over.
                    Audio548142.this.synchronizePlaylist(loadedPlaylist);
                    Audio548142.this.playlist = loadedPlaylist;
                    Audio548142.this.refreshList();
                    Audio548142.this.updateShuffleIndicator(Audio548142.this.getShuffleMode());
                    Audio548142.this.updateRepeatIndicator(Audio548142.this.getRepeatMode());
                    // Saves straight after loading: savePlaylist makes this playlist the manager's
                    // current one and starts a SAVE to the same file name.
                    Audio548142.this.savePlaylist();
                    if (matches) {
                        Audio548142.this.audioService.setPlaylist(Audio548142.this.playlist);
                        // Every setPlaylist in this class is followed by resetting pendingIndex to
                        // 0.
                        Audio548142.this.audioService.pendingIndex = 0;
                    }
                    Audio548142.this.updatePlayerUi();
                    // startCacheSync only starts once the playlist and both services are
                    // available; otherwise the service connection callbacks start it later.
                    Audio548142.this.startCacheSync();
                    // The loaded playlist may belong to a paused session, so the blinker is
                    // started here with the same guard as the Paused broadcast.
                    if (Audio548142.this.audioService != null && Audio548142.this.isPlayingThisPlaylist()
                            && Audio548142.this.audioService.getState() == PlaybackState.Paused
                            && Audio548142.this.blinkTimer != null) {
                        Blinker blinker = Audio548142.this.blinkTimer;
                        if (!blinker.running) {
                            blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                            blinker.running = true;
                        }
                    }
                }
                return;
            } else if ("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // PLAYLIST_NOT_LOADED: no usable stored playlist, so it is rebuilt from the
                // resource arrays by expanding.
                Audio548142.this.expandPlaylist();
                return;
            } else if ("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // PLAYLIST_EXPANDED mirrors the loaded case, but it does not save (expandPlaylist
                // asked the manager to save after expanding) and does not call updatePlayerUi.
                boolean matches = Audio548142.this.audioService != null
                        && (Audio548142.this.audioService.getPlaylist() == null
                        || Audio548142.this.audioService.getPlaylist().matches(Audio548142.this.playlist));
                RepeatMode repeatMode = Audio548142.this.getRepeatMode();
                PlaylistMode playlistMode = Audio548142.this.getShuffleMode();
                Playlist loadedPlaylist = Audio548142_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    loadedPlaylist.repeatMode = repeatMode;
                    loadedPlaylist.playlistMode = playlistMode;
                    Audio548142.this.synchronizePlaylist(loadedPlaylist);
                    Audio548142.this.playlist = loadedPlaylist;
                    Audio548142.this.refreshList();
                    Audio548142.this.updateShuffleIndicator(Audio548142.this.getShuffleMode());
                    Audio548142.this.updateRepeatIndicator(Audio548142.this.getRepeatMode());
                    if (matches) {
                        Audio548142.this.audioService.setPlaylist(Audio548142.this.playlist);
                        Audio548142.this.audioService.pendingIndex = 0;
                    }
                    Audio548142.this.startCacheSync();
                }
                // The refresh spinner started by expandPlaylist is collapsed even when no playlist
                // came back.
                Audio548142.this.hideRefreshItem();
                return;
            } else if (!"com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.lannedor.newalbum.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistManagerStatus constant; Enum.valueOf
                    // throws on any other name.
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        // Only an expansion error collapses the refresh spinner; loading and
                        // saving errors leave the screen as it is.
                        case ERROR_EXPANDING: {
                            Audio548142.this.hideRefreshItem();
                        break; }
                        case ERROR_LOADING: {
                        break; }
                        case ERROR_SAVING: {
                        break; }
                        default:
                            break;
                    } //switch
                }
            }
        } //onReceive (PlaylistManagerReceiver)
    } //class PlaylistManagerReceiver

    /**
     * Set in onCreate before onStart uses it, so the receivers are registered with this process's
     * LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Both colors start from the same literal and are replaced by applyToolbarColors, called from
     * onCreate and again when the toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Null until onServiceConnected and cleared again in onDestroy; almost every method checks it
     * before use.
     */
    private AudioService audioService;
    /**
     * Set in cacheServiceConnection; while it is null, download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
     * when the connection has not arrived yet.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set in cacheServiceConnection and cleared in onStop or on disconnect; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Mirrors the last text given to setTrackTitle. It is compared with the no_track string to
     * tell the placeholder from a real title, and it is kept in instance state.
     */
    private String statusText;
    /**
     * Required view: onCreate uses it without a null check, so the layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    private CacheHelper cacheHelper;
    protected LinearLayoutManager layoutManager;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Created once and reused, so quick mode changes replace the shown text instead of queueing
     * one toast per tap.
     */
    private Toast toast = null;

    /**
     * Play and pause share a slot: updatePlayPauseButtons shows exactly one of them, and both are
     * looked up lazily and cached.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Created with the activity and so bound to the main thread's looper; the track-info code
     * posts through it to reach the UI thread.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private Blinker blinkTimer = new Blinker(new Runnable() {
        // Alternates the time label between visible and invisible. INVISIBLE keeps the label's
        // space, so the controls do not shift while blinking.
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The visibility the next blink applies; it starts false, so the first tick hides the label.
     */
    private boolean blinkVisible = false;

    /**
     * Updates seek bar and time once per second while playing. Each run schedules at most one
     * successor, and the chain ends on the first run that finds playback not playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Scheduled on the seek bar's own message queue, so it runs on the UI thread.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        } // run
    }; // progressUpdater

    /**
     * Only the blinker is touched: a pending blink is removed, running is cleared so it can start
     * again, and the label is made visible in case the last tick hid it. progressUpdater is left
     * alone.
     */
    private void stopProgressUpdates() {
        if (blinkTimer != null && currentTimeView != null) {
            Blinker blinker = blinkTimer;
            blinker.handler.removeCallbacks(blinker.runnable);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The pending sound request: code 1, 2 or 3 and the track index, with -1 meaning none. They
     * survive the permission dialog, the system settings screen and the permission result
     * callbacks.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * A static default flag that the code shown here does not read.
     */
    private static boolean defaultFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the current theme is the
     * material one.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * The pause button shows only when playing is true and the service holds this playlist;
     * otherwise the play button shows. Views are looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The service check is applied here too, so a playing broadcast for another playlist still
        // shows play.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlayerUi() {
        // Looked up again on every call, because onStop sets the seek bar field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Without a service, or while it plays another list, every control goes to its idle
            // state: disabled bar at 0, "0:00" times, no_track title, no blinking, and the list
            // redrawn.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressUpdates();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                // The bar is enabled whenever the service holds this playlist, even before it has
                // a track.
                seekBar.setEnabled(true);
                // Without a track only the progress is reset; times and title are left as they
                // were.
                if (!audioService.hasTrack()) {
                    seekBar.setProgress(0);
                } else {
                    // The maximum is the track duration, so positions from getPosition and from
                    // POSITION_CHANGED broadcasts can be used as progress unchanged.
                    seekBar.setMax(audioService.getDuration());
                    // A title already on screen, such as an error message from the service, is
                    // kept; only a missing view, missing text or the placeholder is replaced by
                    // the service's title.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int curPosition = audioService.getPosition();
                    String currentTime;
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);
                        currentTime = TimeFormatter.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);
                    // Duration -1 means unknown and shows "0:00" as total; for example 0 ms shows
                    // whatever TimeFormatter gives for zero.
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // The update chain starts only while playing; paused and stopped states keep
                    // the position shown above.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                // A new listener replaces the old one on each call, so repeated refreshes leave
                // only one listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user act; progress set by code must not seek the
                        // service back into itself. Seeking also requires the service to be on
                        // this playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons follow the service's actual playing state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    } // updatePlayerUi

    /**
     * Connection to AudioService, bound in onStart and in playTrack and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder must be an AudioServiceBinder; the service comes from its serviceRef, and
            // every later step checks the result for null.
            audioService = (AudioService) ((AudioServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, so controls show the service's current state before the
            // playlist is reconciled.
            updatePlayerUi();
            // Reopening the screen on a paused session restarts the time blinking.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused && blinkTimer != null) {
                Blinker blinker = blinkTimer;
                if (!blinker.running) {
                    blinker.handler.postDelayed(blinker.runnable, blinker.interval);
                    blinker.running = true;
                }
            }
            if (playlist != null && audioService != null) {
                // The service may already hold a playlist from an earlier session; the three
                // branches below decide whose instance wins.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist without
                // being told to start playing.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.pendingIndex = 0;
                    audioService.setPendingStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.pendingIndex = 0;
                    audioService.setPendingStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track requested by the launching intent wins over a pending refresh; each is
                // consumed once by resetting it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // The indicators are redrawn from the stored preferences after binding.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            // Binding is one of the conditions startCacheSync waits for, so a sync may begin here.
            startCacheSync();
        } //onServiceConnected

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    }; //anonymous class serviceConnection

    /**
     * The last swatch color set as background of the music controls.
     */
    private int toolbarColor;
    private void applyToolbarColors(int colorPrimary) {
        // -1 means no color was given: activeColor then comes from the theme the toolbar_theme
        // attribute points to, and stays unchanged when that attribute does not resolve.
        if (colorPrimary == -1) {
            int attrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                activeColor = ThemeUtils.getBaseColor(ThemeUtils.loadTheme(this, attrResId));
            }
        } else {
            activeColor = colorPrimary;
        }
        // The inactive color equals the active one unless the toolbar theme yields an adjusted
        // color derived from it.
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getAdjustedColor(ThemeUtils.loadTheme(this, attrResId), activeColor);
        }
        // Play, pause, previous, next, title and both times get the active color; shuffle and
        // repeat start inactive until their update methods pick a color by mode. SRC_IN keeps each
        // icon's shape and replaces its pixels with the tint.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * The swatch only recolors the controls' background; the toolbarColor argument, -1 or a color,
     * then drives the foreground colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        // A swatch of -1 means none, and the background keeps its color.
        if (swatch != -1) {
            this.toolbarColor = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    /**
     * Like the other setters, it looks the view up on first use and ignores the call when the
     * layout has no such view.
     */
    private void setTotalTime(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    private void setCurrentTime(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    /**
     * The text is stored even when the view is missing, so instance state and the placeholder
     * comparisons still see it.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    /**
     * Title and type reported to the analytics code of the parent activity.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio548142_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * soundType is RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
    }

    /**
     * Single click handler for the six control buttons registered in onCreate, chosen by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play needs a bound service; without one the tap does nothing.
            if (audioService != null) {
                // The service is handed this playlist on every play, so it switches to this list
                // even when it was playing another.
                audioService.setPlaylist(playlist);
                audioService.pendingIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The track is the playlist's current index, or 0 without a playlist; for example
                // after next moved the index from 0 to 1 while stopped, play starts track 1.
                int currentIndex = 0;
                if (playlist != null) {
                    currentIndex = playlist.currentIndex();
                }
                intent.putExtra("com.lannedor.newalbum.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.lannedor.newalbum.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as service start intents with the service's own actions.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this list, the service moves to the previous track itself
            // and broadcasts its new state.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                return;
            }
            // Otherwise only the local index moves and the list is redrawn; no playback starts.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            // Without any playlist the user gets a toast.
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                // The local advance is tagged MANUAL, the same kind of step a user tap makes.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();
                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as shuffling, so one tap turns it off.
            PlaylistMode playlistMode = getShuffleMode();
            if (playlistMode == PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();
            // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
            // with a toast naming the new mode.
            switch (repeatMode) {
                case ALL_TRACKS: {
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                break; }
                case OFF: {
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break; }
                case ONE_TRACK: {
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break; }
                default:
                    break;
            }
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to
     * RingtoneManager's sound types. The request and track are stored first so the permission
     * dialog and onRequestPermissionsResult can finish later. They are cleared at the end only when the sound
     * was set right here.
     */
    private void setSoundWithPermission(final int requestCode, final int index) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = index;
        // This flag is true while the permission is still missing.
        boolean isWriteExternalStorage = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED;
        // With storage permission held the sound is set at once; request codes outside 1 to 3 do
        // nothing.
        if (!isWriteExternalStorage) {
            switch (requestCode) {
                case 1: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break; }
                case 2: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break; }
                case 3: {
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                break; }
                default: {
                    break;
                }
            }
        } else {
            // When the system suggests a rationale, the request waits for a confirm dialog;
            // otherwise permission is asked for directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, so onRequestPermissionsResult can map the answer back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio548142.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancelling or dismissing the dialog drops the pending request.
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    } // onClick
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
                return;
            } else {
                // Direct request with the same code, answered in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
                return;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;

    }

    /**
     * type is a RingtoneManager sound type, and mounted external storage is required. A toast
     * explains each refusal: no playlist, an invalid index, a live stream, or a ringtone without phone
     * service. SetRingtoneService does the work itself.
     */
    private void setRingtoneFromItem(int index, int type) {
        String state = Environment.getExternalStorageState();
        // "mounted" is the read-write state string; unlike CacheSyncTask, a read-only mount is
        // refused here.
        if ("mounted".equals(state)) {
            AudioItem item = null;
            // The field is read once, so every check and the intent below use the same playlist
            // object.
            Playlist playlist = this.playlist;
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            // An invalid index leaves item null and gets the same toast as a missing item.
            if (playlist.isValidIndex(index)) {
                item = playlist.itemAt(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            // Live streams cannot become a sound; the toast names the requested sound type.
            if (item.streamType.isLiveStream()) {
                String msg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
            }
            // Only ringtones need phone service; notification and alarm sounds go ahead on devices
            // without telephony.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                // The item travels as a Parcelable extra, the same way onSaveInstanceState stores
                // an AudioItem.
                setRingtoneIntent.putExtra("com.lannedor.newalbum.SetRingtoneService.AUDIO_ITEM", item);
                // The playlist folder goes along with the item, matching how track info builds
                // asset paths as folder/url.
                setRingtoneIntent.putExtra("com.lannedor.newalbum.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.lannedor.newalbum.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    } //setRingtoneFromItem

    private void setPlaylistMode(PlaylistMode mode, String str) {
        // Both playlists are updated, because this activity's playlist and the service's may be
        // separate objects.
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.playlistMode = mode;
            // Turning shuffle on always draws a fresh order for the local playlist.
            if (mode == PlaylistMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE) {
                // Reuse this activity's shuffle order when it fits the service's playlist
                boolean shuffleOrderSet = false;
                // The order is copied when the service list is empty or has as many items as the
                // order has entries; for example five entries and five service items copy, while
                // six service items make the service reshuffle on its own. The new ArrayList keeps
                // later reshuffles of one from changing the other.
                if (playlist != null && playlist.shuffleOrder != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffleOrderSet = true;
                }
                if (!shuffleOrderSet) {
                    servicePlaylist.reshuffle();
                }
            }
        }

        // The indicator is updated before the mode is stored.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new mode as soon as this
                // returns.
                edit.commit();
            }
        }
        // Only non-empty messages toast; the options menu passes null to change modes silently.
        if (str != null && str.length() > 0) {
            showToast(str);
        }

    }

    private void updateShuffleIndicator(PlaylistMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SEQUENTIAL and any other mode restore the plain shuffle icon in the inactive color;
            // SHUFFLE keeps the drawable and only tints it active.
            switch (mode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break; }
                case SHUFFLE: {
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break; }
                default: {
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break; }
            }
        }
    }

    private void setRepeatMode(RepeatMode mode, String str) {
        // The service gets the mode through its setter, the local playlist through its field.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // Indicator, stored preference and toast follow the same order as setPlaylistMode.
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ALL_TRACKS shows the repeat icon and ONE_TRACK the repeat-one icon, both active; OFF
            // and anything else show the repeat icon in the inactive color.
            switch (mode) {
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int colorPrimary = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(colorPrimary);
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break; }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break; }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break; }
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break; }
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; each later call only swaps the text and shows it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must be set here, before onStart registers receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio548142_activity_title);
        // The controls come from a ViewStub. setInflatedId(View.NO_ID) keeps the inflated
        // layout's own id, and the stub is hidden if nothing was inflated.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        // The ViewStub may be absent from the layout, in which case there are no controls to wire.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View musicControlsInflated = musicControls.inflate();
            if (musicControlsInflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are stored in fields for updatePlayPauseButtons; the other buttons only
        // need their listener.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter's changes never change the RecyclerView's own size, so it can skip relayout
        // of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // activityIndex is this class's position in activity_000_classes, matched as package name
        // plus "." plus entry; for package p an entry "Audio548142" matches "p.Audio548142". It
        // stays -1 when no entry matches and names the activity in share texts.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String classNamePrefix = getPackageName() + ".";
            int foundIndex = -1;
            int length = classNames.length;
            for (int i = 0; i < length; i++) {
                if (className.equals(classNamePrefix + classNames[i])) {
                    foundIndex = i;
                    break;
                }
            }
            activityIndex = foundIndex;
        }
        boolean wasShowingTrackInfo;
        // Restoring: a track-info fetch that was still running also counts as showing track info.
        if (bundle != null) {
            wasShowingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before any service state arrives.
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // These three flags restore the refresh spinner and the refresh menu item.
            startProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            wasShowingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when absent; a track index here is played once the service connects or the list
            // refreshes.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only a later step could ask for a refresh start.
        refreshPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist.
        if (!Audio548142_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable playlists go through the manager's file load; others are built at once
            // from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A one-day maximum age for the stored playlist. While track info was on screen,
                // 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The same id that expandPlaylist uses, so the playlist built here and an expanded
                // one carry the same identity.
                playlistExpander.id = "Audio548142/playlist_990604_850642_548142";
                playlistExpander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources resources = getResources();
                // Four parallel arrays: entry n of each describes track n.
                playlistExpander.setTrackSources(resources.getStringArray(R.array.Audio548142_track_files),
                        resources.getStringArray(R.array.Audio548142_track_titles),
                        resources.getStringArray(R.array.Audio548142_track_descriptions),
                        resources.getStringArray(R.array.Audio548142_track_types));
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = getClass().getName();
                // Built synchronously, so the list can be shown at once without any broadcast.
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these flags; a restored state keeps the saved ones.
            if (bundle == null) {
                boolean isExpandable = Playlist.isExpandable(this);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }
            // An expansion in progress shows the refresh spinner until its broadcast arrives.
            if (Audio548142_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // The volume keys set music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        // The current rotation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 uses the theme colors until onToolbarSwatchReady supplies a color.
        applyToolbarColors(-1);
    } //onCreate


    /**
     * Inflated by dialog 2 and kept so onPrepareDialog and onSaveInstanceState can reach its child
     * views.
     */
    private View trackInfoView;
    /**
     * The texts dialog 2 shows, filled by showTrackInfo and kept across recreation in instance
     * state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description, saved from the live view and reapplied after the dialog is
     * laid out.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is open; cleared by its OK button or cancel.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched; non-null means dialog 3 has a fetch to start or
     * running.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    ActiveTask trackInfoTask;
    /**
     * URL of the last live stream whose fetch returned nothing; volatile because a task callback
     * writes it.
     */
    volatile String lastBadHtml;

    /**
     * A null URL counts as not different, so it never starts a remote fetch; for example with
     * lastBadHtml "u", the URL "u" gives false and "v" gives true.
     */
    private boolean differsFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        // Managed dialogs: 2 is track info and 3 is the progress dialog. Each is created once here
        // and refreshed in onPrepareDialog before every show.
        switch (dialogId) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface di, int whichButton) {
                                // Closing clears the flag, so the state saved on rotation reflects
                                // the closed dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the fetch and drops the pending
                // item.
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    gettingTrackInfo = null;
                                    // removeDialog discards the instance, so the next
                                    // showDialog(3) creates a fresh one.
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            }
            // Any other id is left to the parent activity.
            default:
                return super.onCreateDialog(dialogId);
        }
    }

    /**
     * The manager loads the named file and answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED;
     * maxAge 0 is passed while track info was shown.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadPlaylistIntent = new Intent("com.lannedor.newalbum.Audio548142.PlaylistManager.action.LOAD", null, this, Audio548142_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.FILENAME", "Audio548142_playlist.json");
        loadPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional field's heading, divider and text are shown or hidden together when its
        // value is null or empty.
        if (id == 2) {
            // Fields are filled only while track info is meant to be visible; otherwise the dialog
            // keeps what it showed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    String title = (trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleText.setText(title);

                }
                View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                TextView trackInfoArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setText(trackInfoArtist);
                        trackInfoArtistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoArtistHeading != null) {
                        trackInfoArtistHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistLine != null) {
                        trackInfoArtistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoArtistText != null) {
                        trackInfoArtistText.setVisibility(View.GONE);
                    }
                }
                View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                TextView trackInfoAlbumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setText(trackInfoAlbum);
                        trackInfoAlbumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoAlbumHeading != null) {
                        trackInfoAlbumHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumLine != null) {
                        trackInfoAlbumLine.setVisibility(View.GONE);
                    }
                    if (trackInfoAlbumText != null) {
                        trackInfoAlbumText.setVisibility(View.GONE);
                    }
                }
                View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                TextView trackInfoYearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setText(trackInfoYear);
                        trackInfoYearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoYearHeading != null) {
                        trackInfoYearHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoYearLine != null) {
                        trackInfoYearLine.setVisibility(View.GONE);
                    }
                    if (trackInfoYearText != null) {
                        trackInfoYearText.setVisibility(View.GONE);
                    }
                }
                View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                TextView trackInfoShoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setText(trackInfoShoutcast);
                        trackInfoShoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoShoutcastHeading != null) {
                        trackInfoShoutcastHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastLine != null) {
                        trackInfoShoutcastLine.setVisibility(View.GONE);
                    }
                    if (trackInfoShoutcastText != null) {
                        trackInfoShoutcastText.setVisibility(View.GONE);
                    }
                }

                View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                TextView trackInfoDescriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.GONE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (trackInfoDescriptionHeading != null) {
                        trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionLine != null) {
                        trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoDescriptionText != null) {
                        trackInfoDescriptionText.setText(trackInfoDescription);
                        trackInfoDescriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog has been laid out and
                        // the text has a height to scroll within.
                        final ScrollView trackInfoDescriptionScroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (trackInfoDescriptionScroller != null) {
                            trackInfoDescriptionScroller.post(new Runnable() {
                                @Override
                                public final void run() {
                                    trackInfoDescriptionScroller.scrollTo(0, trackInfoScrollY);
                                }

                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 is where a fetch starts, chosen by item kind: live stream, asset, or other
            // URL.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.streamType.isLiveStream()) {
                    // A live stream whose last fetch came back empty skips the network and shows
                    // the item's own data at once.
                    if (!differsFromLastBad(item.url)) {
                        showTrackInfo(item, TrackMetadata.empty());
                    } else {
                        this.gettingTrackInfo = item;
                        RemoteInfoTask.Callback remoteInfoTaskCallback = new RemoteInfoTask.Callback() {
                            @Override
                            public void onResult(TrackMetadata metadata) {
                                // An empty result records the URL, so the next request for the
                                // same stream skips the fetch.
                                if (metadata == null) {
                                    lastBadHtml = item.url;
                                    metadata = TrackMetadata.empty();
                                }
                                showTrackInfo(item, metadata);
                            }
                        }; // remoteInfoTaskCallback
                        // The task is kept in trackInfoTask so cancelling dialog 3 or onDestroy
                        // can cancel it.
                        RemoteInfoTask task = new RemoteInfoTask(remoteInfoTaskCallback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                } else {
                    this.gettingTrackInfo = item;
                    ShoutcastTask.Callback trackInfoCallback = new ShoutcastTask.Callback() {
                        @Override
                        public void onResult(TrackMetadata metadata) {
                            showTrackInfo(item, metadata);
                        }
                    };
                    // Assets are opened from the APK with an AssetFileDescriptor; the playlist
                    // must be non-null here, since its folder is read without a check.
                    if (item.isAsset()) {
                        LocalInfoTask locTask = new LocalInfoTask(trackInfoCallback);
                        trackInfoTask = locTask;
                        try {
                            String itemUrl = item.url;
                            String playlistFolder = playlist.folder;
                            // Folder "tracks" and URL "a.mp3" give "tracks/a.mp3"; a null or empty
                            // folder gives "a.mp3".
                            String path = playlistFolder != null && !"".equals(playlistFolder) ? playlistFolder + "/" + itemUrl : itemUrl;
                            locTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            // On failure the pending state is cleared before the result is posted,
                            // so dialog 3 closes and track info still opens with the item's own
                            // title and description.
                            trackInfoTask = null;
                            this.gettingTrackInfo = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URL
                        // by ShoutcastTask.
                        ShoutcastTask scTask = new ShoutcastTask(trackInfoCallback);
                        trackInfoTask = scTask;
                        scTask.execute(new String[]{item.url});
                    }
                }
            } else {
                // Dialog 3 shown with nothing to fetch, as after a restored dialog with no item,
                // is removed on the next main-loop turn.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the pending fetch state, then does all dialog and field work in a runnable on the
     * main thread's handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog goes first, then the info dialog is shown with freshly
                    // built fields.
                    removeDialog(3);
                    String metadataStatus = "";
                    // With no metadata, only the item title shows and the status text stays empty.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            // A song title from the metadata goes under the item title after a
                            // blank line: "Item", separator, separator, "Song".
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int metadataStatusId;
                        // Any non-zero stream status counts as online.
                        if (metadata.streamStatus != 0) {
                            metadataStatusId = R.string.metadata_status_online;
                        } else {
                            metadataStatusId = R.string.metadata_status_offline;
                        }
                        // The status text lists, one per line, online state, current and unique
                        // listeners, peak, maximum and bitrate.
                        metadataStatus = getString(metadataStatusId) + separator;

                        String currentListeners = getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + separator;
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + separator;
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + separator;
                        String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
                        metadataStatus += currentListeners + peakListeners + maxListeners + bitrate;
                    }
                    trackInfoShoutcast = metadataStatus;
                    // Artist, album and year are always blank here, so onPrepareDialog hides their
                    // rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info always starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // The flag is set before showDialog, so onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastBad(item.url);
                }
            });
        }
    }

    @Override
    public void onTrackSelected(int index) {
        // Negative indexes, as an adapter may report for no row, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onTrackMenuCreate(ContextMenu menu, int trackIndex) {
        // Items are added only for a valid index. The group id names the action and the item id
        // carries the track index, both read back in onContextItemSelected.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.itemAt(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info (group 6) is offered only when the item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone option needs phone service as well as being enabled.
            if (this.ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
            if (audioItem != null) {
                // Current means the service holds this playlist, this row is its current index and
                // playback is not stopped.
                boolean current = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex) && !audioService.isStopped();
                // Current and playing offers pause (16), current and paused offers resume (15),
                // anything else offers play (14); stop (17) is added only for the current row.
                if (current && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                } else if (current) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                }
                if (current) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                }
                // With the cache service unbound an empty CacheItem stands in, so the checks below
                // read its defaults.
                CacheItem cacheItem = audioCacheService != null ? audioCacheService.getItem(audioItem.url) : CacheItem.empty();
                // Resetting the position needs a service and either the current row or a saved
                // progress above zero.
                if (audioService != null && (current || cacheItem.progress > 0)) {
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_reset_position);
                }
                // Download actions exist only for cacheable, non-live items: cancel while queued
                // or downloading, delete when cached, else download-and-play and download.
                if (audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                    if (audioCacheService != null && (cacheItem.status == CacheStatus.QUEUED || cacheItem.status == CacheStatus.DOWNLOADING)) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isCached(audioItem.url)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
            }
        }
    }

    /**
     * Sets a playlist built from id, modes and class name as the manager's current one, then asks
     * the manager to expand it from the four resource arrays and save the result.
     */
    private void expandPlaylist() {
        // The intent uses the application context rather than the activity.
        Intent expandPlaylistIntent = new Intent("com.lannedor.newalbum.Audio548142.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio548142_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio548142/playlist_990604_850642_548142";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = getClass().getName();
        Audio548142_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.FILES_RES_ID", R.array.Audio548142_track_files);
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio548142_track_titles);
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio548142_track_descriptions);
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio548142_track_types);
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.FILENAME", "Audio548142_playlist.json");
        // The manager saves after expanding, which is why the EXPANDED case in the receiver does
        // not save again.
        expandPlaylistIntent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status collapses it.
        showRefreshItem();
    }

    // Hands a newly loaded playlist to the service, keeping the service's current track selected in it
    private void synchronizePlaylist(Playlist newPlaylist) {
        // Without a service there is nothing to synchronize; a new playlist then only becomes the
        // shown one in the receiver.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.trace();
                Playlist current = playlist;
                // same ends true when the service holds the playlist shown until now: the same
                // object, or one whose ten fields are all equal by EqualsUtil. A null shown
                // playlist is never the same.
                boolean same = true;
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsUtil.areEqual(servicePlaylist.title, current.title)
                                || !EqualsUtil.areEqual(servicePlaylist.id, current.id)
                                || !EqualsUtil.areEqual(servicePlaylist.description, current.description)
                                || !EqualsUtil.areEqual(servicePlaylist.folder, current.folder)
                                || !EqualsUtil.areEqual(servicePlaylist.playlistMode, current.playlistMode)
                                || !EqualsUtil.areEqual(servicePlaylist.expandMode, current.expandMode)
                                || !EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsUtil.areEqual(servicePlaylist.className, current.className)
                                || !EqualsUtil.areEqual(servicePlaylist.items, current.items)
                                || !EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                // A service on another playlist than the one shown until now, and not on the new
                // one, is left alone.
                if (!same && !servicePlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's current index is kept when it still points at the item the service
                // is playing; otherwise the item is searched for in the new playlist.
                int index = servicePlaylist.currentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    index = -1;
                    // Two passes: first equal items, then equal URLs ignoring case; for example a
                    // current URL "A.mp3" finds "a.mp3" in the second pass.
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (currentItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String url = currentItem.url;
                            if (newPlaylist.items != null && url != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index of -1 or out of range leaves the new playlist's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied in, so the list shows it for the new
                // playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            // A service that had no playlist also gets the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.pendingIndex = 0;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Item id -1 is not one of this menu's items; otherwise the group id picks the action and
        // the item id is the track index.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1: {
                // Each sound option needs WRITE_SETTINGS first; without it the system settings
                // screen opens and onActivityResult resumes the request.
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Share builds the same text as buildNowPlayingText, falling back to listening_to with
            // the activity title.
            case 4: {
                if (this.shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(itemId);
                        if (audioItem != null) {
                            String msg = buildNowPlayingText(audioItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                            }

                            sendIntent = new Intent("android.intent.action.SEND");
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Track info stores the item and shows dialog 3, whose onPrepareDialog starts the
            // fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        audioItem.streamType.isLiveStream();
                        this.gettingTrackInfo = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download and play: a PendingIntent for AudioService PLAY is handed to the cache
            // service along with the download.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                        // PendingIntents that differ only in extras are the same PendingIntent, so
                        // each one gets a new request code from RequestCodes.
                        int playPendingIntentRequestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lannedor.newalbum.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lannedor.newalbum.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lannedor.newalbum.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.lannedor.newalbum.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a PendingIntent that loads this playlist's file.
                        playIntent.putExtra("com.lannedor.newalbum.extra.PLAYLIST_MANAGER_PREFIX", Audio548142_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lannedor.newalbum.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio548142_PlaylistManager.createLoadIntent(this, "Audio548142_playlist.json");
                        playIntent.putExtra("com.lannedor.newalbum.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playPendingIntentRequestCode, playIntent, 0);
                        // If no PendingIntent could be made, the user gets a toast and the item
                        // still counts as handled.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the service bound the download starts directly; otherwise a
                        // DOWNLOAD intent carries the same URL and autoplay intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, playPendingIntent);
                        } else {
                            Intent downloadToCacheIntent = new Intent("com.lannedor.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadToCacheIntent.putExtra("com.lannedor.newalbum.extra.FROM_URI", audioItem.url);
                            downloadToCacheIntent.putExtra("com.lannedor.newalbum.extra.AUTOPLAY", true);
                            downloadToCacheIntent.putExtra("com.lannedor.newalbum.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadToCacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            } // case 11

            // Plain download with autoplay off, by the same two routes.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.streamType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.url);
                        } else {
                            Intent downloadToCacheIntent = new Intent("com.lannedor.newalbum.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadToCacheIntent.putExtra("com.lannedor.newalbum.extra.FROM_URI", audioItem.url);
                            downloadToCacheIntent.putExtra("com.lannedor.newalbum.extra.AUTOPLAY", false);
                            startService(downloadToCacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancel needs the bound cache service, and sends FileDownloader a CANCEL only while
            // the cache map still shows the URL queued or downloading.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        String trackUrl = audioItem.url;

                        if (audioCacheService.audioCacheMap != null && trackUrl != null && trackUrl.length() > 0) {
                            CacheStatus cacheStatus = audioCacheService.audioCacheMap.getStatus(trackUrl);
                            if (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.lannedor.newalbum.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.lannedor.newalbum.extra.FROM_URI", trackUrl);
                                // The cancel carries the current time and the cache file name in
                                // use.
                                cancelIntent.putExtra("com.lannedor.newalbum.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.lannedor.newalbum.extra.AUDIO_CACHE_FILENAME",
                                        audioCacheService.currentFileName);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Play and resume both go through playTrack, which restarts the service on this track.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only on the service's current track of this playlist.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.pendingIndex = 0;
                    audioService.setPendingStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // Resetting the current track seeks the service to 0 and clears its saved progress;
            // any other row only clears the saved progress, which needs the cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.pendingIndex = 0;
                        audioService.setPendingStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete uses the bound cache service, or a DELETE intent when it is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.url);
                        } else {
                            Intent deleteCacheIntent = new Intent("com.lannedor.newalbum.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.lannedor.newalbum.extra.FROM_URI", audioItem.url);
                            startService(deleteCacheIntent);
                        }
                    }
                }
                break;
            }
            // Unknown groups fall to the parent; every handled group returns true.
            default:
                return super.onContextItemSelected(item);

        } // switch groupId

        return true;
    }// onContextItemSelected

    /**
     * Stores the request, then asks before leaving the app for the system screen that grants
     * WRITE_SETTINGS.
     */
    private void requestWriteSettings(int setting, int trackIndex) {
        this.permissionRequestCode = setting;
        this.permissionTrackIndex = trackIndex;

        String requestText = getString(R.string.write_settings_permission_request);
        showConfirmDialog(requestText, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    break; }
                    // The system screen opens for this package with request code 50, which
                    // onActivityResult checks.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package name is written out, so it must match the application's
                        // package.
                        intent.setData(Uri.parse("package:com.lannedor.newalbum"));
                        startActivityForResult(intent, 50);
                    break; }
                    default: {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
            } // onClick
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons, so it must tell them apart by the which value:
     * BUTTON_POSITIVE for confirm, BUTTON_NEGATIVE for cancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        // Cancel button shares the confirm listener
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    private String buildNowPlayingText(AudioItem item) {
        // Title "Song", artist "A", year "2001" and url "u" give "Song (A, 2001) u" inside the
        // listening_to text. With no title, the url is used alone; with neither, the text is empty.
        String songTitle = "";
        if (item != null) {
            String title = item.title;
            // A title takes precedence; without one the URL alone is used.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With a title and any of artist, album or year, the present ones go in
                // parentheses joined by ", "; for example album "B" alone gives "Song (B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // An item with a URL adds it after a space.
                if (item.hasUrl()) {
                    songTitle = (title.length() > 0 ? title + " " : title) + item.url;
                } else {
                    songTitle = title;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    songTitle = item.url;
                }
            }
        }
        // The result is wrapped in listening_to, or stays empty so callers can substitute their
        // own text.
        return songTitle.length() > 0 ? getString(R.string.listening_to, songTitle) : "";
    }

    /**
     * When true, onServiceConnected or refreshList starts track 0 and then clears it.
     */
    private boolean refreshPending;

    /**
     * The manager saves its static current playlist, so this playlist is made current before the
     * SAVE starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lannedor.newalbum.Audio548142.PlaylistManager.action.SAVE", null, this, Audio548142_PlaylistManager.class);
        intent.putExtra("com.lannedor.newalbum.PlaylistManager.extra.FILENAME", "Audio548142_playlist.json");
        Audio548142_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Track index from the launching intent; -1 means none pending.
     */
    private int autoPlayTrack = -1;

    /**
     * The local index always moves, even when nothing can be played.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // The item is taken from the adapter's playlist; without an adapter, an item or a service,
        // no playback starts.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.itemAt(trackIndex);
        }
        if (audioItem != null && audioService != null) {
            // The service is given this playlist and sent PLAY with the track index.
            audioService.setPlaylist(playlist);
            audioService.pendingIndex = 0;
            audioService.setPendingStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lannedor.newalbum.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // The cached title view is dropped, so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is not bound yet it is bound with the same intent; onServiceConnected
            // then refreshes the UI.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The adapter is created once, with this activity as context and as both listeners; later
     * calls only swap in the current playlist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex comes from savePreferences in this activity's own preferences file, so the
        // list reopens near where it was left.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Autoplay runs when the service is stopped, or paused on another playlist: || binds
            // looser than &&, so this reads stopped || (paused && !matches). The request is
            // consumed either way.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending refresh there is nothing to start.
                if (!refreshPending) {
                    return;
                }
                boolean matches = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            refreshPending = false;
        }
    }

    /**
     * Rotation of the display at creation time, -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    private CacheSyncTask cacheSyncTask;
    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((AudioServiceBinder) iBinder).serviceRef.get();
            cacheServiceBound = true;

            AudioCacheService cacheService = audioCacheService;
            // The shared cache file this activity uses; the service is switched to it if it holds
            // another.
            String cacheFileName = "audio_cache.dat";
            if (cacheFileName.length() > 0) {
                if (cacheService.audioCacheMap != null) {
                    if (!cacheFileName.equals(cacheService.currentFileName)) {
                        // With no current file name the service just switches. With another name,
                        // that map is registered and saved under its name before switching away,
                        // so its entries are kept.
                        if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
                            cacheService.switchCache(cacheFileName, true);
                        } else {
                            AudioCacheService.registerCacheMap(cacheService.currentFileName, cacheService.audioCacheMap);
                            cacheService.save(cacheService.currentFileName);
                            cacheService.switchCache(cacheFileName, false);
                        }
                    }
                } else {
                    // With no map loaded the service switches straight to the file.
                    cacheService.switchCache(cacheFileName, false);
                }
            }

            AudioCacheService mergeService = audioCacheService;
            String mergeCacheFileName = "Audio548142_cache.dat";
            // A per-activity cache file that exists and is not the current one is merged into the
            // shared cache by AudioCacheLoader and then deleted.
            if (mergeCacheFileName.length() > 0 && !AudioCacheService.isNotFound(mergeService, mergeCacheFileName)
                    && !mergeCacheFileName.equals(mergeService.currentFileName)) {
                Intent loadCacheIntent = new Intent(mergeService, AudioCacheLoader.class);
                loadCacheIntent.putExtra("com.lannedor.newalbum.extra.FILENAME", mergeCacheFileName);
                loadCacheIntent.putExtra("com.lannedor.newalbum.extra.MERGE_AND_DELETE", true);
                mergeService.startService(loadCacheIntent);
            }
            // Binding the cache service may complete the conditions for a sync.
            startCacheSync();
        } // onServiceConnected
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Disconnection clears the bound flag and the cache helper; audioCacheService keeps
            // its reference.
            cacheServiceBound = false;
            cacheHelper = null;
        }
    };

    /** Starts CacheSyncTask when none is running and the playlist and both services are at hand. */
    private void startCacheSync() {
        if ((cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)
                && playlist != null && audioCacheService != null && audioService != null) {
            // Each run uses a new task, because an AsyncTask can be executed only once.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private boolean hasPhoneService() {
        // A device without a TelephonyManager is treated as having phone service.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null) {
            // Phone type NONE means no telephony, which disables ringtones.
            return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    private boolean canWriteSettings() {
        boolean writeSettingsPermission = true;
        // Settings.System.canWrite exists from API 23; below that WRITE_SETTINGS is granted at
        // install and counts as held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsPermission = Settings.System.canWrite(this);
        }
        return writeSettingsPermission;
    }

    int activityIndex = -1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettings used for the system settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // The granted settings permission resumes the stored request, and
                // setSoundWithPermission then checks the storage permission.
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                // Returning without the permission drops the pending request.
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reconciles cache entries of this playlist with files on storage and the service's state on a
     * background thread, returning whether any entry changed; onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; the task reads the activity's fields directly.
         */
        Audio548142 activity;

        @Override
        protected final Object doInBackground(Object[] paramArgs) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // Both read-write and read-only mounts count, since only file existence is
                // checked.
                boolean mediaMounted = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                // Queued downloads are resumed only when the network is allowed.
                boolean networkAllowed = NetworkUtil.isNetworkAllowed();
                if (activity.audioService != null) {
                    // When the service is on another playlist an empty item stands in, so no row
                    // counts as the playing one.
                    boolean currentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem serviceItem;
                    if (currentPlaylist) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.createEmpty();
                    }
                    int playlistSize = activity.playlist.size();
                    // The loop checks isCancelled each step, so onStop's cancel ends it early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.itemAt(i);
                        if (playlistItem != null) {
                            String playlistKey = playlistItem.url;
                            boolean isSameItemName = false;
                            // A row is the playing one when the file names from
                            // AudioItem.getFileName match ignoring case.
                            if (serviceItem != null && playlistItem.url != null && serviceItem.url != null) {
                                isSameItemName = AudioItem.getFileName(playlistItem.url).equalsIgnoreCase(AudioItem.getFileName(serviceItem.url));
                            }
                            if (activity.audioCacheService.hasItem(playlistKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistKey);
                                // A kept entry whose file is gone is marked not cached.
                                if (cacheItem.keepCached) {
                                    if (!(mediaMounted && activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(playlistKey)).exists())) {
                                        activity.audioCacheService.setCached(playlistKey, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheStatus.DOWNLOADED) {
                                    // A downloaded entry not yet kept becomes cached when its file
                                    // exists and returns to NONE otherwise.
                                    if (mediaMounted && activity.audioCacheService != null && cacheItem.filePath != null &&
                                            cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(playlistKey)).exists()) {
                                        activity.audioCacheService.setCached(playlistKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistKey, CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading again, but only for cacheable
                                // items that are not live streams.
                                if (networkAllowed && cacheStatus == CacheStatus.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.streamType.isLiveStream()) {
                                        activity.audioCacheService.download(playlistItem.url);
                                    }
                                } else if ((cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.STREAMING)
                                        && (!currentPlaylist || !isSameItemName)) {
                                    // A PLAYING or STREAMING status left on any row but the
                                    // service's current item on this playlist becomes STOPPED.
                                    activity.audioCacheService.setStatus(playlistKey, CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The playing row gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its status alone.
                            if (currentPlaylist && isSameItemName) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(playlistKey, CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistKey, CacheStatus.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(playlistKey, CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only file existence is reconciled, with the same
                    // rules as above.
                    int playlistItemCount = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < playlistItemCount && !isCancelled(); trackIndex++) {
                        AudioItem playlistItem = activity.playlist.itemAt(trackIndex);
                        if (playlistItem != null) {
                            String playlistKey = playlistItem.url;
                            if (activity.audioCacheService.hasItem(playlistKey)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(playlistKey);
                                boolean fileExists = mediaMounted && activity.audioCacheService != null && cacheItem.filePath != null &&
                                        cacheItem.filePath.length() > 0 && new File(activity.audioCacheService.getFilePath(playlistKey)).exists();
                                // continue skips entries that need no change, so they do not set
                                // cacheChanged.
                                if (cacheItem.keepCached) {
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(playlistKey, false);
                                } else {
                                    if (cacheItem.status != CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setCached(playlistKey, true);
                                    } else {
                                        activity.audioCacheService.setStatus(playlistKey, CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            // The boolean is boxed as the task's Object result.
            return cacheChanged;
        }// doInBackground

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;

            // Cancelled runs skip the redraw; an unchanged cache needs none.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    } // CacheSyncTask

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read from preferences at each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound once per start, with the START action and player type 0.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.lannedor.newalbum.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.lannedor.newalbum.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, pairing with onStop, which
        // unregisters it and sets it to null.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lannedor.newalbum.broadcast.STATE_CHANGED");
            filter.addAction("com.lannedor.newalbum.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lannedor.newalbum.broadcast.POSITION_CHANGED");
            filter.addAction("com.lannedor.newalbum.broadcast.TRACK_CHANGED");
            filter.addAction("com.lannedor.newalbum.broadcast.ERROR");
            // An intent matches when all its categories are in the filter, so broadcasts with no
            // category or with DEFAULT both pass.
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lannedor.newalbum.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lannedor.newalbum.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lannedor.newalbum.Audio548142.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle state until onServiceConnected refreshes the UI with the service's state.
        updatePlayerUi();

    }

    /**
     * Playlist.matches decides whether the service is on this activity's list; false while unbound
     * or without a playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Default before onStart reads the stored player type.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }
    @Override
    protected boolean isParentReachable() {
        // The parent activity is reachable only under the material theme.
        return themeHelper.isTheme(this, "material");
    }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * The spinner is the refresh item's expanded action view. Before the options menu exists,
     * startProgress records the request so onCreateOptionsMenu can start it.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
        this.startProgress = refreshMenuItem == null;
    }

    /**
     * Collapses the spinner and drops any deferred start.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgress = false;
    }

    /**
     * These three flags are saved in instance state and restored in onCreate.
     */
    private boolean startProgress;
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows in the toolbar with its icon when enabled, and is removed otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgress) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem mi;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                // The checked shuffle entry follows the stored mode: off for SEQUENTIAL, on for
                // anything else.
                int menuId = getShuffleMode() == PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = submenu.findItem(menuId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                // Repeat defaults to the off entry for OFF and any mode not listed.
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS: {
                        repeatResId = R.id.repeat_mode_all;
                    break;
                    }
                    case ONE_TRACK: {
                        repeatResId = R.id.repeat_mode_single;
                    break;
                    }
                    default:
                        break;
                }
                mi = submenu.findItem(repeatResId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether the parent also sees the item.
        boolean handled = true;

        int id = item.getItemId();
        // Shuffle entries change the mode without a toast and leave handled false, so the parent
        // also receives the item.
        if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // Repeat entries need a playlist; without one the item goes to the parent.
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.share) {
            String nowPlayingText = "";
            // A service with a track supplies the text: listening_to with its title unless that is
            // the placeholder, then the URL after a space.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasUrl()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.url;
                }
            } else if (playlist != null && playlist.currentIndex() != -1) {
                // Otherwise the playlist's current item is described by buildNowPlayingText.
                nowPlayingText = buildNowPlayingText(playlist.currentItem());
            }
            // Without any track the text names the activity instead.
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
            startActivity(shareIntent);

        } else if (id == R.id.refresh) {
            // Scroll position and playback state are saved before the playlist is rebuilt.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.goto_current_track) {
            // Scrolling to the current track needs the service on this playlist, not stopped, and
            // a valid current index; otherwise a toast says there is none.
            if (isPlayingThisPlaylist() && !audioService.isStopped() && playlist.isValidIndex(playlist.currentIndex())) {
                layoutManager.scrollToPosition(playlist.currentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
        } else {
            handled = false;
        }
        // The parent is asked only for items not handled here.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Set in onCreateOptionsMenu, null when the refresh item was removed.
     */
    private MenuItem refreshMenuItem;

    private boolean shareMenuEnabled = true;
    /**
     * Stores scroll position, playback state and current track in this activity's preferences;
     * refreshList restores the scroll position from it.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, stored as 0.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.currentIndex());

                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean alarmEnabled = true;
    /**
     * The file name is not tied to this class, so any code opening the same name shares these
     * modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.lannedor.newalbum.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, OFF when none was ever stored; Enum.valueOf throws if the stored
     * name is not a RepeatMode constant.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sprefs = getAudioPreferences();

        if (sprefs != null) {
            String modeName = sprefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private boolean notificationEnabled = true;

    /**
     * Returns the stored mode, SEQUENTIAL when none was ever stored; Enum.valueOf throws if the
     * stored name is not a PlaylistMode constant.
     */
    private PlaylistMode getShuffleMode() {
        SharedPreferences sprefs = getAudioPreferences();
        PlaylistMode mode = null;
        if (sprefs != null) {
            String shuffleMode = sprefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            mode = PlaylistMode.valueOf(shuffleMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            } else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }//getShuffleMode

    private boolean ringtoneEnabled = true;
    private boolean shareEnabled = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array counts as denied.
        switch (requestCode) {
            case 1: {
                // Request codes 1 to 3 match setSoundWithPermission. The stored request is
                // cleared afterwards in every case.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes not raised here go to the parent.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load into the same layout onCreate used.
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved, so onCreate can restore the pending track info.
        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is open; otherwise no
        // offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // The spinner request and refresh flags are saved, so a restored activity can rebuild the
        // refresh item.
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's last step decides: EXPANDED starts another
        // expansion, and SAVED reloads the file with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistManagerStatus status = Audio548142_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change; onPause resets it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio548142_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The background sync is cancelled, so it does not redraw the list of a stopped activity.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when only the request was made, matching serviceBindRequested's purpose.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        // Unregistered receivers are set to null, so onStart registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped; lookups on the next start find them again.
        trackTitleView = null;
        seekBar = null;

        // The spinner is collapsed; a running expansion shows it again through onCreate or onStart
        // paths.
        hideRefreshItem();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position and playback state are saved every time the activity leaves the
        // foreground.
        savePreferences();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // A running track-info fetch is cancelled, so no result arrives after destruction.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        // The service reference is dropped with the activity.
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        // The layout must provide the ids looked up elsewhere in this class, including recycler
        // and the music_controls stub.
        setContentView(R.layout.audio_main);
    }

}// class Audio548142
