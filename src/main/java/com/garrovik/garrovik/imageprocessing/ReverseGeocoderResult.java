/*
 * Holds a geocoded address together with the locale it was requested in. It formats and parses the
 * combined text form "locale,[countryCode,countryName]addressLine", which toString produces and
 * the static parsers split again at the first comma, the next comma and the first ']'.
 */
package com.garrovik.garrovik.imageprocessing;

import android.location.Address;

import java.util.Locale;

public class ReverseGeocoderResult extends ProcessingResult {

    public static final char LOCALE_ADDRESS_DELIMITER = ',';

    public Locale requestedLocale;
    public Address address;

    public ReverseGeocoderResult() {
        super();
        this.requestedLocale = null;
        this.address = null;
    }

    /**
     * success becomes true only when both the locale and the address are given; otherwise both
     * fields stay null.
     */
    public ReverseGeocoderResult(Locale requestedLocale, Address address) {
        super();

        if (requestedLocale != null && address != null) {
            this.requestedLocale = requestedLocale;
            this.address = address;

            this.success = true;
        }
    }

    public String getRequestedLocaleString() {
        if (this.requestedLocale == null)
            return null;

        return this.requestedLocale.toString();
    }

    public String getAddressWithCountryPrefix() {
        if (this.address == null)
            return null;

        return "[" + this.address.getCountryCode() + LOCALE_ADDRESS_DELIMITER + this.address.getCountryName() + "]" + this.address.getAddressLine(0);
    }

    @Override
    public String toString() {
        // Missing parts become empty strings around the delimiter, so the first comma still
        // separates the locale from the address.
        return (this.requestedLocale == null ? "" : this.getRequestedLocaleString()) + LOCALE_ADDRESS_DELIMITER + (this.address == null ? "" : this.getAddressWithCountryPrefix());
    }

    /**
     * The locale is everything before the first comma, e.g. "en_US" from "en_US,[US,United
     * States]A, B". Text without a comma gives null.
     */
    public static String getLocaleFromLocaleAddress(String localeAddress)
    {
        if (localeAddress == null)
            return null;
        int pos = localeAddress.indexOf(LOCALE_ADDRESS_DELIMITER);
        if (pos == -1)
            return null;
        return localeAddress.substring(0, pos);
    }

    /**
     * Drops the locale and, when a bracketed country prefix follows, everything up to the first
     * ']', which gives "A, B" for the example above. Without the prefix, the rest is returned as
     * it is.
     */
    public static String getAddressFromLocaleAddress(String localeAddress)
    {
        if (localeAddress == null)
            return null;
        int pos = localeAddress.indexOf(LOCALE_ADDRESS_DELIMITER);
        if (pos == -1)
            return null;
        String address = localeAddress.substring(pos+1);
        if (!address.isEmpty() && address.charAt(0) == '[')
        {
            int cbpos = address.indexOf(']');
            if (cbpos != -1)
                address = address.substring(cbpos+1);
        }
        return address;
    }

    /**
     * Takes the text between '[' and the next comma, "US" in the example. It returns null when
     * that comma is missing, when the code is empty or when there is no bracketed prefix.
     */
    public static String getCountryCodeFromLocaleAddress(String localeAddress)
    {
        if (localeAddress == null)
            return null;
        int pos = localeAddress.indexOf(LOCALE_ADDRESS_DELIMITER);
        if (pos == -1)
            return null;
        String address = localeAddress.substring(pos+1);
        if (!address.isEmpty() && address.charAt(0) == '[')
        {
            int cbpos = address.indexOf(LOCALE_ADDRESS_DELIMITER);
            if (cbpos < 2)
                return null;
            return address.substring(1, cbpos);
        }
        return null;
    }

    /**
     * Takes the text between that comma and the first ']', "United States" in the example. It
     * returns null when either mark is missing, when the name would be empty or when there is no
     * prefix.
     */
    public static String getCountryNameFromLocaleAddress(String localeAddress)
    {
        if (localeAddress == null)
            return null;
        int pos = localeAddress.indexOf(LOCALE_ADDRESS_DELIMITER);
        if (pos == -1)
            return null;
        String address = localeAddress.substring(pos+1);
        if (!address.isEmpty() && address.charAt(0) == '[')
        {
            int cbposStart = address.indexOf(LOCALE_ADDRESS_DELIMITER);
            if (cbposStart == -1)
                return null;
            int cbposEnd = address.indexOf(']');
            if (cbposEnd < cbposStart + 2)
                return null;
            return address.substring(cbposStart+1, cbposEnd);
        }
        return null;
    }
}
