package com.solvenix.tmplugin.otp.authenticator.time;

/**
 * Interface for a clock that can be used to generate time-based OTPs.
 */
public interface Clock {
    /**
     * Returns the number of milliseconds since the Unix epoch (1 January 1970 00:00:00 UTC).
     */
    long nowMillis();
}
