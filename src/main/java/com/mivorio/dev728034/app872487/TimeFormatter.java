package com.mivorio.dev728034.app872487;

import java.util.Locale;

/**
 * Track times as the music controls show them.
 */
public class TimeFormatter {

    /** Milliseconds as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
