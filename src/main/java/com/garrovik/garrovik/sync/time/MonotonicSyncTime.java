/*
 * Returns a synchronized wall-clock time that never goes below the last value it returned, and
 * saves its state so that this floor survives a process restart. The three last-known values are
 * loaded from preferences once and then updated on every call to get. A call takes the online NTP
 * time only when it is non-zero and not below the previous estimate. Otherwise it advances the
 * previous estimate by the monotonic elapsed time. All state is read and written under one lock.
 * Preference writes are throttled unless the caller forces them.
 */
package com.garrovik.garrovik.sync.time;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.LocalTime;

/**
 * This class provides a synchronized time that is "monotonic": it will never jump to a previous time.
 */
public class MonotonicSyncTime {
    /**
     * Version string placed in every SyncTime this class creates.
     */
    private final static String syncTimeVersion = "1";

    private final static String KEY_GARROVIK_NTP_TIME_MS = "GARROVIK_NTP_TIME_MS";
    private final static String KEY_GARROVIK_ELAPSED_TIME_MS_SINCE_REBOOT = "GARROVIK_ELAPSED_TIME_MS_SINCE_REBOOT";
    /**
     * The preference key string differs from the constant's name, so renaming either one changes
     * which stored value is read back.
     */
    private final static String KEY_GARROVIK_ESTIMATED_SYNC_TIME_MS = "GARROVIK_ESTIMATED_TIME_MS";

    private static final Object LOCK = new Object();

    private static boolean initialized = false;
    private static long lastOnlineNtpTimeMs = 0L;
    private static long lastElapsedTimeMsSinceLastReboot = 0L;
    private static long lastEstimatedSyncTimeMs = 0L;

    /**
     * Elapsed-time reading at the last throttled save; 0 means no throttled save has happened yet
     * in this process.
     */
    private static long lastPreferencesSaveUptimeMs = 0L;
    private static final long SAVE_THRESHOLD_MS = 30000;

    public static SyncTime getAndForcePersist(@NonNull Context context) {
        return get(context, true);
    }

    public static SyncTime get(@NonNull Context context) {
        return get(context, false);
    }

    /**
     * Loads the three values once per process; on a first run all of them are 0, so the first
     * estimate without NTP equals the elapsed time since reboot.
     */
    private static void init(Context context) {
        if (!initialized) {
            lastOnlineNtpTimeMs = AppPreferences.getInstance(context).getLong(KEY_GARROVIK_NTP_TIME_MS, 0L);
            lastElapsedTimeMsSinceLastReboot = AppPreferences.getInstance(context).getLong(KEY_GARROVIK_ELAPSED_TIME_MS_SINCE_REBOOT, 0L);
            lastEstimatedSyncTimeMs = AppPreferences.getInstance(context).getLong(KEY_GARROVIK_ESTIMATED_SYNC_TIME_MS, 0L);
            initialized = true;
        }
    }

    private static SyncTime get(@NonNull Context context,
                                boolean forcePersist) {
        synchronized (LOCK) {
            init(context);
            long onlineNtpTimeMs = GarrovikApplication.getCurrentNtpTimeMs();

            long elapsedTimeMsSinceLastReboot = LocalTime.getMonotonicElapsedTimeMsSinceLastReboot();

            long estimatedSyncTimeMs; // the result to be returned
            boolean localSyncTimeUnderestimatedDueToReboot; // the result to be returned, must be set in all cases

            // An NTP value below the previous estimate is rejected, so the result cannot move
            // backwards.
            if (onlineNtpTimeMs == 0 || onlineNtpTimeMs - lastEstimatedSyncTimeMs < 0) { // 0 means the call was unsuccessful or the monotonic increase test failed --> use the estimated time
                long differenceMs = elapsedTimeMsSinceLastReboot - lastElapsedTimeMsSinceLastReboot;
                // A counter that did not advance is taken as a reboot; for example, last elapsed
                // 50000 and now 3000 gives -47000, so the flag is set and the estimate grows by
                // 3000 instead.
                localSyncTimeUnderestimatedDueToReboot = differenceMs <= 0; // if the device was rebooted then the "elapsedTimeMsSinceLastReboot" timer was reset
                // Without a reboot, last estimate 1000000, last elapsed 50000 and now 52000 give
                // 1002000.
                estimatedSyncTimeMs = lastEstimatedSyncTimeMs + (localSyncTimeUnderestimatedDueToReboot ? elapsedTimeMsSinceLastReboot : differenceMs);
            } else { // use the online time
                estimatedSyncTimeMs = onlineNtpTimeMs;
                localSyncTimeUnderestimatedDueToReboot = false;
            }

            if (onlineNtpTimeMs > 0) // may be 0
                lastOnlineNtpTimeMs = onlineNtpTimeMs;
            lastElapsedTimeMsSinceLastReboot = elapsedTimeMsSinceLastReboot;
            lastEstimatedSyncTimeMs = estimatedSyncTimeMs;
            persist(context, forcePersist);

            return new SyncTime(syncTimeVersion, estimatedSyncTimeMs, onlineNtpTimeMs, localSyncTimeUnderestimatedDueToReboot);
        }
    }

    /**
     * Non-forced saves run at most once per 30 s of elapsed time, and the first one in a process
     * always runs; forced saves skip the check and do not reset the timer.
     */
    private static void persist(Context context, boolean forcePersist) {
        if (!forcePersist) {
            long elapsedTimeMs = LocalTime.getMonotonicElapsedTimeMsSinceLastReboot();
            if (lastPreferencesSaveUptimeMs > 0 && elapsedTimeMs - lastPreferencesSaveUptimeMs < SAVE_THRESHOLD_MS)
                return;
            lastPreferencesSaveUptimeMs = elapsedTimeMs;
        }
        AppPreferences preferences = AppPreferences.getInstance(context);
        preferences.putLong(KEY_GARROVIK_NTP_TIME_MS, lastOnlineNtpTimeMs);
        preferences.putLong(KEY_GARROVIK_ELAPSED_TIME_MS_SINCE_REBOOT, lastElapsedTimeMsSinceLastReboot);
        preferences.putLong(KEY_GARROVIK_ESTIMATED_SYNC_TIME_MS, lastEstimatedSyncTimeMs);
    }
}
