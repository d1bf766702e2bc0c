// Stand-in for the image editor's intent builder (editor library not served by the registry).
package syrevex.github.io.ananas.editimage;

import android.content.Context;
import android.content.Intent;

/** Builds the intent for EditImageActivity: the image to edit, where to save it and the tools to offer. */
public class ImageEditorIntentBuilder {
    static final String SOURCE_PATH = "source_path";
    static final String OUTPUT_PATH = "output_path";
    static final String CAPTION = "caption";
    static final String FORCE_PORTRAIT = "force_portrait";
    static final String SUPPORT_ACTION_BAR_VISIBILITY = "support_action_bar_visibility";
    static final String CROP_FEATURE = "crop_feature";
    static final String BRIGHTNESS_FEATURE = "brightness_feature";
    static final String CAPTION_FEATURE = "caption_feature";

    private final Intent intent;

    public ImageEditorIntentBuilder(Context context, String sourcePath, String outputPath) {
        intent = new Intent(context, EditImageActivity.class);
        intent.putExtra(SOURCE_PATH, sourcePath);
        intent.putExtra(OUTPUT_PATH, outputPath);
    }

    private ImageEditorIntentBuilder with(String feature) {
        intent.putExtra(feature, true);
        return this;
    }

    // The editor offers turning the image (with the crop tool), brightness and the caption; the
    // other tools are recorded but not offered.
    public ImageEditorIntentBuilder withPaintFeature() { return with("paint_feature"); }
    public ImageEditorIntentBuilder withCropFeature() { return with(CROP_FEATURE); }
    public ImageEditorIntentBuilder withShapesFeature() { return with("shapes_feature"); }
    public ImageEditorIntentBuilder withAddText() { return with("add_text_feature"); }
    public ImageEditorIntentBuilder withStickerFeature() { return with("sticker_feature"); }
    public ImageEditorIntentBuilder withFilterFeature() { return with("filter_feature"); }
    public ImageEditorIntentBuilder withBrightnessFeature() { return with(BRIGHTNESS_FEATURE); }
    public ImageEditorIntentBuilder withSaturationFeature() { return with("saturation_feature"); }
    public ImageEditorIntentBuilder withCaptionFeature() { return with(CAPTION_FEATURE); }

    public ImageEditorIntentBuilder withCaption(String caption) {
        intent.putExtra(CAPTION, caption);
        return this;
    }

    public ImageEditorIntentBuilder forcePortrait(boolean forcePortrait) {
        intent.putExtra(FORCE_PORTRAIT, forcePortrait);
        return this;
    }

    public ImageEditorIntentBuilder setSupportActionBarVisibility(boolean visible) {
        intent.putExtra(SUPPORT_ACTION_BAR_VISIBILITY, visible);
        return this;
    }

    public Intent build() {
        return intent;
    }
}
