// Stand-in for CameraX's Recording (no CameraX on the registry): writes a small MP4 without samples.
package androidx.camera.video;

import android.location.Location;
import android.os.SystemClock;

import androidx.core.util.Consumer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Offers only stop, with no pause, resume, mute or close, and sends no Status events while
 * recording, unlike CameraX's Recording.
 */
public final class Recording {
    private final Recorder recorder;
    private final FileOutputOptions options;
    private final boolean audio;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;
    private final long startTime = SystemClock.elapsedRealtime();
    private FileOutputStream out;
    private Quality quality;
    private int rotationDegrees;
    private boolean mirrored;
    private boolean finished;

    /**
     * Starts at once when the video capture is bound to a started camera and the file can be
     * opened; otherwise only Finalize with the error is sent.
     */
    Recording(Recorder recorder, FileOutputOptions options, boolean audio, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.recorder = recorder;
        this.options = options;
        this.audio = audio;
        this.executor = executor;
        this.listener = listener;
        VideoCapture<?> videoCapture = recorder.videoCapture;
        if (videoCapture == null || !videoCapture.isSourceActive()) {
            finished = true;
            executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA)));
            return;
        }
        try {
            out = new FileOutputStream(options.file);
        } catch (IOException e) {
            finished = true;
            executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS)));
            return;
        }
        quality = recorder.qualitySelector.select();
        rotationDegrees = videoCapture.rotationDegrees();
        mirrored = videoCapture.isMirrored();
        // A second recording started on the same recorder silently replaces this link, while
        // CameraX's PendingRecording.start throws IllegalStateException when the recorder still
        // has an unfinished recording.
        recorder.activeRecording = this;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Start()));
    }

    public void stop() {
        finish(VideoRecordEvent.Finalize.ERROR_NONE);
    }

    /** Writes the file with the recorded duration, closes it and sends Finalize once. */
    synchronized void finish(int error) {
        if (finished)
            return;
        finished = true;
        if (recorder.activeRecording == this)
            recorder.activeRecording = null;
        int result = error;
        // The whole file is written only here, so a recording that never finishes leaves the file
        // empty, unlike CameraX, which muxes encoded samples into it while recording.
        try (FileOutputStream stream = out) {
            stream.write(mp4(SystemClock.elapsedRealtime() - startTime));
        } catch (IOException e) {
            result = VideoRecordEvent.Finalize.ERROR_UNKNOWN;
        }
        int finalResult = result;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(finalResult)));
    }

    /** ftyp plus a moov with movie and track headers (duration, size, rotation/mirroring), a sound track when recorded with audio, and the location. */
    private byte[] mp4(long durationMs) throws IOException {
        long time = System.currentTimeMillis() / 1000 + 2082844800L; // seconds since 1904
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        d.writeInt(0);
        d.writeInt((int) time);
        d.writeInt((int) time);
        d.writeInt(1000);
        d.writeInt((int) durationMs);
        d.writeInt(0x00010000);
        d.writeShort(0x0100);
        d.write(new byte[10]);
        writeMatrix(d, 1, 0, 0, 1);
        d.write(new byte[24]);
        d.writeInt(audio ? 3 : 2);

        ByteArrayOutputStream tkhd = new ByteArrayOutputStream();
        d = new DataOutputStream(tkhd);
        d.writeInt(7);
        d.writeInt((int) time);
        d.writeInt((int) time);
        d.writeInt(1);
        d.writeInt(0);
        d.writeInt((int) durationMs);
        d.write(new byte[16]);
        int[] m = rotationDegrees == 90 ? new int[]{0, 1, -1, 0} : rotationDegrees == 180 ? new int[]{-1, 0, 0, -1} : rotationDegrees == 270 ? new int[]{0, -1, 1, 0} : new int[]{1, 0, 0, 1};
        int flip = mirrored ? -1 : 1;
        writeMatrix(d, flip * m[0], flip * m[1], m[2], m[3]);
        d.writeInt(quality.width << 16);
        d.writeInt(quality.height << 16);

        ByteArrayOutputStream moov = new ByteArrayOutputStream();
        moov.write(box("mvhd", mvhd.toByteArray()));
        moov.write(box("trak", box("tkhd", tkhd.toByteArray())));
        if (audio) // a sound track: its handler only
            moov.write(box("trak", box("mdia", box("hdlr", new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 's', 'o', 'u', 'n', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}))));
        Location location = options.location;
        if (location != null) {
            byte[] iso6709 = String.format(Locale.US, "%+08.4f%+09.4f/", location.getLatitude(), location.getLongitude()).getBytes("US-ASCII");
            ByteArrayOutputStream xyz = new ByteArrayOutputStream();
            d = new DataOutputStream(xyz);
            d.writeShort(iso6709.length);
            d.writeShort(0x15c7);
            d.write(iso6709);
            moov.write(box("udta", box("\u00a9xyz", xyz.toByteArray())));
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(box("ftyp", new byte[]{'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm', 'm', 'p', '4', '1'}));
        file.write(box("moov", moov.toByteArray()));
        return file.toByteArray();
    }

    private static void writeMatrix(DataOutputStream d, int a, int b, int c, int dd) throws IOException {
        d.writeInt(a << 16);
        d.writeInt(b << 16);
        d.writeInt(0);
        d.writeInt(c << 16);
        d.writeInt(dd << 16);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt(0x40000000);
    }

    private static byte[] box(String type, byte[] payload) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeInt(8 + payload.length);
        d.writeBytes(type);
        d.write(payload);
        return bytes.toByteArray();
    }
}
