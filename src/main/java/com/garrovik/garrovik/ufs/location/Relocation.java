/*
 * Copies every file below one location's file root, and optionally its thumbnails root, into
 * another location. Each copied source is collected, and the sources are deleted only if every
 * copy succeeded. run drives it: it checks the roots, sizes the progress tracker by counting
 * files, and copies recursively. It then deletes and records the outcome in result. The thumbnails
 * tree is copied on its own only when it is distinct from the target's and not already inside the
 * copied file root.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the library files (folders, media, metadata, thumbnails) of one location to the roots of
 * another, e.g. to a granted tree on the SD card and back. The source files are deleted only once
 * every file was copied; a reset request from the user stops the copying.
 */
public class Relocation {

    /**
     * Filled by run. success stays false on any early return or failed copy.
     */
    public static class Result {
        public boolean success = false;
        public int filesCopied = 0;
    }

    /**
     * filesCopied keeps counting through a failed run, so it can report a partial copy.
     */
    public final Result result = new Result();

    private final Context context;
    private final Location from;
    private final Location to;
    private final ProgressTracker progressTracker;

    public Relocation(Context context, Location from, Location to, ProgressTracker progressTracker) {
        this.context = context;
        this.from = from;
        this.to = to;
        this.progressTracker = progressTracker;
    }

    public void run() {
        StoredFile sourceRoot = from.fileManager() == null ? null : from.fileManager().root();
        StoredFile targetRoot = to.fileManager() == null ? null : to.fileManager().root();
        // Identical roots are refused, because copying onto itself and then deleting the sources
        // would destroy the files.
        if (sourceRoot == null || sourceRoot.isNull() || targetRoot == null || targetRoot.isNull() || sourceRoot.equals(targetRoot)) {
            GAT.SendExceptionEvent(new Exception("Relocation without distinct file roots"));
            return;
        }
        StoredFile sourceThumbnails = from.thumbnailsManager() == null ? null : from.thumbnailsManager().root();
        StoredFile targetThumbnails = to.thumbnailsManager() == null ? null : to.thumbnailsManager().root();
        // A thumbnails root below the source file root is already copied with it; copying it again
        // would duplicate the work.
        boolean copyThumbnailsSeparately = sourceThumbnails != null && !sourceThumbnails.isNull()
                && targetThumbnails != null && !targetThumbnails.isNull() && !sourceThumbnails.equals(targetThumbnails)
                && !isBelow(sourceThumbnails, sourceRoot);

        if (progressTracker != null) {
            // Only non-directory files are counted, matching the single increment per copied file
            // below, so the bar ends at its max on success.
            progressTracker.setMax(countFiles(sourceRoot) + (copyThumbnailsSeparately ? countFiles(sourceThumbnails) : 0));
            progressTracker.onProgressUpdate();
        }

        // Holds files and directories in post-order. A directory is added after its contents, so
        // deletion removes children before their parent.
        List<StoredFile> copiedSources = new ArrayList<>();
        // Because of short-circuiting, thumbnails are not copied when the file tree failed.
        boolean success = copyDirectoryContent(sourceRoot, targetRoot, copiedSources)
                && (!copyThumbnailsSeparately || copyDirectoryContent(sourceThumbnails, targetThumbnails, copiedSources));

        // On failure no source is deleted; files already copied stay at the target.
        if (success) {
            for (StoredFile copiedSource : copiedSources) {
                copiedSource.delete();
            }
        }
        if (progressTracker != null) {
            progressTracker.onProgressComplete();
        }
        result.success = success;
    }

    private static boolean isBelow(StoredFile file, StoredFile directory) {
        // Plain string prefix test on the uris, e.g. ".../Lib/thumbs" is below ".../Lib".
        return file.getUri() != null && directory.getUri() != null
                && file.getUri().toString().startsWith(directory.getUri().toString());
    }

    private static int countFiles(StoredFile directory) {
        int count = 0;
        // Here a null listing counts as zero files, whereas copyDirectoryContent treats it as
        // failure.
        List<StoredFile> children = directory.listFiles();
        if (children != null) {
            for (StoredFile child : children) {
                count += child.isDirectory() ? countFiles(child) : 1;
            }
        }
        return count;
    }

    /**
     * Copies the files below source into target, creating its directories. Returns false at the
     * first failure or when the user asked to reset the relocation.
     */
    private boolean copyDirectoryContent(StoredFile source, StoredFile target, List<StoredFile> copiedSources) {
        List<StoredFile> children = source.listFiles();
        if (children == null) {
            return false;
        }
        for (StoredFile child : children) {
            // Checked before each child, so a reset stops between files, not in the middle of one.
            if (UFS.isAllowedToResetOngoingRelocation(context)) {
                return false;
            }
            // Skipped children are not added to copiedSources and so are never deleted.
            if (child == null || child.isNull()) {
                continue;
            }
            if (child.isDirectory()) {
                // Builds "name/" so the target lookup treats it as a directory.
                StoredFile targetDirectory = target.findSubDirectoryOrCreateItIfNotExisting(new RelativePath(child.getName()).asDirectory());
                if (targetDirectory == null || targetDirectory.isNull() || !copyDirectoryContent(child, targetDirectory, copiedSources)) {
                    return false;
                }
            } else {
                // The target's mime type is taken from the source stream uri.
                StoredFile targetFile = target.findChildFileAndCreateItIfNotExisting(child.getName(), UFS.getMimeTypeOfUri(context, child.getUriForStream()));
                if (targetFile == null || targetFile.isNull()
                        || !UFS.copyFileWithLastModifiedDateOfSource(context, child.getUriForStream(), targetFile.getUriForStream(), null).isSuccess) {
                    GAT.SendExceptionEvent(new Exception("Relocation failed copying " + child.getUri()));
                    return false;
                }
                result.filesCopied++;
                if (progressTracker != null) {
                    progressTracker.increaseProgress(1).onProgressUpdate();
                }
            }
            // Reached only after the child was copied in full, including all of a directory's
            // contents.
            copiedSources.add(child);
        }
        return true;
    }
}
