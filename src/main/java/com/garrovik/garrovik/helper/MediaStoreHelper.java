/*
 * Maps content and document URIs to MediaStore image or video rows, then reads, resolves or
 * deletes those rows, and also requests media rescans and user-confirmed deletions. Lookups are
 * layered: the document ID ("type:id") is tried first, then the last URI path segment as a bare
 * id, then the display name and size read from the URI itself; where the media type is unknown,
 * the images table is tried before the video table. The By* methods run the actual ContentResolver
 * queries against the external images or video table, and the Direct, Indirect and
 * GetMediaStoreUri paths share them. StartMediaStoreDeleteRequest uses GetMediaStoreUri to turn
 * rejected URIs into MediaStore URIs before retrying. No state is kept between calls; most
 * failures are swallowed or passed to GAT.SendExceptionEvent and come back as false or null.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.garrovik.garrovik.filesystem.FilePath;
import com.garrovik.garrovik.importer.MediaType;

import java.util.ArrayList;

/**
 * All members are static and there are no fields, so any caller holding a Context can use them; a
 * null context ends every method early with false, null or no action.
 */
public class MediaStoreHelper
{
    /**
     * Parses the document ID of a document URI as "type:id", writing the type to slot 0 and the id
     * to slot 1. The array must hold at least two entries, because both slots are cleared before
     * the try block. Example: ID "image:1234" gives {"image","1234"} and true, while ID
     * "primary:DCIM/a.jpg" is rejected because its second part contains a dot. Any exception,
     * including one for a non-document URI, yields false with both slots null.
     */
    public static boolean GetMediaIdFromUriDirect(Context context, Uri uri, String[] out_resolvedMediaIdAndFilePath /*[0]=type [1]=fileId*/)
    {
        if (context == null || uri == null || out_resolvedMediaIdAndFilePath == null)
        {
            return false;
        }

        out_resolvedMediaIdAndFilePath[0] = null;
        out_resolvedMediaIdAndFilePath[1] = null;

        try
        {
            final String id = DocumentsContract.getDocumentId(uri);

            // A percent-encoded colon is split on when present, otherwise a plain one. Parts after
            // the second are ignored, so "video:12:x" yields type "video" and id "12".
            String[] split = id.contains("%3A") ? id.split("%3A") : id.split(":");

            // An ID with no separator, such as "root", produces a single part and is rejected.
            if (split.length < 2)
            {
                return false;
            }

            // Check if the second item contains a '.', which indicates it's a document name, not an ID
            String maybeDocName = split[1];

            if (maybeDocName != null && maybeDocName.contains("."))
            {
                // This is a document name, not an ID
                return false;
            }

            out_resolvedMediaIdAndFilePath[0] = split[0];
            out_resolvedMediaIdAndFilePath[1] = split[1];

            return true;
        }
        catch (Exception ignore)
        {
        }

        return false;
    }

    public static boolean GetMediaIdFromUriIndirect(Context context, Uri uri, String[] out_resolvedMediaId /*[1]=mediaId*/)
    {
        if (context == null || uri == null || out_resolvedMediaId == null)
        {
            return false;
        }

        out_resolvedMediaId[0] = null;
        out_resolvedMediaId[1] = null;

        try
        {
            String uriPath = uri.toString();
            int lastSlashIndex = uriPath.lastIndexOf("/");
            int lastEncodedSlashIndex = uriPath.lastIndexOf("%2F");
            if (lastEncodedSlashIndex > lastSlashIndex)
            {
                lastSlashIndex = lastEncodedSlashIndex;
            }
            String possibleId = null;
            // With no separator at all, possibleId stays null and the method returns false.
            if (lastSlashIndex >= 0)
            {
                possibleId = uriPath.substring(lastSlashIndex + 1);
            }
            if (possibleId != null)
            {
                // Filenames have dots. Reject them!
                if (!possibleId.contains(".") &&
                    !possibleId.contains("%3A") &&
                    !possibleId.contains(":"))
                {
                    out_resolvedMediaId[1] = possibleId;

                    return true;
                }
            }
        }
        catch (Exception ignore)
        {
        }

        return false;
    }

