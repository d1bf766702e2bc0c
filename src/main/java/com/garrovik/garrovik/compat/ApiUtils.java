/*
 * Compares the running SDK_INT with a given API level, inclusively, in the direction chosen by
 * AboveOrEqual or BelowOrEqual. On level 21, IsVersionAboveOrEqual(19) is true and
 * IsVersionBelowOrEqual(19) is false.
 */
package com.garrovik.garrovik.compat;

import android.os.Build;

public class ApiUtils
{
    public static final int AboveOrEqual = 0x01;
    public static final int BelowOrEqual = 0x02;

    public static boolean IsVersionAboveOrEqual(int version)
    { return IsVersion(version, ApiUtils.AboveOrEqual); }

    public static boolean IsVersionBelowOrEqual(int version)
    { return IsVersion(version, ApiUtils.BelowOrEqual); }

    public static boolean IsVersion(int version, int setting)
    {
        if(setting == ApiUtils.AboveOrEqual)
        {
            if(Build.VERSION.SDK_INT >= version)
                return true;
        }
        else if(setting == ApiUtils.BelowOrEqual)
        {
            if(Build.VERSION.SDK_INT <= version)
                return true;
        }

        // Any setting other than the two constants yields false.
        return false;
    }
}
