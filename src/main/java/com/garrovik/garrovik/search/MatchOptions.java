package com.garrovik.garrovik.search;

import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;

/**
 * How a query is matched. By default each word of the query is a term of its own, and media items
 * are also matched by recognized text and address as far as features and advanced settings allow.
 */
public class MatchOptions {
    private boolean termWiseMatch = true;
    private boolean matchRecognizedText = AppConfig.isEnabled(AppFeature.TextRecognition)
            && AppConfig.isEnabled(AppFeature.UseTextRecognitionForSearch)
            && AppConfig.isEnabled(UserPreference.UseRecognizedTextInImagesForPhotoSearch);
    private boolean matchReverseGeocodedAddress = AppConfig.isEnabled(AppFeature.ReverseGeocoding)
            && AppConfig.isEnabled(AppFeature.UseReverseGeocodedAddressForSearch)
            && AppConfig.isEnabled(UserPreference.UseImagePlacesForPhotoSearch);

    /**
     * The whole query is then matched as one phrase.
     */
    public MatchOptions disableTermWiseMatch() {
        termWiseMatch = false;
        return this;
    }

    public MatchOptions setMatchRecognizedText(boolean matchRecognizedText) {
        this.matchRecognizedText = matchRecognizedText;
        return this;
    }

    public MatchOptions setMatchReverseGeocodedAddress(boolean matchReverseGeocodedAddress) {
        this.matchReverseGeocodedAddress = matchReverseGeocodedAddress;
        return this;
    }

    public boolean isTermWiseMatch() {
        return termWiseMatch;
    }

    public boolean matchRecognizedText() {
        return matchRecognizedText;
    }

    public boolean matchReverseGeocodedAddress() {
        return matchReverseGeocodedAddress;
    }
}
