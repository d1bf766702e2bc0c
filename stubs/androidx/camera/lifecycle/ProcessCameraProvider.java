// Stand-in for CameraX's ProcessCameraProvider (no CameraX on the registry): binds use cases to the simulated device's lenses.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashMap;
import java.util.Map;

public final class ProcessCameraProvider {
    private static ProcessCameraProvider instance;

    /** One camera per lifecycle owner and lens. */
    private final Map<LifecycleOwner, Map<Integer, Camera>> cameras = new HashMap<>();

    private ProcessCameraProvider() {
    }

    /** The provider is one per process and is ready at once. */
    public static synchronized ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        if (instance == null)
            instance = new ProcessCameraProvider();
        // CameraX completes this future after asynchronous initialization; here it is already done
        // when returned.
        return Futures.immediateFuture(instance);
    }

    /**
     * No main-thread check here, whereas CameraX's bindToLifecycle throws when called off the main
     * thread.
     */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        int lensFacing = cameraSelector.getLensFacing();
        if (!Camera.hasLens(lensFacing))
            throw new IllegalArgumentException("No available camera can be found");
        Map<Integer, Camera> ownerCameras = cameras.get(lifecycleOwner);
        if (ownerCameras == null) {
            Map<Integer, Camera> created = new HashMap<>();
            ownerCameras = created;
            cameras.put(lifecycleOwner, created);
            lifecycleOwner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_DESTROY)
                    cameras.remove(lifecycleOwner, created);
            });
        }
        Camera camera = ownerCameras.get(lensFacing);
        if (camera == null) {
            camera = new Camera(lifecycleOwner, lensFacing);
            ownerCameras.put(lensFacing, camera);
        }
        for (UseCase useCase : useCases)
            camera.attach(useCase);
        return camera;
    }

    public void unbind(UseCase... useCases) {
        for (UseCase useCase : useCases)
            Camera.detach(useCase);
    }

    public void unbindAll() {
        for (Map<Integer, Camera> ownerCameras : cameras.values())
            for (Camera camera : ownerCameras.values())
                camera.detachAll();
    }
}
