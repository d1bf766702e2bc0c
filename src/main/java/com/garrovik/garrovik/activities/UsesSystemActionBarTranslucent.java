package com.garrovik.garrovik.activities;

/**
 * Extends UsesSystemActionBar, so marked activities also count as using system action bars.
 */
public interface UsesSystemActionBarTranslucent extends UsesSystemActionBar {
    //This tag interface marks activities that should use a translucent system action bar.
}
