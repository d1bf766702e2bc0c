/*
 * Gives the crop screen typed access to its back ImageView and the LinearLayout with id
 * ratio_list_group, both found by id under the RelativeLayout root. inflate creates the view tree
 * and defers to bind. bind returns an instance only after both ids resolve; otherwise it throws
 * and names the missing one.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class FragmentEditImageCropBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  @NonNull
  public final LinearLayout ratioListGroup;

  private FragmentEditImageCropBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backToMain, @NonNull LinearLayout ratioListGroup) {
    this.rootView = rootView;
    this.backToMain = backToMain;
    this.ratioListGroup = ratioListGroup;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditImageCropBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent, so the returned root is detached and has no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_edit_image_crop, parent, false);
    // The root is added to parent only when attachToParent is true, after inflation with
    // attachToRoot false has already given it the parent's layout params. parent must be non-null
    // in that case.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageCropBinding bind(@NonNull View rootView) {
    int id;
    // The two lookups run in order. The first null breaks out with id set to that view's id, and
    // any later lookup is skipped.
    missingId: {
      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      id = R.id.ratio_list_group;
      LinearLayout ratioListGroup = ViewBindings.findChildViewById(rootView, id);
      if (ratioListGroup == null) {
        break missingId;
      }

      // rootView must be a RelativeLayout, or this cast throws ClassCastException.
      return new FragmentEditImageCropBinding((RelativeLayout) rootView, backToMain,
          ratioListGroup);
    }
    // The resource name, rather than the bare integer id, makes the failure message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
