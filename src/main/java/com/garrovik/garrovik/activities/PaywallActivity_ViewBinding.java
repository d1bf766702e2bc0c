/*
 * Binds the paywall's root RelativeLayout to relativeLayoutRoot by its id and clears it again on
 * unbind. ButterKnife.bind in PaywallActivity.onCreate uses this class after setContentView.
 */
package com.garrovik.garrovik.activities;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class PaywallActivity_ViewBinding implements Unbinder {
    private PaywallActivity target;

    @UiThread
    public PaywallActivity_ViewBinding(PaywallActivity target) {
        // Binds against the window's decor view, so the content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PaywallActivity_ViewBinding(PaywallActivity target, View source) {
        this.target = target;
        target.relativeLayoutRoot = Utils.findRequiredViewAsType(source, R.id.paywallActivity_relativeLayoutRoot, "field 'relativeLayoutRoot'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        PaywallActivity target = this.target;
        // Unbind may run only once; a second call throws because target is already null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.relativeLayoutRoot = null;
    }
}
