/*
 * Binds the materialcolorpicker__layout_color_picker_old_android layout to the same nine ids and
 * field types as the other color picker binding: three seek bars with tool-tip text views, a hex
 * EditText, a View colorView and an OK button under a LinearLayout root. inflate builds the tree
 * and bind fills the fields. Any absent id makes bind throw before an object is built, so callers
 * can use every field without null checks.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class MaterialcolorpickerLayoutColorPickerOldAndroidBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar blueSeekBar;

  @NonNull
  public final TextView blueToolTip;

  @NonNull
  public final EditText codHex;

  /**
   * Declared as plain View, so the lookup accepts whatever view class the layout uses for
   * colorView.
   */
  @NonNull
  public final View colorView;

  @NonNull
  public final SeekBar greenSeekBar;

  @NonNull
  public final TextView greenToolTip;

  @NonNull
  public final Button okColorButton;

  @NonNull
  public final SeekBar redSeekBar;

  @NonNull
  public final TextView redToolTip;

  private MaterialcolorpickerLayoutColorPickerOldAndroidBinding(@NonNull LinearLayout rootView,
      @NonNull SeekBar blueSeekBar, @NonNull TextView blueToolTip, @NonNull EditText codHex,
      @NonNull View colorView, @NonNull SeekBar greenSeekBar, @NonNull TextView greenToolTip,
      @NonNull Button okColorButton, @NonNull SeekBar redSeekBar, @NonNull TextView redToolTip) {
    this.rootView = rootView;
    this.blueSeekBar = blueSeekBar;
    this.blueToolTip = blueToolTip;
    this.codHex = codHex;
    this.colorView = colorView;
    this.greenSeekBar = greenSeekBar;
    this.greenToolTip = greenToolTip;
    this.okColorButton = okColorButton;
    this.redSeekBar = redSeekBar;
    this.redToolTip = redToolTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MaterialcolorpickerLayoutColorPickerOldAndroidBinding inflate(
      @NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is asked not to attach, so it returns the inflated root itself; parent only
   * supplies layout params. When attachToParent is true the root is added by hand, which requires
   * parent to be non-null.
   */
  @NonNull
  public static MaterialcolorpickerLayoutColorPickerOldAndroidBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.materialcolorpicker__layout_color_picker_old_android, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MaterialcolorpickerLayoutColorPickerOldAndroidBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    missingId: {
      // The labelled block is left through break at the first missing child. Everything after that
      // point is skipped, and id keeps the value that failed.
      id = R.id.blueSeekBar;
      SeekBar blueSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (blueSeekBar == null) {
        break missingId;
      }

      id = R.id.blueToolTip;
      TextView blueToolTip = ViewBindings.findChildViewById(rootView, id);
      if (blueToolTip == null) {
        break missingId;
      }

      id = R.id.codHex;
      EditText codHex = ViewBindings.findChildViewById(rootView, id);
      if (codHex == null) {
        break missingId;
      }

      id = R.id.colorView;
      View colorView = ViewBindings.findChildViewById(rootView, id);
      if (colorView == null) {
        break missingId;
      }

      id = R.id.greenSeekBar;
      SeekBar greenSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (greenSeekBar == null) {
        break missingId;
      }

      id = R.id.greenToolTip;
      TextView greenToolTip = ViewBindings.findChildViewById(rootView, id);
      if (greenToolTip == null) {
        break missingId;
      }

      id = R.id.okColorButton;
      Button okColorButton = ViewBindings.findChildViewById(rootView, id);
      if (okColorButton == null) {
        break missingId;
      }

      id = R.id.redSeekBar;
      SeekBar redSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (redSeekBar == null) {
        break missingId;
      }

      id = R.id.redToolTip;
      TextView redToolTip = ViewBindings.findChildViewById(rootView, id);
      if (redToolTip == null) {
        break missingId;
      }

      // The top element of this layout must be a LinearLayout; otherwise this cast throws
      // ClassCastException even though every child was found.
      return new MaterialcolorpickerLayoutColorPickerOldAndroidBinding((LinearLayout) rootView,
          blueSeekBar, blueToolTip, codHex, colorView, greenSeekBar, greenToolTip, okColorButton,
          redSeekBar, redToolTip);
    }
    // The numeric id is turned into its full resource name. A layout lacking okColorButton, with
    // all earlier ids present, produces a message ending in id/okColorButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
