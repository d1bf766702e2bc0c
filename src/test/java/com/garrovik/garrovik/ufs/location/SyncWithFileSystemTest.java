/*
 * Robolectric test of the file sync started from the settings screen. It writes JPEGs and a text
 * file straight into a folder under the pictures directory, runs the sync through the settings UI,
 * and reads back which media rows the current location reports for that folder. After the first
 * sync it gives one row a caption and a favourite, deletes another file, adds a new one and syncs
 * again. It expects the rows to follow the disk while the kept row's annotations survive. Each run
 * starts from Host.freshProcess and ends by letting background work settle.
 */
package com.garrovik.garrovik.ufs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.afollestad.materialdialogs.DialogAction;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemCaptionIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemFavoriteIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SyncWithFileSystemTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /**
     * Creates the directory first, then writes a blank 40x30 RGB image as a JPEG, so the sync
     * finds a real picture file rather than an empty one.
     */
    static File jpeg(File dir, String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    /** Names of the rows in the root folder `folder`, sorted. */
    static List<String> names(Activity a, String folder) {
        // Every root subfolder with a matching name contributes its items. No match gives an empty
        // list. Sorting makes the comparison independent of the order the location returns items
        // in.
        return UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(a).stream().filter(f -> folder.equals(f.getName()))
                .flatMap(f -> UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(a, f.getId()).stream())
                .map(MediaItem::getName).sorted().collect(Collectors.toList());
    }

    static void syncFromSettings(Activity settings) {
        // Opens the sync by tapping the preference by its visible label, then confirms the dialog
        // that follows with the positive button.
        Host.tap(settings.getWindow().getDecorView(), settings.getString(R.string.preferenceItem_synchronizeFiles));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        String done = settings.getString(R.string.dialog_nothing_to_sync_title);
        // Polls until the showing dialog's title is the nothing-to-sync text, which this helper
        // treats as the end of the sync, before dismissing it; without the wait the assertions
        // could run before any rows exist.
        Host.waitFor(() -> Host.dialog() != null && Host.dialog().isShowing() && done.contentEquals(Host.dialog().getTitleView().getText()));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
    }

    /** Settings -> sync: files put on disk behind the app's back become rows (a non-media file does not), files removed lose
     *  theirs, and the rows that stay keep their caption and favourite. */
    @Test
    public void syncFromSettingsAddsAndRemovesRowsAndKeepsAnnotations() throws Exception {
        Activity folders = Host.startToFolders();
        File trips = new File(Host.pictures(), "Garrovik/Trips");
        jpeg(trips, "a.jpg");
        jpeg(trips, "b.jpg");
        // The text file sits beside the pictures so the first assertion also shows that a
        // non-media file gets no row.
        Files.writeString(new File(trips, "notes.txt").toPath(), "not a picture");
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_settings);
        Activity settings = Host.next(folders);
        syncFromSettings(settings);
        assertEquals(List.of("a.jpg", "b.jpg"), names(folders, "Trips"));

        // Looks the row up by name among all items of the location; get() fails the test if the
        // first sync made no a.jpg row.
        MediaItem a = UFS.currentLocation().apiGetAllMediaItemsInLocation(folders).stream().filter(m -> m.getName().equals("a.jpg")).findFirst().get();
        UFS.currentLocation().apiActionChangeMediaItemCaption(folders, new SetMediaItemCaptionIF(a.getId(), a.getParentId(), "beach", true));
        UFS.currentLocation().apiActionChangeMediaItemFavorite(folders, new SetMediaItemFavoriteIF(a.getId(), a.getParentId(), true));
        // The assertTrue makes a failed delete stop the test here, instead of leaving b.jpg on
        // disk and failing later as if the sync were at fault.
        assertTrue(new File(trips, "b.jpg").delete());
        jpeg(trips, "c.jpg");
        syncFromSettings(settings);
        assertEquals(List.of("a.jpg", "c.jpg"), names(folders, "Trips"));
        // Fetched again by the id it had before the second sync, so the checks also show the row
        // kept its id.
        MediaItem kept = UFS.currentLocation().apiGetSingleMediaItem(folders, new ExistingDBItemIF(a.getId()));
        assertEquals("beach", kept.getCaption());
        assertTrue(kept.isFavorite());
    }
}
