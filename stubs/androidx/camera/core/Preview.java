// Stand-in for CameraX's Preview (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {
    /** Receives the current camera frame while the preview streams, and null when it stops. */
    public interface SurfaceProvider {
        /**
         * This stub passes a Bitmap, or null when streaming stops, where CameraX passes a
         * SurfaceRequest.
         */
        void onSurfaceRequested(Bitmap frame);
    }

    private final int aspectRatio;
    private SurfaceProvider surfaceProvider;

    private Preview(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        if (this.surfaceProvider != null)
            this.surfaceProvider.onSurfaceRequested(null);
        this.surfaceProvider = surfaceProvider;
        if (surfaceProvider != null && isActive())
            surfaceProvider.onSurfaceRequested(camera.captureFrame(aspectRatio));
    }

    @Override
    protected void onActive() {
        if (surfaceProvider != null)
            surfaceProvider.onSurfaceRequested(camera.captureFrame(aspectRatio));
    }

    @Override
    protected void onInactive() {
        if (surfaceProvider != null)
            surfaceProvider.onSurfaceRequested(null);
    }

    public static final class Builder {
        private int aspectRatio = -1;

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Preview build() {
            return new Preview(aspectRatio);
        }
    }
}
