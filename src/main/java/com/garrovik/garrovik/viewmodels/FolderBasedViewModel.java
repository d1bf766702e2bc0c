package com.garrovik.garrovik.viewmodels;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.garrovik.garrovik.enums.ItemsSortingOrder;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.search.MediaItemSearch;
import com.garrovik.garrovik.search.ObjectSearchRequest;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.file.DBItem;
import com.garrovik.garrovik.ufs.location.Location;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the gallery and media view models: which items a screen shows (use case, folder, search
 * query, filters, order), read from the starting intent, and loading them. putToIntent in the
 * gallery hands the same settings on, so both screens list the same items in the same order.
 */
public class FolderBasedViewModel extends ViewModel {
    public static final int USE_CASE_VIEW_FOLDER = 201;
    public static final int USE_CASE_VIEW_TIMELINE = 202;
    public static final int USE_CASE_VIEW_SEARCH_RESULTS = 203;
    public static final int USE_CASE_VIEW_TRASHBIN = 204;

    static final String KEY_USE_CASE = "viewModelUseCase";
    static final String KEY_FOLDER_ID = "mediaFolderId";
    static final String KEY_QUERY = "galleryViewQuery";
    static final String KEY_IS_MEDIA_ITEM_PICKER = "isMediaItemPicker";
    static final String KEY_FILTER_FAVORITES = "viewModelFilterFavorites";
    static final String KEY_FILTER_VIDEOS = "viewModelFilterVideos";
    static final String KEY_SORTING_ORDER = "viewModelSortingOrder";
    static final String KEY_MATCH_RECOGNIZED_TEXT = "viewModelMatchRecognizedText";
    static final String KEY_MATCH_REVERSE_GEOCODED_ADDRESS = "viewModelMatchReverseGeocodedAddress";

    protected boolean initialized = false;
    protected int useCase = 0;
    protected long mediaFolderId = DBItem.INVALID_DB_ITEM_ID;
    protected String query = "";
    protected boolean isMediaItemPicker = false;
    protected boolean filterFavorites = false;
    protected boolean filterVideos = false;
    protected ItemsSortingOrder sortingOrder = ItemsSortingOrder.None;
    protected boolean matchRecognizedText;
    protected boolean matchReverseGeocodedAddress;
    protected List<MediaItem> mediaItemList = new ArrayList<>();

    public static long getFolderIdFromIntent(Intent intent) {
        return intent.getLongExtra(KEY_FOLDER_ID, DBItem.INVALID_DB_ITEM_ID);
    }

    public static void putFolderIdToIntent(Intent intent, long folderId) {
        intent.putExtra(KEY_FOLDER_ID, folderId);
    }

    public static void putUseCaseToIntent(Intent intent, int useCase) {
        intent.putExtra(KEY_USE_CASE, useCase);
    }

    /**
     * Extras missing from the intent give the defaults: no use case, no filters, no order, and
     * matching as the advanced settings say.
     */
    protected void initialize(Intent intent) {
        MatchOptions matchOptions = new MatchOptions();
        useCase = intent.getIntExtra(KEY_USE_CASE, 0);
        mediaFolderId = getFolderIdFromIntent(intent);
        query = intent.getStringExtra(KEY_QUERY);
        if (query == null)
            query = "";
        isMediaItemPicker = intent.getBooleanExtra(KEY_IS_MEDIA_ITEM_PICKER, false);
        filterFavorites = intent.getBooleanExtra(KEY_FILTER_FAVORITES, false);
        filterVideos = intent.getBooleanExtra(KEY_FILTER_VIDEOS, false);
        String sortingOrderName = intent.getStringExtra(KEY_SORTING_ORDER);
        sortingOrder = sortingOrderName != null ? ItemsSortingOrder.valueOf(sortingOrderName) : ItemsSortingOrder.None;
        matchRecognizedText = intent.getBooleanExtra(KEY_MATCH_RECOGNIZED_TEXT, matchOptions.matchRecognizedText());
        matchReverseGeocodedAddress = intent.getBooleanExtra(KEY_MATCH_REVERSE_GEOCODED_ADDRESS, matchOptions.matchReverseGeocodedAddress());
        initialized = true;
    }

    public boolean isNotInitialized() {
        return !initialized;
    }

    public long getMediaFolderId() {
        return mediaFolderId;
    }

