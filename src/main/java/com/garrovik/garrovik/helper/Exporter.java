/*
 * Exports media items out of the app in four ways: copying them into the public Pictures
 * directory, sharing them through a system chooser, placing them on the clipboard, and duplicating
 * them into private storage for the editor. Each path first copies the source into an app-owned
 * file. Where an orientation is known, it then rotates the copy, either by rewriting its EXIF
 * orientation tag or, when the file has no EXIF, by re-encoding rotated pixels over it. Share and
 * clipboard copies go to the cache directory, which is emptied at the start of each batch, and are
 * exposed as file-provider URIs recorded in lastSharedMediaItems. Share and clipboard work runs
 * off the UI thread through Utils.runAsync, with toasts and clipboard writes posted back through
 * runOnUiThread.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import androidx.exifinterface.media.ExifInterface;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.dao.FileProviderManager;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.fragments.FileCopyErrorHandler;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static; lastSharedMediaItems is the only state shared between calls.
 */
public class Exporter {

    // Maps the shared file provider uri to the id of the media item it was created from
    public static Map<Uri, Long> lastSharedMediaItems = new HashMap<>();

    /**
     * Copies the item into the public Pictures directory and, on success, asks the media scanner
     * to index the new file so gallery apps can see it.
     */
    public static UFS.FileCopyResult saveToMainGallery(Context context, MediaItem mediaItem) {
        // A null argument yields a fresh FileCopyResult without touching storage.
        if (context == null || mediaItem == null)
            return new UFS.FileCopyResult();

        UFS.FileCopyResult fileCopyResult = copyMediaItemToMainGallery(context, mediaItem);

        // The scanner broadcast is sent only when the copy succeeded and produced a destination,
        // because a failed copy leaves nothing to index.
        if (fileCopyResult.isSuccess && fileCopyResult.destinationUri != null)
            MediaStoreHelper.SendMediaScannerBroadcastForUri(context, fileCopyResult.destinationUri, mediaItem.getMimeType());

        return fileCopyResult;
    }

    /**
     * Makes an exported copy display upright. A file with EXIF gets only its orientation tag
     * rewritten in place. A file without EXIF is decoded, rotated in pixels, re-encoded and copied
     * over the destination. The original's other EXIF data is then restored onto that copy.
     */
    private static void RotateExportedMediaItemIfNeeded(Context context, int neededRotationDeg, Uri originalUri, String destinationUri, boolean destinationIsTemporaryNonEditorImage) {
        // A rotation of 0 needs no work; a null destination has nothing to rotate.
        if (context == null || neededRotationDeg == 0 || destinationUri == null)
            return;

        // The destination may arrive as a plain absolute path, so it is passed through
        // Utils.PathWithFileContentProviderIfNone before parsing, and the same Uri serves both
        // branches.
        Uri correctedDestinationUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(destinationUri));

        if (ExifUtils.hasEXIF(context, correctedDestinationUri)) {
            // The requested rotation is recomputed against the destination file before it is
            // mapped to an EXIF orientation value.
            neededRotationDeg = Utils.neededRotationDeg(context, correctedDestinationUri, neededRotationDeg, destinationIsTemporaryNonEditorImage);
            int neededOrientationEXIF = getRequiredEXIFOrientation(neededRotationDeg);

            ParcelFileDescriptor parcelFileDescriptor = null;
            InputStream inputStream = null;
            ExifInterface exif = null;

            try {
                // From API 30 the file is opened read-write through the content resolver so
                // ExifInterface can save into it; older versions open the filesystem path
                // directly.
                if (Build.VERSION.SDK_INT >= 30) {
                    try {
                        parcelFileDescriptor = context.getContentResolver().openFileDescriptor(correctedDestinationUri, "rw", null);
                        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                        exif = new ExifInterface(fileDescriptor);
                    } catch (Exception exception) {
                        // Fall back to reading the exif data from a stream
                        try {
                            inputStream = context.getContentResolver().openInputStream(correctedDestinationUri);
                            exif = new ExifInterface(inputStream);
                        } catch (Exception exceptionOnSDK30Fallback) {
                            // Both the descriptor failure and the stream failure are reported;
                            // exif stays null, so no tag is written.
                            GAT.SendExceptionEvent(exception);
                            GAT.SendExceptionEvent(exceptionOnSDK30Fallback);
                        }
                    }
                } else {
                    // This path only works when the Uri's path is a real file on disk.
                    exif = new ExifInterface(correctedDestinationUri.getPath());
                }

                if (exif != null) {
                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(neededOrientationEXIF));
                    try {
                        exif.saveAttributes();
                    } catch (Exception exception) {
                        GAT.SendExceptionEvent(exception);
                    }
                }

                // Streams are closed only after saveAttributes, because an ExifInterface built
                // from a descriptor writes its changes back through that same descriptor.
                if(inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception exception) {
                        GAT.SendExceptionEvent(exception);
                    }
                }

