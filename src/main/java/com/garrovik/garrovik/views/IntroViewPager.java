/*
 * Watches touches on the intro pager to send analytics events, then hands every event to the
 * ViewPager so paging is unchanged. A touch-down records the start point and starts tracking. The
 * first move that Utils.getSwipeGesture classifies as a direction stops tracking. A touch-up while
 * still tracking counts as a tap.
 */
package com.garrovik.garrovik.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.Swipe;
import com.garrovik.garrovik.helper.GAT;

public class IntroViewPager extends ViewPager {

    /**
     * Zero-based page used only to build the 1-based event labels.
     */
    int currentPage = 0;
    boolean tracking = false;
    float mStartDragX;
    float mStartDragY;

    public IntroViewPager(Context context) {
        super(context);
    }

    public IntroViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mStartDragX = x;
                mStartDragY = y;
                tracking = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (tracking) {
                    // Compares the start point with the current point on every move until a
                    // direction ends tracking.
                    Swipe.SwipeEnum swipe = Utils.getSwipeGesture(mStartDragX, mStartDragY, x, y);
                    switch (swipe) {
                        case LEFT: {
                            tracking = false;
                            // With currentPage 0 this sends "Swipe12", from page 1 to page 2.
                            GAT.sendEvent("Intro", "Swipe" + (currentPage + 1) + (currentPage + 2));
                            break;
                        }
                        case RIGHT: {
                            tracking = false;
                            // With currentPage 1 this sends "Swipe21".
                            GAT.sendEvent("Intro", "Swipe" + (currentPage + 1) + (currentPage));
                            break;
                        }
                        // Vertical swipes stop tracking without an event, so the following
                        // touch-up is not a tap.
                        case UP: {
                            tracking = false;
                            break;
                        }
                        case DOWN: {
                            tracking = false;
                            break;
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (tracking) {
                    GAT.sendEvent("Intro", "Tap" + (currentPage + 1));
                }
                break;
            }
        }
        // Analytics never consumes the event, so ViewPager scrolling still runs.
        return super.onTouchEvent(event);
    }
}
