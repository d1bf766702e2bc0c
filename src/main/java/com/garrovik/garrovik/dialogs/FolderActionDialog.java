/*
 * Builds the long-press menu that FolderActivity shows for a folder, a folder group, or the empty
 * new-folder slot, and routes the chosen entry to an activity launch, a preferences dialog, folder
 * selection or deletion. ShowActionDialog picks the title and item array from whether mediaFolder
 * is null and from isGroup, then identifies the tapped entry by comparing its text with string
 * resources. Deletion passes two non-cancelable confirmations, runs apiActionDeleteFolder inside
 * Utils.runAsync, and updates the folder adapter back on the UI thread. The deleteFinished flag is
 * shared between that deletion runnable and a delayed UI check that decides whether the progress
 * spinner appears.
 */
package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.EditIconActivity;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.activities.NewShortcutActivity;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.ImageScannerHelper;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.ufs.api.DeleteFolderIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

public class FolderActionDialog
{
    /**
     * Holds the same object as folderActivity, typed as Context for resource lookups and dialog
     * builders.
     */
    Context context;
    FolderActivity folderActivity;
    /**
     * Reset to false before each delete and set true by the deletion runnable once
     * apiActionDeleteFolder returns; the 100 ms delayed check reads it to decide whether the
     * spinner is still needed.
     */
    boolean deleteFinished;

    /**
     * Both fields are assigned from the one argument, so the null checks in ShowActionDialog fail
     * only when a null activity was passed here.
     */
    public FolderActionDialog(FolderActivity folderActivity)
    {
        deleteFinished = false;
        this.folderActivity = folderActivity;
        this.context = folderActivity;
    }

    /**
     * A null mediaFolder selects the new-folder menu, and isGroup is then ignored; otherwise
     * isGroup chooses between the group and folder arrays and titles, each formatted with the
     * folder's display name. view is used only when the entry leads to folder selection.
     */
    public void ShowActionDialog(final MediaFolder mediaFolder, final View view, final boolean isGroup)
    {
        if (this.context == null)
        {
            return;
        }

        if (this.folderActivity == null)
        {
            return;
        }

        String actionTitle;
        String[] actions;

        if (mediaFolder == null)
        {
            actionTitle = this.context.getString(R.string.new_folder_options_title);
            actions = this.context.getResources().getStringArray(R.array.new_folder_options_array);

            GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_Open);
        }
        else
        {
            if (isGroup == true)
            {
                actionTitle = this.context.getString(R.string.folder_group_options_title_vargs, mediaFolder.getDisplayName());
                actions = this.context.getResources().getStringArray(R.array.group_options_array);

                GAT.sendEvent(GAT.CAT_CtxMenuGroup, GAT.ACT_Open);
            }
            else
            {
                actionTitle = this.context.getString(R.string.folder_options_title_vargs, mediaFolder.getDisplayName());
                actions = this.context.getResources().getStringArray(R.array.folder_options_array);

                GAT.sendEvent(GAT.CAT_CtxMenuFolder, GAT.ACT_Open);
            }
        }

        // Items are plain strings, so the callback matches the tapped entry by its text, not its
        // position. An array entry whose text equals none of the compared strings does nothing
        // when tapped.
        MaterialDialog actionDialog = new MaterialDialog.Builder(this.context)
                .title(actionTitle)
                .items(actions)
                .itemsCallback(new MaterialDialog.ListCallback()
                {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text)
                    {
                        String txt = text.toString();

                        // Folder and group menus share one set of branches; which branches can be
                        // reached depends on the entries in the string array chosen above.
                        if (mediaFolder != null)
                        {
                            if (txt.equals(FolderActionDialog.this.context.getString(R.string.folder_options_edit_folder)))
                            {
                                GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_Edit);

                                Intent editIconIntent = new Intent(folderActivity, EditIconActivity.class);
                                editIconIntent.putExtra("editIconMediaFolderId", mediaFolder.getId());
                                // The folder id is stored as navigateToFolder before
                                // EditIconActivity starts, and the result returns to
                                // FolderActivity under request code 33.
                                AppPreferences.getInstance(FolderActionDialog.this.context).putLong("navigateToFolder", mediaFolder.getId());
                                FolderActionDialog.this.folderActivity.startActivityForResult(editIconIntent, 33);
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.folder_options_delete_inclusive)))
                            {
                                GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_Delete);

