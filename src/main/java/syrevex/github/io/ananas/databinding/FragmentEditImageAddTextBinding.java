/*
 * Binds the add-text tool fragment's layout: a RelativeLayout root with an add-text row and a back
 * control. inflate builds the tree and passes it to bind. bind finds add_text_btn and then
 * back_to_main and stores them with the root. Any missing ID makes bind throw before a binding is
 * built.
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

public final class FragmentEditImageAddTextBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as LinearLayout, not a button: the lookup casts to this type, so the layout must declare
   * a LinearLayout under add_text_btn.
   */
  @NonNull
  public final LinearLayout addTextBtn;

  @NonNull
  public final ImageView backToMain;

  /**
   * Called only from bind after both lookups have returned non-null.
   */
  private FragmentEditImageAddTextBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout addTextBtn, @NonNull ImageView backToMain) {
    this.rootView = rootView;
    this.addTextBtn = addTextBtn;
    this.backToMain = backToMain;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEditImageAddTextBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEditImageAddTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching; parent, when given, only shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.fragment_edit_image_add_text, parent, false);
    // A true flag needs a non-null parent, or addView throws NullPointerException. The view is
    // added before bind, so it stays in parent even if bind then throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEditImageAddTextBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // add_text_btn is checked first. If both are absent, only add_text_btn is reported.
    missingId: {
      id = R.id.add_text_btn;
      LinearLayout addTextBtn = ViewBindings.findChildViewById(rootView, id);
      if (addTextBtn == null) {
        break missingId;
      }

      id = R.id.back_to_main;
      ImageView backToMain = ViewBindings.findChildViewById(rootView, id);
      if (backToMain == null) {
        break missingId;
      }

      // The root cast runs last, so a missing child is reported before a root that is not a
      // RelativeLayout.
      return new FragmentEditImageAddTextBinding((RelativeLayout) rootView, addTextBtn, backToMain);
    }
    // The stored ID becomes a readable "package:id/entry" name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
