/*
 * Turns a millisecond count into a clock-style play-time string.
 */
package com.mivorio.dev905094.app1036756;

import java.util.Locale;

/**
 * Formats play times for the time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Gives "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05" and 3725000 gives
     * "1:02:05". Negative values give "0:00".
     */
    public static String format(int millis) {
        // Partial seconds are dropped by integer division, so 59999 gives "0:59".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale is.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
