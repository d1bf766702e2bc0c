/*
 * Gives the brightness screen typed access to its back ImageView and one CustomSeekBar, found
 * under the root view that inflate creates or that a caller passes to bind. bind checks the two
 * ids in order and builds the object only when both are found, so neither field is ever null. If a
 * view is missing, bind throws a NullPointerException that names it.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;
import syrevex.github.io.ananas.editimage.view.CustomSeekBar;

public final class FragmentEditImageBrightnessBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  @NonNull
  public final CustomSeekBar seekBar;

  private FragmentEditImageBrightnessBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backToMain, @NonNull CustomSeekBar seekBar) {
    this.rootView = rootView;
    this.backToMain = backToMain;
    this.seekBar = seekBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditImageBrightnessBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is created detached and
    // gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageBrightnessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets a non-null parent set layout params without attaching. The addView call
    // below does the attaching, and it throws if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.fragment_edit_image_brightness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageBrightnessBinding bind(@NonNull View rootView) {
    int id;
    // Example: if back_to_main is found but seekBar is not, the break happens on the second check
    // with id equal to R.id.seekBar.
    missingId: {
      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      id = R.id.seekBar;
      CustomSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      return new FragmentEditImageBrightnessBinding((RelativeLayout) rootView, backToMain, seekBar);
    }
    // id holds the id of the lookup that failed, so the message names exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
