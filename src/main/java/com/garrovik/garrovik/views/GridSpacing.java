/*
 * Gives every RecyclerView item the same inset on all four sides, converting the dp values to
 * pixels on each call from the view's display density. Between neighbouring cells the two insets
 * add up, so the gap is twice the spacing, while the outer edges get it once.
 */
package com.garrovik.garrovik.views;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration giving every grid cell the same horizontal and vertical spacing (in dp) on each
 * side.
 */
public class GridSpacing extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;

    public GridSpacing(int horizontalSpacing, int verticalSpacing) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        float density = view.getResources().getDisplayMetrics().density;
        // Example: 3 dp at density 2.75 is 8.25, which rounds to 8 px.
        int horizontal = Math.round(horizontalSpacing * density);
        int vertical = Math.round(verticalSpacing * density);
        outRect.set(horizontal, vertical, horizontal, vertical);
    }
}
