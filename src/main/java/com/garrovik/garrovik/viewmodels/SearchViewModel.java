/*
 * Holds the search screen's query as live data, plus the screen's mode, which initialize reads
 * once from the starting intent. Until initialize runs, the use-case and picker getters return the
 * field defaults: folders and media, no picker, no folder picker. Each setQueryValue pushes the
 * old query into TrackableMutableLiveData's last value, which is what lets SearchQuery judge
 * whether the new query is broader. A folder-picker start overrides the stored use case: the
 * folders-only check then holds, and the other two use-case checks fail.
 */
package com.garrovik.garrovik.viewmodels;

import android.content.Intent;

import androidx.lifecycle.ViewModel;

import com.garrovik.garrovik.activities.SearchActivity;
import com.garrovik.garrovik.search.SearchQuery;

/**
 * State of the search screen: the query, shared by its result lists, and what the screen is for
 * (use case and chooser/picker mode from the starting intent).
 */
public class SearchViewModel extends ViewModel {
    /**
     * putUseCaseToIntent puts these under KEY_USE_CASE and initialize reads them back. Any other
     * int makes all three use-case checks false, unless the screen was started from a folder
     * picker.
     */
    public static final int USE_CASE_SEARCH_FOLDERS_AND_MEDIA = 101;
    public static final int USE_CASE_SEARCH_FOLDERS_ONLY = 102;
    public static final int USE_CASE_SEARCH_MEDIA_ONLY = 103;

    private static final String KEY_USE_CASE = "viewModelUseCase";

    /**
     * Starting at "" means getLastValue is "" before the first set, not null.
     */
    private final TrackableMutableLiveData<String> query = new TrackableMutableLiveData<>("");
    /**
     * Only initialize sets this, and nothing resets it, so isNotInitialized turns false after the
     * first initialize call on this instance.
     */
    private boolean initialized = false;
    private int useCase = USE_CASE_SEARCH_FOLDERS_AND_MEDIA;
    private boolean isMediaItemPicker = false;
    private boolean calledFromFolderPickerWhenTransferringMedia = false;
    private boolean calledFromFolderPickerWhenImportingMedia = false;

    public static void putUseCaseToIntent(Intent intent, int useCase) {
        intent.putExtra(KEY_USE_CASE, useCase);
    }

    /**
     * A transfer is marked by "isUseCaseTransferMediaItemsToAnotherFolder", an import by
     * "isFolderChooserInShareMode" or the shared items (EXTRA_STREAM) that come along.
     */
    public void initialize(SearchActivity searchActivity) {
        Intent intent = searchActivity.getIntent();
        // If the intent carries no use case, the screen searches folders and media.
        useCase = intent.getIntExtra(KEY_USE_CASE, USE_CASE_SEARCH_FOLDERS_AND_MEDIA);
        isMediaItemPicker = intent.getBooleanExtra("isMediaItemPicker", false);
        calledFromFolderPickerWhenTransferringMedia = intent.getBooleanExtra("isUseCaseTransferMediaItemsToAnotherFolder", false);
        // Either condition alone counts: a share that brings EXTRA_STREAM without the chooser flag
        // is still treated as an import.
        calledFromFolderPickerWhenImportingMedia = intent.getBooleanExtra("isFolderChooserInShareMode", false) || intent.hasExtra(Intent.EXTRA_STREAM);
        initialized = true;
    }

    public boolean isNotInitialized() {
        return !initialized;
    }

    public TrackableMutableLiveData<String> getQuery() {
        return query;
    }

    public String getQueryValue() {
        // After setValue(null), callers still get "" here, while getQuery().getValue() would give
        // null.
        return query.getValue() == null ? "" : query.getValue();
    }

    public void setQueryValue(String value) {
        // The overridden setValue stores the current value as the last value before replacing it,
        // so isQueryBroaderThanLastQuery compares against the query typed just before.
        query.setValue(value);
    }

    public boolean isQueryBroaderThanLastQuery() {
        // Both values are passed as stored, so either may be null.
        return SearchQuery.isQueryBroaderThanLastQuery(query.getValue(), query.getLastValue());
    }

    public boolean isUseCaseSearchFoldersAndMedia() {
        // Example: use case 101 with the transfer flag set is false here but true in
        // isUseCaseSearchFoldersOnly.
        return useCase == USE_CASE_SEARCH_FOLDERS_AND_MEDIA && !isCalledFromFolderPicker();
    }

    /**
     * A folder chooser searches folders only.
     */
    public boolean isUseCaseSearchFoldersOnly() {
        return useCase == USE_CASE_SEARCH_FOLDERS_ONLY || isCalledFromFolderPicker();
    }

    public boolean isUseCaseSearchMediaOnly() {
        return useCase == USE_CASE_SEARCH_MEDIA_ONLY && !isCalledFromFolderPicker();
    }

    public boolean isMediaItemPicker() {
        return isMediaItemPicker;
    }

    public boolean isCalledFromFolderPickerWhenTransferringMedia() {
        return calledFromFolderPickerWhenTransferringMedia;
    }

    public boolean isCalledFromFolderPickerWhenImportingMedia() {
        return calledFromFolderPickerWhenImportingMedia;
    }

    private boolean isCalledFromFolderPicker() {
        return calledFromFolderPickerWhenTransferringMedia || calledFromFolderPickerWhenImportingMedia;
    }
}
