/*
 * Gives the main editing menu typed access to ten LinearLayout buttons and the
 * HorizontalScrollView with id tools, all found under the inflated RelativeLayout root. inflate
 * builds the layout and passes the root to bind, which resolves the eleven ids one after another.
 * The private constructor is called only when every lookup succeeds, so each public field is
 * non-null and fixed for the life of the binding. A missing id ends binding with a
 * NullPointerException that names the first absent view. getRoot supplies the root for the caller
 * to install.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class FragmentEditImageMainMenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout btnBeauty;

  @NonNull
  public final LinearLayout btnBrightness;

  @NonNull
  public final LinearLayout btnContrast;

  @NonNull
  public final LinearLayout btnCrop;

  @NonNull
  public final LinearLayout btnFilter;

  @NonNull
  public final LinearLayout btnPaint;

  @NonNull
  public final LinearLayout btnRotate;

  @NonNull
  public final LinearLayout btnShapes;

  @NonNull
  public final LinearLayout btnStickers;

  @NonNull
  public final LinearLayout btnText;

  /**
   * tools is looked up last in bind. If a layout lacks both a button and this view, the error
   * therefore reports the button.
   */
  @NonNull
  public final HorizontalScrollView tools;

  /**
   * Private, so instances come only from bind, which passes twelve non-null views: the root, ten
   * buttons and the scroll view.
   */
  private FragmentEditImageMainMenuBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout btnBeauty, @NonNull LinearLayout btnBrightness,
      @NonNull LinearLayout btnContrast, @NonNull LinearLayout btnCrop,
      @NonNull LinearLayout btnFilter, @NonNull LinearLayout btnPaint,
      @NonNull LinearLayout btnRotate, @NonNull LinearLayout btnShapes,
      @NonNull LinearLayout btnStickers, @NonNull LinearLayout btnText,
      @NonNull HorizontalScrollView tools) {
    this.rootView = rootView;
    this.btnBeauty = btnBeauty;
    this.btnBrightness = btnBrightness;
    this.btnContrast = btnContrast;
    this.btnCrop = btnCrop;
    this.btnFilter = btnFilter;
    this.btnPaint = btnPaint;
    this.btnRotate = btnRotate;
    this.btnShapes = btnShapes;
    this.btnStickers = btnStickers;
    this.btnText = btnText;
    this.tools = tools;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    // Returns the root typed as RelativeLayout rather than plain View, a covariant override of the
    // ViewBinding method.
    return rootView;
  }

  @NonNull
  public static FragmentEditImageMainMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no container layout params and is not attached to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageMainMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A non-null parent still lends its layout params to the
    // root during inflation.
    View root = inflater.inflate(R.layout.fragment_edit_image_main_menu, parent, false);
    if (attachToParent) {
      // Attaching is a separate step, so parent must be non-null whenever attachToParent is true,
      // or addView throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageMainMenuBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in declaration order from btn_beauty to tools. For example, if btn_crop is
    // absent, the fourth lookup breaks out with id equal to R.id.btn_crop and the remaining seven
    // are never attempted.
    missingId: {
      id = R.id.btn_beauty;
      LinearLayout btnBeauty = ViewBindings.findChildViewById(rootView, id);
      if (btnBeauty == null) {
        break missingId;
      }

      id = R.id.btn_brightness;
      LinearLayout btnBrightness = ViewBindings.findChildViewById(rootView, id);
      if (btnBrightness == null) {
        break missingId;
      }

      id = R.id.btn_contrast;
      LinearLayout btnContrast = ViewBindings.findChildViewById(rootView, id);
      if (btnContrast == null) {
        break missingId;
      }

      id = R.id.btn_crop;
      LinearLayout btnCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnCrop == null) {
        break missingId;
      }

      id = R.id.btn_filter;
      LinearLayout btnFilter = ViewBindings.findChildViewById(rootView, id);
      if (btnFilter == null) {
        break missingId;
      }

      id = R.id.btn_paint;
      LinearLayout btnPaint = ViewBindings.findChildViewById(rootView, id);
      if (btnPaint == null) {
        break missingId;
      }

      id = R.id.btn_rotate;
      LinearLayout btnRotate = ViewBindings.findChildViewById(rootView, id);
      if (btnRotate == null) {
        break missingId;
      }

      id = R.id.btn_shapes;
      LinearLayout btnShapes = ViewBindings.findChildViewById(rootView, id);
      if (btnShapes == null) {
        break missingId;
      }

      id = R.id.btn_stickers;
      LinearLayout btnStickers = ViewBindings.findChildViewById(rootView, id);
      if (btnStickers == null) {
        break missingId;
      }

      id = R.id.btn_text;
      LinearLayout btnText = ViewBindings.findChildViewById(rootView, id);
      if (btnText == null) {
        break missingId;
      }

      id = R.id.tools;
      HorizontalScrollView tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      // Reached only after all eleven lookups return non-null. The cast throws ClassCastException
      // unless rootView is a RelativeLayout.
      return new FragmentEditImageMainMenuBinding((RelativeLayout) rootView, btnBeauty,
          btnBrightness, btnContrast, btnCrop, btnFilter, btnPaint, btnRotate, btnShapes,
          btnStickers, btnText, tools);
    }
    // getResourceName gives the full name of the failed id, in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix joined to that resource name, so the log shows which menu
    // view the layout lacks.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
