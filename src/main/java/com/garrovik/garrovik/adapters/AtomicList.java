/*
 * Keeps the list from the newest request. set accepts a list only when its requestId is strictly
 * greater than every id accepted before. So an older request that finishes late cannot overwrite
 * newer results.
 */
package com.garrovik.garrovik.adapters;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class AtomicList<T> {
    private final AtomicInteger lastSetByRequestId = new AtomicInteger(0);
    private List<T> atomicList = new ArrayList<>();

    public AtomicList() { }

    public synchronized boolean set(List<T> list, int requestId) {
        int initId = lastSetByRequestId.get();
        // Equal ids are rejected. Because the counter starts at 0, the first accepted id must be
        // positive.
        if (requestId > initId) {
            lastSetByRequestId.set(requestId);
            atomicList = list;
            return true;
        }

        return false;
    }

    public List<T> get() {
        return this.atomicList;
    }
}
