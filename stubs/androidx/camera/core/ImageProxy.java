// Stand-in for CameraX's ImageProxy (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();
}
