/*
 * Saves one named cache map from AudioCacheService to the app's private file of that name, then
 * reports SAVED or ERROR by a local broadcast carrying the request's extras. It first posts a
 * foreground notification, which a service started through startForegroundService must do soon
 * after it starts. Its write helper is shared with AudioCacheUpdater.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, answering SAVED or ERROR.
 * It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification that a service started with startForegroundService owes. */
    static void showForeground(Service service) {
        // The id is one above the download notification's id, so this notification does not
        // replace that one.
        service.startForeground(R.id.audio_download_notification + 1,
                new NotificationCompat.Builder(service, "audio_cache").setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel)).build());
    }

    static void write(Service service, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE truncates the file, so afterward it holds only this map.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(service.openFileOutput(fileName, MODE_PRIVATE)))) {
            map.write(out);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this);
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // A name with no registered map also ends as ERROR, and the file is left untouched.
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, fileName, map);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.lannedor.newalbum.AudioCacheSaver.broadcast." + result)
                .addCategory(AudioCacheService.BROADCAST_CATEGORY).putExtras(intent));
    }
}
