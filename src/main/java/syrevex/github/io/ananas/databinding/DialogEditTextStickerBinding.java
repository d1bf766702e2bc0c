/*
 * Binds the text sticker editing dialog, whose RelativeLayout root holds three alignment buttons,
 * two control rows, a color picker list, a done label, the text field and a font size seek bar.
 * inflate builds the layout and passes its root to bind. bind finds these nine children by ID, in
 * declaration order, and passes them to the private constructor. A binding exists only if all nine
 * are found and the root is a RelativeLayout; otherwise bind throws and no partial binding is
 * returned.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import syrevex.github.io.ananas.R;

public final class DialogEditTextStickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView addTextAlignCenter;

  @NonNull
  public final ImageView addTextAlignLeft;

  @NonNull
  public final ImageView addTextAlignRight;

  @NonNull
  public final LinearLayout addTextAlignmentControls;

  @NonNull
  public final LinearLayout addTextBottomControls;

  @NonNull
  public final RecyclerView addTextColorPickerRecyclerView;

  @NonNull
  public final TextView addTextDoneTv;

  @NonNull
  public final EditText addTextEditText;

  @NonNull
  public final SeekBar addTextFontSizeSeekBar;

  /**
   * The parameter order matches both the field order and the argument list in bind. Reordering
   * either without the other would silently swap same-typed views, for example the three ImageView
   * alignment buttons.
   */
  private DialogEditTextStickerBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView addTextAlignCenter, @NonNull ImageView addTextAlignLeft,
      @NonNull ImageView addTextAlignRight, @NonNull LinearLayout addTextAlignmentControls,
      @NonNull LinearLayout addTextBottomControls,
      @NonNull RecyclerView addTextColorPickerRecyclerView, @NonNull TextView addTextDoneTv,
      @NonNull EditText addTextEditText, @NonNull SeekBar addTextFontSizeSeekBar) {
    this.rootView = rootView;
    this.addTextAlignCenter = addTextAlignCenter;
    this.addTextAlignLeft = addTextAlignLeft;
    this.addTextAlignRight = addTextAlignRight;
    this.addTextAlignmentControls = addTextAlignmentControls;
    this.addTextBottomControls = addTextBottomControls;
    this.addTextColorPickerRecyclerView = addTextColorPickerRecyclerView;
    this.addTextDoneTv = addTextDoneTv;
    this.addTextEditText = addTextEditText;
    this.addTextFontSizeSeekBar = addTextFontSizeSeekBar;
  }

  /**
   * Narrows the return type so callers get the RelativeLayout root without casting.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form for callers with no container; the view is left detached.
   */
  @NonNull
  public static DialogEditTextStickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogEditTextStickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only for layout parameters, since attachToRoot is false. Attaching is
    // done separately so bind always receives the inflated root itself.
    View root = inflater.inflate(R.layout.dialog_edit_text_sticker, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogEditTextStickerBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Lookups stop at the first miss. If add_text_align_center and add_text_align_left are found
    // but add_text_align_right is not, id holds R.id.add_text_align_right and the message names
    // that entry. Later IDs are never checked.
    missingId: {
      id = R.id.add_text_align_center;
      ImageView addTextAlignCenter = ViewBindings.findChildViewById(rootView, id);
      if (addTextAlignCenter == null) {
        break missingId;
      }

      id = R.id.add_text_align_left;
      ImageView addTextAlignLeft = ViewBindings.findChildViewById(rootView, id);
      if (addTextAlignLeft == null) {
        break missingId;
      }

      id = R.id.add_text_align_right;
      ImageView addTextAlignRight = ViewBindings.findChildViewById(rootView, id);
      if (addTextAlignRight == null) {
        break missingId;
      }

      id = R.id.add_text_alignment_controls;
      LinearLayout addTextAlignmentControls = ViewBindings.findChildViewById(rootView, id);
      if (addTextAlignmentControls == null) {
        break missingId;
      }

      id = R.id.add_text_bottom_controls;
      LinearLayout addTextBottomControls = ViewBindings.findChildViewById(rootView, id);
      if (addTextBottomControls == null) {
        break missingId;
      }

      // findChildViewById is generic, and its result is cast to the declared variable type. A view
      // of another class under this ID throws ClassCastException here instead of reaching the null
      // check.
      id = R.id.add_text_color_picker_recycler_view;
      RecyclerView addTextColorPickerRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (addTextColorPickerRecyclerView == null) {
        break missingId;
      }

      id = R.id.add_text_done_tv;
      TextView addTextDoneTv = ViewBindings.findChildViewById(rootView, id);
      if (addTextDoneTv == null) {
        break missingId;
      }

      id = R.id.add_text_edit_text;
      EditText addTextEditText = ViewBindings.findChildViewById(rootView, id);
      if (addTextEditText == null) {
        break missingId;
      }

      id = R.id.add_text_font_size_seek_bar;
      SeekBar addTextFontSizeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (addTextFontSizeSeekBar == null) {
        break missingId;
      }

      // The root cast comes after all nine lookups, so a missing child is reported before a wrong
      // root type.
      return new DialogEditTextStickerBinding((RelativeLayout) rootView, addTextAlignCenter,
          addTextAlignLeft, addTextAlignRight, addTextAlignmentControls, addTextBottomControls,
          addTextColorPickerRecyclerView, addTextDoneTv, addTextEditText, addTextFontSizeSeekBar);
    }
    // Reached only by a break, with id set to the first ID whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
