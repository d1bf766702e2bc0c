/*
 * Entry screen that checks the legacy storage permissions and then routes on. With no intent
 * action it starts UpgradeActivity; for a share intent carrying a stream it forwards a copy of
 * that intent to UpgradeActivity. Before routing, if the current location is on removable storage
 * that can no longer be reached, a dialog offers to switch to the device's default root, to retry,
 * or to close. On Android 11 and later routing starts without waiting for the permission result,
 * and the result handler then only initializes the file system.
 */
package com.garrovik.garrovik.activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.ufs.file.StoredFile;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.RemovableLocalStorage;

public class IntroActivity extends HandledActivity {

    /**
     * Set once a share intent has been forwarded, so a later GoToFolders call does not start
     * UpgradeActivity again.
     */
    boolean hasSharingRequest;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        ButterKnife.bind(this);
        PickerController.disablePickerSession();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // With all pre-Android 11 storage permissions granted the intro continues at once;
        // otherwise the permissions are requested and onRequestPermissionsResult continues the
        // flow.
        if (ApiShared.CheckIfAllPermissionsAreGranted(this, ApiShared.Android10MinusStorageAccessPermissions)) {
            OnCreateWithPermissions();
        } else {
            RequestPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        /* Make sure it's the request we handle */
        if (requestCode != 1) {
            return;
        }
        // If any needed permission was denied, this returns without routing.
        if (!ApiShared.ConfirmThatTheRequiredNumberOfPermissionsAreGranted(grantResults, ApiShared.Android10MinusStorageAccessPermissions.length)) {
            return;
        }
        /* Permissions are granted, do the normal work of this activity */
        UFS.initialize(this);
        /* On Android 11+ the intro has already continued in RequestPermission */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            OnCreateWithPermissions();
        }
    }

    /**
     * Routes on only when no disconnected-storage dialog was shown; otherwise the dialog buttons
     * carry the flow forward.
     */
    public void OnCreateWithPermissions() {
        if (!CheckIfRemovableStorageDisconnected()) {
            SkipIntro();
        }
    }

    public void SkipIntro() {
        Intent intent = getIntent();
        String action = intent.getAction();
        // An intent without an action is a plain launch. Any action goes to the share handling,
        // which falls back to GoToFolders when no stream is attached.
        if (action == null) {
            GoToFolders();
        } else {
            HandleIncomingSendIntent(intent);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change locks the screen back to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /** Returns whether the dialog about disconnected removable storage is shown. */
    public boolean CheckIfRemovableStorageDisconnected() {
        if (UFS.currentLocation().isOnRemovableStorage()) {
            RemovableLocalStorage localStorage = new RemovableLocalStorage();
            StoredFile defaultRoot = localStorage.getDefaultAccessibleRootDir(this);
            // A null default root, or one that reports itself as null, means the removable storage
            // cannot be reached.
            if (defaultRoot == null || defaultRoot.isNull()) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                        .title(R.string.dialog_removable_storage_disconnected_title)
                        .content(R.string.dialog_removable_storage_disconnected_content)
                        .positiveText(R.string.dialog_removable_storage_disconnected_positive)
                        .neutralText(R.string.dialog_removable_storage_disconnected_neutral)
                        .negativeText(R.string.dialog_removable_storage_disconnected_negative)
                        .onPositive((dialog, which) -> {
                            // Resets the file roots to the device default, then continues as if
                            // the storage were available.
                            UFS.setFileRootsToDefaultFileRootOnThisDevice(this);
                            SkipIntro();
                        })
                        .onNeutral((dialog, which) -> OnCreateWithPermissions())
                        .onNegative((dialog, which) -> finish());
                MaterialDialog dialog = builder.build();
                // If showing fails, the exception is reported and false is returned, so the caller
                // routes on anyway.
                try {
                    dialog.show();
                    return true;
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }
        return false;
    }

    private void RequestPermission() {
        /* On Android 11+ continue right away, the storage permissions below are requested regardless */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            SkipIntro();
        }
        if (!ApiShared.CheckIfAllPermissionsAreGranted(this, ApiShared.Android10MinusStorageAccessPermissions)) {
            ApiShared.RequestNotYetGrantedPermissions(this, ApiShared.Android10MinusStorageAccessPermissions);
        } else {
            SkipIntro();
        }
    }

    private void GoToFolders() {
        /* a sharing request has already started the next activity,
        so don't start UpgradeActivity a second time */
        if (hasSharingRequest) {
            return;
        }
        InitializeFolders();
        Intent nextIntent = new Intent(this, UpgradeActivity.class);
        startActivity(nextIntent);
        finish();
    }

    /**
     * A failure to start is reported, but the intro still finishes.
     */
    private void StartNextActivity(Intent nextIntent) {
        try {
            startActivity(nextIntent);
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
        finish();
    }

    private void HandleIncomingSendIntent(Intent intent) {
        // The copy keeps the incoming action and extras and only changes the target to
        // UpgradeActivity.
        Intent nextIntent = new Intent(intent);
        nextIntent.setClass(this, UpgradeActivity.class);
        String action = intent.getAction();
        // ACTION_SEND needs a single stream extra and ACTION_SEND_MULTIPLE needs a stream list;
        // any other action counts as no share.
        boolean createdViaSEND = Intent.ACTION_SEND.equals(action) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) != null : Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM) != null;
        if (createdViaSEND) {
            hasSharingRequest = true;
            StartNextActivity(nextIntent);
        } else {
            GoToFolders();
        }
    }

    private void InitializeFolders() {
        finish();
    }
}
