/*
 * Maps MIME types to file extensions, builds timestamped or random media file names, and works out
 * the MIME type and numeric media type of a content URI. GetMimeTypeOfUri tries its sources one
 * after another and moves to the next only while the result is still null or "unknown/mime".
 * GetMimeTypeFromPath returns that same string when a non-null path gives no match.
 * GetMediaTypeFromUri and GuessFileType pass these MIME strings to GetMediaTypeFromMimeType, which
 * reduces them to 0, 1 or 2.
 */
package com.garrovik.garrovik.importer;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.helper.GAT;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

public class MediaTypeHelper {
    static HashMap<String, String> ImageFormatMap = new HashMap<String, String>();
    static {
        ImageFormatMap.put("image/jpg", ".jpg");
        ImageFormatMap.put("image/jpeg", ".jpeg");
        ImageFormatMap.put("image/png", ".png");
        ImageFormatMap.put("image/gif", ".gif");
        ImageFormatMap.put("image/webp", ".webp");
        ImageFormatMap.put("image/x-ms-bmp", ".bmp");
    }

    public static String GetMediaFileExtensionFromMime(String mimeType) {
        String mediaFileExtension = ".jpg";  // default
        if (mimeType != null) {
            if (ImageFormatMap.containsKey(mimeType)) {
                mediaFileExtension = (String)ImageFormatMap.get(mimeType);
            } else {
                // String.split drops trailing empty strings, so "video/" also yields one element
                // and takes the single-part branch.
                String[] splitted = mimeType.split("/");
                if (splitted.length > 0) {
                    if (splitted.length == 1 || splitted[1].equals("*")) {
                        if (splitted[0].equals("video")) {
                            mediaFileExtension = ".mp4";
                        }
                    } else {
                        mediaFileExtension = "." + splitted[1];
                    }
                }
            }
        }
        return mediaFileExtension;
    }

    public static String GenerateMediaNameForImage() {
        return GenerateUniqueName("IMG_", ".jpg");
    }

    public static String GenerateMediaNameForImageByMime(String mimeType) {
        return GenerateUniqueName("IMG_", GetMediaFileExtensionFromMime(mimeType));
    }

    public static String GenerateMediaNameForVideo() {
        return GenerateUniqueName("VIDEO_", ".mp4");
    }

    /**
     * Formats the current time in the default locale and time zone, so "IMG_" and ".jpg" give a
     * name of the form IMG_yyyyMMdd_HHmmss.jpg.
     */
    public static String GenerateUniqueName(String prepend, String ending) {
        Date now = new Date();
        return prepend + new SimpleDateFormat("yyyyMMdd_HHmmss").format(now) + ending;
    }

