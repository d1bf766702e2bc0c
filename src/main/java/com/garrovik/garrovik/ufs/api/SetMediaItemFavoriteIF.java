/*
 * Request setting one media item's favorite state to the given boolean, alongside its id and
 * parent id.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemFavoriteIF extends ExistingDBItemIF  {
    private final boolean favorite;

    public SetMediaItemFavoriteIF(long itemId, long parentId, boolean favorite) {
        super(itemId, parentId);
        this.favorite = favorite;
    }

    public boolean getFavorite() {
        return favorite;
    }
}
