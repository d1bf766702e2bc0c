package com.garrovik.garrovik.search;

/**
 * Hands out the objects to search block by block, each block starting after the given id.
 */
public interface BlockWiseObjectRetriever<T> {
    BlockOfObjectsToTraverse<T> getObjectsToTraverseBlockWise(long afterId);
}
