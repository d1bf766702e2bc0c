// Stand-in for Maps SDK Marker (maps are stood in for by rule): a marker shown as a tappable label on the map view.
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public final class Marker {
    private final LatLng position;
    private final View view;

    public Marker(@NonNull MarkerOptions options, @NonNull View view) {
        this.position = options.getPosition();
        this.view = view;
    }

    @NonNull
    public LatLng getPosition() {
        return position;
    }

    @NonNull
    public View getView() {
        return view;
    }

    public void remove() {
        if (view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
    }
}
