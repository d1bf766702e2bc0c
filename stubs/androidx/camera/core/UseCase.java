// Stand-in for CameraX's UseCase (no CameraX on the registry): an output that ProcessCameraProvider binds to a Camera.
package androidx.camera.core;

import android.view.Surface;

public abstract class UseCase {
    Camera camera;

    /** Bound to a camera whose owner is started. */
    protected boolean isActive() {
        return camera != null && camera.isOpen();
    }

    protected boolean isFrontFacing() {
        return camera != null && camera.lensFacing == CameraSelector.LENS_FACING_FRONT;
    }

    /** Clockwise degrees the output has to be turned to appear upright for the given Surface.ROTATION_* value. */
    protected int getRelativeRotationDegrees(int targetRotation) {
        int surfaceDegrees = targetRotation == Surface.ROTATION_90 ? 90 : targetRotation == Surface.ROTATION_180 ? 180 : targetRotation == Surface.ROTATION_270 ? 270 : 0;
        if (camera == null)
            return 0;
        return isFrontFacing() ? (camera.sensorOrientation + surfaceDegrees) % 360 : (camera.sensorOrientation - surfaceDegrees + 360) % 360;
    }

    /** The camera started streaming to this use case. */
    protected void onActive() {
    }

    /** The camera stopped streaming to this use case (unbound or owner stopped). */
    protected void onInactive() {
    }
}
