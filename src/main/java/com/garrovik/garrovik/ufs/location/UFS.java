/*
 * Builds and manages file storage for the app: it derives the current Location's file, thumbnails,
 * metadata and DB managers from app preferences and the AndroidDevice, moves a location's files
 * between the device's default root and another permitted root, and offers helpers for file dates,
 * MIME types, sizes, names and byte copies. initialize must run first; it creates the DB manager,
 * migrates old preference keys, creates thisDevice, then sets the file root and derives the
 * thumbnails root, metadata root and device metadata from it. The shared state is the thisDevice
 * singleton, the single currentLocation object whose managers are swapped in place, and preference
 * flags for the non-default root, relocation progress and reset permission. Copies and relocations
 * interact through those flags: each copied chunk clears a pending request to reset a relocation.
 */
package com.garrovik.garrovik.ufs.location;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.progresstracker.FileCopyProgressTracker;
import com.garrovik.garrovik.progresstracker.ProgressListener;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.ufs.api.DeviceMetadataIF;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.file.StoredFile;
import com.garrovik.garrovik.ufs.file.WrapperForDocumentFile;
import com.garrovik.garrovik.ufs.file.WrapperForFile;
import com.garrovik.garrovik.ufs.storagedevice.AndroidDevice;
import com.garrovik.garrovik.ufs.storagedevice.RemovableLocalStorage;
import com.garrovik.garrovik.ufs.storagedevice.Storage;
import com.garrovik.garrovik.ufs.storagedevice.StorageType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class UFS
{
   /**
    * Date helpers for media files. Each getter returns Unix epoch milliseconds, with 0 meaning no
    * date was found, and the setters act only on java.io.File paths. Dates parsed from text are
    * read as UTC.
    */
   public static class FileDate
   {
      /**
       * Tests used by getDateTimeFromFileNameAsString. After optional leading non-digits, the
       * first pattern needs a 4-digit group followed by two 2-digit groups, and the second needs
       * 2, 2, then 4 digits, with any run of '.', ':', ' ', '_' or '-' allowed between groups. A
       * name like "IMG_20180612_080238.jpg" matches both, because "20", "18", "0612" also fit the
       * second pattern, so the year-first test has to take precedence.
       */
      private static final Pattern FilenameWithDatePatternStartingWithYYYY = Pattern.compile("\\D*\\d{4}[.: _-]*\\d{2}[.: _-]*\\d{2}.*");
      private static final Pattern FilenameWithDatePatternStartingWithDDorMM = Pattern.compile("\\D*\\d{2}[.: _-]*\\d{2}[.: _-]*\\d{4}.*");

      public static boolean setLastModifiedUsingUTCTimeInput(Context context, Uri ufsUri, long _unixEpochTimeInMillisOfLastModifiedDateToSet)
      {
         boolean result;

         result = false;
         try
         {
            if (context != null && ufsUri != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isFileAPIPath(ufsUri.toString()) == true)
            {
               String path = Utils.WrapperForUriGetPath(ufsUri);
               if (path != null)
               {
                  File file = new File(path);
                  if (file.exists() == true)
                  {
                     result = file.setLastModified(_unixEpochTimeInMillisOfLastModifiedDateToSet);
                     if (result == false)
                     {
                        java.nio.file.Path fileNioPath = file.toPath();
                        Files.setLastModifiedTime(fileNioPath, FileTime.fromMillis(_unixEpochTimeInMillisOfLastModifiedDateToSet));
                        BasicFileAttributes fileAttributes = Files.readAttributes(fileNioPath, BasicFileAttributes.class);
                        // The read-back catches writes that did not take effect without throwing;
                        // a file system that stores a coarser time than the requested millis also
                        // makes this false.
                        result = (_unixEpochTimeInMillisOfLastModifiedDateToSet == fileAttributes.lastModifiedTime().toMillis());
                     }
                  }
               }
            }
         }
         catch (Exception e)
         {
            // Failing silently, result stays false
         }

         return result;
      }

      /**
       * Copies the source's date onto the target, using the last-modified date first and the media
       * date taken when that is 0. A source with no date leaves the target untouched and returns
       * false, and the target must be a file-API path for the setter to succeed.
       */
      public static boolean setLastModifiedFromSourceFile(Context context, Uri ufsUriOfSourceFile, Uri ufsUriOfTargetFile)
      {
         boolean result = false;
         if (context != null && ufsUriOfTargetFile != null && ufsUriOfSourceFile != null)
         {
            try
            {
               long lastModified = UFS.FileDate.getLastModifiedOrMediaDateTaken(context, ufsUriOfSourceFile);

               if (lastModified > 0)
               {
                  result = setLastModifiedUsingUTCTimeInput(context, ufsUriOfTargetFile, lastModified);
               }
            }
            catch (Exception e)
            {
               // Failing silently, result stays false
            }
         }

         return result;
      }

      /**
       * Prefers the capture date and falls back to the modification date, the reverse order of
       * getLastModifiedOrMediaDateTaken below. Null arguments give 0.
       */
      public static long getMediaDateTakenOrLastModified(Context context, Uri _ufsUriOfSourceFile)
      {
         long result = 0;
         if (context != null && _ufsUriOfSourceFile != null)
         {
            result = getMediaDateTaken(context, _ufsUriOfSourceFile);
            if (result <= 0)
               result = UFS.FileDate.getLastModifiedInUTC(context, _ufsUriOfSourceFile);
         }

         return result;
      }

      /**
       * Used by setLastModifiedFromSourceFile, so a copy keeps the source's modification date
       * whenever one is readable, and only a source without one passes on its capture date.
       */
      public static long getLastModifiedOrMediaDateTaken(Context context, Uri _ufsUriOfSourceFile)
      {
         long result = 0;
         if (context != null && _ufsUriOfSourceFile != null)
         {
            result = UFS.FileDate.getLastModifiedInUTC(context, _ufsUriOfSourceFile);
            if (result <= 0)
               result = getMediaDateTaken(context, _ufsUriOfSourceFile);
         }

         return result;
      }

      /**
       * Returns the capture time in epoch millis, or 0 when no source gives one. A later source is
       * consulted only when the earlier ones produced nothing, and a negative result is clamped to
       * 0 at the end.
       */
      public static long getMediaDateTaken(Context context, Uri ufsUriOfSourceFile)
      {
         // Sources are tried in order: ContentResolver, EXIF, MediaMetadataRetriever, file name pattern.

         long result = 0;
         if (context != null  &&  ufsUriOfSourceFile != null)
         {
            long mediaDateTakenFromContentResolver = 0;


            // 1. Reading Captured Date and Time from ContentResolver ...
            ContentResolver contentResolver = context.getContentResolver();
            if (contentResolver != null)
            {
               Cursor cursor = null;
               try
               {
                  // A null projection asks the provider for all columns, because not every
                  // provider has the date column; a missing column gives index -1 and is skipped.
                  cursor = contentResolver.query(ufsUriOfSourceFile, null, null, null, null);
                  if (cursor != null && cursor.moveToFirst())
                  {
                     // The date-taken column is read here only on API 29 and above; on lower
                     // levels step 1 only applies through the prefix case below.
                     if (Build.VERSION.SDK_INT >= 29)
                     {
                        try
                        {
                           int dateTakenInRowIndex = cursor.getColumnIndex("datetaken");
                           if (dateTakenInRowIndex >= 0)
                              mediaDateTakenFromContentResolver  = cursor.getLong(dateTakenInRowIndex);
                        }
                        catch (Exception e)
                        {
                           // Value stays 0
                        }
                     }

                     try
                     {
                        // This branch runs on any API level, but only while no date has been found
                        // yet and only for Uris with this exact provider prefix.
                        if (mediaDateTakenFromContentResolver <= 0  &&  ufsUriOfSourceFile.toString().startsWith("content://com.google.android.apps.photos.contentprovider/") )  // Special case for Google Photos Uris
                        {
                           int dateTakenInRowIndex = cursor.getColumnIndex("datetaken");
                           if (dateTakenInRowIndex >= 0)
                              mediaDateTakenFromContentResolver  = cursor.getLong(dateTakenInRowIndex);
                        }
                     }
                     catch (Exception e)
                     {
                        // no-op;
                     }
                  }
               }
               catch (Exception e)
               {
                  // Value stays 0
               }
               finally
               {
                  // The cursor is closed in finally, so a failed read still releases it; a failure
                  // to close is only reported.
                  if (cursor != null)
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
            }



            if (mediaDateTakenFromContentResolver > 0)
            {
               result = mediaDateTakenFromContentResolver;
            }
            else
            {
               // 2. Reading it from EXIF data ...
               try
               {
                  result = ExifUtils.getMediaDateTakenFromEXIF(context, ufsUriOfSourceFile);
               }
               catch (Exception e)
               {
                  // Trying the next method
               }

               if (result <= 0)  // Usually AVI/MP4/MOV (video files) don't have this EXIF tag
               {
                  // 3. Reading Captured Date and Time from MediaMetadataRetriever ...
                  try
                  {
                     result = getMediaDateFromMediaMetadataRetriever(context, ufsUriOfSourceFile);
                  }
                  catch (Exception e)
                  {
                     // Trying the next method
                  }

                  // Only an exact 0 from the retriever leads to the file name. The retriever
                  // helper returns 0 for any failure, so a file it cannot read still reaches this
                  // step.
                  if (result == 0)
                  {
                     // 4. Attempting to find it from file name pattern match
                     String filename = Path.GetFilenameFromUri(context, ufsUriOfSourceFile);
                     result = getDateTimeFromFileName(context, filename);
                  }
               }
            }

            if (result < 0)
               result = 0;
         }

         return result;
      }

      /**
       * Reads METADATA_KEY_DATE and turns it into epoch millis read as UTC, adding one hour when
       * the file is a video. Any failure gives 0; exceptions whose messages or types are listed in
       * the catch are swallowed, and all others are reported.
       */
      public static long getMediaDateFromMediaMetadataRetriever(Context context, Uri ufsUriOfSourceFile)
      {
         long epochTimeInMillisFromDateTime = 0;
         try
         {
            if (context != null && ufsUriOfSourceFile != null)
            {
               MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
               try
               {
                  // If setDataSource throws, the retriever is released here before rethrowing,
                  // because the normal release further down is not reached on this path. The
                  // rethrown exception ends up in the outer catch.
                  mediaMetadataRetriever.setDataSource(context, ufsUriOfSourceFile);
               }
               catch (Exception e)
               {
                  try
                  {
                     mediaMetadataRetriever.release();
                  }
                  catch (Exception e2)
                  {
                     // may throw java.io.IOException
                     GAT.SendExceptionEvent(e2);
                  }
                  throw e;
               }

               // String.valueOf turns a missing date into the text "null" instead of a null
               // reference, so the string operations below do not fail on null.
               String dateStringInUNIXMillis = String.valueOf(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
               String hasVideoString = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);

               // A file counts as a video when the retriever reports a video track. Failing that,
               // it counts as a video when the Uri's extension maps to a video/ MIME type, such as
               // ".mp4" to "video/mp4".
               boolean isVideo = "yes".equalsIgnoreCase(hasVideoString);
               if (isVideo == false)
               {
                  String fileExtensionFromUrl = MimeTypeMap.getFileExtensionFromUrl(ufsUriOfSourceFile.toString());
                  String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtensionFromUrl);
                  if (mimeType != null && mimeType.startsWith("video/"))
                     isVideo = true;
               }

               // From API 29, release() declares IOException, hence the try; on lower levels it is
               // called directly.
               if (Build.VERSION.SDK_INT >= 29)
               {
                  try
                  {
                     mediaMetadataRetriever.release();
                  }
                  catch (Exception e)
                  {
                     // may throw java.io.IOException
                     GAT.SendExceptionEvent(e);
                  }
               }
               else
                  mediaMetadataRetriever.release();

               // Cuts off the fraction and zone, so "20180612T080238.000Z" becomes
               // "20180612T080238", the form the first pattern below expects.
               int dotPosition = dateStringInUNIXMillis.lastIndexOf(".");
               if (dotPosition >= 0)
                  dateStringInUNIXMillis = dateStringInUNIXMillis.substring(0, dotPosition);

               String convertedDate = Utils.ConvertDateFormats(dateStringInUNIXMillis, "yyyyMMdd'T'HHmmss", "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()); // 20180612T080238.000Z / 20210420T171036.000Z
               if (convertedDate == null || convertedDate.isEmpty())
                  convertedDate = Utils.ConvertDateFormats(dateStringInUNIXMillis, "yyyy MM dd", "yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());  // 2018 06 12
               if (convertedDate != null && convertedDate.isEmpty() == false)
               {
                  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                  sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                  Date input = sdf.parse(convertedDate);

                  if (input != null)
                  {
                     // For "2018-06-12 08:02:38.000" read as UTC this gives 1528790558000; a video
                     // then gets 3600000 more, giving 1528794158000.
                     epochTimeInMillisFromDateTime = input.getTime();

                     if (isVideo == true)
                        epochTimeInMillisFromDateTime = epochTimeInMillisFromDateTime + (60 * 60 * 1000);  // Adding 1 hour for videos
                  }
               }
            }
         }
         catch (Exception e)
         {
            // Known, expected failures are not reported
            if (e.toString().contains("setDataSource failed") == false &&
                  (e instanceof IllegalArgumentException) == false &&
                  e.toString().contains("Attempt to invoke interface method 'com.google.android.libraries.photos.media") == false   &&
                  e.toString().contains("Only owner is able to interact with pending media") == false)
            {
               GAT.SendExceptionEvent(e);
            }
         }

         // Dates before 1970 parse to negative millis and are clamped to 0, the same value as no
         // date.
         if (epochTimeInMillisFromDateTime < 0)
            epochTimeInMillisFromDateTime = 0;

         return epochTimeInMillisFromDateTime;
      }

      /**
       * Finds the modification time in epoch millis from up to four sources, each used only while
       * the value so far is 0 or less: NIO attributes on API 26+, File.lastModified,
       * DocumentFile.lastModified, then a COLUMN_LAST_MODIFIED query. The first two need an
       * existing file at the path taken from the Uri; when none is found, the DocumentFile steps
       * decide the result.
       */
      public static long getLastModifiedInUTC(Context context, Uri ufsUriOfSourceFile)
      {
         long unixEpochTimeInMillisOfLastModifiedDateUTC = 0;

         if (context != null  &&  ufsUriOfSourceFile != null)
         {
            try
            {
               String path = Utils.WrapperForUriGetPath(ufsUriOfSourceFile);
               // The plain Uri path is tried first, and Utils.UriToPath is used only when it gives
               // null.
               if (path == null)
               {
                  path = Utils.UriToPath(ufsUriOfSourceFile);
               }

               File file = new File(path);
               if (file != null && file.exists())
               {
                  if (Build.VERSION.SDK_INT >= 26)
                  {
                     unixEpochTimeInMillisOfLastModifiedDateUTC = Files.readAttributes(file.toPath(), BasicFileAttributes.class).lastModifiedTime().toMillis();
                  }

                  if (unixEpochTimeInMillisOfLastModifiedDateUTC <= 0)
                  {
                     // Falling back to java.io.File's last modified date
                     unixEpochTimeInMillisOfLastModifiedDateUTC = file.lastModified();
                  }
               }
            }
            catch (Exception e)
            {
               // Falling back to the DocumentFile API below
            }

            try
            {
               // If the java.io.File methods above fail, using ufsUriOfSourceFile (Uri object) to get the last_modified date.
               if (unixEpochTimeInMillisOfLastModifiedDateUTC <= 0)
               {
                  // DocumentFile.lastModified returns 0 when the provider has no value, which
                  // moves on to the query below.
                  DocumentFile docFile = DocumentFile.fromSingleUri(context, ufsUriOfSourceFile);
                  if (docFile != null)
                  {
                     unixEpochTimeInMillisOfLastModifiedDateUTC = docFile.lastModified();

                     if (unixEpochTimeInMillisOfLastModifiedDateUTC <= 0)
                     {
                        ContentResolver contentResolver = context.getContentResolver();
                        if (contentResolver != null)
                        {
                           // The query targets the document built from the Uri's tree document id,
                           // which is the root of the tree the Uri belongs to. For a Uri that is
                           // not a tree Uri, getTreeDocumentId throws, and the outer catch keeps
                           // the value found so far.
                           Uri rootUri = DocumentsContract.buildDocumentUriUsingTree(ufsUriOfSourceFile, DocumentsContract.getTreeDocumentId(ufsUriOfSourceFile));

                           String[] projection = new String[]{ DocumentsContract.Document.COLUMN_LAST_MODIFIED };

                           Cursor cursor = contentResolver.query(rootUri, projection, null, null, null);
                           if (cursor != null)
                           {
                              if (cursor.moveToFirst())
                              {
                                 int lastModifiedInRowIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                                 if (lastModifiedInRowIndex >= 0)
                                    unixEpochTimeInMillisOfLastModifiedDateUTC = cursor.getLong(lastModifiedInRowIndex);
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
            }
            catch (Exception e)
            {
               // Keeping the value found so far
            }
         }

         // Any negative value found above is reported as 0, the same as no date.
         if (unixEpochTimeInMillisOfLastModifiedDateUTC < 0)
            unixEpochTimeInMillisOfLastModifiedDateUTC = 0;
         return unixEpochTimeInMillisOfLastModifiedDateUTC;
      }

      /**
       * Turns a date found in a file name into epoch millis, reading the digits as UTC. The helper
       * below always pads or cuts the digits to 14, so the fixed pattern sees the full width; for
       * example "20180612000000" gives 1528761600000. A null from the helper gives 0, and a parse
       * failure is reported and also gives 0.
       */
      private static long getDateTimeFromFileName(Context context, String filename)
      {
         // Supported formats: yyyyMMddHHmmss / ddMMyyyyHHmmss / MMddyyyyHHmmss
         // Supported separators: ".", ":", " ", "_", "-"

         long epochTimeInMillisFromDateTime = 0;

         String epochTimeInMillisFromDateTimeString = getDateTimeFromFileNameAsString(context, filename);
         if (epochTimeInMillisFromDateTimeString != null)
         {
            try
            {
               SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
               sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
               Date input = sdf.parse(epochTimeInMillisFromDateTimeString);

               if (input != null)
                  epochTimeInMillisFromDateTime = input.getTime();
            }
            catch(Exception e)
            {
               GAT.SendExceptionEvent(e);
            }
         }

         if (epochTimeInMillisFromDateTime < 0)
            epochTimeInMillisFromDateTime = 0;
         return epochTimeInMillisFromDateTime;
      }

      /**
       * Returns the date in a file name as 14 digits in yyyyMMddHHmmss order, or null. The name
       * must match one of the two patterns. The extension is then cut off, every non-digit
       * removed, and the digits cut or zero-padded to 14. Fewer than 6 digits, or any value out of
       * range, gives null.
       */
      private static String getDateTimeFromFileNameAsString(Context context, String filename)
      {
         // Supported formats: yyyyMMddHHmmss / ddMMyyyyHHmmss / MMddyyyyHHmmss
         // Supported separators: ".", ":", " ", "_", "-"

         String dateTimeString = null;

         if (context != null && filename != null)
         {
            boolean startsWithYear = FilenameWithDatePatternStartingWithYYYY.matcher(filename).matches();
            boolean startsWithDayOrMonth = FilenameWithDatePatternStartingWithDDorMM.matcher(filename).matches();

            if (startsWithYear == true || startsWithDayOrMonth == true)
            {
               // lastDotPos > 0 keeps a name that starts with a dot whole. For
               // "IMG_20180612_080238.jpg" this leaves "IMG_20180612_080238", and removing the
               // non-digits gives "20180612080238".
               int lastDotPos = filename.lastIndexOf(".");
               if (lastDotPos > 0)
                  dateTimeString = filename.substring(0, lastDotPos);
               else
                  dateTimeString = filename;

               dateTimeString = dateTimeString.replaceAll("\\D", "");

               int len = dateTimeString.length();
               if (len >= 6)
               {
                  int yearFrom = 0;
                  int yearTo = 4;
                  int monthFrom = 4;
                  int monthTo = 6;
                  int dayFrom = 6;
                  int dayTo = 8;

                  String desiredFormat = "yyyyMMddHHmmss";
                  int lenWanted = desiredFormat.length();

                  // Extra trailing digits, such as a counter, are dropped, and short runs are
                  // padded with zeros, so "12062018" becomes "12062018000000" with a time of
                  // 00:00:00.
                  if (len > lenWanted)
                  {
                     dateTimeString = dateTimeString.substring(0, lenWanted);
                     len = lenWanted;
                  }
                  else if (len < lenWanted)
                  {
                     while (len < lenWanted)
                     {
                        dateTimeString = dateTimeString + "0";
                        len++;
                     }
                  }

                  try
                  {
                     // Year-first names use fixed offsets 0-4, 4-6 and 6-8. Otherwise the first
                     // reading is day-month-year, with the day at 0-2, the month at 2-4 and the
                     // year at 4-8.
                     if (startsWithYear == true)
                     {
                        yearFrom = 0;
                        yearTo = 4;
                        monthFrom = 4;
                        monthTo = 6;
                        dayFrom = 6;
                        dayTo = 8;
                     }
                     else
                     {
                        yearFrom = 4;
                        yearTo = 8;
                        monthFrom = 2;
                        monthTo = 4;
                        dayFrom = 0;
                        dayTo = 2;
                     }

                     int year = Integer.parseInt(dateTimeString.substring(yearFrom, yearTo));
                     int month = Integer.parseInt(dateTimeString.substring(monthFrom, monthTo));
                     int day = Integer.parseInt(dateTimeString.substring(dayFrom, dayTo));

                     if (startsWithYear == false  &&  month > 12)   // ddMMyyyy is impossible here, so reading it as MMddyyyy instead.
                     {
                        // For "06-25-2018" the first reading gives month 25, so the offsets switch
                        // to month 0-2 and day 2-4, giving month 6 and day 25.
                        yearFrom = 4;
                        yearTo = 8;
                        monthFrom = 0;
                        monthTo = 2;
                        dayFrom = 2;
                        dayTo = 4;

                        year = Integer.parseInt(dateTimeString.substring(yearFrom, yearTo));
                        month = Integer.parseInt(dateTimeString.substring(monthFrom, monthTo));
                        day = Integer.parseInt(dateTimeString.substring(dayFrom, dayTo));
                     }

                     if (startsWithYear == false)
                        dateTimeString = dateTimeString.substring(yearFrom, yearTo) + dateTimeString.substring(monthFrom, monthTo) + dateTimeString.substring(dayFrom, dayTo) + dateTimeString.substring(8);  // Re-Arranging to yyyyMMddHHmmss

                     // The time is always taken from positions 8-14 of the rearranged string.
                     // "12062018000000" becomes "20180612000000", so hour, minute and second are
                     // all 0.
                     int hour = Integer.parseInt(dateTimeString.substring(8, 10));
                     int minute = Integer.parseInt(dateTimeString.substring(10, 12));
                     int second = Integer.parseInt(dateTimeString.substring(12, 14));

                     // Any value out of calendar range rejects the whole name. The year must lie
                     // between 1826 and the device's current year, so a name like "IMG_20991231"
                     // gives null.
                     if (month > 12 || month < 1 || day > 31 || day < 1 || hour > 23 || minute > 59 || second > 59 || year < 1826 || year > Calendar.getInstance().get(Calendar.YEAR))
                     {
                        dateTimeString = null;
                     }
                  } catch (Exception e)
                  {
                     // A parse failure here also gives null instead of propagating.
                     dateTimeString = null;
                  }
               }
               else
                  dateTimeString = null;
            }
         }

         return dateTimeString;
      }
   }

   /**
    * Outcome of one copyFile call. isSuccess is set once the whole stream has been written, before
    * any date is applied. bytesCopied grows by each chunk just before that chunk is written, so a
    * failed copy still shows roughly how far it got. e holds the last exception caught while
    * opening or copying. Null or identical Uris leave every field except the two Uris at its
    * default.
    */
   public static class FileCopyResult
   {
      public Uri sourceUri = null;
      public Uri destinationUri = null;
      public boolean isSuccess = false;
      public long bytesCopied = 0;
      public Exception e = null;

      public FileCopyResult()
      {
      }

      public FileCopyResult(Uri _sourceUri, Uri _destinationUri)
      {
         this();

         this.sourceUri = _sourceUri;
         this.destinationUri = _destinationUri;
      }
   }



   /**
    * Values stored in preferences as the storage type of a non-default root.
    * initCurrentLocationFileRoot maps EXTERNAL to a new RemovableLocalStorage, and INTERNAL or any
    * other value to the device's default storage.
    */
   public static final String NON_DEFAULT_ROOT_STORAGE_TYPE_INTERNAL = "INTERNAL";
   public static final String NON_DEFAULT_ROOT_STORAGE_TYPE_EXTERNAL = "EXTERNAL";



   /**
    * Written once by initThisDevice. It is volatile so that a thread waiting in thisDevice() sees
    * the write made by the initializing thread.
    */
   private static volatile AndroidDevice thisDevice = null;
   /**
    * Returns the device, waiting if it has not been set yet. The caller sleeps in 50 ms steps for
    * at most 3000 ms (60 steps). A timeout is only reported, so the result can still be null. Once
    * the device is set, this returns at once.
    */
   public static AndroidDevice thisDevice()
   {
      if (UFS.thisDevice == null)
      {
         // Making the caller wait up to 3 seconds for the thisDevice variable to get initialized.

         int initializationTimeoutInSeconds = 3;
         int totalWaitTime = 0;
         int waitTime = 50;
         boolean timeExceeded = false;
         while (UFS.thisDevice == null && timeExceeded == false)
         {
            try
            {
               Thread.sleep(waitTime);
            }
            catch (Exception e)
            {
               GAT.SendExceptionEvent(e);
            }

            totalWaitTime = totalWaitTime + waitTime;
            if (totalWaitTime >= (initializationTimeoutInSeconds * 1000))
               timeExceeded = true;
         }

         if (UFS.thisDevice == null && timeExceeded == true)
            GAT.SendExceptionEvent(new Exception("Timeout detected while waiting for UFS.thisDevice to get initialized!"));
      }

      return UFS.thisDevice;
   }

   /**
    * A single Location instance for the whole process. The code below never replaces it and only
    * swaps its managers, so anyone holding this reference sees root changes, including those made
    * by a relocation.
    */
   private static final Location currentLocation = new Location();
   public static Location currentLocation()
   {
      return UFS.currentLocation;
   }



   /**
    * Must run before helpers that use thisDevice or currentLocation. The DB manager is created
    * first because it needs no file root; then the device and file roots are set up. Repeating the
    * call mostly fills only managers that are still null, because those init steps check for null
    * first.
    */
   public static void initialize(Context context)
   {
      UFS.initCurrentLocationDBRoot(context, UFS.currentLocation);
      initThisDeviceAndCurrentLocationFileRoots(context);
   }

   /**
    * Migration runs before the device is created. When migration moved the old home-dir
    * permission, the new device's default root is then marked as explicitly permitted.
    */
   private static void initThisDeviceAndCurrentLocationFileRoots(Context context)
   {
      boolean dirsInSharedPrefsWereMigrated = UFS.migrateDirsInAppPreferencesToUFSWhenUpgradingToTheFirstUFSAppVersion(context);

      initThisDevice(context);

      if (dirsInSharedPrefsWereMigrated == true && thisDevice.isDefaultPermittedRootDirExplicitlyPermitted() == false)
         thisDevice.setDefaultPermittedRootDirIsExplicitlyPermitted(true);

      initCurrentLocationAllFileManagers(context);
   }

   /**
    * Order matters here: the thumbnails and metadata managers are derived from the file manager,
    * so both stay null when no file root could be set.
    */
   private static void initCurrentLocationAllFileManagers(Context context)
   {
      initCurrentLocationFileRoot(context);

      Location _currentLocation = UFS.currentLocation;

      if (_currentLocation.fileManager() != null)
         _currentLocation.fileManager().enableDbCache();

      initThumbnailsRootFromFileRoot(_currentLocation, context);
      initMetadataRootFromFileRoot(_currentLocation, context);
   }



   private static void initThisDevice(Context context)
   {
      if (UFS.thisDevice == null)  // Only initializing once
         UFS.thisDevice = new AndroidDevice(context);
   }

   private static void initCurrentLocationFileRoot(Context context)
   {
      Location _currentLocation = UFS.currentLocation;

      if (_currentLocation.fileManager() == null)
      {
         String nonDefaultRootUriString = AppPreferences.getInstance(context).getString("NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED", null);

         // There are three cases. On API 30+, with no non-default root and no explicit permission
         // for the default root, no file manager is set and only a report is sent, which also
         // leaves thumbnails and metadata unset. With no non-default root, the device's default
         // permitted root is used. Otherwise the stored non-default Uri is reopened using the
         // storage type saved next to it.
         if (Build.VERSION.SDK_INT >= 30  &&  nonDefaultRootUriString == null  &&  thisDevice.isDefaultPermittedRootDirExplicitlyPermitted() == false)
         {
            GAT.SendExceptionEvent(new Exception("Android 11+ / default (internal) storage / user hasn't permitted Scoped Storage Access yet => File Managers remain NOT INITIALIZED !"));
         }
         else if (nonDefaultRootUriString == null)
         {
            UFS.setFileRootToDefaultPermittedRootOnThisDevice(context, _currentLocation);
         }
         else
         {
            // Persistable read/write permission on the stored Uri is requested again before the
            // root is built from it.
            ApiShared.TryToObtainPersistableRWPermissionsToUri(context, Uri.parse(nonDefaultRootUriString));

            String targetPermittedRootStorageType = AppPreferences.getInstance(context).getString("NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE", null);

            switch (targetPermittedRootStorageType)
            {
               case NON_DEFAULT_ROOT_STORAGE_TYPE_EXTERNAL:
                  setFileRootAndMediaScannerVisibility(context, UFS.newNonDefaultFileRoot(context, new RemovableLocalStorage(), nonDefaultRootUriString), _currentLocation);
                  break;

               case NON_DEFAULT_ROOT_STORAGE_TYPE_INTERNAL:
               default:
                  setFileRootAndMediaScannerVisibility(context, UFS.newNonDefaultFileRoot(context, thisDevice.defaultStorage(), nonDefaultRootUriString), _currentLocation);
            }
         }
      }
   }

   private static void initThumbnailsRootFromFileRoot(Location _currentLocation, Context context)
   {
      if (_currentLocation.thumbnailsManager() == null && _currentLocation.fileManager() != null)
      {
         ThumbnailsManager thumbnailsManager;

         if (Build.VERSION.SDK_INT >= 30  &&  _currentLocation.isOnRemovableStorage() == false)  // On Android 11+ internal storage, thumbnails are kept in the device's default accessible root dir.
         {
            StoredFile cacheDirOnInternalStorageOnAndroid11 = UFS.thisDevice.getDefaultAccessibleRootDir(context);
            thumbnailsManager = new ThumbnailsManager(cacheDirOnInternalStorageOnAndroid11, cacheDirOnInternalStorageOnAndroid11.getUri().toString());
         }
         else
            thumbnailsManager = new ThumbnailsManager(_currentLocation.fileManager().permittedRoot(), _currentLocation.fileManager().permittedRootUriString());

         // The manager is kept only if its root is a non-null, successful StoredFile; otherwise
         // the slot stays null and a later init call tries again.
         if (thumbnailsManager.root() != null  &&  thumbnailsManager.root().isNull() == false  &&  thumbnailsManager.root().isSuccess() == true)
            _currentLocation.setThumbnailsManager(thumbnailsManager);
      }
   }

   private static void initMetadataRootFromFileRoot(Location _currentLocation, Context context)
   {
      if (_currentLocation.metadataManager() == null && _currentLocation.fileManager() != null)
      {
         // The metadata root always uses the file manager's permitted root, unlike the thumbnails
         // root on Android 11+ internal storage.
         MetadataManager metadataManager = new MetadataManager(_currentLocation.fileManager().permittedRoot(), _currentLocation.fileManager().permittedRootUriString());

         if (metadataManager.root() != null  &&  metadataManager.root().isNull() == false  &&  metadataManager.root().isSuccess() == true)
            _currentLocation.setMetadataManager(metadataManager);
      }

      // Runs whether or not a metadata manager was just created, and does nothing when there is
      // none.
      UFS.initDeviceMetadata(_currentLocation, context);
   }

   /**
    * Reconciles the device identity with the record stored in the location's metadata. If there is
    * no stored record, or it has no database id, a new record is written from thisDevice; for a
    * removable root it also carries the root's display path and the storage type name "Removable".
    * Otherwise, a stored database id that differs from the device's makes the device restore from
    * the stored metadata, and a differing device id makes the device's metadata be written back.
    * Equal device ids only set the metadata in memory.
    */
   private static void initDeviceMetadata(Location _currentLocation, Context context)
   {
      if (_currentLocation.metadataManager() != null)
      {
         DeviceMetadataIF deviceMetadataRestoredFromStorage = _currentLocation.metadataManager().getPersistedDeviceMetadata(context);

         String rootFolderPathForDisplay = null;
         if (_currentLocation.isOnRemovableStorage() == true)
         {
            PathForDisplay rootFolderPath = _currentLocation.apiFetchRootFolderPathForDisplay(context);
            if (rootFolderPath != null)
               rootFolderPathForDisplay = rootFolderPath.getPathForDisplay();
         }

         if (deviceMetadataRestoredFromStorage == null ||
               deviceMetadataRestoredFromStorage.getDatabaseId() == null ||
               deviceMetadataRestoredFromStorage.getDatabaseId().isEmpty() == true)
         {
            _currentLocation.metadataManager().setAndPersistDeviceMetadata(
                  context,
                  new DeviceMetadataIF(
                        thisDevice.getDeviceId(),
                        thisDevice.getDatabaseId(),
                        rootFolderPathForDisplay,
                        rootFolderPathForDisplay != null ? StorageType.Removable.name() : null));
         }
         else
         {
            if (Objects.equals(deviceMetadataRestoredFromStorage.getDatabaseId(), UFS.thisDevice.getDatabaseId()) == false)
               UFS.thisDevice.restoreFromPersistedMetadata(context, deviceMetadataRestoredFromStorage);

            DeviceMetadataIF deviceMetadataFromThisDevice = thisDevice.getDeviceMetadata();

            // True whenever the stored and current device ids differ; Objects.equals handles nulls
            // on either side.
            boolean deviceIdOfReadMetadataHasChangedAndUserHasConfirmed = !Objects.equals(deviceMetadataRestoredFromStorage.getDeviceId(), UFS.thisDevice.getDeviceId());
            if (deviceIdOfReadMetadataHasChangedAndUserHasConfirmed == true)
               _currentLocation.metadataManager().setAndPersistDeviceMetadata(context, deviceMetadataFromThisDevice);
            else
               _currentLocation.metadataManager().setDeviceMetadata(deviceMetadataFromThisDevice);
         }
      }
   }

   /**
    * The DB manager depends only on the context, not on a file root, so it exists even when the
    * file roots stay unset.
    */
   private static void initCurrentLocationDBRoot(Context context, Location _currentLocation)
   {
      if (_currentLocation.dbManager() == null)
         _currentLocation.setDBManager(new DBManager(context));
   }




   /**
    * Compares Storage objects by reference, so this is true only when the root was built with the
    * same instance that thisDevice.defaultStorage() returns. It requires a current file manager
    * with a root.
    */
   private static boolean currentFileRootIsOnDefaultStorageOnDevice()
   {
      return (currentLocation.fileManager().root().storage() == thisDevice.defaultStorage());
   }



   //==========================================================================================================================================================================
   //===============================================================================   FileRoot Manipulation    ===============================================================
   //==========================================================================================================================================================================

   public static void usePermittedRootOnInternalScopedStorageForCurrentLocation(Context context, String permittedInternalRootUriString)
   {
      // Switches the device to the newly granted internal root and fills any managers that are
      // still null. If the current root is on the default storage, all managers are then rebuilt
      // on the new default root, which also clears the non-default root keys when the new root
      // equals the device default.
      thisDevice.usePermittedRootOnInternalScopedStorageAsDefault(context, permittedInternalRootUriString);
      UFS.initCurrentLocationAllFileManagers(context);

      if (currentFileRootIsOnDefaultStorageOnDevice() == true)
         UFS.setFileRootsToDefaultFileRootOnThisDevice(context);
   }

   /**
    * The three managers must be cleared first, because the init helpers build a manager only when
    * its slot is null. The DB cache is enabled and reset so that it follows the new root.
    */
   public static void setFileRootsToDefaultFileRootOnThisDevice(Context context)
   {
      Location _currentLocation = UFS.currentLocation;

      _currentLocation.setFileManager(null);
      _currentLocation.setThumbnailsManager(null);
      _currentLocation.setMetadataManager(null);

      UFS.setFileRootToDefaultPermittedRootOnThisDevice(context, _currentLocation);

      if (_currentLocation.fileManager() != null)
      {
         _currentLocation.fileManager().enableDbCache();
         _currentLocation.fileManager().resetDbCache(context);
      }


      UFS.initThumbnailsRootFromFileRoot(_currentLocation, context);
      UFS.initMetadataRootFromFileRoot(_currentLocation, context);
   }

   /**
    * Builds a file manager on the device's default permitted root and installs it in the given
    * location only if its root is valid; nulls are reported and leave the location unchanged. Root
    * preferences are rewritten only for currentLocation, so a temporary location prepared for a
    * relocation does not change stored settings before the move succeeds.
    */
   private static void setFileRootToDefaultPermittedRootOnThisDevice(Context context, Location _location)
   {
      FileManager fileManager;

      StoredFile defaultPermittedRootDir = thisDevice.defaultPermittedRootDir();
      String defaultPermittedRootUriString = thisDevice.defaultPermittedRootUriString();


      // A missing root is only reported, and only when its URI ends with "Garrovik". Construction
      // continues either way.
      if (defaultPermittedRootUriString != null  &&  defaultPermittedRootDir  !=  null  &&  !defaultPermittedRootDir.exists()  &&  defaultPermittedRootUriString.endsWith("Garrovik"))
      {
         GAT.SendExceptionEvent(new Exception("Detected that the permitted root directory " + defaultPermittedRootDir.getUri() + " was deleted."));
      }


      if (defaultPermittedRootDir == null || defaultPermittedRootUriString == null)
      {
         GAT.SendExceptionEvent(new Exception("Detected nulls: defaultPermittedRootDir=" + (defaultPermittedRootDir == null ? "null" : defaultPermittedRootDir.getUri()) + ", defaultPermittedRootUriString=" + defaultPermittedRootUriString));
      }
      else
      {
         fileManager = new FileManager(defaultPermittedRootDir, defaultPermittedRootUriString);

         if (fileManager.root() != null && fileManager.root().isNull() == false && fileManager.root().isSuccess() == true)
         {
            setFileRootAndMediaScannerVisibility(context, fileManager, _location);

            if (_location == currentLocation)  // Only making changes to stored root, if the location being actively used has been changed
               setFileRootOfCurrentLocationInAppPreferences(context);
         }
      }
   }

   /**
    * Same steps as above, but on the device's default accessible root dir, and stored preferences
    * are left unchanged.
    */
   private static void setFileRootToDefaultAccessibleRootOnThisDevice(Context context, Location _location)
   {
      FileManager fileManager;

      StoredFile cacheDirOnInternalStorage = thisDevice.getDefaultAccessibleRootDir(context);
      String cacheDirOnInternalStorageUriString = cacheDirOnInternalStorage.getUri().toString();
      fileManager = new FileManager(cacheDirOnInternalStorage, cacheDirOnInternalStorageUriString);

      if (fileManager.root() != null && fileManager.root().isNull() == false && fileManager.root().isSuccess() == true)
      {
         setFileRootAndMediaScannerVisibility(context, fileManager, _location);
      }
   }

   /**
    * Records where the current root lives so that initCurrentLocationFileRoot can rebuild it on
    * the next start. The default root clears both non-default keys, a removable root is saved as
    * EXTERNAL, and any other root as INTERNAL. A current file manager is required.
    */
   private static void setFileRootOfCurrentLocationInAppPreferences(Context context)
   {
      FileManager _fileManager = UFS.currentLocation.fileManager();

      if (thisDevice.defaultPermittedRootUriString().equals(_fileManager.permittedRootUriString()) == true)
      {
         AppPreferences.getInstance(context).remove("NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED");
         AppPreferences.getInstance(context).remove("NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE");
      }
      else if (_fileManager.root().storage().isRemovableLocalStorage() == true)
      {
         UFS.setNonDefaultRootStorageTypeExternal(context, _fileManager.permittedRootUriString());
      }
      else
      {
         UFS.setNonDefaultRootStorageTypeInternal(context, _fileManager.permittedRootUriString());
      }
   }

   private static FileManager newNonDefaultFileRoot(Context context, Storage targetStorage, String uriString)
   {
      FileManager _fileManager;

      Uri uri = Uri.parse(uriString);
      ApiShared.TryToObtainPersistableRWPermissionsToUri(context, uri);
      if (UFS.isDocumentFileAPIPath(uriString) == true)  // TODO : Handle if MediaStoreAPI Uri is entered?
         _fileManager = new FileManager(new WrapperForDocumentFile(targetStorage, DocumentFile.fromTreeUri(context, uri)), uriString);
      else
         _fileManager = new FileManager(new WrapperForFile(thisDevice.defaultStorage(), new File(uriString)), uriString);

      return _fileManager;
   }

   /**
    * Root changes made through here also update media scanner visibility for the new root.
    */
   private static void setFileRootAndMediaScannerVisibility(Context context, FileManager fileManager, Location _location)
   {
      _location.setFileManager(fileManager);
      UFS.setMediaScannerVisibilityOfCurrentFileRoot(context, _location);
   }



   //==================================================================================================================================================================================================================================================================================================
   //===============================================================================================================================   Relocation: MediaScanner Visibility,BackgroundProcessor Shutdown/Start,Background Work Interruption Control   ===============================================================================================================================
   //==================================================================================================================================================================================================================================================================================================

   public static void setMediaScannerVisibilityOfCurrentFileRoot(Context context)
   {
      setMediaScannerVisibilityOfCurrentFileRoot(context, UFS.currentLocation);
   }

   /**
    * The root is shown to the media scanner only when both the feature flag and the user
    * preference are enabled; otherwise it is hidden. Failures are reported and not thrown.
    */
   private static void setMediaScannerVisibilityOfCurrentFileRoot(Context context, Location _location)
   {
      try
      {
         if (_location.fileManager() != null)  // Only changing the visibility of the location's file root
         {
            boolean showMediaScanner =   AppConfig.isEnabled(AppFeature.DANGER_ZONE_AbilityToDisableHidingFromMediaScanner)   &&
                                         AppConfig.isEnabled(UserPreference.DANGER_ZONE_DisableHidingGarrovikFromAndroidMediaScanner);

            thisDevice.setDirectoryTreeVisibilityForMediaScanner(_location.fileManager().root(), showMediaScanner);
         }
      }
      catch (Exception e)
      {
         GAT.SendExceptionEvent(e);
      }
   }

   /**
    * Reads the flag written by the two notify methods below; it is false when never set.
    */
   public static boolean isRelocationInProgress(Context context)
   {
      String appPreferencesRelocationInProgressKey = "STORAGE_CHANGE_IN_PROGRESS";
      boolean relocationIsInProgress = AppPreferences.getInstance(context).getBool(appPreferencesRelocationInProgressKey, false);

      return relocationIsInProgress;
   }

   /**
    * Sets the in-progress flag, clears any reset request made before this start, and only then
    * stops all background processors.
    */
   public static void notifyOthersAboutRelocationStart(Context context)
   {
      String appPreferencesRelocationInProgressKey = "STORAGE_CHANGE_IN_PROGRESS";
      AppPreferences.getInstance(context).putBool(appPreferencesRelocationInProgressKey, true);

      invalidatePendingRequestsToResetRelocation(context);

      BackgroundProcessor.forceStopAllProcessors();
   }

   /**
    * Clears the flag and restarts the standard background processors.
    * relocateFilesOfCurrentLocation calls this after both successful and failed runs.
    */
   public static void notifyOthersAboutRelocationEnd(Context context)
   {
      String appPreferencesRelocationInProgressKey = "STORAGE_CHANGE_IN_PROGRESS";
      AppPreferences.getInstance(context).putBool(appPreferencesRelocationInProgressKey, false);

      BackgroundProcessor.startAllStandardProcessors(context);
   }

   /**
    * Clears a pending reset request, if there is one. copyFile calls this before copying and after
    * every chunk, so while copies keep making progress, a request made by
    * requestResetOfOngoingRelocation is cleared again. All exceptions are swallowed so the copy
    * loop is never interrupted by this step.
    */
   public static void invalidatePendingRequestsToResetRelocation(Context context)
   {
      try
      {
         if (context != null && isAllowedToResetOngoingRelocation(context) == true)
            forbidResetOftOngoingRelocation(context);
      }
      catch (Exception e)  // Catching any Exception, to ensure this never fails
      {
      }
   }

   /**
    * Defaults to false when the key has never been written.
    */
   public static boolean isAllowedToResetOngoingRelocation(Context context)
   {
      boolean allowedToResetOngoingRelocation = AppPreferences.getInstance(context).getBool("ALLOWED_TO_RESET_STORAGE_CHANGE", false);
      return allowedToResetOngoingRelocation;
   }

   public static void forbidResetOftOngoingRelocation(Context context)
   {
      AppPreferences.getInstance(context).putBool("ALLOWED_TO_RESET_STORAGE_CHANGE", false);
   }

   /**
    * Sets the flag that invalidatePendingRequestsToResetRelocation clears; it stays set only until
    * the next copied chunk or the next relocation start.
    */
   public static void requestResetOfOngoingRelocation(Context context)
   {
      AppPreferences.getInstance(context).putBool("ALLOWED_TO_RESET_STORAGE_CHANGE", true);
   }



   //==========================================================================================================================================================================
   //===============================================================================   Relocation    ==========================================================================
   //==========================================================================================================================================================================

   private static Relocation relocateFilesOfCurrentLocation(Context context, Location locationToEmigrate, Location locationToImmigrate, ProgressTracker fileProgressTracker)
   {
      // Moves the current location's files into a prepared target location, then swaps the
      // target's managers into locationToEmigrate. The old root's DB cache is disabled for the
      // run. The relocation flag and the background processor stop and restart surround the whole
      // move, and the end notice is sent for both outcomes.
      UFS.notifyOthersAboutRelocationStart(context);

      if (locationToEmigrate.fileManager() != null)
         locationToEmigrate.fileManager().disableDbCache();

      // run() executes synchronously here, and result.success decides below whether the managers
      // are swapped.
      Relocation relocation = new Relocation(context, locationToEmigrate, locationToImmigrate, fileProgressTracker);
      relocation.run();


      // Deleting the thumbnails cache of the old location
      if (relocation.result.success == true)
      {
         // Old thumbnails are deleted only after success; on failure the old location stays in use
         // together with its thumbnails.
         try
         {
            if (locationToEmigrate.thumbnailsManager() != null &&
                  locationToEmigrate.thumbnailsManager().root() != null)
               locationToEmigrate.thumbnailsManager().root().delete();
         }
         catch (Exception e)
         {
            GAT.SendExceptionEvent(e);
         }
      }


      // Only the file, metadata and thumbnails managers are copied over, so locationToEmigrate
      // keeps its own DB manager. Both callers pass currentLocation here, so callers of
      // currentLocation() see the new root from this point on.
      if (relocation.result.success == true)
      {
         // Making the old root visible to the MediaScanner again, then switching over to the new location's managers

         UFS.thisDevice.setDirectoryTreeVisibilityForMediaScanner(locationToEmigrate.fileManager().root(), true);

         locationToEmigrate.setFileManager(locationToImmigrate.fileManager());
         locationToEmigrate.setMetadataManager(locationToImmigrate.metadataManager());
         locationToEmigrate.setThumbnailsManager(locationToImmigrate.thumbnailsManager());

         // Resetting the DB cache, to use the database on the new storage location

         if (locationToEmigrate.fileManager() != null)
         {
            locationToEmigrate.fileManager().resetDbCache(context);
            locationToEmigrate.fileManager().enableDbCache();
         }
      }
      else
      {
         // On failure the old root stays current, and its DB cache, disabled at the start, is
         // turned back on.
         if (locationToEmigrate.fileManager() != null)
            locationToEmigrate.fileManager().enableDbCache();
      }

      UFS.notifyOthersAboutRelocationEnd(context);



      return relocation;
   }

   /**
    * Relocates the current files into a removable root given as a Uri string. A fresh Location
    * gets its own DB manager and managers on the target, with media scanner visibility applied.
    * initMetadataRootFromFileRoot also runs initDeviceMetadata on it, which may write a metadata
    * record to the target before the move. After success, the target is saved as the EXTERNAL
    * non-default root and the old device-metadata file is copied over the new one.
    */
   public static Relocation relocateFilesOfCurrentLocationToRemovableStorage(Context context, String targetExternalUriString, ProgressTracker fileProgressTracker)
   {
      // Fetching the current device metadata file first, to copy it to the new root after the relocation has succeeded.

      StoredFile currentAppMetadataExternalCopyFile = null;
      try
      {
         // A failure to get the old metadata file is only reported; the relocation still runs, and
         // the final copy is skipped.
         MediaFolder rootFolderHandler = UFS.currentLocation.getRootFolder(context);
         currentAppMetadataExternalCopyFile = rootFolderHandler.getLinkedStoredFile(LinkedFileType.DeviceMetadata);
      }
      catch (Exception e)
      {
         GAT.SendExceptionEvent(e);
      }


      Location location = new Location();
      UFS.initCurrentLocationDBRoot(context, location);

      FileManager fileManager = UFS.newNonDefaultFileRoot(context, new RemovableLocalStorage(), targetExternalUriString);

      UFS.setFileRootAndMediaScannerVisibility(context, fileManager, location);
      UFS.initThumbnailsRootFromFileRoot(location, context);
      UFS.initMetadataRootFromFileRoot(location, context);


      Location _currentLocation = UFS.currentLocation;

      Relocation relocation = relocateFilesOfCurrentLocation(context, _currentLocation, location, fileProgressTracker);

      if (relocation.result.success == true)
      {
         UFS.setNonDefaultRootStorageTypeExternal(context, targetExternalUriString);

         if (currentAppMetadataExternalCopyFile != null && currentAppMetadataExternalCopyFile.isNull() == false)
         {
            StoredFile storedFileForTargetExternalCopy = null;
            try
            {
               // After a successful relocation _currentLocation holds the new root. This copies
               // the file captured from the old root over the new root's device-metadata file.
               MediaFolder targetRootFolderHandler = _currentLocation.getRootFolder(context);
               storedFileForTargetExternalCopy = targetRootFolderHandler.getLinkedStoredFile(LinkedFileType.DeviceMetadata);
            }
            catch (Exception e)
            {
               GAT.SendExceptionEvent(e);
            }

            if (storedFileForTargetExternalCopy != null && storedFileForTargetExternalCopy.isNull() == false)
            {
               try
               {
                  Uri source = currentAppMetadataExternalCopyFile.getUriForStream();
                  Uri destination = storedFileForTargetExternalCopy.getUriForStream();
                  // No listener means onProgressComplete is skipped, and the -1 date mode leaves
                  // the copy's modification date to the OS.
                  UFS.copyFileAndLetOSSetLastModifiedDate(context, source, destination, null);
               }
               catch (Exception e)
               {
                  GAT.SendExceptionEvent(e);
               }
            }
         }
      }

      return relocation;
   }

   /**
    * Moves the current files back to the device's default permitted root.
    * setFileRootToDefaultPermittedRootOnThisDevice writes no preferences here because the target
    * is not currentLocation. After success, the preferences are rewritten from the swapped-in
    * root, which clears the non-default keys when it equals the device default, and the device
    * metadata is written through the swapped-in metadata manager.
    */
   public static Relocation relocateFilesOfCurrentLocationBackToDefaultRootFileLocationOnThisDevice(Context context, ProgressTracker fileProgressTracker)
   {
      Location location = new Location();
      UFS.initCurrentLocationDBRoot(context, location);

      UFS.setFileRootToDefaultPermittedRootOnThisDevice(context, location);
      UFS.initMetadataRootFromFileRoot(location, context);
      UFS.initThumbnailsRootFromFileRoot(location, context);


      Location _currentLocation = UFS.currentLocation;

      Relocation relocation = relocateFilesOfCurrentLocation(context, _currentLocation, location, fileProgressTracker);

      if (relocation.result.success == true)
      {
         UFS.setFileRootOfCurrentLocationInAppPreferences(context);

         thisDevice.resetLastNonDefaultRoot(context);

         // The metadata manager used here is the one swapped in from the default-root location.
         _currentLocation.metadataManager().setAndPersistDeviceMetadata(context, thisDevice.getDeviceMetadata());
      }

      return relocation;
   }

   /**
    * Compares roots with StoredFile.equals, unlike currentFileRootIsOnDefaultStorageOnDevice,
    * which compares Storage references. A null location, a missing file manager, or a null default
    * root gives false.
    */
   public static boolean locationFileRootIsDefaultOnDevice(Location location)
   {
      if (location == null || location.fileManager() == null)
         return false;

      StoredFile deviceDefaultRoot = UFS.thisDevice.defaultPermittedRootDir();
      if (deviceDefaultRoot == null || deviceDefaultRoot.isNull() == true)
         return false;

      StoredFile locationRoot = location.fileManager().permittedRoot();

      return deviceDefaultRoot.equals(locationRoot);
   }



   //==========================================================================================================================================================================
   //===============================================================================   File API    ============================================================================
   //==========================================================================================================================================================================

   public static boolean isFileAPIPath(String filePath)
   {
      if (filePath == null)
         return false;

      boolean isFileAPIPath =    filePath.startsWith(File.separator) == true ||
                                 filePath.startsWith("file://") == true;
      return isFileAPIPath;
   }

   public static String getFileAPIPathForStream(String filePathForStream)
   {
      if (filePathForStream.startsWith(File.separator) == true)
         return "file://" + filePathForStream;

      return filePathForStream;
   }

   private static String getFileAPIPathForDirectAccess(String filePathForStream)
   {
      if (filePathForStream.startsWith("file://") == true)
         return Utils.WrapperForUriDecode(filePathForStream.substring("file://".length()));

      return filePathForStream;
   }

   public static boolean isDocumentFileAPIPath(String filePath)
   {
      if (filePath == null)
         return false;

      return filePath.startsWith("content://");
   }

   public static boolean isDocumentFileAPIPath(Uri ufsUri)
   {
      if (ufsUri == null)
         return false;

      return isDocumentFileAPIPath(ufsUri.toString());
   }

   public static Uri guessChildFileUriForStream(Uri parentUri, String childName)
   {
      if (parentUri == null || childName == null || childName.isEmpty() == true)
         return null;

      String parentUriString = parentUri.toString();
      boolean isFileApi = isFileAPIPath(parentUriString);

      // File API paths use "/", Document API Uris use "%2F" when the Uri already contains it
      String separator = "/";
      if (isFileApi == false && parentUriString.contains("%2F") == true)
         separator = "%2F";

      if (parentUriString.endsWith(separator) == false)
         parentUriString = parentUriString + separator;

      String encodedChildName = Utils.EncodeSpecialCharactersIfPresent(childName);
      if (isFileApi == false)
         encodedChildName = encodedChildName.replace(" ", "%20");

      return Uri.parse((isFileApi == true ? getFileAPIPathForStream(parentUriString) : parentUriString) + encodedChildName);
   }

   /**
    * @param ufsPathWithExtensionIncludingDot The path and filename, with extension included (including dot).
    * @return An array where index 0 = pathAndFileNameWithoutExtensionIncludingDot (e.g. "/a/path/a_file_name"), and index 1 = extensionIncludingDot (e.g. ".mp4").
    */
   public static String[] splitFileNameAndExtensionIncludingDot(String ufsPathWithExtensionIncludingDot)
   {
      // The split is at the last dot of the whole string: "clip.mp4" gives "clip" and ".mp4",
      // "archive.tar.gz" gives "archive.tar" and ".gz", and ".nomedia" gives "" and ".nomedia".
      // Null input gives two nulls.
      String[] result = new String[]{ null, null };

      if (ufsPathWithExtensionIncludingDot == null)
         return result;

      int lastDotPos = ufsPathWithExtensionIncludingDot.lastIndexOf('.');
      if (lastDotPos == -1)    // No extension
      {
         result[0] = ufsPathWithExtensionIncludingDot;
         result[1] = null;
         return result;
      }

      result[0] = ufsPathWithExtensionIncludingDot.substring(0, lastDotPos);
      result[1] = ufsPathWithExtensionIncludingDot.substring(lastDotPos);

      return result;
   }

   /**
    * Removes one trailing " (n)" with 1 to 3 digits: "photo (2)" becomes "photo". "photo (2).jpg"
    * and "photo (1234)" stay unchanged, because the suffix must end the name and is limited to
    * three digits.
    */
   public static String filenameWithoutDuplicateSuffix(String filename)
   {
      if (filename == null)
      {
         return null;
      }

      filename = filename.replaceFirst(" \\(\\d{1,3}\\)$", "");

      return filename;
   }

   public static boolean filenameHasDuplicateSuffix(String filename)
   {
      if (filename == null)
      {
         return false;
      }

      // True exactly when removing the suffix changed the string.
      boolean hasDuplicateSuffix = filename.equals(filenameWithoutDuplicateSuffix(filename)) == false;
      return hasDuplicateSuffix;
   }

   /**
    * Names are tested after removing a duplicate suffix, so "_meta.json (1)" counts as reserved
    * just like "_meta.json". A prefix and suffix pair such as "_files_" with ".csv" matches any
    * text in between.
    */
   public static boolean isFilenameReservedForMetadataFoldersOrMetadataFiles(String filename)
   {
      if (filename == null)
         return false;

      String filenameWithoutDuplicateSuffix = UFS.filenameWithoutDuplicateSuffix(filename);

      boolean isFilenameReservedForMetadataFoldersOrMetadataFiles =

            filenameWithoutDuplicateSuffix.equals("_system_files")                     ||

            (filenameWithoutDuplicateSuffix.startsWith("_files_")   &&   filenameWithoutDuplicateSuffix.endsWith(".csv"))    ||
            (filenameWithoutDuplicateSuffix.startsWith("_folder_")  &&   filenameWithoutDuplicateSuffix.endsWith(".csv"))    ||
            (filenameWithoutDuplicateSuffix.startsWith("_media_")   &&   filenameWithoutDuplicateSuffix.endsWith(".csv"))    ||

            filenameWithoutDuplicateSuffix.equals("_meta.json")        ||

            filenameWithoutDuplicateSuffix.equals("_media.csv");

      return isFilenameReservedForMetadataFoldersOrMetadataFiles;
   }

   /**
    * Tries, in order: the ContentResolver's type, a guess from the Uri text, explicit .gif and
    * .webp endings, sniffing of the first bytes, and finally substring patterns. "unknown/mime" is
    * treated like null at each step. Null arguments give null. Once the fallback chain is entered,
    * the result is never null and ends at "unknown/mime" at worst.
    */
   public static String getMimeTypeOfUri(Context context, Uri ufsUri)
   {
      String mimeType = null;
      if (context != null && ufsUri != null)
      {
         // Trying the ContentResolver first
         try
         {
            ContentResolver cR = context.getContentResolver();
            if (cR != null)
               mimeType = cR.getType(ufsUri);
         }
         catch (Exception e)
         {
            GAT.SendExceptionEvent(e);
         }


         if (mimeType == null  ||  mimeType.equals("unknown/mime"))
         {
            String urlString = null;

            // When the Uri text has un-encoded special characters, the Uri is re-parsed from
            // encoded text; that encoded Uri is also the one opened for sniffing below.
            if (Utils.ContainsUnEncodedSpecialCharacters(ufsUri.toString()))
            {
               ufsUri = Uri.parse(Utils.EncodeSpecialCharactersIfPresent(ufsUri.toString()));  // Encoding un-encoded special characters
            }
            urlString = ufsUri.toString();

            try
            {
               if (Utils.ContainsUnEncodedSpecialCharacters(urlString))
               {
                  urlString = Utils.EncodeSpecialCharactersIfPresent(urlString);
               }

               mimeType = URLConnection.guessContentTypeFromName(urlString);
            }
            catch (StringIndexOutOfBoundsException e1)
            {
               // Do Nothing
            }

            if (mimeType == null  ||  mimeType.equals("unknown/mime"))
            {
               // Decoded through Utils.WrapperForUriDecode and lower-cased once for all the ending
               // and substring checks below, so ".GIF" and ".gif" match alike.
               String urlString_Encoded_Lowercase = Utils.WrapperForUriDecode(urlString).toLowerCase();

               if (urlString_Encoded_Lowercase.endsWith(".gif") == true)
                  mimeType = "image/gif";
               else if (urlString_Encoded_Lowercase.endsWith(".webp") == true)
                  mimeType = "image/webp";


               if (mimeType == null  ||  mimeType.equals("unknown/mime"))
               {
                  try
                  {
                     InputStream ism = context.getContentResolver().openInputStream(ufsUri);
                     if (ism != null)
                     {
                        // guessContentTypeFromStream needs a stream that supports mark and reset,
                        // which the BufferedInputStream provides; both streams are closed in
                        // finally.
                        InputStream bufferedIsm = new BufferedInputStream(ism);
                        try
                        {
                           mimeType = URLConnection.guessContentTypeFromStream(bufferedIsm);
                        }
                        finally
                        {
                           try
                           {
                              bufferedIsm.close();
                           }
                           catch (Exception e)
                           {
                              GAT.SendExceptionEvent(e);
                           }
                           try
                           {
                              ism.close();
                           }
                           catch (Exception e)
                           {
                              GAT.SendExceptionEvent(e);
                           }
                        }
                     }
                  }
                  catch (Exception e)
                  {
                     GAT.SendExceptionEvent(e);
                  }

                  if (mimeType == null  ||  mimeType.equals("unknown/mime"))  // Guessing the mime type from patterns in the Uri
                  {
                     // Last resort from the Uri text. Image-like segments or a .jpg ending give
                     // "image/jpeg", video-like segments give "video/mp4", and anything else gives
                     // "unknown/mime". The image tests run first, so a Uri that matches both gives
                     // "image/jpeg".
                     if (urlString_Encoded_Lowercase.contains("external/images/media/") == true  ||
                           urlString_Encoded_Lowercase.contains("/image:") == true  ||
                           urlString_Encoded_Lowercase.contains("image/jpeg") == true  ||
                           urlString_Encoded_Lowercase.contains("/images/") == true  ||
                           urlString_Encoded_Lowercase.contains("/map-images/") == true  ||
                           urlString_Encoded_Lowercase.contains("/screenshot/") == true  ||
                           urlString_Encoded_Lowercase.endsWith(".jpg") == true  ||
                           (urlString_Encoded_Lowercase.contains("/photo.manager.private.photogallery/") == true  &&  urlString_Encoded_Lowercase.contains("_jpg_") == true))
                        mimeType = "image/jpeg";
                     else if (urlString_Encoded_Lowercase.contains("external/video/media/") == true ||
                           urlString_Encoded_Lowercase.contains("external/videos/media/") == true  ||
                           urlString_Encoded_Lowercase.contains("/video:") == true  ||
                           urlString_Encoded_Lowercase.contains("video/mp4") == true  ||
                           urlString_Encoded_Lowercase.contains("video/mpeg") == true)
                     {
                        mimeType = "video/mp4";
                     }
                     else
                        mimeType = "unknown/mime";
                  }
               }
            }
         }
      }

      return mimeType;
   }

   public static int getMediaTypeFromMimeType(String mimeType)
   {
      int mediaType = 0;

      if (mimeType != null)
      {
         if (mimeType.startsWith("image/") == true)
            mediaType = 1;
         else if (mimeType.startsWith("video/") == true)
            mediaType = 2;
      }

      return mediaType;
   }



   //==========================================================================================================================================================================
   //===============================================================================   File Copy/Download    ==================================================================
   //==========================================================================================================================================================================

   public static FileCopyResult copyFileWithLastModifiedDateOfSource(final Context context, final Uri ufsUriOfSourceFile, final Uri ufsUriOfTargetFile, ProgressListener fileProgressListener)
   {
      long lastModifiedDateToSetOnCopy = 0;
      // NOTE: value = 0 -> the copied file gets the last modified date (or media date taken) of the source file.

      UFS.FileCopyResult result = UFS.copyFile(context, ufsUriOfSourceFile, ufsUriOfTargetFile, lastModifiedDateToSetOnCopy, fileProgressListener);
      return result;
   }

   public static FileCopyResult copyFileAndLetOSSetLastModifiedDate(final Context context, final Uri ufsUriOfSourceFile, final Uri ufsUriOfTargetFile, ProgressListener fileProgressListener)
   {
      long lastModifiedDateToSetOnCopy = -1;
      // NOTE: value = -1 -> the last modified date of the copied file is left to the OS.

      UFS.FileCopyResult result = UFS.copyFile(context, ufsUriOfSourceFile, ufsUriOfTargetFile, lastModifiedDateToSetOnCopy, fileProgressListener);
      return result;
   }

   /**
    * A value above 0 is set as the copy's modification time, while 0 and -1 mean the source date
    * and the OS, as in the two methods above. The date is applied only to file-API targets.
    */
   public static FileCopyResult copyFileAndExplicitlySetLastModifiedDate(final Context context, final Uri ufsUriOfSourceFile, final Uri ufsUriOfTargetFile, long desiredLastModifiedDateLocalTimezoneUnixTimeInMillis, ProgressListener fileProgressListener)
   {
      UFS.FileCopyResult result = UFS.copyFile(context, ufsUriOfSourceFile, ufsUriOfTargetFile, desiredLastModifiedDateLocalTimezoneUnixTimeInMillis, fileProgressListener);
      return result;
   }

   /**
    * Streams the source into the target in chunks of Const.DefaultFileBufferSize bytes, updating
    * progress and clearing pending relocation reset requests after each chunk. Null or identical
    * Uris return at once with isSuccess false and no exception. The target is opened in "wt" mode,
    * so any existing content is truncated first. After the copy the date mode applies: -1 skips
    * it, a value above 0 sets that value, and any other value copies the source's date.
    */
   private static FileCopyResult copyFile(final Context context, final Uri ufsUriOfSourceFile, final Uri ufsUriOfTargetFile, long desiredLastModifiedDateLocalTimezoneUnixTimeInMillis, ProgressListener fileProgressListener)
   {
      invalidatePendingRequestsToResetRelocation(context);
      FileCopyResult result = new FileCopyResult(ufsUriOfSourceFile, ufsUriOfTargetFile);

      if (ufsUriOfSourceFile == null || ufsUriOfTargetFile == null || ufsUriOfSourceFile.equals(ufsUriOfTargetFile) == true)
         return result;


      InputStream is = null;
      try
      {
         is = context.getContentResolver().openInputStream(ufsUriOfSourceFile);
      }
      catch (Exception e)
      {
         result.e = e;
         GAT.SendExceptionEvent(e);
      }

      if (is != null)
      {
         // The tracker is sized with getFileSize, which is -1 when the size cannot be found, and
         // one update is sent before any bytes move.
         final FileCopyProgressTracker fileProgressTracker = new FileCopyProgressTracker(context, fileProgressListener, Path.GetFilenameFromUri(context, ufsUriOfSourceFile), UFS.getFileSize(context, ufsUriOfSourceFile));
         fileProgressTracker.onProgressUpdate();


         OutputStream os = null;
         try
         {
            os = context.getContentResolver().openOutputStream(ufsUriOfTargetFile, "wt");
         }
         catch (Exception e)
         {
            result.e = e;
            GAT.SendExceptionEvent(e);
         }

         // If the target cannot be opened, result.e holds the cause and only the input stream is
         // closed below.
         if (os != null)
         {
            try
            {
               byte[] buf = new byte[Const.DefaultFileBufferSize];
               int len;


               while (true)
               {
                  len = is.read(buf);
                  // read returns -1 at the end of the stream; a read of 0 bytes simply loops
                  // again.
                  if (len < 0)
                     break;

                  result.bytesCopied = result.bytesCopied + len;

                  os.write(buf, 0, len);

                  fileProgressTracker.increaseProgressLong(len).onProgressUpdate();

                  invalidatePendingRequestsToResetRelocation(context);
               }


               // Success is set as soon as all bytes are written. A failure to set the date below,
               // or a failed close of the output stream, is only reported and does not change it.
               result.isSuccess = true;


               if (desiredLastModifiedDateLocalTimezoneUnixTimeInMillis != -1L)  // -1 leaves the last modified date to the OS
               {
                  try
                  {
                     if (desiredLastModifiedDateLocalTimezoneUnixTimeInMillis > 0)
                        UFS.FileDate.setLastModifiedUsingUTCTimeInput(context, ufsUriOfTargetFile, desiredLastModifiedDateLocalTimezoneUnixTimeInMillis);
                     else
                        UFS.FileDate.setLastModifiedFromSourceFile(context, ufsUriOfSourceFile, ufsUriOfTargetFile);
                  }
                  catch (Exception e)
                  {
                     GAT.SendExceptionEvent(e);
                  }
               }


               // Completion is signalled only when a listener was given.
               if (fileProgressListener != null)
               {
                  fileProgressTracker.onProgressComplete();
               }
            }
            catch (Exception e)
            {
               result.e = e;
               GAT.SendExceptionEvent(e);
            }
            finally
            {
               try
               {
                  os.close();
               }
               catch (Exception e)
               {
                  GAT.SendExceptionEvent(e);
               }
            }
         }

         try
         {
            is.close();
         }
         catch (Exception e)
         {
            GAT.SendExceptionEvent(e);
         }
      }

      return result;
   }



   //==========================================================================================================================================================================
   //==============================================================================   File Attributes   =======================================================================
   //==========================================================================================================================================================================

   public static long getFileSize(Context context, Uri uri)
   {
      // Returns -1 when the size is unknown. The provider's "_size" column is tried first, then
      // the stat size of an opened file descriptor; a FileNotFoundException on the descriptor path
      // is not reported.
      long fileSize = -1;

      if (context != null && uri != null)
      {
         ContentResolver cR = context.getContentResolver();
         if (cR != null)
         {
            Cursor cursor = null;
            try
            {
               cursor = cR.query(uri, new String[]{ "_size" }, null, null, null);
            }
            catch (Exception e)
            {
               GAT.SendExceptionEvent(e);
            }

            try
            {
               if (cursor != null  &&  cursor.moveToFirst())
               {
                  int sizeColumnIndex = cursor.getColumnIndex("_size");

                  if (cursor.isNull(sizeColumnIndex) == false)
                     fileSize = cursor.getLong(sizeColumnIndex);
               }
            }
            finally
            {
               if (cursor != null)
                  cursor.close();
            }

            // The descriptor is used only when the query gave nothing, so a provider size of 0 is
            // kept.
            if (fileSize == -1)
            {
               ParcelFileDescriptor fd = null;
               try
               {
                  fd = cR.openFileDescriptor(uri, "r");
               }
               catch (FileNotFoundException e)
               {
                  // Do Nothing
               } catch (Exception e)
               {
                  GAT.SendExceptionEvent(e);
               }

               if (fd != null)
               {
                  try
                  {
                     fileSize = fd.getStatSize();
                  }
                  catch (Exception e)
                  {
                     GAT.SendExceptionEvent(e);
                  }

                  try
                  {
                     fd.close();
                  }
                  catch (Exception e)
                  {
                     GAT.SendExceptionEvent(e);
                  }
               }
            }
         }
      }

      return fileSize;
   }



   //==========================================================================================================================================================================
   //===================================================================================   Helper   =========================================================================
   //==========================================================================================================================================================================

   public static boolean fileIsSupportedMediaFile(StoredFile file)
   {
      // True only for a non-directory whose name has an extension listed in
      // Const.AllowedMediaFileExtensionsLowerCase, compared ignoring case. The extension keeps its
      // leading dot (".JPG" for "a.JPG"), so list entries must be in that form to match. Names
      // without a dot give false.
      boolean result = false;

      if (file != null  &&  file.isNull() == false  &&  file.isDirectory() == false)
      {
         String filename = file.getName();
         if (filename != null  &&  filename.isEmpty() == false)
         {
            String[] fileNameWithoutExtensionAndExtension = UFS.splitFileNameAndExtensionIncludingDot(filename);
            if (fileNameWithoutExtensionAndExtension.length >= 2)
            {
               String extension = fileNameWithoutExtensionAndExtension[1];
               if (Utils.nullOrEmpty(extension) == false)
               {
                  for (int i = 0; i < Const.AllowedMediaFileExtensionsLowerCase.length; i++)
                  {
                     if (extension.equalsIgnoreCase(Const.AllowedMediaFileExtensionsLowerCase[i]))
                     {
                        result = true;
                        break;
                     }
                  }
               }
            }
         }
      }

      return result;
   }

   /**
    * Null or non-directory entries are not allowed folders; the name test itself is in
    * dirNameIsAllowedFolderName.
    */
   public static boolean fileIsDirWithAllowedFolderName(StoredFile file)
   {
      if (file == null || file.isDirectory() == false)
         return false;

      String dirName = file.getName();
      boolean result = UFS.dirNameIsAllowedFolderName(dirName);
      return result;
   }

   /**
    * Rejects the system-files folder name and both thumbnails folder names, also when they carry a
    * duplicate suffix such as "thumbnails (2)". Null or empty names are rejected too, and every
    * other name is allowed.
    */
   public static boolean dirNameIsAllowedFolderName(String filename)
   {
      if (filename == null  ||  filename.isEmpty() == true)
         return false;

      String filenameWithOutDuplicateSuffix = UFS.filenameWithoutDuplicateSuffix(filename);

      boolean result =
            filenameWithOutDuplicateSuffix.equals("_system_files") == false   &&
            filenameWithOutDuplicateSuffix.equals(".thumbnails") == false   &&
            filenameWithOutDuplicateSuffix.equals("thumbnails") == false;

      return result;
   }



   //==========================================================================================================================================================================
   //==========================================================================   File System Entity Discovery   ==============================================================
   //==========================================================================================================================================================================

   public static StoredFile getStoredFile(Context context, Storage storage, String ufsUriOrPath)
   {
      StoredFile storedFile = null;

      if (UFS.isFileAPIPath(ufsUriOrPath) == true)
         storedFile = new WrapperForFile(storage, new File(UFS.getFileAPIPathForDirectAccess(ufsUriOrPath)));
      else
      {
         boolean isDocApi = UFS.isDocumentFileAPIPath(Uri.parse(ufsUriOrPath));
         if (isDocApi == true)
            storedFile = new WrapperForDocumentFile(storage, DocumentFile.fromSingleUri(context, Uri.parse(ufsUriOrPath)));
         else
            storedFile = new WrapperForFile(storage, null);
      }

      return storedFile;
   }



   //==========================================================================================================================================================================
   //========================================================================   Migration of stored directories to UFS   ======================================================
   //==========================================================================================================================================================================

   private static boolean migrateDirsInAppPreferencesToUFSWhenUpgradingToTheFirstUFSAppVersion(Context context)
   {
      // Runs only while the migrated flag is unset. Old document-root keys become the EXTERNAL
      // non-default root; the user-selected key wins when both exist, and both old keys are then
      // removed.
      boolean result = false;

      AppPreferences appPreferences = AppPreferences.getInstance(context);
      if (appPreferences.getBool("DIRS_IN_APP_PREFERENCES_MIGRATED_TO_UFS", false) == true)
         return false;


      // Returns true only when the old home-dir permission was moved to
      // DEFAULT_GARROVIK_ROOT_URI_PERMITTED. Each old key is removed once it has been moved.
      String homeDirUri = appPreferences.getString("HOME_DIR_PERMISSION_URI", null);
      if (homeDirUri != null)
      {
         appPreferences.putString("DEFAULT_GARROVIK_ROOT_URI_PERMITTED", homeDirUri);
         result = true;

         appPreferences.remove("HOME_DIR_PERMISSION_URI");
      }

      String docRootUriSel1 = appPreferences.getString("DocumentRootUri", null);
      String docRootUriSel2 = appPreferences.getString("DocumentRootUriSelectedByUser", null);

      if (docRootUriSel2 != null)
      {
         UFS.setNonDefaultRootStorageTypeExternal(context, docRootUriSel2);
         appPreferences.remove("DocumentRootUriSelectedByUser");

         if (docRootUriSel1 != null)
            appPreferences.remove("DocumentRootUri");
      }
      else if (docRootUriSel1 != null)
      {
         UFS.setNonDefaultRootStorageTypeExternal(context, docRootUriSel1);
         appPreferences.remove("DocumentRootUri");
      }

      return result;
   }

   /**
    * Writes the pair of keys that initCurrentLocationFileRoot reads back on the next start: the
    * root Uri and its storage type.
    */
   private static void setNonDefaultRootStorageTypeExternal(Context context, String uriString)
   {
      AppPreferences.getInstance(context).putString("NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED", uriString);
      AppPreferences.getInstance(context).putString("NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE", UFS.NON_DEFAULT_ROOT_STORAGE_TYPE_EXTERNAL);
   }

   /**
    * Same pair of keys, stored as INTERNAL, which maps the root to the device's default storage on
    * restart.
    */
   private static void setNonDefaultRootStorageTypeInternal(Context context, String uriString)
   {
      AppPreferences.getInstance(context).putString("NON_DEFAULT_GARROVIK_ROOT_URI_PERMITTED", uriString);
      AppPreferences.getInstance(context).putString("NON_DEFAULT_GARROVIK_ROOT_URI_STORAGE", UFS.NON_DEFAULT_ROOT_STORAGE_TYPE_INTERNAL);
   }



   //==========================================================================================================================================================================
   //======================================================================   Force Request to Grant Root Access   ============================================================
   //==========================================================================================================================================================================

   public static void invalidateDefaultRootUriPermissionToForceRequestToGrantAccess(Context context)
   {
      // Removes the stored default root and clears the explicit-permission flag. On API 30+, with
      // no non-default root stored, the next initCurrentLocationFileRoot therefore leaves the file
      // managers unset. The action is reported as an exception event.
      if (context != null)
      {
         AppPreferences.getInstance(context).remove("DEFAULT_GARROVIK_ROOT_URI_PERMITTED");
         thisDevice.setDefaultPermittedRootDirIsExplicitlyPermitted(false);

         GAT.SendExceptionEvent(new Exception("Invalidated default root Uri permission to force a request to grant access to the root next time a FolderActivity is started or the latest on new app start."));
      }
   }
}
