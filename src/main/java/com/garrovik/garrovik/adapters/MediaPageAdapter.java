/*
 * Feeds a pager with one fragment per media item. Video items get a VideoFragment, and all others,
 * including a null list, get an ImageFragment. Fragments are cached in a sparse array by position:
 * getItem fills the cache and clears slots two pages from currentPosition, while the swipe
 * callbacks move currentPosition and forward events to cached fragments. Bulk methods walk the
 * cache, post work to the UI thread and report per-fragment exceptions through GAT. Delete and
 * edit work out a target index and call the activity's RefreshWithRelocationTo.
 */
package com.garrovik.garrovik.adapters;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.fragments.ImageFragment;
import com.garrovik.garrovik.fragments.MediaFragment;
import com.garrovik.garrovik.fragments.VideoFragment;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.location.MediaItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class MediaPageAdapter extends FragmentStatePagerAdapter {
    private List<MediaItem> mediaItemList = new ArrayList<>();
    /**
     * -1 means no page is known yet, and the first getItem call sets it.
     */
    private int currentPosition = -1;

    private final SparseArray<MediaFragment> mediaFragmentSparseArray = new SparseArray<>();
    private final MediaActivity mediaActivity;

    private final ExecutorService execService;

    public MediaPageAdapter(FragmentManager fm, final MediaActivity mediaActivity,
                            final ExecutorService execService) {
        // With this behaviour only the current page's fragment reaches the resumed state.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.mediaActivity = mediaActivity;
        this.execService = execService;
    }

    public ExecutorService getExecService() {
        return execService;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // The first position the pager asks for becomes the current page.
        if (this.currentPosition == -1) {
            this.currentPosition = position;
        }

        MediaFragment mediaFragment;

        // A slot cleared to null by eviction counts as missing, so a new fragment is built for it.
        mediaFragment = this.mediaFragmentSparseArray.get(position);
        if (mediaFragment != null) {
            return mediaFragment;
        }

        mediaFragment = getMediaFragment(position);
        // Eviction runs only after a new fragment is created. Example: currentPosition 5 and
        // getItem(6) clears slot 3, while getItem(4) clears slot 7 if the count is above 7.
        throwUnneededItemsOutOfTheMemory(position);
        return mediaFragment;
    }

    @NonNull
    private MediaFragment getMediaFragment(int position) {
        // A null list gives a null item and therefore an ImageFragment.
        MediaItem mediaItem = (this.mediaItemList == null) ? null : this.mediaItemList.get(position);

        Bundle args = new Bundle();
        // The fragment reads its index under this key.
        args.putInt("MEDIA_INDEX_FOR_MEDIA_FRAGMENT", position);
        MediaFragment mediaFragment;

        if (mediaItem != null && mediaItem.isVideo()) {
            mediaFragment = VideoFragment.newInstance(this, args);
        } else {
            mediaFragment = ImageFragment.newInstance(this, args);
        }

        if (this.mediaFragmentSparseArray != null) {
            this.mediaFragmentSparseArray.put(position, mediaFragment);
        }

        return mediaFragment;
    }

    /**
     * Every cached entry is visited. A failure for one fragment is reported and the rest are
     * still processed.
     */
    public void refreshAllPlayers() {
        // The instanceof check also skips null slots. The try covers only posting the work;
        // initPlayer runs later on the UI thread, outside this catch.
        if (this.mediaFragmentSparseArray != null) {
            int mediaFragmentArraySize = this.mediaFragmentSparseArray.size();
            MediaFragment mediaFragment;
            for (int i = 0; i < mediaFragmentArraySize; i++) {
                try {
                    mediaFragment = this.mediaFragmentSparseArray.valueAt(i);
                    if (mediaFragment instanceof VideoFragment) {
                        VideoFragment videoFragment = (VideoFragment) mediaFragment;
                        this.mediaActivity.runOnUiThread(() -> videoFragment.initPlayer());
                    }
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }
    }

    @Override
    public int getCount() {
        if (mediaItemList == null) {
            return 0;
        }

        return mediaItemList.size();
    }

    public void setMediaItemList(List<MediaItem> mediaItemList) {
        this.mediaItemList = mediaItemList;
    }

    public MediaItem getMediaItemAtIndex(int index) {
        // Returns null for a null list or an index at or past the end.
        if ((this.mediaItemList == null) || (index >= this.mediaItemList.size())) {
            return null;
        }

        return this.mediaItemList.get(index);
    }

    /**
     * Clamps to the last index, for example count 4 and relocateTo 7 give 3. It returns -1 when
     * the list is empty.
     */
    public int findClosestTo(int relocateTo) {
        int mediaListCount = getCount();

        if (mediaListCount <= 0) {
            return -1;
        }

        if (relocateTo >= mediaListCount) {
            relocateTo = mediaListCount - 1;
        }

        return relocateTo;
    }

    public void onPageSwipeOut(int oldPosition) {
        // A missing or evicted fragment gets no callback.
        MediaFragment mediaFragment = this.mediaFragmentSparseArray.get(oldPosition);

        if (mediaFragment == null) {
            return;
        }

        mediaFragment.onPageSwipeOut();
    }

    public void updateCaptionOfCurrentMedia(String caption) {
        if (this.currentPosition > -1 && this.mediaFragmentSparseArray != null) {
            // Targets the page last set by onPageSwipeIn or by the first getItem.
            this.mediaFragmentSparseArray.get(this.currentPosition).updateMediaCaption(caption);
        }
    }

    public void onPageSwipeIn(int newPosition) {
        // The current position is updated even when no fragment is cached, so later evictions
        // center on the page now shown.
        this.currentPosition = newPosition;

        MediaFragment mediaFragment = this.mediaFragmentSparseArray.get(newPosition);
        if (mediaFragment == null) {
            return;
        }

        mediaFragment.onPageSwipeIn();
    }

    public void onPageScrolled(int newPosition, float positionAppendix, int scrollPx) {
        MediaFragment mediaFragment = this.mediaFragmentSparseArray.get(newPosition);
        if (mediaFragment == null) {
            return;
        }

        mediaFragment.onPageScrolled(newPosition, positionAppendix, scrollPx);
    }

    public void throwUnneededItemsOutOfTheMemory(int position) {
        // Slots are set to null, not removed, so size() still counts them and the loops below skip
        // them. Example: with currentPosition 5, position 5 passes both checks and clears slots 3
        // and 7 when they are in range.
        if (position >= this.currentPosition) {
            if (this.currentPosition - 2 >= 0) {
                this.mediaFragmentSparseArray.put(this.currentPosition - 2, null);
            }
        }

        if (position <= this.currentPosition) {
            if (this.currentPosition + 2 < getCount()) {
                this.mediaFragmentSparseArray.put(this.currentPosition + 2, null);
            }
        }
    }

    public void deleteAndNotify(MediaItem mediaItemToDelete) {
        // Relocates to the entry before the deleted one. Deleting index 3 gives 2. Deleting index
        // 0, or an item not in the list, gives 0 if items remain and -1 if the list is now empty.
        // A null list leaves 1, which becomes 0.
        int relocationIndex = 1;

        if (this.mediaItemList != null) {
            relocationIndex = this.mediaItemList.indexOf(mediaItemToDelete);
            this.mediaItemList.remove(mediaItemToDelete);
        }

        if (this.mediaFragmentSparseArray != null) {
            // Positions shift after a removal, so every cached fragment is dropped and rebuilt.
            this.mediaFragmentSparseArray.clear();
        }

        if (this.mediaActivity != null) {
            relocationIndex -= 1;

            if (this.mediaItemList != null && !this.mediaItemList.isEmpty()) {
                if (relocationIndex < 0) {
                    relocationIndex = 0;
                }
            }

            this.mediaActivity.RefreshWithRelocationTo(relocationIndex);
        }
    }

    public void editAndNotify(MediaItem updatedMediaItem, int editCorrection) {
        if (updatedMediaItem == null) {
            return;
        }

        long updatedMediaItemId = updatedMediaItem.getId();
        // A one-element array lets the lambda update the counter.
        int[] editedItemIndexAtomic = new int[1];
        editedItemIndexAtomic[0] = -1;

        if (this.mediaItemList != null && !this.mediaItemList.isEmpty()) {
            // peek runs for each element up to and including the first match, so the counter ends
            // at the match's index, for example a match at index 2 gives -1 + 3 = 2. get throws
            // NoSuchElementException when no item has the id.
            this.mediaItemList
                    .stream()
                    .peek((mediaItem) -> editedItemIndexAtomic[0]++)
                    .filter(mediaItem -> mediaItem.getId() == updatedMediaItemId)
                    .findFirst()
                    .get(); // Find Item.
        }

        int editedItemIndex = editedItemIndexAtomic[0];
        // Example: index 2 with correction 1 relocates to 1. Results below 0 become 0, as does an
        // empty list, where the counter stays -1.
        editedItemIndex = editedItemIndex - editCorrection;
        editedItemIndex = (editedItemIndex < 0) ? 0 : editedItemIndex;

        if (this.mediaActivity != null) {
            this.mediaActivity.RefreshWithRelocationTo(editedItemIndex);
        }
    }

    public void refreshAllCaptions() {
        // Null slots left by eviction are skipped. Each caption refresh is posted to the UI thread
        // separately.
        if (this.mediaFragmentSparseArray != null) {
            int mediaFragmentArraySize = this.mediaFragmentSparseArray.size();
            MediaFragment mediaFragment;
            for (int i = 0; i < mediaFragmentArraySize; i++) {
                try {
                    mediaFragment = this.mediaFragmentSparseArray.valueAt(i);
                    if (mediaFragment != null) {
                        this.mediaActivity.runOnUiThread(mediaFragment::refreshCaptionTextField);
                    }
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }
    }

    public void setVisibilityOfAllMediaDetailsToolbars(boolean detailsToolbarVisibility) {
        // The whole walk already runs on the UI thread. The inner runOnUiThread then runs each
        // change at once, because it is called from that thread.
        this.mediaActivity.runOnUiThread(() -> {
            if (this.mediaFragmentSparseArray != null) {
                int mediaFragmentArraySize = this.mediaFragmentSparseArray.size();
                MediaFragment mediaFragment;
                for (int i = 0; i < mediaFragmentArraySize; i++) {
                    try {
                        mediaFragment = this.mediaFragmentSparseArray.valueAt(i);
                        if (mediaFragment != null) {
                            LinearLayout mediaDetailsToolbar = mediaFragment.getMediaDetailsToolbar();
                            if (mediaDetailsToolbar != null) {
                                this.mediaActivity.runOnUiThread(() -> mediaDetailsToolbar.
                                        setVisibility((detailsToolbarVisibility) ? View.VISIBLE : View.GONE));
                            }
                        }
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                    }
                }
            }
        });
    }

    public void setVisibilityOfAllMediaFragmentToolbars(boolean toolbarVisibility) {
        if (this.mediaFragmentSparseArray != null) {
            int mediaFragmentArraySize = this.mediaFragmentSparseArray.size();
            for (int i = 0; i < mediaFragmentArraySize; i++) {
                try {
                    MediaFragment mediaFragment = this.mediaFragmentSparseArray.valueAt(i);
                    if (mediaFragment != null) {
                        // Each posted lambda captures its own fragment, so later iterations cannot
                        // change which fragment it updates.
                        this.mediaActivity.runOnUiThread(() -> mediaFragment.setVisibilityOfToolbars(toolbarVisibility));
                    }
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }
    }
}
