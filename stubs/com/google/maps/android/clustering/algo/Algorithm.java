// Stand-in for maps-utils clustering Algorithm (maps are stood in for by rule).
package com.google.maps.android.clustering.algo;

import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.util.Set;

public interface Algorithm<T extends ClusterItem> {
    void addItem(T item);

    Set<? extends Cluster<T>> getClusters(float zoom);
}
