/*
 * Processes items of type T in ascending id order and persists a cursor, the id of the last
 * processed item, through the getLastProcessedItemId and setLastProcessedItemId pair.
 * SetStartingItemIdForProcessing can move that cursor back so later items are redone.
 * processItemsListSynchronously walks a list and skips items at or below the cursor or already
 * processed; it advances and saves the cursor after each item it processes. A cursor equal to
 * NO_PROCESSING is treated as unset.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;

import java.util.Iterator;
import java.util.List;

public interface BackgroundItemProcessing<T> {
    long NO_PROCESSING = -1;
    long SMALLEST_VALID_ITEM_ID = 1;

    void initProcessor(Context context);
    void closeProcessor(Context context);

    void processOneItemSynchronously(Context context, T item);

    long getItemId(T item);

    long getLastProcessedItemId(Context context);
    void setLastProcessedItemId(Context context, long itemId);

    void ProcessNotYetProcessedItems(Context context);
    boolean notYetProcessed(T item);

    default void SetStartingItemIdForProcessing(Context context, long itemId) {
        if (context == null) {
            return;
        }

        if (itemId == NO_PROCESSING) {
            return;
        } else {
            long lastProcessedItemId = getLastProcessedItemId(context);
            // Only moves the cursor back or out of the unset state: with itemId 5, a cursor of 9
            // or -1 becomes 4, while a cursor of 3 stays, because item 5 is already pending after
            // it.
            if (lastProcessedItemId >= itemId || lastProcessedItemId == NO_PROCESSING) {
                setLastProcessedItemId(context, itemId - 1);
            }
        }
    }

    default void ResetStartingItemIdForProcessing(Context context) {
        // Sets the cursor to 0, so every item with id 1 or more counts as pending.
        SetStartingItemIdForProcessing(context, SMALLEST_VALID_ITEM_ID);
    }

    default void ProcessItemsAfterGivenStartingItemId(Context context, long itemId) {
        if (context == null) {
            return;
        }

        if (itemId == NO_PROCESSING) {
            return;
        }

        SetStartingItemIdForProcessing(context, itemId);
        ProcessNotYetProcessedItems(context);
    }

    // Returns the id of the last processed item, or one less than that if processing failed.
    default long processItemsListSynchronously(Context context, List<T> items) {
        if (context == null || items == null || items.size() == 0) {
            // -1 equals NO_PROCESSING, and MotionPhotoHelper's background loop treats it as the
            // end of the work.
            return -1;
        }

        long lastProcessedItemId = -1;
        try {
            lastProcessedItemId = getLastProcessedItemId(context);
            Iterator<T> iterator = items.iterator();
            while (iterator.hasNext()) {
                T item = iterator.next();
                if (item != null) {
                    long itemId = getItemId(item);
                    // Items at or below the cursor are skipped; items rejected by notYetProcessed
                    // are skipped too, without advancing the cursor.
                    if (itemId > lastProcessedItemId) {
                        if (notYetProcessed(item)) {
                            processOneItemSynchronously(context, item);
                            lastProcessedItemId = itemId;
                            // Saved after every item, so an interrupted run resumes after the last
                            // finished one.
                            setLastProcessedItemId(context, lastProcessedItemId);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            // Returning one below the saved cursor makes the caller's loop differ from its
            // previous id and run once more from the failing item; if that retry fails with no
            // progress, the same value comes back and the loop ends.
            return lastProcessedItemId - 1;
        }

        return lastProcessedItemId;
    }
}
