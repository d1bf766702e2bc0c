// Stand-in for maps-utils ClusterItem (maps are stood in for by rule): something placed on the map.
package com.google.maps.android.clustering;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    @NonNull
    LatLng getPosition();
}
