/*
 * Binds the map screen's root ConstraintLayout and main toolbar into MapActivity's fields and
 * releases them on unbind. The constructor looks both views up by id, either in a given source
 * view or in the window's decor view. Unbind drops target before clearing the fields, so a second
 * call throws.
 */
package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class MapActivity_ViewBinding implements Unbinder {
  private MapActivity target;

  @UiThread
  public MapActivity_ViewBinding(MapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapActivity_ViewBinding(MapActivity target, View source) {
    this.target = target;

    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.mapActivity_constraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
    // Both fields are set together here, so both stay non-null from construction until unbind,
    // which clears exactly these two.
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar'", Toolbar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
    target.toolbar = null;
  }
}
