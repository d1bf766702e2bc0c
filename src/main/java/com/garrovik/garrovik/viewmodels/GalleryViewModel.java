package com.garrovik.garrovik.viewmodels;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garrovik.garrovik.enums.ItemsSortingOrder;
import com.garrovik.garrovik.ufs.api.ReorderMediaItemsInSimpleFolderIF;
import com.garrovik.garrovik.ufs.location.Location;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the gallery screen (and of the map started from it): the items of a folder, of the
 * timeline or trash bin, or of a search, with the filters and order chosen on the screen.
 */
public class GalleryViewModel extends FolderBasedViewModel {
    private MediaFolder mediaFolder = null;

    public void initialize(Activity activity) {
        initialize(activity, activity.getIntent());
    }

    public void initialize(Activity activity, Intent intent) {
        initialize(intent);
        refreshMediaFolder(activity);
    }

    /**
     * Hands the use case, folder, query, filters, order and match options on to a screen started
     * from here, so that it lists the same items.
     */
    public void putToIntent(Intent intent) {
        putUseCaseToIntent(intent, useCase);
        putFolderIdToIntent(intent, mediaFolderId);
        intent.putExtra(KEY_QUERY, query);
        intent.putExtra(KEY_FILTER_FAVORITES, filterFavorites);
        intent.putExtra(KEY_FILTER_VIDEOS, filterVideos);
        intent.putExtra(KEY_SORTING_ORDER, sortingOrder.name());
        intent.putExtra(KEY_MATCH_RECOGNIZED_TEXT, matchRecognizedText);
        intent.putExtra(KEY_MATCH_REVERSE_GEOCODED_ADDRESS, matchReverseGeocodedAddress);
    }

    public MediaFolder getMediaFolder() {
        return mediaFolder;
    }

    public void refreshMediaFolder(Context context) {
        Location location = UFS.currentLocation();
        mediaFolder = (isUseCaseViewFolder() && location != null) ? location.apiGetFolder(context, mediaFolderId) : null;
    }

    public void refreshMediaItemList(Context context) {
        loadMediaItemList(context);
    }

    /**
     * Newest items go first.
     */
    public void addToMediaItemList(MediaItem mediaItem) {
        mediaItemList.add(0, mediaItem);
    }

    public boolean isMediaItemPicker() {
        return isMediaItemPicker;
    }

    public boolean filterFavorites() {
        return filterFavorites;
    }

    public void invertFilterFavorites() {
        filterFavorites = !filterFavorites;
    }

    public boolean filterVideos() {
        return filterVideos;
    }

    public void invertFilterVideos() {
        filterVideos = !filterVideos;
    }

    public boolean matchRecognizedText() {
        return matchRecognizedText;
    }

    public void invertMatchRecognizedText() {
        matchRecognizedText = !matchRecognizedText;
    }

    public boolean matchReverseGeocodedAddress() {
        return matchReverseGeocodedAddress;
    }

    public void invertMatchPlaces() {
        matchReverseGeocodedAddress = !matchReverseGeocodedAddress;
    }

    public void setSortingOrder(ItemsSortingOrder sortingOrder) {
        this.sortingOrder = sortingOrder;
    }

    /**
     * Orders the list by the current sorting order.
     */
    public void SortMediaItems(Context context) {
        sortMediaItemList(sortingOrder, false);
    }

    /**
     * Orders the list as given. Persistently, in a folder, the new order is also stored as the
     * folder's order of its items.
     */
    public void SortMediaItems(Activity activity, ItemsSortingOrder sortingOrder, boolean reverse, boolean persistently) {
        sortMediaItemList(sortingOrder, reverse);
        Location location = UFS.currentLocation();
        if (persistently && isUseCaseViewFolder() && location != null) {
            List<Long> mediaItemIds = new ArrayList<>();
            for (MediaItem mediaItem : mediaItemList)
                mediaItemIds.add(mediaItem.getId());
            location.apiActionReorderMediaItemsInSimpleFolder(activity, new ReorderMediaItemsInSimpleFolderIF(mediaFolderId, mediaItemIds, false));
        }
    }
}
