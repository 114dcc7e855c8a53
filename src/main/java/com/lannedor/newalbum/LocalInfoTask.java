/*
 * An ActiveTask that runs MediaMetadataRetriever on a background thread over an asset descriptor's
 * byte range. It hands the extracted title and bitrate to a ShoutcastTask.Callback on the main
 * thread.
 */
package com.lannedor.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's title and bitrate (in kbps) from the file itself.
 */
class LocalInfoTask extends ActiveTask<AssetFileDescriptor> {
    private final ShoutcastTask.Callback callback;

    LocalInfoTask(ShoutcastTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because an asset descriptor can point into the
            // packed application file rather than a file of its own.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            TrackMetadata metadata = new TrackMetadata();
            metadata.songTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // The retriever reports bits per second, so 128000 becomes 128; a missing value gives
            // 0.
            metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
            return metadata;
        } catch (RuntimeException e) {
            // Unreadable sources and non-numeric bitrates end here, returning empty metadata
            // instead of failing the task.
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
                // The descriptor is closed here, so callers hand it over and must not use it
                // afterwards.
                files[0].close();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
