// Stand-in for CameraX's Recorder (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

import android.content.Context;

public final class Recorder {
    VideoCapture<?> videoCapture;
    Recording activeRecording;
    final QualitySelector qualitySelector;

    private Recorder(QualitySelector qualitySelector) {
        this.qualitySelector = qualitySelector;
    }

    public PendingRecording prepareRecording(Context context, FileOutputOptions fileOutputOptions) {
        return new PendingRecording(context, this, fileOutputOptions);
    }

    void onSourceInactive() {
        if (activeRecording != null)
            activeRecording.finish(VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE);
    }

    public static final class Builder {
        private QualitySelector qualitySelector = QualitySelector.from(Quality.HIGHEST, FallbackStrategy.higherQualityOrLowerThan(Quality.SD));

        public Builder setQualitySelector(QualitySelector qualitySelector) {
            this.qualitySelector = qualitySelector;
            return this;
        }

        /** The simulated camera writes no encoded frames, so the bit rate has nothing to apply to. */
        public Builder setTargetVideoEncodingBitRate(int bitRate) {
            return this;
        }

        public Recorder build() {
            return new Recorder(qualitySelector);
        }
    }
}
