/*
 * Drives FolderActivity end to end on Robolectric. Each test starts the folder screen through
 * Host, then acts on it by tapping visible text, clicking dialog buttons and clicking menu items.
 * It checks up to three views of the result: the list held by the screen's folder adapter, the
 * records UFS.currentLocation() returns, and the directories under Host.pictures()/Garrovik. When
 * a flow opens another screen, the captured intent is launched with Host.launch and its result
 * handed back with Host.returnTo or Host.answer. AppConfig preferences are set directly to steer
 * branches such as sort order, indexed names and default names.
 */
package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.colorpickersheet.ColorSheetPalette;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.ufs.api.CreateFolderIF;
import com.garrovik.garrovik.ufs.api.CreateGroupIF;
import com.garrovik.garrovik.ufs.api.DeleteFolderIF;
import com.garrovik.garrovik.ufs.api.EditFolderIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Robolectric runner supplies the Android framework, so activities, dialogs, menus and content
 * resolvers run inside the JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    @Before
    public void freshProcess() {
        // Runs before every test. refusedPicturesGrantIsAskedAgainAtTheNextStart also calls it
        // partway through to stand for the next start of the app.
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        // Runs after every test, whether it passed or failed, so whatever Host.settle waits on is
        // finished before the next test's setup.
        Host.settle();
    }

    @Test
    public void createsAFolderFromTheFoldersScreen() {
        Activity folders = Host.startToFolders();
        // Taps the view that shows the new-folder title text, which brings up the naming dialog
        // that Host.dialog() returns.
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText("Trips");
        Host.click(dialog, DialogAction.POSITIVE);
        // The test does not assume creation is done when the click returns; it polls until the
        // root holds exactly one subfolder before reading it.
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).size() == 1);
        List<MediaFolder> root = UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders);
        assertEquals("Trips", root.get(0).getName());
        // The folder must exist both as a record and as a real directory under Garrovik.
        assertTrue(new File(Host.pictures(), "Garrovik/Trips").isDirectory());
    }

    @Test
    public void browsesGroupsAndOpensAFolder() {
        Host.startToFolders();
        // Builds the tree through the API instead of the UI: group Family at root (parent id 0),
        // folder Anna inside Family, and folder Zoo at root. Each folder gets a third string
        // argument that is checked on screen later.
        MediaFolder family = UFS.currentLocation().apiActionCreateGroup(Host.app(), new CreateGroupIF("Family", 0), null);
        UFS.currentLocation().apiActionCreateFolder(Host.app(), new CreateFolderIF("Anna", family.getId(), "\uD83D\uDC31"), null);
        MediaFolder zoo = UFS.currentLocation().apiActionCreateFolder(Host.app(), new CreateFolderIF("Zoo", 0, "\uD83E\uDD81"), null);
        // Starts the folder screen again so its list is built from the folders just created
        // through the API.
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        assertNotNull(Host.withText(root, "Zoo"));
        // Anna is a child of the group, so it is not listed at root, but the string it was created
        // with still appears as the group's preview.
        assertNull(Host.withText(root, "Anna"));
        assertNotNull("group preview", Host.withText(root, "\uD83D\uDC31"));
        Host.tap(root, "Family");
        // Tapping a group navigates into it in place: the action bar title becomes the group's
        // name and the list holds only its children.
        assertEquals("Family", folders.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Anna"), names(folders));
        // Back from inside a group returns to the root list; Host.idle lets the list update before
        // it is read.
        folders.getOnBackPressedDispatcher().onBackPressed();
        Host.idle();
        assertEquals(Arrays.asList("Family", "Zoo"), names(folders));
        Host.tap(root, "Zoo");
        // A simple folder, unlike a group, starts GalleryActivity. The intent is expected to carry
        // use case 201 and the folder's id under mediaFolderId.
        Intent gallery = Shadows.shadowOf(folders).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(201, gallery.getIntExtra("viewModelUseCase", -1));
        assertEquals(zoo.getId(), gallery.getLongExtra("mediaFolderId", -1));
    }

    @Test
    public void sortChoiceIsStoredAndReordersTheList() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        // Creation order is Beta, Alpha, Gamma, which differs from name order, so any reordering
        // shows up in the list.
        for (String name : new String[]{"Beta", "Alpha", "Gamma"})
            UFS.currentLocation().apiActionCreateFolder(folders, new CreateFolderIF(name, 0, ""), null);
        // A stored value that names no known order: after SortFolders the list stays in the order
        // the folders were created.
        AppConfig.setString(UserPreference.SortingOrderOfFolders, "NoSuchOrder");
        folders.SortFolders();
        assertEquals("an unknown stored order keeps the stored order", Arrays.asList("Beta", "Alpha", "Gamma"), names(folders));
        AppConfig.setString(UserPreference.SortingOrderOfFolders, "ByCreationDate");
        // The sort dialog is opened while ByCreationDate is stored.
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_sortFolders);
        MaterialDialog sort = Host.dialog();
        ((RadioButton) sort.findViewById(R.id.radio_folders_sort_name)).setChecked(true);
        sort.findViewById(R.id.switch_reverse_folders_order).performClick();
        Host.click(sort, DialogAction.POSITIVE);
        assertEquals("ByName", AppConfig.getString(UserPreference.SortingOrderOfFolders));
        assertTrue(AppConfig.isEnabled(UserPreference.SortFoldersInReverseOrder));
        assertEquals(Arrays.asList("Gamma", "Beta", "Alpha"), names(folders));
    }

    @Test
    public void createsAGroupAndSlashPathsOnceEnabled() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        // The new-group menu item shows the same naming dialog that create fills in and confirms;
        // the result is a folder group.
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_newGroup);
        create(folders, "Kids");
        MediaFolder kids = UFS.currentLocation().apiGetFolder(folders, "Kids", 0);
        assertTrue(kids.isFolderGroup());
        // While the slash option is off, "x/y" becomes one root folder named "x_y".
        newFolder(folders, "x/y");
        assertNotNull("slashes are masked while the option is off", UFS.currentLocation().apiGetFolder(folders, "x_y", 0));
        // A long tap on the new-folder button opens a list of options instead of the naming
        // dialog.
        Host.longTap(root, folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        choose(folders.getString(R.string.new_folder_options_preferences));
        MaterialDialog options = Host.dialog();
        ((CheckBox) options.findViewById(R.id.checkBox_new_folder_use_slashes)).setChecked(true);
        Host.click(options, DialogAction.POSITIVE);
        newFolder(folders, "a/b/c");
        MediaFolder a = UFS.currentLocation().apiGetFolder(folders, "a", 0);
        MediaFolder b = UFS.currentLocation().apiGetFolder(folders, "b", a.getId());
        MediaFolder c = UFS.currentLocation().apiGetFolder(folders, "c", b.getId());
        assertTrue(a.isFolderGroup() && b.isFolderGroup() && c.isSimpleFolder());
        // The chain is mirrored on disk as nested directories.
        assertTrue(new File(Host.pictures(), "Garrovik/a/b/c").isDirectory());
    }

    @Test
    public void existingNamesAreIndexedOrReusedAndEmptyNamesGetTheDefault() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        newFolder(folders, "Trips");
        // A second "Trips" created while indexing is on gets the suffix " (2)".
        newFolder(folders, "Trips");
        assertNotNull(UFS.currentLocation().apiGetFolder(folders, "Trips (2)", 0));
        // With indexing off, the existing name is reused, so the root still holds exactly two
        // folders: Trips and Trips (2).
        AppConfig.set(UserPreference.CreateFoldersWithIndexedNameIfAlreadyExisting, false);
        newFolder(folders, "Trips");
        assertEquals(2, UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).size());
        // With DefaultFolderName set to 1, an empty name becomes today's date in yyyy-MM-dd form,
        // formatted in the default locale.
        AppConfig.setInt(UserPreference.DefaultFolderName, 1);
        newFolder(folders, "");
        assertNotNull(UFS.currentLocation().apiGetFolder(folders, new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), 0));
    }

    @Test
    public void barcodeNamesAFolderOnceForFreeThenThePaywall() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        // Runs the barcode path twice. The first scanned text names a folder through the dialog;
        // the second is sent to PaywallActivity instead.
        for (String code : new String[]{"Box 7", "Box 8"}) {
            Host.longTap(root, folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
            choose(folders.getString(R.string.new_folder_options_new_folder_from_barcode));
            // The scan is started for a result; Host.answer delivers SCAN_RESULT back to the
            // folder screen as if the scanner had returned it.
            ShadowActivity.IntentForResult scan = Shadows.shadowOf(folders).getNextStartedActivityForResult();
            assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
            Host.answer(folders, scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
            // Only the first code leads to a naming dialog; create with null keeps the scanned
            // name already filled in.
            if (code.equals("Box 7"))
                create(folders, null);
        }
        assertNotNull("the free try", UFS.currentLocation().apiGetFolder(folders, "Box 7", 0));
        assertNull(UFS.currentLocation().apiGetFolder(folders, "Box 8", 0));
        // The paywall intent carries the second scanned text in the extra PwCrFoNa, and no folder
        // is made for it.
        Intent paywall = Shadows.shadowOf(folders).getNextStartedActivity();
        assertEquals(PaywallActivity.class.getName(), paywall.getComponent().getClassName());
        assertEquals("Box 8", paywall.getStringExtra("PwCrFoNa"));
    }

    @Test
    public void editsNameEmojiAndFrameOfAFolder() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        newFolder(folders, "Trips");
        Host.longTap(root, "Trips");
        // The folder's long-tap menu starts EditIconActivity for a result, with request code 33.
        choose(folders.getString(R.string.folder_options_edit_folder));
        ShadowActivity.IntentForResult started = Shadows.shadowOf(folders).getNextStartedActivityForResult();
        assertEquals(33, started.requestCode);
        // Host.launch turns the captured intent into a running activity so its views can be
        // clicked.
        EditIconActivity edit = Host.launch(started.intent);
        // The name row opens a naming dialog; its new text is applied when the dialog is
        // confirmed.
        edit.findViewById(R.id.linearLayoutName).performClick();
        Host.idle();
        ((EditText) Host.dialog().findViewById(R.id.editText_folder_name)).setText("Holidays");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        edit.findViewById(R.id.linearLayoutEmoji).performClick();
        Host.idle();
        ((EditText) Host.dialog().findViewById(R.id.editText_set_folder_emoji_icon)).setText("\uD83C\uDF34");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // The color row shows a fragment tagged ColorSheet.
        edit.findViewById(R.id.linearLayoutColor).performClick();
        Host.idle();
        Fragment sheet = edit.getSupportFragmentManager().findFragmentByTag("ColorSheet");
        ((ViewGroup) sheet.getView()).getChildAt(2).performClick();
        Host.idle();
        // Leaving by back finishes the edit screen with RESULT_OK, which Host.returnTo hands back
        // to the folder screen.
        edit.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        Host.returnTo(folders, edit);
        MediaFolder holidays = UFS.currentLocation().apiGetFolder(folders, "Holidays", 0);
        assertEquals("\uD83C\uDF34", holidays.getEmoji());
        assertEquals(ColorSheetPalette.referencePagesWithMoreColors()[1], holidays.getFrameColor());
        // The rename moves the directory: Holidays exists and Trips is gone.
        assertTrue(new File(Host.pictures(), "Garrovik/Holidays").isDirectory());
        assertFalse(new File(Host.pictures(), "Garrovik/Trips").exists());
        assertNotNull(Host.withText(root, "Holidays"));
        // Second half: renaming a group must carry its child's relative path and directory along
        // with it.
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_newGroup);
        create(folders, "Kids");
        Host.tap(root, "Kids");
        newFolder(folders, "Anna");
        folders.getOnBackPressedDispatcher().onBackPressed();
        Host.idle();
        Host.longTap(root, "Kids");
        choose(folders.getString(R.string.folder_options_edit_folder));
        edit = Host.launch(Shadows.shadowOf(folders).getNextStartedActivityForResult().intent);
        edit.findViewById(R.id.linearLayoutName).performClick();
        ((EditText) Host.dialog().findViewById(R.id.editText_folder_name)).setText("Family");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        edit.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(edit::isFinishing);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        MediaFolder family = UFS.currentLocation().apiGetFolder(folders, "Family", 0);
        assertTrue(family.isFolderGroup());
        // Anna's relative path is rebuilt from the group's new name and ends with a slash.
        assertEquals("Family/Anna/", UFS.currentLocation().apiGetFolder(folders, "Anna", family.getId()).getRelativePath().toString());
        assertTrue(new File(Host.pictures(), "Garrovik/Family/Anna").isDirectory());
    }

    @Test
    public void editOfAFolderDeletedMeanwhileReportsTheFailure() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        newFolder(folders, "Trips");
        Host.longTap(root, "Trips");
        choose(folders.getString(R.string.folder_options_edit_folder));
        EditIconActivity edit = Host.launch(Shadows.shadowOf(folders).getNextStartedActivityForResult().intent);
        // Deletes the folder while its edit screen is still open, so the edit applied on back has
        // nothing left to update.
        UFS.currentLocation().apiActionDeleteFolder(folders, new DeleteFolderIF(UFS.currentLocation().apiGetFolder(folders, "Trips", 0).getId(), 0));
        edit.findViewById(R.id.linearLayoutEmoji).performClick();
        ((EditText) Host.dialog().findViewById(R.id.editText_set_folder_emoji_icon)).setText("\uD83C\uDF34");
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        edit.getOnBackPressedDispatcher().onBackPressed();
        Host.waitFor(edit::isFinishing);
        // The edit screen then finishes with Const.FOLDER_APPEARANCE_FAILED instead of RESULT_OK,
        // and the folder screen shows a dialog with the failure title.
        assertEquals(Const.FOLDER_APPEARANCE_FAILED, Shadows.shadowOf(edit).getResultCode());
        Host.returnTo(folders, edit);
        assertEquals(folders.getString(R.string.appearance_failed_dialog_title), Host.dialog().getTitleView().getText().toString());
    }

    @Test
    public void deletesAFolderWithItsPhotoToTheTrashAfterShowingItsDetails() throws Exception {
        // Shares one JPEG into a new folder Old with POSITIVE (move), so Old holds one item.
        FolderActivity folders = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media("sun.jpg")), "Old", DialogAction.POSITIVE, 1);
        View root = folders.getWindow().getDecorView();
        Host.longTap(root, "Old");
        choose(folders.getString(R.string.folder_options_details));
        // The details text is expected to include the item count 1 and the name Old.
        String details = Host.dialog().getContentView().getText().toString();
        assertTrue(details, details.contains("1") && details.contains("Old"));
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.longTap(root, "Old");
        choose(folders.getString(R.string.folder_options_delete_inclusive));
        // Deleting with contents takes two confirmations, and both are answered POSITIVE.
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.waitFor(() -> UFS.currentLocation().apiGetFolder(folders, "Old", 0) == null);
        assertNull(Host.withText(root, "Old"));
        assertFalse(new File(Host.pictures(), "Garrovik/Old").exists());
        // The photo is not destroyed: it is listed among deleted items, and its file sits in
        // Garrovik/.trashbin under the item's name.
        List<MediaItem> trash = UFS.currentLocation().apiGetAllDeletedMediaItemsInLocationWithFilter(folders, new MediaItemFilterIF());
        assertEquals(1, trash.size());
        assertTrue(new File(Host.pictures(), "Garrovik/.trashbin/" + trash.get(0).getName()).exists());
    }

    @Test
    public void movesSelectedFoldersIntoAGroupAndRearrangesThem() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        Shadows.shadowOf(folders).clickMenuItem(R.id.action_newGroup);
        create(folders, "Kids");
        newFolder(folders, "Anna");
        newFolder(folders, "Ben");
        // A long tap followed by Select starts selection mode; later taps add folders to the
        // selection instead of opening them.
        Host.longTap(root, "Anna");
        choose(folders.getString(R.string.menu_select));
        Host.tap(root, "Ben");
        // Move starts a second FolderActivity as a folder chooser, with request code 31.
        Host.actionItem(folders, R.id.action_move);
        ShadowActivity.IntentForResult move = Shadows.shadowOf(folders).getNextStartedActivityForResult();
        assertEquals(31, move.requestCode);
        FolderActivity chooser = Host.launch(move.intent);
        // In the chooser, tapping Kids enters it and done confirms it as the target.
        Host.tap(chooser.getWindow().getDecorView(), "Kids");
        Shadows.shadowOf(chooser).clickMenuItem(R.id.done);
        Host.waitFor(chooser::isFinishing);
        Host.returnTo(folders, chooser);
        long kids = UFS.currentLocation().apiGetFolder(folders, "Kids", 0).getId();
        // Both folders now sit inside Kids, so the root shows only Kids.
        assertEquals(Arrays.asList("Kids"), names(folders));
        assertTrue(new File(Host.pictures(), "Garrovik/Kids/Ben").isDirectory());
        Host.tap(root, "Kids");
        assertEquals(Arrays.asList("Anna", "Ben"), names(folders));
        Host.longTap(root, "Ben");
        choose(folders.getString(R.string.menu_select));
        // Rearrange also starts a FolderActivity, with request code 32.
        Host.actionItem(folders, R.id.action_rearrange);
        ShadowActivity.IntentForResult rearrange = Shadows.shadowOf(folders).getNextStartedActivityForResult();
        assertEquals(32, rearrange.requestCode);
        FolderActivity arranger = Host.launch(rearrange.intent);
        // Tapping Anna in the arranger raises an AlertDialog. The test answers it with the
        // negative button and expects the order Ben, Anna afterwards.
        Host.tap(arranger.getWindow().getDecorView(), "Anna");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.waitFor(arranger::isFinishing);
        Host.returnTo(folders, arranger);
        assertEquals(Arrays.asList("Ben", "Anna"), names(folders));
        // Rearranging changes order only; Ben's parent is still Kids.
        assertEquals(kids, UFS.currentLocation().apiGetFolder(folders, "Ben", kids).getParentId());
        Host.longTap(root, "Anna");
        choose(folders.getString(R.string.menu_select));
        Host.actionItem(folders, R.id.action_move);
        // Backing out of Kids in the chooser and confirming at the root moves Anna to the root
        // (parent id 0) and its directory with it.
        FolderActivity back = Host.launch(Shadows.shadowOf(folders).getNextStartedActivityForResult().intent);
        back.getOnBackPressedDispatcher().onBackPressed();
        Shadows.shadowOf(back).clickMenuItem(R.id.done);
        Host.waitFor(back::isFinishing);
        assertNotNull("moved back to the root", UFS.currentLocation().apiGetFolder(folders, "Anna", 0));
        assertTrue(new File(Host.pictures(), "Garrovik/Anna").isDirectory());
    }

    @Test
    public void deletesSeveralSelectedFoldersAtOnce() {
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        View root = folders.getWindow().getDecorView();
        for (String name : new String[]{"Anna", "Ben", "Cleo", "Dan", "Eva"})
            newFolder(folders, name);
        // The expected survivors are taken from the list as shown, so the check does not depend on
        // sort order.
        List<String> left = names(folders);
        left.removeAll(Arrays.asList("Anna", "Cleo", "Dan"));
        // A one-element array lets the anonymous observer add to a count that the test reads
        // afterwards.
        int[] rowsRemoved = {0};
        folders.getFolderRenderSettings().getFolderAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                rowsRemoved[0] += itemCount;
            }
        });
        Host.longTap(root, "Anna");
        choose(folders.getString(R.string.menu_select));
        Host.tap(root, "Cleo");
        Host.tap(root, "Dan");
        Host.actionItem(folders, R.id.action_delete);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        Host.click(Host.dialog(), DialogAction.POSITIVE);
        // Waits for both the records and the adapter list to drop to two, because they can update
        // at different times.
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).size() == 2 && names(folders).size() == 2);
        Host.settle();
        assertEquals(left, names(folders));
        // Three rows removed in total, summed over however many range notifications the adapter
        // sends.
        assertEquals("the grid is told of each removed row", 3, rowsRemoved[0]);
        assertNull(Host.withText(root, "Cleo"));
        // A survivor is still on screen, so the grid was not emptied.
        assertNotNull(Host.withText(root, left.get(1)));
    }

    @Test
    public void receivesSharedPhotoAndVideoAsCopiesAndAPhotoAsMove() throws Exception {
        // Shares a photo and a video with NEGATIVE (copy) into a new folder Beach and expects two
        // items there.
        Uri photo = media("sun.jpg"), video = media("wave.mp4");
        FolderActivity folders = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(photo, video))), "Beach", DialogAction.NEGATIVE, 2);
        MediaFolder beach = UFS.currentLocation().apiGetFolder(folders, "Beach", 0);
        List<MediaItem> items = UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(folders, beach.getId());
        // A copy leaves the source file in the cache.
        assertTrue(new File(Host.app().getCacheDir(), "sun.jpg").exists());
        for (MediaItem item : items) {
            // Each imported item carries import flag 8, and its file under Garrovik/Beach is not
            // empty.
            assertEquals(8, item.getFlagImported());
            assertTrue(item.getName() + " " + item.getPath(), new File(Host.pictures(), "Garrovik/Beach/" + item.getName()).length() > 0);
        }
        // Sharing moon.jpg with POSITIVE (move) brings Beach to three items and removes the cache
        // source.
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media("moon.jpg")), "Beach", DialogAction.POSITIVE, 3);
        assertFalse(new File(Host.app().getCacheDir(), "moon.jpg").exists());
        assertTrue(new File(Host.pictures(), "Garrovik/Beach/moon.jpg").exists());
        // A SEND intent without EXTRA_STREAM leaves both share flags false, so the folders open as
        // usual.
        FolderActivity plain = (FolderActivity) Host.startToFolders(new Intent(Intent.ACTION_SEND).setType("image/jpeg"));
        assertFalse("a share without items opens the folders as usual", plain.isFolderChooserInShareMode || plain.isFromExternalSharing);
    }

    @Test
    public void aRenamedFolderKeepsItsOwnPhotosBesideANewFolderOfItsOldName() throws Exception {
        FolderActivity folders = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(media("a.jpg"), media("b.jpg")))), "Trips", DialogAction.NEGATIVE, 2);
        // After the share, the screen shows the open-folder shortcut text formatted with Trips.
        assertNotNull(Host.withText(folders.getWindow().getDecorView(), folders.getString(R.string.shortcut_action_open_folder, "Trips")));
        // Keeps the bytes of the first copy so the later checks can tell the two generations of
        // files apart.
        byte[] own = Files.readAllBytes(new File(Host.pictures(), "Garrovik/Trips/a.jpg").toPath());
        rename(folders, "Trips", "Holidays");
        ArrayList<Uri> others = new ArrayList<>(Arrays.asList(media("a.jpg"), media("b.jpg")));
        // Appending 1000 zero bytes to each cache source makes the second share's files different:
        // a source of n bytes now has n + 1000.
        for (String name : new String[]{"a.jpg", "b.jpg"})
            try (FileOutputStream out = new FileOutputStream(new File(Host.app().getCacheDir(), name), true)) { out.write(new byte[1000]); }
        // Trips no longer exists after the rename, so this share creates a new Trips at root next
        // to Holidays.
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, others), "Trips", DialogAction.NEGATIVE, 2);
        MediaFolder holidays = UFS.currentLocation().apiGetFolder(folders, "Holidays", 0);
        // Reads each Holidays item through the uri the location gives for on-screen viewing, and
        // checks that it still holds the first bytes.
        for (MediaItem item : UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(folders, holidays.getId()))
            try (java.io.InputStream in = folders.getContentResolver().openInputStream(UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(folders, item))) {
                assertArrayEquals(item.getName(), own, in.readAllBytes());
            }
        // A second rename must still keep the old photos apart: Summer holds the original bytes,
        // and Trips holds the longer files.
        rename(folders, "Holidays", "Summer");
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            assertArrayEquals(own, Files.readAllBytes(new File(Host.pictures(), "Garrovik/Summer/" + name).toPath()));
            assertEquals(own.length + 1000, new File(Host.pictures(), "Garrovik/Trips/" + name).length());
        }
    }

    /** Renames a folder as its edit screen does. */
    private static void rename(FolderActivity folders, String from, String to) {
        // Looks up by name at root only (parent id 0). The edit keeps the parent, both colors and
        // the emoji, changing only the name, and the new directory must then exist.
        MediaFolder folder = UFS.currentLocation().apiGetFolder(folders, from, 0);
        UFS.currentLocation().apiActionApplyEditFolderAndRenameFolder(folders, new EditFolderIF(folder.getId(), folder.getParentId(), to, folder.getFrameColor(), folder.getFillColor(), folder.getEmoji()));
        assertTrue(new File(Host.pictures(), "Garrovik/" + to).isDirectory());
    }

    @Test
    public void aPhotoSharedOutAndBackInMovesItsRowInsteadOfAddingOne() throws Exception {
        // Puts one photo into Beach by moving it, so the location holds exactly one item.
        FolderActivity folders = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media("sun.jpg")), "Beach", DialogAction.POSITIVE, 1);
        MediaItem sun = UFS.currentLocation().apiGetAllMediaItemsInLocation(folders).get(0);
        // Exporter.share is expected to start an ACTION_CHOOSER wrapping the outgoing intent.
        Exporter.share(folders, folders, sun);
        Intent[] chooser = new Intent[1];
        // Polls started activities until a chooser appears; the one-element array carries the
        // match out of the lambda.
        Host.waitFor(() -> (chooser[0] = Shadows.shadowOf(folders).getNextStartedActivity()) != null && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        // The intent wrapped in the chooser's EXTRA_INTENT is fed back in as an incoming share.
        Intent sent = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        share(sent, "Trips", DialogAction.POSITIVE, 1);
        List<MediaItem> all = UFS.currentLocation().apiGetAllMediaItemsInLocation(folders);
        // The same item with the same id now belongs to Trips, and no second row was added.
        assertEquals(1, all.size());
        assertEquals(sun.getId(), all.get(0).getId());
        assertEquals(UFS.currentLocation().apiGetFolder(folders, "Trips", 0).getId(), all.get(0).getFolderID());
    }

    @Test
    public void picksAPhotoForAnotherApp() throws Exception {
        share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, media("sun.jpg")), "Beach", DialogAction.POSITIVE, 1);
        // ACTION_GET_CONTENT for images, aimed at FolderActivity, runs the folder screen as a
        // picker.
        FolderActivity picker = Host.launch(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setClass(Host.app(), FolderActivity.class));
        Host.tap(picker.getWindow().getDecorView(), "Beach");
        ShadowActivity.IntentForResult started = Shadows.shadowOf(picker).getNextStartedActivityForResult();
        // Tapping a folder in picker mode starts GalleryActivity for a result, with request code
        // 35.
        assertEquals(35, started.requestCode);
        GalleryActivity gallery = Host.launch(started.intent);
        RecyclerView grid = gallery.findViewById(R.id.gallery_grid);
        Host.waitFor(() -> grid.getChildCount() > 0);
        // Clicking the first grid cell picks that photo and finishes the gallery; the picker then
        // finishes with RESULT_OK as well.
        grid.getChildAt(0).performClick();
        Host.waitFor(gallery::isFinishing);
        Host.returnTo(picker, gallery);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(picker).getResultCode());
        Intent result = Shadows.shadowOf(picker).getResultIntent();
        // The returned data must be a content uri with a read grant; querying it yields display
        // name sun.jpg and a size above zero.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("content", result.getData().getScheme());
        try (Cursor file = Host.app().getContentResolver().query(result.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("sun.jpg", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertTrue(file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }

    @Test
    public void grantingStorageAtTheFirstStartOpensTheNextScreenOnce() {
        // Starts IntroActivity by class name, as a first start would.
        Activity intro = Host.launch(new Intent(Intent.ACTION_MAIN).setClassName(Host.app(), "com.garrovik.garrovik.activities.IntroActivity"));
        Shadows.shadowOf(Host.app()).grantPermissions(ApiShared.Android10MinusStorageAccessPermissions);
        // Grants both storage permissions, then delivers the callback with request code 1 and both
        // results granted.
        intro.onRequestPermissionsResult(1, ApiShared.Android10MinusStorageAccessPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        int upgradeScreens = 0;
        // Drains every started activity and counts those aimed at UpgradeActivity; exactly one is
        // expected.
        for (Intent started; (started = Shadows.shadowOf(intro).getNextStartedActivity()) != null; )
            if (started.getComponent() != null && started.getComponent().getClassName().equals(UpgradeActivity.class.getName())) upgradeScreens++;
        assertEquals(1, upgradeScreens);
    }

    @Test
    public void refusedPicturesGrantIsAskedAgainAtTheNextStart() {
        // The first start from the launcher answers the pictures grant with RESULT_CANCELED, so
        // the default root is not yet explicitly permitted.
        Host.startToFolders(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), Activity.RESULT_CANCELED);
        assertFalse(UFS.thisDevice().isDefaultPermittedRootDirExplicitlyPermitted());
        // A later start without that answer ends with the root permitted.
        Host.startToFolders();
        assertTrue(UFS.thisDevice().isDefaultPermittedRootDirExplicitlyPermitted());
        // After a fresh process the grant is kept: no dialog is showing, and a folder can be
        // created on disk.
        Host.freshProcess();
        FolderActivity folders = (FolderActivity) Host.startToFolders();
        assertTrue("granted once, not asked again", Host.dialog() == null || !Host.dialog().isShowing());
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        create(folders, "Trips");
        assertTrue(new File(Host.pictures(), "Garrovik/Trips").isDirectory());
    }

    /** Small real files to share: a JPEG, or any bytes under a video name. */
    private static Uri media(String name) throws Exception {
        // Writes into the app's cache directory. A .jpg gets a 32×24 blue bitmap compressed as
        // JPEG at quality 90; any other name gets 4096 zero bytes. An existing file of the same
        // name is overwritten.
        File file = new File(Host.app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".jpg")) {
                Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.BLUE);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.write(new byte[4096]);
            }
        }
        // Returns a uri from the app's FileProvider authority, so the file is shared as content
        // rather than as a file path.
        return FileProvider.getUriForFile(Host.app(), "com.garrovik.garrovik.fileprovider", file);
    }

    /** Shares into IntroActivity and moves (POSITIVE) or copies (NEGATIVE) the items into the folder, made when missing. */
    private static FolderActivity share(Intent send, String folder, DialogAction moveOrCopy, int itemsAfter) {
        // An existing folder with the given name is tapped directly; otherwise the new-folder
        // dialog is filled in. Either path ends in a dialog whose POSITIVE or NEGATIVE button
        // picks move or copy.
        FolderActivity folders = (FolderActivity) Host.startToFolders(send);
        View root = folders.getWindow().getDecorView();
        if (Host.withText(root, folder) != null) {
            Host.tap(root, folder);
        } else {
            Host.tap(root, folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
            ((EditText) Host.dialog().findViewById(R.id.editText_folder_name)).setText(folder);
        }
        Host.click(Host.dialog(), moveOrCopy);
        // itemsAfter is the total in the folder, not the number shared; for example it is 3 after
        // adding moon.jpg to a Beach that already holds two items. The wait also needs share mode
        // to have ended, and the folder is looked up at root only.
        Host.waitFor(() -> {
            MediaFolder target = UFS.currentLocation().apiGetFolder(folders, folder, 0);
            return target != null && UFS.currentLocation().apiGetAllMediaItemsOfSimpleFolder(folders, target.getId()).size() == itemsAfter
                    && !folders.isFolderChooserInShareMode;
        });
        return folders;
    }

    private static void newFolder(FolderActivity folders, String name) {
        // Needs the new-folder button on screen, so inside a group it creates a child of that
        // group.
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        create(folders, name);
    }

    /** Types the name (null: keeps the given one) into the shown creation dialog, confirms it and waits for the folder. */
    private static void create(FolderActivity folders, String name) {
        MaterialDialog dialog = Host.dialog();
        // Counts the listed names first so the wait can notice a new row.
        int before = names(folders).size();
        if (name != null)
            ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText(name);
        Host.click(dialog, DialogAction.POSITIVE);
        // Waits at most about one second of wall time. The wait also ends when no row appears, as
        // when an existing name is reused, so callers can go on and check the outcome themselves.
        long until = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> names(folders).size() > before || System.currentTimeMillis() > until);
        Host.idle();
    }

    private static List<String> names(FolderActivity folders) {
        List<String> names = new ArrayList<>();
        // Reads display names from the adapter's list, that is, what the screen holds now and in
        // its order. It returns a new mutable list, which deletesSeveralSelectedFoldersAtOnce
        // edits.
        for (MediaFolder folder : folders.getFolderRenderSettings().getFolderAdapter().GetMediaFolderList())
            names.add(folder.getDisplayName());
        return names;
    }

    /** Taps the item of the shown list dialog. */
    private static void choose(String item) {
        // Searches the latest dialog's own window rather than the activity's, so only that
        // dialog's items can match.
        Host.tap(Host.dialog().getWindow().getDecorView(), item);
    }
}
