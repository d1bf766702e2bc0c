/*
 * Runs the search screen, where one query typed in the toolbar SearchView drives three result
 * lists at once: folders, photos and tags. Each query change goes into SearchViewModel. The
 * adapters run the query and report back through OnMediaItemsQueried and OnTagItemsQueried, which
 * show or hide the photo and tag sections. Clicks on results open folders, galleries or the media
 * viewer, start a copy/move or import into a folder, or hand a picked item back to the caller.
 * Child activity results are passed on through onActivityResult. Several mutable flags
 * (isFirstSearch, isTagSearch, stateOfQueryUpdatedFromTagSearch, querySubmittedFromTextChange) are
 * shared between the query listener and the adapter callbacks. All of them are read and written on
 * the UI thread.
 */
package com.garrovik.garrovik.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapters.SearchFoldersAdapter;
import com.garrovik.garrovik.adapters.SearchPhotosAdapter;
import com.garrovik.garrovik.adapters.SearchTagsAdapter;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.BehaviourMilestone;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.helper.Substring;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.CopyMoveDBItemsIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;
import com.garrovik.garrovik.viewmodels.SearchViewModel;
import com.garrovik.garrovik.viewmodels.TrackableMutableLiveData;
import com.garrovik.garrovik.views.GridLayoutManagerWithoutPredictiveItemAnimations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Acts as the listener for both folder and tag clicks and for the "items queried" callbacks of the
 * photo and tag adapters, so the adapters call back into this activity instead of owning any UI
 * state.
 */
