/*
 * Compares the app's built-in version name and code with the ones an earlier run saved in
 * AppPreferences, to tell whether this launch follows an upgrade and how large it is. A single,
 * lazily built instance loads the saved values and the package install and update times once. The
 * query methods then read only those fields. Run the upgrade checks before updateStoredVersion:
 * that call sets the saved code and name to the current ones, and after it the checks compare the
 * version with itself and find no upgrade.
 */
package com.garrovik.garrovik.dao;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;

public class VersionInfo {
    /**
     * Regex for String.split, so the dot is escaped; "7.4.0" splits into ["7", "4", "0"].
     */
    public final static String VersionPartsDelimiter = "\\.";
    /**
     * Default read back when no code was ever saved; isUpdateToANewVersion treats it as unknown,
     * while the build-threshold checks treat it as lower than any positive threshold.
     */
    public final static int NoStoredVersionCodeAvailable = 0;
    /**
     * Default name when none was saved; the major, minor and revision checks return false while
     * the stored name equals it.
     */
    public final static String NoStoredVersionNameAvailable = "0.0.0";

    private final String versionName = "7.4.0";
    private final int versionCode = 882;
    private String[] versionNameParts;
    private String storedVersionName;
    private String[] storedVersionNameParts;
    private int storedVersionCode;
    private long firstInstallTime;
    private long lastUpdateTime;

    public static VersionInfo instance;

    /**
     * The instance is built on the first call only, so later calls ignore their activity argument
     * and return the values loaded at that time.
     */
    public static VersionInfo GetInstance(Activity activity) {
        if (instance == null) {
            instance = new VersionInfo(activity);
        }
        return instance;
    }

