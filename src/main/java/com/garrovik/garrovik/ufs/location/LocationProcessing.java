/*
 * Template for processing content from a source location into a target location. run calls the
 * abstract steps 0 to 5 in order, then finalizeLocationProcessing, and stops early once
 * result.success turns false. Subclasses report failure through
 * locationProcessingFailedWithException, which fills the result and calls
 * onLocationProcessingFailed. The progress tracker, if any, is finished after success or an early
 * stop.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.ufs.api.SyncResultIF;

/**
 * The class coordinates a processing consisting of the following steps:
 * Collecting information, processing folders, media items and metadata of the source location.
 */
public abstract class LocationProcessing {

    /**
     * Shared outcome; run loops only while its success flag holds, and the failure helpers set it
     * to false.
     */
    public final SyncResultIF result = new SyncResultIF(true);

    protected final Context context;

    protected final Location sourceLocation;
    protected final MediaFolder sourceRootFolder;

    protected final Location targetLocation;
    protected final MediaFolder targetRootFolder;

    protected final ProgressTracker progressTracker;

    protected final boolean sourceRootFolderIsLocationRoot;

    public LocationProcessing(Context context,
                              Location sourceLocation, MediaFolder sourceRootFolder,
                              Location targetLocation, MediaFolder targetRootFolder,
                              ProgressTracker progressTracker) {
        this.context = context;

        this.sourceLocation = sourceLocation;
        this.sourceRootFolder = sourceRootFolder;
        // Computed once; a source root folder at the location root is marked as the default
        // permitted root on the device when the location's file root is the device default.
        this.sourceRootFolderIsLocationRoot = sourceRootFolder.isRoot();
        if (UFS.locationFileRootIsDefaultOnDevice(sourceLocation) && sourceRootFolderIsLocationRoot) {
            sourceRootFolder.setIsDefaultPermittedRootOnDevice();
        }

        this.targetLocation = targetLocation;
        this.targetRootFolder = targetRootFolder;

        this.progressTracker = progressTracker;
    }

    /**
     * 0. Create a {@link ProgressTracker} that shows the work progress to the user.
     */
    protected abstract void initProgressTracker();

    /**
     * 1. Init all variables for {@link #collectLocationProcessingInfo()}.
     */
    protected abstract void initLocationProcessing();

    /**
     * 2. Collect info about what to sync and how it needs to be synced.
     */
    protected abstract void collectLocationProcessingInfo();

    /**
     * 3. Sync {@link MediaFolder}s.
     */
    protected abstract void processFolders();

    /**
     * 4. Sync {@link MediaItem}s.
     */
    protected abstract void processMediaItems();

    /**
     * 5. Sync metadata of the 2 locations.
     */
    protected abstract void processMetadata();

    /**
     * After step 5.
     */
    protected abstract void finalizeLocationProcessing();

    /**
     * Called when processing failed.
     */
    protected abstract void onLocationProcessingFailed();

    /**
     * An existing message to the user is kept, so the message set by the variant below wins over
     * the default. A null exception is stored but not reported.
     */
    protected void locationProcessingFailedWithException(Exception e) {
        result.success = false;

        if (result.messageToUser == null) {
            result.messageToUser = context.getString(R.string.dialog_failed_to_sync_content);
        }
        result.exception = e;
        if (e != null) {
            GAT.SendExceptionEvent(e);
        }

        onLocationProcessingFailed();
    }

    protected void locationProcessingFailedWithExceptionAndMessageToUser(Exception e, String messageToUser) {
        // Set before delegating, so the default message is not applied.
        result.messageToUser = messageToUser;
        locationProcessingFailedWithException(e);
    }

    public LocationProcessing run() {
        final int initialState = 0;
        final int successState = -1;
        int state = initialState;
        // Example: states 0 to 5 each run one step and then advance; state 6 runs finalize. If a
        // step fails in state 3, the loop exits after advancing to 4, and finalize is never
        // called.
        while (result.success && state >= 0) {
            switch (state) {
                case 0:
                    initProgressTracker();
                    break;
                case 1:
                    initLocationProcessing();
                    break;
                case 2:
                    collectLocationProcessingInfo();
                    break;
                case 3:
                    processFolders();
                    break;
                case 4:
                    processMediaItems();
                    break;
                case 5:
                    processMetadata();
                    break;
                default:
                    finalizeLocationProcessing();
                    state = successState;
                    // continue skips ++state, so -1 is not bumped back to 0, which would restart
                    // the steps.
                    continue;
            }
            ++state;
        }
        // The tracker may be null; when present it is finished both after success and after an
        // early stop.
        if (progressTracker != null) {
            progressTracker.onProcessFinished();
        }
        return this;
    }
}
