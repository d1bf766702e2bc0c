package com.garrovik.garrovik.helper;

import android.os.SystemClock;

/**
 * The device's own clocks.
 */
public class LocalTime {

    /** Wall clock time in ms since the epoch; the user or the network may move it. */
    public static long getLocalTime() {
        return System.currentTimeMillis();
    }

    /** Never goes backwards and counts deep sleep too, but restarts at 0 on every boot. */
    public static long getMonotonicElapsedTimeMsSinceLastReboot() {
        return SystemClock.elapsedRealtime();
    }
}
