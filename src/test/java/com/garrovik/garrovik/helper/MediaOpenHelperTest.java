/*
 * Opens the app database through MediaOpenHelper on the Robolectric application and uses inserts
 * to check that the folders and media tables exist and refuse rows that lack their mandatory
 * columns.
 */
package com.garrovik.garrovik.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaOpenHelperTest {
    @Test
    public void createsBothTablesAndRefusesRowsWithoutTheirMandatoryColumns() {
        SQLiteDatabase db = new MediaOpenHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        ContentValues folder = new ContentValues();
        folder.put(MediaOpenHelper.TABLE_FOLDERS_COLUMN_NAME, "Trips");
        // SQLiteDatabase.insert returns -1 instead of throwing when a constraint fails; a name
        // alone is refused, so date added, emoji or both are mandatory.
        assertEquals(-1, db.insert(MediaOpenHelper.TABLE_FOLDERS, null, folder));
        folder.put(MediaOpenHelper.TABLE_FOLDERS_COLUMN_DATE_ADDED, "2026-12-16 10:00:00.000");
        folder.put(MediaOpenHelper.TABLE_FOLDERS_COLUMN_EMOJI, "x");
        // On success insert returns the new row id, which is positive.
        assertTrue(db.insert(MediaOpenHelper.TABLE_FOLDERS, null, folder) > 0);
        ContentValues media = new ContentValues();
        media.put(MediaOpenHelper.COLUMN_PATH, "file:///a.jpg");
        media.put(MediaOpenHelper.COLUMN_THUMB_PATH, "file:///a_t.jpg");
        media.put(MediaOpenHelper.COLUMN_MIME_TYPE, "image/jpeg");
        media.put(MediaOpenHelper.COLUMN_DATE_ADDED, "2026-12-16 10:00:00.000");
        // Every other column is set here, so the missing date imported is what makes this insert
        // fail.
        assertEquals(-1, db.insert(MediaOpenHelper.TABLE_MEDIA, null, media));
        media.put(MediaOpenHelper.COLUMN_DATE_IMPORTED, "2026-12-16 10:00:00.000");
        assertTrue(db.insert(MediaOpenHelper.TABLE_MEDIA, null, media) > 0);
        // Pins the constant VERSION_OLD at -1.
        assertEquals(-1, MediaOpenHelper.VERSION_OLD);
    }
}
