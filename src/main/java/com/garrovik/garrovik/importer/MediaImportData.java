/*
 * Collects the state of a single media import in one mutable object that the import steps and the
 * camera's image processing read and fill in turn. Public flags come in needed and applied pairs,
 * next to three futures for thumbnail work. Private fields hold Uris, type, dates, sizes and
 * downscaling values behind getters and setters, and several defaults are sentinels meaning
 * unknown. Three recognition settings share the private Run enum; each has queries that test one
 * state and setters that choose another. No setter checks the value it stores.
 */
package com.garrovik.garrovik.importer;

import android.location.Location;
import android.net.Uri;

import com.garrovik.garrovik.imageprocessing.BitmapUtils;
import com.garrovik.garrovik.imageprocessing.ThumbnailResult;

import java.util.concurrent.CompletableFuture;

/**
 * Everything known about one media file on its way into the app: where it comes from, what it is,
 * how the camera changed it and which recognitions run once it is stored.
 */
public class MediaImportData {

    /**
     * When a recognition runs: not at all, during the import, right after it, or later by the
     * background processors.
     */
    private enum Run { No, Synchronously, AsynchronouslyASAP, AsynchronouslyAsBackgroundProcess }

    // The camera's image processing records what it needs and what it did.
    public boolean immediateThumbnailShown = false;
    /**
     * Each needed flag has a separate applied flag, so a change that was needed but not carried
     * out shows as needed true and applied false.
     */
    public boolean usingScreenCaptureInsteadOfCamera = false;
    public boolean bitmapDateAndTimeStampNeeded = false;
    public boolean bitmapDateAndTimeStampApplied = false;
    public boolean bitmapMirroringNeeded = false;
    public boolean bitmapMirroringApplied = false;
    public boolean sizeReductionForStorageSaverModeNeeded = false;
    public boolean sizeReductionForStorageSaverModeApplied = false;
    /** Set once any of the changes above was written into the media file. */
    public boolean bitmapTransformationApplied = false;
    /**
     * These futures stay null until assigned, so callers must check for null before waiting on
     * them.
     */
    public CompletableFuture<ThumbnailResult> thumbnailResultFuture = null;
    public CompletableFuture<Uri> thumbnailResultUriFuture = null;
    public CompletableFuture<Void> thumbnailResultLocationFuture = null;

    private Uri mediaFileUri;
    private Uri rawMediaFileUri;
    private Uri realSourcePathUri;
    private Uri cameraFileUri;
    private Uri thumbnailUri;
    private String thumbnailSource;
    /** false registers the file where it lies instead of storing a new one. */
    private boolean createNewFile = true;
    private long destinationFolderId;
    private int mediaType = 0;
    private String mimeType;
    /** 0 means unknown: the date is then read from the file. */
    private long dateTaken = 0;
    /** -1 means unknown: the size is then read from the file. */
    private long mediaFileSize = -1;
    /**
     * Defaults to 0, with no sentinel for unknown, unlike mediaFileSize.
     */
    private long originalFileSize;
    private int orientation = 0;
    private int videoDuration = 0;
    private String caption;
    private String importSource;
    /** Bit flags of the import's origin; -1 while none is set. */
    private int flagImported = -1;
    private Location geolocation;
    private boolean mediaDeletedAfterImport = false;
    /**
     * -1 is also the code the initial JPEG quality below is derived from.
     */
    private int downscaleFactorCode = -1;
    /** Per side; 1 means not downscaled. */
    private float downscaleFactor = 1f;
    /** Measured from the bitmaps' byte counts, so per area. */
    private float realDownscaleFactor = 1f;
    private int percentsSavedByDownscaling = 0;
    /**
     * Starts at the quality BitmapUtils maps to code -1, matching the initial downscaleFactorCode;
     * setting either later does not update the other.
     */
    private int jpegCompressionQualityFactorInPercent = BitmapUtils.mapDownscaleFactorCodeToJpegCompressionQualityFactor(-1);
    /**
     * Each of these holds one Run state. The setters below only move it to No or to an
     * asynchronous state; none sets Synchronously again.
     */
    private Run motionPhotoRecognition = Run.Synchronously;
    private Run textRecognition = Run.Synchronously;
    private Run reverseGeoCoding = Run.Synchronously;

