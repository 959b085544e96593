/*
 * Turns a millisecond count into a minutes-and-seconds label.
 */
package com.mivorio.dev794332.app1024400;

import java.util.Locale;

/**
 * Formats player positions and durations for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives "m:ss", for example 0 → "0:00" and 83000 → "1:23".
     */
    static String format(int millis) {
        // Negatives count as 0, partial seconds drop, and minutes never become hours: 3723000
        // gives 62:03.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
