/*
 * Turns string values into comma-separated record pieces and splits a record line back into
 * fields. key and payload both go through valueSequence, which converts each value with
 * Utils.unicodeToAscii, escapes separators and line breaks, and ends the list with a separator. A
 * payload also closes the record with "]" and a newline.
 */
package com.garrovik.garrovik.ufs.location;

import com.garrovik.garrovik.helper.Utils;

/*
    Building blocks to convert an array of String fields to a record in a CSV-format file.
*/
public class CSVRecordBuilder {
    private static final char CSVValueSeparator = ',';
    private static final String StringCSVValueSeparator = String.valueOf(CSVValueSeparator);
    private static final char CSVEndOfLine = '\n';
    private static final char CSVCarriageReturn = '\r';
    private static final char CSVEndOfRecord = ']';
    private static final String StringCSVEndOfLine = String.valueOf(CSVEndOfLine);
    private static final String StringCSVCarriageReturn = String.valueOf(CSVCarriageReturn);


    public static String key (String... values) {
        return valueSequence(false, values);
    }

    public static String payload (String... values) {
        return valueSequence(true, values);
    }

    /**
     * Example: key("a", null) gives "a,,", with null written as an empty field. payload("a") gives
     * "a,]" followed by a newline, and no values at all give an empty string.
     */
    private static String valueSequence(boolean endOfRecord, String... values) {
        StringBuilder result = new StringBuilder();
        int elements = 0;

        for( String value : values ) {
            if (elements++ > 0) {
                result.append(CSVValueSeparator);
            }

            if (value != null) {
                result.append(escapeSpecialCharacters(Utils.unicodeToAscii(value)));
            }
        }

        if (elements > 0) {
            //A trailing separator follows the values; a payload also ends the record and the line.
            if (endOfRecord) {
                result.append(CSVValueSeparator);
                result.append(CSVEndOfRecord);
                result.append(CSVEndOfLine);
            } else {
                result.append(CSVValueSeparator);
            }
        }

        return result.toString();
    }

    public static String lineWithEOL (String key) {
        return (key.endsWith(StringCSVEndOfLine) ? key : key + StringCSVEndOfLine);
    }

    private static String escapeSpecialCharacters (String value) {
        if (value == null) {
            return value;
        }

        // Commas and line breaks inside a value become character references, so splitting on
        // commas in readRecord cannot cut a value apart.
        return  value.replace(StringCSVValueSeparator, "&#44;")
                .replace(StringCSVEndOfLine, "&#10;")
                .replace(StringCSVCarriageReturn, "&#13;");
    }

    protected static String[] readRecord(String record) {
        //Avoid processing null records.
        if (record == null) return null;

        // Consecutive separators yield empty strings, which the media parsers read as -1 or as an
        // empty value. String.split drops trailing empty strings, and the end marker lands in the
        // last element.
        String[] rows = record.split(String.valueOf(CSVValueSeparator));


        for (int i = 0; i < rows.length; i++) {
            rows[i] = Utils.asciiToUnicode(rows[i]);
        }

        return rows;
    }

}