    public MediaImportData() {
    }

    public Uri getMediaFileUri() { return mediaFileUri; }

    public Uri getRawMediaFileUri() { return rawMediaFileUri; }

    /**
     * The two Uris can only be set together, to the same value; no method changes one without the
     * other.
     */
    public void setMediaFileUriAndRawMediaFileUri(Uri uri) {
        mediaFileUri = uri;
        rawMediaFileUri = uri;
    }

    public Uri getRealSourcePathUri() { return realSourcePathUri; }

    public void setRealSourcePathUri(Uri realSourcePathUri) { this.realSourcePathUri = realSourcePathUri; }

    public Uri getCameraFileUri() { return cameraFileUri; }

    public void setCameraFileUri(Uri cameraFileUri) { this.cameraFileUri = cameraFileUri; }

    public Uri getThumbnailUri() { return thumbnailUri; }

    public void setThumbnailUri(Uri thumbnailUri) { this.thumbnailUri = thumbnailUri; }

    public String getThumbnailSource() { return thumbnailSource; }

    public void setThumbnailSource(String thumbnailSource) { this.thumbnailSource = thumbnailSource; }

    public boolean createNewFile() { return createNewFile; }

    public void setCreateNewFile(boolean createNewFile) { this.createNewFile = createNewFile; }

    public long getDestinationFolderId() { return destinationFolderId; }

    public void setDestinationFolderId(long destinationFolderId) { this.destinationFolderId = destinationFolderId; }

    public int getMediaType() { return mediaType; }

    public void setMediaType(int mediaType) { this.mediaType = mediaType; }

