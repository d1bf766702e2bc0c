/*
 * Wraps the fragment_edit_paint layout. Either inflate overload builds the view tree and passes
 * its root to bind. bind looks up six required children by id and gives them, with the root, to
 * the private constructor. Callers then reach those views through final fields instead of repeated
 * id lookups. bind needs the root to be a RelativeLayout that holds every listed id, and throws
 * otherwise, before any object exists.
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

public final class FragmentEditPaintBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView backToMain;

  @NonNull
  public final LinearLayout brushBtn;

  @NonNull
  public final ImageView brushIcon;

  @NonNull
  public final LinearLayout eraserBtn;

  @NonNull
  public final ImageView eraserIcon;

  @NonNull
  public final ImageView settings;

  private FragmentEditPaintBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView backToMain, @NonNull LinearLayout brushBtn, @NonNull ImageView brushIcon,
      @NonNull LinearLayout eraserBtn, @NonNull ImageView eraserIcon, @NonNull ImageView settings) {
    this.rootView = rootView;
    this.backToMain = backToMain;
    this.brushBtn = brushBtn;
    this.brushIcon = brushIcon;
    this.eraserBtn = eraserBtn;
    this.eraserIcon = eraserIcon;
    this.settings = settings;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params from, so the root's own
   * layout_* attributes are not applied until some ViewGroup adds it.
   */
  @NonNull
  public static FragmentEditPaintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditPaintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, so it returns the inflated root rather than parent, and
    // that root is what bind needs; parent still shapes the layout params. attachToParent set to
    // true requires a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.fragment_edit_paint, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditPaintBinding bind(@NonNull View rootView) {
    // Stops at the first required child that is missing and reports its id.
    int id;
    missingId: {
      // Lookups run in field order, so the order of these blocks decides which id gets reported
      // when several are absent.
      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      id = R.id.brush_btn;
      LinearLayout brushBtn = ViewBindings.findChildViewById(rootView, id);
      if (brushBtn == null) {
        break missingId;
      }

      id = R.id.brush_icon;
      ImageView brushIcon = ViewBindings.findChildViewById(rootView, id);
      if (brushIcon == null) {
        break missingId;
      }

      id = R.id.eraser_btn;
      LinearLayout eraserBtn = ViewBindings.findChildViewById(rootView, id);
      if (eraserBtn == null) {
        break missingId;
      }

      id = R.id.eraser_icon;
      ImageView eraserIcon = ViewBindings.findChildViewById(rootView, id);
      if (eraserIcon == null) {
        break missingId;
      }

      id = R.id.settings;
      ImageView settings = ViewBindings.findChildViewById(rootView, id);
      if (settings == null) {
        break missingId;
      }

      // The cast requires the layout's top element to be a RelativeLayout; any other root type
      // throws ClassCastException.
      return new FragmentEditPaintBinding((RelativeLayout) rootView, backToMain, brushBtn,
          brushIcon, eraserBtn, eraserIcon, settings);
    }
    // id still holds the last value tried, so a missing brush_btn gives a message ending in
    // id/brush_btn, even if later ids are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
