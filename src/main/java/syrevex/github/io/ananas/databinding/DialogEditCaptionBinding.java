/*
 * Binds the caption editing dialog's layout, which needs only one child, an EditText found by ID
 * under a LinearLayout root. inflate builds the tree and passes it to bind. bind either returns a
 * binding holding that EditText or throws naming the missing ID.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class DialogEditCaptionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText editTextMediaCaption;

  /**
   * Reached only from bind, after the EditText lookup has returned non-null.
   */
  private DialogEditCaptionBinding(@NonNull LinearLayout rootView,
      @NonNull EditText editTextMediaCaption) {
    this.rootView = rootView;
    this.editTextMediaCaption = editTextMediaCaption;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogEditCaptionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditCaptionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent may be null when attachToParent is false. It is never attached during inflation
    // itself, only through the addView below.
    View root = inflater.inflate(R.layout.dialog_edit_caption, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditCaptionBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // There is a single lookup, so the only way out of the block without returning is a missing
    // editText_media_caption.
    missingId: {
      id = R.id.editText_media_caption;
      EditText editTextMediaCaption = ViewBindings.findChildViewById(rootView, id);
      if (editTextMediaCaption == null) {
        break missingId;
      }

      // Throws ClassCastException if the root of the inflated layout is not a LinearLayout.
      return new DialogEditCaptionBinding((LinearLayout) rootView, editTextMediaCaption);
    }
    // id still holds R.id.editText_media_caption here, the only ID this method sets.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
