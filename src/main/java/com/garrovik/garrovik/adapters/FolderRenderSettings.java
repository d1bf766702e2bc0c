/*
 * Bundles a FolderAdapter, a three-column GridLayoutManager and a spacing decoration, then
 * installs them on a RecyclerView with item animations turned off. getGridSpacing returns the
 * configured spacing only on its first call. Every later call returns the shared default spacing,
 * so applying the same settings again adds the default decoration instead.
 */
package com.garrovik.garrovik.adapters;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garrovik.garrovik.views.GridSpacing;

public class FolderRenderSettings {
    /**
     * Static instances are shared by every settings object that uses them.
     */
    private static final GridSpacing gridSpacingForSorting = new GridSpacing(0, 3);
    private static final GridSpacing defaultGridSpacing = new GridSpacing(1, 1);

    private final GridLayoutManager gridLayoutManager;
    private final FolderAdapter folderAdapter;
    private final GridSpacing gridSpacing;
    private boolean alreadyCreated = false;

    public FolderRenderSettings(@NonNull final FolderAdapter folderAdapter,
                                @NonNull final GridLayoutManager gridLayoutManager,
                                @NonNull final GridSpacing gridSpacing) {
        this.folderAdapter = folderAdapter;
        this.gridLayoutManager = gridLayoutManager;
        this.gridSpacing = gridSpacing;
    }

    /**
     * The default settings always use the sorting spacing. handleId goes straight to the adapter.
     */
    public static FolderRenderSettings CreateDefaultRenderSettings(
            final Context context, final boolean selectionEnabled, long handleId) {
        final GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 3);
        final FolderAdapter folderAdapter = new FolderAdapter(context, false, selectionEnabled, handleId);

        return new FolderRenderSettings(folderAdapter, gridLayoutManager,
                FolderRenderSettings.gridSpacingForSorting);
    }

    public static void ApplyFolderRenderSettings(final RecyclerView recyclerView,
                                                 final FolderRenderSettings folderRenderSettings) {
        recyclerView.setAdapter(folderRenderSettings.getFolderAdapter());
        recyclerView.setLayoutManager(folderRenderSettings.getGridLayoutManager());
        recyclerView.addItemDecoration(folderRenderSettings.getGridSpacing());
        // A null animator disables the RecyclerView's add, remove and change animations.
        recyclerView.setItemAnimator(null);
    }

    public GridLayoutManager getGridLayoutManager() {
        return gridLayoutManager;
    }

    public FolderAdapter getFolderAdapter() {
        return folderAdapter;
    }

    public GridSpacing getGridSpacing() {
        // After the first call this flag stays true for the object's lifetime.
        if (alreadyCreated) {
            return FolderRenderSettings.defaultGridSpacing;
        }

        alreadyCreated = true;
        return gridSpacing;
    }
}
