package com.garrovik.garrovik.ufs.location;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that keeps at most maxEntries entries, dropping the least recently accessed one first.
 */
public class LimitedHashMap<K, V> extends LinkedHashMap<K, V> {
    private final int maxEntries;

    public LimitedHashMap(int maxEntries) {
        super(16, 0.75f, true);
        this.maxEntries = maxEntries;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > maxEntries;
    }
}
