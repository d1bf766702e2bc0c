/*
 * Adapts a MediaItem for the RecyclerView selection library, using the item's id as the selection
 * key and reporting position 0 for every item.
 */
package com.garrovik.garrovik.models;

import androidx.recyclerview.selection.ItemDetailsLookup;

public class MediaItemDetails extends ItemDetailsLookup.ItemDetails<Long> {

    MediaItem mediaItem;

    public MediaItemDetails(MediaItem mediaItem) {
        super();
        this.mediaItem = mediaItem;
    }

    @Override
    public Long getSelectionKey() {
        return mediaItem.getId();
    }

    @Override
    public int getPosition() {
        return 0;
    }

}
