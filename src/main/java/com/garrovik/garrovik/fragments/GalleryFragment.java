/*
 * Shows media items in a grid for one of three use cases held in the shared GalleryViewModel: a
 * single folder, a timeline with a filter spinner, or search results. Each use case can also run
 * as a picker that hands the chosen items back to the caller. The lifecycle methods load the view
 * model's item list into a reused GalleryAdapter on a RecyclerView grid and save and restore its
 * scroll position. Taps and drags are routed to opening, selecting, rearranging or returning
 * items, and a drag-select listener together with GalleryMultiSelection runs the contextual action
 * mode. Camera and import flows launch other activities and feed the returned files through
 * Importer into the current folder; a pending camera request is mirrored into AppPreferences so
 * onActivityResult and onDestroy can recover it. The options menu is rebuilt on each prepare pass
 * from the use case, picker state and feature flags, and is left untouched while an action mode is
 * active.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.Camera2Activity;
import com.garrovik.garrovik.activities.EditIconActivity;
import com.garrovik.garrovik.activities.FolderActivity;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.activities.MapActivity;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.activities.SearchActivity;
import com.garrovik.garrovik.adapters.GalleryAdapter;
import com.garrovik.garrovik.anim.LayoutScrollPosition;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.BehaviourMilestone;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.FunctionalityHint;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.dao.FileProviderManager;
import com.garrovik.garrovik.dialogs.CameraSettingsDialog;
import com.garrovik.garrovik.dialogs.GalleryScreenSettingsDialog;
import com.garrovik.garrovik.dialogs.GallerySortDialog;
import com.garrovik.garrovik.enums.ItemsSortingOrder;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.helper.DragSelectTouchListener;
import com.garrovik.garrovik.helper.DragSelectionProcessor;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.helper.SubscriptionsHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.BitmapUtils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.ReorderMediaItemsInSimpleFolderIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;
import com.garrovik.garrovik.viewmodels.SearchViewModel;
import com.garrovik.garrovik.views.GridLayoutManagerWithoutPredictiveItemAnimations;
import com.garrovik.garrovik.views.TimelineSpinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves as its own ActionMode.Callback: every recyclerView.startActionMode call passes this, and
 * each callback updates the fragment's selection flags, overflow colour and orientation lock
 * before forwarding to galleryMultiSelection.
 */
public class GalleryFragment extends Fragment implements ActionMode.Callback
{
    /**
     * Obtained with activity scope in onCreate, so it outlives this fragment's views and owns the
     * item list, use case, filters and sorting order that every refresh reads.
     */
    GalleryViewModel galleryViewModel;
    /**
     * Built once and kept across CreateGalleryAdapter calls; later rebuilds only replace its
     * orientation, offset, screen size and click listeners, so its item list and selection survive
     * a grid resize.
     */
    GalleryAdapter galleryAdapter;
    /**
     * Set by NewInstance and overwritten in onAttach and onResume from the real host, so whichever
     * activity attached last is the one used for dialogs, intents and results.
     */
    private GalleryActivity galleryActivity;
    /**
     * Translates drag ranges into adapter selections; created in onCreateView and wired into
     * dragSelectTouchListener.
     */
    DragSelectionProcessor dragSelectionProcessor;
    DragSelectTouchListener dragSelectTouchListener;
    @BindView(R.id.gallery_grid)
    RecyclerView recyclerView;
    /**
     * Replaced by every CreateGalleryAdapter call, because a RecyclerView layout manager may be
     * attached to only one RecyclerView at a time.
     */
    GridLayoutManagerWithoutPredictiveItemAnimations gridLayoutManager;
    /**
     * Menu captured in onCreateOptionsMenu; UpdateOptionsMenu and the visibility helpers work on
     * this reference and do nothing while it is null.
     */
    Menu optionsMenu;
    /**
     * Reinitialised in CreateGalleryAdapter and onResume, because the activity, recycler view and
     * adapter it holds can all be replaced during the fragment's retained life.
     */
    public GalleryMultiSelection galleryMultiSelection = new GalleryMultiSelection();
    /**
     * Last bundle written by onSaveInstanceState or passed to setSavedInstanceState; onResume only
     * checks that it is non-null to tear down a lingering action mode.
     */
    Bundle SavedInstanceState = null;
    /**
     * True from onCreateActionMode until onDestroyActionMode; while set, plain taps toggle
     * selection, horizontal drags extend it and the folder icon ignores clicks.
     */
    boolean isInSelectionMode;
    /**
     * Non-null only while an action mode is shown; the menu helpers return early while it is set
     * so they do not touch the contextual menu.
     */
    ActionMode actionMode = null;

    @BindView(R.id.folder_view_emoji)
    TextView folderViewEmoji;
    @BindView(R.id.folder_view)
    ImageView folderView;
    @BindView(R.id.folder_view_fill)
    ImageView folderFill;
    @BindView(R.id.folder_view_title)
    TextView folderViewTitle;
    /**
     * Provider URI of the file an external camera app writes into; set in StartCameraRequest,
     * possibly reloaded from preferences in onActivityResult, saved in the instance bundle and
     * reset to null by every run of saveMediaFromOSCamera.
     */
    Uri cameraLastRequestUri = null;
    /**
     * Media type of the capture currently in flight, set in StartCameraRequest and restored from
     * the instance bundle; saveMediaFromOSCamera imports with this type.
     */
    int cameraLastRequestMediaType = 1;
    /**
     * Media type the next camera launch will use: StartCamera forces it back to 1 for the fast
     * camera, while StartPrecisionCamera(int) only accepts image or video types.
     */
    int lastCameraMediaType = 1;
    View galleryFragmentView;
    /**
     * Directory for capture target files and date-stamped copies, resolved once in onCreate.
     */
    private File appInternalPicturesDirTemp = null;

    @BindView(R.id.galleryFragment_fabCaptureMedia)
    FloatingActionButton fabCaptureMedia;

    @BindView(R.id.viewSeparator)
    View viewSeparator;

    @BindView(R.id.layoutFolderDetails)
    ConstraintLayout layoutFolderDetails;

    /**
     * Rearrange mode flag read by IsInMediaItemRearrangeMode; while true, taps open the
     * before/after dialog and onPrepareOptionsMenu shows only the cancel item.
     */
    boolean isInMediaItemRearrangeMode = false;

    /**
     * When true, onDestroy skips recovering a pending external capture.
     */
    public boolean backPressed = false;

    @BindView(R.id.fragmentGallery_constraintLayoutMain)
    ConstraintLayout constraintLayout;

    /**
     * Chooses between Camera2Activity, when the UseCamera2Intent feature is on, and the system
     * capture intent; onActivityResult also shows the saved-to-folder toast only when this is
     * false.
     */
    boolean useFastCamera = true;

    /**
     * Subtitle view of the custom action bar layout currently installed; actionBarSubtitleText
     * keeps the text so SetNavBarTitlePosition can copy it onto a freshly inflated layout.
     */
    TextView actionBarSubtitle = null;
    String actionBarSubtitleText;

    /**
     * Read from the launch intent; together with autoStart it decides whether cancelling an
     * auto-started camera or import also leaves the screen.
     */
    boolean shortcutWorkflowInProgress = false;

    /**
     * Auto-start action read from the launch intent in onCreate; kept after the intent extra is
     * cleared so onActivityResult and StartPrecisionCamera can still check it.
     */
    int autoStart = Const.AUTO_START_NO_ACTION;

    /**
     * Created lazily by setExecutorsForAddingMediaItems before the first capture or import, then
     * reused; shut down in onDestroy.
     */
    private Importer.ExecServicesForAddingMediaItems execServicesForAddingMediaItems;

    /**
     * Three-thread pool handed to GalleryAdapter for thumbnail work; shutdownExecutors stops it in
     * onDestroy, so it cannot be reused after that.
     */
    private final ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails = Executors.newFixedThreadPool(3);

    /**
     * Starts at None, so the first selection the timeline spinner recognises always differs from
     * it and is applied.
     */
    private ItemsSortingOrder lastTimelineSortingOrder = ItemsSortingOrder.None;

    /**
     * Created in onAttach; saveLayoutScrollPosition stores the grid position in onPause and
     * onResume or onStart restore it.
     */
    LayoutScrollPosition layoutScrollPosition;

    public GalleryViewModel getGalleryViewModel()
    {
        return galleryViewModel;
    }

