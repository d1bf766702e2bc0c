/*
 * Implements the StoredFile operations on a java.io.File, where a wrapper holding a null file
 * stands for a missing or failed result instead of an exception. Lookups and creations return a
 * new wrapper carrying a FileAction, whose result flags (found, created, success, name indexed)
 * tell the caller what happened, so callers check both isNull() and that action. Directory
 * operations share findOrCreateDirectory and child file creation shares createChildFile; both
 * choose a free name on a clash by probing indexes 2 to 999. Caught exceptions and failed
 * directory creation are reported through GAT.SendExceptionEvent rather than thrown.
 */
package com.garrovik.garrovik.ufs.file;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.location.RelativePath;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a java.io.File, for storage reached through the file API (below Android 11, app-specific
 * directories). Mirrors the lastAction results of WrapperForDocumentFile.
 */
public class WrapperForFile extends WrapperForNativeFile<File> {

    public WrapperForFile(Storage storage, File nativeFile) {
        super(storage, nativeFile);
    }

    /**
     * The given action becomes this wrapper's lastAction, so the outcome of the call that produced
     * the wrapper can be read from it.
     */
    public WrapperForFile(Storage storage, File nativeFile, FileAction copyLastAction) {
        super(storage, nativeFile, copyLastAction);
    }

    @Override
    public boolean isDirectory() {
        // A null wrapper is neither a directory nor existing, and has no name; the isNull() guard
        // keeps these accessors from throwing.
        return !isNull() && nativeFile().isDirectory();
    }

    @Override
    public boolean exists() {
        return !isNull() && nativeFile().exists();
    }

    @Override
    public String getName() {
        return isNull() ? null : nativeFile().getName();
    }

    @Override
    public StoredFile getParent() {
        // Always yields a wrapper, even for a null wrapper or a file without a parent
        // (getParentFile() gives null), so callers test isNull() on the result rather than
        // comparing it to null.
        return new WrapperForFile(storage, isNull() ? null : nativeFile().getParentFile());
    }

    @Override
    public Uri getUri() {
        return isNull() ? null : Uri.fromFile(nativeFile());
    }

    @Override
    public Uri getUriForStream() {
        // The plain file Uri is also used for opening streams.
        return getUri();
    }

    @Override
    public long lastModified(Context context) {
        // File.lastModified() gives 0 when the time is unavailable, and Math.max keeps out any
        // negative value, so the result is 0 or a positive millisecond time.
        return exists() ? Math.max(nativeFile().lastModified(), 0) : 0;
    }

    @Override
    public void cacheListFiles() {
        // Listing a local directory is cheap, so nothing is cached.
    }

