// Stand-in for Maps SDK OnMapReadyCallback (maps are stood in for by rule).
package com.google.android.gms.maps;

import androidx.annotation.NonNull;

public interface OnMapReadyCallback {
    void onMapReady(@NonNull GoogleMap googleMap);
}
