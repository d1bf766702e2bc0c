package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class Camera2Activity_ViewBinding implements Unbinder {
  private Camera2Activity target;

  @UiThread
  public Camera2Activity_ViewBinding(Camera2Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Camera2Activity_ViewBinding(Camera2Activity target, View source) {
    this.target = target;

    target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.camera2Activity_constraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Camera2Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayoutRoot = null;
  }
}
