// Stand-in for CameraX's PreviewView (no CameraX on the registry): shows nothing, but keeps the frame the simulated camera streams.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    public enum ScaleType {
        FILL_CENTER,
        FIT_CENTER
    }

    private ScaleType scaleType = ScaleType.FILL_CENTER;
    private volatile Bitmap frame;
    private final Preview.SurfaceProvider surfaceProvider = newFrame -> frame = newFrame;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }

    /**
     * What the view shows: the current frame scaled into the view's size (FIT_CENTER letterboxes
     * on black, FILL_CENTER crops), or null while no preview streams or the view has no size.
     */
    public Bitmap getBitmap() {
        Bitmap current = frame;
        int width = getWidth(), height = getHeight();
        if (current == null || width == 0 || height == 0)
            return null;
        float scale = scaleType == ScaleType.FIT_CENTER
                ? Math.min(width / (float) current.getWidth(), height / (float) current.getHeight())
                : Math.max(width / (float) current.getWidth(), height / (float) current.getHeight());
        int scaledWidth = Math.round(current.getWidth() * scale), scaledHeight = Math.round(current.getHeight() * scale);
        int left = (width - scaledWidth) / 2, top = (height - scaledHeight) / 2;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(current, null, new Rect(left, top, left + scaledWidth, top + scaledHeight), null);
        return bitmap;
    }
}
