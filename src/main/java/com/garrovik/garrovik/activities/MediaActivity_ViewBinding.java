/*
 * Sets MediaActivity's root layout and pager fields from a view, by default the window's decor
 * view, and unbind sets them back to null. findRequiredViewAsType throws when an id is missing or
 * has another type, naming the quoted field. A second unbind throws IllegalStateException, because
 * target is already null.
 */
package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapters.ZoomableViewPager;

public class MediaActivity_ViewBinding implements Unbinder {
  private MediaActivity target;

  @UiThread
  public MediaActivity_ViewBinding(MediaActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MediaActivity_ViewBinding(MediaActivity target, View source) {
    this.target = target;

    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.mediaActivity_ConstraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
    target.imagePager = Utils.findRequiredViewAsType(source, R.id.image_pager, "field 'imagePager'", ZoomableViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MediaActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
    target.imagePager = null;
  }
}
