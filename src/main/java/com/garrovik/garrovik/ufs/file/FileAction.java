/*
 * Pairs an action type with its result flags, starting as type None with every result flag false.
 */
package com.garrovik.garrovik.ufs.file;

public class FileAction {


    /**
     * Flags describing what the last file operation achieved, all false until the operation sets
     * them.
     */
    public static class FileActionResult {

        public boolean isSuccess = false;
        public boolean isFound = false;
        public boolean isCreated = false;
        public boolean isDeleted = false;
        public boolean desiredNameModified = false;
        public boolean desiredNameIndexed = false;

    }

    public FileActionType type;
    public FileActionResult result;

    public FileAction() {
        this.type = FileActionType.None;
        this.result = new FileActionResult();
    }
}
