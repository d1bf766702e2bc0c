// Stand-in for CameraX's FallbackStrategy (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

public class FallbackStrategy {
    final Quality quality;

    private FallbackStrategy(Quality quality) {
        this.quality = quality;
    }

    public static FallbackStrategy lowerQualityOrHigherThan(Quality quality) {
        return new FallbackStrategy(quality);
    }

    public static FallbackStrategy higherQualityOrLowerThan(Quality quality) {
        return new FallbackStrategy(quality);
    }
}
