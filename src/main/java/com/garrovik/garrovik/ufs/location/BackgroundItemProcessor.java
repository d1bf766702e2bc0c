package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.imageprocessing.ReverseGeocoderHelper;
import com.garrovik.garrovik.imageprocessing.TextRecognizerHelper;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackgroundItemProcessor {
    /**
     * A false return from process requests one retry at LOWEST_PRIORITY. onProgress receives the
     * merged cursor after each step of a filter walk.
     */
    public interface ItemProcessor {
        boolean process(Context context, long itemId);
        void onProgress(MediaDataSource.MediaItemFilterCursor filterCursor);
    }

    public interface FolderProcessor {
        boolean process(Context context, long itemId);
        void onProgress(MediaDataSource.MediaFolderFilterCursor filterCursor);
    }

    private static final int MAX_BACKGROUND_PROCESS_TYPES = 9;
    /**
     * This sentinel sits above every real priority, and processQueue never selects an entry at or
     * above it.
     */
    private static final int INVALID_PRIORITY = 5;
    protected static final int HIGH_PRIORITY = 1;
    protected static final int MEDIUM_PRIORITY = 2;
    protected static final int LOW_PRIORITY = 3;
    /**
     * Used for retries of failed items.
     */
    private static final int LOWEST_PRIORITY = 4;
    private static final int PROCESSOR_ID_TEXT_RECOGNITION = 1;
    private static final int PROCESSOR_ID_MOTION_PHOTO_RECOGNITION = 2;
    private static final int PROCESSOR_ID_REVERSE_GEOCODING = 3;
    private static final int PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION = 4;
    private static final String EMPTY_PROCESSOR_QUEUE = "";
    public static final long ITEM_ID_NO_PROCESSING = -1;
    private static final long FIRST_VALID_ITEM_ID = 1;
    /**
     * This is below FIRST_VALID_ITEM_ID, so process only asks for the first matching item after
     * it.
     */
    public static final long START_WITH_FIRST_MATCHING_ITEM_ID = 0;

    /**
     * Each processor has one of three states here. No entry means stopped, an empty string means
     * started but idle, and a non-empty string is the in-memory copy of the queue that a running
     * processQueue loop works on. A queue looks like "(3,4,0)(1,1,57)", one
     * (priority,filter,itemId) tuple per entry.
     */
    private static final Map<Integer, String> processorQueues =
            Collections.synchronizedMap(
                    new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES));
    private static final SynchronizedKeyLockMap<Integer> processQueueLocks =
            new SynchronizedKeyLockMap<>(MAX_BACKGROUND_PROCESS_TYPES);

    private static final Map<Integer, MediaDataSource.MediaItemFilterCursor> processorCursors =
            Collections.synchronizedMap(
                    new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES));

    /**
     * The tuple is written in the form tuplePattern reads back, e.g. (3,4096,0).
     */
    private static void addToStringBuilderQueue(StringBuilder stringBuilderQueue, int priority, int filter, long itemId) {
        stringBuilderQueue.append('(');
        stringBuilderQueue.append(priority);
        stringBuilderQueue.append(',');
        stringBuilderQueue.append(filter);
        stringBuilderQueue.append(',');
        stringBuilderQueue.append(itemId);
        stringBuilderQueue.append(')');
    }

    private static void attachItemProcessorToItsQueue(Context context, int processorId) {

        ItemProcessor itemProcessor = availableItemProcessors.get(processorId);
        if (itemProcessor == null) return;

        String queue = getPersistedBackgroundProcessQueue(context, processorId);
        if (queue.isEmpty()) {
            //if queue is empty there is no point in attaching the item processor
            return;
        }
        //There are 2 possible cases
        //1. Either processor was already attached. Its processing thread should be still running and will pickup the newly added item space
        //2. Or processor was not attached. In this case there is no procesing thread running and we shall attach it, to copy the enqueued items, now available, to be processed.
        boolean attachedHere = false;
        synchronized (processorQueues) {
            if (isProcessorAttached(processorId)) {
                // Only the in-memory copy is refreshed, and the running loop picks it up. This also
                // keeps a call made from inside that loop (process, then enqueue) from starting a
                // nested loop.
                setProcessorQueue(processorId, queue);
            } else {
                attachProcessor(processorId, queue);
                attachedHere = true;
            }
        }
        if (attachedHere) {
            // The loop runs on the calling thread until the queue empties, the processor stops, or
            // it times out. A stopped processor reaching this branch is started by
            // attachProcessor.
            processQueue(context, processorId);
        }
    }

    /** Attach a new processor and setup its queue copied from earlier saved queue.
     * @param processorId new/unused processor ID in {@link BackgroundItemProcessor#processorQueues}
     * @param queue taken from persisted queue {@link BackgroundItemProcessor#getPersistedBackgroundProcessQueue(Context, int)}
     */
    private static void attachProcessor(int processorId, String queue) {
        // Putting a non-empty queue marks the processor attached, even if it was stopped.
        if (!isProcessorAttached(processorId)) processorQueues.put(processorId, queue);
    }

    private static final ItemProcessor textRecognizerProcessor = new ItemProcessor() {
            @Override
            public void onProgress(MediaDataSource.MediaItemFilterCursor filterCursor) {
            }

            @Override
            public boolean process(Context context, long itemId) {
                MediaItem item = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(itemId));
                if (item != null) {
                    return TextRecognizerHelper.recognizeAndSetTextInMediaItem(context, item).success;
                } else {
                    // A missing item counts as done, so it is not queued for a retry.
                    return true;
                }
        }
    };

    private static final ItemProcessor motionPhotoRecognizerProcessor = new ItemProcessor() {
            @Override
            public void onProgress(MediaDataSource.MediaItemFilterCursor filterCursor) {
            }

            @Override
            public boolean process(Context context, long itemId) {
                MediaItem item = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(itemId));
                if (item != null) {
                    return MotionPhotoRecognizerHelper.recognizeAndSetMotionPhotoInMediaItem(context, item, null).success;
                } else {
                    return true;
                }
            }
    };

    private static final ItemProcessor reverseGeocodingProcessor = new ItemProcessor() {
            @Override
            public void onProgress(MediaDataSource.MediaItemFilterCursor filterCursor) {
            }

            @Override
            public boolean process(Context context, long itemId) {
                MediaItem item = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(itemId));
                if (item != null) {
                    return ReverseGeocoderHelper.determineAndSetLocaleAddressInMediaItem(context, item).success;
                } else {
                    return true;
                }
            }
        };

    private static final ItemProcessor deleteMediaMarkedForDeletionProcessor = new ItemProcessor() {
        @Override
        public void onProgress(MediaDataSource.MediaItemFilterCursor filterCursor) {
        }

        @Override
        public boolean process(Context context, long itemId) {
            MediaItem mediaItem = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(itemId));
            if (mediaItem != null) {
                UFS.currentLocation().apiActionDeleteMediaItems(context, new DeleteMediaItemsIF(mediaItem));
            }
            // Always reports success, so a deletion is never retried.
            return true;
        }
    };

    /**
     * This must stay below the four processor fields. Static fields initialize in textual order,
     * so declaring it earlier would register null processors.
     */
    private static final Map<Integer, ItemProcessor> availableItemProcessors = createItemProcessors();

    /**
     * Only digit groups match, so a tuple holding a negative id is skipped when the queue is
     * parsed.
     */
    private static final Pattern tuplePattern = Pattern.compile("\\((\\d+),(\\d+),(\\d+)\\)");

    private static Map<Integer, ItemProcessor> createItemProcessors() {
        Map<Integer, ItemProcessor> availableItemProcessors =
            new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES);
        // Feature flags are read once, when the class initializes, and the deletion processor is
        // always registered. The map is synchronized because newAdHocProcessor adds to it later.
        if (AppConfig.isEnabled(AppFeature.TextRecognition)) availableItemProcessors.put(PROCESSOR_ID_TEXT_RECOGNITION, textRecognizerProcessor);
        if (AppConfig.isEnabled(AppFeature.MotionPhotoRecognition)) availableItemProcessors.put(PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, motionPhotoRecognizerProcessor);
        if (AppConfig.isEnabled(AppFeature.ReverseGeocoding)) availableItemProcessors.put(PROCESSOR_ID_REVERSE_GEOCODING, reverseGeocodingProcessor);

        availableItemProcessors.put(PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION, deleteMediaMarkedForDeletionProcessor);

        return Collections.synchronizedMap(availableItemProcessors);
    }

    /** Detach processor so that its processing thread can die.
     */
    private static void detachProcessor(int processorId) {
        // Only an attached processor becomes idle. A stopped one has no entry and stays stopped,
        // so the end of processQueue never restarts it.
        if (isProcessorAttached(processorId)) processorQueues.put(processorId, EMPTY_PROCESSOR_QUEUE);
    }

    /**
     * Merges one request into the persisted queue. Afterwards there is at most one entry per
     * priority and filter, or per item id for single-item filters.
     */
    private static void enqueue (
            Context context, int processorId, int priority, int filter, long itemId, boolean continueIfFiltered
    ) {
        //1. Get and lock processQueue of this particular processorId
        // The lock is held while the queue text is read, rebuilt and persisted.
        lockProcessQueue(processorId);
        String queue = readPersistedBackgroundProcessQueue(context, processorId);
        //2. rebuild the queue of (PRIORITY,FILTER,itemId) entries
        StringBuilder stringBuilderQueue = new StringBuilder();
        Matcher matcher = tuplePattern.matcher(queue);
        boolean itemFound = false;
        while (matcher.find()) {
            boolean removeThis = false;
            int thisPriority = INVALID_PRIORITY;
            int thisFilter = 0;
            long thisItemId = ITEM_ID_NO_PROCESSING;
            try {
                String group1 = matcher.group(1);
                if (group1 != null) thisPriority = Integer.parseInt(group1);
                String group2 = matcher.group(2);
                if (group2 != null) thisFilter = Integer.parseInt(group2);
                String group3 = matcher.group(3);
                if (group3 != null) thisItemId = Long.parseLong(group3);

                //filter bit 1 means a single media item, identified by its item id
                boolean sameEntry = thisPriority == priority &&
                        thisFilter == filter &&
                        ((filter & 1) == 0 || thisItemId == itemId);
                if (sameEntry) {
                    if (itemFound) {
                        //an equal entry was already handled, remove this duplicate
                        removeThis = true;
                    } else {
                        itemFound = true; //to avoid adding any new items.
                        if ((filter & 1) == 1) {
                            //the same single item enqueued again is removed from the queue
                            if (thisItemId == itemId) {
                                // This is how a processed single item leaves the queue.
                                // enqueueNextItemId passes the same id back, so "(1,1,57)"
                                // enqueued again as (1,1,57) disappears.
                                removeThis = true;
                            }
                        } else if (continueIfFiltered ||
                                thisItemId > itemId ||
                                thisItemId == ITEM_ID_NO_PROCESSING) {
                            //filtered entry continues from the new item id
                            thisItemId = itemId;
                        }
                    }
                }
            } catch (Exception e) {
                // A tuple that cannot be parsed, such as a number too large for int, is reported
                // and dropped instead of blocking the whole queue.
                GAT.SendExceptionEvent(e);
                removeThis = true;
            }
            //entries without an item id to process are dropped
            if (!removeThis && thisItemId != ITEM_ID_NO_PROCESSING) {
                addToStringBuilderQueue(stringBuilderQueue, thisPriority, thisFilter, thisItemId);
            }
        }
        //if no item was found append this or new one
        if (!itemFound) addToStringBuilderQueue(stringBuilderQueue, priority, filter, itemId);
        String newQueue = stringBuilderQueue.toString();
        //3. Persist and unlock processQueue of this particular processorId
        if (!queue.equals(newQueue))
            setPersistedBackgroundProcessQueue(context, processorId, newQueue);
        unlockProcessQueue(processorId);
        //4. If queue is empty there is no point in attaching items processor to process an empty queue.
        if (!newQueue.isEmpty()) {
            //Attach item processor to the pending queue unless it is stopped.
            if (!isProcessorStopped(processorId)) attachItemProcessorToItsQueue(context, processorId);
            //Or keep it stopped if it had been stopped, queue is already persisted for future start
        } else {
            //queue is empty, detach item processor if it was already running
            detachProcessor(processorId);
        }
    }

    /** If the persisted queue is empty, enqueue processing with medium priority for the given filter,
     * otherwise attach the processor to its pending queue.
     */
    protected static CompletableFuture<Void> enqueueAdHocProcessing(Context context, int processorId, int filter) {
        // Only an empty persisted queue gets a new medium-priority walk from the first matching
        // item. Otherwise the pending entries are processed, and attaching also starts a stopped
        // processor.
        if (getPersistedBackgroundProcessQueue(context, processorId).isEmpty()) {
            return Utils.runAsync(() ->
                enqueue(context, processorId, MEDIUM_PRIORITY, filter,
                    START_WITH_FIRST_MATCHING_ITEM_ID, false)
            );
        } else {
            //queue already has pending items
            return Utils.runAsync(() -> attachItemProcessorToItsQueue(context, processorId));
        }
    }

    public static void enqueueDeleteMediaMarkedForDeletionProcessing(Context context) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION, LOW_PRIORITY,
                        8192, START_WITH_FIRST_MATCHING_ITEM_ID, false)
        );
    }

    /**
     * Queue all matching MediaItems for background motion photo recognition processing.
     */
    protected static void enqueueMotionPhotoRecognitionProcessing(Context context) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION,
                        LOW_PRIORITY,
                        8, START_WITH_FIRST_MATCHING_ITEM_ID, false)
        );
    }

    /**
     * Queue MediaItem for background processing.
     */
    protected static void enqueueMotionPhotoRecognitionProcessing(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION,
                        LOW_PRIORITY,
                        8, itemId, false)
        );
    }

    /** Enqueue for processing the next item matching the filter.
     * New item will be queue with the same processor id and priority, just with the new item id.
     * If new item processor is currently attached and idle, this will have the effect of restarting it to
     * process this new item.
     */
    private static void enqueueNextItemId(Context context, int processorId, int priority, int filter, long itemId) {
        ItemProcessor itemProcessor = availableItemProcessors.get(processorId);
        if (itemProcessor != null) {
            long nextItemId = ITEM_ID_NO_PROCESSING;
            boolean continueIfFiltered = false;
            // For a single-item filter the same id goes back to enqueue, which matches and removes
            // that entry.
            if (itemId == ITEM_ID_NO_PROCESSING || (filter & 1) == 1) {
                //source instructed to stop processing at the end of the individual media item
                //or we have been enqueued adhoc and no next item is specified for processing
                //in this case we do not request the next item in the filter, the item id is kept as is
                nextItemId = itemId;
            } else {
                //starts the processing
                MediaDataSource.MediaItemFilterCursor filterCursor = UFS.currentLocation().
                        apiGetIdOfNextMediaItemFromFilter(context,
                                new MediaItemFilterIF(filter, itemId));
                // Without a next id, nextItemId stays ITEM_ID_NO_PROCESSING and enqueue drops the
                // entry. With one, continueIfFiltered lets enqueue move the entry forward even
                // though the new id is larger than the stored one.
                long nextId = filterCursor.getNextId();
                if (nextId != ITEM_ID_NO_PROCESSING) {
                    nextItemId = nextId;
                    continueIfFiltered = true;
                }
                //If this is the start or the restart of filter, let's reset new filter
                MediaDataSource.MediaItemFilterCursor oldFilterCursor = processorCursors.get(processorId);
                if (oldFilterCursor == null) {
                    processorCursors.put(processorId, new MediaDataSource.MediaItemFilterCursor(filterCursor));
                    oldFilterCursor = processorCursors.get(processorId);
                } else if (filterCursor.getFilter().value() == oldFilterCursor.getFilter().value() &&
                            filterCursor.getFilter().getAfterId() == oldFilterCursor.getNextId()) {
                    oldFilterCursor.getFilter().setAfterId(filterCursor.getFilter().getAfterId());
                    // The new query continues the same walk when it has the same filter and starts
                    // after the last reported next id. The total then becomes the old progress
                    // plus what the new query counts. Example: old count 100 with progress 40 and
                    // a new count of 60 gives 40 + 60 = 100.
                    oldFilterCursor.setCursorCount(oldFilterCursor.getCursorCount() + filterCursor.getCursorCount() - (oldFilterCursor.getCursorCount() - oldFilterCursor.getProgressCount()));
                    oldFilterCursor.incrementProgressCount(filterCursor.getProgressCount());
                } else {
                    //replaces filter details
                    oldFilterCursor.setFilter(
                            new MediaItemFilterIF(filterCursor.getFilter().value(), filterCursor.getFilter().getAfterId()));
                    oldFilterCursor.setProgressCount(filterCursor.getProgressCount());
                    // A different filter starts over, and the count is raised to at least the
                    // progress, so progress never exceeds the count here.
                    oldFilterCursor.setCursorCount(Math.max(filterCursor.getCursorCount(), filterCursor.getProgressCount()));
                }
                if (oldFilterCursor != null) {
                    filterCursor = oldFilterCursor;
                    filterCursor.setNextId(nextItemId);
                    try {
                        // A failing progress listener is reported but does not stop the walk; the
                        // entry is still advanced below.
                        itemProcessor.onProgress(filterCursor);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(new Exception("OnProgress exception caught for processorId=" +
                                processorId + ", priority=" + priority + ", filter=" + filter + ", itemId=" + itemId));
                        GAT.SendExceptionEvent(e);
                    }

                    // Debug-only pause of 500 ms per step.
                    if (AppConfig.isEnabled(AppFeature.DebugFeatureInjectWaitTimesInBackgroundProcessingToTrackProgressEasier)) {
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
            }
            //a next item id of ITEM_ID_NO_PROCESSING removes the entry from the queue
            enqueue(context, processorId, priority, filter, nextItemId, continueIfFiltered);
        }
    }

    /** Enqueue all MediaItems without reverse geocoding details set, for background processing.
     */
    protected static void enqueueReverseGeocodingProcessing(Context context) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_REVERSE_GEOCODING,
                        LOW_PRIORITY,
                        4096, START_WITH_FIRST_MATCHING_ITEM_ID, false));
    }

    protected static void enqueueSingleMediaItemForAdHocMotionPhotoRecognition(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION,
                        HIGH_PRIORITY,
                        1, itemId, false));
    }

    protected static void enqueueSingleMediaItemForAdHocReverseGeoCoding(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_REVERSE_GEOCODING,
                        HIGH_PRIORITY,
                        1, itemId, false));
    }

    /**
     * Queue MediaItem for background text recognition processing.
     * Item will be queued with the single media item filter, so this single item
     * will be recognised but after this further items will not be processed.
     */
    protected static void enqueueSingleMediaItemForAdHocTextRecognition(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION,
                        HIGH_PRIORITY, 1,
                        itemId, false)
        );
    }

    protected static void enqueueSingleMediaItemToDefaultBackgroundMotionPhotoRecognition(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION,
                        LOW_PRIORITY,
                        8, itemId, false));
    }

    protected static void enqueueSingleMediaItemToDefaultBackgroundReverseGeoCoding(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_REVERSE_GEOCODING,
                        LOW_PRIORITY,
                        4096, itemId, false));
    }

    /**
     * Queue MediaItem for background text recognition processing.
     * Item will be queued with the text recognition filter, so processing continues
     * with the further items matching the filter.
     */
    protected static void enqueueSingleMediaItemToDefaultBackgroundTextRecognition(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION, LOW_PRIORITY, 4, itemId, false)
        );
    }

    /**
     * Enqueue the failed processing to try again with the lowest priority
     */
    private static void enqueueSingleMediaItemToRetryWithLowestPriorityIfNotYetDoneAndStillPossible(Context context, int processorId, int priority, long itemId) {
        // Each failure is retried at most once, because a retry runs at LOWEST_PRIORITY and fails
        // this test. The retry is also skipped once the persisted queue reaches 1000 characters.
        if (priority < LOWEST_PRIORITY &&
                noQueueOverflowExpected(context, processorId)) {
            enqueue(context, processorId, LOWEST_PRIORITY,
                    1,
                itemId, false);
        }
    }

    /**
     * Queue all MediaItems without text recognized, for background processing.
     */
    protected static void enqueueTextRecognitionProcessing(Context context) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION,
                        LOW_PRIORITY,
                        4,
                        START_WITH_FIRST_MATCHING_ITEM_ID, false)
        );
    }

    protected static void enqueueTextRecognitionProcessing(Context context, int priority, int filter) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION, priority, filter, START_WITH_FIRST_MATCHING_ITEM_ID, false)
        );
    }

    /**
     * Queue MediaItem for background processing.
     */
    protected static void enqueueTextRecognitionProcessing(Context context, long itemId) {
        Utils.runAsync(() ->
                enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION,
                        LOW_PRIORITY,
                        4, itemId, false)
        );
    }

    protected static void forceStopAllItemProcessors() {
        availableItemProcessors.forEach((processorId, itemProcessor) -> stopProcessor(processorId));
    }

    public static String getAttachedProcessorsList(Context context) {
        StringBuilder attachedProcessors = new StringBuilder();
        availableItemProcessors.forEach((processorId, itemProcessor) -> {
            if (isProcessorAttached(processorId)) {
                String queue = getPersistedBackgroundProcessQueue(context, processorId);
                // Each line looks like "3[40/100(57)]:(3,4096,57)". The brackets stay empty when
                // no cursor has been recorded for the processor.
                if (!queue.isEmpty()) {
                    attachedProcessors.append(processorId);
                    attachedProcessors.append('[');
                    MediaDataSource.MediaItemFilterCursor filterCursor = processorCursors.get(processorId);
                    if (filterCursor != null) {
                        attachedProcessors.append(filterCursor.getProgressCount());
                        attachedProcessors.append('/');
                        attachedProcessors.append(filterCursor.getCursorCount());
                        attachedProcessors.append('(');
                        attachedProcessors.append(filterCursor.getNextId());
                        attachedProcessors.append(')');
                    }
                    attachedProcessors.append(']');
                    attachedProcessors.append(':');
                    attachedProcessors.append(queue);
                    attachedProcessors.append('\n');
                }
            }
        });
        return attachedProcessors.toString();
    }

    private static String getBackgroundQueueKey(int processorId) {
        // Processor 3 uses the key "BACKGROUND_PROCESSING_LIST3". Stored queues outlive restarts,
        // so a changed key stops reading the queues already stored.
        return "BACKGROUND_PROCESSING_LIST" + processorId;
    }

    /**
     * Get from persisted preferences the specified background processor enqueued list.
     * Persisted queues may outlive the session app-restart.
     */
    private static String getPersistedBackgroundProcessQueue(Context context, int processorId) {
        waitUntilProcessQueueBecomesAvailable(processorId);
        return readPersistedBackgroundProcessQueue(context, processorId);
    }

    /**
     * Does not wait for the processQueueLocks; callers that hold the lock read through this.
     */
    private static String readPersistedBackgroundProcessQueue(Context context, int processorId) {
        String queue = AppPreferences.getInstance(context).
                getString(getBackgroundQueueKey(processorId), EMPTY_PROCESSOR_QUEUE);
        // A missing or null preference reads as an empty queue.
        return queue != null ? queue : EMPTY_PROCESSOR_QUEUE;
    }

    private static String getProcessorQueue(int processorId) {
        return processorQueues.get(processorId);
    }

    private static boolean isProcessorAttached(int processorId) {
        String queue = processorQueues.get(processorId);
        return queue != null && !queue.isEmpty();
    }

    /** A processor is stopped when it has no entry in {@link BackgroundItemProcessor#processorQueues}.
     */
    private static boolean isProcessorStopped(int processorId) {
        return processorQueues.get(processorId) == null;
    }

    private static void lockProcessQueue(int processorId) {
        processQueueLocks.lockKey(processorId);
    }

    /** Register a new ad hoc item processor, to execute customized background processes.
     * @param processorId must not be used by an already available processor.
     * @return the processor id, or -1 if the processor is null or the id is already used.
     */
    protected static int newAdHocProcessor(int processorId, ItemProcessor itemProcessor) {

        ItemProcessor currentItemProcessor = availableItemProcessors.get(processorId);
        if (itemProcessor == null) {
            GAT.SendExceptionEvent(new Exception("Requested creation of _null_ processor " + processorId + "."));
            // A disabled feature leaves its id free, so an ad hoc processor may register under it.
            processorId = -1;
        } else if (currentItemProcessor != null) {
            GAT.SendExceptionEvent(new Exception("Requested creation of background processor " + processorId + " but it already exists."));
            processorId = -1;
        } else {
            availableItemProcessors.put(processorId, itemProcessor);
        }
        return processorId;
    }

    private static boolean noQueueOverflowExpected(Context context, int processorId) {
        //the persisted queue text is kept below 1000 characters
        int MAX_QUEUE_SIZE_ALLOWED = 1000;
        // At 11 characters per entry such as "(4,1,12345)", this allows about 90 entries.
        return getPersistedBackgroundProcessQueue(context, processorId).length() < MAX_QUEUE_SIZE_ALLOWED;
    }

    /** Process the specified item, then enqueue the next item matching the filter.
     * If processing fails, requeue the item with lowest priority so it is retried last.
     */
    private static void process(Context context, int processorId, int priority, int filter, long itemId) {
        //ids below the first valid one only request the next matching item
        if (itemId < FIRST_VALID_ITEM_ID) {
            enqueueNextItemId(context, processorId, priority, filter, itemId);
        } else {
            ItemProcessor itemProcessor = availableItemProcessors.get(processorId);
            if (itemProcessor != null) {
                boolean success = true;
                try {
                    // An exception leaves success true. Only a false return leads to a retry, so
                    // an item that throws is reported and not retried.
                    success = itemProcessor.process(context, itemId);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(new Exception("Process exception caught for processorId=" +
                            processorId + ", priority=" + priority + ", filter=" + filter + ", itemId=" + itemId));
                    GAT.SendExceptionEvent(e);
                }
                // The current entry is advanced before the retry is added. The retry uses
                // LOWEST_PRIORITY, so it never matches an entry running at a higher priority.
                enqueueNextItemId(context, processorId, priority, filter, itemId);
                if (!success) {
                    enqueueSingleMediaItemToRetryWithLowestPriorityIfNotYetDoneAndStillPossible(context, processorId, priority, itemId);
                }
            } else {
                //no processor is available, therefore we will skip all enqueued records of it
                enqueueNextItemId(context, processorId, priority, filter, ITEM_ID_NO_PROCESSING);
            }
        }
    }

    /** Process remaining items from queue till stop is detected. Call this asynchronously.
     */
    private static void processQueue(Context context, int processorId) {
        if (availableItemProcessors.get(processorId) == null) {
            //no processor available in running app session, do not process and let it sleep in queue
            return;
        }
        String originalQueue = EMPTY_PROCESSOR_QUEUE;
        String queue = getProcessorQueue(processorId);
        boolean timedOut = false;
        long waitedTime = 0;
        while (queue != null && !queue.isEmpty() && !timedOut) {

            // originalQueue starts empty, so the first pass always processes. After that, an
            // unchanged queue leads to 100 ms waits. 6000 ms without a change (60 waits) ends the
            // loop as a timeout.
            if (queue.equals(originalQueue)) {
                //this wait here is to give the thread which is executing the process time to windup and remove the processed record
                long waitTime = 100;
                try {
                    Thread.sleep(waitTime);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                waitedTime += waitTime;
                timedOut = waitedTime >= 6000;
            } else {

                //get to process the head item (with the most priority)
                Matcher matcher = tuplePattern.matcher(queue);
                int priority = INVALID_PRIORITY;
                int filter = 0;
                long itemId = ITEM_ID_NO_PROCESSING;
                //highest priority found no need to continue search
                while (matcher.find() && priority != HIGH_PRIORITY) {
                    String group1 = matcher.group(1); //priority
                    int thisPriority = group1 != null ? Integer.parseInt(group1) : INVALID_PRIORITY;
                    String group2 = matcher.group(2); //filter
                    int thisFilter = group2 != null ? Integer.parseInt(group2) : 0;
                    String group3 = matcher.group(3); //item id
                    long thisItemId = group3 != null ? Long.parseLong(group3) : ITEM_ID_NO_PROCESSING;
                    if (thisPriority < priority) {
                        priority = thisPriority;
                        filter = thisFilter;
                        itemId = thisItemId;
                    }
                }
                if (priority != INVALID_PRIORITY) {
                    //items wait for processing ...
                    process(context, processorId, priority, filter, itemId);
                } //item found
                // Remembering the queue that was handed to process lets the next pass tell whether
                // enqueue has rewritten it.
                originalQueue = queue;
                //queue changed, therefore an old wait time does not apply here
                waitedTime = 0;
            } //queue must be processed

            // This reads the in-memory copy, which enqueue refreshes through
            // attachItemProcessorToItsQueue. When detachProcessor empties it or stopProcessor
            // removes it, the loop ends.
            queue = getProcessorQueue(processorId);
        } //queue is detached or timedOut
        if (timedOut) {
            GAT.SendExceptionEvent(new Exception("Timeout detected while iterating on processor queue: " + queue));
        }
        //let the thread die
        detachProcessor(processorId);
    }

    private static void setPersistedBackgroundProcessQueue(Context context, int processorId, String queue) {
        AppPreferences.getInstance(context).putString(getBackgroundQueueKey(processorId), queue);
    }

    private static void setProcessorQueue(int processorId, String queue) {
        processorQueues.put(processorId, queue);
    }

    /** Start stopped processors and attach them asynchronously to their persisted queues.
     */
    protected static void startAllStandardItemProcessors(Context context) {
        availableItemProcessors.forEach((processorId, itemProcessor) -> {
            // Only stopped processors are started, so running loops are left alone. Ad hoc
            // processors in the map are included.
            if (isProcessorStopped(processorId)) {
                startProcessor(processorId);
                Utils.runAsync(() -> attachItemProcessorToItsQueue(context, processorId));
            }
        });
    }

    private static void startProcessor(int processorId) {
        // An empty entry marks the processor started but idle, so enqueue attaches it instead of
        // only persisting.
        processorQueues.put(processorId, EMPTY_PROCESSOR_QUEUE);
    }

    private static void stopProcessor(int processorId) {
        // Removing the entry ends a running loop at its next check. Persisted queues stay, and
        // enqueue keeps persisting without attaching until the processor is started again.
        processorQueues.remove(processorId);
    }

    private static void unlockProcessQueue(int processorId) {
        processQueueLocks.unlockKey(processorId);
    }

    private static boolean waitUntilProcessQueueBecomesAvailable(int processorId) {
        return processQueueLocks.waitUntilKeyIsAvailable(processorId);
    }
}