    public String getMimeType() { return mimeType; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public long getDateTaken() { return dateTaken; }

    public void setDateTaken(long dateTaken) { this.dateTaken = dateTaken; }

    public long getMediaFileSize() { return mediaFileSize; }

    public void setMediaFileSize(long mediaFileSize) { this.mediaFileSize = mediaFileSize; }

    public long getOriginalFileSize() { return originalFileSize; }

    public void setOriginalFileSize(long originalFileSize) { this.originalFileSize = originalFileSize; }

    public int getOrientation() { return orientation; }

    public void setOrientation(int orientation) { this.orientation = orientation; }

    public int getVideoDuration() { return videoDuration; }

    public void setVideoDuration(int videoDuration) { this.videoDuration = videoDuration; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }

    public String getImportSource() { return importSource; }

    public void setImportSource(String importSource) { this.importSource = importSource; }

    public int getFlagImported() { return flagImported; }

    /**
     * Setting -1 makes the next addFlagImported start over from that flag alone.
     */
    public void setFlagImported(int flagImported) { this.flagImported = flagImported; }

    /**
     * -1 has every bit set, so ORing a flag onto it would leave -1; the first flag replaces it
     * instead. Example: from -1, adding 4 gives 4, then adding 1 gives 5.
     */
    public void addFlagImported(int flag) {
        flagImported = (flagImported == -1) ? flag : (flagImported | flag);
    }

    public Location getGeolocation() { return geolocation; }

    public void setGeolocation(Location geolocation) { this.geolocation = geolocation; }

    public boolean getMediaDeletedAfterImport() { return mediaDeletedAfterImport; }

    public void setMediaDeletedAfterImport(boolean mediaDeletedAfterImport) { this.mediaDeletedAfterImport = mediaDeletedAfterImport; }

    public int getDownscaleFactorCode() { return downscaleFactorCode; }

    public void setDownscaleFactorCode(int downscaleFactorCode) { this.downscaleFactorCode = downscaleFactorCode; }

    public float getDownscaleFactor() { return downscaleFactor; }

    public void setDownscaleFactor(float downscaleFactor) { this.downscaleFactor = downscaleFactor; }

    public void setRealDownscaleFactor(float realDownscaleFactor) { this.realDownscaleFactor = realDownscaleFactor; }

    /**
     * Uses the per-side factor, not the real one: a factor of 2 counts as downscaled, while 1 or
     * any value below it does not.
     */
    public boolean isDownscaled() { return downscaleFactor > 1f; }

    public int getPercentsSavedByDownscaling() { return percentsSavedByDownscaling; }

    public void setPercentsSavedByDownscaling(int percentsSavedByDownscaling) { this.percentsSavedByDownscaling = percentsSavedByDownscaling; }

    public int getJpegCompressionQualityFactorInPercent() { return jpegCompressionQualityFactorInPercent; }

    public void setJpegCompressionQualityFactorInPercent(int jpegCompressionQualityFactorInPercent) { this.jpegCompressionQualityFactorInPercent = jpegCompressionQualityFactorInPercent; }

    // Recognitions run during the import unless told otherwise.

    public boolean runMotionPhotoRecognition() { return motionPhotoRecognition != Run.No; }

    /**
     * With AsynchronouslyASAP, both this query and the background-process query are false, so that
     * state shows only as runMotionPhotoRecognition true with both others false.
     */
    public boolean runMotionPhotoRecognitionSynchronously() { return motionPhotoRecognition == Run.Synchronously; }

    public boolean runMotionPhotoRecognitionAsynchronouslyAsBackgroundProcess() { return motionPhotoRecognition == Run.AsynchronouslyAsBackgroundProcess; }

    /**
     * After No, only the two asynchronous setters can turn this recognition back on.
     */
    public void doNotRunMotionPhotoRecognition() { motionPhotoRecognition = Run.No; }

    public void setRunMotionPhotoRecognitionAsynchronouslyASAP() { motionPhotoRecognition = Run.AsynchronouslyASAP; }

    public void setRunMotionPhotoRecognitionAsynchronouslyAsBackgroundProcess() { motionPhotoRecognition = Run.AsynchronouslyAsBackgroundProcess; }

    /**
     * Text recognition has the same four states, queries and setters as motion photo recognition.
     */
    public boolean runTextRecognition() { return textRecognition != Run.No; }

    public boolean runTextRecognitionSynchronously() { return textRecognition == Run.Synchronously; }

    public boolean runTextRecognitionAsynchronouslyAsBackgroundProcess() { return textRecognition == Run.AsynchronouslyAsBackgroundProcess; }

    public void doNotRunTextRecognition() { textRecognition = Run.No; }

    public void setRunTextRecognitionAsynchronouslyASAP() { textRecognition = Run.AsynchronouslyASAP; }

    public void setRunTextRecognitionAsynchronouslyAsBackgroundProcess() { textRecognition = Run.AsynchronouslyAsBackgroundProcess; }

    /**
     * Reverse geocoding follows the same pattern, so AsynchronouslyASAP again shows only as
     * runReverseGeoCoding true with both others false.
     */
    public boolean runReverseGeoCoding() { return reverseGeoCoding != Run.No; }

    public boolean runReverseGeoCodingSynchronously() { return reverseGeoCoding == Run.Synchronously; }

    public boolean runReverseGeoCodingAsynchronouslyAsBackgroundProcess() { return reverseGeoCoding == Run.AsynchronouslyAsBackgroundProcess; }

    public void doNotRunReverseGeoCoding() { reverseGeoCoding = Run.No; }

    public void setRunReverseGeoCodingAsynchronouslyASAP() { reverseGeoCoding = Run.AsynchronouslyASAP; }

    public void setRunReverseGeoCodingAsynchronouslyAsBackgroundProcess() { reverseGeoCoding = Run.AsynchronouslyAsBackgroundProcess; }
}
