package com.garrovik.garrovik.ufs.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.ufs.api.CreateFolderIF;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompatibilityManagerTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    static AppPreferences prefs() {
        return AppPreferences.getInstance(Host.app());
    }

    /** The app started again in a new process, which reads what the one before stored. */
    static Activity restart() {
        Host.freshProcess();
        return Host.startToFolders();
    }

    /** A folder Trips holding the per-folder metadata files of older versions. */
    static File tripsWithLegacyMetadata(Activity folders) throws Exception {
        UFS.currentLocation().apiActionCreateFolder(folders, new CreateFolderIF("Trips", 0, ""), null);
        File trips = new File(Host.pictures(), "Garrovik/Trips");
        Files.writeString(new File(trips, "_meta.json").toPath(), "{}");
        Files.writeString(new File(trips, "_media.csv").toPath(), "");
        return trips;
    }

    /** Started after an update from an older version, the app runs the data upgrades (here the legacy metadata migration
     *  of build 978) before the folders screen and stores the new version. */
    @Test
    public void olderStoredVersionRunsTheUpgradesAndStoresTheNewVersion() throws Exception {
        File trips = tripsWithLegacyMetadata(Host.startToFolders());
        prefs().putInt("STORED_VERSION_CODE", 970);
        prefs().putString("STORED_VERSION_NAME", "9.4.0");
        restart();
        assertFalse(new File(trips, "_meta.json").exists());
        assertFalse(new File(trips, "_media.csv").exists());
        assertEquals(1050, prefs().getInt("STORED_VERSION_CODE", 0));
        assertEquals("9.6.0", prefs().getString("STORED_VERSION_NAME", null));
    }

    /** With the current version stored the app goes straight on; an upgrade that an earlier start left unfinished is run again. */
    @Test
    public void currentVersionGoesStraightOnButResumesAnInterruptedUpgrade() throws Exception {
        File trips = tripsWithLegacyMetadata(Host.startToFolders());
        restart();
        assertTrue(new File(trips, "_meta.json").exists());
        prefs().putBool("build_upgrade_failed_978", true);
        restart();
        assertFalse(new File(trips, "_meta.json").exists());
        assertFalse(prefs().getBool("build_upgrade_failed_978", false));
    }

    /** A sync flagged for the start runs before the folders screen: files on disk become rows, and the flag is cleared. */
    @Test
    public void flaggedSyncRunsAtTheStart() throws Exception {
        Activity folders = Host.startToFolders();
        SyncWithFileSystemTest.jpeg(new File(Host.pictures(), "Garrovik/Trips"), "a.jpg");
        prefs().putBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", true);
        folders = restart();
        assertEquals(List.of("a.jpg"), SyncWithFileSystemTest.names(folders, "Trips"));
        assertFalse(prefs().getBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", false));
    }

    /** The automatic sync is tried at most twice (the workflow variant once); then it is dropped and the user is told how to sync. */
    @Test
    public void automaticSyncGivesUpAfterItsAttempts() throws Exception {
        Activity folders = Host.startToFolders();
        SyncWithFileSystemTest.jpeg(new File(Host.pictures(), "Garrovik/Trips"), "a.jpg");
        prefs().putBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", true);
        prefs().putInt("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK_COUNTER", 2);
        folders = restart();
        assertEquals(List.of(), SyncWithFileSystemTest.names(folders, "Trips"));
        assertTrue(prefs().getBool("KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED", false));
        assertFalse(prefs().getBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", false));

        prefs().remove("KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED");
        prefs().putBool("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK", true);
        prefs().putBool("SYNC_WORKFLOW_NEEDED_BEFORE_ENTERING_GARROVIK", true);
        prefs().putInt("SYNC_NEEDED_BEFORE_ENTERING_GARROVIK_COUNTER", 1);
        folders = restart();
        assertEquals(List.of(), SyncWithFileSystemTest.names(folders, "Trips"));
        assertTrue(prefs().getBool("KEY_INFORM_USER_HOW_TO_SYNC_AFTER_SYNC_ABORTED", false));
    }
}
