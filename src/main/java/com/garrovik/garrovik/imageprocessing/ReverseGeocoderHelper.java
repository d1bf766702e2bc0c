/*
 * Looks up the address of a media item's coordinates, saves it through the current UFS location
 * and copies the stored value back into the item.
 */
package com.garrovik.garrovik.imageprocessing;

import android.content.Context;

import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.ufs.api.SetMediaItemLocaleAddressIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.Locale;

public class ReverseGeocoderHelper {

    /**
     * Created on first use with the default locale of that moment and the first caller's context,
     * then reused, so its cache persists across calls.
     */
    private static ReverseGeocoder reverseGeocoder = null;
    private static void initialize(Context context)
    {
        if (reverseGeocoder == null)
            reverseGeocoder = new ReverseGeocoder(context, Locale.getDefault());
    }

    public static ReverseGeocoderResult determineAndSetLocaleAddressInMediaItem(Context context, MediaItem mediaItem)
    {
        ReverseGeocoderResult result = null;
        // Invalid input gives an empty result with success false, and the geocoder is never
        // created or called.
        if (context == null || mediaItem == null || !mediaItem.hasValidGeoCoordinates())
            return new ReverseGeocoderResult();

        initialize(context);

        final double Latitude = mediaItem.getLatitude();
        final double Longitude = mediaItem.getLongitude();

        try {
            // Geocoder exceptions are reported below and leave result null. A null lookup is
            // handled the same way, and both end as an empty result with success false.
            result = reverseGeocoder.getFromLocation(Latitude, Longitude);
            if (result != null && result.success) {
                MediaItem updatedMediaItem = UFS.currentLocation().apiActionChangeMediaItemLocaleAddress(context, new SetMediaItemLocaleAddressIF(mediaItem.getId(), mediaItem.getParentId(), result.getRequestedLocaleString(), result.getAddressWithCountryPrefix()));
                // The item takes the address as returned by the storage call, not the locally
                // formatted string.
                if (updatedMediaItem != null)
                    mediaItem.setLocaleAddress(updatedMediaItem.getLocaleAddress());
            }
        }
        catch (Exception ex){
            GAT.SendExceptionEvent(ex);
        }

        if (result == null)
            result = new ReverseGeocoderResult();

        return result;
    }
}
