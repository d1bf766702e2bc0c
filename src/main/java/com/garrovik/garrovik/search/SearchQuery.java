package com.garrovik.garrovik.search;

import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A query split into terms. A term with a leading minus excludes every object whose texts contain
 * it; the other terms must all match (or one of them, if the AND feature is off). An empty query
 * matches nothing.
 */
public class SearchQuery {
    /** Score of an object that does not match. */
    public static final int NO_MATCH = -1;

    private final List<String> terms = new ArrayList<>();
    private final List<String> excludedTerms = new ArrayList<>();

    public SearchQuery(String query, MatchOptions matchOptions) {
        String lowerCaseQuery = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (!matchOptions.isTermWiseMatch()) {
            if (!lowerCaseQuery.isEmpty())
                terms.add(lowerCaseQuery);
            return;
        }
        boolean considerNegation = AppConfig.isEnabled(AppFeature.SearchConsiderNegationModifierAtStartOfSearchTokens);
        for (String token : lowerCaseQuery.split("\\s+")) {
            boolean excluded = considerNegation && token.startsWith("-");
            if (excluded)
                token = token.substring(1);
            if (token.startsWith("#"))
                token = token.substring(1);
            if (!token.isEmpty())
                (excluded ? excludedTerms : terms).add(token);
        }
    }

    /**
     * Returns NO_MATCH, or a score where lower is better: per term 0 when a text equals it, 1 when
     * a word of a text starts with it, 2 when a text merely contains it.
     */
    public int match(List<String> texts) {
        if (terms.isEmpty() && excludedTerms.isEmpty())
            return NO_MATCH;
        List<String> lowerCaseTexts = new ArrayList<>();
        for (String text : texts) {
            if (text != null && !text.isEmpty())
                lowerCaseTexts.add(text.toLowerCase(Locale.ROOT));
        }
        for (String excludedTerm : excludedTerms) {
            for (String text : lowerCaseTexts) {
                if (text.contains(excludedTerm))
                    return NO_MATCH;
            }
        }
        boolean allTermsMustMatch = AppConfig.isEnabled(AppFeature.SearchStandardBooleanOperandBetweenTokensIsAnd);
        int score = 0;
        int matchedTerms = 0;
        for (String term : terms) {
            int best = NO_MATCH;
            for (String text : lowerCaseTexts) {
                int rank = rank(text, term);
                if (rank != NO_MATCH && (best == NO_MATCH || rank < best))
                    best = rank;
            }
            if (best == NO_MATCH) {
                if (allTermsMustMatch)
                    return NO_MATCH;
                score += 3;
            } else {
                matchedTerms++;
                score += best;
            }
        }
        return (terms.isEmpty() || matchedTerms > 0) ? score : NO_MATCH;
    }

    private static int rank(String text, String term) {
        if (text.equals(term))
            return 0;
        int index = text.indexOf(term);
        if (index < 0)
            return NO_MATCH;
        while (index >= 0) {
            if (index == 0 || !Character.isLetterOrDigit(text.charAt(index - 1)))
                return 1;
            index = text.indexOf(term, index + 1);
        }
        return 2;
    }

    /**
     * True unless every object matching current also matched last, i.e. unless current only
     * extends a non-empty last query (and the extended term is not an exclusion, which would
     * exclude less). An unchanged query counts as broader, so the search covers everything again.
     * Without the AND between terms, any change may be broader.
     */
    public static boolean isQueryBroaderThanLastQuery(String current, String last) {
        if (current == null || last == null || last.trim().isEmpty()
                || !AppConfig.isEnabled(AppFeature.SearchStandardBooleanOperandBetweenTokensIsAnd))
            return true;
        if (current.length() <= last.length() || !current.startsWith(last))
            return true;
        String[] lastTokens = last.trim().split("\\s+");
        boolean lastTokenContinued = !Character.isWhitespace(last.charAt(last.length() - 1));
        return lastTokenContinued && lastTokens[lastTokens.length - 1].startsWith("-");
    }
}
