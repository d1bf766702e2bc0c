/*
 * Gives typed access to the image editing screen's layout. Either inflate method builds the tree
 * from R.layout.activity_image_edit and passes the root to bind; bind can also be called on a root
 * that was inflated elsewhere. bind looks up 22 views by ID in a fixed order and passes them, with
 * the root itself, to the private constructor. The constructor only stores them, so every public
 * field is final and non-null once an instance exists. The root must be a RelativeLayout, and any
 * missing ID stops bind with an exception before an object is returned.
 */
package syrevex.github.io.ananas.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.canhub.cropper.CropImageView;

import syrevex.github.io.ananas.R;
import syrevex.github.io.ananas.editimage.layout.ZoomLayout;
import syrevex.github.io.ananas.editimage.view.BrightnessView;
import syrevex.github.io.ananas.editimage.view.CustomPaintView;
import syrevex.github.io.ananas.editimage.view.CustomViewPager;
import syrevex.github.io.ananas.editimage.view.RotateImageView;
import syrevex.github.io.ananas.editimage.view.SaturationView;
import syrevex.github.io.ananas.editimage.view.StickerView;
import syrevex.github.io.ananas.editimage.view.TextStickerView;
import syrevex.github.io.ananas.editimage.view.imagezoom.ImageViewTouch;

public final class ActivityImageEditBinding implements ViewBinding {
  /**
   * Root of the bound tree, returned by getRoot; it is the same object as
   * editImageActivityRelativeLayoutRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView apply;

  @NonNull
  public final ImageView backBtn;

  @NonNull
  public final RelativeLayout banner;

  @NonNull
  public final ViewFlipper bannerFlipper;

  @NonNull
  public final CustomViewPager bottomGallery;

  @NonNull
  public final BrightnessView brightnessPanel;

  @NonNull
  public final LinearLayout captionPanel;

  @NonNull
  public final TextView captionView;

  @NonNull
  public final SaturationView contrastPanel;

  @NonNull
  public final CropImageView cropPanel;

  @NonNull
  public final CustomPaintView customPaintView;

  /**
   * Not found by ID lookup: bind assigns the root view to this field, so it and getRoot() always
   * return the same RelativeLayout.
   */
  @NonNull
  public final RelativeLayout editImageActivityRelativeLayoutRoot;

  @NonNull
  public final ImageViewTouch mainImage;

  @NonNull
  public final ImageView redoBtn;

  @NonNull
  public final LinearLayout redoUndoPanel;

  @NonNull
  public final RotateImageView rotatePanel;

  @NonNull
  public final TextView saveBtn;

  @NonNull
  public final StickerView stickerPanel;

  @NonNull
  public final TextStickerView textStickerPanel;

  @NonNull
  public final ZoomLayout textStickerPanelFrame;

  @NonNull
  public final TextView title;

  @NonNull
  public final ImageView undoBtn;

  @NonNull
  public final FrameLayout workSpace;

  private ActivityImageEditBinding(@NonNull RelativeLayout rootView, @NonNull TextView apply,
      @NonNull ImageView backBtn, @NonNull RelativeLayout banner,
      @NonNull ViewFlipper bannerFlipper, @NonNull CustomViewPager bottomGallery,
      @NonNull BrightnessView brightnessPanel, @NonNull LinearLayout captionPanel,
      @NonNull TextView captionView, @NonNull SaturationView contrastPanel,
      @NonNull CropImageView cropPanel, @NonNull CustomPaintView customPaintView,
      @NonNull RelativeLayout editImageActivityRelativeLayoutRoot,
      @NonNull ImageViewTouch mainImage, @NonNull ImageView redoBtn,
      @NonNull LinearLayout redoUndoPanel, @NonNull RotateImageView rotatePanel,
      @NonNull TextView saveBtn, @NonNull StickerView stickerPanel,
      @NonNull TextStickerView textStickerPanel, @NonNull ZoomLayout textStickerPanelFrame,
      @NonNull TextView title, @NonNull ImageView undoBtn, @NonNull FrameLayout workSpace) {
    this.rootView = rootView;
    this.apply = apply;
    this.backBtn = backBtn;
    this.banner = banner;
    this.bannerFlipper = bannerFlipper;
    this.bottomGallery = bottomGallery;
    this.brightnessPanel = brightnessPanel;
    this.captionPanel = captionPanel;
    this.captionView = captionView;
    this.contrastPanel = contrastPanel;
    this.cropPanel = cropPanel;
    this.customPaintView = customPaintView;
    this.editImageActivityRelativeLayoutRoot = editImageActivityRelativeLayoutRoot;
    this.mainImage = mainImage;
    this.redoBtn = redoBtn;
    this.redoUndoPanel = redoUndoPanel;
    this.rotatePanel = rotatePanel;
    this.saveBtn = saveBtn;
    this.stickerPanel = stickerPanel;
    this.textStickerPanel = textStickerPanel;
    this.textStickerPanelFrame = textStickerPanelFrame;
    this.title = title;
    this.undoBtn = undoBtn;
    this.workSpace = workSpace;
  }

