/*
 * Holds one immutable result of a synchronized-time query. It carries the monotonic local
 * estimate, the raw server time that may be 0, whether the estimate is known to be low after a
 * reboot, and a format version string; toString shows both times in UTC.
 */
package com.garrovik.garrovik.sync.time;

import androidx.annotation.NonNull;

import com.garrovik.garrovik.helper.Utils;

public class SyncTime {
    private final String version;
    /** Local time synchronized with NTP, monotonic. */
    private final long localSyncTimeMs;
    /** NTP time, not necessarily monotonic, 0 means that the call to NTP was not successful. */
    private final long serverSyncTimeMs;
    /**
     * True when the estimate could only add the time since the last reboot, so the time spent
     * while the device was off is missing.
     */
    private final boolean localSyncTimeUnderestimatedDueToReboot;

    public SyncTime(@NonNull String version, long localSyncTimeMs, long serverSyncTimeMs, boolean localSyncTimeUnderestimatedDueToReboot) {
        this.version = version;
        this.localSyncTimeMs = localSyncTimeMs;
        this.serverSyncTimeMs = serverSyncTimeMs;
        this.localSyncTimeUnderestimatedDueToReboot = localSyncTimeUnderestimatedDueToReboot;
    }

    @NonNull
    public String getVersion() {
        return version;
    }

    public long getLocalSyncTimeMs() {
        return localSyncTimeMs;
    }

    public long getServerSyncTimeMs() {
        return serverSyncTimeMs;
    }

    public boolean isLocalSyncTimeUnderestimatedDueToReboot() {
        return localSyncTimeUnderestimatedDueToReboot;
    }

    @Override
    public String toString() {
        // SST is the server time and LST is the local estimate; a failed NTP call shows the UTC
        // string for 0.
        return "SST: " + Utils.dateInMillisecondsToUTCString(serverSyncTimeMs)
            + "\nLST: " + Utils.dateInMillisecondsToUTCString(localSyncTimeMs);
    }
}
