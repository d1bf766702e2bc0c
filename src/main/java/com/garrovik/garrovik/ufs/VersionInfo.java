/*
 * Decides whether this start follows an install, an update, or a major, minor or revision upgrade.
 * It does this by comparing the hard-coded current version name and code with the ones saved in
 * preferences by the previous run. The saved values are read once when the lazily created
 * singleton is built. They stay fixed until updateStoredVersion writes the current values, after
 * which no upgrade is reported. It also builds user-facing version names and what's-new text that
 * depend on purchase state.
 */
package com.garrovik.garrovik.ufs;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.LocalTime;

public class VersionInfo {
    public static VersionInfo instance = null;

    public final static String NoStoredVersionNameAvailable = "0.0.0";
    public final static int NoStoredVersionCodeAvailable = 0;
    /**
     * String.split takes a regex; an unescaped "." matches every character and yields an empty
     * array.
     */
    public final static String VersionPartsDelimiter = "\\."; // must be escaped, e.g. "\\."
    private final String versionName = VersionInfo.versionName();
    private final int versionCode = VersionInfo.versionCode();
    private String storedVersionName;
    private int storedVersionCode;
    private String[] versionNameParts = null;
    private String[] storedVersionNameParts = null;
    private long firstInstallTime;
    private long lastUpdateTime;

//    Version number format is MAJOR.MINOR.REVISION
//     * A MAJOR or MINOR version change shows the new features dialog to existing users.
//     * A REVISION version change is NEVER shown as a new features dialog.

    private static String versionName() {
        // Each dot-separated part must parse as an integer, because the upgrade checks call
        // Integer.parseInt on the parts.
        return "9.6.0";
    }

    private static String versionNameAndCode(String versionName, int versionCode) {
        return versionName + " (" + versionCode + ")";
    }

    private static String versionNameAndCode() {
        return versionNameAndCode(versionName(), versionCode());
    }

    private String storedVersionNameAndCode() {
        return versionNameAndCode(storedVersionName, storedVersionCode);
    }

    public String fromToVersionNameAndCode() {
        // Stored version first, then current, e.g. "9.5.0 (1040) -> 9.6.0 (1050)".
        return storedVersionNameAndCode() + " -> " + versionNameAndCode();
    }

