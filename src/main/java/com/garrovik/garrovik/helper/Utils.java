package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.system.Os;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.activities.UsesSystemActionBar;
import com.garrovik.garrovik.activities.UsesSystemActionBarTranslucent;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.BehaviourMilestone;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.FunctionalityHint;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.models.Swipe;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.SetMediaItemCaptionIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemTagsIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.ufs.storagedevice.StorageType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused"})
public class Utils
{

    // Prefix of the per-process descriptor links in procfs. Appending an open descriptor number
    // and reading the link gives the filesystem path that the descriptor refers to;
    // ExtractPathFromUriForDetails relies on this.
    private static final String FileDescriptorPath = "/proc/self/fd/";

    // Once FLAG_NOT_TOUCHABLE is set, the window stops receiving touch events until
    // ActivityEnableInteraction clears the same flag. Both methods ignore a null activity, so
    // calls should be paired on the same activity.
    public static void ActivityDisableInteraction(Activity activity)
    {
        if (activity != null)
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    public static void ActivityEnableInteraction(Activity activity)
    {
        if (activity != null)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
    }

    // Only changes colors on the builder, so it must run before build(), as
    // BuildAndShowMaterialDialogConsideringDarkTheme does. In night mode the dialog gets a dark
    // grey background, white text and cyan buttons. Outside night mode only a MediaActivity forces
    // black title and content text; every other activity keeps the builder's own colors.
    public static void AddDarkThemeToMaterialDialogIfNecessary(Activity activity, MaterialDialog.Builder builder)
    {
        if (isDarkModeEnabled(activity))
        {
            builder.backgroundColor(Color.DKGRAY)
                    .titleColor(Color.WHITE)
                    .contentColor(Color.WHITE)
                    .positiveColor(ContextCompat.getColor(activity, R.color.dark_theme_button_cyan))
                    .negativeColor(ContextCompat.getColor(activity, R.color.dark_theme_button_cyan));
        }
        else if (activity instanceof MediaActivity)
        {
            builder.titleColor(Color.BLACK)
                    .contentColor(Color.BLACK);
        }
    }

    // The dialog is built on the calling thread but shown on the UI thread, so it may not be
    // visible yet when the caller receives it. If show() fails, for example on a window that is
    // going away, the exception is reported and dropped, and the caller still gets the unshown
    // dialog.
    public static MaterialDialog BuildAndShowMaterialDialogConsideringDarkTheme(Activity activity, MaterialDialog.Builder builder)
    {
        AddDarkThemeToMaterialDialogIfNecessary(activity, builder);
        MaterialDialog dialog = builder.build();
        activity.runOnUiThread(() ->
        {
            try
            {
                dialog.show();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        });
        return dialog;
    }

    // Widens the gap so that the columns fit a whole number of pixels. Example with screen width
    // 1080, gridOffset 4 and 3 columns: 1080 - 2*4 = 1072, rest = 1072 % 3 = 1, newOffsetX = 4 +
    // (3 - 1) = 6, newWidth = (1080 - 2*6) / 3 = 356. The result is Point(356, 6), and 3*356 + 2*6
    // = 1080. When rest is 0 the offset still grows by numberOfColumns. numberOfColumns must not
    // be 0, or the modulo throws ArithmeticException.
    public static Point CalcMargin(Point screenSize, int gridOffset, int numberOfColumns)
    {
        int unevenDivisibleScreenWidth = screenSize.x - ((numberOfColumns - 1) * gridOffset);
        int rest = unevenDivisibleScreenWidth % numberOfColumns;
        int newOffsetX = gridOffset + (numberOfColumns - rest);
        int newWidth = (screenSize.x - ((numberOfColumns - 1) * newOffsetX)) / numberOfColumns;

        return new Point(newWidth, newOffsetX);
    }

    // The mask drops the alpha byte, so 0x80FF0000 and 0xFFFF0000 both give "#FF0000". The output
    // is always six uppercase hex digits.
    public static String ColorToHex(@ColorInt int col)
    {
        return String.format("#%06X", (0xFFFFFF & col));
    }

    // Matches exactly one escape of the form '%' plus two hex digits. replaceAll uses it to strip
    // valid escapes before the code looks for a leftover '%'.
    private static final Pattern UTF8PercentageHexPatternSingleOccurrence = Pattern.compile("%[0-9a-fA-F]{2}");

    // Examples: "a%2Cb" becomes "ab", which has no '%', so the result is false. "50%2C%" becomes
    // "50%", so the result is true. "%zz" has no valid escape to strip, so it stays "%zz" and the
    // result is true.
    public static boolean ContainsUnEncodedPercentageCharacter(String checkString)
    {
        if (checkString == null)
            return false;

        //remove all hex strings (e.g. %2C) from checkString, if there is now another % character present this represents an unencoded percentage
        return UTF8PercentageHexPatternSingleOccurrence.matcher(checkString).replaceAll("").contains("%");
    }

    // Returns true if the string has a stray '%' or any raw character from the set # $ & , ; = @.
    // '?' is not in this check, although EncodeURLSpecialCharactersIfPresent does encode it.
    public static boolean ContainsUnEncodedSpecialCharacters(String uriString)
    {
        if (uriString == null)
            return false;

        return ContainsUnEncodedPercentageCharacter(uriString) || ContainsUnEncodedURLSpecialCharacters(uriString);
    }

    // ':' and '/' are not in the list, so scheme separators and path slashes never trigger a true
    // result. Any URI that starts with the prefix in gmailSapi returns false, whatever it
    // contains.
    private static boolean ContainsUnEncodedURLSpecialCharacters(String uriString)
    {
        if (uriString == null)
            return false;

        String gmailSapi = "content://com.google.android.gm.sapi/"; //content URI from Gmail containing encoded URI with special characters
        if (uriString.startsWith(gmailSapi))
            return false;

        return uriString.contains("#") ||
                uriString.contains("$") ||
                uriString.contains("&") ||
                uriString.contains(",") ||
                uriString.contains(";") ||
                uriString.contains("=") ||
                uriString.contains("@");
    }

    // Passing a null locale makes the four-argument overload build SimpleDateFormat without a
    // locale, so the default locale is used for parsing and formatting.
    public static String ConvertDateFormats(String dateString, String inputPattern, String outputPattern) //give <null> as locale in order to use system default
    {
        return ConvertDateFormats(dateString, inputPattern, outputPattern, null);
    }

    // One SimpleDateFormat object does both jobs. It parses with inputPattern, then applyPattern
    // switches it to outputPattern for formatting, so the same locale applies to both steps. The
    // result is "" when the input is null, empty or the literal text "null", when a pattern is
    // null, or when parsing fails. Parsing uses the lenient default of SimpleDateFormat, and
    // parse(String) may ignore text left over after the pattern is satisfied.
    public static String ConvertDateFormats(String dateString, String inputPattern, String outputPattern, Locale locale)
    {
        String str = "";

        if (dateString != null && !dateString.equals("null") && !dateString.isEmpty() && inputPattern != null && outputPattern != null)
        {
            try
            {
                SimpleDateFormat inputFormat = locale == null ? new SimpleDateFormat(inputPattern) : new SimpleDateFormat(inputPattern, locale);
                Date date = inputFormat.parse(dateString);

                inputFormat.applyPattern(outputPattern);

                if (date != null)
                    str = inputFormat.format(date);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        return str;
    }

    // Turns "%25" back into '%' only after the other escapes are decoded, and the order matters.
    // For "%2523" the first pass finds no "%23", so nothing changes; the last step then gives
    // "%23". It does not give "#". The guard checks the original string and is true whenever that
    // string contains any '%'.
    public static String DecodeSpecialCharactersIfPresent(String checkString)
    {
        if (checkString == null)
            return null;

        String result = DecodeURLSpecialCharactersIfPresent(checkString);

        if (checkString.replace("%25", "%").contains("%"))
            result = result.replace("%25", "%");

        return result;
    }

    // Each guard is true whenever the escape occurs, or when the plain character is already
    // present. When the escape does not occur, replace changes nothing, so each step ends up
    // replacing every occurrence of its escape. The steps run in sequence on the running result:
    // "a%3Db%20c" becomes "a=b c". Only uppercase hex is recognised, so "%2c" stays as it is. '?'
    // and space are decoded here too.
    private static String DecodeURLSpecialCharactersIfPresent(String checkString)
    {
        if (checkString == null)
            return null;

        if (checkString.replace("%23", "#").contains("#"))
            checkString = checkString.replace("%23", "#");
        if (checkString.replace("%24", "$").contains("$"))
            checkString = checkString.replace("%24", "$");
        if (checkString.replace("%26", "&").contains("&"))
            checkString = checkString.replace("%26", "&");
        if (checkString.replace("%2C", ",").contains(","))
            checkString = checkString.replace("%2C", ",");
        if (checkString.replace("%3B", ";").contains(";"))
            checkString = checkString.replace("%3B", ";");
        if (checkString.replace("%3D", "=").contains("="))
            checkString = checkString.replace("%3D", "=");
        if (checkString.replace("%3F", "?").contains("?"))
            checkString = checkString.replace("%3F", "?");
        if (checkString.replace("%40", "@").contains("@"))
            checkString = checkString.replace("%40", "@");
        if (checkString.replace("%20", " ").contains(" "))
            checkString = checkString.replace("%20", " ");

        return checkString;
    }

    // Deletes only the regular files directly inside the cache directory. Subdirectories and their
    // contents stay.
    public static void EmptyAppInternalCacheDir(Context context)
    {
        if (context != null)
            EmptyInternalAppDirectory(GetAppInternalCacheDir(context));
    }

    // listFiles returns null when the argument is not a directory or cannot be read, and then
    // nothing is deleted. Results of delete() are ignored, which the class-level SuppressWarnings
    // covers.
    private static void EmptyInternalAppDirectory(File file)
    {
        if (file == null)
            return;

        File[] files = file.listFiles();
        if (files != null)
        {
            for (File f : files)
            {
                if (f != null && !f.isDirectory())
                    f.delete();
            }
        }
    }

    // '%' is handled first so that the '%' of escapes added afterwards is not doubled. Every '%'
    // is replaced once any stray one exists: "a#b%c" gives "a#b%25c" and then "a%23b%25c", and
    // "%2C%" gives "%252C%25". A string whose only '%' signs belong to valid escapes keeps them as
    // they are.
    public static String EncodeSpecialCharactersIfPresent(String checkString)
    {
        if (checkString == null)
            return null;

        if (ContainsUnEncodedPercentageCharacter(checkString))
            checkString = checkString.replace("%", "%25");

        return EncodeURLSpecialCharactersIfPresent(checkString);
    }

    // None of the replacement texts contains a character that a later replace looks for, so the
    // order of these calls does not change the result. Space is not encoded. For a URI that starts
    // with the gmailSapi prefix, every character except '@' is still encoded.
    private static String EncodeURLSpecialCharactersIfPresent(String checkString)
    {
        if (checkString == null)
            return null;

        String result = checkString.replace("#", "%23")
                .replace("$", "%24")
                .replace("&", "%26")
                .replace(",", "%2C")
                .replace(";", "%3B")
                .replace("=", "%3D")
                .replace("?", "%3F");

        String gmailSapi = "content://com.google.android.gm.sapi/"; //content URI from Gmail containing encoded URI with special characters
        if (result.startsWith(gmailSapi))
            return result;

        return result.replace("@", "%40");
    }

    // Produces a display path relative to the storage root. First it tries to resolve the real
    // file path through the opened descriptor. If that fails, the URI string without its scheme is
    // used instead. The storage-root prefix is then removed, and a leading '/' is added. Returns
    // null only for a null uri.
    public static String ExtractPathFromUriForDetails(Context context, Uri uri)
    {
        if (uri == null)
            return null;

        Uri originalUri = uri;
        String filePath = "";

        try
        {
            uri = UriPathWithFileContentProviderIfNone(uri);

            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            // Opening the URI read-only and reading the procfs link for its descriptor gives the
            // path of the file the provider actually opened. This works for content URIs as well.
            filePath = Os.readlink(new File(FileDescriptorPath + parcelFileDescriptor.getFd()).getAbsolutePath());
            try
            {
                parcelFileDescriptor.close();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            // Targets such as "/proc/..." or relative text are treated as unresolved. The thrown
            // exception sends control into the fallback below.
            if (IsPathInvalid(filePath))
                throw new Exception("Can not resolve uri=" + uri + ",resolvedPath=" + filePath);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            GAT.SendExceptionEvent(new Exception("Exception while trying to resolve uri=" + uri + ", originalUri=" + originalUri + ", therefore setting resolvedPath=uri.toString()."));
            //last fall-back is using the uri path directly
            filePath = uri.toString();

            if (filePath.startsWith("file://"))
                filePath = filePath.replace("file://", "");
            else if (filePath.startsWith("content://"))
                filePath = filePath.replace("content://", "");
        }

        if (filePath != null)
        {
            try
            {
                String intern = "";
                // Examples: "/storage/emulated/0/DCIM/a.jpg" gives "DCIM/a.jpg".
                // "/storage/ABCD-1234/DCIM/a.jpg" splits to ["", "storage", "ABCD-1234", "DCIM",
                // "a.jpg"] and is collected from index 3 as "DCIM/a.jpg/".
                // "/mnt/media_rw/ABCD-1234/DCIM/a.jpg" is collected from index 4 in the same way.
                // The split branches add a '/' after every part, including the last one.
                if (filePath.startsWith("/storage/emulated/0/"))
                    intern = filePath.replace("/storage/emulated/0/", "");
                else if (filePath.startsWith("/mnt/user/0/emulated/0/"))
                    intern = filePath.replace("/mnt/user/0/emulated/0/", "");
                else if (filePath.startsWith("/storage/"))
                {
                    String[] path_parts = filePath.split("/");
                    for (int i = 3; i < path_parts.length; i++)
                    {
                        intern = intern + path_parts[i] + "/";
                    }
                }
                else if (filePath.startsWith("/mnt/"))
                {
                    String[] path_parts = filePath.split("/");
                    for (int i = 4; i < path_parts.length; i++)
                    {
                        intern = intern + path_parts[i] + "/";
                    }
                }
                else
                {
                    // Collection starts at the first Const.AndroidDirectoryPictures segment, or at
                    // the parent of the first segment beginning with "Garrovik". If neither occurs
                    // the result is just "/".
                    String[] path_parts = filePath.split("/");
                    // Index 0 is skipped, which for an absolute path is the empty part before the
                    // first slash. Example, assuming no segment equals
                    // Const.AndroidDirectoryPictures: "x/Movies/Garrovik A/v.mp4" triggers at
                    // "Garrovik A", adds its parent "Movies/" first and then gives
                    // "Movies/Garrovik A/v.mp4/". A Garrovik segment at index 1 gets no parent,
                    // because of the i > 1 check.
                    boolean start = false;
                    for (int i = 1; i < path_parts.length; i++)
                    {

                        if ((path_parts[i].equals(Const.AndroidDirectoryPictures)) && (start == false))
                        {
                            start = true;
                        }
                        if (path_parts[i].startsWith("Garrovik") && !start)
                        {
                            start = true;
                            if (i > 1)
                                intern += path_parts[i - 1] + "/";
                        }
                        if (start)
                            intern += path_parts[i] + "/";

                    }
                }
                // The empty catch below leaves filePath as it was before this block if anything
                // here throws.
                filePath = "/" + intern;
            }
            catch (Exception e)
            {
            }

            // Cuts the path at its last '/'. For results from the split branches, which end in
            // '/', this removes only the trailing slash: "/DCIM/a.jpg/" becomes "/DCIM/a.jpg".
            if (StorageType.getStorageTypeOfUri(uri) == StorageType.Removable)
            {
                int index = filePath.lastIndexOf("/");
                if (index >= 0)
                    filePath = filePath.substring(0, index);
            }
        }

        return filePath;
    }

    // Sets the dialog window's soft input state to visible. Does nothing if the dialog has no
    // window.
    public static void ForceShowKeyboard(MaterialDialog dialog)
    {
        Window w = dialog.getWindow();
        if (w == null)
            return;

        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    // Returns a dimension resource id, not a pixel value, and the same id in both x and y. The
    // caller must resolve it through the resources. Any orientation other than landscape,
    // including undefined, uses the portrait resource.
    public static Point GalleryGridOffsetDimenId(Context context, int orientation)
    {
        int offset;
        if (isTablet(context))
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                offset = R.dimen.gallery_grid_offset_tablet_landscape;
            else
                offset = R.dimen.gallery_grid_offset_tablet_portrait;
        }
        else
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                offset = R.dimen.gallery_grid_offset_phone_landscape;
            else
                offset = R.dimen.gallery_grid_offset_phone_portrait;
        }
        return new Point(offset, offset);
    }

    // A stored value of -1 means the preference is unset. It is replaced by the device default
    // (tablet 7 landscape / 5 portrait, phone 5 / 3) and written back, so later calls return the
    // stored number. Phones and tablets read and write the same two keys. The initial 5 is
    // overwritten on every path.
    public static int GalleryGridSpanCount(Context context, int orientation)
    {
        int number = 5; //default value

        if (isTablet(context))
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                number = AppConfig.getInt(UserPreference.GalleryGridSpanInLandscapeMode);
                if (number == -1)
                {
                    number = 7;
                    AppConfig.setInt(UserPreference.GalleryGridSpanInLandscapeMode, number);
                }
            }
            else
            {
                number = AppConfig.getInt(UserPreference.GalleryGridSpanInPortraitMode);
                if (number == -1)
                {
                    number = 5;
                    AppConfig.setInt(UserPreference.GalleryGridSpanInPortraitMode, number);
                }
            }
        }
        else
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                number = AppConfig.getInt(UserPreference.GalleryGridSpanInLandscapeMode);
                if (number == -1)
                {
                    number = 5;
                    AppConfig.setInt(UserPreference.GalleryGridSpanInLandscapeMode, number);
                }
            }
            else
            {
                number = AppConfig.getInt(UserPreference.GalleryGridSpanInPortraitMode);
                if (number == -1)
                {
                    number = 3;
                    AppConfig.setInt(UserPreference.GalleryGridSpanInPortraitMode, number);
                }
            }
        }

        return number;
    }

