// Stand-in for the image editor's activity (editor library not served by the registry): turn, brighten, caption.
package syrevex.github.io.ananas.editimage;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Opens the image at the builder's source path, lets the user turn it by 90 degrees clockwise
 * (crop feature), brighten it (brightness feature) and edit the caption (caption feature), and
 * on Save writes the image to the output path. The result carries is_image_edited, output_path,
 * is_caption_edited and caption; Cancel returns RESULT_CANCELED.
 */
public class EditImageActivity extends AppCompatActivity {
    private static final int BRIGHTNESS_STEP = 20;

    private Bitmap source;
    private ImageView preview;
    private int quarterTurns;
    private int brightness;

    public static void start(ActivityResultLauncher<Intent> launcher, Intent intent, Context context) {
        launcher.launch(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(ImageEditorIntentBuilder.FORCE_PORTRAIT, false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if (!intent.getBooleanExtra(ImageEditorIntentBuilder.SUPPORT_ACTION_BAR_VISIBILITY, true) && getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        setTitle(intent.getStringExtra("editor_title"));
        try (InputStream in = open(intent.getStringExtra(ImageEditorIntentBuilder.SOURCE_PATH))) {
            source = BitmapFactory.decodeStream(in);
        } catch (IOException ignored) {
        }
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(source);
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        String caption = intent.getStringExtra(ImageEditorIntentBuilder.CAPTION);
        EditText captionView = new EditText(this);
        captionView.setText(caption);
        if (intent.getBooleanExtra(ImageEditorIntentBuilder.CAPTION_FEATURE, false)) root.addView(captionView);

        LinearLayout buttons = new LinearLayout(this);
        // In the editor library the crop feature opens a crop tool; here it only turns the image a
        // quarter turn clockwise per press, and the fourth press brings it back upright.
        if (intent.getBooleanExtra(ImageEditorIntentBuilder.CROP_FEATURE, false)) {
            buttons.addView(button("Rotate", v -> {
                quarterTurns = (quarterTurns + 1) % 4;
                preview.setImageBitmap(edited());
            }));
        }
        // The editor library sets brightness with a slider; here each press adds 20 to red, green
        // and blue until the cap of 255, so the thirteenth press goes from 240 to 255, and nothing
        // lowers it again.
        if (intent.getBooleanExtra(ImageEditorIntentBuilder.BRIGHTNESS_FEATURE, false)) {
            buttons.addView(button("Brighter", v -> {
                brightness = Math.min(brightness + BRIGHTNESS_STEP, 255);
                preview.setImageBitmap(edited());
            }));
        }
        buttons.addView(button("Cancel", v -> {
            setResult(RESULT_CANCELED);
            finish();
        }));
        buttons.addView(button("Save", v -> save(caption == null ? "" : caption, captionView.getText().toString())));
        root.addView(buttons);
        setContentView(root);
    }

    private Button button(String text, android.view.View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    /** The source with the chosen turns and brightness applied. */
    private Bitmap edited() {
        Matrix matrix = new Matrix();
        matrix.postRotate(90 * quarterTurns);
        Bitmap turned = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (brightness == 0) return turned;
        Bitmap result = Bitmap.createBitmap(turned.getWidth(), turned.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0})));
        new Canvas(result).drawBitmap(turned, 0, 0, paint);
        return result;
    }

    private void save(String oldCaption, String newCaption) {
        String outputPath = getIntent().getStringExtra(ImageEditorIntentBuilder.OUTPUT_PATH);
        boolean imageEdited = quarterTurns != 0 || brightness != 0;
        if (imageEdited) {
            try (OutputStream out = create(outputPath)) {
                Bitmap.CompressFormat format = outputPath.toLowerCase(Locale.ROOT).endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                edited().compress(format, 95, out);
            } catch (IOException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent result = new Intent();
        result.putExtra("is_image_edited", imageEdited);
        result.putExtra("output_path", outputPath);
        result.putExtra("is_caption_edited", !newCaption.equals(oldCaption));
        result.putExtra("caption", newCaption);
        setResult(RESULT_OK, result);
        finish();
    }

    // The paths are plain file paths, or URIs (with a scheme) when the caller had no file path.
    private InputStream open(String path) throws IOException {
        return path.contains("://") ? getContentResolver().openInputStream(Uri.parse(path)) : new FileInputStream(path);
    }

    private OutputStream create(String path) throws IOException {
        return path.contains("://") ? getContentResolver().openOutputStream(Uri.parse(path), "wt") : new FileOutputStream(path);
    }
}
