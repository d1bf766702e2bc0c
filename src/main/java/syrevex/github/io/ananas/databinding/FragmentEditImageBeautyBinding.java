/*
 * Gives the beauty screen typed access to three views: a back ImageView and two CustomSeekBar
 * controls. inflate builds the layout and passes its root to bind, which looks up each view by id.
 * The private constructor runs only when all three lookups succeed, so every public field is
 * non-null; otherwise bind throws, naming the first id it could not find. getRoot returns the
 * RelativeLayout that the caller installs as its view.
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

public final class FragmentEditImageBeautyBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  /**
   * Both seek bars have the CustomSeekBar type and differ only by id: smooth_value_bar here and
   * white_skin_value_bar below.
   */
  @NonNull
  public final CustomSeekBar smoothValueBar;

  @NonNull
  public final CustomSeekBar whiteSkinValueBar;

  private FragmentEditImageBeautyBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backToMain, @NonNull CustomSeekBar smoothValueBar,
      @NonNull CustomSeekBar whiteSkinValueBar) {
    this.rootView = rootView;
    this.backToMain = backToMain;
    this.smoothValueBar = smoothValueBar;
    this.whiteSkinValueBar = whiteSkinValueBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditImageBeautyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageBeautyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Because attachToRoot is false, the parent only supplies layout params and the root is not
    // attached. Attaching happens below through addView, which needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_edit_image_beauty, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageBeautyBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block with id still holding that view's id, so
    // the constructor call is skipped.
    missingId: {
      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      id = R.id.smooth_value_bar;
      CustomSeekBar smoothValueBar = ViewBindings.findChildViewById(rootView, id);
      if (smoothValueBar == null) {
        break missingId;
      }

      id = R.id.white_skin_value_bar;
      CustomSeekBar whiteSkinValueBar = ViewBindings.findChildViewById(rootView, id);
      if (whiteSkinValueBar == null) {
        break missingId;
      }

      // This cast throws ClassCastException unless the root passed in is a RelativeLayout.
      return new FragmentEditImageBeautyBinding((RelativeLayout) rootView, backToMain,
          smoothValueBar, whiteSkinValueBar);
    }
    // Converts the numeric id of the failed lookup into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
