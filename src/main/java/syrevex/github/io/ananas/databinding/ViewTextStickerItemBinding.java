/*
 * Wraps the text sticker item layout: inflate creates the view tree and bind looks up its three
 * child views by id, then keeps them in final fields for direct access. If any of the three is
 * absent, bind throws instead of returning a partial binding. The layout's root must be a
 * FrameLayout, because bind casts it to one.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class ViewTextStickerItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout stickerBorder;

  @NonNull
  public final ImageView stickerDeleteBtn;

  @NonNull
  public final TextView textStickerTv;

  private ViewTextStickerItemBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout stickerBorder, @NonNull ImageView stickerDeleteBtn,
      @NonNull TextView textStickerTv) {
    this.rootView = rootView;
    this.stickerBorder = stickerBorder;
    this.stickerDeleteBtn = stickerDeleteBtn;
    this.textStickerTv = textStickerTv;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewTextStickerItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewTextStickerItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters; attachment is done on the next lines
    // instead, so root stays the layout's own root view. attachToParent true requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.view_text_sticker_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTextStickerItemBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id so the error can name the missing one
    int id;
    // Each failed lookup jumps past the return to the throwing code, with id still holding the id
    // that was not found.
    missingId: {
      id = R.id.sticker_border;
      FrameLayout stickerBorder = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
      if (stickerBorder == null) {
        break missingId;
      }

      id = R.id.sticker_delete_btn;
      ImageView stickerDeleteBtn = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (stickerDeleteBtn == null) {
        break missingId;
      }

      id = R.id.text_sticker_tv;
      TextView textStickerTv = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (textStickerTv == null) {
        break missingId;
      }

      // Casts the root itself, so a root of any other view type throws ClassCastException here.
      return new ViewTextStickerItemBinding((FrameLayout) rootView, stickerBorder, stickerDeleteBtn,
          textStickerTv);
    }
    // Turns the numeric id into its full resource name so the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
