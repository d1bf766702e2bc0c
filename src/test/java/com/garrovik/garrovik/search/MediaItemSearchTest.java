/*
 * Tests MediaItemSearch over a fixed list and over a retriever that hands out items in blocks.
 * Items come from item(), whose name is derived from the id. Each search is run with run(null),
 * and its results are read in order from getSortedMatches.
 */
package com.garrovik.garrovik.search;

import static org.junit.Assert.assertEquals;

import com.garrovik.garrovik.Host;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.ufs.location.MediaItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaItemSearchTest {
    @Before
    public void freshProcess() {
        Host.freshProcess();
    }

    @After
    public void letTheBackgroundFinish() {
        Host.settle();
    }

    /**
     * The name is IMG_ followed by the id and .jpg, so item 2 is found by the query img_2
     * regardless of case.
     */
    static MediaItem item(long id, String caption) {
        MediaItem item = new MediaItem();
        item.setId(id);
        item.setName("IMG_" + id + ".jpg");
        item.setCaption(caption);
        return item;
    }

    /**
     * Builds a request with default MatchOptions over the given items, runs it, and returns the
     * ids in the order of the sorted matches.
     */
    static List<Long> ids(String query, MediaItem... items) {
        List<Long> ids = new ArrayList<>();
        for (MediaItem item : MediaItemSearch.newObjectSearch(new ObjectSearchRequest<>(query, new MatchOptions(), Arrays.asList(items))).run(null).getSortedMatches())
            ids.add(item.getId());
        return ids;
    }

    @Test
    public void matchesCaptionNameAndTheRecognizedTextAndAddressTheSettingsAllow() {
        MediaItem scan = item(1, "Scan");
        scan.setRecognizedText("INVOICE 42");
        MediaItem street = item(2, null);
        street.setLocaleAddress("en_US,Rue de Rivoli, Paris");
        assertEquals(Arrays.asList(1L), ids("scan", scan, street));
        assertEquals(Arrays.asList(2L), ids("img_2", scan, street));
        assertEquals(Arrays.asList(1L), ids("invoice", scan, street));
        // Both words are found in the address, so the item matches.
        assertEquals(Arrays.asList(2L), ids("rivoli paris", scan, street));
        assertEquals(Collections.emptyList(), ids("en_us", scan, street));

        AppConfig.set(UserPreference.UseRecognizedTextInImagesForPhotoSearch, false);
        AppConfig.set(UserPreference.UseImagePlacesForPhotoSearch, false);
        assertEquals(Collections.emptyList(), ids("invoice", scan, street));
        assertEquals(Collections.emptyList(), ids("rivoli", scan, street));
    }

    @Test
    public void goesThroughEveryBlockBestMatchFirstNewerFirstOnTies() {
        List<Long> asked = new ArrayList<>();
        List<List<MediaItem>> blocks = Arrays.asList(
                Arrays.asList(item(1, "beach"), item(2, "sunny beach"), item(3, "beaches")),
                Arrays.asList(item(4, "offbeach"), item(5, "Beach"), item(6, "city")));
        // Fake retriever: after id -1 it returns block 0 with next id 3 (3 times 1), after id 3 it
        // returns block 1 with next id 6 (3 times 2), and for any other id an empty block with -1.
        BlockWiseObjectRetriever<MediaItem> retriever = afterId -> {
            asked.add(afterId);
            int block = afterId < 0 ? 0 : afterId == 3 ? 1 : 2;
            return block < 2 ? new BlockOfObjectsToTraverse<>(3L * (block + 1), new ArrayList<>(blocks.get(block)))
                    : new BlockOfObjectsToTraverse<>(-1, new ArrayList<>());
        };
        ObjectSearch<MediaItem> search = MediaItemSearch.newObjectSearch(new ObjectSearchRequest<>("beach", new MatchOptions(), retriever)).run(null);
        // The search asks for each block in turn and stops after the empty block returned for id
        // 6.
        assertEquals(Arrays.asList(-1L, 3L, 6L), asked);
        // Only city fails to match, which leaves five of the six items.
        assertEquals(5, search.getCountOfMatches());
        List<Long> order = new ArrayList<>();
        for (MediaItem item : search.getSortedMatches()) order.add(item.getId());
        // Ranks decide first: 5 and 1 match the whole text, 3 and 2 at a word start, and 4 only
        // inside a word. Within a rank the higher id comes first, which puts 5 before 1 and 3
        // before 2.
        assertEquals(Arrays.asList(5L, 1L, 3L, 2L, 4L), order);
        // The limited variant returns only the first two of the sorted matches.
        assertEquals(2, search.getSortedMatches(2).size());
    }
}
