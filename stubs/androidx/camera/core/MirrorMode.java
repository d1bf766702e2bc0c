// Stand-in for CameraX's MirrorMode (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public final class MirrorMode {
    public static final int MIRROR_MODE_ON_FRONT_ONLY = 2;

    private MirrorMode() {
    }
}
