/*
 * A ViewPager that coordinates page swipes with zoomable images. canScroll makes the pager hold
 * still while the page's ZoomableImageView is zoomed. onInterceptTouchEvent adds up movement
 * across a gesture and declines to page in several cases: the motion is mostly vertical, a second
 * pointer went down, a page image is animating or rescaled, or the "VIDEO_IS_ZOOMED" preference is
 * set. reflectOnView has to run before touches arrive, because it loosens ViewPager's fling and
 * slop thresholds through reflection and binds the ReflectionWrapper fields that the touch
 * handlers read and write. Without it, those handlers hit null fields; the exceptions are sent to
 * GAT and the event is not intercepted.
 */
package com.garrovik.garrovik.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.ViewPager;

import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.ReflectionWrapper;
import com.garrovik.garrovik.views.ZoomableImageView;

import java.lang.reflect.Field;

public class ZoomableViewPager extends ViewPager {
	/**
	 * A plain ViewPager exists only so cls is ViewPager.class; getDeclaredField finds private
	 * fields only on their declaring class, not on this subclass.
	 */
	ViewPager hackForJavaReflection;
	Class cls;
	private boolean isSwipeEnabled = true;

	public ZoomableViewPager(Context context) {
		super(context);
		init();
		this.context = context;
	}

