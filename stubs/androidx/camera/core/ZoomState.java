// Stand-in for CameraX's ZoomState (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();
}
