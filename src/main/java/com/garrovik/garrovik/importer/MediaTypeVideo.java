/*
 * Fills a MediaItem for an imported video: duration, width and height from MediaMetadataRetriever,
 * then capture time, import path and thumbnail. If reading metadata fails at any point, all three
 * values are reset to the unknown markers 0 and -1 instead of being partly kept. Thumbnail
 * handling matches the image importer: it waits up to two seconds for a running generation and
 * otherwise generates one with kind 7.
 */
package com.garrovik.garrovik.importer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

public class MediaTypeVideo {
    public static final int VideoWidthFallback = 1280;
    public static final int VideoHeightFallback = 720;

    public static void FillVideoMediaData(Context context, MediaItem item, MediaImportData mediaImportData) {
        Uri mediaFileUri = mediaImportData.GetMediaFileUri();
        String mediaFilePath = mediaImportData.GetPath();

        int mediaDuration = 0;
        int width = -1;
        int height = -1;

        MediaMetadataRetriever mme = null;
        try {
            mme = new MediaMetadataRetriever();
            mme.setDataSource(context, mediaFileUri);
            // A missing duration makes parseInt throw NumberFormatException, which sends control
            // to the catch below and discards width and height too.
            mediaDuration = Integer.parseInt(mme.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));

            final String videoWidthValue = mme.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            if (null != videoWidthValue) {
                width = Integer.parseInt(videoWidthValue);
            } else {
                // The 1280x720 fallbacks apply only when a single key is missing, not when the
                // whole read fails.
                width = VideoWidthFallback;
            }

            final String videoHeightValue = mme.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // Height is extracted before the retriever is freed; close is used from Android 10 on
            // and release on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    mme.close();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            } else {
                mme.release();
            }

            if (null != videoHeightValue) {
                height = Integer.parseInt(videoHeightValue);
            } else {
                height = VideoHeightFallback;
            }
        } catch (Exception e) {
            // to suppress: java.lang.RuntimeException: setDataSource failed: status = 0x80000000
            if (!(e.toString().contains("setDataSource failed") || e instanceof IllegalArgumentException)) {
                GAT.SendExceptionEvent(e);
            }
            width = -1;
            mediaDuration = 0;
            height = -1;
            if (null != mme) {
                try {
                    mme.release();
                } catch (Exception releaseException) {
                    GAT.SendExceptionEvent(releaseException);
                }
            }
        }

        try {
            long dateTaken = mediaImportData.GetDateTaken();
            if (dateTaken <= 0) {
                // it seems dateTaken was not set properly (since timestamp is incorrect or not available), so use fallbacks
                dateTaken = Utils.GetMediaDateTakenOrFileLastModified(context, mediaImportData.GetRawMediaFileUri());
            }
            item.setDateTaken(dateTaken);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        item.setWidth(width);
        item.setHeight(height);
        // Unlike for images, the import path here comes from GetPath rather than from the raw URI
        // string.
        item.setImportPath(mediaFilePath);
        item.setDuration(mediaDuration);

        // wait max 2 seconds for thumbnail creation...
        final int timeBetweenStep = 50;
        final int maxTimeToWait = 2000;
        int totalWaitingTime = 0;
        // Uses the same 50 ms polling capped at 2000 ms as the image importer, so a generation
        // still running at the timeout can lead to a second thumbnail being created below.
        if (mediaImportData.isGenerateThumbnailRunning()) {
            while (mediaImportData.isGenerateThumbnailRunning() && totalWaitingTime < maxTimeToWait) {
                try {
                    Thread.sleep(timeBetweenStep);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                totalWaitingTime += timeBetweenStep;
            }
        }
        if (mediaImportData.getThumbPath() != null) {
            item.setThumbPath(mediaImportData.getThumbPath());
            item.setImportThumbPath(mediaImportData.getImportThumbPath());
        } else {
            try {
                ThumbnailInfo thumbnailInfo = ThumbnailInfo.GenerateAndSaveThumbnail(context, item.getMediaType(), 7, mediaImportData.GetRawMediaFileUri(), mediaImportData.GetRealSourcePathUri(), mediaFileUri);
                item.setThumbnail(thumbnailInfo);
                ThumbnailInfo.Recycle(thumbnailInfo);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }
}
