/*
 * Detects Motion Photo JPEGs by scanning their raw bytes, and extracts the embedded video into the
 * app's internal pictures directory. mediaItemCouldPotentiallyBeMotionPhoto is a cheap filter on
 * metadata. recognizeAndSetMotionPhotoInMediaItem fetches a read URI from the current UFS
 * location, runs recognizeMotionPhoto on it and, on a positive result, updates the item, calls the
 * storage API and notifies the optional listener. Recognition and extraction both stream the input
 * in Const.DefaultFileBufferSize chunks into ByteSequenceMatcher instances, which keep
 * partial-match state across chunk boundaries. The static identifier and offset arrays are shared
 * by both scans, and videoDataOffsetFromEndOfIdentifiers needs one entry per videoDataIdentifiers
 * entry.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.api.SetMediaItemAsMotionPhotoIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class MotionPhotoRecognizerHelper {

    /**
     * The filter rejects images at or below this size, but a reported size of -1 still passes.
     */
    private static final int MIN_SIZE_IN_BYTES_OF_MOTION_PHOTO_FILE = 2500000; // 2.5 MB
    /**
     * Splits both scans per chunk. A chunk whose running total stays below this offset is searched
     * for the marker strings, and every later chunk is searched for the ftyp tag.
     */
    private static final int MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE = 750000;

    /**
     * Either string found early in the file marks it as a motion photo. Each string has its own
     * matcher, and each byte is fed to them in turn.
     */
    private static final String[] motionPhotoIdentifiers = {"MotionPhoto", "MicroVideo"};

    private static final String[] videoDataIdentifiers = {"ftyp"};
    /**
     * Entry i is added to the index of the last matched byte of videoDataIdentifiers[i]. After the
     * loop's increment, -8 lands on the 4-byte size field that precedes "ftyp".
     */
    private static final int[] videoDataOffsetFromEndOfIdentifiers = {-8}; // Minus the size of the other 8 data bytes

    /**
     * Reads no file data. Only JPEG images not created by the app that are larger than the minimum
     * size, or of size -1, are worth scanning.
     */
    public static boolean mediaItemCouldPotentiallyBeMotionPhoto(MediaItem mediaItem)
    {
        return (mediaItem.isImage() && !mediaItem.isCreatedInOwnApp()
                && (mediaItem.getSize() == -1 || mediaItem.getSize() > MIN_SIZE_IN_BYTES_OF_MOTION_PHOTO_FILE)
                && "image/jpeg".equals(mediaItem.getMimeType()));
    }

    /**
     * Returns success false for null arguments or when any step throws. A null read URI returns
     * the default result unchanged. An exception from the listener is reported and leaves the
     * result as it is.
     */
    public static MotionPhotoRecognizerResult recognizeAndSetMotionPhotoInMediaItem(Context context, MediaItem mediaItem, MotionPhotoNotifier motionPhotoNotifier)
    {
        MotionPhotoRecognizerResult result = new MotionPhotoRecognizerResult();
        if (context == null || mediaItem == null)
            return result;
        try {
            Uri uri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem);
            if (uri != null) {
                result = recognizeMotionPhoto(context, uri);
                if (result.success && result.isMotionPhoto) {
                    // The in-memory item is changed before the storage call and the notification,
                    // so the listener receives it already updated.
                    mediaItem.setMediaType(3);
                    UFS.currentLocation().apiActionSetMediaItemAsMotionPhoto(context, new SetMediaItemAsMotionPhotoIF(mediaItem.getId(), mediaItem.getParentId()));

                    if (motionPhotoNotifier != null) {
                        try {
                            motionPhotoNotifier.mediaItemIdentifiedAsMotionPhoto(mediaItem);
                        } catch (Exception ex) {
                            GAT.SendExceptionEvent(ex);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            result.success = false;
        }
        return result;
    }

    /**
     * Returns success false when the URI cannot be opened, and that open failure is not reported.
     * The stream is closed here after the scan, whatever the scan yields.
     */
    public static MotionPhotoRecognizerResult recognizeMotionPhoto(Context context, Uri uri)
    {
        MotionPhotoRecognizerResult result = new MotionPhotoRecognizerResult();
        InputStream inputStream = null;

        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);
        }
        catch (Exception ex)
        {
        }

        if (inputStream != null) {
            try {
                result = recognizeMotionPhotoInInputStream(inputStream);
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }

            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }

        return result;
    }

    ////////////////// Helper methods and classes -------------------------------

    private static MotionPhotoRecognizerResult recognizeMotionPhotoInInputStream(InputStream inputStream)
    {
        MotionPhotoRecognizerResult result = new MotionPhotoRecognizerResult();

        byte[] inputBuffer = new byte[Const.DefaultFileBufferSize];

        ByteSequenceMatcher[] byteSequenceMatchers = new ByteSequenceMatcher[motionPhotoIdentifiers.length];
        for(int i = 0; i < motionPhotoIdentifiers.length; ++i)
            byteSequenceMatchers[i] = new ByteSequenceMatcher(motionPhotoIdentifiers[i]);

        ByteSequenceMatcher[] videoDataByteSequenceMatchers = new ByteSequenceMatcher[videoDataIdentifiers.length];
        for(int i = 0; i < videoDataIdentifiers.length; ++i)
            videoDataByteSequenceMatchers[i] = new ByteSequenceMatcher(videoDataIdentifiers[i]);

        // Set before scanning, so reaching the end of the stream without a match still counts as a
        // successful negative. Only a read exception clears it.
        result.success = true;

        long totalRead = 0;
        boolean matched = false;
        // Stops at the first match in either phase or at the end of the stream. A read failure is
        // turned into end of stream.
        while (!matched) {
            int inputBufferLength;
            try {
                inputBufferLength = inputStream.read(inputBuffer);
            }
            catch (Exception ex){
                GAT.SendExceptionEvent(ex);
                result.success = false;
                inputBufferLength = -1;
            }
            if (inputBufferLength < 0)
                break; // End of stream reached

            totalRead += inputBufferLength;

            for (int b = 0; !matched && b < inputBufferLength; ++b) {
                // totalRead already includes this whole chunk, so the phase is chosen once per
                // chunk. If the buffer held 8192 bytes, the chunk ending at 745472 would still be
                // searched for markers, and the next one, ending at 753664, only for ftyp.
                if (totalRead < MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE) {
                    for (int i = 0; !matched && i < motionPhotoIdentifiers.length; ++i) {
                        try {
                            matched = byteSequenceMatchers[i].matchByte(inputBuffer[b]);
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                        }
                    }
                }
                else
                {
                    for (int i = 0; !matched && i < videoDataIdentifiers.length; ++i)
                        try {
                            matched = videoDataByteSequenceMatchers[i].matchByte(inputBuffer[b]);
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                        }
                }
            }
        }

        // Either phase sets matched, so a marker string alone or an ftyp tag past the offset alone
        // reports a motion photo.
        result.isMotionPhoto = matched;

        return result;
    }

    /**
     * Copies from the box size field before the first "ftyp" at or past the minimum offset to the
     * end of the stream. Returns the output path, or null when an argument is null, the input
     * can't be opened, the file can't be created or reading the input fails. An existing file's path is returned without
     * reading the input. If no tag is found, the new file stays empty and its path is still
     * returned.
     */
    public static String extractVideoFromMotionPhotoToInternalDirAndReturnPath(Context context, Uri jpgFileUri, String outputFileName)
    {
        if (context == null || jpgFileUri == null || outputFileName == null)
            return null;

        InputStream inputStream = null;


        try
        {
            inputStream = context.getContentResolver().openInputStream(jpgFileUri);
        }
        catch (Exception ex)
        {
        }

        if (inputStream == null)
            return null;

        File outputFile = null;
        String outputFileAbsolutePath = null;
        try // Create file
        {
            outputFile = new File(Utils.GetAppInternalPicturesDir(context), outputFileName);
            outputFileAbsolutePath = outputFile.getAbsolutePath();
            if (outputFile.exists()) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
                return outputFileAbsolutePath; // The file was already extracted, so don't open it again
            }

            if (!outputFile.createNewFile()) {
                try {
                    inputStream.close();
                } catch (Exception ex) {
                }
                return null;
            }
        }
        catch (Exception ex)
        {
            GAT.SendExceptionEvent(ex);
        }

        if (outputFile == null || outputFileAbsolutePath == null)
            return null;

        // The output is written through the content resolver with this URI rather than through the
        // File object.
        final Uri outputFileUri = Utils.UriPathWithFileContentProviderIfNone(outputFileAbsolutePath);

        ByteSequenceMatcher[] videoDataByteSequenceMatchers = new ByteSequenceMatcher[videoDataIdentifiers.length];
        for(int i = 0; i < videoDataIdentifiers.length; ++i)
            videoDataByteSequenceMatchers[i] = new ByteSequenceMatcher(videoDataIdentifiers[i]);

        // The lookback is the largest backward offset, 8 here. When a match straddles a chunk
        // boundary, the bytes before it can then still be written from the saved tail.
        int lookbackForMatchingBytes = 0;
        for (int i : videoDataOffsetFromEndOfIdentifiers)
            if (-i > lookbackForMatchingBytes)
                lookbackForMatchingBytes = -i;

        byte[] previousInputBufferTail = new byte[lookbackForMatchingBytes];

        // The buffer is at least as long as the tail, so a full read can refill the whole tail
        // from the buffer alone.
        byte[] inputBuffer = new byte[Math.max(Const.DefaultFileBufferSize, previousInputBufferTail.length)];

        long totalRead = 0;
        boolean matched = false;
        boolean readFailed = false;
        OutputStream outputStream = null;
        while (true) {
            int inputBufferLength;
            try {
                inputBufferLength = inputStream.read(inputBuffer);
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
                readFailed = true;
                inputBufferLength = -1;
            }
            if (inputBufferLength < 0)
                break; // End of stream reached

            totalRead += inputBufferLength;

            // As in recognition, the test uses the running total including this chunk. Once
            // matched, the search loop no longer runs and b stays 0, so every later chunk is
            // copied whole.
            if (totalRead >= MIN_POSSIBLE_OFFSET_OF_VIDEO_DATA_IN_JPG_FILE)
            {
                // Search for the video data only past its minimum possible offset
                int b;
                // If a matcher throws, break matching leaves this chunk's search with matched
                // false.
                matching:
                for (b = 0; !matched && b < inputBufferLength; ++b) {
                    int i;
                    for (i = 0; !matched && i < videoDataIdentifiers.length; ++i)
                    {
                        try {
                            matched = videoDataByteSequenceMatchers[i].matchByte(inputBuffer[b]);
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                            matched = false;
                            break matching;
                        }
                    }
                    // After the inner loop, i is one past the matching identifier, hence i - 1.
                    // Example: if the 'p' of ftyp is at index 5, b becomes 5 - 8 = -3, and the
                    // outer increment makes it -2 before the loop exits.
                    if (matched)
                        b += videoDataOffsetFromEndOfIdentifiers[i - 1];
                }

                if (matched) {
                    if (outputStream == null) {
                        try {
                            // The output is opened only on the first match, in write-truncate
                            // mode. If it cannot be opened, the loop ends, the created file stays
                            // empty and its path is returned.
                            outputStream = context.getContentResolver().openOutputStream(outputFileUri, "wt");
                        } catch (Exception ex) {
                            GAT.SendExceptionEvent(ex);
                        }
                        if (outputStream == null)
                            break;
                    }

                    // A negative b means the copy starts in the previous chunk. For b = -2,
                    // write(tail, 8 - 2, 2) copies the tail's last two bytes, and the current
                    // chunk follows from index 0.
                    if (b < 0) {
                        try {
                            outputStream.write(previousInputBufferTail, previousInputBufferTail.length + b, -b);
                            b = 0;
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                            break;
                        }
                    }
                    try {
                        outputStream.write(inputBuffer, b, inputBufferLength - b);
                    }
                    catch (Exception ex)
                    {
                        GAT.SendExceptionEvent(ex);
                        // A write failure ends the copy. Only read failures lead to the deletion
                        // below.
                        break;
                    }
                }
            }

            // Keeps the last 8 bytes seen across chunks. For a 3-byte read, the older tail shifts
            // left by 3 and the new bytes fill its last 3 slots. For a read of 8 or more bytes,
            // the tail becomes the chunk's last 8 bytes.
            if (inputBufferLength < previousInputBufferTail.length)
                System.arraycopy(previousInputBufferTail, inputBufferLength, previousInputBufferTail, 0, previousInputBufferTail.length - inputBufferLength);
            System.arraycopy(inputBuffer, Math.max(0, inputBufferLength - previousInputBufferTail.length), previousInputBufferTail, Math.max(0, previousInputBufferTail.length - inputBufferLength), Math.min(previousInputBufferTail.length, inputBufferLength));
        }

        try {
            inputStream.close();
        } catch (Exception ex) {
        }

        if (outputStream != null)
        {
            try
            {
                outputStream.flush();
                outputStream.close();
            }
            catch (Exception ex)
            {
            }
        }

        // A failed read leaves an incomplete file, so it is removed and null is returned.
        if (readFailed) {
            outputFile.delete();
            return null;
        }

        return outputFileAbsolutePath;
    }

    /**
     * Streaming matcher for one byte sequence, encoded with the platform default charset.
     * lastMatchedPosition is the index of the last byte matched so far, -1 for none. Nothing
     * resets matched, and the callers stop feeding bytes once it reports true.
     */
    private static class ByteSequenceMatcher{
        private final byte[] bytesToMatch;
        private int lastMatchedPosition;
        private boolean matched;

        private void init()
        {
            this.lastMatchedPosition = -1;
            this.matched = false;
        }

        public ByteSequenceMatcher(String sequenceToMatch)
        {
            this.init();
            if (sequenceToMatch != null)
                this.bytesToMatch = sequenceToMatch.getBytes();
            else
                this.bytesToMatch = null;
        }

        /**
         * On a mismatch, matching restarts, and this byte counts as a new first byte if it equals
         * the sequence's first byte. Example: for ftyp, the input f,f,t,y,p matches, because the
         * second f restarts at position 0.
         */
        public boolean matchByte(byte b){
            if (this.bytesToMatch[this.lastMatchedPosition + 1] == b)
            {
                ++this.lastMatchedPosition;
                if (this.lastMatchedPosition + 1 == this.bytesToMatch.length)
                    this.matched = true;
            }
            else
                this.lastMatchedPosition = (this.bytesToMatch[0] == b) ? 0 : -1;

            return this.matched;
        }
    }


    ////////////////// Helper interfaces and classes -------------------------------

    public interface MotionPhotoNotifier
    {
        /**
         * Called only after a positive recognition and the storage update. Exceptions it throws
         * are caught and reported by the caller.
         */
        void mediaItemIdentifiedAsMotionPhoto(MediaItem mediaItem);
    }
}
