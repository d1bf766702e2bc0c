/*
 * Request changing one media item's orientation to the given int, passed through unchanged with no
 * range check here.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemOrientationIF extends ExistingDBItemIF {
    private final int orientation;

    public SetMediaItemOrientationIF(long itemId, long parentId, int orientation) {
        super(itemId, parentId);
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }
}
