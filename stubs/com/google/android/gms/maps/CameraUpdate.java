// Stand-in for Maps SDK CameraUpdate (maps are stood in for by rule): a camera move, worked out against the map view's size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** Bounds get the largest zoom that fits them, less the padding, into the view; a view not laid out yet has no room. */
    CameraPosition resolve(int width, int height) {
        if (bounds == null)
            return new CameraPosition(target, GoogleMap.clampZoom(zoom));
        int w = width - 2 * padding, h = height - 2 * padding;
        if (w <= 0 || h <= 0)
            throw new IllegalStateException("Map view of " + width + "x" + height + " px has no room for bounds with padding " + padding);
        double dx = GoogleMap.worldX(bounds.northeast) - GoogleMap.worldX(bounds.southwest);
        double dy = GoogleMap.worldY(bounds.southwest) - GoogleMap.worldY(bounds.northeast);
        double z = Math.min(Math.log(w / (GoogleMap.WORLD_SIZE_AT_ZOOM_0 * dx)), Math.log(h / (GoogleMap.WORLD_SIZE_AT_ZOOM_0 * dy))) / Math.log(2);
        return new CameraPosition(bounds.getCenter(), GoogleMap.clampZoom((float) z));
    }
}
