/*
 * Runs the contextual action mode for multi-selecting media items in the gallery grid. It builds
 * and filters the action menu and keeps the mode title in step with the selection count. It also
 * carries out each action (delete, move, rearrange, share, copy, export, caption and tag editing,
 * picking) on the adapter's selection list. Initialize must run before anything else, and
 * CreateActionMode must run before the Hide* methods, because they write into the menu it stores.
 * Selected ids go into the Bundle on save and are reselected on the next PrepareActionMode. The
 * IsInMoveMode and IsInShareMode flags make ExitActionMode keep the mode open while a move or a
 * single-item share is pending.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.core.view.MenuCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.adapters.GalleryAdapter;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.dialogs.EditCaptionDialog;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Its public methods follow the ActionMode.Callback steps (create, prepare, item click, destroy)
 * and take the mode as an argument; the rest are the actions those steps dispatch to.
 */
public class GalleryMultiSelection {

    /**
     * Set in CreateActionMode; every Hide* method calls findItem on it, so calling them before the
     * mode is created fails with a NullPointerException.
     */
    Menu optionsMenu;

    private Context context;
    private Activity activity;
    private GalleryFragment galleryFragment;
    private GalleryAdapter galleryAdapter;
    /**
     * Null means no mode is active; SelectAllForced, UpdateActionCount, ExitActionMode and
     * SelectRestored do nothing in that case. It is set on create, prepare and each item click,
     * and cleared in DestroyActionMode.
     */
    private ActionMode currentActiveActionMode;
    private RecyclerView recyclerView;
    /**
     * True while the folder chooser for a move is in front; ExitActionMode returns early so the
     * mode and its selection survive until this is cleared.
     */
    private boolean IsInMoveMode = false;
    /**
     * Set by share and copyToClipboard only when exactly one item is selected; the next
     * ExitActionMode that reaches its check consumes it and returns without finishing the mode.
     */
    private boolean IsInShareMode = false;
    public void SetIsInMoveMode(boolean value) {
        IsInMoveMode = value;
    }

    /**
     * Every other method dereferences these collaborators, so this must be called first; it also
     * re-arms the dark-mode finish guard.
     */
    public void Initialize(Activity activity, Context context, GalleryFragment galleryFragment , RecyclerView recyclerView, GalleryAdapter galleryAdapter) {
        this.activity = activity;
        this.context = context;
        this.recyclerView = recyclerView;
        this.galleryAdapter = galleryAdapter;
        this.galleryFragment = galleryFragment;

        finishedInDarkMode = false;
    }

    public void OnSaveBundle(Bundle outState)
    {
        // SaveState copies the current selection ids first, so the Bundle gets an up-to-date
        // array; an empty selection stores an empty array.
        SaveState();
        outState.putLongArray(SAVE_KEY, mediaIdsOfItemsToSave);
    }

    public void OnRestoreBundle(Bundle savedInstanceState) {
        // getLongArray returns null when the key is absent; only a non-empty array arms the
        // restore, which PrepareActionMode then performs once.
        mediaIdsOfItemsToSave = savedInstanceState.getLongArray(SAVE_KEY);
        if(mediaIdsOfItemsToSave != null && mediaIdsOfItemsToSave.length>0)
            hasItemsToRestore = true;
    }

    /**
     * Picker use case: every editing action is hidden and share is left, which ActionItemClick
     * routes to pick. Otherwise only exportToPicker is hidden. Returning true lets the mode start.
     */
    public boolean CreateActionMode(ActionMode mode, Menu menu) {
        optionsMenu = menu;

        MenuInflater menuInflater = mode.getMenuInflater();
        menuInflater.inflate(R.menu.menu_multiselect, menu);
        // Draws dividers between the menu groups in the overflow list.
        MenuCompat.setGroupDividerEnabled(menu, true);

        if(galleryFragment.getGalleryViewModel().isMediaItemPicker()) {
            Utils.HideFromMenu(menu, R.id.action_delete);
            Utils.HideFromMenu(menu, R.id.action_move);
            Utils.HideFromMenu(menu, R.id.action_share);
            Utils.HideFromMenu(menu, R.id.action_exportToGallery);
            Utils.HideFromMenu(menu, R.id.action_copyToClipboard);
            Utils.HideFromMenu(menu, R.id.action_editCaption);
            Utils.HideFromMenu(menu, R.id.action_editTags);
        } else{
            Utils.HideFromMenu(menu, R.id.action_exportToPicker);
        }

        currentActiveActionMode = mode;

        return true;
    }

    /**
     * Set only when dark mode is on and DestroyActionMode is about to finish the mode; while true,
     * later DestroyActionMode calls skip mode.finish(). PrepareActionMode and Initialize reset it.
     */
    boolean finishedInDarkMode = false;

