/*
 * Turns a millisecond count into a clock-style string for playback positions and durations.
 */
package com.mivorio.dev603083.app975210;

import java.util.Locale;

/**
 * Formats playback times.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String format(int millis) {
        // Negative input becomes zero and the rest is truncated to whole seconds. For example,
        // 3,725,999 ms gives 3725 s, which prints as 1:02:05.
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
