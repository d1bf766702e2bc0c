package com.garrovik.garrovik.anim;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Keeps the scroll position of a grid in a bundle between a save and a later restore, also onto a
 * new layout manager. Restoring without a saved position does nothing.
 */
public class LayoutScrollPosition {
    private static final String KEY_LAYOUT_MANAGER_STATE = "layoutManagerState";
    private final Bundle bundle = new Bundle();

    public void SaveToBundle(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager != null)
            bundle.putParcelable(KEY_LAYOUT_MANAGER_STATE, layoutManager.onSaveInstanceState());
    }

    public void RestoreFromBundle(RecyclerView.LayoutManager layoutManager) {
        Parcelable state = bundle.getParcelable(KEY_LAYOUT_MANAGER_STATE);
        if (layoutManager != null && state != null)
            layoutManager.onRestoreInstanceState(state);
    }
}
