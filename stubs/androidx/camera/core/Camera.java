// Stand-in for CameraX's Camera (no CameraX on the registry): one lens of a simulated device, bound to a lifecycle owner.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

public class Camera {
    static final float MIN_ZOOM = 1f;

    final int lensFacing;
    final float maxZoom;
    final int sensorOrientation;
    final boolean hasFlashUnit;
    final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(() -> MIN_ZOOM);
    private final LifecycleOwner owner;
    private final List<UseCase> useCases = new ArrayList<>();
    private final CameraInfo cameraInfo = new CameraInfo(this);
    private final CameraControl cameraControl = new CameraControl(this);

    /** The simulated device has a back lens (flash, zoom up to 8x) and a front lens (zoom up to 4x). */
    public Camera(LifecycleOwner owner, int lensFacing) {
        this.owner = owner;
        this.lensFacing = lensFacing;
        boolean back = lensFacing == CameraSelector.LENS_FACING_BACK;
        maxZoom = back ? 8f : 4f;
        sensorOrientation = back ? 90 : 270;
        hasFlashUnit = back;
        // The camera streams while the owner is started, and drops its use cases when it is destroyed.
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_START)
                for (UseCase useCase : new ArrayList<>(useCases))
                    useCase.onActive();
            else if (event == Lifecycle.Event.ON_STOP)
                for (UseCase useCase : new ArrayList<>(useCases))
                    useCase.onInactive();
            else if (event == Lifecycle.Event.ON_DESTROY)
                detachAll();
        });
    }

    public static boolean hasLens(int lensFacing) {
        return lensFacing == CameraSelector.LENS_FACING_BACK || lensFacing == CameraSelector.LENS_FACING_FRONT;
    }

    public CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public CameraControl getCameraControl() {
        return cameraControl;
    }

    boolean isOpen() {
        return owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    /** Binds the use case to this camera; a use case can be bound to one camera at a time. */
    public void attach(UseCase useCase) {
        if (useCase.camera == this)
            return;
        if (useCase.camera != null)
            throw new IllegalStateException("Use case " + useCase + " already bound to a different camera.");
        useCase.camera = this;
        useCases.add(useCase);
        if (isOpen())
            useCase.onActive();
    }

    /** Unbinds the use case from whatever camera it is bound to. */
    public static void detach(UseCase useCase) {
        Camera camera = useCase.camera;
        if (camera == null)
            return;
        useCase.onInactive();
        camera.useCases.remove(useCase);
        useCase.camera = null;
    }

    public void detachAll() {
        for (UseCase useCase : new ArrayList<>(useCases))
            detach(useCase);
    }

    void setZoom(float ratio) {
        float clamped = Math.max(MIN_ZOOM, Math.min(maxZoom, ratio));
        ZoomState state = () -> clamped;
        if (Looper.myLooper() == Looper.getMainLooper())
            zoomState.setValue(state);
        else
            zoomState.postValue(state);
    }

    /** One sensor frame: 640 pixels wide, 16:9 or (by default) 4:3, a plain grey image. */
    Bitmap captureFrame(int aspectRatio) {
        Bitmap frame = Bitmap.createBitmap(640, aspectRatio == AspectRatio.RATIO_16_9 ? 360 : 480, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        return frame;
    }
}
