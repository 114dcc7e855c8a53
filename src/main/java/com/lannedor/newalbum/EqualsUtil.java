/*
 * Static helper that compares two possibly null objects with equals.
 */
package com.lannedor.newalbum;

/**
 * Null-safe equality for the field-by-field comparisons of playlists and tracks.
 */
final class EqualsUtil {
    private EqualsUtil() {
    }

    static boolean areEqual(Object first, Object second) {
        // Two nulls are equal, and null never equals a non-null value.
        return first == null ? second == null : first.equals(second);
    }
}
