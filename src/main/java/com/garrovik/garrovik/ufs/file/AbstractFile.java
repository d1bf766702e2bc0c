/*
 * Common base for database-backed and storage-backed files: each instance keeps the FileAction of
 * its last operation, and isSuccess reads that action's success flag. Static helpers build
 * numbered names for picking a free name and report when none was found.
 */
package com.garrovik.garrovik.ufs.file;

import com.garrovik.garrovik.helper.GAT;

public abstract class AbstractFile {

    protected FileAction lastAction;

    public AbstractFile() {
        lastAction = new FileAction();
    }

    public FileAction lastAction() {
        return lastAction;
    }

    public boolean isSuccess() {
        return lastAction.result.isSuccess;
    }

    public abstract boolean hasValidId();

    public abstract String getName();

    public abstract String getDisplayName();

    public abstract boolean isDirectory();

    /**
     * Example: name "photo", counter 2 and extension "jpg" or ".jpg" both give "photo (2).jpg"; a
     * null extension gives "photo (2)". A non-null extension must be non-empty, because its first
     * character is read.
     */
    public static String buildIndexedName(String name, int indexCounter, String extension) {
        StringBuilder nameBuilder = new StringBuilder(name);
        nameBuilder.append(" (")
                   .append(indexCounter)
                   .append(')');
        if (extension != null) {
            if (extension.charAt(0) != '.') {
                nameBuilder.append('.');
            }
            nameBuilder.append(extension);
        }
        return nameBuilder.toString();
    }

    public static String buildIndexedName(String name, int indexCounter) {
        return buildIndexedName(name, indexCounter, null);
    }

    /**
     * Only reports an exception through GAT.SendExceptionEvent; nothing is thrown, so the caller
     * must stop trying names itself.
     */
    public static void buildIndexedNameReachedLimit(String lastNameTried) {
        Exception exception = new Exception("Reached limit of unique indexed names. Last name tried: " + lastNameTried);
        GAT.SendExceptionEvent(exception);
    }
}
