package com.garrovik.garrovik.enums;

/**
 * Declaration order fixes ordinal(), so reordering these constants changes their ordinal values.
 */
public enum FolderOrder {
    ByName,
    ByCreationDate,
    LastManualRearrangement
}
