/*
 * Returns the device's SDK_INT, or Lollipop's level when EmulatorEnabled is set. Since
 * EmulatorEnabled is false, it always returns the real level.
 */
package com.garrovik.garrovik.dao;

import android.os.Build;

public class VersionEmulator
{
    private static final boolean EmulatorEnabled = false;
    private static final int EmulatedVersion = Build.VERSION_CODES.LOLLIPOP;

    public static int GetCurrentVersion()
    {
        int currentVersion = Build.VERSION.SDK_INT;
        int version = EmulatorEnabled ? EmulatedVersion:currentVersion;

        return version;
    }
}
