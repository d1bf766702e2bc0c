/*
 * Binds the views of a folder search-result holder to its annotated fields, and clears them again.
 * The constructor fills all fifteen fields from the given root view, and unbind sets the same
 * fifteen fields back to null, so the two lists must change together when a bound field is added
 * or removed.
 */
package com.garrovik.garrovik.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class SearchFoldersAdapter$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder being filled; set to null by unbind, which is how a second unbind call is detected.
   */
  private SearchFoldersAdapter.ViewHolder target;

  @UiThread
  public SearchFoldersAdapter$ViewHolder_ViewBinding(SearchFoldersAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws an IllegalStateException naming the field if the layout lacks the id or
    // the view has another type, so a missing view fails here rather than at first use.
    target.groupIcon = Utils.findRequiredViewAsType(source, R.id.groupIcon, "field 'groupIcon'", RelativeLayout.class);
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.emojiAndFrameConstraintLayout, "field 'constraintLayout'", ConstraintLayout.class);
    target.folderGridImageFill = Utils.findRequiredViewAsType(source, R.id.folder_gridImageFill, "field 'folderGridImageFill'", ImageView.class);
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
  }

  @Override
  public void unbind() {
    SearchFoldersAdapter.ViewHolder target = this.target;
    // Calling unbind twice is treated as a usage error and throws instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The binder forgets the holder before its fields are cleared, so the holder is no longer kept
    // reachable through this object.
    this.target = null;

    target.groupIcon = null;
    target.constraintLayout = null;
    target.folderGridImageFill = null;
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
  }
}
