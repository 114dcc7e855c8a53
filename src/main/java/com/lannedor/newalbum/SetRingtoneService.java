/*
 * Turns one track into a system default sound. The track's bytes come from an app asset, a file in
 * the download cache or the network, in that order of preference. They are written into the shared
 * ringtones, notifications or alarms folder and registered in the MediaStore. The MediaStore uri
 * is then set as the default for the chosen type. Every outcome ends in one local broadcast:
 * RINGTONE_SET with the uri, or ERROR with the exception's message.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to external storage, adds it to the MediaStore and makes it the default sound of
 * RINGTONE_TYPE (1 ringtone, 2 notification, 4 alarm); answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * All extras and both result actions are named with this prefix, so senders and listeners must
     * use the same full strings.
     */
    private static final String PREFIX = "com.lannedor.newalbum.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // TYPE_ALARM (4) picks the alarms folder and TYPE_NOTIFICATION (2) the notifications
            // folder; any other value, 1 or not, lands in the ringtones folder. A value outside 1,
            // 2 and 4 also leaves all three IS_ flags below false.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String name = AudioItem.getFileName(item.url);
            // May be null, and the source choice below then skips the cache.
            AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE_NAME);
            byte[] data;
            // An asset is opened under the folder extra when that extra is non-empty, otherwise at
            // its bare url. A cached copy is read from its file path before the network is tried.
            try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)
                    : cache != null && cache.isCached(item.url) ? new FileInputStream(cache.getFilePath(item.url))
                    : new URL(item.url).openStream()) {
                // The whole track is held in memory, so the stream is closed before any writing
                // starts.
                data = Playlist.readAll(in);
            }
            // The content type is guessed from the file name's extension; an unknown extension
            // falls back to audio/mpeg.
            String mimeType = URLConnection.guessContentTypeFromName(name);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The three flags mark the entry for the one sound list that matches the type, and
            // IS_MUSIC false keeps it out of music listings.
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the MediaStore places the file in the shared folder and the app
                // writes it through the store.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // When the insert is refused nothing is written, and the null uri is turned into
                // an error below.
                if (uri != null) {
                    try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                        out.write(data);
                    }
                }
            } else {
                // Before scoped storage the file is written first, and the MediaStore row then
                // points at it through the DATA path.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is ignored; a folder that can't be made shows up as an
                // IOException from the FileOutputStream.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    out.write(data);
                }
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            }
            // Covers a refused insert on either branch, so setActualDefaultRingtoneUri never sees
            // null.
            if (uri == null) {
                throw new IOException("MediaStore refused " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "URI", uri.toString());
        } catch (IOException | RuntimeException e) {
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // never absent.
            result = new Intent(PREFIX + "ERROR").putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // The DEFAULT category is added to both results, so a receiver's filter must list that
        // category to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
