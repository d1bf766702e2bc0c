/*
 * Binds the image fragment's views on top of the shared media-fragment bindings. The superclass
 * constructor runs first and binds the common toolbar and info views; this class then binds the
 * image, motion-photo icon and player views. `unbind` clears its own fields before delegating.
 */
package com.garrovik.garrovik.fragments;

import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.PlayerView;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.views.ZoomableImageView;

public class ImageFragment_ViewBinding extends MediaFragment_ViewBinding {
  /**
   * A separate typed copy, because the superclass keeps its own target field private.
   */
  private ImageFragment target;

  public ImageFragment_ViewBinding(ImageFragment target, View source) {
    super(target, source);

    this.target = target;

    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.main, "field 'constraintLayout'", ConstraintLayout.class);
    target.zoomableImageView = Utils.findRequiredViewAsType(source, R.id.zoomableImageView, "field 'zoomableImageView'", ZoomableImageView.class);
    target.ivMotionPhotosIcon = Utils.findRequiredViewAsType(source, R.id.ivMotionPhotosIcon, "field 'ivMotionPhotosIcon'", ImageView.class);
    target.playerView = Utils.findRequiredViewAsType(source, R.id.pvMotionPhotos, "field 'playerView'", PlayerView.class);
  }

  @Override
  public void unbind() {
    ImageFragment target = this.target;
    // Throws on a second call before touching any field, so the superclass clearing is never
    // reached twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayout = null;
    target.zoomableImageView = null;
    target.ivMotionPhotosIcon = null;
    target.playerView = null;

    // Called last so the shared fields are cleared only after this class's own fields.
    super.unbind();
  }
}
