/*
 * Robolectric tests that drive the gallery screen the way a user would, through its options menu,
 * selection bar, dialogs and pickers. They then check the results in three places: the list the
 * fragment's view model hands the grid (`shown`), the items the current storage location returns
 * for the folder (`items`), and the files under `Host.pictures()`. Static helpers build the steps
 * the tests share: a JPEG with EXIF data, creating and opening a folder, importing, captioning,
 * sorting, and moving or copying to another folder. Most helpers end with `Host.waitFor` on a
 * condition, so a test reads state only after the work the step started has finished. Every test
 * starts after `Host.freshProcess()` and ends with `Host.settle()`.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric does not cover or uncover screens by itself when another activity starts or
 * finishes, so tests that leave the gallery call `covered` and `uncovered` to drive its lifecycle.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {
    /** A small real JPEG on the device, with its EXIF date taken and orientation. */
    public static File jpeg(String name, String taken, int orientation) throws Exception {
        // The file goes into the external cache directory, outside the app's folders, so an import
        // by Move should delete it and an import by Copy should leave it.
        File file = new File(Host.app().getExternalCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 40 by 30 bitmap compressed at quality 90 gives a real JPEG, which
            // ExifInterface needs before it can write tags into the file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file);
        // `taken` must use EXIF's "yyyy:MM:dd HH:mm:ss" layout; the first test checks that the app
        // stores it with dashes and milliseconds.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // This rewrites the file in place. It runs only after the try block has closed the output
        // stream, so the JPEG is complete on disk first.
        exif.saveAttributes();
        return file;
    }

    /** Creates a folder on the folders screen and opens it. */
    public static GalleryActivity open(Activity folders, String name) {
        // Tapping the new-folder entry by its title text opens the dialog that asks for the name.
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText(name);
        Host.click(dialog, DialogAction.POSITIVE);
        // The tap below finds the folder by its text. Without this wait the new row might not be
        // there yet.
        Host.waitFor(() -> Host.withText(folders.getWindow().getDecorView(), name) != null);
        Host.tap(folders.getWindow().getDecorView(), name);
        // Returns the screen that tapping the folder opened, which is the gallery for that folder.
        return Host.next(folders);
    }

    public static List<MediaItem> items(GalleryActivity gallery) {
        // Reads from the storage location by the folder id in the view model, not from the grid.
        // Tests compare this stored order with `shown` to check that the grid and storage agree.
        return UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(gallery, gallery.GetFragment().getGalleryViewModel().getMediaFolderId());
    }

    /** Imports through the gallery's menu: the host's picker answers with `picked`; `action` is Move (positive) or Copy (negative). */
    public static void pick(GalleryActivity gallery, DialogAction action, int expected, Uri... picked) {
        Shadows.shadowOf(gallery).clickMenuItem(R.id.menuGallery_actionImportMedia);
        // On some runs a tip dialog comes before the picker. It is confirmed so that the picker
        // request becomes the next started activity.
        if (Host.dialog() != null && Host.dialog().isShowing()) Host.click(Host.dialog(), DialogAction.POSITIVE); // a tip first
        // The picker request is answered below with `result`, as if the user had picked the given
        // URIs.
        Intent chooser = Shadows.shadowOf(gallery).getNextStartedActivity();
        Intent result = new Intent();
        // A single pick travels as the intent's data. Several picks travel as ClipData: the first
        // URI creates the clip with an empty label and the rest are added as items. `picked` must
        // hold at least one URI, or `picked[0]` throws.
        if (picked.length == 1) result.setData(picked[0]);
        else {
            result.setClipData(ClipData.newRawUri("", picked[0]));
            for (int i = 1; i < picked.length; i++) result.getClipData().addItem(new ClipData.Item(picked[i]));
        }
        Host.answer(gallery, chooser, Activity.RESULT_OK, result);
        // The dialog after the pick asks whether to move or copy, and `action` answers it.
        Host.click(Host.dialog(), action);
        // `expected` is the folder's total after the import, not the number picked. For example,
        // two picks into a folder that holds one item give 3. The wait also checks the adapter, so
        // the grid has caught up with the view model.
        Host.waitFor(() -> shown(gallery).size() == expected && grid(gallery).getAdapter().getItemCount() == expected);
    }

    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    public static RecyclerView grid(Activity gallery) {
        // The grid is looked up on each call, so callers get the view that is currently laid out.
        return gallery.findViewById(R.id.gallery_grid);
    }

    /** The names the grid shows, in its order. */
    public static List<String> shown(GalleryActivity gallery) {
        // This is the view model's list, not the stored order. The two can differ until a sort or
        // reload has finished.
        return names(gallery.GetFragment().getGalleryViewModel().getMediaItemList());
    }

    /** Taps the grid's items at `positions` (in selection mode: selects them). */
    public static void tapItems(Activity gallery, int... positions) {
        for (int position : positions) {
            // `findViewHolderForAdapterPosition` returns null for a position that is not laid out,
            // so each position must be on screen. `Host.idle()` after each tap lets that click
            // finish before the next one.
            grid(gallery).findViewHolderForAdapterPosition(position).itemView.performClick();
            Host.idle();
        }
    }

    /** Gives the item at `position` a caption through the selection bar. */
    public static void caption(GalleryActivity gallery, int position, String caption) {
        // Turns on selection mode, selects the one item, and opens the caption dialog from the
        // selection bar.
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        tapItems(gallery, position);
        Host.actionItem(gallery, R.id.action_editCaption);
        ((EditText) Host.dialog().findViewById(R.id.editText_media_caption)).setText(caption);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // `position` indexes the view model's list. The wait ends once the selection bar has
        // closed and that entry carries the new caption.
        Host.waitFor(() -> !selecting(gallery) && caption.equals(gallery.GetFragment().getGalleryViewModel().getMediaItemList().get(position).getCaption()));
    }

    /** What the app asks the system's chooser to start next (waits for it). */
    static Intent chooserFor(Activity activity) {
        // A one-element array lets the lambda store the intent it finds, because a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        Host.waitFor(() -> {
            // Drains started activities until a chooser shows up. Intents that are not choosers
            // are consumed and dropped. The chooser wraps the app's own intent in EXTRA_INTENT,
            // and that inner intent is what gets returned.
            for (Intent next; started[0] == null && (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; )
                if (Intent.ACTION_CHOOSER.equals(next.getAction())) started[0] = next.getParcelableExtra(Intent.EXTRA_INTENT);
            return started[0] != null;
        });
        return started[0];
    }

    /** Moves (Move) or copies (Copy) the items at `positions` to `folder`, with the folders screen as chooser. */
    static void transfer(GalleryActivity gallery, String folder, DialogAction moveOrCopy, int... positions) {
        // Selection mode comes first, so that taps at `positions` select items instead of opening
        // them.
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        tapItems(gallery, positions);
        Host.actionItem(gallery, R.id.action_move);
        // The move action opens the folders screen, where the user picks the target folder.
        Activity chooser = Host.next(gallery);
        // The gallery is paused and stopped here, before the target is chosen, and restarted and
        // resumed in `uncovered` after the chooser finishes. So it goes through the same lifecycle
        // calls around the returned result as on a device.
        covered(gallery);
        Host.tap(chooser.getWindow().getDecorView(), folder);
        // This dialog decides between Move (positive) and Copy (negative).
        Host.click(Host.dialog(), moveOrCopy);
        Host.waitFor(chooser::isFinishing);
        uncovered(gallery, chooser);
    }

    /** What the system does to a screen that another one covers: pauses and stops it. */
    static void covered(Activity below) {
        // `performPause` and `performStop` are called on Activity by reflection. The `false,
        // "test"` arguments fill the boolean and String parameters that `call` looks up.
        call(below, "performPause");
        call(below, "performStop", false, "test");
    }

    /** ... and once that one has finished: restarts it, hands it the result, resumes it. */
    static void uncovered(Activity below, Activity above) {
        call(below, "performRestart", true);
        // Hands the finished chooser's result back to the gallery between its restart and its
        // resume.
        Host.returnTo(below, above);
        call(below, "performResume", false, "test");
    }

    /**
     * Calls a method declared on Activity by name through reflection, then lets the main looper
     * run.
     */
    static void call(Activity activity, String method, Object... args) {
        org.robolectric.util.ReflectionHelpers.ClassParameter<?>[] parameters = new org.robolectric.util.ReflectionHelpers.ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++)
            parameters[i] = args[i] instanceof Boolean ? org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, args[i]) : org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, args[i]);
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(Activity.class, activity, method, parameters);
        Host.idle();
    }

    /** Whether the selection bar is up. */
    public static boolean selecting(Activity gallery) {
        // Reads the decor view's `mPrimaryActionMode` field by reflection. It is non-null while an
        // action mode such as the selection bar is shown.
        return org.robolectric.util.ReflectionHelpers.getField(gallery.getWindow().getDecorView(), "mPrimaryActionMode") != null;
    }

    static void sort(GalleryActivity gallery, int radio, boolean reverse) {
        // The sort dialog's choice is a radio button, picked by its view id `radio`. A separate
        // switch sets `reverse`.
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_sort_media_items);
        MaterialDialog dialog = Host.dialog();
        ((android.widget.RadioButton) dialog.findViewById(radio)).setChecked(true);
        ((android.widget.CompoundButton) dialog.findViewById(R.id.switch_reverse_media_order)).setChecked(reverse);
        // The list is taken before confirming so the wait can tell when the grid has changed. So
        // each call must change the order. For example, sorting by filename right after a filename
        // sort would never end the wait.
        List<String> before = shown(gallery);
        Host.click(dialog, DialogAction.POSITIVE);
        // The wait also needs the stored order to match the grid, so the new order has been saved
        // and not only shown.
        Host.waitFor(() -> !shown(gallery).equals(before) && names(items(gallery)).equals(shown(gallery)));
    }

    public static List<String> names(List<MediaItem> items) {
        List<String> names = new ArrayList<>();
        // Keeps the order of `items`, so lists of names can be compared with `equals`.
        for (MediaItem item : items) names.add(item.getName());
        return names;
    }

    @Test
    public void importsPickedImagesAndVideosIntoTheFolder() throws Exception {
        GalleryActivity gallery = open(Host.startToFolders(), "Trips");
        File beach = jpeg("beach.jpg", "2020:05:01 10:00:00", ExifInterface.ORIENTATION_ROTATE_90);
        // An empty folder shows a tip as its first grid item. Tapping it starts the picker, which
        // the next line answers directly.
        tapItems(gallery, 0); // the tip an empty folder shows
        Host.answer(gallery, Shadows.shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Host.document(beach)));
        // Negative means copy, so `beach` should still exist afterwards.
        Host.click(Host.dialog(), DialogAction.NEGATIVE); // copy
        Host.waitFor(() -> shown(gallery).size() == 1);
        MediaItem item = items(gallery).get(0);
        assertEquals("beach.jpg", item.getName());
        // The stored date is the EXIF value with dashes and milliseconds added.
        assertEquals("2020-05-01 10:00:00.000", item.getDateTaken());
        assertTrue(beach.exists());
        assertTrue(new File(Host.pictures(), "Garrovik/Trips/beach.jpg").isFile());
        // The thumbnail path is a URI string. The wait ends when the file it names has content.
        Host.waitFor(() -> new File(Uri.parse(items(gallery).get(0).getThumbPath()).getPath()).length() > 0);

        File city = jpeg("city.jpg", "2019:01:01 08:00:00", ExifInterface.ORIENTATION_NORMAL);
        File clip = new File(Host.app().getExternalCacheDir(), "clip.mp4");
        // A few fixed bytes are written under an .mp4 name. The assertions that follow expect them
        // to be imported as a video.
        try (FileOutputStream out = new FileOutputStream(clip)) { out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}); }
        // Move with two picks into a folder that already holds one gives a total of 3, and both
        // sources should be gone.
        pick(gallery, DialogAction.POSITIVE, 3, Host.document(city), Host.document(clip));
        assertFalse(city.exists());
        assertFalse(clip.exists());
        // Index 0 in stored order is the clip here, and 2 is the media type the test expects for
        // it.
        assertEquals(2, items(gallery).get(0).getMediaType()); // the video
        assertTrue(new File(Host.pictures(), "Garrovik/Trips/clip.mp4").isFile());

        // a picked file that is gone by then: reported, the others imported
        pick(gallery, DialogAction.NEGATIVE, 4, Host.document(new File(beach.getParent(), "gone.jpg")), Host.document(jpeg("dune.jpg", "2021:01:01 08:00:00", 1)));
        Host.waitFor(() -> Host.dialog().isShowing() && Host.dialog().getTitleView().getText().toString().equals(gallery.getString(R.string.import_not_all_items_imported_title)));
        // The message is formatted with 1 and 2, for the one file missing out of the two picked.
        assertEquals(String.format(gallery.getString(R.string.import_not_all_items_imported_text_multiple), 1, 2), Host.dialog().getContentView().getText().toString());
        assertEquals(List.of("dune.jpg", "clip.mp4", "city.jpg", "beach.jpg"), shown(gallery));
    }

    @Test
    public void showsTheFolderAsTheScreenSettingsSay() throws Exception {
        GalleryActivity gallery = open(Host.startToFolders(), "Trips");
        // an empty folder: nothing to sort yet
        assertFalse(Shadows.shadowOf(gallery).getOptionsMenu().findItem(R.id.action_sort_media_items).isEnabled());
        pick(gallery, DialogAction.NEGATIVE, 2, Host.document(jpeg("old.jpg", "2019:01:01 08:00:00", 1)), Host.document(jpeg("new.jpg", "2021:03:04 09:00:00", 1)));
        assertEquals(List.of("new.jpg", "old.jpg"), shown(gallery));
        assertEquals(names(items(gallery)), shown(gallery));
        // Position 0 in the view model's list is new.jpg, so the caption checked on the first grid
        // cell below belongs to it.
        caption(gallery, 0, "Snow");

        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_screen_settings);
        MaterialDialog dialog = Host.dialog();
        ((SeekBar) dialog.findViewById(R.id.seekBar_AdjustGridSpanCountPortrait)).setProgress(1);
        ((CheckBox) dialog.findViewById(R.id.checkBox_showFilename)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBox_showDateTaken)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.checkBox_captionLargeFont)).setChecked(true);
        Host.click(dialog, DialogAction.POSITIVE);
        assertEquals(2, AppConfig.getInt(UserPreference.GalleryGridSpanInPortraitMode));
        assertTrue(AppConfig.isEnabled(UserPreference.ShowFilenameOnThumbnailsInGallery));
        assertEquals(2, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
        // The grid is rebuilt after the settings change, so the first cell is looked up again once
        // it exists.
        Host.waitFor(() -> grid(gallery).findViewHolderForAdapterPosition(0) != null);
        View first = grid(gallery).findViewHolderForAdapterPosition(0).itemView;
        TextView filename = first.findViewById(R.id.grid_textViewFilename), date = first.findViewById(R.id.grid_textViewMediaDate);
        assertEquals(View.VISIBLE, filename.getVisibility());
        assertEquals("new.jpg", filename.getText().toString());
        assertEquals(View.VISIBLE, date.getVisibility());
        // The grid shows new.jpg's date taken as a short date, not the stored string.
        assertEquals("3/4/21", date.getText().toString());
        TextView caption = first.findViewById(R.id.grid_textViewMediaCaption);
        assertEquals("Snow", caption.getText().toString());
        // The large-font option is expected to make the caption 18 in size, which is 12 times 1.5.
        assertEquals(12 * 1.5f, caption.getTextSize(), 0.01f); // large font
    }

    @Test
    public void sortsTheItemsAndStoresTheOrder() throws Exception {
        GalleryActivity gallery = open(Host.startToFolders(), "Trips");
        // Picked as c, a, b, and their dates taken run from c (oldest) to b (newest).
        pick(gallery, DialogAction.NEGATIVE, 3, Host.document(jpeg("c.jpg", "2018:01:01 08:00:00", 1)),
                Host.document(jpeg("a.jpg", "2019:01:01 08:00:00", 1)), Host.document(jpeg("b.jpg", "2020:01:01 08:00:00", 1)));
        sort(gallery, R.id.radio_media_sort_filename, false);
        // By filename the result is a, b, c whatever the pick order.
        assertEquals(List.of("a.jpg", "b.jpg", "c.jpg"), shown(gallery));
        sort(gallery, R.id.radio_media_sort_date_taken, false);
        // By date taken without reverse the newest comes first: b, a, c. Reversed gives c, a, b,
        // checked against the stored order.
        assertEquals(List.of("b.jpg", "a.jpg", "c.jpg"), shown(gallery));
        sort(gallery, R.id.radio_media_sort_date_taken, true);
        assertEquals(List.of("c.jpg", "a.jpg", "b.jpg"), names(items(gallery)));
        // The choice is saved as a preference under the name of the sort.
        assertEquals("ByDateTaken", AppConfig.getString(UserPreference.SortingOrderOfMediaItems, ""));
        // by caption: regardless of case, items without one last
        caption(gallery, 0, "Zebra");
        caption(gallery, 2, "apple");
        sort(gallery, R.id.radio_media_sort_caption, false);
        assertEquals(List.of("b.jpg", "c.jpg", "a.jpg"), shown(gallery));
    }

    @Test
    public void actsOnTheSelectedItems() throws Exception {
        Activity folders = Host.startToFolders();
        // Archive is created and closed again so it exists as a target. Trips is opened as a
        // second gallery on the same folders screen.
        GalleryActivity archive = open(folders, "Archive");
        archive.finish();
        GalleryActivity gallery = open(folders, "Trips");
        pick(gallery, DialogAction.NEGATIVE, 3, Host.document(jpeg("a.jpg", "2018:01:01 08:00:00", 1)),
                Host.document(jpeg("b.jpg", "2019:01:01 08:00:00", 1)), Host.document(jpeg("c.jpg", "2020:01:01 08:00:00", 1)));
        // [c, b, a]: share all: SEND_MULTIPLE with the app's file-provider URIs
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        Host.actionItem(gallery, R.id.action_selectAll);
        Host.actionItem(gallery, R.id.action_share);
        // Sharing goes through the system chooser. `chooserFor` returns the app's SEND_MULTIPLE
        // intent from inside it.
        Intent send = chooserFor(gallery);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, streams.size());
        // The shared streams carry the authority of the app's file provider, the package name plus
        // ".fileprovider".
        assertEquals(Host.app().getPackageName() + ".fileprovider", streams.get(0).getAuthority());

        // move one to Archive, then copy one there (it stays here as well)
        gallery.GetFragment().DestroyActionMode();
        // On [c, b, a], position 2 is a. Moving it leaves [c, b], and the file now sits in
        // Archive.
        transfer(gallery, "Archive", DialogAction.POSITIVE, 2);
        assertEquals(List.of("c.jpg", "b.jpg"), shown(gallery));
        assertTrue(new File(Host.pictures(), "Garrovik/Archive/a.jpg").isFile());
        // Position 1 is b. Copying keeps it here and adds a file in Archive.
        transfer(gallery, "Archive", DialogAction.NEGATIVE, 1);
        assertEquals(List.of("c.jpg", "b.jpg"), shown(gallery));
        assertTrue(new File(Host.pictures(), "Garrovik/Archive/b.jpg").isFile());

        // delete one: to the trash
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        // Position 0 is c. After the delete, one item remains in the folder and one is in the
        // trash.
        tapItems(gallery, 0);
        Host.actionItem(gallery, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> items(gallery).size() == 1 && shown(gallery).size() == 1);
        assertEquals(1, UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(gallery, new com.garrovik.garrovik.ufs.api.MediaItemFilterIF(0)).size());
    }

    /** A photo moved there and back, copied, deleted and moved out of the trash keeps its bytes at each place. */
    @Test
    public void aPhotoKeepsItsBytesThroughMovesCopiesAndTheTrash() throws Exception {
        Activity folders = Host.startToFolders();
        // Archive only has to exist as a target, so its screen is closed at once.
        open(folders, "Archive").finish();
        GalleryActivity trips = open(folders, "Trips");
        pick(trips, DialogAction.NEGATIVE, 1, Host.document(jpeg("a.jpg", "2018:01:01 08:00:00", 1)));
        // The bytes right after the import serve as the reference for every later place.
        byte[] own = Files.readAllBytes(new File(Host.pictures(), "Garrovik/Trips/a.jpg").toPath());
        // Each move finishes a gallery and reopens the folder from the folders screen, so that
        // every step reads the folder from storage.
        transfer(trips, "Archive", DialogAction.POSITIVE, 0);
        trips.finish();
        Host.tap(folders.getWindow().getDecorView(), "Archive");
        GalleryActivity archive = Host.next(folders);
        Host.waitFor(() -> shown(archive).size() == 1);
        transfer(archive, "Trips", DialogAction.POSITIVE, 0);
        archive.finish();
        Host.tap(folders.getWindow().getDecorView(), "Trips");
        GalleryActivity again = Host.next(folders);
        Host.waitFor(() -> shown(again).size() == 1);
        // Copy, so a.jpg should exist in both Trips and Archive with identical bytes.
        transfer(again, "Archive", DialogAction.NEGATIVE, 0);
        for (String at : new String[]{"Trips", "Archive"})
            assertArrayEquals(at, own, Files.readAllBytes(new File(Host.pictures(), "Garrovik/" + at + "/a.jpg").toPath()));
        Shadows.shadowOf(again).clickMenuItem(R.id.action_select);
        tapItems(again, 0);
        Host.actionItem(again, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> items(again).isEmpty());
        again.finish();
        // After the delete, the photo is reached again through the timeline. Spinner position 2 is
        // the filter that lists deleted items, as the next test shows.
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_timeline);
        GalleryActivity timeline = Host.next(folders);
        ((android.widget.Spinner) timeline.findViewById(R.id.timeline_filter_spinner)).setSelection(2);
        Host.waitFor(() -> shown(timeline).size() == 1);
        // Moving the photo out of the trash into Trips should bring back the original bytes.
        transfer(timeline, "Trips", DialogAction.POSITIVE, 0);
        assertArrayEquals(own, Files.readAllBytes(new File(Host.pictures(), "Garrovik/Trips/a.jpg").toPath()));
    }

    @Test
    public void showsTheTimelineAndTheTrash() throws Exception {
        Activity folders = Host.startToFolders();
        GalleryActivity trips = open(folders, "Trips");
        File clip = new File(Host.app().getExternalCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) { out.write(new byte[]{0, 0, 0, 16, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0}); }
        pick(trips, DialogAction.NEGATIVE, 3, Host.document(jpeg("old.jpg", "2015:01:01 08:00:00", 1)),
                Host.document(jpeg("new.jpg", "2022:01:01 08:00:00", 1)), Host.document(clip));
        Shadows.shadowOf(trips).clickMenuItem(R.id.action_select);
        // Positions are looked up by name, so the test does not depend on the grid's order.
        tapItems(trips, shown(trips).indexOf("old.jpg"), shown(trips).indexOf("clip.mp4"));
        Host.actionItem(trips, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> items(trips).size() == 1);
        trips.finish();

        Shadows.shadowOf(folders).clickMenuItem(R.id.action_timeline);
        GalleryActivity timeline = Host.next(folders);
        android.widget.Spinner spinner = timeline.findViewById(R.id.timeline_filter_spinner);
        // The spinner offers three filters. The default one shows only items that are not deleted,
        // which here is new.jpg.
        assertEquals(3, spinner.getCount());
        Host.waitFor(() -> shown(timeline).size() == 1);
        assertEquals(List.of("new.jpg"), shown(timeline));
        spinner.setSelection(2);
        Host.idle();
        // The trash order is not checked, so the names are compared as a set.
        assertEquals(java.util.Set.of("old.jpg", "clip.mp4"), new java.util.HashSet<>(shown(timeline)));
        // The videos entry toggles a filter: the first call narrows the list to the clip, and the
        // second call turns it off.
        Shadows.shadowOf(timeline).getOptionsMenu().performIdentifierAction(R.id.action_timelineVideos, 0);
        assertEquals(List.of("clip.mp4"), shown(timeline));
        Shadows.shadowOf(timeline).getOptionsMenu().performIdentifierAction(R.id.action_timelineVideos, 0);
        Host.idle();
        // inside the trash, delete is for good
        File trashedClip = new File(Host.pictures(), "Garrovik/.trashbin/clip.mp4");
        // A deleted file sits in the ".trashbin" folder under the app's pictures folder.
        assertTrue(trashedClip.isFile());
        Shadows.shadowOf(timeline).clickMenuItem(R.id.action_select);
        tapItems(timeline, shown(timeline).indexOf("clip.mp4"));
        Host.actionItem(timeline, R.id.action_delete);
        // Inside the trash, delete asks for permanent deletion, and the file itself is removed.
        assertEquals(timeline.getString(R.string.dialog_permanent_delete_confirmation_title), Host.dialog().getTitleView().getText().toString());
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> shown(timeline).size() == 1);
        assertEquals(List.of("old.jpg"), names(UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(timeline, new com.garrovik.garrovik.ufs.api.MediaItemFilterIF(0))));
        assertFalse(trashedClip.exists());

        // restore: move it out of the trash into a folder
        transfer(timeline, "Trips", DialogAction.POSITIVE, 0);
        assertEquals(List.of(), shown(timeline));
        // The parent id comes from an item of the finished Trips screen, because its view model
        // still holds the folder id.
        assertEquals(List.of("old.jpg", "new.jpg"), names(UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(timeline, items(trips).get(0).getParentId())));

        // favourites: marked as the single-item screen does, only it shows until the filter is off again
        spinner.setSelection(0);
        Host.idle();
        assertEquals(List.of("new.jpg", "old.jpg"), shown(timeline));
        // For the Trips folder the stored order is old, new, so index 1 is new.jpg.
        MediaItem favourite = items(trips).get(1);
        // The favourite is set through the storage API directly, without opening the single-item
        // screen.
        UFS.currentLocation().apiActionChangeMediaItemFavorite(timeline, new com.garrovik.garrovik.ufs.api.SetMediaItemFavoriteIF(favourite.getId(), favourite.getParentId(), true));
        Shadows.shadowOf(timeline).getOptionsMenu().performIdentifierAction(R.id.action_timelineFavorites, 0);
        assertEquals(List.of("new.jpg"), shown(timeline));
        Shadows.shadowOf(timeline).getOptionsMenu().performIdentifierAction(R.id.action_timelineFavorites, 0);
        assertEquals(List.of("new.jpg", "old.jpg"), shown(timeline));
    }

    @Test
    public void rearrangesByHandForSubscribersOnly() throws Exception {
        // Called with empty sets first, so the rearrange below runs without a subscription. It is
        // called again with the annual entries before the second attempt.
        PaywallActivityTest.pay(java.util.Set.of(), java.util.Set.of());
        GalleryActivity gallery = open(Host.startToFolders(), "Trips");
        pick(gallery, DialogAction.NEGATIVE, 3, Host.document(jpeg("a.jpg", "2018:01:01 08:00:00", 1)),
                Host.document(jpeg("b.jpg", "2019:01:01 08:00:00", 1)), Host.document(jpeg("c.jpg", "2020:01:01 08:00:00", 1)));
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        // On [c, b, a], position 2 is a.
        tapItems(gallery, 2); // a
        Host.actionItem(gallery, R.id.action_rearrange);
        GalleryActivity rearrange = Host.next(gallery);
        // The rearrange screen covers the gallery until it finishes. `uncovered` below restarts
        // the gallery and hands it the result.
        covered(gallery);
        // Tapping c at position 0 chooses to place a after c. The confirmation is an AlertDialog,
        // so it is clicked through ShadowAlertDialog.
        tapItems(rearrange, 0); // after c
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(rearrange.getString(R.string.gallery_rearrange_unlock_all_access_text), Host.dialog().getContentView().getText().toString());
        // Without a subscription, the unlock message shows and the stored order is unchanged.
        assertEquals(List.of("c.jpg", "b.jpg", "a.jpg"), names(items(gallery)));

        PaywallActivityTest.pay(java.util.Set.of("all_access_annual"), java.util.Set.of("all_access_annual"));
        tapItems(rearrange, 0);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(rearrange::isFinishing);
        // With the subscription, a moves to just after c, and the rearrange screen finishes.
        assertEquals(List.of("c.jpg", "a.jpg", "b.jpg"), names(items(gallery)));
        uncovered(gallery, rearrange);
        assertEquals(List.of("c.jpg", "a.jpg", "b.jpg"), shown(gallery));
        // the hand-made order can be sorted back to
        sort(gallery, R.id.radio_media_sort_filename, false);
        sort(gallery, R.id.radio_media_sort_last_manual_rearrangement, false);
        assertEquals(List.of("c.jpg", "a.jpg", "b.jpg"), shown(gallery));
    }

    @Test
    public void tagsCopiesAndSavesTheSelectedItems() throws Exception {
        GalleryActivity gallery = open(Host.startToFolders(), "Trips");
        pick(gallery, DialogAction.NEGATIVE, 2, Host.document(jpeg("a.jpg", "2018:01:01 08:00:00", 1)), Host.document(jpeg("b.jpg", "2019:01:01 08:00:00", 1)));
        // [b, a]: tag both, then take the tag off b
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        Host.actionItem(gallery, R.id.action_selectAll);
        Host.actionItem(gallery, R.id.action_editTags);
        ((EditText) Host.dialog().findViewById(R.id.editText_media_caption)).setText("#beach");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // The wait checks index 1 because both selected items must have the tag before the checks
        // run.
        Host.waitFor(() -> !selecting(gallery) && items(gallery).get(1).getCaption() != null);
        assertEquals("#beach", items(gallery).get(0).getCaption());
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        tapItems(gallery, 0);
        Host.actionItem(gallery, R.id.action_editTags);
        // Tapping the "#beach" text inside the dialog removes that tag from the item at position
        // 0, b.
        Host.tap(Host.dialog().getView(), "#beach");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> !selecting(gallery));
        // A removed last tag leaves an empty caption, not null.
        Host.waitFor(() -> "".equals(items(gallery).get(0).getCaption()));
        assertEquals("#beach", items(gallery).get(1).getCaption());

        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        Host.actionItem(gallery, R.id.action_selectAll);
        Host.actionItem(gallery, R.id.action_copyToClipboard);
        android.content.ClipboardManager clipboard = Host.app().getSystemService(android.content.ClipboardManager.class);
        Host.waitFor(() -> clipboard.getPrimaryClip() != null);
        // Both selected items go to the clipboard as separate clip items, each with a
        // file-provider URI.
        assertEquals(2, clipboard.getPrimaryClip().getItemCount());
        assertEquals(Host.app().getPackageName() + ".fileprovider", clipboard.getPrimaryClip().getItemAt(1).getUri().getAuthority());

        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        // On [b, a], position 1 is a.
        tapItems(gallery, 1);
        Host.actionItem(gallery, R.id.action_exportToGallery);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> !selecting(gallery));
        // The export writes a.jpg at the top of the device pictures folder, outside the app's
        // folder, and sends a media scan broadcast as the first broadcast of the run.
        assertTrue(new File(Host.pictures(), "a.jpg").isFile()); // the device's own gallery, scanned
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Shadows.shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
    }
}
