package com.garrovik.garrovik.compat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garrovik.garrovik.helper.GAT;

/**
 * Runtime permission sets and checks that depend on the API level.
 */
public class ApiShared
{
    /** Request code of RequestNotYetGrantedPermissions; the activities handle the result under 1. */
    public static final int PermissionsRequestCode = 1;

    /** Storage access as asked for up to Android 10. */
    public static final String[] Android10MinusStorageAccessPermissions =
    {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Read access to photos and videos together with the location stored in them. From Android 13
     * media access is split by type; ACCESS_MEDIA_LOCATION exists from Android 10.
     */
    public static String[] getMediaAndMediaLocationPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.ACCESS_MEDIA_LOCATION };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_MEDIA_LOCATION };

        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    public static boolean CheckIfAllPermissionsAreGranted(Activity activity, String[] permissions)
    {
        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Asks for the whole set when any of it is not granted yet. The system prompts only for the
     * missing ones and answers for all of them in the activity's onRequestPermissionsResult under
     * PermissionsRequestCode, so the result can be checked against the size of the set.
     */
    public static void RequestNotYetGrantedPermissions(Activity activity, String[] permissions)
    {
        if (!CheckIfAllPermissionsAreGranted(activity, permissions))
            ActivityCompat.requestPermissions(activity, permissions, PermissionsRequestCode);
    }

    /**
     * True when the request returned at least the required number of results and all of them
     * are granted. A cancelled request returns no results.
     */
    public static boolean ConfirmThatTheRequiredNumberOfPermissionsAreGranted(int[] grantResults, int requiredNumberOfPermissions)
    {
        if (grantResults == null || grantResults.length < requiredNumberOfPermissions)
            return false;

        for (int grantResult : grantResults)
        {
            if (grantResult != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Keeps read and write access to a picked document or tree across restarts. Uris that were
     * not handed out with a persistable grant are refused by the system; that is only reported.
     */
    public static void TryToObtainPersistableRWPermissionsToUri(Context context, Uri uri)
    {
        try
        {
            context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }
}
