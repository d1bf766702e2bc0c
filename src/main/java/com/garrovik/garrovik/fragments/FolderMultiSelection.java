/*
 * Runs the contextual action mode for choosing several folders in a list. The host forwards the
 * action-mode callbacks (create, prepare, item click, destroy) here, and these share the menu, the
 * active mode and the adapter's selection list. `Initialize` must run first, and
 * `CreateActionMode` must run before either menu-hiding method, because both read `optionsMenu`.
 * Menu items lead to deleting after two confirmation dialogs, to starting `FolderActivity` to move
 * or rearrange the chosen folders, or to selecting everything. The count of chosen folders is
 * shown in the mode's title.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.adapters.FolderAdapter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.DeleteFolderIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.ArrayList;
import java.util.List;

public class FolderMultiSelection {
    private FolderAdapter folderAdapter;
    /**
     * Set only by `CreateActionMode`; the two menu-hiding methods dereference it, so it is null
     * until a mode has been created.
     */
    Menu optionsMenu;
    /**
     * Public and assigned from outside; when it is non-null, `DestroyActionMode` shows it again
     * after the mode ends.
     */
    public ActionBar supportActionBar;
    private Context context;
    private RecyclerView recyclerView;
    private Activity parentActivity;
    /**
     * Null whenever no mode is running. `SelectRestored`, `SelectAllForced`, `UpdateActionCount`
     * and `ExitActionMode` return early on null, so selection changes made outside a mode do
     * nothing here.
     */
    private ActionMode currentActiveActionMode;

    /**
     * A pending restore. When the flag is true, the next `PrepareActionMode` reselects the folders
     * whose ids are in the array, and then clears both.
     */
    private boolean hasItemsToRestore = false;
    private long[] mediaIdsOfItemsToSave = {};

    /**
     * `Delete` casts `context` to `Activity` to build its progress trackers and to post work to
     * the UI thread, so the context passed in must be an Activity.
     */
    public void Initialize(Context context, Activity parentActivity, RecyclerView recyclerView, FolderAdapter folderAdapter) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.folderAdapter = folderAdapter;
        this.parentActivity = parentActivity;
    }


    /**
     * Keeps the menu for the later show/hide calls. In a picker session the destructive and export
     * actions are hidden and only "export to picker" remains. Otherwise that picker-only item is
     * hidden.
     */
    public boolean CreateActionMode(ActionMode mode, Menu menu) {
        optionsMenu = menu;
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.menu_multiselect_folders, menu);

        if (PickerController.isPickerSession) {
            Utils.HideFromMenu(menu, R.id.action_delete);
            Utils.HideFromMenu(menu, R.id.action_move);
            Utils.HideFromMenu(menu, R.id.action_share);
            Utils.HideFromMenu(menu, R.id.action_exportToGallery);
        } else {
            Utils.HideFromMenu(menu, R.id.action_exportToPicker);
        }

        currentActiveActionMode = mode;
        return true;
    }

    /**
     * Takes the pending ids and resets the flag and the array before calling `SelectRestored`, so
     * the same restore is not applied again on a later prepare.
     */
    public boolean PrepareActionMode(ActionMode mode, @SuppressWarnings("unused") Menu menu) {
        currentActiveActionMode = mode;


        if (hasItemsToRestore) {
            long[] temp = mediaIdsOfItemsToSave;
            hasItemsToRestore = false;
            mediaIdsOfItemsToSave = new long[]{};
            SelectRestored(temp);
        }

        return true;
    }

    /**
     * Share and export-to-gallery end up hidden in both branches. Only delete, move and rearrange
     * switch, with their visibility following whether anything is selected.
     */
    public void HideToolbarActionsWhenNothingSelected(boolean isEverithingUnSelected) {
        if (isEverithingUnSelected) {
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
     * In a picker activity, delete, move, select-all, share and both export items are hidden.
     * Otherwise delete, move and select-all are shown, while share and the two exports stay
     * hidden.
     */
    public void HideToolbarActionsWhenIsActivityPicker(boolean IsActivityPicker) {
        if (IsActivityPicker) {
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

    /**
     * Dispatches on the item id. Share either ends the mode (picker session) or only records an
     * analytics event. Select-all first empties the selection so that adding every folder does not
     * add any twice, and then reveals the actions that need a selection.
     */
    public boolean ActionItemClick(ActionMode mode, MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_delete) {
            Delete();
        }
        else if (i == R.id.action_move) {
            StartFolderMoveIntent();
        }
        else if (i == R.id.action_rearrange) {
            StartFolderRearrangeIntent();
        }
        else if (i == R.id.action_share) {
            if (PickerController.isPickerSession) {
                Picker();
            } else {
                GAT.sendEvent(GAT.CAT_Gallery, "Share2Dialog");
            }
        } else if (i == R.id.action_exportToPicker) {
            Picker();
        } else if (i == R.id.action_selectAll) {
            folderAdapter.ClearSelectionList();

            SelectAllForced();
            HideToolbarActionsWhenNothingSelected(false);
        }

        currentActiveActionMode = mode;
        return false;
    }


    /**
     * Empties the selection and redraws every row so no row still looks selected. Nulling the mode
     * makes later count and select calls no-ops. The action bar is shown again 460 ms later on the
     * main thread, and only if one was assigned.
     */
    public void DestroyActionMode(@SuppressWarnings("unused") ActionMode mode) {

        folderAdapter.ClearSelectionList();

        folderAdapter.notifyItemRangeChanged(0, folderAdapter.getItemCount());
        currentActiveActionMode = null;

        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (supportActionBar != null) {
                supportActionBar.show();
            }

        }, 460);

    }


    /**
     * Finishing the mode is what ends it on the platform side; with no active mode this returns at
     * once.
     */
    public void ExitActionMode() {
        if (null == currentActiveActionMode) {
            return;
        }
        currentActiveActionMode.finish();
    }


    /**
     * Each selected folder id becomes a `Uri` of its decimal text (id 42 gives "42"); null entries
     * are skipped. `lastGroupId` is added only when the host is a `FolderActivity`. The selection
     * is cleared before launch with request code 31, and `DestroyActionMode` is then called
     * directly with the current mode.
     */
    public void StartFolderMoveIntent() {
        List<Uri> listToMove = new ArrayList<>();
        int size = folderAdapter.GetSelectionSize();
        for (int i = 0; i < size; i++) {
            MediaFolder mediaFolder = folderAdapter.GetSelectionAt(i);
            if (mediaFolder != null) {
                listToMove.add(Uri.parse(String.valueOf(mediaFolder.getId())));
            }
        }

        // Ensure we are calling folder activity
        Intent intent = new Intent(parentActivity, FolderActivity.class);
        // The raw `ArrayList` cast lets the typed list be handed to `putExtra`.
        intent.putExtra("selectedFoldersIds", (ArrayList) listToMove);
        intent.putExtra("toMoveFolders", true);

        if (parentActivity instanceof FolderActivity) {
            FolderActivity a = (FolderActivity) parentActivity;
            intent.putExtra("lastGroupId", a.GetCurrentGroupId());
        }
        folderAdapter.ClearSelectionList();
        parentActivity.startActivityForResult(intent, 31);
        DestroyActionMode(currentActiveActionMode);
    }

    /**
     * Mirrors `StartFolderMoveIntent`, but uses the rearrange extra keys and request code 32.
     */
    public void StartFolderRearrangeIntent() {
        List<Uri> listToMove = new ArrayList<>();
        int size = folderAdapter.GetSelectionSize();
        for (int i = 0; i < size; i++) {
            MediaFolder mediaFolder = folderAdapter.GetSelectionAt(i);
            if (mediaFolder != null) {
                listToMove.add(Uri.parse(String.valueOf(mediaFolder.getId())));
            }
        }

        // Ensure we are calling folder activity
        Intent intent = new Intent(parentActivity, FolderActivity.class);
        intent.putExtra("selectedToRearrangeFoldersIds", (ArrayList) listToMove);
        intent.putExtra("toRearrangeFolders", true);

        if (parentActivity instanceof FolderActivity) {
            FolderActivity a = (FolderActivity) parentActivity;
            intent.putExtra("lastGroupId", a.GetCurrentGroupId());
        }
        folderAdapter.ClearSelectionList();
        parentActivity.startActivityForResult(intent, 32);
        DestroyActionMode(currentActiveActionMode);
    }


    /**
     * Matches ids only against rows that are currently attached to the `RecyclerView`, so folders
     * scrolled out of view are not reselected. Each attached row must carry its `MediaFolder`
     * under the `folderAdapter_mediaFolder` tag.
     */
    private void SelectRestored(long[] ids) {
        if (null == currentActiveActionMode) {
            return;
        }

        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = recyclerView.getChildAt(i);
            MediaFolder mediaFolder = (MediaFolder) child.getTag(R.id.folderAdapter_mediaFolder);

            long bucketId = mediaFolder.getId();
            for (long id : ids) {
                //check if element id match

                if (id == bucketId) {
                    //if match add to the selection
                    folderAdapter.AddToSelection(mediaFolder);
                }
            }
        }
        // Redraws only the attached rows, starting at the adapter position of the first attached
        // child. For example, if the children show positions 10 to 17, count is 8 and the rows
        // from 10 through 17 are refreshed.
        if (count > 0)
            folderAdapter.notifyItemRangeChanged(recyclerView.getChildAdapterPosition(recyclerView.getChildAt(0)), count);

        UpdateActionCount();
    }

    /**
     * Works only while a mode is active. Callers that must avoid duplicates clear the selection
     * first, as the select-all click does.
     */
    public void SelectAllForced() {
        if (null == currentActiveActionMode) {
            return;
        }
        folderAdapter.AddAllMediaToSelection();
        folderAdapter.NotifyEntireRangeChanged();

        UpdateActionCount();
    }

    /**
     * The title is the selected count in white, for example "<font color=\"#FFFFFF\">3</font>" for
     * three folders. When the count is zero it falls back to the localized "select" text;
     * `Html.fromHtml` turns the markup into styled text.
     */
    public void UpdateActionCount() {
        if (null == currentActiveActionMode) {
            return;
        }

        int count = folderAdapter.GetSelectionSize();

        String subTitle = "<font color=\"#FFFFFF\">" + context.getString(R.string.menu_select) + "</font>";

        if (count > 0) {
            subTitle = "<font color=\"#FFFFFF\">" + count + "</font>";
        }

        currentActiveActionMode.setTitle((Html.fromHtml(subTitle)));
    }

    /**
     * Collects the selected folders and sums the media items inside them, shows a confirmation,
     * then asks a second time. Only after both are accepted are the folders deleted off the UI
     * thread, their rows removed, and the mode ended.
     */
    void Delete() {
        List<MediaFolder> listToDelete = new ArrayList<>();
        int toDeleteMediaItemsCount = 0;
        int size = folderAdapter.GetSelectionSize();

        if (size < 1) {
            return;
        }

        //region get items to delete and count media items inside them
        SpinnerProgressTracker spinnerProgressTracker =
                new SpinnerProgressTracker((Activity) context, 250);
        // The counting loop runs synchronously between started and finished, with one storage
        // query per selected folder.
        spinnerProgressTracker.onProcessStarted();
        for (int i = 0; i < size; i++) {
            MediaFolder mediaFolder = folderAdapter.GetSelectionAt(i);
            if (mediaFolder != null) {
                listToDelete.add(mediaFolder);
                toDeleteMediaItemsCount += UFS.currentLocation().apiGetCountOfMediaItemsInFolder(context, mediaFolder.getId());
            }
        }
        spinnerProgressTracker.onProcessFinished();
        //endregion

        if (listToDelete.isEmpty()) {
            return;
        }
        //get delete text and title based on items and items inside them
        String titleText = "";
        String contentText = "";

        // The plural title uses the selection size, and the content depends on the summed media
        // count: more than one gives the numbered text, zero the empty text, and exactly one the
        // singular text. For three folders holding five items, the title shows 3 and the content
        // shows 5.
        if (size > 1) {
            titleText = String.format(context.getString(R.string.dialog_folders_delete_title), size);
            if (toDeleteMediaItemsCount > 1) {
                contentText = String.format(context.getString(R.string.dialog_folder_delete_text_n), toDeleteMediaItemsCount);
            } else if (toDeleteMediaItemsCount < 1) {
                contentText = context.getString(R.string.dialog_folder_delete_text_empty_1);
            } else {
                contentText = context.getString(R.string.dialog_folder_delete_text_1);
            }
        } else {
            // A single folder is named in the title, with a different string for a simple folder
            // and for a group. Its empty case uses the `_0` text rather than `empty_1`.
            if (listToDelete.get(0).isSimpleFolder()) {
                titleText = String.format(context.getString(R.string.dialog_folder_delete_title_name), listToDelete.get(0).getDisplayName());
            } else {
                titleText = String.format(context.getString(R.string.dialog_folder_group_delete_title_name), listToDelete.get(0).getDisplayName());
            }
            if (toDeleteMediaItemsCount > 1) {
                contentText = String.format(context.getString(R.string.dialog_folder_delete_text_n), toDeleteMediaItemsCount);
            } else if (toDeleteMediaItemsCount < 1) {
                contentText = context.getString(R.string.dialog_folder_delete_text_0);
            } else {
                contentText = context.getString(R.string.dialog_folder_delete_text_1);
            }
        }

        SpinnerProgressTracker spinnerProgressTracker2 =
                new SpinnerProgressTracker((Activity) context, 250, R.string.progress_deleting, listToDelete.size() > 1 ? listToDelete.size() : 0);
        ProgressTracker mediaProgressTracker = new ProgressTracker(context, null, toDeleteMediaItemsCount);
        MaterialDialog deleteConfirmation = new MaterialDialog.Builder(context)
                .title(titleText)
                .content(contentText)
                .positiveText(R.string.dialog_folder_delete_positive)
                .negativeText(R.string.dialog_folder_delete_negative)
                .cancelable(false)
                .onPositive((materialDialog, dialogAction) -> {
                    MaterialDialog deleteDoubleCheck = new MaterialDialog.Builder(context)
                            .title(R.string.dialog_folder_delete_confirm)
                            .positiveText(R.string.dialog_folder_delete_positive)
                            .negativeText(R.string.dialog_folder_delete_negative)
                            .cancelable(false)
                            .onPositive((materialDialog2, dialogAction2) -> {
                                // Accepting the second dialog also dismisses the first, then
                                // starts the spinner before the background work begins.
                                materialDialog.dismiss();
                                spinnerProgressTracker2.onProcessStarted();
                                Utils.runAsync(() -> {
                                    // Taken off the adapter on the UI thread, after the loop.
                                    List<MediaFolder> removedFolders = new ArrayList<>();
                                    try {
                                        for (MediaFolder mediaItem : listToDelete) {
                                            // Each folder advances the spinner by one and
                                            // refreshes its message with the media tracker's
                                            // running total.
                                            spinnerProgressTracker2.increaseProgress(1).onProgressUpdate();
                                            spinnerProgressTracker2.appendMessage(String.valueOf(mediaProgressTracker.getProgress())).onProgressUpdate();
                                            if (mediaItem != null) {
                                                ProgressListener progressListener = new ProgressListener() {
                                                    @Override
                                                    public void onProgressUpdate(ProgressTracker progressTracker) {
                                                        // Adds each deletion step's increment to the overall
                                                        // media count, so the message counts items across
                                                        // all folders.
                                                        mediaProgressTracker.increaseProgress(progressTracker.getLastIncrease());
                                                        spinnerProgressTracker2.appendMessage(String.valueOf(mediaProgressTracker.getProgress())).onProgressUpdate();
                                                    }
                                                };
                                                UFS.currentLocation().withProgressListener(progressListener)
                                                        .apiActionDeleteFolder(context, new DeleteFolderIF(mediaItem.getId(), mediaItem.getParentId()));
                                                // A folder is recorded only after its delete call
                                                // returns. If one folder throws, the loop stops, but
                                                // the folders already deleted are still removed from
                                                // the list below.
                                                removedFolders.add(mediaItem);
                                            }
                                        }
                                    } catch (Exception ex) {
                                        GAT.SendExceptionEvent(ex);
                                    }
                                    // Both UI posts are queued from the same background thread and
                                    // run in order, so rows are removed before the mode is ended.
                                    spinnerProgressTracker2.onProcessFinished();
                                    ((Activity) context).runOnUiThread(() -> {
                                        // Each position is read just before its removal, so the
                                        // selected rows need not be next to each other.
                                        for (MediaFolder removed : removedFolders) {
                                            // For example, with selected rows at 2 and 5, removing
                                            // 2 moves the other row to 4, and the fresh lookup
                                            // finds 4.
                                            int position = folderAdapter.getPositionFromId(removed.getId());
                                            folderAdapter.RemoveMediaFolderById(removed);
                                            folderAdapter.notifyItemRemoved(position);
                                        }
                                    });
                                    ((Activity) context).runOnUiThread(() -> {
                                        ExitActionMode();
                                        GAT.sendEvent(GAT.CAT_Folder,GAT.ACT_Delete);
                                    });
                                });

                            })
                            .build();
                    deleteDoubleCheck.show();
                })
                .build();
        // The analytics event is sent when the first dialog is shown, not when the deletion
        // happens.
        GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_DeleteDialog);
        deleteConfirmation.show();
    }

    /**
     * Only ends the action mode; the picker result itself is not handled here.
     */
    void Picker() {

        ExitActionMode();
    }
}
