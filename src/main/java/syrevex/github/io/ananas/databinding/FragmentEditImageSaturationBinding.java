/*
 * Gives the saturation screen typed access to its back ImageView and the CustomSeekBar with id
 * seekBar, looked up under a RelativeLayout root. inflate produces that root and hands it to bind.
 * bind creates the binding only when both lookups succeed and otherwise throws with the missing
 * view's resource name.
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

public final class FragmentEditImageSaturationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  /**
   * Uses the same id name, seekBar, as the brightness binding. Each binding searches only its own
   * root, so the two do not mix.
   */
  @NonNull
  public final CustomSeekBar seekBar;

  private FragmentEditImageSaturationBinding(@NonNull RelativeLayout rootView,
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
  public static FragmentEditImageSaturationBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root returns detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageSaturationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, supplies layout params only. If attachToParent is true, the addView
    // below requires parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_edit_image_saturation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageSaturationBinding bind(@NonNull View rootView) {
    int id;
    // A null result from either lookup breaks out here, leaving id set to the view that was not
    // found.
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

      // The cast to RelativeLayout fails with ClassCastException for any other root type.
      return new FragmentEditImageSaturationBinding((RelativeLayout) rootView, backToMain, seekBar);
    }
    // Converts the failing id to its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