                                onClickDeleteInclusive(mediaFolder, isGroup);
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.menu_select)))
                            {
                                GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_Select);
                                onClickSelect(mediaFolder, view);
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.folder_options_details)))
                            {
                                GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_ViewDetails);
                                folderActivity.ShowFolderDetailsDialog(mediaFolder);
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.folder_options_shortcut_on_homescreen)))
                            {
                                // Pinned shortcuts are offered only from Android O (API 26). Below
                                // that, an info dialog names the running release instead.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                {
                                    GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_AddShortcutOldAndroid);

                                    Utils.ShowInfoMaterialDialog(folderActivity,
                                            getString(R.string.shortcut_feature_not_available_title),
                                            getString(R.string.shortcut_feature_not_available_text, Build.VERSION.RELEASE));
                                }
                                else
                                {
                                    GAT.sendEvent(isGroup == true ? GAT.CAT_CtxMenuGroup : GAT.CAT_CtxMenuFolder, GAT.ACT_AddShortcut);

                                    Intent newShortcutIntent = new Intent(folderActivity, NewShortcutActivity.class);
                                    // Type 2 carries this folder's id as the target; the
                                    // new-folder menu further down sends type 1 with the current
                                    // group id instead.
                                    newShortcutIntent.putExtra("shortcutType", 2);
                                    newShortcutIntent.putExtra("shortcutTargetObjectId", mediaFolder.getId());

                                    // The folder list's view state is saved before
                                    // NewShortcutActivity is started on top of this activity.
                                    folderActivity.SaveRecyclerViewState();
                                    folderActivity.startActivity(newShortcutIntent);
                                }
                            }
                        }
                        else
                        {
                            if (txt.equals(FolderActionDialog.this.context.getString(R.string.new_folder_options_preferences)))
                            {
                                GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_Options);

                                // The options dialog's positive callback writes two settings and
                                // sends an analytics event for each one only when its value
                                // actually changed.
                                NewFolderOptionsDialog newFolderOptionsDialog = new NewFolderOptionsDialog(FolderActionDialog.this.context);
                                newFolderOptionsDialog.attachButtonCallback(folderActivity, new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                                    {
                                        AppPreferences appPreferences = AppPreferences.getInstance(FolderActionDialog.this.context);

                                        // An empty stored value means "no emoji for new folders",
                                        // so only emptiness is compared before and after. Example:
                                        // stored empty and the none radio still checked gives true
                                        // == true, so no event is sent.
                                        boolean noEmojiBeforeChange = appPreferences.getString("EMOJI_AS_ICON_FOR_NEW_FOLDERS", "").isEmpty();
                                        boolean noEmojiCurrent = ((RadioButton)dialog.findViewById(R.id.radio_new_folder_emoji_none)).isChecked();

                                        if (noEmojiCurrent)
                                        {
                                            appPreferences.putString("EMOJI_AS_ICON_FOR_NEW_FOLDERS", "");
                                        }
                                        else
                                        {
                                            // Any choice other than the none radio stores this
                                            // single fixed non-empty value, so the setting carries
                                            // meaning only through being empty or not.
                                            appPreferences.putString("EMOJI_AS_ICON_FOR_NEW_FOLDERS", "\ud83d\ude0a");
                                        }

                                        if (noEmojiBeforeChange != noEmojiCurrent)
                                        {
                                            GAT.sendEvent(GAT.CAT_NewFolderOptions, noEmojiCurrent ? GAT.ACT_EmojiNoneActivate : GAT.ACT_EmojiNoneDeactivate);
                                        }

                                        // The checkbox value is always written, but the event
                                        // fires only on a change; for example, false before and
                                        // checked now sends ACT_SlashesActivate.
                                        boolean slashes_before_change = appPreferences.getBool("SLASH_BASED_FOLDERS_ENABLED", false);
                                        boolean slashes_after_change = ((CheckBox) dialog.findViewById(R.id.checkBox_new_folder_use_slashes)).isChecked();

                                        appPreferences.putBool("SLASH_BASED_FOLDERS_ENABLED", slashes_after_change);

                                        if (slashes_before_change != slashes_after_change)
                                        {
                                            GAT.sendEvent(GAT.CAT_NewFolderOptions, slashes_after_change ? GAT.ACT_SlashesActivate : GAT.ACT_SlashesDeactivate);
                                        }
                                    }
                                });
                                newFolderOptionsDialog.build();

                                // An exception from show is reported to GAT instead of escaping
                                // the menu callback.
                                try
                                {
                                    newFolderOptionsDialog.show();
                                }
                                catch(Exception ex)
                                {
                                    GAT.SendExceptionEvent(ex);
                                }
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.new_folder_options_new_folder_from_barcode)))
                            {
                                GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_FromBarcode);

                                // The prompt string is passed on to the scanner; the list state is
                                // saved first inside StartBarcodeScanner.
                                StartBarcodeScanner(getString(R.string.scan_folder_name_barcode));
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.new_folder_options_shortcut_on_homescreen)))
                            {
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                {
                                    GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_AddShortcutOldAndroid);

                                    Utils.ShowInfoMaterialDialog(folderActivity,
                                            getString(R.string.shortcut_feature_not_available_title),
                                            getString(R.string.shortcut_feature_not_available_text, Build.VERSION.RELEASE));
                                }
                                else
                                {
                                    GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_AddShortcut);

                                    Intent newShortcutIntent = new Intent(folderActivity, NewShortcutActivity.class);
                                    newShortcutIntent.putExtra("shortcutType", 1);
                                    // The new-folder slot has no folder of its own, so the
                                    // shortcut targets the group currently shown by
                                    // FolderActivity.
                                    newShortcutIntent.putExtra("shortcutTargetObjectId", folderActivity.GetCurrentGroupId());

                                    folderActivity.SaveRecyclerViewState();
                                    folderActivity.startActivity(newShortcutIntent);
                                }
                            }
                            else if (txt.equals(FolderActionDialog.this.context.getString(R.string.new_group_title)))
                            {
                                GAT.sendEvent(GAT.CAT_CtxMenuNewFolder, GAT.ACT_NewFolderGroup);

                                folderActivity.ShowCreateNewFolderDialog(true);
                            }
                        }
                    }
                })
                .build();

        // As with the nested dialogs, any exception from show is reported rather than propagated
        // to the caller.
        try
        {
            actionDialog.show();
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * Saves the folder list's view state, then hands the prompt to ImageScannerHelper, which
     * starts the scan from folderActivity.
     */
    void StartBarcodeScanner(String prompt)
    {
        folderActivity.SaveRecyclerViewState();

        ImageScannerHelper.StartBarcodeScanner(folderActivity, prompt);
    }

    /**
     * Asks to delete mediaFolder with its items through two confirmations. The first message
     * depends on the count from the current UFS location: 0 picks a group or folder text, 1 a
     * singular text, and larger counts are formatted in, e.g. 5 items gives
     * dialog_folder_delete_text_n with 5. Besides the title, only the 0 case differs for groups.
     */
    void onClickDeleteInclusive(final MediaFolder mediaFolder, final boolean isGroup)
    {
        int numMediaItems = UFS.currentLocation().apiGetCountOfMediaItemsInFolder(context, mediaFolder.getId());

        String msg;

        if (numMediaItems == 0)
        {
            msg = isGroup ? context.getResources().getString(R.string.dialog_folder_group_delete_text_0) : context.getResources().getString(R.string.dialog_folder_delete_text_0);
        }
        else if (numMediaItems == 1)
        {
            msg = context.getResources().getString(R.string.dialog_folder_delete_text_1);
        }
        else
        {
            msg = context.getResources().getString(R.string.dialog_folder_delete_text_n, numMediaItems);
        }

        final String msg2 = msg;
        final String title = isGroup == false ? context.getString(R.string.dialog_folder_delete_title_name, mediaFolder.getDisplayName()) : context.getString(R.string.dialog_folder_group_delete_title_name, mediaFolder.getDisplayName());

        // The spinner is attached before any dialog shows, but it is shown only later by the
        // delayed check, once deletion has started.
        ProgressTrackerDialog.attachSpinner(folderActivity);

        // cancelable(false) stops back presses and outside taps from closing it, so the user must
        // pick one of the two buttons.
        MaterialDialog confirmationDialog = new MaterialDialog.Builder(context).title(title).content(msg2)
                .positiveText(R.string.dialog_folder_delete_positive)
                .negativeText(R.string.dialog_folder_delete_negative)
                .cancelable(false)
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull final MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        // Opened only from the first dialog's positive button; its own positive
                        // button dismisses the first dialog and starts deletion.
                        MaterialDialog finalConfirmationDialog = new MaterialDialog.Builder(context)
                                .title(R.string.dialog_folder_delete_confirm)
                                .positiveText(R.string.dialog_folder_delete_positive)
                                .negativeText(R.string.dialog_folder_delete_negative)
                                .cancelable(false)
                                .onPositive(new MaterialDialog.SingleButtonCallback()
                                {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog confirmDialog, @NonNull DialogAction confirmWhich)
                                    {
                                        try
                                        {
                                            dialog.dismiss();

                                            // Reset here so a true value left by an earlier delete
                                            // does not suppress the spinner for this one.
                                            deleteFinished = false;

                                            // Rotation stays locked while the delete runs; it is
                                            // restored on the UI thread after the adapter update,
                                            // or in the catch block below.
                                            folderActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                                            folderActivity.runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    Handler handler = new Handler(Looper.getMainLooper());
                                                    // The spinner appears only if the delete has not
                                                    // finished 100 ms after this post, so a delete that
                                                    // completes within that time shows none.
                                                    handler.postDelayed(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            if (deleteFinished == false)
                                                            {
                                                                ProgressTrackerDialog.showSpinner();
                                                            }
                                                        }
                                                     }, 100);
                                                }
                                            });

                                            // Deletion runs in the runnable handed to
                                            // Utils.runAsync. Everything that touches views
                                            // is posted back through runOnUiThread.
                                            Utils.runAsync(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // The delete request carries both the folder id and
                                                    // its parent id.
                                                    UFS.currentLocation().apiActionDeleteFolder(context, new DeleteFolderIF(mediaFolder.getId(), mediaFolder.getParentId()));

                                                    // Set before the adapter update is posted, so a
                                                    // delayed check that runs after this point skips
                                                    // showing the spinner.
                                                    deleteFinished = true;

                                                    folderActivity.runOnUiThread(new Runnable()
                                                    {
                                                        @Override
                                                        public void run()
                                                        {
                                                            // The position is read before removal, since once
                                                            // RemoveMediaFolderById has run the id no longer
                                                            // maps to a row, and notifyItemRemoved needs the old
                                                            // index.
                                                            int position = folderActivity.getFolderRenderSettings().getFolderAdapter().getPositionFromId(mediaFolder.getId());
                                                            folderActivity.getFolderRenderSettings().getFolderAdapter().RemoveMediaFolderById(mediaFolder);
                                                            folderActivity.getFolderRenderSettings().getFolderAdapter().notifyItemRemoved(position);

                                                            // Dismissed whether or not the delayed check ever
                                                            // showed it.
                                                            ProgressTrackerDialog.dismissSpinner();

                                                            folderActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(folderActivity));
                                                        }
                                                    });

                                                    // Sent from the deletion runnable itself, so it may
                                                    // go out before the posted adapter update runs.
                                                    GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_Delete);
                                                }
                                            });
                                        }
                                        catch(Exception ex)
                                        {
                                            // After an exception in this block the success path
                                            // may not run, so the failure is reported here and
                                            // rotation is unlocked directly.
                                            GAT.SendExceptionEvent(ex);

                                            folderActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(folderActivity));
                                        }
                                    }
                                })
                                .build();

                        try
                        {
                            // A show failure is reported; the first dialog stays open because it
                            // is dismissed only on the final confirm.
                            finalConfirmationDialog.show();
                        }
                        catch(Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                        }
                    }
                })
                .build();

        // Logged each time the delete dialog is built, before show and regardless of whether show
        // succeeds.
        GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_DeleteDialog);

        try
        {
            confirmationDialog.show();
        }
        catch(Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * Passes straight through to FolderActivity, which receives the long-pressed view along with
     * the folder.
     */
    void onClickSelect(final MediaFolder mediaFolder, View view)
    {
        folderActivity.StartFolderSelection(mediaFolder, view);
    }

    /**
     * Shortcut to call context.getString(id, args).
     */
    private String getString(int id, Object... args)
    {
        // With no extra arguments args is an empty array, and the call returns the resource string
        // with nothing formatted in.
        return context.getString(id, args);
    }
}
