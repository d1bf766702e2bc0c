/*
 * Checks SearchQuery.match, which scores a query against a list of texts and gives NO_MATCH when
 * they fail it. In these tests 0 means the whole text, 1 a word start and 2 inside a word. It also
 * checks isQueryBroaderThanLastQuery, which tells whether a new query can match more than the
 * previous one.
 */
package com.garrovik.garrovik.search;

import static com.garrovik.garrovik.search.SearchQuery.NO_MATCH;
import static com.garrovik.garrovik.search.SearchQuery.isQueryBroaderThanLastQuery;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SearchQueryTest {
    /**
     * Matches with default options, which are term-wise.
     */
    static int match(String query, String... texts) {
        return new SearchQuery(query, new MatchOptions()).match(Arrays.asList(texts));
    }

    @Test
    public void everyWordMustMatchAndALeadingMinusExcludes() {
        // Each word is found in a different text and the query still matches, here with value 2.
        assertEquals(2, match("town walk", "Old town", "#city walk"));
        // Town is present but beach is not, so the whole query fails.
        assertEquals(NO_MATCH, match("town beach", "Old town #city walk"));
        // An excluded word found in any text rejects the match, even though town matches.
        assertEquals(NO_MATCH, match("town -walk", "Old town", "#city walk"));
        assertEquals(NO_MATCH, match("-walk", "Old town #city walk"));
        // A query made only of an excluded word matches a text that lacks it, with value 0.
        assertEquals(0, match("-walk", "Sunset"));
    }

    @Test
    public void ranksWholeTextThenWordStartThenInsideIgnoringCaseAndHash() {
        // Case and the leading hash are ignored, so the query equals the whole text and scores 0.
        assertEquals(0, match("#Town", "town"));
        assertEquals(1, match("town", "Old TOWN"));
        assertEquals(2, match("town", "downtown"));
        // A null text and an empty text are skipped without error and match nothing.
        assertEquals(NO_MATCH, match("town", null, ""));
    }

    @Test
    public void anEmptyOrBlankQueryOrALoneMinusMatchesNothing() {
        assertEquals(NO_MATCH, match("", "Trips"));
        assertEquals(NO_MATCH, match(null, "Trips"));
        assertEquals(NO_MATCH, match("  ", "Trips"));
        assertEquals(NO_MATCH, match("-", "Trips"));
    }

    @Test
    public void withoutTermWiseMatchTheQueryIsOnePhrase() {
        // With term-wise matching disabled the words must appear together and in order: old town
        // walk matches at a word start, walk in town does not.
        MatchOptions phrase = new MatchOptions().disableTermWiseMatch();
        assertEquals(1, new SearchQuery("Town walk", phrase).match(Arrays.asList("old town walk")));
        assertEquals(NO_MATCH, new SearchQuery("town walk", phrase).match(Arrays.asList("walk in town")));
    }

    @Test
    public void onlyAQueryThatExtendsTheLastOneIsNarrower() {
        // Only a query that extends the last one, such as to becoming tow, counts as narrower.
        assertFalse(isQueryBroaderThanLastQuery("tow", "to"));
        assertFalse(isQueryBroaderThanLastQuery("town w", "town"));
        // Appending an excluded word narrows the results.
        assertFalse(isQueryBroaderThanLastQuery("town -w", "town "));
        // Shortening, starting from an empty query, repeating the same query or editing a letter
        // each count as broader.
        assertTrue(isQueryBroaderThanLastQuery("to", "tow"));
        assertTrue(isQueryBroaderThanLastQuery("town", ""));
        assertTrue(isQueryBroaderThanLastQuery("town", "town"));
        assertTrue(isQueryBroaderThanLastQuery("bown", "town"));
        // Extending an excluded word excludes fewer texts, so the query gets broader.
        assertTrue(isQueryBroaderThanLastQuery("town -wa", "town -w"));
    }
}
