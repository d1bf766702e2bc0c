package com.garrovik.garrovik.search;

import java.util.ArrayList;

/**
 * One block of objects and the id after which the next block starts (-1 when there is none).
 */
public class BlockOfObjectsToTraverse<T> {
    private final long nextId;
    private final ArrayList<T> objects;

    public BlockOfObjectsToTraverse(long nextId, ArrayList<T> objects) {
        this.nextId = nextId;
        this.objects = objects;
    }

    public long getNextId() {
        return nextId;
    }

    public ArrayList<T> getObjects() {
        return objects;
    }
}
