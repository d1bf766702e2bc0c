/*
 * Binds the fragment_eraser_config layout. inflate builds the tree, and bind resolves its seek bar
 * and text view by id into final fields beside the ConstraintLayout root. Both children are
 * required: bind throws on the first one not found, so a returned object always holds non-null
 * views.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class FragmentEraserConfigBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final SeekBar sbSize;

  @NonNull
  public final TextView textEraseSize;

  private FragmentEraserConfigBinding(@NonNull ConstraintLayout rootView, @NonNull SeekBar sbSize,
      @NonNull TextView textEraseSize) {
    this.rootView = rootView;
    this.sbSize = sbSize;
    this.textEraseSize = textEraseSize;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEraserConfigBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent, when given, only shapes the root's layout params during inflation. Adding to it
   * happens afterwards, so bind receives the inflated root and not parent. Passing true with a
   * null parent fails at addView.
   */
  @NonNull
  public static FragmentEraserConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_eraser_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEraserConfigBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    missingId: {
      id = R.id.sbSize;
      SeekBar sbSize = ViewBindings.findChildViewById(rootView, id);
      if (sbSize == null) {
        break missingId;
      }

      id = R.id.textEraseSize;
      TextView textEraseSize = ViewBindings.findChildViewById(rootView, id);
      if (textEraseSize == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout throws ClassCastException here, after both lookups
      // have succeeded.
      return new FragmentEraserConfigBinding((ConstraintLayout) rootView, sbSize, textEraseSize);
    }
    // sbSize is checked first, so a layout missing both children reports only the resource name of
    // sbSize.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
