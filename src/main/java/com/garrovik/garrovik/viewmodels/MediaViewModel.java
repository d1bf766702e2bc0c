package com.garrovik.garrovik.viewmodels;

import com.garrovik.garrovik.activities.MediaActivity;

/**
 * State of the media pager: the items of the screen it was started from (see
 * GalleryViewModel.putToIntent), the item to start at and who started it.
 */
public class MediaViewModel extends FolderBasedViewModel {
    private int initialItemIndex = 0;
    private boolean calledFromFastCamera = false;

    public void initialize(MediaActivity mediaActivity) {
        initialize(mediaActivity.getIntent());
        initialItemIndex = mediaActivity.getIntent().getIntExtra("mediaViewInitialItemIndex", 0);
        // 1 = started from the fast camera's thumbnail
        calledFromFastCamera = mediaActivity.getIntent().getIntExtra("mediaViewCalledFrom", 0) == 1;
    }

    public void refreshMediaItemList(MediaActivity mediaActivity) {
        loadMediaItemList(mediaActivity);
    }

    public int getInitialItemIndex() {
        return initialItemIndex;
    }

    public boolean isCalledFromFastCamera() {
        return calledFromFastCamera;
    }
}
