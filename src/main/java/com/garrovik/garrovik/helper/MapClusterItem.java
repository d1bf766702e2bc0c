/*
 * Pairs a fixed map position with the media item it stands for, so the clustering library can
 * place and group it. Both values are set once in the constructor and never change.
 */
package com.garrovik.garrovik.helper;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.garrovik.garrovik.ufs.location.MediaItem;

/**
 * A media item placed on the map at its stored location.
 */
public class MapClusterItem implements ClusterItem {

    private final LatLng position;
    private final MediaItem mediaItem;

    public MapClusterItem(LatLng position, MediaItem mediaItem) {
        this.position = position;
        this.mediaItem = mediaItem;
    }

    @NonNull
    @Override
    public LatLng getPosition() {
        return position;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }
}
