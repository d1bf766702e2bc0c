/*
 * Request giving one media item a locale string and an address text, both kept exactly as passed,
 * nulls included, and read back through plain getters.
 */
package com.garrovik.garrovik.ufs.api;

public class SetMediaItemLocaleAddressIF extends ExistingDBItemIF  {
    private final String locale;
    private final String localeAddress;


    public SetMediaItemLocaleAddressIF(long itemId, long parentId, String locale, String localeAddress) {
        super(itemId, parentId);
        this.locale = locale;
        this.localeAddress = localeAddress;
    }

    public String getLocale() {
        return locale;
    }

    public String getLocaleAddress() {
        return localeAddress;
    }

}
