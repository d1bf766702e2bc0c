// Stand-in for CameraX's CameraInfo (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public class CameraInfo {
    private final Camera camera;

    CameraInfo(Camera camera) {
        this.camera = camera;
    }

    public LiveData<ZoomState> getZoomState() {
        return camera.zoomState;
    }
}
