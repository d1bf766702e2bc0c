/*
 * Drives a contextual ActionMode for selecting several folders in a RecyclerView, with the
 * selection itself held by a FolderAdapter. Initialize must run first, and CreateActionMode must
 * run before the toolbar-visibility helpers, because they read the menu it stores. ActionItemClick
 * dispatches menu taps to delete, move, rearrange, select-all or picker handling. Move and
 * rearrange pass the selected folder ids to a new FolderActivity. Delete confirms twice, deletes
 * each selected folder, then rebuilds the adapter and ends the mode.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.FolderActivity;
import com.garrovik.garrovik.activites.PickerActivity;
import com.garrovik.garrovik.adapter.FolderAdapter;
import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.utils.GAT;

import java.util.ArrayList;

public class FolderMultiSelection {

    /**
     * Null means no select mode is active; SelectRestored, SelectAllForced, UpdateActionCount and
     * ExitActionMode then return without doing anything.
     */
    private ActionMode currentActiveActionMode;
    /**
     * Used as the Intent source and result receiver for the move and rearrange launches.
     */
    private Activity parentActivity;
    /**
     * Used for strings and dialogs, and cast to Activity and FolderActivity inside Delete, so
     * deleting only works when this is a FolderActivity.
     */
    private Context context;
    private RecyclerView recyclerView;
    private FolderAdapter folderAdapter;
    /**
     * Set from outside this class; when it is null, DestroyActionMode simply skips re-showing the
     * bar.
     */
    public ActionBar supportActionBar;

    /**
     * Shared between the delayed spinner post and the deletion body, so the spinner is skipped
     * when deletion ends within 100 ms.
     */
    boolean deleteFinished = false;

    /**
     * Filled by CreateActionMode; both Hide methods call findItem on it and would fail if it were
     * still null.
     */
    Menu optionsMenu;

    /**
     * Paired with mediaIdsOfItemsToSave; PrepareActionMode consumes both once and then resets
     * them.
     */
    private boolean hasItemsToRestore = false;
    private long[] mediaIdsOfItemsToSave = new long[]{};


    /**
     * Must be called before any other method, since every method reads at least one of these
     * fields.
     */
    public void Initialize(Context context, Activity parentActivity, RecyclerView recyclerView, FolderAdapter folderAdapter) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.folderAdapter = folderAdapter;
        this.parentActivity = parentActivity;
    }


    public boolean CreateActionMode(ActionMode mode, Menu menu) {
        optionsMenu = menu;

        MenuInflater inflater = mode.getMenuInflater();
        // Inflation has to come before the HideFromMenu calls so that the items exist to be
        // hidden.
        inflater.inflate(R.menu.menu_multiselect_folders, menu);

        //region Hide / Show what is needed
        if (PickerActivity.IsActivityPicker) {
            Utils.HideFromMenu(menu, R.id.action_delete);
            Utils.HideFromMenu(menu, R.id.action_move);
            Utils.HideFromMenu(menu, R.id.action_share);
            Utils.HideFromMenu(menu, R.id.action_exportToGallery);
        } else {
            Utils.HideFromMenu(menu, R.id.action_exportToPicker);
        }
        //endregion

        currentActiveActionMode = mode;

        // Returning true lets the framework go on and show the mode.
        return true;
    }

    public boolean PrepareActionMode(ActionMode mode, Menu menu) {
        // We have to set this again in case the mode has been re-created.
        currentActiveActionMode = mode;

        // This is to restore possible previously selected items
        if (hasItemsToRestore) {
            // The array reference is kept locally before the fields are reset, so the restore
            // still receives the saved ids.
            long[] restoreItems = mediaIdsOfItemsToSave;

            // We reset the following variables so as to avoid restoring them again if this event returns
            hasItemsToRestore = false;
            mediaIdsOfItemsToSave = new long[]{};

            SelectRestored(restoreItems);
        }

        return true;
    }

    /**
     * Run when the select mode is activated and items are being selected / unselected
     * Hiding/showing of buttons that operate on media items
     */
    public void HideToolbarActionsWhenNothingSelected(boolean hide) {
        // With hide true, delete, move, share, export and rearrange are all hidden; with hide
        // false, only delete, move and rearrange come back, so share and export stay hidden either
        // way.
        if (hide) {
            optionsMenu.findItem(R.id.action_delete).setVisible(false);
            optionsMenu.findItem(R.id.action_move).setVisible(false);
            optionsMenu.findItem(R.id.action_share).setVisible(false);
            optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            optionsMenu.findItem(R.id.action_rearrange).setVisible(false);
        } else {
            optionsMenu.findItem(R.id.action_delete).setVisible(true);
            optionsMenu.findItem(R.id.action_move).setVisible(true);
            optionsMenu.findItem(R.id.action_share).setVisible(false);
            optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            optionsMenu.findItem(R.id.action_rearrange).setVisible(true);
        }
    }

    /**
     * Same pattern as above but covers select-all and export-to-picker instead of rearrange; with
     * hide false, only delete, move and select-all become visible.
     */
    public void HideToolbarActionsWhenIsActivityPicker(boolean hide) {
        if (hide) {
            optionsMenu.findItem(R.id.action_delete).setVisible(false);
            optionsMenu.findItem(R.id.action_move).setVisible(false);
            optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            optionsMenu.findItem(R.id.action_exportToPicker).setVisible(false);
            optionsMenu.findItem(R.id.action_share).setVisible(false);
            optionsMenu.findItem(R.id.action_selectAll).setVisible(false);
        } else {
            optionsMenu.findItem(R.id.action_delete).setVisible(true);
            optionsMenu.findItem(R.id.action_move).setVisible(true);
            optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            optionsMenu.findItem(R.id.action_exportToPicker).setVisible(false);
            optionsMenu.findItem(R.id.action_share).setVisible(false);
            optionsMenu.findItem(R.id.action_selectAll).setVisible(true);
        }
    }

    public boolean ActionItemClick(ActionMode mode, MenuItem item) {
        // Ids are compared one by one; an id that matches none of these branches only refreshes
        // the stored mode reference.
        int itemId = item.getItemId();
        if (itemId == R.id.action_delete) {
            Delete();
        } else if (itemId == R.id.action_move) {
            StartFolderMoveIntent();
        } else if (itemId == R.id.action_rearrange) {
            StartFolderRearrangeIntent();
        } else if (itemId == R.id.action_share) {
            if (PickerActivity.IsActivityPicker) {
                Picker();
            } else {
                GAT.sendEvent(GAT.CAT_Gallery, "Share2Dialog");
            }
        } else if (itemId == R.id.action_exportToPicker) {
            Picker();
        } else if (itemId == R.id.action_selectAll) {
            // Clearing first means the final selection is whatever AddAllMediaToSelection adds,
            // not that set merged with earlier picks.
            folderAdapter.ClearSelectionList();
            // When "Select All" is selected, the selection is forced: all are selected.
            SelectAllForced();
            // Everything is now selected, so the actions that need a selection are shown again.
            HideToolbarActionsWhenNothingSelected(false);
        }

        // Keep the current mode referenced
        currentActiveActionMode = mode;

        // Return false so that the default behavior (closing select mode) doesn't take place
        return false;
    }

    public void DestroyActionMode(ActionMode mode) {
        // The selection is cleared and every row is redrawn, so no row keeps showing a selected
        // state after the mode ends.
        folderAdapter.ClearSelectionList();
        folderAdapter.notifyItemRangeChanged(0, folderAdapter.getItemCount());
        currentActiveActionMode = null;

        // The action bar comes back after 400 + 60 = 460 ms, and only when a bar was supplied.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (supportActionBar != null)
                supportActionBar.show();
        }, 400 + 60);
    }

    public void ExitActionMode() {
        // Nothing happens when there is no active mode; otherwise the stored mode is finished.
        if (currentActiveActionMode == null)
            return;

        currentActiveActionMode.finish();
    }

    public void StartFolderMoveIntent(){
        // Each non-null selected folder becomes a Uri parsed from its decimal id; for example, id
        // 42 becomes the Uri "42".
        ArrayList<Uri> selectedsFolders = new ArrayList<>();
        int selectionCount = folderAdapter.GetSelectionSize();
        for (int i = 0; i < selectionCount; i++) {
            MediaFolder folder = folderAdapter.GetSelectionAt(i);
            if (folder == null)
                continue;
            selectedsFolders.add(Uri.parse(String.valueOf(folder.getId())));
        }

        Intent folderIntent = new Intent(parentActivity, FolderActivity.class);
        folderIntent.putExtra("selectedFoldersIds", selectedsFolders);
        folderIntent.putExtra("toMoveFolders", true);
        // The current group id is passed along only when the host is a FolderActivity; otherwise
        // the extra is left out.
        if (parentActivity instanceof FolderActivity)
            folderIntent.putExtra("lastGroupId", ((FolderActivity) parentActivity).GetCurrentGroupId());
        // The selection is cleared before the launch, and DestroyActionMode then resets the local
        // state directly without calling finish() on the mode.
        folderAdapter.ClearSelectionList();
        // Request code 31 marks the move flow, while the rearrange flow uses 32, so the result
        // handler can tell them apart.
        parentActivity.startActivityForResult(folderIntent, 31);
        DestroyActionMode(currentActiveActionMode);
    }

    public void StartFolderRearrangeIntent(){
        // Works the same way as StartFolderMoveIntent, but uses the rearrange extra keys and
        // request code 32.
        ArrayList<Uri> selectedsFolders = new ArrayList<>();
        int selectionCount = folderAdapter.GetSelectionSize();
        for (int i = 0; i < selectionCount; i++) {
            MediaFolder folder = folderAdapter.GetSelectionAt(i);
            if (folder == null)
                continue;
            selectedsFolders.add(Uri.parse(String.valueOf(folder.getId())));
        }

        Intent folderIntent = new Intent(parentActivity, FolderActivity.class);
        folderIntent.putExtra("selectedToRearrangeFoldersIds", selectedsFolders);
        folderIntent.putExtra("toRearrangeFolders", true);
        if (parentActivity instanceof FolderActivity)
            folderIntent.putExtra("lastGroupId", ((FolderActivity) parentActivity).GetCurrentGroupId());
        folderAdapter.ClearSelectionList();
        parentActivity.startActivityForResult(folderIntent, 32);
        DestroyActionMode(currentActiveActionMode);
    }

    // region Selection

    /**
     * This function is used to "restore" previously selected items (i.e., selects the appropriate items)
     */
    private void SelectRestored(long[] restoredItemsArray) {
        // Restoring only makes sense inside an active mode.
        if (currentActiveActionMode == null) return;

        // Only rows currently attached as child views are visited, so saved ids whose rows are off
        // screen are not reselected here.
        final int numberOfChilds = recyclerView.getChildCount();
        for (int i = 0; i < numberOfChilds; i++) {
            // Each bound row carries its MediaFolder under the folderAdapter_mediaFolder tag; that
            // tag is cast straight to MediaFolder and its id is read.
            MediaFolder mediaItem = (MediaFolder) recyclerView.getChildAt(i).getTag(R.id.folderAdapter_mediaFolder);
            long itemId = mediaItem.getId();

            // Select the items whose ids were saved
            for (long restoredId : restoredItemsArray) {
                if (restoredId == itemId) {
                    folderAdapter.AddToSelection(mediaItem);
                }
            }
        }

        // The refreshed range starts at the adapter position of the first visible child; for
        // example, first position 5 with 8 children covers positions 5 to 12.
        if (numberOfChilds > 0)
            folderAdapter.notifyItemRangeChanged(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)), numberOfChilds);

        UpdateActionCount();
    }

    public void SelectAllForced() {
        if (currentActiveActionMode == null) return;

        // Adds every item and then redraws the whole list, not just the visible rows.
        folderAdapter.AddAllMediaToSelection();
        folderAdapter.NotifyEntireRangeChanged();

        UpdateActionCount();
    }

    public void UpdateActionCount() {
        if (currentActiveActionMode==null)
            return;
        int selectionCount = folderAdapter.GetSelectionSize();
        // With no selection, the title is the white "select" string; with 3 selected, it becomes
        // the white number 3, rendered as styled text through Html.fromHtml.
        String title = "<font color=\"#FFFFFF\">" + context.getString(R.string.menu_select) + "</font>";

        if (selectionCount > 0) {
            title = "<font color=\"#FFFFFF\">" + selectionCount + "</font>";
        }

        currentActiveActionMode.setTitle(Html.fromHtml(title));
    }

    // endregion





    // region Operations

    //Delete:
    void Delete() {
        ArrayList<MediaFolder> selectedMedia = new ArrayList<>();
        int selectionCount = folderAdapter.GetSelectionSize();
        // With nothing selected, no dialog is shown at all.
        if (selectionCount < 1)
            return;

        int itemsCount=0;
        for (int i = 0; i < selectionCount; i++) {
            MediaFolder folder = folderAdapter.GetSelectionAt(i);
            if (folder == null)
                continue;
            selectedMedia.add(folder);

            // Totals the media items inside every non-null selected folder, for use in the dialog
            // text.
            itemsCount = itemsCount + folder.countAllMediaItems(context);
        }

        int numberToDelete = selectedMedia.size();

        // Also stops when every selected entry came back null.
        if (numberToDelete < 1)
            return;

        String title;
        String Text;

        // The title wording follows selectionCount and the body follows itemsCount; for example,
        // two folders holding 3 and 0 items give the plural title with 2 and the _n text with 3.
        if (selectionCount > 1) {
            title = String.format(context.getString(R.string.dialog_folders_delete_title), selectionCount);
            if (itemsCount > 1)
                Text = String.format(context.getString(R.string.dialog_folder_delete_text_n),itemsCount);
            else
                if (itemsCount < 1)
                    Text = context.getString(R.string.dialog_folder_delete_text_empty_1);
                else
                    Text = context.getString(R.string.dialog_folder_delete_text_1);
        } else {

            // A single folder is named in the title, with isSimpleFolder choosing between the
            // plain-folder wording and the group wording.
            if (selectedMedia.get(0).isSimpleFolder())
                title = String.format(context.getString(R.string.dialog_folder_delete_title_name), selectedMedia.get(0).getName());
            else
                title = String.format(context.getString(R.string.dialog_folder_group_delete_title_name), selectedMedia.get(0).getName());
            if (itemsCount > 1)
                Text = String.format(context.getString(R.string.dialog_folder_delete_text_n),itemsCount);
            else
                if (itemsCount < 1)
                    Text = context.getString(R.string.dialog_folder_delete_text_0);
                else
                    Text = context.getString(R.string.dialog_folder_delete_text_1);
        }

        //region Progress Dialog
        ProgressDialog mProgressDialog = new ProgressDialog(context);
        // A non-cancelable spinner, shown only if deletion is still running after the delay.
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(false);
        //endregion

        //region New Delete Dialog
        MaterialDialog deleteFolderDialog = new MaterialDialog.Builder(context)
                .title(title)
                .content(Text)
                .positiveText(R.string.dialog_folder_delete_positive)
                .negativeText(R.string.dialog_folder_delete_negative)
                .cancelable(false)
                .onPositive((finishedEditingDialog, which) -> {
                    // A second, separate confirmation dialog; the first dialog stays open until
                    // this one is confirmed.
                    MaterialDialog confirmationDialog = new MaterialDialog.Builder(context)
                            .title(R.string.dialog_folder_delete_confirm)
                            .positiveText(R.string.dialog_folder_delete_positive)
                            .negativeText(R.string.dialog_folder_delete_negative)
                            .cancelable(false)
                            .onPositive((finalDialog, finalAction) -> {
                                // Runs only on the final confirmation; the flag is reset next and
                                // orientation is locked so that a rotation cannot re-create the
                                // activity mid-delete.
                                finishedEditingDialog.dismiss();
                                deleteFinished = false;
                                ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                                ((Activity) context).runOnUiThread(() -> {
                                    // The spinner shows after 100 ms, and only when deleteFinished
                                    // is still false at that moment.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        if (!deleteFinished)
                                            try {mProgressDialog.show();} catch (Exception e) {GAT.SendExceptionEvent(e);}
                                    }, 100);
                                });
                                // The deletion work is handed to Utils.StartRunnable, and anything
                                // touching views is routed back through runOnUiThread.
                                Utils.StartRunnable(() -> {

                                    // Uses the selectionCount captured before the dialogs and
                                    // re-reads the adapter selection by index.
                                    for (int i = 0; i < selectionCount; i++) {
                                        try {
                                            MediaFolder folder = this.folderAdapter.GetSelectionAt(i);
                                            if (folder == null)
                                                continue;
                                            // The folder is selected in PhysicalDirectoryManager
                                            // by its id just before its delete call, and that
                                            // order is kept for every folder.
                                            PhysicalDirectoryManager.GetInstance(this.context).SelectFolderOfId(context, folder.getId());
                                            folder.delete(context);
                                        } catch (Exception e) {
                                            GAT.SendExceptionEvent(e);
                                            // The first exception is reported and stops any
                                            // further deletions, but the refresh steps below still
                                            // run.
                                            break;
                                        }
                                    }

                                    // Set before posting the UI work, so a spinner post still
                                    // pending will skip showing.
                                    deleteFinished = true;
                                    ((Activity) context).runOnUiThread(() -> {
                                        ((FolderActivity) this.context).CreateAdapter();

                                        // The adapter is rebuilt first so the list reflects the
                                        // deletions before the spinner closes, orientation is
                                        // restored and the mode ends.
                                        try {mProgressDialog.dismiss();} catch (Exception e) {GAT.SendExceptionEvent(e);}
                                        ((Activity) context).setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this.context));
                                        ExitActionMode();
                                        GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_Delete);
                                    });
                                });
                            }).build();
                    confirmationDialog.show();
                }).build();

        GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_DeleteDialog);
        // The analytics event is sent before the first dialog appears, whether or not the user
        // goes on to delete.
        deleteFolderDialog.show();
        //endregion
    }

    void Picker() {
        // In both picker paths from ActionItemClick, the only action is to end select mode.
        ExitActionMode();
    }

    // endregion
}
