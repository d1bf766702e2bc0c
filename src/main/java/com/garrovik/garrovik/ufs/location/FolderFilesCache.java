/*
 * Caches, in memory, the linked files of each folder path: a synchronized, size-limited outer map
 * from path to a LinkedFileMap keyed by LinkedFileType. put creates the inner map lazily, get
 * reads without creating, and remove(Uri) scans for the entry whose Folder file has the given
 * document URI. The inner LinkedFileMap is a plain map with no locking of its own. reset swaps in
 * a new empty map, and methods that hold the lock first copy the field to a local.
 */
package com.garrovik.garrovik.ufs.location;

import android.net.Uri;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * In-memory cache of linked files per folder location path, limited in size.
 */
public class FolderFilesCache {

    /**
     * Cap passed to LimitedHashMap; which entry goes when it is exceeded is decided there.
     */
    private final static int CACHE_SIZE = 100;
    private static Map<String, LinkedFileMap> inMemoryCacheRelativePathToFolderFile =
            Collections.synchronizedMap(new LimitedHashMap<>(CACHE_SIZE));

    public static void reset() {
        // Replaces the map rather than clearing it; code that already holds the old map in a local
        // keeps using it.
        inMemoryCacheRelativePathToFolderFile = Collections.synchronizedMap(new LimitedHashMap<>(CACHE_SIZE));
    }

    public static LinkedFile put(String folderPath, LinkedFileType linkedFileType, StoredFile storedFile) {
        // The local copy ensures the locked map and the updated map are the same object, even if
        // reset swaps the field meanwhile.
        final Map<String, LinkedFileMap> cache = inMemoryCacheRelativePathToFolderFile;
        LinkedFileMap linkedFileMap;
        // Check-and-create runs under the lock, so two threads cannot install separate maps for
        // one path.
        synchronized (cache) {
            linkedFileMap = cache.get(folderPath);
            if (linkedFileMap == null) {
                linkedFileMap = new LinkedFileMap();
                cache.put(folderPath, linkedFileMap);
            }
        }
        // Replaces any entry for this type with a new LinkedFile whose last file is null,
        // returning the previous entry or null.
        return linkedFileMap.put(linkedFileType, new LinkedFile(storedFile));
    }

    public static LinkedFile get(String folderPath, LinkedFileType linkedFileType) {
        // Returns null when either the path or the type has no entry.
        LinkedFileMap linkedFileMap = inMemoryCacheRelativePathToFolderFile.get(folderPath);
        if (linkedFileMap == null) {
            return null;
        }
        return linkedFileMap.get(linkedFileType);
    }

    /**
     * Removes all linked files for a given folderLocationPath.
     *
     * @return The linked files map that was removed or null if no mapping for folderLocationPath was found.
     */
    public static LinkedFileMap remove(String folderLocationPath) {
        return inMemoryCacheRelativePathToFolderFile.remove(folderLocationPath);
    }

    public static void remove(Uri folderDocumentUri) {
        // Key of the cache map is a folder location path, so the entry is found via its folder file's document uri.
        final Map<String, LinkedFileMap> cache = inMemoryCacheRelativePathToFolderFile;
        // A synchronized map's entry iterator must be used while holding the map's own lock.
        synchronized (cache) {
        for (Iterator<Map.Entry<String, LinkedFileMap>> linkedFileMapEntryIterator = cache.entrySet().iterator();
             linkedFileMapEntryIterator.hasNext(); ) {
            final Map.Entry<String, LinkedFileMap> linkedFileMapEntry = linkedFileMapEntryIterator.next();
            if (linkedFileMapEntry != null) {
                final LinkedFileMap linkedFileMap = linkedFileMapEntry.getValue();
                final LinkedFile linkedFolderFile = linkedFileMap.get(LinkedFileType.Folder);
                if (linkedFolderFile != null) {
                    final StoredFile folderFile = linkedFolderFile.getFile();
                    if (folderFile != null && !folderFile.isNull()) {
                        try {
                            if (folderFile.getUri().equals(folderDocumentUri)) {
                                // Removes at most the first matching entry.
                                linkedFileMapEntryIterator.remove();
                                break;
                            }
                        } catch (Exception e) {
                            // A failure to get one entry's URI is reported, and the scan goes on
                            // with the next entry.
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
            }
        }
        }
    }
}
