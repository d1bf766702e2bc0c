package com.garrovik.garrovik.preferences;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.garrovik.garrovik.R;

/**
 * A preference that opens another screen: it shows the current value as its summary and a
 * chevron as its widget.
 */
public class ValueNavigationPreference extends Preference {
    public ValueNavigationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_navigation_chevron_refactored);
    }

    public ValueNavigationPreference(Context context) {
        this(context, null);
    }

    public void setValueText(String valueText) {
        setSummary(valueText);
    }
}
