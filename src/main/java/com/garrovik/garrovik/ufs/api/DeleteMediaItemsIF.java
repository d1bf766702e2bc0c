/*
 * Media item deletion request built from MediaItem objects, which keep their parent ids, or from
 * bare ids, which get parent -1; DBItemsList drops nulls.
 */
package com.garrovik.garrovik.ufs.api;

import com.garrovik.garrovik.ufs.location.MediaItem;

import java.util.ArrayList;
import java.util.List;

public class DeleteMediaItemsIF extends DBItemsList  {

	public DeleteMediaItemsIF(List<MediaItem> mediaItemDetailsList) {
		super(mediaItemDetailsList);
	}

	public DeleteMediaItemsIF(MediaItem... mediaItemDetails) {
		super(mediaItemDetails);
	}

	public DeleteMediaItemsIF(ArrayList<Long> mediaItemIds) {
		super(mediaItemIds);
	}


}
