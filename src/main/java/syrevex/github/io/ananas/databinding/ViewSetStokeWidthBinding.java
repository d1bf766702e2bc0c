/*
 * Binds view_set_stoke_width. inflate builds the LinearLayout tree, and bind fetches its single
 * required SeekBar by id. Because bind throws when the seek bar is absent, a returned object
 * always holds a non-null stokeWidthSeekbar.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class ViewSetStokeWidthBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar stokeWidthSeekbar;

  private ViewSetStokeWidthBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar stokeWidthSeekbar) {
    this.rootView = rootView;
    this.stokeWidthSeekbar = stokeWidthSeekbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSetStokeWidthBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater does not attach, so it returns the inflated LinearLayout itself, and that root
   * reaches bind. A true flag with no parent fails at addView.
   */
  @NonNull
  public static ViewSetStokeWidthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_set_stoke_width, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSetStokeWidthBinding bind(@NonNull View rootView) {
    // Reports the id of the required child if it is missing.
    int id;
    missingId: {
      id = R.id.stoke_width_seekbar;
      SeekBar stokeWidthSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (stokeWidthSeekbar == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws ClassCastException here, after the seek bar was
      // found.
      return new ViewSetStokeWidthBinding((LinearLayout) rootView, stokeWidthSeekbar);
    }
    // Only one id is tried, so this message always names stoke_width_seekbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
