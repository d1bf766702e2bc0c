package com.garrovik.garrovik.helper;

import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.viewmodels.TrackableMutableLiveData;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hashtags in captions: a '#' followed by letters, digits or underscores, e.g. "#beach_2024".
 */
public class TagUtils {

    private static final Pattern TAG_PATTERN = Pattern.compile("#[\\p{L}\\p{Nd}_]+");

    private static boolean isTagCharacter(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    public static boolean startsWithTag(String text) {
        return text != null && text.startsWith("#");
    }

    /**
     * The tag being typed: the one at the place where the text last changed, compared with its
     * value before. A lone '#' counts as a tag just begun. Returns null when no tag is there.
     */
    public static Substring extractTagAtLastChangedPosition(TrackableMutableLiveData<String> liveText) {
        String text = liveText.getValue();
        if (text == null) {
            return null;
        }
        String lastText = (liveText.getLastValue() == null) ? "" : liveText.getLastValue();

        // The change lies between the common beginning and the common end of both texts.
        int commonPrefix = 0;
        while (commonPrefix < text.length() && commonPrefix < lastText.length()
                && text.charAt(commonPrefix) == lastText.charAt(commonPrefix)) {
            commonPrefix++;
        }
        int commonSuffix = 0;
        while (commonSuffix < text.length() - commonPrefix && commonSuffix < lastText.length() - commonPrefix
                && text.charAt(text.length() - 1 - commonSuffix) == lastText.charAt(lastText.length() - 1 - commonSuffix)) {
            commonSuffix++;
        }
        int position = text.length() - commonSuffix;

        int start = position;
        while (start > 0 && isTagCharacter(text.charAt(start - 1))) {
            start--;
        }
        if (start == 0 || text.charAt(start - 1) != '#') {
            return null;
        }
        start--;
        int end = position;
        while (end < text.length() && isTagCharacter(text.charAt(end))) {
            end++;
        }
        return new Substring(text, start, end);
    }

    /**
     * The distinct tags in the captions of the media items and in extraText (may be null), in
     * the order they first appear.
     */
    public static ArrayList<Tag> tagListFromMediaItems(ArrayList<MediaItem> mediaItems, String extraText) {
        Set<String> tags = new LinkedHashSet<>();
        if (mediaItems != null) {
            for (MediaItem mediaItem : mediaItems) {
                if (mediaItem != null) {
                    extractTagsFromStringIntoSet(mediaItem.getCaption(), tags);
                }
            }
        }
        extractTagsFromStringIntoSet(extraText, tags);

        ArrayList<Tag> tagList = new ArrayList<>();
        for (String tag : tags) {
            tagList.add(new Tag(tag));
        }
        return tagList;
    }

    private static void extractTagsFromStringIntoSet(String text, Set<String> tags) {
        if (text == null) {
            return;
        }
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            tags.add(matcher.group());
        }
    }
}