    // this constructor should be called only by getInstance(Activity activity)
    private VersionInfo(Activity activity) {
        // set versionNameParts always, even if a new version is not notified
        try {
            // For example, "9.6.0" becomes {"9", "6", "0"}.
            versionNameParts = versionName.split(VersionPartsDelimiter);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        try {
            Context applicationContext = activity.getApplicationContext();
            // On a fresh install there is no saved name, so "0.0.0" is used, which the upgrade
            // checks reject explicitly.
            storedVersionName = AppPreferences.getInstance(applicationContext).getString("STORED_VERSION_NAME", NoStoredVersionNameAvailable);
            try {
                storedVersionNameParts = storedVersionName.split(VersionPartsDelimiter);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            storedVersionCode = AppPreferences.getInstance(applicationContext).getInt("STORED_VERSION_CODE", NoStoredVersionCodeAvailable);
            try {
                firstInstallTime = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).firstInstallTime;
                lastUpdateTime = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).lastUpdateTime;
            } catch (PackageManager.NameNotFoundException e) {
                // If the package cannot be found, both times fall back to the current local time.
                firstInstallTime = LocalTime.getLocalTime();
                lastUpdateTime = firstInstallTime;
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Only the first call builds the instance; later calls ignore their activity, so the saved
     * values reflect the first call.
     */
    public static VersionInfo getInstance(Activity activity) {
        if (instance == null)
            instance = new VersionInfo(activity);
        return instance;
    }

    /**
     * Once this runs, the saved code equals the current code, so isUpdateToANewVersion and every
     * upgrade check return false for the rest of the process.
     */
    public void updateStoredVersion(Activity activity) {
        updateStoredVersionCode(activity);
        updateStoredVersionName(activity);
    }

    private void updateStoredVersionCode(Activity activity) {
        // The assignment inside the argument also updates the in-memory field, so later checks
        // agree with what was saved.
        AppPreferences.getInstance(activity.getApplicationContext()).putInt("STORED_VERSION_CODE", storedVersionCode = versionCode);
    }

    private void updateStoredVersionName(Activity activity) {
        AppPreferences.getInstance(activity.getApplicationContext()).putString("STORED_VERSION_NAME", storedVersionName = versionName);
    }

    /**
     * A saved 1040 with a current 1050 gives true; a fresh install with a saved 0 gives false.
     */
    public boolean isUpdateToANewVersion() {
        return isNotFirstStartAfterInstallation()
                && versionCode > storedVersionCode;
    }

    /**
     * 0 is the sentinel for a missing code, so both the saved and the current code must differ
     * from it.
     */
    public boolean isNotFirstStartAfterInstallation() {
        return storedVersionCode != NoStoredVersionCodeAvailable
                && versionCode != NoStoredVersionCodeAvailable;
    }

    public boolean showNewFeaturesDialog() {
        return isMajorUpgrade() || isMinorUpgrade();
    }

    /**
     * A 0 upper bound means only fromBuildCode. For example, with from 1045 and to 0, a saved 1040
     * and a current 1050 give true, while a saved 1045 gives false.
     */
    public boolean isUpgradeToAnyOfTheBuildsInIntervalAndAbove(int fromBuildCode, int toBuildCode) {
        if (toBuildCode == NoStoredVersionCodeAvailable) {
            toBuildCode = fromBuildCode;
        }
        return isUpdateToANewVersion()
            && storedVersionCode < toBuildCode
            && versionCode >= fromBuildCode;
    }

    /**
     * With a saved "8.9.3", 9 > 8 gives true.
     */
    public boolean isMajorUpgrade() {
        return isUpdateToANewVersion()
                && !NoStoredVersionNameAvailable.equals(storedVersionName)
                && versionNameParts.length > 0
                && storedVersionNameParts.length > 0
                && Integer.parseInt(versionNameParts[0]) > Integer.parseInt(storedVersionNameParts[0]);
    }

    /**
     * The major parts must match, so this and isMajorUpgrade never both return true. A saved
     * "9.5.0" against "9.6.0" gives true.
     */
    public boolean isMinorUpgrade() {
        return isUpdateToANewVersion()
                && !NoStoredVersionNameAvailable.equals(storedVersionName)
                && versionNameParts.length > 1
                && storedVersionNameParts.length > 1
                && Integer.parseInt(versionNameParts[0]) == Integer.parseInt(storedVersionNameParts[0])
                && Integer.parseInt(versionNameParts[1]) > Integer.parseInt(storedVersionNameParts[1]);
    }

    /**
     * A saved "9.5.2" against "9.6.0" gives false here, because the minor parts differ.
     */
    public boolean isRevisionUpgrade() {
        return isUpdateToANewVersion()
                && !NoStoredVersionNameAvailable.equals(storedVersionName)
                && versionNameParts.length > 2
                && storedVersionNameParts.length > 2
                && Integer.parseInt(versionNameParts[0]) == Integer.parseInt(storedVersionNameParts[0])
                && Integer.parseInt(versionNameParts[1]) == Integer.parseInt(storedVersionNameParts[1])
                && Integer.parseInt(versionNameParts[2]) > Integer.parseInt(storedVersionNameParts[2]);
    }

    /**
     * The all-access name takes precedence over the pro name. An exception from the purchase check
     * counts as not purchased, but the subscription check is not wrapped.
     */
    public static String versionFullName(Context context) {
        boolean userHasPurchasedProVersion = false;
        try {
            userHasPurchasedProVersion = IAP.userHasPurchasedProVersionOrIsSubscriber(context);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        boolean userHasAllAccess = IAP.userHasActiveSubscription();
        return (userHasAllAccess ? context.getString(R.string.app_name_all_access_version) :
                (userHasPurchasedProVersion ? context.getString(R.string.app_name_pro_version) : context.getString(R.string.app_name)))
                + " " + versionNameAndCode();
    }

    /**
     * Returns null for a null context; otherwise the paid or free text is followed by the text
     * shown to all users.
     */
    public static String newVersionContentText(Context context) {
        if (context == null) { return null; }
        boolean userHasPurchasedProVersion = false;
        try {
            userHasPurchasedProVersion = IAP.userHasPurchasedProVersionOrIsSubscriber(context);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        return (userHasPurchasedProVersion ?
                context.getString(R.string.dialog_content_whats_new_in_v_for_paid_users) :
                context.getString(R.string.dialog_content_whats_new_in_v_for_free_users))
                + context.getString(R.string.dialog_content_whats_new_in_v_for_all_users);
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 0 is reserved to mean that no code is stored, so this value must never be 0.
     */
    private static int versionCode() {
        return 1050;
    }
}
