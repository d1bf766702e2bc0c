package com.garrovik.garrovik.enums;

/**
 * Declaration order fixes ordinal(), so reordering these constants changes their ordinal values.
 * Stored by name() under FOLDERS_ORDER, so the names must stay as they are.
 */
public enum FoldersSortingOrder {
    ByName,
    ByCreationDate,
    byLastManualRearrangement
}
