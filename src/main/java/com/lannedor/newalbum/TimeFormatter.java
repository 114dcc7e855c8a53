/*
 * Turns milliseconds into m:ss text, with negatives clamped to 0:00, leftover milliseconds dropped
 * (59999 gives 0:59) and minutes allowed past 59 (3600000 gives 60:00).
 */
package com.lannedor.newalbum;

/**
 * Formats a time in milliseconds as minutes and seconds, e.g. 65000 gives "1:05".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        return (seconds / 60) + ":" + String.format(java.util.Locale.US, "%02d", seconds % 60);
    }
}
