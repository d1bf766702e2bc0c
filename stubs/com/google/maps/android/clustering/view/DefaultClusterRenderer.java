// Stand-in for maps-utils DefaultClusterRenderer (maps are stood in for by rule): one marker per cluster, titled with its size, or one per item for small clusters.
package com.google.maps.android.clustering.view;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();
    private final Map<Marker, T> itemMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(@NonNull Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : clusterMarkers.keySet())
            marker.remove();
        for (Marker marker : itemMarkers.keySet())
            marker.remove();
        clusterMarkers.clear();
        itemMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            // Cluster markers are titled with the exact size, unlike maps-utils, which draws an
            // icon whose text rounds sizes of 10 and up down to a bucket such as 20+.
            if (shouldRenderAsCluster(cluster))
                clusterMarkers.put(map.addMarker(new MarkerOptions().position(cluster.getPosition()).title(String.valueOf(cluster.getSize()))), cluster);
            else
                for (T item : cluster.getItems())
                    itemMarkers.put(map.addMarker(new MarkerOptions().position(item.getPosition())), item);
        }
    }

    @Override
    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    @Override
    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
