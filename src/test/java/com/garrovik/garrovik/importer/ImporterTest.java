/*
 * Drives the gallery screen through the GalleryActivityTest and Host helpers. It opens the folder
 * Trips, imports three JPEGs whose capture dates are out of order, and checks the order in which
 * they are shown. It then starts a second import from the menu and cancels it at the dialog.
 */
package com.garrovik.garrovik.importer;

import static com.garrovik.garrovik.activities.GalleryActivityTest.jpeg;
import static com.garrovik.garrovik.activities.GalleryActivityTest.items;
import static com.garrovik.garrovik.activities.GalleryActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.activities.GalleryActivityTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImporterTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /** Picked files go in oldest taken first, so the folder lists the newest first whatever the pick order; Cancel imports nothing. */
    @Test
    public void importsInTheOrderTakenOrNotAtAllOnCancel() throws Exception {
        GalleryActivity gallery = GalleryActivityTest.open(Host.startToFolders(), "Trips");
        // The second argument is the EXIF capture time in the year:month:day hour:minute:second
        // form that EXIF uses.
        File late = jpeg("late.jpg", "2023:01:01 08:00:00", 1), mid = jpeg("mid.jpg", "2020:01:01 08:00:00", 1), early = jpeg("early.jpg", "2010:01:01 08:00:00", 1);
        // The files are picked in an order that matches neither their dates nor their names.
        GalleryActivityTest.pick(gallery, DialogAction.POSITIVE, 3, Host.document(early), Host.document(late), Host.document(mid));
        // Shown newest first, which is the reverse of the capture dates and not the pick order.
        assertEquals(List.of("late.jpg", "mid.jpg", "early.jpg"), shown(gallery));

        Shadows.shadowOf(gallery).clickMenuItem(R.id.menuGallery_actionImportMedia);
        // A tip dialog may come before the chooser; it is confirmed only if it is showing, so the
        // test works either way.
        if (Host.dialog() != null && Host.dialog().isShowing()) Host.click(Host.dialog(), DialogAction.POSITIVE); // a tip first
        // Robolectric records the chooser intent instead of starting it, and Host.answer feeds the
        // new file back as its result.
        Intent chooser = Shadows.shadowOf(gallery).getNextStartedActivity();
        File more = jpeg("more.jpg", "2024:01:01 08:00:00", 1);
        Host.answer(gallery, chooser, Activity.RESULT_OK, new Intent().setData(Host.document(more)));
        Host.click(Host.dialog(), DialogAction.NEUTRAL); // cancel
        // The pause and the idle let any background work and queued main-thread tasks finish, so
        // an import that wrongly went ahead would show in the count.
        Thread.sleep(300);
        Host.idle();
        // The folder still holds only the first three items, and the picked file stays where it
        // was.
        assertEquals(3, items(gallery).size());
        assertTrue(more.exists());
    }
}
