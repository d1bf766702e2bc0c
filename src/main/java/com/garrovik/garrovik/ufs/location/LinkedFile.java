/*
 * Holds a current StoredFile and the one before it. setFile keeps the previous file in lastFile
 * when the file id changes or the file is cleared. A file whose id is null is treated as no file.
 */
package com.garrovik.garrovik.ufs.location;

import com.garrovik.garrovik.ufs.file.StoredFile;

/**
 * A file and/or its last file info
 */
public class LinkedFile {

    private StoredFile file;
    private StoredFile lastFile;

    public LinkedFile() {
        // On a fresh object this leaves both fields null.
        setFile(null);
    }

    public LinkedFile(StoredFile file) {
        this.file = file;
    }

    /**
     * Shallow copy: both objects share the same StoredFile references.
     */
    public LinkedFile copy() {
        LinkedFile copy = new LinkedFile();
        copy.file = this.file;
        copy.lastFile = this.lastFile;
        return copy;
    }

    public void resetFile() {
        setFile(null);
    }

    public void resetLastFile() {
        lastFile = null;
    }

    /**
     * Example: with A (id 1) stored, setFile(B, id 2) gives file B and last A; setFile of another
     * file with id 1 keeps the last file unchanged; setFile(null) gives file null and last A.
     * Clearing a field that holds no file with an id sets last to null.
     */
    public void setFile(StoredFile file) {
        if (file == null || file.getFileId() == null) {
            if (this.file == null || this.file.getFileId() == null) {
                lastFile = null;
            } else {
                lastFile = this.file;
            }
            this.file = null;
        } else {
            if (this.file == null || this.file.getFileId() == null) {
                lastFile = null;
            } else if (!this.file.getFileId().equals(file.getFileId())) {
                lastFile = this.file;
            }
            this.file = file;
        }
    }

    public StoredFile getFile() {
        return file;
    }

    public StoredFile getLastFile() {
        return lastFile;
    }
}