    /**
     * Stores the host before attachment so the field is usable early; onAttach later replaces it
     * with the context the fragment is attached to.
     */
    public static GalleryFragment NewInstance(GalleryActivity HostActivity)
    {
        GalleryFragment fragment = new GalleryFragment();
        fragment.galleryActivity = HostActivity;
        return fragment;
    }

    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The cast requires the host to be a GalleryActivity; any other host throws
        // ClassCastException here.
        galleryActivity = (GalleryActivity) context;
        layoutScrollPosition = new LayoutScrollPosition();
    }

    public void InitializeGalleryMultiSelection()
    {
        galleryMultiSelection.Initialize(galleryActivity, galleryActivity, this, recyclerView, galleryAdapter);
    }

    public void GalleryMultiSelectionSetIsInMoveMode(boolean isInMoveMode)
    {
        galleryMultiSelection.SetIsInMoveMode(isInMoveMode);
    }

    /**
     * Because setRetainInstance(true) is set below, this runs once across configuration changes,
     * while onCreateView runs again for each new view; the adapter, layout manager and view model
     * state created here are reused by those later calls.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without an activity there is no view model scope, so nothing else can be set up.
        if (getActivity() == null) return;

        if (savedInstanceState != null)
        {
            // Restores the capture target so a result arriving after recreation can still be
            // imported.
            cameraLastRequestUri = savedInstanceState.getParcelable("CaptureMediaFileUri");
        }

        galleryViewModel = new ViewModelProvider(getActivity()).get(GalleryViewModel.class);

        // On a first creation galleryFragmentView is still null, so UpdateFolderInfo returns true
        // at once; this check only aborts when a view already exists and updating it throws.
        if (galleryViewModel.isUseCaseViewFolder())
        {
            boolean updateResult = UpdateFolderInfo();
            if (!updateResult)
            {  // folder info could not be updated, abort execution
                return;
            }
        }

        // Loads the list before the adapter exists; onStart hands it to the adapter through
        // refreshAdapterMediaItemList, and clearing the flag below stops that first onStart from
        // reloading it.
        galleryViewModel.refreshMediaItemList(getActivity());
        refreshMediaItemListInOnStart = false;

        appInternalPicturesDirTemp = Utils.GetAppInternalPicturesDir(getActivity());

        // recyclerView is still unbound here, so this only prepares the adapter and layout
        // manager; onCreateView attaches them once ButterKnife has bound the views.
        CreateGalleryAdapter();

        galleryAdapter.SetActivity(galleryActivity);

        setHasOptionsMenu(true);
        // Keeps this instance and its fields across configuration changes instead of recreating
        // it.
        setRetainInstance(true);

        if (galleryViewModel.isUseCaseViewFolder())
        {
            try
            {
                Intent intent = galleryActivity.getIntent();
                if (intent != null)
                {
                    Bundle intentExtras = intent.getExtras();
                    if (intentExtras != null)
                    {
                        shortcutWorkflowInProgress = intent.getBooleanExtra("shortcutWorkflowInProgress", false);
                        autoStart = intentExtras.getInt(Const.AUTO_START_ACTION, Const.AUTO_START_NO_ACTION);

                        // Cases that only open the screen: an explicit just-open action, the
                        // post-creation action, or a shortcut flow with no action. All three clear
                        // the pending action and unmark the shortcut workflow without launching
                        // anything.
                        if (autoStart == Const.AUTO_START_JUST_OPEN || autoStart == Const.SHORTCUT_AFTER_CREATION_START_NO_ACTION || (shortcutWorkflowInProgress && autoStart == Const.AUTO_START_NO_ACTION))
                        {
                            // Writing the no-action value back into the activity's intent makes
                            // any later read of the same intent see no pending action, so the
                            // launch is not repeated.
                            intent.putExtra(Const.AUTO_START_ACTION, Const.AUTO_START_NO_ACTION); // clear action

                            galleryActivity.SetShortcutWorkflowMarkedAsInProgress(false);
                        }
                        else if (autoStart == Const.AUTO_START_FAST_CAMERA)
                        {
                            // fast camera
                            intent.putExtra(Const.AUTO_START_ACTION, Const.AUTO_START_NO_ACTION); // clear action
                            // The workflow mark is not cleared here; onActivityResult clears it
                            // when Camera2Activity returns with request code 50.
                            StartFastCamera();
                        }
                        else if (autoStart == Const.AUTO_START_PRECISION_CAMERA)
                        {
                            // precision camera
                            intent.putExtra(Const.AUTO_START_ACTION, Const.AUTO_START_NO_ACTION); // clear action

                            // Cleared before launching, so a cancelled precision capture is judged
                            // only by shortcutWorkflowInProgress and autoStart in
                            // onActivityResult.
                            galleryActivity.SetShortcutWorkflowMarkedAsInProgress(false);

                            StartPrecisionCamera();
                        }
                        else if (autoStart == Const.AUTO_START_ADD_PHOTOS)
                        {
                            // import media
                            intent.putExtra(Const.AUTO_START_ACTION, Const.AUTO_START_NO_ACTION); // clear action
                            // Goes straight to the picker chooser, skipping the hint dialogs that
                            // PrepareForImportRequest may show first.
                            StartImportRequest();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any failure while reading extras is only reported; the screen still opens
                // without an auto-start action.
                GAT.SendExceptionEvent(e);
            }
        }
        else if (galleryViewModel.isUseCaseViewTimeline())
        {
            ActionBar actionBar = galleryActivity.getSupportActionBar();
            if (actionBar != null)
            {
                // The timeline replaces the action bar title with a spinner layout; the title is
                // hidden and custom display enabled so only the spinner shows.
                View mCustomView = getLayoutInflater().inflate(R.layout.actionbar_custom_timeline_spinner, null);
                ActionBar.LayoutParams mLayoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.START);

                actionBar.setCustomView(mCustomView, mLayoutParams);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);

                TimelineSpinner timelineSpinner = mCustomView.findViewById(R.id.timeline_filter_spinner);

                // Copied into an ArrayList because Arrays.asList returns a fixed-size list whose
                // remove would throw UnsupportedOperationException.
                List<String> filters = new ArrayList<>(Arrays.asList(galleryActivity.getResources().getStringArray(R.array.gallery_timeline_filters_array)));
                // With the trash bin disabled, the recently-deleted entry is dropped so it can
                // never be chosen.
                if (!AppConfig.isEnabled(UserPreference.TrashBin))
                {
                    filters.remove(galleryActivity.getString(R.string.gallery_timeline_filter_recently_deleted));
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(galleryActivity, R.layout.timeline_spinner_dropdown_item, filters);
                timelineSpinner.setAdapter(adapter);

                timelineSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id)
                    {
                        // Starts from the current order, so a label matching none of the branches
                        // below leaves the order unchanged and the block at the end does nothing.
                        ItemsSortingOrder sortingOrder = lastTimelineSortingOrder;

                        String selectedItem = String.valueOf(adapter.getItem(position));

                        // Labels are matched against the localised strings, so the mapping holds
                        // in every language as long as the string array and these strings agree.
                        if (selectedItem.equals(galleryActivity.getString(R.string.gallery_timeline_filter_recents)))
                        {
                            sortingOrder = ItemsSortingOrder.ByDateImported;
                        }
                        else if (selectedItem.equals(galleryActivity.getString(R.string.gallery_timeline_filter_all_items)))
                        {
                            sortingOrder = ItemsSortingOrder.ByDateTaken;
                        }
                        else if (AppConfig.isEnabled(UserPreference.TrashBin))
                        {
                            if (selectedItem.equals(galleryActivity.getString(R.string.gallery_timeline_filter_recently_deleted)))
                            {
                                sortingOrder = ItemsSortingOrder.ByDateDeleted;
                            }
                        }

                        // Only a real change touches the view model, which avoids a reload when
                        // the spinner re-reports the same item.
                        if (sortingOrder != lastTimelineSortingOrder)
                        {
                            galleryViewModel.setSortingOrder(sortingOrder);

                            // Moving into or out of the deleted view changes which items belong to
                            // the list, so the list is reloaded; between the other orders the same
                            // items are only re-sorted. For example, ByDateImported to
                            // ByDateDeleted reloads, while ByDateTaken to ByDateImported only
                            // sorts.
                            if (lastTimelineSortingOrder == ItemsSortingOrder.ByDateDeleted || sortingOrder == ItemsSortingOrder.ByDateDeleted)
                            {
                                galleryViewModel.refreshMediaItemList(getContext());
                            }
                            else
                            {
                                galleryViewModel.SortMediaItems(getContext());
                            }

                            refreshAdapterMediaItemList();

                            lastTimelineSortingOrder = sortingOrder;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView)
                    {
                    }
                });
                // Selecting the first entry makes the listener apply that entry's order on
                // start-up; lastTimelineSortingOrder being None guarantees it counts as a change.
                timelineSpinner.setSelection(0);
            }
        }
        else if (galleryViewModel.isUseCaseViewSearchResults())
        {
            ActionBar actionBar = galleryActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(R.string.search_results_title);
            }
        }

        if (galleryViewModel.isUseCaseViewFolder())
        {
            // Warms the storage layer's cache for this folder on a background thread so that later
            // operations on its files run faster.
            Utils.runAsync(() -> UFS.currentLocation().apiActionPutFilesOfFolderToCacheToSpeedUpSubsequentOperations(galleryActivity, galleryViewModel.getMediaFolderId()));
        }
    }

    /**
     * Rebuilds the grid layout for the current orientation and span setting: it computes the item
     * offset, makes a new layout manager, creates the adapter only if none exists, refreshes the
     * adapter's layout values and listeners, and reattaches galleryMultiSelection. SetGridSize and
     * onCreateView call it again when the span changes or a fresh RecyclerView needs its own
     * manager.
     */
    public void CreateGalleryAdapter()
    {
        if (galleryActivity == null) return;

        Point screenSize = Utils.getScreenSizeReal(galleryActivity.getWindow());

        int orientation = galleryActivity.getResources().getConfiguration().orientation;
        Point dimenId = Utils.GalleryGridOffsetDimenId(getContext(), orientation);
        int gridSpanCount = Utils.GalleryGridSpanCount(getContext(), orientation);
        // No offset is used for a single column. For example, a span of 1 keeps offset 0, while a
        // span of 3 reads the pixel size of the dimension whose id sits in dimenId.x.
        int offset = 0;
        if (gridSpanCount > 1)
            offset = galleryActivity.getResources().getDimensionPixelSize(dimenId.x);

        gridLayoutManager = new GridLayoutManagerWithoutPredictiveItemAnimations(galleryActivity, gridSpanCount);

        if (galleryAdapter == null)
        {
            // The executor is shared with the adapter, so thumbnail work from every rebuild runs
            // on the same three threads.
            galleryAdapter = new GalleryAdapter(galleryActivity, orientation, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);
        }

        galleryAdapter.SetOrientation(orientation);
        galleryAdapter.SetOffsetValue(offset);

        galleryAdapter.SetScreenSize(screenSize);

        // Listeners are set again on each rebuild because StartMediaItemRearrange swaps them, and
        // a rebuild restores normal tap and long-tap handling.
        galleryAdapter.SetOnClickListener(this::OnGalleryItemClick);
        galleryAdapter.SetOnLongClickListener(this::OnGalleryItemLongClick);

        // recyclerView is null when this runs from onCreate, before ButterKnife has bound the
        // view.
        if (recyclerView != null)
        {
            try
            {
                recyclerView.setLayoutManager(gridLayoutManager);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        galleryMultiSelection.Initialize(galleryActivity, galleryActivity, this, recyclerView, galleryAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        galleryFragmentView = inflater.inflate(R.layout.fragment_gallery, container, false);
        ButterKnife.bind(this, galleryFragmentView);

        try
        {
            // On a recreated view the retained layout manager may still belong to the previous
            // RecyclerView, and RecyclerView then throws IllegalArgumentException.
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        catch (Exception e)
        {
            // Only the "already attached" case is recovered by rebuilding; any other exception is
            // reported and the grid keeps whatever manager it has.
            if (!(e instanceof IllegalArgumentException && e.toString().contains("already attached to a RecyclerView")))
            {
                GAT.SendExceptionEvent(e);
            }
            else
            {
                // A new layout manager is created for the new RecyclerView.
                CreateGalleryAdapter();
            }
        }

        // Setting the adapter again binds the retained adapter to the new RecyclerView of this
        // view.
        recyclerView.setAdapter(galleryAdapter);

        if (Utils.isDarkModeEnabled(galleryActivity))
        {
            viewSeparator.setBackgroundResource(R.drawable.separator_with_gradient_dark);
            folderViewTitle.setTextColor(Color.WHITE);
        }

        // Simple mode with a handler that reads and writes the adapter's selection set; each range
        // update also refreshes the selected count shown in the action mode.
        dragSelectionProcessor = new DragSelectionProcessor(new DragSelectionProcessor.ISelectionHandler()
        {
            @Override
            public Set<Integer> getSelection()
            {
                return galleryAdapter.getSelection();
            }

            @Override
            public boolean isSelected(int index)
            {
                return galleryAdapter.getSelection().contains(index);
            }

            @Override
            public void updateSelection(int start, int end, boolean isSelected, boolean calledFromOnStart)
            {
                // The whole start..end range is passed to the adapter's selectRange, and the count
                // in the action mode is refreshed after every range update.
                galleryAdapter.selectRange(start, end);
                galleryMultiSelection.UpdateActionCount();
            }
        }).withMode(DragSelectionProcessor.Mode.Simple);

        // Set up touch listener
        dragSelectTouchListener = new DragSelectTouchListener()
                .withSelectListener(dragSelectionProcessor)
                .withMaxScrollDistance(16)
                .withTopOffset(10)
                .withBottomOffset(10)
                .withScrollAboveTopRegion(true)
                .withScrollBelowTopRegion(true);
        recyclerView.addOnItemTouchListener(dragSelectTouchListener);

        // Observes touches without consuming them: a move counts only when it is nearly
        // horizontal, and then ApplySelection starts a drag selection at the item under the
        // finger.
        recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent motionEvent) {
                int action = motionEvent.getAction();
                switch (action) {
                    // The down position is the anchor against which the angle of the next move is
                    // measured.
                    case MotionEvent.ACTION_DOWN:
                        x1 = motionEvent.getX();
                        y1 = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x2 = motionEvent.getX();
                        y2 = motionEvent.getY();
                        // atan2 yields -180..180 degrees and abs folds this to 0..180, where
                        // values near 0 or 180 mean horizontal. For example, dx = 10 and dy = 2
                        // gives about 11.3 degrees and extends the selection, while dx = 3 and dy
                        // = 3 gives 45 degrees and is ignored.
                        float angle = (float)Math.abs(Math.toDegrees(Math.atan2(y2 - y1, x2 - x1)));
                        // only nearly horizontal moves extend the selection
                        if(angle < 15f) {
                            // atan2(0, 0) is 0, so an angle of 0 with equal x means the finger has
                            // not moved at all, and there is nothing to select.
                            if(angle == 0f && x1 == x2) {
                                return false;
                            }
                        } else if(!(angle > 165f)) {
                            return false;
                        }
                        // Each accepted step moves the anchor to the current point, so the next
                        // angle is measured over the latest segment rather than from the first
                        // down event.
                        ApplySelection(rv, motionEvent);
                        x1 = motionEvent.getX();
                        y1 = motionEvent.getY();
                        break;
                    // Lifting a secondary pointer clears the anchor so a later gesture does not
                    // measure from a stale point.
                    case MotionEvent.ACTION_POINTER_UP:
                        x1 = 0;
                        y1 = 0;
                        x2 = 0;
                        y2 = 0;
                        break;
                }
                // Always false, so the RecyclerView and the drag-select listener keep receiving
                // every event; this listener only observes.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                System.out.println("ASD : ");
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                System.out.println("ASD : ");
            }
        });

        return galleryFragmentView;
    }

    /**
     * Anchor (x1, y1) and latest point (x2, y2) of the current gesture in RecyclerView
     * coordinates, shared between events of the observing touch listener.
     */
    float x1 = 0f, x2 = 0f, y1 = 0f, y2 = 0f;

    /**
     * Hit-tests the visible children against the touch point using their layout bounds, which
     * share the RecyclerView's coordinate space, and starts drag selection at the adapter position
     * of the item found.
     */
    private void ApplySelection(RecyclerView rv, MotionEvent motionEvent){
        if(isInSelectionMode){
            for(int i = 0;i<rv.getChildCount();i++){
                View child = rv.getChildAt(i);
                Rect rect = new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
                int xLocation = (int) motionEvent.getX(), yLocation = (int) motionEvent.getY();
                if(!rect.contains(xLocation, yLocation)) continue;
                MediaItem item = (MediaItem) child.getTag(R.id.mediaAdapter_mediaItem);
                // The adapter position comes from the item id stored in the view's tag rather than
                // from the child index, because child index i is only the index among visible
                // views.
                int position = getPositionFromMediaItemId(item.getId());
                dragSelectTouchListener.startDragSelection(position);
            }
        }
    }

    /**
     * Returns -1 when there is no adapter yet; otherwise the adapter's lookup of the item with
     * that id.
     */
    public int getPositionFromMediaItemId(long id)
    {
        if (galleryAdapter != null)
        {
            return galleryAdapter.getPositionFromId(id);
        }
        else
            return -1;
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // By now the view exists, so UpdateFolderInfo really updates the folder header; if that
        // fails the folder is treated as gone and the activity closes.
        if (galleryViewModel.isUseCaseViewFolder())
        {
            boolean updateResult = UpdateFolderInfo();
            if (!updateResult)
            {  // folder info could not be updated, abort execution
                galleryActivity.finish();
                return;
            }
        }

        // A missing adapter with no saved state means onCreate returned early, for example with no
        // activity, so the screen cannot be shown.
        if (galleryAdapter == null)
        {
            if (savedInstanceState == null)
            {
                galleryActivity.finish();
                return;
            }

            // When state is being restored, an adapter is rebuilt with the shared thumbnail
            // executor so the grid has something to bind.
            galleryAdapter = new GalleryAdapter(galleryActivity, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);
        }

        if (savedInstanceState != null)
        {
            // Restore from saved instance state
            // Restore cameraLastRequestUri
            cameraLastRequestUri = savedInstanceState.getParcelable("CaptureMediaFileUri");

            // Restore cameraLastRequestMediaType
            cameraLastRequestMediaType = savedInstanceState.getInt("CaptureMediaType");

            // Restores the selection kept by OnSaveBundle; with no saved state any action mode is
            // closed instead.
            galleryMultiSelection.OnRestoreBundle(savedInstanceState);
        }
        else
        {
            // savedInstanceState == null
            galleryMultiSelection.ExitActionMode();
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The bundle carries the selection plus the capture URI and type, so a capture result
        // arriving after recreation can still be matched.
        galleryMultiSelection.OnSaveBundle(outState);

        // Save cameraLastRequestUri
        outState.putParcelable("CaptureMediaFileUri", cameraLastRequestUri); // can be null

        // Save cameraLastRequestMediaType
        outState.putInt("CaptureMediaType", cameraLastRequestMediaType);

        // Kept so onResume can see that state was saved and tear down the action mode that was
        // showing.
        SavedInstanceState = outState;
    }

    /**
     * Re-binds the host and multi-selection helper, refreshes the folder header, closes any action
     * mode, restores the scroll position and re-enables the picker session before asking the
     * activity to rebuild the menu.
     */
    public void onResume()
    {
        super.onResume();

        Activity activity = getActivity();

        // Get galleryActivity
        if (activity instanceof GalleryActivity)
        {
            galleryActivity = (GalleryActivity) activity;
        }

        // Reinitialised because the host activity may have changed since the last resume.
        galleryMultiSelection.Initialize(galleryActivity, galleryActivity, this, recyclerView, galleryAdapter);

        if (galleryViewModel.isUseCaseViewFolder())
        {
            boolean updateResult = UpdateFolderInfo();
            if (!updateResult)
            {  // folder info could not be updated, abort execution
                return;
            }
        }

        if (galleryMultiSelection != null)
        {
            // Action mode is always closed on resume, so selections do not persist across leaving
            // and returning to the screen.
            galleryMultiSelection.ExitActionMode();
        }

        layoutScrollPosition.RestoreFromBundle(gridLayoutManager);

        if (SavedInstanceState != null)
        {
            // Calls the destroy callback directly, which also resets drag selection, unlocks
            // orientation and clears actionMode.
            onDestroyActionMode(actionMode);
        }

        if (galleryViewModel.isMediaItemPicker())
        {
            // A picker screen re-enables the picker session here, while FinishAndReturn disables
            // it when a result is sent.
            PickerController.enablePickerSession();
        }

        if (activity != null)
        {
            // Rebuilds the options menu against the state refreshed above.
            activity.invalidateOptionsMenu();
        }
    }

    public RecyclerView GetRecyclerView()
    {
        return recyclerView;
    }

    public void onPause()
    {
        super.onPause();
        // Saved here so onResume and onStart can restore the scroll position after returning.
        saveLayoutScrollPosition();
    }

    public void saveLayoutScrollPosition()
    {
        layoutScrollPosition.SaveToBundle(gridLayoutManager);
    }

    public void setSavedInstanceState(Bundle savedInstanceState)
    {
        this.SavedInstanceState = savedInstanceState;
    }

    /**
     * Gives the adapter the view model's current list and schedules a full notify; every filter,
     * sort and reload path ends here.
     */
    public void refreshAdapterMediaItemList()
    {
        galleryAdapter.setMediaItemList(galleryViewModel.getMediaItemList());
        notifyGalleryAdapterDatasetChanged();
    }

    // false after onCreate, so the first onStart skips the refresh already done in onCreate
    boolean refreshMediaItemListInOnStart = false;

    /**
     * Reloads the list (except on the first start), pushes it to the adapter, hides the capture
     * button where it does not apply, sends timeline analytics, and enters rearrange mode when the
     * intent asks for it.
     */
    public void onStart()
    {
        super.onStart();

        if (refreshMediaItemListInOnStart)
        {
            galleryViewModel.refreshMediaItemList(getActivity());
        }
        else
        {
            refreshMediaItemListInOnStart = true;
        }

        refreshAdapterMediaItemList();

        if (galleryViewModel.isMediaItemPicker())
        {
            fabCaptureMedia.setVisibility(View.GONE);
        }

        if (galleryViewModel.isMediaItemPicker() && galleryViewModel.isUseCaseViewTimeline())
        {
            GAT.sendEvent(GAT.CAT_Timeline, GAT.ACT_Picker);
        }
        else if (!galleryViewModel.isMediaItemPicker() && galleryViewModel.isUseCaseViewTimeline())
        {
            GAT.sendEvent(GAT.CAT_Timeline, GAT.ACT_Folders);
        }

        if (galleryViewModel.isUseCaseViewFolder())
        {
            // Rearrange mode is requested by a boolean extra plus a list of Uris whose string form
            // is a numeric media item id.
            if (getActivity() != null && getActivity().getIntent().getBooleanExtra("rearrangeMediaItems", false))
            {
                ArrayList<Uri> selectedMediaItems = getActivity().getIntent().getParcelableArrayListExtra("selectedToRearrangeMediaItemsIds");
                if (selectedMediaItems != null && !selectedMediaItems.isEmpty())
                {
                    ArrayList<Integer> positions = new ArrayList<>();
                    for (Uri uri : selectedMediaItems)
                    {
                        // Each Uri string is parsed as a long id and mapped to its current grid
                        // position, which the adapter uses to mark the items being moved.
                        positions.add(galleryAdapter.getPositionFromId(Long.parseLong(uri.toString())));
                    }

                    galleryAdapter.setIsInMediaItemRearrangeMode(true, positions);
                    SetIsInMediaItemRearrangeMode(true);
                }
            }
        }
        else if (galleryViewModel.isUseCaseViewTimeline())
        {
            fabCaptureMedia.setVisibility(View.GONE);
            layoutFolderDetails.setVisibility(View.GONE);

            // The timeline and search results restore the scroll position here as well, because
            // their list is refilled on each start.
            layoutScrollPosition.RestoreFromBundle(gridLayoutManager);
        }
        else if (galleryViewModel.isUseCaseViewSearchResults())
        {
            fabCaptureMedia.setVisibility(View.GONE);
            layoutFolderDetails.setVisibility(View.GONE);

            layoutScrollPosition.RestoreFromBundle(gridLayoutManager);
        }
    }

    /**
     * Replaces the tap handler so that a tap on an item asks whether the items being moved go
     * before or after it; the long-tap handler is removed so selection cannot start meanwhile.
     */
    void StartMediaItemRearrange()
    {
        galleryAdapter.SetOnClickListener(view -> {
            if (IsInMediaItemRearrangeMode())
            {
                long id = -1;
                try
                {
                    // The tapped item comes from the view's tag; if the tag is missing or not a
                    // MediaItem the error is reported and id stays -1, so no dialog appears.
                    MediaItem mediaItem = (MediaItem) view.getTag(R.id.mediaAdapter_mediaItem);
                    id = mediaItem.getId();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }

                if (id != -1)
                {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(getString(R.string.rearrange_title));
                    builder.setMessage(getString(R.string.rearrange_media_dialog_text));

                    long finalId = id;
                    // The positive button places the moved items after the tapped item, the
                    // negative button before it, and the neutral button leaves the order as it is.
                    builder.setPositiveButton(getString(R.string.rearrange_dialog_after), (dialogInterface, i) -> RearrangeBeforeAfterMediaItem(finalId, true));
                    builder.setNeutralButton(getString(R.string.rearrange_dialog_cancel), (dialogInterface, i) -> {
                        //do nothing
                    });
                    builder.setNegativeButton(getString(R.string.rearrange_dialog_before), (dialogInterface, i) -> RearrangeBeforeAfterMediaItem(finalId, false));

                    AlertDialog alert1 = builder.create();
                    try
                    {
                        alert1.show();
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        });

        galleryAdapter.SetOnLongClickListener(null);
    }

    void ShowPreSubscriptionPaywallInfoDialog()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(galleryActivity, R.string.gallery_rearrange_unlock_all_access_text, 83, GAT.CAT_RearrangeWant);
    }

    /**
     * Moves the items listed in the launch intent next to the tapped item and saves the new order
     * to the folder, then closes the activity. A paywall check runs first, and the list is
     * computed and stored on a background thread.
     */
    void RearrangeBeforeAfterMediaItem(long selectedMediaItemId, boolean clickedOnRearrangeAfterButton)
    {
        Activity activity = getActivity();
        if (activity == null) return;

        // When the feature requires a subscription and the user has neither pro nor a
        // subscription, the paywall info dialog is shown instead.
        if (AppConfig.isEnabled(AppFeature.SubscriptionRequiredForRearrange) && !IAP.userHasPurchasedProVersionOrIsSubscriber(activity))
        {
            ShowPreSubscriptionPaywallInfoDialog();
            return;
        }

        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
        spinnerProgressTracker.onProcessStarted();
        Utils.runAsync(() ->
        {
            try
            {
                ArrayList<Uri> selectedMediaItems = activity.getIntent().getParcelableArrayListExtra("selectedToRearrangeMediaItemsIds");
                ArrayList<Long> selectedMediaItemIds = new ArrayList<>();
                // Entries whose Uri is not a number are reported and skipped, so the remaining
                // ones can still be moved.
                if (selectedMediaItems != null)
                {
                    for (Uri uri : selectedMediaItems)
                    {
                        try
                        {
                            selectedMediaItemIds.add(Long.parseLong(uri.toString()));
                        }
                        catch (NumberFormatException e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
                // The long is boxed, so this removes the tapped id by value, not by index; a
                // tapped item that was itself selected therefore stays in place as the anchor.
                selectedMediaItemIds.remove(selectedMediaItemId);

                // With nothing left to move, no reorder is written but the activity still closes.
                if (!selectedMediaItemIds.isEmpty())
                {
                    // Get all media item ids from galleryViewModel mediaItemList
                    ArrayList<MediaItem> tempList = new ArrayList<>(galleryViewModel.getMediaItemList());
                    // Ids are taken from a copy of the current list, so the order the user sees is
                    // the base for the new order.
                    ArrayList<Long> mediaItemIds = new ArrayList<>();

                    for (MediaItem mediaItem : tempList)
                    {
                        mediaItemIds.add(mediaItem.getId());
                    }

                    // Remove selected ids and insert them in right place
                    mediaItemIds.removeAll(selectedMediaItemIds);

                    // Working on a copy after removing the moved ids means the anchor index is
                    // found in the list without them.
                    ArrayList<Long> newMediaItemIds = new ArrayList<>(mediaItemIds);

                    int selectedMediaItemIndex = newMediaItemIds.indexOf(selectedMediaItemId);

                    // if for some reason mediaItemIndex is -1 then place item at position 0
                    boolean insertAfter = selectedMediaItemIndex == -1 || clickedOnRearrangeAfterButton;

                    // Worked example: current ids [1,2,3,4,5], moving [2,4], tapped 5. The
                    // remaining list is [1,3,5] and 5 is at index 2. "After" inserts at 3, giving
                    // [1,3,5,2,4]; "before" inserts at 2, giving [1,3,2,4,5]. If the anchor is
                    // missing, the index is -1, insertAfter is forced and the items go to position
                    // 0.
                    int indexToInsert = insertAfter ? selectedMediaItemIndex + 1 : selectedMediaItemIndex;

                    // The moved ids keep their order from the intent, and the trailing true passed
                    // to the reorder call below travels with the new id order.
                    newMediaItemIds.addAll(indexToInsert, selectedMediaItemIds);


                    // Put rearrangement in database and refresh
                    UFS.currentLocation().apiActionReorderMediaItemsInSimpleFolder(galleryActivity, new ReorderMediaItemsInSimpleFolderIF(galleryViewModel.getMediaFolderId(), newMediaItemIds, true));
                }

                spinnerProgressTracker.onProcessFinished();
                // finish must run on the main thread, so it is posted there from the worker.
                activity.runOnUiThread(activity::finish);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    boolean IsInMediaItemRearrangeMode()
    {
        return isInMediaItemRearrangeMode;
    }

    /**
     * The action bar, title, subtitle and tap handling are switched on whatever value is passed;
     * only the flag itself follows the argument.
     */
    public void SetIsInMediaItemRearrangeMode(boolean isInRearrangeMode)
    {
        isInMediaItemRearrangeMode = isInRearrangeMode;

        ActionBar actionBar = galleryActivity.getSupportActionBar();
        if (actionBar != null)
        {
            // Hiding the home and up affordances leaves the cancel menu item as the way out of
            // rearrange mode.
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
        }

        // The subtitle text is stored first, so SetNavBarTitlePosition can copy it onto the
        // centred layout it inflates next.
        SetActionBarSubtitleText(getString(R.string.rearrange_subtitle));
        SetNavBarTitlePosition(Gravity.CENTER, R.color.white_background, R.color.black_transparent, getString(R.string.rearrange_title));

        StartMediaItemRearrange();
    }

    void SetActionBarSubtitle(TextView actionBarSubtitle)
    {
        this.actionBarSubtitle = actionBarSubtitle;
    }

    /**
     * Returns a detached TextView when no custom layout is installed, so SetActionBarSubtitleText
     * can still record the text without any visible effect.
     */
    public TextView GetActionBarSubtitle()
    {
        if (actionBarSubtitle != null)
        {
            return actionBarSubtitle;
        }
        return new TextView(getContext());
    }

    public void SetActionBarSubtitleText(String text)
    {
        TextView subtitleTextView = GetActionBarSubtitle();
        subtitleTextView.setText(text);
        actionBarSubtitleText = text;
    }

    /**
     * Installs a fresh custom title layout with the given gravity, title, text colour and
     * background colour, then reapplies the stored subtitle to it.
     */
    void SetNavBarTitlePosition(int position, int textColor, int bkgColor, String title)
    {
        LayoutInflater inflater = (LayoutInflater) getLayoutInflater();

        View v = inflater.inflate(R.layout.actionbar_custom_title_view_centered, null);

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, position);
        LinearLayout textLayout = v.findViewById(R.id.actionBarLayout);
        TextView textTitle = (TextView) v.findViewById(R.id.actionbar_title);
        TextView textSubTitle = v.findViewById(R.id.actionbar_subtitle);

        // START puts title and subtitle side by side; any other gravity stacks them vertically.
        if (position == Gravity.START)
        {
            textLayout.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
            textLayout.setOrientation(LinearLayout.VERTICAL);
        }

        // The new subtitle view is registered before reapplying actionBarSubtitleText, so the text
        // lands on the view that is actually shown.
        SetActionBarSubtitle(textSubTitle);
        textTitle.setText(title);
        SetActionBarSubtitleText(actionBarSubtitleText);

        // Without a context the colours cannot be resolved, so the inflated layout is never
        // installed in the action bar.
        if (getContext() != null)
        {
            textTitle.setTextColor(ContextCompat.getColor(getContext(), textColor));
            textSubTitle.setTextColor(ContextCompat.getColor(getContext(), textColor));

            ActionBar actionBar = galleryActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setCustomView(v, layoutParams);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), bkgColor)));
            }
        }
    }

    public void onStop()
    {
        super.onStop();

        // Stopping always ends action mode, which also unlocks the orientation and resets drag
        // selection.
        if (galleryMultiSelection != null)
        {
            galleryMultiSelection.ExitActionMode();
        }
    }

    /**
     * Records in preferences that an external capture is pending, together with its target URI, so
     * the request can be recovered if this fragment's fields are lost before the result arrives.
     */
    private void SetPendingCameraRequest(Uri cameraRequestUri)
    {
        AppPreferences prefs = AppPreferences.getInstance(getContext());
        prefs.putBool("CAMERA_REQUEST", true);
        if (cameraRequestUri != null)
        {
            prefs.putString("CAMERA_REQUEST_URI", cameraRequestUri.toString());
        }
        else
        {
            prefs.remove("CAMERA_REQUEST_URI");
            GAT.SendExceptionEvent(new Exception("Pending camera request but cameraRequestUri = null."));
        }
    }

    /**
     * Called on every capture outcome, as well as from onDestroy, so a stale flag cannot trigger
     * recovery later.
     */
    private void ClearPendingCameraRequest()
    {
        AppPreferences prefs = AppPreferences.getInstance(getContext());
        prefs.remove("CAMERA_REQUEST");
        prefs.remove("CAMERA_REQUEST_URI");
    }

    /**
     * Handles results for the system capture request (12), import (10) and Camera2Activity (50);
     * the codes match those passed when the requests were started. Non-OK results only clean up or
     * leave shortcut flows, and only the final line's menu refresh follows a successful import or
     * a code 50 result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        AppPreferences prefs = AppPreferences.getInstance(getContext());

        if (resultCode != Activity.RESULT_OK)
        {
            // A cancelled external capture forgets its target and pending flag; in an auto-started
            // precision camera shortcut, cancelling also leaves the screen through back
            // navigation.
            if (requestCode == 12)
            {
                // camera request
                cameraLastRequestUri = null;
                ClearPendingCameraRequest();

                if (shortcutWorkflowInProgress && autoStart == Const.AUTO_START_PRECISION_CAMERA)
                {
                    galleryActivity.getOnBackPressedDispatcher().onBackPressed();
                }
            }
            else if (requestCode == 10)
            {
                // import request
                if (shortcutWorkflowInProgress && autoStart == Const.AUTO_START_ADD_PHOTOS)
                {
                    galleryActivity.getOnBackPressedDispatcher().onBackPressed();
                }
            }

            return;
        }

        // Orientation is locked while the import is handed off, so a rotation cannot recreate the
        // activity mid-call, and then returned to the sensor or system setting.
        if (requestCode == 10)
        {
            galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            HandleMediaImport(data);
            galleryActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
        }
        else if (requestCode == 12)
        {
            // The preference copy is preferred over the field because the fragment may have been
            // recreated while the camera app was open; an empty value keeps whatever the field
            // holds.
            String cameraRequestUriStr = prefs.getString("CAMERA_REQUEST_URI", "");

            if (!Utils.nullOrEmpty(cameraRequestUriStr))
            {
                cameraLastRequestUri = Uri.parse(cameraRequestUriStr);
            }

            ClearPendingCameraRequest();

            // If the purchase check throws, the user is treated as not entitled and falls through
            // to the free-trial logic.
            boolean userHasPurchasedProVersionOrIsSubscriber = false;
            try
            {
                userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(galleryActivity);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            if (userHasPurchasedProVersionOrIsSubscriber)
            {
                // Entitled users have the capture imported at once.
                saveMediaFromOSCamera("Garrovik OS Camera");

                if (!useFastCamera)
                {
                    Utils.ShowToastMessage(galleryActivity, R.string.toast_precision_camera_saved_to_folder);
                }

                galleryActivity.ForceIncreaseNumberOfHandledActivityInstancesStarted();

                // Relaunches the camera with the same media type, so entitled users can keep
                // capturing until they cancel; the return skips the menu refresh below.
                PrepareForCameraRequest(lastCameraMediaType);
                return;
            }

            // Without entitlement, a capture still inside the free trial is imported and uses up
            // one trial count.
            if (!IAP.isCameraFreeTrialExpired(galleryActivity))
            {
                saveMediaFromOSCamera("Garrovik OS Camera");

                IAP.decrementCameraFreeTrialCount(galleryActivity);
                return;
            }
            else
            {
                // Once the trial is over, the capture is not imported yet; cameraLastRequestUri
                // stays set so unlockingPremiumWasSuccessful can import it, or
                // unlockingPremiumFailed can delete it, after the paywall dialog.
                galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            }
        }
        else if (requestCode == 50)
            galleryActivity.SetShortcutWorkflowMarkedAsInProgress(false);

        // A Camera2Activity result (code 50) clears the shortcut workflow mark just before this
        // refresh.
        galleryActivity.invalidateOptionsMenu();
    }

    void ShowPreSubscriptionPaywallInfoDialogPrecisionCamera()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(galleryActivity, R.string.camera_pre_pay_dialog_text_all_access, 77, GAT.CAT_CameraOS);
    }

    /**
     * Called when the paywall ends without unlocking: it deletes the waiting capture and empties
     * the app's internal cache and pictures directories, which hold the temporary capture files.
     */
    public void unlockingPremiumFailed(Activity activity)
    {
        FileHelper.TryDeleteByUri(activity, cameraLastRequestUri);

        cameraLastRequestUri = null;
        Utils.EmptyAppInternalCacheDir(activity);
        Utils.emptyAppInternalPicturesDir(activity);
    }

    /**
     * Imports the capture kept since the paywall was shown.
     */
    public void unlockingPremiumWasSuccessful()
    {
        saveMediaFromOSCamera("Garrovik OS Camera");
    }

    /**
     * Imports the file behind cameraLastRequestUri into the current folder and adds the new item
     * to the grid. For images with date stamping enabled, a stamped JPEG copy is imported instead.
     * The temporary files are deleted afterwards, a failure shows a dialog, and the URI field is
     * always cleared in the finally block.
     */
    private void saveMediaFromOSCamera(String importSource)
    {
        // Falls back to getActivity when the stored host is null, so imports started from
        // onDestroy or paywall callbacks still have a context.
        Activity activity = galleryActivity;
        if (activity == null)
        {
            activity = getActivity();
        }

        final Activity finalActivity = activity;

        Uri dataUri = null;

        try
        {
            // With no activity or no pending URI nothing is imported, but the deletion below and
            // the reset in finally still run.
            if (activity != null && cameraLastRequestUri != null)
            {
                MediaImportData mediaImportData = new MediaImportData();
                mediaImportData.setDestinationFolderId(galleryViewModel.getMediaFolderId());
                // The file is copied as a new file into the destination folder, and the
                // motion-photo, text and reverse-geocoding analyses are queued to run
                // asynchronously after import.
                mediaImportData.setCreateNewFile(true);
                mediaImportData.setMediaType(cameraLastRequestMediaType);
                mediaImportData.setFlagImported(1);
                mediaImportData.setImportSource(importSource);
                mediaImportData.setMediaFileUriAndRawMediaFileUri(cameraLastRequestUri);
                mediaImportData.setRealSourcePathUri(cameraLastRequestUri);
                mediaImportData.setRunMotionPhotoRecognitionAsynchronouslyASAP();
                mediaImportData.setRunTextRecognitionAsynchronouslyASAP();
                mediaImportData.setRunReverseGeoCodingAsynchronouslyASAP();

                if (MediaType.isImage(cameraLastRequestMediaType))
                {
                    // Stamping requires both the app feature and the user preference to be
                    // enabled.
                    if (AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp, UserPreference.StampDateAndTimeOnTakenPhotos))
                    {
                        // Make image with date stamp if preference is enabled
                        try
                        {

                            // The rotation the image needs is worked out from the original capture
                            // and handed to the stamping call.
                            int rotation = Utils.neededRotationDeg(activity, cameraLastRequestUri, 0, false);

                            Bitmap bmp = Utils.getBitmapFromUri(activity, cameraLastRequestUri);
                            boolean success = true;

                            // A date of 0 means none could be read; the stamp then uses the
                            // current time, and the import data keeps no explicit date taken.
                            long dateTaken = 0;
                            try
                            {
                                dateTaken = UFS.FileDate.getMediaDateTakenOrLastModified(activity, cameraLastRequestUri);

                                mediaImportData.setDateTaken(dateTaken);
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }

                            try
                            {
                                // If stamping throws, success is false and the unstamped original
                                // is imported instead.
                                bmp = BitmapUtils.createBitmapWithDateAndTimeStamp(bmp, rotation, (dateTaken > 0) ? new Date(dateTaken) : Calendar.getInstance().getTime());
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                                success = false;
                            }

                            if (success)
                            {
                                // Copy file data to new temp file

                                File tempFile = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);

                                // The stamped bitmap is written as a JPEG at quality 100; the
                                // stream is closed by try-with-resources.
                                try (FileOutputStream out = new FileOutputStream(tempFile))
                                {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                    out.flush();

                                    final Uri providerUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(tempFile.getPath()));

                                    // EXIF metadata is copied from the original except
                                    // orientation, since the rotation was already handed to the
                                    // stamping call.
                                    ExifUtils.copyExifDataToAnotherUriWithoutOrientation(activity, cameraLastRequestUri, providerUri);

                                    // The original capture URI is kept in dataUri so both files
                                    // can be deleted later, while the import switches to the
                                    // stamped copy.
                                    dataUri = cameraLastRequestUri;
                                    cameraLastRequestUri = providerUri;

                                    // Update mediaItemImportData's MediaFileUri
                                    mediaImportData.setMediaFileUriAndRawMediaFileUri(cameraLastRequestUri);
                                    mediaImportData.setRealSourcePathUri(cameraLastRequestUri);
                                }
                                catch (Exception e)
                                {
                                    GAT.SendExceptionEvent(e);
                                }
                            }
                            // The bitmap's memory is released whether or not the stamped copy was
                            // written.
                            if (bmp != null)
                            {
                                try
                                {
                                    bmp.recycle();
                                }
                                catch (Exception e)
                                {
                                    GAT.SendExceptionEvent(e);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }

                // The import executors are created on first use.
                setExecutorsForAddingMediaItems();

                MediaItem mediaItem = Importer.AddMediaItem(activity, mediaImportData, execServicesForAddingMediaItems);
                // An item whose media file is missing after import is not added to the grid.
                if (mediaItem != null && mediaItem.isMediaFileNull())
                {
                    // the media file of this item is missing, don't show it
                    mediaItem = null;
                }

                if (mediaItem != null && galleryAdapter != null)
                {
                    // The new item goes straight into the adapter and a full notify is posted, so
                    // no reload of the list is needed.
                    galleryAdapter.AddToMediaItemList(mediaItem);
                    notifyGalleryAdapterDatasetChanged();
                }
            }

            // The imported copy now lives in the folder, so the capture (or stamped copy) and the
            // original are deleted on a background thread; when no stamping happened dataUri is
            // null and only the capture is passed.
            final Uri dataUriToDelete = dataUri;
            final Uri captureUriToDelete = cameraLastRequestUri;
            Utils.runAsync(() ->
            {
                FileHelper.TryDeleteByUri(finalActivity, new Uri[]{captureUriToDelete, dataUriToDelete});
            });
        }
        catch (Exception e)
        {
            // On failure the temporary files are deleted at once on this thread, then the user is
            // told the capture failed.
            GAT.SendExceptionEvent(e);
            // delete camera image
            FileHelper.TryDeleteByUri(activity, new Uri[]{cameraLastRequestUri, dataUri});

            if (activity != null)
            {
                try
                {
                    // The failure dialog cannot be cancelled; only its positive button releases
                    // the orientation lock set below.
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                            .title(getString(R.string.dialog_capture_failed_title))
                            .content(R.string.dialog_capture_failed_text)
                            .cancelable(false)
                            .positiveText(getString(R.string.dialog_capture_failed_positive))
                            .onPositive((dialog, which) ->
                            {
                                finalActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                            });
                    Utils.AddDarkThemeToMaterialDialogIfNecessary(getActivity(), builder);

                    MaterialDialog dialog = builder.build();

                    // Orientation is locked while the dialog shows, and unlocked again if showing
                    // it throws.
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    try
                    {
                        dialog.show();
                    }
                    catch (Exception ex)
                    {
                        GAT.SendExceptionEvent(ex);

                        activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));
                    }
                }
                catch (Exception ex)
                {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }
        finally
        {
            // Runs after both success and failure, so a later onDestroy never sees an old capture
            // as pending.
            cameraLastRequestUri = null;
        }
    }

    /**
     * Inflates the gallery menu and keeps the reference that UpdateOptionsMenu and the visibility
     * helpers modify.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_gallery, menu);

        // Enabling dividers feature
        MenuCompat.setGroupDividerEnabled(menu, true);

        optionsMenu = menu;

        UpdateOptionsMenu();
    }

    /**
     * Sets the timeline favourites toggle: its icon variant follows filter state and theme, and
     * its click inverts the filter, reloads the list and updates the check state.
     */
    private void PrepareFavoritesButton(Menu menu)
    {
        final MenuItem menuItem = menu.findItem(R.id.action_timelineFavorites);

        if (!Utils.isDarkModeEnabled(galleryActivity))
        {
            menuItem.setIcon(R.drawable.favorite_black_drawable);
        }

        // Only the last setIcon call counts: light theme ends on the black variants below, dark
        // theme on the variant set here.
        menuItem.setIcon(galleryViewModel.filterFavorites() ? R.drawable.favorite_filled_drawable : R.drawable.favorite_drawable);

        if (!Utils.isDarkModeEnabled(galleryActivity))
        {
            menuItem.setIcon((galleryViewModel.filterFavorites() ? R.drawable.favorite_filled_black_drawable : R.drawable.favorite_black_drawable));
        }

        menuItem.setChecked(galleryViewModel.filterFavorites());

        // The listener reloads the whole list because the filter changes which items belong to it,
        // not only their order.
        menuItem.setOnMenuItemClickListener(menuItem1 -> {

            galleryViewModel.invertFilterFavorites();

            GAT.sendEvent(GAT.CAT_Timeline, galleryViewModel.filterFavorites() ? GAT.ACT_FilterFavorites : GAT.ACT_UnfilterFavorites);

            menuItem.setIcon(galleryViewModel.filterFavorites() ? R.drawable.favorite_filled_drawable : R.drawable.favorite_drawable);

            if (!Utils.isDarkModeEnabled(galleryActivity))
            {
                menuItem.setIcon((galleryViewModel.filterFavorites() ? R.drawable.favorite_filled_black_drawable : R.drawable.favorite_black_drawable));
            }

            galleryViewModel.refreshMediaItemList(getContext());
            refreshAdapterMediaItemList();

            menuItem1.setChecked(galleryViewModel.filterFavorites());

            // Returning false lets the normal dispatch continue to onOptionsItemSelected, which
            // falls into its default branch for this item.
            return false;
        });
    }

    /**
     * Same pattern as the favourites toggle, applied to the videos-only filter.
     */
    private void PrepareVideosButton(Menu menu)
    {
        final MenuItem menuItem = menu.findItem(R.id.action_timelineVideos);

        if (!Utils.isDarkModeEnabled(galleryActivity))
        {
            menuItem.setIcon(R.drawable.videocam_black_drawable);
        }

        menuItem.setIcon(galleryViewModel.filterVideos() ? R.drawable.videocam_filled_drawable : R.drawable.videocam_drawable);

        if (!Utils.isDarkModeEnabled(galleryActivity))
        {
            menuItem.setIcon((galleryViewModel.filterVideos() ? R.drawable.videocam_filled_black_drawable : R.drawable.videocam_black_drawable));
        }

        menuItem.setChecked(galleryViewModel.filterVideos());

        menuItem.setOnMenuItemClickListener(menuItem1 -> {

            galleryViewModel.invertFilterVideos();

            GAT.sendEvent(GAT.CAT_Timeline, galleryViewModel.filterVideos() ? GAT.ACT_FilterVideos : GAT.ACT_UnfilterVideos);

            menuItem.setIcon(galleryViewModel.filterVideos() ? R.drawable.videocam_filled_drawable : R.drawable.videocam_drawable);

            if (!Utils.isDarkModeEnabled(galleryActivity))
            {
                menuItem.setIcon((galleryViewModel.filterVideos() ? R.drawable.videocam_filled_black_drawable : R.drawable.videocam_black_drawable));
            }

            galleryViewModel.refreshMediaItemList(getContext());
            refreshAdapterMediaItemList();

            menuItem1.setChecked(galleryViewModel.filterVideos());

            return false;
        });
    }

    /**
     * Rebuilds the menu on each prepare pass: it clears the menu, re-inflates it, reapplies
     * visibility rules and the timeline toggles, and in rearrange mode reduces it to the cancel
     * item.
     */
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();

        // During action mode the menu is left empty so only the contextual bar shows.
        if (actionMode != null) return;

        requireActivity().getMenuInflater().inflate(R.menu.menu_gallery, menu);
        UpdateOptionsMenu();
        // The favourites and videos toggles are prepared for the timeline and search results only.
        if (!galleryViewModel.isUseCaseViewFolder())
        {
            PrepareFavoritesButton(menu);
            PrepareVideosButton(menu);
        }

        // A picker keeps the menu set up above and skips the rearrange handling below.
        if (galleryViewModel.isMediaItemPicker()) return;

        if (IsInMediaItemRearrangeMode())
        {
            ActionBar actionBar = galleryActivity.getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setDisplayShowHomeEnabled(false);
            }

            menu.findItem(R.id.action_select).setVisible(false);
            menu.findItem(R.id.action_sort_media_items).setVisible(false);
            menu.findItem(R.id.action_screen_settings).setVisible(false);
            menu.findItem(R.id.action_show_gallery_on_map).setVisible(false);
            menu.findItem(R.id.menuGallery_actionImportMedia).setVisible(false);

            // The capture button is hidden too, so nothing can add items while the order is being
            // changed.
            fabCaptureMedia.setVisibility(View.GONE);

            menu.findItem(R.id.cancel).setVisible(true);

            SetActionBarSubtitleText(getString(R.string.rearrange_subtitle));
            SetNavBarTitlePosition(Gravity.CENTER, R.color.white_background, R.color.black_transparent, getString(R.string.rearrange_title));
        }

        super.onPrepareOptionsMenu(menu);
    }

    private boolean showMenuItemTimelineSearchPhotos()
    {
        return AppConfig.isEnabled(AppFeature.PhotoSearch) && AppConfig.isEnabled(AppFeature.PhotoSearchFromTimeline);
    }

    private boolean showMenuItemSearchRecognizeText()
    {
        return AppConfig.isEnabled(AppFeature.PhotoSearch) && AppConfig.isEnabled(AppFeature.TextRecognition) && AppConfig.isEnabled(AppFeature.UseTextRecognitionForSearch);
    }

    /**
     * The recognised-text toggle is shown only on search results with every feature it depends on
     * enabled, and its check mark mirrors the view model's matching flag.
     */
    private void setStatusOfMenuItemSearchRecognizeText()
    {
        if (galleryViewModel.isUseCaseViewSearchResults() && showMenuItemSearchRecognizeText())
        {
            SetStatusOfAllMenuOptions(true, false, false, R.id.action_searchRecognizeText);
            optionsMenu.findItem(R.id.action_searchRecognizeText).setChecked(galleryViewModel.matchRecognizedText());
        }
        else
        {
            SetStatusOfAllMenuOptions(false, false, false, R.id.action_searchRecognizeText);
        }
    }

    private boolean showMenuItemSearchPlaces()
    {
        return AppConfig.isEnabled(AppFeature.PhotoSearch) && AppConfig.isEnabled(AppFeature.ReverseGeocoding) && AppConfig.isEnabled(AppFeature.UseReverseGeocodedAddressForSearch);
    }

    /**
     * Same rule as the recognised-text toggle, for matching against reverse-geocoded addresses.
     */
    private void setStatusOfMenuItemSearchPlaces()
    {
        if (galleryViewModel.isUseCaseViewSearchResults() && showMenuItemSearchPlaces())
        {
            SetStatusOfAllMenuOptions(true, false, false, R.id.action_searchPlaces);
            optionsMenu.findItem(R.id.action_searchPlaces).setChecked(galleryViewModel.matchReverseGeocodedAddress());
        }
        else
        {
            SetStatusOfAllMenuOptions(false, false, false, R.id.action_searchPlaces);
        }
    }

    /**
     * Applies the visibility rules in order for picker or normal use and for folder or other use
     * cases, so later calls override earlier ones for the same item; the search toggles, map item
     * and cancel item are then set in every case.
     */
    private void UpdateOptionsMenu()
    {
        // optionsMenu is assigned in onCreateOptionsMenu()
        if (optionsMenu == null) return;

        if (actionMode != null) return;

        if (galleryViewModel.isMediaItemPicker())
        {
            if (!galleryViewModel.isUseCaseViewFolder())
            {
                // A picker outside a folder offers only the two filters and screen settings, and
                // every other item is hidden.
                SetStatusOfAllMenuOptions(true, true, false, R.id.action_timelineFavorites, R.id.action_timelineVideos, R.id.action_screen_settings);

                if (galleryViewModel.isUseCaseViewTimeline())
                    SetStatusOfAllMenuOptions(showMenuItemTimelineSearchPhotos(), false, false, R.id.action_timelineSearchPhotos);
            }
            else if (GetFolderMediaCount() == 0)
            {
                // is folder and no media items
                SetStatusOfAllMenuOptions(false, true, false, 0); // hide all
            }
            else
            {
                // is folder and has media items
                SetStatusOfAllMenuOptions(true, true, false, R.id.action_screen_settings);
            }
        }
        else
        {
            if (!galleryViewModel.isUseCaseViewFolder())
            {
                // In normal mode outside a folder, selection is also offered; search results push
                // the favourites toggle into the overflow menu.
                SetStatusOfAllMenuOptions(true, true, false, R.id.action_timelineFavorites, R.id.action_timelineVideos, R.id.action_select, R.id.action_screen_settings);

                if (galleryViewModel.isUseCaseViewTimeline())
                    SetStatusOfAllMenuOptions(showMenuItemTimelineSearchPhotos(), false, false, R.id.action_timelineSearchPhotos);
                else
                {
                    // Move favorites button into the overflow menu
                    optionsMenu.findItem(R.id.action_timelineFavorites).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
                }
            }
            else
            {
                // is folder
                SetStatusOfAllMenuOptions(false, true, true, R.id.action_timelineFavorites, R.id.action_timelineVideos, R.id.action_searchRecognizeText, R.id.action_timelineSearchPhotos);

                if (GetFolderMediaCount() == 0)
                {
                    // folder has no media items
                    DisableVisibleMenuOptions(R.id.action_select, R.id.action_sort_media_items);
                }
            }
        }

        setStatusOfMenuItemSearchRecognizeText();

        setStatusOfMenuItemSearchPlaces();

        // The map item follows the ShowOnMap feature in every use case.
        SetStatusOfAllMenuOptions(AppConfig.isEnabled(AppFeature.ShowOnMap), false, false, R.id.action_show_gallery_on_map);

        MenuItem actionCancel = optionsMenu.findItem(R.id.cancel);
        if (actionCancel != null)
        {
            // Cancel appears only in rearrange mode, where onPrepareOptionsMenu shows it again
            // after this call.
            actionCancel.setVisible(false);
        }
    }

    // Listed items get val; if sembling is set, all other items get val2
    private void SetStatusOfAllMenuOptions(boolean val, boolean sembling, boolean val2, int... MenuIDs)
    {
        // Example: (true, true, false, favourites, videos, screen settings) shows and enables
        // those three items and hides every other item; with sembling false only the listed ids
        // change. A list of just 0 marks nothing as listed, so with sembling set every item gets
        // val2.
        if (optionsMenu == null) return;

        if (actionMode != null) return;

        for (int i = 0; i < optionsMenu.size(); i++)
        {
            MenuItem item = optionsMenu.getItem(i);

            boolean listed = false;
            for (int id : MenuIDs)
            {
                if (item.getItemId() == id)
                {
                    item.setVisible(val).setEnabled(val);
                    listed = true;

                    break;
                }
            }
            if (!listed && sembling)
                item.setVisible(val2).setEnabled(val2);
        }
    }

    /**
     * Disables the listed items only where they are visible, so an item already hidden elsewhere
     * stays as it was.
     */
    private void DisableVisibleMenuOptions(int... MenuIDs)
    {
        if (optionsMenu == null) return;

        if (actionMode != null) return;

        for (int i = 0; i < optionsMenu.size(); i++)
        {
            MenuItem item = optionsMenu.getItem(i);

            for (int id : MenuIDs)
            {
                if (item.getItemId() == id)
                {
                    if (item.isVisible())
                        item.setEnabled(false);

                    break;
                }
            }
        }
    }

    /**
     * Dispatches menu selections; every branch that does not return early still falls through to
     * the superclass call at the end.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            case R.id.cancel:
                // Cancel in rearrange mode closes the activity with RESULT_CANCELED and saves no
                // order.
                if (IsInMediaItemRearrangeMode())
                {
                    if (getActivity() != null)
                    {
                        getActivity().setResult(Activity.RESULT_CANCELED);
                        getActivity().finish();
                    }
                    break;
                }
                break;

            case R.id.menuGallery_actionImportMedia:
                PrepareForImportRequest();
                break;

            case R.id.action_show_gallery_on_map:
                if (galleryActivity != null)
                {
                    Intent intent = new Intent(galleryActivity, MapActivity.class);
                    // The map screen receives the same use case, filters and ids as this gallery,
                    // plus a title for folders and search results.
                    galleryViewModel.putToIntent(intent);

                    if (galleryViewModel.isUseCaseViewFolder())
                    {
                        MediaFolder mediaFolder = galleryViewModel.getMediaFolder();
                        if (mediaFolder != null)
                        {
                            GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_MapOptionShowOnMap);

                            intent.putExtra("MAP_VIEW_TITLE", mediaFolder.getDisplayName());
                        }
                        else
                        {
                            GAT.SendExceptionEvent(new Exception("Detected null result from galleryViewModel.getMediaFolder()"));
                        }
                    }
                    else if (galleryViewModel.isUseCaseViewTimeline())
                    {
                        GAT.sendEvent(GAT.CAT_Timeline, GAT.ACT_MapOptionShowOnMap);
                    }
                    else if (galleryViewModel.isUseCaseViewSearchResults())
                    {
                        GAT.sendEvent(GAT.CAT_Search, GAT.ACT_MapOptionShowOnMap);

                        intent.putExtra("MAP_VIEW_TITLE", galleryActivity.getString(R.string.search_results_title));
                    }

                    galleryActivity.startActivity(intent);
                }
                break;

            case R.id.action_searchPlaces:
                // Inverting the place matching changes which items match the search, so the list
                // is reloaded and the check mark updated from the new value.
                galleryViewModel.invertMatchPlaces();

                GAT.sendEvent(GAT.CAT_Search, galleryViewModel.matchReverseGeocodedAddress() ? GAT.ACT_SearchPlacesOn : GAT.ACT_SearchPlacesOff);

                galleryViewModel.refreshMediaItemList(getContext());
                refreshAdapterMediaItemList();

                optionsMenu.findItem(R.id.action_searchPlaces).setChecked(galleryViewModel.matchReverseGeocodedAddress());
                break;

            case R.id.action_searchRecognizeText:
                galleryViewModel.invertMatchRecognizedText();

                GAT.sendEvent(GAT.CAT_Search, galleryViewModel.matchRecognizedText() ? GAT.ACT_RecognizeTextOn : GAT.ACT_RecognizeTextOff);

                galleryViewModel.refreshMediaItemList(getContext());
                refreshAdapterMediaItemList();

                optionsMenu.findItem(R.id.action_searchRecognizeText).setChecked(galleryViewModel.matchRecognizedText());
                break;

            case R.id.action_sort_media_items:
                // The sort dialog receives this fragment so it can call back into it.
                GallerySortDialog dialog = new GallerySortDialog(this);
                dialog.ShowActionDialog();
                break;

            case R.id.action_timelineSearchPhotos:
                Intent intent = new Intent(galleryActivity, SearchActivity.class);
                // In picker mode, the search screen is told it is a picker; when this activity was
                // opened to set the wallpaper, that action and request code 36 are used instead of
                // 17.
                SearchViewModel.putUseCaseToIntent(intent, 103);

                int requestCode = 17;

                if (galleryViewModel.isMediaItemPicker())
                {
                    intent.putExtra("isMediaItemPicker", true);

                    String action = galleryActivity.getIntent().getAction();
                    if (Intent.ACTION_SET_WALLPAPER.equals(action))
                    {
                        intent.setAction(action);

                        requestCode = 36;
                    }
                }

                startActivityForResult(intent, requestCode);
                break;

            case R.id.action_screen_settings:

                GalleryScreenSettingsDialog galleryScreenSettingsDialog = new GalleryScreenSettingsDialog(getContext());

                // Everything the dialog shows is saved when its button is pressed, and the grid is
                // then rebuilt with the new span.
                galleryScreenSettingsDialog.attachButtonCallback(getActivity(), (dialog1, which) ->
                {

                    SeekBar seekBarPortrait = (SeekBar) dialog1.findViewById(R.id.seekBar_AdjustGridSpanCountPortrait);
                    SeekBar seekBarLandscape = (SeekBar) dialog1.findViewById(R.id.seekBar_AdjustGridSpanCountLandscape);

                    CheckBox checkBoxShowDateTaken = (CheckBox) dialog1.findViewById(R.id.checkBox_showDateTaken);
                    CheckBox checkBoxShowFilename = (CheckBox) dialog1.findViewById(R.id.checkBox_showFilename);
                    CheckBox checkBoxCaptionShowCentered = (CheckBox) dialog1.findViewById(R.id.checkBox_captionShowCentered);
                    CheckBox checkBoxCaptionTwoLines = (CheckBox) dialog1.findViewById(R.id.checkBox_captionTwoLines);
                    CheckBox checkBoxCaptionLargeFont = (CheckBox) dialog1.findViewById(R.id.checkBox_captionLargeFont);

                    // Fallback colours used when no activity is attached.
                    int defaultColor = 0xFFFFFF, fakedWhite = 0xF5F5F5;

                    if (getActivity() != null)
                    {
                        defaultColor = ContextCompat.getColor(getActivity(), R.color.pure_white);
                        fakedWhite = ContextCompat.getColor(getActivity(), R.color.color_picker_faked_white);
                    }

                    int captionFontColor = defaultColor;

                    RadioGroup captionColor = (RadioGroup) dialog1.findViewById(R.id.radioGroup_captionColor);
                    // The caption colour is the tint of the checked radio button; with several
                    // checked the last one wins, and with none the default colour stays.
                    for (int j = 0; j < captionColor.getChildCount(); j++)
                    {
                        RadioButton btn = (RadioButton) captionColor.getChildAt(j);
                        if (btn.isChecked())
                            captionFontColor = btn.getButtonTintList().getDefaultColor();
                    }

                    // if user selected faked white, then use real white as caption font color
                    if (captionFontColor == fakedWhite)
                    {
                        if (getActivity() != null)
                            captionFontColor = ContextCompat.getColor(getActivity(), R.color.pure_white);
                        else
                            captionFontColor = 0xFFFFFF;
                    }

                    SwitchMaterial longTapOptimizationSwitch = (SwitchMaterial) dialog1.findViewById(R.id.switch_long_tap_to_select);

                    // Seek bars are zero-based, so progress 0 stores a span of 1 column and
                    // progress 3 stores 4.
                    AppConfig.setInt(UserPreference.GalleryGridSpanInPortraitMode, seekBarPortrait.getProgress() + 1);
                    AppConfig.setInt(UserPreference.GalleryGridSpanInLandscapeMode, seekBarLandscape.getProgress() + 1);

                    AppConfig.set(UserPreference.ShowDateTakenOnThumbnailsInGallery, checkBoxShowDateTaken.isChecked());
                    AppConfig.set(UserPreference.ShowFilenameOnThumbnailsInGallery, checkBoxShowFilename.isChecked());
                    AppConfig.set(UserPreference.ShowCaptionHorizontallyCentered, checkBoxCaptionShowCentered.isChecked());
                    AppConfig.set(UserPreference.ShowCaptionOnTwoLines, checkBoxCaptionTwoLines.isChecked());
                    AppConfig.set(UserPreference.ShowCaptionWithLargeFont, checkBoxCaptionLargeFont.isChecked());
                    AppConfig.setInt(UserPreference.CaptionFontColor, captionFontColor);

                    AppConfig.set(UserPreference.LongTapToSelectInGallery, longTapOptimizationSwitch.isChecked());

                    // Rebuilding the layout manager and reattaching the adapter applies the new
                    // span and caption settings immediately.
                    SetGridSize();

                });

                galleryScreenSettingsDialog.SetRootView(galleryActivity.findViewById(android.R.id.content));
                // The dialog opens with the current orientation and the spans currently stored for
                // portrait and landscape.
                galleryScreenSettingsDialog.build(galleryActivity.getResources().getConfiguration().orientation, Utils.GalleryGridSpanCount(getContext(), Configuration.ORIENTATION_PORTRAIT), Utils.GalleryGridSpanCount(getContext(), Configuration.ORIENTATION_LANDSCAPE));

                try
                {
                    galleryScreenSettingsDialog.show();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }

                break;

            case R.id.action_selectAll:
                fabCaptureMedia.setVisibility(View.INVISIBLE);

                // An empty list never starts action mode; returning true marks the item handled.
                if (galleryViewModel.getMediaItemList().size() == 0)
                    return true;

                recyclerView.startActionMode(this);

                // Selects every item right after action mode starts, so the action bar opens with
                // all items counted.
                galleryMultiSelection.SelectAllForced();
                break;

            case R.id.action_select:
                fabCaptureMedia.setVisibility(View.INVISIBLE);

                if (galleryViewModel.getMediaItemList().size() == 0)
                    return true;

                recyclerView.startActionMode(this);

                // Plain "select" opens action mode with nothing selected yet and hides the actions
                // that need a selection until something is picked.
                galleryMultiSelection.HideToolbarActionsWhenNothingSelected(true);

                galleryMultiSelection.UpdateActionCount();

                // Orientation stays locked during selection and is unlocked in
                // onDestroyActionMode.
                galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                break;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sorts the folder's items by the stored order and reverse flag on a worker thread and saves
     * the order; then, on the main thread, it refreshes the grid, hides the spinner and reports
     * the order in a snackbar.
     */
    public void SortMediaItemsInFolderPersistently()
    {
        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(galleryActivity, 250);

        spinnerProgressTracker.onProcessStarted();

        Utils.runAsync(() ->
        {
            try
            {
                // A missing preference falls back to ByDateTaken, and the final true persists the
                // sorted order.
                galleryViewModel.SortMediaItems(galleryActivity, ItemsSortingOrder.valueOf(AppConfig.getString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByDateTaken.name())), AppConfig.isEnabled(UserPreference.SortMediaItemsInReverseOrder), true);

                galleryActivity.runOnUiThread(() ->
                {
                    refreshAdapterMediaItemList();
                    spinnerProgressTracker.onProcessFinished();
                    ShowSortedSnackbar();
                });
            }
            catch (Exception e)
            {
                // On failure the spinner is still hidden on the main thread and the error is
                // reported.
                galleryActivity.runOnUiThread(spinnerProgressTracker::onProcessFinished);
                GAT.SendExceptionEvent(e);
            }
        });
    }

    void ShowSortedSnackbar()
    {
        ItemsSortingOrder sortingOrder = ItemsSortingOrder.valueOf(AppConfig.getString(UserPreference.SortingOrderOfMediaItems, ItemsSortingOrder.ByDateTaken.name()));
        // Orders without a case below, such as date added, keep this default message.
        int messageResId = R.string.snackbar_re_sorted_by_date_added_to_folder;
        switch (sortingOrder)
        {
            case ByFileName:
                messageResId = R.string.snackbar_re_sorted_by_name;
                break;
            case ByCaption:
                messageResId = R.string.snackbar_re_sorted_by_caption;
                break;
            case ByDateTaken:
                messageResId = R.string.snackbar_re_sorted_by_date_taken;
                break;
            case byLastManualRearrangement:
                messageResId = R.string.snackbar_re_sorted_by_last_manual_rearrangement;
                break;
        }
        showResponsiveSnackbarWithButton(recyclerView, galleryActivity.getString(messageResId));
    }

    /**
     * Rebuilds the layout manager for the current span and reattaches both adapter and manager to
     * the existing RecyclerView.
     */
    public void SetGridSize()
    {
        CreateGalleryAdapter();
        recyclerView.setAdapter(galleryAdapter);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    public void showResponsiveSnackbarWithButton(View view, String showMessage)
    {
        Snackbar snackbar = Snackbar.make(view, showMessage, Snackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        // Any touch on the snackbar dismisses it at once; returning false leaves the touch for the
        // rest of the view.
        snackbarView.setOnTouchListener((v, event) ->
        {
            snackbar.dismiss();
            return false;
        });

        try
        {
            snackbar.show();
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    public int GetFolderMediaCount()
    {
        // Asks the storage layer on each call, so every menu pass does a fresh count.
        return UFS.currentLocation().apiGetCountOfMediaItemsInFolder(galleryActivity, galleryViewModel.getMediaFolderId());
    }

    /**
     * Refreshes the folder header (icon or emoji, frame and fill colours, title and click
     * handlers), rebinds the adapter and updates the menu. It returns true both after success and
     * when the view, view model or folder is not ready yet, and false only after an error, having
     * already finished the activity.
     */
    public boolean UpdateFolderInfo()
    {
        // Check if folderView is loaded, otherwise abort
        if (galleryFragmentView == null) return true;
        // Missing pieces count as success so callers go on; onCreate hits this on every first
        // creation because the view does not exist yet.
        if (galleryViewModel == null) return true;
        if (galleryViewModel.getMediaFolder() == null) return true;

        try
        {
            String emoji = galleryViewModel.getMediaFolder().getEmoji();
            String frameColor = galleryViewModel.getMediaFolder().getFrameColor();
            String fillColor = galleryViewModel.getMediaFolder().getFillColor();

            // Start from the emoji view in black; UpdateEmojiCase then shows the plain folder icon
            // instead when the emoji is empty.
            folderView.setVisibility(View.GONE);
            folderViewEmoji.setVisibility(View.VISIBLE);

            folderViewEmoji.setTextColor(Color.BLACK);

            folderViewEmoji.setText(emoji);
            folderViewEmoji.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

            UpdateEmojiCase(emoji);

            // The folder icon is tinted with the black background colour, or white in dark mode,
            // and a frame colour below overrides this tint.
            folderView.setColorFilter(ContextCompat.getColor(galleryActivity, R.color.black_background), PorterDuff.Mode.SRC_ATOP);

            // if dark mode enabled set folder icon color and emoji text color to white
            if (Utils.isDarkModeEnabled(getActivity()))
            {
                folderView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                folderViewEmoji.setTextColor(Color.WHITE);
            }

            // Set on onClickListener
            folderView.setOnClickListener(onFolderClickListener);
            // Title, emoji and icon all open the icon editor, except in picker mode where
            // onFolderClickListener returns first.
            folderViewEmoji.setOnClickListener(onFolderClickListener);
            folderViewTitle.setOnClickListener(onFolderClickListener);

            // Try to set displayName
            try
            {
                // A failure reading the display name is reported but leaves the rest of the header
                // in place.
                final String displayName = galleryViewModel.getMediaFolder().getDisplayName();
                folderViewTitle.setText(displayName);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            // Emoji editing logic
            if (emoji != null && !Utils.nullOrEmpty(frameColor))
            {
                // With a frame colour, the folder icon and emoji are shown together: the icon
                // tinted with the frame colour and the emoji shrunk to 18 dip and pushed down to
                // sit inside it.
                folderView.setVisibility(View.VISIBLE);

                folderView.setColorFilter(Utils.HexToColor(frameColor));
                folderViewEmoji.setVisibility(View.VISIBLE);

                folderViewEmoji.setText(emoji);

                // Setting text size to 18 dip
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                // SetPadding
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }

            // A fill colour tints the backdrop image and applies the same emoji size and padding;
            // without one the backdrop is hidden but keeps its space.
            if (!Utils.nullOrEmpty(fillColor))
            {
                folderView.setVisibility(View.VISIBLE);
                folderFill.setVisibility(View.VISIBLE);

                folderFill.setColorFilter(Utils.HexToColor(fillColor));

                // Setting text size to 18 dip
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                // SetPadding
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }
            else
            {
                folderFill.setVisibility(View.INVISIBLE);
            }

            // update recycler view
            recyclerView.setAdapter(galleryAdapter);
            // Setting the adapter again and invalidating redraws the grid below the updated
            // header.
            RefreshSwapAdapter();

            UpdateOptionsMenu();
        }
        catch (Exception e)
        {
            // Any exception is taken to mean the folder no longer exists, so the activity closes
            // when it can.
            if (galleryActivity != null)
            {
                // in case folder doesnt exist anymore, close activity
                GAT.SendExceptionEvent(e);
                galleryActivity.finish();
            }
            else
                GAT.SendExceptionEvent(e);

            return false;
        }

        return true;
    }

    public void RefreshSwapAdapter()
    {
        recyclerView.invalidate();
    }

    /**
     * Opens the tapped item in the media viewer, or in picker mode returns it as a share intent.
     * In selection mode the tap toggles selection through the long-tap path instead.
     */
    void OnGalleryItemClick(View view)
    {
        if (galleryViewModel == null || galleryViewModel.getMediaItemList() == null)
            return;

        if (isInSelectionMode)
        {
            // A tap during selection goes through the long-tap path, which is allowed whenever
            // selection mode is on.
            OnGalleryItemLongClick(view);
            return;
        }

        MediaItem mediaItem = (MediaItem) view.getTag(R.id.mediaAdapter_mediaItem);
        // The index in the view model list becomes the viewer's starting index; -1 means the item
        // is not in the list.
        final int pos = galleryViewModel.getMediaItemList().indexOf(mediaItem);

        if (galleryViewModel.isUseCaseViewFolder())
        {
            // In a normal folder, a tap that finds no item is taken as a tap on the add tip and
            // starts the import flow.
            if (!galleryViewModel.isMediaItemPicker())
            {
                // If clicked mediaItem is null, prepare for import request assuming that user clicked to the NewTip.
                if (mediaItem == null || pos == -1)
                {
                    GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_Tap1NewTip);
                    GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_AddFromMain);
                    PrepareForImportRequest();
                    return;
                }
            }
        }
        else
        {
            // Outside folders, a tap that finds no item does nothing.
            if (mediaItem == null || pos == -1)
            {
                return;
            }
        }

        if (!galleryViewModel.isMediaItemPicker())
        {
            Intent intent = new Intent(galleryActivity, MediaActivity.class);
            galleryViewModel.putToIntent(intent);

            intent.putExtra("mediaViewInitialItemIndex", pos);
            startActivity(intent);
        }
        else
        {
            SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(galleryActivity, 250);

            spinnerProgressTracker.onProcessStarted();

            // The share intent is built on a worker thread with a spinner shown; FinishAndReturn
            // then sets the result and closes the picker.
            Utils.runAsync(() ->
            {
                Intent shareIntent = Exporter.getShareIntentForSingleMediaItem(galleryActivity, mediaItem);

                spinnerProgressTracker.onProcessFinished();
                FinishAndReturn(shareIntent);
            });
        }
    }

    /**
     * Starts or extends drag selection at the pressed item when selection mode is on or long-tap
     * selection is enabled. It opens action mode if needed, adjusts the toolbar for picker or
     * non-folder use, and closes action mode again if nothing ends up selected.
     */
    boolean OnGalleryItemLongClick(View view)
    {
        // Elegantly disabling long tap when not allowed
        if (isInSelectionMode || AppConfig.isEnabled(UserPreference.LongTapToSelectInGallery))
        {
            // An empty grid never enters selection.
            if (galleryAdapter.IsEmpty()) return false;

            fabCaptureMedia.setVisibility(View.INVISIBLE);

            // Uses the adapter position stored in the view's tag, which is the index drag
            // selection works with.
            final int viewPosition = (int) view.getTag(R.id.mediaAdapter_viewPosition);

            dragSelectTouchListener.startDragSelection(viewPosition);

            galleryAdapter.notifyItemChanged(viewPosition);

            // Action mode is started only once; later taps just extend the selection.
            if (!isInSelectionMode)
            {
                recyclerView.startActionMode(this);
            }

            galleryMultiSelection.UpdateActionCount();

            if (!galleryViewModel.isMediaItemPicker())
                galleryMultiSelection.HideToolbarActionsWhenNothingSelected(false);
            else
                galleryMultiSelection.HideToolbarActionsWhenIsActivityPicker(true);

            if (!galleryViewModel.isUseCaseViewFolder())
                galleryMultiSelection.HideToolbarActionsWhenIsNotInFolderMode();

            // Lock orientation during selection
            galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            // Finish action mode when nothing is selected
            if (galleryAdapter.getSelectionSize() == 0)
                DestroyActionMode();

            // Returning true consumes the long press; false below leaves it to the default
            // handling.
            return true;
        }

        return false;
    }

    /**
     * Finds the item in the view model's list with the same id, marks it as a motion photo (type
     * 3), and tells the adapter so the thumbnail can change; nothing happens if no item matches.
     */
    public void mediaItemIdentifiedAsMotionPhoto(final MediaItem mediaItemWithCorrectType)
    {
        MediaItem correspondingMediaItem = null;
        if (galleryViewModel != null)
        {
            for (MediaItem mediaItem : galleryViewModel.getMediaItemList())
            {
                if (mediaItem.getId() == mediaItemWithCorrectType.getId())
                {
                    correspondingMediaItem = mediaItem;
                    break;
                }
            }
        }

        if (correspondingMediaItem != null)
        {
            correspondingMediaItem.setMediaType(3); // motion photo

            if (galleryAdapter != null)
            {
                galleryAdapter.mediaItemIdentifiedAsMotionPhoto(mediaItemWithCorrectType.getId());
            }
        }
    }

    /**
     * Launches Camera2Activity when the fast camera and feature are on. Otherwise it checks camera
     * permission (requesting it and deferring the launch), then entitlement and the free trial,
     * before handing off to StartCameraRequest.
     */
    void PrepareForCameraRequest(int mediaType)
    {
        if (AppConfig.isEnabled(AppFeature.UseCamera2Intent) && useFastCamera)
        {
            Intent intent = new Intent(galleryActivity, Camera2Activity.class);

            intent.putExtra("mediaType", mediaType);
            GalleryViewModel.putFolderIdToIntent(intent, galleryViewModel.getMediaFolderId());

            // The shortcut flag is forwarded so the camera screen knows it was auto-started; its
            // result returns with code 50.
            if (shortcutWorkflowInProgress)
            {
                intent.putExtra("shortcutWorkflowInProgress", true);
            }

            startActivityForResult(intent, 50);

            return;
        }

        // The permission result is cached in a static flag, so the check runs only until it first
        // succeeds.
        if (!GalleryActivity.CameraUsagePermitted)
        {
            GalleryActivity.CameraUsagePermitted = ApiShared.CheckIfAllPermissionsAreGranted(galleryActivity, GalleryActivity.CameraRuntimePermissions);
        }

        if (!GalleryActivity.CameraUsagePermitted)
        {
            // No camera permission, request permission
            ApiShared.RequestNotYetGrantedPermissions(galleryActivity, GalleryActivity.CameraRuntimePermissions);

            // After permissions are requested, the activity runs this stored callback, which goes
            // straight to StartCameraRequest with the same media type.
            GalleryActivity.CameraUpdateCallback = () -> StartCameraRequest(mediaType);
            return;
        }

        boolean userHasPurchasedProVersionOrIsSubscriber = false;
        try
        {
            userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(galleryActivity);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        if (userHasPurchasedProVersionOrIsSubscriber)
        {
            StartCameraRequest(mediaType);
            return;
        }

        // Non-entitled users with an expired trial see the paywall with the orientation locked
        // instead of the camera.
        if (IAP.isCameraFreeTrialExpired(galleryActivity))
        {
            galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            return;
        }

        GAT.sendEvent(GAT.CAT_CameraOS, GAT.ACT_StartCameraRequest);

        StartCameraRequest(mediaType);
    }

    /**
     * Launches the camera. Camera2Activity is started without a result. Otherwise a temporary file
     * is created in the internal pictures directory, its provider URI recorded as the pending
     * capture, and the system image or video capture intent started for result code 12.
     */
    void StartCameraRequest(int mediaType)
    {
        if (AppConfig.isEnabled(AppFeature.UseCamera2Intent) && useFastCamera)
        {
            Intent intent = new Intent(galleryActivity, Camera2Activity.class);

            intent.putExtra("mediaType", mediaType);
            GalleryViewModel.putFolderIdToIntent(intent, galleryViewModel.getMediaFolderId());

            startActivity(intent);
            return;
        }

        // The type is recorded before launching so saveMediaFromOSCamera imports the capture with
        // the type actually requested.
        cameraLastRequestMediaType = mediaType;

        try
        {
            File photoFile = Utils.createTempMediaFileInDir(mediaType, appInternalPicturesDirTemp);
            cameraLastRequestUri = FileProviderManager.GetProviderUri(galleryActivity, photoFile.getAbsolutePath());

            // Video media types open the video capture action, all other types the image capture
            // action.
            String intentActionOfCameraAppToLaunch = MediaType.isVideo(mediaType) ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE;

            Intent intentCaptureMediaFile = new Intent(intentActionOfCameraAppToLaunch);
            intentCaptureMediaFile.putExtra(MediaStore.EXTRA_OUTPUT, cameraLastRequestUri);

            // The camera app needs read and write grants to write into the provider URI passed as
            // EXTRA_OUTPUT.
            int uriFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

            intentCaptureMediaFile.addFlags(uriFlags);

            try
            {
                // Tells the host that an external activity is about to start.
                galleryActivity.WillStartNonHandledActivity();

                // Launch the camera App to capture an image
                SetPendingCameraRequest(cameraLastRequestUri); // must be called before startActivityForResult()

                startActivityForResult(intentCaptureMediaFile, 12);
            }
            catch (ActivityNotFoundException e)
            {
                // With no camera app installed, the pending request is cleared and an explanatory
                // dialog is shown instead.
                ClearPendingCameraRequest();
                Utils.ShowInfoMaterialDialog(galleryActivity, galleryActivity.getString(R.string.camera_error_title), galleryActivity.getString(R.string.camera_error_text));
            }
            catch (Exception e)
            {
                ClearPendingCameraRequest();
                GAT.SendExceptionEvent(e);
            }
        }
        catch (Exception e)
        {
            // Failure to create the temporary file or its provider URI also clears any pending
            // request.
            ClearPendingCameraRequest();
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Starts importing into the folder, first showing at most one one-time hint dialog whose
     * dismissal then opens the picker. It also flags the import in preferences and locks the
     * orientation.
     */
    void PrepareForImportRequest()
    {
        Activity activity = getActivity();

        if (activity != null)
        {
            AppPreferences prefs = AppPreferences.getInstance(activity);
            // Records that an import is in progress; the flag is stored under the name
            // importWhenPasscodeLocked.
            prefs.putBool("importWhenPasscodeLocked", true);
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            boolean showDialog = true;

            String tracker = null;

            FunctionalityHint functionalityHint = null;

            MaterialDialog.Builder builder = null;

            int nrOfInitiatedImports = AppConfig.getInt(AppCounter.NrOfInitiatedImports);

            // Hints are checked in order: multi-select (after the first import), rearrange (from 5
            // initiated imports) and sharing (from 10), each shown only once. For example, with 7
            // initiated imports and the multi-select hint already seen, the rearrange hint
            // appears.
            boolean needToShowHowToRearrangeMediaInFolderDialog = nrOfInitiatedImports >= 5 && !AppConfig.isShown(FunctionalityHint.HowToRearrangeMediaInFolder);

            boolean needToShowHowToImportBySharingToGarrovikDialog = nrOfInitiatedImports >= 10 && !AppConfig.isShown(FunctionalityHint.HowToImportBySharingToGarrovik);

            if (!AppConfig.isShown(FunctionalityHint.HowToImportMultipleImages) && AppConfig.isReached(BehaviourMilestone.FirstMediaImport))
            {
                builder = new MaterialDialog.Builder(activity);
                builder.title(R.string.dialog_move_multiple_hint_title)
                        .content(R.string.dialog_move_multiple_hint_message)
                        .positiveText(R.string.dialog_move_multiple_hint_positive)
                        .onPositive((dialog, which) -> GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_TipImportMultiTryIt))
                        .dismissListener(dialog -> StartImportRequest())
                        .build();

                functionalityHint = FunctionalityHint.HowToImportMultipleImages;
                tracker = "TipImportMulti";
            }
            else if (needToShowHowToRearrangeMediaInFolderDialog)
            {
                builder = new MaterialDialog.Builder(activity);
                builder.title(R.string.dialog_rearrange_hint_title)
                        .content(R.string.dialog_rearrange_hint_message)
                        .positiveText(R.string.dialog_rearrange_hint_positive)
                        .dismissListener(dialog -> StartImportRequest())
                        .build();
                functionalityHint = FunctionalityHint.HowToRearrangeMediaInFolder;
                tracker = "TipRearrange";
            }
            else if (needToShowHowToImportBySharingToGarrovikDialog)
            {
                builder = new MaterialDialog.Builder(activity);
                builder.title(R.string.dialog_sharing_hint_title)
                        .content(R.string.dialog_sharing_hint_message)
                        .positiveText(R.string.dialog_sharing_hint_positive)
                        .dismissListener(dialog -> StartImportRequest())
                        .build();
                functionalityHint = FunctionalityHint.HowToImportBySharingToGarrovik;
                tracker = "TipShare";
            }
            else
            {
                // With no hint due, the picker opens directly and no dialog is shown.
                StartImportRequest();
                showDialog = false;
            }

            if (showDialog)
            {
                MaterialDialog dialog = builder.build();

                try
                {
                    dialog.show();

                    // A hint is marked as shown and tracked only after show succeeds, so a failed
                    // show lets it appear next time.
                    AppConfig.setIsShown(functionalityHint);

                    GAT.sendEvent(GAT.CAT_Gallery, tracker);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
    }

    /**
     * Opens a chooser for picking several images or videos, using the picking action that matches
     * the SDK level, and sends the result with code 10 to the host activity.
     */
    void StartImportRequest()
    {
        String mimeTypeExtra = getString(R.string.app_import_mime_type_extra);
        String[] mimeTypes = {getString(R.string.app_import_mime_type_image), getString(R.string.app_import_mime_type_video)};

        Intent intent = new Intent();
        intent.setType(mimeTypeExtra);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            intent.setAction(FolderActivity.INTENT_ACTION_FOR_PICKING_MEDIA_FILES_ANDROID11PLUS);
        }
        else
        {
            intent.setAction(FolderActivity.INTENT_ACTION_FOR_PICKING_MEDIA_FILES_ANDROID10MINUS);
        }

        // read, write, persistable and prefix uri permission grants
        int uriFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;

        intent.addFlags(uriFlags);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Tells the host that an external activity is about to start.
        galleryActivity.WillStartNonHandledActivity();

        galleryActivity.startActivityForResult(Intent.createChooser(intent, getString(R.string.import_select_text_multiple)), 10);
    }

    /**
     * Imports the picked files into the folder; ClipData present means several items were chosen,
     * otherwise the single data URI is used, and an intent with neither is ignored.
     */
    void HandleMediaImport(Intent intent)
    {
        if (intent != null)
        {
            if (intent.getClipData() != null || intent.getData() != null)
            {
                setExecutorsForAddingMediaItems();

                Importer.HandleImport(getActivity(), getActivity(), intent, intent.getClipData() != null, Importer.CHANNEL_DIRECT_IMPORT, galleryViewModel.getMediaFolder(), execServicesForAddingMediaItems);
            }
        }
    }

    /**
     * Shows the emoji view when there is an emoji, otherwise the plain folder icon, so exactly one
     * of the two is visible after this call.
     */
    public void UpdateEmojiCase(String emoji)
    {
        // Elegantly determine when to display folder icon as fallback or emoji
        if (emoji == null || emoji.isEmpty())
        {
            folderView.setVisibility(View.VISIBLE);
            folderViewEmoji.setVisibility(View.GONE);
        }
        else
        {
            folderView.setVisibility(View.GONE);
            folderViewEmoji.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds the item to the view model list and asks the adapter to redraw its whole range.
     */
    public void NotifyNewMediaItem(MediaItem mediaItem)
    {
        // Add mediaItem to the view model's media item list
        galleryViewModel.addToMediaItemList(mediaItem);

        if (galleryAdapter != null)
        {
            galleryAdapter.NotifyEntireRangeChanged();
        }
    }

    public void RemoveMediaItem(MediaItem mediaItem)
    {
        if (mediaItem == null) return;

        RemoveMediaItem(mediaItem.getId());
    }

    /**
     * Removes every item with this id from the view model's list in place; the adapter is not
     * notified here.
     */
    public void RemoveMediaItem(long mediaItemId)
    {
        List<MediaItem> mediaItemList = galleryViewModel.getMediaItemList();

        if (mediaItemList == null) return;

        mediaItemList.removeIf(item -> item.getId() == mediaItemId);
    }

    /**
     * Posts the refresh to the RecyclerView's message queue, so it runs on the UI thread even when
     * called from a worker. Running animations are finished first so the full refresh does not
     * collide with them.
     */
    public void notifyGalleryAdapterDatasetChanged()
    {
        if (recyclerView != null)
        {
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            recyclerView.post(() ->
            {
                if (itemAnimator != null)
                {
                    itemAnimator.endAnimations();
                }

                if (galleryAdapter != null)
                {
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Ends the picker session and applies the picker's grant flags before setting RESULT_OK, even
     * when the intent is null.
     */
    public void FinishAndReturn(Intent intent)
    {
        PickerController.disablePickerSession();

        PickerController.addPickerGrantFlags(intent);

        if (galleryActivity != null)
        {
            galleryActivity.setResult(Activity.RESULT_OK, intent);
            galleryActivity.finish();
        }
    }

    /**
     * Copies the chosen items to shareable provider URIs on a worker thread with progress shown,
     * then returns them. A single item is sent as data with its type, several as ClipData with a
     * combined MIME type. With no items or no successful copies, a null intent is returned.
     */
    public void finishPicker(List<MediaItem> mediaItems)
    {
        if (galleryActivity == null || mediaItems == null || mediaItems.isEmpty())
        {
            FinishAndReturn(null);
            return;
        }

        // Progress counts one unit per item only for several items; a single item shows an
        // indeterminate spinner (0 units). For example, 5 items give 5 units, 1 item gives 0.
        int progressUnits = mediaItems.size() > 1 ? mediaItems.size() : 0;

        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(galleryActivity, 250, 0, progressUnits);
        spinnerProgressTracker.onProcessStarted();

        Utils.runAsync(() ->
        {
            ArrayList<UFS.FileCopyResult> filesCopyResult = Exporter.getShareableFileProviderUris(galleryActivity, mediaItems, spinnerProgressTracker);

            ArrayList<Uri> mediaItemsUris = new ArrayList<>();

            for (UFS.FileCopyResult fileCopyResult : filesCopyResult)
            {
                // Only successful copies with a destination URI are returned, so a partial failure
                // still returns the rest.
                if (fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) mediaItemsUris.add(fileCopyResult.destinationUri);
            }


            spinnerProgressTracker.onProcessFinished();

            if (mediaItemsUris.isEmpty())
            {
                FinishAndReturn(null);
                return;
            }

            int mediaItemsCount = mediaItemsUris.size();
            Uri firstItemUri = mediaItemsUris.get(0);

            String requestPackageName = galleryActivity.getApplicationContext().getPackageName();
            // The intent's action is this app's package name, and it grants read access to the
            // returned URIs.
            Intent intent = new Intent(requestPackageName);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Handle only one item by referencing directly to it.
            if (mediaItemsCount == 1)
            {
                MediaItem mediaItem = mediaItems.get(0);
                // A single returned URI is typed from the first chosen item's media type.
                intent.setDataAndType(firstItemUri, Exporter.mediaTypeToMimeWildcard(mediaItem.getMediaType()));
            }
            // If multiple items requested, add ClipItems.
            else
            {
                // Set mimeType with wildcard.
                intent.setType(Exporter.getExportMimeType(mediaItems));

                // The first URI starts the ClipData and the remaining ones are appended in order.
                ClipData.Item clipItem = new ClipData.Item(firstItemUri);
                ClipData dataClip = new ClipData("Item data", Const.DefaultMimeTypes, clipItem);
                for (int i = 1; i < mediaItemsCount; i++)
                {
                    dataClip.addItem(new ClipData.Item(mediaItemsUris.get(i)));
                }

                intent.setClipData(dataClip);
            }

            // Finish activity.
            FinishAndReturn(intent);
        });
    }

    /**
     * The fast camera always captures type 1, while the precision camera keeps the last chosen
     * type.
     */
    public void StartCamera()
    {
        if (useFastCamera) lastCameraMediaType = 1;
        PrepareForCameraRequest(lastCameraMediaType);
    }

    public void StartFastCamera()
    {
        useFastCamera = true;
        StartCamera();
    }

    /**
     * Launches the system camera and then decides on a toast: entitled users outside an
     * auto-started precision shortcut see a title toast, while inside that shortcut they see which
     * folder captures go to.
     */
    public void StartPrecisionCamera()
    {

        useFastCamera = false;
        StartCamera();

        // The toast needs the folder's display name, so it is skipped when any of these is
        // missing.
        if (galleryActivity == null || galleryViewModel == null || galleryViewModel.getMediaFolder() == null) return;

        boolean userHasPurchasedProVersionOrIsSubscriber = false;
        try
        {
            userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(galleryActivity);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        if (userHasPurchasedProVersionOrIsSubscriber || !IAP.isCameraFreeTrialExpired(galleryActivity))
        {
            if (!(shortcutWorkflowInProgress && autoStart == Const.AUTO_START_PRECISION_CAMERA))
            {
                Utils.ShowToastMessage(galleryActivity, R.string.dialog_precision_camera_title);

                return;
            }

            // Shows the message for 1250 instead of the default duration.
            int duration = 1250;
            Utils.ShowToastMessage(galleryActivity, getString(R.string.toast_precision_camera_in_folder, galleryViewModel.getMediaFolder().getDisplayName()), duration);
        }
    }

    /**
     * Accepts only image or video types; any other value keeps the previous type before launching.
     */
    public void StartPrecisionCamera(int mediaType)
    {
        if (MediaType.isImage(mediaType) || MediaType.isVideo(mediaType))
        {
            lastCameraMediaType = mediaType;
        }

        StartPrecisionCamera();
    }

    @OnLongClick(R.id.galleryFragment_fabCaptureMedia)
    void OnMediaManipulationLongClickListener(View view)
    {
        // A long press on the capture button opens the camera settings dialog instead of
        // capturing.
        CameraSettingsDialog cameraSettingsDialog = new CameraSettingsDialog(getContext());
        cameraSettingsDialog.ShowActionDialog();
    }

    @OnClick(R.id.galleryFragment_fabCaptureMedia)
    void OnMediaManipulationClickListener(View view)
    {
        // Chooses the precision camera when the user prefers it for this button, resetting its
        // type to 1; otherwise the fast camera starts.
        boolean startsPrecisionCamera = false;
        if (getContext() != null)
        {
            AppPreferences.getInstance(getContext());
            startsPrecisionCamera = AppConfig.isEnabled(UserPreference.CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera);
        }

        GAT.sendEvent(GAT.CAT_Gallery, GAT.ACT_AddFromCamera);

        if (startsPrecisionCamera)
        {
            lastCameraMediaType = 1;
            StartPrecisionCamera();
            return;
        }

        StartFastCamera();
    }

    /**
     * Picker screens ignore folder header taps, so the icon editor cannot be opened while picking.
     */
    View.OnClickListener onFolderClickListener = view ->
    {
        if (galleryViewModel.isMediaItemPicker()) return;

        OnFolderClickListener(view);
    };

    /**
     * Opens the icon editor for this folder with result code 33 sent to the host activity; taps
     * during selection are ignored.
     */
    void OnFolderClickListener(View view)
    {
        if (isInSelectionMode) return;

        Intent intent = new Intent(galleryActivity, EditIconActivity.class);
        intent.putExtra("editIconMediaFolderId", galleryViewModel.getMediaFolderId());

        galleryActivity.startActivityForResult(intent, 33);
    }

    /**
     * Re-reads the folder after an edit; if another folder id was chosen, the view model is
     * reinitialised from the intent and the list reloaded. The header is then redrawn, with
     * "#FFFFFF" frame or fill colours treated like no colour.
     */
    public void refreshAfterFolderEditAndRename(long selectedFolderId)
    {
        if (selectedFolderId != -1 && selectedFolderId != galleryViewModel.getMediaFolderId())
        {
            // Reread extras from intent
            galleryViewModel.initialize(galleryActivity, galleryActivity.getIntent());

            galleryViewModel.refreshMediaFolder(getContext());
            galleryViewModel.refreshMediaItemList(getContext());

            refreshAdapterMediaItemList();
        }
        else
        {
            galleryViewModel.refreshMediaFolder(getContext());
        }

        MediaFolder mediaFolder = galleryViewModel.getMediaFolder();

        if (mediaFolder != null)
        {
            String emoji = mediaFolder.getEmoji();
            String frameColor = mediaFolder.getFrameColor();
            String fillColor = mediaFolder.getFillColor();

            if (emoji != null && !emoji.isEmpty())
            {
                folderView.setVisibility(View.GONE);
                folderViewEmoji.setVisibility(View.VISIBLE);

                folderViewEmoji.setText(emoji);
            }
            else
            {
                folderView.setVisibility(View.VISIBLE);
                folderViewEmoji.setVisibility(View.GONE);
            }

            // A white or empty frame colour counts as no frame, which falls to the reset branch
            // below. For example, "#FFFFFF" hides the backdrop and restores the large emoji.
            if (emoji != null && frameColor != null && !frameColor.isEmpty() && !frameColor.equals("#FFFFFF"))
            {
                // Display folder when there is a color set
                folderView.setVisibility(View.VISIBLE);
                folderView.setColorFilter(Utils.HexToColor(frameColor));

                folderViewEmoji.setVisibility(View.VISIBLE);
                folderViewEmoji.setText(emoji);

                if (fillColor != null && !fillColor.isEmpty() && !fillColor.equals("#FFFFFF"))
                {

                    // Display backdrop fill image if not empty
                    folderFill.setVisibility(View.VISIBLE);
                    folderFill.setColorFilter(Utils.HexToColor(fillColor));

                }
                // Setting text size to 18 dip
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);

                // SetPadding
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }
            else
            {
                // Without a frame the backdrop is hidden and the emoji returns to 42 dip with no
                // padding, matching the plain emoji layout.
                folderFill.setVisibility(View.GONE);
                // Reset folder view
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 42);
                folderViewEmoji.setPadding(0, 0, 0, 0);
            }

            folderViewEmoji.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            folderViewTitle.setText(mediaFolder.getDisplayName());
            folderViewEmoji.setTextColor(Color.BLACK);
        }
    }

    /**
     * Marks selection mode, whitens the overflow button in light theme, stores the mode and
     * invalidates the options menu. That emptied menu pass is what hides the regular items while
     * the contextual bar shows.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu)
    {
        isInSelectionMode = true;

        if (galleryActivity != null && !Utils.isDarkModeEnabled(galleryActivity))
        {
            Utils.setOverflowButtonColor(galleryActivity, Color.WHITE);
        }

        this.actionMode = mode;

        requireActivity().invalidateOptionsMenu();

        return galleryMultiSelection.CreateActionMode(mode, menu);
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu)
    {
        return galleryMultiSelection.PrepareActionMode(mode);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item)
    {
        return galleryMultiSelection.ActionItemClick(mode, item);
    }

    /**
     * Undoes everything selection mode changed: shows the capture button again in folders,
     * restores the overflow colour, clears the flags, lets galleryMultiSelection tear down, resets
     * drag state, unlocks orientation and rebuilds the options menu.
     */
    public void onDestroyActionMode(ActionMode mode)
    {
        if (galleryViewModel.isUseCaseViewFolder())
        {
            fabCaptureMedia.setVisibility(View.VISIBLE);
        }

        if (galleryActivity != null && !Utils.isDarkModeEnabled(galleryActivity))
        {
            Utils.setOverflowButtonColor(galleryActivity, Color.GRAY);
        }

        isInSelectionMode = false;

        galleryMultiSelection.DestroyActionMode(mode);

        if (dragSelectTouchListener != null)
        {
            // Resetting the drag listener stops an interrupted drag from extending a later
            // selection.
            dragSelectTouchListener.reset(true);
        }

        // Unlock orientation of Android default degrees based on sensor (taking Garrovik app's settings into account)
        galleryActivity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(getContext()));

        // Cleared before invalidating so the following prepare pass builds the full menu again.
        actionMode = null;

        requireActivity().invalidateOptionsMenu();
    }

    public void DestroyActionMode()
    {
        onDestroyActionMode(actionMode);
    }

    /**
     * Stops both executors, then recovers a capture that was pending when the fragment was
     * destroyed before its result arrived. Entitled or in-trial users have it imported and the
     * media type stored; otherwise the paywall is shown.
     */
    public void onDestroy()
    {
        super.onDestroy();

        // With the retained instance this runs only on final destruction, after which neither
        // executor accepts work.
        shutdownExecutors();

        AppPreferences prefs = AppPreferences.getInstance(getContext());
        if (prefs.getBool("CAMERA_REQUEST", false))
        {
            // Recovery needs both the stored flag and the in-memory URI, and is skipped when the
            // user left through back navigation.
            if (cameraLastRequestUri != null && !backPressed)
            {
                // Request to camera app was started but finished without calling onActivityResult.

                boolean userHasPurchasedProVersionOrIsSubscriber = false;
                try
                {
                    userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(galleryActivity);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }

                if (userHasPurchasedProVersionOrIsSubscriber || !IAP.isCameraFreeTrialExpired(galleryActivity))
                {
                    saveMediaFromOSCamera("Garrovik OS Camera OnDestroy");

                    // Stores the last camera media type under PRECISION_CAMERA_CONF_CHANGE after
                    // the capture is imported.
                    prefs.putInt("PRECISION_CAMERA_CONF_CHANGE", lastCameraMediaType);
                    ClearPendingCameraRequest();

                    if (!userHasPurchasedProVersionOrIsSubscriber)
                    {
                        // Only non-entitled users use up a trial count.
                        IAP.decrementCameraFreeTrialCount(galleryActivity);
                    }
                }
                else
                {
                    ClearPendingCameraRequest();
                    galleryActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

                    ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
                }
            }
        }
    }

    /**
     * Creates the importer's four single-thread executors once and reuses them for every later
     * capture or import.
     */
    private void setExecutorsForAddingMediaItems()
    {
        if (execServicesForAddingMediaItems == null)
        {
            execServicesForAddingMediaItems = new Importer.ExecServicesForAddingMediaItems(
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor());
        }
    }

    private void shutdownExecutors()
    {
        execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails.shutdown();
        if (execServicesForAddingMediaItems != null) execServicesForAddingMediaItems.shutdown();
    }
}
