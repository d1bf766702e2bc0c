/*
 * Shows a video surface that the user can pinch-zoom, pan and double-tap-zoom, and that reports
 * single taps to a listener. Every gesture edits one Matrix plus the scale value saveScale, then
 * hands the matrix to setTransform. The touch listener feeds each event to a ScaleGestureDetector
 * and a GestureDetector before its own switch, so their callbacks set the mode and flags that the
 * switch then reads. The matrix from before the first zoom is kept and restored whenever the view
 * returns to scale 1, and the shared preference VIDEO_IS_ZOOMED follows the zoom state.
 */
package com.garrovik.garrovik.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppPreferences;

public class ZoomableTextureView extends TextureView {
    private final Context context;
    private final int ANIMATION_DURATION = 200;
    private float currentScale = 1.0F;
    private final float initialScale = 1.0F;

    private boolean isDoubleClick = false;
    /**
     * Clamp bounds for pinch zoom in onScale. XML attributes and restored instance state can
     * override them.
     */
    private float minScale = 0.6F;
    private float maxScale = 32.0F;
    /**
     * right and bottom are how far the content may be shifted left and up before its edge passes
     * the view edge. saveScale is the zoom factor that all gestures accumulate into.
     */
    private float right, bottom, saveScale = 1F;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Scratch buffer for reading the matrix's translation on each touch event, allocated by the
     * touch listener's constructor.
     */
    private float[] m;

    private int mode = NONE;
    private Matrix matrix = new Matrix();
    private Matrix originalMatrix = new Matrix();
    private boolean matrixSaved = false;
    private PointF last = new PointF();
    private PointF start = new PointF();
    private boolean isMoving = false, isZoomingOut = false, isZoomingFromDoubleClick = false;
    private static final String MIN_SCALE_KEY = "minScale";
    private static final String MAX_SCALE_KEY = "maxScale";
    private static final String SUPERSTATE_KEY = "superState";
    /**
     * A value of -1 means no focus has been recorded yet. onDoubleTap only uses a stored focus
     * when both coordinates are positive.
     */
    private float focusX = -1F, focusY = -1F, doubleTapFocusX = -1F, doubleTapFocusY = -1F;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector doubleTapListener;
    private OnZoomableTextureViewClickListener zoomableTextureViewClickListener;
    private ZoomableExoPlayerView playerView;


    public void setOnZoomableTextureViewClickListener(OnZoomableTextureViewClickListener zoomableTextureViewClickListener) {
        this.zoomableTextureViewClickListener = zoomableTextureViewClickListener;
    }