  /**
   * Narrows the ViewBinding return type to RelativeLayout, so callers need no cast.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and never attaches, so the root gets no layout parameters from a
   * container until a caller adds it to one.
   */
  @NonNull
  public static ActivityImageEditBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so parent only supplies layout parameters. Any attaching
    // happens in the next step through addView.
    View root = inflater.inflate(R.layout.activity_image_edit, parent, false);
    // With attachToParent true, parent must be non-null or addView throws NullPointerException.
    // The root is added before bind runs, so if bind throws, the root is still in parent.
    if (attachToParent) {
      parent.addView(root);
    }
    // Inflation and binding share one path, so both inflate overloads apply the same missing-view
    // check.
    return bind(root);
  }

  /**
   * Worked example: if apply, back_btn and banner are found but banner_flipper is absent, id still
   * holds R.id.banner_flipper when the block is left. The exception message then names that entry
   * in the form "package:id/banner_flipper".
   */
  @NonNull
  public static ActivityImageEditBinding bind(@NonNull View rootView) {
    // Leaves the block at the first missing view and reports its ID.
    int id;
    // Every step stores its ID in id before the lookup, so the code after the block knows which
    // view failed. Success returns from inside the block, so only a break reaches the throw below.
    missingId: {
      id = R.id.apply;
      TextView apply = ViewBindings.findChildViewById(rootView, id);
      if (apply == null) {
        break missingId;
      }

      id = R.id.back_btn;
      ImageView backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.banner;
      RelativeLayout banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.banner_flipper;
      ViewFlipper bannerFlipper = ViewBindings.findChildViewById(rootView, id);
      if (bannerFlipper == null) {
        break missingId;
      }

      id = R.id.bottom_gallery;
      CustomViewPager bottomGallery = ViewBindings.findChildViewById(rootView, id);
      if (bottomGallery == null) {
        break missingId;
      }

      id = R.id.brightness_panel;
      BrightnessView brightnessPanel = ViewBindings.findChildViewById(rootView, id);
      if (brightnessPanel == null) {
        break missingId;
      }

      id = R.id.caption_panel;
      LinearLayout captionPanel = ViewBindings.findChildViewById(rootView, id);
      if (captionPanel == null) {
        break missingId;
      }

      id = R.id.caption_view;
      TextView captionView = ViewBindings.findChildViewById(rootView, id);
      if (captionView == null) {
        break missingId;
      }

      id = R.id.contrast_panel;
      SaturationView contrastPanel = ViewBindings.findChildViewById(rootView, id);
      if (contrastPanel == null) {
        break missingId;
      }

      id = R.id.crop_panel;
      CropImageView cropPanel = ViewBindings.findChildViewById(rootView, id);
      if (cropPanel == null) {
        break missingId;
      }

      id = R.id.custom_paint_view;
      CustomPaintView customPaintView = ViewBindings.findChildViewById(rootView, id);
      if (customPaintView == null) {
        break missingId;
      }

      // The lookups search below the root, so the root is taken directly rather than by ID. A root
      // of another type throws ClassCastException here, but only after the eleven lookups above
      // have passed.
      RelativeLayout editImageActivityRelativeLayoutRoot = (RelativeLayout) rootView;

      id = R.id.main_image;
      ImageViewTouch mainImage = ViewBindings.findChildViewById(rootView, id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.redo_btn;
      ImageView redoBtn = ViewBindings.findChildViewById(rootView, id);
      if (redoBtn == null) {
        break missingId;
      }

      id = R.id.redo_undo_panel;
      LinearLayout redoUndoPanel = ViewBindings.findChildViewById(rootView, id);
      if (redoUndoPanel == null) {
        break missingId;
      }

      id = R.id.rotate_panel;
      RotateImageView rotatePanel = ViewBindings.findChildViewById(rootView, id);
      if (rotatePanel == null) {
        break missingId;
      }

      id = R.id.save_btn;
      TextView saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.sticker_panel;
      StickerView stickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (stickerPanel == null) {
        break missingId;
      }

      id = R.id.text_sticker_panel;
      TextStickerView textStickerPanel = ViewBindings.findChildViewById(rootView, id);
      if (textStickerPanel == null) {
        break missingId;
      }

      id = R.id.text_sticker_panel_frame;
      ZoomLayout textStickerPanelFrame = ViewBindings.findChildViewById(rootView, id);
      if (textStickerPanelFrame == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.undo_btn;
      ImageView undoBtn = ViewBindings.findChildViewById(rootView, id);
      if (undoBtn == null) {
        break missingId;
      }

      id = R.id.work_space;
      FrameLayout workSpace = ViewBindings.findChildViewById(rootView, id);
      if (workSpace == null) {
        break missingId;
      }

      // The root is cast a second time to fill rootView, so the root object is stored in two
      // fields.
      return new ActivityImageEditBinding((RelativeLayout) rootView, apply, backBtn, banner,
          bannerFlipper, bottomGallery, brightnessPanel, captionPanel, captionView, contrastPanel,
          cropPanel, customPaintView, editImageActivityRelativeLayoutRoot, mainImage, redoBtn,
          redoUndoPanel, rotatePanel, saveBtn, stickerPanel, textStickerPanel,
          textStickerPanelFrame, title, undoBtn, workSpace);
    }
    // getResourceName turns the numeric ID into a readable "package:type/entry" name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is a NullPointerException and not a custom type. Callers that catch it cannot
    // tell a missing view from any other null dereference.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
