/*
 * Operations a file action can record, None included.
 */
package com.garrovik.garrovik.ufs.file;

public enum FileActionType {

    None,
    Find,
    CreateIfTryingToFindAndNotYetExisting,
    CreateButReuseIfAlreadyExisting,
    CreateWithIndexedNameIfAlreadyExisting,
    Delete,
    Copy,
    Move,
    Rename,
    Duplicate;
}
