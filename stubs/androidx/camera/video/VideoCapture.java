// Stand-in for CameraX's VideoCapture (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

import android.util.Range;
import android.view.Surface;

import androidx.camera.core.MirrorMode;
import androidx.camera.core.UseCase;

public final class VideoCapture<T> extends UseCase {
    private final T output;
    private final int mirrorMode;
    private int targetRotation = Surface.ROTATION_0;

    private VideoCapture(T output, int mirrorMode) {
        this.output = output;
        this.mirrorMode = mirrorMode;
        if (output instanceof Recorder)
            ((Recorder) output).videoCapture = this;
    }

    public T getOutput() {
        return output;
    }

    /** A Surface.ROTATION_* value; a recording keeps the rotation it started with. */
    public void setTargetRotation(int rotation) {
        targetRotation = rotation;
    }

    boolean isSourceActive() {
        return isActive();
    }

    int rotationDegrees() {
        return getRelativeRotationDegrees(targetRotation);
    }

    boolean isMirrored() {
        return mirrorMode == MirrorMode.MIRROR_MODE_ON_FRONT_ONLY && isFrontFacing();
    }

    @Override
    protected void onInactive() {
        if (output instanceof Recorder)
            ((Recorder) output).onSourceInactive();
    }

    public static final class Builder<T> {
        private final T output;
        private int mirrorMode;

        public Builder(T output) {
            this.output = output;
        }

        /** The simulated camera writes no frames, so the frame rate has nothing to apply to. */
        public Builder<T> setTargetFrameRate(Range<Integer> frameRate) {
            return this;
        }

        public Builder<T> setMirrorMode(int mirrorMode) {
            this.mirrorMode = mirrorMode;
            return this;
        }

        public VideoCapture<T> build() {
            return new VideoCapture<>(output, mirrorMode);
        }
    }
}
