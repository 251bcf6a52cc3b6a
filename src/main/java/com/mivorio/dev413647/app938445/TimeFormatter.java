/*
 * Clamps negatives to zero, drops partial seconds and never rolls minutes into hours: 61500 ms
 * gives "1:01" and 3725000 ms gives "62:05".
 */
package com.mivorio.dev413647.app938445;

import java.util.Locale;

/**
 * Shows a time in milliseconds as the player's "m:ss" text.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss"; an unknown time (-1) and 0 give "0:00". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
