// Stand-in for CameraX's PendingRecording (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;

import java.util.concurrent.Executor;

public final class PendingRecording {
    private final Context context;
    private final Recorder recorder;
    private final FileOutputOptions fileOutputOptions;
    private boolean audioEnabled;

    PendingRecording(Context context, Recorder recorder, FileOutputOptions fileOutputOptions) {
        this.context = context;
        this.recorder = recorder;
        this.fileOutputOptions = fileOutputOptions;
    }

    /** Recording sound needs RECORD_AUDIO; the file then gets a sound track (without samples). */
    public PendingRecording withAudioEnabled() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("RECORD_AUDIO permission is needed to record audio.");
        audioEnabled = true;
        return this;
    }

    public Recording start(Executor executor, Consumer<VideoRecordEvent> listener) {
        return new Recording(recorder, fileOutputOptions, audioEnabled, executor, listener);
    }
}
