/*
 * Turns a millisecond position into a clock string with integer division: 3,725,000 ms is 3725 s,
 * which is 1 h, 2 min and 5 s, giving "1:02:05"; 65,000 ms gives "1:05".
 */
package com.ixdelin.djabanglagidimanamp3;

import java.util.Locale;

/** Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int ms) {
        if (ms < 0) {
            return "0:00";
        }
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        // Taking minutes modulo 60 keeps whole hours out of them; below an hour it changes
        // nothing.
        int minutes = seconds / 60 % 60;
        seconds %= 60;
        // Locale.US keeps ASCII digits whatever the device language.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
