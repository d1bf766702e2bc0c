/*
 * Opens a dialog with five sort-order radios and a reverse switch for the media items of a
 * GalleryFragment, filled from AppConfig before showing. The positive button saves the checked
 * order as an ItemsSortingOrder name plus the reverse flag, then asks the fragment to re-sort.
 * Because the saved names are parsed with valueOf on the next opening, the write path and the read
 * path must use the same constants.
 */
package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.enums.ItemsSortingOrder;
import com.garrovik.garrovik.fragments.GalleryFragment;
import com.garrovik.garrovik.helper.GAT;

public class GallerySortDialog
{
    /**
     * Taken from galleryFragment.getContext() when constructed, so the fragment must be attached
     * at that moment; with a null context ShowActionDialog fails at its first getString call.
     */
    Context context;
    GalleryFragment galleryFragment;

    public GallerySortDialog(GalleryFragment galleryFragment)
    {
        this.galleryFragment = galleryFragment;
        this.context = galleryFragment.getContext();
    }

    /**
     * Builds the dialog first so findViewById can reach the controls of the inflated custom view,
     * then fills them and shows it.
     */
    public void ShowActionDialog()
    {
        String dialogTitle = context.getString(R.string.re_sort_by_dialog_title);

        MaterialDialog sortDialog = new MaterialDialog.Builder(context)
                .title(dialogTitle)
                .customView(R.layout.dialog_media_items_sort, true)
                .positiveText(R.string.re_sort_by_dialog_positive)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        // These views are looked up again on the dialog handed to the callback,
                        // which reflect the user's latest choices.
                        final RadioButton radioButtonDateImported = (RadioButton) dialog.findViewById(R.id.radio_media_sort_date_imported);
                        final RadioButton radioButtonDateTaken = (RadioButton) dialog.findViewById(R.id.radio_media_sort_date_taken);
                        final RadioButton radioButtonByFileName = (RadioButton) dialog.findViewById(R.id.radio_media_sort_filename);
                        final RadioButton radioButtonByCaption = (RadioButton) dialog.findViewById(R.id.radio_media_sort_caption);
                        final RadioButton radioButtonLastManualRearrangement = (RadioButton) dialog.findViewById(R.id.radio_media_sort_last_manual_rearrangement);
                        final SwitchMaterial switchMaterialReverse = (SwitchMaterial) dialog.findViewById(R.id.switch_reverse_media_order);

                        // "Date imported" maps to ItemsSortingOrder.ByDefaultSorting, which is also the
                        // default when nothing is stored. Values are saved as enum names, so
                        // renaming an ItemsSortingOrder constant loses saved choices. If no radio is
                        // checked, the previous order stays.
                        if (radioButtonDateImported.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByDefaultSorting.name());
                        }
                        else if (radioButtonDateTaken.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByDateTaken.name());
                        }
                        else if (radioButtonByFileName.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByFileName.name());
                        }
                        else if (radioButtonByCaption.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByCaption.name());
                        }
                        else if (radioButtonLastManualRearrangement.isChecked())
                        {
                            AppConfig.setString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.byLastManualRearrangement.name());
                        }

                        // The reverse flag is written on every confirm, even when no radio is
                        // checked and the order stays unchanged.
                        AppConfig.set(UserPreference.SortMediaItemsInReverseOrder, switchMaterialReverse.isChecked());

                        // Runs after both writes, so the fragment sorts with the new order and
                        // direction.
                        galleryFragment.SortMediaItemsInFolderPersistently();
                    }
                })
                .build();

        // Lookups and valueOf are inside the try: a stored name that matches no ItemsSortingOrder
        // constant makes valueOf throw, which is reported and leaves the dialog unshown.
        try
        {
            final RadioButton radioButtonDateImported = (RadioButton) sortDialog.findViewById(R.id.radio_media_sort_date_imported);
            final RadioButton radioButtonDateTaken = (RadioButton) sortDialog.findViewById(R.id.radio_media_sort_date_taken);
            final RadioButton radioButtonByFileName = (RadioButton) sortDialog.findViewById(R.id.radio_media_sort_filename);
            final RadioButton radioButtonByCaption = (RadioButton) sortDialog.findViewById(R.id.radio_media_sort_caption);
            final RadioButton radioButtonLastManualRearrangement = (RadioButton) sortDialog.findViewById(R.id.radio_media_sort_last_manual_rearrangement);
            final SwitchMaterial switchMaterialReverse = (SwitchMaterial) sortDialog.findViewById(R.id.switch_reverse_media_order);

            // The default "ByDefaultSorting" must stay a valid ItemsSortingOrder name, or the dialog
            // never opens on a fresh install.
            final ItemsSortingOrder sortOrder = ItemsSortingOrder.valueOf(AppConfig.getString(UserPreference.SortingOrderOfMediaItems, "ByDefaultSorting"));

            // Each radio is checked only when the stored order equals its constant, so at most one
            // of the five starts selected.
            radioButtonDateImported.setChecked(sortOrder == ItemsSortingOrder.ByDefaultSorting);
            radioButtonDateTaken.setChecked(sortOrder == ItemsSortingOrder.ByDateTaken);
            radioButtonByFileName.setChecked(sortOrder == ItemsSortingOrder.ByFileName);
            radioButtonByCaption.setChecked(sortOrder == ItemsSortingOrder.ByCaption);
            radioButtonLastManualRearrangement.setChecked(sortOrder == ItemsSortingOrder.byLastManualRearrangement);

            // The switch starts at the stored reverse flag, independent of the chosen order.
            switchMaterialReverse.setChecked(AppConfig.isEnabled(UserPreference.SortMediaItemsInReverseOrder));

            sortDialog.show();
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }
}
