/*
 * Fills a MediaItem for an imported image from its MediaImportData, in this order: decoded size,
 * import path, capture time, location, caption and thumbnail. Location comes from the import data
 * when present and otherwise from the EXIF GPS block read from the file. Each step reports its own
 * failures through GAT.SendExceptionEvent and carries on, so an unreadable file still yields an
 * item with fallback or unset values. The thumbnail step first waits up to two seconds for a
 * generation already running on the import data, and creates one itself only if that left no path.
 */
package com.garrovik.garrovik.importer;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.GpsDirectory;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MediaTypeImage {
    public static final int ImageWidthFallback = 1280;
    public static final int ImageHeightFallback = 720;

    public static void FillImageMediaData(Context context, MediaItem item, MediaImportData mediaImportData) {
        final Uri mediaFileUri = mediaImportData.GetMediaFileUri();

        // The 1280x720 fallback is kept only when reading the bounds throws IOException.
        int width = ImageWidthFallback;
        int height = ImageHeightFallback;
        try {
            BitmapFactory.Options opts = Utils.GetDecodeBounds(context, mediaFileUri);
            width = opts.outWidth;
            height = opts.outHeight;
        } catch (IOException e) {
            GAT.SendExceptionEvent(e);
        }

        item.setImportPath(mediaImportData.GetRawMediaFileUri().toString());
        item.setWidth(width);
        item.setHeight(height);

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

        if (null != mediaImportData.GetGeolocation()) {
            final GeoLocation location = mediaImportData.GetGeolocation();
            item.setLatitude((float) location.getLatitude());
            item.setLongitude((float) location.getLongitude());
        } else {
            try {
                final InputStream inputStream = context.getContentResolver().openInputStream(mediaFileUri);
                GpsDirectory gpsDirectory = null;
                if (null != inputStream) {
                    BufferedInputStream mediaFileStream = new BufferedInputStream(inputStream);
                    try {
                        // Passing -1 as the stream length tells the reader that the length is
                        // unknown.
                        final Metadata metadata = ImageMetadataReader.readMetadata(mediaFileStream, -1);
                        gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
                    } catch (Exception e) {
                        // e.g. com.drew.imaging.jpeg.JpegProcessingException: not a jpeg file
                        // or "com.drew.imaging.jpeg.JpegProcessingException: File format is not supported."
                        if (!(e.toString().contains(": not a jpeg file") ||
                              e.toString().contains(": File format is not supported") ||
                              e.toString().contains(": expected jpeg segment start identifier") ||
                              e.toString().contains(": segment size would extend beyond file stream length") ||
                              e.toString().contains(": Attempt to invoke virtual method 'long java.lang.Long.longValue()'"))) {
                            // Only failures outside the listed expected messages for non-JPEG or
                            // truncated files are reported, once as the exception and once with
                            // the file URI.
                            GAT.SendExceptionEvent(e);
                            GAT.SendExceptionEvent(new Exception("ImageMetadataReader exception with file " + mediaFileUri.toString()));
                        }
                    }

                    try {
                        // Parse errors are caught above, so closing is reached whether or not
                        // parsing worked.
                        mediaFileStream.close();
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                if (gpsDirectory != null) {
                    final GeoLocation location = gpsDirectory.getGeoLocation();
                    // getGeoLocation gives null when the GPS block holds no usable coordinates,
                    // and latitude and longitude then stay unset.
                    if (location != null) {
                        item.setLatitude((float) location.getLatitude());
                        item.setLongitude((float) location.getLongitude());
                    }
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }

        item.setCaption(ExifUtils.GetExifUserComment(context, mediaFileUri, true));

        // wait max 2 seconds for thumbnail creation...
        final int timeBetweenStep = 50;
        final int maxTimeToWait = 2000;
        // Polls every 50 ms for up to 2000 ms, which is at most 40 sleeps; an interrupted sleep
        // still counts as a full step. If generation is still running at the timeout, thumbPath
        // can be null and a thumbnail is then made here as well.
        int totalWaitingTime = 0;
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
                int kind = MediaStore.Images.Thumbnails.MICRO_KIND;
                // MICRO_KIND is the default, and kind 7 replaces it for items the media scanner
                // may reach. The MINI_KIND check runs last, so it wins for items edited in the app
                // and, from Android 13, for items created in the app.
                if (item.isPotentiallyAccessibleByAndroidMediaScanner()) {
                    kind = 7;
                }

                if (item.isEditedInOwnApp() || (item.isCreatedInOwnApp() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                    kind = MediaStore.Images.Thumbnails.MINI_KIND;
                }

                ThumbnailInfo thumbnailInfo = ThumbnailInfo.GenerateAndSaveThumbnail(context, item.getMediaType(), kind, mediaImportData.GetRawMediaFileUri(), mediaImportData.GetRealSourcePathUri(), mediaFileUri);
                item.setThumbnail(thumbnailInfo);
                // Recycle runs only after the item has been given the thumbnail info.
                ThumbnailInfo.Recycle(thumbnailInfo);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }
}
