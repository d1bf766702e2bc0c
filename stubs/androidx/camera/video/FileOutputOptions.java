// Stand-in for CameraX's FileOutputOptions (no CameraX on the registry; the camera is simulated).
package androidx.camera.video;

import android.location.Location;

import java.io.File;

public final class FileOutputOptions {
    /**
     * Package-private with no getter, unlike CameraX, where FileOutputOptions offers getFile() and
     * getLocation().
     */
    final File file;
    final Location location;

    private FileOutputOptions(File file, Location location) {
        this.file = file;
        this.location = location;
    }

    public static final class Builder {
        private final File file;
        private Location location;

        public Builder(File file) {
            this.file = file;
        }

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public FileOutputOptions build() {
            return new FileOutputOptions(file, location);
        }
    }
}
