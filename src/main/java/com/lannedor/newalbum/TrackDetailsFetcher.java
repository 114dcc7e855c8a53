/*
 * Namespace for the callback that receives either fetched track metadata or an error message with
 * a numeric code.
 */
package com.lannedor.newalbum;

/**
 * Holds the listener type for fetched track details.
 */
final class TrackDetailsFetcher {
    private TrackDetailsFetcher() {
    }

    interface TrackDetailsListener {
        void onDetails(TrackMetadata metadata);

        void onError(String message, int code);
    }
}
