package com.garrovik.garrovik.helper;

import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns the sensor angle into 0, 90, 180 or 270 degrees (nearest quarter turn, clockwise) and
 * calls onSimpleOrientationChanged on the first reading and whenever that value changes. Readings
 * while the device lies flat (ORIENTATION_UNKNOWN) are ignored.
 */
public abstract class SimpleOrientationListener extends OrientationEventListener {
    private int lastOrientation = ORIENTATION_UNKNOWN;

    public SimpleOrientationListener(Context context) {
        super(context);
    }

    @Override
    public void onOrientationChanged(int orientation) {
        if (orientation == ORIENTATION_UNKNOWN)
            return;
        int simpleOrientation = ((orientation + 45) / 90 * 90) % 360;
        if (simpleOrientation != lastOrientation) {
            lastOrientation = simpleOrientation;
            onSimpleOrientationChanged(simpleOrientation);
        }
    }

    public abstract void onSimpleOrientationChanged(int orientation);
}
