/*
 * Runs the app under Robolectric with the Geocoder replaced by a shadow that knows one place, and
 * creates JPEGs in Pictures/Garrovik/Trips. The first test syncs through the settings screen and
 * polls until the items are marked as motion photos and given addresses and the background queue
 * stored in preferences is empty. The second test trashes two items, moves one deletion date far
 * back in the database, restarts the app to check the purge, and then turns the trash off in the
 * advanced settings.
 */
package com.garrovik.garrovik.ufs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.location.Geocoder;

import androidx.exifinterface.media.ExifInterface;

import com.afollestad.materialdialogs.DialogAction;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackgroundProcessorTest.Geocoding.class)
public class BackgroundProcessorTest {
    /** The device's geocoding service, which knows one place. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only a latitude within 0.01 of 48.8566 gives an address, whatever the longitude;
            // sea.jpg, at latitude 10.0, gets an empty list and so no address.
            if (Math.abs(latitude - 48.8566) > 0.01) return List.of();
            Address paris = new Address(Locale.US);
            paris.setCountryCode("FR");
            paris.setCountryName("France");
            paris.setAddressLine(0, "Paris");
            return List.of(paris);
        }
    }

    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    static MediaItem item(Activity a, String name) {
        // Queries all items of the current location on each call and returns null when none has
        // the name, so callers can poll until an item appears.
        return UFS.currentLocation().apiGetAllMediaItemsInLocation(a).stream().filter(m -> m.getName().equals(name)).findFirst().orElse(null);
    }

    /** A JPEG padded to 2.6 MB, with the marker of a motion photo in it or not. */
    static void largeJpeg(File dir, String name, boolean motion) throws Exception {
        File f = SyncWithFileSystemTest.jpeg(dir, name);
        // Opened in append mode, so the JPEG data stays at the front and the marker and padding
        // follow it.
        try (FileOutputStream out = new FileOutputStream(f, true)) {
            if (motion) out.write("MotionPhoto".getBytes(StandardCharsets.US_ASCII));
            // The padding is zero bytes, so only the marker tells the two files apart.
            out.write(new byte[2_600_000]);
        }
    }

    /** Files synced in are queued for the background: the motion photo is marked as such (the other large photo is not), the
     *  photo taken at a known place gets its address (the one taken elsewhere none), and text recognition works off its queue. */
    @Test
    public void queuedItemsAreProcessedInTheBackground() throws Exception {
        Activity folders = Host.startToFolders();
        File trips = new File(Host.pictures(), "Garrovik/Trips");
        largeJpeg(trips, "motion.jpg", true);
        largeJpeg(trips, "still.jpg", false);
        // Both photos get the same longitude; only the latitude differs, and that is all the
        // shadow checks.
        for (String[] place : new String[][]{{"paris.jpg", "48.8566"}, {"sea.jpg", "10.0"}}) {
            ExifInterface exif = new ExifInterface(SyncWithFileSystemTest.jpeg(trips, place[0]).getPath());
            exif.setLatLong(Double.parseDouble(place[1]), 2.3522);
            exif.saveAttributes();
        }
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_settings);
        Activity settings = Host.next(folders);
        // Taps the settings item by its visible text.
        Host.tap(settings.getWindow().getDecorView(), settings.getString(R.string.preferenceItem_synchronizeFiles));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // The conditions are tested after null checks, because an item is absent until the sync
        // has added it.
        Host.waitFor(() -> item(folders, "motion.jpg") != null && item(folders, "motion.jpg").getMediaType() == 3
                && item(folders, "paris.jpg") != null && item(folders, "paris.jpg").hasValidLocaleAddress()
                && AppPreferences.getInstance(folders).getString("BACKGROUND_PROCESSING_LIST1", "").isEmpty());
        // The still photo keeps media type 1, while the motion photo reached 3 in the wait above.
        assertEquals(1, item(folders, "still.jpg").getMediaType());
        assertTrue(item(folders, "paris.jpg").getLocaleAddress().endsWith("[FR,France]Paris"));
        assertFalse(item(folders, "sea.jpg").hasValidLocaleAddress());
        // The recognized text of paris.jpg is still null after the queue has emptied.
        assertNull(item(folders, "paris.jpg").getRecognizedText());
    }

    /** At the start the trash is purged of items deleted more than 30 days ago; items deleted lately stay in it until the trash is turned off. */
    @Test
    @Config(qualifiers = "h1600dp") // a tall screen shows every settings item
    public void startPurgesTheTrashOfExpiredItems() throws Exception {
        Activity folders = Host.startToFolders();
        File trips = new File(Host.pictures(), "Garrovik/Trips");
        SyncWithFileSystemTest.jpeg(trips, "old.jpg");
        SyncWithFileSystemTest.jpeg(trips, "recent.jpg");
        // Syncs directly through the location API instead of the settings screen.
        UFS.currentLocation().apiActionSyncLocationWithFileSystem(folders, null);
        MediaItem old = item(folders, "old.jpg");
        UFS.currentLocation().apiActionDeleteMediaItems(folders, new DeleteMediaItemsIF(old, item(folders, "recent.jpg")));
        // Moves only old.jpg's deletion date far into the past, so at the next start only that
        // item is past the trash limit.
        MediaDataSource.getInstance(folders).GetDataBase().execSQL("UPDATE media SET dateDeleted = ? WHERE _id = ?",
                new Object[]{"2020-01-01 00:00:00.000", old.getId()});

        // A restart in a fresh process runs the start-up work, which includes the trash purge.
        Activity again = CompatibilityManagerTest.restart();
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(again, new MediaItemFilterIF()).size() == 1);
        assertEquals("recent.jpg", UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(again, new MediaItemFilterIF()).get(0).getName());
        // Walks the whole Pictures tree, and the try closes the stream that Files.walk keeps open.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(Host.pictures().toPath())) {
            List<String> names = files.map(f -> f.getFileName().toString()).collect(java.util.stream.Collectors.toList());
            // The purge removed the file of old.jpg from disk, while recent.jpg is still present
            // in the trash.
            assertTrue(names.contains("recent.jpg") && !names.contains("old.jpg"));
        }

        // turning the trash off in the settings empties it
        Shadows.shadowOf(again).clickMenuItem(R.id.action_settings);
        Activity settings = Host.next(again);
        Host.tap(settings.getWindow().getDecorView(), settings.getString(R.string.preferenceItem_advanced));
        Activity advanced = Host.next(settings);
        // Tapping the recently deleted item in the advanced settings turns the trash off.
        Host.tap(advanced.getWindow().getDecorView(), advanced.getString(R.string.preferenceItem_recentlyDeleted));
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(again, new MediaItemFilterIF()).isEmpty());
        // The file of recent.jpg is gone from the trash folder as well as from the database.
        assertFalse(new File(Host.pictures(), "Garrovik/.trashbin/recent.jpg").exists());
    }
}
