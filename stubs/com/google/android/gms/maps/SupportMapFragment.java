// Stand-in for the Maps SDK SupportMapFragment (maps are stood in for by rule): a fragment whose view holds the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap googleMap;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map is ready once its view has been laid out. */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.post(() -> {
            googleMap = new GoogleMap((FrameLayout) view);
            notifyCallbacks();
        });
    }

    @Override
    public void onDestroyView() {
        googleMap = null;
        super.onDestroyView();
    }

    public void getMapAsync(@NonNull OnMapReadyCallback callback) {
        callbacks.add(callback);
        if (googleMap != null)
            notifyCallbacks();
    }

    private void notifyCallbacks() {
        while (!callbacks.isEmpty())
            callbacks.remove(0).onMapReady(googleMap);
    }
}
