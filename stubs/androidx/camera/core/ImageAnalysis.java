// Stand-in for CameraX's ImageAnalysis (no CameraX on the registry; the camera is simulated).
package androidx.camera.core;

import android.graphics.Bitmap;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;

    private ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** The simulated camera hands the analyzer one frame each time streaming starts. */
    @Override
    protected void onActive() {
        if (analyzer == null)
            return;
        Bitmap frame = camera.captureFrame(-1);
        Analyzer target = analyzer;
        executor.execute(() -> target.analyze(frame::recycle));
    }

    public static final class Builder {
        /** Only one frame is ever pending, so every strategy keeps the latest one. */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
