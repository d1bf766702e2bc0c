/*
 * Drives the contextual action mode for multi-selecting media in a gallery grid. It sets which
 * menu actions show according to picker mode, folder view and selection size, and sends taps to
 * delete, move, rearrange, share, export, pick and select-all. The selected media ids are saved
 * into the instance-state bundle and reselected among visible items when the action mode is next
 * prepared. Initialize must run first, and CreateActionMode must run before the toolbar methods,
 * which read optionsMenu. The move and share flags make ExitActionMode keep the mode open. Delete
 * and export do their work off the dialog callback and post UI updates back.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activites.FolderActivity;
import com.garrovik.garrovik.activites.GalleryActivity;
import com.garrovik.garrovik.activites.PickerActivity;
import com.garrovik.garrovik.adapter.GalleryAdapter;
import com.garrovik.garrovik.fragments.GalleryFragment;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

import java.util.ArrayList;

public class GalleryMultiSelection {

    /**
     * Set by CreateActionMode; every toolbar visibility method dereferences it, so they need that
     * call to have run first.
     */
    Menu optionsMenu;

    private Context context;

    private Activity activity;
    private RecyclerView recyclerView;
    private GalleryAdapter galleryAdapter;
    private GalleryFragment galleryFragment;


    /**
     * Action mode last passed in by a callback; null means no mode is active, and SelectRestored,
     * SelectAllForced, UpdateActionCount and ExitActionMode return early on null.
     */
    private ActionMode currentActiveActionMode;
    /**
     * Set when the folder list opens for a move; while true, ExitActionMode does nothing. It is
     * cleared by this setter, by a finished delete, or by a restore that selects nothing.
     */
    private boolean IsInMoveMode = false;

    public void SetIsInMoveMode(boolean isInMoveMode) {
        this.IsInMoveMode = isInMoveMode;
    }

    /**
     * Set when a single item is shared; the next ExitActionMode call only clears it and leaves the
     * mode open.
     */
    private boolean IsInShareMode = false;

    /**
     * Stores the collaborators that the other methods use, mostly without null checks, and resets
     * the dark-mode finish guard.
     */
    public void Initialize(Activity activity, Context context, GalleryFragment galleryFragment, RecyclerView recyclerView, GalleryAdapter galleryAdapter) {
        this.activity = activity;
        this.context = context;
        this.recyclerView=recyclerView;
        this.galleryAdapter = galleryAdapter;
        this.galleryFragment = galleryFragment;
        finishedInDarkMode = false;
    }

    public void OnSaveBundle(Bundle onSaveInstanceState) {
        // Snapshots the current selection ids into mediaIdsOfItemsToSave before they are written
        // under SAVE_KEY.
        SaveState();
        onSaveInstanceState.putLongArray(SAVE_KEY, mediaIdsOfItemsToSave);
    }

    /**
     * A restore is marked pending only for a non-empty array; a missing or empty array leaves
     * hasItemsToRestore as it was.
     */
    public void OnRestoreBundle(Bundle savedInstanceState) {
        long[] savedvalues = savedInstanceState.getLongArray(SAVE_KEY);
        mediaIdsOfItemsToSave = savedvalues;
        if (savedvalues != null && savedvalues.length > 0) {
            hasItemsToRestore = true;
        }
    }

    public boolean CreateActionMode(ActionMode actionMode, Menu menu) {
        optionsMenu = menu;
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = actionMode.getMenuInflater();
        inflater.inflate(R.menu.menu_multiselect, menu);

        // In picker mode, only the picker-style actions remain; otherwise only export-to-picker is
        // removed.
        if (PickerActivity.IsActivityPicker) {
            Utils.HideFromMenu(menu, R.id.action_delete);
            Utils.HideFromMenu(menu, R.id.action_move);
            Utils.HideFromMenu(menu, R.id.action_share);
            Utils.HideFromMenu(menu, R.id.action_exportToGallery);
        } else {
            Utils.HideFromMenu(menu, R.id.action_exportToPicker);
        }
        currentActiveActionMode = actionMode;
        // Returning true tells the framework to go ahead and create the action mode.
        return true;
    }

    private boolean hasItemsToRestore = false;
    private long[] mediaIdsOfItemsToSave = new long[0];

    /**
     * The dark-mode guard is reset here, so DestroyActionMode can finish the mode again after a
     * new prepare.
     */
    public boolean PrepareActionMode(ActionMode actionMode, Menu menu) {
        currentActiveActionMode = actionMode;
        finishedInDarkMode = false;


        // A pending restore is used once: the flag and buffer are cleared before SelectRestored,
        // so a later prepare does not reselect the same ids.
        if (hasItemsToRestore) {
            long[] restored = mediaIdsOfItemsToSave;
            hasItemsToRestore = false;
            mediaIdsOfItemsToSave = new long[0];
            SelectRestored(restored);
        }
        return true;
    }

    /**
     * Hide toolbar action buttons when nothing is selected
     */
    public void HideToolbarActionsWhenNothingSelected(boolean isNothingSelected) {

        // Toggles the same five actions together; select-all and export-to-picker are left alone.
        if (isNothingSelected) {
            this.optionsMenu.findItem(R.id.action_delete).setVisible(false);
            this.optionsMenu.findItem(R.id.action_move).setVisible(false);
            this.optionsMenu.findItem(R.id.action_share).setVisible(false);
            this.optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            this.optionsMenu.findItem(R.id.action_rearrange).setVisible(false);
        } else {
            this.optionsMenu.findItem(R.id.action_delete).setVisible(true);
            this.optionsMenu.findItem(R.id.action_move).setVisible(true);
            this.optionsMenu.findItem(R.id.action_share).setVisible(true);
            this.optionsMenu.findItem(R.id.action_exportToGallery).setVisible(true);
            this.optionsMenu.findItem(R.id.action_rearrange).setVisible(true);
        }
    }

    /**
     * Hide toolbar action buttons when is Activity picker
     */
    public void HideToolbarActionsWhenIsActivityPicker(boolean isActivityPicker) {
        // In picker mode, share is the only visible action; ActionItemClick routes it to Picker.
        // Outside picker mode, share is hidden and rearrange stays hidden in both branches.
        if (isActivityPicker) {
            this.optionsMenu.findItem(R.id.action_delete).setVisible(false);
            this.optionsMenu.findItem(R.id.action_move).setVisible(false);
            this.optionsMenu.findItem(R.id.action_exportToGallery).setVisible(false);
            this.optionsMenu.findItem(R.id.action_exportToPicker).setVisible(false);
            this.optionsMenu.findItem(R.id.action_share).setVisible(true);
            this.optionsMenu.findItem(R.id.action_selectAll).setVisible(false);
            this.optionsMenu.findItem(R.id.action_rearrange).setVisible(false);
        } else {
            this.optionsMenu.findItem(R.id.action_delete).setVisible(true);
            this.optionsMenu.findItem(R.id.action_move).setVisible(true);
            this.optionsMenu.findItem(R.id.action_exportToGallery).setVisible(true);
            this.optionsMenu.findItem(R.id.action_exportToPicker).setVisible(true);
            this.optionsMenu.findItem(R.id.action_share).setVisible(false);
            this.optionsMenu.findItem(R.id.action_selectAll).setVisible(true);
            this.optionsMenu.findItem(R.id.action_rearrange).setVisible(false);
        }
    }

    /**
     * Hide toolbar action Rearrange and Move buttons when is Not in Folder Mode
     */
    public void HideToolbarActionsWhenIsNotInFolderMode() {
        // Called after HideToolbarActionsWhenNothingSelected(false) so it overrides the visibility
        // that call just gave to rearrange and move.
        this.optionsMenu.findItem(R.id.action_rearrange).setVisible(false);
        this.optionsMenu.findItem(R.id.action_move).setVisible(false);
    }

    /**
     * Dispatches on the tapped item id and returns false for every item.
     */
    public boolean ActionItemClick(ActionMode actionMode, MenuItem item) {
        final int iID = item.getItemId();
        if (iID == R.id.action_delete) {
            Delete();
        } else if (iID == R.id.action_move) {
            ShowFolderListDialog();
        } else if (iID == R.id.action_rearrange) {
            StartMediaItemRearrangeIntent();
        } else if (iID == R.id.action_share) {

            // Share doubles as the finish action when the activity is a picker.
            if (PickerActivity.IsActivityPicker) {
                Picker();
            } else {
                GAT.sendEvent(GAT.CAT_Gallery, "Share2Dialog");
                Share();
            }
        } else if (iID == R.id.action_exportToGallery) {
            GAT.sendEvent(GAT.CAT_Gallery, "TapSaveToMain");
            ExportToGallery();
        } else if (iID == R.id.action_exportToPicker) {
            Picker();
        } else if (iID == R.id.action_selectAll) {
            // The selection is cleared before SelectAllForced fills it. The visibility rules that
            // follow match the ones UpdateActionCount applies for a non-empty selection.
            galleryAdapter.ClearSelectionList();
            SelectAllForced();

            if (PickerActivity.IsActivityPicker) {
                HideToolbarActionsWhenIsActivityPicker(true);
            } else if (!galleryFragment.getGalleryViewModel().isUseCaseViewFolder()) {
                HideToolbarActionsWhenNothingSelected(false);
                HideToolbarActionsWhenIsNotInFolderMode();
            } else {
                HideToolbarActionsWhenNothingSelected(false);
            }
        }
        currentActiveActionMode = actionMode;
        return false;
    }

    public void ExportToGallery() {
        SaveToMainGallery();
    }

    /**
     * Does nothing unless the adapter and fragment are set. Each selected id is wrapped as a Uri
     * of its decimal text; for example, id 42 becomes the Uri "42".
     */
    public void StartMediaItemRearrangeIntent() {
        if (galleryAdapter != null && galleryFragment != null) {
            ArrayList<Uri> mediaItemsSelected = new ArrayList<>();

            int cnt = galleryAdapter.GetSelectionSize();
            for (int i = 0; i < cnt; i++) {
                MediaItem item = galleryAdapter.GetSelectionAt(i);
                if (item != null) {
                    Uri uri = Uri.parse(String.valueOf(item.getId()));
                    mediaItemsSelected.add(uri);
                }
            }
            Intent intent = new Intent(galleryFragment.getActivity(), GalleryActivity.class);
            intent.putExtra("viewModelUseCase", 201);
            intent.putExtra("selectedToRearrangeMediaItemsIds", mediaItemsSelected);
            intent.putExtra("rearrangeMediaItems", true);
            intent.putExtra("mediaFolderId", galleryFragment.getGalleryViewModel().getMediaFolderId());


            // The selection is cleared before the launch, even when the fragment has no activity
            // and nothing starts.
            galleryAdapter.ClearSelectionList();

            if (galleryFragment.getActivity() != null) {
                galleryFragment.getActivity().startActivityForResult(intent, 16);
            }
        }
    }

    /**
     * Once set in dark mode, it stops DestroyActionMode from calling finish again until Initialize
     * or PrepareActionMode resets it.
     */
    boolean finishedInDarkMode = false;

    public void DestroyActionMode(ActionMode actionMode) {
        // Clearing the selection and then repainting every position removes the selection marks
        // from all bound items.
        galleryAdapter.ClearSelectionList();
        galleryAdapter.notifyItemRangeChanged(0, galleryAdapter.getItemCount());
        if (actionMode != null && !finishedInDarkMode) {
            // The guard is set before finish, so any later DestroyActionMode call in dark mode
            // skips finishing.
            if (Utils.isDarkModeEnabled(activity)) {
                finishedInDarkMode = true;
            }

            actionMode.finish();
        }
        currentActiveActionMode = null;
    }

    /**
     * The order of checks matters. Move mode blocks exit completely, a missing mode has nothing to
     * finish, and share mode uses up one exit call.
     */
    public void ExitActionMode() {

        if (IsInMoveMode) {
            return;
        }

        if (currentActiveActionMode == null) {
            return;
        }

        if (IsInShareMode) {
            IsInShareMode = false;
            return;
        }
        currentActiveActionMode.finish();
        if (galleryFragment.getActivity() != null) {
            // Restores the screen orientation through the Utils helper, undoing the lock that
            // Delete sets.
            galleryFragment.getActivity().setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(galleryFragment.getContext()));
        }
    }

    /**
     * Only attached child views are checked, so saved ids of items scrolled off screen are not
     * reselected. Each child is compared against every saved id.
     */
    private void SelectRestored(long[] mediaIds) {
        if (currentActiveActionMode == null)
            return;

        int count = galleryFragment.GetRecyclerView().getChildCount();

        for (int i = 0; i < count; i++) {
            View view = galleryFragment.GetRecyclerView().getChildAt(i);
            // The media item comes from the view tag under mediaAdapter_mediaItem; views without
            // that tag are skipped.
            MediaItem item = (MediaItem) view.getTag(R.id.mediaAdapter_mediaItem);
            if (item == null) {
                continue;
            }
            long id = item.getId();

            for (long listId : mediaIds) {
                if (listId == id) {
                    galleryAdapter.AddToSelection(item);
                }
            }

        }

        // Repaints count positions starting at the adapter position of the first attached child,
        // which covers the visible block.
        if (count > 0)
            galleryAdapter.notifyItemRangeChanged(galleryFragment.GetRecyclerView().getChildAdapterPosition(galleryFragment.GetRecyclerView().getChildAt(0)), count);

        UpdateActionCount();


        // If no saved id matched a visible item, the action mode is ended and move mode cleared,
        // so no empty selection lingers.
        if (galleryAdapter.GetSelectionListCount() == 0) {
            DestroyActionMode(currentActiveActionMode);
            IsInMoveMode = false;
        }
    }

    /**
     * Needs an active mode; the adapter selects all media, then every position is repainted and
     * the title and menu are updated.
     */
    public void SelectAllForced() {
        if (currentActiveActionMode == null)
            return;
        galleryAdapter.AddAllMediaToSelection();
        galleryAdapter.NotifyEntireRangeChanged();
        UpdateActionCount();
    }

    /**
     * The title is white HTML text: the select label when nothing is chosen, otherwise the count.
     * For example, 3 selected gives "3".
     */
    public void UpdateActionCount() {
        if (currentActiveActionMode == null)
            return;

        int count = galleryAdapter.GetSelectionSize();

        String title = "<font color=\"#FFFFFF\">" + context.getString(R.string.menu_select) + "</font>";

        if (count > 0) {
            title = "<font color=\"#FFFFFF\">" + count + "</font>";
            // The visibility rules are the same ones ActionItemClick applies after select-all.
            if (!PickerActivity.IsActivityPicker) {
                if (!galleryFragment.getGalleryViewModel().isUseCaseViewFolder())
                {
                    HideToolbarActionsWhenNothingSelected(false);
                    HideToolbarActionsWhenIsNotInFolderMode();
                } else {
                    HideToolbarActionsWhenNothingSelected(false);
                }
            } else {
                HideToolbarActionsWhenIsActivityPicker(true);
            }
        } else {
            HideToolbarActionsWhenNothingSelected(true);
        }

        currentActiveActionMode.setTitle(Html.fromHtml(title));

    }

    /**
     * Bundle key under which the selected ids are saved and restored.
     */
    private static final String SAVE_KEY = "SAVE_KEY";

    /**
     * Written true once deletion ends and read by the delayed spinner runnable; the spinner shows
     * only if it is still false when that runnable runs.
     */
    boolean deleteFinished = false;

    void setDeleteFinished(boolean status) {
        deleteFinished = status;
    }

    void Delete() {
        // The selection is copied into toRemove before the dialog opens, so the confirmation acts
        // on what was selected at the time of the tap.
        final int count = galleryAdapter.GetSelectionSize();
        String title;
        String message;

        // A plural title and a count-formatted message are used for more than one item.
        if (count > 1) {
            title = context.getString(R.string.dialog_delete_confirmation_titles);
            message = String.format(context.getString(R.string.dialog_delete_confirmation_messages), count);

        } else {
            title = context.getString(R.string.dialog_delete_confirmation_title);
            message = context.getString(R.string.dialog_delete_confirmation_message);
        }

        final ArrayList<MediaItem> toRemove = new ArrayList<MediaItem>();

        for (int i = 0; i < count; i++) {
            MediaItem item = galleryAdapter.GetSelectionAt(i);
            toRemove.add(item);
        }

        // An empty selection returns without showing any dialog.
        if (toRemove.size() < 1) {
            return;
        }

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        MaterialDialog del = new MaterialDialog.Builder(activity)
                .title(title)
                .content(message)
                .positiveText(context.getString(R.string.dialog_delete_confirmation_positive))
                .negativeText(context.getString(R.string.dialog_delete_confirmation_negative))
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();

                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    // The orientation is locked for the whole delete and unlocked in the final UI
                    // runnable.
                    setDeleteFinished(false);

                    ((Activity) context).runOnUiThread(() -> {
                        // The spinner is delayed by 1000 / 10 = 100 ms, so a quick delete ends
                        // before it appears.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            if (!deleteFinished) {
                                try {
                                    progressDialog.show();
                                } catch (Exception ex) {
                                    GAT.SendExceptionEvent(ex);
                                }
                            }
                        }, 1000 / 10);
                    });

                    // Each item deletes itself through Utils.StartRunnable, and the adapter
                    // changes are posted back with runOnUiThread.
                    Utils.StartRunnable(() -> {
                        for (int i = 0; i < toRemove.size(); i++) {
                            MediaItem item = toRemove.get(i);
                            if (item != null) {
                                item.delete(context);
                            }
                        }


                        ((Activity) context).runOnUiThread(() -> {
                            // The position is looked up before removal, while the first id is
                            // still in the adapter; it is used only for the single-item notify.
                            int position = galleryAdapter.getPositionFromId(toRemove.get(0).getId());
                            for (int i = 0; i < toRemove.size(); i++) {
                                MediaItem item = toRemove.get(i);
                                if (item != null) {
                                    galleryAdapter.RemoveMediaItemById(item);
                                }
                            }

                            // One removal gets a precise notifyItemRemoved; several removals ask
                            // the fragment for its short update instead.
                            if (toRemove.size() == 1)
                                galleryAdapter.notifyItemRemoved(position);
                            else
                                galleryFragment.NotifyShortUpdate();
                        });

                        // The item count is sent as the delete event label.
                        GAT.sendEvent(GAT.CAT_Image, GAT.ACT_Delete, String.valueOf(count));

                        String message2;
                        if (count > 1) {
                            message2 = count + "  " + context.getString(R.string.delete_images_success);
                        } else {
                            message2 = context.getString(R.string.delete_image_success);
                        }

                        // Set before the dismissal is posted, so a spinner runnable that has not
                        // yet run will skip showing the dialog.
                        setDeleteFinished(true);


                        // Falls back to the fragment's RecyclerView when Initialize was given
                        // null, because the snackbar needs a view.
                        if (recyclerView == null)
                            recyclerView = galleryFragment.GetRecyclerView();

                        String finalMessage = message2;
                        ((Activity) context).runOnUiThread(() -> {
                            try {
                                progressDialog.dismiss();
                            } catch (Exception ex) {
                                GAT.SendExceptionEvent(ex);
                            }

                            ((Activity) context).setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(context));
                            Utils.showResponsiveSnackbar(recyclerView, finalMessage);

                            // Move mode is cleared first because ExitActionMode returns early
                            // while it is set.
                            IsInMoveMode = false;

                            ExitActionMode();

                        });
                    });
                })
                .build();

        GAT.sendEvent(GAT.CAT_Gallery, "DialogDelete");
        try {
            del.show();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * Builds the same decimal-id Uri list as the rearrange intent and opens the folder chooser for
     * a transfer.
     */
    void ShowFolderListDialog() {
        ArrayList<Uri> mediaItemsSelected = new ArrayList<>();

        int count = galleryAdapter.GetSelectionSize();
        for (int i = 0; i < count; i++) {
            MediaItem item = galleryAdapter.GetSelectionAt(i);
            if (item != null) {
                Uri uri = Uri.parse(String.valueOf(item.getId()));
                mediaItemsSelected.add(uri);
            }
        }
        // Set before the launch so a later ExitActionMode call leaves the action mode open while
        // the chooser is up.
        IsInMoveMode = true;

        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra("selectedItemsPaths", mediaItemsSelected);
        intent.putExtra("isUseCaseTransferMediaItemsToAnotherFolder", true);
        activity.startActivityForResult(intent, 14);
    }

    /**
     * Exactly one selected item uses the single-item export and sets share mode; any other count
     * is sent as a list.
     */
    void Share() {
        final int count = galleryAdapter.GetSelectionSize();
        if (count == 1) {
            IsInShareMode = true;
            MediaItem item = galleryAdapter.GetSelectionAt(0);
            if (item != null) {
                Exporter.ExportShare(context, activity, item);


                String eventCategory = MediaType.eventCategory(item.getMediaType());
                GAT.sendEvent(eventCategory, "ShareOne");

                // An extra event is sent for favorites on top of the per-item share event.
                if (item.isAttitudeMarkFavorite()) {
                    GAT.sendEvent(eventCategory, "ShareOneFavorite");
                }
            }
            return;
        }

        ArrayList<MediaItem> toShare = new ArrayList<MediaItem>();

        // Null selection entries are skipped; each shared item is logged under its media type's
        // category.
        for (int i = 0; i < count; i++) {
            MediaItem item = galleryAdapter.GetSelectionAt(i);
            if (item != null) {
                toShare.add(item);

                String eventCategory = MediaType.eventCategory(item.getMediaType());
                GAT.sendEvent(eventCategory, "ShareOne");

                if (item.isAttitudeMarkFavorite()) {
                    GAT.sendEvent(eventCategory, "ShareOneFavorite");
                }
            }
        }
        Exporter.ExportShare(context, activity, toShare);
    }

    /**
     * Hands every selection entry to the fragment to finish the pick, then leaves the action mode.
     */
    void Picker() {
        final int count = galleryAdapter.GetSelectionSize();
        ArrayList<MediaItem> items = new ArrayList<MediaItem>();

        for (int i = 0; i < count; i++) {
            items.add(galleryAdapter.GetSelectionAt(i));
        }

        galleryFragment.FinishPicker(items);

        ExitActionMode();
    }

    /**
     * The array is sized exactly to the selection and keeps its order; for example, three selected
     * items give three ids.
     */
    private void SaveState() {
        int count = galleryAdapter.GetSelectionSize();
        mediaIdsOfItemsToSave = new long[count];

        for (int i = 0; i < count; i++) {
            MediaItem item = galleryAdapter.GetSelectionAt(i);
            mediaIdsOfItemsToSave[i] = item.getId();
        }
    }

    /**
     * The confirm text uses a singular string only when exactly one item is selected.
     */
    void SaveToMainGallery() {
        final int count = galleryAdapter.GetSelectionSize();
        String content;

        if (count == 1) {
            content = String.format(context.getResources().getString(R.string.dialog_multi_save_content_1), count);
        } else {
            content = String.format(context.getResources().getString(R.string.dialog_multi_save_content_n), count);
        }

        // The shared progress dialog is attached to the fragment's activity, with its maximum set
        // to the selection size.
        LoadingDialog.AttachDefaultProgressDialog(galleryFragment.getActivity());
        LoadingDialog.GetDefaultProgressDialog().setActivity(galleryFragment.getActivity());
        LoadingDialog.GetDefaultProgressDialog().setMax(count);

        // Runs on a new thread started from the positive button. It reads the selection, saves
        // each item, and counts failures.
        Runnable runnable = () -> {
            int failCount = 0;

            for (int i = 0; i < count; i++) {
                MediaItem item = galleryAdapter.GetSelectionAt(i);
                // Null entries are skipped before setProgress, so they do not advance the progress
                // bar.
                if (item == null) {
                    continue;
                }

                boolean result = Exporter.SaveToMainGallery(context, item);
                LoadingDialog.GetDefaultProgressDialog().setProgress(i + 1);
                if (!result) {
                    failCount++;
                } else {
                    String eventCategory = MediaType.eventCategory(item.getMediaType());
                    GAT.sendEvent(eventCategory, "SaveOne");
                    if (item.isAttitudeMarkFavorite()) {
                        GAT.sendEvent(eventCategory, "SaveOneFavorite");
                    }
                }
            }

            String message;

            // Chooses among four messages. For example, count 5 with 2 failures uses the loss_n
            // string formatted with 3, 5, 2. Count 1 with 1 failure uses loss_1 with 0, 1, 1.
            if (failCount <= 0 && count > 1) {
                message = String.format(context.getString(R.string.dialog_multi_save_snackbar_win_n), count);
            } else if (failCount <= 0) {
                message = String.format(context.getString(R.string.dialog_multi_save_snackbar_win_1), count);
            } else if (failCount > 0 && count > 1) {
                message = String.format(context.getString(R.string.dialog_multi_save_snackbar_loss_n), count - failCount, count, failCount);
            } else {
                message = String.format(context.getString(R.string.dialog_multi_save_snackbar_loss_1), count - failCount, count, failCount);
            }

            if (recyclerView == null)
                recyclerView = galleryFragment.GetRecyclerView();

            String finalMessage = message;
            // Posting to the RecyclerView moves the snackbar, dialog detach and action mode exit
            // back onto the UI thread.
            recyclerView.post(() -> {
                Utils.showResponsiveSnackbar(recyclerView, finalMessage);
                LoadingDialog.DetachDefaultProgressDialog();
                ExitActionMode();

            });
        };

        // The tap logs the count, shows the progress dialog, and then starts the export thread.
        MaterialDialog.SingleButtonCallback onPositive = (material_dialog, which) -> {
            GAT.sendEvent(GAT.CAT_Image, "SaveMulti", String.valueOf(count));
            LoadingDialog.ShowDefaultProgressDialog();
            Thread thread = new Thread(runnable);
            thread.start();
        };

        MaterialDialog save = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_multi_save_title)
                .content(content)
                .positiveText(R.string.dialog_multi_save_positive)
                .negativeText(R.string.dialog_multi_save_negative)
                .onPositive(onPositive)
                .build();
        // Errors from showing the dialog are reported rather than thrown, as with the delete
        // dialog.
        try {
            save.show();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }
}