    /**
     * Returns null only for a null wrapper. When the path is not a listable directory, listFiles()
     * gives null and the result is an empty list. The two flags choose which kinds of child are
     * kept.
     */
    private List<StoredFile> list(boolean files, boolean directories) {
        if (isNull()) {
            return null;
        }
        List<StoredFile> result = new ArrayList<>();
        File[] children = nativeFile().listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() ? directories : files) {
                    result.add(new WrapperForFile(storage, child));
                }
            }
        }
        return result;
    }

    @Override
    public List<StoredFile> listFiles() {
        return list(true, true);
    }

    @Override
    public List<StoredFile> listDirectories() {
        return list(false, true);
    }

    @Override
    public List<StoredFile> listFilesWithoutDirectories() {
        return list(true, false);
    }

    @Override
    public StoredFile findSubDirectory(RelativePath relativePath) {
        // A root path means this directory itself, returned as is without a new FileAction; a null
        // path falls through to the invalid-input branch.
        if (relativePath != null && relativePath.isRoot()) {
            return this;
        }
        return findOrCreateDirectory(relativePath, FileActionType.Find);
    }

    @Override
    public StoredFile findSubDirectoryOrCreateItIfNotExisting(RelativePath relativePath) {
        return findOrCreateDirectory(relativePath, FileActionType.CreateIfTryingToFindAndNotYetExisting);
    }

    @Override
    public StoredFile createNewSubDirectory(RelativePath relativePath) {
        return findOrCreateDirectory(relativePath, FileActionType.CreateWithIndexedNameIfAlreadyExisting);
    }

    @Override
    public StoredFile createNewSubDirectoryOrReuseIfExisting(RelativePath relativePath) {
        return findOrCreateDirectory(relativePath, FileActionType.CreateButReuseIfAlreadyExisting);
    }

    /**
     * Walks the segments below this directory. Only Find leaves missing directories uncreated;
     * an existing last segment gets an indexed sibling for CreateWithIndexedNameIfAlreadyExisting.
     */
    private WrapperForFile findOrCreateDirectory(RelativePath relativePath, FileActionType type) {
        // The action records the requested policy even on the early failure return, so callers can
        // tell which operation produced a null wrapper.
        FileAction action = new FileAction();
        action.type = type;
        // A null wrapper or a null or invalid path is reported and answered with a null wrapper,
        // never with an exception.
        if (isNull() || relativePath == null || !relativePath.isValid()) {
            GAT.SendExceptionEvent(new Exception(type.name() + ": Detected null relative path or parent directory."));
            return new WrapperForFile(storage, null, action);
        }
        String[] segments = relativePath.array();
        File directory = nativeFile();
        // All segments except the last form the parent chain, and nothing is created yet; for
        // segments [a, b, c] the loop builds this/a/b, and c becomes the target name.
        for (int i = 0; i < segments.length - 1; i++) {
            directory = new File(directory, segments[i]);
        }
        // An empty segment array targets this directory itself, and success then only means that
        // it is a directory.
        if (segments.length == 0) {
            action.result.isSuccess = directory.isDirectory();
            action.result.isFound = action.result.isSuccess;
            return new WrapperForFile(storage, directory, action);
        }
        String name = segments[segments.length - 1];
        File target = new File(directory, name);
        // isFound means an existing directory; a regular file with the same name counts as not
        // found.
        action.result.isFound = target.isDirectory();
        if (type == FileActionType.Find) {
            action.result.isSuccess = action.result.isFound;
            return new WrapperForFile(storage, action.result.isFound ? target : null, action);
        }
        // Only the indexed policy renames on a clash, and the test uses exists(), so a regular
        // file with that name also forces an indexed name. Because index is pre-incremented,
        // candidates 2 through 999 are tried; at 1000 the loop stops, and if the last candidate
        // still exists the limit is reported and a null wrapper returned.
        if (target.exists() && type == FileActionType.CreateWithIndexedNameIfAlreadyExisting) {
            int index = 1;
            while (target.exists() && ++index < 1000) {
                target = new File(directory, buildIndexedName(name, index));
            }
            if (target.exists()) {
                buildIndexedNameReachedLimit(target.getName());
                return new WrapperForFile(storage, null, action);
            }
            action.result.desiredNameModified = true;
            action.result.desiredNameIndexed = true;
        }
        // For the find-or-create and reuse policies an existing directory is kept without creating
        // anything. mkdirs() also creates missing parent segments, and it returns false when the
        // path is taken by a regular file.
        if (!target.isDirectory()) {
            action.result.isCreated = target.mkdirs();
            if (!action.result.isCreated) {
                GAT.SendExceptionEvent(new Exception(type.name() + ": Directory " + target + " could not be created."));
                return new WrapperForFile(storage, null, action);
            }
        }
        action.result.isSuccess = true;
        return new WrapperForFile(storage, target, action);
    }

    @Override
    public StoredFile findChildFile(String fileName) {
        FileAction action = new FileAction();
        action.type = FileActionType.Find;
        // A null wrapper, a null name or an empty name is a miss. A directory with that name
        // counts as found, because only exists() is checked.
        File child = (isNull() || fileName == null || fileName.isEmpty()) ? null : new File(nativeFile(), fileName);
        action.result.isFound = child != null && child.exists();
        action.result.isSuccess = action.result.isFound;
        return new WrapperForFile(storage, action.result.isFound ? child : null, action);
    }

    @Override
    public StoredFile findChildFileAndCreateItIfNotExisting(String fileName, String mimeType) {
        return createChildFile(fileName, FileActionType.CreateIfTryingToFindAndNotYetExisting);
    }

    @Override
    public StoredFile createNewChildFile(String fileName, String mimeType) {
        return createChildFile(fileName, FileActionType.CreateWithIndexedNameIfAlreadyExisting);
    }

    private WrapperForFile createChildFile(String fileName, FileActionType type) {
        FileAction action = new FileAction();
        action.type = type;
        if (isNull() || fileName == null || fileName.isEmpty()) {
            return new WrapperForFile(storage, null, action);
        }
        File child = new File(nativeFile(), fileName);
        action.result.isFound = child.exists();
        // For the find-or-create policy an existing entry is returned as a success; exists() is
        // also true when a directory has that name.
        if (action.result.isFound && type == FileActionType.CreateIfTryingToFindAndNotYetExisting) {
            action.result.isSuccess = true;
            return new WrapperForFile(storage, child, action);
        }
        if (action.result.isFound) {
            // The name is split so the index goes before the extension, and the probing tries
            // indexes 2 to 999 in the same way as findOrCreateDirectory.
            String[] nameAndExtension = UFS.splitFileNameAndExtensionIncludingDot(fileName);
            int index = 1;
            while (child.exists() && ++index < 1000) {
                child = new File(nativeFile(), buildIndexedName(nameAndExtension[0], index, nameAndExtension[1]));
            }
            // These flags are set before the limit check, so a null result can still report that
            // an indexed name was attempted.
            action.result.desiredNameModified = true;
            action.result.desiredNameIndexed = true;
            if (child.exists()) {
                buildIndexedNameReachedLimit(child.getName());
                return new WrapperForFile(storage, null, action);
            }
        }
        // createNewFile() returns false when the file appeared in the meantime and throws on I/O
        // errors; both cases leave isCreated false and produce a null wrapper.
        try {
            action.result.isCreated = child.createNewFile();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        action.result.isSuccess = action.result.isCreated;
        return new WrapperForFile(storage, action.result.isCreated ? child : null, action);
    }

    @Override
    public StoredFile deleteChildFile(String fileName) {
        FileAction action = new FileAction();
        action.type = FileActionType.Delete;
        // A missing child counts as success, because the wanted state already holds. The returned
        // wrapper keeps the child path even after deletion, so exists() on it shows whether the
        // delete took effect.
        File child = (isNull() || fileName == null) ? null : new File(nativeFile(), fileName);
        action.result.isFound = child != null && child.exists();
        if (action.result.isFound) {
            action.result.isDeleted = child.delete();
            action.result.isSuccess = action.result.isDeleted;
        } else {
            action.result.isSuccess = true;
        }
        return new WrapperForFile(storage, child, action);
    }

    /**
     * Directories are deleted with their content.
     */
    @Override
    public boolean delete() {
        return !isNull() && deleteRecursively(nativeFile());
    }

    /**
     * Children are deleted first, depth first, and their individual results are ignored; a
     * directory that still has content then fails its own delete(), so the failure shows in the
     * return value. For a regular file listFiles() gives null and only the file itself is deleted.
     */
    private static boolean deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete();
    }

    @Override
    public StoredFile createSelf() {
        // Only a missing file whose parent directory exists is created; the parent is never
        // created here. On success a fresh wrapper of the same path is returned, and in every
        // other case, including an exception, this wrapper is returned unchanged.
        if (!isNull() && !exists()) {
            File parent = nativeFile().getParentFile();
            if (parent != null && parent.exists()) {
                try {
                    if (nativeFile().createNewFile()) {
                        return new WrapperForFile(storage, nativeFile());
                    }
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
        return this;
    }
}