    /**
     * Returns null only when context or uri is null, or when stream sniffing returns null;
     * otherwise it returns a MIME string, possibly "unknown/mime". A failure in any step is
     * reported and the next fallback is tried.
     */
    public static String GetMimeTypeOfUri(Context context, Uri uri) {
        String mimeType = null;
        if (null != context && null != uri) {
            try {
                ContentResolver contentResolver = context.getContentResolver();
                if (null != contentResolver) {
                    mimeType = contentResolver.getType(uri);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

            // Special characters are re-encoded so that the URI parses to a usable path, and the
            // type is then guessed from that path's extension.
            if (null == mimeType || "unknown/mime".equals(mimeType)) {
                if (Utils.ContainsUnEncodedSpecialCharacters(uri.toString())) {
                    uri = Uri.parse(Utils.EncodeSpecialCharactersIfPresent(uri.toString()));
                }
                final String mediaFilePath = Utils.WrapperForUriGetPath(uri);
                mimeType = GetMimeTypeFromPath(mediaFilePath);
                if (null == mimeType || "unknown/mime".equals(mimeType)) {
                    try {
                        mimeType = GetMimeTypeFromPath(Path.GetFilenameFromUri(context, uri));
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }

                    if (null == mimeType || "unknown/mime".equals(mimeType)) {
                        try {
                            InputStream inputStream = context.getContentResolver().openInputStream(uri);
                            // guessContentTypeFromStream returns null for streams without mark
                            // support, so the raw stream is wrapped. The finally block closes both
                            // streams whether sniffing succeeds or not.
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            try {
                                // Returns null when the leading bytes match no known signature;
                                // that null is returned as is, without reaching the pattern
                                // fallback below.
                                mimeType = URLConnection.guessContentTypeFromStream(bufferedInputStream);
                            } finally {
                                try {
                                    bufferedInputStream.close();
                                } catch (Exception e) {
                                    GAT.SendExceptionEvent(e);
                                }
                                try {
                                    inputStream.close();
                                } catch (Exception e) {
                                    GAT.SendExceptionEvent(e);
                                }
                            }
                        } catch (Exception e) {
                            // the stream could not be read, so guess the mime type from known path patterns
                            String workedUri = mediaFilePath;
                            // The pattern fallback runs only when opening or reading the stream
                            // throws. It matches on the resolved path, or on the full URI string
                            // when no path could be derived.
                            if (workedUri == null) {
                                workedUri = uri.toString();
                            }

                            if (workedUri.contains("external/images/media/") || workedUri.contains("/image:") || workedUri.contains("image/jpeg") || workedUri.contains("/images/") ||
                                    workedUri.contains("/map-images/") || workedUri.contains("/screenshot/") || workedUri.toLowerCase().endsWith(".jpg") ||
                                    (workedUri.contains("/photo.manager.private.photogallery/") && workedUri.contains("_jpg_"))) {
                                mimeType = "image/jpeg";
                            } else if (workedUri.contains("external/video/media/") || workedUri.contains("/video:") ||
                                    workedUri.contains("video/mp4") || workedUri.contains("video/mpeg")) {
                                mimeType = "video/mp4";
                            } else {
                                GAT.SendExceptionEvent(new Exception("No mimeType could be determined from mediaFileUri=" + uri + ", mediaFilePath=" + workedUri));
                                mimeType = "unknown/mime";
                            }
                        }
                    }
                }
            }
        }

        return mimeType;
    }

    /**
     * Returns null for a null path and otherwise never null: either the extension lookup result or
     * "unknown/mime". A StringIndexOutOfBoundsException from the lookup is swallowed and handled
     * as no match.
     */
    public static String GetMimeTypeFromPath(String mediaFilePath) {
        String mimeType = null;
        if (mediaFilePath != null) {
            try {
                if (Utils.ContainsUnEncodedSpecialCharacters(mediaFilePath)) {
                    mediaFilePath = Utils.EncodeSpecialCharactersIfPresent(mediaFilePath);
                }
                mimeType = URLConnection.guessContentTypeFromName(mediaFilePath);
            } catch (StringIndexOutOfBoundsException stringIndexOutOfBoundsException) {
            }
            if (null == mimeType) {
                if (mediaFilePath.toLowerCase().endsWith(".gif") || mediaFilePath.toLowerCase().endsWith(".webp")) {
                    mimeType = "image/webp";
                } else {
                    mimeType = "unknown/mime";
                }
            }
        }
        return mimeType;
    }

    public static int GetMediaTypeFromUri(Context context, Uri uri) {
        String mimeType = GetMimeTypeOfUri(context, uri);
        return GetMediaTypeFromMimeType(mimeType);
    }

    /**
     * Uses only the URI's path and no content resolver, so a content URI without an extension
     * gives 0; a null path also yields null and so 0.
     */
    public static int GuessFileType(Uri uri) {
        return GetMediaTypeFromMimeType(GetMimeTypeFromPath(uri.getPath()));
    }

    // 0 = unspecified, 1 = image, 2 = video
    public static int GetMediaTypeFromMimeType(String mimeType) {
        // Only the top-level prefix counts, so null, "unknown/mime" and "audio/mpeg" all give 0.
        int mediaType = 0;
        if (mimeType != null) {
            if (mimeType.startsWith("image/")) {
                mediaType = 1;
            } else if (mimeType.startsWith("video/")) {
                mediaType = 2;
            }
        }
        return mediaType;
    }

    public static String GenerateThumbnailName(int mediaType) {
        String prefix = "UNK";
        if (MediaType.isImage(mediaType) || MediaType.isMotionPhoto(mediaType)) {
            prefix = "IMG";
        } else if (MediaType.isVideo(mediaType)) {
            prefix = "VID";
        }
        // The random UUID keeps names distinct regardless of call time; the extension is .jpg for
        // every media type.
        return prefix + "_" + UUID.randomUUID().toString() + ".jpg";
    }

    public static String MediaTypeToMimeWildcard(int mediaType) {
        String wildcard = "image/*";
        if (MediaType.isVideo(mediaType)) {
            wildcard = "video/*";
        }
        return wildcard;
    }
}
