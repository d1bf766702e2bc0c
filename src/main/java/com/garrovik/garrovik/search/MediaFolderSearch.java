/*
 * Hands folder searches to ObjectSearch.runAsync, matching each folder only on its display name
 * and breaking equal scores case-insensitively on that name as a string.
 */
package com.garrovik.garrovik.search;

import com.garrovik.garrovik.ufs.location.MediaFolder;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches folders and groups by their displayed name. Equal scores are ordered by name.
 */
public class MediaFolderSearch {
    /**
     * Static, so every instance shares this one thread and queued searches run one after another.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void runAsync(ObjectSearchCallback<MediaFolder> callback) {
        ObjectSearch.runAsync(executorService, callback, request -> new ObjectSearch<>(
                request,
                mediaFolder -> Collections.singletonList(mediaFolder.getDisplayName()),
                Comparator.comparing(mediaFolder -> String.valueOf(mediaFolder.getDisplayName()), String.CASE_INSENSITIVE_ORDER)));
    }
}
