package com.garrovik.garrovik.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.fragments.EditIconFragment;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.EditFolderIF;
import com.garrovik.garrovik.ufs.api.EditGroupIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

/**
 * Hosts EditIconFragment for the folder or group of the extra "editIconMediaFolderId". Leaving
 * the screen applies the edits: RESULT_OK with the folder id, Const.FOLDER_RENAME_FAILED (-2) or
 * Const.FOLDER_APPEARANCE_FAILED (-3); without edits RESULT_CANCELED.
 */
public class EditIconActivity extends HandledActivity implements UsesSystemActionBar {
    EditIconFragment editIconFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        if (savedInstanceState == null) {
            editIconFragment = new EditIconFragment();
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, editIconFragment).commit();
        } else {
            editIconFragment = (EditIconFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void handleBackPressed() {
        if (editIconFragment == null || !editIconFragment.hasUnsavedChanges()) {
            setResult(RESULT_CANCELED);
            super.handleBackPressed();
            return;
        }
        ApplyEditsAndFinish(editIconFragment.GetMediaFolderWithChangedIcon());
    }

    /** Appearance first, then the rename (see Location.applyEditFolderAndRenameFolder). */
    void ApplyEditsAndFinish(MediaFolder folder) {
        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(this, Const.ms_delay_before_showing_spinner);
        spinnerProgressTracker.onProcessStarted();
        Utils.runAsync(() -> {
            MediaFolder edited = null;
            try {
                edited = folder.isFolderGroup()
                        ? UFS.currentLocation().apiActionApplyEditGroupAndRenameGroup(this, new EditGroupIF(folder.getId(), folder.getParentId(), folder.getName(), folder.getFrameColor(), folder.getFillColor()))
                        : UFS.currentLocation().apiActionApplyEditFolderAndRenameFolder(this, new EditFolderIF(folder.getId(), folder.getParentId(), folder.getName(), folder.getFrameColor(), folder.getFillColor(), folder.getEmoji()));
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            } finally {
                spinnerProgressTracker.onProcessFinished();
            }
            final MediaFolder result = edited;
            runOnUiThread(() -> {
                if (result == null) {
                    setResult(Const.FOLDER_APPEARANCE_FAILED);
                } else if (!result.renameSuccess) {
                    setResult(Const.FOLDER_RENAME_FAILED);
                } else {
                    Intent data = new Intent();
                    GalleryViewModel.putFolderIdToIntent(data, result.getId());
                    setResult(RESULT_OK, data);
                    GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_Edit);
                }
                finish();
            });
        });
    }
}
