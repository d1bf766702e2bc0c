/*
 * Connects a FolderAdapter.ViewHolder to the views of one inflated folder grid item. The
 * constructor looks up each view by its id in the source view and stores it in the matching holder
 * field. unbind later sets every one of those fields back to null. The holder's view fields are
 * usable only after construction and until unbind, and unbind can succeed once per instance.
 */
package com.garrovik.garrovik.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class FolderAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled. It is set to null by unbind, and that null is how a second
   * unbind call is detected.
   */
  private FolderAdapter.ViewHolder target;

  /**
   * Every lookup is required: Utils.findRequiredViewAsType throws when the id is missing from
   * source or the view is not of the given class. The quoted text names the field in that error.
   */
  public FolderAdapter$ViewHolder_ViewBinding(FolderAdapter.ViewHolder target, View source) {
    this.target = target;

    // These ids must exist in both folder_grid_item and folder_grid_item_moveto, because
    // FolderAdapter.SetMiniature can choose either layout for the holder.
    target.folderGridImage = Utils.findRequiredViewAsType(source, R.id.folder_gridImage, "field 'folderGridImage'", ImageView.class);
    target.folderGridImageFill = Utils.findRequiredViewAsType(source, R.id.folder_gridImageFill, "field 'folderGridImageFill'", ImageView.class);
    target.groupIcon = Utils.findRequiredViewAsType(source, R.id.groupIcon, "field 'groupIcon'", RelativeLayout.class);
    target.groupSubIcon0 = Utils.findRequiredViewAsType(source, R.id.groupSubIcon0, "field 'groupSubIcon0'", TextView.class);
    target.groupSubIcon0Frame = Utils.findRequiredViewAsType(source, R.id.groupSubIcon0Frame, "field 'groupSubIcon0Frame'", ImageView.class);
    target.groupSubIcon0Fill = Utils.findRequiredViewAsType(source, R.id.groupSubIcon0Fill, "field 'groupSubIcon0Fill'", ImageView.class);
    target.groupSubIcon1 = Utils.findRequiredViewAsType(source, R.id.groupSubIcon1, "field 'groupSubIcon1'", TextView.class);
    target.groupSubIcon1Frame = Utils.findRequiredViewAsType(source, R.id.groupSubIcon1Frame, "field 'groupSubIcon1Frame'", ImageView.class);
    target.groupSubIcon1Fill = Utils.findRequiredViewAsType(source, R.id.groupSubIcon1Fill, "field 'groupSubIcon1Fill'", ImageView.class);
    target.groupSubIcon2 = Utils.findRequiredViewAsType(source, R.id.groupSubIcon2, "field 'groupSubIcon2'", TextView.class);
    target.groupSubIcon2Frame = Utils.findRequiredViewAsType(source, R.id.groupSubIcon2Frame, "field 'groupSubIcon2Frame'", ImageView.class);
    target.groupSubIcon2Fill = Utils.findRequiredViewAsType(source, R.id.groupSubIcon2Fill, "field 'groupSubIcon2Fill'", ImageView.class);
    target.groupSubIcon3 = Utils.findRequiredViewAsType(source, R.id.groupSubIcon3, "field 'groupSubIcon3'", TextView.class);
    target.groupSubIcon3Frame = Utils.findRequiredViewAsType(source, R.id.groupSubIcon3Frame, "field 'groupSubIcon3Frame'", ImageView.class);
    target.groupSubIcon3Fill = Utils.findRequiredViewAsType(source, R.id.groupSubIcon3Fill, "field 'groupSubIcon3Fill'", ImageView.class);
    target.folderGridImageTitle = Utils.findRequiredViewAsType(source, R.id.folder_gridImageTitle, "field 'folderGridImageTitle'", TextView.class);
    target.folderGridImageTextViewForEmoji = Utils.findRequiredViewAsType(source, R.id.folder_gridImageTextViewForEmoji, "field 'folderGridImageTextViewForEmoji'", TextView.class);
    target.imageViewSelectedFolder = Utils.findRequiredViewAsType(source, R.id.folder_multi_check, "field 'imageViewSelectedFolder'", ImageView.class);
    // gridBlurFolder is declared as a plain View, so it is looked up without a type check.
    target.gridBlurFolder = Utils.findRequiredView(source, R.id.folder_grid_blur, "field 'gridBlurFolder'");
  }

  @Override
  public void unbind() {
    // The local copy keeps the holder reachable, so its fields can still be cleared after
    // this.target is nulled below.
    FolderAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so a repeated unbind hits the check above and
    // throws instead of running again.
    this.target = null;

    // After this point the holder's view fields are null, so any later use of them by the adapter
    // would throw NullPointerException.
    target.folderGridImage = null;
    target.folderGridImageFill = null;
    target.groupIcon = null;
    target.groupSubIcon0 = null;
    target.groupSubIcon0Frame = null;
    target.groupSubIcon0Fill = null;
    target.groupSubIcon1 = null;
    target.groupSubIcon1Frame = null;
    target.groupSubIcon1Fill = null;
    target.groupSubIcon2 = null;
    target.groupSubIcon2Frame = null;
    target.groupSubIcon2Fill = null;
    target.groupSubIcon3 = null;
    target.groupSubIcon3Frame = null;
    target.groupSubIcon3Fill = null;
    target.folderGridImageTitle = null;
    target.folderGridImageTextViewForEmoji = null;
    target.imageViewSelectedFolder = null;
    target.gridBlurFolder = null;
  }
}
