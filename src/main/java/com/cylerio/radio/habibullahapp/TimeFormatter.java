/*
 * Formats a playback position given in milliseconds as a clock string, with US-locale digits.
 */
package com.cylerio.radio.habibullahapp;

import java.util.Locale;

public final class TimeFormatter {

    // "m:ss", or "h:mm:ss" from one hour on; negative times give "0:00".
    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // Example: 3,725,000 ms gives 3725 s, then 1 h, 62 % 60 = 2 min and 5 s, so "1:02:05".
        // Leftover milliseconds are dropped.
        int minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
