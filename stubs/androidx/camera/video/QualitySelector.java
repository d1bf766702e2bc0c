// Stand-in for CameraX's QualitySelector (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QualitySelector {
    private final List<Quality> qualities;
    private final FallbackStrategy fallbackStrategy;

    private QualitySelector(List<Quality> qualities, FallbackStrategy fallbackStrategy) {
        this.qualities = qualities;
        this.fallbackStrategy = fallbackStrategy;
    }

    public static QualitySelector from(Quality quality, FallbackStrategy fallbackStrategy) {
        return new QualitySelector(Collections.singletonList(quality), fallbackStrategy);
    }

    public static QualitySelector fromOrderedList(List<Quality> qualities, FallbackStrategy fallbackStrategy) {
        return new QualitySelector(new ArrayList<>(qualities), fallbackStrategy);
    }

    /** The first quality of the list; the simulated camera records every one it names. */
    Quality select() {
        return (qualities.isEmpty() ? fallbackStrategy.quality : qualities.get(0)).resolve();
    }
}
