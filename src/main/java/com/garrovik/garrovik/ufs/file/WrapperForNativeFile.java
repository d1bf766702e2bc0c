package com.garrovik.garrovik.ufs.file;

import com.garrovik.garrovik.ufs.storagedevice.Storage;

/**
 * A StoredFile backed by a native file object (java.io.File or DocumentFile), which may be null.
 */
public abstract class WrapperForNativeFile<T> extends StoredFile {

    private final T nativeFile;

    public WrapperForNativeFile(Storage storage, T nativeFile) {
        super(storage);
        this.nativeFile = nativeFile;
    }

    public WrapperForNativeFile(Storage storage, T nativeFile, FileAction copyLastAction) {
        this(storage, nativeFile);
        if (copyLastAction != null) {
            this.lastAction = copyLastAction;
        }
    }

    public T nativeFile() {
        return nativeFile;
    }

    @Override
    public boolean isNull() {
        return nativeFile == null;
    }
}
