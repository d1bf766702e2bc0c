package com.garrovik.garrovik.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import com.garrovik.garrovik.dao.MediaDataSource;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.filesystem.Saf;
import com.garrovik.garrovik.helper.CSVUtils;
import com.garrovik.garrovik.helper.Const;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.importer.ThumbnailInfo;
import com.garrovik.garrovik.utils.GAT;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

public class MediaItem implements Comparable<MediaItem>, Parcelable {
    //values used by search to find the most relevant media item when list is shown when found MediaItem and tapping on a result
    public long searchRecordTimestamp = -1;
    public boolean searchRecordExactMatch = false;
    public int searchRecordMatchedKeyValues = 0;

    public boolean isCurrentlyBeingSyncedIn = false;
    public String newNameForActionRename = null;

    MediaItemSchema mediaItemSchema;
    public static class MediaItemSchema
    {
        //IMPORTANT: whenever adding a new field: check if this field should be added to CSv payload and if so - add it
        public long id;
        public String path;
        public String thumbPath;
        public int mediaType;
        public int attitudeMark;
        public long size;
        public String mimeType;
        public int height;
        public int width;
        public int orientation;
        public float latitude;
        public float longitude;
        public String dateAdded;
        public String dateDeleted;
        public long folderID;
        public int flagImported;
        public String importSource;
        public String importPath;
        public String importThumbPath;
        public String dateTaken;
        public int duration;
        public int orderID;
        public String dateImported;
        public String caption;
        public int orderIDFromRearrange;
        public long copiedFromId;
        public String recognizedText;
        //IMPORTANT: whenever adding a new field: check if this field should be added to CSv payload and if so - add it

        //values for sync tracking
        public boolean fileNameChanged;
        public boolean thumbFileNameChanged;
        public boolean folderIDChanged;
        public boolean sizeChanged;
        public boolean attitudeMarkChanged;
        public boolean orientationChanged;
        public boolean latitudeChanged;
        public boolean longitudeChanged;
        public boolean dateAddedChanged;
        public boolean flagImportedChanged;
        public boolean dateTakenChanged;
        public boolean orderIDChanged;
        public boolean dateImportedChanged;
        public boolean captionChanged;
    }

    public MediaItem ()
    {
        mediaItemSchema = new MediaItemSchema();
        ResetChangedFlags();
    }

    public MediaItem (Parcel in) {
        mediaItemSchema = new MediaItemSchema();
        mediaItemSchema.id = in.readLong();
        mediaItemSchema.path = in.readString();
        mediaItemSchema.thumbPath = in.readString();
        mediaItemSchema.attitudeMark = in.readInt();
        mediaItemSchema.orderID = in.readInt();
        ResetChangedFlags();
    }

    public void ResetChangedFlags(){
        mediaItemSchema.fileNameChanged = false;
        mediaItemSchema.thumbFileNameChanged = false;
        mediaItemSchema.folderIDChanged = false;
        mediaItemSchema.sizeChanged = false;
        mediaItemSchema.attitudeMarkChanged = false;
        mediaItemSchema.orientationChanged = false;
        mediaItemSchema.latitudeChanged = false;
        mediaItemSchema.longitudeChanged = false;
        mediaItemSchema.dateAddedChanged = false;
        mediaItemSchema.flagImportedChanged = false;
        mediaItemSchema.dateTakenChanged = false;
        mediaItemSchema.orderIDChanged = false;
        mediaItemSchema.dateImportedChanged = false;
        mediaItemSchema.captionChanged = false;
    }

    public long getId() {
        return mediaItemSchema.id;
    }

    public void setId(long id) {
        mediaItemSchema.id = id;
    }

    public String getPath() {
        return mediaItemSchema.path;
    }

    public void setPath(String path) {
        //check if filename is changed
        if (path == null || !path.equals(mediaItemSchema.path)) {
            String filename = Path.GetFilenameFromPath(Utils.WrapperForUriDecode(path));
            if (filename == null) {
                mediaItemSchema.fileNameChanged = true;
            } else {
                if (!filename.equals(getFileName())) {
                    mediaItemSchema.fileNameChanged = true;
                }
            }
        }
        mediaItemSchema.path = path;
    }

    public boolean setThumbnail(ThumbnailInfo t)
    {
        boolean success = t != null && t.pathToSavedThumbnail != null;
        if (success)
        {
            setThumbPath(t.pathToSavedThumbnail);
            setImportThumbPath(t.source);
        }
        return success;
    }

    public String getThumbPath() {
        return mediaItemSchema.thumbPath;
    }

