/*
 * Looks up seven views under source and stores them in fields of the fragment; unbind later sets
 * those same fields back to null so the fragment stops holding them. The target reference is kept
 * only between the two calls, so unbind is meant to follow construction once: a second call finds
 * target null and throws.
 */
package com.garrovik.garrovik.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

/**
 * Binds EditIconFragment's preview and title views from source. Each id is required and must
 * match the given type, or binding throws.
 */
public class EditIconFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private EditIconFragment target;

  public EditIconFragment_ViewBinding(EditIconFragment target, View source) {
    this.target = target;

    target.folderView = Utils.findRequiredViewAsType(source, R.id.folder_view, "field 'folderView'", ImageView.class);
    target.groupEditIcon = Utils.findRequiredViewAsType(source, R.id.group_edit_icon, "field 'groupEditIcon'", RelativeLayout.class);
    // Looked up as a plain View without a type check, unlike the other fields.
    target.viewSeparator = Utils.findRequiredView(source, R.id.viewSeparator, "field 'viewSeparator'");
    target.folderFill = Utils.findRequiredViewAsType(source, R.id.folder_fill, "field 'folderFill'", ImageView.class);
    target.folderViewEmoji = Utils.findRequiredViewAsType(source, R.id.folder_view_emoji, "field 'folderViewEmoji'", TextView.class);
    target.folderViewTitle = Utils.findRequiredViewAsType(source, R.id.folder_view_title, "field 'folderViewTitle'", TextView.class);
    // The quoted field name only goes into the error message when the view is missing or of
    // another type.
    target.setFolderOrGroupColor = Utils.findRequiredViewAsType(source, R.id.setFolderOrGroupColor, "field 'setFolderOrGroupColor'", TextView.class);
  }

  @Override
  public void unbind() {
    EditIconFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so a repeated unbind stops at the check above.
    this.target = null;

    target.folderView = null;
    target.groupEditIcon = null;
    target.viewSeparator = null;
    target.folderFill = null;
    target.folderViewEmoji = null;
    target.folderViewTitle = null;
    target.setFolderOrGroupColor = null;
  }
}
