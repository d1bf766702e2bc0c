// Stand-in for CameraX's Quality (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

public class Quality {
    public static final Quality SD = new Quality(720, 480);
    public static final Quality HD = new Quality(1280, 720);
    /** The best quality the simulated camera records, which is HD. */
    public static final Quality HIGHEST = new Quality(0, 0);

    final int width;
    final int height;

    private Quality(int width, int height) {
        this.width = width;
        this.height = height;
    }

    Quality resolve() {
        return this == HIGHEST ? HD : this;
    }
}
