/*
 * Runs as a queued background service that loads the one cache file named in the request and
 * stores the map it reads in AudioCacheService under that name. It reports by a local broadcast
 * whose action ends in the outcome. The broadcast carries the request's extras back, so a listener
 * can tell which file it concerns.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file of the app's files into a map and registers it under the file's name with
 * AudioCacheService, answering LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    static final String BROADCAST_PREFIX = "com.lannedor.newalbum.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /** The map a cache file of the app's files holds; FileNotFoundException when there is none. */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            return AudioCacheMap.read(in);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "LOADED";
        try {
            // A missing file is reported apart from other failures; a malformed file, e.g. one
            // with an unknown status name, throws a RuntimeException and counts as ERROR.
            AudioCacheService.registerCacheMap(fileName, read(this, fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + result)
                .addCategory(AudioCacheService.BROADCAST_CATEGORY).putExtras(intent));
    }
}
