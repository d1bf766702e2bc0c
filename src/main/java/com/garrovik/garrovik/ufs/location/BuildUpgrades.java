/*
 * Keeps an ordered table of one-off data migrations keyed by app build number and runs the ones an
 * install still needs. A static block registers each upgrade as a lambda with its build range, its
 * number of progress steps and whether its work goes to BackgroundProcessor queues, then sorts the
 * table by build number. createUpgradePlan picks the upgrades that VersionInfo reports as crossed,
 * or whose preference flag shows an earlier run never finished, and UpgradePlan.run executes them
 * in table order against one shared progress spinner. Each run sets a per-build flag in
 * AppPreferences first, and the upgrade clears it on completion, so an upgrade that throws or is
 * interrupted is selected again later. runInterruptedBackgroundProcessorUpgrades reruns only the
 * flagged background ones.
 */
package com.garrovik.garrovik.ufs.location;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.progresstracker.ProgressTracker;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.VersionInfo;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.file.StoredFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Holds only static state; the single instance from getInstance is just the handle for
 * createUpgradePlan and runInterruptedBackgroundProcessorUpgrades.
 */
public class BuildUpgrades {
	/**
	 * Filled once in the static block and then sorted by build number. List.sort is stable, so
	 * entries sharing a number keep their registration order: the 719 entry bounded by 724 ends up
	 * before the 720 entry. Both selection methods read this list directly and never modify it.
	 */
	private static final ArrayList<BuildUpgrade> buildUpgrades = new ArrayList<BuildUpgrade>();
	static {
		// Build number 0 never passes the buildNumber > 0 filter used by both selection methods,
		// so neither of them runs this entry.
		buildUpgrades.add(new BuildUpgrade(0, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// As in every entry, upgradeSteps equals the number of increaseProgress(1) calls the
		// lambda makes (here two: caption to EXIF, then date imported). This keeps the spinner
		// total from getUpgradeSteps equal to the progress actually made.
		buildUpgrades.add(new BuildUpgrade(707, 0, 2, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().ensureCaptionIsSavedToExifForAllMediaItems(activity);

			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().ensureDateImportedIsPopulatedForAllMediaItems(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(711, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().ensureThereAreNoFoldersWithOldDateAddedFormat(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(719, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			final String deviceManufacturer = Build.MANUFACTURER;
			// The thumbnail pass only runs when Build.MANUFACTURER, upper-cased, starts with the
			// fixed vendor prefix. On other devices the step only advances progress and clears the
			// flag.
			if (deviceManufacturer != null && deviceManufacturer.toUpperCase().startsWith("XIAOMI")) {
				// The listener turns each ProgressTracker update into a percent suffix on the
				// spinner message; it does not advance the step count.
				UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
					if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
				}).ensureThumbnailsOfPhotosTakenWithOwnCameraAreTakenFromRawInsteadFromExif(activity);
			}
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// Two steps: date taken is corrected for all media items, then the same device-specific
		// thumbnail pass as build 719 runs.
		buildUpgrades.add(new BuildUpgrade(720, 0, 2, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureDateTakenIsSetCorrectlyForAllMediaItems(activity);

			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			final String deviceManufacturer = Build.MANUFACTURER;
			if (deviceManufacturer != null && deviceManufacturer.toUpperCase().startsWith("XIAOMI")) {
				UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
					if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
				}).ensureThumbnailsOfPhotosTakenWithOwnCameraAreTakenFromRawInsteadFromExif(activity);
			}
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// The only entry whose second bound is not 0. 719 and 724 go together into VersionInfo's
		// interval check, and the entry repeats the device-specific thumbnail pass.
		buildUpgrades.add(new BuildUpgrade(719, 724, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			final String deviceManufacturer = Build.MANUFACTURER;
			if (deviceManufacturer != null && deviceManufacturer.toUpperCase().startsWith("XIAOMI")) {
				UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
					if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
				}).ensureThumbnailsOfPhotosTakenWithOwnCameraAreTakenFromRawInsteadFromExif(activity);
			}

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(769, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().ensureCaptionIsSavedToExifForAllMediaItems(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// Media items get their rearrange order IDs before folders do; each call reports its own
		// percentage through its own listener.
		buildUpgrades.add(new BuildUpgrade(780, 0, 2, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureOrderIDForRearrangeIsSetForAllMediaItems(activity);
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureOrderIDForRearrangeIsSetForAllFolders(activity);
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(789, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			// Bring the folder names stored in the DB in line with the file system
			UFS.currentLocation().syncSubTreeNamesInDBWithFileSystem(activity, UFS.currentLocation().getRootFolder(activity));
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(801, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			// Clear current cache and start fresh
			IAP.resetCachedUserProVersionStatus(activity);
			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// Thumbnail migration from the old "thumbnails" folder to the thumbnails manager's root
		buildUpgrades.add(new BuildUpgrade(802, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			try {
				final RelativePath oldThumbsDir = (new RelativePath("thumbnails")).asDirectory();
				final StoredFile oldThumbsDirFile = UFS.currentLocation().fileManager().root().findSubDirectory(oldThumbsDir);
				// Each of the three checks throws into the catch below, which only reports the
				// exception. The DB path migration and the finished flag still run afterwards.
				if(oldThumbsDirFile==null || oldThumbsDirFile.isNull()) {
					throw new Exception("Null oldThumbsDirFile detected.");
				}
				final boolean oldThumbsDirExists = oldThumbsDirFile.exists();
				final StoredFile newThumbsDirFile = UFS.currentLocation().thumbnailsManager().root();
				if(newThumbsDirFile==null || newThumbsDirFile.isNull()) {
					throw new Exception("Null newThumbsDirFile detected.");
				}
				final boolean newThumbsDirExists = newThumbsDirFile.exists();
				if(!oldThumbsDirExists && !newThumbsDirExists) {
					throw new Exception("Neither old nor new thumb dirs exist.");
				}
				if(oldThumbsDirExists) {
					if((!oldThumbsDirFile.isNull() && oldThumbsDirFile.exists()) && (!oldThumbsDirFile.isNull() && oldThumbsDirFile.exists())) {
						final List<StoredFile> oldDirFiles = oldThumbsDirFile.listFilesWithoutDirectories();
						final int numberOfFilesInDir = oldDirFiles.size();
						int fileInCount = 0;
						for(final StoredFile oldDirFile : oldDirFiles) {
							// Shows the percentage counted before the file is handled. For
							// example, the 3rd of 8 files shows 3*100/8 = 37%. The loop body only
							// runs for a non-empty list, so the divisor is never 0 here.
							if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(++fileInCount*100/numberOfFilesInDir + "%").onProgressUpdate();
							if(oldDirFile==null || oldDirFile.isNull()) continue;
							// Each file is recreated under its own name as image/jpeg in the new
							// root, its bytes are copied over, and the source is deleted right
							// after.
							final StoredFile newFile = newThumbsDirFile.findChildFileAndCreateItIfNotExisting(oldDirFile.getName(), "image/jpeg");
							UFS.copyFileAndLetOSSetLastModifiedDate(activity,
									/*sourceFileUri*/oldDirFile.getUriForStream(),/*targetFileUri*/newFile.getUriForStream(),
									null);
							oldDirFile.delete();
						}
					}
					// Removes the legacy directory once its files have been handled.
					oldThumbsDirFile.delete();
				}
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
			// Now need to migrate the PATH for all items to the new folder
			UFS.currentLocation().dbManager().upgradeToBuild802AndAboveMigrateThumbnailPathOfAllMedia(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// Only enqueues work, yet marks the build finished at once.
		// isBuildUpgradeStartedButNotYetFinished judges 830 by
		// LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION instead of by its flag.
		buildUpgrades.add(new BuildUpgrade(830, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			// Text recognition of all items is left to the background processors queue
			BackgroundProcessor.enqueueTextRecognitionProcessing(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		// Same pattern as 830; build 851 is judged by
		// LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION.
		buildUpgrades.add(new BuildUpgrade(851, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			// Motion photo recognition of all items is left to the background processors queue
			BackgroundProcessor.enqueueMotionPhotoRecognitionProcessing(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(885, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureNameAndThumbnailNameAreSetForAllMediaItems(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(889, 0, 1, false, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			IAP.resetCameraFreeTrialCount(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));

		// Queues text recognition with fixed arguments. It then resumes both recognition queues
		// from the last item IDs left in preferences, clears those keys and marks the build
		// finished.
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/901, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1, /*runsAsBackgroundProcessors*/true, (final Integer buildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			final AppPreferences appPrefs = AppPreferences.getInstance(activity.getApplicationContext());

			BackgroundProcessor.enqueueTextRecognitionProcessing(activity, 2, 32);
			// -1 is the absent marker. Any stored ID, including 0, counts as a resume point.
			final long lastMediaItemIDProcessedByTextRecognition = appPrefs.getLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION", -1L);
			if(lastMediaItemIDProcessedByTextRecognition != -1L) {
				// Continue from the item where an earlier text recognition run stopped
				BackgroundProcessor.enqueueTextRecognitionProcessing(activity, lastMediaItemIDProcessedByTextRecognition);
				// Removing the key also stops isBuildUpgradeStartedButNotYetFinished from
				// reporting build 830 as unfinished, since that method tests this value for >= 0.
				appPrefs.remove("LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION");
			}

			// Same for motion photo recognition
			final long lastMediaItemIDProcessedByMotionPhotoRecognition = appPrefs.getLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION", -1L);
			if(lastMediaItemIDProcessedByMotionPhotoRecognition != -1L) {
				BackgroundProcessor.enqueueMotionPhotoRecognitionProcessing(activity, lastMediaItemIDProcessedByMotionPhotoRecognition);
				// Likewise ends the unfinished state of build 851.
				appPrefs.remove("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION");
			}

			setBuildUpgradeToFinishedSuccessfully(activity, buildNumber);
		}));

		// For non-image items, read the geolocation and date taken from the media metadata and store them in the DB
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/902, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			final SpinnerProgressTracker finalSpinnerProgressTracker = runsAsBackgroundProcessors ? null : spinnerProgressTracker; // Progress is only shown when running in the foreground
			// BackgroundProcessor calls this processor's process with media item IDs, onProgress
			// with the cursor, and finish. finish is the only place this upgrade clears its
			// started flag; the lambda itself never does, so the build stays marked as started
			// until finish runs.
			final int
					geoJPEGCustomProcessorID = BackgroundProcessor.newAdHocItemProcessor(finalUpgradeBuildNumber, new BackgroundProcessor.ItemProcessor() {
														@Override
														public boolean process(Context contextOrActivity, long mediaItemID) {
															final MediaItem mediaItem = UFS.currentLocation().getSingleMediaItem(contextOrActivity, new ExistingDBItemIF(mediaItemID/*databaseItemID*/));
															// Images are skipped. Only non-image items have
															// their location and date read through
															// MediaMetadataRetriever.
															if(mediaItem != null && !mediaItem.isImage()) {
																final StoredFile rootMediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
																String extraDBFieldsUpdated = "";
																if(rootMediaFile!=null && !rootMediaFile.isNull()) {
																	try {
																		final MediaMetadataRetriever mdr = new MediaMetadataRetriever();
																		try {
																			mdr.setDataSource(contextOrActivity, rootMediaFile.getUriForStream());
																		} catch (RuntimeException setDataSourceException) {
																			// setDataSource failing would skip the release
																			// further down, so the retriever is released here
																			// before the exception is rethrown to the outer
																			// catch.
																			mdr.release();
																			throw setDataSourceException;
																		}
																		try {
																			// Expects [latitude, longitude]. Any other result,
																			// or a parse exception, leaves the coordinates
																			// untouched, and the retriever is still released
																			// below.
																			final float[] mediaFileGeolocationFromMDR = UFS.currentLocation().parseVideoGeolocationFromMediaMetadataRetriever(mdr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_LOCATION));
																			if(mediaFileGeolocationFromMDR != null && mediaFileGeolocationFromMDR.length == 2) {
																				final float latitude = mediaFileGeolocationFromMDR[0];
																				final float longitude = mediaFileGeolocationFromMDR[1];
																				// (0, 0) counts as no location. Both values are
																				// copied only when at least one of them is non-zero.
																				if(latitude != 0.0f || longitude != 0.0f) {
																					mediaItem.setLatitude(latitude);
																					mediaItem.setLongitude(longitude);
																					// Joining with an empty first element gives
																					// ",latitude,longitude", so the column list starts
																					// with a comma. The date step appends ",dateTaken"
																					// the same way.
																					extraDBFieldsUpdated = String.join(",", "", "latitude", "longitude");
																				}
																			}
																		} catch (Exception e) {
																			GAT.SendExceptionEvent(e);
																		}
																		// On Q and later a failing release is reported and
																		// swallowed here; before Q it propagates to the
																		// outer catch. In either case the date step below
																		// still runs.
																		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
																			try {
																				mdr.release();
																			} catch (Exception e) {
																				GAT.SendExceptionEvent(e);
																			}
																		} else {
																			mdr.release();
																		}
																	} catch (Exception e) {
																		// setDataSource failures and
																		// IllegalArgumentException are swallowed without
																		// reporting; other exceptions are sent to GAT.
																		if(!e.toString().contains("setDataSource failed")
																				&& !(e instanceof IllegalArgumentException)) {
																			GAT.SendExceptionEvent(e);
																		}
																	}

																	final long currentDateTaken = mediaItem.getDateTakenInMillisecondsInUTCTime();
																	final long onDeviceItemDateTaken = UFS.FileDate.getMediaDateFromMediaMetadataRetriever(activity, rootMediaFile.getUriForStream());
																	// && binds tighter than ||, so a stored date of 0 is
																	// always overwritten with the value read. Otherwise
																	// only a positive value that differs replaces it.
																	// Example: stored 5000 and read 0 keeps 5000; stored
																	// 0 and read 0 still rewrites.
																	if(currentDateTaken == 0L || onDeviceItemDateTaken > 0L && onDeviceItemDateTaken != currentDateTaken) {
																		mediaItem.setDateTakenFromUTCTimeInMilliseconds(onDeviceItemDateTaken);
																		extraDBFieldsUpdated = String.join(","/*delimiter*/, extraDBFieldsUpdated, "dateTaken");
																	}

																}
																// The DB is written only when something changed,
																// with lists such as ",dateTaken" or
																// ",latitude,longitude,dateTaken".
																if(!extraDBFieldsUpdated.isEmpty()) {
																	UFS.currentLocation().dbManager().updateMediaItemInDbSelectedColumns(activity, mediaItem, extraDBFieldsUpdated);
																}
															}
															// true is returned for every item, including skipped
															// items and items whose metadata could not be read.
															return true;
														}
														@Override
														public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
															if(!runsAsBackgroundProcessors) {
																int totalCount = Math.max(0, cursor.getCursorCount());
																if (totalCount > 0) {
																	int progressCount = Math.max(0, Math.min(totalCount, cursor.getProgressCount()));

																	// Shows a countdown of remaining items plus one:
																	// with 100 items and a progress count of 40 the
																	// message is "61…". Clamping keeps the number
																	// between 1 and total+1.
																	if(finalSpinnerProgressTracker!=null) finalSpinnerProgressTracker.appendMessage((totalCount - progressCount + 1) + "…").onProgressUpdate();
																}
															}
														}

														@Override
														public void finish(Context contextOrActivity) {
															setBuildUpgradeToFinishedSuccessfully(contextOrActivity, finalUpgradeBuildNumber);
														}

													});
			// -1 means no processor was registered. Then nothing is enqueued and the started flag
			// stays set, so the upgrade is selected again on the next plan or interrupted-upgrade
			// run.
			if(geoJPEGCustomProcessorID != -1) {
				final CompletableFuture<Void> enqueueAdHocProcessingFuture = BackgroundProcessor.enqueueAdHocProcessing(/*contextOrActivity*/activity, geoJPEGCustomProcessorID,
																														 512
				);
				if (!runsAsBackgroundProcessors) {
					// In the foreground the lambda blocks until the queued work completes, so the
					// next upgrade in the plan starts only afterwards. In the background it
					// returns at once, and finish clears the flag later.
					enqueueAdHocProcessingFuture.join();
				}
			}

		}));

		// Write the geolocation stored in the DB into the media files while keeping their last modified date
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/903, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			final SpinnerProgressTracker finalSpinnerProgressTracker = runsAsBackgroundProcessors ? null : spinnerProgressTracker; // Progress is only shown when running in the foreground
			final int
					geoJPEGCustomProcessorID = BackgroundProcessor.newAdHocItemProcessor(finalUpgradeBuildNumber, new BackgroundProcessor.ItemProcessor() {
				@Override
				public boolean process(Context contextOrActivity, long mediaItemID) {
					final MediaItem mediaItem = UFS.currentLocation().getSingleMediaItem(contextOrActivity, new ExistingDBItemIF(mediaItemID/*databaseItemID*/));
					// Only items whose stored coordinates pass hasValidGeoCoordinates have them
					// written into their media file.
					if (mediaItem != null && mediaItem.hasValidGeoCoordinates()) {
						final StoredFile rootMediaFile = mediaItem.getLinkedStoredFile(LinkedFileType.Media);
						if (rootMediaFile != null && !rootMediaFile.isNull()) {
							final Uri rootMediaUri = rootMediaFile.getUriForStream();
							if (rootMediaUri != null) {
								// Captured before the EXIF write so that the original date can be
								// put back afterwards.
								final long originalLastModified = UFS.FileDate.getLastModifiedInUTC(activity, rootMediaUri);
								ExifUtils.setExifGeolocation(contextOrActivity, rootMediaUri, mediaItem.getLatitude(), mediaItem.getLongitude());
								// Writing the EXIF data may change the file size
								final long currentItemSize = UFS.getFileSize(contextOrActivity, rootMediaUri);
								// The DB size follows the file only when it actually changed, and
								// only the "size" column is updated.
								if(mediaItem.getSize() != currentItemSize) {
									mediaItem.setSize(currentItemSize);
									UFS.currentLocation().dbManager().updateMediaItemInDbSelectedColumns(activity, mediaItem, "size");
								}
								// Restore the last modified date; if that fails, apply the new one to the thumbnail
								final long afterFailingWithToast = UFS.FileDate.getLastModifiedInUTC(activity, rootMediaUri);
								// Runs only when the write moved the last modified date. It first
								// tries to restore the original date; if that fails, the thumbnail
								// gets the media file's new date instead, so the two dates match.
								if(afterFailingWithToast != originalLastModified) {
									if(!UFS.FileDate.setLastModifiedUsingUTCTimeInput(activity, rootMediaUri, originalLastModified)) {
										final StoredFile rootMediaThumbnailFile = mediaItem.getLinkedStoredFile(LinkedFileType.MediaThumbnail);
										if (rootMediaThumbnailFile != null && !rootMediaThumbnailFile.isNull()) {
											UFS.FileDate.setLastModifiedUsingUTCTimeInput(activity, rootMediaThumbnailFile.getUriForStream(), afterFailingWithToast);
										}
									}
								}
							}
						}
					}
					return true;
				}

				@Override
				public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
					if (!runsAsBackgroundProcessors) {
						int totalCount = Math.max(0, cursor.getCursorCount());
						if (totalCount > 0) {
							int progressCount = Math.max(0, Math.min(totalCount, cursor.getProgressCount()));

							if(finalSpinnerProgressTracker!=null) finalSpinnerProgressTracker.appendMessage((totalCount - progressCount + 1) + "…").onProgressUpdate();
						}
					}
				}

				@Override
				public void finish(Context contextOrActivity) {
					setBuildUpgradeToFinishedSuccessfully(contextOrActivity, finalUpgradeBuildNumber);
				}
			});
			// Same registration and blocking pattern as build 902, with its own enqueue argument.
			if(geoJPEGCustomProcessorID != -1) {
				final CompletableFuture<Void> enqueueAdHocProcessingFuture = BackgroundProcessor.enqueueAdHocProcessing(/*contextOrActivity*/activity, geoJPEGCustomProcessorID,
																														 80
				);
				if (!runsAsBackgroundProcessors) {
					enqueueAdHocProcessingFuture.join();
				}
			}

		}));

		// Resets the thumbnails manager's DB cache, then loads every media item through an ad hoc
		// processor.
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/911, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			final SpinnerProgressTracker finalSpinnerProgressTracker = runsAsBackgroundProcessors ? null : spinnerProgressTracker; // Progress is only shown when running in the foreground
			// Clear current cache and start fresh
			UFS.currentLocation().thumbnailsManager().resetDbCache(activity);
			final int
					geoJPEGCustomProcessorID = BackgroundProcessor.newAdHocItemProcessor(finalUpgradeBuildNumber, new BackgroundProcessor.ItemProcessor() {
				@Override
				public boolean process(Context contextOrActivity, long mediaItemID) {
					// The loaded item is discarded; the call itself is the whole per-item work.
					UFS.currentLocation().getSingleMediaItem(contextOrActivity, new ExistingDBItemIF(mediaItemID/*databaseItemID*/));
					return true;
				}

				@Override
				public void onProgress(MediaDataSource.MediaItemFilterCursor cursor) {
					if (!runsAsBackgroundProcessors) {
						int totalCount = Math.max(0, cursor.getCursorCount());
						if (totalCount > 0) {
							int progressCount = Math.max(0, Math.min(totalCount, cursor.getProgressCount()));

							if(finalSpinnerProgressTracker!=null) finalSpinnerProgressTracker.appendMessage((totalCount - progressCount + 1) + "…").onProgressUpdate();
						}
					}
				}

				@Override
				public void finish(Context contextOrActivity) {
					setBuildUpgradeToFinishedSuccessfully(contextOrActivity, finalUpgradeBuildNumber);
				}
			});
			if(geoJPEGCustomProcessorID != -1) {
				final CompletableFuture<Void> enqueueAdHocProcessingFuture = BackgroundProcessor.enqueueAdHocProcessing(/*contextOrActivity*/activity, geoJPEGCustomProcessorID,
																														 0);
				if (!runsAsBackgroundProcessors) {
					enqueueAdHocProcessingFuture.join();
				}
			}

		}));

		// Only enqueues reverse geocoding and marks the build finished straight away; the queue
		// runs on its own afterwards.
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/955, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			BackgroundProcessor.enqueueReverseGeocodingProcessing(activity);

			setBuildUpgradeToFinishedSuccessfully(activity, finalUpgradeBuildNumber);
		}));
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/975, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			BackgroundProcessor.enqueueMotionPhotoRecognitionProcessing(activity/*contextOrActivity*/);

			setBuildUpgradeToFinishedSuccessfully(activity, finalUpgradeBuildNumber);
		}));

		// Foreground upgrade with three steps, run in this order: UUIDs for media items, UUIDs for
		// folders, then the legacy folder metadata migration.
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/978, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/3,
										   /*runsAsBackgroundProcessors*/false, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureAllMediaItemsHaveUUID(activity);
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).ensureAllFoldersHaveUUID(activity);
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).migrateLegacyFolderMetadata(activity);
			setBuildUpgradeToFinishedSuccessfully(activity, finalUpgradeBuildNumber);
		}));

		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/1003, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/2,
				/*runsAsBackgroundProcessors*/ false, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			UFS.currentLocation().withProgressListener((final ProgressTracker progressTracker) -> {
				if(spinnerProgressTracker!=null) spinnerProgressTracker.appendMessage(progressTracker.getProgressInPercent() + "%").onProgressUpdate();
			}).deleteDuplicateSystemFolders(activity);
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();
			// This second increaseProgress follows the deletion with no work in between,
			// completing the two declared steps.
			setBuildUpgradeToFinishedSuccessfully(activity, finalUpgradeBuildNumber);
		}));

		// Delete the replicas of system folders, folder by folder
		buildUpgrades.add(new BuildUpgrade(/*buildNumber*/1048, /*zeroOrUpToBuildNumber*/0, /*upgradeSteps*/1,
										   /*runsAsBackgroundProcessors*/true, (final Integer finalUpgradeBuildNumber, final Boolean runsAsBackgroundProcessors, final Activity activity, final SpinnerProgressTracker spinnerProgressTracker) -> {
			if(spinnerProgressTracker!=null) spinnerProgressTracker.increaseProgress(1).onProgressUpdate();

			final SpinnerProgressTracker finalSpinnerProgressTracker = runsAsBackgroundProcessors ? null : spinnerProgressTracker; // Progress is only shown when running in the foreground
			final int
					systemFoldersCustomProcessorID = BackgroundProcessor.newAdHocFolderProcessor(finalUpgradeBuildNumber, new BackgroundProcessor.FolderProcessor() {
				@Override
				public boolean process(Context contextOrActivity, long mediaFolderID) {
					UFS.currentLocation().deleteSystemFoldersReplicaOfFolderID(contextOrActivity, mediaFolderID);
					return true;
				}

				@Override
				public void onProgress(MediaDataSource.MediaFolderFilterCursor cursor) {
					if (!runsAsBackgroundProcessors) {
						int totalCount = Math.max(0, cursor.getCursorCount());
						if (totalCount > 0) {
							int progressCount = Math.max(0, Math.min(totalCount, cursor.getProgressCount()));

							if(finalSpinnerProgressTracker!=null) finalSpinnerProgressTracker.appendMessage((totalCount - progressCount + 1) + "…").onProgressUpdate();
						}
					}
				}

				@Override
				public void finish(Context contextOrActivity) {
					// After the per-folder calls, one more call with folder ID 0 runs before the
					// flag is cleared.
					UFS.currentLocation().deleteSystemFoldersReplicaOfFolderID(contextOrActivity, 0L);
					setBuildUpgradeToFinishedSuccessfully(contextOrActivity, finalUpgradeBuildNumber);
				}
			});
			// -1 again means nothing was registered; the flag then stays set.
			if(systemFoldersCustomProcessorID != -1) {
				final CompletableFuture<Void> enqueueAdHocProcessingFuture = BackgroundProcessor.enqueueAdHocProcessing(/*contextOrActivity*/activity, systemFoldersCustomProcessorID,
																														 0);
				if (!runsAsBackgroundProcessors) {
					enqueueAdHocProcessingFuture.join();
				}
			}

		}));

		// Upgrades run in the order of their build numbers
		buildUpgrades.sort(Comparator.comparingInt(upgrade -> upgrade.buildNumber));
	}

	/**
	 * Builds the preference key from a format string resource filled with the build number, so
	 * each build has its own flag. The same key is set by setBuildUpgradeToStarted and removed on
	 * success.
	 */
	private static String buildUpgradeFailedKey(final Context contextOrActivity, final int buildNumber) {
		return contextOrActivity.getString(R.string.build_upgrade_failed_key, buildNumber);
	}

	/**
	 * Builds 830 and 851 are judged by their saved last-processed item ID, where >= 0 means
	 * unfinished, and their boolean flag is ignored. Every other build uses the boolean flag,
	 * which defaults to false when absent.
	 */
	private static boolean isBuildUpgradeStartedButNotYetFinished(final Context contextOrActivity, final int buildNumber) {
		if(buildNumber == 830) {
			// This upgrade saves the ID of the latest processed item into AppPreferences
			return AppPreferences.getInstance(contextOrActivity).getLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_TEXT_RECOGNITION"/*pref*/, /*default*/-1L) >= 0L;
		} else if(buildNumber == 851) {
			// This upgrade saves the ID of the latest processed item into AppPreferences
			return AppPreferences.getInstance(contextOrActivity).getLong("LAST_MEDIA_ITEM_ID_PROCESSED_BY_MOTION_PHOTO_RECOGNITION"/*pref*/, /*default*/-1L) >= 0L;
		} else return AppPreferences.getInstance(contextOrActivity).getBool(buildUpgradeFailedKey(contextOrActivity, buildNumber), /*defValue*/false);
	}

	private static void setBuildUpgradeToStarted(final Context contextOrActivity, final int buildNumber) {
		// The flag stays set until the upgrade finishes, so an interrupted upgrade runs again
		AppPreferences.getInstance(contextOrActivity).putBool(buildUpgradeFailedKey(contextOrActivity, buildNumber), /*value*/true);
	}

	/**
	 * Removes the key rather than writing false, which returns the flag to its default. Called at
	 * the end of each lambda or from an ad hoc processor's finish.
	 */
	private static void setBuildUpgradeToFinishedSuccessfully(final Context contextOrActivity, final int buildNumber) {
		AppPreferences.getInstance(contextOrActivity).remove(buildUpgradeFailedKey(contextOrActivity, buildNumber));
	}

	private static BuildUpgrades instance = null;
	/**
	 * Created on the first call and reused afterwards; the instance holds no state of its own.
	 */
	public static BuildUpgrades getInstance() {
		if(instance==null)
			instance = new BuildUpgrades();
		return instance;
	}

	private BuildUpgrades() {}

	/**
	 * Selects upgrades in table order. An entry qualifies when its build number is above 0, it has
	 * a lambda, and either VersionInfo reports its interval as crossed or its earlier run is still
	 * flagged. Example: a leftover flag for 903 brings 903 into the plan even when no crossing is
	 * reported.
	 */
	public UpgradePlan createUpgradePlan(
			final VersionInfo versionInfo,
			final Activity activity
	) {
		ArrayList<BuildUpgrade> buildUpgrades = BuildUpgrades.buildUpgrades;
		ArrayList<BuildUpgrade> upgradeSteps = new ArrayList<>();
		for(BuildUpgrade buildUpgrade : buildUpgrades) if(buildUpgrade != null && buildUpgrade.buildNumber > 0 && buildUpgrade.upgradeRunnable != null && (versionInfo.isUpgradeToAnyOfTheBuildsInIntervalAndAbove(buildUpgrade.buildNumber, buildUpgrade.zeroOrUpToBuildNumber) || isBuildUpgradeStartedButNotYetFinished(activity, buildUpgrade.buildNumber)))
			upgradeSteps.add(buildUpgrade);
		return new UpgradePlan(upgradeSteps);
	}

	/**
	 * Reruns, without a tracker, only the background upgrades whose unfinished state remains; for
	 * ad hoc upgrades this registers and enqueues their processors again. Exceptions from a lambda
	 * are already caught in BuildUpgrade.run; any other exception ends this loop early.
	 */
	public void runInterruptedBackgroundProcessorUpgrades(
			final Activity activity
	) {
		final ArrayList<BuildUpgrade> buildUpgrades = BuildUpgrades.buildUpgrades;
		if(!buildUpgrades.isEmpty()) {
			try {
				for(final BuildUpgrade buildUpgrade : buildUpgrades) {
						if(buildUpgrade != null && buildUpgrade.buildNumber > 0 && buildUpgrade.upgradeRunnable != null
								&& buildUpgrade.runsAsBackgroundProcessors
								&& isBuildUpgradeStartedButNotYetFinished(activity/*context*/, buildUpgrade.buildNumber)
						) {
							buildUpgrade.run(activity, null);
						}
				}
			} catch (Exception e) {
				GAT.SendExceptionEvent(e);
			}
		}
	}

	/**
	 * Unmodifiable copy of the upgrades chosen by createUpgradePlan. getUpgradeSteps and
	 * hasForegroundUpgrades are read-only queries over the same list that run executes.
	 */
	public static final class UpgradePlan {
		private final List<BuildUpgrade> upgrades;

		private UpgradePlan(List<BuildUpgrade> upgrades) {
			this.upgrades = Collections.unmodifiableList(new ArrayList<>(upgrades));
		}

		/**
		 * Sum of the declared steps. For example, a plan of 978 (3) and 1003 (2) totals 5. This
		 * equals how far run advances the tracker, since a failed upgrade is topped up to its
		 * count.
		 */
		public int getUpgradeSteps() {
			int totalSteps = 0;
			for (BuildUpgrade step : upgrades) {
				totalSteps += step.upgradeSteps;
			}
			return totalSteps;
		}

		/**
		 * True as soon as one selected upgrade is not marked as background; an empty plan gives
		 * false.
		 */
		public boolean hasForegroundUpgrades() {
			for (BuildUpgrade step : upgrades) {
				if (!step.runsAsBackgroundProcessors) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Runs each upgrade in build order. Foreground ad hoc upgrades block here until their
		 * queued work completes; background ones return after enqueuing.
		 */
		public void run(
				final Activity activity,
				final SpinnerProgressTracker foregroundSpinnerProgressTracker
		) {
			for (BuildUpgrade upgrade : upgrades) {
				upgrade.run(activity, foregroundSpinnerProgressTracker);
			}
		}
	}

	/**
	 * One registered migration: its build range, its declared progress steps, its background mode
	 * and its lambda, plus run, which adds the started flag and failure handling around the
	 * lambda.
	 */
	private static class BuildUpgrade {
		int buildNumber;
		/**
		 * Passed with buildNumber to VersionInfo.isUpgradeToAnyOfTheBuildsInIntervalAndAbove. It
		 * is 0 in every entry except one 719 entry, where it is 724.
		 */
		int zeroOrUpToBuildNumber;
		/**
		 * Number of increaseProgress(1) calls the lambda makes. Used for plan totals and for
		 * topping up progress after a failure.
		 */
		int upgradeSteps;
		/**
		 * When true, the lambda hands its work to BackgroundProcessor and the upgrade can be rerun
		 * by runInterruptedBackgroundProcessorUpgrades.
		 */
		boolean runsAsBackgroundProcessors;
		/**
		 * Receives the build number, the background flag, the activity and the tracker, which may
		 * be null.
		 */
		BuildUpgradeConsumer<Integer/*buildNumber*/, Boolean/*runsAsBackgroundProcessors*/, Activity, SpinnerProgressTracker> upgradeRunnable;

			protected BuildUpgrade(
				int buildNumber,
				int zeroOrUpToBuildNumber,
				int upgradeSteps,
				boolean runsAsBackgroundProcessors,
				BuildUpgradeConsumer<Integer/*buildNumber*/, Boolean/*runsAsBackgroundProcessors*/, Activity, SpinnerProgressTracker> upgradeRunnable
		) {
			this.buildNumber = buildNumber;
			this.zeroOrUpToBuildNumber = zeroOrUpToBuildNumber;
			this.upgradeSteps = upgradeSteps;
			this.runsAsBackgroundProcessors = runsAsBackgroundProcessors;
			this.upgradeRunnable = upgradeRunnable;
		}

		protected void run(
				final Activity activity,
				final SpinnerProgressTracker foregroundTracker
		) {
			// Setting the flag before the lambda means a crash midway leaves it set, so the build
			// is selected again. Only the lambda or its processor's finish clears it.
			setBuildUpgradeToStarted(activity, buildNumber);

			// Progress before the lambda, used to work out how many steps it had already advanced
			// if it throws.
			final int initialProgress = (foregroundTracker != null) ? foregroundTracker.getProgress() : 0;
			try {
				upgradeRunnable.run(buildNumber, runsAsBackgroundProcessors, activity, foregroundTracker);
			} catch (Exception e) {
				if(foregroundTracker != null) {
					// Example: upgradeSteps 3 and a throw after the first increase adds 3 - 1 = 2
					// steps, so the tracker ends as if the upgrade had completed.
					final int progressIncrease = foregroundTracker.getProgress() - initialProgress;
					foregroundTracker.increaseProgress(upgradeSteps - progressIncrease).onProgressUpdate(); // Skip the remaining steps of the failed upgrade
				}
				GAT.SendExceptionEvent(e);
			}
		}
	}

	/**
	 * Four-argument callback type for the upgrade lambdas, as java.util.function offers no
	 * four-parameter consumer.
	 */
	@FunctionalInterface private interface BuildUpgradeConsumer<T, U, V, X> {
		void run(T t, U u, V v, X x);
	}
}
