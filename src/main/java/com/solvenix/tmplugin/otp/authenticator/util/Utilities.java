package com.solvenix.tmplugin.otp.authenticator.util;

/**
 * Class which stores miscellaneous methods and constants that don't warrant their own class.
 */
public class Utilities {
    public static final long SECOND_IN_MILLIS = 1000;
    public static final long MINUTE_IN_MILLIS = 60000;

    private Utilities() {
        // do not instantiate
    }

    public static long secondsToMillis(long seconds) {
        // No overflow check: seconds beyond Long.MAX_VALUE / 1000 wrap around.
        return seconds * SECOND_IN_MILLIS;
    }

    public static long millisToSeconds(long millis) {
        // Truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
        return millis / SECOND_IN_MILLIS;
    }
}
