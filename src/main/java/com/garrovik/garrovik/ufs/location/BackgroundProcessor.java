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
import com.garrovik.garrovik.ufs.api.MediaFolderFilterIF;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Background processing can be seen as a 2-dimensional system.
 *
 * A first "dimension" is related to the *type of background action or processing* that needs to be done in background,
 * e.g. {@link #PROCESSOR_ID_TEXT_RECOGNITION} (text recognition) or {@link #PROCESSOR_ID_MOTION_PHOTO_RECOGNITION} (motion photo processing) or
 * {@link #PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION} (more background cleanup tasks like deleting media marked for deletion).
 *
 * The second "dimension" is the persisted queue of each processor, made of (priority,filter,dbItemId) entries.
 *
 * Each processor is essentially a {@link BackgroundProcessorInterface} (wrapping an {@link ItemProcessor} or a
 * {@link FolderProcessor}) that controls how and on which entities processing tasks are applied.
 * {@link BackgroundProcessorInterface#process(Context, long)} is the actual action task to execute, which returns if
 * the item is done now, {@link BackgroundProcessorInterface#copyCursor(ProcessorCursor)} and
 * {@link BackgroundProcessorInterface#findNext(Context, int, long)} provide means to get ready for
 * the next step of the streaming style process.
 */
public class BackgroundProcessor {

  /**
   * Definitions of basic types of priorities of background processing.
   *
   * Higher priority (lower number) processing is picked first.
   */
  protected static final int HIGH_PRIORITY = 1;
  protected static final int MEDIUM_PRIORITY = 2;
  protected static final int LOW_PRIORITY = 3;
  /**
   * Priority used to retry items whose processing did not succeed.
   */
  private static final int LOWEST_PRIORITY = 4;
  /**
   * This is above every real priority and marks that no entry was picked or parsed.
   */
  private static final int INVALID_PRIORITY = LOWEST_PRIORITY + 1;

  /**
   * These ids are ordered -1, 0, 1: -1 means no item, 0 means start from the first matching item,
   * and real items start at 1. tuplePattern accepts digits only, so -1 never reads back from a
   * persisted queue.
   */
  public static final long DB_ITEM_ID_NO_PROCESSING = -1L;
  public static final long START_WITH_FIRST_MATCHING_DB_ITEM_ID = DB_ITEM_ID_NO_PROCESSING + 1;
  private static final long FIRST_VALID_DB_ITEM_ID = START_WITH_FIRST_MATCHING_DB_ITEM_ID + 1;

  private static final int PROCESSOR_ID_TEXT_RECOGNITION = 1;
  private static final int PROCESSOR_ID_MOTION_PHOTO_RECOGNITION = 2;
  private static final int PROCESSOR_ID_REVERSE_GEOCODING = 3;
  private static final int PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION = 4;

  /**
   * Expected number of distinct task types that can be scheduled for background processing; used to size the maps.
   */
  private static final int MAX_BACKGROUND_PROCESS_TYPES = 9;

  /**
   * A "basic" empty queue gets always normalized to this representation.
   */
  private static final String EMPTY_PROCESSOR_QUEUE = "";

  /**
   * Key absent means stopped, an empty string means started but idle, and a non-empty string is
   * the queue snapshot the running processQueue loop reads.
   */
  private static final Map<Integer, String> processorQueues = Collections.synchronizedMap(new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES));
  /**
   * Guards the read-modify-write of each processor's persisted queue in enqueue.
   */
  private static final SynchronizedKeyLockMap<Integer> processQueueLocks = new SynchronizedKeyLockMap<>(MAX_BACKGROUND_PROCESS_TYPES);
  private static final Map<Integer, ProcessorCursor> processorCursors = Collections.synchronizedMap(new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES));

  /**
   * Textual representation of the "background queue": a sequence of "(priority,filter,dbItemId)" entries, where
   * dbItemId is the next element that should be processed for the given priority and filter.
   */
  private static final Pattern tuplePattern = Pattern.compile("\\((\\d+),(\\d+),(\\d+)\\)");

  /**
   * This interface decouples the calls related to {@link MediaDataSource.MediaItemFilterCursor} or
   * {@link MediaDataSource.MediaFolderFilterCursor}, so that both kinds of cursors can be handled the same way.
   */
  private interface ProcessorCursor {
    int getFilterValue();
    long getAfterId();
    int getCursorCount();
    long getNextId();
    int getProgressCount();

    void setFilter(int filterValue, long afterId);
    void setCursorCount(int cursorCount);
    void setNextId(long nextId);
    void setProgressCount(int progressCount);
    void incrementProgressCount(int delta);
  }

  /**
   * Encodes what needs to be done at every step of background processing.
   */
  public interface Processor {
    /**
     * Process the entity with given dbItemId.
     * Note: Do assume the db item might be deleted anytime.
     *
     * @param context
     * @param dbItemId
     * @return TRUE if the processing is done for the given dbItemId or will be noop, FALSE if it needs to be retried later with low priority.
     */
    boolean process(Context context, long dbItemId);

    /**
     * As the name suggests, executed once all processing is done and there is no more remaining work to do.
     *
     * @param context
     */
    void finish(Context context);
  }

  /**
   * Gives feedback as processing progresses on media items.
   */
  public interface ItemProcessor extends Processor {
    /**
     * Executed after each processing step with the cursor tracking the progress.
     *
     * @param cursor
     */
    void onProgress(MediaDataSource.MediaItemFilterCursor cursor);
  }

  /**
   * Gives feedback as processing progresses on media folders.
   */
  public interface FolderProcessor extends Processor {
    /**
     * Executed after each processing step with the cursor tracking the progress.
     *
     * @param cursor
     */
    void onProgress(MediaDataSource.MediaFolderFilterCursor cursor);
  }

  private static final class ItemProcessorCursor implements ProcessorCursor {
    private final MediaDataSource.MediaItemFilterCursor cursor;

    private ItemProcessorCursor(MediaDataSource.MediaItemFilterCursor cursor) {
      this.cursor = cursor;
    }

    @Override
    public int getFilterValue() {
      return cursor.getFilter().value();
    }

    @Override
    public long getAfterId() {
      return cursor.getFilter().getAfterId();
    }

    @Override
    public int getCursorCount() {
      return cursor.getCursorCount();
    }

    @Override
    public long getNextId() {
      return cursor.getNextId();
    }

    @Override
    public int getProgressCount() {
      return cursor.getProgressCount();
    }

    @Override
    public void setFilter(int filterValue, long afterId) {
      cursor.setFilter(new MediaItemFilterIF(filterValue, afterId));
    }

    @Override
    public void setCursorCount(int cursorCount) {
      cursor.setCursorCount(cursorCount);
    }

    @Override
    public void setNextId(long nextId) {
      cursor.setNextId(nextId);
    }

    @Override
    public void setProgressCount(int progressCount) {
      cursor.setProgressCount(progressCount);
    }

    @Override
    public void incrementProgressCount(int delta) {
      cursor.incrementProgressCount(delta);
    }
  }

  private static final class FolderProcessorCursor implements ProcessorCursor {
    private final MediaDataSource.MediaFolderFilterCursor cursor;

    private FolderProcessorCursor(MediaDataSource.MediaFolderFilterCursor cursor) {
      this.cursor = cursor;
    }

    @Override
    public int getFilterValue() {
      return cursor.getFilter().value();
    }

    @Override
    public long getAfterId() {
      return cursor.getFilter().getAfterId();
    }

    @Override
    public int getCursorCount() {
      return cursor.getCursorCount();
    }

    @Override
    public long getNextId() {
      return cursor.getNextId();
    }

    @Override
    public int getProgressCount() {
      return cursor.getProgressCount();
    }

    @Override
    public void setFilter(int filterValue, long afterId) {
      cursor.setFilter(new MediaFolderFilterIF(filterValue, afterId));
    }

    @Override
    public void setCursorCount(int cursorCount) {
      cursor.setCursorCount(cursorCount);
    }

    @Override
    public void setNextId(long nextId) {
      cursor.setNextId(nextId);
    }

    @Override
    public void setProgressCount(int progressCount) {
      cursor.setProgressCount(progressCount);
    }

    @Override
    public void incrementProgressCount(int delta) {
      cursor.incrementProgressCount(delta);
    }
  }

  /**
   * Common interface of the item and folder background processors, so that they can be stored and looked up together.
   */
  private interface BackgroundProcessorInterface {
    boolean process(Context context, long dbItemId);
    ProcessorCursor findNext(Context context, int filterValue, long afterId);
    ProcessorCursor copyCursor(ProcessorCursor current);
    void onProgress(ProcessorCursor cursor);
    void finish(Context context);
  }

  /**
   * Background processor working on media items.
   */
  private static final class ItemBackgroundProcessor implements BackgroundProcessorInterface {

    private final ItemProcessor processor;

    private ItemBackgroundProcessor(ItemProcessor processor) {
      this.processor = processor;
    }

    @Override
    public boolean process(Context context, long dbItemId) {
      return processor.process(context, dbItemId);
    }

    @Override
    public ProcessorCursor findNext(Context context, int filterValue, long afterId) {
      return new ItemProcessorCursor(UFS.currentLocation().apiGetIdOfNextMediaItemFromFilter(context, new MediaItemFilterIF(filterValue, afterId)));
    }

    @Override
    public ProcessorCursor copyCursor(ProcessorCursor current) {
      // The cast holds because processorCursors keeps only cursors this processor produced, and a
      // registered id is never given another processor.
      return new ItemProcessorCursor(new MediaDataSource.MediaItemFilterCursor(((ItemProcessorCursor) current).cursor));
    }

    @Override
    public void onProgress(ProcessorCursor cursor) {
      processor.onProgress(((ItemProcessorCursor) cursor).cursor);
    }

    @Override
    public void finish(Context context) {
      processor.finish(context);
    }
  }

  /**
   * Background processor working on media folders.
   */
  private static final class FolderBackgroundProcessor implements BackgroundProcessorInterface {

    private final FolderProcessor processor;

    private FolderBackgroundProcessor(FolderProcessor processor) {
      this.processor = processor;
    }

    @Override
    public boolean process(Context context, long dbItemId) {
      return processor.process(context, dbItemId);
    }

    @Override
    public ProcessorCursor findNext(Context context, int filterValue, long afterId) {
      return new FolderProcessorCursor(UFS.currentLocation().apiGetIdOfNextMediaFolderFromFilter(context, new MediaFolderFilterIF(filterValue, afterId)));
    }

    @Override
    public ProcessorCursor copyCursor(ProcessorCursor current) {
      return new FolderProcessorCursor(new MediaDataSource.MediaFolderFilterCursor(((FolderProcessorCursor) current).cursor));
    }

    @Override
    public void onProgress(ProcessorCursor cursor) {
      processor.onProgress(((FolderProcessorCursor) cursor).cursor);
    }

    @Override
    public void finish(Context context) {
      processor.finish(context);
    }
  }

  /**
   * Standard background processor to recognize text in media items.
   */
  private static final ItemProcessor textRecognizerProcessor = new ItemProcessor() {
    @Override
    public boolean process(Context context, long dbItemId) {
      // Note: When processing this item, the item might not actually exist anymore therefore make sure to load first
      MediaItem mi = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(dbItemId));
      if (mi == null) {
        return true; // Return TRUE as *the processing should keep going* (i.e. this item should be considered as done, since the item does not exist anymore
      }

      return TextRecognizerHelper.recognizeAndSetTextInMediaItem(context, mi).success;
    }

    @Override
    public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
    }

    @Override
    public void finish(Context context) {
    }
  };

  private static final ItemProcessor motionPhotoRecognizerProcessor = new ItemProcessor() {
    @Override
    public boolean process(Context context, long dbItemId) {
      // Note: When processing this item, the item might not actually exist anymore therefore make sure to load first
      MediaItem mi = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(dbItemId));
      if (mi == null) {
        return true; // Return TRUE as *the processing should keep going* (i.e. this item should be considered as done, since the item does not exist anymore
      }

      return MotionPhotoRecognizerHelper.recognizeAndSetMotionPhotoInMediaItem(context, mi, null).success;
    }

    @Override
    public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
    }

    @Override
    public void finish(Context context) {
    }
  };

  private static final ItemProcessor reverseGeocodingProcessor = new ItemProcessor() {
    @Override
    public boolean process(Context context, long dbItemId) {
      // Note: When processing this item, the item might not actually exist anymore therefore make sure to load first
      MediaItem mi = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(dbItemId));
      if (mi == null) {
        return true; // Return TRUE as *the processing should keep going* (i.e. this item should be considered as done, since the item does not exist anymore
      }

      return ReverseGeocoderHelper.determineAndSetLocaleAddressInMediaItem(context, mi).success;
    }

    @Override
    public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
    }

    @Override
    public void finish(Context context) {
    }
  };

  private static final ItemProcessor deleteMediaMarkedForDeletionProcessor = new ItemProcessor() {
    @Override
    public boolean process(Context context, long dbItemId) {
      // Note: When processing this item, the item might not actually exist anymore
      MediaItem mi = UFS.currentLocation().apiGetSingleMediaItem(context, new ExistingDBItemIF(dbItemId));
      if (mi != null) {
        UFS.currentLocation().apiActionDeleteMediaItems(context, new DeleteMediaItemsIF(mi));
      }

      return true; // Return TRUE as *the processing should keep going* (i.e. this item should be considered as done)
    }

    @Override
    public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
    }

    @Override
    public void finish(Context context) {
    }
  };

  /**
   * Must stay declared after the four ItemProcessor fields. Static initializers run in textual
   * order, so moving this up would make createProcessors wrap fields that are still null. Feature
   * flags are read once at class load, and the deletion processor is always registered.
   */
  private static final Map<Integer, BackgroundProcessorInterface> availableProcessors = createProcessors();
  private static Map<Integer, BackgroundProcessorInterface> createProcessors() {
    // MAX_BACKGROUND_PROCESS_TYPES is only an initial capacity, so more ids can still be
    // registered.
    Map<Integer, BackgroundProcessorInterface> newMap = new HashMap<>(MAX_BACKGROUND_PROCESS_TYPES);
    if (AppConfig.isEnabled(AppFeature.TextRecognition)) {
      newMap.put(PROCESSOR_ID_TEXT_RECOGNITION, new ItemBackgroundProcessor(textRecognizerProcessor));
    }
    if (AppConfig.isEnabled(AppFeature.MotionPhotoRecognition)) {
      newMap.put(PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, new ItemBackgroundProcessor(motionPhotoRecognizerProcessor));
    }
    if (AppConfig.isEnabled(AppFeature.ReverseGeocoding)) {
      newMap.put(PROCESSOR_ID_REVERSE_GEOCODING, new ItemBackgroundProcessor(reverseGeocodingProcessor));
    }
    newMap.put(PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION, new ItemBackgroundProcessor(deleteMediaMarkedForDeletionProcessor));

    return Collections.synchronizedMap(newMap);
  }

  /**
   * Registers an additional processor under the given id.
   *
   * @return the processorId, or -1 if the processor is null or the id is already in use
   */
  protected static int newAdHocItemProcessor(int processorId, ItemProcessor itemProcessor) {
    return newAdHocProcessor(processorId, itemProcessor == null ? null : new ItemBackgroundProcessor(itemProcessor));
  }

  protected static int newAdHocFolderProcessor(int processorId, FolderProcessor folderProcessor) {
    return newAdHocProcessor(processorId, folderProcessor == null ? null : new FolderBackgroundProcessor(folderProcessor));
  }

  private static int newAdHocProcessor(int processorId, BackgroundProcessorInterface backgroundProcessor) {
    if (backgroundProcessor == null) {
      GAT.SendExceptionEvent(new Exception("Requested creation of _null_ processor " + processorId + "."));

      return -1;
    }

    Map<Integer, BackgroundProcessorInterface> instance = availableProcessors;
    // Ids 1 to 4 are taken by the standard processors whose feature is enabled. A registered id
    // cannot be replaced, so its kind (item or folder) stays fixed.
    if (instance.get(processorId) != null) {
      GAT.SendExceptionEvent(new Exception("Requested creation of background processor " + processorId + " but it already exists."));

      return -1;
    }

    instance.put(processorId, backgroundProcessor);

    return processorId;
  }

  private static void lockProcessQueue(int processorId) {
    processQueueLocks.lockKey(processorId);
  }

  /**
   * Symmetric counterpart of lockProcessQueue.
   */
  private static void unlockProcessQueue(int processorId) {
    processQueueLocks.unlockKey(processorId);
  }

  /**
   * Blocks waiting for processQueue to become not locked.
   */
  private static boolean waitUntilProcessQueueBecomesAvailable(int processorId) {
    return processQueueLocks.waitUntilKeyIsAvailable(processorId);
  }

  private static String getBackgroundQueueKey(int processorId) {
    // This is the key of the persisted queue; for example, id 4 is stored under
    // BACKGROUND_PROCESSING_LIST4. Renaming it loses queues already saved.
    return "BACKGROUND_PROCESSING_LIST" + processorId;
  }

  /**
   * Reads the persisted queue of the given processor, after waiting for its lock to be released.
   */
  private static String getPersistedBackgroundProcessQueue(Context context, int processorId) {
    waitUntilProcessQueueBecomesAvailable(processorId);
    return readPersistedBackgroundProcessQueue(context, processorId);
  }

  /**
   * Does not wait for the processQueueLocks; callers that hold the lock read through this.
   */
  private static String readPersistedBackgroundProcessQueue(Context context, int processorId) {
    AppPreferences sp = AppPreferences.getInstance(context);
    String queueSync = sp.getString(getBackgroundQueueKey(processorId), EMPTY_PROCESSOR_QUEUE);
    // A stored null is normalized, so callers can use isEmpty and equals directly.
    if (queueSync == null) {
      queueSync = EMPTY_PROCESSOR_QUEUE;
    }

    return queueSync;
  }

  /**
   * NOTE that this DOES NOT check the processQueueLocks; callers hold the lock themselves.
   */
  private static void setPersistedBackgroundProcessQueue(Context context, int processorId, String queueSerialized) {
    AppPreferences sp = AppPreferences.getInstance(context);
    sp.putString(getBackgroundQueueKey(processorId), queueSerialized);
  }

  private static boolean isProcessorStopped(int processorId) {
    return processorQueues.get(processorId) == null;
  }

  private static boolean isProcessorAttached(int processorId) {
    String processorQueue = processorQueues.get(processorId);
    // Started-but-idle processors hold an empty string and count as not attached.
    return processorQueue != null && !processorQueue.isEmpty();
  }

  /**
   * Run invariant: if processorId appears as a key, it means processing is not stopped.
   *
   * @param processorId
   */
  private static void startProcessor(int processorId) {
    // Writes an empty string even when a queue exists, so the caller must attach afterwards.
    processorQueues.put(processorId, EMPTY_PROCESSOR_QUEUE);
  }

  private static void stopProcessor(int processorId) {
    processorQueues.remove(processorId);
  }

  private static void attachProcessor(int processorId, String processorQueue) {
    // Never overwrites a running queue; a running loop gets its updates through setProcessorQueue.
    if (!isProcessorAttached(processorId)) {
      processorQueues.put(processorId, processorQueue);
    }
  }

  private static String getProcessorQueue(int processorId) {
    return processorQueues.get(processorId);
  }

  private static void setProcessorQueue(int processorId, String processorQueue) {
    processorQueues.put(processorId, processorQueue);
  }

  private static void detachProcessor(int processorId) {
    if (isProcessorAttached(processorId)) {
      processorQueues.put(processorId, EMPTY_PROCESSOR_QUEUE);
    }
  }

  protected static void enqueueSingleMediaItemToDefaultBackgroundTextRecognition(Context context, long dbItemId) {
    // Filter 4 has bit 1 clear, so this is a range entry starting at dbItemId, merged with any
    // existing (3,4,x) entry. The ad hoc variants use filter 1 to queue only this item.
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION, LOW_PRIORITY, 4, dbItemId, false));
  }

  protected static void enqueueSingleMediaItemForAdHocTextRecognition(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_TEXT_RECOGNITION, HIGH_PRIORITY, 1, dbItemId, false));
  }

  protected static void enqueueSingleMediaItemToDefaultBackgroundMotionPhotoRecognition(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, LOW_PRIORITY, 8, dbItemId, false));
  }

  protected static void enqueueSingleMediaItemForAdHocMotionPhotoRecognition(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, HIGH_PRIORITY, 1, dbItemId, false));
  }

  protected static void enqueueSingleMediaItemToDefaultBackgroundReverseGeoCoding(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_REVERSE_GEOCODING, LOW_PRIORITY, 4096, dbItemId, false));
  }

  protected static void enqueueSingleMediaItemForAdHocReverseGeoCoding(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, PROCESSOR_ID_REVERSE_GEOCODING, HIGH_PRIORITY, 1, dbItemId, false));
  }

  protected static void enqueueTextRecognitionProcessing(Context context) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_TEXT_RECOGNITION, LOW_PRIORITY, 4, START_WITH_FIRST_MATCHING_DB_ITEM_ID, false));
  }

  protected static void enqueueTextRecognitionProcessing(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_TEXT_RECOGNITION, LOW_PRIORITY, 4, dbItemId, false));
  }

  protected static void enqueueTextRecognitionProcessing(Context context, int priority, int filter) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_TEXT_RECOGNITION, priority, filter, START_WITH_FIRST_MATCHING_DB_ITEM_ID, false));
  }

  protected static void enqueueMotionPhotoRecognitionProcessing(Context context) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, LOW_PRIORITY, 8, START_WITH_FIRST_MATCHING_DB_ITEM_ID, false));
  }

  protected static void enqueueMotionPhotoRecognitionProcessing(Context context, long dbItemId) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_MOTION_PHOTO_RECOGNITION, LOW_PRIORITY, 8, dbItemId, false));
  }

  /**
   * Enqueues processing with medium priority if the processor queue is empty, otherwise just attaches the processor to its queue.
   *
   * @param processorId
   * @param filter
   * @return
   */
  protected static CompletableFuture<Void> enqueueAdHocProcessing(Context context, int processorId, int filter) {
    return enqueueAdHocProcessing(context, processorId, filter, START_WITH_FIRST_MATCHING_DB_ITEM_ID);
  }

  protected static CompletableFuture<Void> enqueueAdHocProcessing(Context context, int processorId, int filter, long dbItemId) {
    // This check runs on the calling thread, which may block on the queue lock. When a queue
    // already exists, the given filter and dbItemId are not added; only the existing queue is run.
    if (getPersistedBackgroundProcessQueue(context, processorId).isEmpty()) {
      return Utils.runAsync(() -> enqueue(context, processorId, MEDIUM_PRIORITY, filter, dbItemId, false));
    } else {
      // attachProcessorToItsQueue does not check isProcessorStopped, so this path runs a stopped
      // processor again.
      return Utils.runAsync(() -> attachProcessorToItsQueue(context, processorId));
    }
  }

  protected static void enqueueReverseGeocodingProcessing(Context context) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_REVERSE_GEOCODING, LOW_PRIORITY, 4096, START_WITH_FIRST_MATCHING_DB_ITEM_ID, false));
  }

  public static void enqueueDeleteMediaMarkedForDeletionProcessing(Context context) {
    Utils.runAsync(() -> enqueue(context, BackgroundProcessor.PROCESSOR_ID_DELETE_MEDIA_MARKED_FOR_DELETION, LOW_PRIORITY, 8192, START_WITH_FIRST_MATCHING_DB_ITEM_ID, false));
  }

  /**
   * Merges the entry (priority,filter,dbItemId) into the persisted queue of the processor.
   *
   * Bit 1 of the filter marks a single-item entry: an identical entry already present is removed instead.
   * For other filters an existing entry with same priority and filter is moved to dbItemId if it is further
   * ahead, finished, or if finishDomainExclusive is set; a dbItemId of {@link #DB_ITEM_ID_NO_PROCESSING} drops the entry.
   */
  private static void enqueue(Context context, int processorId, int priority, int filter, long dbItemId, boolean finishDomainExclusive) {
    // Read after taking the lock without waiting for it: getPersistedBackgroundProcessQueue blocks
    // while the queue is locked, so it must not be called between lockProcessQueue and
    // unlockProcessQueue.
    lockProcessQueue(processorId);
    final String originalQueueSync = readPersistedBackgroundProcessQueue(context, processorId);
    boolean found = false;
    StringBuilder sb = new StringBuilder();
    Matcher m = tuplePattern.matcher(originalQueueSync);
    while (m.find()) {
      int matchedPriority = INVALID_PRIORITY;
      int matchedFilter = 0;
      long matchedDbItemId = DB_ITEM_ID_NO_PROCESSING;

      try {
        String matchedPriorityStr = m.group(1);
        if (matchedPriorityStr != null) matchedPriority = Integer.parseInt(matchedPriorityStr);
        String matchedFilterStr = m.group(2);
        matchedFilter = matchedFilterStr != null ? Integer.parseInt(matchedFilterStr) : 0;
        String matchedDbItemIdStr = m.group(3);
        matchedDbItemId = matchedDbItemIdStr != null ? Long.parseLong(matchedDbItemIdStr) : DB_ITEM_ID_NO_PROCESSING;

        // Range entries match on priority and filter alone, while single-item entries (bit 1 set)
        // also need the same dbItemId.
        boolean matches = matchedPriority == priority && matchedFilter == filter
            && ((filter & 1) == 0 || matchedDbItemId == dbItemId);

        if (matches && found) {
          // Duplicate of an entry that was already handled
          matchedDbItemId = DB_ITEM_ID_NO_PROCESSING;
        } else if (matches) {
          found = true;
          // A matching single-item entry is removed, not kept. This is how a handled single item
          // leaves the queue, because enqueueNextDbItemId passes its own id back. It also means
          // enqueueing the same single item twice before it runs removes it.
          if ((filter & 1) == 1) {
            // Single item entry: remove it
            matchedDbItemId = DB_ITEM_ID_NO_PROCESSING;
          } else if (finishDomainExclusive || matchedDbItemId > dbItemId || matchedDbItemId == DB_ITEM_ID_NO_PROCESSING) {
            // A range entry only moves when the new id is earlier, when finishDomainExclusive asks
            // to advance, or when it held the -1 marker. For example, with (3,4,50) queued,
            // enqueueing 20 gives (3,4,20) and enqueueing 80 leaves (3,4,50). Passing -1 moves it
            // to -1, which drops it below.
            matchedDbItemId = dbItemId;
          }
        }
      } catch (Exception ex) {
        GAT.SendExceptionEvent(ex);
        // An entry that fails to parse is dropped from the rewritten queue.
        matchedDbItemId = DB_ITEM_ID_NO_PROCESSING;
      }

      if (matchedDbItemId != DB_ITEM_ID_NO_PROCESSING) {
        addToStringBuilderQueue(sb, matchedPriority, matchedFilter, matchedDbItemId);
      }
    }
    if (!found) {
      // With no matching entry, the new one is appended at the end, which loses ties in
      // processQueue's selection.
      addToStringBuilderQueue(sb, priority, filter, dbItemId);
    }
    String newQueueSync = sb.toString();
    // Skips the preferences write when nothing changed.
    if (!originalQueueSync.equals(newQueueSync)) {
      setPersistedBackgroundProcessQueue(context, processorId, newQueueSync);
    }
    unlockProcessQueue(processorId);

    // If it may have gotten processable items into the queue then attach to it
    if (!newQueueSync.isEmpty()) {
      // Attaching happens after unlocking, since attachProcessorToItsQueue reads the persisted
      // queue again and may run processQueue on this thread. A stopped processor only gets its
      // queue persisted.
      if (!isProcessorStopped(processorId)) {
        attachProcessorToItsQueue(context, processorId);
      }
    } else {
      // An emptied queue detaches the processor, which is what ends the processQueue loop with
      // processFinished true.
      detachProcessor(processorId);
    }
  }

  private static void addToStringBuilderQueue(StringBuilder sb, int priority, int filter, long dbItemId) {
    sb.append('(');
    sb.append(priority);
    sb.append(',');
    sb.append(filter);
    sb.append(',');
    sb.append(dbItemId);
    sb.append(')');
  }

  protected static void startAllStandardProcessors(Context context) {
    availableProcessors.forEach((processorId, _old) -> {
      // Only stopped processors are started, so running ones keep their loop.
      if (isProcessorStopped(processorId)) {
        startProcessor(processorId);

        Utils.runAsync(() -> {
          attachProcessorToItsQueue(context, processorId);
        });
      }
    });
  }

  /**
   * Use with care!
   */
  protected static void forceStopAllProcessors() {
    // Removing the key makes a running loop exit at its next read without calling finish.
    // Persisted queues are kept, and enqueue does not attach them until the processors are started
    // again.
    availableProcessors.forEach((processorId, _old) -> stopProcessor(processorId)); // !!! Stops including the ones dynamically added
  }

  /**
   * When the processor is not attached yet, this runs processQueue on the calling thread until the
   * queue is done, so it is called through Utils.runAsync or from enqueue.
   */
  private static void attachProcessorToItsQueue(Context context, int processorId) {
    BackgroundProcessorInterface processor = availableProcessors.get(processorId);
    if (processor == null) return; // In case someone issues an attachProcessorToItsQueue for not-yet-existing processor

    // If the processor is already running, hand it the current queue; otherwise attach it and run it on this thread
    String queueSync = getPersistedBackgroundProcessQueue(context, processorId);
    if (!queueSync.isEmpty()) {
      boolean attachedHere;
      synchronized (processorQueues) {
        attachedHere = !isProcessorAttached(processorId);
        if (!attachedHere) {
          // When the processor is already running, only the snapshot its loop polls is refreshed.
          setProcessorQueue(processorId, queueSync);
        } else {
          attachProcessor(processorId, queueSync);
        }
      }
      if (attachedHere) {
        processQueue(context, processorId);
      }
    }
  }

  private static void processQueue(Context context, int processorId) {
    BackgroundProcessorInterface processor = availableProcessors.get(processorId);
    if (processor == null) return; // In case someone issues an attachProcessorToItsQueue for not-yet-existing processor

    String processorQueue = getProcessorQueue(processorId);

    String prevQueueSync = EMPTY_PROCESSOR_QUEUE;
    boolean processFinished;
    boolean processTimedOut = false;
    int waitTimeMillis = 0;
    // The loop ends when the processor is stopped (null), detached (empty), or its queue stays
    // unchanged too long. Each step's enqueue refreshes the in-memory queue through
    // attachProcessorToItsQueue, and that change is what the loop waits for.
    while (processorQueue != null && !processorQueue.isEmpty() && !processTimedOut) {
      if (processorQueue.equals(prevQueueSync)) {
        // Queue unchanged since the last step: poll until it changes or the wait times out
        try {
          Thread.sleep(100);
        } catch (Exception ex) {
          GAT.SendExceptionEvent(ex);
        }

        waitTimeMillis += 100;
        // 60 polls of 100 ms without any change give a 6000 ms timeout. A timed-out run is
        // detached without calling finish, and the persisted queue is left for the next attach.
        processTimedOut = waitTimeMillis >= 6000;
      } else {
        waitTimeMillis = 0;

        // Pick the entry with the highest priority (lowest number); stop early on HIGH_PRIORITY
        int priority = INVALID_PRIORITY;
        int filter = 0;
        long dbItemId = DB_ITEM_ID_NO_PROCESSING;

        Matcher m = tuplePattern.matcher(processorQueue);
        // Strict < keeps the earliest entry among equal priorities, and scanning stops at a
        // HIGH_PRIORITY entry since nothing ranks above it. For example, in (3,4,10)(2,1,7)(2,8,0)
        // the entry (2,1,7) is picked.
        while (m.find() && priority != HIGH_PRIORITY) {
          int matchedPriority = INVALID_PRIORITY;
          int matchedFilter = 0;
          long matchedDbItemId = DB_ITEM_ID_NO_PROCESSING;

          String matchedPriorityStr = m.group(1);
          if (matchedPriorityStr != null) matchedPriority = Integer.parseInt(matchedPriorityStr);
          String matchedFilterStr = m.group(2);
          if (matchedFilterStr != null) matchedFilter = Integer.parseInt(matchedFilterStr);
          String matchedDbItemIdStr = m.group(3);
          if (matchedDbItemIdStr != null) matchedDbItemId = Long.parseLong(matchedDbItemIdStr);

          if (matchedPriority < priority) {
            priority = matchedPriority;
            filter = matchedFilter;
            dbItemId = matchedDbItemId;
          }
        }

        // If no entry parses, nothing is processed, and the loop then waits for the queue to
        // change or times out.
        if (priority != INVALID_PRIORITY) {
          process(context, processorId, priority, filter, dbItemId);
        }

        prevQueueSync = processorQueue;
      }

      processorQueue = getProcessorQueue(processorId);
    }
    if (processTimedOut) {
      GAT.SendExceptionEvent(new Exception("Timeout detected while iterating on processor queue: " + processorQueue));
    }
    // Null means forceStopAllProcessors removed the key, so finish is not called in that case.
    processFinished = processorQueue != null && processorQueue.isEmpty();
    // This has no effect on a stopped processor, which stays stopped.
    detachProcessor(processorId);

    if (!processTimedOut) {
      if (processFinished) {
        // finish receives the application context rather than the caller's context.
        processor.finish(context.getApplicationContext());
      }
    }
  }

  /**
   * Processes a single queue entry and advances the queue to the next dbItemId.
   *
   * Entries without a valid dbItemId only advance the queue to the first matching item.
   */
  private static void process(Context context, int processorId, int priority, int filter, long dbItemId) {
    // Ids 0 (start) and -1 are not items. They only move the entry to the first matching item,
    // without calling the processor.
    if (dbItemId < FIRST_VALID_DB_ITEM_ID) {
      enqueueNextDbItemId(context, processorId, priority, filter, dbItemId);

      return;
    }

    BackgroundProcessorInterface processor = availableProcessors.get(processorId);
    if (processor != null) {
      boolean done;
      try {
        done = processor.process(context, dbItemId);
      } catch (Exception ex) {
        GAT.SendExceptionEvent(new Exception("Process exception caught for processorId=" + processorId + ", priority=" + priority + ", filter=" + filter + ", dbItemId=" + dbItemId));
        GAT.SendExceptionEvent(ex);
        // A throwing processor counts as done, so an item that crashes is not retried.
        done = true;
      }

      // Advance before queuing the retry, so the retry entry is merged into the already advanced
      // queue.
      enqueueNextDbItemId(context, processorId, priority, filter, dbItemId);

      if (!done) {
        enqueueSingleDbItemToRetryWithLowestPriorityIfNotYetDoneAndStillPossible(context, processorId, priority, dbItemId);
      }
    } else {
      enqueueNextDbItemId(context, processorId, priority, filter, DB_ITEM_ID_NO_PROCESSING);
    }
  }

  private static void enqueueNextDbItemId(Context context, int processorId, int priority, int filter, long dbItemId) {
    BackgroundProcessorInterface processor = availableProcessors.get(processorId);
    if (processor != null) {
      long dbItemIdToBeProcessed = DB_ITEM_ID_NO_PROCESSING;
      boolean hasBaseRow = false;
      // Single-item entries and -1 skip the cursor lookup and hand the id back unchanged. Enqueue
      // then removes the single entry or drops the range entry.
      if (dbItemId != DB_ITEM_ID_NO_PROCESSING && (filter & 1) != 1) {
        ProcessorCursor cursor = processor.findNext(context, filter, dbItemId);

        long foundDbItemId = cursor.getNextId();
        // The found id becomes the entry's next id, and hasBaseRow is passed as
        // finishDomainExclusive so the entry may move forward. When no item is left the id stays
        // -1, and enqueue drops the entry.
        hasBaseRow = foundDbItemId != DB_ITEM_ID_NO_PROCESSING;
        if (hasBaseRow) dbItemIdToBeProcessed = foundDbItemId;

        // There is one progress cursor per processorId, shared by all its entries and never
        // removed.
        ProcessorCursor existingCursor = processorCursors.get(processorId);
        if (existingCursor == null) {
          processorCursors.put(processorId, processor.copyCursor(cursor));
          existingCursor = processorCursors.get(processorId);
        } else if (cursor.getFilterValue() == existingCursor.getFilterValue() && cursor.getAfterId() == existingCursor.getNextId()) {
          // The new cursor continues where the tracked one stopped: accumulate the counts
          existingCursor.setFilter(cursor.getFilterValue(), cursor.getAfterId());
          // This branch applies when the new cursor continues where the tracked one stopped (same
          // filter, afterId equal to its last nextId). The count becomes progress so far plus the
          // new cursor's count. For example, with count 10, progress 3 and new count 7: 10 + 7 -
          // (10 - 3) = 10.
          existingCursor.setCursorCount(existingCursor.getCursorCount() + cursor.getCursorCount() - (existingCursor.getCursorCount() - existingCursor.getProgressCount()));
          existingCursor.incrementProgressCount(cursor.getProgressCount());
        } else {
          // Overwrite existing value
          existingCursor.setFilter(cursor.getFilterValue(), cursor.getAfterId());
          existingCursor.setProgressCount(cursor.getProgressCount());
          // The count is kept at least as large as the progress, so the readout never shows more
          // done than total.
          existingCursor.setCursorCount(Math.max(cursor.getCursorCount(), cursor.getProgressCount()));
        }

        if (existingCursor != null) {
          // -1 here marks that the filter has no further item.
          existingCursor.setNextId(dbItemIdToBeProcessed);

          try {
            processor.onProgress(existingCursor);
          } catch (Exception ex) {
            // Don't let the entire background processor be stopped by one single inner-loop crashing
            GAT.SendExceptionEvent(new Exception("OnProgress exception caught for processorId=" + processorId + ", priority=" + priority + ", filter=" + filter + ", dbItemId=" + dbItemId));
            GAT.SendExceptionEvent(ex);
          }

          if (AppConfig.isEnabled(AppFeature.DebugFeatureInjectWaitTimesInBackgroundProcessingToTrackProgressEasier)) {
            try {
              Thread.sleep(1000L / 2);
            } catch (Exception ex) {
              GAT.SendExceptionEvent(ex);
            }
          }
        }
      } else {
        dbItemIdToBeProcessed = dbItemId;
      }

      enqueue(context, processorId, priority, filter, dbItemIdToBeProcessed, hasBaseRow);
    }
  }

  private static boolean noQueueOverflowExpected(Context context, int processorId) {
    int queueSyncLength = getPersistedBackgroundProcessQueue(context, processorId).length();
    // The length counts characters of the serialized queue. A retry entry like (4,1,123456) takes
    // 12, so roughly 83 of them reach the limit.
    boolean queueSyncOverflow = queueSyncLength >= 1000;
    return !queueSyncOverflow;
  }

  private static void enqueueSingleDbItemToRetryWithLowestPriorityIfNotYetDoneAndStillPossible(Context context, int processorId, int priority, long dbItemId) {
    // No retry is queued once the persisted queue reaches 1000 characters. In that case the failed
    // item is simply skipped.
    if (priority < LOWEST_PRIORITY && noQueueOverflowExpected(context, processorId)) {
      // The retry is a single-item entry (filter 1) at priority 4. When it runs, priority is no
      // longer below LOWEST_PRIORITY, so an item that fails again is not retried a second time.
      enqueue(context, processorId, LOWEST_PRIORITY, 1, dbItemId, false); // Set to lowest priority and schedule repeat
    }
  }

  public static String getAttachedProcessorsList(Context context) {
    StringBuilder sb = new StringBuilder();
    availableProcessors.forEach((processorId, _old) -> {
      if (isProcessorAttached(processorId)) {
        String queueSync = getPersistedBackgroundProcessQueue(context, processorId);
        if (!queueSync.isEmpty()) {
          sb.append(processorId);

          sb.append('[');
          ProcessorCursor cursor = processorCursors.get(processorId);
          if (cursor != null) {
            // The line format is, for example, 4[3/10(57)]:(3,8192,57) for processor 4 with 3 of
            // 10 done and item 57 next. The brackets stay empty until a cursor exists.
            sb.append(cursor.getProgressCount()).append('/').append(cursor.getCursorCount()).append('(').append(cursor.getNextId()).append(')');
          }
          sb.append(']');

          sb.append(':');
          sb.append(queueSync);

          sb.append('\n');
        }
      }
    });
    return sb.toString();
  }
}
