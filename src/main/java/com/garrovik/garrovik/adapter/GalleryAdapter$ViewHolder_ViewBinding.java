/*
 * Binds each annotated view field of a gallery grid ViewHolder to its child view in the inflated
 * item layout, and clears those fields again on unbind. The constructor looks up every field by
 * resource id through ButterKnife's Utils, which fails with the quoted field name when a required
 * view is missing or has the wrong type. Unbind nulls the same fields so the holder stops
 * referencing the views. It may run only once per binding.
 */
package com.garrovik.garrovik.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class GalleryAdapter$ViewHolder_ViewBinding implements Unbinder {
    /**
     * Set by the constructor and nulled by unbind; a null value is what marks the bindings as
     * already cleared.
     */
    private GalleryAdapter.ViewHolder target;

    public GalleryAdapter$ViewHolder_ViewBinding(GalleryAdapter.ViewHolder target, View source) {
        this.target = target;

        target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.constraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
        target.holderLayout = Utils.findRequiredViewAsType(source, R.id.holderLayout, "field 'holderLayout'", ConstraintLayout.class);
        target.imageViewItem = Utils.findRequiredViewAsType(source, R.id.grid_image, "field 'imageViewItem'", ImageView.class);
        target.imageViewSelected = Utils.findRequiredViewAsType(source, R.id.multi_check, "field 'imageViewSelected'", ImageView.class);
        // gridBlur is looked up as a plain View, so no type check is made for it, unlike the other
        // fields.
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
        // A second unbind call throws here instead of quietly clearing the fields again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // The target reference is dropped before the fields are cleared, so the binding counts as
        // cleared from this point on.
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
