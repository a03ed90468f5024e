/*
 * Turns a millisecond count into a clock-style string and drops fractions of a second.
 */
package com.welletec.biblia.nvi.emportugues;

import java.util.Locale;

/**
 * Formats a playback position for the time display.
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /** Milliseconds as m:ss, or h:mm:ss from one hour on; 0 gives "0:00". */
    public static String format(int ms)
    {
        // Integer division truncates. For example, 3725000 ms gives 3725 s, hours 1, minutes 62 %
        // 60 = 2 and seconds 5, so "1:02:05"; 125000 ms gives "2:05".
        int seconds = ms / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0)
        {
            // Locale.US keeps the digits ASCII whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