    // Uses the application context, so the result does not depend on which activity or service
    // passes itself in.
    public static File GetAppInternalCacheDir(Context context)
    {
        if (context == null)
            return null;

        return context.getApplicationContext().getCacheDir();
    }

    // Tries the external Pictures directory first, then the root of the external files directory,
    // then internal files storage. Creates the chosen directory if it is missing. A failed mkdirs
    // is not checked, so the returned File may not exist.
    public static File GetAppInternalPicturesDir(Context context)
    {
        if (context == null)
            return null;

        File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (f == null)
        {
            f = context.getExternalFilesDir(null);
            if (f == null)
                f = context.getFilesDir();
        }

        if (f != null && !f.exists())
            Utils.LocalMkDirs(f);

        return f;
    }

    // Example: " \\a//b\\ " is trimmed, backslashes become slashes to give "/a//b/", repeated
    // slashes collapse to "/a/b/", and one leading slash is removed, giving "a/b/". The loop is
    // needed because one replace pass turns "///" into "//". Trailing slashes are kept.
    public static String GetCleanPathFromFolderNameContainingSlashes(String path)
    {
        if (path != null)
        {
            path = path.trim();

            if (path.contains("\\"))
                path = path.replace("\\", "/");

            if (path.contains("/"))
            {
                while (path.contains("//"))
                    path = path.replace("//", "/");

                if (path.startsWith("/"))
                    path = path.substring(1);
            }
        }

        return path;
    }

