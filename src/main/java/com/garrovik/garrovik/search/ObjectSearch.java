/*
 * Each matching object is appended with its score to two parallel lists in traversal order, and
 * the callback hears of every match and once more at the end. runAsync fetches the request on the
 * executor's thread and calls run there, so the callback methods also run on that thread. The
 * sorted view is built lazily and cached until the next match arrives.
 */
package com.garrovik.garrovik.search;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

/**
 * One run of a request: goes through the objects, keeps those whose texts match the query and
 * sorts them by score, ties broken by the given order.
 */
public class ObjectSearch<T> {
    private final ObjectSearchRequest<T> objectSearchRequest;
    private final Function<T, List<String>> textsOfObject;
    private final Comparator<T> tieBreaker;
    private final SearchQuery searchQuery;
    /**
     * matches and scores share indexes: scores.get(i) belongs to matches.get(i).
     */
    private final List<T> matches = new ArrayList<>();
    private final List<Integer> scores = new ArrayList<>();
    /**
     * Cached sorted order; null means it must be rebuilt on the next read.
     */
    private List<T> sortedMatches = null;

    public ObjectSearch(ObjectSearchRequest<T> objectSearchRequest, Function<T, List<String>> textsOfObject, Comparator<T> tieBreaker) {
        this.objectSearchRequest = objectSearchRequest;
        this.textsOfObject = textsOfObject;
        this.tieBreaker = tieBreaker;
        // The query is split into terms once here, not once per object.
        this.searchQuery = new SearchQuery(objectSearchRequest.getQuery(), objectSearchRequest.getMatchOptions() != null ? objectSearchRequest.getMatchOptions() : new MatchOptions());
    }

    /**
     * Asks the callback for its request on the executor's thread and runs it there.
     */
    static <T> void runAsync(ExecutorService executorService, ObjectSearchCallback<T> callback, Function<ObjectSearchRequest<T>, ObjectSearch<T>> newObjectSearch) {
        executorService.execute(() -> {
            ObjectSearchRequest<T> request = callback.getObjectSearchRequest();
            if (request != null)
                newObjectSearch.apply(request).run(callback);
        });
    }

    /**
     * Runs on the calling thread. The callback may be null.
     */
    public ObjectSearch<T> run(ObjectSearchCallback<T> callback) {
        List<T> objects = objectSearchRequest.getObjectsToTraverse();
        BlockWiseObjectRetriever<T> retriever = objectSearchRequest.getBlockWiseObjectRetriever();
        if (retriever == null) {
            // A request with neither a list nor a retriever searches nothing but still reports
            // completion.
            if (objects != null)
                traverse(new ArrayList<>(objects), callback);
        } else {
            long afterId = -1L;
            BlockOfObjectsToTraverse<T> block = retriever.getObjectsToTraverseBlockWise(afterId);
            while (block != null && block.getObjects() != null && !block.getObjects().isEmpty()) {
                traverse(block.getObjects(), callback);
                // Stops when the next id does not move forward, which would otherwise request the
                // same block again; e.g. afterId 50 and nextId 50 ends the loop after that block
                // is searched, and a nextId of -1 ends it the same way.
                if (block.getNextId() <= afterId)
                    break;
                afterId = block.getNextId();
                block = retriever.getObjectsToTraverseBlockWise(afterId);
            }
        }
        if (callback != null)
            callback.onComplete(this);
        return this;
    }

    private void traverse(List<T> objects, ObjectSearchCallback<T> callback) {
        for (T object : objects) {
            if (object == null)
                continue;
            int score = searchQuery.match(textsOfObject.apply(object));
            if (score != SearchQuery.NO_MATCH) {
                // Locked because the getters may be called from other threads during traversal;
                // clearing sortedMatches drops the outdated order.
                synchronized (this) {
                    matches.add(object);
                    scores.add(score);
                    sortedMatches = null;
                }
                if (callback != null)
                    callback.onObjectFound(this);
            }
        }
    }

    public ObjectSearchRequest<T> getObjectSearchRequest() {
        return objectSearchRequest;
    }

    public synchronized int getCountOfMatches() {
        return matches.size();
    }

    public synchronized List<T> getSortedMatches() {
        if (sortedMatches == null) {
            List<Integer> order = new ArrayList<>();
            for (int i = 0; i < matches.size(); i++)
                order.add(i);
            // Sorts indexes rather than objects so each keeps its score: ascending score (lower is
            // better), then tieBreaker; scores [2, 0, 0] give order 1, 2, 0 when tieBreaker puts
            // matches.get(1) first.
            order.sort(Comparator.<Integer>comparingInt(scores::get).thenComparing(matches::get, tieBreaker));
            sortedMatches = new ArrayList<>();
            for (int i : order)
                sortedMatches.add(matches.get(i));
        }
        // A copy is returned so callers cannot alter the cache.
        return new ArrayList<>(sortedMatches);
    }

    /**
     * The best maxCount matches.
     */
    public List<T> getSortedMatches(int maxCount) {
        List<T> sorted = getSortedMatches();
        return sorted.size() > maxCount ? new ArrayList<>(sorted.subList(0, maxCount)) : sorted;
    }
}
