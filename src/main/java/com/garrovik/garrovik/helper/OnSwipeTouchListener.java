/*
 * Passes every touch event on the view to a GestureDetector. Its fling callback turns the fling's
 * start and end points into a swipe direction and calls one of two hooks that subclasses override.
 * Both hooks do nothing by default.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal flings as onSwipeLeft (right to left) and onSwipeRight (left to right).
 * The direction comes from Utils.getSwipeGesture; vertical flings are ignored.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down keeps the view delivering the rest of the gesture to this
                // listener; without it no later move or fling would reach the detector.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The first event can be null when the detector did not see the gesture's down
                // event; such a fling is ignored.
                if (e1 == null || e2 == null)
                    return false;
                switch (Utils.getSwipeGesture(e1.getX(), e1.getY(), e2.getX(), e2.getY())) {
                    case LEFT:
                        onSwipeLeft();
                        return true;
                    case RIGHT:
                        onSwipeRight();
                        return true;
                    // Any other direction, such as a vertical swipe, leaves the fling unconsumed.
                    default:
                        return false;
                }
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's answer is passed on, so the view treats as consumed only the events the
        // detector handled.
        return gestureDetector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