    // Formats the current instant in the default time zone, to millisecond precision.
    public static String GetCurrentDateAndTimeExtended()
    {
        Date date = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        return fmt.format(date);
    }

    // With inJustDecodeBounds set, decodeStream reads only the header. It fills outWidth,
    // outHeight and outMimeType and returns no bitmap. If context or uri is null, the options come
    // back with their out fields at default values. An unopenable URI makes openInputStream throw,
    // and that exception propagates.
    public static BitmapFactory.Options GetDecodeBounds(Context context, Uri uri) throws IOException
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; //just decode bounds, not returning the bitmap
        if (context != null && uri != null)
        {
            InputStream input = context.getContentResolver().openInputStream(uri);
            if (input != null)
            {
                BitmapFactory.decodeStream(input, null, options);
                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
        }

        return options;
    }

    // The 12-hour US layout is used only when the default locale tag is exactly "en" or "en-US".
    // Tags such as "en-GB" or "de-DE" get the day-first 24-hour layout. The formatters are built
    // without a locale, so AM/PM text follows the default locale. Returns null for a null date or
    // a formatting failure.
    public static String GetDisplayableDate(Date dateToFormat)
    {
        if (dateToFormat != null)
        {
            try
            {
                Locale currentLocale = Locale.getDefault();

                //Other locales: 17.08.1975 00:00:00
                //US-English: 08/17/1975 12:00:00 AM || 03:00:00 PM
                SimpleDateFormat sdf = (currentLocale.toLanguageTag().equals(Locale.ENGLISH.toLanguageTag()) || currentLocale.toLanguageTag().equals(Locale.US.toLanguageTag())) ? new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa") : new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

                return sdf.format(dateToFormat);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }

        return null;
    }

    // getMetrics may leave out system decoration areas, so this can be smaller than
    // getScreenSizeReal. Both values follow the current rotation.
    public static Point GetScreenSize(Window window)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Point screenSize = new Point();

        window.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        screenSize.x = displayMetrics.widthPixels;
        screenSize.y = displayMetrics.heightPixels;

        return screenSize;
    }

    // Any non-null string without "://" counts, including an empty string. null gives false, so
    // callers leave null unchanged.
    public static boolean HasNoContentProvider(String path)
    {
        if (path == null)
            return false;

        return !path.contains("://");
    }

    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names. Null, empty or
    // unparsable input such as "zz" gives opaque white instead of an exception.
    public static @ColorInt
    int HexToColor(String strcol)
    {
        if (nullOrEmpty(strcol))
            return Color.WHITE;
        try
        {
            return Color.parseColor(strcol);
        }
        catch (Exception ignored)
        {
        }
        return Color.WHITE;
    }

    // A menu without that item is left unchanged.
    public static void HideFromMenu(Menu menu, int resId)
    {
        MenuItem item = menu.findItem(resId);
        if (item != null)
            item.setVisible(false);
    }

