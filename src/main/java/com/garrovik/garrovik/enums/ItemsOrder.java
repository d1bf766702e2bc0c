package com.garrovik.garrovik.enums;

/**
 * Ways a folder's items can be ordered, kept under these exact names.
 */
public enum ItemsOrder {
    LastManualRearrangement,
    ByCaption,
    ByFileName,
    ByDateTaken,
    ByDefaultSorting
}
