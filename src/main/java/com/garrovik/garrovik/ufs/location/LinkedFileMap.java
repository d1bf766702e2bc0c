/*
 * Maps each LinkedFileType to a LinkedFile for one folder, over a plain HashMap with no
 * synchronization; put and remove return the previous value or null.
 */
package com.garrovik.garrovik.ufs.location;

import java.util.HashMap;
import java.util.Map;

public class LinkedFileMap {

    private final Map<LinkedFileType, LinkedFile> fileMap = new HashMap<>();

    public LinkedFile put(LinkedFileType linkedFileType, LinkedFile linkedFile) {
        return fileMap.put(linkedFileType, linkedFile);
    }

    public LinkedFile get(LinkedFileType linkedFileType) {
        return fileMap.get(linkedFileType);
    }

    public LinkedFile remove(LinkedFileType linkedFileType) {
        return fileMap.remove(linkedFileType);
    }

    public void copyTo(LinkedFileMap destination) {
        for (Map.Entry<LinkedFileType, LinkedFile> entry: fileMap.entrySet()) {
            // The destination gets a copy of each entry; its entries for the same types are
            // replaced and its other entries are kept.
            destination.put(entry.getKey(), entry.getValue().copy());
        }
    }
}
