package com.garrovik.garrovik.helper;

import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Once startDragSelection is called (on a long press), takes over the touch events of the
 * RecyclerView: the position under the finger extends the selected range, and near the top or
 * bottom edge the list scrolls by itself. Lifting the finger ends the drag.
 */
public class DragSelectTouchListener implements RecyclerView.OnItemTouchListener {
    public interface OnDragSelectListener {
        void onSelectionStarted(int start);

        void onSelectChange(int oldMin, int oldMax, int newMin, int newMax);
    }

    private static final int HOTSPOT_HEIGHT_DP = 56;

    private OnDragSelectListener selectListener;
    private int maxScrollDistance = 16;
    private int topOffset = 0;
    private int bottomOffset = 0;
    private boolean scrollAboveTopRegion = false;
    private boolean scrollBelowBottomRegion = false;

    private RecyclerView recyclerView;
    private boolean active = false;
    private int start = RecyclerView.NO_POSITION;
    private int min, max;
    private int scrollDistance = 0;
    private float lastX, lastY;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (recyclerView != null && scrollDistance != 0) {
                recyclerView.scrollBy(0, scrollDistance);
                updateSelectedRange(recyclerView, lastX, lastY);
                recyclerView.postOnAnimation(this);
            }
        }
    };

    public DragSelectTouchListener withSelectListener(OnDragSelectListener selectListener) {
        this.selectListener = selectListener;
        return this;
    }

    public DragSelectTouchListener withMaxScrollDistance(int maxScrollDistance) {
        this.maxScrollDistance = maxScrollDistance;
        return this;
    }

    public DragSelectTouchListener withTopOffset(int topOffset) {
        this.topOffset = topOffset;
        return this;
    }

    public DragSelectTouchListener withBottomOffset(int bottomOffset) {
        this.bottomOffset = bottomOffset;
        return this;
    }

    /**
     * Whether the list still scrolls when the finger is above the top scroll region.
     */
    public DragSelectTouchListener withScrollAboveTopRegion(boolean scrollAboveTopRegion) {
        this.scrollAboveTopRegion = scrollAboveTopRegion;
        return this;
    }

    /**
     * Whether the list still scrolls when the finger is below the bottom scroll region.
     */
    public DragSelectTouchListener withScrollBelowTopRegion(boolean scrollBelowBottomRegion) {
        this.scrollBelowBottomRegion = scrollBelowBottomRegion;
        return this;
    }

    /**
     * Starts a drag at the given adapter position. A second call for the position the current drag
     * started at changes nothing.
     */
    public void startDragSelection(int position) {
        if (position == RecyclerView.NO_POSITION || (active && position == start))
            return;
        active = true;
        start = min = max = position;
        if (selectListener != null)
            selectListener.onSelectionStarted(position);
    }

    /**
     * Ends the drag; with stopScrolling also any running auto scroll.
     */
    public void reset(boolean stopScrolling) {
        active = false;
        start = RecyclerView.NO_POSITION;
        if (stopScrolling) {
            scrollDistance = 0;
            if (recyclerView != null)
                recyclerView.removeCallbacks(scrollRunnable);
        }
    }

    /**
     * A new touch or a lifted finger ends a drag still marked active (e.g. one started by a tap),
     * so the next start on the same position counts again.
     */
    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        recyclerView = rv;
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            reset(true);
            return false;
        }
        return active && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (!active)
            return;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                lastX = e.getX();
                lastY = e.getY();
                updateSelectedRange(rv, lastX, lastY);
                updateAutoScroll(rv, lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                reset(true);
                break;
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    private void updateSelectedRange(RecyclerView rv, float x, float y) {
        View child = rv.findChildViewUnder(x, y);
        int position = child == null ? RecyclerView.NO_POSITION : rv.getChildAdapterPosition(child);
        if (!active || position == RecyclerView.NO_POSITION)
            return;
        int newMin = Math.min(start, position);
        int newMax = Math.max(start, position);
        if (newMin != min || newMax != max) {
            if (selectListener != null)
                selectListener.onSelectChange(min, max, newMin, newMax);
            min = newMin;
            max = newMax;
        }
    }

    /**
     * Inside the top or bottom scroll region the speed grows towards the edge, up to
     * maxScrollDistance dp per frame.
     */
    private void updateAutoScroll(RecyclerView rv, float y) {
        float density = rv.getResources().getDisplayMetrics().density;
        float hotspot = HOTSPOT_HEIGHT_DP * density;
        float maxDistance = maxScrollDistance * density;
        float topStart = topOffset * density;
        float bottomEnd = rv.getHeight() - bottomOffset * density;
        int distance = 0;
        if (y < topStart + hotspot && (y >= topStart || scrollAboveTopRegion))
            distance = -(int) (maxDistance * Math.min(1f, (topStart + hotspot - y) / hotspot));
        else if (y > bottomEnd - hotspot && (y <= bottomEnd || scrollBelowBottomRegion))
            distance = (int) (maxDistance * Math.min(1f, (y - (bottomEnd - hotspot)) / hotspot));
        boolean wasScrolling = scrollDistance != 0;
        scrollDistance = distance;
        if (distance != 0 && !wasScrolling)
            rv.postOnAnimation(scrollRunnable);
    }
}
