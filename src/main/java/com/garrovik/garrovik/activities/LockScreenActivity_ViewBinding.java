/*
 * Binds the lock screen's root ConstraintLayout into LockScreenActivity's constraintLayoutRoot
 * field and clears it again on unbind. The constructor looks the view up by id, either in a given
 * source view or in the window's decor view. The target is kept only so that unbind can reach it.
 */
package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class LockScreenActivity_ViewBinding implements Unbinder {
  private LockScreenActivity target;

  @UiThread
  public LockScreenActivity_ViewBinding(LockScreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LockScreenActivity_ViewBinding(LockScreenActivity target, View source) {
    this.target = target;

    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.lockScreen_ConstraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LockScreenActivity target = this.target;
    // Because target is nulled just below, any second call to unbind hits this check and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
  }
}
