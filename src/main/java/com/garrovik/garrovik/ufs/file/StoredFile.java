/*
 * Abstract file or directory on a Storage, identified by a URI string: a directory by getUri, a
 * file by getUriForStream. Equality and hasValidId go through that identifier. Stream, size and
 * display helpers work on the stream or plain URI via the Android ContentResolver, UFS or
 * PathForDisplay; the stream helpers report failures through GAT.SendExceptionEvent and return
 * null rather than throwing. Subclasses supply the URIs, the tree navigation and the create, find
 * and delete operations.
 */
package com.garrovik.garrovik.ufs.file;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.location.RelativePath;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.Storage;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Objects;

public abstract class StoredFile extends AbstractFile {

    protected Storage storage;

    public StoredFile(Storage storage) {

        this.storage = storage;
    }

    //////////////////////////////////////////////////////
    // Overriden methods
    //////////////////////////////////////////////////////

    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {

            return false;
        }
        StoredFile that = (StoredFile) o;
        // A directory and a file never compare equal, even if their ids match.
        if (this.isDirectory() != that.isDirectory()) {

            return false;
        }
        // Two objects of the same class and kind whose ids are both null compare equal, since
        // Objects.equals(null, null) is true.
        return Objects.equals(this.getFileId(), that.getFileId());
    }

    //////////////////////////////////////////////////////
    // Public interface
    //////////////////////////////////////////////////////

    public String getFileId() {
        // Directories are identified by getUri and files by getUriForStream; a null URI yields a
        // null id, which makes hasValidId false.
        Uri uri = this.isDirectory() ? this.getUri() : this.getUriForStream();
        return uri == null ? null : uri.toString();
    }

    public boolean hasValidId() {

        return this.getFileId() != null;
    }

    public Storage storage() {

        return this.storage;
    }

    public boolean isFile() {

        return !this.isDirectory();
    }

    public abstract Uri getUri();

    public abstract Uri getUriForStream();

    public abstract long lastModified(Context context);

    @Override
    public abstract boolean isDirectory();

    public abstract StoredFile getParent();

    public abstract boolean isNull();

    public abstract boolean delete();

    public abstract boolean exists();

    public abstract StoredFile createNewSubDirectory(RelativePath relativePath);

    public abstract StoredFile createNewSubDirectoryOrReuseIfExisting(RelativePath relativePath);

    public abstract StoredFile findSubDirectory(RelativePath relativePath);

    public abstract StoredFile findSubDirectoryOrCreateItIfNotExisting(RelativePath relativePath);

    public abstract StoredFile createNewChildFile(String fileName, String mimeType);

    public abstract StoredFile createSelf();

    public abstract StoredFile findChildFile(String fileName);

    public abstract StoredFile deleteChildFile(String childFileToDelete);

    public abstract StoredFile findChildFileAndCreateItIfNotExisting(String fileName, String filenamePreferredMimeType);

    public abstract List<StoredFile> listFiles();

    public abstract List<StoredFile> listFilesWithoutDirectories();

    public abstract List<StoredFile> listDirectories();

    public abstract void cacheListFiles();

    @Override
    public String getDisplayName() {

        return this.getName();
    }

    /**
     * The context is ignored; this only delegates to getParent().
     */
    public StoredFile getParent(Context context) {
        return this.getParent();
    }

    public long getFileSize(Context context) {
        // Size is taken from the stream URI, the same one getInputStream opens.
        return UFS.getFileSize(context, this.getUriForStream());
    }

    public InputStream getInputStream(Context context) {
        InputStream inputStream = null;

        // A null context returns null without trying; an open failure is reported and also returns
        // null. A returned stream is the caller's to close.
        if (context != null) {
            try {
                inputStream = context.getContentResolver().openInputStream(this.getUriForStream());
            }
            catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
        return inputStream;
    }

    public OutputStream getOutputStream(Context context,
                                        String mode) {

        OutputStream outputStream = null;
        if (context != null) {
            try {
                // mode is passed straight to ContentResolver.openOutputStream, for example "w" to
                // write or "wa" to append; as with input, null context or failure gives null.
                outputStream = context.getContentResolver().openOutputStream(this.getUriForStream(), mode);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
        return outputStream;
    }

    public PathForDisplay getPathForDisplay(Context context) {
        // Uses the plain URI, not the stream URI, with this file's storage type; PathForDisplay
        // resolves a null or Unknown type from the URI.
        return new PathForDisplay(context, this.getUri(), this.storage.getStorageType());
    }

}
