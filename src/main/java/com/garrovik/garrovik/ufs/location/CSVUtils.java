/*
 * Builds and parses comma-separated text records for media folders and media items. A written
 * record joins three segments: a key (a type letter and the name, plus the date taken for items
 * and the size for videos), mandatory data (the current time in milliseconds, the platform code
 * and the number 973), and a record type number followed by that type's fields. Every segment
 * except the last ends with a comma, and the last ends with a newline. On reading,
 * ReadCSVRecordFromTextLine splits a line back into fields, and UpdateFromCSVRecord copies them
 * into a MediaItem. It does this only if the record passes the search fields stored on the item,
 * so the outcome depends on which records were applied to the item before.
 */
package com.garrovik.garrovik.ufs.location;

import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.helper.GAT;

import java.util.Arrays;

public class CSVUtils {

    /**
     * Ends the last segment of a record, so every written record is one text line.
     */
    public static final char CSVEndOfLine = '\n';
    public static final char CSVCarriageReturn = '\r';
    public static final char CSVValueSeparator = ',';
    /**
     * Platform code stored at index 5 of a record; the reader reads the size-saving field only
     * when index 5 equals this value.
     */
    public static final String CSV_PLATFORM_ANDROID = "A";
    /**
     * Only folder record type; a folder record always carries just the order id after it.
     */
    public static final int SUBFOLDERS_CSV_RECORD_TYPE_FULL = 0;


    // ##########################################################################################
    //                              Methods to write new CSV records
    // ##########################################################################################

    public static String CSVKeyShort( MediaFolder folder ) {
        // For example, a folder named Trips gives "F,Trips," with a trailing comma so the next
        // segment can be appended directly.
        return( NewCSVKey( "F", folder.getName() ) );
    }

    public static String CSVKeyShort( MediaItem item ) {
        return( NewCSVKey( "M", item.getName() ) );
    }

    public static String CSVKeyLong( MediaFolder folder ) {
        return( CSVKeyShort( folder ) );
    }

    public static String CSVKeyLong( MediaItem item ) {
        String strCSV = CSVKeyShort( item );
        // Only a video key carries the size, so two videos with the same name and date taken but
        // different sizes get different keys.
        if( item.isVideo() ) strCSV += NewCSVKey( item.getDateTakenNonNull(), String.valueOf( item.getSize() ) );
        else strCSV += NewCSVKey( item.getDateTakenNonNull() );
        return( strCSV );
    }

    public static String CSVDataMandatory( MediaFolder folder ) {
        // Folder records carry no size, so their mandatory part is just the current time, the
        // platform code and 973.
        final String strDataMandatory =
                NewCSVKey( String.valueOf( System.currentTimeMillis() ), CSV_PLATFORM_ANDROID, String.valueOf( 973 ) );
        return( strDataMandatory );
    }

    /**
     * A non-video puts its size first here because its key left it out. Either way, an item record
     * has the same layout: index 0 is "M", then name, date taken, size, timestamp, platform, 973
     * and record type at 1 to 7. UpdateFromCSVRecord relies on these indices.
     */
    public static String CSVDataMandatory( MediaItem item ) {
        String strDataMandatory;
        if( item.isVideo() )
            strDataMandatory = NewCSVKey( String.valueOf( System.currentTimeMillis() ), CSV_PLATFORM_ANDROID, String.valueOf( 973 ) );
        else
            strDataMandatory = NewCSVKey( String.valueOf( item.getSize() ), String.valueOf( System.currentTimeMillis() ), CSV_PLATFORM_ANDROID, String.valueOf( 973 ) );
        return( strDataMandatory );
    }

    /**
     * Each special character becomes a numeric reference. For example, "a,b" becomes "a&#44;b", a
     * newline becomes "&#10;" and a carriage return becomes "&#13;". Null stays null.
     */
    public static String EscapeCSVSpecialCharacters( String str ) {
        String strResult = str;
        if( strResult != null ) {
            strResult = strResult.replace( String.valueOf( CSVValueSeparator ), "&#" + ((int)CSVValueSeparator) + ";" );
            strResult = strResult.replace( String.valueOf( CSVEndOfLine ), "&#" + ((int)CSVEndOfLine) + ";" );
            strResult = strResult.replace( String.valueOf( CSVCarriageReturn ), "&#" + ((int)CSVCarriageReturn) + ";" );
        }
        return( strResult );
    }

