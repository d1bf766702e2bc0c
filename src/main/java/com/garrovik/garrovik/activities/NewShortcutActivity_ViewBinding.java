/*
 * Looks up the activity's root layout and toolbar under a source view, assigns them to the
 * activity's fields, and fails if either view is absent; unbinding sets both fields back to null.
 */
package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class NewShortcutActivity_ViewBinding implements Unbinder {
  private NewShortcutActivity target;

  public NewShortcutActivity_ViewBinding(NewShortcutActivity target) {
    // Searches from the window's decor view, so the activity's content view must be set before
    // this constructor runs.
    this(target, target.getWindow().getDecorView());
  }

  public NewShortcutActivity_ViewBinding(NewShortcutActivity target, View source) {
    this.target = target;

    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.newShortcutActivity_constraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar'", Toolbar.class);
  }

  @Override
  public void unbind() {
    NewShortcutActivity target = this.target;
    // The first unbind nulls the target, so any later unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
    target.toolbar = null;
  }
}
