/*
 * Builds the ObjectSearch for media items and queues it on a background thread shared by all
 * instances; the texts given to SearchQuery depend on the request's match options.
 */
package com.garrovik.garrovik.search;

import com.garrovik.garrovik.ufs.location.MediaItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Searches media items by caption and file name, plus recognized text and address as the match
 * options allow. Equal scores put newer items (higher id) first.
 */
public class MediaItemSearch {
    private static final ExecutorService executorService = Executors.newSingleThreadExecutor();

    public void runAsync(ObjectSearchCallback<MediaItem> callback) {
        ObjectSearch.runAsync(executorService, callback, MediaItemSearch::newObjectSearch);
    }

    public static ObjectSearch<MediaItem> newObjectSearch(ObjectSearchRequest<MediaItem> request) {
        // A request without options gets defaults, whose feature and preference checks run at this
        // point.
        MatchOptions matchOptions = request.getMatchOptions() != null ? request.getMatchOptions() : new MatchOptions();
        Function<MediaItem, List<String>> texts = mediaItem -> {
            List<String> list = new ArrayList<>();
            // Caption and name are always included; SearchQuery.match skips null or empty ones.
            list.add(mediaItem.getCaption());
            list.add(mediaItem.getName());
            // Optional texts are added only when switched on, so a switched-off source can neither
            // match a term nor trigger an exclusion.
            if (matchOptions.matchRecognizedText())
                list.add(mediaItem.getRecognizedText());
            if (matchOptions.matchReverseGeocodedAddress())
                list.add(mediaItem.getAddressString(null));
            return list;
        };
        return new ObjectSearch<>(request, texts, Comparator.comparingLong(MediaItem::getId).reversed());
    }
}