    /**
     * Joins the values with commas and ends with a newline or a comma. For example, (false, "a",
     * null, "b") gives "a,,b," and (true, "x") gives "x\n".
     */
    public static String CSVValues( boolean bEndOfLine, final String... arr ) {
        int cnt = 0;
        StringBuilder sb = new StringBuilder();
        for( String value : arr ) {
            // Adds a separator before every value except the first, so a null value still keeps
            // its place as an empty field.
            if( cnt++ > 0 ) sb.append( CSVValueSeparator );
            if( value != null ) {
                // Conversion runs before escaping, so any separator or line break in the converted
                // text is still escaped.
                value = Utils.unicodeToAscii( value );
                value = EscapeCSVSpecialCharacters( value );
                sb.append( value );
            }        }
        // With no values, nothing is appended at all, not even the terminator.
        if( cnt > 0 ) {
            if( bEndOfLine ) sb.append( CSVEndOfLine );
            else sb.append( CSVValueSeparator );
        }
        return( sb.toString() );
    }

    /**
     * Key segments end with a comma, so they can be concatenated with the segment that follows.
     */
    public static String NewCSVKey( final String... arr ) {
        return( CSVValues( false, arr ) );
    }

    /**
     * The final segment of a record, ending with the newline.
     */
    public static String NewCSVRecord( final String... arr ) {
        return( CSVValues( true, arr ) );
    }


    // ##########################################################################################
    //                                     Methods to read CSV records
    // ##########################################################################################

    protected static String[] ReadCSVRecordFromTextLine( String str ) {
        // Expects one line without its terminator. split keeps trailing empty fields. If the array
        // is still shorter than UpdateFromCSVRecord expects, it drops the record through its
        // IndexOutOfBoundsException catch.
        if( str == null ) return( null );
        final String[] arr = str.split( String.valueOf( CSVValueSeparator ), -1 );
        for( int i = 0; i < arr.length; i++ ) {
            // Reverses the conversion that CSVValues applies on writing, one field at a time.
            arr[i] = Utils.asciiToUnicode( arr[i] );
        }
        return( arr );
    }


    // ##########################################################################################
    //                                      CSV Writing Methods
    // ##########################################################################################

    public static String CSVData( MediaFolder folder, int CSVRecordType ) {
        // For example, type 0 with order id 5 gives "0,5\n". Any other type gives only "1," with
        // no newline and no fields.
        String strData = NewCSVKey( String.valueOf( CSVRecordType ) );
        switch( CSVRecordType ) {
            case SUBFOLDERS_CSV_RECORD_TYPE_FULL:
                strData += NewCSVRecord( String.valueOf( folder.getOrderId() ) );
                break;
        }
        return( strData );
    }

    public static String ToCSVRecord( MediaFolder folder ) {
        // The folder record type is always the full one, since GetCSVRecordType for folders
        // returns 0.
        int CSVRecordType = GetCSVRecordType( folder );
        return( ToCSVRecord( folder, CSVRecordType ) );
    }

    static public String ToCSVRecord( MediaFolder folder, int CSVRecordType ) {
        // For example, "F,Trips,T,A,973,0,5\n", where T is the current time in milliseconds when
        // the record is written.
        return( CSVKeyLong(folder) +
                CSVDataMandatory(folder) +
                CSVData(folder, CSVRecordType) );
    }

    public static String ToCSVRecordFull( MediaFolder folder ) {
        return( ToCSVRecord( folder, SUBFOLDERS_CSV_RECORD_TYPE_FULL ) );
    }


    /**
     * Item record types, written at index 7. The partial types carry only the changed values,
     * starting at index 8.
     */
    public static final int MEDIA_CSV_RECORD_TYPE_FULL = 0;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER = 1;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE = 2;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION = 3;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED = 4;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION = 5;
    public static final int MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION = 6;

    public static String CSVData( MediaItem item, int CSVRecordType ) {
        String strData = NewCSVKey( String.valueOf( CSVRecordType ) );
        switch( CSVRecordType ) {
            case MEDIA_CSV_RECORD_TYPE_FULL:
                // Ten fields at indices 8 to 17, in the order the FULL case of UpdateFromCSVRecord
                // reads them. A null date or caption is written as an empty field.
                strData += NewCSVRecord(
                        item.getDateImported(), item.getDateAdded(), String.valueOf( item.getOrderID() ),
                        String.valueOf( item.getAttitudeMark() ), String.valueOf( item.getOrientation() ), item.getLatitudeString(), item.getLongitudeString(),
                        String.valueOf( item.getFlagImported() ), item.getCaption(), String.valueOf( item.getSizeSavingByStorageSaverMode() ) );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER:
                strData += NewCSVRecord( String.valueOf( item.getOrderID() ) );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE:
                strData += NewCSVRecord( String.valueOf( item.getAttitudeMark() ) );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION:
                strData += NewCSVRecord( String.valueOf( item.getOrientation() ) );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED:
                strData += NewCSVRecord( String.valueOf( item.getFlagImported() ) );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION:
                // The only partial type with two fields, latitude at index 8 and longitude at
                // index 9.
                strData += NewCSVRecord( item.getLatitudeString(), item.getLongitudeString() );
                break;
            case MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION:
                strData += NewCSVRecord( item.getCaption() );
                break;
        }
        return( strData );
    }