    /**
     * Each step catches its own exceptions and reports them through GAT, so a failure leaves the
     * affected fields at their Java defaults (null arrays, zero times) instead of stopping
     * construction.
     */
    private VersionInfo(Activity activity) {
        try {
            versionNameParts = versionName.split(VersionPartsDelimiter);
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
        try {
            Context context = activity.getApplicationContext();
            AppPreferences preferences = AppPreferences.GetInstance(context);
            storedVersionName = preferences.GetString("STORED_VERSION_NAME", NoStoredVersionNameAvailable);
            try {
                storedVersionNameParts = storedVersionName.split(VersionPartsDelimiter);
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
            storedVersionCode = preferences.GetInt("STORED_VERSION_CODE", NoStoredVersionCodeAvailable);
            try {
                firstInstallTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
                lastUpdateTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                // With no package info both times become the same moment, so isUpdateToANewVersion
                // cannot take its update-time branch.
                lastUpdateTime = firstInstallTime = System.currentTimeMillis();
            }
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * Also updates the in-memory stored fields, so the same instance reports no further upgrade
     * afterwards.
     */
    public void updateStoredVersion(Activity activity) {
        updateStoredVersionCode(activity);
        updateStoredVersionName(activity);
    }

    public void updateStoredVersionCode(Activity activity) {
        Context context = activity.getApplicationContext();
        AppPreferences preferences = AppPreferences.GetInstance(context);
        preferences.PutInt("STORED_VERSION_CODE", storedVersionCode = versionCode);
    }

    public void updateStoredVersionName(Activity activity) {
        Context context = activity.getApplicationContext();
        AppPreferences preferences = AppPreferences.GetInstance(context);
        preferences.PutString("STORED_VERSION_NAME", storedVersionName = versionName);
        storedVersionNameParts = storedVersionName.split(VersionPartsDelimiter);
    }

    public boolean isUpdateToANewVersion() {
        // Version codes decide when a code was saved, e.g. saved 870 and current 882 give true;
        // without a saved code, an update time later than the install time still counts as an
        // update.
        if ((storedVersionCode != NoStoredVersionCodeAvailable) && (versionCode != NoStoredVersionCodeAvailable)) {
            return versionCode > storedVersionCode;
        } else if (lastUpdateTime > firstInstallTime) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A revision-only step, e.g. saved 7.4.0 and current 7.4.1, yields false.
     */
    public boolean showNewFeaturesDialog() {
        return isUpdateToANewVersion() && (isMajorUpgrade() || isMinorUpgrade());
    }

    public boolean isUpgradeToBuildAndAbove(int buildCodeToBeChecked) {
        boolean upgradeToNewBuild = false;
        // With threshold 880, a saved code of 870 and a current code of 882 give true; a saved
        // code of 0 (none saved) also counts as below the threshold.
        if (storedVersionCode < buildCodeToBeChecked && versionCode >= buildCodeToBeChecked) {
            upgradeToNewBuild = true;
        }
        return upgradeToNewBuild;
    }

    public boolean isUpgradeFromBuildToBuildAndAbove(int buildCodeFrom, int buildCodeThan) {
        // The source range is buildCodeFrom to buildCodeThan - 1; e.g. (850, 880) accepts saved
        // codes 850 to 879 when the current code is 880 or more.
        return isUpgradeFromBuildIntervalToBuildAndAbove(buildCodeFrom, buildCodeThan - 1, buildCodeThan);
    }

    public boolean isUpgradeFromBuildIntervalToBuildAndAbove(int buildCodeFromMin, int buildCodeFromMax, int buildCodeThan) {
        boolean upgradeFromBuildIntervalToNewBuild = false;
        if (storedVersionCode >= buildCodeFromMin && storedVersionCode <= buildCodeFromMax && storedVersionCode < buildCodeThan && versionCode >= buildCodeThan) {
            upgradeFromBuildIntervalToNewBuild = true;
        }
        return upgradeFromBuildIntervalToNewBuild;
    }

    public boolean isMajorUpgrade() {
        boolean isMajorUpgrade = false;
        if (!VersionInfo.NoStoredVersionNameAvailable.equals(storedVersionName)) {
            if ((versionNameParts.length > 0) && (storedVersionNameParts.length > 0)) {
                // Only the first parts are compared numerically, so saved 6.9.3 and current 7.0.0
                // is major; a non-numeric part makes Integer.parseInt throw NumberFormatException
                // to the caller.
                if (Integer.parseInt(versionNameParts[0]) > Integer.parseInt(storedVersionNameParts[0])) {
                    isMajorUpgrade = true;
                }
            }
        }
        return isMajorUpgrade;
    }

    public boolean isMinorUpgrade() {
        boolean isMinorUpgrade = false;
        if (!VersionInfo.NoStoredVersionNameAvailable.equals(storedVersionName)) {
            if ((versionNameParts.length > 1) && (storedVersionNameParts.length > 1)) {
                // Requires equal majors, so 7.3.5 to 7.4.0 is minor, but 6.9.3 to 7.4.0 is not
                // minor (it is major).
                if ((Integer.parseInt(versionNameParts[0]) == Integer.parseInt(storedVersionNameParts[0])) &&
                        (Integer.parseInt(versionNameParts[1]) > Integer.parseInt(storedVersionNameParts[1]))) {
                    isMinorUpgrade = true;
                }
            }
        }
        return isMinorUpgrade;
    }

    public boolean isRevisionUpgrade() {
        boolean isRevisionUpgrade = false;
        if (!VersionInfo.NoStoredVersionNameAvailable.equals(storedVersionName)) {
            if ((versionNameParts.length > 2) && (storedVersionNameParts.length > 2)) {
                // Needs the first two parts equal and the third higher, e.g. saved 7.4.0 and
                // current 7.4.1.
                if ((Integer.parseInt(versionNameParts[0]) == Integer.parseInt(storedVersionNameParts[0]) &&
                        (Integer.parseInt(versionNameParts[1]) == Integer.parseInt(storedVersionNameParts[1]))) &&
                        (Integer.parseInt(versionNameParts[2]) > Integer.parseInt(storedVersionNameParts[2]))) {
                    isRevisionUpgrade = true;
                }
            }
        }
        return isRevisionUpgrade;
    }

}
