/*
 * Exercises the full-screen viewer end to end: each test makes a folder named Trips on the folders
 * screen, imports generated JPEG or MP4 files one by one, taps a grid cell and then drives
 * MediaActivity through its action-bar menu, caption bar, dialogs and pager. Results are checked
 * both on screen and in the stored row, which is read back through UFS. Saves run in the
 * background, so most checks poll with Host.waitFor. The helpers at the end share the steps: open
 * builds the scene, menu picks an action, page and shown find the visible fragment and item, and
 * stored reloads an item by id.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.fragments.MediaFragment;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @Test
    public void viewsTheItemsOfAFolderFromTheTappedOne() throws Exception {
        // The grid lists the last import first, so index 1 is a.jpg, and the pager starts on that
        // same item.
        MediaActivity media = open(1, jpeg("a.jpg", 40, 30), jpeg("b.jpg", 20, 50));
        assertEquals("a.jpg", shown(media).getName());
        // Pager page 0 matches grid cell 0, the newest import, b.jpg.
        media.imagePager.setCurrentItem(0);
        Host.idle();
        MediaItem b = shown(media);
        assertEquals("b.jpg", b.getName());

        // The first tap on the image hides the action bar and the second shows it again; Host.idle
        // lets each toggle run before it is checked.
        page(media).getView().findViewById(R.id.zoomableImageView).performClick();
        Host.idle();
        assertFalse(media.getSupportActionBar().isShowing());
        page(media).getView().findViewById(R.id.zoomableImageView).performClick();
        Host.idle();
        assertTrue(media.getSupportActionBar().isShowing());

        menu(media, R.id.action_favorite);
        // Favorite is saved in the background, so the stored row is polled until it changes.
        Host.waitFor(() -> stored(b).isFavorite());

        // A caption of only spaces is stored as the empty string, and the caption bar then shows
        // the add-caption prompt.
        caption(media, "   ");
        Host.waitFor(() -> "".equals(stored(b).getCaption()));
        assertEquals(media.getString(R.string.media_fullscreen_add_caption), ((TextView) page(media).getView().findViewById(R.id.tv_mediaCaption)).getText().toString());
        // Trailing spaces are trimmed before saving, and each #word becomes a tag of the current
        // location.
        caption(media, "Dinner at the #beach with #friends   ");
        Host.waitFor(() -> "Dinner at the #beach with #friends".equals(stored(b).getCaption()));
        List<String> tags = new ArrayList<>();
        // Tags are listed for the whole location, not only for this item, so the check only asks
        // that both tags are present.
        for (Tag tag : UFS.currentLocation().apiGetAllUniqueTagsInLocation(media)) tags.add(tag.toString());
        assertTrue(tags.toString(), tags.contains("#beach") && tags.contains("#friends"));
        Host.waitFor(() -> "Dinner at the #beach with #friends".equals(((TextView) page(media).getView().findViewById(R.id.tv_mediaCaption)).getText().toString()));
    }

    @Test
    public void editsAnImageAndUndoBringsTheOriginalBack() throws Exception {
        // Index 0 opens the newest import, b.jpg, which is 20 wide and 50 high.
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30), jpeg("b.jpg", 20, 50));
        MediaItem b = shown(media);
        Activity editor = edit(media);
        // The editor's buttons are found by their text and tapped in order: one rotation, then
        // save.
        Host.tap(editor.getWindow().getDecorView(), "Rotate");
        Host.tap(editor.getWindow().getDecorView(), "Save");
        // returnTo hands the editor's result back to the viewer, which starts the save.
        Host.returnTo(media, editor);
        // A quarter turn swaps 20 by 50 into 50 by 20, and the viewer then shows a view with the
        // text Undo.
        Host.waitFor(() -> stored(b).getWidth() == 50 && Host.withText(media.getWindow().getDecorView(), "Undo") != null);
        assertEquals(20, stored(b).getHeight());
        // The edit replaces the image in place, so the folder still holds two items.
        assertEquals(2, UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(media, b.getParentId()).size());
        Host.tap(media.getWindow().getDecorView(), "Undo");
        Host.waitFor(() -> stored(b).getWidth() == 20 && stored(b).getHeight() == 50);
        // After Undo the size is back to 20 by 50 and the working copy b.jpg in filesDir is
        // deleted.
        Host.waitFor(() -> !new File(media.getFilesDir(), "b.jpg").exists());
    }

    @Test
    public void anEditOfTheCaptionAloneOrACancelledEditLeavesTheImage() throws Exception {
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30));
        MediaItem a = shown(media);
        Activity editor = edit(media);
        // Opening the editor puts a copy of the image in filesDir, which every way out of the
        // editor removes again.
        assertTrue(new File(media.getFilesDir(), "a.jpg").exists());
        Host.find(editor.getWindow().getDecorView(), EditText.class).setText("Old town #walk");
        Host.tap(editor.getWindow().getDecorView(), "Save");
        Host.returnTo(media, editor);
        // Saving only a new caption stores it and deletes the working copy.
        Host.waitFor(() -> "Old town #walk".equals(stored(a).getCaption()) && !new File(media.getFilesDir(), "a.jpg").exists());

        editor = edit(media);
        assertTrue(new File(media.getFilesDir(), "a.jpg").exists());
        Host.tap(editor.getWindow().getDecorView(), "Cancel");
        Host.returnTo(media, editor);
        // A cancel deletes the working copy and leaves the size and the earlier caption as they
        // were.
        Host.waitFor(() -> !new File(media.getFilesDir(), "a.jpg").exists());
        assertEquals(40, stored(a).getWidth());
        assertEquals(30, stored(a).getHeight());
        assertEquals("Old town #walk", stored(a).getCaption());
    }

    @Test
    public void rotatesAndStoresTheOrientationAcrossAFullTurn() throws Exception {
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30));
        MediaItem a = shown(media);
        // Each pair is a menu id and the orientation expected after it: from 0, left gives 270,
        // right returns to 0, and right again gives 90, which covers the wrap from 0 to 270.
        int[][] turns = {{R.id.action_rotate_left_counterclockwise, 270}, {R.id.action_rotate_right_clockwise, 0}, {R.id.action_rotate_right_clockwise, 90}};
        for (int[] turn : turns) {
            menu(media, turn[0]);
            // Both the stored row and the adapter's item must show the new orientation before the
            // next turn is made.
            Host.waitFor(() -> stored(a).getOrientation() == turn[1] && shown(media).getOrientation() == turn[1]);
        }
    }

    @Test
    public void showsTheDetailsAndStoresTheScreenSettings() throws Exception {
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30));
        menu(media, R.id.action_details);
        MaterialDialog details = Host.dialog();
        String text = details.getContentView().getText().toString();
        // The details name the file, the folder, the size written with a multiplication sign, and
        // the MIME type.
        assertTrue(text, text.contains("a.jpg") && text.contains("Trips") && text.contains("40 \u00D7 30") && text.contains("image/jpeg"));
        // The show-below option takes effect at once: the preference is saved and the details
        // toolbar appears while the dialog is still open.
        Host.tap(details.getWindow().getDecorView(), media.getString(R.string.media_item_details_show_below_item));
        assertTrue(AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem));
        assertEquals(View.VISIBLE, page(media).getMediaDetailsToolbar().getVisibility());
        Host.click(details, DialogAction.POSITIVE);

        menu(media, R.id.action_screen_settings);
        MaterialDialog settings = Host.dialog();
        ((CheckBox) settings.findViewById(R.id.checkBox_captionTwoLines)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.checkBox_showDetailsBelowItem)).setChecked(false);
        Host.click(settings, DialogAction.POSITIVE);
        assertTrue(AppConfig.isEnabled(UserPreference.ShowCaptionOnTwoLines));
        assertFalse(AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem));
        assertEquals(View.GONE, page(media).getMediaDetailsToolbar().getVisibility());
    }

    @Test
    public void savesToTheDeviceGallerySharesAndTakesASimilarPhoto() throws Exception {
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30));
        MediaItem a = shown(media);
        menu(media, R.id.action_exportToGallery);
        // The export is done when a non-empty copy of the same name exists in the pictures folder.
        Host.waitFor(() -> new File(Host.pictures(), "a.jpg").length() > 0);

        menu(media, R.id.action_share);
        // Peeking leaves the chooser in the queue, so getNextStartedActivity on the next line
        // takes it and unwraps the ACTION_SEND intent inside.
        Host.waitFor(() -> Shadows.shadowOf(media).peekNextStartedActivity() != null
                && Intent.ACTION_CHOOSER.equals(Shadows.shadowOf(media).peekNextStartedActivity().getAction()));
        Intent send = Shadows.shadowOf(media).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        menu(media, R.id.action_takeSimilarPhoto);
        // The camera is started for a result and is given the item id and folder id; the default
        // of -1 makes a missing extra fail the check.
        Intent camera = Shadows.shadowOf(media).getNextStartedActivityForResult().intent;
        assertEquals(Camera2Activity.class.getName(), camera.getComponent().getClassName());
        assertEquals(a.getId(), camera.getLongExtra("similarMediaItemId", -1));
        assertEquals(a.getParentId(), camera.getLongExtra("mediaFolderId", -1));
    }

    @Test
    public void deletesIntoTheTrashAndClosesAfterTheLastItem() throws Exception {
        // Index 1 opens a.jpg, the older of the two.
        MediaActivity media = open(1, jpeg("a.jpg", 40, 30), jpeg("b.jpg", 20, 50));
        MediaItem a = shown(media);
        menu(media, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Deleting moves the item to the trash: the adapter drops to one item while the stored row
        // keeps a deletion date.
        Host.waitFor(() -> media.mediaAdapter.getCount() == 1);
        assertNotNull(stored(a).getDateDeleted());
        assertEquals("b.jpg", shown(media).getName());
        menu(media, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Deleting the last item left finishes the viewer.
        Host.waitFor(media::isFinishing);
    }

    @Test
    public void playsAVideoWithTheLoopSettingAndSwipesOnFromIt() throws Exception {
        // the device's media decoder reads the clip's length
        File clip = mp4("clip.mp4", 3000);
        // Robolectric's retriever gets the duration for this file's Uri before the import, so the
        // import reads 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(Host.app(), Uri.fromFile(clip)), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30), clip);
        assertTrue(shown(media).isVideo());
        assertEquals(3000, stored(shown(media)).getDuration());
        menu(media, R.id.action_details);
        // 3000 ms is shown as 0:03 in the details.
        assertTrue(Host.dialog().getContentView().getText().toString().contains("Duration: 0:03"));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        View page = page(media).getView();
        PlayerView playerView = page.findViewById(R.id.player_view);
        // Looping is off by default; the loop action sets the preference and switches the existing
        // player to REPEAT_MODE_ALL.
        assertEquals(Player.REPEAT_MODE_OFF, playerView.getPlayer().getRepeatMode());
        page.findViewById(R.id.video_imageViewPlayButton).performClick();
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        Host.idle();
        menu(media, R.id.action_loopVideo);
        assertTrue(AppConfig.isEnabled(UserPreference.LoopVideos));
        assertEquals(Player.REPEAT_MODE_ALL, playerView.getPlayer().getRepeatMode());

        long start = SystemClock.uptimeMillis();
        // A swipe to the left from x 250 to x 50: ten moves of 20 pixels from 230 down to 50, each
        // 10 ms apart, take the pager from the clip on page 0 to a.jpg on page 1.
        media.imagePager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 250, 200, 0));
        for (int x = 230; x >= 50; x -= 20) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            media.imagePager.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, 200, 0));
        }
        media.imagePager.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 200, 0));
        // Running the main looper for one simulated second lets the pager finish settling on the
        // new page.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("a.jpg", shown(media).getName());
    }

    @Test
    public void opensTheMapOnlyForAnItemWithAPlace() throws Exception {
        File beach = jpeg("beach.jpg", 40, 30);
        // Writes GPS coordinates into beach.jpg's EXIF before import, so that only this item has a
        // place.
        ExifInterface exif = new ExifInterface(beach);
        exif.setLatLong(43.55, 7.01);
        exif.saveAttributes();
        // beach.jpg is imported last, so index 0 opens it.
        MediaActivity media = open(0, jpeg("home.jpg", 40, 30), beach);
        MediaItem shown = shown(media);
        assertEquals("beach.jpg", shown.getName());
        shown.setLocaleAddress(Locale.getDefault() + ",[FR,France]Cannes"); // as the reverse geocoder stores it
        menu(media, R.id.action_show_on_map);
        Intent map = Shadows.shadowOf(media).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // The map is given this item's id and, as its title, the city taken from the stored
        // address.
        assertEquals(shown.getId(), map.getLongExtra("SINGLE_MEDIA_ITEM_FOR_MAP", -1));
        assertEquals("Cannes", map.getStringExtra("MAP_VIEW_TITLE"));
        menu(media, R.id.action_details);
        String details = Host.dialog().getContentView().getText().toString();
        // The details show the coordinates and the city, but not the bracketed country part of the
        // stored address.
        assertTrue(details, details.contains(shown.getGeoLocationString(Locale.getDefault())) && details.contains("Cannes") && !details.contains("[FR"));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Page 1 is home.jpg, which has no place, so the show-on-map item is disabled.
        media.imagePager.setCurrentItem(1);
        Host.idle();
        assertFalse(((Toolbar) media.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_show_on_map).isEnabled());
    }

    @Test
    @Config(shadows = DeviceWallpaper.class)
    public void setsTheImageAsWallpaper() throws Exception {
        MediaActivity media = open(0, jpeg("a.jpg", 40, 30));
        menu(media, R.id.action_useAsWallpaper);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> media.getString(R.string.toast_wallpaper_changed).equals(ShadowToast.getTextOfLatestToast()));
        // The shadow's setBitmap recorded the image the viewer passed to the wallpaper service.
        assertNotNull(DeviceWallpaper.wallpaper);
    }

    /** The device's wallpaper service (Robolectric's own stand-in for it needs classes of a newer Android): keeps the image. */
    @Implements(WallpaperManager.class)
    public static class DeviceWallpaper {
        /**
         * Static, so it holds the last bitmap set in any test that uses this shadow.
         */
        static Bitmap wallpaper;

        /**
         * Both minimum sizes are 0, so any bitmap size meets them.
         */
        @Implementation
        protected int getDesiredMinimumWidth() { return 0; }

        @Implementation
        protected int getDesiredMinimumHeight() { return 0; }

        @Implementation
        protected void setBitmap(Bitmap bitmap) { wallpaper = bitmap; }
    }

    @Test
    public void playsTheVideoOfAMotionPhotoAndStoresItsSetting() throws Exception {
        // The file is built as the JPEG's bytes, the text MotionPhoto, 2,600,000 zero bytes, and
        // then a whole MP4.
        File photo = jpeg("motion.jpg", 40, 30);
        byte[] still = Files.readAllBytes(photo.toPath());
        byte[] video = Files.readAllBytes(mp4("v.mp4", 2000).toPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(still);
            out.write("MotionPhoto".getBytes());
            out.write(new byte[2_600_000]);
            out.write(video);
        }
        MediaActivity media = open(0, photo);
        // The import marks the stored item as a motion photo.
        assertTrue(stored(shown(media)).isMotionPhoto());
        View page = page(media).getView();
        // The embedded video is expected to be written to the app's internal pictures folder as
        // motion.mp4, with the same length as the video that was appended.
        File extracted = new File(Utils.GetAppInternalPicturesDir(media), "motion.mp4");
        Host.waitFor(() -> extracted.length() == video.length && ((PlayerView) page.findViewById(R.id.pvMotionPhotos)).getPlayer() != null);
        // The motion photo's player starts playing by itself.
        assertTrue(((PlayerView) page.findViewById(R.id.pvMotionPhotos)).getPlayer().getPlayWhenReady());
        page.findViewById(R.id.ivMotionPhotosIcon).performClick();
        Host.idle();
        // The auto-play option in the dialog from the motion-photo icon turns the preference off.
        Host.tap(Host.dialog().getWindow().getDecorView(), media.getString(R.string.dialog_motion_photos_settings_auto_play));
        assertFalse(AppConfig.isEnabled(UserPreference.AutoPlayMotionPhotos));
    }

    // ---- the host's part and the user's steps ----

    static File jpeg(String name, int width, int height) throws Exception {
        // Written to the cache directory, so a second call with the same name overwrites the file.
        File file = new File(Host.app().getCacheDir(), name);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Sets one red pixel per column, in row x modulo the height: in a 40 by 30 image, column
        // 35 gets row 5. A height of 0 throws an ArithmeticException.
        for (int x = 0; x < width; x++) image.setRGB(x, x % height, 0xff0000);
        ImageIO.write(image, "jpg", file);
        return file;
    }

    /** A small MP4: the file type and a movie header of `durationMs`, with no samples. */
    static File mp4(String name, int durationMs) throws Exception {
        // The mvhd payload is built first so its size is known before the box headers are written.
        ByteArrayOutputStream mvhd = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(mvhd);
        // With 1000 units per second written before durationMs, the duration reads in
        // milliseconds.
        d.writeInt(0); d.writeInt(0); d.writeInt(0); d.writeInt(1000); d.writeInt(durationMs);
        d.writeInt(0x00010000); d.writeShort(0x0100); d.write(new byte[10]);
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) d.writeInt(v);
        d.write(new byte[24]); d.writeInt(2);
        File file = new File(Host.app().getCacheDir(), name);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Each box starts with its total length: 24 for ftyp (4 length bytes, 8 for ftypisom,
            // 4, and 8 more), and 16 plus the payload for moov with mvhd inside, since two length
            // fields and two type names come before it.
            out.writeInt(8 + 16); out.writeBytes("ftypisom"); out.writeInt(0x200); out.writeBytes("isommp41");
            out.writeInt(16 + mvhd.size()); out.writeBytes("moov"); out.writeInt(8 + mvhd.size()); out.writeBytes("mvhd"); out.write(mvhd.toByteArray());
        }
        return file;
    }

    /** From the start: a new folder, the files imported into it, and the item at `index` of its grid (the last file first) tapped. */
    static MediaActivity open(int index, File... files) {
        // Each call starts from a fresh folders screen and creates a folder named Trips.
        Activity folders = Host.startToFolders();
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText("Trips");
        Host.click(dialog, DialogAction.POSITIVE);
        // The folder is created in the background, so the test waits until its tile shows.
        Host.waitFor(() -> Host.withText(folders.getWindow().getDecorView(), "Trips") != null);
        Host.tap(folders.getWindow().getDecorView(), "Trips");
        Activity gallery = Host.next(folders);
        RecyclerView grid = Host.find(gallery.getWindow().getDecorView(), RecyclerView.class);
        for (int i = 0; i < files.length; i++) { // one by one, so that the grid shows them newest first
            Host.importInto(gallery, files[i]);
            int count = i + 1;
            // The grid gets no real layout pass in this environment, so each poll measures and
            // lays it out at 1080 by 1920 before counting its children.
            Host.waitFor(() -> {
                grid.measure(1080, 1920);
                grid.layout(0, 0, 1080, 1920);
                return grid.getChildCount() == count;
            });
        }
        Host.settle(); // the import's last refresh of the list binds the grid anew
        grid.measure(1080, 1920);
        grid.layout(0, 0, 1080, 1920);
        // An index past the last child gives null and fails with a NullPointerException.
        grid.getChildAt(index).performClick();
        Host.idle();
        return Host.next(gallery);
    }

    static MediaFragment page(MediaActivity media) {
        // Relies on the pager marking only the current page's fragment as menu-visible; with none,
        // the test fails.
        for (Fragment fragment : media.getSupportFragmentManager().getFragments())
            if (fragment.isMenuVisible() && fragment instanceof MediaFragment) return (MediaFragment) fragment;
        throw new AssertionError("no page shown");
    }

    static MediaItem shown(MediaActivity media) {
        // Reads the adapter's copy of the item, which can differ from the stored row until a save
        // is done.
        return media.mediaAdapter.getMediaItemAtIndex(media.imagePager.getCurrentItem());
    }

    static MediaItem stored(MediaItem item) {
        // Reloads the row by id from the current location, so each call sees the latest saved
        // values.
        return UFS.currentLocation().apiGetSingleMediaItem(Host.app(), new ExistingDBItemIF(item.getId()));
    }

    /** Picks Edit from the menu and opens the editor that it starts. */
    static Activity edit(MediaActivity media) {
        menu(media, R.id.action_editMedia);
        // The editor can be started after background work, so this polls for its intent; peeking
        // leaves it queued for Host.next.
        Host.waitFor(() -> {
            Intent started = Shadows.shadowOf(media).peekNextStartedActivity();
            return started != null && started.getComponent() != null && started.getComponent().getClassName().endsWith("EditImageActivity");
        });
        return Host.next(media);
    }

    /** Picks `id` from the screen's action bar menu (or its overflow), as a tap would. */
    static void menu(Activity activity, int id) {
        // Idling first lets a menu that was invalidated be rebuilt before the item is looked up.
        Host.idle();
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(id);
        // Fails at once if the item is hidden or disabled, as a real tap could not pick it either.
        assertTrue(item.isVisible() && item.isEnabled());
        bar.getMenu().performIdentifierAction(id, 0);
        Host.idle();
    }

    /** Taps the caption bar and saves `text` in the caption dialog. */
    static void caption(MediaActivity media, String text) {
        page(media).getView().findViewById(R.id.toolbar_mediaCaptionTapView).performClick();
        // Idling lets the tap open the caption dialog before Host.dialog looks for it.
        Host.idle();
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_media_caption)).setText(text);
        Host.click(dialog, DialogAction.POSITIVE);
    }
}
