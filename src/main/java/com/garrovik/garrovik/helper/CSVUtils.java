/*
 * Reads and writes a per-folder metadata file named _media.csv, one record per media item, and
 * matches its lines back onto MediaItem objects. Each locator reaches the file by one of three
 * routes, chosen the same way every time. The first is the Storage Access Framework folder
 * selected in PhysicalDirectoryManager when Saf.SafEnabled is true. The second is a DocumentFile
 * from the stored home directory on API 30 and later, and the third is a plain java.io.File under
 * the folder path on older versions. Writers build records with CSVValues, and readers split lines
 * on commas, match them by key prefix and save matched items with updateInDB.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.dao.PhysicalDirectoryManager;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.models.MediaFolder;
import com.garrovik.garrovik.models.MediaItem;
import com.garrovik.garrovik.utils.GAT;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class CSVUtils {
    /**
     * Field separator; EscapeCSVSpecialCharacters escapes it inside values, and
     * ReadCSVRecordFromTextLine splits on it.
     */
    public final static char CSVValueSeparator = ',';
    /**
     * Ends a full record; CSVValues appends it only when building a record rather than a key.
     */
    public final static char CSVEndOfLine = '\n';
    public final static char CSVCarriageReturn = '\r';

    /**
     * Opens the folder's _media.csv for writing and creates it if missing; append selects mode
     * "wa" or "w" for content URIs and the append flag of FileOutputStream for plain files.
     * Returns null when context or folder is null, when the folder cannot be resolved or when
     * opening fails; the caller must close a returned stream.
     */
    private static OutputStream CSVWriterStreamForFolder(Context context, final MediaFolder folder, boolean append) {
        String openMode = append ? "wa" : "w";
        OutputStream csvOutputStream = null;

        if (context != null && folder != null) {
            try {
                if (Saf.SafEnabled(context)) {
                    // The folder is selected before GetFolderAccess is read, since the lookups
                    // below use whatever folder access the manager holds after this call.
                    PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, folder.getId());
                    if (PhysicalDirectoryManager.GetInstance(context).GetFolderAccess() != null && PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile != null) {
                        DocumentFile documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.findFile("_media.csv");
                        if (documentFindFile != null && !append) {//existing csv file won't be overwritten -> first delete
                            documentFindFile.delete();
                            documentFindFile = null;
                        }
                        if (documentFindFile == null) {
                            documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.createFile("", "_media.csv");
                        }
                        if (documentFindFile != null) {
                            csvOutputStream = context.getContentResolver().openOutputStream(documentFindFile.getUri(), openMode);
                        }
                    }
                } else {
                    // Without SAF, API 30 and above reach the folder through a DocumentFile
                    // derived from the stored home directory Uri, while older versions write
                    // straight to folder.getPath().
                    if (Build.VERSION.SDK_INT >= 30) {
                        DocumentFile mediaFolderDocumentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(context, folder);
                        if (mediaFolderDocumentFile != null) {
                            DocumentFile documentFindFile = mediaFolderDocumentFile.findFile("_media.csv");
                            if (documentFindFile != null && !append) {//existing csv file won't be overwritten -> first delete
                                documentFindFile.delete();
                                documentFindFile = null;
                            }
                            if (documentFindFile == null) {
                                documentFindFile = mediaFolderDocumentFile.createFile("", "_media.csv");
                            }
                            if (documentFindFile != null) {
                                csvOutputStream = context.getContentResolver().openOutputStream(documentFindFile.getUri(), openMode);
                            }
                        }
                    } else {
                        File csvFile = new File(folder.getPath(), "_media.csv");
                        csvOutputStream = new FileOutputStream(csvFile, append);
                    }
                }
            } catch (IOException e) {
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }

        return csvOutputStream;
    }

    /**
     * Uses the same three routes as the writer. On the document routes a missing file is created
     * empty, so readers get an empty stream there; on the plain File route a missing file raises
     * FileNotFoundException, which ends in a null return.
     */
    private static InputStream CSVReaderStreamForFolder(Context context, final MediaFolder folder) {
        InputStream csvInputStream = null;

        if (context != null && folder != null) {
            try {
                if (Saf.SafEnabled(context)) {
                    PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, folder.getId());
                    if (PhysicalDirectoryManager.GetInstance(context).GetFolderAccess() != null && PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile != null) {
                        DocumentFile documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.findFile("_media.csv");
                        if (documentFindFile == null) {
                            documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.createFile("", "_media.csv");
                        }
                        if (documentFindFile != null) {
                            csvInputStream = context.getContentResolver().openInputStream(documentFindFile.getUri());
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 30) {
                        DocumentFile mediaFolderDocumentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(context, folder);
                        if (mediaFolderDocumentFile != null) {
                            DocumentFile documentFindFile = mediaFolderDocumentFile.findFile("_media.csv");
                            if (documentFindFile == null) {
                                documentFindFile = mediaFolderDocumentFile.createFile("", "_media.csv");
                            }
                            if (documentFindFile != null) {
                                csvInputStream = context.getContentResolver().openInputStream(documentFindFile.getUri());
                            }
                        }
                    } else {
                        File csvFile = new File(folder.getPath(), "_media.csv");
                        csvInputStream = new FileInputStream(csvFile);
                    }
                }
            } catch (IOException e) {
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }

        return csvInputStream;
    }

    /**
     * Passes create=false, so the check never creates the file.
     */
    public static boolean CSVFileForFolderExists(Context context, MediaFolder folder) {
        Uri uri = GetUriOfMediaCSVFileForFolder(context, folder, false);
        return uri != null;
    }

    /**
     * Returns the Uri of the folder's _media.csv, or null when the file does not exist and create
     * is false, or when resolving or creating fails. On older devices without SAF, the Uri is
     * built from the absolute path through Utils.PathWithFileContentProviderIfNone rather than
     * taken from a DocumentFile.
     */
    public static Uri GetUriOfMediaCSVFileForFolder(Context context, final MediaFolder folder, boolean create) {
        Uri csvFileUri = null;

        if (context != null && folder != null) {
            try {
                if (Saf.SafEnabled(context)) {
                    PhysicalDirectoryManager.GetInstance(context).SelectFolderOfId(context, folder.getId());
                    if (PhysicalDirectoryManager.GetInstance(context).GetFolderAccess() != null && PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile != null) {
                        DocumentFile documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.findFile("_media.csv");
                        if (documentFindFile == null && create) {
                            documentFindFile = PhysicalDirectoryManager.GetInstance(context).GetFolderAccess().documentFile.createFile("", "_media.csv");
                        }
                        if (documentFindFile != null) {
                            csvFileUri = documentFindFile.getUri();
                        }
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 30) {
                        DocumentFile mediaFolderDocumentFile = Utils.GetMediaFolderDocumentFileFromStoredHomeDirUri(context, folder);
                        if (mediaFolderDocumentFile != null) {
                            DocumentFile documentFindFile = mediaFolderDocumentFile.findFile("_media.csv");
                            if (documentFindFile == null && create) {
                                documentFindFile = mediaFolderDocumentFile.createFile("", "_media.csv");
                            }
                            if (documentFindFile != null) {
                                csvFileUri = documentFindFile.getUri();
                            }
                        }
                    } else {
                        File csvFile = new File(folder.getPath(), "_media.csv");
                        if (!csvFile.exists() && create) {
                            csvFile.createNewFile();
                        }
                        if (csvFile.exists()) {
                            csvFileUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(csvFile.getAbsolutePath()));
                        }
                    }
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }

        return csvFileUri;
    }

    /**
     * The target file is created before the source is checked, so a missing source still leaves an
     * empty _media.csv in the target folder before the fallback runs.
     */
    public static void CopyFolderMediaCSVFileFromTo(Context context, MediaFolder sourceFolder, MediaFolder targetFolder) {

        try {
            Uri sourceCsvFileUri = GetUriOfMediaCSVFileForFolder(context, sourceFolder, false);
            Uri targetCsvFileUri = GetUriOfMediaCSVFileForFolder(context, targetFolder, true);
            if (sourceCsvFileUri != null && targetCsvFileUri != null) {
                FileHelper.CopyByUri(context, sourceCsvFileUri, targetCsvFileUri);
            } else {
                //nothing to copy, track the target folder's metadata changes instead
                MediaDataSource.trackMediaListMetadataChangesAfterMassUpdateOfMediaItems(context, targetFolder, null, true);
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Returns false when the folder has no _media.csv, otherwise the result of the delete attempt.
     */
    public static boolean RemoveFolderMediaCSVFile(Context context, MediaFolder folder) {
        Uri csvFileUri = CSVUtils.GetUriOfMediaCSVFileForFolder(context, folder, false);
        if (csvFileUri != null) {
            return FileHelper.TryDeleteByUri(context, csvFileUri);
        }
        return false;
    }

    /**
     * With a null item list, the whole file is rewritten from all media items of the folder.
     */
    public static void SaveFolderMediaMetaToMediaCSVFile(Context context, MediaFolder folder) {
        SaveListOfMediaItemsMetaToFolderMediaCSVFile(context, folder, null, true);
    }

    /**
     * Passing a one-item list puts the list method into append mode, so the record is added to the
     * end of the existing file.
     */
    public static void SaveSingleMediaItemMetaToFolderMediaCSVFile(Context context, MediaFolder folder, MediaItem mediaItem, boolean newTxtLine) {
        if (mediaItem == null) return;

        List<MediaItem> mediaItemArrayList = new ArrayList<>();
        mediaItemArrayList.add(mediaItem);
        SaveListOfMediaItemsMetaToFolderMediaCSVFile(context, folder, mediaItemArrayList, newTxtLine);
    }

    /**
     * Works in three modes. With only items, the folder comes from the first item's folder id and
     * the file is appended to. With only a folder, all of its items replace the file's content,
     * and with both, the items are appended. Returns without writing when context is null, both
     * arguments are null, the list is empty or the folder cannot be found.
     */
    public static void SaveListOfMediaItemsMetaToFolderMediaCSVFile(Context context, MediaFolder folder, List<MediaItem> mediaItems, boolean newTxtLine) {
        if (context == null || (folder == null && mediaItems == null)) return;

        boolean append = false;
        if (folder == null) {
            if (mediaItems.size() == 0) return;
            MediaItem mediaItem = mediaItems.get(0);
            if (mediaItem == null) return;
            // Every listed item is written into this one file of the first item's folder, whatever
            // its own folder id.
            folder = MediaDataSource.getInstance(context).getFolderById(mediaItem.getFolderID());
            if (folder == null) return;
            append = true;
        } else if (mediaItems == null) {
            mediaItems = folder.getAllMediaItems(context);
            if (mediaItems == null) return;
        } else {
            append = true;
        }
        OutputStream csvOutputStream = CSVWriterStreamForFolder(context, folder, append);
        if (csvOutputStream != null) {
            try {
                OutputStreamWriter writer = new OutputStreamWriter(csvOutputStream, StandardCharsets.UTF_8);
                for (MediaItem mediaItem : mediaItems) {
                    if (mediaItem == null) continue;
                    try {
                        // When appending without newTxtLine, only items whose metadata changed are
                        // written, with ToCSVRecord; a full rewrite or newTxtLine writes
                        // ToCSVRecordFull for every item.
                        if (append && !newTxtLine) {
                            if (mediaItem.metadataChanged()) writer.write(mediaItem.ToCSVRecord());
                        } else {
                            writer.write(mediaItem.ToCSVRecordFull());
                        }
                    } catch (Exception ex) {
                        // A failing item is reported and skipped, so the remaining items are still
                        // written.
                        GAT.SendExceptionEvent(ex);
                    }
                }
                try {
                    // The writer is closed before the stream so that its buffered characters are
                    // flushed while the stream is still open.
                    writer.close();
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
                try {
                    csvOutputStream.close();
                } catch (Exception ex) {
                    GAT.SendExceptionEvent(ex);
                }
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
    }

    /**
     * Record form: values joined by commas and ended with a line break, e.g. ("a", "b") gives
     * "a,b\n".
     */
    public static String NewCSVRecord(String... termValues) {
        return CSVValues(true, termValues);
    }

    /**
     * Key form ends with a separator instead, e.g. ("a", "b") gives "a,b,", so a startsWith test
     * with it cannot match a longer value such as "a,bc".
     */
    public static String NewCSVKey(String... termValues) {
        return CSVValues(false, termValues);
    }

    /**
     * Each value passes through Utils.unicodeToAscii and then escaping; a null value leaves an
     * empty field, so ("a", null, "c") gives "a,,c". With no values the result is empty, with no
     * terminator.
     */
    public static String CSVValues(boolean recordNotKey, String... values) {
        StringBuilder term = new StringBuilder();
        int valueCnt = 0;
        for (String value : values) {
            valueCnt++;
            if (valueCnt > 1) {
                term.append(CSVValueSeparator);
            }
            if (value != null) {
                term.append(EscapeCSVSpecialCharacters(Utils.unicodeToAscii(value)));
            }
        }
        if (valueCnt > 0) {
            if (recordNotKey) {
                term.append(CSVEndOfLine);
            } else {
                term.append(CSVValueSeparator);
            }
        }
        return String.valueOf(term);
    }

    /**
     * Replaces comma, line feed and carriage return with the texts "&#44;", "&#10;" and "&#13;",
     * so a value cannot split a record or a line; e.g. "x,y" becomes "x&#44;y".
     */
    public static String EscapeCSVSpecialCharacters(String value) {
        if (value == null) return null;
        return value
                .replace(String.valueOf(CSVValueSeparator), "&#44;")
                .replace(String.valueOf(CSVEndOfLine), "&#10;")
                .replace(String.valueOf(CSVCarriageReturn), "&#13;");
    }

    /**
     * Reads _media.csv line by line. Each line updates the first item in
     * filterMatchingSearchRecords whose short key it starts with, copying metadata from a
     * MediaItem built from that line. After reading, each matched item is saved with updateInDB
     * and removed from both lists, so both keep only unmatched items. Returns without reading when
     * any argument is null or the filter list is empty.
     */
    public static void UpdateMediaMetaFromCSVByDirectMatch(Context context, MediaFolder folder, List<MediaItem> folderMediaItems, List<MediaItem> filterMatchingSearchRecords) {
        if (context == null || folder == null || folderMediaItems == null || filterMatchingSearchRecords == null || filterMatchingSearchRecords.size() == 0)
            return;
        InputStream csvInputStream = CSVReaderStreamForFolder(context, folder);
        if (csvInputStream != null) {
            try (InputStream csvStreamAutoClosed = csvInputStream) {
                InputStreamReader isReader = new InputStreamReader(csvInputStream, StandardCharsets.UTF_8);
                BufferedReader bReader = new BufferedReader(isReader);
                boolean atLeastOneMetaHasBeenRead = false;
                String txtLine;
                String[] csvValues;
                long mediaItemFolderID = folder.getId();
                while ((txtLine = bReader.readLine()) != null) {
                    for (MediaItem mediaItem : filterMatchingSearchRecords) {
                        // The break lets a line update at most one item; an item matched by
                        // several lines ends with the metadata of the last of them.
                        if (txtLine.startsWith(mediaItem.CSVKeyShort())) {
                            MediaItem searchRecordMediaItem = new MediaItem();
                            csvValues = ReadCSVRecordFromTextLine(txtLine);
                            searchRecordMediaItem.UpdateFromCSVRecord(csvValues, true, 0, mediaItemFolderID);
                            mediaItem.searchRecordExactMatch = true;
                            mediaItem.UpdateMetaDataFromMediaItem(searchRecordMediaItem);
                            break;
                        }
                    }
                    // Set for every line read, matched or not, so only an empty file skips the
                    // saving step.
                    atLeastOneMetaHasBeenRead = true;
                }
                if (atLeastOneMetaHasBeenRead) {
                    // The ListIterator's remove drops matched items while the list is being
                    // walked, without a ConcurrentModificationException.
                    for (ListIterator<MediaItem> iterator = filterMatchingSearchRecords.listIterator(); iterator.hasNext(); ) {
                        MediaItem mediaItem = iterator.next();
                        if (mediaItem.searchRecordExactMatch) {
                            mediaItem.updateInDB(context);
                            folderMediaItems.remove(mediaItem);
                            iterator.remove();
                        }
                    }
                }
                try {
                    bReader.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
                try {
                    isReader.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
                try {
                    csvInputStream.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Works like the direct match, but a line that fails the short-key prefix test still matches
     * an item when at least two of the item's long-key values equal the line's values at the same
     * positions. Matched items are saved and removed from filterMatchingSearchRecords only; the
     * folder's item list is left as it is.
     */
    public static void UpdateMediaMetaFromCSVByFuzzyMatch(Context context, MediaFolder folder, List<MediaItem> filterMatchingSearchRecords) {
        if (context == null || folder == null || filterMatchingSearchRecords == null || filterMatchingSearchRecords.size() == 0)
            return;
        InputStream csvInputStream = CSVReaderStreamForFolder(context, folder);
        if (csvInputStream != null) {
            try (InputStream csvStreamAutoClosed = csvInputStream) {
                InputStreamReader isReader = new InputStreamReader(csvInputStream, StandardCharsets.UTF_8);
                BufferedReader bReader = new BufferedReader(isReader);
                boolean atLeastOneMetaHasBeenRead = false;
                String txtLine;
                String[] txtLineSplitValues, searchRecordSplitValues, csvValues;
                boolean exactMatch;
                int originalKeyValueCount;
                long mediaItemFolderID = folder.getId();
                while ((txtLine = bReader.readLine()) != null) {
                    // Split once per line so that every item's comparison reuses it.
                    txtLineSplitValues = ReadCSVRecordFromTextLine(txtLine);
                    for (MediaItem mediaItem : filterMatchingSearchRecords) {
                        exactMatch = txtLine.startsWith(mediaItem.CSVKeyShort());
                        originalKeyValueCount = 0;
                        if (!exactMatch) {
                            // Example: a long key "a,b,c," splits into [a, b, c]; the line
                            // "a,x,c,d" gives two equal positions (0 and 2), enough to match,
                            // while "a,x,y" gives one and does not.
                            searchRecordSplitValues = ReadCSVRecordFromTextLine(mediaItem.CSVKeyLong());
                            if (searchRecordSplitValues != null) {
                                // count key values equal at the same position; stop when the line has fewer values
                                for (int valueIndex = 0; valueIndex < searchRecordSplitValues.length; valueIndex++) {
                                    try {
                                        if (searchRecordSplitValues[valueIndex].equals(txtLineSplitValues[valueIndex])) {
                                            originalKeyValueCount++;
                                        }
                                    } catch (Exception ex) {
                                        break;
                                    }
                                }
                            }
                        }
                        if (exactMatch || originalKeyValueCount > 1) {
                            MediaItem searchRecordMediaItem = new MediaItem();
                            csvValues = ReadCSVRecordFromTextLine(txtLine);
                            // The exactness flag and match count go into UpdateFromCSVRecord and
                            // are stored on the item, so the saving loop below can find it again.
                            searchRecordMediaItem.UpdateFromCSVRecord(csvValues, exactMatch, originalKeyValueCount, mediaItemFolderID);
                            mediaItem.searchRecordExactMatch = exactMatch;
                            mediaItem.searchRecordMatchedKeyValues = originalKeyValueCount;
                            mediaItem.UpdateMetaDataFromMediaItem(searchRecordMediaItem);
                            break;
                        }
                    }
                    atLeastOneMetaHasBeenRead = true;
                }
                if (atLeastOneMetaHasBeenRead) {
                    for (ListIterator<MediaItem> iterator = filterMatchingSearchRecords.listIterator(); iterator.hasNext(); ) {
                        MediaItem mediaItem = iterator.next();
                        // Repeats the match test above, so only items that took metadata from some
                        // line are saved and removed.
                        if (mediaItem.searchRecordExactMatch || mediaItem.searchRecordMatchedKeyValues > 1) {
                            mediaItem.updateInDB(context);
                            iterator.remove();
                        }
                    }
                }
                try {
                    bReader.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
                try {
                    isReader.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
                try {
                    csvInputStream.close();
                } catch (IOException e) {
                    GAT.SendExceptionEvent(e);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Splits on every comma, with no quoting rules, and converts each value with
     * Utils.asciiToUnicode; String.split drops trailing empty values, so "a,b," and "a,b" both
     * give two values.
     */
    private static String[] ReadCSVRecordFromTextLine(String txtLine) {
        if (txtLine == null) return null;
        String[] txtLineSplitValues = txtLine.split(String.valueOf(CSVValueSeparator));
        for (int i = 0; i < txtLineSplitValues.length; i++) {
            txtLineSplitValues[i] = Utils.asciiToUnicode(txtLineSplitValues[i]);
        }
        return txtLineSplitValues;
    }

}
