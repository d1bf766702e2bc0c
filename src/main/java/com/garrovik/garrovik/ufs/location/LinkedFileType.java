/*
 * Keys for LinkedFileMap; FolderFilesCache uses the Folder entry to find a cache entry by document
 * URI.
 */
package com.garrovik.garrovik.ufs.location;

public enum LinkedFileType {
    Folder,

    DeviceMetadata,
    DeviceMetadataOnServer,

    FilesMetadata,
    FilesMetadataOnServer,

    FolderMetadata,
    FolderMetadataOnServer,

    FolderMediaMetadata,
    FolderMediaMetadataOnServer,

    Media,
    MediaThumbnail
}
