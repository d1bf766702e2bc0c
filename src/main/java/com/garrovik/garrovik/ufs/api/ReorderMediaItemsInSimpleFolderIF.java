/*
 * Request to reorder the media items of one folder, holding the folder id, the ordered item ids
 * and whether that order was set manually.
 */
package com.garrovik.garrovik.ufs.api;

import java.util.List;

public class ReorderMediaItemsInSimpleFolderIF  {
	final private long folderId;
	private final List<Long> mediaItemIdsInFolder;
	private final boolean isListReorderedManually;

	public ReorderMediaItemsInSimpleFolderIF(long folderId, List<Long> mediaItemIdsInFolder, boolean isListReorderedManually) {
		this.folderId = folderId;
		// Stored by reference, so later changes by the caller show through
		// getMediaItemIdsInFolder.
		this.mediaItemIdsInFolder = mediaItemIdsInFolder;
		this.isListReorderedManually = isListReorderedManually;
	}

	public long getFolderId() {
		return folderId;
	}

	public List<Long> getMediaItemIdsInFolder() {
		return mediaItemIdsInFolder;
	}

	public boolean isListReorderedManually() {
		return isListReorderedManually;
	}
}
