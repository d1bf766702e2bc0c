package com.garrovik.garrovik.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The filter spinner in the timeline's action bar (recents, all items, recently deleted).
 */
public class TimelineSpinner extends AppCompatSpinner {
    public TimelineSpinner(Context context) {
        super(context);
    }

    public TimelineSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimelineSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
