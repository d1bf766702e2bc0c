/*
 * Zooms and pans by changing this view's own scale and translation properties, not an image
 * matrix. Each touch event is copied, mapped through the view's current transform, and fed to a
 * pinch detector and a tap detector; a one-finger move while zoomed pans. Every zoom goes through
 * zoomTo, which keeps the focus point fixed and then lets moveBy clamp the translation. Animated
 * zooms call zoomTo on each frame, and starting one cancels the one before. A pinch may shrink the
 * view below 1× and springs back when it ends.
 */
package com.garrovik.garrovik.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view with pinch zoom, panning while zoomed and double-tap zoom, done by scaling and moving
 * the view itself. A single tap is a click. Touch positions are taken before the view's own
 * transformation, so they do not move with the zoom.
 */
public class ZoomableImageView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 5f;
    private static final float DOUBLE_TAP_SCALE = 2.5f;

    private final ScaleGestureDetector scaleGestureDetector;
    private final GestureDetector gestureDetector;
    /**
     * At most one zoom animation is tracked here; animateZoomTo cancels it before replacing it.
     */
    private ValueAnimator animator;
    /**
     * Values from the previous event, in transformed coordinates. Panning happens only when this
     * move and the previous event both had exactly one finger.
     */
    private float lastX, lastY;
    private int lastPointerCount;

    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is relative to the current scale: at 2× a factor of 1.1 gives 2.2.
                zoomTo(getScaleX() * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // Only an undershoot snaps back; a pinch that ends anywhere from 1× to 5× stays
                // where it is.
                if (getScaleX() < MIN_SCALE)
                    animateZoomTo(MIN_SCALE, detector.getFocusX(), detector.getFocusY());
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Confirmed taps wait out the double-tap window, so a double tap does not also
                // click.
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // This toggles: any zoom above 1× returns to 1×, so 3.7× goes to 1×, not to 2.5×.
                animateZoomTo(isNotZoomed() ? DOUBLE_TAP_SCALE : MIN_SCALE, e.getX(), e.getY());
                return true;
            }
        });
    }

    public boolean isNotZoomed() {
        // Only X is checked; zoomTo always sets X and Y to the same scale.
        return getScaleX() <= MIN_SCALE;
    }

    /**
     * True while a pinch is going on.
     */
    public boolean isScaleChanged() {
        return scaleGestureDetector.isInProgress();
    }

    public boolean getAnimationActiveState() {
        return animator != null && animator.isRunning();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The copy is needed because transform changes the event in place; it is recycled at the
        // end.
        MotionEvent parentEvent = MotionEvent.obtain(event);
        // getMatrix includes the current scale and translation, so positions come out as if the
        // view had not moved. Without this, each zoom step would shift the coordinates of the next
        // event, and pinch focus and pan deltas would feed back.
        parentEvent.transform(getMatrix());
        scaleGestureDetector.onTouchEvent(parentEvent);
        gestureDetector.onTouchEvent(parentEvent);
        int pointerCount = parentEvent.getPointerCount();
        if (parentEvent.getActionMasked() == MotionEvent.ACTION_MOVE && pointerCount == 1 && lastPointerCount == 1
                && !scaleGestureDetector.isInProgress() && !isNotZoomed()) {
            moveBy(parentEvent.getX() - lastX, parentEvent.getY() - lastY);
        }
        lastX = parentEvent.getX();
        lastY = parentEvent.getY();
        // During ACTION_POINTER_UP the count still includes the finger being lifted. The first
        // one-finger move afterwards therefore only records the remaining finger's position,
        // instead of panning by the jump between the two fingers.
        lastPointerCount = parentEvent.getActionMasked() == MotionEvent.ACTION_UP ? 0 : pointerCount;
        parentEvent.recycle();
        // Returning true for every event keeps the rest of the gesture coming to this view.
        return true;
    }

    /**
     * Zooms keeping the given point (untransformed view coordinates) where it is.
     */
    private void zoomTo(float scale, float focusX, float focusY) {
        // This lower bound lets a pinch go down to 0.8× before the spring back.
        scale = Math.max(MIN_SCALE * 0.8f, Math.min(MAX_SCALE, scale));
        float oldScale = getScaleX();
        float centerX = getPivotX();
        float centerY = getPivotY();
        // Screen x of a point p is pivot + translation + (p − pivot) × scale; this solves for the
        // translation that keeps the focus point in place. Example: width 1000, pivot 500, 1×,
        // translation 0, focus 800, new scale 2 gives 300 − 300 × 2 = −300, and 500 − 300 + 300 ×
        // 2 = 800 again.
        float translationX = focusX - centerX - (focusX - centerX - getTranslationX()) * scale / oldScale;
        float translationY = focusY - centerY - (focusY - centerY - getTranslationY()) * scale / oldScale;
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(translationX);
        setTranslationY(translationY);
        // This clamps the result. At 1× or below the limit is 0, so the translation resets and the
        // view is centred again.
        moveBy(0, 0);
    }

    /**
     * Moves the zoomed view, never so far that its edge comes inside the original bounds.
     */
    private void moveBy(float dx, float dy) {
        // Half the overflow of the scaled width: a 1000 px view at 2× is 2000 px wide, so it may
        // shift up to 500 px either way.
        float maxX = Math.max(0, getWidth() * (getScaleX() - 1) / 2);
        float maxY = Math.max(0, getHeight() * (getScaleY() - 1) / 2);
        setTranslationX(Math.max(-maxX, Math.min(maxX, getTranslationX() + dx)));
        setTranslationY(Math.max(-maxY, Math.min(maxY, getTranslationY() + dy)));
    }

    private void animateZoomTo(float scale, float focusX, float focusY) {
        if (animator != null)
            animator.cancel();
        // Starting from the current scale means an animation that interrupts another continues
        // from where the view is now.
        animator = ValueAnimator.ofFloat(getScaleX(), scale);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> zoomTo((float) animation.getAnimatedValue(), focusX, focusY));
        animator.start();
    }
}
