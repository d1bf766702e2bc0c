/*
 * Request to reorder the subfolders of one group, holding the group's id, the ordered subfolder
 * ids and whether that order was set manually.
 */
package com.garrovik.garrovik.ufs.api;

import java.util.List;

public class ReorderSubfoldersInGroupIF  {
	final private long parentId;
	private final List<Long> SubfoldersIdsInGroup;
	private final boolean isListReorderedManually;

	public ReorderSubfoldersInGroupIF(long parentId, List<Long> subfoldersIdsInGroup, boolean isListReorderedManually) {
		this.parentId = parentId;
		// Stored by reference, so later changes by the caller show through
		// getSubfoldersIdsInGroup.
		this.SubfoldersIdsInGroup = subfoldersIdsInGroup;
		this.isListReorderedManually = isListReorderedManually;
	}

	public long getParentId() {
		return parentId;
	}

	public List<Long> getSubfoldersIdsInGroup() {
		return SubfoldersIdsInGroup;
	}

	public boolean isListReorderedManually() {
		return isListReorderedManually;
	}
}
