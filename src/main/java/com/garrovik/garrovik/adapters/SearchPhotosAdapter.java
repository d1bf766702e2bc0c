/*
 * Shows a capped preview grid of media items that match the shared search query, and runs the
 * search that fills it. Each change to the query in SearchViewModel calls refresh, which starts an
 * asynchronous MediaItemSearch. The request for that search either carries a list to scan or
 * passes this adapter in as a block-wise retriever. On completion, the sorted and capped matches
 * and the full match count are stored on the UI thread, and refreshUI then notifies the listener
 * and the RecyclerView. Cell geometry is recomputed by SetScreenSize through SetSpanCount, which
 * read the orientation and offset already set. A dummy-placeholder mode replaces the results with
 * blank cells.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.GridLayoutManager;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.search.BlockOfObjectsToTraverse;
import com.garrovik.garrovik.search.BlockWiseObjectRetriever;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.search.MediaItemSearch;
import com.garrovik.garrovik.search.ObjectSearch;
import com.garrovik.garrovik.search.ObjectSearchCallback;
import com.garrovik.garrovik.search.ObjectSearchRequest;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;
import com.garrovik.garrovik.viewmodels.SearchViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchPhotosAdapter
        extends GalleryAdapter
        implements SearchAdapter<MediaItem>, BlockWiseObjectRetriever<MediaItem> {
    /**
     * One thread shared by every instance of this class. onBindViewHolder hands thumbnail loads to
     * this static executor, not to the constructor's executor, which only goes to the superclass.
     */
    private static final ExecutorService execService = Executors.newSingleThreadExecutor();
    private final Activity activity;
    private final Context context;
    private final LayoutInflater layoutInflater;
    private final SearchViewModel searchViewModel;
    private final List<MediaItem> dummyMediaItems = new ArrayList<>();
    private int navigationBarHeight;
    private int orientation;
    private int offsetValue;
    private int emptySpaceBetweenCells;
    /**
     * The defaults set in the constructor stay in effect until SetScreenSize runs. With a 720-wide
     * screen and 3 columns, containerSize and holderSize are both 240.
     */
    private Point screenSize;
    /**
     * Stays 0 until SetScreenSize runs, so calling SetSpanCount before that gives zero-sized
     * cells.
     */
    private int usableScreenWidth;
    private int spanCount;
    private int containerSize;
    private int holderSize;
    /**
     * When true, getItemCount and getItem serve dummyMediaItems instead of search results, and
     * onBindViewHolder hides the overlays.
     */
    private boolean useDummyImagePlaceholders = false;
    public SearchPhotosAdapter(Activity activity, int orientation, ExecutorService execService) {
        super(activity, orientation, execService);
        this.searchViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(SearchViewModel.class);
        // Every new query value re-runs the search, for as long as the activity's lifecycle keeps
        // this observer active.
        this.searchViewModel.getQuery().observe((LifecycleOwner) activity, observable -> {
            refresh(activity);
        });
        this.activity = activity;
        this.context = activity.getApplicationContext();
        this.layoutInflater = LayoutInflater.from(activity);
        this.orientation = orientation;
        this.screenSize = new Point(720, 1280);
        this.spanCount = 3;
        this.containerSize = screenSize.x / spanCount;
        this.offsetValue = 0;
        this.holderSize = containerSize - offsetValue;
        this.emptySpaceBetweenCells = 0;
        this.setNavigationBarHeight(context);
        // Placeholders are built here with the default spanCount of 3, before any SetScreenSize
        // call can change it.
        SetUpDummyImagePlaceholders();
    }

    @Override
    public List<MediaItem> getResultList() {
        return mediaItemsAtomicList.get();
    }

    /**
     * Holds at most maxResultsToShowInPreview items, because onComplete stores only the capped
     * sorted matches.
     */
    private final AtomicList<MediaItem> mediaItemsAtomicList = new AtomicList<>();

    /**
     * @return the true total number of search result items.
     * Items retrieved and shown are limited to a maximum count of maxResultsToShowInPreview
     */
    public int getResultSize() {
        return mediaItemsMatchCount.get();
    }

    /**
     * Holds the full match count from the last accepted search, which can exceed the stored list.
     * That difference is how getListToTraverse detects a capped list.
     */
    private final AtomicInteger mediaItemsMatchCount = new AtomicInteger(0);

    @Override
    public List<MediaItem> getListToTraverse(Context context) {
        // A broader query can match items outside the current results, and so can any query when
        // the current results were capped, so every item in the location is searched instead.
        if ((this.searchViewModel != null && this.searchViewModel.isQueryBroaderThanLastQuery())
                || this.mediaItemsMatchCount.get() > getResultList().size()) {
            return UFS
                    .currentLocation()
                    .apiGetAllMediaItemsInLocation(context);
        }

        // A query that is not broader cannot match more than the current full result set, so
        // filtering the stored list is enough.
        return getResultList();
    }

    /**
     * Supplies blocks of the current location's media items when the block-wise feature passes
     * this adapter as the retriever, instead of a prebuilt list.
     */
    @Override
    public BlockOfObjectsToTraverse<MediaItem> getObjectsToTraverseBlockWise(long locationId) {
        return UFS.currentLocation().apiGetAllMediaItemsInLocationBlockWise(this.context, locationId);
    }

    @Override
    public void refresh(Activity activity) {
        final MediaItemSearch mediaItemSearch = new MediaItemSearch();
        final ObjectSearchCallback<MediaItem> objectSearchCallback = new ObjectSearchCallback<MediaItem>() {
            @Override
            public ObjectSearchRequest<MediaItem> getObjectSearchRequest() {
                // Without a view model no request is built.
                if (SearchPhotosAdapter.this.searchViewModel == null) {
                    return null;
                }

                // In block-wise mode the adapter itself is passed, so items are pulled in blocks
                // through getObjectsToTraverseBlockWise rather than through one list from
                // getListToTraverse.
                if (AppConfig.isEnabled(AppFeature.SearchPhotosBlockWiseInsteadOfAllAtOnce)) {
                    return new ObjectSearchRequest<>(
                            SearchPhotosAdapter.this.searchViewModel.getQueryValue(),
                            new MatchOptions(),
                            SearchPhotosAdapter.this
                    );
                }

                return new ObjectSearchRequest<>(
                        SearchPhotosAdapter.this.searchViewModel.getQueryValue(),
                        new MatchOptions(),
                        SearchPhotosAdapter.this.getListToTraverse(SearchPhotosAdapter.this.context)
                );
            }

            @Override
            public void onObjectFound(ObjectSearch<MediaItem> objectSearch) {
                // do nothing
            }

            @Override
            public void onComplete(ObjectSearch<MediaItem> objectSearch) {
                // Results are applied on the UI thread because they change adapter data and notify
                // the RecyclerView. The count and UI are updated only when set, given this
                // search's request id, returns true, so the stored list and count always come from
                // the same accepted search. With spanCount 3 and 10 matches, the list keeps 6
                // items and the count becomes 10.
                activity.runOnUiThread(() -> {
                    if (SearchPhotosAdapter.this.mediaItemsAtomicList
                            .set(objectSearch.getSortedMatches(maxResultsToShowInPreview()),
                                    objectSearch.getObjectSearchRequest().getRequestId())) {
                        SearchPhotosAdapter.this.mediaItemsMatchCount.set(objectSearch.getCountOfMatches());
                        SearchPhotosAdapter.this.refreshUI(activity);
                    }
                });
            }
        };

        mediaItemSearch.runAsync(objectSearchCallback);
    }

    @Override
    public void refreshUI(Activity activity) {
        if (onItemsQueriedListener != null) {
            // Results are reported as showable only when the list is non-empty and the current
            // query is neither null nor empty.
            onItemsQueriedListener.OnMediaItemsQueried(
                    !(this.mediaItemsAtomicList.get().isEmpty()) && !Utils.nullOrEmpty(this.searchViewModel.getQuery().getValue()));
        }

        this.notifyDataSetChanged();
    }

    private void setNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the platform's navigation bar dimension by name. A result of 0 means it was not
        // found, and navigationBarHeight then stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            this.navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        ConstraintLayout view = (ConstraintLayout) layoutInflater
                .inflate(R.layout.gallery_grid_item, parent, false);
        // The base handlers are attached once per created view and forward to whichever listener
        // is set at click time, so listeners set later still reach views that already exist.
        view.setOnClickListener(this::BaseOnClickListener);
        view.setOnLongClickListener(this::BaseOnLongClickListener);
        ViewHolder viewHolder = new ViewHolder(view);

        // The cast relies on the parent RecyclerView using a GridLayoutManager, whose layout
        // params the inflater generates because the parent is passed in.
        GridLayoutManager.LayoutParams layoutParams =
                (GridLayoutManager.LayoutParams) view.getLayoutParams();
        layoutParams.width = containerSize;
        layoutParams.height = containerSize;

        // The inner holder is smaller than the square cell by offsetValue on each axis.
        ConstraintLayout.LayoutParams holderLayoutParams =
                (ConstraintLayout.LayoutParams) viewHolder.holderLayout.getLayoutParams();
        holderLayoutParams.width = holderSize;
        holderLayoutParams.height = holderSize;

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int itemCount = this.getItemCount();
        // A position outside a non-empty range gets a hidden, cleared cell, so no stale media item
        // stays attached to it.
        if (itemCount > 0 && (position < 0 || position >= itemCount)) {
            holder.parent.setVisibility(View.INVISIBLE);
            holder.parent.setBackground(null);
            holder.parent.setTag(R.id.mediaAdapter_mediaItem, null);
            return;
        }

        // With no items, every overlay is hidden. The tip view is shown only when browsing a
        // folder outside picker mode; otherwise the whole content layout is hidden.
        if (itemCount == 0) {
            holder.textViewDuration.setVisibility(View.GONE);
            holder.textViewMediaType.setVisibility(View.GONE);
            holder.imageViewMotionPhoto.setVisibility(View.GONE);
            holder.textViewMediaDate.setVisibility(View.GONE);
            holder.textViewMediaFavorite.setVisibility(View.GONE);
            holder.textViewMediaCaption.setVisibility(View.GONE);

            GalleryViewModel viewModel =
                    new ViewModelProvider((ViewModelStoreOwner) activity).get(GalleryViewModel.class);

            if (viewModel.isMediaItemPicker() || !viewModel.isUseCaseViewFolder()) {
                holder.constraintLayout.setVisibility(View.GONE);
                return;
            }
            holder.constraintLayout.setVisibility(View.VISIBLE);
            super.ApplyTipView(holder);
            return;
        }

        holder.parent.setTag(R.id.mediaAdapter_viewPosition, position);
        holder.parent.setBackground(null);

        MediaItem mediaItem = getItem(position);
        if (mediaItem == null) {
            return;
        }

        GridLayoutManager.LayoutParams linearLayoutParams =
                (GridLayoutManager.LayoutParams) holder.parent.getLayoutParams();

        // Left margin grows with the column index. With spanCount 3 and emptySpaceBetweenCells 3,
        // column 0 gets 0, column 1 gets 3 and column 2 gets 6.
        if (position % spanCount == 0) {
            linearLayoutParams.leftMargin = 0;
        } else {
            linearLayoutParams.leftMargin = (position % spanCount) * emptySpaceBetweenCells;
        }

        linearLayoutParams.topMargin = 0;
        //rows after the first need to have a top margin
        if (position >= spanCount) {
            //keep a small amount of space between the rows
            if (emptySpaceBetweenCells == 0 && offsetValue == 0) {
                // When there are no gaps and no offset, later rows still get a fixed 6-pixel gap.
                linearLayoutParams.topMargin = 6;
            } else {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    // Landscape uses the larger of the cell gap and the offset, and portrait the
                    // smaller. With a gap of 3 and an offset of 8, that gives 8 and 3
                    // respectively.
                    linearLayoutParams.topMargin = Math.max(emptySpaceBetweenCells, offsetValue);
                } else {
                    linearLayoutParams.topMargin = Math.min(emptySpaceBetweenCells, offsetValue);
                }
            }
        }

        //from a bind perspective:
        //1.) set the visibility
        holder.parent.setVisibility(View.VISIBLE);
        //2.) assign tag object(s)
        holder.parent.setTag(R.id.mediaAdapter_mediaItem, mediaItem);
        //3.) when applicable, reset the state
        holder.imageViewItem.setRotation(mediaItem.getOrientation());

        // Placeholder mode always shows the dummy drawable. Otherwise a failed thumbnail falls
        // back to a video-specific or a generic missing image.
        int defaultImageResource = useDummyImagePlaceholders
                ? R.drawable.dummy_placeholder
                : mediaItem.isVideo()
                ? R.drawable.videocam_off
                : R.drawable.thumbnail_missing;

        //load the thumbnail asynchronously
        GalleryAdapter.asyncShowThumbnail(this.activity, holder, mediaItem, position, defaultImageResource, execService);

        int durationVisibility = View.GONE;
        int mediaTypeVisibility = View.GONE;

        if (mediaItem.isVideo()) {
            String photoVideoDuration = Utils.formatVideoDurationAsText(mediaItem.getDuration());
            holder.textViewDuration.setText(photoVideoDuration);
            durationVisibility = View.VISIBLE;
        } else if (mediaItem.getMimeType().equals("image/gif")) {
            mediaTypeVisibility = View.VISIBLE;
        }

        int motionPhotoVisibility = View.GONE;
        if (mediaItem.isMotionPhoto()) {
            motionPhotoVisibility = View.VISIBLE;
        }

        int mediaDateVisibility = View.GONE;
        // context is assigned once in the constructor from the application context, so this guard
        // only matters if that call yields null.
        boolean showDate = (context != null)
                ? AppConfig.isEnabled(UserPreference.ShowDateTakenOnThumbnailsInGallery)
                : false;

        if (showDate) {
            try {
                // The date is first parsed from getDateTaken with this fixed millisecond pattern.
                // If that throws, it falls back to the imported date, and to the added date when
                // the imported one is null or empty.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                Date date = null;
                boolean usedDateTakenValue;
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
                try {
                    date = sdf.parse(mediaItem.getDateTaken());
                    usedDateTakenValue = false;
                } catch (Exception ex) {
                    String dateToDisplay = mediaItem.getDateImported();
                    if (Utils.nullOrEmpty(dateToDisplay)) {
                        dateToDisplay = mediaItem.getDateAdded();
                    }
                    if (dateToDisplay != null) {
                        try {
                            date = sdf.parse(dateToDisplay);
                        } catch (Exception ex2) {
                            // A fallback date that does not parse is reported and leaves date
                            // null, so the date label stays hidden.
                            GAT.SendExceptionEvent(ex2);
                        }
                    }
                    //then try to get the date imported value
                    usedDateTakenValue = true;
                }

                if (date != null) {
                    String formattedDate = dateFormat.format(date);
                    if (usedDateTakenValue) {
                        formattedDate = formattedDate + "";
                    }

                    holder.textViewMediaDate.setText(formattedDate);
                    mediaDateVisibility = View.VISIBLE;
                }

            } catch (Exception ex) {
                // Any other failure in the date block is reported and leaves the label hidden
                // instead of failing the bind.
                GAT.SendExceptionEvent(ex);
            }
        }

        boolean showFilename = (context != null)
                ? AppConfig.isEnabled(UserPreference.ShowFilenameOnThumbnailsInGallery)
                : false;
        int showFilenameVisibility = View.GONE;
        // Showing the filename hides the duration and GIF badges, so they are not drawn together
        // with it.
        if (showFilename) {
            showFilenameVisibility = View.VISIBLE;
            durationVisibility = View.GONE;
            mediaTypeVisibility = View.GONE;
            try {
                holder.textViewFilename.setText(mediaItem.getName());
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }

        // Trailing whitespace is trimmed first, so a caption of only whitespace can count as empty
        // and stay hidden.
        String mediaItemCaption = Utils.rtrim(mediaItem.getCaption());
        int captionVisibility = View.GONE;
        if (!Utils.nullOrEmpty(mediaItemCaption)) {
            captionVisibility = View.VISIBLE;
            holder.textViewMediaCaption.setText(mediaItemCaption);
            Utils.SetStyleOfPopulatedCaptionTextView(activity,
                    holder.textViewMediaCaption,
                    12.0F,
                    1);
        }

        holder.textViewDuration.setVisibility(durationVisibility);
        holder.textViewMediaType.setVisibility(mediaTypeVisibility);
        // The motion-photo indicator also depends on a feature flag, on top of the item being a
        // motion photo.
        holder.imageViewMotionPhoto.setVisibility(AppConfig.isEnabled(AppFeature.MotionPhotoIndicatorOnThumbnails) ? motionPhotoVisibility : View.GONE);
        holder.textViewMediaDate.setVisibility(mediaDateVisibility);
        holder.textViewMediaCaption.setVisibility(captionVisibility);
        holder.textViewFilename.setVisibility(showFilenameVisibility);

        boolean isFavorite = mediaItem.isFavorite();
        holder.textViewMediaFavorite.setBackgroundResource(R.drawable.favorite_filled_grid);
        holder.textViewMediaFavorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);

        // Applied last so that placeholder cells show none of the overlays computed above.
        if (useDummyImagePlaceholders) {
            holder.textViewDuration.setVisibility(View.GONE);
            holder.textViewMediaType.setVisibility(View.GONE);
            holder.textViewMediaDate.setVisibility(View.GONE);
            holder.textViewMediaFavorite.setVisibility(View.GONE);
            holder.textViewMediaCaption.setVisibility(View.GONE);
            holder.textViewFilename.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Placeholder mode shows one row of spanCount cells.
        if (this.useDummyImagePlaceholders) {
            return spanCount;
        }

        // Capped at the preview size, so 10 matches with spanCount 3 show 6 cells. This matches
        // the length of the stored capped list.
        return Math.min(mediaItemsMatchCount.get(), this.maxResultsToShowInPreview());
    }

    private int maxResultsToShowInPreview() {
        // The preview shows two rows, so the cap follows the current span count.
        return spanCount * 2;
    }

    public MediaItem getItem(int id) {
        if (this.useDummyImagePlaceholders) {
            // Every entry in dummyMediaItems is the same MediaItem instance.
            return this.dummyMediaItems.get(id);
        }
        try {
            List<MediaItem> resultList = getResultList();
            // An empty or null list gives null, which onBindViewHolder treats as nothing to bind.
            // An index error is reported and also gives null.
            return (resultList != null && !resultList.isEmpty())
                    ? resultList.get(id)
                    : null;
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
        }

        return null;
    }

    @Override
    public void SetScreenSize(Point screenSize) {
        this.screenSize = screenSize;
        this.usableScreenWidth = screenSize.x;

        // On non-tablets in landscape, the navigation bar height is taken off the width.
        // orientation must therefore be set before this call.
        if (!Utils.isTablet(context)) {
            if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.usableScreenWidth -= navigationBarHeight;
            }
        }

        SetSpanCount();
    }

    @Override
    public void SetOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public void SetOffsetValue(int value) {
        this.offsetValue = value;
    }

    @Override
    public void SetSpanCount() {
        // containerSize is the integer width per column, and holderSize takes offsetValue off it.
        // The leftover width plus the offset is spread over the spanCount-1 gaps, rounded up. For
        // example, a width of 1080, 4 columns and an offset of 8 give 270 and 262, a total gap of
        // 8, and 8/3 rounded up to 3. A single column has no gaps.
        this.spanCount = Utils.SearchPhotosGridSpanCount(context, orientation);
        this.containerSize = this.usableScreenWidth / this.spanCount;
        this.holderSize = this.containerSize - this.offsetValue;
        int totalGapWidth = (this.usableScreenWidth - this.spanCount * this.containerSize) + this.offsetValue;
        if (this.spanCount <= 1) {
            this.emptySpaceBetweenCells = 0;
        } else {
            this.emptySpaceBetweenCells = (totalGapWidth % (this.spanCount - 1) == 0)
                    ? totalGapWidth / (this.spanCount - 1)
                    : (totalGapWidth / (this.spanCount - 1)) + 1;
        }
    }

    public void setUseDummyImagePlaceholders(boolean useDummyImagePlaceholders) {
        this.useDummyImagePlaceholders = useDummyImagePlaceholders;
        // notifyDataSetChanged is posted to the UI thread, so this can be called from any thread.
        activity.runOnUiThread(() -> notifyDataSetChanged());
    }

    private void SetUpDummyImagePlaceholders() {
        MediaItem dummyMediaItem = new MediaItem();
        dummyMediaItem.setMimeType("");
        // The loop bound is inclusive, so it adds spanCount*2+1 entries, which is 7 with the
        // default span. The empty MIME type gives the GIF check in onBindViewHolder a value to
        // compare.
        for (int i = 0; i <= spanCount * 2; i++) {
            this.dummyMediaItems.add(dummyMediaItem);
        }
    }

    private OnItemsQueriedListener onItemsQueriedListener;

    public interface OnItemsQueriedListener {
        void OnMediaItemsQueried(boolean showResults);
    }

    public void setOnItemsQueriedListener(OnItemsQueriedListener onItemsQueriedListener) {
        this.onItemsQueriedListener = onItemsQueriedListener;
    }

    private View.OnClickListener onClickListener;

    private void BaseOnClickListener(View view) {
        if (onClickListener == null) {
            return;
        }

        onClickListener.onClick(view);
    }

    private View.OnLongClickListener onLongClickListener;

    private boolean BaseOnLongClickListener(View view) {
        // With no listener, false is returned so the long press is not consumed.
        return onLongClickListener != null && onLongClickListener.onLongClick(view);
    }

    @Override
    public void SetOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public void SetOnLongClickListener(View.OnLongClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }
}
