/*
 * Binds SettingsActivity's root ConstraintLayout by id and clears the field again on unbind. By
 * default the lookup starts from the window's decor view.
 */
package com.garrovik.garrovik.activites;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class SettingsActivity_ViewBinding implements Unbinder {
  private SettingsActivity target;

  public SettingsActivity_ViewBinding(SettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SettingsActivity_ViewBinding(SettingsActivity target, View source) {
    this.target = target;

    // Fails with an error naming the field if the id is missing or the view is not a
    // ConstraintLayout.
    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.settingsActivity_ConstraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
  }

  @Override
  public void unbind() {
    SettingsActivity target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
  }
}
