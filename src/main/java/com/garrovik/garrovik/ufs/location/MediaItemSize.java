/*
 * Accumulates media size figures: item count, total bytes, whether any item is downscaled, and how
 * many items and bytes storage saver affected. Single items are wrapped with the MediaItem
 * constructor and summed with add, and divideByInt derives per-unit averages from a copy.
 */
package com.garrovik.garrovik.ufs.location;

public class MediaItemSize {
  protected int numberOfMediaItems;

  protected long sizeInBytes;
  protected boolean storageSaverMode;
  protected int numberOfMediaItemsWithStorageSaverMode;
  protected long bytesSavedByStorageSaverMode;

  public MediaItemSize() {
    this.numberOfMediaItems = 0;
    this.sizeInBytes = 0;
    this.storageSaverMode = false;
    this.numberOfMediaItemsWithStorageSaverMode = 0;
    this.bytesSavedByStorageSaverMode = 0;
  }

  public MediaItemSize(MediaItemSize other) {
    this.numberOfMediaItems = other.numberOfMediaItems;
    this.sizeInBytes = other.sizeInBytes;
    this.storageSaverMode = other.storageSaverMode;
    this.numberOfMediaItemsWithStorageSaverMode = other.numberOfMediaItemsWithStorageSaverMode;
    this.bytesSavedByStorageSaverMode = other.bytesSavedByStorageSaverMode;
  }

  /**
   * One item contributes a count of 1, and a storage-saver count of 1 only if it is downscaled.
   */
  public MediaItemSize(MediaItem mediaItem) {
    this.numberOfMediaItems = 1;
    this.sizeInBytes = mediaItem.getSize();
    this.storageSaverMode = mediaItem.isDownscaledByStorageSaverMode();
    this.numberOfMediaItemsWithStorageSaverMode = storageSaverMode ? 1 : 0;
    this.bytesSavedByStorageSaverMode = mediaItem.getSizeSavingByStorageSaverMode();
  }

  /**
   * Mutates and returns this so calls can be chained; null is ignored. The storage saver flag
   * works as a logical OR: once true it stays true.
   */
  public MediaItemSize add(MediaItemSize other) {
    if (other != null) {
      this.numberOfMediaItems += other.numberOfMediaItems;
      this.sizeInBytes += other.sizeInBytes;
      if (!this.storageSaverMode) {
        this.storageSaverMode = other.storageSaverMode;
      }
      this.numberOfMediaItemsWithStorageSaverMode += other.numberOfMediaItemsWithStorageSaverMode;
      this.bytesSavedByStorageSaverMode += other.bytesSavedByStorageSaverMode;
    }
    return this;
  }

  /**
   * Returns a new object and leaves this one untouched. Only the two byte totals are divided, with
   * truncation (for example 1000 / 3 gives 333); the item counts are kept. A divisor of 0 returns
   * an unchanged copy.
   */
  public MediaItemSize divideByInt(int divideBy) {
    MediaItemSize result = new MediaItemSize(this);
    if (divideBy != 0) {
      result.sizeInBytes = result.sizeInBytes / divideBy;
      result.bytesSavedByStorageSaverMode = result.bytesSavedByStorageSaverMode / divideBy;
    }
    return result;
  }

  public long getSizeInBytes() {
    return sizeInBytes;
  }

  public boolean hasStorageSaverMode() {
    return storageSaverMode;
  }

  public long getBytesSavedByStorageSaverMode() {
    return bytesSavedByStorageSaverMode;
  }
}
