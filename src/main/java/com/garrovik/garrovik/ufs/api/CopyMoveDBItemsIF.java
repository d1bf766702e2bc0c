/*
 * Request to copy or move database items: the inherited list holds each item's id and current
 * parent, and toParentId is the one destination parent id shared by all of them.
 */
package com.garrovik.garrovik.ufs.api;

import com.garrovik.garrovik.ufs.file.DBItem;

import java.util.List;

public class CopyMoveDBItemsIF extends DBItemsList  {
	private final long toParentId;

    public CopyMoveDBItemsIF(long toParentId, List<? extends DBItem> dbItems) {
        super(dbItems);
        this.toParentId = toParentId;
    }

    public CopyMoveDBItemsIF(long toParentId, DBItem... dbItems) {
        super(dbItems);
        this.toParentId = toParentId;
    }

    public long getToParentId() {
		return toParentId;
	}

}
