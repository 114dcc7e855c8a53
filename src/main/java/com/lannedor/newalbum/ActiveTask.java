package com.lannedor.newalbum;

import android.os.AsyncTask;

/**
 * The track info lookups: each turns its input into TrackMetadata off the main thread.
 */
abstract class ActiveTask<P> extends AsyncTask<P, Void, TrackMetadata> {
}