public class SearchActivity extends HandledActivity implements
        SearchFoldersAdapter.FolderClickListener,
        SearchPhotosAdapter.OnItemsQueriedListener,
        SearchTagsAdapter.TagClickListener,
        SearchTagsAdapter.OnItemsQueriedListener {
    @BindView(R.id.activitySearch_ConstraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot;
    @BindView((R.id.toolbar_main))
    Toolbar toolbar;
    @BindView(R.id.activitySearch_folderRecycleViewMain)
    RecyclerView searchFoldersRecyclerView;
    @BindView(R.id.activitySearch_photosRecycleViewMain)
    RecyclerView searchPhotosRecyclerView;
    @BindView(R.id.activitySearch_tagsRecycleViewMain)
    RecyclerView searchTagsRecyclerView;
    @BindView(R.id.activitySearch_viewSeparator)
    View viewSeparator;
    @BindView(R.id.ll_photoResults)
    LinearLayout llPhotoResults;
    @BindView(R.id.ll_photoResultsStart)
    LinearLayout llPhotoResultsStart;
    @BindView(R.id.ll_photoResultsEnd)
    LinearLayout llPhotoResultsEnd;
    @BindView(R.id.iv_collapsePhotoResults)
    ImageView ivCollapsePhotoResults;
    @BindView(R.id.tv_photosCount)
    TextView tvPhotosCount;
    @BindView(R.id.tv_viewAll)
    TextView tvViewAll;
    @BindView(R.id.ll_searchPhotos)
    LinearLayout llSearchPhotos;
    @BindView(R.id.shimmerLayout)
    ShimmerFrameLayout shimmerLayout;

    /**
     * Each of these three adapters is created in onCreate only for the use cases and features that
     * need it and is otherwise left null. Every later access repeats the same condition before
     * touching it.
     */
    SearchFoldersAdapter searchFoldersAdapter;
    SearchPhotosAdapter searchPhotosAdapter;
    SearchTagsAdapter searchTagsAdapter;
    private SearchViewModel searchViewModel;

    /**
     * True when the photo result grid is expanded. The collapse toggle flips it, and
     * VisualisePhotos maps it to the grid's visibility.
     */
    private boolean photoSearchPreviewResults = true;

    /**
     * Uris of the items to transfer or import. onStart reads them from the "mediaItemIds" extra,
     * which may be absent. The import flow in onItemClickInSearchFoldersAdapter fills them from
     * the share extras when they are still null.
     */
    private ArrayList<Uri> mediaItemsIds;

    /**
     * Extras bundle of the launching intent, kept so the import flow can copy them into a fresh
     * Intent.
     */
    private Bundle shareModeIntent;
    /**
     * Created lazily by setExecutorsForAddingMediaItems on the first import into a simple folder,
     * then reused and shut down in onDestroy.
     */
    private Importer.ExecServicesForAddingMediaItems execServicesForAddingMediaItems = null;

    /**
     * While true, the first non-empty photo result in collapsible mode is shown with shimmer
     * placeholders and revealed after a delay. The collapse toggle, the delayed reveal and tag
     * results clear it.
     */
    private boolean isFirstSearch = true;

    private boolean isTagSearch = false;
    /**
     * Small state machine for query updates: 0 means typed by the user, 1 means set by a tag
     * click, 2 means the tag-set query has been dispatched. OnTagItemsQueried only treats a query
     * as a tag search in state 0.
     */
    private int stateOfQueryUpdatedFromTagSearch = 0;
    /**
     * Set by every text change and cleared after submit or after tag results arrive. It lets
     * onQueryTextSubmit tell a submit that follows a text change apart from a bare submit.
     */
    private boolean querySubmittedFromTextChange = false;

    /**
     * Pending delayed reveal of photo results. It is kept so that a newer callback can cancel it
     * before posting its own.
     */
    private Runnable debouncedPhotoVisualisation;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Three-thread pool handed to SearchPhotosAdapter for thumbnail work. It is owned by this
     * activity and shut down in onDestroy.
     */
    private final ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails =
            Executors.newFixedThreadPool(3);


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.shimmerLayout);

        // The layout must be inflated before ButterKnife.bind, because the bound fields are looked
        // up in it.
        setContentView(R.layout.activity_search);
        // ButterKnife initialization
        ButterKnife.bind(this);

        // Edge-to-edge handling only applies when the feature flag is on and the device runs API
        // 35 or later. Otherwise the window keeps fitting the system bars itself.
        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(this.getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    // Re-applied on every insets dispatch, so the root stays below the system bars
                    // after rotation or bar changes. The insets are returned unconsumed so
                    // children still receive them.
                    InsetsManager.setViewBelowSystemBars(SearchActivity.this, constraintLayoutRoot, insets);
                    return insets;
                }
            });
        }
        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(getWindow());
        }

        // Both photo views start hidden. They become visible only when PhotoSearch is enabled
        // below or when the first media results arrive.
        searchPhotosRecyclerView.setVisibility(View.GONE);
        llSearchPhotos.setVisibility(View.GONE);
        if (AppConfig.isEnabled(AppFeature.PhotoSearchCollapsable) == false) {
            ivCollapsePhotoResults.setVisibility(View.GONE);
        }

        // Set the toolbar as the activity's action bar (app bar).
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // An empty title leaves the toolbar space to the expanded SearchView.
            getSupportActionBar().setTitle("");
        }

        if(Utils.isDarkModeEnabled(this)) {
            viewSeparator.setBackgroundResource(R.drawable.separator_with_gradient_dark);
        }

        searchViewModel = new ViewModelProvider(this).get(SearchViewModel.class);
        // The ViewModel outlives configuration changes. Initializing it only once keeps the
        // current query and use case across rotation.
        if (searchViewModel.isNotInitialized()) {
            searchViewModel.initialize(this);
        }

        // Same view id as searchFoldersRecyclerView, so this is the folder list looked up again.
        RecyclerView folderRecyclerView = findViewById(R.id.activitySearch_folderRecycleViewMain);
        folderRecyclerView.setLayoutManager(new LinearLayoutManagerWithoutPredictiveItemAnimations(this));
        searchTagsRecyclerView.setLayoutManager(new LinearLayoutManagerWithoutPredictiveItemAnimations(this));

        // No folder adapter exists in the media-only use case. RefreshAdapters and the folder
        // click handler check the same condition before using it.
        if (searchViewModel.isUseCaseSearchMediaOnly() == false) {
            searchFoldersAdapter = new SearchFoldersAdapter(this);
            searchFoldersAdapter.setClickListener(this);
            folderRecyclerView.setAdapter(searchFoldersAdapter);
        }

        if (searchViewModel.isUseCaseSearchFoldersOnly() == false) {
            if (AppConfig.isEnabled(AppFeature.PhotoSearch)) {
                llSearchPhotos.setVisibility(View.VISIBLE);
                Point screenSize = Utils.getScreenSizeReal(getWindow());
                int orientation = getResources().getConfiguration().orientation;
                Point dimensions = Utils.GalleryGridOffsetDimenId(this, orientation);
                int spanCount = Utils.SearchPhotosGridSpanCount(this, orientation);
                // The grid offset comes from the dimension resource id in dimensions.x and is
                // applied only with more than one column. A single column gets 0.
                int photosGridOffset = spanCount > 1 ? (int) getResources().getDimensionPixelSize(dimensions.x) : 0;

                // The adapter is built once per activity instance. The setters below then point
                // its callbacks, orientation, offset and screen size at this activity.
                if (searchPhotosAdapter == null) {
                    searchPhotosAdapter = new SearchPhotosAdapter(
                            this,
                            orientation,
                            execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails
                    );
                }
                searchPhotosAdapter.SetActivity(this);
                searchPhotosAdapter.SetOnClickListener(this::OnGalleryItemClick);
                searchPhotosAdapter.SetOnLongClickListener(this::OnGalleryItemLongClick);
                searchPhotosAdapter.SetOrientation(orientation);
                searchPhotosAdapter.SetOffsetValue(photosGridOffset);
                searchPhotosAdapter.SetScreenSize(screenSize);
                searchPhotosAdapter.setOnItemsQueriedListener(this);
                searchPhotosRecyclerView.setAdapter(searchPhotosAdapter);
                searchPhotosRecyclerView.setLayoutManager(new GridLayoutManagerWithoutPredictiveItemAnimations(this, spanCount));
            }

            // With tag search enabled the photo section starts hidden. OnMediaItemsQueried makes
            // it visible again only while isTagSearch is false.
            if (AppConfig.isEnabled(AppFeature.TagSearch)) {
                searchPhotosRecyclerView.setVisibility(View.GONE);
                llSearchPhotos.setVisibility(View.GONE);
                searchTagsAdapter = new SearchTagsAdapter(this);
                searchTagsAdapter.setClickListener(this);
                searchTagsAdapter.setOnItemsQueriedListener(this);
                searchTagsRecyclerView.setAdapter(searchTagsAdapter);
            }
        }

        // Restores the saved expanded/collapsed choice. The arrow is drawn at 0 degrees when
        // expanded and 180 when collapsed, matching the toggle's animation below.
        if (AppConfig.isEnabled(AppFeature.PhotoSearchCollapsable) && AppConfig.isEnabled(AppFeature.PhotoSearchCollapsablePersistState)) {
            photoSearchPreviewResults = AppConfig.isEnabled(UserPreference.ShowUncollapsedMediaResultsPreviewInPhotoSearch);
            ivCollapsePhotoResults.setRotation(photoSearchPreviewResults ? (float) (0) : 180);
        }

        View.OnClickListener onClickExpand = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoSearchPreviewResults = photoSearchPreviewResults == false;
                // A manual toggle ends the first-search phase, so later result callbacks show the
                // count immediately instead of shimmering.
                isFirstSearch = false;

                if (AppConfig.isEnabled(AppFeature.PhotoSearchCollapsablePersistState)) {
                    AppConfig.set(UserPreference.ShowUncollapsedMediaResultsPreviewInPhotoSearch, photoSearchPreviewResults);
                }

                // The grid is made visible before the fade, so the fade-in can be seen. When
                // collapsing, the end listener hides it again once alpha reaches 0.
                searchPhotosRecyclerView.setVisibility(View.VISIBLE);

                searchPhotosRecyclerView.animate()
                        .translationY(0f)
                        .alpha(photoSearchPreviewResults ? 1f : 0f)
                        .setListener(photoSearchPreviewResults ? null : new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                searchPhotosRecyclerView.setVisibility(View.GONE);
                            }
                        });

                ivCollapsePhotoResults.animate()
                        .rotation(photoSearchPreviewResults == false ? 180 : 0)
                        .start();
            }
        };
        // The arrow, the count label and the start area of the header all share the same toggle.
        ivCollapsePhotoResults.setOnClickListener(onClickExpand);
        tvPhotosCount.setOnClickListener(onClickExpand);
        llPhotoResultsStart.setOnClickListener(onClickExpand);

        if (Utils.isDarkModeEnabled(this)) {
            llPhotoResults.setBackgroundColor(ContextCompat.getColor(this, R.color.dark_grey_search_photos));
            ivCollapsePhotoResults.setColorFilter(Color.LTGRAY);
            tvViewAll.setTextColor(ContextCompat.getColor(this, R.color.dark_theme_button_cyan));
        }

        View.OnClickListener onClickViewAll = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchActivity.this, GalleryActivity.class);

                // Opens the full gallery for the current query under use case 203.
                // startGalleryActivity adds the picker handling.
                GalleryViewModel.putUseCaseToIntent(intent, 203);
                intent.putExtra("galleryViewQuery", searchViewModel.getQueryValue());

                startGalleryActivity(intent);
            }
        };
        llPhotoResultsEnd.setOnClickListener(onClickViewAll);
        tvViewAll.setOnClickListener(onClickViewAll);
    }

    /**
     * Debounces result visualisation. Each call removes the pending reveal and replaces it. In the
     * shimmer branch, isFirstSearch stays true until a reveal actually runs, so a burst of
     * callbacks keeps pushing the reveal back. Example: callbacks at 0 ms and 1000 ms reveal once,
     * at 2500 ms.
     */
    @Override
    public void OnMediaItemsQueried(boolean hasResults) {
        if (debouncedPhotoVisualisation != null) {
            handler.removeCallbacks(debouncedPhotoVisualisation);
        }

        debouncedPhotoVisualisation = () -> {
            isFirstSearch = false;
            VisualisePhotos();
            searchPhotosAdapter.setUseDummyImagePlaceholders(false);
            shimmerLayout.hideShimmer();
        };

        // Posted to the UI thread, because the adapter may report from a worker thread and the
        // views below may only be touched on the UI thread.
        runOnUiThread(() -> {
            if (isTagSearch == false) {
                llSearchPhotos.setVisibility(View.VISIBLE);
            }

            if (AppConfig.isEnabled(AppFeature.PhotoSearchCollapsable)) {
                // The delay only applies to an expanded preview on the first search with a
                // non-empty query. An empty query or any later search goes straight to
                // VisualisePhotos.
                if (photoSearchPreviewResults && isFirstSearch && searchViewModel.getQueryValue().isEmpty() == false) {
                    tvPhotosCount.setText(R.string.search_photos_label_no_photos);
                    searchPhotosAdapter.setUseDummyImagePlaceholders(true);
                    shimmerLayout.showShimmer(true);
                    handler.postDelayed(debouncedPhotoVisualisation, 1500L);
                } else {
                    VisualisePhotos();
                    searchPhotosAdapter.setUseDummyImagePlaceholders(false);
                    shimmerLayout.hideShimmer();
                }
            } else {
                VisualisePhotos();
            }

            // The whole photo header is hidden when nothing matched. The placeholders and shimmer
            // are cleared, so an empty result never keeps the loading look.
            llPhotoResults.setVisibility(hasResults? View.VISIBLE : View.GONE);
            if (hasResults == false) {
                searchPhotosAdapter.setUseDummyImagePlaceholders(false);
                shimmerLayout.hideShimmer();
            }
        });
    }


    /**
     * Decides whether the query is a tag search: the text at the last changed position must parse
     * as a tag, and the query must have been typed by the user (state 0). Queries written back by
     * a tag click (states 1 and 2) therefore hide the tag list and do not reopen it.
     */
    @Override
    public void OnTagItemsQueried(boolean hasResults, TrackableMutableLiveData<String> lastQuery) {
        runOnUiThread(() -> {
            Substring tagQuery = TagUtils.extractTagAtLastChangedPosition(lastQuery);
            isTagSearch = stateOfQueryUpdatedFromTagSearch == 0 && tagQuery != null;
            if (isTagSearch) {
                searchPhotosRecyclerView.setVisibility(View.GONE);
                llSearchPhotos.setVisibility(View.GONE);
                searchTagsRecyclerView.setVisibility(View.VISIBLE);
                // When tags matched, isFirstSearch becomes false, so the next media callback skips
                // the shimmer delay. With no tag matches it is set back to true.
                isFirstSearch = !hasResults;
            } else {
                searchTagsRecyclerView.setVisibility(View.GONE);
            }

            querySubmittedFromTextChange = false; //Mark the submission as processed
        });
    }

    /**
     * The count label comes from the adapter's current result size, and the grid's visibility
     * follows the expanded/collapsed flag.
     */
    void VisualisePhotos() {
        tvPhotosCount.setText(getString(R.string.search_photos_label_photos_count, searchPhotosAdapter.getResultSize()));
        searchPhotosRecyclerView.setVisibility(photoSearchPreviewResults ? View.VISIBLE : View.GONE);
    }

    /**
     * The clicked view carries its MediaItem as a tag. Its position is found by comparing ids in
     * the adapter's result list, so the viewer can open at the same index. If the id is no longer
     * in the list, the click is ignored.
     */
    void OnGalleryItemClick(View sender) {
        MediaItem mediaItem = (MediaItem) sender.getTag(R.id.mediaAdapter_mediaItem);

        if (mediaItem != null) {
            List<MediaItem> mediaItems = searchPhotosAdapter.getResultList();
            if (mediaItems != null) {
                int mediaItemInitialItemIndex = -1;
                for (int i = 0; i < mediaItems.size(); i++) {
                    MediaItem item = mediaItems.get(i);
                    if (item != null && item.getId() == mediaItem.getId()) {
                        mediaItemInitialItemIndex = i;
                        break;
                    }
                }

                if (mediaItemInitialItemIndex == -1) {
                    return;
                }

                if (searchViewModel.isMediaItemPicker()) {
                    // In picker mode the share intent is built off the UI thread behind a spinner.
                    // finish runs back on the UI thread with the result.
                    SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(this, 250);
                    spinnerProgressTracker.onProcessStarted();
                    Utils.runAsync(() -> {
                        Intent resultData = Exporter.getShareIntentForSingleMediaItem(this, mediaItem);
                        spinnerProgressTracker.onProcessFinished();
                        runOnUiThread(() -> FinishAndReturn(resultData));
                    });
                } else {
                    Intent intent = new Intent(this, MediaActivity.class);

                    GalleryViewModel.putUseCaseToIntent(intent, 203);
                    intent.putExtra("galleryViewQuery", searchViewModel.getQueryValue());
                    // The viewer receives the same use case and query as "View all", plus the
                    // index found above.
                    intent.putExtra("mediaViewInitialItemIndex", mediaItemInitialItemIndex);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * A long click behaves like a click. Returning true consumes the event.
     */
    boolean OnGalleryItemLongClick(View v) {
        OnGalleryItemClick(v);
        return true;
    }

    /**
     * Ends the picker session and adds the picker grant flags to the result before returning it to
     * the caller with RESULT_OK.
     */
    public void FinishAndReturn(Intent resultData) {
        PickerController.disablePickerSession();
        PickerController.addPickerGrantFlags(resultData);
        setResult(RESULT_OK, resultData);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes every time the screen returns to the foreground, for example after a child
        // gallery or folder screen changed data.
        RefreshAdapters();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        shareModeIntent = intent.getExtras();

        // Read again on every start, so a list built earlier from the share extras is replaced by
        // this extra's value, which may be null.
        mediaItemsIds = intent.getParcelableArrayListExtra("mediaItemIds");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    /**
     * An AbsoluteSizeSpan over the whole hint fixes its text size to search_bar_text_size,
     * whatever size the SearchView would use by default.
     */
    private CharSequence getFixedSizeSearchHint(int promptResId) {
        SpannableString searchHint = new SpannableString(getString(promptResId));

        int fixedTextSizePx = getResources().getDimensionPixelSize(R.dimen.search_bar_text_size);
        searchHint.setSpan(new AbsoluteSizeSpan(fixedTextSizePx), 0, searchHint.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return searchHint;
    }

    /**
     * Assigned when the menu is prepared. The tag click handler writes queries through it, so it
     * relies on the menu having been prepared first.
     */
    SearchView searchView;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = (SearchView) searchItem.getActionView();

        // A very large max width lets the SearchView fill the whole toolbar.
        searchView.setMaxWidth(10000);

        if (searchViewModel.isUseCaseSearchFoldersAndMedia()) {
            if (AppConfig.isEnabled(AppFeature.TagSearch)) {
                searchView.setQueryHint(getFixedSizeSearchHint(R.string.search_bar_prompt_search_folders_photos_tags));
            } else {
                searchView.setQueryHint(getFixedSizeSearchHint(R.string.search_bar_prompt_search_folders_photos));
            }
        } else if (searchViewModel.isUseCaseSearchFoldersOnly()) {
            searchView.setQueryHint(getFixedSizeSearchHint(R.string.search_bar_prompt_search_folders));
        } else {
            if (AppConfig.isEnabled(AppFeature.TagSearch)) {
                searchView.setQueryHint(getFixedSizeSearchHint(R.string.search_bar_prompt_search_photos_tags));
            } else {
                searchView.setQueryHint(getFixedSizeSearchHint(R.string.search_bar_prompt_search_photos));
            }
        }

        // Expanded immediately, so the search field is open as soon as the screen shows.
        searchView.onActionViewExpanded();

        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Example trace of a tag click: it sets state 1 and calls setQuery with submit.
                // The text change here sets this flag and moves the state from 1 to 2. The submit
                // that follows sees the flag and skips. Tag results then arrive in state 2 and
                // stay hidden. The user's next keystroke moves the state from 2 back to 0.
                querySubmittedFromTextChange = true;
                searchViewModel.setQueryValue(newText);
                switch (stateOfQueryUpdatedFromTagSearch) {
                    case 0 /*by user*/: break;
                    case 1 /*by tag adapter on click*/: {
                        stateOfQueryUpdatedFromTagSearch = 2; //Mark that the query update will be dispatched for population
                        break;
                    }
                    case 2 /* dispatched state population after onClick of a tag*/: {
                        stateOfQueryUpdatedFromTagSearch = 0; //Mark state of query dispatched
                        break;
                    }
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submit without a preceding text change (same text submitted again) still
                // pushes the query to the model and sets state 1.
                if (querySubmittedFromTextChange == false) {
                    stateOfQueryUpdatedFromTagSearch = 1; // OnQueryTextSubmit is called after OnQueryTextChange that programmatically Sets the query from the OnItemClick
                    searchViewModel.setQueryValue(query);
                }

                // Reset flag after processing submission
                querySubmittedFromTextChange = false;

                return true;
            }
        };

        // The listener is attached before setQuery, so restoring the saved query below goes
        // through it and reaches the adapters, for example after rotation.
        searchView.setOnQueryTextListener(queryTextListener);
        searchView.setQuery(searchViewModel.getQueryValue(), true);
        return true;
    }

    /**
     * Each guard repeats the condition under which onCreate created that adapter, so no null
     * adapter is refreshed. The photo count is redrawn after the refresh.
     */
    private void RefreshAdapters() {
        if (AppConfig.isEnabled(AppFeature.TagSearch) && searchViewModel.isUseCaseSearchFoldersOnly() == false) {
            searchTagsAdapter.refresh(this);
        }

        if (searchViewModel.isUseCaseSearchMediaOnly() == false) {
            searchFoldersAdapter.refresh(this);
        }
        if (AppConfig.isEnabled(AppFeature.PhotoSearch) && searchViewModel.isUseCaseSearchFoldersOnly() == false) {
            searchPhotosAdapter.refresh(this);
            VisualisePhotos();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 14 comes from folder groups opened during transfer or import. Their success
        // finishes this screen with RESULT_OK too.
        if (requestCode == 14) {
            if (resultCode == RESULT_OK) {

                setResult(RESULT_OK);
                finish();
            }
        } else if (requestCode == 10) {
            // For request 10 the child's move message and folder id (0 when missing) are copied
            // into a new result with code 10. Without data, only result code 1 is passed on.
            if (data != null) {

                Intent intent = new Intent();
                intent.putExtra("moveMessage", data.getStringExtra("moveMessage"));
                intent.putExtra("mediaFolderId", data.getLongExtra("mediaFolderId", 0));
                setResult(10, intent);

                finish();
            } else {
                if (resultCode == 1) {
                    setResult(1);
                    finish();
                }
            }
        } else if (requestCode == 35) {
            // Requests 35 and 36 come from picker galleries. A picked item gets grant flags and is
            // forwarded to the caller. Otherwise the result is set to RESULT_CANCELED and the
            // screen stays open.
            if (resultCode == RESULT_OK) {
                PickerController.addPickerGrantFlags(data);
                setResult(RESULT_OK, data);

                finish();

                return;
            }
            setResult(RESULT_CANCELED);
        } else if (requestCode == 36) {
            if (resultCode == RESULT_OK) {
                PickerController.addPickerGrantFlags(data);
                setResult(RESULT_OK, data);
                finish();
                return;
            }
            setResult(RESULT_CANCELED);
        } else if (requestCode == 3000) {
            // Request 3000 finishes an import. Whether the pending delete succeeded is taken from
            // RESULT_OK before the import is ended and its success message shown.
            Importer.PendingDeleteRequestFinishedForImportResult(resultCode == RESULT_OK);
            Importer.EndImport();
            Importer.ShowImportedSuccessMessageForImportResult(this, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every menu item is reported as handled. Only the cancel item closes the screen.
        if (id == R.id.cancel) {
            finish();
        }

        return true;
    }

    /**
     * Folder groups open FolderActivity for a result and carry the flow flags. Any other folder
     * opens its gallery under use case 201 and sends analytics. The "requestCode" extra carries
     * the value passed in, before the import override below.
     */
    public void OpenFolder(MediaFolder mediaFolder, ArrayList<Uri> selectedItemsIds, int requestCode) {
        AppPreferences appPreferences = AppPreferences.getInstance(this);

        if (mediaFolder.isFolderGroup()) {
            Intent intent = new Intent(this, FolderActivity.class);
            intent.putExtra("lastGroupId", mediaFolder.getId());
            intent.putExtra("searchStarted", true);
            intent.putExtra("requestCode", requestCode);

            if (searchViewModel.isMediaItemPicker()) {
                intent.putExtra("isMediaItemPicker", true);
            } else {
                if (searchViewModel.isCalledFromFolderPickerWhenImportingMedia()) {
                    // In the import flow the group is opened with request 10, so its result goes
                    // through the request 10 branch of onActivityResult.
                    requestCode = 10;
                    intent.putExtra("isFolderChooserInShareModeFromSearch", true);
                } else if (searchViewModel.isCalledFromFolderPickerWhenTransferringMedia()) {
                    intent.putExtra("isUseCaseTransferMediaItemsToAnotherFolder", true);
                }
            }

            // The group id is saved for every flow except import.
            if (searchViewModel.isCalledFromFolderPickerWhenImportingMedia() == false) {
                appPreferences.putLong("currentFolderGroupWhenMoving", mediaFolder.getId());
            }
            intent.putParcelableArrayListExtra("selectedItemsPaths", selectedItemsIds);
            startActivityForResult(intent, requestCode);
        } else {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.addFlags(0);

            GalleryViewModel.putUseCaseToIntent(intent, 201);
            GalleryViewModel.putFolderIdToIntent(intent, mediaFolder.getId());

            startGalleryActivity(intent);

            String mediaFolderLabel = mediaFolder.getFolderLabel();
            // The first-open event is sent only until the milestone is recorded. The regular open
            // event is sent on every open.
            if (AppConfig.isReached(BehaviourMilestone.FirstFolderOpen) == false) {
                GAT.sendEvent(GAT.CAT_Folder, "OpenFirst", mediaFolderLabel);
                AppConfig.setIsReached(BehaviourMilestone.FirstFolderOpen);
            }
            GAT.sendEvent(GAT.CAT_Folder, GAT.ACT_Open, mediaFolderLabel);
        }
    }

    /**
     * In picker mode the gallery is opened for a result. Request 36 is used when this screen was
     * started with ACTION_SET_WALLPAPER, and the action is copied into the gallery intent.
     * Otherwise request 35 is used. Outside picker mode no result is expected.
     */
    private void startGalleryActivity(Intent intent) {
        if (searchViewModel.isMediaItemPicker()) {
            intent.putExtra("isMediaItemPicker", true);

            Intent callerIntent = getIntent();
            if (callerIntent != null && callerIntent.getAction() != null && callerIntent.getAction().equals(Intent.ACTION_SET_WALLPAPER)) {
                intent.setAction(Intent.ACTION_SET_WALLPAPER);

                startActivityForResult(intent, 36);
            } else {
                startActivityForResult(intent, 35);
            }
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onItemClickInSearchFoldersAdapter(View view, int position) {
        // Routes a folder click by flow. Transfer into a simple folder asks for move or copy.
        // Import into a simple folder hands the share extras to Importer. Any other folder is
        // opened with the request code of its flow.
        if (searchViewModel.isUseCaseSearchMediaOnly() == false) {
            MediaFolder mediaFolder = searchFoldersAdapter.getItem(position);
            if (mediaFolder != null) {
                if (searchViewModel.isCalledFromFolderPickerWhenTransferringMedia()) {
                    if (mediaFolder.isSimpleFolder()) {
                        ShowTransferMediaItemsConfirmationDialog(mediaFolder, mediaItemsIds);
                    } else {
                        OpenFolder(mediaFolder, mediaItemsIds, 14);
                    }
                } else  if (searchViewModel.isCalledFromFolderPickerWhenImportingMedia()) {
                    // When no ids came in the "mediaItemIds" extra, they are taken from the share
                    // extras: the EXTRA_STREAM list, or else its single Uri wrapped in a
                    // one-element list.
                    if (mediaItemsIds == null) {
                        Intent intent = new Intent();
                        intent.putExtras(shareModeIntent);

                        mediaItemsIds = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        /* Share to */
                        if (mediaItemsIds == null) {
                            mediaItemsIds = new ArrayList<>();
                            mediaItemsIds.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
                        }
                    }

                    if (mediaFolder.isSimpleFolder()) {
                        Intent intent = new Intent();
                        intent.putExtras(shareModeIntent);

                        Importer.SetDestinationFolderIdShare(mediaFolder);
                        Importer.SetIsImportFromSearch(true);

                        ArrayList<Uri> mediaItemUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        // Treated as a single share when EXTRA_STREAM holds no list or a list of
                        // exactly one Uri. Both paths import with TransferAction.Move on the
                        // shared executors.
                        boolean isSingle = mediaItemUris == null || mediaItemUris.size() == 1;

                        setExecutorsForAddingMediaItems();
                        if (isSingle) {
                            Importer.HandleShareSingleDialog(this, this, intent, TransferAction.Move, execServicesForAddingMediaItems);
                        } else {
                            Importer.HandleShareMultipleDialog(this, this, intent, TransferAction.Move, execServicesForAddingMediaItems);
                        }
                    } else {
                        OpenFolder(mediaFolder, mediaItemsIds, 14);
                    }
                } else if (searchViewModel.isMediaItemPicker()) {
                    OpenFolder(mediaFolder, null, 35);
                } else {
                    OpenFolder(mediaFolder, null, 31);
                }
            }
        }
    }

    /**
     * Swaps the tag list for the photo section, then replaces only the tag fragment of the query
     * with the chosen tag. State 1 marks the write-back, so OnTagItemsQueried does not reopen the
     * tag list for it. If the adapter has no tag fragment, only the views change.
     */
    @Override
    public void onItemClickInSearchTagsAdapter(View view, Tag tag, int position) {
        runOnUiThread(() -> {
            searchTagsRecyclerView.setVisibility(View.GONE);
            llSearchPhotos.setVisibility(View.VISIBLE);
        });
        Substring query = searchTagsAdapter.getTagQuerySubstring();
        if (query != null) {
            String newQuery = query.replaceWith(tag.toString());
            stateOfQueryUpdatedFromTagSearch = 1;
            searchView.setQuery(newQuery, true);
        }
    }

    private void ShowTransferMediaItemsConfirmationDialog(final MediaFolder mediaFolder, ArrayList<Uri> selectedMediaItemIds) {
        String message = getString(R.string.dialog_folder_move_items_content_1);
        // With more than one item a copy of the list is reversed, so the list passed in keeps
        // its order.
        final ArrayList<Uri> orderedMediaItemIds = new ArrayList<>(selectedMediaItemIds);
        if (selectedMediaItemIds.size() > 1) {
            message = String.format(getString(R.string.dialog_folder_move_items_content_n), selectedMediaItemIds.size());
            Collections.reverse(orderedMediaItemIds);
        }

        // The dialog cannot be dismissed by tapping outside. Move, copy or cancel must be chosen,
        // and cancel restores the sensor orientation unless it is locked at the Android level.
        String title = String.format(getString(R.string.dialog_folder_move_items_title), mediaFolder.getDisplayName());

        ProgressTrackerDialog.attachSpinner(this);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .title(title)
                .content(message)
                .cancelable(false)
                .positiveText(R.string.transfer_dialog_positive_button_move)
                .negativeText(R.string.transfer_dialog_negative_button_copy)
                .neutralText(R.string.transfer_dialog_neutral_button_cancel)
                .onPositive((__, which) -> TransferMediaItems(this, mediaFolder, orderedMediaItemIds, TransferAction.Move))
                .onNegative((__, which) -> TransferMediaItems(this, mediaFolder, orderedMediaItemIds, TransferAction.Copy))
                .onNeutral((__, which) -> setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this)));

        MaterialDialog dialog = builder.build();

        // A failure while showing the dialog is reported through GAT instead of escaping.
        try {
            dialog.show();
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }
    }

    /**
     * Runs in the background behind a spinner. Each Uri's string form must be a numeric item id,
     * for example "42" becomes id 42. A non-numeric one throws, and the catch below reports it
     * with no move message shown. The count is the size of the list returned by the copy or move
     * call.
     */
    private void TransferMediaItems(Activity activity, MediaFolder mediaFolder, ArrayList<Uri> mediaItemsIds, TransferAction action) {
        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
        spinnerProgressTracker.onProcessStarted();

        Utils.runAsync(() -> {
            try {
                List<MediaItem> mediaItems = new ArrayList<>();
                for (Uri mediaItemId : mediaItemsIds) {
                    MediaItem mediaItem = new MediaItem();
                    mediaItem.setId(Long.parseLong(mediaItemId.toString()));

                    mediaItems.add(mediaItem);
                }

                int affectedMediaItemsCount = (action.isCopy() ?
                        UFS.currentLocation().apiActionCopyMediaItems(activity, new CopyMoveDBItemsIF(mediaFolder.getId(), mediaItems))
                            .size() :
                        UFS.currentLocation().apiActionMoveMediaItems(activity, new CopyMoveDBItemsIF(mediaFolder.getId(), mediaItems))
                        .size());
                spinnerProgressTracker.onProcessFinished();

                // The result message and finish run on the UI thread. The finally block stops the
                // spinner even when the transfer throws.
                activity.runOnUiThread(() -> {
                    try {
                        ShowMoveMessage(activity, mediaFolder, affectedMediaItemsCount, action);
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                });
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            } finally {
                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    /**
     * Passes the result through AppPreferences ("moveMessage", "mediaFolderId") rather than
     * through the result Intent, then finishes with RESULT_OK. It does nothing when the activity
     * or folder is null.
     */
    public static void ShowMoveMessage(Activity activity, MediaFolder mediaFolder, int moveCount, TransferAction action) {
        if (activity != null && mediaFolder != null) {
            String moveMessage = mediaFolder.getMessageItemsTransferredToFolder(activity, moveCount, action);
            AppPreferences appPreferences = AppPreferences.getInstance(activity);
            appPreferences.putString("moveMessage", moveMessage);
            appPreferences.putLong("mediaFolderId", mediaFolder.getId());

            activity.setResult(RESULT_OK);

            activity.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the executors this activity owns, so no new work is accepted after the screen is
        // gone.
        shutdownExecutors();
    }

    private void setExecutorsForAddingMediaItems() {
        // Four single-thread executors are created on first use and reused by later imports from
        // this screen.
        if (execServicesForAddingMediaItems == null) {
            execServicesForAddingMediaItems = new Importer.ExecServicesForAddingMediaItems(
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor(),
                    Executors.newSingleThreadExecutor()
            );
        }
    }

    private void shutdownExecutors() {
        // The thumbnail pool always exists. The import executors are shut down only if an import
        // created them.
        execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails.shutdown();
        if (execServicesForAddingMediaItems != null) {
            execServicesForAddingMediaItems.shutdown();
        }
    }

    /**
     * Lets RecyclerView skip predictive item animations, and the pre-layout pass they need, for
     * the folder and tag lists whose contents are replaced on each query.
     */
    private static class LinearLayoutManagerWithoutPredictiveItemAnimations extends LinearLayoutManager {

        public LinearLayoutManagerWithoutPredictiveItemAnimations(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }
    }
}
