/*
 * Opens a dialog with three folder sort-order radios and a reverse switch, pre-filled from
 * AppConfig, and on the positive button writes the choices back and calls
 * FolderActivity.SortFolders. Reading and saving connect only through the stored
 * FoldersSortingOrder name, which valueOf turns back into a constant when the dialog opens.
 */
package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.enums.FoldersSortingOrder;
import com.garrovik.garrovik.helper.GAT;

/**
 * Lets the user choose how FolderActivity orders folders and whether that order is reversed. Both
 * choices persist in AppConfig.
 */
public class FolderSortDialog
{
    /**
     * Holds the same object as folderActivity, used for string lookups and the dialog builder.
     */
    Context context;
    FolderActivity folderActivity;

    public FolderSortDialog(FolderActivity folderActivity)
    {
        this.folderActivity = folderActivity;
        this.context = folderActivity;
    }

    /**
     * The dialog is built before the controls are read, because the radios and switch exist only
     * once the custom view is inflated. Everything after build sits in the try, so if valueOf
     * meets an unknown stored name the exception is reported and the dialog is not shown.
     */
    public void ShowActionDialog()
    {
        String dialogTitle = context.getString(R.string.re_sort_by_dialog_title);

        MaterialDialog sortDialog = new MaterialDialog.Builder(context)
                .title(dialogTitle)
                .customView(R.layout.dialog_folder_sort, true)
                .positiveText(R.string.re_sort_by_dialog_positive)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        final RadioButton radioButtonName = (RadioButton) dialog.findViewById(R.id.radio_folders_sort_name);
                        final RadioButton radioButtonDate = (RadioButton) dialog.findViewById(R.id.radio_folders_sort_date);
                        final RadioButton radioButtonLastManualRearrangement = (RadioButton) dialog.findViewById(R.id.radio_folders_sort_last_manual_rearrangement);
                        final SwitchMaterial switchMaterialReverse = (SwitchMaterial) dialog.findViewById(R.id.switch_reverse_folders_order);

                        // The order is stored as the enum name() and read back with valueOf, so
                        // renaming a FoldersSortingOrder constant makes stored values unreadable. If no
                        // radio is checked, the previous order stays, but the reverse flag is
                        // still written.
                        if (radioButtonName.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfFolders, FoldersSortingOrder.ByName.name());
                        }
                        else if (radioButtonDate.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfFolders, FoldersSortingOrder.ByCreationDate.name());
                        }
                        else if (radioButtonLastManualRearrangement.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfFolders, FoldersSortingOrder.byLastManualRearrangement.name());
                        }

                        AppConfig.set(UserPreference.SortFoldersInReverseOrder, switchMaterialReverse.isChecked());

                        // Called after both values are written, so the re-sort uses the new order
                        // and direction.
                        folderActivity.SortFolders();
                    }
                })
                .build();

        try
        {
            final RadioButton radioButtonName = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_name);
            final RadioButton radioButtonDate = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_date);
            final RadioButton radioButtonLastManualRearrangement = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_last_manual_rearrangement);
            final SwitchMaterial switchMaterialReverse = (SwitchMaterial) sortDialog.findViewById(R.id.switch_reverse_folders_order);

            // The stored default (ByCreationDate) is a valid FoldersSortingOrder name, so valueOf
            // does not throw when nothing is stored yet.
            final FoldersSortingOrder sortOrder = FoldersSortingOrder.valueOf(AppConfig.getString(UserPreference.SortingOrderOfFolders));

            // Each radio is checked only when the stored order equals its constant, so at most one
            // starts selected.
            radioButtonName.setChecked(sortOrder == FoldersSortingOrder.ByName);
            radioButtonDate.setChecked(sortOrder == FoldersSortingOrder.ByCreationDate);
            radioButtonLastManualRearrangement.setChecked(sortOrder == FoldersSortingOrder.byLastManualRearrangement);

            // The reverse switch starts at the stored flag, independent of which order is
            // selected.
            switchMaterialReverse.setChecked(AppConfig.isEnabled(UserPreference.SortFoldersInReverseOrder));

            sortDialog.show();
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }
}
