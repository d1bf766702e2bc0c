/*
 * Robolectric test for editing captions of several selected gallery items at once. Gallery setup
 * and item helpers come from GalleryActivityTest. editCaptions enters selection mode, selects
 * positions and opens the caption action, and enter confirms a dialog and waits for selection mode
 * to end. The test checks three cases: a shared caption offered for editing, text added to
 * differing captions, and differing captions replaced.
 */
package com.garrovik.garrovik.fragments;

import static com.garrovik.garrovik.activities.GalleryActivityTest.caption;
import static com.garrovik.garrovik.activities.GalleryActivityTest.items;
import static com.garrovik.garrovik.activities.GalleryActivityTest.jpeg;
import static com.garrovik.garrovik.activities.GalleryActivityTest.selecting;
import static com.garrovik.garrovik.activities.GalleryActivityTest.tapItems;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

@RunWith(RobolectricTestRunner.class)
public class GalleryMultiSelectionTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /**
     * Returns whichever dialog the action shows: the caption editor, or the add-or-replace choice
     * when the selected captions differ.
     */
    static MaterialDialog editCaptions(GalleryActivity gallery, int... positions) {
        Shadows.shadowOf(gallery).clickMenuItem(R.id.action_select);
        tapItems(gallery, positions);
        Host.actionItem(gallery, R.id.action_editCaption);
        return Host.dialog();
    }

    /**
     * Waiting for selection mode to end marks the edit as applied, before captions are read.
     */
    static void enter(GalleryActivity gallery, MaterialDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.editText_media_caption)).setText(text);
        Host.click(dialog, DialogAction.POSITIVE);
        Host.waitFor(() -> !selecting(gallery));
    }

    /** A caption that the selected items share is offered for editing; differing ones are added to or replaced, as the user chooses. */
    @Test
    public void captionsOfSeveralItemsAreEditedAddedToOrReplaced() throws Exception {
        GalleryActivity gallery = GalleryActivityTest.open(Host.startToFolders(), "Trips");
        GalleryActivityTest.pick(gallery, DialogAction.NEGATIVE, 3, Host.document(jpeg("a.jpg", "2018:01:01 08:00:00", 1)),
                Host.document(jpeg("b.jpg", "2019:01:01 08:00:00", 1)), Host.document(jpeg("c.jpg", "2020:01:01 08:00:00", 1)));
        caption(gallery, 0, "Sea");
        caption(gallery, 1, "Sea");
        // Both items have "Sea", so the editor opens filled with that caption.
        MaterialDialog common = editCaptions(gallery, 0, 1);
        assertEquals("Sea", ((EditText) common.findViewById(R.id.editText_media_caption)).getText().toString());
        enter(gallery, common, "Sea view");
        // Waits for item 1, then checks item 0, which the same edit changed.
        Host.waitFor(() -> "Sea view".equals(items(gallery).get(1).getCaption()));
        assertEquals("Sea view", items(gallery).get(0).getCaption());

        MaterialDialog choice = editCaptions(gallery, 1, 2); // "Sea view" and none
        assertEquals(gallery.getString(R.string.dialog_multi_edit_caption_add_replace_title), choice.getTitleView().getText().toString());
        Host.click(choice, DialogAction.NEGATIVE); // add
        enter(gallery, Host.dialog(), "#trip");
        Host.waitFor(() -> "#trip".equals(items(gallery).get(2).getCaption()));
        // Adding joins with a space, so "Sea view" becomes "Sea view #trip", and the empty caption
        // becomes just "#trip".
        assertEquals("Sea view #trip", items(gallery).get(1).getCaption());

        choice = editCaptions(gallery, 0, 1);
        Host.click(choice, DialogAction.POSITIVE); // replace
        enter(gallery, Host.dialog(), "Gone");
        Host.waitFor(() -> "Gone".equals(items(gallery).get(0).getCaption()));
        // Replacing overwrites both selected captions, while unselected item 2 keeps "#trip".
        assertEquals("Gone", items(gallery).get(1).getCaption());
        assertEquals("#trip", items(gallery).get(2).getCaption());
    }
}
