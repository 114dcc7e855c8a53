/*
 * Lifecycle states for loading, expanding and saving playlists, each phase with its own success,
 * error and cancel values.
 */
package com.lannedor.newalbum;

/**
 * What the playlist manager is doing or last did; persisted by name in shared preferences.
 */
public enum PlaylistManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