    public List<MediaItem> getMediaItemList() {
        return mediaItemList;
    }

    public boolean isUseCaseViewFolder() {
        return useCase == USE_CASE_VIEW_FOLDER;
    }

    public boolean isUseCaseViewTimeline() {
        return useCase == USE_CASE_VIEW_TIMELINE;
    }

    public boolean isUseCaseViewSearchResults() {
        return useCase == USE_CASE_VIEW_SEARCH_RESULTS;
    }

    /**
     * The timeline shows the trash bin while it is ordered by date deleted.
     */
    public boolean isUseCaseViewTrashbin() {
        return useCase == USE_CASE_VIEW_TRASHBIN || (isUseCaseViewTimeline() && sortingOrder == ItemsSortingOrder.ByDateDeleted);
    }

    /**
     * A folder lists its items in their stored order; the other use cases list the items of the
     * whole location (or its trash bin) that pass the favorite/video filters, search results best
     * match first. The list is then ordered by the current sorting order.
     */
    protected void loadMediaItemList(Context context) {
        Location location = UFS.currentLocation();
        List<MediaItem> list = null;
        MediaItemFilterIF filter = new MediaItemFilterIF((filterFavorites ? MediaItemFilterIF.FAVORITES : 0) | (filterVideos ? MediaItemFilterIF.VIDEOS : 0));
        if (location != null) {
            if (isUseCaseViewFolder()) {
                if (DBItem.isValidItemId(mediaFolderId))
                    list = location.apiGetAllMediaItemsOfSimpleFolder(context, mediaFolderId);
            } else if (isUseCaseViewTrashbin()) {
                list = location.apiGetAllDeletedMediaItemsInLocationWithFilter(context, filter);
            } else if (isUseCaseViewSearchResults()) {
                // Same traversal and order as the photo results of the search screen, so an index
                // taken there points at the same item here.
                MatchOptions matchOptions = new MatchOptions()
                        .setMatchRecognizedText(matchRecognizedText)
                        .setMatchReverseGeocodedAddress(matchReverseGeocodedAddress);
                List<MediaItem> matches = MediaItemSearch.newObjectSearch(new ObjectSearchRequest<MediaItem>(query, matchOptions,
                        afterId -> location.apiGetAllMediaItemsInLocationBlockWise(context, afterId))).run(null).getSortedMatches();
                list = new ArrayList<>();
                for (MediaItem mediaItem : matches) {
                    if ((!filterFavorites || mediaItem.isFavorite()) && (!filterVideos || mediaItem.isVideo()))
                        list.add(mediaItem);
                }
            } else if (isUseCaseViewTimeline()) {
                list = location.apiGetAllMediaItemsInLocationWithFilter(context, filter);
            }
        }
        mediaItemList = list != null ? new ArrayList<>(list) : new ArrayList<>();
        sortMediaItemList(sortingOrder, false);
    }

    /**
     * Dates are newest first and names/captions alphabetical (items without a caption last);
     * reverse turns the order around. None keeps the order as it is.
     */
    protected void sortMediaItemList(ItemsSortingOrder order, boolean reverse) {
        Comparator<MediaItem> comparator;
        switch (order) {
            case ByDateTaken:
                comparator = Comparator.comparing((MediaItem item) -> nonNull(item.getDateTakenNonNull())).reversed();
                break;
            case ByDefaultSorting:
            case ByDateImported:
                comparator = Comparator.comparing((MediaItem item) -> nonNull(item.getDateImported() != null ? item.getDateImported() : item.getDateAdded())).reversed();
                break;
            case ByDateDeleted:
                comparator = Comparator.comparing((MediaItem item) -> nonNull(item.getDateDeleted())).reversed();
                break;
            case ByFileName:
                comparator = Comparator.comparing((MediaItem item) -> nonNull(item.getName()), String.CASE_INSENSITIVE_ORDER);
                break;
            case ByCaption:
                comparator = Comparator.comparing((MediaItem item) -> nonNull(item.getCaption()).isEmpty() ? null : item.getCaption(),
                        Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER));
                break;
            case byLastManualRearrangement:
                comparator = Comparator.comparingInt(MediaItem::getOrderIdFromRearrange);
                break;
            default:
                return;
        }
        mediaItemList.sort(reverse ? comparator.reversed() : comparator);
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
