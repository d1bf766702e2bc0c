// Stand-in for CameraX's ImageCapture (no CameraX on the registry): writes a JPEG of the simulated camera frame.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.location.Location;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;

public final class ImageCapture extends UseCase {
    public static final int CAPTURE_MODE_MINIMIZE_LATENCY = 1;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;

    private final int captureMode;
    private final int aspectRatio;
    private int flashMode;

    private ImageCapture(int captureMode, int aspectRatio, int flashMode) {
        this.captureMode = captureMode;
        this.aspectRatio = aspectRatio;
        this.flashMode = flashMode;
    }

    public void setFlashMode(int flashMode) {
        this.flashMode = flashMode;
    }

    /**
     * Takes a frame and writes it as a JPEG to the given file, with the metadata's location and
     * mirroring plus date and flash in EXIF; the result goes to the callback on the executor.
     */
    public void takePicture(OutputFileOptions outputFileOptions, Executor executor, OnImageSavedCallback callback) {
        if (!isActive()) {
            // The exception here carries no image-capture error code, unlike CameraX's
            // ImageCaptureException.
            executor.execute(() -> callback.onError(new ImageCaptureException("Camera is closed.", null)));
            return;
        }
        // Unlike CameraX, which saves in the background, this stub captures, compresses and writes
        // the file on the calling thread before takePicture returns; only the callback goes
        // through the executor. The pixels are the simulated grey frame, not a sensor image.
        Bitmap frame = camera.captureFrame(aspectRatio);
        try {
            try (FileOutputStream out = new FileOutputStream(outputFileOptions.file)) {
                frame.compress(Bitmap.CompressFormat.JPEG, captureMode == CAPTURE_MODE_MINIMIZE_LATENCY ? 85 : 95, out);
            }
            ExifInterface exif = new ExifInterface(outputFileOptions.file);
            String now = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date());
            exif.setAttribute(ExifInterface.TAG_DATETIME, now);
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, now);
            exif.setAttribute(ExifInterface.TAG_FLASH, String.valueOf(!camera.hasFlashUnit ? ExifInterface.FLAG_FLASH_NO_FLASH_FUNCTION
                    : flashMode == FLASH_MODE_ON ? ExifInterface.FLAG_FLASH_FIRED : 0));
            Metadata metadata = outputFileOptions.metadata;
            if (metadata.reversedHorizontal)
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
            if (metadata.location != null)
                exif.setGpsInfo(metadata.location);
            exif.saveAttributes();
        } catch (IOException e) {
            executor.execute(() -> callback.onError(new ImageCaptureException("Failed to write the image file.", e)));
            return;
        } finally {
            frame.recycle();
        }
        executor.execute(() -> callback.onImageSaved(new OutputFileResults()));
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    /**
     * Offers no getSavedUri, unlike CameraX's OutputFileResults.
     */
    public static final class OutputFileResults {
        OutputFileResults() {
        }
    }

    public static final class Metadata {
        private boolean reversedHorizontal;
        private Location location;

        public void setReversedHorizontal(boolean reversedHorizontal) {
            this.reversedHorizontal = reversedHorizontal;
        }

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    public static final class OutputFileOptions {
        private final File file;
        private final Metadata metadata;

        private OutputFileOptions(File file, Metadata metadata) {
            this.file = file;
            this.metadata = metadata;
        }

        public static final class Builder {
            private final File file;
            private Metadata metadata = new Metadata();

            public Builder(File file) {
                this.file = file;
            }

            public Builder setMetadata(Metadata metadata) {
                this.metadata = metadata;
                return this;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file, metadata);
            }
        }
    }

    public static final class Builder {
        private int captureMode;
        private int aspectRatio = -1;
        private int flashMode = FLASH_MODE_OFF;

        public Builder setCaptureMode(int captureMode) {
            this.captureMode = captureMode;
            return this;
        }

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            this.flashMode = flashMode;
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(captureMode, aspectRatio, flashMode);
        }
    }
}
