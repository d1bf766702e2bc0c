// Stand-in for Maps SDK UiSettings (maps are stood in for by rule): keeps the settings made (the stand-in map has no toolbar to show).
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
