// Stand-in for the Maps SDK GoogleMap (maps are stood in for by rule): a camera over a Mercator world, with markers as tappable labels in the map view.
package com.google.android.gms.maps;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {
    static final double WORLD_SIZE_AT_ZOOM_0 = 256;
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final FrameLayout mapView;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener onCameraIdleListener;
    private OnMarkerClickListener onMarkerClickListener;

    GoogleMap(FrameLayout mapView) {
        this.mapView = mapView;
        mapView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> placeMarkers());
    }

    @NonNull
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    @NonNull
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    /** Moves at once; the camera is then idle. */
    public void moveCamera(@NonNull CameraUpdate update) {
        cameraPosition = update.resolve(mapView.getWidth(), mapView.getHeight());
        placeMarkers();
        if (onCameraIdleListener != null)
            onCameraIdleListener.onCameraIdle();
    }

    public Marker addMarker(@NonNull MarkerOptions options) {
        TextView label = new TextView(mapView.getContext());
        label.setText(options.getTitle() != null ? options.getTitle() : "\u25CF");
        Marker marker = new Marker(options, label);
        label.setTag(marker);
        label.setOnClickListener(v -> {
            if (onMarkerClickListener != null)
                onMarkerClickListener.onMarkerClick(marker);
        });
        mapView.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeMarker(marker);
        return marker;
    }

    private void placeMarkers() {
        for (int i = 0; i < mapView.getChildCount(); i++)
            placeMarker((Marker) mapView.getChildAt(i).getTag());
    }

    /** The camera target sits at the view's centre; one world spans 256 px at zoom 0 and doubles per zoom level. */
    private void placeMarker(Marker marker) {
        double scale = WORLD_SIZE_AT_ZOOM_0 * Math.pow(2, cameraPosition.zoom);
        marker.getView().setTranslationX((float) ((worldX(marker.getPosition()) - worldX(cameraPosition.target)) * scale + mapView.getWidth() / 2.0));
        marker.getView().setTranslationY((float) ((worldY(marker.getPosition()) - worldY(cameraPosition.target)) * scale + mapView.getHeight() / 2.0));
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Web Mercator x of a point, from 0 (180 W) to 1 (180 E). */
    static double worldX(LatLng p) {
        return p.longitude / 360.0 + 0.5;
    }

    /** Web Mercator y of a point, from 0 (north edge) to 1 (south edge). */
    static double worldY(LatLng p) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, p.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(@NonNull Marker marker);
    }
}
