/*
 * Marks one track as downloaded in a named cache file. It takes the map AudioCacheService holds
 * for that name, else reads the file, else starts an empty map. It then sets the track's path,
 * keep flag and DOWNLOADED status and writes the whole map back. The outcome goes out as a local
 * broadcast carrying the request's extras.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file other than the current one, then
 * answers SAVED (with the request's autoplay extras) or ERROR. It is started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_KEY = "com.lannedor.newalbum.extra.KEY";
    private static final String EXTRA_PATH = "com.lannedor.newalbum.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showForeground(this);
        String fileName = intent.getStringExtra("com.lannedor.newalbum.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException e) {
                    // No file yet means nothing is recorded, so the track becomes the first entry.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra(EXTRA_PATH));
            map.setCached(key, true);
            // The status is set last, so a status listener on a registered map hears of the
            // download only after the path and keep flag are in place.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lannedor.newalbum.AudioCacheUpdater.broadcast." + result)
                .addCategory(AudioCacheService.BROADCAST_CATEGORY).putExtras(intent));
    }
}
