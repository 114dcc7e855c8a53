/*
 * Keeps a current map of audio cache items keyed by uri and coordinates separate loader, saver,
 * updater and downloader services through local broadcasts. Start commands and bound callers
 * trigger loads, saves, downloads and deletes. Four inner receivers, registered in onCreate and
 * unregistered in onDestroy, take the helpers' results, update shared state and rebroadcast the
 * service's own events. loadingFileName, savingFileName and queuedFileName allow one load and one
 * save per name at a time. pendingDownloads and activeDownloads track running downloads; when the
 * count reaches zero the cache is saved if lastActivityTime is newer than lastSaveTime, and the
 * service leaves the foreground.
 */
package com.lannedor.newalbum;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheListener methods at the end delegate to audioCacheMap. Each one checks for null,
 * because onDestroy drops the map while bound clients may still call in.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Handles the loader's results in two modes. In merge-and-delete mode a loaded file is folded
     * into the current map and then discarded. In normal mode the loaded file becomes the current
     * cache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction ();
            if ( "com.lannedor.newalbum.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.length() > 0 ) {
                    // The flag defaults to false, so a LOADED broadcast without it takes the
                    // normal branch below.
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    boolean hasLoaded = false;
                    if ( mergeAndDelete ) {
                        // The current file is never merged into itself here. For that name, the
                        // LOADED broadcast in merge mode does nothing.
                        if ( fileName.length() > 0  && ! fileName.equals(currentFileName) ) {
                            // Only a map already registered under fileName in the static table is
                            // used. If none is found, hasLoaded stays false and no LOADED
                            // broadcast goes out.
                            AudioCacheMap cacheMap = getCacheMap(fileName);
                            if ( cacheMap != null ) {
                                // The listeners are rebound so that delete results and status
                                // changes from the adopted map reach this service's broadcasts and
                                // the itemListener.
                                cacheMap.deleteListener = mapDeleteListener;
                                cacheMap.statusListener = itemListener;
                                // The loaded map absorbs the current one, not the other way round.
                                // The reference check keeps a map from merging with itself.
                                if ( cacheMap != audioCacheMap && audioCacheMap != null ) {
                                    cacheMap.merge(audioCacheMap);
                                }
                                // After adoption, the merged map is registered under
                                // currentFileName, so getCacheMap(currentFileName) and later saves
                                // of the current name reach the merged data.
                                audioCacheMap = cacheMap;
                                registerCacheMap(currentFileName, audioCacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The FileDeleter callback is empty, so neither
                                // success nor failure of this deletion is broadcast.
                                File cachePath = getFileStreamPath(fileName);
                                final String key = cachePath.getAbsolutePath();
                                if ( cachePath.exists() ) {
                                    FileDeleter task = new FileDeleter(
                                            success -> {
                                            }
                                    );
                                    task.execute(key);
                                }
                                // puts this item into 'not found' cache
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                                // Dropping the merged-away name from the static table leaves only
                                // the current name pointing at the merged map.
                                if ( cacheMaps != null ) {
                                    cacheMaps.remove(fileName);
                                }
                                hasLoaded = true;
                            }
                        }
                        // Bumping lastActivityTime makes hasChanged true, so the next
                        // saveIfChanged writes the merged result under the current name.
                        if ( hasLoaded ) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else if ( fileName.equals(loadingFileName) ) {
                        // loadingFileName is cleared only after this call. If switchCache finds no
                        // registered map, its inner load(fileName) therefore returns at once
                        // instead of starting a second loader.
                        switchCache(fileName, true);
                        // A queued request for the same name is already satisfied by this load, so
                        // it is dropped.
                        if ( fileName.equals(queuedFileName) ) {
                            queuedFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if ( mergeAndDelete ) {
                    // puts this item into 'not found' cache
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                }
                else if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                if ( mergeAndDelete ) {
                }
                else if ( fileName != null && fileName.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * This is the name the loader is currently working on; "" means no load is running. load()
     * sets it, and the loader receiver clears it on any outcome for that name.
     */
    private String loadingFileName;

    /**
     * All three saver outcomes clear savingFileName and then start any load that was queued behind
     * the save. For example, saving "a" with "b" queued ends with load("b") and an empty queue.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction ();
            if ( "com.lannedor.newalbum.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    // lastSaveTime is set only on success. A cancelled or failed save leaves
                    // hasChanged true, so a later saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        // load() clears queuedFileName itself when it starts. The explicit clear
                        // on the next line also drops the name when load declines because that
                        // name is already loading.
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if ( fileName != null && fileName.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        load(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * This is the name of the save in progress; "" means none. startSaver will not start a second
     * save for the same name while it is set.
     */
    private String savingFileName;

    /**
     * Handles the results of the updater, which persists downloads made for a cache file other
     * than the current one. Here the uri arrives under EXTRA_KEY rather than EXTRA_FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction ();

            if ( "com.lannedor.newalbum.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if ( uri != null && uri.length() > 0 ) {
                    final String path = intent.getStringExtra(EXTRA_PATH);

                    // The autoplay PendingIntent fires before the bookkeeping. If it has been
                    // cancelled, the send is skipped without an error.
                    if ( intent.getBooleanExtra(EXTRA_AUTOPLAY, false) ) {
                        PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if ( pintent != null ) {
                            try {
                                pintent.send ();
                            }
                            catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a uri this service counted as pending decrements activeDownloads. A uri
                    // that was not pending is still rebroadcast as downloaded, so listeners learn
                    // its path.
                    if ( isPending(uri) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(uri);
                            if ( pendingDownloads.isEmpty() ) {
                                // The set is dropped when it becomes empty; isPending and
                                // addPending treat null as an empty set.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        activeDownloads--;

                        // For example, with one active download a completion brings the count from
                        // 1 to 0. That triggers a save of the current cache and
                        // stopForeground(true), which also removes the notification. The clamp
                        // keeps extra completions from driving the count negative.
                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if ( uri != null && uri.length() > 0 ) {
                    if ( isPending(uri) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(uri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ( "com.lannedor.newalbum.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                final String uri = intent.getStringExtra(EXTRA_KEY);
                if ( uri != null && uri.length() > 0 ) {
                    if ( isPending(uri) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(uri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;

                        if ( activeDownloads <= 0 ) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events. A broadcast counts as fromMyCache when its cache-file extra
     * equals currentFileName. Otherwise it is acted on only if the current map already holds the
     * uri.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction ();
            String file = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // A missing cache-file extra makes fromMyCache false, so such events depend entirely
            // on hasItem.
            boolean fromMyCache = file != null && file.equals(currentFileName);

            if ( "com.lannedor.newalbum.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( uri != null && uri.length() > 0 ) {
                    if ( fromMyCache || audioCacheMap.hasItem(uri) ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // Setting the status fires itemListener, which sends STATUS_CHANGE.
                        // addPending marks the uri so that its completion later decrements
                        // activeDownloads; the set ignores a uri added twice.
                        audioCacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        addPending(uri);
                        broadcastDownloading(uri, path);
                    }
                }
            }
            if ( "com.lannedor.newalbum.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( uri != null && uri.length() > 0 ) {
                    if ( fromMyCache || audioCacheMap.hasItem(uri) ) {
                        final String path = intent.getStringExtra(EXTRA_TO_PATH);

                        // The cached flag is set before the status, so listeners reacting to
                        // DOWNLOADED already see the item as cached.
                        audioCacheMap.setCached(uri, true);
                        audioCacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);

                        if ( intent.getBooleanExtra(EXTRA_AUTOPLAY, false) ) {
                            PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if ( pintent != null ) {
                                try {
                                    pintent.send ();
                                }
                                catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // This decides whether this completion counts against activeDownloads:
                        // always when the download belongs to the current cache, otherwise only
                        // when the uri is pending. It must be checked before the removal below,
                        // because removal makes isPending false.
                        boolean stopForeground = true;
                        if ( ! fromMyCache && ! isPending(uri) ) {
                            stopForeground = false;
                        }
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(uri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uri, path);

                        if ( stopForeground ) {
                            activeDownloads--;

                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs whether or not the current map has the uri. A download tagged with
                    // another cache file is handed to AudioCacheUpdater as a foreground service,
                    // with the original extras plus the file, key and path. All three must be
                    // non-empty.
                    if ( ! fromMyCache ) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if ( file != null && ! file.isEmpty() &&
                                uri != null && ! uri.isEmpty() &&
                                path != null && ! path.isEmpty() ) {
                            Intent serviceIntent = new Intent("com.lannedor.newalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            if ( intent != null ) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, file);
                            serviceIntent.putExtra(EXTRA_KEY, uri);
                            serviceIntent.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            else if ( "com.lannedor.newalbum.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( uri != null && uri.length() > 0 ) {
                    if ( fromMyCache || audioCacheMap.hasItem(uri) ) {
                        long progressBytes = intent.getLongExtra("com.lannedor.newalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.lannedor.newalbum.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra(EXTRA_TO_PATH);

                        String fileName = "";
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                fileName = path.substring(pos + 1);
                            } else {
                                fileName = path;
                            }
                        }

                        // The shared builder is reused, so earlier settings stay in place. Posting
                        // under the same id that startForeground used replaces the foreground
                        // notification rather than adding a second one.
                        Notification notification = getNotificationBuilder()
                                          .setContentText(fileName)
                                          .setProgress((int) totalBytes, (int) progressBytes, false)
                                          .build();
                        notificationManager.notify (R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ( "com.lannedor.newalbum.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( uri != null && uri.length() > 0 ) {
                    if ( fromMyCache || audioCacheMap.hasItem(uri) ) {
                        audioCacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        boolean stopForeground = true;
                        if ( ! fromMyCache && ! isPending(uri) ) {
                            stopForeground = false;
                        }
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(uri);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        if ( stopForeground ) {
                            activeDownloads--;

                            if ( activeDownloads <= 0 ) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ( "com.lannedor.newalbum.FileDownloader.broadcast.ERROR".equals(action) ) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if ( uri != null && uri.length() > 0 ) {
                    if ( fromMyCache || audioCacheMap.hasItem(uri) ) {
                        audioCacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if ( message != null && message.length() > 0) {
                            broadcastError(message);
                        }
                        else {
                            broadcastError();
                        }

                        boolean stopForeground = true;
                        if (!fromMyCache && !isPending(uri)) {
                            stopForeground = false;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (stopForeground) {
                            activeDownloads--;

                              if (activeDownloads <= 0) {
                                  activeDownloads = 0;
                                  saveIfChanged();
                                  stopForeground(true);
                              }
                          }
                    }
                }
            }
        }
    }

    /**
     * These are the actions onStartCommand dispatches on. ACTION_START and SET_ITEM are accepted
     * but do nothing.
     */
    public static final String ACTION_START = "com.lannedor.newalbum.AudioCache.action.START";
    public static final String SAVE_CACHE = "com.lannedor.newalbum.AudioCache.action.SAVE_CACHE";
    public static final String LOAD_CACHE = "com.lannedor.newalbum.AudioCache.action.LOAD_CACHE";
    public static final String SET_ITEM = "com.lannedor.newalbum.AudioCache.action.SET_ITEM";
    public static final String DOWNLOAD = "com.lannedor.newalbum.AudioCache.action.DOWNLOAD";
    public static final String DELETE = "com.lannedor.newalbum.AudioCache.action.DELETE";

    public static final String EXTRA_FILENAME = "com.lannedor.newalbum.extra.FILENAME";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lannedor.newalbum.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_KEY = "com.lannedor.newalbum.extra.KEY";
    private static final String EXTRA_FROM_URI = "com.lannedor.newalbum.extra.FROM_URI";
    private static final String EXTRA_PATH = "com.lannedor.newalbum.extra.PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.lannedor.newalbum.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.lannedor.newalbum.extra.FILE";
    /**
     * Every outgoing broadcast and every filter registered in onCreate carries this category. A
     * broadcast matches a filter only if all of the intent's categories appear in that filter.
     */
    public static final String BROADCAST_CATEGORY = "android.intent.category.DEFAULT";
    /**
     * These are the events this service sends to its local listeners. The FileDownloader,
     * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater actions it listens for are written
     * inline where they are used.
     */
    public static final String BROADCAST_DOWNLOADED = "com.lannedor.newalbum.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "com.lannedor.newalbum.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "com.lannedor.newalbum.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_SAVED = "com.lannedor.newalbum.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_CANCELLED = "com.lannedor.newalbum.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED = "com.lannedor.newalbum.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.lannedor.newalbum.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_STATUS_CHANGE = "com.lannedor.newalbum.AudioCache.broadcast.STATUS_CHANGE";
    public static final String BROADCAST_DELETED = "com.lannedor.newalbum.AudioCache.broadcast.DELETED";
    public static final String EXTRA_STATUS = "com.lannedor.newalbum.extra.STATUS";
    public static final String EXTRA_TO_PATH = "com.lannedor.newalbum.extra.TO_PATH";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lannedor.newalbum.extra.MERGE_AND_DELETE";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.lannedor.newalbum.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUTOPLAY = "com.lannedor.newalbum.extra.AUTOPLAY";

    /**
     * This static table is keyed by cache file name and shared by every service instance through
     * registerCacheMap and getCacheMap. It is created lazily, so getCacheMap returns null before
     * the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Receives the outcome of deletions made by the map itself. Success becomes a DELETED
     * broadcast; failure becomes an ERROR broadcast carrying the formatted message and the key.
     */
    private AudioCacheMap.DeleteListener mapDeleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if ( success ) {
                broadcastDeleted(key, path);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, path) );
            }
        }
    };

    /**
     * This is the current map. switchCache and the merge path replace it, and onDestroy sets it to
     * null.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(mapDeleteListener);
    /**
     * This stays "" until switchCache sets it. It is the default name for SAVE_CACHE and
     * LOAD_CACHE, the name saveIfChanged saves, and the tag put on each download started here.
     */
    String currentFileName = "";
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each status change and each completed load stamps lastActivityTime; only a successful save
     * stamps lastSaveTime. hasChanged compares the two.
     */
    private long lastActivityTime;
    private long lastSaveTime;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * startDownload raises this count for each download it actually starts, and download
     * completions lower it. Reaching zero saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Each status change stamps lastActivityTime, so the cache counts as changed. It then
     * broadcasts STATUS_CHANGE with the enum name and the key under EXTRA_FILE, and forwards the
     * change to listener when one is set.
     */
    private StatusListener itemListener = new StatusListener () {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(BROADCAST_CATEGORY);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, key);
            localBroadcastManager.sendBroadcast(intent);

            if ( listener != null ) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * This holds a load waiting for the current save to finish; the saver receiver starts it on
     * any save outcome. "" means nothing is queued.
     */
    private String queuedFileName = "";
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * This holds the uris whose completion should lower activeDownloads. It is null whenever it
     * would be empty.
     */
    private Set<String> pendingDownloads;

    /**
     * All setup happens in onCreate, so nothing here depends on a Context.
     */
    public AudioCacheService() {
    }


    /**
     * A null map removes the name's entry, and a null or empty name is ignored. The backing
     * ConcurrentHashMap rejects null values, so removal is the only way to clear an entry.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if ( cacheMaps != null ) {
                if ( cacheMap != null ) {
                    cacheMaps.put(fileName, cacheMap);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the table exists, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if ( fileName != null && fileName.length() > 0 ) {
            if ( cacheMaps != null ) {
                return cacheMaps.get(fileName);
            }
        }
        return null;
    }


    /**
     * A new binder wrapping this service is returned on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<> (this);
    }


    @Override
    public void onCreate() {
        super.onCreate ();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null or the shared EMPTY map is replaced with a fresh one before the status listener
        // is attached, so status changes reach this instance's itemListener.
        if ( audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY ) {
            audioCacheMap = new AudioCacheMap(mapDeleteListener);
        }
        audioCacheMap.statusListener = itemListener;

        // prepares downloader receiver
        if ( downloaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.lannedor.newalbum.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lannedor.newalbum.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lannedor.newalbum.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lannedor.newalbum.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lannedor.newalbum.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            downloaderReceiver = new FileDownloaderReceiver ();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver (downloaderReceiver, intentFilter);
            }
        }

        // prepares saver receiver
        if ( saverReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.lannedor.newalbum.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            saverReceiver = new AudioCacheSaverReceiver ();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver (saverReceiver, intentFilter);
                savingFileName = "";
            }
        }

        // prepares loader receiver
        if ( loaderReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.lannedor.newalbum.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            loaderReceiver = new AudioCacheLoaderReceiver ();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver (loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        // prepares updater receiver
        if ( updaterReceiver == null ) {
            IntentFilter intentFilter = new IntentFilter("com.lannedor.newalbum.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lannedor.newalbum.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(BROADCAST_CATEGORY);
            updaterReceiver = new AudioCacheUpdaterReceiver ();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver (updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver (downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver (saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver (loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver (updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if ( audioCacheMap != null ) {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy ();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory ();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved (rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction ();
        if ( action.equals (ACTION_START) ) {
        }
        else if ( action.equals (SAVE_CACHE) ) {
            String fileName = intent.getStringExtra (EXTRA_FILENAME);
            if ( fileName == null || fileName.length() == 0 ) {
                if ( currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);
            // For example, with onlyIfChanged true, lastActivityTime 2000 and lastSaveTime 1500,
            // hasChanged is true and the save starts. With both at 1500 it is skipped.
            if ( ! onlyIfChanged || hasChanged() ) {
                save(fileName);
            }
        }
        else if ( action.equals (LOAD_CACHE) ) {
            String fileName = intent.getStringExtra (EXTRA_FILENAME);
            if ( fileName == null || fileName.length() == 0 ) {
                if ( currentFileName != null && currentFileName.length() > 0 ) {
                    fileName = currentFileName;
                }
            }
            load(fileName);
        }
        else if ( action.equals (SET_ITEM) ) {
        }
        else if ( action.equals (DOWNLOAD) ) {
            String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
            // The OVERWRITE extra of the request becomes startDownload's forceDownload argument.
            boolean overwrite = intent.getBooleanExtra("com.lannedor.newalbum.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent pintent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            startDownload (fromUri, overwrite, autoplay, pintent);
        }
        else if ( action.equals (DELETE) ) {
            String fromUri = intent.getStringExtra (EXTRA_FROM_URI);
            delete (fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Tells listeners that a download has started, giving the source uri and the target path.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
        intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic error carries an empty EXTRA_FILE and no message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The fileName argument is sent under EXTRA_ERROR_MESSAGE and key under EXTRA_FILE. Both
     * callers pass a formatted "unable to delete" string as fileName.
     */
    final void broadcastFileError(String key, String fileName) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_ERROR);
        intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, fileName);
        intent.putExtra(AudioCacheService.EXTRA_FILE, key);
        localBroadcastManager.sendBroadcast(intent);
    }


    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_CANCELLED);
        intent.addCategory (BROADCAST_CATEGORY);
        intent.putExtra (EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The message text goes under EXTRA_FILE, not EXTRA_ERROR_MESSAGE.
     */
    final void broadcastError(String message) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_ERROR);
        intent.addCategory (BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FILE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_SAVED);
        intent.addCategory (BROADCAST_CATEGORY);
        intent.putExtra (EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction (BROADCAST_LOADED);
        intent.addCategory (BROADCAST_CATEGORY);
        intent.putExtra (EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(BROADCAST_CATEGORY);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes fileName the current cache. With no registered map, a fresh map is created, registered
     * and a load is requested. Otherwise the registered map is adopted, and when forceLoad is set
     * it first absorbs the current map's items. currentFileName is updated in both cases.
     */
    final void switchCache(String fileName, boolean forceLoad) {
        AudioCacheMap cacheMap = getCacheMap(fileName);

        // sets current cache map otherwise creates it
        if ( cacheMap == null ) {
            audioCacheMap = new AudioCacheMap (mapDeleteListener);
            audioCacheMap.statusListener = itemListener;
            registerCacheMap(fileName, audioCacheMap);
            load(fileName);
        }
        else {
            cacheMap.deleteListener = mapDeleteListener;
            cacheMap.statusListener = itemListener;
            if ( forceLoad && audioCacheMap != null && cacheMap != audioCacheMap ) {
                cacheMap.merge(audioCacheMap);
            }
            audioCacheMap = cacheMap;
        }
        currentFileName = fileName;
    }

    /**
     * Saves the current map under fileName, whatever name is currently active.
     */
    final void save(String fileName) {
        startSaver(fileName, audioCacheMap);
    }



    /**
     * A null uri or a null set gives false.
     */
    final boolean isPending(String uri) {
        if ( pendingDownloads != null && uri != null ) {
            return pendingDownloads.contains(uri);
        }
        return false;
    }

    /**
     * ArraySet keeps the small set of pending uris compact. The set is created on first use.
     */
    private void addPending(String uri) {
        if ( pendingDownloads == null ) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    // the cache changed since it was last saved
    private boolean hasChanged() {
        // For example, lastActivityTime 3000 and lastSaveTime 2500 means changed. Equal stamps,
        // including both being 0 before any activity, mean unchanged.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * This always targets currentFileName. startSaver ignores an empty name, so nothing is saved
     * before switchCache has run. lastSaveTime is updated only when SAVED arrives.
     */
    private void saveIfChanged() {
        if ( hasChanged() ) {
            System.currentTimeMillis();
            startSaver(currentFileName, audioCacheMap);
        }
    }

    /**
     * The map is registered under the name before the saver starts, so getCacheMap(fileName)
     * returns it while the save runs. A request for a name already being saved is dropped. A
     * different name overwrites savingFileName.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {
        if ( fileName != null && fileName.length() > 0 && cacheMap != null && ! fileName.equals(savingFileName) ) {
            Intent intent = new Intent (this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A request for the name already loading is dropped. Otherwise the loader is started as a
     * plain service, and a queued request for the same name is cleared.
     */
    final void load(String fileName) {
        if ( fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFileName) ) {
            Intent intent = new Intent (this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loadingFileName = fileName;
            startService(intent);
            if ( fileName.equals(queuedFileName) ) {
                queuedFileName = "";
            }
        }
    }


    /**
     * The builder is created once and reused by both startDownload and the progress updates. Its
     * ongoing flag and only-alert-once flag make later updates replace the notification silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext (), "audio_cache")
                    .setContentTitle(getString (R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing( true )
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }


    /**
     * When set, this receives each status change after the STATUS_CHANGE broadcast.
     */
    private CacheListener.StatusListener listener;
    /**
     * Starts a download with no forced overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * The service enters the foreground only when a download is started, not for a uri that is
     * already cached. A uri that is already pending returns true without being counted again.
     * Returns false when there is no map, no uri, or no network.
     */
    public final boolean startDownload(final String uri, boolean forceDownload, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a pending uri returns before any notification or counter change.
        if ( isPending(uri) ) {
            return true;
        }

        // Building notification
        Notification notification = getNotificationBuilder()
                                     .setContentText("")
                                     .build();

        if ( audioCacheMap != null && uri != null && uri.length() > 0 ) {
            // If the file is cached and present on disk, the item is marked READY and
            // ALREADY_IN_CACHE is sent without counting a download. If the recorded file is
            // missing, execution falls through to download it again.
            if ( ! forceDownload && audioCacheMap.isCached(uri) ) {
                String path = audioCacheMap.getFilePath(uri);
                if ( new File(path).exists() ) {
                    audioCacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(AudioCacheService.BROADCAST_CATEGORY);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // With no network, the method returns false and the status is left unchanged.
            if (NetworkUtil.isAvailable()) {
                audioCacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

                // The directory is created first, and the new path is stored in the map before the
                // downloader starts, so getFilePath and the EXTRA_TO_PATH extra agree.
                new File(audioCacheMap.getDirectory()).mkdirs();
                String path = audioCacheMap.createFilePath(uri);
                audioCacheMap.setFilePath (uri, path);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, uri);
                intent.putExtra(EXTRA_TO_PATH, audioCacheMap.getFilePath(uri));
                intent.putExtra("com.lannedor.newalbum.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);

                // The FileDownloaderReceiver compares this tag with currentFileName. If the cache
                // is switched before the download completes, the completion takes the other-cache
                // path.
                intent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                intent.putExtra(AudioCacheService.EXTRA_TIMESTAMP, System.currentTimeMillis());

                if ( autoplayIntent != null ) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                intent.putExtra("com.lannedor.newalbum.extra.OVERWRITE", false);

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.lannedor.newalbum.extra.UNACCEPTABLE_MIME_TYPES", list);
                // The count rises before startForeground, so a completion arriving afterwards
                // finds at least one active download.
                activeDownloads++;

                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // The uri becomes pending only after the downloader has been started. A concurrent
                // request for the same uri made before this point is not blocked by isPending.
                addPending(uri);
                return true;
            }
        }

        return false;
    }


    /**
     * Deletes a cached item's file. It requires a map, a non-empty uri and an available network,
     * and the item must be cached; otherwise it returns false. It returns true once the item is
     * cached, even if the path is empty. An existing file is deleted asynchronously and the result
     * is broadcast from the callback. A missing file just resets the flags, with no broadcast.
     */
    public final boolean delete(String uri) {
        if (audioCacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkUtil.isAvailable()) {
                if ( audioCacheMap.isCached(uri) ) {
                    final String path = audioCacheMap.getFilePath(uri);
                    if ( path != null && path.length() > 0 ) {
                        File file = new File(path);
                        if (file.exists()) {

                            FileDeleter task = new FileDeleter(
                                    new FileDeleter.Callback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            if (success) {
                                                audioCacheMap.setCached(uri, false);
                                                audioCacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                                broadcastDeleted(uri, path);
                                            } else {
                                                broadcastFileError(uri, getString(R.string.unable_to_delete_file, path) );
                                            }
                                        }
                                    }
                            );
                            task.execute(path);
                        } else {
                            audioCacheMap.setCached(uri, false);
                            audioCacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when there is no map, for example after onDestroy.
     */
    public final CacheItem getItem(String key) {
        CacheItem item;
        if ( audioCacheMap != null ) {
            item = audioCacheMap.getItem (key);
        }
        else {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean hasItem(String key) {
        if ( audioCacheMap != null ) {
            return audioCacheMap.hasItem(key);
        }
        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if ( audioCacheMap != null ) {
            return audioCacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if ( audioCacheMap != null ) {
            return audioCacheMap.getFilePath(key);
        }
        return "";
    }

    /**
     * Like the other setters, this silently does nothing once the map is gone.
     */
    public final void setProgress(String key, int progress) {
        if ( audioCacheMap != null ) {
            audioCacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if ( audioCacheMap != null ) {
            audioCacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setCached(String key, boolean state) {
        if ( audioCacheMap != null ) {
            audioCacheMap.setCached(key, state);
        }
    }




    /**
     * This extra tags downloads with the cache file that requested them; both startDownload and
     * the FileDownloaderReceiver use it.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.lannedor.newalbum.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_TIMESTAMP = "com.lannedor.newalbum.extra.TIMESTAMP";

    /**
     * Reads the flag from the private "AudioCacheService" preferences under "notfound_" plus the
     * name. For example, "a.cache" is looked up as "notfound_a.cache". An empty name gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if ( fileName.length() > 0 ) {
            SharedPreferences pref = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( pref != null ) {
                return pref.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Writes the same key that isNotFound reads, set to true. apply() updates the in-memory
     * preferences at once and writes to disk in the background. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if ( fileName != null && fileName.length() > 0 ) {
            SharedPreferences pref = context.getSharedPreferences( "AudioCacheService", MODE_PRIVATE );
            if ( pref != null ) {
                SharedPreferences.Editor editor = pref.edit();
                if ( editor != null ) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

}
