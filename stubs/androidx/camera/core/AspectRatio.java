// Stand-in for CameraX's AspectRatio (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public final class AspectRatio {
    public static final int RATIO_16_9 = 1;

    private AspectRatio() {
    }
}
