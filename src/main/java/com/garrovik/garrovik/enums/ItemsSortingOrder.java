/*
 * Sort orders for items; reordering constants changes their ordinal values.
 */
package com.garrovik.garrovik.enums;

public enum ItemsSortingOrder {
    None,
    byLastManualRearrangement,
    ByCaption,
    ByFileName,
    ByDateTaken,
    ByDefaultSorting,
    ByDateImported,
    ByDateDeleted
}
