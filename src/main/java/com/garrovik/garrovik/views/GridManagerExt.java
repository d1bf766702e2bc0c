package com.garrovik.garrovik.views;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;

public class GridManagerExt extends GridLayoutManager {
    public GridManagerExt(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass during item
     * animations.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
