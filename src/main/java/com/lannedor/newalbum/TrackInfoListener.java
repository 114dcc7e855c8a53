/*
 * Callback for a track's tags; TrackTagsShower implements it and accepts a null tags object.
 */
package com.lannedor.newalbum;

/**
 * Receives a track's tags.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackTags tags);
}
