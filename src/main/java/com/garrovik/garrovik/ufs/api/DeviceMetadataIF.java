/*
 * Immutable record of a device id, a database id and the last non-default root URI and storage
 * type, whose one piece of logic compares database ids.
 */
package com.garrovik.garrovik.ufs.api;

public class DeviceMetadataIF {
    private final String deviceId;
    private final String databaseId;
    private final String lastNonDefaultRootUri;
    private final String lastNonDefaultRootStorageType;

    public DeviceMetadataIF(String deviceId, String databaseId, String lastNonDefaultRootUri, String lastNonDefaultRootStorageType) {
        this.deviceId = deviceId;
        this.databaseId = databaseId;
        this.lastNonDefaultRootUri = lastNonDefaultRootUri;
        this.lastNonDefaultRootStorageType = lastNonDefaultRootStorageType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public String getLastNonDefaultRootUri() {
        return lastNonDefaultRootUri;
    }

    public String getLastNonDefaultRootStorageType() {
        return lastNonDefaultRootStorageType;
    }

    /**
     * A null or empty id on either side counts as a match: stored "A" with argument null returns
     * true, stored "A" with "B" returns false, and the comparison is case-sensitive because it
     * uses equals.
     */
    public boolean isSameDatabaseId(String databaseId) {
        // if one of the databaseIDs isn't set yet return true
        if ((databaseId == null || databaseId.isEmpty()) || (this.databaseId == null || this.databaseId.isEmpty())) return true;
        return databaseId.equals(this.databaseId);
    }
}