    public ZoomableTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView(attrs);
    }

    public ZoomableTextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView(attrs);
    }

    public ZoomableTextureView(Context context, ZoomableExoPlayerView playerView) {
        super(context);
        this.context = context;
        this.playerView = playerView;
        initView(null);
    }

    /**
     * Only the zoom limits are saved, not the current zoom or pan. The superclass state is wrapped
     * in the same Bundle.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(SUPERSTATE_KEY, super.onSaveInstanceState());
        bundle.putFloat(MIN_SCALE_KEY, minScale);
        bundle.putFloat(MAX_SCALE_KEY, maxScale);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            minScale = bundle.getFloat(MIN_SCALE_KEY, minScale);
            maxScale = bundle.getFloat(MAX_SCALE_KEY, maxScale);
            // Unwraps the superclass state so super receives the object it produced rather than
            // the Bundle wrapper.
            state = bundle.getParcelable(SUPERSTATE_KEY);
        }
        super.onRestoreInstanceState(state);
    }

    private void initView(AttributeSet attrs) {
        // Style index 1 feeds minScale and index 0 feeds maxScale, each falling back to its
        // current field value.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ZoomableTextureView, 0, 0);
        try {
            minScale = attributes.getFloat(1, minScale);
            maxScale = attributes.getFloat(0, maxScale);
        } finally {
            attributes.recycle();
        }
        // Creating the listener also builds both gesture detectors and the matrix buffer, so touch
        // handling depends on this call.
        setOnTouchListener(new ZoomOnTouchListeners());
    }

    /**
     * Animates saveScale to newScale over 200 ms. Each frame replaces the whole matrix with a pure
     * scale about the focus, which drops any earlier pan. When zooming out, the end callback
     * restores the saved original matrix so no rounding from the last frame remains.
     */
    private void animateZoom(float newScale, boolean isZoomingIn, float focusX, float focusY) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(saveScale, newScale);
        valueAnimator.setDuration(ANIMATION_DURATION);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scaleFactor = (float) animation.getAnimatedValue();
                currentScale = scaleFactor;
                saveScale = scaleFactor;
                matrix.setScale(currentScale, currentScale, focusX, focusY);
                right = getWidth();
                bottom = getHeight();
                setTransform(matrix);
                invalidate();
            }
        });
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isZoomingIn)
                    resetScaleFactor();
            }
        });
        valueAnimator.start();
    }

    /**
     * Puts the view back at scale 1 with the matrix saved before the first zoom, and clears the
     * zoomed preference that onScale and onDoubleTap set to true.
     */
    public void resetScaleFactor() {
        matrix.reset();
        matrix.set(originalMatrix);
        saveScale = initialScale;
        currentScale = initialScale;
        setTransform(matrix);
        invalidate();
        invalidate();
        AppPreferences.getInstance(context).putBool("VIDEO_IS_ZOOMED", false);
    }

    /**
     * Dispatches raw touch events to the pinch and double-tap detectors and handles dragging, the
     * snap back from below scale 1, and the delayed single-tap callback.
     */
    private class ZoomOnTouchListeners implements OnTouchListener {
        public ZoomOnTouchListeners() {
            m = new float[9];
            scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
            doubleTapListener = new GestureDetector(context, new DoubleTapListener());
        }

        /**
         * Records the pre-zoom matrix only once. Later zooms must not overwrite it, because reset
         * restores exactly this state.
         */
        private void SaveOriginalMatrixIfNotYetSaved() {
            if (!matrixSaved) {
                originalMatrix.set(matrix);
                matrixSaved = true;
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The detectors run before the switch so that onScaleBegin and onDoubleTap can change
            // mode and the flags for this same event.
            scaleDetector.onTouchEvent(motionEvent);
            doubleTapListener.onTouchEvent(motionEvent);
            matrix.getValues(m);
            // Current translation, read before this event's move is applied. The clamps below
            // compare against it.
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];

            PointF currentPoint = new PointF(motionEvent.getX(), motionEvent.getY());
            switch (motionEvent.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(motionEvent.getX(), motionEvent.getY());
                    start.set(last);
                    // A new gesture starts as a drag. isMoving is cleared so this touch can still
                    // count as a tap.
                    mode = DRAG;
                    isMoving = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float deltaX = currentPoint.x - last.x;
                    float deltaY = currentPoint.y - last.y;
                    // Panning is allowed while pinching in, while dragging at a scale above 1, or
                    // after a double-tap zoom. Example: width 1000 and scale 2 give right = 1000.
                    // With x = -900 and deltaX = -200 the target -1100 is below -1000, so deltaX
                    // becomes 900 - 1000 = -100 and x stops at -1000.
                    if ((mode == ZOOM && !isZoomingOut) || mode == DRAG && (saveScale > initialScale) || isZoomingFromDoubleClick) {
                        // keep the translated content within the scaled bounds
                        if (y + deltaY > 0) {
                            deltaY = (-y);
                        } else if (y + deltaY < -bottom)
                            deltaY = (-y - bottom);

                        if (x + deltaX > 0) {
                            deltaX = (-x);
                        } else if (x + deltaX < -right)
                            deltaX = (-x - right);

                        matrix.postTranslate(deltaX, deltaY);
                        last.set(currentPoint.x, currentPoint.y);
                    }

                    // Movement of more than 1 px from the down point on either axis marks the
                    // touch as a drag, which suppresses the click callback.
                    if (Math.abs(currentPoint.x - start.x) > 1 || Math.abs(currentPoint.y - start.y) > 1)
                        isMoving = true;
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    // If a pinch left the content smaller than scale 1, it springs back to 1 about
                    // the event's first pointer and then resets to the original matrix.
                    if (saveScale < initialScale) {
                        final float pivotX = motionEvent.getX(), pivotY = motionEvent.getY();
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(saveScale, initialScale);
                        valueAnimator.setDuration(ANIMATION_DURATION);
                        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float scaleFactor = (float) animation.getAnimatedValue();
                                matrix.setScale(scaleFactor, scaleFactor, pivotX, pivotY);
                                currentScale = scaleFactor;
                                saveScale = scaleFactor;
                                setTransform(matrix);
                                invalidate();
                            }
                        });
                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                resetScaleFactor();
                            }
                        });
                        valueAnimator.start();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to zoom mode and restarts the tracking points from
                    // the first pointer's position.
                    last.set(motionEvent.getX(), motionEvent.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;
            }
            setTransform(matrix);
            invalidate();
            // getAction with no pointer bits equals ACTION_UP only when the last finger lifts, so
            // multi-finger releases never fire a click.
            if (!isMoving && motionEvent.getAction() == MotionEvent.ACTION_UP) {
                // The click is delayed by the double-tap timeout so a double tap can set
                // isDoubleClick first. The flag is cleared 500 ms later.
                new Handler().postDelayed(() -> {
                    if (!isDoubleClick && zoomableTextureViewClickListener != null) {
                        zoomableTextureViewClickListener.onPlayerViewClicked();
                    }
                    new Handler().postDelayed(() -> isDoubleClick = false, 500);
                }, ViewConfiguration.getDoubleTapTimeout());
            }
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Each pinch starts by assuming it zooms in. onScale sets isZoomingOut once any
                // step shrinks, which also stops panning until the next pinch.
                mode = ZOOM;
                isZoomingOut = false;
                SaveOriginalMatrixIfNotYetSaved();
                // The focus is fixed at pinch start and reused for every step and for a later
                // double-tap zoom-out.
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Applies the step factor to saveScale and clamps it. The factor actually posted
                // is the ratio of new to old scale. Example: at 30 with max 32, a factor of 1.2
                // gives 36, clamped to 32, so the matrix is scaled by 32/30 ≈ 1.067 and stays in
                // step with saveScale.
                float scaleFactor = detector.getScaleFactor();
                if (scaleFactor < 1)
                    isZoomingOut = true;
                // A pinch ends the double-tap zoom state, so panning then follows the pinch rules.
                isZoomingFromDoubleClick = false;
                float origScale = saveScale;
                saveScale *= scaleFactor;
                saveScale = Math.max(minScale, Math.min(saveScale, maxScale));
                // At a clamp limit the scale does not change, so the matrix and the pan limits are
                // left alone.
                if (saveScale != origScale) {
                    scaleFactor = saveScale / origScale;
                    matrix.postScale(scaleFactor, scaleFactor, focusX, focusY);

                    currentScale = saveScale;
                    // Pan limit is the extra scaled width. For example, 1000 px at scale 1.8 gives
                    // 800 px.
                    right = getWidth() * saveScale - getWidth();
                    bottom = getHeight() * saveScale - getHeight();
                    setTransform(matrix);
                    invalidate();
                }
                AppPreferences.getInstance(context).putBool("VIDEO_IS_ZOOMED", true);
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                super.onScaleEnd(detector);
            }
        }

        private class DoubleTapListener extends GestureDetector.SimpleOnGestureListener {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Marks the gesture as a double tap so the pending single-tap callback skips the
                // listener. Zoomed in, it animates back to 1. Otherwise it zooms to 2 at the tap
                // point.
                isDoubleClick = true;
                float newScale = 1f;
                float newFocusX, newFocusY;
                boolean isZoomingIn;
                if (saveScale > initialScale) { //when zooming out with double tap gesture
                    // For the zoom-out pivot, the last double-tap point is preferred if that zoom
                    // came from a double tap, then the last pinch focus, then this tap's position.
                    if (doubleTapFocusX > 0 && doubleTapFocusY > 0 && isZoomingFromDoubleClick) {
                        newFocusX = doubleTapFocusX;
                        newFocusY = doubleTapFocusY;
                    } else if (focusX > 0 && focusY > 0) {
                        newFocusX = focusX;
                        newFocusY = focusY;
                    } else {
                        newFocusX = e.getX();
                        newFocusY = e.getY();
                    }
                    isZoomingIn = false;
                    isZoomingFromDoubleClick = false;
                } else { //when zooming in with double tap gesture
                    SaveOriginalMatrixIfNotYetSaved();
                    newScale = 2f;
                    newFocusX = e.getX();
                    newFocusY = e.getY();
                    isZoomingIn = true;
                    // Stored so that the next double tap zooms out about the same point it zoomed
                    // in on.
                    doubleTapFocusX = newFocusX;
                    doubleTapFocusY = newFocusY;
                    isZoomingFromDoubleClick = true;
                    AppPreferences.getInstance(context).putBool("VIDEO_IS_ZOOMED", true);
                }
                animateZoom(newScale, isZoomingIn, newFocusX, newFocusY);
                return true;
            }
        }
    }

    /**
     * Called for a tap that was neither a drag nor part of a double tap, after the double-tap
     * timeout.
     */
    public interface OnZoomableTextureViewClickListener {
        void onPlayerViewClicked();
    }
}
