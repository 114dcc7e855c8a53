/*
 * An IntentService that queues download requests and runs them one at a time on its single worker
 * thread. Each response is streamed into a .part file, which is renamed over the target only once
 * it is complete. Every step is reported as a local broadcast whose action is BROADCAST_PREFIX
 * plus the result word, carrying the request's own extras. Cancels are recorded per uri on the
 * main thread in a static map, and the worker checks that map before starting and between reads.
 */
package com.lannedor.newalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, answering DOWNLOADING, PROGRESS,
 * then DOWNLOADED, CANCELLED or ERROR with the request's extras. CANCEL ends a download of the
 * same uri that started before the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService {
    static final String ACTION_CANCEL = "com.lannedor.newalbum.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.lannedor.newalbum.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.lannedor.newalbum.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.lannedor.newalbum.extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = "com.lannedor.newalbum.extra.TIMESTAMP";

    /** The time of the latest cancel asked for each uri. */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, on the main thread, while a download runs on the worker.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A later cancel replaces an earlier one for the same uri. With no TIMESTAMP, the
            // cancel is stamped with the current time, so it stops any download of that uri whose
            // start time is not later.
            cancelRequests.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel intent is still queued to the worker, so onHandleIntent sees it too and has
        // to skip it.
        return super.onStartCommand(intent, flags, startId);
    }

    private static boolean isCancelled(String uri, long startedAt) {
        Long cancelledAt = cancelRequests.get(uri);
        // Example: a download stamped 1000 is stopped by a cancel stamped 1000 or 1500, but a
        // request stamped 2000 that is queued after that cancel runs normally.
        return cancelledAt != null && cancelledAt >= startedAt;
    }

    private void broadcast(String result, Intent request, String errorMessage, long progressBytes, long totalBytes) {
        // putExtras copies the request's extras, so receivers can tell which uri and path a result
        // belongs to.
        Intent intent = new Intent(BROADCAST_PREFIX + result).addCategory(AudioCacheService.BROADCAST_CATEGORY).putExtras(request);
        if (errorMessage != null) {
            intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
        }
        // Both counts are always present; they are 0 on DOWNLOADING, on an early CANCELLED and on
        // ERROR.
        intent.putExtra("com.lannedor.newalbum.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.lannedor.newalbum.extra.TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        File target = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // A request without TIMESTAMP is stamped when the worker reaches it, so only cancels that
        // arrive after that moment can stop it.
        long startedAt = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        // Checked before any network use, so a request cancelled while still queued never opens a
        // connection.
        if (isCancelled(uri, startedAt)) {
            broadcast("CANCELLED", intent, null, 0, 0);
            return;
        }
        broadcast("DOWNLOADING", intent, null, 0, 0);
        // An existing target counts as already downloaded unless OVERWRITE is set, and its size is
        // reported as both progress and total.
        if (target.exists() && !intent.getBooleanExtra("com.lannedor.newalbum.extra.OVERWRITE", false)) {
            broadcast("DOWNLOADED", intent, null, target.length(), target.length());
            return;
        }
        // Writing to a side file means a partial or failed download never sits at the target path.
        File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = intent.getStringExtra("com.lannedor.newalbum.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status below 400 is treated as success, and its body is saved.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.lannedor.newalbum.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, lower-cased, so "Audio/MPEG;
            // charset=x" is checked as "audio/mpeg"; the list's entries must therefore be lower
            // case to match.
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + uri);
            }
            // getContentLength gives -1 when the server sends no length, and that -1 is passed on
            // in every progress broadcast.
            long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(uri, startedAt)) {
                        // The stream is closed before the delete so the .part file is not held
                        // open; the second close by try-with-resources does nothing.
                        out.close();
                        part.delete();
                        broadcast("CANCELLED", intent, null, done, total);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // A PROGRESS goes out each time at least 64 KiB more has arrived; with full
                    // 8192-byte reads, that is every eighth read.
                    if (done - reported >= 65536) {
                        reported = done;
                        broadcast("PROGRESS", intent, null, done, total);
                    }
                }
            }
            // A final PROGRESS always reports the exact count, even when it is below the 64 KiB
            // step.
            broadcast("PROGRESS", intent, null, done, total);
            // The old target is removed first because renameTo may not replace an existing file;
            // if either step fails, the download ends in ERROR.
            if ((target.exists() && !target.delete()) || !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast("DOWNLOADED", intent, null, done, total);
        } catch (IOException e) {
            // Removes any partly written .part file; ERROR carries the exception message and zero
            // counts.
            part.delete();
            broadcast("ERROR", intent, e.getMessage(), 0, 0);
        } finally {
            if (connection != null) {
                // Runs on every path, including the cancel return from inside the read loop.
                connection.disconnect();
            }
        }
    }
}