    /**
     * Deletes the MediaStore row behind a URI in two stages. First it uses the document ID, where
     * "image" or "video" picks the table (type 1 or 2 is passed). If that did not delete exactly
     * one row, it uses the last path segment, tried against the images table and then the video
     * table. Returns true only when a delete removed one row.
     */
    public static boolean RemoveMediaFileFromMediaStoreDirect(Context context, Uri uri)
    {
        if (context == null || uri == null)
        {
            return false;
        }

        boolean hasWorked = false;

        try
        {
            // First see if we can use the document-id (doc-id or media-id)
            String id = DocumentsContract.getDocumentId(uri);

            String[] split = id.contains("%3A") ? id.split("%3A") : id.split(":");

            // Only the first two parts are used. An ID such as "primary:DCIM" matches neither
            // branch, so hasWorked stays false and the second stage runs.
            if (split.length >= 2)
            {
                String type = split[0]; // image, video, etc.
                String docId = split[1];

                if ("image".equals(type))
                {
                    hasWorked = RemoveMediaFileFromMediaStoreById(context, docId, 1);
                }
                else if ("video".equals(type))
                {
                    hasWorked = RemoveMediaFileFromMediaStoreById(context, docId, 2);
                }
            }
        }
        catch (IllegalArgumentException ignore)
        {
            // The URI is not "document-id". No sweat.
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        try
        {
            // If the URI is not "document-id", try to see if the last path segment
            // is a possible ID and try to use it.
            if (!hasWorked)
            {
                String uriPath = uri.toString();
                int lastSlashIndex = uriPath.lastIndexOf("/");
                // The encoded separator is consulted only when no plain "/" exists anywhere in the
                // string, unlike GetMediaIdFromUriIndirect, which takes the later of the two.
                if (lastSlashIndex == -1)
                {
                    lastSlashIndex = uriPath.lastIndexOf("%2F"); // If simple "/" is not found, try with the encoded "/" ("%2F")
                }
                String possibleId = null;
                if (lastSlashIndex >= 0)
                {
                    possibleId = uriPath.substring(lastSlashIndex + 1);

                    if (possibleId != null)
                    {
                        // Filenames have dots. Reject them!
                        if (possibleId.lastIndexOf('.') == -1)
                        {
                            // The images table is tried first, and the video table is queried only
                            // if no image row was deleted. For example, an id "42" that exists
                            // only as a video fails the first call and succeeds in the second.
                            hasWorked = RemoveMediaFileFromMediaStoreById(context, possibleId, 1);

                            if (!hasWorked)
                            {
                                hasWorked = RemoveMediaFileFromMediaStoreById(context, possibleId, 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return hasWorked;
    }

    /**
     * Resolves the URI the same way as RemoveMediaFileFromMediaStoreDirect but returns the
     * matching media content URI instead of deleting, or null. For document ID "video:77" the
     * result is the external video content URI with 77 appended, provided such a row exists.
     */
    public static Uri GetMediaFileUriFromMediaStoreDirect(Context context, Uri uri)
    {
        if (context == null || uri == null)
        {
            return null;
        }

        Uri mediaUri = null;

        try
        {
            // First see if we can use the document-id (doc-id or media-id)
            String id = DocumentsContract.getDocumentId(uri);

            String[] split = id.contains("%3A") ? id.split("%3A") : id.split(":");

            if (split.length >= 2)
            {
                String type = split[0]; // image, video, etc.
                String docId = split[1];

                if ("image".equals(type))
                {
                    mediaUri = GetMediaFileUriFromMediaStoreById(context, docId, 1);
                }
                else if ("video".equals(type))
                {
                    mediaUri = GetMediaFileUriFromMediaStoreById(context, docId, 2);
                }
            }
        }
        catch (IllegalArgumentException ignore)
        {
            // The URI is not "document-id". No sweat.
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        try
        {
            // If the URI is not "document-id", try to see if the last path segment
            // is a possible ID and try to use it.
            if (mediaUri == null)
            {
                String uriPath = uri.toString();
                int lastSlashIndex = uriPath.lastIndexOf("/");
                if (lastSlashIndex == -1)
                {
                    lastSlashIndex = uriPath.lastIndexOf("%2F"); // If simple "/" is not found, try with the encoded "/" ("%2F")
                }
                String possibleId = null;
                if (lastSlashIndex >= 0)
                {
                    possibleId = uriPath.substring(lastSlashIndex + 1);

                    if (possibleId != null)
                    {
                        // Filenames have dots. Reject them!
                        if (possibleId.lastIndexOf('.') == -1)
                        {
                            // The image table is tried first, then video, and the first non-null
                            // URI wins, so an id present in both tables resolves to the image row.
                            mediaUri = GetMediaFileUriFromMediaStoreById(context, possibleId, 1);

                            if (mediaUri == null)
                            {
                                mediaUri = GetMediaFileUriFromMediaStoreById(context, possibleId, 2);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return mediaUri;
    }

    /**
     * Deletes by content rather than by id. The URI is queried for its display name and size, and
     * those values are matched against the images table, then the video table. This covers URIs
     * whose provider exposes DISPLAY_NAME and SIZE but carries no usable MediaStore id. A missing
     * cursor, an empty result or a missing column all give false.
     */
    public static boolean RemoveMediaFileFromMediaStoreIndirect(Context context, Uri uri)
    {
        if (context == null || uri == null)
        {
            return false;
        }

        boolean hasWorked = false;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return false;
        }

        Cursor cursor = null;
        try
        {
            // A null projection asks the provider for all of its columns, so DISPLAY_NAME and SIZE
            // are present whenever the provider supplies them.
            cursor = resolver.query(uri, null, null, null, null);
        }
        catch (IllegalArgumentException | SecurityException ignore)
        {
        }
        catch (NullPointerException ex)
        {
            // Other NullPointerExceptions are reported. Those whose text contains either listed
            // fragment are dropped, and cursor stays null, so the method returns false.
            if (!ex.toString().contains("Attempt to invoke interface method 'com.google.android.libraries.photos.media") &&
                !ex.toString().contains("Attempt to get length of null array"))
            {
                GAT.SendExceptionEvent(ex);
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        if (cursor == null)
        {
            return false;
        }

        try
        {
            try
            {
                if (cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                    // lacks the column; the catch below reports it and the result stays false.
                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                    // SIZE is read as a long and later compared as text against the MediaStore
                    // SIZE column, so it must equal the stored value exactly.
                    long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

                    // Only the first row is used, even if the provider returned several.
                    hasWorked = RemoveMediaFileFromMediaStoreByDisplayAndSize(context, fileName, fileSize, 1);

                    if (!hasWorked)
                    {
                        hasWorked = RemoveMediaFileFromMediaStoreByDisplayAndSize(context, fileName, fileSize, 2);
                    }
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        finally
        {
            // The close sits in finally so the cursor is released on every path out of the try.
            try
            {
                cursor.close();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        return hasWorked;
    }

    /**
     * Deletes one row by its _ID from the external images table or, when MediaType.isVideo(type)
     * holds, from the external video table. The row is looked up first, so a delete is sent only
     * for an id that exists in that table. Success means the delete reported exactly one row. A
     * null or empty id returns false without any query.
     */
    public static boolean RemoveMediaFileFromMediaStoreById(Context context, String id, int type)
    {
        if (context == null || id == null || id.isEmpty())
        {
            return false;
        }

        boolean hasWorked = false;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return false;
        }

        Uri contentUri = MediaType.isVideo(type) ?
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // MediaStore.Images.Media._ID is the shared "_id" column name, so the same selection also
        // works against the video table.
        String selection = String.format("%s = ?", MediaStore.Images.Media._ID);

        // Binding the id as an argument keeps odd characters in it, such as quotes, from changing
        // the SQL clause.
        String[] selectionArgs = new String[] { id };

        // The query sits outside the try, so an exception it throws propagates to the caller.
        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Images.Media._ID }, selection, selectionArgs, null);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    // For id 42 in the images table, this builds the images external content URI
                    // with "/42" appended.
                    Uri mediaContent = ContentUris.withAppendedId(contentUri, mediaId);
                    // delete returns the number of rows removed; any count other than 1 leaves
                    // hasWorked false.
                    if (resolver.delete(mediaContent, null, null) == 1)
                    {
                        hasWorked = true;
                    }
                }
            }
            catch (Exception e)
            {
                // Permission errors are expected here and are not reported
                if (!e.toString().contains("android.app.RecoverableSecurityException") && !(e instanceof SecurityException))
                {
                    GAT.SendExceptionEvent(e);
                }
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return hasWorked;
    }

    /**
     * Performs the same lookup as RemoveMediaFileFromMediaStoreById without the delete. It returns
     * the content URI of the row with that _ID, or null when the id is null, empty or absent from
     * the chosen table. Its query is also outside the try, so a query exception reaches the
     * caller.
     */
    public static Uri GetMediaFileUriFromMediaStoreById(Context context, String id, int type)
    {
        if (context == null || id == null || id.isEmpty())
        {
            return null;
        }

        Uri mediaContent = null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return null;
        }

        Uri contentUri = MediaType.isVideo(type) ?
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String selection = String.format("%s = ?", MediaStore.Images.Media._ID);

        String[] selectionArgs = new String[] { id };

        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Images.Media._ID }, selection, selectionArgs, null);

        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    mediaContent = ContentUris.withAppendedId(contentUri, mediaId);
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return mediaContent;
    }

    /**
     * Deletes the single row whose DISPLAY_NAME and SIZE both equal the given values, in the
     * images table or, for a video type, the video table. The size is bound as decimal text: name
     * "a.jpg" with size 2048 becomes arguments {"a.jpg","2048"}. A null or empty name returns
     * false; the size is not range-checked.
     */
    public static boolean RemoveMediaFileFromMediaStoreByDisplayAndSize(Context context, String displayName, long size, int type)
    {
        if (context == null || displayName == null || displayName.isEmpty())
        {
            return false;
        }

        boolean hasWorked = false;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return false;
        }

        Uri contentUri = MediaType.isVideo(type) ?
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String selection = String.format("%s = ? AND %s = ?", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE);

        String[] selectionArgs = new String[] { displayName, String.valueOf(size) };

        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Images.Media._ID }, selection, selectionArgs, null);

        if (cursor != null)
        {
            try
            {
                // Exactly one match is required. If two files share the same name and size, the
                // count is 2 and nothing is deleted, so one of them is never picked by guesswork.
                if (cursor.getCount() == 1 && cursor.moveToFirst())
                {
                    long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    Uri mediaContent = ContentUris.withAppendedId(contentUri, mediaId);
                    if (resolver.delete(mediaContent, null, null) == 1)
                    {
                        hasWorked = true;
                    }
                }
            }
            // Errors are ignored and not reported
            catch (Exception ignore)
            {
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return hasWorked;
    }

    /**
     * Works like RemoveMediaFileFromMediaStoreByDisplayAndSize but returns the row's content URI
     * instead of deleting it. Zero or several matches give null. Unlike the delete, exceptions
     * from reading the cursor are reported.
     */
    public static Uri GetUriOfMediaFileFromMediaStoreByDisplayAndSize(Context context, String displayName, long size, int type)
    {
        if (context == null || displayName == null || displayName.isEmpty())
        {
            return null;
        }

        Uri uriOfMediaFile = null;

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return null;
        }

        Uri contentUri = MediaType.isVideo(type) ?
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        String selection = String.format("%s = ? AND %s = ?", MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.SIZE);

        String[] selectionArgs = new String[] { displayName, String.valueOf(size) };

        Cursor cursor = resolver.query(contentUri, new String[] { MediaStore.Images.Media._ID }, selection, selectionArgs, null);

        if (cursor != null)
        {
            try
            {
                if (cursor.getCount() == 1 && cursor.moveToFirst())
                {
                    long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    uriOfMediaFile = ContentUris.withAppendedId(contentUri, mediaId);
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return uriOfMediaFile;
    }

    /**
     * Asks the provider behind the URI itself for its "_data" and _ID columns. If the first row
     * carries a positive _ID, it writes that id as decimal text to slot 1 and returns true. Slot 0
     * is neither set nor cleared, and slot 1 is left unchanged on failure, so callers should clear
     * the array first. The array needs at least two entries when an id is found.
     */
    public static boolean GetMediaIdByQueryingMediaStoreOnUri(Context context, Uri uri, String[] out_resolvedMediaIdAndUri /*[0]=uri [1]=fileId*/)
    {
        if (context == null || uri == null || out_resolvedMediaIdAndUri == null)
        {
            return false;
        }

        final String DATA_COLUMN_NAME = "_data";

        String[] columns = new String[]{
            DATA_COLUMN_NAME,
            MediaStore.Images.Media._ID,
        };

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return false;
        }

        Cursor cursor = null;
        try
        {
            // A provider that rejects the projection or denies access throws
            // IllegalArgumentException or SecurityException. That leaves cursor null, and the
            // method returns false without a report.
            cursor = resolver.query(uri, columns, null, null, null);
        }
        catch (IllegalArgumentException | SecurityException ignore)
        {
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        String mediaId = null;

        if (cursor != null)
        {
            try
            {
                // getColumnIndex returns -1 for a missing column, and an empty cursor is mapped to
                // -1 as well, so both cases take the false path.
                int columnIndex = cursor.moveToFirst() ? cursor.getColumnIndex(MediaStore.Images.Media._ID) : -1;

                if (columnIndex != -1)
                {
                    long dataValue = cursor.getLong(columnIndex);
                    // Only positive ids are valid media ids
                    if (dataValue > 0)
                    {
                        mediaId = Long.toString(dataValue);
                        out_resolvedMediaIdAndUri[1] = mediaId;

                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed on this path too.
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                try
                {
                    cursor.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return false;
    }

    /**
     * Returns the mini-kind thumbnail Bitmap for an image row id, passing no decoding options. A
     * null context, a non-positive id or a missing resolver gives null.
     */
    public static Bitmap GetMediaThumbnailByMediaId(Context context, long mediaId)
    {
        if (context == null || mediaId <= 0)
        {
            return null;
        }

        ContentResolver resolver = context.getContentResolver();
        if (resolver == null)
        {
            return null;
        }

        return MediaStore.Images.Thumbnails.getThumbnail(resolver, mediaId, MediaStore.Images.Thumbnails.MINI_KIND, null);
    }

    public static Uri GetMediaStoreUri(Context context, Uri uri)
    {
        if (context == null || uri == null)
        {
            return null;
        }

        // If getRealPath throws, both strings stay empty and still take their slots in the
        // candidate array. The array must keep exactly six entries to fill the six placeholders of
        // the pre-Q queries.
        String realPath = "";
        String fileIdentifierStartedWithSlash = "";
        Uri targetUri = null;

        try
        {
            realPath = FilePath.getRealPath(context, uri);
            // Use the real path as a "file://" uri too, unless it already is a uri
            fileIdentifierStartedWithSlash = !realPath.contains("://") ? "file://" + realPath : realPath;
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        // Order matters only on the Q path, where the first form that resolves wins; the pre-Q
        // queries compare all six at once with OR.
        String[] possibleFileIdentifiers = new String[]
        {
            uri.toString(),
            Utils.WrapperForUriDecode(uri.toString()),
            realPath,
            fileIdentifierStartedWithSlash,
            Utils.EncodeSpecialCharactersIfPresent(realPath),
            Utils.EncodeSpecialCharactersIfPresent(fileIdentifierStartedWithSlash),
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // Try each identifier until one resolves to a media uri
            for (int i = 0; targetUri == null && i < possibleFileIdentifiers.length; i++)
            {
                Uri mediaUri = null;

                try
                {
                    // A null result or an exception both leave targetUri null, so the loop moves
                    // on to the next form.
                    mediaUri = MediaStore.getMediaUri(context, Uri.parse(possibleFileIdentifiers[i]));
                }
                catch (Exception ignore)
                {
                }

                targetUri = mediaUri;
            }
        }

        if (targetUri == null)
        {
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null)
            {
                //
                // MediaStore : Images
                //
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                {
                    String[] contentResolverColumns = new String[] { MediaStore.Images.Media._ID };

                    Cursor cursor = null;
                    try
                    {
                        // The six "=?" placeholders joined by OR bind one-to-one to the six
                        // entries of possibleFileIdentifiers, so the two counts must change
                        // together.
                        cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentResolverColumns, MediaStore.Images.Media.DATA + "=? OR " + MediaStore.Images.Media.DATA + "=? OR " + MediaStore.Images.Media.DATA + "=? OR " + MediaStore.Images.Media.DATA + "=? OR " + MediaStore.Images.Media.DATA + "=? OR " + MediaStore.Images.Media.DATA + "=?", possibleFileIdentifiers, null);
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }

                    if (cursor != null)
                    {
                        try
                        {
                            // When several rows match, the first one is used.
                            if (cursor.getCount() > 0 && cursor.moveToFirst())
                            {
                                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                                if (columnIndex > -1)
                                {
                                    String mediaId = cursor.getString(columnIndex);
                                    // withAppendedPath takes the id as text, so "42" gives the
                                    // images external content URI ending in "/42".
                                    targetUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }

                        try
                        {
                            cursor.close();
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }

                //
                // MediaStore : Video
                //
                if (targetUri == null)
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                    {
                        String[] contentResolverColumns = new String[] { MediaStore.Video.Media._ID };

                        Cursor cursor = null;
                        try
                        {
                            cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentResolverColumns, MediaStore.Video.Media.DATA + "=? OR " + MediaStore.Video.Media.DATA + "=? OR " + MediaStore.Video.Media.DATA + "=? OR " + MediaStore.Video.Media.DATA + "=? OR " + MediaStore.Video.Media.DATA + "=? OR " + MediaStore.Video.Media.DATA + "=?", possibleFileIdentifiers, null);
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }

                        if (cursor != null)
                        {
                            try
                            {
                                if (cursor.getCount() > 0 && cursor.moveToFirst())
                                {
                                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.Media._ID);
                                    if (columnIndex > -1)
                                    {
                                        String mediaId = cursor.getString(columnIndex);
                                        targetUri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mediaId);
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }

                            try
                            {
                                cursor.close();
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }

                    //
                    // Fall back to matching by display name and size
                    //
                    if (targetUri == null)
                    {
                        // This fallback runs on every API level, including Q and later, where the
                        // DATA queries are skipped.
                        Cursor cursor = null;
                        try
                        {
                            cursor = resolver.query(uri, null, null, null, null);
                        }
                        catch (IllegalArgumentException | SecurityException ignore)
                        {
                        }
                        catch (NullPointerException ex)
                        {
                            if (!ex.toString().contains("Attempt to invoke interface method 'com.google.android.libraries.photos.media") &&
                                    !ex.toString().contains("Attempt to get length of null array"))
                            {
                                GAT.SendExceptionEvent(ex);
                            }
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }

                        if (cursor != null)
                        {
                            try
                            {
                                // Unlike RemoveMediaFileFromMediaStoreIndirect, this requires the
                                // provider to return exactly one row; several rows leave targetUri
                                // null.
                                if (cursor.getCount() == 1 && cursor.moveToFirst())
                                {
                                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                                    long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE));

                                    // The image table is tried first, then video, and each lookup
                                    // itself needs exactly one name-and-size match.
                                    Uri uriOfMediaFile = GetUriOfMediaFileFromMediaStoreByDisplayAndSize(context, fileName, fileSize, 1);

                                    if (uriOfMediaFile == null)
                                    {
                                        uriOfMediaFile = GetUriOfMediaFileFromMediaStoreByDisplayAndSize(context, fileName, fileSize, 2);
                                    }

                                    targetUri = uriOfMediaFile;
                                }
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }

                            try
                            {
                                cursor.close();
                            }
                            catch (Exception e)
                            {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }
                }
            }
        }

        return targetUri;
    }

    /**
     * Launches the system confirmation dialog for deleting the given MediaStore items, using
     * request code 3000 so the activity's result callback can recognise the outcome. True means
     * the dialog was started, not that anything was deleted. If createDeleteRequest rejects the
     * list with IllegalArgumentException, each URI is mapped through GetMediaStoreUri and the
     * request is retried with those that resolved. An empty list returns false.
     */
    public static boolean StartMediaStoreDeleteRequest(Context context, Activity activity, ArrayList<Uri> mediaUriList)
    {
        if (context == null || activity == null || mediaUriList.size() <= 0)
        {
            return false;
        }

        ContentResolver resolver = context.getContentResolver();

        try
        {
            PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, mediaUriList);
            IntentSender intentSender = pendingIntent.getIntentSender();
            activity.startIntentSenderForResult(intentSender, 3000 /*Request code*/,
                    null, 0, 0, 0);

            return true;
        }
        catch (IllegalArgumentException ignore)
        {
            // Retry with the uris resolved through the MediaStore

            ArrayList<Uri> cleanedUpUriList = new ArrayList<Uri>();
            // Entries whose conversion yields null are dropped silently, so the retry can cover
            // fewer items than requested. If none resolve, the method falls through to return
            // false.
            for (Uri uri : mediaUriList)
            {
                Uri cleanedUpUri = GetMediaStoreUri(context, uri);

                if (cleanedUpUri != null)
                {
                    cleanedUpUriList.add(cleanedUpUri);
                }
            }

            if (cleanedUpUriList.size() > 0)
            {
                try {
                    PendingIntent pendingIntent = MediaStore.createDeleteRequest(resolver, cleanedUpUriList);
                    IntentSender intentSender = pendingIntent.getIntentSender();
                    activity.startIntentSenderForResult(intentSender, 3000 /*Request code*/, null, 0, 0, 0);

                    return true;
                }
                catch (Exception e) {
                    // A failure in the retry is reported and ends the call with false.
                    GAT.SendExceptionEvent(e);

                    return false;
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return false;
    }

    /**
     * Asks the media scanner to rescan a file by two independent routes, each in its own try, so a
     * failure in the first does not prevent the second. Nothing is returned and no completion is
     * awaited, because scanFile is given a null callback.
     */
    public static void SendMediaScannerBroadcastForUri(Context context, Uri uri, String mimeType)
    {
        if (context == null || uri == null)
        {
            return;
        }

        // 01. Ask the media scanner to rescan the file through a broadcast
        try
        {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        // 02. Also request a scan through MediaScannerConnection
        try
        {
            // The URI text is passed as the path to scan and mimeType as its type; a null mimeType
            // is forwarded as it stands.
            MediaScannerConnection.scanFile(context, new String[] { uri.toString() }, new String[] { mimeType },
                    null);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }
}
