/*
 * Wraps the platform Geocoder with an in-memory cache keyed by coordinates rounded to four
 * decimals, and returns the first address found as a ReverseGeocoderResult.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ReverseGeocoder {

    private final Geocoder geocoder;
    private final Map<String, Address> cache;
    private final Locale locale;

    public ReverseGeocoder(Context context, Locale locale) {
        geocoder = new Geocoder(context, locale);
        cache = new HashMap<>();
        this.locale = locale;
    }

    /**
     * Locale.US fixes '.' as the decimal separator. Example: (48.85661, 2.35222) gives
     * "48.8566,2.3522", so points that round alike share one cached address.
     */
    private String key(double lat, double lon) {
        return String.format(Locale.US, "%.4f,%.4f", lat, lon);
    }

    public ReverseGeocoderResult getFromLocation(double lat, double lon) throws IOException {
        String key = key(lat, lon);
        if (cache.containsKey(key)) {
            return new ReverseGeocoderResult(locale, cache.get(key));
        }
        // Only one result is requested. An empty lookup returns null and is not cached, so it is
        // tried again on the next call.
        List<Address> addresses = geocoder.getFromLocation(lat, lon, 1);
        if (addresses == null || addresses.isEmpty()) {
            return null; // No address found
        }
        Address address = addresses.get(0);
        cache.put(key, address);
        return new ReverseGeocoderResult(locale, address);
    }
    public void clearCache() {
        cache.clear();
    }
}
