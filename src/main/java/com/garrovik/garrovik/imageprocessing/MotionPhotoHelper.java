/*
 * Detects motion photos among JPEG media items by scanning their bytes for embedded markers, flags
 * matching items in the database, and can copy the embedded MP4 stream out to a file in internal
 * storage. Detection runs per item or as a resumable background pass, whose cursor is kept in
 * AppPreferences and advanced by the interface's list loop. Both scans feed one byte at a time
 * into ByteSequenceMatcher instances that keep partial-match state across read chunks, so a marker
 * split between two reads is still found. A static flag keeps background passes from overlapping.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.Const;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.AppPreferences;
import com.garrovik.garrovik.utils.GAT;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MotionPhotoHelper implements BackgroundItemProcessing<MediaItem> {
    /**
     * Searched only while fewer than MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE bytes have been
     * read; a match of either one flags the item.
     */
    public static String[] motionPhotoIdentifiers = { "MotionPhoto", "MicroVideo" };

    /**
     * Entries pair up by index with videoDataOffsetFromEndOfIdentifiers.
     */
    public static String[] videoDataIdentifiers = { "ftyp" };
    /**
     * Added to the index just past the identifier to get where video data begins: -8 lands 4 bytes
     * before the start of ftyp.
     */
    public static int[] videoDataOffsetFromEndOfIdentifiers = { -8 };

    public static final int MIN_SIZE_IN_BYTES_OF_MOTION_PHOTO_FILE = 2_500_000;
    public static final int MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE = 750_000;
    /**
     * Static, so it is shared by every instance and only one background pass runs at a time.
     */
    private final static AtomicBoolean processIsRunning = new AtomicBoolean(false);

    /**
     * Metadata filter applied before any file is opened: only JPEG images larger than 2,500,000
     * bytes that the app did not create are scanned.
     */
    private boolean mediaItemCouldPotentiallyBeMotionPhoto(MediaItem mediaItem) {
        return mediaItem != null
                && mediaItem.isImage()
                && (!mediaItem.isCreatedInOwnApp())
                && (mediaItem.getSize() > MIN_SIZE_IN_BYTES_OF_MOTION_PHOTO_FILE)
                && ("image/jpeg".equals(mediaItem.getMimeType()));
    }

    /**
     * Falls back to the URI derived from the item's path when mediaUri is null, and returns
     * without flagging the item if the stream cannot be opened. processInBackgroundMode only
     * decides whether scan errors move the cursor to this item's id.
     */
    public void RecognizeMotionPhotoInMediaItemUri(Context context, boolean runInBackground, MediaItem mediaItem, Uri mediaUri, boolean processInBackgroundMode) {
        if (context == null) {
            return;
        }

        if (mediaItemCouldPotentiallyBeMotionPhoto(mediaItem)) {
            if (mediaUri == null) {
                mediaUri = mediaItem.getUriFromPath(context);
            }
            if (mediaUri != null) {
                InputStream inputStream = null;
                try {
                    inputStream = context.getContentResolver().openInputStream(mediaUri);
                } catch (Exception ignored) {
                    return;
                }

                // The stream is opened on the calling thread and handed to the runnable, which
                // closes it when the scan ends.
                if (runInBackground) {
                    InputStream finalInputStream = inputStream;
                    Utils.StartRunnable(() -> {
                        RecognizeMotionPhotoInMediaItemInputStream(context, mediaItem, finalInputStream, processInBackgroundMode);
                    });
                } else {
                    RecognizeMotionPhotoInMediaItemInputStream(context, mediaItem, inputStream, processInBackgroundMode);
                }
            }
        }
    }

    /**
     * The identifier set searched depends on startOfChunk, the total bytes read including the
     * current chunk. If reads return 500,000 and then 300,000 bytes, the first chunk is searched
     * for the motion photo markers and the second, which ends at 800,000, for ftyp only.
     */
    private void RecognizeMotionPhotoInMediaItemInputStream(Context context, MediaItem mediaItem, InputStream inputStream, boolean processInBackgroundMode) {
        byte[] buffer = new byte[Const.DefaultFileBufferSize];
        long startOfChunk = 0;
        int n = 0;
        boolean foundIdentifierIdentifier = false;

        ByteSequenceMatcher[] motionPhotoIdentifiers = new ByteSequenceMatcher[MotionPhotoHelper.motionPhotoIdentifiers.length];
        for (int i = 0; i < MotionPhotoHelper.motionPhotoIdentifiers.length; i++) {
            motionPhotoIdentifiers[i] = new ByteSequenceMatcher(MotionPhotoHelper.motionPhotoIdentifiers[i]);
        }
        ByteSequenceMatcher[] videoDataIdentifiers = new ByteSequenceMatcher[MotionPhotoHelper.videoDataIdentifiers.length];
        for (int i = 0; i < MotionPhotoHelper.videoDataIdentifiers.length; i++) {
            videoDataIdentifiers[i] = new ByteSequenceMatcher(MotionPhotoHelper.videoDataIdentifiers[i]);
        }

        while ((!foundIdentifierIdentifier) && (n >= 0)) {
            try {
                n = inputStream.read(buffer);
            } catch (Exception ex) {
                n = -1;
                // A read error ends the loop; in background mode the cursor is set to this item's
                // id, so a later pass starts after it.
                if (processInBackgroundMode) {
                    setLastProcessedItemId(context, mediaItem.getId());
                }
            }
            if (n >= 0) {
                startOfChunk += n;
                int i = 0;
                while (!foundIdentifierIdentifier && i < n) {
                    try {
                        // Motion photo markers appear near the start of the file, video data only later
                        if (startOfChunk < MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE) {
                            for (int k = 0; k < motionPhotoIdentifiers.length; k++) {
                                // Assignment inside the condition: the first matcher that
                                // completes sets the found flag and ends both loops.
                                if (foundIdentifierIdentifier = motionPhotoIdentifiers[k].matchByte(buffer[i])) {
                                    break;
                                }
                            }
                        } else {
                            for (int k = 0; k < videoDataIdentifiers.length; k++) {
                                if (foundIdentifierIdentifier = videoDataIdentifiers[k].matchByte(buffer[i])) {
                                    break;
                                }
                            }
                        }
                        i++;
                    } catch (Exception ex) {
                        GAT.SendExceptionEvent(ex);
                        if (processInBackgroundMode) {
                            setLastProcessedItemId(context, mediaItem.getId());
                        }
                    }
                }
            }
        }
        try {
            inputStream.close();
        } catch (Exception ignored) {}
        if (foundIdentifierIdentifier) {
            try {
                // Any matched identifier flags the item, including an ftyp found past the
                // 750,000-byte mark with no earlier marker.
                setMotionPhotoMediaType(context, mediaItem);
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
                if (processInBackgroundMode) {
                    setLastProcessedItemId(context, mediaItem.getId());
                }
            }
        }
    }

    private void setMotionPhotoMediaType(Context context, MediaItem mediaItem) {
        // 3 is the media type of a motion photo
        mediaItem.setMediaType(3);
        mediaItem.updateInDB(context, "mediaType");
    }

    /**
     * Returns the absolute path of an .mp4 in the app's internal pictures directory holding the
     * bytes from the embedded video start to the end of the JPEG. It returns null if the item is
     * not flagged, a stream cannot be opened, no ftyp is found past 750,000 bytes, or writing
     * fails.
     */
    public String ExtractVideoFromMotionPhotoToInternalDirAndReturnPath(Context context, MediaItem mediaItem) {
        if (context == null) {
            return null;
        }
        if (!mediaItem.isMotionPhoto()) {
            return null;
        }

        Uri mediaUri = mediaItem.getUriFromPath(context);
        if (mediaUri == null) {
            return null;
        }

        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(mediaUri);
        } catch (Exception ignored) {
            return null;
        }

        // The name derives from the item's file name and id, so each item maps to its own .mp4.
        String newMediaPathForVideo = Path.GetFilenameWithoutExtensionFromPath(mediaItem.getFileName()) + "_" + mediaItem.getId() + ".mp4";
        String internalStoragePathForVideo;

        try {
            File file = new File(Utils.GetAppInternalPicturesDir(context), newMediaPathForVideo);
            internalStoragePathForVideo = file.getAbsolutePath();
            // An existing file is returned as is, so extraction happens once per item; every early
            // return must close the input stream.
            if (file.exists()) {
                try { inputStream.close(); } catch (Exception ignored) {}
                return internalStoragePathForVideo;
            } else {
                // Created empty first so its content URI can be opened for writing; it is deleted
                // again if extraction does not succeed.
                boolean fileCreated = file.createNewFile();
                if (!fileCreated) {
                    try { inputStream.close(); } catch (Exception ignored) {}
                    return null;
                }
            }
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            try { inputStream.close(); } catch (Exception ignored) {}
            return null;
        }

        Uri videoDataFileUri = Utils.UriPathWithFileContentProviderIfNone(internalStoragePathForVideo);
        OutputStream videoDataOutputStream = null;
        boolean extractionFailed = false;

        long startOfChunk = 0;
        int n = 0;
        boolean foundIdentifierIdentifier = false;

        ByteSequenceMatcher[] videoDataIdentifiers = new ByteSequenceMatcher[MotionPhotoHelper.videoDataIdentifiers.length];
        for (int i = 0; i < MotionPhotoHelper.videoDataIdentifiers.length; i++) {
            videoDataIdentifiers[i] = new ByteSequenceMatcher(MotionPhotoHelper.videoDataIdentifiers[i]);
        }

        // The largest backward offset, 8 with the current table, sizes the overlap buffer so a
        // video start up to 8 bytes before the identifier's end can reach into the previous chunk.
        int maxNegativeOffset = 0;
        for (int curBackwardOffset : MotionPhotoHelper.videoDataOffsetFromEndOfIdentifiers) {
            if (maxNegativeOffset < -curBackwardOffset) {
                maxNegativeOffset = -curBackwardOffset;
            }
        }

        // Tail of the previous chunk, needed when the video data starts before the identifier
        byte[] overlapBuffer = new byte[maxNegativeOffset];
        // At least maxNegativeOffset long so one chunk can refill the whole overlap buffer.
        byte[] buffer = new byte[Math.max(Const.DefaultFileBufferSize, maxNegativeOffset)];

        while (n >= 0) {
            try {
                n = inputStream.read(buffer);
            } catch (Exception ex) {
                n = -1;
                extractionFailed = true;
            }

            if (n < 0) {
                break;
            }

            startOfChunk += n;

            // Chunks ending before 750,000 bytes are not searched, but their tail is kept in case
            // the video data starts right at the next chunk.
            if (startOfChunk < MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE) {
                keepTailForNextChunk(buffer, n, overlapBuffer);
                continue;
            }

            int i = 0;
            // After a match, later chunks skip this loop with i at 0 and are written whole.
            while (!foundIdentifierIdentifier && i < n) {
                int k = 0;
                try {
                    for (; !foundIdentifierIdentifier && k < videoDataIdentifiers.length; k++) {
                        foundIdentifierIdentifier = videoDataIdentifiers[k].matchByte(buffer[i]);
                    }
                    i++;
                    if (foundIdentifierIdentifier) {
                        // k - 1 is the matcher that completed, since the for loop increments k
                        // once more after the match. Example: ftyp in bytes 2 to 5 gives i = 6,
                        // then 6 - 8 = -2, the start of the 4-byte MP4 box size before ftyp, two
                        // bytes into the previous chunk.
                        i += videoDataOffsetFromEndOfIdentifiers[k - 1];
                    }
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                    break;
                }
            }

            if (foundIdentifierIdentifier) {
                // Opened lazily at the first match; if ftyp never appears the stream stays null
                // and the empty file is deleted at the end.
                if (videoDataOutputStream == null) {
                    try {
                        videoDataOutputStream = context.getContentResolver().openOutputStream(videoDataFileUri);
                        if (videoDataOutputStream == null) {
                            break;
                        }
                    } catch (Exception ex) {
                        break;
                    }
                }
                try {
                    // A negative i writes the last -i bytes of the previous chunk from
                    // overlapBuffer first: with i = -2 and an 8-byte overlap, indexes 6 and 7 are
                    // written, then this chunk from index 0.
                    if (i < 0) {
                        videoDataOutputStream.write(overlapBuffer, overlapBuffer.length + i, -i);
                        i = 0;
                    }
                    videoDataOutputStream.write(buffer, i, n - i);
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                    extractionFailed = true;
                    break;
                }
            }

            // Refreshed after every searched chunk so the next chunk can reach back into this one.
            keepTailForNextChunk(buffer, n, overlapBuffer);
        }

        try {
            inputStream.close();
        } catch (Exception ignored) {}

        if (videoDataOutputStream != null) {
            try {
                videoDataOutputStream.close();
            } catch (Exception ignored) {
                extractionFailed = true;
            }
        }

        // A null output stream means either no ftyp was found or the output could not be opened.
        if (extractionFailed || videoDataOutputStream == null) {
            new File(internalStoragePathForVideo).delete();
            return null;
        }
        return internalStoragePathForVideo;
    }

    /**
     * Shifts overlapBuffer left and appends the newest bytes so it holds the last
     * overlapBuffer.length bytes read. With length 8, n = 3 keeps the 5 newest old bytes and
     * appends buffer[0..2]; n = 100 copies only buffer[92..99].
     */
    private static void keepTailForNextChunk(byte[] buffer, int n, byte[] overlapBuffer) {
        int kept = Math.max(0, overlapBuffer.length - n);
        System.arraycopy(overlapBuffer, overlapBuffer.length - kept, overlapBuffer, 0, kept);
        System.arraycopy(buffer, Math.max(0, n - overlapBuffer.length), overlapBuffer, kept, Math.min(overlapBuffer.length, n));
    }

    @Override
    public void initProcessor(Context context) {

    }

    @Override
    public void closeProcessor(Context context) {

    }

    @Override
    public void processOneItemSynchronously(Context context, MediaItem item) {
        // Runs on the calling thread and never moves the cursor itself;
        // processItemsListSynchronously does that.
        RecognizeMotionPhotoInMediaItemUri(context, false, item, null, false);
    }

    @Override
    public long getItemId(MediaItem item) {
        if (item == null) {
            return -1;
        } else {
            return item.getId();
        }
    }

    @Override
    public boolean notYetProcessed(MediaItem item) {
        if (item == null) {
            return false;
        } else {
            // Items already flagged as motion photos are skipped by the list loop.
            return !item.isMotionPhoto();
        }
    }

    @Override
    public long getLastProcessedItemId(Context context) {
        // Defaults to NO_PROCESSING, so no background pass starts until a starting id has been
        // set.
        return AppPreferences.GetInstance(context).GetLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION", BackgroundItemProcessing.NO_PROCESSING);
    }

    @Override
    public void setLastProcessedItemId(Context context, long itemId) {
        AppPreferences.GetInstance(context).PutLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION", itemId);
    }

    @Override
    public void ProcessNotYetProcessedItems(Context context) {
        // Skipped while a run is active. The flag is set before the runnable starts.
        if (processIsRunning.compareAndSet(false, true)) {
            // An unset cursor means nothing is pending, so the flag is released at once.
            long lastProcessedItemId = getLastProcessedItemId(context);
            if (lastProcessedItemId != NO_PROCESSING) {
                Utils.StartRunnable(() -> {
                    processIsRunning.set(true);

                    long itemId = getLastProcessedItemId(context);
                    long newItemId = -1;
                    // Each round loads the items after the cursor and processes them, stopping
                    // when a round returns the id it started from or -1. Example: with cursor 10
                    // and items 11 and 12 pending, the first round returns 12, and the next finds
                    // nothing after 12 and returns -1.
                    while (itemId != -1 && itemId != newItemId) {
                        newItemId = itemId;

                        MediaDataSource dbInstance = MediaDataSource.getInstance(context);
                        List<MediaItem> items = dbInstance.getAllMediaAfterGivenId(itemId);

                        itemId = processItemsListSynchronously(context, items);
                    }

                    // An empty round leaves -1, which is stored so the next call does nothing
                    // until a starting id is set again; a round that only skipped items keeps the
                    // cursor where it was.
                    if (itemId == NO_PROCESSING) {
                        setLastProcessedItemId(context, itemId);
                    }

                    processIsRunning.set(false);
                });
            } else {
                processIsRunning.set(false);
            }
        }
    }

    /**
     * Streaming matcher for one fixed byte sequence; once matched it keeps returning true, so each
     * scan builds new instances.
     */
    private static class ByteSequenceMatcher {
        private int lastMatchedPosition;
        private boolean matched;
        private final byte[] bytesToMatch;

        private void init() {
            lastMatchedPosition = -1;
            matched = false;
        }

        public ByteSequenceMatcher(String bytesToMatch) {
            init();
            if (bytesToMatch != null) {
                this.bytesToMatch = bytesToMatch.getBytes();
            } else {
                this.bytesToMatch = null;
            }
        }

        public boolean matchByte(byte value) {
            // On a mismatch the match restarts, counting the current byte if it equals the first
            // byte. For ftyp, the bytes f, t, f, t, y, p move the position to 0, 1, back to 0,
            // then 1, 2, 3, and the last byte completes the match.
            if (bytesToMatch[lastMatchedPosition + 1] == value) {
                lastMatchedPosition++;
                if (lastMatchedPosition + 1 == bytesToMatch.length) {
                    matched = true;
                }
            } else {
                lastMatchedPosition = (bytesToMatch[0] == value) ? 0 : -1;
            }

            return matched;
        }
    }
}
