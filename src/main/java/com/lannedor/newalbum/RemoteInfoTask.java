/*
 * Looks up a stream server's status for one url and passes the outcome, null included, to a
 * callback. The work step calls ShoutcastTask.fetch on the first url, and the result step forwards
 * that value unchanged.
 */
package com.lannedor.newalbum;

/**
 * Reads a live stream's SHOUTcast status page like ShoutcastTask, but hands null on failure so
 * the caller can remember the bad url.
 */
class RemoteInfoTask extends ActiveTask<String> {
    interface Callback {
        void onResult(TrackMetadata metadata);
    }

    private final Callback callback;

    RemoteInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first url is read; the rest are ignored.
        return ShoutcastTask.fetch(urls[0]);
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onResult(metadata);
    }
}
