/*
 * Runs tag searches through ObjectSearch on one background thread. Each tag is matched on its text
 * with one leading '#' removed, and equal scores fall back to a case-insensitive comparison of the
 * full text.
 */
package com.garrovik.garrovik.search;

import com.garrovik.garrovik.ufs.location.Tag;

import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Searches tags by their text without the leading '#'. Equal scores are ordered alphabetically.
 */
public class TagSearch {
    /**
     * Static, so every TagSearch instance shares it; tasks submitted to a single-thread executor
     * run one at a time in submission order.
     */
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void runAsync(ObjectSearchCallback<Tag> callback) {
        ObjectSearch.runAsync(executorService, callback, request -> new ObjectSearch<>(
                request,
                tag -> Collections.singletonList(tag.toString().startsWith("#") ? tag.toString().substring(1) : tag.toString()),
                Comparator.comparing(Tag::toString, String.CASE_INSENSITIVE_ORDER)));
    }
}
