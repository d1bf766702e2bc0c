/*
 * Binds the color picker list item layout. Its root view is itself the color picker view, so bind
 * looks nothing up by ID and stores the root in both fields.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import syrevex.github.io.ananas.R;

public final class ColorPickerItemListBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * The same object as rootView, exposed under a name that says what it is.
   */
  @NonNull
  public final View colorPickerView;

  private ColorPickerItemListBinding(@NonNull View rootView, @NonNull View colorPickerView) {
    this.rootView = rootView;
    this.colorPickerView = colorPickerView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorPickerItemListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorPickerItemListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching. attachToParent with a null parent fails in addView.
    View root = inflater.inflate(R.layout.color_picker_item_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorPickerItemListBinding bind(@NonNull View rootView) {
    // This bind has no lookup or cast that would fail on null, so it checks explicitly. A null
    // root throws NullPointerException with the message "rootView".
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is reused as colorPickerView; no child search is done.
    View colorPickerView = rootView;

    return new ColorPickerItemListBinding(rootView, colorPickerView);
  }
}