    public Bitmap getThumbBitmap(Context context){
        return Utils.getBitmapFromUri(context, Uri.parse(getThumbPath()));
    }

    public void setThumbPath(String thumbPath) {
        //check if filename is changed
        if (thumbPath == null || !thumbPath.equals(mediaItemSchema.thumbPath)) {
            String filename = Path.GetFilenameFromPath(Utils.WrapperForUriDecode(thumbPath));
            if (filename == null) {
                mediaItemSchema.thumbFileNameChanged = true;
            } else {
                if (!filename.equals(getThumbFileName())) {
                    mediaItemSchema.thumbFileNameChanged = true;
                }
            }
        }
        mediaItemSchema.thumbPath = thumbPath;
    }

    public int getMediaType() {
        return mediaItemSchema.mediaType;
    }

    public void setMediaType(int mediaType) {
        mediaItemSchema.mediaType = mediaType;
    }

    public int getAttitudeMark() {
        return mediaItemSchema.attitudeMark;
    }

    public boolean isAttitudeMarkFavorite(){
        return mediaItemSchema.attitudeMark == 1;
    }

    public void setAttitudeMark(int attitudeMark) {
        if (mediaItemSchema.attitudeMark != attitudeMark) {
            mediaItemSchema.attitudeMark = attitudeMark;
            mediaItemSchema.attitudeMarkChanged = true;
        }
    }

    public long getSize() {
        return mediaItemSchema.size;
    }

    public void setSize(long size) {
        if (mediaItemSchema.size != size) {
            mediaItemSchema.size = size;
            mediaItemSchema.sizeChanged = true;
        }
    }

    public String getMimeType() {
        return mediaItemSchema.mimeType;
    }

    public void setMimeType(String mimeType) {
        mediaItemSchema.mimeType = mimeType;
    }

    public int getHeight() {
        return mediaItemSchema.height;
    }

    public void setHeight(int height) {
        mediaItemSchema.height = height;
    }

    public int getWidth() {
        return mediaItemSchema.width;
    }

    public void setWidth(int width) {
        mediaItemSchema.width = width;
    }

    public int getOrientation() {
        return mediaItemSchema.orientation;
    }

    public void setOrientation(int orientation) {
        if (mediaItemSchema.orientation != orientation) {
            mediaItemSchema.orientation = orientation;
            mediaItemSchema.orientationChanged = true;
        }
    }

    public float getLatitude() {
        return mediaItemSchema.latitude;
    }

    public void setLatitude(float latitude) {
        if (mediaItemSchema.latitude != latitude) {
            mediaItemSchema.latitude = latitude;
            mediaItemSchema.latitudeChanged = true;
        }
    }

    public float getLongitude() {
        return mediaItemSchema.longitude;
    }

    public void setLongitude(float longitude) {
        if (mediaItemSchema.longitude != longitude) {
            mediaItemSchema.longitude = longitude;
            mediaItemSchema.longitudeChanged = true;
        }
    }

    public String getDateAdded() {
        return mediaItemSchema.dateAdded;
    }

    public void setDateAdded(String dateAdded) {
        if (dateAdded != null) {
            if (!dateAdded.equals(mediaItemSchema.dateAdded)) {
                mediaItemSchema.dateAdded = dateAdded;
                mediaItemSchema.dateAddedChanged = true;
            }
        } else {
            mediaItemSchema.dateAdded = dateAdded;
            mediaItemSchema.dateAddedChanged = true;
        }

    }

    public void setDateDeleted(String dateDeleted) {
        mediaItemSchema.dateDeleted = dateDeleted;
    }

    public long getFolderID() {
        return mediaItemSchema.folderID;
    }

    public void setFolderID(long folderID) {
        if (mediaItemSchema.folderID != folderID) {
            mediaItemSchema.folderID = folderID;
            mediaItemSchema.folderIDChanged = true;
        }
    }

    public int getFlagImported() {
        return mediaItemSchema.flagImported;
    }

    public boolean isCreatedInOwnApp() {
        if (getFlagImported() != -1) {
            if ((getFlagImported() & 1) != 0) {
                return true;
            }
        }
        return false;
    }

    public boolean isEditedInOwnApp(){
        if (getFlagImported() != -1) {
            return ((getFlagImported() & 0x10) != 0);
        }
        return false;
    }

    public boolean isPotentiallyAccessibleByAndroidMediaScanner(){
        if (isCreatedInOwnApp() || isEditedInOwnApp() || isCurrentlyBeingSyncedIn)
            return false;
        else return true;
    }

