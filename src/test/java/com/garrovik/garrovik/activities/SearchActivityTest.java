/*
 * Robolectric tests for the search screen, reached from the folders screen, from a share chooser,
 * from a picture picker and from the move-to-folder chooser. Each test builds its library through
 * the app itself: importInto creates a folder and copies generated JPEGs into it, and caption()
 * writes captions through the storage API. The static field folders is set by importInto and read
 * by newFolder and by the tests, so importInto must run first. type() and settle() wait on the
 * three search classes' executors and the main looper before any assertion reads the screen.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.search.MediaFolderSearch;
import com.garrovik.garrovik.search.MediaItemSearch;
import com.garrovik.garrovik.search.TagSearch;
import com.garrovik.garrovik.ufs.api.SetMediaItemCaptionIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /** The folders screen of the last importInto. */
    static Activity folders;

    /** A small JPEG in the app's cache; with GPS tags unless lat and lng are both 0. */
    static File jpeg(String name, double lat, double lng) throws Exception {
        // The image is a blank 32 by 24 RGB picture, written to the cache directory under the
        // given name.
        File file = new File(Host.app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // Only a non-zero coordinate adds GPS tags; every test here passes 0, 0, so no file
        // carries a location.
        if (lat != 0 || lng != 0) {
            ExifInterface exif = new ExifInterface(file);
            exif.setLatLong(lat, lng);
            exif.saveAttributes();
        }
        return file;
    }

    /** From the start: creates `folder` on the folders screen, opens it and copies `files` in through the gallery's import; returns the gallery. */
    static Activity importInto(String folder, File... files) {
        // Replaces the shared folders screen with a fresh one, which the tests and newFolder then
        // use.
        folders = Host.startToFolders();
        newFolder(folder);
        Host.tap(decor(folders), folder);
        Activity gallery = Host.next(folders);
        Shadows.shadowOf(gallery).clickMenuItem(R.id.menuGallery_actionImportMedia);
        // Import asks for a result; the test answers it directly with a ClipData of file URIs, and
        // no picker is shown.
        Intent chooser = Shadows.shadowOf(gallery).getNextStartedActivityForResult().intent;
        // The first file creates the ClipData and the rest are appended, so files must not be
        // empty or files[0] throws.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        Intent picked = new Intent();
        picked.setClipData(clip);
        Host.answer(gallery, chooser, Activity.RESULT_OK, picked);
        Host.click(Host.dialog(), DialogAction.NEGATIVE); // "Copy"
        // The count covers the whole current location, not just the new folder, so the wait holds
        // only while the location held no other items before.
        Host.waitFor(() -> UFS.currentLocation().apiGetAllMediaItemsInLocation(gallery).size() == files.length);
        return gallery;
    }

    static void newFolder(String name) {
        // Taps the new-folder tile by its title, enters the name, confirms, then waits until a
        // view with that name appears.
        Host.tap(decor(folders), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText(name);
        Host.click(dialog, DialogAction.POSITIVE);
        Host.waitFor(() -> Host.withText(decor(folders), name) != null);
    }

    /**
     * Scans the current location for the first item with this exact name; duplicates resolve to
     * whichever is listed first, and a missing name fails the test.
     */
    static MediaItem item(String name) {
        for (MediaItem item : UFS.currentLocation().apiGetAllMediaItemsInLocation(Host.app()))
            if (item.getName().equals(name)) return item;
        throw new AssertionError("no item " + name);
    }

    /** Through the app's caption API, as the viewer's caption dialog saves one (MediaFragment -> Utils.updateCaptionFromUI, replacing). */
    static void caption(String name, String caption) {
        MediaItem item = item(name);
        UFS.currentLocation().apiActionChangeMediaItemCaption(Host.app(), new SetMediaItemCaptionIF(item.getId(), item.getParentId(), caption, true));
    }

    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Types `query` into the search field and lets the searches and the screen's 1.5 s placeholder pass. */
    static void type(Activity search, String query) {
        ((SearchView) search.findViewById(R.id.action_search)).setQuery(query, false);
        settle();
    }

    /** Waits for the searches queued on the search threads, then for their results on the screen and its 1.5 s placeholder. */
    static void settle() {
        try {
            // Two rounds, so that searches queued while the main looper ran in round one are also
            // waited for.
            for (int round = 0; round < 2; round++) {
                for (Class<?> search : new Class<?>[]{MediaFolderSearch.class, MediaItemSearch.class, TagSearch.class}) {
                    // The executors are private static fields read by reflection; get(null) needs
                    // them static, and a renamed field ends in an AssertionError.
                    Field executor = search.getDeclaredField("executorService");
                    executor.setAccessible(true);
                    ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
                }
                // Idling 2 seconds of main-looper time covers the 1.5 s placeholder delay.
                ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            }
        } catch (Exception e) {
            // Any failure, a timeout included, is rethrown as an AssertionError so the test fails.
            throw new AssertionError(e);
        }
    }

    static boolean shown(Activity activity, String text) {
        View view = Host.withText(decor(activity), text);
        // A view must both exist and be visible, because hidden result views can stay in the tree.
        return view != null && view.isShown();
    }

    static int count(Activity activity, int recyclerViewId) {
        // Counts adapter items, so the result holds whether or not rows have been laid out.
        return ((RecyclerView) activity.findViewById(recyclerViewId)).getAdapter().getItemCount();
    }

    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @Test
    public void findsFoldersAndItemsByAllTheirWordsAndOpensThem() throws Exception {
        Activity gallery = importInto("Trips", jpeg("beach.jpg", 0, 0), jpeg("city.jpg", 0, 0), jpeg("home.jpg", 0, 0));
        caption("beach.jpg", "Sunset at the #beach");
        caption("city.jpg", "Old town #city walk");
        gallery.finish();
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_search);
        Activity search = Host.next(folders);

        // "trip" finds the folder "Trips", so matching ignores case and accepts a word prefix.
        type(search, "trip");
        assertTrue(shown(search, "Trips"));
        // Every word must match, in any case. Only city.jpg holds both "town" and "walk", so one
        // photo shows and the folder does not.
        type(search, "TOWN walk");
        assertTrue(shown(search, "1 photos"));
        assertTrue(shown(search, "Old town #city walk"));
        assertFalse(shown(search, "Trips"));
        // A word with a leading minus excludes items that contain it.
        type(search, "town -walk");
        assertFalse(shown(search, "Old town #city walk"));
        // Item file names are searched as well as captions.
        type(search, "home.jpg");
        assertTrue(shown(search, "1 photos"));
        // A query of spaces only leaves both result lists empty.
        type(search, "   ");
        assertEquals(0, count(search, R.id.activitySearch_folderRecycleViewMain));
        assertEquals(0, count(search, R.id.activitySearch_photosRecycleViewMain));
        assertFalse(shown(search, "1 photos"));

        type(search, "sunset");
        Host.tap(decor(search), "Sunset at the #beach");
        Intent media = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(MediaActivity.class.getName(), media.getComponent().getClassName());
        // The viewer receives the query and the index within the results, 0 for the single match.
        assertEquals("sunset", media.getStringExtra("galleryViewQuery"));
        assertEquals(0, media.getIntExtra("mediaViewInitialItemIndex", -1));

        // The results title opens a gallery that lists only the matching items.
        Host.tap(decor(search), search.getString(R.string.search_results_title));
        Activity results = Host.next(search);
        List<MediaItem> listed = new ViewModelProvider((GalleryActivity) results).get(GalleryViewModel.class).getMediaItemList();
        assertEquals(1, listed.size());
        assertEquals("beach.jpg", listed.get(0).getName());
    }

    @Test
    public void suggestsTagsAndSearchesTheOneTapped() throws Exception {
        Activity gallery = importInto("Trips", jpeg("beach.jpg", 0, 0), jpeg("bench.jpg", 0, 0), jpeg("city.jpg", 0, 0));
        caption("beach.jpg", "Sunset #beach");
        caption("bench.jpg", "Sunset on a #bench");
        caption("city.jpg", "Old town #city");
        gallery.finish();
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_search);
        Activity search = Host.next(folders);

        // The partial tag "#be" offers the tags starting with it, "#beach" and "#bench", but not
        // "#city".
        type(search, "sunset #be");
        assertTrue(shown(search, "#beach"));
        assertTrue(shown(search, "#bench"));
        assertFalse(shown(search, "#city"));
        // Tapping a suggestion completes the partial tag in the query and searches again, leaving
        // only the bench photo.
        Host.tap(decor(search), "#bench");
        settle();
        assertEquals("sunset #bench", ((SearchView) search.findViewById(R.id.action_search)).getQuery().toString());
        assertFalse(shown(search, "#beach"));
        assertTrue(shown(search, "Sunset on a #bench"));
        assertFalse(shown(search, "Sunset #beach"));
    }

    @Test
    public void choosesTheFolderForItemsSharedFromAnotherApp() throws Exception {
        importInto("Trips", jpeg("beach.jpg", 0, 0)).finish();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(jpeg("shared.jpg", 0, 0)));
        // Starting with a send intent opens the folders screen as a chooser for the shared file.
        Activity chooser = Host.startToFolders(share);
        Shadows.shadowOf(chooser).clickMenuItem(R.id.action_search);
        Activity search = Host.next(chooser);
        type(search, "trip");
        Host.tap(decor(search), "Trips");
        Host.click(Host.dialog(), DialogAction.NEGATIVE); // "Copy"
        Host.waitFor(search::isFinishing);
        // Search ends with result code 10 and the chosen folder id, and the shared file now sits
        // in that folder.
        assertEquals(10, Shadows.shadowOf(search).getResultCode());
        assertEquals(item("beach.jpg").getParentId(), Shadows.shadowOf(search).getResultIntent().getLongExtra("mediaFolderId", 0));
        assertEquals(item("beach.jpg").getParentId(), item("shared.jpg").getParentId());
    }

    @Test
    public void choosesTheFolderForAnAppPickingAPicture() throws Exception {
        importInto("Trips", jpeg("beach.jpg", 0, 0)).finish();
        // A GET_CONTENT request aimed at FolderActivity makes the folders screen act as a picture
        // picker.
        Activity picker = Host.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setClassName(Host.app(), FolderActivity.class.getName()));
        Shadows.shadowOf(picker).clickMenuItem(R.id.action_search);
        Activity search = Host.next(picker);
        type(search, "trip");
        Host.tap(decor(search), "Trips");
        // Peeked rather than taken, so the request stays queued for Host.next to open the gallery.
        Intent started = Shadows.shadowOf(search).peekNextStartedActivityForResult().intent;
        Activity gallery = Host.next(search);
        ((RecyclerView) gallery.findViewById(R.id.gallery_grid)).getChildAt(0).performClick();
        Host.waitFor(gallery::isFinishing);
        // The gallery's result is handed back to search by hand; search then finishes with the
        // same URI and a read grant.
        Host.answer(search, started, Shadows.shadowOf(gallery).getResultCode(), Shadows.shadowOf(gallery).getResultIntent());
        assertTrue(search.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());
        Intent picked = Shadows.shadowOf(search).getResultIntent();
        assertEquals(Shadows.shadowOf(gallery).getResultIntent().getData(), picked.getData());
        assertTrue((picked.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void choosesTheFolderToMoveSelectedItemsTo() throws Exception {
        importInto("Trips", jpeg("beach.jpg", 0, 0), jpeg("city.jpg", 0, 0)).finish();
        newFolder("Archive");
        Host.tap(decor(folders), "Trips");
        Activity gallery = Host.next(folders);
        ((RecyclerView) gallery.findViewById(R.id.gallery_grid)).getChildAt(0).performLongClick();
        Fragment fragment = ((AppCompatActivity) gallery).getSupportFragmentManager().getFragments().get(0);
        Field actionMode = fragment.getClass().getDeclaredField("actionMode"); // the selection's action bar
        actionMode.setAccessible(true);
        ((ActionMode) actionMode.get(fragment)).getMenu().performIdentifierAction(R.id.action_move, 0);
        Activity chooser = Host.next(gallery);
        Shadows.shadowOf(chooser).clickMenuItem(R.id.action_search);
        Activity search = Host.next(chooser);
        // The ids to move come in the chooser intent; the first is the long-clicked item.
        long moved = Long.parseLong(search.getIntent().getParcelableArrayListExtra("mediaItemIds").get(0).toString());
        type(search, "arch");
        Host.tap(decor(search), "Archive");
        Host.click(Host.dialog(), DialogAction.POSITIVE); // "Move"
        Host.waitFor(search::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(search).getResultCode());
        // Every item is in "Archive" exactly when it is the moved one.
        for (MediaItem item : UFS.currentLocation().apiGetAllMediaItemsInLocation(search))
            assertEquals(item.getId() == moved, UFS.currentLocation().apiGetFolder(search, item.getParentId()).getName().equals("Archive"));
    }
}