    // Hides the keyboard for whichever window the view is attached to, through that window's
    // token.
    public static void HideKeyboard(Context context, View view)
    {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Color.luminance returns relative luminance from 0 to 1. Mid grey 0x808080 comes to about
    // 0.216, below 0.25, so it counts as dark.
    public static boolean IsColorDark(@ColorInt int con)
    {
        return Color.luminance(con) < 0.25;
    }

    // Only checks that the active network reports itself as connected. It does not test whether a
    // given host can be reached.
    public static boolean IsNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Rejects empty and relative text as well as paths under "/proc/" or "/fd/". A readlink result
    // that names a pseudo-file is therefore treated as unresolved.
    private static boolean IsPathInvalid(String path)
    {
        return TextUtils.isEmpty(path) || !path.startsWith("/") || path.startsWith("/proc/") || path.startsWith("/fd/");
    }

    // Returns false both when the directory already exists and when it cannot be created. f must
    // not be null.
    public static boolean LocalMkDirs(File f)
    {
        return f.mkdirs();
    }

    // Matcher.matches needs the whole string to match, so the leading and trailing ".*" are
    // required. '.' does not match line terminators, so text containing a newline never matches.
    private static final Pattern UTF8PercentageHexPattern = Pattern.compile(".*%[0-9a-fA-F]{2}.*");

    // If no app handles ACTION_VIEW, ActivityNotFoundException propagates to the caller.
    // ShowWebpage relies on that to fall back to the in-app WebView.
    public static void OpenInBrowser(Context context, String link)
    {
        if (context == null || link == null)
            return;

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        context.startActivity(browserIntent);
    }

    /**
     * @return the path prefixed with "file://" if it has no content provider yet
     * example input: "/storage/emulated/0/Movies/Garrovik Test Folder With Full Paths Support Test Folder 12345/Garrovik_VIDEO_20210214_103938.mp4"
     */
    public static String PathWithFileContentProviderIfNone(String path)
    {
        if (path != null && HasNoContentProvider(path))
            path = "file://" + path;

        return path;
    }

    public static String PathWithoutFileContentProvider(String path)
    {
        if (path != null && path.contains("file://"))
            path = path.replace("file://", "");

        return path;
    }

    // Reads the system auto-rotate setting. A value of 1 gives SCREEN_ORIENTATION_SENSOR. Any
    // other value, or a missing setting (default 0), gives SCREEN_ORIENTATION_LOCKED. A null
    // context gives SENSOR.
    public static int ScreenOrientationSensorIfNotLockedOnAndroidLevel(Context context)
    {
        if (context != null)
        {
            boolean deviceShouldRotate = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;

            return deviceShouldRotate ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LOCKED;
        }
        else
        {
            return ActivityInfo.SCREEN_ORIENTATION_SENSOR;
        }
    }

    // Fixed counts, not read from preferences: tablet landscape 7, tablet portrait keeps the
    // initial 5, phone landscape 5, phone portrait 3.
    public static int SearchPhotosGridSpanCount(Context context, int orientation)
    {
        int number = 5; //default value

        if (isTablet(context))
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                number = 7;
            }
        }
        else
        {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                number = 5;
            }
            else
            {
                number = 3;
            }
        }

        return number;
    }

    // Chooses a shadow that contrasts with the current text color: dark text gets a pure white
    // shadow, light text a pure black one. Radius is 1.6 and offsets are 1.5 and 1.3.
    public static void SetShadowLayerOfTextView(Context context, TextView textView)
    {
        int textColor = textView.getCurrentTextColor();
        boolean isDark = Utils.IsColorDark(textColor);

        textView.setShadowLayer(1.6f, 1.5f, 1.3f, isDark ? ContextCompat.getColor(context, R.color.pure_white) : ContextCompat.getColor(context, R.color.pure_black));
    }

    // Sets only horizontal gravity, based on the ShowCaptionHorizontallyCentered preference.
    public static void SetStyleOfCaptionTextView(Context context, TextView captionTextView)
    {
        if (AppConfig.isEnabled(UserPreference.ShowCaptionHorizontallyCentered))
            captionTextView.setGravity(Gravity.CENTER_HORIZONTAL);
        else
            captionTextView.setGravity(Gravity.START);
    }

    // Resets the typeface to the default normal one, so that bold or italic from an earlier
    // populated style does not remain on the same view. Gravity is applied before the grey
    // placeholder color.
    public static void SetStyleOfEmptyCaptionTextView(Context context, TextView captionTextView)
    {
        captionTextView.setTypeface(null, Typeface.NORMAL);
        Utils.SetStyleOfCaptionTextView(context, captionTextView);
        captionTextView.setTextColor(context.getResources().getColor(R.color.grey_add_caption_text, context.getTheme()));
    }

    // Order matters. The typeface is set first. The large-font preference then adds bold and
    // multiplies the size by 1.5, so 14 becomes 21 in setTextSize units. The shadow is applied
    // last because it depends on the final text color. The stored caption color falls back to the
    // view's current color. AppPreferences.getInstance is called before the AppConfig reads, and
    // its result is not kept.
    public static void SetStyleOfPopulatedCaptionTextView(Context context, TextView captionTextView, float captionTextSize, int fontStyle)
    {
        AppPreferences.getInstance(context);

        if (fontStyle == Typeface.NORMAL)
            captionTextView.setTypeface(null, fontStyle);
        else
            captionTextView.setTypeface(captionTextView.getTypeface(), fontStyle);

        if (AppConfig.isEnabled(UserPreference.ShowCaptionOnTwoLines))
            captionTextView.setMaxLines(2);
        else
            captionTextView.setMaxLines(1);

        SetStyleOfCaptionTextView(context, captionTextView);

        captionTextView.setTextColor(AppConfig.getInt(UserPreference.CaptionFontColor, captionTextView.getCurrentTextColor()));

        if (AppConfig.isEnabled(UserPreference.ShowCaptionWithLargeFont))
        {
            captionTextSize = captionTextSize * 1.5f;
            captionTextView.setTypeface(captionTextView.getTypeface(), Typeface.BOLD);
        }

        captionTextView.setTextSize(captionTextSize);

        SetShadowLayerOfTextView(context, captionTextView);
    }

    // Desired sizes that are nonpositive or at least the screen size are replaced by the screen
    // size; smaller ones are kept. Example: desired 2160x1920 on a 1080x1920 screen gives
    // 1080x1920. With rotation 90 this becomes 1920x1080, and scaleCropToFit rotates the cropped
    // region back to 1080 wide. Only a new bitmap is recycled after use; the caller's bitmap is
    // left alone.
    public static void SetWallpaper(Activity activity, Bitmap bitmap, int rotation) throws IOException
    {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(activity);
        int w = wallpaperManager.getDesiredMinimumWidth();
        int h = wallpaperManager.getDesiredMinimumHeight();

        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;

        //if the wallpaper manager has no desired size or it is bigger than the screen, the actual screen size is used
        if (w <= 0 || w >= screenWidth)
            w = screenWidth;
        if (h <= 0 || h >= screenHeight)
            h = screenHeight;

        //in case of 90° / 270° the desired width and desired height need to get swapped
        if (rotation == 90 || rotation == 270)
        {
            int temp = w;
            w = h;
            h = temp;
        }

        Bitmap cropBitmap = scaleCropToFit(bitmap, rotation, w, h);

        wallpaperManager.setBitmap(cropBitmap);
        if (cropBitmap != bitmap)
        {
            try
            {
                cropBitmap.recycle();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    // A plain message dialog with one positive button and no callback of its own, themed and shown
    // through BuildAndShowMaterialDialogConsideringDarkTheme.
    public static void ShowInfoMaterialDialog(Activity activity, String title, String content)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(R.string.export_default_positive);

        Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
    }

    // Reports a fixed exception before showing the dialog, so every occurrence is recorded even if
    // the dialog fails to show. ShowInfoMaterialDialogRenameFailed does the same with its own
    // message.
    public static void ShowInfoMaterialDialogAppearanceFailed(Activity activity)
    {
        GAT.SendExceptionEvent(new Exception("Detected folder change failure."));
        ShowInfoMaterialDialog(activity, activity.getString(R.string.appearance_failed_dialog_title), activity.getString(R.string.appearance_failed_dialog_content));
    }

    public static void ShowInfoMaterialDialogRenameFailed(Activity activity)
    {
        GAT.SendExceptionEvent(new Exception("Detected folder renaming failure."));
        ShowInfoMaterialDialog(activity, activity.getString(R.string.rename_failed_dialog_title), activity.getString(R.string.rename_failed_dialog_content));
    }

    // The 500 ms default keeps LENGTH_SHORT and cancels the toast after half a second.
    public static void ShowToastMessage(Activity activity, int resID)
    {
        int toastDisplayDuration = 500;
        ShowToastMessage(activity, resID, toastDisplayDuration);
    }

    //special handling to allow descriptive toasting; a waiting time of 9999 keeps the toast until it hides itself
    public static void ShowToastMessage(Activity activity, int resID, int waitingTimeInMilliseconds)
    {
        // Must run on a thread with a Looper, because both Toast.makeText and new Handler() need
        // one. Otherwise the exception is reported and dropped.
        if (activity == null || activity.isFinishing())
            return;

        try
        {
            // Worked cases: 400 gives LENGTH_SHORT cancelled at 0.4 s. 3000 gives LENGTH_LONG
            // cancelled at 3 s. 9999 gives LENGTH_LONG with no cancel, so the toast runs its full
            // length. The visible time is whichever ends first, the cancel or the system length.
            int toastLength = Toast.LENGTH_SHORT;
            //Toast.LENGTH_SHORT: 2 seconds
            //Toast.LENGTH_LONG: 3.5 seconds
            if (waitingTimeInMilliseconds > 500)
                toastLength = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(activity, resID, toastLength);

            toast.show();

            if (waitingTimeInMilliseconds != 9999)
                new Handler().postDelayed(toast::cancel, waitingTimeInMilliseconds);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    //special handling to allow descriptive toasting; a waiting time of 9999 keeps the toast until it hides itself
    public static void ShowToastMessage(Activity activity, String message, int waitingTimeInMilliseconds)
    {
        // Same timing rules as the resource-id overload; only the source of the text differs.
        if (activity == null || activity.isFinishing())
            return;

        try
        {
            int toastLength = Toast.LENGTH_SHORT;
            //Toast.LENGTH_SHORT: 2 seconds
            //Toast.LENGTH_LONG: 3.5 seconds
            if (waitingTimeInMilliseconds > 500)
                toastLength = Toast.LENGTH_LONG;

            Toast toast = Toast.makeText(activity, message, toastLength);

            toast.show();

            if (waitingTimeInMilliseconds != 9999)
                new Handler().postDelayed(toast::cancel, waitingTimeInMilliseconds);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    // Tries an external browser first. When no activity handles the link, or starting it throws
    // SecurityException, the page opens in the in-app WebView dialog. Only if that also throws are
    // both exceptions reported, and then an error dialog is shown with a message that matches the
    // first failure.
    public static void ShowWebpage(Activity activity, String link)
    {
        if (activity == null || link == null)
            return;

        try
        {
            Utils.OpenInBrowser(activity, link);
        }
        catch (android.content.ActivityNotFoundException anfe)
        {
            try
            {
                WebViewLoad(activity, link);
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(anfe);
                GAT.SendExceptionEvent(ex);
                Utils.ShowInfoMaterialDialog(activity, activity.getString(R.string.title_browser_error), activity.getString(R.string.text_browser_error));
            }
        }
        catch (SecurityException sex)
        {
            try
            {
                WebViewLoad(activity, link);
            }
            catch (Exception ex)
            {
                GAT.SendExceptionEvent(sex);
                GAT.SendExceptionEvent(ex);
                Utils.ShowInfoMaterialDialog(activity, activity.getString(R.string.title_browser_error), activity.getString(R.string.text_browser_security_error));
            }
        }
    }

    // True when at least one "%XX" escape appears anywhere: "a%20b" gives true, "100%" gives
    // false.
    public static boolean StringMatchesUTF8PercentageHexPattern(String uriString)
    {
        if (uriString == null)
            return false;

        Matcher matcher = UTF8PercentageHexPattern.matcher(uriString);
        return matcher.matches(); //Matcher#matches() is greedy, meaning .* -> escape sequence -> .* will be recognized
    }

    // Goes through toString and Uri.parse, so a new Uri is returned even when nothing changes.
    public static Uri UriPathWithFileContentProviderIfNone(Uri uri)
    {
        if (uri == null)
            return null;

        String uriString = uri.toString();
        return UriPathWithFileContentProviderIfNone(uriString);
    }

    public static Uri UriPathWithFileContentProviderIfNone(String path)
    {
        if (path == null)
            return null;

        String pathReformatted = PathWithFileContentProviderIfNone(path);
        return Uri.parse(pathReformatted);
    }

    public static String UriToPath(Uri uri)
    {
        String ret = uri.toString();

        ret = ret.replace("file://", "");

        try
        {
            ret = WrapperForUriDecode(ret).replace("%3A", ":");
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return ret;
    }

    // Without a network connection this only shows a message dialog. Otherwise a non-cancelable
    // loading dialog is shown first, and the WebView dialog appears only when onPageFinished
    // fires, which also dismisses the loading dialog. The positive button closes the dialog. The
    // negative button sends the link to an external browser and logs an "OpenBrowser" event.
    public static void WebViewLoad(Activity activity, String link)
    {
        if (activity == null || link == null)
            return;

        if (!Utils.IsNetworkAvailable(activity))
        {
            MaterialDialog dialog = new MaterialDialog.Builder(activity)
                    .content(R.string.internet_connection_required)
                    .build();
            try
            {
                dialog.show();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        else
        {
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            WebView webView = new WebView(activity);

            ProgressDialog downloadLoadingDialog = new ProgressDialog(activity);
            downloadLoadingDialog.setMessage(activity.getResources().getString(R.string.text_loading));
            downloadLoadingDialog.setCancelable(false);

            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity)
                    .title("")
                    .positiveText(R.string.browser_negative)
                    .negativeText(R.string.browser_positive)
                    .customView(webView, false)
                    .onPositive((d, v) -> d.dismiss())
                    .onNegative((d, v) -> {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        GAT.sendEvent(GAT.CAT_Settings, "OpenBrowser");
                        try
                        {
                            activity.startActivity(browserIntent);
                        }
                        catch (ActivityNotFoundException anfe)
                        {
                            GAT.SendExceptionEvent(anfe);
                            Utils.ShowInfoMaterialDialog(activity, activity.getString(R.string.title_browser_error), activity.getString(R.string.text_browser_error));
                        }
                    });

            MaterialDialog dialog = dialogBuilder.build();

            webView.setWebViewClient(new WebViewClient()
            {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    downloadLoadingDialog.dismiss();
                    try
                    {
                        dialog.show();
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }
                }
            });

            webView.loadUrl(link);
            webView.setInitialScale(100);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            // The window attributes are copied, resized and set back before the dialog is shown,
            // so the size applies once it appears. On a 1080x1920 screen the window becomes
            // 1026x1728.
            Point displaySize = GetScreenSize(dialog.getWindow());
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = (int) (displaySize.x * 0.95);
            lp.height = (int) (displaySize.y * 0.90);

            dialog.getWindow().setAttributes(lp);

            try
            {
                downloadLoadingDialog.show();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    // Null-safe wrapper around Uri.decode, which turns "%XX" sequences back into characters.
    public static String WrapperForUriDecode(String encodedURI)
    {
        if (encodedURI == null)
            return null;

        return Uri.decode(encodedURI);
    }

    // Null-safe wrapper. Uri.getPath returns the decoded path, or null when the URI has none.
    public static String WrapperForUriGetPath(Uri uri)
    {
        if (uri == null)
            return null;

        return uri.getPath();
    }

    // Builds a mailto URI whose subject is the subject resource, a version label, "[Android " plus
    // the OS release and "]", a plan label, and then the caller's subject appended with no
    // separator. An active subscription takes precedence over Pro for the label. Any failure while
    // building or starting the intent, including a missing mail app, shows the contact dialog
    // instead. The Feedback event is sent in both cases.
    public static void WriteFeedback(Activity activity, String subject)
    {
        if (activity == null)
            return;

        if (subject == null)
            subject = "";

        String recipient = activity.getString(R.string.contact_us_email),
                emailSubject = activity.getString(R.string.contact_us_intent_subject),
                version = "9.6.0 (1034)",
                release = Build.VERSION.RELEASE;

        boolean proVersion;
        try
        {
            proVersion = IAP.userHasPurchasedProVersionOrIsSubscriber(activity);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            proVersion = false;
        }
        boolean allAccess = IAP.userHasActiveSubscription();

        try
        {
            String label = "";
            if (allAccess)
                label = " All Access";
            else if (proVersion)
                label = " Pro";

            // The text is not percent-encoded, so spaces and brackets in the subject go into the
            // URI as they are.
            String uriText = "mailto:" + recipient +
                    "?subject=" + emailSubject + " " + version + " [Android " + release + "]" + label + subject;

            Uri uri = null;

            Intent intent = new Intent(Intent.ACTION_VIEW);
            try
            {
                uri = Uri.parse(uriText);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            intent.setData(uri);

            activity.startActivity(intent);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            Utils.ShowInfoMaterialDialog(activity, activity.getString(R.string.title_contact_us), activity.getString(R.string.text_contact_us));
        }
        GAT.sendEvent(GAT.CAT_Folder, "Feedback");
    }

    // Reverses unicodeToAscii: decimal entities such as "caf&#233;" become "café". At least one
    // character must sit between "&#" and ';'. A non-numeric body keeps the '&' and scanning
    // resumes at the next character. The cast keeps the low 16 bits, which matches the per-char
    // output of unicodeToAscii, so surrogate pairs come back as two entities that recombine.
    public static String asciiToUnicode(String input)
    {
        if (input == null || input.isEmpty())
            return input;

        StringBuilder builder = new StringBuilder();

        int i = 0;
        while (i < input.length())
        {
            char c = input.charAt(i);

            // The check i + 3 < length needs at least four characters starting at the '&'. j is
            // the first ';' after it, which may lie beyond other text. For "&#x&#65;" the body
            // "x&#65" fails to parse, so '&' is kept and scanning restarts at '#'; the later
            // "&#65;" then becomes 'A', giving "&#xA". parseInt also accepts a sign, so "&#+65;"
            // gives 'A'. "&#65601;" keeps the low 16 bits, 65601 - 65536 = 65, and also gives 'A'.
            if (c == '&' && i + 3 < input.length() && input.charAt(i + 1) == '#')
            {
                int j = input.indexOf(';', i + 1);
                if (j != -1)
                {
                    String substring = input.substring(i + 2, j);
                    try
                    {
                        builder.append((char) Integer.parseInt(substring));
                        i = j + 1;
                    }
                    catch (NumberFormatException e)
                    {
                        // not a valid decimal number, leave it as is
                        builder.append(c);
                        ++i;
                    }
                }
                else
                {
                    // invalid ASCII code, leave it as is
                    builder.append(c);
                    ++i;
                }
            }
            else
            {
                builder.append(c);
                ++i;
            }
        }

        return builder.toString();
    }

    // The instant is formatted as local wall-clock text and that same text is parsed as UTC, so
    // the result is millis plus the local offset at that time. In a UTC+10 zone, midnight UTC is
    // formatted as 10:00 and read back as 10:00 UTC, which adds 36,000,000 ms. Nonpositive input,
    // or a failed parse, returns millis unchanged.
    public static long convertDateInMillisecondsFromLocalToUTC(long millis)
    {
        if (millis > 0)
        {
            java.util.Date date = new java.util.Date(millis);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String dateLocal = sdf.format(date);
            sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
            try
            {
                java.util.Date s = sdf.parse(dateLocal);
                if (s != null)
                    return s.getTime();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        return millis;
    }

    // Adds the default zone's offset at that instant, daylight saving included. In a UTC+10 zone
    // that is +36,000,000 ms; in a UTC-5 zone it is -18,000,000 ms.
    public static long convertDateInMillisecondsUTCToLocalTime(long utcTimeInMilliseconds)
    {
        java.util.TimeZone timezone = java.util.TimeZone.getDefault();
        int offsetFromUtc = timezone.getOffset(utcTimeInMilliseconds);
        return utcTimeInMilliseconds + offsetFromUtc;
    }

    // Creates a uniquely named, empty "IMG_....jpg" file in the pictures directory. If that
    // directory is null, File.createTempFile uses the system temporary directory.
    public static File createTempImageFile(Context context) throws IOException
    {
        File dir = GetAppInternalPicturesDir(context);
        return createTempImageFileInDir(dir);
    }

    public static File createTempImageFileInDir(File dir) throws IOException
    {
        File image = File.createTempFile(
                "IMG_",  /* prefix */
                ".jpg",         /* suffix */
                dir      /* directory */
        );

        return image;
    }

    // Image is checked before video. A mediaType that is neither returns null and creates no file.
    public static File createTempMediaFileInDir(int mediaType, File dir) throws IOException
    {
        if (MediaType.isImage(mediaType))
            return createTempImageFileInDir(dir);

        if (MediaType.isVideo(mediaType))
            return createTempVideoFileInDir(dir);

        return null;
    }

    public static File createTempVideoFileInDir(File dir) throws IOException
    {
        File video = File.createTempFile(
                "VIDEO_",  /* prefix */
                ".mp4",         /* suffix */
                dir      /* directory */
        );

        return video;
    }

    // Nonpositive millis returns null. If the formatted text still ends in the literal ".SSS",
    // that suffix becomes ".000". This repair runs only for a null pattern or the default pattern;
    // custom patterns come back exactly as formatted. A formatting failure is reported and returns
    // null.
    public static String dateInMillisecondsToString(long millis, String fmt)
    {
        if (millis <= 0)
            return null;

        String str = null;

        String format = fmt != null ? fmt : "yyyy-MM-dd HH:mm:ss.SSS";

        try
        {
            str = DateFormat.format(format, new Date(millis)).toString();

            str = fmt == null || "yyyy-MM-dd HH:mm:ss.SSS".equals(fmt) ? fixMillisecondsInStringIfNeeded(str) : str;
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return str;
    }

    // Passes a null pattern, so the default extended pattern and the ".SSS" repair apply. The
    // context is not passed on.
    public static String dateInMillisecondsToStringWithDefaultDateFormatExtended(Context context, long millis)
    {
        return dateInMillisecondsToString(millis, null);
    }

    // Formats in UTC with SimpleDateFormat, which fills in the milliseconds itself. Nonpositive
    // input gives "", where the local-time variant gives null.
    public static String dateInMillisecondsToUTCString(long millis)
    {
        if (millis <= 0)
            return "";

        try
        {
            Date date = new Date(millis);

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            return formatter.format(date);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            return "";
        }
    }

    // Multiplies by the display density and truncates: with density 2.75, 10 becomes 27.5 and then
    // 27.
    public static int dipFromPx(Context context, int px)
    {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px * scale);
    }

    // GetAppInternalPicturesDir may create the directory before it is emptied. Only files directly
    // inside it are deleted.
    public static void emptyAppInternalPicturesDir(Context context)
    {
        if (context != null)
            EmptyInternalAppDirectory(GetAppInternalPicturesDir(context));
    }

    public static Uri ensureUriIsCorrect(Uri mediaUri)
    {
        if (mediaUri == null)
            return null;

        try
        {
            if (Utils.ContainsUnEncodedSpecialCharacters(mediaUri.toString()))
                mediaUri = Uri.parse(Utils.EncodeSpecialCharactersIfPresent(mediaUri.toString()));

            mediaUri = Utils.UriPathWithFileContentProviderIfNone(mediaUri);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return mediaUri;
    }

    // dateString must be non-null. Only a trailing ".SSS" triggers the change, but every ".SSS" in
    // the string is replaced.
    public static String fixMillisecondsInStringIfNeeded(String dateString)
    {
        if (dateString.endsWith(".SSS"))
            return dateString.replace(".SSS", ".000");

        return dateString;
    }

    // Clamps to [-100, 100] only when isComplete is true: (150, true) gives "100%", (-150, true)
    // gives "-100%", and (150, false) gives "150%". "%%" produces the literal percent sign.
    public static String formatPercentageAsText(int completionPercent, boolean isComplete)
    {
        if (isComplete)
        {
            if (completionPercent < 0)
                completionPercent = Math.max(completionPercent, -100);
            else
                completionPercent = Math.min(completionPercent, 100);
        }

        String rpString;

        try
        {
            rpString = String.format("%d%%", completionPercent);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            rpString = "";
        }

        return rpString;
    }

    // 1,500,000,000 bytes is about 1430.51 MB and 1.397 GB, which is above 0.9, so the result is
    // "1.4 GB". 500,000,000 bytes gives "476.84 MB". Anything from about 921.6 MB upward shows in
    // GB, so 950 MB appears as "0.9 GB". The locale sets the decimal separator, and the
    // non-breaking space keeps number and unit on one line.
    public static String formatSizeInBytesForDisplayInMBorGB(Locale locale, long sizeInBytes)
    {
        double size = (float) sizeInBytes / 1024.0 / 1024.0;
        double sizeInGB = size / 1024;

        return sizeInGB > 0.9 ? String.format(locale, "%.1f\u00A0GB", sizeInGB) : String.format(locale, "%.2f\u00A0MB", size);
    }

    /**
     * formats duration of a movie as String hh:mm:ss, e.g. 00:05:23 or inMMSS format mm:ss, e.g. 05:23
     *
     * @param duration of a movie in milliseconds
     * @return "" or formatted duration
     */
    public static String formatVideoDurationAsText(int duration)
    {
        // Under an hour the result is mm:ss with one leading zero removed: 323,000 ms gives
        // "05:23" and then "5:23". 3,723,000 ms gives "01:02:03" and then "1:02:03".
        return formatVideoDurationAsText(duration, true, true);
    }

    // Negative durations count as 0, giving "00:00", or "0:00" after trimming. Hours do not wrap,
    // so 100 hours gives "100:00:00". At most one leading zero is removed, and only when something
    // would remain.
    public static String formatVideoDurationAsText(int duration, boolean inMMSSFormatWhenPossible, boolean trimLeadingZeros)
    {
        if (duration < 0)
            duration = 0;

        // duration is in milliseconds
        int seconds = (duration / 1000) % 60;
        int minutes = (duration / (1000 * 60)) % 60;
        int hours = (duration / (1000 * 60 * 60));

        String rpString = "";

        try
        {
            if (inMMSSFormatWhenPossible && hours == 0)
                rpString = String.format(Locale.ENGLISH, "%02d:%02d", minutes, seconds);
            else
                rpString = String.format(Locale.ENGLISH, "%02d:%02d:%02d", hours, minutes, seconds);

            if (trimLeadingZeros && rpString.startsWith("0") && rpString.length() > 1)
                rpString = rpString.substring(1);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return rpString;
    }

    // Appends the millisecond remainder as three digits: 323,456 ms gives "5:23.456".
    public static String formatVideoDurationAsTextWithMilliseconds(int duration)
    {
        String video_duration_text = Utils.formatVideoDurationAsText(duration);
        video_duration_text += String.format(Locale.ENGLISH, ".%03d", duration % 1000);
        return video_duration_text;
    }

    // Decodes the full-size image without sampling. Returns null for null arguments, a stream that
    // cannot be opened, or data BitmapFactory cannot decode. Failures are reported, not thrown.
    public static Bitmap getBitmapFromUri(Context context, Uri uri)
    {
        Bitmap bitmap = null;

        if (context == null || uri == null)
            return bitmap;

        InputStream inputStream;
        try
        {
            inputStream = context.getContentResolver().openInputStream(uri);

            if (inputStream == null)
                return bitmap;

            bitmap = BitmapFactory.decodeStream(inputStream);

            try
            {
                inputStream.close();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        return bitmap;
    }

    // getRealMetrics gives the whole display, including areas used by system bars, in the current
    // rotation.
    public static Point getScreenSizeReal(Window window)
    {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        Point screenSize = new Point();

        window.getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        screenSize.x = displayMetrics.widthPixels;
        screenSize.y = displayMetrics.heightPixels;

        return screenSize;
    }

    // Movements of 1.6 units or less on both axes stay UNDEFINED. Otherwise the larger axis wins,
    // and ties go to the vertical axis. Screen y grows downward, so a negative deltaY is UP. (0,0)
    // to (10,-3) gives RIGHT, (0,0) to (5,5) gives DOWN, and (0,0) to (1,1) gives UNDEFINED.
    public static Swipe.SwipeEnum getSwipeGesture(float x1, float y1, float x2, float y2)
    {
        Swipe.SwipeEnum swipeGesture = Swipe.SwipeEnum.UNDEFINED;

        float deltaX = x2 - x1;
        float deltaY = y2 - y1;
        float absDeltaX = Math.abs(deltaX);
        float absDeltaY = Math.abs(deltaY);

        //SWIPE
        if (absDeltaX > 1.6f || absDeltaY > 1.6f)
        {
            if (absDeltaX > absDeltaY)
            {
                if (deltaX < 0)
                    swipeGesture = Swipe.SwipeEnum.LEFT; //right to left

                else
                    swipeGesture = Swipe.SwipeEnum.RIGHT; //left to right
            }
            else
            {
                if (deltaY < 0)
                    swipeGesture = Swipe.SwipeEnum.UP; //down to up

                else
                    swipeGesture = Swipe.SwipeEnum.DOWN; //up to down
            }
        }

        return swipeGesture;
    }

    // Reads the night bits of the activity's current resource configuration, not a stored
    // preference. A null activity counts as not dark.
    public static boolean isDarkModeEnabled(Activity activity)
    {
        if (activity == null)
            return false;

        int currentNightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    // The event is sent only until the milestone is set, so later calls do nothing.
    public static void isFirstFolder(Context context)
    {
        if (!AppConfig.isReached(BehaviourMilestone.FirstCreatedFolder))
        {
            GAT.sendEvent(GAT.CAT_Folder, "CreateFirst");
            AppConfig.setIsReached(BehaviourMilestone.FirstCreatedFolder);
        }
    }

    // Runs its body only once. The first multi-import also marks the first single import, if that
    // was not reached yet, and marks the HowToImportMultipleImages hint as shown.
    public static void isFirstImportOfMultipleImages(Context context)
    {
        if (AppConfig.isReached(BehaviourMilestone.FirstMultipleMediaImport))
            return;

        GAT.sendEvent(GAT.CAT_Image, "ImportMultiFirst");
        AppConfig.setIsReached(BehaviourMilestone.FirstMultipleMediaImport);

        if (!AppConfig.isReached(BehaviourMilestone.FirstMediaImport))
        {
            GAT.sendEvent(GAT.CAT_Image, "ImportFirst");
            AppConfig.setIsReached(BehaviourMilestone.FirstMediaImport);
        }

        if (!AppConfig.isShown(FunctionalityHint.HowToImportMultipleImages))
            AppConfig.setIsShown(FunctionalityHint.HowToImportMultipleImages);
    }

    // The large and xlarge size classes count as tablet; normal and small count as phone.
    public static boolean isTablet(Context context)
    {
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    // Both slash kinds become '_' unless full-path folder creation is enabled: "a/b\\c" gives
    // "a_b_c". With the preference on, the name is returned unchanged.
    public static String maskSlashesInFolderNameIfNeeded(Context c, String folderName)
    {
        if (folderName == null)
            return folderName;

        if (!AppConfig.isEnabled(UserPreference.SlashBasedFolderCreationToCreateFullPaths))
            folderName = folderName.replace('/', '_').replace('\\', '_');

        return folderName;
    }

    // Adds the caller's rotation to the rotation read from EXIF, modulo 360: EXIF 270 plus 180
    // gives 450 % 360 = 90. A null context or uri returns a default ExifOrientation, and
    // rotationDeg is not applied.
    public static ExifUtils.ExifOrientation neededOrientation(Context context, Uri uri, int rotationDeg, boolean invertAxis)
    {
        //image and video
        if (context != null && uri != null)
        {
            ExifUtils.ExifOrientation orientation = ExifUtils.getRotationDegreeFromExif(context, uri, invertAxis);
            orientation.rotationClockwise = (orientation.rotationClockwise + rotationDeg) % 360;
            return orientation;
        }

        return new ExifUtils.ExifOrientation();
    }

    // Returns only the combined clockwise degrees from neededOrientation and drops the rest of the
    // orientation.
    public static int neededRotationDeg(Context context, Uri uri, int rotationDeg, boolean invertAxis)
    {
        ExifUtils.ExifOrientation orientation = neededOrientation(context, uri, rotationDeg, invertAxis);
        return orientation.rotationClockwise;
    }

    // Only null and an empty String count. "  " or an empty collection do not. "".equals(o) is
    // false for any non-String object.
    public static boolean nullOrEmpty(Object o)
    {
        return o == null || "".equals(o);
    }

    // Parses in the default time zone. Text without the millisecond part does not match the
    // pattern and fails. 0 is returned for null, empty or unparsable input, so 0 also means no
    // date.
    public static long parseDateToMilliseconds(String dateString)
    {
        if (dateString != null && !dateString.isEmpty())
        {
            try
            {
                //Local timezone: e.g. Brisbane: UTC+10 = Australian Eastern Time (AET)
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                Date date = formatter.parse(dateString);

                if (date != null)
                    return date.getTime();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        return (long) 0;
    }

    // The dialog cannot be cancelled, and runnable, which must be non-null, runs only when the
    // positive button is pressed.
    public static void requestRemovableStorageDirectoryDialog(Activity activity, Runnable runnable)
    {
        String title = activity.getString(R.string.dialog_saf_storage_select_title);
        String content = activity.getString(R.string.dialog_saf_storage_select_content);
        String button = activity.getString(R.string.dialog_saf_storage_select_positive);

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(button)
                .cancelable(false)
                .onPositive((dialog, which) -> runnable.run());

        BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
    }

    // Removes one trailing character per pass while that character is whitespace by String.trim
    // (code point at most U+0020). "ab \t\n" gives "ab", and "   " gives "". null and "" are
    // returned as they are.
    public static String rtrim(String s)
    {
        while (!nullOrEmpty(s))
        {
            String ls = s.substring(s.length() - 1);
            if (ls.equals(ls.trim()))
                break;
            String s2 = s.substring(0, s.length() - 1);
            if (s.equals(s2))
                break;
            s = s2;
        }
        return s;
    }

    /** returns a CompletableFuture to handle errors */
    public static CompletableFuture<Void> runAsync(Runnable runnable)
    {
        try
        {
            // Runs on the common ForkJoinPool. The exceptionally stage reports any failure and
            // completes the returned future normally with null, so a caller that joins it never
            // sees the exception.
            return CompletableFuture.runAsync(runnable).exceptionally(e ->
            {
                GAT.SendExceptionEvent((Exception) e);
                return null;
            });
        }
        catch (Exception e)
        {
            // Covers failures thrown while starting the task, such as a null runnable. The caller
            // still gets a completed future.
            GAT.SendExceptionEvent(e);
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Runs the runnable on the given executor; falls back to the common ForkJoinPool
     * if the executor is unavailable or rejects the execution.
     *
     * returns a CompletableFuture to handle errors
     */
    public static CompletableFuture<Void> runAsync(Runnable runnable, ExecutorService executorService)
    {
        // A null, shut-down or terminated executor sends the task straight to the common pool.
        if (executorService == null || executorService.isShutdown() || executorService.isTerminated())
            return runAsync(runnable);

        try
        {
        // When the failure's cause is RejectedExecutionException, handle starts the task again on
        // the common pool and returns that future. Other failures are reported and give null.
        // thenCompose turns null into a completed future and otherwise waits for the retried run.
        // A rejection thrown synchronously by runAsync is caught below and retried the same way.
        return CompletableFuture.runAsync(runnable, executorService).handle((ret, ex) ->
        {
            if (ex != null)
            {
                if (ex.getCause() instanceof RejectedExecutionException)
                {
                    GAT.SendExceptionEvent(new Exception("Execution on executorService was rejected, switching to ForkJoinPool instead."));
                    return runAsync(runnable);
                }
                else
                    GAT.SendExceptionEvent((Exception) ex);
            }
            return (CompletableFuture<Void>) null;
        }).thenCompose(aVoid -> aVoid == null ? CompletableFuture.completedFuture(null) : aVoid);
        }
        catch (RejectedExecutionException e)
        {
            GAT.SendExceptionEvent(new Exception("Execution on executorService was rejected, switching to ForkJoinPool instead."));
            return runAsync(runnable);
        }
    }

    // Centre-crops to the target aspect ratio. A 4000x3000 bitmap into 1080x1920 gives ratio_w
    // 0.27 and ratio_h 0.64. The else branch scales to 2560x1920 and takes a 1080-wide window at
    // dx = (2560 - 1080) / 2 = 740. The rotation matrix is applied in createBitmap, so 90 or 270
    // swaps the output dimensions. The intermediate bitmap is recycled only when it is neither the
    // result nor the original.
    public static Bitmap scaleCropToFit(Bitmap original, int rotation, int targetWidth, int targetHeight)
    {
        int width = original.getWidth();
        int height = original.getHeight();
        float ratio_w = (float) targetWidth / width;
        float ratio_h = (float) targetHeight / height;
        float crop_width;
        float crop_height;
        int dx;
        int dy;

        if (ratio_w > ratio_h)
        {
            crop_width = (float) targetWidth;
            crop_height = height * ratio_w;
            dx = 0;
            dy = (int) ((crop_height - targetHeight) / 2);
        }
        else
        {
            crop_width = width * ratio_h;
            crop_height = (float) targetHeight;
            dx = (int) ((crop_width - targetWidth) / 2);
            dy = 0;
        }

        Matrix matrix = new Matrix();
        matrix.setRotate(rotation);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, (int) crop_width, (int) crop_height, true);
        Bitmap rv = Bitmap.createBitmap(scaledBitmap, dx, dy, targetWidth, targetHeight, matrix, true);

        if (rv != scaledBitmap && scaledBitmap != original)
            scaledBitmap.recycle();

        return rv;
    }

    // Changes nothing outside night mode. Activity.setTheme must run before any views are
    // inflated. The translucent marker is checked first, so an activity that implements both
    // interfaces gets the translucent theme.
    public static void setDarkMode(Activity activity)
    {
        if (isDarkModeEnabled(activity))
        {
            if (activity instanceof UsesSystemActionBarTranslucent)
            {
                activity.setTheme(R.style.DayNightWithActionBarTranslucent);
            }
            else if (activity instanceof UsesSystemActionBar)
            {
                activity.setTheme(R.style.DayNightWithActionBar);
            }
            else
            {
                activity.setTheme(R.style.DayNight);
            }
        }
    }

    // The listener stays registered and recolors the button on every global layout pass. That also
    // catches an overflow button created after this call. Each call adds another listener.
    public static void setOverflowButtonColor(Activity activity, int newColor)
    {
        if (activity == null)
            return;

        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();

        // the overflow button is found by its content description
        viewTreeObserver.addOnGlobalLayoutListener(() ->
        {
            final ArrayList<View> outViews = new ArrayList<>();
            decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            if (outViews.isEmpty())
            {
                return;
            }
            for (View overflow : outViews)
                ((ImageView) overflow).setColorFilter(newColor);
        });
    }

    // The dialog cannot be cancelled from outside. The positive button runs runnable, and the
    // cancel button only closes the dialog.
    public static void showErrorMessageChosenDirectoryIsNotOnRemovableStorage(Activity activity, Runnable runnable)
    {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .title(R.string.dialog_saf_storage_not_external_title)
                .content(R.string.dialog_saf_storage_not_external_text)
                .positiveText(R.string.dialog_saf_storage_not_external_positive)
                .negativeText(R.string.button_cancel)
                .cancelable(false)
                .onPositive((dialog, which) -> runnable.run());

        BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
    }

    // Null arguments are ignored. Snackbar.make throws when it finds no suitable parent view above
    // view; that exception is reported instead of thrown.
    public static void showResponsiveSnackbar(View view, String message)
    {
        if (view == null || message == null)
            return;

        try
        {
            //self hide -> LENGTH_LONG
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    // All four arguments are required. If any is null, nothing is shown.
    public static void showResponsiveSnackbarWithButton(View view, String message, String text, View.OnClickListener onClickListener)
    {
        if (view == null || message == null || text == null || onClickListener == null)
            return;

        try
        {
            //self hide -> LENGTH_LONG
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).setAction(text, onClickListener).show();
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    // The dialog is built and shown on the UI thread, so callers may use a background thread. On
    // confirm, the requested orientation follows the system auto-rotate setting again before the
    // optional runnable runs.
    public static void showStorageChangeFailureDialog(Activity activity, Runnable runnable)
    {
        activity.runOnUiThread(() ->
        {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.dialog_removable_storage_copy_failed_title))
                    .content(activity.getString(R.string.dialog_removable_storage_copy_failed_content))
                    .positiveText(activity.getString(R.string.dialog_removable_storage_copy_failed_positive))
                    .cancelable(false)
                    .onPositive((dialog, which) ->
                    {
                        activity.setRequestedOrientation(ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity));
                        if (runnable != null)
                            runnable.run();
                    });

            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
        });
    }

    // Both button callbacks reset the requested orientation based on the system auto-rotate
    // setting.
    public static void showStorageChangeSuccessDialog(Activity activity)
    {
        activity.runOnUiThread(() ->
        {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                    .title(R.string.dialog_storage_changed_title)
                    .content(R.string.dialog_storage_changed_text)
                    .positiveText(R.string.dialog_storage_changed_button)
                    .cancelable(false)
                    .onNegative((dialog, which) -> activity.setRequestedOrientation(ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity)))
                    .onPositive((dialog, which) -> activity.setRequestedOrientation(ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity)));

            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(activity, builder);
        });
    }

    // Every char below space or above U+007F becomes a decimal entity, e.g. "é" gives "&#233;". A
    // character outside the BMP yields two entities, one per UTF-16 unit. A literal "&#65;"
    // already in the input is not escaped, so asciiToUnicode turns it into "A".
    public static String unicodeToAscii(String input)
    {
        if (input == null || input.isEmpty())
            return input;

        StringBuilder builder = new StringBuilder();

        int len = input.length();
        for (int i = 0; i < len; i++)
        {
            char c = input.charAt(i);
            // DEL (U+007F) itself stays raw, because the test is strictly greater than it. Tab
            // gives "&#9;", newline gives "&#10;", and U+4E2D gives "&#20013;". '&' is never
            // escaped.
            if (c < ' ' || c > '\u007f')
            {
                builder.append("&#");
                builder.append((int) c);
                builder.append(";");
            }
            else
            {
                builder.append(c);
            }
        }

        return builder.toString();
    }

    // Wraps the single item in a singleton list and applies the same null checks as the list
    // overload.
    public static void updateCaptionFromUI(Activity activity, MediaItem mediaItem, String caption, boolean caption_append_to_existing, ItemProcessListener listener)
    {
        if (activity == null || mediaItem == null)
            return;

        List<MediaItem> mediaItems = Collections.singletonList(mediaItem);

        updateCaptionFromUI(activity, mediaItems, caption, caption_append_to_existing, listener);
    }

    // Copies the list, so the caller can change its own list while the background loop runs. The
    // spinner starts on the calling thread. Each item's caption is set to what the current UFS
    // location returns. A failing item is reported, passed to onItemFailure, and the loop
    // continues. All listener callbacks run on the runAsync worker thread, not the UI thread.
    public static void updateCaptionFromUI(Activity activity, List<MediaItem> mediaItems, String caption, boolean caption_append_to_existing, ItemProcessListener listener)
    {
        if (activity == null || mediaItems == null)
            return;

        List<MediaItem> mediaItemsCopy = new ArrayList<>(mediaItems);

        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
        spinnerProgressTracker.onProcessStarted();
        runAsync(() ->
        {
            try
            {
                for (MediaItem mediaItem : mediaItemsCopy)
                {
                    if (mediaItem == null)
                        continue;

                    try
                    {
                        mediaItem.setCaption(UFS.currentLocation().apiActionChangeMediaItemCaption(activity, new SetMediaItemCaptionIF(
                                mediaItem.getId(),
                                mediaItem.getParentId(),
                                caption,
                                caption_append_to_existing
                        )).getCaption());

                        if (listener != null)
                            listener.onItemSuccess(mediaItem);
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                        if (listener != null)
                            listener.onItemFailure(mediaItem);
                    }
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                if (listener != null)
                    listener.onAllItemsProcessed();

                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    // Unlike the caption updater, this iterates the caller's list directly, so that list must not
    // be modified until onAllItemsProcessed. The item's caption is set from the result of the tags
    // action. Callbacks and threading are the same as in updateCaptionFromUI.
    public static void updateTagsFromUI(Activity activity, List<MediaItem> mediaItems, String caption, List<String> tags, ItemProcessListener listener)
    {
        if (activity == null || mediaItems == null)
            return;

        SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
        spinnerProgressTracker.onProcessStarted();
        runAsync(() ->
        {
            try
            {
                for (MediaItem mediaItem : mediaItems)
                {
                    if (mediaItem == null)
                        continue;

                    try
                    {
                        mediaItem.setCaption(UFS.currentLocation().apiActionChangeMediaItemTags(activity, new SetMediaItemTagsIF(
                                mediaItem.getId(),
                                mediaItem.getParentId(),
                                caption,
                                tags
                        )).getCaption());

                        if (listener != null)
                            listener.onItemSuccess(mediaItem);
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                        if (listener != null)
                            listener.onItemFailure(mediaItem);
                    }
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            finally
            {
                if (listener != null)
                    listener.onAllItemsProcessed();

                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    // onItemSuccess or onItemFailure is called once for each non-null item; null items get no
    // callback. onAllItemsProcessed is called exactly once, from a finally block, even after an
    // unexpected failure. Every call arrives on the background worker thread.
    public interface ItemProcessListener
    {
        void onAllItemsProcessed();

        void onItemSuccess(MediaItem item);

        void onItemFailure(MediaItem item);
    }
}
