/*
 * Binds the gallery fragment's view fields to views found by id in `source`. Butterknife's
 * `findRequired*` helpers throw when a view is missing or has the wrong type. The capture button
 * also gets a debounced click handler and a long-click handler, both forwarding to the fragment.
 * `unbind` reverses all of this once.
 */
package com.garrovik.garrovik.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.garrovik.garrovik.R;

public class GalleryFragment_ViewBinding implements Unbinder {
  private GalleryFragment target;

  /**
   * Kept separately so `unbind` can still detach the button's listeners after the fragment's field
   * has been nulled.
   */
  private View view7f0a01de;

  public GalleryFragment_ViewBinding(final GalleryFragment target, View source) {
    this.target = target;

    View view;
    target.constraintLayout = Utils.findRequiredViewAsType(source, R.id.fragmentGallery_constraintLayoutMain, "field 'constraintLayout'", ConstraintLayout.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.gallery_grid, "field 'recyclerView'", RecyclerView.class);
    target.viewSeparator = Utils.findRequiredView(source, R.id.viewSeparator, "field 'viewSeparator'");
    target.layoutFolderDetails = Utils.findRequiredViewAsType(source, R.id.layoutFolderDetails, "field 'layoutFolderDetails'", ConstraintLayout.class);
    target.folderView = Utils.findRequiredViewAsType(source, R.id.folder_view, "field 'folderView'", ImageView.class);
    target.folderFill = Utils.findRequiredViewAsType(source, R.id.folder_view_fill, "field 'folderFill'", ImageView.class);
    target.folderViewTitle = Utils.findRequiredViewAsType(source, R.id.folder_view_title, "field 'folderViewTitle'", TextView.class);
    target.folderViewEmoji = Utils.findRequiredViewAsType(source, R.id.folder_view_emoji, "field 'folderViewEmoji'", TextView.class);
    // One lookup serves the field and both listeners, and the description names all three for the
    // error message if the view is missing.
    view = Utils.findRequiredView(source, R.id.galleryFragment_fabCaptureMedia, "field 'fabCaptureMedia', method 'OnMediaManipulationClickListener', and method 'OnMediaManipulationLongClickListener'");
    target.fabCaptureMedia = Utils.castView(view, R.id.galleryFragment_fabCaptureMedia, "field 'fabCaptureMedia'", FloatingActionButton.class);
    view7f0a01de = view;
    // `DebouncingOnClickListener` drops clicks that arrive while a previous one is still being
    // dispatched, so a double tap starts the action once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.OnMediaManipulationClickListener(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        target.OnMediaManipulationLongClickListener(p0);
        // Returning true consumes the long press, so a normal click is not also delivered for it.
        return true;
      }
    });
  }

  @Override
  public void unbind() {
    GalleryFragment target = this.target;
    // Nulling `target` first makes a second `unbind` throw instead of silently running again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.constraintLayout = null;
    target.recyclerView = null;
    target.viewSeparator = null;
    target.layoutFolderDetails = null;
    target.folderView = null;
    target.folderFill = null;
    target.folderViewTitle = null;
    target.folderViewEmoji = null;
    target.fabCaptureMedia = null;

    // Removing the listeners drops their references to the fragment, so the button no longer keeps
    // it reachable.
    view7f0a01de.setOnClickListener(null);
    view7f0a01de.setOnLongClickListener(null);
    view7f0a01de = null;
  }
}
