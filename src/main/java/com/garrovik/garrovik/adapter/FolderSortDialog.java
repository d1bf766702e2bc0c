package com.garrovik.garrovik.adapter;

import android.content.Context;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.FacebookSdk;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.FolderActivity;
import com.garrovik.garrovik.enums.FolderOrder;
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;

/**
 * Lets the user choose how FolderActivity orders folders and whether that order is reversed. Both
 * choices persist in AppPreferences.
 */
public class FolderSortDialog
{
    Context context;
    FolderActivity folderActivity;

    public FolderSortDialog(FolderActivity folderActivity)
    {
        this.folderActivity = folderActivity;
        this.context = folderActivity;
    }

    public void ShowActionDialog()
    {
        final AppPreferences appPreferences = AppPreferences.GetInstance(FacebookSdk.getApplicationContext());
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
                        // renaming a FolderOrder constant makes stored values unreadable. If no
                        // radio is checked, the previous order stays, but the reverse flag is
                        // still written.
                        if (radioButtonName.isChecked())
                        {
                            appPreferences.PutString("FOLDERS_ORDER", FolderOrder.ByName.name());
                        }
                        else if (radioButtonDate.isChecked())
                        {
                            appPreferences.PutString("FOLDERS_ORDER", FolderOrder.ByCreationDate.name());
                        }
                        else if (radioButtonLastManualRearrangement.isChecked())
                        {
                            appPreferences.PutString("FOLDERS_ORDER", FolderOrder.LastManualRearrangement.name());
                        }

                        appPreferences.PutBool("FOLDERS_ORDER_REVERSE", switchMaterialReverse.isChecked());

                        folderActivity.SortFolders();
                    }
                })
                .build();

        // Preselection and show share one try block. An unknown stored name makes valueOf throw,
        // and the dialog is then not shown; the exception is only reported.
        try
        {
            // Looked up through the dialog because customView placed the layout inside it.
            final RadioButton radioButtonName = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_name);
            final RadioButton radioButtonDate = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_date);
            final RadioButton radioButtonLastManualRearrangement = (RadioButton) sortDialog.findViewById(R.id.radio_folders_sort_last_manual_rearrangement);
            final SwitchMaterial switchMaterialReverse = (SwitchMaterial) sortDialog.findViewById(R.id.switch_reverse_folders_order);

            // The default "ByName" must remain a valid FolderOrder name, or valueOf throws when
            // nothing is stored yet.
            final FolderOrder sortOrder = FolderOrder.valueOf(appPreferences.GetString("FOLDERS_ORDER", "ByName"));

            radioButtonName.setChecked(sortOrder == FolderOrder.ByName);
            radioButtonDate.setChecked(sortOrder == FolderOrder.ByCreationDate);
            radioButtonLastManualRearrangement.setChecked(sortOrder == FolderOrder.LastManualRearrangement);

            switchMaterialReverse.setChecked(appPreferences.GetBool("FOLDERS_ORDER_REVERSE", false));

            sortDialog.show();
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }
}
