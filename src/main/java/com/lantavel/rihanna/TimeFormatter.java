package com.lantavel.rihanna;

import java.util.Locale;

/** Track times for the music controls. */
public class TimeFormatter {

    /** Milliseconds as "m:ss", or "h:mm:ss" from one hour on ("0:00" for 0). */
    public static String format(int ms) {
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
