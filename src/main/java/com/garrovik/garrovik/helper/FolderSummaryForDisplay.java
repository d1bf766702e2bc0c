/*
 * Builds a set of ready-to-show strings and flags for one folder or folder group, all in the
 * constructor. It asks the current UFS location for the folder's display path and its stats. It
 * then turns the photo, video and folder counts into localized text, and the byte totals into MB
 * or GB text. The static count formatter is used by the constructor and can also format counts on
 * its own. A null context or folder leaves every field at its default: id -1, strings null, flags
 * false.
 */
package com.garrovik.garrovik.helper;

import android.content.Context;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaFolderStats;
import com.garrovik.garrovik.ufs.location.MediaItemSize;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.Locale;

/** Display-ready summary of a <MediaFolder> (folder or folder group). */
public class FolderSummaryForDisplay
{
  public FolderSummaryForDisplay(Context ctx, MediaFolder mediaFolder)
  {
    // Returning here skips all field assignments, so callers can receive a summary whose id is -1
    // and whose strings are all null.
    if (ctx==null) return;
    if (mediaFolder==null) return;
    this.id = mediaFolder.getId();

    dateAddedForDisplay = mediaFolder.getDateAddedForDisplay();
    // The path lookup may yield null; path and storage then fall back to empty strings, which the
    // next check reads as a folder missing from the file system.
    PathForDisplay p = UFS.currentLocation().apiFetchFolderPathForDisplay(ctx, mediaFolder.getId());
    pathForDisplay = p==null ? "" : p.getPathForDisplay();
    storageForDisplay = p==null ? "" : p.getStorageForDisplay();
    folderExistsInFileSystem = !pathForDisplay.isEmpty();


    nameForDisplay = mediaFolder.getDisplayName();
    isRoot = mediaFolder.isRoot();


    isFolderGroup = mediaFolder.isFolderGroup();

    // The stats object is dereferenced below without a null check, so this call has to return a
    // value for every folder id that reaches this point.
    mediaFolderStats = UFS.currentLocation().apiGetFolderStats(ctx, mediaFolder.getId());


    nrOfMediaItemsForDisplay = GetNumberOfMediaItemsForDisplay(ctx, mediaFolderStats.getPhotosInFolderCount(), mediaFolderStats.getVideosInFolderCount());

    // Exactly one folder takes the singular string; every other count, including 0, takes the
    // plural format with the number filled in.
    if (mediaFolderStats.getFoldersInFolderCount()==1)
    {
      nrOfFoldersForDisplay = ctx.getString(R.string.nr_of_folders_1_folder);
    }
    else
      nrOfFoldersForDisplay = ctx.getString(R.string.nr_of_folders_n_folders, mediaFolderStats.getFoldersInFolderCount());

    // Only folder groups get the folder count prefixed. For example, a group with 3 folders and 5
    // photos gives the folders text, then the separator, then the photos text, while a plain
    // folder shows only the media text.
    nrOfFoldersAndMediaItemsForDisplay = (isFolderGroup ? nrOfFoldersForDisplay + ctx.getString(R.string.nr_of_media_items_separator) : "") + nrOfMediaItemsForDisplay;


    MediaItemSize mediaItemSize = mediaFolderStats.getMediaItemSize();
    sizeForDisplay = Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), mediaItemSize.getSizeInBytes());
    hasSavingsFromStorageSaverMode = mediaItemSize.hasStorageSaverMode();
    if (hasSavingsFromStorageSaverMode)
      sizeSavingsFromStorageSaverModeForDisplay = Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), mediaItemSize.getBytesSavedByStorageSaverMode());


  }


  public long id = -1;

  public String dateAddedForDisplay;

  public String pathForDisplay;

  public String storageForDisplay;

  public boolean folderExistsInFileSystem; // false when no path could be resolved for the folder

  public String nameForDisplay;

  public boolean isRoot;

  public boolean isFolderGroup;

  /**
   * Raw stats kept package-private; the public count and size strings are all derived from it
   * above.
   */
  MediaFolderStats mediaFolderStats;

  /** Localized photo and video counts */
  public String nrOfMediaItemsForDisplay;

  public String nrOfFoldersForDisplay; // Localized folder count

  /** <nrOfFoldersForDisplay in Folder Group> <nrOfMediaItemsForDisplay> */
  public String nrOfFoldersAndMediaItemsForDisplay;


  /** For example "8 MB" or "53 GB" */
  public String sizeForDisplay;

  public boolean hasSavingsFromStorageSaverMode;

  /** Bytes saved by Storage Saver Mode, formatted in MB or GB; null if there are no savings */
  public String sizeSavingsFromStorageSaverModeForDisplay;


  /**
   * Returns null without a context. Videos are omitted when there are none; photos are omitted
   * only when there are none and at least one video exists, so 0 photos and 0 videos still yields
   * the plural photo text with 0. The separator appears only when both counts are positive, so 2
   * photos and 1 video give the photos text, the separator, then the single-video text.
   */
  public static String GetNumberOfMediaItemsForDisplay(Context ctx, int nrOfPhotos, int nrOfVideos)
  {
    if (ctx==null) return null;

    String nrOfVideosString = "";
    if (nrOfVideos==1)
    {
      nrOfVideosString = ctx.getString(R.string.nr_of_media_items_1_video);
    }
    else if (nrOfVideos>1) {
      nrOfVideosString = ctx.getString(R.string.nr_of_media_items_n_videos, nrOfVideos);
    }

    String nrOfPhotosString;
    if (nrOfPhotos==1)
    {
      nrOfPhotosString = ctx.getString(R.string.nr_of_media_items_1_photo);
    }
    else if (nrOfPhotos<=0 && nrOfVideos>=1)
    {
      nrOfPhotosString = "";
    }
    else {
      nrOfPhotosString = ctx.getString(R.string.nr_of_media_items_n_photos, nrOfPhotos);
    }

    return  (nrOfPhotosString + ((nrOfVideos>0 && nrOfPhotos>0) ? ctx.getString(R.string.nr_of_media_items_separator) : "") + nrOfVideosString);


    }
}