    public static String ToCSVRecord( MediaItem item ) {
        // Writes a partial record when only one kind of value changed, and a full record
        // otherwise.
        int CSVRecordType = GetCSVRecordType( item );
        return( ToCSVRecord( item, CSVRecordType ) );
    }

    static public String ToCSVRecord( MediaItem item, int CSVRecordType ) {
        return( CSVKeyLong( item ) +
                CSVDataMandatory( item ) +
                CSVData(item, CSVRecordType) );
    }

    public static String ToCSVRecordFull( MediaItem item ) {
        return( ToCSVRecord( item, MEDIA_CSV_RECORD_TYPE_FULL ) );
    }


    private static int GetCSVRecordType( MediaFolder folder ) {
        return( 0 );
    }

    private static int GetCSVRecordType( MediaItem item ) {
        // The checks run in this order and the first one that holds wins. If none holds, including
        // when several values changed, the full type is used.
        if( item.onlyOrderIDChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER );
        if( item.onlyAttitudeChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE );
        if( item.onlyOrientationChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION );
        if( item.onlyFlagImportedChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED );
        if( item.onlyGeolocationChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION );
        if( item.onlyCaptionChanged() )
            return( MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION );
        return( MEDIA_CSV_RECORD_TYPE_FULL );
    }


    // ##########################################################################################
    //                                          CSV Parsing Methods
    // ##########################################################################################

