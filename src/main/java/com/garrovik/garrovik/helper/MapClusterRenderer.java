package com.garrovik.garrovik.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws every group of two or more media items as one cluster marker, so items taken at the same
 * spot never lie hidden under each other and a tap opens them all together.
 */
public class MapClusterRenderer extends DefaultClusterRenderer<MapClusterItem> {

    public MapClusterRenderer(Context context, GoogleMap map, ClusterManager<MapClusterItem> clusterManager) {
        super(context, map, clusterManager);
    }

    @Override
    protected boolean shouldRenderAsCluster(@NonNull Cluster<MapClusterItem> cluster) {
        return cluster.getSize() > 1;
    }
}
