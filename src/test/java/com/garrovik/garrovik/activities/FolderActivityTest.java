package com.garrovik.garrovik.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderActivityTest {
    @Test
    public void createsAFolderFromTheFoldersScreen() {
        Activity folders = Host.startToFolders();
        Host.tap(folders.getWindow().getDecorView(), folders.getString(R.string.STRING_NEW_FOLDER_TITLE));
        MaterialDialog dialog = Host.dialog();
        ((EditText) dialog.findViewById(R.id.editText_folder_name)).setText("Trips");
        Host.click(dialog, DialogAction.POSITIVE);
        Host.waitFor(() -> UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders).size() == 1);
        List<MediaFolder> root = UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(folders);
        assertEquals("Trips", root.get(0).getName());
        assertTrue(new File(Host.pictures(), "Garrovik/Trips").isDirectory());
    }
}