    public void setFlagImported(int flagImported){
        if (mediaItemSchema.flagImported != flagImported) {
            mediaItemSchema.flagImported = flagImported;
            mediaItemSchema.flagImportedChanged = true;
        }
    }

    public void setIsEditedInOwnApp(){
        if (getFlagImported() < 0)
        {
            setFlagImported(16);
        }
        else
        {
            setFlagImported(getFlagImported() | 0x10);
        }
    }

    public String getImportSource() {
        return mediaItemSchema.importSource;
    }

    public void setImportSource(String importSource) {
        mediaItemSchema.importSource = importSource;
    }

    public String getImportPath() {
        return mediaItemSchema.importPath;
    }

    public void setImportPath(String importPath) {
        mediaItemSchema.importPath = importPath;
    }

    public String getImportThumbPath() {
        return mediaItemSchema.importThumbPath;
    }

    public void setImportThumbPath(String importThumbPath) {
        mediaItemSchema.importThumbPath = importThumbPath;
    }

    public String getDateTaken() {
        return mediaItemSchema.dateTaken;
    }
    public long getDateTakenAsLong() {
        long ret = 0;
        if (mediaItemSchema.dateTaken != null && !mediaItemSchema.dateTaken.isEmpty()) {
            try {
                String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                Date d = sdf.parse(mediaItemSchema.dateTaken);
                if (d != null)
                    ret = d.getTime();
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
        if (ret < 0) {
            ret = 0;
        }
        return ret;
    }
    public String getDateTakenNonNull(){
        if (mediaItemSchema.dateTaken != null && !mediaItemSchema.dateTaken.isEmpty()) {
            return mediaItemSchema.dateTaken;
        }
        if (mediaItemSchema.dateImported != null && !mediaItemSchema.dateImported.isEmpty()) {
            return mediaItemSchema.dateImported;
        }
        return mediaItemSchema.dateAdded;
    }
    public void setDateTaken(long dateTaken) {
        String formattedDate = "";
        if (dateTaken > 0) {
            try {
                Date date = new Date(dateTaken);
                String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
                SimpleDateFormat sdf = new SimpleDateFormat(pattern);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                formattedDate = sdf.format(date);
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
        setDateTaken(formattedDate);
    }
    public void setDateTaken(String dateTaken) {
        if (dateTaken != null) {
            if (!dateTaken.equals(mediaItemSchema.dateTaken)) {
                mediaItemSchema.dateTaken = dateTaken;
                mediaItemSchema.dateTakenChanged = true;
            }
        } else {
            mediaItemSchema.dateTaken = dateTaken;
            mediaItemSchema.dateTakenChanged = true;
        }
    }

    public int getDuration() {
        return mediaItemSchema.duration;
    }

    public void setDuration(int duration) {
        mediaItemSchema.duration = duration;
    }

    public int getOrderID() {
        return mediaItemSchema.orderID;
    }

    public void setOrderID(int orderID) {
        if (mediaItemSchema.orderID != orderID) {
            mediaItemSchema.orderID = orderID;
            mediaItemSchema.orderIDChanged = true;
        }
    }

    public String getDateImported() {
        return mediaItemSchema.dateImported;
    }
    public void setDateImported(String dateImported) {
        if (dateImported != null) {
            if (!dateImported.equals(mediaItemSchema.dateImported)) {
                mediaItemSchema.dateImported = dateImported;
                mediaItemSchema.dateImportedChanged = true;
            }
        } else {
            mediaItemSchema.dateImported = dateImported;
            mediaItemSchema.dateImportedChanged = true;
        }
    }

    public String getCaption() {
        return mediaItemSchema.caption;
    }

    public String getCaptionForAscendingSorting() {
        String ret = getCaption();
        if (ret == null || ret.isEmpty()) {
            try {
                //highest code point (U+10FFFF) so empty captions land at the end of an ascending list, ordered by orderID
                ret = Character.toString('\uDBFF') + Character.toString('\uDFFF') + (1073741823 + getOrderID());
            } catch (Exception ex) {
            }
        }
        return ret;
    }
    public String getCaptionForDescendingSorting() {
        String ret = getCaption();
        if (ret == null || ret.isEmpty()) {
            try {
                //lowest code point so empty captions land at the end of a descending list, with inverted orderID
                ret = Character.toString('\u0000') + (1073741823 - getOrderID());
            } catch (Exception ex) {
            }
        }
        return ret;
    }

    public void setCaption(String caption) {
        if (caption != null) {
            if (!caption.equals(mediaItemSchema.caption)) {
                mediaItemSchema.caption = caption;
                mediaItemSchema.captionChanged = true;
            }
        } else {
            mediaItemSchema.caption = caption;
            mediaItemSchema.captionChanged = true;
        }
    }

    public String getFileName() {
        return Path.GetFilenameFromPath(Utils.WrapperForUriDecode(getPath()));
    }

    public String getThumbFileName() {
        return Path.GetFilenameFromPath(Utils.WrapperForUriDecode(getThumbPath()));
    }

    public String getName() {
        String fileName = getFileName();
        return Path.GetFilenameWithoutExtensionFromPath(fileName);
    }

    public boolean isImage(){
        return MediaType.isImage(getMediaType());
    }

    public boolean isVideo() {
        return MediaType.isVideo(getMediaType());
    }

    public boolean isMotionPhoto() {
        return MediaType.isMotionPhoto(getMediaType());
    }

    public String getExportMimeType(){
        if (isVideo()) {
            return "video/*";
        }
        else {
            return "image/*";
        }
    }

    @Override
    public String toString() {
        return mediaItemSchema.id + " # " + mediaItemSchema.path + " # " + mediaItemSchema.attitudeMark + "\n";
    }

    // START: methods without accessing MVC classes
    public boolean existsInFileSystem(Context context) {
        return FileHelper.FileExistsInFileSystem(context, getPath());
    }
    // END: methods without accessing MVC classes

    // START: methods WITH accessing MVC classes (controller)
    public boolean updateInDB(Context context) {
        return updateInDB(context, null);
    }

    public boolean updateInDB(Context context, String dbg) {
        MediaDataSource ds = MediaDataSource.getInstance(context);
        return ds.updateMedia(context, this, dbg);
    }

    public boolean deleteFromDB(Context context) {
        MediaDataSource ds = MediaDataSource.getInstance(context);
        return ds.deleteMediaById(getId());
    }

    public void deleteFromFileSystem(Context context) {
        FileHelper.TryDeleteByPath(context, getPath());
        FileHelper.TryDeleteByPath(context, getThumbPath());
    }

    public void delete(Context context) {
        deleteFromFileSystem(context);
        deleteFromDB(context);
        //stats
        String category = MediaType.eventCategory(getMediaType());
        GAT.sendEvent(category, "DeleteOne");
        if (this.isAttitudeMarkFavorite()) {
            GAT.sendEvent(category, "DeleteOneFavorite");
        }
    }
    // END: methods WITH accessing MVC classes (controller)

    /* Sort in descending thumbPath order */
    @Override
    public int compareTo(MediaItem another) {
        return another.getThumbPath().compareTo(this.getThumbPath());
    }

    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mediaItemSchema.id);
        dest.writeString(mediaItemSchema.path);
        dest.writeString(mediaItemSchema.thumbPath);
        dest.writeInt(mediaItemSchema.attitudeMark);
        dest.writeInt(mediaItemSchema.orderID);
    }

    public int getOrderIDFromRearrange() {return mediaItemSchema.orderIDFromRearrange;}

    public void setOrderIDFromRearrange(int orderIDFromRearrange) { mediaItemSchema.orderIDFromRearrange = orderIDFromRearrange;}

    public void setOrderIDFromRearrangeToOrderID() {mediaItemSchema.orderIDFromRearrange = mediaItemSchema.orderID;}

    public long getCopiedFromId() {return mediaItemSchema.copiedFromId;}

    public void setCopiedFromId(long copiedFromId) {mediaItemSchema.copiedFromId = copiedFromId;}

    public String getRecognizedText() {return mediaItemSchema.recognizedText;}

    public void setRecognizedText(String value) {mediaItemSchema.recognizedText = value;}

    public boolean fileNameChanged() {
        return mediaItemSchema.fileNameChanged;
    }

    public boolean thumbFileNameChanged() {
        return mediaItemSchema.thumbFileNameChanged;
    }

    public boolean folderIDChanged() {
        return mediaItemSchema.folderIDChanged;
    }

    public boolean sizeChanged() {
        return mediaItemSchema.sizeChanged;
    }

    public boolean attitudeMarkChanged() {
        return mediaItemSchema.attitudeMarkChanged;
    }

    public boolean orientationChanged() {
        return mediaItemSchema.orientationChanged;
    }

    public boolean latitudeChanged() {
        return mediaItemSchema.latitudeChanged;
    }

    public boolean longitudeChanged() {
        return mediaItemSchema.longitudeChanged;
    }

    public boolean dateAddedChanged() {
        return mediaItemSchema.dateAddedChanged;
    }

    public boolean flagImportedChanged() {
        return mediaItemSchema.flagImportedChanged;
    }

    public boolean dateTakenChanged() {
        return mediaItemSchema.dateTakenChanged;
    }

    public boolean orderIDChanged() {
        return mediaItemSchema.orderIDChanged;
    }

    public boolean dateImportedChanged() {
        return mediaItemSchema.dateImportedChanged;
    }

    public boolean captionChanged() {
        return mediaItemSchema.captionChanged;
    }

    public boolean metadataChanged() {
        if (fileNameChanged() ||
            folderIDChanged() ||
            sizeChanged() ||
            attitudeMarkChanged() ||
            orientationChanged() ||
            latitudeChanged() ||
            longitudeChanged() ||
            dateAddedChanged() ||
            flagImportedChanged() ||
            dateTakenChanged() ||
            orderIDChanged() ||
            dateImportedChanged() ||
            captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyOrderIDChanged() {
        if (!fileNameChanged() &&
            !folderIDChanged() &&
            !sizeChanged() &&
            !attitudeMarkChanged() &&
            !orientationChanged() &&
            !latitudeChanged() &&
            !longitudeChanged() &&
            !dateAddedChanged() &&
            !flagImportedChanged() &&
            !dateTakenChanged() &&
            orderIDChanged() &&
            !dateImportedChanged() &&
            !captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyAttitudeChanged() {
        if (!fileNameChanged() &&
            !folderIDChanged() &&
            !sizeChanged() &&
            attitudeMarkChanged() &&
            !orientationChanged() &&
            !latitudeChanged() &&
            !longitudeChanged() &&
            !dateAddedChanged() &&
            !flagImportedChanged() &&
            !dateTakenChanged() &&
            !orderIDChanged() &&
            !dateImportedChanged() &&
            !captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyOrientationChanged() {
        if (!fileNameChanged() &&
            !folderIDChanged() &&
            !sizeChanged() &&
            !attitudeMarkChanged() &&
            orientationChanged() &&
            !latitudeChanged() &&
            !longitudeChanged() &&
            !dateAddedChanged() &&
            !flagImportedChanged() &&
            !dateTakenChanged() &&
            !orderIDChanged() &&
            !dateImportedChanged() &&
            !captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyFlagImportedChanged() {
        if (!fileNameChanged() &&
            !folderIDChanged() &&
            !sizeChanged() &&
            !attitudeMarkChanged() &&
            !orientationChanged() &&
            !latitudeChanged() &&
            !longitudeChanged() &&
            !dateAddedChanged() &&
            flagImportedChanged() &&
            !dateTakenChanged() &&
            !orderIDChanged() &&
            !dateImportedChanged() &&
            !captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyGeolocationChanged() {
        if (!fileNameChanged() &&
                !folderIDChanged() &&
                !attitudeMarkChanged() &&
                !orientationChanged() &&
                (
                        latitudeChanged() ||
                                longitudeChanged()
                ) &&
                !dateAddedChanged() &&
                !flagImportedChanged() &&
                !dateTakenChanged() &&
                !orderIDChanged() &&
                !dateImportedChanged() &&
                !captionChanged()
        )
            return true;
        else
            return false;
    }

    public boolean onlyCaptionChanged() {
        if (!fileNameChanged() &&
                !folderIDChanged() &&
                !attitudeMarkChanged() &&
                !orientationChanged() &&
                !latitudeChanged() &&
                !longitudeChanged() &&
                !dateAddedChanged() &&
                !flagImportedChanged() &&
                !dateTakenChanged() &&
                !orderIDChanged() &&
                !dateImportedChanged() &&
                captionChanged()
        )
            return true;
        else
            return false;
    }

    public Uri getUriFromPath(Context context)
    {
        Uri ret = null;
        if (context != null && this.getPath() != null) {
            String uri = this.getPath();
            if (Saf.SafEnabled(context))
            {
                ret = Uri.parse(uri);
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    if (uri.lastIndexOf(Const.garrovikDirInternal) == -1)
                    {
                        ret = Uri.parse(Utils.PathWithFileContentProviderIfNone(uri));
                    }
                    else {
                        ret = Uri.parse(uri);
                    }
                }
                else {
                    ret = Uri.parse(Utils.PathWithFileContentProviderIfNone(uri));
                }
            }
        }
        return ret;
    }

    public void saveCaptionToExif(Context context)
    {
        try {
            if (isImage() || isMotionPhoto())
            {
                Uri uri = getUriFromPath(context);
                boolean success = ExifUtils.SetExifUserComment(context, uri, getCaption());
                if (success)
                {
                    //update LastModifiedDate and size
                    Utils.SetFileLastModifiedDate(context, uri, getDateTakenAsLong());
                    setSize(FileHelper.GetFileSize(context, uri));
                }
            }
        } catch (Exception exception) {
            GAT.SendExceptionEvent(exception);
        }
    }

    public String CSVKeyShort()
    {
        //M is unique file prefix
        return CSVUtils.NewCSVKey("M", getFileName());
    }

    public String CSVKeyLong()
    {
        String ret = CSVKeyShort();
        if (this.isVideo())
        {
            ret += CSVUtils.NewCSVKey(getDateTakenNonNull(), String.valueOf(getSize()));
        }
        else
        {
            ret += CSVUtils.NewCSVKey(getDateTakenNonNull());
        }
        return ret;
    }

    public String CSVDataMandatory()
    {
        if (this.isVideo())
        {
            return CSVUtils.NewCSVKey(String.valueOf(System.currentTimeMillis()), "A", String.valueOf(882));
        }
        else
        {
            return CSVUtils.NewCSVKey(String.valueOf(getSize()), String.valueOf(System.currentTimeMillis()), "A", String.valueOf(882));
        }
    }

    // all possible fields that can be updated, while implementing partial update (so we can avoid sending all data in the CSV record)
    // in order to send partial update, obtain MEDIA_CSV_RECORD_TYPE using GetCSVRecordType and then call ToCSVRecord, to include the type in the payload
    // DONT allow any sort of updates that may break CSV consistency
    public static final int MEDIA_CSV_RECORD_TYPE_FULL = 0;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER = 1;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE = 2;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION = 3;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED = 4;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION = 5;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION = 6;

    //CSV data including
    // 1) record type
    // 2) media item data fields depending on type
    public String CSVData(int MEDIA_CSV_RECORD_TYPE)
    {
        String ret = "";

        ret = CSVUtils.NewCSVKey(String.valueOf(MEDIA_CSV_RECORD_TYPE));

        switch (MEDIA_CSV_RECORD_TYPE)
        {
            case MEDIA_CSV_RECORD_TYPE_FULL:
            {
                ret += CSVUtils.NewCSVRecord(
                        getDateImported(),
                        getDateAdded(),
                        String.valueOf(getOrderID()),
                        String.valueOf(getAttitudeMark()),
                        String.valueOf(getOrientation()),
                        (getLatitude() == 0 ? "0" : String.valueOf(getLatitude())),
                        (getLongitude() == 0 ? "0" : String.valueOf(getLongitude())),
                        String.valueOf(getFlagImported()),
                        getCaption()
                );
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER:
            {
                ret += CSVUtils.NewCSVRecord(String.valueOf(getOrderID()));
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE:
            {
                ret += CSVUtils.NewCSVRecord(String.valueOf(getAttitudeMark()));
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION:
            {
                ret += CSVUtils.NewCSVRecord(String.valueOf(getOrientation()));
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED:
            {
                ret += CSVUtils.NewCSVRecord(String.valueOf(getFlagImported()));
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION:
            {
                ret += CSVUtils.NewCSVRecord(
                        (getLatitude() == 0 ? "0" : String.valueOf(getLatitude())),
                        (getLongitude() == 0 ? "0" : String.valueOf(getLongitude()))
                );
            }
            break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION:
            {
                ret += CSVUtils.NewCSVRecord(
                        getCaption()
                );
            }
            break;
        }

        return ret;
    }

    public String ToCSVRecordFull()
    {
        return ToCSVRecord(MEDIA_CSV_RECORD_TYPE_FULL);
    }

    public String ToCSVRecord()
    {
        return ToCSVRecord(GetCSVRecordType());
    }

    public String ToCSVRecord(int MEDIA_CSV_RECORD_TYPE)
    {
        String ret = "";

        ret = CSVKeyLong() +
              CSVDataMandatory() +
              CSVData(MEDIA_CSV_RECORD_TYPE);

        return ret;
    }

    public void UpdateFromCSVRecord(String[] record, boolean searchRecordExactMatch, int searchRecordMatchedKeyValues, long currentFolderID)
    {
        if (record == null)
            return;

        if (!(this.searchRecordExactMatch && !searchRecordExactMatch))
        {
            if (this.searchRecordExactMatch)
            {
                //if this item has already exact match - we always stick with the exact one
                return;
            }
            else
            {
                //we are with same match type here
                if (this.searchRecordMatchedKeyValues <= searchRecordMatchedKeyValues)
                {
                    //next analyse higher thus provided timestamp
                    try
                    {
                        long currentSearchRecordTimestamp;

                        try
                        {
                            String timestamp = record[4];
                            if (timestamp != null && !timestamp.isEmpty()) {
                                currentSearchRecordTimestamp = Long.parseLong(timestamp);
                            }
                            else {
                                //some unlikely case but just in case
                                currentSearchRecordTimestamp = -1;
                            }
                        }
                        catch (Exception ex)
                        {
                            GAT.SendExceptionEvent(ex);
                            GAT.SendExceptionEvent(new Exception("Error while processing MediaItem CSV record: " + Arrays.toString(record)));
                            //to still have a value on error
                            currentSearchRecordTimestamp = this.searchRecordTimestamp - 1;
                        }

                        if (currentSearchRecordTimestamp >= this.searchRecordTimestamp)
                        {
                            //yes this record gives more or the same up to date info, so now we will always stick with it
                            this.searchRecordTimestamp = currentSearchRecordTimestamp;
                            this.searchRecordExactMatch = searchRecordExactMatch;
                            this.searchRecordMatchedKeyValues = searchRecordMatchedKeyValues;

                            //update from CSV mandatory
                            setFolderID(currentFolderID);
                            setPath(record[1]);
                            setDateTaken(record[2]);
                            //if empty: set -1
                            String size = record[3];
                            if (size != null && !size.isEmpty()) {
                                setSize(Long.parseLong(size));
                            }
                            else {
                                setSize(-1);
                            }
                            //update media item data fields depending on type
                            String fieldsDepending_MEDIA_CSV_RECORD_TYPE = record[7]; // 7 is MEDIA_CSV_RECORD_TYPE = partial group or full group
                            int MEDIA_CSV_RECORD_TYPE;
                            if (fieldsDepending_MEDIA_CSV_RECORD_TYPE != null && !fieldsDepending_MEDIA_CSV_RECORD_TYPE.isEmpty()) {
                                MEDIA_CSV_RECORD_TYPE = Integer.parseInt(fieldsDepending_MEDIA_CSV_RECORD_TYPE);
                            }
                            else {
                                //cant know what to process below
                                MEDIA_CSV_RECORD_TYPE = -1;
                            }

                            switch (MEDIA_CSV_RECORD_TYPE)
                            {
                                case MEDIA_CSV_RECORD_TYPE_FULL:
                                {
                                    //if empty: set value of -1
                                    setDateImported(record[8]);
                                    setDateAdded(record[9]);
                                    String orderID = record[10];
                                    if (orderID != null && !orderID.isEmpty()) {
                                        setOrderID(Integer.parseInt(orderID));
                                    }
                                    else {
                                        setOrderID(-1);
                                    }
                                    setOrderIDFromRearrangeToOrderID();
                                    String attitudeMark = record[11];
                                    if (attitudeMark != null && !attitudeMark.isEmpty()) {
                                        setAttitudeMark(Integer.parseInt(attitudeMark));
                                    }
                                    else {
                                        setAttitudeMark(-1);
                                    }
                                    String orientation = record[12];
                                    if (orientation != null && !orientation.isEmpty()) {
                                        setOrientation(Integer.parseInt(orientation));
                                    }
                                    else {
                                        setOrientation(-1);
                                    }
                                    String latitude = record[13];
                                    if (latitude != null && !latitude.isEmpty()) {
                                        setLatitude(Float.parseFloat(latitude));
                                    }
                                    else
                                    {
                                        setLatitude(-1f);
                                    }
                                    String longitude = record[14];
                                    if (longitude != null && !longitude.isEmpty()) {
                                        setLongitude(Float.parseFloat(longitude));
                                    }
                                    else
                                    {
                                        setLongitude(-1f);
                                    }
                                    String flagImported = record[15];
                                    if (flagImported != null && !flagImported.isEmpty()) {
                                        setFlagImported(Integer.parseInt(flagImported));
                                    }
                                    else {
                                        setFlagImported(-1);
                                    }
                                    setCaption(record[16]);
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER:
                                {
                                    String orderID = record[8];
                                    if (orderID != null && !orderID.isEmpty()) {
                                        setOrderID(Integer.parseInt(orderID));
                                    }
                                    else {
                                        setOrderID(-1);
                                    }
                                    setOrderIDFromRearrangeToOrderID();
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE:
                                {
                                    String attitudeMark = record[8];
                                    if (attitudeMark != null && !attitudeMark.isEmpty()) {
                                        setAttitudeMark(Integer.parseInt(attitudeMark));
                                    }
                                    else {
                                        setAttitudeMark(-1);
                                    }
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION:
                                {
                                    String orientation = record[8];
                                    if (orientation != null && !orientation.isEmpty()) {
                                        setOrientation(Integer.parseInt(orientation));
                                    }
                                    else
                                    {
                                        setOrientation(-1);
                                    }
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED:
                                {
                                    String flagImported = record[8];
                                    if (flagImported != null && !flagImported.isEmpty()) {
                                        setFlagImported(Integer.parseInt(flagImported));
                                    }
                                    else
                                    {
                                        setFlagImported(-1);
                                    }
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION:
                                {
                                    String latitude = record[8];
                                    if (latitude != null && !latitude.isEmpty()) {
                                        setLatitude(Float.parseFloat(latitude));
                                    }
                                    else
                                    {
                                        setLatitude(-1f);
                                    }

                                    String longitude = record[9];
                                    if (longitude != null && !longitude.isEmpty()) {
                                        setLongitude(Float.parseFloat(longitude));
                                    }
                                    else
                                    {
                                        setLongitude(-1f);
                                    }
                                }
                                break;
                                case MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION:
                                {
                                    setCaption(record[8]);
                                }
                                break;
                            }
                        }
                    }
                    catch (IndexOutOfBoundsException ex)
                    {
                        //records with fewer fields than expected are silently skipped
                    }
                    catch (Exception ex)
                    {
                        GAT.SendExceptionEvent(ex);
                        GAT.SendExceptionEvent(new Exception("Error while processing MediaItem CSV record: " + Arrays.toString(record)));
                    }
                }
            }
        }
    }

    public void UpdateMetaDataFromMediaItem(MediaItem mediaItemFrom)
    {
        //values of -1 or empty mean "unknown" and are not copied

        //update following everywhere
        if (mediaItemFrom.getAttitudeMark() != -1)
        {
            setAttitudeMark(mediaItemFrom.getAttitudeMark());
        }
        if (mediaItemFrom.getCaption() != null && !mediaItemFrom.getCaption().isEmpty())
        {
            setCaption(mediaItemFrom.getCaption());
        }

        //next copy from another MediaItem only if it is the same folder, since it shares date added and order
        if (this.getFolderID() == mediaItemFrom.getFolderID())
        {
            if (mediaItemFrom.getDateAdded() != null && !mediaItemFrom.getDateAdded().isEmpty())
            {
                setDateAdded(mediaItemFrom.getDateAdded());
            }
            if (mediaItemFrom.getOrderID() != -1)
            {
                setOrderID(mediaItemFrom.getOrderID());
                setOrderIDFromRearrangeToOrderID();
            }
        }

        //and now copy from another MediaItem only if it is the same size, since it shares geolocation and date taken
        if (this.getSize() == mediaItemFrom.getSize())
        {
            if (mediaItemFrom.getDateTaken() != null && !mediaItemFrom.getDateTaken().isEmpty())
            {
                setDateTaken(mediaItemFrom.getDateTaken());
            }
            if (mediaItemFrom.getDateImported() != null && !mediaItemFrom.getDateImported().isEmpty())
            {
                setDateImported(mediaItemFrom.getDateImported());
            }
            if (mediaItemFrom.getOrientation() != -1)
            {
                setOrientation(mediaItemFrom.getOrientation());
            }
            if (mediaItemFrom.getLatitude() != -1)
            {
                setLatitude(mediaItemFrom.getLatitude());
            }
            if (mediaItemFrom.getLongitude() != -1)
            {
                setLongitude(mediaItemFrom.getLongitude());
            }
            if (mediaItemFrom.getFlagImported() != -1)
            {
                setFlagImported(mediaItemFrom.getFlagImported());
            }
        }
    }

    public int GetCSVRecordType()
    {
        if (onlyOrderIDChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER;
        }
        if (onlyAttitudeChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE;
        }
        if (onlyOrientationChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION;
        }
        if (onlyFlagImportedChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED;
        }
        if (onlyGeolocationChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION;
        }
        if (onlyCaptionChanged()) {
            return MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION;
        }

        return MEDIA_CSV_RECORD_TYPE_FULL;
    }
}
