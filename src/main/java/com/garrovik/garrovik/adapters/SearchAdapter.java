/*
 * Contract for a search source: the results list, the list to traverse for a Context, and separate
 * UI and data refreshes driven by an Activity.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface SearchAdapter<T> {
    List<T> getResultList();
    List<T> getListToTraverse(Context context);
    void refreshUI(Activity ctx);
    void refresh(Activity ctx);
}
