/*
 * Covers home-screen shortcuts made from the folders screen. A long press on a folder tile or on
 * the new-folder tile opens NewShortcutActivity, whose done action pins a shortcut through
 * ShortcutManager, and the pinned intent is then launched to see what it opens.
 * PaywallActivityTest.pay sets the subscription state each test needs, and an @After resets it
 * with empty sets. The folders screen opened in start is kept in a field for the helpers.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.ufs.api.DeleteFolderIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class NewShortcutActivityTest {
    /**
     * Set in start and used by create and shortcutScreen; a test that enters a group changes what
     * this screen shows.
     */
    Activity folders;

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    @Before
    public void start() {
        Host.freshProcess();
        folders = Host.startToFolders();
    }

    @After
    public void unpaid() {
        // Both sets empty, the same state the test without a subscription starts from.
        PaywallActivityTest.pay(Set.of(), Set.of());
    }

    static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Creates a folder or group named `name` in the group shown, through the folders screen. */
    MediaFolder create(String name, boolean group) {
        // New folders go into the group the screen is showing, and the count before the change is
        // what the wait checks against.
        long parent = ((FolderActivity) folders).GetCurrentGroupId();
        int before = subfolders(folders, parent).size();
        // A group is made from the menu, a folder from the new-folder tile, and both use the same
        // name dialog.
        if (group) Shadows.shadowOf(folders).clickMenuItem(R.id.action_newGroup);
        else Host.tap(root(folders), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        ((EditText) Host.dialog().findViewById(R.id.editText_folder_name)).setText(name);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Waits for one more subfolder in the database and for its tile to appear.
        Host.waitFor(() -> subfolders(folders, parent).size() == before + 1 && Host.withText(root(folders), name) != null);
        // Looked up by name under the same parent, so it returns the entry just made.
        return UFS.currentLocation().apiGetFolder(folders, name, parent);
    }

    static List<MediaFolder> subfolders(Activity activity, long group) {
        // Group id 0 stands for the root, which is read with its own call.
        return group == 0 ? UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(activity)
                : UFS.currentLocation().apiGetAllDirectSubfoldersOfGroup(activity, group);
    }

    /** Long-presses `tile` on the folders screen and picks `option` from its menu. */
    Activity shortcutScreen(String tile, int option) {
        Host.longTap(root(folders), tile);
        Host.tap(Host.dialog().getWindow().getDecorView(), folders.getString(option));
        // The chosen option must start NewShortcutActivity, or the check fails.
        Activity screen = Host.next(folders);
        assertTrue(screen instanceof NewShortcutActivity);
        return screen;
    }

    static List<ShortcutInfo> pinned() {
        // Reads the pinned shortcuts straight from the system service, so it shows what done
        // really pinned.
        return Host.app().getSystemService(ShortcutManager.class).getPinnedShortcuts();
    }

    static void done(Activity screen) {
        Shadows.shadowOf(screen).clickMenuItem(R.id.done);
    }

    @Test
    public void pinsAFolderShortcutThatOpensTheFolderAndStartsTheCamera() {
        PaywallActivityTest.pay(Set.of("all_access_yearly"), Set.of("all_access_yearly"));
        MediaFolder trips = create("Trips", false);
        Activity screen = shortcutScreen("Trips", R.string.folder_options_shortcut_on_homescreen);
        assertEquals("Trips", ((EditText) screen.findViewById(R.id.editText_shortcut_name)).getText().toString());
        // The fast-camera choice gives the label "Camera in Trips" and makes the gallery start the
        // camera when opened.
        screen.findViewById(R.id.radio_fast_camera).performClick();
        done(screen);
        assertTrue(screen.isFinishing());
        assertEquals(1, pinned().size());
        assertEquals("Camera in Trips", pinned().get(0).getShortLabel().toString());

        // Launching the pinned intent opens a screen that passes on to the gallery of Trips, and
        // the gallery then starts the camera.
        Activity opened = Host.launch(pinned().get(0).getIntent());
        Activity gallery = Host.next(opened);
        assertTrue(gallery instanceof GalleryActivity);
        assertEquals(trips.getId(), gallery.getIntent().getLongExtra("mediaFolderId", -1));
        Intent camera = Shadows.shadowOf(gallery).getNextStartedActivity();
        assertEquals(Camera2Activity.class.getName(), camera.getComponent().getClassName());

        // the folder deleted since: the shortcut opens no gallery
        UFS.currentLocation().apiActionDeleteFolder(opened, new DeleteFolderIF(trips.getId(), 0));
        // Every intent the stale launch starts has no component, so no gallery or other screen of
        // the app is opened.
        Activity stale = Host.launch(pinned().get(0).getIntent());
        for (Intent next; (next = Shadows.shadowOf(stale).getNextStartedActivity()) != null; )
            assertNull(next.getComponent());
    }

    @Test
    public void newFolderShortcutCreatesAFolderInItsGroupAndOpensIt() {
        PaywallActivityTest.pay(Set.of("all_access_yearly"), Set.of("all_access_yearly"));
        // A group, which the test then enters so that the new-folder tile belongs to it.
        MediaFolder family = create("Family", true);
        Host.tap(root(folders), "Family");
        Activity screen = shortcutScreen(folders.getString(R.string.STRING_NEW_FOLDER_TITLE), R.string.new_folder_options_shortcut_on_homescreen);
        // The suggested name is built from the group's name.
        assertEquals(screen.getString(R.string.shortcut_name_new_folder_in_group, "Family"),
                ((EditText) screen.findViewById(R.id.editText_shortcut_name)).getText().toString());
        // Auto-create is chosen, then just-open, so running the shortcut makes the folder if
        // needed and only opens it.
        screen.findViewById(R.id.radio_folder_auto_create_if_not_existing).performClick();
        screen.findViewById(R.id.radio_just_open).performClick();
        done(screen);
        assertEquals(Const.SHORTCUT_INTENT_ACTION_NEW_FOLDER, pinned().get(0).getIntent().getAction());

        Activity opened = Host.launch(pinned().get(0).getIntent());
        // The first run creates an unnamed folder in the group in the background, then opens its
        // gallery.
        Host.waitFor(() -> subfolders(opened, family.getId()).size() == 1);
        MediaFolder created = subfolders(opened, family.getId()).get(0);
        assertEquals(opened.getString(R.string.folder_name_unnamed), created.getName());
        Host.waitFor(() -> Shadows.shadowOf(opened).peekNextStartedActivity() != null);
        Activity gallery = Host.next(opened);
        assertEquals(created.getId(), gallery.getIntent().getLongExtra("mediaFolderId", -1));

        // tapped again: the folder is there already, so it is opened, not made twice
        Activity again = Host.launch(pinned().get(0).getIntent());
        Host.waitFor(() -> Shadows.shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(created.getId(), Host.next(again).getIntent().getLongExtra("mediaFolderId", -1));
        // Still a single folder in the group after the second run.
        assertEquals(1, subfolders(again, family.getId()).size());
    }

    @Test
    public void withoutSubscriptionCreatingAndRunningGoThroughThePaywall() {
        create("Trips", false);
        Activity screen = shortcutScreen("Trips", R.string.folder_options_shortcut_on_homescreen);
        done(screen);
        // Without a subscription, done shows the unlock dialog instead of pinning anything.
        assertEquals(screen.getString(R.string.shortcut_new_shortcut_open_folder_unlock_all_access_text), Host.dialog().getContentView().getText().toString());
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        PaywallActivity paywall = Host.next(screen);
        // The paywall is told which use case called it, 80 here.
        assertEquals(80, paywall.getIntent().getIntExtra(Const.PW_CALLED_FROM_USE_CASE, 0));
        Host.click(Host.dialog(), DialogAction.POSITIVE); // no store
        // Nothing was bought, so back on the shortcut screen no shortcut has been pinned.
        Host.returnTo(screen, paywall);
        assertTrue(pinned().isEmpty());

        // pinned while subscribed, run after the subscription ended
        PaywallActivityTest.pay(Set.of("all_access_yearly"), Set.of("all_access_yearly"));
        // The same screen, now subscribed, pins the shortcut.
        done(screen);
        // The subscription is no longer active but still appears in the second set.
        PaywallActivityTest.pay(Set.of(), Set.of("all_access_yearly"));
        Activity opened = Host.launch(pinned().get(0).getIntent());
        // Running the shortcut now shows a dialog first, and confirming it opens the paywall with
        // a different use case, 78.
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        paywall = Host.next(opened);
        assertEquals(78, paywall.getIntent().getIntExtra(Const.PW_CALLED_FROM_USE_CASE, 0));
    }
}
