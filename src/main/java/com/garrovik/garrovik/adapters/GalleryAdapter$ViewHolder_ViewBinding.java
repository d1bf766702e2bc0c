/*
 * Binds each view field of a GalleryAdapter.ViewHolder to the child view with the matching id
 * inside the item layout, and sets those fields back to null on unbind. The constructor does every
 * lookup at once, so the layout must contain each listed id. Unbind may run only once for each
 * binding.
 */
package com.garrovik.garrovik.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class GalleryAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holds the bound holder until unbind; after that it is null, which marks the binding as
   * cleared.
   */
  private GalleryAdapter.ViewHolder target;

  public GalleryAdapter$ViewHolder_ViewBinding(GalleryAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup searches the source view's hierarchy and casts the result to the given class.
    // The quoted text names the field in the error raised when the view is missing.
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.holderLayout = Utils.findRequiredViewAsType(source, R.id.holderLayout, "field 'holderLayout'", ConstraintLayout.class);
    target.imageViewItem = Utils.findRequiredViewAsType(source, R.id.grid_image, "field 'imageViewItem'", ImageView.class);
    target.imageViewSelected = Utils.findRequiredViewAsType(source, R.id.multi_check, "field 'imageViewSelected'", ImageView.class);
    // gridBlur is declared as a plain View, so this lookup asks for no type cast.
    target.gridBlur = Utils.findRequiredView(source, R.id.grid_blur, "field 'gridBlur'");
    target.textViewDuration = Utils.findRequiredViewAsType(source, R.id.grid_textViewDuration, "field 'textViewDuration'", TextView.class);
    target.textViewMediaType = Utils.findRequiredViewAsType(source, R.id.grid_textViewMediaType, "field 'textViewMediaType'", TextView.class);
    target.textViewMediaDate = Utils.findRequiredViewAsType(source, R.id.grid_textViewMediaDate, "field 'textViewMediaDate'", TextView.class);
    target.textViewFilename = Utils.findRequiredViewAsType(source, R.id.grid_textViewFilename, "field 'textViewFilename'", TextView.class);
    target.textViewMediaFavorite = Utils.findRequiredViewAsType(source, R.id.grid_textViewMediaFavorite, "field 'textViewMediaFavorite'", TextView.class);
    target.textViewMediaCaption = Utils.findRequiredViewAsType(source, R.id.grid_textViewMediaCaption, "field 'textViewMediaCaption'", TextView.class);
    target.imageViewMotionPhoto = Utils.findRequiredViewAsType(source, R.id.grid_imageViewMotionPhoto, "field 'imageViewMotionPhoto'", ImageView.class);
  }

  @Override
  public void unbind() {
    GalleryAdapter.ViewHolder target = this.target;
    // The guard reads target before it is nulled, so a second unbind throws instead of clearing an
    // already cleared holder.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayout = null;
    target.holderLayout = null;
    target.imageViewItem = null;
    target.imageViewSelected = null;
    target.gridBlur = null;
    target.textViewDuration = null;
    target.textViewMediaType = null;
    target.textViewMediaDate = null;
    target.textViewFilename = null;
    target.textViewMediaFavorite = null;
    target.textViewMediaCaption = null;
    target.imageViewMotionPhoto = null;
  }
}