    public static void UpdateFromCSVRecord( MediaItem item, final String[] arr,
                                            boolean searchRecordExactMatch, int searchRecordMatchedKeyValues, long parentID ) {
        // Applies one parsed line to the item, or does nothing. The item's three search fields
        // hold the exact-match flag, the matched key count and the timestamp of the last record
        // applied. A line must pass all three tests below to replace the values.
        if( arr == null ) return;
        if( item.searchRecordExactMatch && !searchRecordExactMatch ) return;
        // Once an exact-match record has been applied, no later line changes the item.
        if( item.searchRecordExactMatch ) return;
        // A non-exact line needs at least as many matched key values as the record applied before;
        // equal counts pass.
        if( item.searchRecordMatchedKeyValues > searchRecordMatchedKeyValues ) return;
        try {
            // An unreadable timestamp leaves the record older than the current one
            long lnFileTimestamp = item.searchRecordTimestamp - 1;
            try {
                // Index 4 holds the write time in milliseconds from the mandatory segment. An
                // empty value becomes -1, which fails the next test against any item timestamp of
                // zero or more.
                final String strFileTimestamp = arr[4];
                if( strFileTimestamp != null && !strFileTimestamp.isEmpty() )
                    lnFileTimestamp = Long.parseLong( strFileTimestamp );
                else lnFileTimestamp = -1;
            } catch( Exception ex ) {
                GAT.SendExceptionEvent( ex );
                GAT.SendExceptionEvent( new Exception( "Error while processing MediaItem CSV record: " + Arrays.toString( arr ) ) );
            }
            // This is to check whether the record that we are trying to process relates to the last version of the file:
            if( lnFileTimestamp < item.searchRecordTimestamp ) return;
            // These are stored before the fields are parsed, so a line that fails partway still
            // counts as applied for later comparisons.
            item.searchRecordTimestamp = lnFileTimestamp;
            item.searchRecordExactMatch = searchRecordExactMatch;
            item.searchRecordMatchedKeyValues = searchRecordMatchedKeyValues;
// Common values:
            item.setParentId( parentID );
            item.setName( arr[1] );
            item.setDateTaken( arr[2] );
            final String strSize = arr[3];
            // Size at index 3; empty means -1. A non-numeric value throws and reaches the general
            // catch below.
            if( strSize != null && !strSize.isEmpty() ) item.setSize( Long.parseLong( strSize ) );
            else item.setSize( -1 );
            final String strPlatform = arr[5];
            final String strVersionNumber = arr[6];
            int VersionNumber = -1;
            // Version at index 6, which writers fill with 973. It is read only to decide whether
            // index 17 exists.
            if( strVersionNumber != null && !strVersionNumber.isEmpty() )
                VersionNumber = Integer.parseInt( strVersionNumber );
            final String strRecordType = arr[7];
            int CSVRecordType = -1;
            // A missing or unknown type matches no case below, so only the common values are
            // applied.
            if( strRecordType != null && !strRecordType.isEmpty() )
                CSVRecordType = Integer.parseInt( strRecordType );
// Specific values:
            switch( CSVRecordType ) {
                case MEDIA_CSV_RECORD_TYPE_FULL:
                    item.setDateImported( arr[8] );
                    item.setDateAdded( arr[9] );
                    final String strOrderID = arr[10];
                    if( strOrderID != null && !strOrderID.isEmpty() ) item.setOrderID( Integer.parseInt( strOrderID ) );
                    else item.setOrderID( -1 );
                    item.setOrderIDFromRearrangeToOrderID();
                    final String strAttitudeMark = arr[11];
                    if( strAttitudeMark != null && !strAttitudeMark.isEmpty() ) item.setAttitudeMark( Integer.parseInt( strAttitudeMark ) );
                    else item.setAttitudeMark( -1 );
                    final String strOrientation = arr[12];
                    if( strOrientation != null && !strOrientation.isEmpty() ) item.setOrientation( Integer.parseInt( strOrientation ) );
                    else item.setOrientation( -1 );
                    final String strLatitude = arr[13];
                    if( strLatitude != null && !strLatitude.isEmpty() ) item.setLatitude( Float.parseFloat( strLatitude ) );
                    else item.setLatitude( -1 );
                    final String strLongitude = arr[14];
                    if( strLongitude != null && !strLongitude.isEmpty() ) item.setLongitude( Float.parseFloat( strLongitude ) );
                    else item.setLongitude( -1 );
                    final String strFlagImported =arr[15];
                    if( strFlagImported != null && !strFlagImported.isEmpty() ) item.setFlagImported( Integer.parseInt( strFlagImported ) );
                    else item.setFlagImported( -1 );
                    item.setCaption( arr[16] );
                    // Only Android records with version 889 or higher are read at index 17. For
                    // older records the item's size-saving value stays as it was.
                    if( CSV_PLATFORM_ANDROID.equals( strPlatform ) && VersionNumber >= 889 ) {
                        final String strSizeSavingByStorageSaverMode = arr[17];
                        if( strSizeSavingByStorageSaverMode != null && !strSizeSavingByStorageSaverMode.isEmpty() ) item.setSizeSavingByStorageSaverMode( Long.parseLong( strSizeSavingByStorageSaverMode ) );
                        else item.setSizeSavingByStorageSaverMode( -1 );
                    }
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORDER:
                    final String strOrderIDPartial = arr[8];
                    if( strOrderIDPartial != null && !strOrderIDPartial.isEmpty() ) item.setOrderID( Integer.parseInt( strOrderIDPartial ) );
                    else item.setOrderID( -1 );
                    item.setOrderIDFromRearrangeToOrderID();
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ATTITUDE:
                    final String strAttitudeMarkPartial = arr[8];
                    if( strAttitudeMarkPartial != null && !strAttitudeMarkPartial.isEmpty() )
                        item.setAttitudeMark( Integer.parseInt( strAttitudeMarkPartial ) );
                    else item.setAttitudeMark( -1 );
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_ORIENTATION:
                    final String strOrientationPartial = arr[8];
                    if( strOrientationPartial != null && !strOrientationPartial.isEmpty() )
                        item.setOrientation( Integer.parseInt( strOrientationPartial ) );
                    else item.setOrientation( -1 );
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_IMPORTED:
                    final String strFlagImportedPartial = arr[8];
                    if( strFlagImportedPartial != null && !strFlagImportedPartial.isEmpty() )
                        item.setFlagImported( Integer.parseInt( strFlagImportedPartial ) );
                    else item.setFlagImported( -1 );
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_GEOLOCATION:
                    final String strLatitudePartial = arr[8];
                    if( strLatitudePartial != null && !strLatitudePartial.isEmpty() ) item.setLatitude( Float.parseFloat( strLatitudePartial ) );
                    else item.setLatitude( 0 );
                    final String strLongitudePartial = arr[9];
                    if( strLongitudePartial != null && !strLongitudePartial.isEmpty() ) item.setLongitude( Float.parseFloat( strLongitudePartial ) );
                    else item.setLongitude( 0 );
                    break;
                case MEDIA_CSV_RECORD_TYPE_PARTIAL_CAPTION:
                    final String strCaptionPartial = arr[8];
                    // The caption is taken as it stands, so an empty field sets an empty caption.
                    item.setCaption( strCaptionPartial );
                    break;
            }
        } catch( IndexOutOfBoundsException ex ) {
            // incomplete records are ignored silently
        } catch( Exception ex ) {
            GAT.SendExceptionEvent( ex );
            GAT.SendExceptionEvent( new Exception( "Error while processing MediaItem CSV record: " + Arrays.toString( arr ) ) );
        }
    }


}
