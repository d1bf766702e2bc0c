/*
 * A RecyclerView grid layout manager that behaves as GridLayoutManager but turns off predictive
 * item animations.
 */
package com.garrovik.garrovik.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridLayoutManagerWithoutPredictiveItemAnimations extends GridLayoutManager {
    public GridLayoutManagerWithoutPredictiveItemAnimations(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        // With false, RecyclerView animates item changes without a pre-layout pass over the old
        // positions.
        return false;
    }
}
