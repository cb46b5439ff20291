package com.solvenix.tmplugin.otp.authenticator.time;

/**
 * Clock that uses wall time as its source, which is affected by user adjustments and NTP
 * corrections.
 */
public class SystemWallClock implements Clock {
    @Override
    public long nowMillis() {
        // Wall time can jump forward or back when the system clock is changed.
        return System.currentTimeMillis();
    }
}
