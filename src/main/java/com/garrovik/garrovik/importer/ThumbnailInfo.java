/*
 * Produces a thumbnail bitmap for a media item from one or more candidate content Uris and saves
 * it as a JPEG file. GenerateAndSaveThumbnail calls GetThumbnailUris. For videos that takes the
 * first frame; for other types it tries the MediaStore thumbnail, then the embedded Exif
 * thumbnail, then a full decode, trying every Uri for one kind before moving to the next. The
 * result's cropped and orientedProperly flags decide whether it is then scaled and center-cropped
 * to 512x512 and rotated by its Exif orientation, and each of these steps appends to source.
 * Saving recycles the bitmap and stores the written path or Uri on the result.
 * CreateDuplicateThumbnailAndReturnItsPath copies an already saved thumbnail to a new file, and
 * both writers branch on Saf.SafEnabled between a PhysicalDirectoryManager-created Uri and a plain
 * File.
 */
package com.garrovik.garrovik.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.exifinterface.media.ExifInterface;

import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;
import com.garrovik.garrovik.utils.MediaStoreHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ThumbnailInfo {

    /**
     * Bit flags combined with | and tested with & in GetThumbnailUris; ALL is 1|2|4 = 7, and for
     * example 6 enables the MediaStore and Exif steps but not the RAW bit.
     */
    public static final int THUMBNAIL_SOURCE_RAW = 1;
    public static final int THUMBNAIL_SOURCE_EXIF = 2;
    public static final int THUMBNAIL_SOURCE_MEDIA_STORE = 4;
    public static final int THUMBNAIL_SOURCE_ALL = THUMBNAIL_SOURCE_RAW | THUMBNAIL_SOURCE_EXIF | THUMBNAIL_SOURCE_MEDIA_STORE;

    //Names of the sources a thumbnail may be taken from.
    public static final String THUMBNAIL_TAKEN_FROM_MEDIA_STORE_THUMBNAILS = "MediaStore.Images.Thumbnails.getThumbnail";
    public static final String THUMBNAIL_TAKEN_FROM_CONTENT_RESOLVER = "contentResolver.loadThumbnail";
    public static final String THUMBNAIL_TAKEN_FROM_EXIF_THUMBNAIL = "exifInterface.getThumbnail";
    public static final String THUMBNAIL_TAKEN_FROM_EXIF_THUMBNAIL_BITMAP = "exifInterface.getThumbnailBitmap";
    public static final String THUMBNAIL_TAKEN_FROM_MEDIA_METADATA_FRAME_0 = "mediaMetadataRetriever.getFrameAtTime";
    public static final String THUMBNAIL_TAKEN_FROM_MEDIA_METADATA_FRAME_X = "mediaMetadataRetriever.getFrameAtTime(X)";
    public static final String THUMBNAIL_TAKEN_FROM_RAW_MEDIA_STORE_BITMAP = "MediaStore.Images.Media.getBitmap";
    public static final String THUMBNAIL_TAKEN_FROM_RAW_DECODE_FILE = "BitmapFactory.decodeFile";

    /**
     * Upper-case prefixes matched with startsWith against the upper-cased "make model" string from
     * Exif; a match makes both the MediaStore and the Exif thumbnail lookups return null for that
     * content.
     */
    public static final String[] CameraMakePlusModelUppercaseThatSaveSpoiledThumbnailsInExif = {
            "XIAOMI 2201116PI"
    };

    /**
     * Replaced in place by cropping and rotation; after GenerateAndSaveThumbnail it still
     * references the bitmap that saving has recycled.
     */
    public Bitmap thumbnail;
    /**
     * Grows as the thumbnail is processed, e.g. "BitmapFactory.decodeFile + crop + rotate 90".
     */
    public String source;
    /**
     * True when the bitmap is already thumbnail-sized, so CropThumbnailIfNeeded leaves it alone;
     * false for video frames and raw decodes.
     */
    public boolean cropped;
    /**
     * True when no Exif rotation is to be applied; false for Exif thumbnails and raw decodes,
     * which RotateImageThumbnailIfNeeded then processes.
     */
    public boolean orientedProperly;
    /**
     * Null until GenerateAndSaveThumbnail stores the result of saving, and still null if saving
     * fails.
     */
    public String pathToSavedThumbnail;

    public ThumbnailInfo(Bitmap thumbnail, String source, boolean cropped, boolean orientedProperly) {
        this.thumbnail = thumbnail;
        this.source = source;
        this.cropped = cropped;
        this.orientedProperly = orientedProperly;
        this.pathToSavedThumbnail = null;
    }

    /**
     * Reads Exif again on every call, opening the content each time; false when no make can be
     * read.
     */
    public static boolean CameraMakePlusModelSavesWrongThumbnailsInExif(Context context, Uri contentUri) {
        String exifMakePlusModel = GetExifMakePlusModel(context, contentUri);
        if(exifMakePlusModel!=null) {
            exifMakePlusModel = exifMakePlusModel.toUpperCase();
            for(String s : CameraMakePlusModelUppercaseThatSaveSpoiledThumbnailsInExif) {
                if(exifMakePlusModel.startsWith(s)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Yields "make model", or make alone when the model tag is absent, e.g. make "Acme" and model
     * "X1" give "Acme X1"; null when context or Uri is null, the resolver is missing, there is no
     * make tag, or reading fails.
     */
    public static String GetExifMakePlusModel(Context context, Uri contentUri) {
        String makePlusModel = null;
        if(context!=null&&contentUri!=null) {
            ContentResolver resolver = context.getContentResolver();
            if(resolver==null) {
                return null;
            }
            contentUri = Utils.EnsureUriIsCorrect(contentUri);
            InputStream inputStream = null;
            try {
                inputStream = resolver.openInputStream(contentUri);
                ExifInterface exifInterface = new ExifInterface(inputStream);
                String make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
                if(make!=null) {
                    String model = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
                    if (model != null) {
                        makePlusModel = make + " " + model;
                    }
                    else {
                        makePlusModel = make;
                    }
                }
            }
            catch (IOException | SecurityException exception) {
                //File doesn't have Exif, do nothing.
            }
            catch (Exception exception) {
                // Unexpected failures are reported but still leave the result null.
                GAT.SendExceptionEvent(exception);
            }
            finally {
                // Closing in finally releases the stream on both the success and the failure
                // paths.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    }
                    catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        }
        return makePlusModel;
    }

    /**
     * Returns a MediaStore-provided thumbnail, trying ContentResolver.loadThumbnail first and then
     * three ways of finding a MediaStore id for the Uri; null when none works.
     */
    private static ThumbnailInfo GetThumbnailFromMediaStoreUri(Context context, Uri contentUri) {
        if(context==null||contentUri==null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        if(resolver==null) {
            return null;
        }
        contentUri = Utils.EnsureUriIsCorrect(contentUri);

        //Some cameras save spoiled thumbnails, so the thumbnail is not taken from here for them.
        if(CameraMakePlusModelSavesWrongThumbnailsInExif(context, contentUri)) {
            return null;
        }

        ThumbnailInfo thumbnailInfo = null;
        // ContentResolver.loadThumbnail exists only from Android Q (API 29); on older versions
        // only the id-based lookups below run.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {

            try {
                // The 512x512 size bound is why the result is marked cropped and oriented, so no
                // later crop or rotation touches it.
                final Bitmap thumbnail = resolver.loadThumbnail(contentUri, new Size(512, 512), null);
                if(thumbnail!=null) {
                    thumbnailInfo = new ThumbnailInfo(thumbnail, THUMBNAIL_TAKEN_FROM_CONTENT_RESOLVER, true, true);
                }
            }
            catch(IOException | SecurityException exception) {
                //Do nothing here.
            } catch (Exception exception) {
                // Filtered by the exception's text: any exception whose toString mentions
                // ImageDecoder is dropped silently, others are reported, and either way the id
                // lookups below still run.
                if(!exception.toString().contains("android.graphics.ImageDecoder")) {
                    //ImageDecoder failures are not reported.
                    GAT.SendExceptionEvent(exception);
                }
            }
        }

        if(thumbnailInfo==null) {
            Bitmap thumbnail = null;

            //Does content resolver give correct ID?
            String[] pathAndId = new String[2];
            // pathAndId is shared by all three lookups; each helper fills it, index 1 is read as
            // the id, and a later helper may overwrite what an earlier one stored.
            if(MediaStoreHelper.GetMediaIdFromUriDirect(context, contentUri, pathAndId)) {
                final String id = pathAndId[1];
                if(id!=null) {
                    try {
                        // A non-numeric id makes Long.parseLong throw NumberFormatException, which
                        // is caught and reported here.
                        thumbnail = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(id));
                    }
                    catch(Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }

            //Does content resolver give a broken ID? In this case try to get the ID indirectly.
            if(thumbnail==null) {
                // Runs only when the direct id gave no bitmap.
                if(MediaStoreHelper.GetMediaIdFromUriIndirect(context, contentUri, pathAndId)) {
                    final String id = pathAndId[1];
                    if(id!=null) {
                        try {
                            // Unlike the other two lookups, a non-numeric id here is ignored
                            // silently while other failures are still reported.
                            thumbnail = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(id));
                        }
                        catch(NumberFormatException exception) {
                            //do nothing
                        }
                        catch(Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
            }

            //Maybe the Uri is okay but the content cannot be found through it, so query the MediaStore on it.
            if(thumbnail==null) {
                // Runs only when both earlier id lookups gave no bitmap.
                if (MediaStoreHelper.GetMediaIdByQueryingMediaStoreOnUri(context, contentUri, pathAndId)) {
                    final String id = pathAndId[1];
                    if(id!=null) {
                        try {
                            thumbnail = MediaStoreHelper.GetMediaThumbnailByMediaId(context, Long.parseLong(id));
                        }
                        catch (Exception e) {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
            }
            if(thumbnail!=null) {
                thumbnailInfo = new ThumbnailInfo(thumbnail, THUMBNAIL_TAKEN_FROM_MEDIA_STORE_THUMBNAILS, true, true);
            }
        }
        return thumbnailInfo;
    }

    /**
     * Returns the first non-null result in argument order. Null entries are skipped without
     * touching previousUri, so in [a, null, a] the second a is not tried again, while in [a, b, a]
     * it is.
     */
    private static ThumbnailInfo GetThumbnailFromMediaStoreUris(Context context, Uri... contentUris) {
        if(context==null||contentUris==null||contentUris.length==0) {
            return null;
        }
        Uri previousUri = null; //skips a Uri equal to the one tried just before
        ThumbnailInfo thumbnailInfo = null;
        for(Uri uri : contentUris) {
            if(uri!=null&&!uri.equals(previousUri)) {
                thumbnailInfo = GetThumbnailFromMediaStoreUri(context, uri);
                if(thumbnailInfo!=null) {
                    break;
                }
                // Only reached on failure, since success leaves the loop; the next Uri is compared
                // with this one.
                previousUri = uri;
            }
        }
        return thumbnailInfo;
    }

    /**
     * Reads the thumbnail embedded in the content's Exif data; null when there is none, the
     * make/model check excludes it, or reading fails.
     */
    private static ThumbnailInfo GetThumbnailFromExifUri(Context context, Uri contentUri) {
        if(context==null||contentUri==null) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        if(resolver==null) {
            return null;
        }
        contentUri = Utils.EnsureUriIsCorrect(contentUri);

        //Some cameras save spoiled thumbnails in Exif, so the thumbnail is not taken from there for them.
        if(CameraMakePlusModelSavesWrongThumbnailsInExif(context, contentUri)) {
            return null;
        }

        ThumbnailInfo thumbnailInfo = null;
        InputStream inputStream = null;
        try {
            inputStream = resolver.openInputStream(contentUri);
            ExifInterface exifInterface = new ExifInterface(inputStream);
            // hasThumbnail is checked first, and getThumbnailBitmap may still return null, so both
            // are tested.
            if(exifInterface.hasThumbnail()) {
                final Bitmap thumbnail = exifInterface.getThumbnailBitmap();
                if(thumbnail!=null) {
                    // Marked cropped, so CropThumbnailIfNeeded keeps the embedded thumbnail's own
                    // size.
                    thumbnailInfo = new ThumbnailInfo(thumbnail, THUMBNAIL_TAKEN_FROM_EXIF_THUMBNAIL_BITMAP, true, false); //Rotation necessary below.
                }
            }
        }
        catch(IOException | SecurityException exception) {
            //do nothing here.
        }
        catch (Exception exception) {
            GAT.SendExceptionEvent(exception);
        }
        finally {
            if(inputStream!=null) {
                try {
                    inputStream.close();
                }
                catch(Exception exception) {
                    GAT.SendExceptionEvent(exception);
                }
            }
        }

        return thumbnailInfo;
    }

    /**
     * Same first-success loop as GetThumbnailFromMediaStoreUris, applied to Exif thumbnails.
     */
    private static ThumbnailInfo GetThumbnailFromExifUris(Context context, Uri... contentUris) {
        if (context == null || contentUris == null || contentUris.length == 0) {
            return null;
        }
        Uri previousUri = null; //skips a Uri equal to the one tried just before
        ThumbnailInfo thumbnailInfo = null;
        for (Uri uri : contentUris) {
            if(uri!=null&&!uri.equals(previousUri)) {
                thumbnailInfo = GetThumbnailFromExifUri(context, uri);
                if (thumbnailInfo != null) {
                    break;
                }
                previousUri = uri;
            }
        }
        return thumbnailInfo;
    }

    /**
     * Takes the frame at time 0 microseconds; marked oriented but not cropped, so GetThumbnailUris
     * center-crops it to 512x512 and never rotates it.
     */
    private static ThumbnailInfo GetVideoThumbnailFromMediaMetadataRetrieverUri(Context context, Uri contentUri) {
        if(context==null||contentUri==null) {
            return null;
        }
        contentUri = Utils.EnsureUriIsCorrect(contentUri);
        ThumbnailInfo thumbnail = null;
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(context, contentUri);
            final Bitmap frameAtTimeZero = retriever.getFrameAtTime(0);
            if (frameAtTimeZero != null) {
                thumbnail = new ThumbnailInfo(frameAtTimeZero, THUMBNAIL_TAKEN_FROM_MEDIA_METADATA_FRAME_0, false, true); //Crop necessary below.
            }
        }
        catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        finally {
            //The retriever must be released.
            if(retriever!=null) {
                try {
                    // From Android Q the retriever is closed with close(); earlier versions only
                    // offer release().
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        try {
                            retriever.close();
                        } catch (Exception exception) {
                            GAT.SendExceptionEvent(exception);
                        }
                    } else {
                        retriever.release();
                    }
                }
                catch(Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
        return thumbnail;
    }

    /**
     * Same first-success loop as the other Uris variants, applied to video frames.
     */
    private static ThumbnailInfo GetVideoThumbnailFromMediaMetadataRetrieverUris(Context context, Uri... contentUris) {
        if (context == null || contentUris == null || contentUris.length == 0) {
            return null;
        }
        Uri previousUri = null; //skips a Uri equal to the one tried just before
        ThumbnailInfo thumbnailInfo = null;
        for (Uri uri : contentUris) {
            if (uri != null && !uri.equals(previousUri)) {
                thumbnailInfo = GetVideoThumbnailFromMediaMetadataRetrieverUri(context, uri);
                if (thumbnailInfo != null) {
                    break;
                }
                previousUri = uri;
            }
        }
        return thumbnailInfo;
    }

    /**
     * Decodes the whole image at full resolution; IOException from
     * MediaStore.Images.Media.getBitmap propagates to GetImageThumbnailRawUris.
     */
    private static ThumbnailInfo GetImageThumbnailRawUri(Context context, Uri contentUri) throws IOException {
        ThumbnailInfo thumbnail = null;
        if(context!=null&&contentUri!=null) {
            ContentResolver resolver = context.getContentResolver();
            if(resolver==null) {
                return null;
            }
            contentUri = Utils.EnsureUriIsCorrect(contentUri);
            if (contentUri.toString().startsWith("file://")) {
                final Bitmap thumbnailBitmap = BitmapFactory.decodeFile(Utils.WrapperForUriGetPath(contentUri));
                if(thumbnailBitmap!=null) {
                    thumbnail = new ThumbnailInfo(thumbnailBitmap, THUMBNAIL_TAKEN_FROM_RAW_DECODE_FILE, false, false); //Crop and rotation necessary below.
                }
            }
            else {
                final Bitmap thumbnailBitmap = MediaStore.Images.Media.getBitmap(resolver, contentUri);
                if(thumbnailBitmap!=null) {
                    thumbnail = new ThumbnailInfo(thumbnailBitmap, THUMBNAIL_TAKEN_FROM_RAW_MEDIA_STORE_BITMAP, false, false); //Crop and rotation necessary below.
                }
            }
        }
        return thumbnail;
    }

    /**
     * Any exception for one Uri, not only IOException, is swallowed and the next Uri is tried.
     */
    private static ThumbnailInfo GetImageThumbnailRawUris(Context context, Uri... contentUris) {
        if(context==null||contentUris==null||contentUris.length==0) {
            return null;
        }
        Uri previousUri = null; //skips a Uri equal to the one tried just before
        ThumbnailInfo thumbnailInfo = null;
        for(Uri uri : contentUris) {
            if(uri!=null&&!uri.equals(previousUri)) {
                try {
                    thumbnailInfo = GetImageThumbnailRawUri(context, uri);
                }
                catch(Exception exception) {
                    //Ignore: no image here.
                }
                if(thumbnailInfo!=null) {
                    break;
                }
                previousUri = uri;
            }
        }
        return thumbnailInfo;
    }

    //This function permanently assigns the source and thumbnail of the thumbnailInfo!
    private static void CropThumbnailIfNeeded(ThumbnailInfo thumbnailInfo) {
        if(thumbnailInfo==null||thumbnailInfo.cropped) {
            return;
        }
        thumbnailInfo.thumbnail = ThumbnailUtils.extractThumbnail(thumbnailInfo.thumbnail, 512, 512);
        thumbnailInfo.source = thumbnailInfo.source + " + crop";
    }

    //This function permanently assigns the source and thumbnail of the thumbnailInfo!
    private static void RotateImageThumbnailIfNeeded(Context context, ThumbnailInfo thumbnailInfo, Uri... contentUris) {
        if (context==null||thumbnailInfo==null||thumbnailInfo.thumbnail==null||contentUris==null||contentUris.length==0||thumbnailInfo.orientedProperly) {
            return;
        }

        //Find the first uri with exif information if any.
        Uri contentUriWithExif = null;
        for(Uri uri : contentUris) {
            try {
                if(ExifUtils.hasEXIF(context, uri)) {
                    contentUriWithExif = uri;
                    break;
                }
            }
            catch (Exception e2) {
                //no exif, try the next one.
            }
        }
        if(contentUriWithExif !=null) {
            try {
                int rotation = Utils.neededRotationDeg(context, contentUriWithExif, 0, false);
                // Whole turns need no work: 360 % 360 is 0 and is skipped, while 90 turns a
                // 512x384 bitmap into 384x512.
                if(rotation%360 != 0) { //If it's not already properly rotated, rotate the bitmap.
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    Bitmap rotatedThumbnail = Bitmap.createBitmap(thumbnailInfo.thumbnail, 0, 0, thumbnailInfo.thumbnail.getWidth(), thumbnailInfo.thumbnail.getHeight(), matrix, false);
                    // createBitmap may return the same instance, so the old bitmap is recycled and
                    // the source tagged only when a distinct bitmap came back; the field therefore
                    // never points to a recycled bitmap here.
                    if(rotatedThumbnail!=null&&rotatedThumbnail!=thumbnailInfo.thumbnail) {
                        if(thumbnailInfo.thumbnail!=null) {
                            thumbnailInfo.thumbnail.recycle();
                        }
                        thumbnailInfo.thumbnail = rotatedThumbnail;
                        thumbnailInfo.source = thumbnailInfo.source + " + rotate "+rotation;
                    }
                }
            }
            catch(Exception exception2) {
                GAT.SendExceptionEvent(exception2);
            }
        }
    }

    /**
     * Picks the thumbnail for one media item. The source bits gate only the MediaStore and Exif
     * steps, and the raw decode is reached whenever the earlier steps produced nothing.
     */
    private static ThumbnailInfo GetThumbnailUris(Context context, int mediaType, int source, Uri... contentUris) {
        ThumbnailInfo thumbnail = null;
        // Videos ignore source and use only the first frame from the retriever.
        if(MediaType.isVideo(mediaType)) {
            thumbnail = GetVideoThumbnailFromMediaMetadataRetrieverUris(context, contentUris);
        }
        else {
            if((source & THUMBNAIL_SOURCE_MEDIA_STORE)>0) {
                thumbnail = GetThumbnailFromMediaStoreUris(context, contentUris);
            }
            if (thumbnail == null && (source & THUMBNAIL_SOURCE_EXIF) > 0) { //Otherwise try the thumbnail embedded in Exif.
                thumbnail = GetThumbnailFromExifUris(context, contentUris);
            }
            if (thumbnail == null) { //Last try, directly with the original image itself.
                thumbnail = GetImageThumbnailRawUris(context, contentUris);
            }
        }
        // Cropping runs before rotation, so a cropped raw decode is rotated as a 512x512 square;
        // both helpers return early on a null result.
        CropThumbnailIfNeeded(thumbnail);
        // Only image and motion-photo types are rotated; videos and any other type keep their
        // orientation.
        if(MediaType.isImage(mediaType)||MediaType.isMotionPhoto(mediaType)) { //Video thumbnails are not rotated.
            RotateImageThumbnailIfNeeded(context, thumbnail, contentUris);
        }
        return thumbnail;
    }

    /**
     * Copies the item's existing thumbnail content to a newly created thumbnail file and returns
     * the new Uri string or path, or null when the file could not be created or the copy failed.
     */
    public static String CreateDuplicateThumbnailAndReturnItsPath(Context context, MediaItem mediaItem) {
        if(context==null||mediaItem==null) {
            return null;
        }
        String pathToSavedThumbnail = null;
        final int mediaType = mediaItem.getMediaType();
        final Uri contentUriOfThumbnailToCopy = Uri.parse(mediaItem.getThumbPath());
        final String thumbnailName = MediaTypeHelper.GenerateThumbnailName(mediaType);

        if(Saf.SafEnabled(context)) {
            // SelectFolderOfId is called on the same PhysicalDirectoryManager instance that then
            // creates the file, before that file is created.
            PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, mediaItem.getFolderID());
            final Uri duplicateUri = PhysicalDirectoryManager.GetInstance(context).CreateFileInThumbnailsDir(context, thumbnailName);
            if(duplicateUri!=null) {
                try {
                    if(FileHelper.CopyByUri(context, contentUriOfThumbnailToCopy, duplicateUri)) {
                        // The path is recorded only when CopyByUri reports success; an exception
                        // leaves it null.
                        pathToSavedThumbnail = duplicateUri.toString();
                    }
                }
                catch(Exception exception) {
                    GAT.SendExceptionEvent(exception);
                }
            }
        }
        else {
            final File file = Path.GetDirectoryFileThumbnailWithName(context, thumbnailName);
            try {
                // createNewFile returns false when a file of that name already exists, and then
                // nothing is copied and null is returned.
                final boolean createdSuccessfully = file.createNewFile();
                if(createdSuccessfully) {
                    // The same string is used as the copy target and as the returned path.
                    final String pathOfNewFile = Utils.PathWithFileContentProviderIfNone(file.getPath());
                    if(FileHelper.CopyByUri(context, contentUriOfThumbnailToCopy, Uri.parse(pathOfNewFile))) {
                        pathToSavedThumbnail = pathOfNewFile;
                    }
                }
            }
            catch(Exception exception) {
                GAT.SendExceptionEvent(exception);
            }
        }

        return pathToSavedThumbnail;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 and returns the new file's Uri string or path, or
     * null on failure. The outer finally recycles the bitmap on every path, including the early
     * return when the resolver is missing.
     */
    private static String SaveBitmapAsThumbnailAndReturnItsPath(Context context, Bitmap bitmap, int mediaType) {
        if(context==null||bitmap==null) {
            return null;
        }
        String pathToSavedThumbnail = null;
        final String thumbnailName = MediaTypeHelper.GenerateThumbnailName(mediaType);
        try {
            if (Saf.SafEnabled(context)) {
                final Uri contentUriOfNewFile = PhysicalDirectoryManager.GetInstance(context).CreateFileInThumbnailsDir(context, thumbnailName);
                if(contentUriOfNewFile!=null) {
                    OutputStream output = null;
                    try {
                        ContentResolver resolver = context.getContentResolver();
                        if(resolver==null) {
                            // Returning here still passes through the outer finally, so the bitmap
                            // is recycled.
                            return null;
                        }
                        output = resolver.openOutputStream(contentUriOfNewFile);
                    }
                    catch (Exception exception) {
                        GAT.SendExceptionEvent(exception);
                    }

                    if (output != null) {
                        try {
                            try {
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); //All thumbnails get saved as JPEG no matter what the thumbnailName says.
                                output.flush();
                                // Set only after compress and flush return without throwing; an
                                // error while closing afterwards is reported but keeps the path.
                                pathToSavedThumbnail = contentUriOfNewFile.toString();
                            } catch (Exception exception) {
                                GAT.SendExceptionEvent(exception);
                            }
                        }
                        finally {
                            try {
                                output.close();
                            }
                            catch (Exception exception) {
                                GAT.SendExceptionEvent(exception);
                            }
                        }
                    }
                }
            }
            else {
                final File thumbnailFile = Path.GetDirectoryFileThumbnailWithName(context, thumbnailName);
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(thumbnailFile);
                } catch (Exception exception) {
                    // On FileNotFoundException the empty file is created and opening is retried;
                    // if createNewFile returns false, both the original exception and a message
                    // are reported, output stays null and null is returned. An IOException from
                    // createNewFile reaches the outer catch.
                    if (exception instanceof FileNotFoundException) {
                        //The file could not be opened, so create it and try again.
                        boolean thumbnailCreated = thumbnailFile.createNewFile();
                        if (!thumbnailCreated) {
                            GAT.SendExceptionEvent(exception);
                            GAT.SendExceptionEvent(new Exception("Could not create empty thumbnail file as a workaround of FileOutputStream not being able to create it:" + thumbnailFile.getAbsolutePath()));
                        } else {
                            //Try again after creating the file
                            try {
                                output = new FileOutputStream(thumbnailFile);
                            } catch (Exception innerException) {
                                // Both the first and the retry failure are reported, and output
                                // stays null.
                                GAT.SendExceptionEvent(exception);
                                GAT.SendExceptionEvent(innerException);
                            }
                        }
                    } else {
                        GAT.SendExceptionEvent(exception);
                    }
                }

                if (output != null) {
                    try {
                        try {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output); //All thumbnails get saved as JPEG no matter what the thumbnailName says.
                            output.flush();
                            // Passed through Utils.PathWithFileContentProviderIfNone, as in
                            // CreateDuplicateThumbnailAndReturnItsPath.
                            pathToSavedThumbnail = Utils.PathWithFileContentProviderIfNone(thumbnailFile.getPath());
                        } catch (Exception exception) {
                            GAT.SendExceptionEvent(exception);
                        }
                    }
                    finally {
                        try {
                            output.close();
                        }
                        catch (Exception exception) {
                            GAT.SendExceptionEvent(exception);
                        }
                    }
                }
            }
        }
        catch(Exception exception) {
            GAT.SendExceptionEvent(exception);
        }
        finally {
            bitmap.recycle(); //Always recycle the input bitmap.
        }
        return pathToSavedThumbnail;
    }

    /**
     * Builds, processes and saves the thumbnail. The info is returned even when saving failed,
     * with pathToSavedThumbnail null, and null only when no bitmap was found or the arguments are
     * missing. Its thumbnail field then references a recycled bitmap, so callers should use the
     * saved path rather than draw it.
     */
    public static ThumbnailInfo GenerateAndSaveThumbnail(Context context, int mediaType, int source, Uri... contentUris) {
        if(context==null||contentUris==null||contentUris.length==0) {
            return null;
        }
        final ThumbnailInfo thumbnailInfo = GetThumbnailUris(context, mediaType, source, contentUris);
        if(thumbnailInfo!=null&&thumbnailInfo.thumbnail!=null) {
            thumbnailInfo.pathToSavedThumbnail = SaveBitmapAsThumbnailAndReturnItsPath(context, thumbnailInfo.thumbnail, mediaType); //Saving also recycles the bitmap.
        }
        return thumbnailInfo;
    }

    /**
     * Recycles the bitmap but leaves the field set; recycling an already recycled Bitmap has no
     * further effect, so calling this after GenerateAndSaveThumbnail changes nothing.
     */
    public static void Recycle(ThumbnailInfo thumbnailInfo) {
        if(thumbnailInfo!=null) {
            if(thumbnailInfo.thumbnail!=null) {
                try {
                    thumbnailInfo.thumbnail.recycle();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
    }

}
