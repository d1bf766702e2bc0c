/*
 * Drives the in-app camera screen from a fresh launch: each test creates a folder named "Trips",
 * opens it, and starts the camera from its button. The tests then check what lands in that
 * folder's media list and on disk under the pictures directory. Calls out to the system camera app
 * and the document scanner are answered by hand, by taking the intent the activity started for a
 * result and returning a chosen result code and data. The free trials are run down either by
 * shooting until the paywall note shows or by decrementing them directly, and the paywall note is
 * checked for its text and for the use case it opens. The folders, gallery and folderId fields are
 * set by openFolder, so every helper that reads the media list needs that call first.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.CompoundButton;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class Camera2ActivityTest {
    /**
     * Set by openFolder; folders is also passed as the context of the media-list query.
     */
    private Activity folders, gallery;
    /**
     * Id of the "Trips" folder, read from the subfolder list once the new folder has been created.
     */
    private long folderId;

    @Before
    public void freshProcess() {
        // Each test starts from a new process, so no folder, setting or trial count carries over
        // from another test.
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @After
    public void unpaid() {
        // Resets purchases to none, so a subscription bought in one test does not unlock the next.
        PaywallActivityTest.pay(Set.of(), Set.of());
    }

    /** From the launcher: a new folder "Trips", opened; returns the gallery. */
    private Activity openFolder() {
        folders = Host.startToFolders();
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText("Trips");
        Host.click(dialog, DialogAction.POSITIVE);
        // Folder creation finishes in the background, so this waits for the root to hold exactly
        // one subfolder before reading its id.
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).size() == 1);
        folderId = UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).get(0).getId();
        Host.waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); // the frames that lay out the list
            return Host.withText(folders.getWindow().getDecorView(), "Trips") != null;
        });
        Host.tap(folders.getWindow().getDecorView(), "Trips");
        // The gallery reference is kept in the field as well, since the tests tap its camera
        // button later.
        return gallery = Host.next(folders);
    }

    /** The folder's camera button; the note shown on the first start is closed. */
    private Camera2Activity openCamera() {
        openFolder();
        tap(gallery, R.id.galleryFragment_fabCaptureMedia);
        Camera2Activity camera = Host.next(gallery);
        // On the first start the camera shows a note; this fails if none appeared.
        assertTrue(confirm());
        return camera;
    }

    /** Confirms the dialog on screen, if one shows; says whether one did. */
    private static boolean confirm() {
        MaterialDialog dialog = Host.dialog();
        // Host.dialog() may return null or a dialog that has already closed; either case counts as
        // no dialog.
        if (dialog == null || !dialog.isShowing()) return false;
        Host.click(dialog, DialogAction.POSITIVE);
        return true;
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs the work the click posted, so results are visible to the
        // next assertion.
        Host.idle();
    }

    private List<MediaItem> items() {
        return UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(folders, folderId);
    }

    /** Waits for the folder to hold `count` items, the newest with its file written in full, and returns that one. */
    private MediaItem newest(int count) {
        // A one-element array, because the lambda cannot assign a local variable; it keeps the
        // highest id seen across polls.
        MediaItem[] newest = new MediaItem[1];
        Host.waitFor(() -> {
            List<MediaItem> items = items();
            for (MediaItem item : items)
                if (newest[0] == null || item.getId() > newest[0].getId()) newest[0] = item;
            // The item counts as done only when its recorded size is non-zero and the file on disk
            // already has that many bytes, so a file still being written is not returned.
            return items.size() == count && newest[0].getSize() > 0 && file(newest[0]).length() == newest[0].getSize();
        });
        return newest[0];
    }

    private static File file(MediaItem item) {
        // The path is built with the folder name "Trips" fixed, so it matches only folders created
        // by openFolder.
        return new File(Host.pictures(), "Garrovik/Trips/" + item.getName());
    }

    private static boolean hasSound(MediaItem video) throws Exception {
        // ISO-8859-1 turns each byte into one char, so the binary file can be searched as a
        // string; "soun" is the MP4 handler type of an audio track.
        return new String(Files.readAllBytes(file(video).toPath()), "ISO-8859-1").contains("soun");
    }

    /** The frame height in the video's track header. */
    private static int videoHeight(MediaItem video) throws Exception {
        byte[] bytes = Files.readAllBytes(file(video).toPath());
        // The same one-byte-per-char decoding makes indexOf return a byte offset. Skipping the
        // 4-byte "tkhd" tag and 80 bytes of a version-0 header lands on the height, a 16.16
        // fixed-point value, so shifting right by 16 keeps the whole pixels: 0x02D00000 becomes
        // 720.
        return ByteBuffer.wrap(bytes, new String(bytes, "ISO-8859-1").indexOf("tkhd") + 4 + 80, 4).getInt() >> 16;
    }

    /** Takes a photo (or starts and stops a video) and returns the new item. */
    private MediaItem shoot(Camera2Activity camera, int button) {
        int before = items().size();
        tap(camera, button);
        // The record button is tapped twice, once to start and once to stop, so the video is
        // saved.
        if (button == R.id.bRecord) tap(camera, R.id.bRecord);
        return newest(before + 1);
    }

    /** The system camera app: answers the capture `camera` started, writing `content` to its output first (if not null). */
    private static Intent cameraApp(Activity from, File content, int resultCode) throws Exception {
        // Takes the capture intent that `from` started for a result; both the image and video
        // capture actions end in "_CAPTURE".
        ShadowActivity.IntentForResult started = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertTrue(started.intent.getAction().endsWith("_CAPTURE"));
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.garrovik.garrovik.fileprovider", output.getAuthority());
        if (content != null)
            Files.copy(content.toPath(), new File(Utils.GetAppInternalPicturesDir(Host.app()), output.getLastPathSegment()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The result goes back with no data intent, so the app has to rely on the output file it
        // passed.
        Host.answer(from, started.intent, resultCode, null);
        return started.intent;
    }

    /** A paywall note shows `text`; OK on it opens the paywall for `useCase`. */
    private static void assertPaywall(Activity activity, int text, int useCase) {
        MaterialDialog dialog = Host.dialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(text), dialog.getContentView().getText().toString());
        Host.click(dialog, DialogAction.POSITIVE);
        Intent paywall = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        // A missing extra reads as 0, which fails against any of the use cases the tests pass in.
        assertEquals(useCase, paywall.getIntExtra("PwUseCase", 0));
    }

    @Test
    public void takesPhotosAndAVideoIntoTheOpenFolder() throws Exception {
        Camera2Activity camera = openCamera();
        assertEquals("Saving to Trips", ((TextView) camera.findViewById(R.id.tvFolderName)).getText().toString());
        MediaItem first = shoot(camera, R.id.bCapture), second = shoot(camera, R.id.bCapture);
        Host.tap(camera.getWindow().getDecorView(), "Video");
        MediaItem video = shoot(camera, R.id.bRecord);
        for (MediaItem item : new MediaItem[]{first, second, video}) {
            // Names are a prefix, 8 digits, an underscore and 6 digits; two photos in the same
            // second make the second name end in " (2)".
            assertTrue(item.getName(), item.getName().matches((item == video ? "VIDEO" : "IMG") + "_\\d{8}_\\d{6}( \\(2\\))?\\." + (item == video ? "mp4" : "jpg")));
            assertEquals(1, item.getFlagImported());
            assertEquals("Garrovik Fast Camera", item.getImportSource());
            assertTrue(file(item).length() > 0);
        }
        assertEquals(2, video.getMediaType());
        assertTrue(hasSound(video));
        assertEquals(720, videoHeight(video));
        for (MediaItem photo : new MediaItem[]{first, second})
            assertTrue(new File(Uri.parse(photo.getThumbPath()).getPath()).length() > 0);

        tap(camera, R.id.ivThumbnail);
        ShadowActivity.IntentForResult media = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(51, media.requestCode);
        assertEquals(MediaActivity.class.getName(), media.intent.getComponent().getClassName());
        assertEquals(folderId, media.intent.getLongExtra("mediaFolderId", -1));
        // The started intent is launched separately; the media screen must stay open with that
        // folder id.
        assertFalse(Host.launch(media.intent).isFinishing());

        tap(camera, R.id.llFolderName);
        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera).getResultCode());
        // Tapping the folder name closes the camera with RESULT_OK and a "tapFoNa" flag that tells
        // the caller the name was tapped.
        assertTrue(Shadows.shadowOf(camera).getResultIntent().getBooleanExtra("tapFoNa", false));
    }

    @Test
    public void galleryButtonSetToPrecisionCameraImportsTheCapture() throws Exception {
        openFolder();
        // what the camera button's long-press choice stores: that list dialog's radio-button layout still names a support-library class this build does not have
        AppConfig.set(UserPreference.CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera, true);

        tap(gallery, R.id.galleryFragment_fabCaptureMedia);
        // The JPEG is 60 by 40 pixels, created by MediaActivityTest.jpeg.
        Intent capture = cameraApp(gallery, MediaActivityTest.jpeg("os.jpg", 60, 40), Activity.RESULT_OK);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        MediaItem photo = newest(1);
        assertEquals("Garrovik OS Camera", photo.getImportSource());
        assertEquals(1, photo.getFlagImported());
        assertTrue(file(photo).length() > 0);

        tap(gallery, R.id.galleryFragment_fabCaptureMedia);
        // A cancelled capture leaves the folder at one item, even though content was written to
        // the output file.
        cameraApp(gallery, MediaActivityTest.jpeg("os2.jpg", 60, 40), Activity.RESULT_CANCELED);
        Host.idle();
        assertEquals(1, items().size());

        // once the camera trial is used up, the button shows the paywall instead of the camera app
        while (!IAP.isCameraFreeTrialExpired(gallery)) IAP.decrementCameraFreeTrialCount(gallery);
        tap(gallery, R.id.galleryFragment_fabCaptureMedia);
        // The trial is read from the gallery's context, and decrementing it until expired leaves
        // the button to show the paywall note.
        assertPaywall(gallery, R.string.camera_pre_pay_dialog_text_all_access, 77);
    }

    @Test
    public void precisionCameraFromTheCameraScreenTakesVideos() throws Exception {
        Camera2Activity camera = openCamera();
        Host.tap(camera.getWindow().getDecorView(), "Video");
        MediaItem recorded = shoot(camera, R.id.bRecord);

        tap(camera, R.id.llOpenPrecisionCamera);
        assertTrue(confirm());
        // The video recorded a moment ago stands in for what the system camera app wrote, so the
        // import has a real MP4 to read.
        Intent capture = cameraApp(camera, file(recorded), Activity.RESULT_OK);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        // Two items are expected: the recorded video and this import.
        MediaItem video = newest(2);
        assertEquals("Garrovik OS Camera", video.getImportSource());
        assertEquals(2, video.getMediaType());

        // the camera app reports success but wrote nothing: nothing is imported
        tap(camera, R.id.llOpenPrecisionCamera);
        cameraApp(camera, null, Activity.RESULT_OK);
        tap(camera, R.id.llOpenPrecisionCamera);
        confirm();
        // The recorded file is written again, but the cancel result means it is not imported.
        cameraApp(camera, file(recorded), Activity.RESULT_CANCELED);
        Host.idle();
        assertEquals(2, items().size());
    }

    @Test
    public void documentScannerImportsThePagesItReturns() throws Exception {
        Camera2Activity camera = openCamera();
        tap(camera, R.id.bScanDocs);
        assertTrue(confirm());
        ShadowActivity.IntentForResult scan = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        // The first time, the scanner activity itself is launched; it finishes at once, and its
        // own result code and data are passed back to the camera.
        Activity scanner = Host.launch(scan.intent);
        assertTrue(scanner.isFinishing());
        Host.answer(camera, scan.intent, Shadows.shadowOf(scanner).getResultCode(), Shadows.shadowOf(scanner).getResultIntent());
        // Nothing is imported from what the scanner returned.
        assertEquals(0, items().size());

        // a scanner that returns two pages
        tap(camera, R.id.bScanDocs);
        scan = Shadows.shadowOf(camera).getNextStartedActivityForResult();
        // Each page is a content URI in the clip data; the label is empty because only the URIs
        // are read back.
        ClipData pages = ClipData.newRawUri("", page("p1.jpg"));
        pages.addItem(new ClipData.Item(page("p2.jpg")));
        Intent result = new Intent();
        result.setClipData(pages);
        Host.answer(camera, scan.intent, Activity.RESULT_OK, result);
        // Waits until both pages are in the folder with their files written in full.
        newest(2);
        for (MediaItem item : items()) {
            assertEquals("Doc Scanner MLKit", item.getImportSource());
            assertTrue(file(item).length() > 0);
        }
    }

    private static Uri page(String name) throws Exception {
        // The page is 40 by 60 pixels, and its URI comes from the same provider authority the
        // camera checks above.
        return FileProvider.getUriForFile(Host.app(), "com.garrovik.garrovik.fileprovider", MediaActivityTest.jpeg(name, 40, 60));
    }

    @Test
    public void unpaidCamerasRunOnTheirTrialsThenShowThePaywall() throws Exception {
        Camera2Activity camera = openCamera();
        int photos = 0;
        // Shots continue until a dialog shows; the shot that brings up the paywall note adds no
        // item, so photos counts only the shots that were saved.
        while (Host.dialog() == null || !Host.dialog().isShowing()) {
            tap(camera, R.id.bCapture);
            if (!Host.dialog().isShowing()) newest(++photos);
            // The cap of 100 stops the loop with a failure if the paywall never shows.
            assertTrue(photos < 100);
        }
        assertTrue(photos > 0);
        assertPaywall(camera, R.string.camera_pre_pay_dialog_text_all_access, 76);
        assertEquals(photos, items().size());

        // the precision camera shares the camera trial: the capture is dropped
        tap(camera, R.id.llOpenPrecisionCamera);
        assertTrue(confirm());
        // The system camera app still returns a photo, but the paywall note shows and the folder
        // gets no new item.
        cameraApp(camera, MediaActivityTest.jpeg("late.jpg", 60, 40), Activity.RESULT_OK);
        assertPaywall(camera, R.string.camera_pre_pay_dialog_text_all_access, 77);

        Host.tap(camera.getWindow().getDecorView(), "Video");
        tap(camera, R.id.bRecord);
        assertPaywall(camera, R.string.camera_pre_pay_dialog_text_all_access, 76);
        assertEquals(photos, items().size());

        // Storage Saver photos have a trial of their own
        Host.tap(camera.getWindow().getDecorView(), "Photo");
        tap(camera, R.id.llFastCameraSettings);
        ((CompoundButton) Host.dialog().findViewById(R.id.switch_camera_storage_saver_mode)).setChecked(true);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        int saved = 0;
        while (!Host.dialog().isShowing()) {
            tap(camera, R.id.bCapture);
            // The saved count starts from photos, since the folder already holds those.
            if (!Host.dialog().isShowing()) newest(photos + ++saved);
            assertTrue(saved < 100);
        }
        assertTrue(saved > 0);
        assertPaywall(camera, R.string.camera_ssm_pre_pay_dialog_text_all_access, 82);
        assertEquals(photos + saved, items().size());
    }

    @Test
    public void scannerAsksForASubscriptionThatLetsEverythingPass() {
        Camera2Activity camera = openCamera();
        int scans = 0;
        // The first tap brings up the note, which is confirmed; later taps either start the
        // scanner, which is answered with a cancel, or show the paywall note, which ends the loop.
        for (boolean first = true; ; first = false) {
            tap(camera, R.id.bScanDocs);
            if (!first && Host.dialog().isShowing()) break;
            if (first) assertTrue(confirm());
            ShadowActivity.IntentForResult scan = Shadows.shadowOf(camera).getNextStartedActivityForResult();
            Host.answer(camera, scan.intent, Activity.RESULT_CANCELED, null);
            assertTrue(++scans < 100);
        }
        assertPaywall(camera, R.string.doc_scanner_pre_pay_dialog_text_all_access, 84);
        while (!IAP.isCameraFreeTrialExpired(camera)) IAP.decrementCameraFreeTrialCount(camera);
        while (!IAP.isCameraSSMFreeTrialExpired(camera)) IAP.decrementCameraSSMFreeTrialCount(camera);

        // The annual all-access product is reported as both bought and active.
        PaywallActivityTest.pay(Set.of("all_access_annual"), Set.of("all_access_annual"));
        shoot(camera, R.id.bCapture);
        tap(camera, R.id.llFastCameraSettings);
        ((CompoundButton) Host.dialog().findViewById(R.id.switch_camera_storage_saver_mode)).setChecked(true);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // With storage saver on, the capture is labelled as an SSM import.
        assertEquals("Garrovik Fast Camera SSM", shoot(camera, R.id.bCapture).getImportSource());
        tap(camera, R.id.bScanDocs);
        // With the subscription the scanner starts directly, with no note or paywall first.
        assertNotNull(Shadows.shadowOf(camera).getNextStartedActivityForResult());
    }

    @Test
    public void flashStorageSaverDateStampLensAndZoomShapeTheCapture() throws Exception {
        Camera2Activity camera = openCamera();
        // One tap on the flash control makes the next photo's EXIF record that the flash fired.
        tap(camera, R.id.llCameraFlash);
        MediaItem flashed = shoot(camera, R.id.bCapture);
        assertEquals(ExifInterface.FLAG_FLASH_FIRED, new ExifInterface(file(flashed)).getAttributeInt(ExifInterface.TAG_FLASH, -1));

        tap(camera, R.id.llFastCameraSettings);
        MaterialDialog settings = Host.dialog();
        ((CompoundButton) settings.findViewById(R.id.switch_camera_storage_saver_mode)).setChecked(true);
        ((SeekBar) settings.findViewById(R.id.seekBar_StorageSaverFactor)).setProgress(2);
        // the date stamp is drawn too, but text pixels need native graphics, which this host lacks on Arm
        ((CompoundButton) settings.findViewById(R.id.switch_camera_date_and_time_stamp)).setChecked(true);
        ((CompoundButton) settings.findViewById(R.id.record_video_sound)).setChecked(true);
        Host.click(settings, DialogAction.POSITIVE);
        MediaItem saver = shoot(camera, R.id.bCapture);
        assertEquals(1 | 2, saver.getFlagImported());
        assertEquals("Garrovik Fast Camera SSM", saver.getImportSource());
        BufferedImage image = ImageIO.read(file(saver));
        // Whichever side is longer must come out at 160 pixels.
        assertEquals(640 / 4, Math.max(image.getWidth(), image.getHeight()));
        Host.tap(camera.getWindow().getDecorView(), "Video");
        MediaItem muted = shoot(camera, R.id.bRecord);
        assertEquals("Garrovik Fast Camera SSM", muted.getImportSource());
        assertFalse(hasSound(muted));
        // With storage saver on, the video height drops from 720 to 480.
        assertEquals(480, videoHeight(muted));
        Host.tap(camera.getWindow().getDecorView(), "Photo");

        assertEquals(5.9f, doubleTapZoom(camera), 0.01f);
        tap(camera, R.id.bSwitchCameraLens);
        // The zoom a double tap reaches depends on the lens: 5.9 before switching and 3.1 after.
        assertEquals(3.1f, doubleTapZoom(camera), 0.01f);
        // After the lens switch, the EXIF flash tag says the flash is not available, not that it
        // fired.
        assertEquals(ExifInterface.FLAG_FLASH_NO_FLASH_FUNCTION, new ExifInterface(file(shoot(camera, R.id.bCapture))).getAttributeInt(ExifInterface.TAG_FLASH, -1));
    }

    /** Double-taps the preview and returns the zoom ratio the lens ends at. */
    private static float doubleTapZoom(Camera2Activity camera) {
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs at 0/60 and 150/200 ms after the same down time, all at (100, 100) and
        // without a meta state, make up the double tap.
        for (long[] e : new long[][]{{0, MotionEvent.ACTION_DOWN}, {60, MotionEvent.ACTION_UP}, {150, MotionEvent.ACTION_DOWN}, {200, MotionEvent.ACTION_UP}})
            camera.previewView.dispatchTouchEvent(MotionEvent.obtain(t, t + e[0], (int) e[1], 100, 100, 0));
        Host.idle();
        // Idling first lets the zoom change finish before the ratio is read from the camera's zoom
        // state.
        return camera.camera.getCameraInfo().getZoomState().getValue().getZoomRatio();
    }
}
