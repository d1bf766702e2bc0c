// Stand-in for CameraX's ImageCaptureException (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(String message, Throwable cause) {
        super(message, cause);
    }
}
