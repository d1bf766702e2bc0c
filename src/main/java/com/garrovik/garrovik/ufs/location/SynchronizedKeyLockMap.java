package com.garrovik.garrovik.ufs.location;

import java.util.HashSet;
import java.util.Set;

/**
 * One lock per key: lockKey blocks while another holder has the key locked.
 */
public class SynchronizedKeyLockMap<K> {
    private final Set<K> lockedKeys;

    public SynchronizedKeyLockMap(int initialCapacity) {
        lockedKeys = new HashSet<>(initialCapacity);
    }

    public synchronized void lockKey(K key) {
        boolean interrupted = false;
        while (lockedKeys.contains(key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        lockedKeys.add(key);
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void unlockKey(K key) {
        lockedKeys.remove(key);
        notifyAll();
    }

    /**
     * Returns false when the wait was interrupted before the key became free.
     */
    public synchronized boolean waitUntilKeyIsAvailable(K key) {
        while (lockedKeys.contains(key)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
