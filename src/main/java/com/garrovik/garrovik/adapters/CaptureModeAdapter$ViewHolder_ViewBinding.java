/*
 * Binds the capture-mode TextView from a row view into CaptureModeAdapter.ViewHolder and clears it
 * again on unbind. findRequiredViewAsType fails at bind time if the view id is missing or the view
 * is not a TextView.
 */
package com.garrovik.garrovik.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class CaptureModeAdapter$ViewHolder_ViewBinding implements Unbinder {
    private CaptureModeAdapter.ViewHolder target;

    @UiThread
    public CaptureModeAdapter$ViewHolder_ViewBinding(CaptureModeAdapter.ViewHolder target, View source) {
        this.target = target;

        target.captureMode = Utils.findRequiredViewAsType(source, R.id.captureMode, "field 'captureMode'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        CaptureModeAdapter.ViewHolder target = this.target;
        // unbind may run only once. The first call nulls target, so a second call throws here
        // instead of touching a released holder.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.captureMode = null;
    }
}