    public boolean PrepareActionMode(ActionMode mode) {
        currentActiveActionMode = mode;
        finishedInDarkMode = false;

        // The pending restore is consumed once: the array is taken, and the flag and field are
        // cleared before SelectRestored, so a later prepare does not reselect the same ids.
        if(hasItemsToRestore) {
            long[] longs = mediaIdsOfItemsToSave;
            hasItemsToRestore = false;
            mediaIdsOfItemsToSave= new long[]{};

            SelectRestored(longs);
        }

        return true;
    }

    /**
     * With hide true, every selection-dependent action is hidden (select all is left alone). With
     * hide false, delete, move, share and rearrange always show and the other actions follow their
     * feature flags. The export item is only switched on when
     * ShowGalleryActionCopySelectedItemsToClipboard is enabled and is otherwise left as it was.
     */
    public void HideToolbarActionsWhenNothingSelected(boolean hide){
        if(hide)
        {
            optionsMenu.findItem(R.id.action_delete ).setVisible(false); //delete
            optionsMenu.findItem(R.id.action_move ).setVisible(false); //make movable
            optionsMenu.findItem(R.id.action_share ).setVisible(false); // share
            optionsMenu.findItem(R.id.action_exportToGallery ).setVisible(false); // copy file for gallery to eg Download  folder
            optionsMenu.findItem(R.id.action_copyToClipboard ).setVisible(false); //ACTION COPY
            optionsMenu.findItem(R.id.action_editCaption ).setVisible(false); // edit caption
            optionsMenu.findItem(R.id.action_editTags ).setVisible(false); // edit tags
            optionsMenu.findItem(R.id.action_rearrange ).setVisible(false); // rearrange items
        }
        else
        {
            optionsMenu.findItem(R.id.action_delete ).setVisible(true); //delete
            optionsMenu.findItem(R.id.action_move ).setVisible(true); //make movable
            optionsMenu.findItem(R.id.action_share ).setVisible(true); // share

            if(AppConfig.isEnabled(AppFeature.ShowGalleryActionCopySelectedItemsToClipboard))
                optionsMenu.findItem(R.id.action_exportToGallery ).setVisible(true); // copy file for gallery to eg Download  folder

            optionsMenu.findItem(R.id.action_copyToClipboard ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionCopyToClipboard)); //ACTION COPY
            optionsMenu.findItem(R.id.action_editCaption ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditCaption)); // edit caption
            optionsMenu.findItem(R.id.action_editTags ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditTags)); // edit tags
            optionsMenu.findItem(R.id.action_rearrange).setVisible(true); // rearrange items
        }
    }

    /**
     * With hide true only share remains among these items, and in picker use ActionItemClick turns
     * share into pick. With hide false the editing actions and exportToPicker come back, while
     * share and rearrange are hidden. This class only calls it with true.
     */
    public void HideToolbarActionsWhenIsActivityPicker(boolean hide){
        if(hide)
        {
            optionsMenu.findItem(R.id.action_delete ).setVisible(false); //delete
            optionsMenu.findItem(R.id.action_move ).setVisible(false); //make movable
            optionsMenu.findItem(R.id.action_exportToGallery ).setVisible(false); // copy file for gallery to eg Download  folder
            optionsMenu.findItem(R.id.action_copyToClipboard ).setVisible(false); //ACTION COPY
            optionsMenu.findItem(R.id.action_editCaption ).setVisible(false); // edit caption
            optionsMenu.findItem(R.id.action_editTags ).setVisible(false); // edit tags
            optionsMenu.findItem(R.id.action_exportToPicker ).setVisible(false); // export to picker
            optionsMenu.findItem(R.id.action_share ).setVisible(true); // share for picker
            optionsMenu.findItem(R.id.action_selectAll ).setVisible(false); // select all
            optionsMenu.findItem(R.id.action_rearrange).setVisible(false); // rearrange items

        }
        else
        {
            optionsMenu.findItem(R.id.action_delete ).setVisible(true); //delete
            optionsMenu.findItem(R.id.action_move ).setVisible(true); //make movable

            if(AppConfig.isEnabled(AppFeature.ShowGalleryActionCopySelectedItemsToClipboard))
                optionsMenu.findItem(R.id.action_exportToGallery ).setVisible(true); // copy file for gallery to eg Download  folder

            optionsMenu.findItem(R.id.action_copyToClipboard ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionCopyToClipboard)); //ACTION COPY
            optionsMenu.findItem(R.id.action_editCaption ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditCaption)); // edit caption
            optionsMenu.findItem(R.id.action_editTags ).setVisible(AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditTags)); // edit tags
            optionsMenu.findItem(R.id.action_exportToPicker ).setVisible(true); // export to picker
            optionsMenu.findItem(R.id.action_share ).setVisible(false); // share for picker
            optionsMenu.findItem(R.id.action_selectAll ).setVisible(true); // select all
            optionsMenu.findItem(R.id.action_rearrange).setVisible(false); // rearrange items

        }
    }

    /**
     * Called after the general show step when the gallery is not in the folder-view use case, so
     * rearrange is only offered inside a folder.
     */
    public void HideToolbarActionsWhenIsNotInFolderMode(){
        optionsMenu.findItem(R.id.action_rearrange).setVisible(false); // rearrange items
    }

    /**
     * Dispatches on the item id. The three feature-gated actions recheck AppConfig, so a click
     * does nothing if the feature is off even when the item is visible. It returns false for every
     * id.
     */
    public boolean ActionItemClick(ActionMode mode, MenuItem item) {
        int i = item.getItemId();
        if (i == R.id.action_delete) {
            delete();
        } else if (i == R.id.action_move) {
            showFolderListDialog();
        } else if (i == R.id.action_rearrange) {
            StartMediaItemRearrangeIntent();
        } else if (i == R.id.action_share) {
            // In picker use the share button hands the selection back to the caller instead of
            // opening a share sheet.
            if (galleryFragment.getGalleryViewModel().isMediaItemPicker()) {
                pick();
            } else {
                GAT.sendEvent(GAT.CAT_Gallery, "Share2Dialog");

                share();
            }
        } else if (i == R.id.action_exportToGallery) {
            GAT.sendEvent(GAT.CAT_Gallery, "TapSaveToMain");
            saveToMainGallery();
        } else if (i == R.id.action_copyToClipboard) {
            if (AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionCopyToClipboard)) {
                GAT.sendEvent(GAT.CAT_Gallery, "TapCopyToClipboard");
                copyToClipboard();
            }
        } else if (i == R.id.action_editCaption) {
            if (AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditCaption)) {
                GAT.sendEvent(GAT.CAT_Gallery, "TapEditCaption");
                editCaption();
            }
        } else if (i == R.id.action_editTags) {
            if (AppConfig.isEnabled(AppFeature.MediaItemMultiSelectionEditTags)) {
                GAT.sendEvent(GAT.CAT_Gallery, "TapEditTags");
                editTags();
            }
          } else if (i == R.id.action_exportToPicker) {
            pick();
        } else if (i == R.id.action_selectAll) {
            // The selection starts empty, so afterwards it holds only what SelectAllForced adds;
            // the menu is then refreshed the same way UpdateActionCount does for a non-empty
            // selection.
            galleryAdapter.ClearSelectionList();
            SelectAllForced();
            if (!galleryFragment.getGalleryViewModel().isUseCaseViewFolder()) {
                HideToolbarActionsWhenNothingSelected(false);
                HideToolbarActionsWhenIsNotInFolderMode();
            } else {

                HideToolbarActionsWhenNothingSelected(false);
            }
        }

        // Keeps the stored mode in step with the one the framework passes for this click.
        currentActiveActionMode = mode;
        return false;
    }

    /**
     * Selected ids travel as Uri strings, e.g. id 42 becomes Uri "42"; null entries are skipped.
     * The intent carries use case 201 and the current folder id, the selection is cleared before
     * launch, and the result returns to the fragment's activity under request code 16.
     */
    public void StartMediaItemRearrangeIntent(){
        if(galleryAdapter==null || galleryFragment==null)
        {
            return;
        }

        ArrayList<Uri> uris = new ArrayList<Uri>();
        ArrayList<MediaItem> mediaItems = new ArrayList<>(galleryAdapter.getSelectionList());
        for (MediaItem media : mediaItems) {
            if (media != null) {
                uris.add(Uri.parse(String.valueOf(media.getId())));
            }
        }

        Intent intent;
        intent = new Intent(galleryFragment.getActivity(), GalleryActivity.class);
        intent.putExtra("selectedToRearrangeMediaItemsIds", uris);
        intent.putExtra("rearrangeMediaItems", true);
        GalleryViewModel.putUseCaseToIntent(intent, 201);
        GalleryViewModel.putFolderIdToIntent(intent, galleryFragment.getGalleryViewModel().getMediaFolderId());
        galleryAdapter.ClearSelectionList();
        // A detached fragment has no activity; then nothing is launched even though the selection
        // has already been cleared.
        if (galleryFragment.getActivity() != null) {
            galleryFragment.getActivity().startActivityForResult(intent, 16);
        }
    }

    /**
     * Clears the selection and redraws every item so no checkmarks remain. The mode is finished
     * unless the dark-mode guard is set, and the stored mode is nulled so later Exit and count
     * updates do nothing.
     */
    public void DestroyActionMode(ActionMode mode) {
        galleryAdapter.ClearSelectionList();
        galleryAdapter.NotifyEntireRangeChanged();
        if (mode != null && !finishedInDarkMode) {
            if (Utils.isDarkModeEnabled(activity)) {
                finishedInDarkMode = true;
            }

            mode.finish();

        }
        currentActiveActionMode = null;
    }

    /**
     * The checks run in order: a pending move wins, then no active mode, then a pending single
     * share. When the mode is null or a move is pending, IsInShareMode is not consumed.
     */
    public void ExitActionMode() {

        if (IsInMoveMode)
            return;

        if (currentActiveActionMode == null)
            return;

        if (IsInShareMode)
        {
            IsInShareMode = false;
            return;
        }

        currentActiveActionMode.finish();
        // After the mode closes, screen orientation goes back to sensor-driven unless Utils
        // reports it locked at the Android level.
        if (galleryFragment.getActivity() != null)
            galleryFragment.getActivity().setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(galleryFragment.getContext()));
    }

    /**
     * Used by saveToMainGallery to offer enabling external storage after a SecurityException
     * during export.
     */
    protected FileCopyErrorHandler fileCopyErrorHandler = new FileCopyErrorHandler();
    /**
     * Bundle key for the selected media ids.
     */
    private static final String SAVE_KEY = "SAVE_KEY";
    /**
     * Armed by OnRestoreBundle, consumed by PrepareActionMode.
     */
    private boolean hasItemsToRestore = false;
    /**
     * Ids written by SaveState or read from the Bundle; it holds selection ids only, not
     * positions.
     */
    private long[] mediaIdsOfItemsToSave = {};

    /**
     * Loops over the currently laid out children of the recyclerView and selects
     * all items whose ids are in the provided array.
     */
    private void SelectRestored(long[] mediaItemsToRestore) {
        // Does nothing without an active mode. Each child's MediaItem comes from the view tag
        // R.id.mediaAdapter_mediaItem; untagged children are skipped and items outside the
        // laid-out children stay unselected.
        if(currentActiveActionMode != null) {
            int count = galleryFragment.GetRecyclerView().getChildCount();

            for (int index = 0; index < count; index++) {
                MediaItem mediaChild = (MediaItem) galleryFragment.GetRecyclerView().getChildAt(index).getTag(R.id.mediaAdapter_mediaItem);

                if(mediaChild != null){
                    long id =  mediaChild.getId();
                    for (long mediaItemsToId :mediaItemsToRestore) {
                        if(mediaItemsToId == id){
                            galleryAdapter.AddToSelection(mediaChild);
                        }
                    }
                }
            }
            // Redraws only the visible block, e.g. first child at adapter position 30 with 12
            // children refreshes positions 30 to 41.
            if (count > 0)
                galleryAdapter.notifyItemRangeChanged(galleryFragment.GetRecyclerView().getChildAdapterPosition(galleryFragment.GetRecyclerView().getChildAt(0)), count);

            UpdateActionCount();

            // If none of the saved ids is on screen, the restored mode would be empty, so it is
            // torn down and the move flag cleared.
            if (galleryAdapter.getSelectionSize() == 0) {
                DestroyActionMode(currentActiveActionMode);
                IsInMoveMode = false;
            }
        }
    }

    /**
     * Without an active mode nothing is selected. The entire range is redrawn, not just visible
     * rows, because every item's check state changes.
     */
    public void SelectAllForced() {
        if (currentActiveActionMode == null)
            return;

        galleryAdapter.AddAllMediaToSelection();
        galleryAdapter.NotifyEntireRangeChanged();
        UpdateActionCount();
    }

    /**
     * The title is white HTML. With 0 selected it shows the menu_select string and selection
     * actions are hidden; with 3 selected it shows "3" and the menu is set for picker, folder or
     * general use. Picker use always goes through HideToolbarActionsWhenIsActivityPicker(true).
     */
    public void UpdateActionCount() {
        if (currentActiveActionMode == null)
            return;

        int count = galleryAdapter.getSelectionSize();

        String title = "<font color=\"#FFFFFF\">" + context.getString(R.string.menu_select) + "</font>";
        if (count > 0) {
            title = "<font color=\"#FFFFFF\">" + count + "</font>";

            if (!galleryFragment.getGalleryViewModel().isMediaItemPicker()) {
                if (!galleryFragment.getGalleryViewModel().isUseCaseViewFolder()) {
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

    void delete() {
        // A snapshot of the selection, so the background delete works on a fixed list; an empty
        // selection returns before any dialog.
        final ArrayList<MediaItem> itemsToDelete = new ArrayList<>(galleryAdapter.getSelectionList());

        if(itemsToDelete.isEmpty())
            return;

        int selectionSize = galleryAdapter.getSelectionSize();

        // True in the trash-bin view, where deleting is permanent, so the permanent-delete title
        // is used.
        final boolean undo = galleryFragment.getGalleryViewModel().isUseCaseViewTrashbin();
        final String title;
        final String content;

        // More than one item uses the plural strings, with the count formatted into the message.
        if (selectionSize > 1) {
            title = context.getString(undo ?
                            R.string.dialog_permanent_delete_confirmation_titles :
                            R.string.dialog_delete_confirmation_titles);
            // The message talks of moving to the trash only when the trash bin preference is on
            // and we are not already in it; otherwise it warns of permanent deletion.
            content = String.format(context.getString(!undo && AppConfig.isEnabled(UserPreference.TrashBin) ?
                            R.string.dialog_delete_confirmation_messages :
                            R.string.dialog_permanent_delete_confirmation_messages),
                    selectionSize);
        } else {
            title = context.getString(undo ? R.string.dialog_permanent_delete_confirmation_title : R.string.dialog_delete_confirmation_title);
            content = context.getString(!undo && AppConfig.isEnabled(UserPreference.TrashBin) ?
                    R.string.dialog_delete_confirmation_message :
                    R.string.dialog_permanent_delete_confirmation_message);
        }

        // Not cancelable, so only the two buttons can close it; only the positive one starts
        // deleting.
        MaterialDialog confirmationDialog = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .negativeText(R.string.dialog_delete_confirmation_negative)
                .positiveText(R.string.dialog_delete_confirmation_positive)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();

                    // A single delete passes 0 as the item count; larger batches pass their size.
                    final SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250, R.string.progress_deleting, itemsToDelete.size() > 1 ? itemsToDelete.size() : 0);
                    spinnerProgressTracker.onProcessStarted();

                    // The storage call runs off the UI thread; each progress step of the storage
                    // layer advances the spinner by that step's increase.
                    Utils.runAsync(() -> {
                        List<MediaItem> mediaItems = itemsToDelete;
                        List<MediaItem> deleteResults = UFS.currentLocation().withProgressListener(new ProgressListener() {
                            @Override
                            public void onProgressUpdate(ProgressTracker parentProgressTracker) {
                                spinnerProgressTracker.increaseProgress(parentProgressTracker.getLastIncrease()).onProgressUpdate();
                            }
                        }).apiActionDeleteMediaItems(context, new DeleteMediaItemsIF(itemsToDelete));

                        final boolean trashBinEnabled = AppConfig.isEnabled(UserPreference.TrashBin) && !undo;
                        // Only when items go to the trash bin are the returned results read and
                        // checked with isSuccess. A permanent delete (trash bin off, or inside it)
                        // returns items without their ids, so every item in the copy is treated as
                        // removed and failed stays 0.
                        if (trashBinEnabled) {
                            mediaItems = deleteResults;
                        }

                        final List<Long> removeMediaItemIds = new ArrayList<>();

                        // -1 marks "no position seen yet" for both bounds.
                        int failed = 0;
                        int min_position = -1;
                        int max_position = -1;

                        if (mediaItems != null) {
                            for (MediaItem media : mediaItems) {
                                if (media == null)
                                    continue;

                                if (trashBinEnabled && !media.isSuccess()) {
                                    failed++;
                                    continue;
                                }

                                // Positions feed one removal notification, e.g. deleted items at
                                // positions 7, 3 and 5 give min 3 and max 7, so
                                // notifyItemRangeRemoved(3, 5) is sent.
                                int position = galleryAdapter.getPositionFromId(media.getId());
                                if (min_position == -1) {
                                    min_position = position;
                                } else {
                                    min_position = Math.min(min_position, position);
                                }
                                if (max_position == -1) {
                                    max_position = position;
                                } else {
                                    max_position = Math.max(max_position, position);
                                }

                                removeMediaItemIds.add(media.getId());
                            }
                        }

                        // The spinner is closed before the list updates and snackbar are posted.
                        spinnerProgressTracker.onProcessFinished();

                        // Clamps the -1 sentinel to 0 when no item yielded a position.
                        int min = Math.max(min_position, 0);
                        int max = Math.max(max_position, 0);

                        if (!removeMediaItemIds.isEmpty()) {
                            // Adapter and fragment lists are changed on the UI thread; each id is
                            // removed from both, then one notification covers the whole range.
                            activity.runOnUiThread(() -> {
                                for (Long id : removeMediaItemIds) {
                                    galleryAdapter.RemoveMediaItem(id);
                                    galleryFragment.RemoveMediaItem(id);
                                }
                                if (removeMediaItemIds.size() == 1) {
                                    galleryAdapter.notifyItemRemoved(min);
                                } else {
                                    galleryAdapter.notifyItemRangeRemoved(min, max - min + 1);
                                }
                            });
                        }

                        // Counts against the original selection, e.g. 5 selected with 2 trash
                        // failures reports 3 and adds the plural failed suffix for 2. Permanent
                        // deletes never count failures, so all 5 are reported.
                        int numDeletedAndTrashed = selectionSize - failed;
                        if (numDeletedAndTrashed < 0)
                            numDeletedAndTrashed = 0;
                        GAT.sendEvent(GAT.CAT_Image, GAT.ACT_Delete, String.valueOf(numDeletedAndTrashed));

                        final String message = (numDeletedAndTrashed == 1 ?
                                context.getString(R.string.delete_image_success) :
                                String.format(context.getString(R.string.delete_images_success), numDeletedAndTrashed)) + (failed == 0 ?
                                "" :
                                " (" + (failed == 1 ?
                                        context.getString(R.string.item_failed) :
                                        String.format(context.getString(R.string.items_failed), failed)) + ")");

                        // Falls back to the fragment's list when none was passed to Initialize.
                        if (recyclerView == null)
                            recyclerView = galleryFragment.GetRecyclerView();

                        // Clearing the move flag first lets ExitActionMode actually finish the
                        // mode after the result is shown.
                        activity.runOnUiThread(() -> {
                            Utils.showResponsiveSnackbar(recyclerView, message);
                            IsInMoveMode = false;
                            ExitActionMode();
                        });
                    });
                })
                .build();

        GAT.sendEvent(GAT.CAT_Gallery, "DialogDelete");
        // A failing show is reported to analytics instead of crashing the action.
        try {
            confirmationDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Launches FolderActivity with the selected ids as Uri strings, with the result under request
     * code 14. IsInMoveMode is set first so the mode and its selection stay alive while the folder
     * chooser is open.
     */
    void showFolderListDialog() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        ArrayList<MediaItem> mediaItems = new ArrayList<>(galleryAdapter.getSelectionList());
        for (MediaItem media : mediaItems) {
            if (media != null) {
                uris.add(Uri.parse(String.valueOf(media.getId())));
            }
        }

        IsInMoveMode = true;

        Intent intent = new Intent(activity, FolderActivity.class);
        intent.putExtra("selectedItemsPaths", uris);
        intent.putExtra("isUseCaseTransferMediaItemsToAnotherFolder", true);
        activity.startActivityForResult(intent, 14);
    }

    void share() {
        // With one item, the ExitActionMode that follows sharing is skipped once, so the selection
        // stays.
        if(galleryAdapter.getSelectionSize()  == 1)
            IsInShareMode = true;

        ArrayList<MediaItem> itemsToShare = new ArrayList<>();
        ArrayList<MediaItem> mediaItems = new ArrayList<>(galleryAdapter.getSelectionList());
        for (MediaItem media : mediaItems) {
            if (media != null) {
                itemsToShare.add(media);

                // One ShareOne event (and ShareOneFavorite for favorites) is sent per non-null
                // item, even in multi-item shares.
                String category = MediaType.eventCategory(media.getMediaType());
                GAT.sendEvent(category, "ShareOne");
                if (media.isFavorite()) {
                    GAT.sendEvent(category, "ShareOneFavorite");
                }
            }
        }

        Exporter.share(context, activity, itemsToShare);
    }

    void copyToClipboard() {

        // A single item uses the single-item export path and keeps the mode open through
        // IsInShareMode. Several items use the list path and then close the mode.
        if (galleryAdapter.getSelectionSize() == 1) {
            IsInShareMode = true;
            MediaItem media = galleryAdapter.GetSelectionAt(0);
            if (media != null) {

                Exporter.copyToClipboard(context, activity, media);

                String category = MediaType.eventCategory(media.getMediaType());
                GAT.sendEvent(category, "Copy2CbOne");
                if (media.isFavorite()) {
                    GAT.sendEvent(category, "Copy2CbOneFavorite");
                }
            }
        } else {
            ArrayList<MediaItem> itemsToShare = new ArrayList<>();
            ArrayList<MediaItem> mediaItems = new ArrayList<>(galleryAdapter.getSelectionList());
            for (MediaItem media : mediaItems) {
                if (media != null) {
                    itemsToShare.add(media);

                    String category = MediaType.eventCategory(media.getMediaType());
                    GAT.sendEvent(category, "Copy2CbOne");
                    if (media.isFavorite()) {
                        GAT.sendEvent(category, "Copy2CbOneFavorite");
                    }
                }
            }

            Exporter.copyToClipboard(context, activity, itemsToShare);
            // The move flag is cleared before exiting so a leftover move state cannot keep the
            // mode open.
            activity.runOnUiThread(() -> {
                IsInMoveMode = false;
                ExitActionMode();
            });
        }

    }

    /**
     * Opens the plain caption editor when all non-null items share one caption; otherwise it first
     * asks whether to add to or replace the differing captions.
     */
    void editCaption() {

        int selectionSize = galleryAdapter.getSelectionSize();
        // An empty selection is reported as an exception event and nothing is shown.
        if (selectionSize <= 0) {
            GAT.SendExceptionEvent(new Exception("selectionSize=" + selectionSize));
            return;
        }

        String currentCaption = null;
        boolean showCommonCurrentCaption = true;

        int itemsCount = 0;
        ArrayList<MediaItem> mediaItems = new ArrayList<>(galleryAdapter.getSelectionList());
        for (MediaItem media : mediaItems) {
            if (media == null)
                continue;

            itemsCount++;

            String newCaption = media.getCaption();
            // Leading items with empty or null captions do not break the match: "", "Beach",
            // "Beach" give common "Beach", while "Beach", "" stop at the second item and set the
            // flag false.
            if (currentCaption == null) {
                currentCaption = newCaption != null && !newCaption.isEmpty() ? newCaption : null;
            } else if (newCaption == null || !newCaption.equals(currentCaption)) {
                showCommonCurrentCaption =  false;
                break;
            }
        }

        // itemsCount counts only non-null items; exactly one uses the single-item use case.
        if (itemsCount > 0) {
            if (showCommonCurrentCaption) {
                showEditCaptionDialog(currentCaption,
                        itemsCount == 1 ? EditCaptionDialog.UseCase.SingleItemEditCaption :
                                EditCaptionDialog.UseCase.MultipleItemsEditCommonCaption);
            } else {
                //display a dialog asking the user if he wants to add a caption for the selected items
                //or to replace the captions of all selected items by the new caption text

                MaterialDialog materialDialog = new MaterialDialog.Builder(activity)
                        .title(R.string.dialog_multi_edit_caption_add_replace_title)
                        .content(R.string.dialog_multi_edit_caption_add_replace_text)
                        .neutralText(R.string.dialog_multi_edit_caption_add_replace_button_cancel)
                        .negativeText(R.string.dialog_multi_edit_caption_add_replace_button_negative)
                        .positiveText(R.string.dialog_multi_edit_caption_add_replace_button_positive)
                        .cancelable(true)
                        .onNegative((d, w) -> showEditCaptionDialog(null, EditCaptionDialog.UseCase.MultipleItemsEditCaptionAdd))
                        .onPositive((d, w) -> showEditCaptionDialog(null, EditCaptionDialog.UseCase.MultipleItemsEditCaptionReplace))
                        .build();

                GAT.sendEvent(GAT.CAT_Gallery, "DialogDelete");
                try {
                    materialDialog.show();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        } else {
            GAT.SendExceptionEvent(new Exception("selectionSize=" + selectionSize + " but all selected media items are null."));
        }

    }

    /**
     * The positive callback trims trailing whitespace from the entered text. Every use case except
     * MultipleItemsEditCaptionAdd replaces captions. When all items are processed, the mode is
     * exited and the grid redrawn on the UI thread. Nothing is shown with an empty selection.
     */
    private void showEditCaptionDialog(String currentCaption, EditCaptionDialog.UseCase useCase) {
        int selectionSize = galleryAdapter.getSelectionSize();
        if (selectionSize > 0) {
            EditCaptionDialog dialog = new EditCaptionDialog(context, useCase);
            dialog.attachPositiveButtonCallback((d, w) -> {
                EditText editText = (EditText) d.findViewById(R.id.editText_media_caption);
                String newCaption = Utils.rtrim(editText.getText().toString());
                boolean replace = useCase != EditCaptionDialog.UseCase.MultipleItemsEditCaptionAdd;
                Utils.updateCaptionFromUI(activity, galleryAdapter.getSelectionList(), newCaption, replace,
                        new Utils.ItemProcessListener() {
                            @Override
                            public void onItemSuccess(MediaItem mediaItem) {
                                GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_EditCaption);
                            }

                            @Override
                            public void onItemFailure(MediaItem mediaItem) {}

                            @Override
                            public void onAllItemsProcessed() {
                                activity.runOnUiThread(() -> {
                                    ExitActionMode();
                                    galleryAdapter.NotifyEntireRangeChanged();
                                });
                            }
                        });
            });
            dialog.showActionDialog(currentCaption);
        }
    }

    /**
     * The dialog starts with the tags gathered from the selected items. On confirm, the text
     * field's content is added and chips marked for deletion are collected for removal.
     */
    void editTags() {
        int selectionSize = galleryAdapter.getSelectionSize();
        if (selectionSize > 0) {
            ArrayList<MediaItem> selectedMediaItems = new ArrayList<>(galleryAdapter.getSelectionList());

            EditCaptionDialog dialog = new EditCaptionDialog(context,
                    TagUtils.tagListFromMediaItems(selectedMediaItems, null));
            dialog.attachPositiveButtonCallback((d, w) -> {
                EditText editText = (EditText) d.findViewById(R.id.editText_media_caption);
                String newCaption = Utils.rtrim(editText.getText().toString());

                List<String> tagNamesList = new ArrayList<>();
                ChipGroup chipGroup = (ChipGroup) d.findViewById(R.id.chipGroupCurrentTagsOfSelectedItems);
                int childCount = chipGroup.getChildCount();
                // A child that is not a Chip throws on the cast; it is reported and skipped so the
                // other chips are still read.
                for (int i = 0; i < childCount; i++) {
                    try {
                        Chip chip = (Chip) chipGroup.getChildAt(i);
                        if (EditCaptionDialog.isTagChipMarkedForDeletion(chip)) {
                            tagNamesList.add(chip.getText().toString());
                        }
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                // Storage is only touched when there is new text or at least one chip to delete;
                // otherwise the mode simply closes.
                if ((newCaption != null && !newCaption.isEmpty()) || !tagNamesList.isEmpty()) {
                    Utils.updateTagsFromUI(activity, galleryAdapter.getSelectionList(), newCaption, tagNamesList,
                            new Utils.ItemProcessListener() {
                                @Override
                                public void onItemSuccess(MediaItem mediaItem) {
                                    GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_EditTags);
                                }

                                @Override
                                public void onItemFailure(MediaItem mediaItem) {}

                                @Override
                                public void onAllItemsProcessed() {
                                    activity.runOnUiThread(() -> {
                                        ExitActionMode();
                                        galleryAdapter.NotifyEntireRangeChanged();
                                    });
                                }
                            });
                } else {
                    ExitActionMode();
                }
            });
            dialog.showActionDialog(null);
        }
    }

    /**
     * Collects the selection by index in selection order, hands it to the fragment to finish
     * picking, then closes the mode.
     */
    void pick() {
        int selectionSize = galleryAdapter.getSelectionSize();
        ArrayList<MediaItem> itemsToPick = new ArrayList<>();
        for (int i = 0; i < selectionSize; i++) {
            itemsToPick.add(galleryAdapter.GetSelectionAt(i));
        }
        galleryFragment.finishPicker(itemsToPick);
        ExitActionMode();
    }

    /**
     * Writes ids in selection order, e.g. three selected items give an array of length 3; called
     * from OnSaveBundle.
     */
    private void SaveState() {
        int count = galleryAdapter.getSelectionSize();
        mediaIdsOfItemsToSave = new long[count];
        for (int i = 0; i < count; ++i) {
            MediaItem mediaItem = galleryAdapter.GetSelectionAt(i);
            mediaIdsOfItemsToSave[i] = mediaItem.getId();
        }
    }

    /**
     * The confirmation text is formatted with the selection size. The progress dialog is attached
     * and its max set before the user answers; the copy loop runs on a separate thread started
     * from the positive button.
     */
    void saveToMainGallery() {

        final int size = galleryAdapter.getSelectionSize();

        String content;
        if (size == 1) {
            content = String.format(context.getResources().getString(R.string.dialog_multi_save_content_1), size);
        } else {
            content = String.format(context.getResources().getString(R.string.dialog_multi_save_content_n), size);
        }

        ProgressTrackerDialog.attachProgress(galleryFragment.getActivity());
        ProgressTrackerDialog.getProgressInstance().setMax(size);

        final Runnable f = () -> {
            int failed = 0;
            boolean securityError = false;
            // Items are read from the live selection by index on the worker thread; null entries
            // are skipped without counting as failures.
            for (int i = 0; i < size; i++) {
                MediaItem media = galleryAdapter.GetSelectionAt(i);
                if (media == null)
                    continue;

                UFS.FileCopyResult result = Exporter.saveToMainGallery(context, media);

                // On Android 11 and later, a failed copy whose exception text contains
                // SecurityException flags a storage-access error for the prompt shown at the end.
                if((Build.VERSION.SDK_INT  >= Build.VERSION_CODES.R) &&
                        !result.isSuccess && result.e != null
                        && result.e.toString().contains("SecurityException")){
                    securityError = true;
                }

                // Progress advances for every non-null item, failed or not, so it reaches the
                // selection size.
                ProgressTrackerDialog.getProgressInstance().setProgress(i + 1);

                if (!result.isSuccess) {
                    failed++;
                    continue;
                }

                String category = MediaType.eventCategory(media.getMediaType());
                GAT.sendEvent(category, "SaveOne");
                if (media.isFavorite()) {
                    GAT.sendEvent(category, "SaveOneFavorite");
                }
            }

            final String msg;

            // No failures uses the win strings formatted with the total.
            if (failed <= 0) {
                int resId = size > 1 ? R.string.dialog_multi_save_snackbar_win_n : R.string.dialog_multi_save_snackbar_win_1;
                msg = String.format(context.getString(resId), size);
            } else {
                int resId = size > 1 ? R.string.dialog_multi_save_snackbar_loss_n : R.string.dialog_multi_save_snackbar_loss_1;
                // With failures the loss string gets succeeded, total and failed, e.g. 5 items
                // with 2 failures give 3, 5, 2.
                msg = String.format(context.getString(resId), size - failed, size, failed);
            }

            if (recyclerView == null)
                recyclerView = galleryFragment.GetRecyclerView();

            final boolean finalSecurityError = securityError;
            // Posting to the RecyclerView moves the snackbar, dismissal and mode exit back onto
            // the UI thread.
            recyclerView.post(() -> {
                Utils.showResponsiveSnackbar(recyclerView, msg);
                ProgressTrackerDialog.dismissProgress();

                ExitActionMode();

                // Shown after the mode closes; multiSelection is set so the handler knows it came
                // from a batch export.
                if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) &&
                        finalSecurityError){
                    fileCopyErrorHandler.multiSelection = true;
                    fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
                }
            });
        };

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_multi_save_title)
                .content(content)
                .positiveText(R.string.dialog_multi_save_positive)
                .negativeText(R.string.dialog_multi_save_negative)
                .onPositive((d, w) -> {
                    // The progress dialog shows before the worker starts, so the first setProgress
                    // call has a visible target.
                    GAT.sendEvent(GAT.CAT_Image, "SaveMulti", String.valueOf(size));
                    ProgressTrackerDialog.showProgress();

                    Thread t = new Thread(f);
                    t.start();
                })
                .build();

        // A failing show is reported to analytics rather than thrown.
        try {
            dialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }
}