	public ZoomableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		this.context = context;
	}

	private void init() {
		hackForJavaReflection = new ViewPager(getContext());
		cls = hackForJavaReflection.getClass();
	}

	/**
	 * Sets minimum velocity 0, maximum 1000, fling distance 1 and touch slop 1, so a drag of about
	 * one pixel can start a page swipe. A missing field throws, is reported, and leaves every
	 * later assignment and binding undone.
	 */
	public void reflectOnView(){
		try {
			Field mMinimumVelocityField = cls.getDeclaredField("mMinimumVelocity");
			Field mMaximumVelocityField = cls.getDeclaredField("mMaximumVelocity");
			Field mFlingDistanceField = cls.getDeclaredField("mFlingDistance");
			Field mTouchSlopField = cls.getDeclaredField("mTouchSlop");

			mMinimumVelocityField.setAccessible( true );
			mMinimumVelocityField.set( this, 0 );

			mMaximumVelocityField.setAccessible(true);
			mMaximumVelocityField.set(this, 1000);

			mFlingDistanceField.setAccessible(true);
			mFlingDistanceField.set(this, 1);

			mTouchSlopField.setAccessible(true);
			mTouchSlopField.set(this, 1);

			lastX = ReflectionWrapper.ReflectAround(this, cls, "mLastMotionX");
			lastY = ReflectionWrapper.ReflectAround(this, cls, "mLastMotionY");
			initialX = ReflectionWrapper.ReflectAround(this, cls, "mInitialMotionX");
			initialY = ReflectionWrapper.ReflectAround(this, cls, "mInitialMotionY");
			isGutterDrag = ReflectionWrapper.ReflectAround(this, cls, "mIsUnableToDrag");
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}

	@Override
	public boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ZoomableViewPager)
			v = HandleZoomableViewPager(v, checkV, dx, x, y);

		if (v instanceof RelativeLayout || v instanceof ConstraintLayout)
			v = HandleGroupLayout(v, checkV, dx, x, y);

		if (v instanceof FrameLayout)
			return false;

		if (v == null)
			return true;

		ZoomableImageView rZoom = (ZoomableImageView) v;
		boolean result = rZoom.isNotZoomed();
		return !result;
	}

	/**
	 * Returns the first child, or null for an empty group, which canScroll treats as scrollable.
	 */
	View HandleGroupLayout(View v, boolean checkV, int dx, int x, int y) {
		ViewGroup rvg = (ViewGroup) v;
		if (rvg.getChildCount() > 0) {
			v = rvg.getChildAt(0);
		} else {
			v = null;
		}
		return v;
	}

	View HandleZoomableViewPager(View v, boolean checkV, int dx, int x, int y) {
		ZoomableViewPager rvp = (ZoomableViewPager) v;
		int scrollX = v.getScrollX();
		int scrollY = v.getScrollY();
		int count = rvp.getChildCount();
		// Find the child under the touch point, starting from the topmost one
		for (int i = count - 1; i >= 0; i--) {
			View child = rvp.getChildAt(i);

			// Adding the scroll offset turns the touch point into content coordinates matching the
			// child bounds: with scrollX 1080 and x 200, the test uses 1280 and hits a page
			// spanning 1080 to 2160.
			int translatedX = x + scrollX;
			int translatedY = y + scrollY;
			if (translatedX >= child.getLeft()
					&& translatedX < child.getRight()
					&& translatedY >= child.getTop() && translatedY < child.getBottom()) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Looks one level into ViewGroup pages at their first child; any image that is animating or
	 * has a changed scale counts as busy.
	 */
	public boolean isInternalViewBusy()	{
		int childCount = getChildCount();
		for (int i = 0 ; i < childCount ; i++)			{
			View child = getChildAt(i);
			if (child instanceof ViewGroup)
				child = ((ViewGroup) child).getChildAt(0);

			if (child instanceof ZoomableImageView) {
				ZoomableImageView iView = (ZoomableImageView) child;
				boolean isAnimating = iView.getAnimationActiveState();
				boolean isScaleWorked = iView.isScaleChanged();
				if (isAnimating || isScaleWorked) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Running sums of absolute movement in the current gesture. With totalInX 2 and totalInY 40,
	 * the ratio is 20, which reaches 16, so the gesture counts as vertical.
	 */
	float totalInX = 0, totalInY = 0;
	private static final float DELTA_RATIO_LIMIT = 16.0F;

	int triesCounter = 0;
	boolean blockHorizontal = false;
	boolean isTryingToBeVertical;

	ReflectionWrapper lastY, lastX;
	ReflectionWrapper initialY, initialX;
	ReflectionWrapper isGutterDrag;
	Context context;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = event.getAction();

		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger stops paging until a pointer lifts or the gesture ends, when
				// reset clears the flag.
				blockHorizontal = true;
				return false;
			case MotionEvent.ACTION_MOVE:
				// The preference is read on every move; while a video is zoomed, nothing is
				// intercepted.
				boolean isVideoZoomed = AppPreferences.getInstance(context).getBool("VIDEO_IS_ZOOMED", false);
				isSwipeEnabled = !isVideoZoomed;

				if (isVideoZoomed)
					return false;
				
				try {
					// onTouchEvent stores lastY with the same +30 offset, so this delta compares
					// like with like.
					float movingInY = event.getY() + 30;
					float movingInX = event.getX();
					float lastMotionX = lastX.getFloat();
					float lastMotionY = lastY.getFloat();

					float deltaInX = movingInX - lastMotionX;
					float deltaInY = movingInY - lastMotionY;

					totalInX += Math.abs(deltaInX);
					totalInY += Math.abs(deltaInY);

					// Prevents division by zero; with no horizontal movement, any vertical total
					// of 16 or more counts as vertical.
					if (totalInX == 0f)
						totalInX = 1;

					isTryingToBeVertical = Math.abs(totalInY / totalInX) >= DELTA_RATIO_LIMIT;

					boolean isInternalViewBusy = isInternalViewBusy();

					// Once blocked, every later move in the gesture returns false until reset.
					if (blockHorizontal || isInternalViewBusy)
						return false;
					else if (isTryingToBeVertical) {
						blockHorizontal = true;
						return false;
					}

					triesCounter++;

					float initialMotionY = initialY.getFloat();
					// The value read is discarded; ViewPager's stored initial Y becomes the
					// current offset Y before the superclass sees this move.
					initialMotionY = movingInY;
					initialY.setFloat(initialMotionY);

					// Clears ViewPager's mIsUnableToDrag through the wrapper so the superclass may
					// begin dragging.
					isGutterDrag.setBoolean(false);
					try {
						return super.onInterceptTouchEvent(event);
					} catch (IllegalArgumentException e) {
						// Pointer-index errors from the superclass mean no interception; any other
						// IllegalArgumentException is rethrown and then reported by the outer
						// catch.
						if (e.toString().contains(": pointerIndex out of range")
								|| e.toString().contains(": invalid pointerIndex -1"))
							return false;
						else {
							throw e;
						}
					}
				} catch (Exception e) {
					GAT.SendExceptionEvent(e);
				}
				return false;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				reset();
				break;
		}

		// Up, cancel and pointer-up events are passed on after reset, as are events not handled
		// above.
		try {
			return super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			if (e instanceof IllegalArgumentException && e.toString().contains(": pointerIndex out of range"))
				return false;
			GAT.SendExceptionEvent(e);
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = (event.getAction() & MotionEvent.ACTION_MASK);

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				boolean isVideoZoomed = AppPreferences.getInstance(context).getBool("VIDEO_IS_ZOOMED", false);
				isSwipeEnabled = !isVideoZoomed;
				
				if (!isVideoZoomed) {
					try {
						float movingInY = event.getY() + 30;
						lastY.setFloat(movingInY);
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}
				}
				// falls through to reset
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				reset();
				break;
		}

		// Pointer-index IllegalArgumentExceptions stay silent and any other exception is reported;
		// either way the result is false.
		boolean r = false;
		try {
			r = super.onTouchEvent(event);
		} catch (Exception e) {
			if (!(e instanceof IllegalArgumentException) || !e.toString().contains(": pointerIndex out of range"))
				GAT.SendExceptionEvent(e);
		}
		return r;
	}

	/**
	 * Clears all per-gesture state.
	 */
	void reset() {
		triesCounter = 0;
		totalInX = 0;
		totalInY = 0;
		blockHorizontal = false;
		isTryingToBeVertical = false;
	}
}
