/*
 * Plain holder for three tag strings. Any field may be null, and TrackTagsShower copies them to
 * the screen as they are.
 */
package com.lannedor.newalbum;

/**
 * A track's artist, album and year tags.
 */
class TrackTags {
    String artist;
    String album;
    String year;
}
