/*
 * A background service that loads a saved playlist file, expands the current playlist with
 * string-array resources, saves it and cancels running work, with one action string for each.
 * onHandleIntent runs each request in turn on the worker thread and reports each outcome as a
 * local broadcast carrying the filename, playlist id or status name. Each state change goes
 * through setStatus, which also commits the status name to shared preferences. The static
 * getStatus and is... helpers read it from there, from any component. The static currentPlaylist
 * is replaced by a successful load or expansion and is the source for expand and save. A cancel
 * request is acted on in onStartCommand on the main thread, which is why the fields it touches are
 * volatile.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio548142_PlaylistManager extends IntentService {
    /**
     * Request actions have the form prefix + "action.X". They are private, so requests are built
     * inside this class, as createLoadIntent does.
     */
    static final private String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final private String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final private String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final private String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    /**
     * Outgoing local broadcast actions. Receivers match on these, and each is sent with
     * CATEGORY_DEFAULT.
     */
    static final private String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final private String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final private String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final private String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final private String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
    
    static final public String EXTRA_FILENAME = "com.lannedor.newalbum.PlaylistManager.extra.FILENAME";
    static final public String EXTRA_TITLES_RES_ID = "com.lannedor.newalbum.PlaylistManager.extra.TITLES_RES_ID";
    static final public String EXTRA_FILES_RES_ID = "com.lannedor.newalbum.PlaylistManager.extra.FILES_RES_ID";
    static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.lannedor.newalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final public String EXTRA_TRACK_TYPES_RES_ID = "com.lannedor.newalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.lannedor.newalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final public String EXTRA_STATUS = "com.lannedor.newalbum.PlaylistManager.extra.STATUS";
    static final public String EXTRA_PLAYLIST_ID = "com.lannedor.newalbum.PlaylistManager.extra.PLAYLIST_ID";
    static final public String EXTRA_MAX_AGE_MILLISECS = "com.lannedor.newalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * The action prefix without its trailing dot, "com.lannedor.newalbum.Audio548142.PlaylistManager".
     */
    static final public String SHARED_PREFS_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
    
    /**
     * These fields are written on the worker thread and read or changed from onStartCommand and
     * onDestroy on the main thread, so volatile makes their latest values visible across threads.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is read by the static getter from other
     * components.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Reads the status from preferences rather than the field, so it works without a service
     * instance. It returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistManagerStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistManagerStatus returnValue = PlaylistManagerStatus.UNKNOWN;
        
        SharedPreferences settings = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                String status = settings.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no constant
                // of PlaylistManagerStatus.
                returnValue = PlaylistManagerStatus.valueOf(status);
            }
        }
        
        return returnValue;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return (status == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistManagerStatus status = getStatus(contextWrapper);
        return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
    }
    
    public static String getActionPrefix() {
        return "com.lannedor.newalbum.Audio548142.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. A load intent built elsewhere
     * without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio548142_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    public Audio548142_PlaylistManager() {
        super("Audio548142_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled so it can notice and stop. A save is left to finish
        // unless onStartCommand cancelled it first.
        if ((status != PlaylistManagerStatus.SAVING) &&
            (playlistFile != null) &&
            ((playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) ||
             (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
            
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }
        
        // Only an expander that has not finished is cancelled, so a completed result is left as it
        // is.
        if ((expander != null) && 
            ((expander.state == Playlist.PlaylistExpander.ExpanderState.WAITING) ||
             (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            
            // A null or empty filename skips loading and reports ERROR_LOADING through the error
            // broadcast.
            if ((filename != null) && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                
                // Cancellation from any source, whether the flag, the file or the expander, wins
                // over a loaded result, so a playlist loaded during a cancel is dropped.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                else if (playlist == null) {
                    // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist, or LOADING if the file reported FAILED
                    // without an exception.
                    final Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    
                    broadcaster.sendBroadcast(newIntent);
                    return;
                }
                else {
                    if (playlist != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist before receivers
                        // are told, so a receiver calling getCurrentPlaylist sees it.
                        currentPlaylist = playlist;
                        newIntent.putExtra(EXTRA_FILENAME, filename);
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        broadcaster.sendBroadcast(newIntent);
                    }
                    return;
                }
            }
            else {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            // Expansion works on a snapshot of the shared playlist, so a later replacement of
            // currentPlaylist does not change this run.
            final Playlist original = currentPlaylist;
            
            if (original != null) {
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing filename is null, which passes the empty check. If the save flag is
                // set, savePlaylist then rejects the null filename with ERROR_SAVING.
                final boolean saveAfter = (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final String currentPlaylistId = original.id;
                Playlist expanded = null;
                
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                }
                else if (original != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander is kept in a field so a cancel arriving on the main thread
                        // can stop it mid-expansion.
                        expander = new Playlist.PlaylistExpander(original.id, original.title);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            
                            // The expander starts from the original playlist's lists and is then
                            // given the four resource arrays. A resource id missing from the
                            // intent defaults to 0.
                            expander.files = original.files;
                            expander.descriptions = original.descriptions;
                            expander.titles = original.titles;
                            expander.trackTypes = original.trackTypes;
                            
                            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // Cancellation is checked before the result, so an expansion that was cancelled is
                // reported as CANCELLED_EXPANDING even if it produced a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                else if (expanded == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
                else {
                    // The audio service is told before the broadcast is sent and before
                    // currentPlaylist is replaced.
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    
                    // Tell the audio service about the playlist that has been expanded.
                    AudioService.onPlaylistExpanded(expanded);
                    
                    if (expanded != null) {
                        final Intent newIntent = new Intent();
                        newIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        newIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        
                        broadcaster.sendBroadcast(newIntent);
                    }
                    
                    // Save the expanded playlist if appropriate.
                    if (saveAfter) {
                        // Saving runs in the same request after the EXPANDED broadcast, so
                        // receivers may get PLAYLIST_SAVED or ERROR afterwards.
                        savePlaylist(expanded, filename);
                    }
                    return;
                }
            }
            else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever the shared playlist is at this moment. A null playlist or filename
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
            return;
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The status extra is read from the field, so callers set the status first, as each caller
     * here does.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(ACTION_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcaster.sendBroadcast(newIntent);
    }
    
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                
                // The file object is stored in the field before load runs, so onStartCommand or
                // onDestroy can mark it cancelled during the load.
                playlistFile.load(this, filename);
                
                if (playlistFile.isCancelled() || (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
                    return loadedPlaylist;
                }
                else {
                    final long age = now - playlistFile.timestamp;
                    // A negative age, meaning a timestamp in the future, also counts as stale. For
                    // example, with a one-day limit of 86,400,000 ms, a file written two days
                    // earlier has an age of 172,800,000 and returns null with status STALE.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistManagerStatus.STALE);
                        return null;
                    }
                    
                    loadedPlaylist = new Playlist(playlistFile, this);
                    setStatus(PlaylistManagerStatus.FRESH);
                    
                    // Tell the audio service about the newly loaded playlist.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                    return loadedPlaylist;
                }
            } catch (final FileNotFoundException e) {
                // This exception is thrown when there is no file to be found.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND instead of ERROR_LOADING.
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // The rejection is broadcast with the filename, which may be null.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistManagerStatus.SAVING);
        
        // Replaces the field, so a cancel arriving during the save now targets this save rather
        // than an earlier load.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        
        try {
            DataOutputStream dataOutputStream = null;
            
            try {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
                // openFileOutput writes to the app's private files directory, and MODE_PRIVATE
                // replaces any existing file of that name.
                dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                playlistFile.write(dataOutputStream);
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
            } catch (final IOException e) {
                // The file is marked failed and the exception is rethrown to the outer catch,
                // which reports ERROR_SAVING.
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                throw e;
            }
            finally {
                // The nested try makes close() run even when flush() throws. Either failure also
                // goes to the outer catch.
                if (dataOutputStream != null) {
                    try {
                        dataOutputStream.flush();
                    } finally {
                        dataOutputStream.close();
                    }
                }
            }
            
            // Reached only when writing, flushing and closing all succeeded. The return below
            // skips the error report that follows the catch.
            setStatus(PlaylistManagerStatus.SAVED);
            final Intent newIntent = new Intent();
            newIntent.setAction(ACTION_PLAYLIST_SAVED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            newIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcaster.sendBroadcast(newIntent);
            return;
        } catch (final IOException e) {
            e.printStackTrace();
        }
        
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Keeps the field and the stored copy in step, so the error broadcasts and getStatus report
     * the same value.
     */
    private void setStatus(final PlaylistManagerStatus setTo) {
        status = setTo;
        
        final SharedPreferences playlistPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (playlistPrefs != null) {
            final SharedPreferences.Editor playlistPrefsEditor = playlistPrefs.edit();
            if (playlistPrefsEditor != null) {
                playlistPrefsEditor.putString("STATUS", status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows this call.
                playlistPrefsEditor.commit();
            }
        }
    }
}
