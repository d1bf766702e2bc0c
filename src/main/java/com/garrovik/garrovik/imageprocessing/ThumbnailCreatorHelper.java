/*
 * Builds a thumbnail Bitmap for an image or video Uri by trying several sources in order of
 * preference, then cropping and rotating the result. For videos, createThumbnail tries a decoded
 * frame and then the media store. For images, it tries the media store, then the embedded Exif
 * thumbnail, then a full decode of the file; the allowedThumbnailSources bit mask gates the first
 * two. Each getter writes into one shared ThumbnailResult and sets source, cropped and
 * orientedProperly to describe what it produced. The later crop and rotate steps read those flags
 * to decide what work is left. A make-and-model check on the file's Exif data skips the media
 * store and Exif sources for cameras listed in the array.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.MediaStoreHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.MediaType;

import java.io.IOException;
import java.io.InputStream;

public class ThumbnailCreatorHelper {

    //issues that required adding the cameraOfThisDeviceSavesWrongThumbnailsInExif function:
    //1. Xiaomi 2201116PI -> spoiled thumbnails saved in exif by this device
    public static final String[] CameraMakePlusModelUppercaseThatSaveSpoiledThumbnailsInExif = new String[] {
            "XIAOMI 2201116PI"
    };

    /**
     * Labels stored in ThumbnailResult.source to record which API produced the bitmap; the crop
     * and rotate steps append to them, giving for example "mediaMetadataRetriever.getFrameAtTime +
     * crop".
     */
    public static final String THUMBNAIL_SOURCE_MEDIA_METADATA_FRAME_0 = "mediaMetadataRetriever.getFrameAtTime";
    public static final String THUMBNAIL_SOURCE_MEDIA_METADATA_FRAME_X = "mediaMetadataRetriever.getFrameAtTime(X)";
    public static final String THUMBNAIL_SOURCE_CONTENT_RESOLVER = "contentResolver.loadThumbnail";
    public static final String THUMBNAIL_SOURCE_EXIF_THUMBNAIL_BITMAP = "exifInterface.getThumbnailBitmap";
    public static final String THUMBNAIL_SOURCE_EXIF_THUMBNAIL = "exifInterface.getThumbnail";
    public static final String THUMBNAIL_SOURCE_MEDIA_STORE_THUMBNAILS = "MediaStore.Images.Thumbnails.getThumbnail";
    public static final String THUMBNAIL_SOURCE_RAW_DECODE_FILE = "BitmapFactory.decodeFile";
    public static final String THUMBNAIL_SOURCE_RAW_MEDIA_STORE_BITMAP = "MediaStore.Images.Media.getBitmap";

    /*
    RawFile is the last resort thumbnail source
     */
    public static ThumbnailResult createThumbnail(Context context, CreateThumbnailIF createThumbnailIF) {
        // This overwrites any mask the caller set: with the value 1, both the 4 (media store) and
        // 2 (Exif) tests below fail, so a low quality image request falls straight through to the
        // sampled raw decode.
        if (createThumbnailIF.lowQuality) {
            // low quality thumbnails skip the MediaStore and Exif sources
            createThumbnailIF.allowedThumbnailSources = 1;
        }

        ThumbnailResult thumbnailResult = new ThumbnailResult();
        // Copied first so the raw decode knows to sample down; getters that return a ready-made
        // thumbnail clear it again.
        thumbnailResult.lowQuality = createThumbnailIF.lowQuality;
        // The video path ignores allowedThumbnailSources, so the media store fallback runs even
        // for low quality requests.
        if (MediaType.isVideo(createThumbnailIF.mediaType)) {
            getVideoThumbnailFromMediaMetadataRetrieverUri(context, createThumbnailIF.mediaFileUri, thumbnailResult);
            if (thumbnailResult.thumbnailBitmap == null) {
                getThumbnailFromMediaStoreUri(context, createThumbnailIF.mediaFileUri, thumbnailResult);
            }
        } else {
            // Bit 4 selects the media store and bit 2 selects Exif; the raw decode below needs no
            // bit and runs whenever both leave the bitmap null.
            if ((createThumbnailIF.allowedThumbnailSources & 4) > 0) {
                getThumbnailFromMediaStoreUri(context, createThumbnailIF.mediaFileUri, thumbnailResult);
            }
            if ((thumbnailResult.thumbnailBitmap == null) && ((createThumbnailIF.allowedThumbnailSources & 2) > 0)) {
                getThumbnailFromExifUri(context, createThumbnailIF.mediaFileUri, thumbnailResult);
            }
            if (thumbnailResult.thumbnailBitmap == null) {
                getImageThumbnailFromRawFile(context, createThumbnailIF.mediaFileUri, thumbnailResult);
            }
        }

        // Crop runs before rotate, so any rotation works on the 512x512 crop rather than the full
        // decode; the null checks between steps guard against a step leaving no bitmap.
        if (thumbnailResult.thumbnailBitmap != null) {
            cropThumbnailIfNeeded(thumbnailResult);
            if (thumbnailResult.thumbnailBitmap != null) {
                rotateThumbnailIfNeeded(context, createThumbnailIF, thumbnailResult);
            }
            if (thumbnailResult.thumbnailBitmap != null) {
                //succeed only after applying the cropping and rotation
                thumbnailResult.success = true;
            }
        }

        return thumbnailResult;
    }

    /**
     * Fills thumbnailResult from system-made thumbnails. On API 29 and later it first asks
     * ContentResolver.loadThumbnail for 512x512; if that yields nothing, it tries up to three ways
     * of resolving a media store id, each only when the previous one gave no bitmap. Any hit is
     * marked cropped and oriented, so createThumbnail does no further work on it.
     */
    private static void getThumbnailFromMediaStoreUri(Context context, Uri mediaUri, ThumbnailResult thumbnailResult) {
        if ((context == null) || (mediaUri == null)) {
            return;
        }

        if (cameraOfThisDeviceSavesWrongThumbnailsInExif(context, mediaUri)) {
            //we usually prefer thumbnails from MediaStore to getting one from RawFile but in some rare cases Exif thumbnails
            // gets generated wrongly so for those cases we'll anyway get them from the file
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //use this API where available
            thumbnailResult.thumbnailBitmap = null;
            try {
                Size thumbNailSize = new Size(512, 512);
                thumbnailResult.thumbnailBitmap = context.getContentResolver().loadThumbnail(mediaUri, thumbNailSize, null);
                if (thumbnailResult.thumbnailBitmap != null) {
                    thumbnailResult.source = THUMBNAIL_SOURCE_CONTENT_RESOLVER;
                    thumbnailResult.cropped = true;
                    thumbnailResult.orientedProperly = true;
                    if (thumbnailResult.lowQuality) {
                        //to be able to tell for sure whether thumbnailResult is good or not
                        thumbnailResult.lowQuality = false;
                    }
                }
            } catch (IOException ioe) {

            } catch (SecurityException se) {

            } catch (Exception e) {
                if (e.toString().contains("android.graphics.ImageDecoder")) {
                    //we usually can see exceptions caused by files that store thumbnails in an image format not supported by Android
                } else {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
        if (thumbnailResult.thumbnailBitmap == null) {
            // One array is shared by all three id lookups and only index 1 is read as the id; a
            // non-numeric id makes Long.parseLong throw, which the first and third lookups report
            // and the second drops silently.
            String[] mediaIdPlusPreviousMediaId = new String[2];
            if (MediaStoreHelper.GetMediaIdFromUriDirect(context, mediaUri, mediaIdPlusPreviousMediaId)) {
                String mediaId = mediaIdPlusPreviousMediaId[1];
                if (mediaId != null) {
                    try {
                        thumbnailResult.thumbnailBitmap = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(mediaId));
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
            if (thumbnailResult.thumbnailBitmap == null) {
                if (MediaStoreHelper.GetMediaIdFromUriIndirect(context, mediaUri, mediaIdPlusPreviousMediaId)) {
                    String mediaId = mediaIdPlusPreviousMediaId[1];
                    if (mediaId != null) {
                        try {
                            thumbnailResult.thumbnailBitmap = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(mediaId));
                        } catch (NumberFormatException nfe) {
                        } catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
                if (thumbnailResult.thumbnailBitmap == null) {
                    if (MediaStoreHelper.GetMediaIdByQueryingMediaStoreOnUri(context, mediaUri, mediaIdPlusPreviousMediaId)) {
                        String mediaId = mediaIdPlusPreviousMediaId[1];
                        if (mediaId != null) {
                            try {
                                thumbnailResult.thumbnailBitmap = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(mediaId));
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }
                }
            }
            if (thumbnailResult.thumbnailBitmap != null) {
                thumbnailResult.source = THUMBNAIL_SOURCE_MEDIA_STORE_THUMBNAILS;
                thumbnailResult.cropped = true;
                thumbnailResult.orientedProperly = true;
                if (thumbnailResult.lowQuality) {
                    //to be able to tell for sure whether thumbnailResult is good or not
                    thumbnailResult.lowQuality = false;
                }
            }
        }
    }

    /**
     * Last-resort source that decodes the whole stream. In low quality mode, inSampleSize 16 keeps
     * every 16th pixel in each direction, so a 4000x3000 photo decodes to about 250x188. Unlike
     * the other sources it leaves lowQuality set, and it marks the bitmap neither cropped nor
     * oriented, so both later steps run.
     */
    private static void getImageThumbnailFromRawFile(Context context, Uri mediaUri, ThumbnailResult thumbnailResult) {
        if (context == null) {
            return;
        }
        if (mediaUri == null) {
            return;
        }
        if (thumbnailResult == null) {
            return;
        }
        //we'll resize later, this is why we can use a big CPU/memory intensive BitmapFactory.Options
        thumbnailResult.thumbnailBitmap = null;
        try {
            BitmapFactory.Options resizeOptions = null;
            if (thumbnailResult.lowQuality) {
                resizeOptions = new BitmapFactory.Options();
                resizeOptions.inSampleSize = 16;
            }
            InputStream iStream = context.getContentResolver().openInputStream(mediaUri);
            if (iStream != null) {
                thumbnailResult.thumbnailBitmap = BitmapFactory.decodeStream(iStream, null, resizeOptions);
                if (thumbnailResult.thumbnailBitmap != null) {
                    thumbnailResult.source = THUMBNAIL_SOURCE_RAW_DECODE_FILE;
                }
                //done with reading from the file (bitmap is already written to memory)
                try {
                    iStream.close();
                } catch (Exception e) {
                    //ignore
                }
            }
            // These flags are set even when nothing was decoded; createThumbnail only reads them
            // after checking that a bitmap exists.
            thumbnailResult.cropped = false;
            thumbnailResult.orientedProperly = false;
        } catch (Exception e) {
            thumbnailResult.thumbnailBitmap = null;
        }
    }

    /**
     * Takes the frame at time 0 microseconds and marks it oriented but not cropped, so only the
     * 512x512 center crop follows. RuntimeExceptions, such as those from setDataSource on an
     * unreadable source, are dropped without reporting, while other exceptions are reported. The
     * retriever is released in finally on every path.
     */
    private static void getVideoThumbnailFromMediaMetadataRetrieverUri(Context context, Uri videoSourceUri, ThumbnailResult thumbnailResult) {
        if ((context == null) || (videoSourceUri == null)) {
            return;
        }
        thumbnailResult.thumbnailBitmap = null;

        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(context, videoSourceUri);
            thumbnailResult.thumbnailBitmap = mediaMetadataRetriever.getFrameAtTime(0);
            if (thumbnailResult.thumbnailBitmap != null) {
                thumbnailResult.source = THUMBNAIL_SOURCE_MEDIA_METADATA_FRAME_0;
                thumbnailResult.cropped = false;
                thumbnailResult.orientedProperly = true;
                if (thumbnailResult.lowQuality) {
                    //to be able to tell for sure whether thumbnailResult is good or not
                    thumbnailResult.lowQuality = false;
                }
            }
        } catch (RuntimeException re) {
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception mmre) {
                            GAT.SendExceptionEvent(mmre);
                        }
                    } else {
                        mediaMetadataRetriever.release();
                    }
                } catch (Exception mmre) {
                    GAT.SendExceptionEvent(mmre);
                }
            }
        }
    }

    /**
     * Reads the thumbnail embedded in the Exif data and marks it cropped but not oriented, so
     * rotateThumbnailIfNeeded later applies the file's rotation. I/O and permission failures leave
     * the bitmap null without reporting, and the stream is closed in finally.
     */
    private static void getThumbnailFromExifUri(Context context, Uri mediaUri, ThumbnailResult thumbnailResult) {
        if ((context == null) || (mediaUri == null)) {
            return;
        }

        if (cameraOfThisDeviceSavesWrongThumbnailsInExif(context, mediaUri)) {
            //we usually prefer thumbnails from MediaStore to getting one from RawFile but in some rare cases Exif thumbnails
            // gets generated wrongly so for those cases we'll anyway get them from the file
            return;
        }
        //EXIF
        thumbnailResult.thumbnailBitmap = null;
        InputStream iStream = null;
        try {
            iStream = context.getContentResolver().openInputStream(mediaUri);
            ExifInterface exifInterface = new ExifInterface(iStream);
            if (exifInterface.hasThumbnail()) {
                thumbnailResult.thumbnailBitmap = exifInterface.getThumbnailBitmap();
                if (thumbnailResult.thumbnailBitmap != null) {
                    thumbnailResult.source = THUMBNAIL_SOURCE_EXIF_THUMBNAIL_BITMAP;
                    thumbnailResult.cropped = true;
                    thumbnailResult.orientedProperly = false;
                    if (thumbnailResult.lowQuality) {
                        //to be able to tell for sure whether thumbnailResult is good or not
                        thumbnailResult.lowQuality = false;
                    }
                }
            }
        } catch (IOException ioe) {
        } catch (SecurityException se) {
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
    }

    /**
     * Only runs for sources that set cropped to false. extractThumbnail scales the image so its
     * shorter side is 512 and cuts out the centered square; for example, a 1920x1080 frame is
     * scaled to about 910x512 and its middle 512x512 is kept.
     */
    private static void cropThumbnailIfNeeded(ThumbnailResult ThumbnailResult) {
        if (!ThumbnailResult.cropped) {
            ThumbnailResult.thumbnailBitmap = ThumbnailUtils.extractThumbnail(ThumbnailResult.thumbnailBitmap, 512, 512);
            ThumbnailResult.source += " + crop";
        }
    }

    /**
     * Skipped for sources that set orientedProperly. With Exif present, the turn comes from
     * Utils.neededRotationDeg plus the caller's additional rotation; without Exif, only mirroring
     * is applied. Any failure keeps the bitmap as it was.
     */
    private static void rotateThumbnailIfNeeded(Context context, CreateThumbnailIF createThumbnailIF, ThumbnailResult ThumbnailResult) {
        if (!ThumbnailResult.orientedProperly) {
            try {
                if (ExifUtils.hasEXIF(context, createThumbnailIF.mediaFileUri)) {
                    try {
                        // When mirroring is requested, the caller's additional rotation is passed
                        // with its sign flipped, for example 90 becomes -90.
                        int correctedAdditionalRotationDeg = createThumbnailIF.additionalRotation;
                        if (createThumbnailIF.xMirroring) {
                            correctedAdditionalRotationDeg = -createThumbnailIF.additionalRotation;
                        }
                        int correctedRotationDeg = Utils.neededRotationDeg(context, createThumbnailIF.mediaFileUri, correctedAdditionalRotationDeg,false);
                        // A result such as 0 or 360 with no mirroring skips building a new bitmap
                        // entirely.
                        if (((correctedRotationDeg % 360) != 0) || createThumbnailIF.xMirroring) {
                            Matrix rotationBitmapMatrix = BitmapUtils.createMatrixForRotationAndMirroring(ThumbnailResult.thumbnailBitmap.getWidth(), ThumbnailResult.thumbnailBitmap.getHeight(), correctedRotationDeg, createThumbnailIF.xMirroring, false);
                            Bitmap rotatedBitmap = Bitmap.createBitmap(ThumbnailResult.thumbnailBitmap, 0, 0, ThumbnailResult.thumbnailBitmap.getWidth(), ThumbnailResult.thumbnailBitmap.getHeight(), rotationBitmapMatrix,
                                    //filter the bitmap only when mirroring
                                    createThumbnailIF.xMirroring);
                            // Bitmap.createBitmap may hand back the source itself, so the old
                            // bitmap is recycled only when a distinct one was made. Once the
                            // pixels are turned, rotation is reset to 0.
                            if ((rotatedBitmap != null) && (rotatedBitmap != ThumbnailResult.thumbnailBitmap)) {
                                ThumbnailResult.thumbnailBitmap.recycle();
                                ThumbnailResult.thumbnailBitmap = rotatedBitmap;
                                ThumbnailResult.source += " + rotate " + correctedRotationDeg;
                                ThumbnailResult.rotation = 0;
                            }
                        }
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                } else if (createThumbnailIF.xMirroring) {
                    ThumbnailResult.thumbnailBitmap = BitmapUtils.createMirroredBitmap(ThumbnailResult.thumbnailBitmap, createThumbnailIF.additionalRotation,true, false, false);
                    ThumbnailResult.rotation = 0;
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Example: make "abc" and model "d1 pro" give "ABC D1 PRO", which matches an entry "ABC D1" by
     * prefix. A file with no readable make returns false.
     */
    public static boolean cameraOfThisDeviceSavesWrongThumbnailsInExif(Context context, Uri mediaUri) {
        String exifMakePlusModel = getExifMakePlusModel(context, mediaUri);
        if (exifMakePlusModel != null) {
            exifMakePlusModel = exifMakePlusModel.toUpperCase();
            for (String cameraMakePlusModelThatSaveSpoiledThumbnails : CameraMakePlusModelUppercaseThatSaveSpoiledThumbnailsInExif) {
                if (exifMakePlusModel.startsWith(cameraMakePlusModelThatSaveSpoiledThumbnails)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns "make model" joined by one space, only the make when the model is missing, and null
     * when the make is missing (even if a model exists) or the file cannot be read.
     */
    private static String getExifMakePlusModel(Context context, Uri exifMediaUri) {
        if ((context == null) || (exifMediaUri == null)) {
            return null;
        }
        String exifMakePlusModel = null;
        ContentResolver contentResolver = context.getContentResolver();
        if ( contentResolver == null ) {
            return null;
        }
        exifMediaUri = Utils.ensureUriIsCorrect(exifMediaUri);
        InputStream iStream = null;
        try {
            iStream = contentResolver.openInputStream(exifMediaUri);
            ExifInterface exif = new ExifInterface(iStream);
            String exifMake = exif.getAttribute(ExifInterface.TAG_MAKE);
            if (exifMake != null) {
                String exifModel = exif.getAttribute(ExifInterface.TAG_MODEL);
                if (exifModel != null) {
                    exifMakePlusModel = exifMake + ' ' + exifModel;
                } else {
                    exifMakePlusModel = exifMake;
                }
            }
        } catch (IOException ioe) {
        } catch (SecurityException se) {
        } catch (Exception ee) {
            GAT.SendExceptionEvent(ee);
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
        return exifMakePlusModel;
    }

}
