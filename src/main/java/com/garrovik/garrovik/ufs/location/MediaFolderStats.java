/*
 * Holds counts of subfolders, items, photos and videos for a folder, together with a MediaItemSize
 * total. The photo count is derived as items minus videos rather than set directly.
 */
package com.garrovik.garrovik.ufs.location;

public class MediaFolderStats {
  private int foldersInFolderCount;
  private int itemsInFolderCount;
  private int photosInFolderCount;
  private int videosInFolderCount;
  private MediaItemSize mediaItemSize;

  /**
   * Starts at zero counts with an empty size, so getMediaItemSize never returns null unless null
   * is set later.
   */
  protected MediaFolderStats() {
    this.foldersInFolderCount = 0;
    this.itemsInFolderCount = 0;
    this.photosInFolderCount = 0;
    this.videosInFolderCount = 0;
    this.mediaItemSize = new MediaItemSize();
  }

  public void setFoldersInFolderCount(int foldersInFolderCount) {
    this.foldersInFolderCount = foldersInFolderCount;
  }

  public void setItemsInFolderCount(int itemsInFolderCount) {
    this.itemsInFolderCount = itemsInFolderCount;
  }

  /**
   * Derived value: call it after both setItemsInFolderCount and setVideosInFolderCount. For
   * example, 10 items and 3 videos give 7; calling it earlier uses stale counts.
   */
  public void setPhotosInFolderCount() {
    this.photosInFolderCount = itemsInFolderCount - videosInFolderCount;
  }

  public void setVideosInFolderCount(int videosInFolderCount) {
    this.videosInFolderCount = videosInFolderCount;
  }

  public void setMediaItemSize(MediaItemSize mediaItemSize) {
    this.mediaItemSize = mediaItemSize;
  }

  public int getFoldersInFolderCount() {
    return foldersInFolderCount;
  }

  public int getItemsInFolderCount() {
    return itemsInFolderCount;
  }

  public int getPhotosInFolderCount() {
    return photosInFolderCount;
  }

  public int getVideosInFolderCount() {
    return videosInFolderCount;
  }

  public MediaItemSize getMediaItemSize() {
    return mediaItemSize;
  }
}