                if (parcelFileDescriptor != null) {
                    try {
                        parcelFileDescriptor.close();
                    }
                    catch (Exception exception) {
                        GAT.SendExceptionEvent(exception);
                    }
                }
            } catch (Exception exception) {
                // Any other failure is reported and swallowed, leaving the exported copy unrotated
                // rather than failing the export.
                GAT.SendExceptionEvent(exception);
            }
        } else {
            Uri newUri = null;
            try {
                // The rotated bitmap is written as a temporary JPEG in the cache directory and
                // recycled right away, since only the saved file is needed from here on.
                final Bitmap bitmap = rotateBitmapFileWithoutExif(context, correctedDestinationUri, neededRotationDeg);
                if (bitmap != null) {
                    newUri = saveTempImageToInternalStorage(context, bitmap);
                    bitmap.recycle();
                    // saveTempImageToInternalStorage returns a scheme-less path Uri, so it is
                    // turned back into a path and then into a file-provider Uri that UFS can read.
                    if (newUri != null)
                        newUri = FileProviderManager.GetProviderUri(context, Utils.WrapperForUriGetPath(newUri));
                }
            } catch (Exception exception) {
                GAT.SendExceptionEvent(exception);
            }

            if (newUri != null) {
                try {
                    // The rotated JPEG overwrites the exported copy at the original destination,
                    // so callers keep the Uri they already hold.
                    UFS.copyFileWithLastModifiedDateOfSource(context, newUri, correctedDestinationUri, null);
                } catch (Exception exception) {
                    GAT.SendExceptionEvent(exception);
                }

                try {
                    // Re-encoding through Bitmap.compress drops the EXIF block, so metadata is
                    // copied back from the original, except orientation, because the pixels are
                    // already upright.
                    ExifUtils.copyExifDataToAnotherUriWithoutOrientation(context, originalUri, correctedDestinationUri);
                } catch (Exception exception) {
                    GAT.SendExceptionEvent(exception);
                }
            }
        }
    }

    /**
     * Creates a uniquely named empty file in Pictures, streams the source into it with the shared
     * progress dialog, and rotates the result; failures are stored in the returned result's e
     * field.
     */
    private static UFS.FileCopyResult copyMediaItemToMainGallery(Context context, MediaItem mediaItem) {
        Uri startUri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem);
        String filename = mediaItem.getName();
        UFS.FileCopyResult fileCopyResult = new UFS.FileCopyResult();

        // The public Pictures directory is created if absent; the later createNewFile fails if
        // that did not work.
        File targetDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        if (!targetDir.exists()) {
            Utils.LocalMkDirs(targetDir);
        }

        // Without a name the file gets a second-resolution timestamp (yyyyMMdd_HHmmss) plus
        // ".unknown", so a later export of another unnamed item gets a different name.
        if (filename == null) {
            Date date = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            filename = formatter.format(date) + ".unknown";
        }

        File destinationFile = VerifyUniqueName(targetDir, filename);
        String destinationUri = null;

        try {
            // createNewFile returns false when the file exists, which VerifyUniqueName should have
            // prevented; that case becomes an exception recorded in the result.
            if(destinationFile.createNewFile()) {
                destinationUri = destinationFile.getAbsolutePath();
                fileCopyResult = UFS.copyFileWithLastModifiedDateOfSource(context, startUri, Uri.parse(Utils.PathWithFileContentProviderIfNone(destinationUri)), ProgressTrackerDialog.getInstance());
            }
            else {
                throw new Exception("createNewFileFailed: File '" + destinationFile.getAbsolutePath() + "' already exists although the name '" + filename + "' should be unique in the target directory. This normally gets resolved by rebooting the device, so probably we should inform the user to do that.");
            }
        } catch (Exception exception) {
            fileCopyResult.e = exception;
            GAT.SendExceptionEvent(exception);
        }

        // Rotation runs only after a successful copy; false marks this as a persistent gallery
        // file, not a temporary one.
        if(fileCopyResult.isSuccess)
            RotateExportedMediaItemIfNeeded(context, mediaItem.getOrientation(), startUri, destinationUri,false);

        return fileCopyResult;
    }

    /**
     * Any media type not recognised as video is treated as an image.
     */
    public static String mediaTypeToMimeWildcard(int mediaType) {
        if(MediaType.isVideo(mediaType))
            return "video/*";
        else
            return "image/*";
    }

    /**
     * Picks the first free name by inserting a counter before the extension, with the extension
     * including its dot. For example, if "beach.jpg" and "beach (2).jpg" exist, the result is
     * "beach (3).jpg"; numbering starts at 2 because the counter is pre-incremented from 1.
     */
    public static File VerifyUniqueName(File targetDir, String name) {
        String extension = Path.GetExtensionFromPath(name);
        String nameWithoutExtension = Path.GetFilenameWithoutExtensionFromPath(name);

        File newFile = new File(targetDir, nameWithoutExtension + extension);

        int i = 1;
        // The loop tries at most the suffixes (2) through (999); after that the last candidate is
        // returned whether or not it exists.
        while (newFile.exists() && ++i < 1000)
            newFile = new File(targetDir, nameWithoutExtension + " (" + i + ")" + extension);

        return newFile;
    }

    /**
     * Wraps the single item in a mutable list so both overloads share one code path.
     */
    public static void share(Context context, Activity activity, MediaItem mediaItem) {
        share(context, activity, new ArrayList<>(Collections.singletonList(mediaItem)));
    }

    /**
     * Copies every item to a shareable cache Uri in the background, then opens a chooser with
     * ACTION_SEND or ACTION_SEND_MULTIPLE. On API 30+, a SecurityException during copying shows
     * the external-storage dialog instead.
     */
    public static void share(final Context context, final Activity activity, final ArrayList<MediaItem> mediaItems) {
        if(context == null || activity == null || mediaItems == null || mediaItems.isEmpty())
            return;

        // The item count is passed to the spinner only when more than one item is shared; a single
        // item passes 0.
        SpinnerProgressTracker pt = new SpinnerProgressTracker(activity, 250, 0, (mediaItems.size() > 1 ? mediaItems.size() : 0));
        pt.onProcessStarted();

        Utils.runAsync(() -> {
            ArrayList<UFS.FileCopyResult> fileCopyResults = getShareableFileProviderUris(context, mediaItems, pt);

            ArrayList<Uri> newUris = new ArrayList<>();

            boolean accessToReliableAndroid30CopyModeFailed = false;
            for(UFS.FileCopyResult fileCopyResult : fileCopyResults) {
                if(fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) {
                    newUris.add(fileCopyResult.destinationUri);
                }

                // A SecurityException is recognised from the exception's string form; one such
                // failure is enough to replace the share with the dialog, even if other items
                // copied fine.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !fileCopyResult.isSuccess && fileCopyResult.e != null && fileCopyResult.e.toString().contains("SecurityException"))
                    accessToReliableAndroid30CopyModeFailed = true;
            }

            // The spinner is finished before any dialog, toast or chooser appears.
            pt.onProcessFinished();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && accessToReliableAndroid30CopyModeFailed) {
                FileCopyErrorHandler fileCopyErrorHandler = new FileCopyErrorHandler();
                // The dialog's multi-selection flag counts copy results, which omit null items.
                fileCopyErrorHandler.multiSelection = fileCopyResults.size() > 1;
                fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
            }
            else {
                // Every copy failed, so the failure is reported and a toast is shown on the UI
                // thread.
                if (newUris.isEmpty()) {
                    GAT.SendExceptionEvent(new Exception("Exporter.ExportShare: mediaItems.size() == " + mediaItems.size() + " but newUris.size() == 0"));

                    activity.runOnUiThread(
                        () -> Utils.ShowToastMessage(activity, R.string.sharing_error_title, 1000)
                    );
                }
                else {
                    Intent sharingIntent = new Intent();

                    // The read grant lets the receiving app open the file-provider URIs.
                    sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Single versus multiple is decided by successful copies, not selection size;
                    // selecting three items where two fail sends one ACTION_SEND.
                    boolean singleShare = (newUris.size() == 1);

                    if (singleShare) {
                        sharingIntent.setAction(Intent.ACTION_SEND);
                        // The type of the item that was actually copied is used for a single share.
                        sharingIntent.setType(firstSharedMediaItem(mediaItems, fileCopyResults).getExportMimeType());

                        sharingIntent.putExtra(Intent.EXTRA_STREAM, newUris.get(0));
                    } else {
                        sharingIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        // The multi-share type is derived from the whole selection, including
                        // items whose copy failed.
                        sharingIntent.setType(getExportMimeType(mediaItems));

                        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, newUris);
                    }

                    // HandledActivity is told in advance that a foreign activity is about to take
                    // over.
                    if (activity instanceof HandledActivity)
                        ((HandledActivity) activity).WillStartNonHandledActivity();

                    context.startActivity(Intent.createChooser(sharingIntent, singleShare ? context.getString(R.string.export_share_to_1) : context.getString(R.string.export_share_to_n)));
                    GAT.sendEvent(GAT.CAT_Image, (singleShare ? "Share2Single" : "Share2Multi"));
                }
            }
        });
    }

    /**
     * Single-item convenience wrapper around the list overload.
     */
    public static void copyToClipboard(Context context, Activity activity, MediaItem mediaItem) {
        copyToClipboard(context, activity, new ArrayList<>(Collections.singletonList(mediaItem)));
    }

    /**
     * Shares the copy and SecurityException handling of share(), but puts the resulting URIs on
     * the system clipboard instead of opening a chooser.
     */
    public static void copyToClipboard(Context context, Activity activity, final ArrayList<MediaItem> mediaItems) {
        if (context == null || activity == null || mediaItems == null || mediaItems.isEmpty())
            return;

        SpinnerProgressTracker pt = new SpinnerProgressTracker(activity, 250, 0, (mediaItems.size() > 1 ? mediaItems.size() : 0));
        pt.onProcessStarted();

        Utils.runAsync(() -> {
            ArrayList<UFS.FileCopyResult> fileCopyResults = getShareableFileProviderUris(context, mediaItems, pt);

            ArrayList<Uri> newUris = new ArrayList<>();

            boolean accessToReliableAndroid30CopyModeFailed = false;
            for (UFS.FileCopyResult fileCopyResult : fileCopyResults) {
                if(fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) {
                    newUris.add(fileCopyResult.destinationUri);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !fileCopyResult.isSuccess && fileCopyResult.e != null && fileCopyResult.e.toString().contains("SecurityException"))
                    accessToReliableAndroid30CopyModeFailed = true;
            }

            pt.onProcessFinished();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && accessToReliableAndroid30CopyModeFailed) {
                FileCopyErrorHandler fileCopyErrorHandler = new FileCopyErrorHandler();
                fileCopyErrorHandler.multiSelection = fileCopyResults.size() > 1;
                fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
            }
            else {
                if (newUris.isEmpty()) {
                    GAT.SendExceptionEvent(new Exception("Exporter.copyToClipboard: mediaItems.size() == " + mediaItems.size() + " but newUris.size() == 0"));

                    activity.runOnUiThread(
                            () -> Utils.ShowToastMessage(activity, R.string.copying_to_clipboard_error_title, 1000)
                    );
                }
                else {
                    // Set the clipboard content on the UI thread
                    activity.runOnUiThread(
                            () -> {
                                try {
                                    // ClipboardManager is used on the UI thread, inside this
                                    // runOnUiThread block.
                                    ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (clipboardManager == null) {
                                        GAT.SendExceptionEvent(new Exception("Exporter.copyToClipboard: Clipboard service is not available"));
                                    }
                                    else {
                                        // The clip is declared as a URI list; the first Uri seeds
                                        // the ClipData and the rest are appended in selection
                                        // order.
                                        ClipData clip = new ClipData(context.getString(R.string.clipboard_data_label),
                                                new String[]{ClipDescription.MIMETYPE_TEXT_URILIST},
                                                new ClipData.Item(newUris.get(0)));

                                        for(int i = 1; i < newUris.size(); i++)
                                            clip.addItem(new ClipData.Item(newUris.get(i)));

                                        clipboardManager.setPrimaryClip(clip);

                                        GAT.sendEvent(GAT.CAT_Image, (newUris.size() == 1 ? "Copy2CbSingle" : "Copy2CbMulti"));
                                    }
                                } catch (Exception exception) {
                                    // Any failure while building or setting the clip is reported
                                    // and shown as a toast; this already runs on the UI thread.
                                    GAT.SendExceptionEvent(exception);

                                    Utils.ShowToastMessage(activity, R.string.copying_to_clipboard_error_title, 1000);
                                }
                            }
                    );
                }
            }
        });
    }

    /**
     * Finds the item behind the first successful copy. The index advances only for non-null items
     * because getShareableFileProviderUris adds no result for null entries, keeping both lists
     * aligned.
     */
    private static MediaItem firstSharedMediaItem(List<MediaItem> mediaItems, List<UFS.FileCopyResult> fileCopyResults) {
        int i = 0;
        for (MediaItem m : mediaItems) {
            if (m == null)
                continue;
            UFS.FileCopyResult r = fileCopyResults.get(i++);
            if (r.isSuccess && r.destinationUri != null)
                return m;
        }
        // share() only calls this when exactly one Uri was produced, so a successful item exists
        // there.
        return null;
    }

    /**
     * Copies a file for the editor. Originals go to the files directory, which this code does not
     * empty; working copies go to the cache after it is emptied. The result's destination is
     * replaced by a file-provider Uri.
     */
    public static UFS.FileCopyResult DuplicateMediaFileForEditor(Context context, Uri startUri, int neededRotationDeg, boolean outputIsMediaItemOriginal) {
        UFS.FileCopyResult fileCopyResult = null;

        if (outputIsMediaItemOriginal)
            fileCopyResult = copyToAppFilesDir(context, startUri);
        else {
            Utils.EmptyAppInternalCacheDir(context);
            fileCopyResult = copyToAppCacheDir(context, startUri);
        }

        if (fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) {
            // The raw path string is kept for rotation, which operates on the file itself, while
            // the caller receives the provider Uri.
            String destinationUri = fileCopyResult.destinationUri.toString();
            fileCopyResult.destinationUri = FileProviderManager.GetProviderUri(context, destinationUri);

            // A rotation of -1 means the caller wants no orientation handling at all.
            if (fileCopyResult.destinationUri != null && neededRotationDeg != -1) {
                RotateExportedMediaItemIfNeeded(context, neededRotationDeg, startUri, destinationUri, true);
            }
        }

        return fileCopyResult;
    }

    /**
     * Same copy rules as DuplicateMediaFileForEditor, but the thumbnail is never rotated.
     */
    public static UFS.FileCopyResult DuplicateMediaThumbnailFileForEditor(Context context, Uri startUri, boolean outputIsMediaItemOriginal) {
        UFS.FileCopyResult fileCopyResult = null;

        if(outputIsMediaItemOriginal)
            fileCopyResult = copyToAppFilesDir(context, startUri);
        else {
            Utils.EmptyAppInternalCacheDir(context);
            fileCopyResult = copyToAppCacheDir(context, startUri);
        }

        if(fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) {
           fileCopyResult.destinationUri = FileProviderManager.GetProviderUri(context, fileCopyResult.destinationUri.toString());
        }

        return fileCopyResult;
    }

    /**
     * Returns a rotated, immutable copy of the decoded image, or null if the file cannot be
     * decoded or rotation fails.
     */
    private static Bitmap rotateBitmapFileWithoutExif(Context context, Uri uri, int neededRotationDeg) {
        if (context == null || uri == null)
            return null;

        // decodeFile takes the Uri's path, so only file-backed URIs decode here.
        Bitmap source = BitmapFactory.decodeFile(uri.getPath());
        if (source != null) {
            try {
                Matrix matrix = new Matrix();

                if (neededRotationDeg != 0) {
                    // Reducing modulo 360 turns 450 into 90; Java keeps the sign, so -450 becomes
                    // -90, which the matrix treats as counter-clockwise.
                    matrix.preRotate(neededRotationDeg % 360);
                }

                // Filtering smooths pixels; for multiples of 90 the width and height simply swap.
                Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                // The copy keeps the source's pixel configuration and is immutable.
                Bitmap configBitmap = bitmap.copy(source.getConfig(), false);
                return configBitmap;
            } catch (Exception exception) {
                GAT.SendExceptionEvent(exception);
            } finally {
                // The decoded source is recycled on every path once the rotated copy exists or
                // creation failed.
                source.recycle();
            }
        }

        return null;
    }

    /**
     * Maps a clockwise rotation to an EXIF orientation constant after reducing it modulo 360. For
     * example, 450 reduces to 90 and gives ROTATE_90, and -90 equals a clockwise 270 and gives
     * ROTATE_270. Any value that is not a multiple of 90, such as 45, gives UNDEFINED.
     */
    private static int getRequiredEXIFOrientation(int neededRotationDeg) {
        switch (neededRotationDeg % 360) {
            case -270:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case -90:
            case 270:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case 0:
                return ExifInterface.ORIENTATION_NORMAL;
            case 90:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case 180:
            case -180:
                return ExifInterface.ORIENTATION_ROTATE_180;
        }

        return ExifInterface.ORIENTATION_UNDEFINED;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into the cache directory, named by a millisecond
     * timestamp to avoid colliding with earlier temp images.
     */
    private static Uri saveTempImageToInternalStorage(Context context, Bitmap bitmap) {
        if (context == null || bitmap == null)
            return null;

        final String simpleDateFormat = "yyyyMMddHHmmssSSS";
        final SimpleDateFormat format = new SimpleDateFormat(simpleDateFormat);
        String filename = format.format(new Date()) + ".jpg";
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getCacheDir();
        File destinationFile = new File(directory, filename);
        OutputStream fos;
        boolean saved = false;
        try {
            fos = new FileOutputStream(destinationFile);
            saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            try {
                fos.flush();
            } catch (Exception exception) {
                // A failed flush or close marks the save as failed even if compress reported
                // success, since the file may be incomplete.
                saved = false;
                GAT.SendExceptionEvent(exception);
            }

            try {
                fos.close();
            } catch (Exception exception) {
                saved = false;
                GAT.SendExceptionEvent(exception);
            }
        } catch (IOException exception) {
            GAT.SendExceptionEvent(exception);
        }
        // The returned Uri is the bare absolute path with no scheme; callers must convert it
        // before handing it to a content resolver.
        return saved ? Uri.parse(destinationFile.getAbsolutePath()) : null;
    }

    public static String getExportMimeType(List<MediaItem> mediaItems) {
        boolean foundAtLeastOneImage = false;
        boolean foundAtLeastOneVideo = false;
        boolean foundAtLeastOneOther = false;

        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem != null) {
                if (mediaItem.isImage() || mediaItem.isMotionPhoto())
                    foundAtLeastOneImage = true;
                else if (mediaItem.isVideo())
                    foundAtLeastOneVideo = true;
                else
                    foundAtLeastOneOther = true;
            }
        }

        String mimeType;

        if (foundAtLeastOneImage && !foundAtLeastOneVideo && !foundAtLeastOneOther)
            mimeType = "image/*";
        else if (foundAtLeastOneVideo && !foundAtLeastOneImage && !foundAtLeastOneOther)
            mimeType = "video/*";
        else
            mimeType = "*/*"; // use the most generic share mime type for mixed selections
        return mimeType;
    }

    /**
     * Copies startUri into the given private directory under the source's own filename and returns
     * the copy result. A null argument, a file that cannot be created, or an exception each return
     * an empty result.
     */
    private static UFS.FileCopyResult copyToAppInternalDirectory(Context context, Uri startUri, File targetAppInternalDirectory) {
        UFS.FileCopyResult fileCopyResult = new UFS.FileCopyResult();

        if(context == null || startUri == null)
            return fileCopyResult;

        File destinationFile = null;

        try {
            Uri startUriCorrected = Utils.ensureUriIsCorrect(startUri);

            // The destination reuses the source filename; an existing file of that name is deleted
            // first by CreateTempFileWithDesiredNameIn.
            destinationFile = CreateTempFileWithDesiredNameIn(targetAppInternalDirectory, Path.GetFilenameFromUri(context, startUriCorrected));

            // This returns an empty result, like the null-argument check above.
            if(destinationFile == null) {
                return fileCopyResult;
            }

            // The destination path is wrapped as a Uri so UFS can open both ends the same way.
            fileCopyResult = UFS.copyFileWithLastModifiedDateOfSource(context, startUriCorrected, Utils.UriPathWithFileContentProviderIfNone(destinationFile.getAbsolutePath()), null);

        } catch (Exception exception) {
            // After an exception the result is whatever was last assigned, normally the empty one.
            GAT.SendExceptionEvent(exception);
        }

        return fileCopyResult;
    }

    /**
     * Cache-directory copies are the ones cleared by Utils.EmptyAppInternalCacheDir.
     */
    private static UFS.FileCopyResult copyToAppCacheDir(Context context, Uri startUri) {
        return copyToAppInternalDirectory(context, startUri, context.getCacheDir());
    }

    /**
     * Files-directory copies are used when the editor's output replaces the original.
     */
    private static UFS.FileCopyResult copyToAppFilesDir(Context context, Uri startUri) {
        return copyToAppInternalDirectory(context, startUri, context.getFilesDir());
    }

    /**
     * Creates a uniquely named empty file with the "Garrovik" prefix and the given suffix,
     * returning null if creation throws.
     */
    private static File CreateTempFileIn(File targetDir, String extensionWithDot) {
        File tempFile = null;

        try {
            tempFile = File.createTempFile("Garrovik", extensionWithDot, targetDir);
        } catch (Exception exception) {
            GAT.SendExceptionEvent(exception);
        }
        return tempFile;
    }

    /**
     * Returns a file with the desired name when possible. An existing file is deleted and
     * recreated empty. If deletion fails, the existing file is returned as is and later
     * overwritten by the copy. If creation returns false, a generated temp name with the same
     * extension is used instead.
     */
    private static File CreateTempFileWithDesiredNameIn(File targetDir, String targetFilenameWithExtension) {
        File tempFile = null;

        try {
            tempFile = new File(targetDir, targetFilenameWithExtension);

            boolean tempFileExists = tempFile.exists();

            if (tempFileExists) {
                // tempFileExists stays true only when deletion failed, which skips createNewFile.
                tempFileExists = !tempFile.delete();
            }

            // Fall back to a generated temp file name if the desired file can't be created
            if (!tempFileExists && !tempFile.createNewFile()) {
                tempFile = CreateTempFileIn(targetDir, Path.GetExtensionFromPath(targetFilenameWithExtension));
            }
        } catch (Exception exception) {
            // If an exception is thrown, tempFile may still be the desired-name File even though
            // it was never created.
            GAT.SendExceptionEvent(exception);
        }
        return tempFile;
    }

    /**
     * Empties the cache once, then copies each non-null item into it and collects one result per
     * non-null item. The progress tracker advances once per entry.
     */
    public static ArrayList<UFS.FileCopyResult> getShareableFileProviderUris(Context context, List<MediaItem> mediaItems, ProgressTracker pt) {
        lastSharedMediaItems.clear();

        ArrayList<UFS.FileCopyResult> fileCopyResults = new ArrayList<>();

        if(context != null  && mediaItems != null) {
            // The cache is emptied before the loop, not per item, so all copies of this batch
            // coexist.
            Utils.EmptyAppInternalCacheDir(context);

            for (MediaItem m : mediaItems) {
                // Progress advances for null entries too, so the tracker reaches the full
                // selection size.
                if (pt != null)
                    pt.increaseProgress(1).onProgressUpdate();

                // Null items add no result, so the returned list can be shorter than the input.
                if (m != null) {
                    fileCopyResults.add(getShareableFileProviderUri(context, m));
                }
            }
        }

        return fileCopyResults;
    }

    /**
     * Builds an intent whose action string is the app's package name, carrying one shareable Uri
     * with read permission. mediaItem must be non-null because its media type is read
     * unconditionally.
     */
    public static Intent getShareIntentForSingleMediaItem(Activity activity, MediaItem mediaItem) {
        lastSharedMediaItems.clear();

        Intent shareIntent = new Intent(activity.getApplicationContext().getPackageName());
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        UFS.FileCopyResult fileCopyResult = getShareableFileProviderUri(activity, mediaItem);

        // If the copy failed, destinationUri is null and the intent carries only a type.
        shareIntent.setDataAndType(fileCopyResult.destinationUri, mediaTypeToMimeWildcard(mediaItem.getMediaType()));

        return shareIntent;
    }

    /**
     * Copies one item into the cache, converts the copy to a file-provider Uri, rotates it to its
     * recorded orientation and records the Uri against the item's id.
     */
    public static UFS.FileCopyResult getShareableFileProviderUri(Context context, MediaItem mediaItem) {
        UFS.FileCopyResult fileCopyResult = new UFS.FileCopyResult();

        if(context != null  && mediaItem != null) {
            Uri startUri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, mediaItem);

            if (startUri != null) {
                fileCopyResult = copyToAppCacheDir(context, startUri);

                if (fileCopyResult.isSuccess && fileCopyResult.destinationUri != null) {
                    String destinationUri = fileCopyResult.destinationUri.toString();

                    // Special characters in the path are encoded before the provider Uri is built
                    // from it.
                    if (Utils.ContainsUnEncodedSpecialCharacters(destinationUri)) {
                        destinationUri = Utils.EncodeSpecialCharactersIfPresent(destinationUri);
                    }
                    fileCopyResult.destinationUri = FileProviderManager.GetProviderUri(context, destinationUri);

                    // Rotation works on the cache path string, while EXIF is restored from the
                    // original startUri.
                    RotateExportedMediaItemIfNeeded(context, mediaItem.getOrientation(), startUri, destinationUri, true);

                    // The map is keyed by the provider Uri that was handed out, so a later lookup
                    // by that Uri finds the source item's id.
                    lastSharedMediaItems.put(fileCopyResult.destinationUri, mediaItem.getId());
                }
            }
        }

        return fileCopyResult;
    }
}
