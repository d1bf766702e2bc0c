package com.garrovik.garrovik.ufs.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.MimeTypeMap;

import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.ReverseGeocoderResult;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.ufs.api.MediaItemFilterIF;
import com.garrovik.garrovik.ufs.file.DBItem;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MediaItem extends DBItem implements Comparable<MediaItem>, Parcelable {
    //values used by search to find the most relevant media item when list is shown when found MediaItem and tapping on a result
    public long searchRecordTimestamp = -1;
    public int searchRecordMatchedKeyValues = 0;

    public boolean isCurrentlyBeingSyncedIn = false;
    public String newNameForActionRename = null;

    private final MediaItemSchema mediaItemSchema = (MediaItemSchema) super.dbItemSchema;
    // Not stored in the db; set after the media file was rewritten.
    private long lastModifiedInUTCTime = 0;
    public static class MediaItemSchema extends DBItem.DBItemSchema
    {
        //IMPORTANT: whenever adding a new field: check if this field should be added to CSv payload and if so - add it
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
        public int flagImported;
        public String importSource;
        public String importPath;
        public String importThumbPath;
        public String dateTaken;
        public int duration;
        public String dateImported;
        public String caption;
        public long copiedFromId;
        public String recognizedText;
        public String thumbName;
        public long sizeSavingBySSM;
        public String localeAddress;
        //IMPORTANT: whenever adding a new field: check if this field should be added to CSv payload and if so - add it

        //values for sync tracking
        public boolean fileNameChanged;
        public boolean thumbFileNameChanged;
        public boolean sizeChanged;
        public boolean attitudeMarkChanged;
        public boolean orientationChanged;
        public boolean latitudeChanged;
        public boolean longitudeChanged;
        public boolean flagImportedChanged;
        public boolean dateTakenChanged;
        public boolean dateImportedChanged;
        public boolean captionChanged;
        public boolean durationChanged;
        public boolean mediaTypeChanged;
        public boolean sizeSavingBySSMChanged;
        public boolean localeAddressChanged;
    }

    public MediaItem ()
    {
        super(DBItemType.Media);
        resetChangedFlags();
    }

    public MediaItem (Parcel in) {
        super(DBItemType.Media);
        mediaItemSchema.id = in.readLong();
        mediaItemSchema.path = in.readString();
        mediaItemSchema.thumbPath = in.readString();
        mediaItemSchema.attitudeMark = in.readInt();
        mediaItemSchema.orderId = in.readInt();
        resetChangedFlags();
    }

    public void resetChangedFlags(){
        mediaItemSchema.fileNameChanged = false;
        mediaItemSchema.thumbFileNameChanged = false;
        mediaItemSchema.parentIdChanged = false;
        mediaItemSchema.sizeChanged = false;
        mediaItemSchema.attitudeMarkChanged = false;
        mediaItemSchema.orientationChanged = false;
        mediaItemSchema.latitudeChanged = false;
        mediaItemSchema.longitudeChanged = false;
        mediaItemSchema.dateAddedChanged = false;
        mediaItemSchema.flagImportedChanged = false;
        mediaItemSchema.dateTakenChanged = false;
        mediaItemSchema.orderIdChanged = false;
        mediaItemSchema.dateImportedChanged = false;
        mediaItemSchema.captionChanged = false;
        mediaItemSchema.nameChanged = false;
        mediaItemSchema.UUIDChanged = false;
        mediaItemSchema.databaseIdChanged = false;
        mediaItemSchema.durationChanged = false;
        mediaItemSchema.mediaTypeChanged = false;
        mediaItemSchema.sizeSavingBySSMChanged = false;
        mediaItemSchema.localeAddressChanged = false;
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
        if (mediaItemSchema.mediaType != mediaType) {
            mediaItemSchema.mediaType = mediaType;
            mediaItemSchema.mediaTypeChanged = true;
        }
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
        return getParentId();
    }

    public void setFolderID(long folderID) {
        setParentId(folderID);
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
        if (mediaItemSchema.duration != duration) {
            mediaItemSchema.duration = duration;
            mediaItemSchema.durationChanged = true;
        }
    }

    public int getOrderID() {
        return getOrderId();
    }

    public void setOrderID(int orderID) {
        setOrderId(orderID);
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
        dest.writeInt(mediaItemSchema.orderId);
    }

    public int getOrderIDFromRearrange() {return getOrderIdFromRearrange();}

    public void setOrderIDFromRearrange(int orderIDFromRearrange) { setOrderIdFromRearrange(orderIDFromRearrange);}

    public void setOrderIDFromRearrangeToOrderID() {setOrderIdFromRearrangeToOrderId();}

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
        return parentIdChanged();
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

    public boolean flagImportedChanged() {
        return mediaItemSchema.flagImportedChanged;
    }

    public boolean dateTakenChanged() {
        return mediaItemSchema.dateTakenChanged;
    }

    public boolean orderIDChanged() {
        return orderIdChanged();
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

    public boolean isFavorite() {
        return isAttitudeMarkFavorite();
    }

    public void setFavorite(boolean favorite) {
        setAttitudeMark(favorite ? 1 : 0);
    }

    public boolean favoriteChanged() {
        return attitudeMarkChanged();
    }

    public void setLatitude(double latitude) {
        setLatitude((float) latitude);
    }

    public void setLongitude(double longitude) {
        setLongitude((float) longitude);
    }

    public String getLatitudeString() {
        return (getLatitude() == 0 ? "0" : String.valueOf(getLatitude()));
    }

    public String getLongitudeString() {
        return (getLongitude() == 0 ? "0" : String.valueOf(getLongitude()));
    }

    // (0,0) is what an item without a position carries.
    public boolean hasValidGeoCoordinates() {
        float latitude = getLatitude();
        float longitude = getLongitude();
        return !(latitude == 0 && longitude == 0)
                && latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
    }

    public String getGeoLocationString(Locale locale) {
        if (!hasValidGeoCoordinates()) {
            return null;
        }
        return String.format(locale, "%.6f, %.6f", getLatitude(), getLongitude());
    }

    // Stored as "locale,address", e.g. "en_US,Main Street 1".
    public String getLocaleAddress() {
        return mediaItemSchema.localeAddress;
    }

    public void setLocaleAddress(String localeAddress) {
        if (localeAddress == null ? mediaItemSchema.localeAddress != null : !localeAddress.equals(mediaItemSchema.localeAddress)) {
            mediaItemSchema.localeAddress = localeAddress;
            mediaItemSchema.localeAddressChanged = true;
        }
    }

    public boolean localeAddressChanged() {
        return mediaItemSchema.localeAddressChanged;
    }

    // Valid only when it was looked up for the device's current locale.
    public boolean hasValidLocaleAddress() {
        String address = getAddressString(null);
        return address != null && !address.isEmpty()
                && mediaItemSchema.localeAddress.startsWith(Locale.getDefault().toString() + ",");
    }

    public String getAddressString(Context context) {
        return ReverseGeocoderResult.getAddressFromLocaleAddress(mediaItemSchema.localeAddress);
    }

    public String getThumbName() {
        return mediaItemSchema.thumbName;
    }

    public void setThumbName(String thumbName) {
        mediaItemSchema.thumbName = thumbName;
    }

    public long getSizeSavingByStorageSaverMode() {
        return mediaItemSchema.sizeSavingBySSM;
    }

    public void setSizeSavingByStorageSaverMode(long sizeSavingBySSM) {
        if (mediaItemSchema.sizeSavingBySSM != sizeSavingBySSM) {
            mediaItemSchema.sizeSavingBySSM = sizeSavingBySSM;
            mediaItemSchema.sizeSavingBySSMChanged = true;
        }
    }

    public boolean sizeSavingByStorageSaverModeChanged() {
        return mediaItemSchema.sizeSavingBySSMChanged;
    }

    public boolean isDownscaledByStorageSaverMode() {
        return mediaItemSchema.sizeSavingBySSM > 0;
    }

    // Share of the original size saved, e.g. 300 saved of 400 original gives 75.
    public int getIntPercentsSavedByStorageSaverMode() {
        long originalSize = getSize() + getSizeSavingByStorageSaverMode();
        if (!isDownscaledByStorageSaverMode() || originalSize <= 0) {
            return 0;
        }
        return Math.round(100f * getSizeSavingByStorageSaverMode() / originalSize);
    }

    public boolean durationChanged() {
        return mediaItemSchema.durationChanged;
    }

    public boolean mediaTypeChanged() {
        return mediaItemSchema.mediaTypeChanged;
    }

    // Motion photos are JPEG or HEIF stills with an embedded video.
    public boolean couldPotentiallyBeMotionPhoto() {
        String mimeType = getMimeType();
        return isImage() && mimeType != null
                && (mimeType.equalsIgnoreCase("image/jpeg") || mimeType.equalsIgnoreCase("image/heic") || mimeType.equalsIgnoreCase("image/heif"));
    }

    public boolean isMediaFileNull() {
        StoredFile mediaFile = getLinkedStoredFile(LinkedFileType.Media);
        return mediaFile == null || mediaFile.isNull();
    }

    public boolean onlyNameChanged() {
        return nameChanged() && !metadataChanged() && !durationChanged() && !mediaTypeChanged()
                && !sizeSavingByStorageSaverModeChanged() && !localeAddressChanged();
    }

    public long getDateTakenInMillisecondsInUTCTime() {
        long ret = 0;
        if (mediaItemSchema.dateTaken != null && !mediaItemSchema.dateTaken.isEmpty()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(mediaItemSchema.dateTaken);
                if (d != null)
                    ret = d.getTime();
            } catch (Exception ex) {
                GAT.SendExceptionEvent(ex);
            }
        }
        return Math.max(ret, 0);
    }

    public void setDateTakenFromUTCTimeInMilliseconds(long dateTaken) {
        setDateTaken(dateTaken);
    }

    public void setLastModifiedInUTCTime(long lastModifiedInUTCTime) {
        this.lastModifiedInUTCTime = lastModifiedInUTCTime;
    }

    // IMG_yyyyMMdd_HHmmss.<ext> or VIDEO_yyyyMMdd_HHmmss.<ext>, with the extension from the mime type.
    public void setDefaultName() {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getMimeType());
        if (extension == null || extension.isEmpty()) {
            extension = isVideo() ? "mp4" : "jpg";
        }
        String date = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        setName((isVideo() ? "VIDEO_" : "IMG_") + date + "." + extension);
    }

    boolean matches(final MediaItemFilterIF filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        String caption = getCaption();
        return !(filter.afterId() && getId() <= filter.getAfterId())
                && !(filter.favorites() && !isFavorite())
                && !(filter.videos() && !isVideo())
                && !(filter.images() && !isImage())
                && !(filter.withCaption() && Utils.nullOrEmpty(caption))
                && !(filter.withTags() && (caption == null || !caption.matches("(?s).*#[^\\s#].*")))
                && !(filter.noRecognizedText() && getRecognizedText() != null)
                && !(filter.potentiallyMotionPhotos() && !couldPotentiallyBeMotionPhoto())
                && !(filter.createdWithOwnApp() && !isCreatedInOwnApp())
                && !(filter.editedWithOwnApp() && !isEditedInOwnApp())
                && !(filter.latLonSetInOwnApp() && !(isCreatedInOwnApp() && hasValidGeoCoordinates()))
                && !(filter.noValidLocaleAddress() && (hasValidLocaleAddress() || !hasValidGeoCoordinates()))
                && !(filter.deletedTooLongAgo() && !isDeletedTooLongAgo());
    }

    private boolean isDeletedTooLongAgo() {
        String dateDeleted = getDateDeleted();
        if (Utils.nullOrEmpty(dateDeleted)) {
            return false;
        }
        // With the trash off, nothing is kept in it.
        if (!AppConfig.isEnabled(UserPreference.TrashBin)) {
            return true;
        }
        try {
            Date deleted = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").parse(dateDeleted);
            return deleted != null && System.currentTimeMillis() - deleted.getTime() > Const.MILLISECONDS_TO_KEEP_MEDIA_ITEMS_MARKED_FOR_DELETION;
        } catch (Exception ex) {
            GAT.SendExceptionEvent(ex);
            return false;
        }
    }
}
