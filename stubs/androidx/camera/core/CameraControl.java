// Stand-in for CameraX's CameraControl (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public class CameraControl {
    private final Camera camera;

    CameraControl(Camera camera) {
        this.camera = camera;
    }

    /** Clamped to the lens range [1, max zoom]. */
    public void setZoomRatio(float ratio) {
        camera.setZoom(ratio);
    }

    /** 0 is the smallest and 1 the largest zoom ratio of the lens, linear in between. */
    public void setLinearZoom(float linearZoom) {
        float linear = Math.max(0f, Math.min(1f, linearZoom));
        camera.setZoom(Camera.MIN_ZOOM + linear * (camera.maxZoom - Camera.MIN_ZOOM));
    }
}
