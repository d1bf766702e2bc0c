/*
 * Binds the media fragment's toolbars, caption views and file-information labels and icons to
 * views found by id in `source`, and clears them again in `unbind`. Each lookup throws if its view
 * is absent or of the wrong type, so every layout used with this binding must contain all of these
 * ids. Subclasses such as the image binding chain to this constructor and to `unbind`.
 */
package com.garrovik.garrovik.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class MediaFragment_ViewBinding implements Unbinder {
  private MediaFragment target;

  /**
   * The type passed to each lookup is checked against the found view, so a view whose id exists
   * but whose class differs also fails here.
   */
  public MediaFragment_ViewBinding(MediaFragment target, View source) {
    this.target = target;

    target.toolbar_mediaActivity = Utils.findRequiredViewAsType(source, R.id.toolbar_mediaActivity, "field 'toolbar_mediaActivity'", LinearLayout.class);
    target.toolbar_mediaActivityDetails = Utils.findRequiredViewAsType(source, R.id.toolbar_mediaActivityDetails, "field 'toolbar_mediaActivityDetails'", LinearLayout.class);
    target.toolbar_mediaCaption = Utils.findRequiredViewAsType(source, R.id.toolbar_mediaCaption, "field 'toolbar_mediaCaption'", LinearLayout.class);
    target.toolbar_mediaCaptionTapView = Utils.findRequiredViewAsType(source, R.id.toolbar_mediaCaptionTapView, "field 'toolbar_mediaCaptionTapView'", LinearLayout.class);
    target.tvMediaCaption = Utils.findRequiredViewAsType(source, R.id.tv_mediaCaption, "field 'tvMediaCaption'", TextView.class);
    target.media_info_file_name = Utils.findRequiredViewAsType(source, R.id.media_info_file_name, "field 'media_info_file_name'", TextView.class);
    target.media_info_file_size = Utils.findRequiredViewAsType(source, R.id.media_info_file_size, "field 'media_info_file_size'", TextView.class);
    target.media_info_folder_name = Utils.findRequiredViewAsType(source, R.id.media_info_folder_name, "field 'media_info_folder_name'", TextView.class);
    target.media_info_date_taken = Utils.findRequiredViewAsType(source, R.id.media_info_date_taken, "field 'media_info_date_taken'", TextView.class);
    target.media_info_date_icon = Utils.findRequiredViewAsType(source, R.id.media_info_date_icon, "field 'media_info_date_icon'", ImageView.class);
    target.media_info_folder_icon = Utils.findRequiredViewAsType(source, R.id.media_info_folder_icon, "field 'media_info_folder_icon'", ImageView.class);
  }

  @Override
  public void unbind() {
    MediaFragment target = this.target;
    // A second call throws, which tells a caller that the bindings were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling every view field lets the views be freed while the fragment object itself may still
    // live on.
    target.toolbar_mediaActivity = null;
    target.toolbar_mediaActivityDetails = null;
    target.toolbar_mediaCaption = null;
    target.toolbar_mediaCaptionTapView = null;
    target.tvMediaCaption = null;
    target.media_info_file_name = null;
    target.media_info_file_size = null;
    target.media_info_folder_name = null;
    target.media_info_date_taken = null;
    target.media_info_date_icon = null;
    target.media_info_folder_icon = null;
  }
}
