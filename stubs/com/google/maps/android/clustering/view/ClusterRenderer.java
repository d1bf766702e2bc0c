// Stand-in for maps-utils ClusterRenderer (maps are stood in for by rule): draws clusters as markers and tells which marker shows what.
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface ClusterRenderer<T extends ClusterItem> {
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    /** The cluster a marker shows, or null. */
    Cluster<T> getCluster(Marker marker);

    /** The single item a marker shows, or null. */
    T getClusterItem(Marker marker);
}
