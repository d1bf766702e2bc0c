package com.garrovik.garrovik.search;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A query with its options and the objects to search, given as a list or block-wise. Each request
 * gets an id above all earlier ones, so results of an older request can be told apart.
 */
public class ObjectSearchRequest<T> {
    private static final AtomicInteger lastRequestId = new AtomicInteger(0);

    private final int requestId = lastRequestId.incrementAndGet();
    private final String query;
    private final MatchOptions matchOptions;
    private final List<T> objectsToTraverse;
    private final BlockWiseObjectRetriever<T> blockWiseObjectRetriever;

    public ObjectSearchRequest(String query, MatchOptions matchOptions, List<T> objectsToTraverse) {
        this.query = query;
        this.matchOptions = matchOptions;
        this.objectsToTraverse = objectsToTraverse;
        this.blockWiseObjectRetriever = null;
    }

    public ObjectSearchRequest(String query, MatchOptions matchOptions, BlockWiseObjectRetriever<T> blockWiseObjectRetriever) {
        this.query = query;
        this.matchOptions = matchOptions;
        this.objectsToTraverse = null;
        this.blockWiseObjectRetriever = blockWiseObjectRetriever;
    }

    public int getRequestId() {
        return requestId;
    }

    public String getQuery() {
        return query;
    }

    public MatchOptions getMatchOptions() {
        return matchOptions;
    }

    public List<T> getObjectsToTraverse() {
        return objectsToTraverse;
    }

    public BlockWiseObjectRetriever<T> getBlockWiseObjectRetriever() {
        return blockWiseObjectRetriever;
    }
}
