/*
 * Stores a folder's emoji, frame color and fill color in a `_meta.json` file inside that folder
 * and reads them back. GetUriOfFolderMetadataJsonFile finds the file by one of three storage
 * paths: SAF, a stored home-directory document on API 30 and higher, or a plain file path on API
 * 29 and lower. It returns null when the file is missing. The three WriteFolderMetadataToJson
 * overloads turn a DocumentFile or a File into an OutputStream and share one serializer.
 * ReadFolderMetadataFromJson resolves the uri, parses the object and falls back to a default
 * FolderMetadata.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.utils.GAT;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public class JSONUtils
{
    /**
     * Key names shared by the writer and the reader. The writer rewrites the whole object with
     * only these three keys, so any other key in an existing file is dropped on the next write.
     */
    public static final String METADATA_KEY_EMOJI = "emoji";
    public static final String METADATA_KEY_FOLDER_FRAME_COLOR = "folderFrameColor";
    public static final String METADATA_KEY_FOLDER_FILL_COLOR = "folderFillColor";

    /**
     * Returns a uri that the content resolver can open, or null. It is null when context or folder
     * is null, when the file does not exist, or when any step throws; such exceptions are reported
     * through GAT and swallowed.
     */
    public static Uri GetUriOfFolderMetadataJsonFile(Context context, MediaFolder folder)
    {
        // Complexity arises from handling different storage modes.
        Uri folderMetaDataJsonFileUri = null;

        if (context != null && folder != null)
        {
            try
            {
                if (Saf.SafEnabled(context))
                {
                    // Both the folder access and its documentFile must already exist; otherwise
                    // the SAF branch returns null without selecting any folder.
                    if (PhysicalDirectoryManager.GetInstance(context).GetFolderAccess() != null &&
                        PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile != null)
                    {
                        // Select the folder of concern as the base MediaFolder, so the lookup below happens inside it.
                        PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, folder.getId());

                        // findFile looks up the name among the selected folder's children. This
                        // method does not restore the selection that was active before the call.
                        DocumentFile folderMetaDataJsonFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.findFile(
                                "_meta.json");

                        if (folderMetaDataJsonFile != null && folderMetaDataJsonFile.exists())
                        {
                            folderMetaDataJsonFileUri = folderMetaDataJsonFile.getUri();
                        }
                    }
                }
                else // Not in SAF mode.
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) // API30+ uses a DocumentFile uri.
                    {
                        // This inner catch reports the error and leaves the uri null, so a failure
                        // here never reaches the outer catch.
                        try
                        {
                            DocumentFile documentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(context, folder);

                            if (documentFile != null)
                            {
                                DocumentFile folderMetaDataJsonFile = documentFile.findFile("_meta.json");

                                if (folderMetaDataJsonFile != null && folderMetaDataJsonFile.exists())
                                {
                                    folderMetaDataJsonFileUri = folderMetaDataJsonFile.getUri();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                        }
                    }
                    else // API29-, use absolute file path Uri to open file.
                    {
                        // The path is the folder path, a separator and the file name, e.g.
                        // "/sdcard/Pics" becomes "/sdcard/Pics/_meta.json".
                        String folderMetaDataJsonFilePath = folder.getPath() +
                                File.separator +
                                "_meta.json";

                        File folderMetaDataJsonFile_temp = new File(folderMetaDataJsonFilePath);

                        // The existence check uses the raw path; only the returned uri goes
                        // through EncodeSpecialCharactersIfPresent and then
                        // PathWithFileContentProviderIfNone.
                        if (folderMetaDataJsonFile_temp.exists())
                        {
                            folderMetaDataJsonFileUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(
                                    Utils.EncodeSpecialCharactersIfPresent(folderMetaDataJsonFilePath)));
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }
        }

        return folderMetaDataJsonFileUri;
    }

    /**
     * The stream is opened on destFolder's own uri, so the argument must be the JSON document
     * itself, not the folder that holds it. A null stream writes nothing. Errors from opening or
     * writing propagate, while a failure on close is only reported.
     */
    public static void WriteFolderMetadataToJson(Context context, DocumentFile destFolder, FolderMetadata folderMetadata) throws IOException
    {
        if (context != null && context.getContentResolver() != null && destFolder != null && folderMetadata != null)
        {
            Uri folderMetadataJsonFileUri_destFolder = destFolder.getUri();
            OutputStream outputStream_destFolder_folderMetadataJson = context.getContentResolver().openOutputStream(
                    folderMetadataJsonFileUri_destFolder);

            if (outputStream_destFolder_folderMetadataJson != null)
            {
                // The shared serializer closes its writer, and that also closes this stream, so
                // the close below acts on a stream that is already closed.
                WriteFolderMetadataToJson(context, outputStream_destFolder_folderMetadataJson, folderMetadata);

                try
                {
                    outputStream_destFolder_folderMetadataJson.close();
                }
                catch (IOException e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }
    }

    /**
     * FileOutputStream creates or truncates the file at destFolder, so this must be the JSON
     * file's path; for a directory the constructor throws FileNotFoundException to the caller.
     */
    public static void WriteFolderMetadataToJson(Context context, File destFolder, FolderMetadata folderMetadata) throws IOException
    {
        if (context != null && destFolder != null && folderMetadata != null)
        {
            OutputStream outputStream_destFolder_folderMetadataJson = new FileOutputStream(destFolder);

            WriteFolderMetadataToJson(context, outputStream_destFolder_folderMetadataJson, folderMetadata);

            try
            {
                outputStream_destFolder_folderMetadataJson.close();
            }
            catch (IOException e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Writes one UTF-8 object indented by two spaces with exactly three keys, e.g. {"emoji": "x",
     * "folderFrameColor": "", "folderFillColor": "..."} when the frame color is null. Closing the
     * writer closes the given stream too.
     */
    public static void WriteFolderMetadataToJson(Context context, OutputStream outputStream_destFolder_folderMetadataJson, FolderMetadata folderMetadata) throws IOException
    {
        if (context != null && outputStream_destFolder_folderMetadataJson != null && folderMetadata != null)
        {
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(outputStream_destFolder_folderMetadataJson, StandardCharsets.UTF_8));
            writer.setIndent("  ");

            // Runs on every write before any JSON is emitted, even if the write later fails.
            Utils.InvalidateRequestToResetStorageChange(context);

            writer.beginObject();
            // JsonWriter.value writes a null emoji as JSON null, which is why the reader checks
            // for NULL on this key.
            writer.name(METADATA_KEY_EMOJI).value(folderMetadata.getEmoji());

            // Colors are stored as strings; a missing color is written as an empty string.
            if (folderMetadata.getFrameColor() == null)
            {
                writer.name(METADATA_KEY_FOLDER_FRAME_COLOR).value("");
            }
            else
            {
                writer.name(METADATA_KEY_FOLDER_FRAME_COLOR).value(folderMetadata.getFrameColor());
            }

            if (folderMetadata.getFillColor() == null)
            {
                writer.name(METADATA_KEY_FOLDER_FILL_COLOR).value("");
            }
            else
            {
                writer.name(METADATA_KEY_FOLDER_FILL_COLOR).value(folderMetadata.getFillColor());
            }

            writer.endObject();

            try
            {
                writer.close();
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(ex);
            }
        }
    }

    /**
     * Returns a default FolderMetadata when no file is found, or one holding the keys read before
     * a parse failure. Only an IOException from openInputStream reaches the caller; parse errors
     * are caught.
     */
    public static FolderMetadata ReadFolderMetadataFromJson(Context context, MediaFolder folder) throws IOException
    {
        Uri folderMetaDataFileUri = GetUriOfFolderMetadataJsonFile(context, folder);
        FolderMetadata folderMetadata = new FolderMetadata();

        if (context != null && folderMetaDataFileUri != null)
        {
            InputStream inputStream_folderMetadataJson = context.getContentResolver().openInputStream(folderMetaDataFileUri);

            if (inputStream_folderMetadataJson != null)
            {
                try
                {
                    JsonReader jsonReader = new JsonReader(new InputStreamReader(inputStream_folderMetadataJson,
                            StandardCharsets.UTF_8));

                    // On an empty file the reader hits end of input and throws EOFException; the
                    // catch below swallows it without a report and the defaults remain.
                    jsonReader.beginObject();

                    while (jsonReader.hasNext())
                    {
                        String key = jsonReader.nextName();

                        switch (key)
                        {
                            case METADATA_KEY_EMOJI:
                                // A null emoji is consumed and keeps the default; any other
                                // non-string value makes nextString throw, and the catch below
                                // then keeps only the values read before it.
                                if (jsonReader.peek() == JsonToken.NULL)
                                {
                                    jsonReader.nextNull();
                                }
                                else
                                {
                                    folderMetadata.setEmoji(jsonReader.nextString());
                                }
                                break;
                            case METADATA_KEY_FOLDER_FRAME_COLOR:
                                // nextString also returns a JSON number in its text form, but a
                                // JSON null here throws, unlike for the emoji key. A color written
                                // as "" for a missing value is read back as "", not null.
                                folderMetadata.setFrameColor(jsonReader.nextString());
                                break;
                            case METADATA_KEY_FOLDER_FILL_COLOR:
                                folderMetadata.setFillColor(jsonReader.nextString());
                                break;
                            default:
                                jsonReader.skipValue(); // Call this if key is unknown. else, you'll get error.
                                break;
                        }
                    }

                    jsonReader.endObject();

                    try
                    {
                        jsonReader.close();
                    }
                    catch (Exception ex)
                    {
                        GAT.SendExceptionEvent(ex);
                    }
                }
                catch (Exception ex)
                {
                    // EOFException, from empty or truncated input, is ignored; every other parse
                    // error is reported.
                    if (!(ex instanceof EOFException))
                    {
                        GAT.SendExceptionEvent(ex);
                    }
                }

                try
                {
                    // The input stream is closed here whether parsing succeeded or not, because
                    // jsonReader.close is skipped when an exception jumps to the catch.
                    inputStream_folderMetadataJson.close();
                }
                catch (Exception ex)
                {
                    GAT.SendExceptionEvent(ex);
                }
            }
        }

        return folderMetadata;
    }
}
