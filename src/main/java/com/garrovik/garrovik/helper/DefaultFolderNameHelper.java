package com.garrovik.garrovik.helper;

import android.content.Context;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The default name of new folders: unnamed (option 0) or the current date (option 1) in one of the
 * formats of the settings screen.
 */
public class DefaultFolderNameHelper {

    /**
     * Indexed by the stored date format option. None but option 8 contains a slash, which creates
     * one subfolder per part.
     */
    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd",   // 0 Ymd
            "dd.MM.yyyy",   // 1 DmyDots
            "dd MMM yyyy",  // 2 DmyMmm
            "MM-dd-yyyy",   // 3 Mdy
            "dd.MM.",       // 4 DmDots
            "dd MMM",       // 5 Dmmm
            "MM-dd",        // 6 MdDash
            "MMM dd",       // 7 MmmDd
            "yyyy/MM/dd",   // 8 YmdSubfolders
    };

    public static int getSelectedFolderNameOption() {
        return AppConfig.getInt(UserPreference.DefaultFolderName);
    }

    public static int getSelectedDateFormatOption() {
        return AppConfig.getInt(UserPreference.DefaultFolderNameDateFormat);
    }

    /** Today in the selected format; unknown options use year-month-day. */
    public static String getFormattedCurrentDate() {
        int option = getSelectedDateFormatOption();
        String format = (option >= 0 && option < DATE_FORMATS.length) ? DATE_FORMATS[option] : DATE_FORMATS[0];
        return new SimpleDateFormat(format, Locale.getDefault()).format(new Date());
    }

    /** The name a folder gets when it is left unnamed, in quotes. */
    public static String getQuotedUnnamedValue(Context context) {
        return "\"" + context.getString(R.string.folder_name_unnamed) + "\"";
    }

    /** The name of a new folder whose name is left empty: unnamed or today's date. */
    public static String getDefaultFolderName(Context context) {
        return (getSelectedFolderNameOption() == 1) ? getFormattedCurrentDate() : context.getString(R.string.folder_name_unnamed);
    }

    /** What the settings list shows as the current default name. */
    public static String getDefaultFolderNameDisplayValue(Context context) {
        return (getSelectedFolderNameOption() == 1) ? getFormattedCurrentDate() : getQuotedUnnamedValue(context);
    }
}
