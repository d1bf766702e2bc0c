/*
 * Base fragment that holds the gallery activity and the id of the folder being shown. Its methods
 * pass folder counts, lookups and selection through to the media data source and the directory
 * manager, all keyed on currentFolderId.
 */
package com.garrovik.garrovik.fragments;

import android.content.ContentResolver;

import androidx.fragment.app.Fragment;

import com.garrovik.garrovik.activites.GalleryActivity;
import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.models.MediaFolder;

public class BaseFragment extends Fragment {
    protected GalleryActivity galleryActivity;
    /**
     * All three methods below look items up by this id and get their singletons through
     * galleryActivity, so a subclass sets both before calling them.
     */
    protected long currentFolderId;
    protected MediaFolder currentMediaFolder;
    protected ContentResolver contentResolver;

    public int GetFolderMediaCount() {
        return MediaDataSource.getInstance(galleryActivity).countAllMediaItemsInFolder(currentFolderId);
    }

    public MediaFolder GetMediaFolder() {
        return MediaDataSource.getInstance(galleryActivity).getFolderById(currentFolderId);
    }

    public void SelectMediaFolder() {
        PhysicalDirectoryManager.GetInstance(galleryActivity).SelectFolderOfId(galleryActivity, currentFolderId);
    }

}
