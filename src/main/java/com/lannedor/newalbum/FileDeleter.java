/*
 * An AsyncTask that deletes one file on a background thread and reports the result to its callback
 * on the main thread.
 */
package com.lannedor.newalbum;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback whether it is gone.
 */
final class FileDeleter extends AsyncTask<String, Void, Boolean> {
    interface Callback {
        void onComplete(boolean success);
    }

    private final Callback callback;

    FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false when the file was absent or could not
        // be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // onPostExecute runs on the main thread, so the callback does too.
        callback.onComplete(success);
    }
}
