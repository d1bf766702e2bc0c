/*
 * Collects the item's details into label and value lines, skips missing ones, and shows them as
 * the content of a dialog. The dialog's checkbox starts from the stored preference for the details
 * bar, and each change of it is passed to whatever listener is attached at that moment. Errors
 * from show() are reported rather than thrown.
 */
package com.garrovik.garrovik.dialogs;

import android.widget.CompoundButton;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.fragments.MediaFragment;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.Location;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.Locale;

/**
 * Details of one media item (name, folder, date taken, size, dimensions, duration, type, place,
 * storage saver saving), one per line, with a box for showing the details bar below the item.
 * Call build() before attachCheckboxListener(). The fragment and the map flag of the caller are
 * not needed for this.
 */
public class MediaItemDetailsDialog
{
	private final MediaActivity mediaActivity;
	private final MediaItem mediaItem;
	private MaterialDialog materialDialog;
	/**
	 * Read on every checkbox change, so a listener set or replaced after build() still gets
	 * events; while it is null, changes are ignored.
	 */
	private CompoundButton.OnCheckedChangeListener checkboxListener;

	public MediaItemDetailsDialog(MediaActivity mediaActivity, MediaFragment mediaFragment, MediaItem mediaItem, boolean isComingFromMapActivity)
	{
		this.mediaActivity = mediaActivity;
		this.mediaItem = mediaItem;
	}

	public void build()
	{
		StringBuilder details = new StringBuilder();
		appendLine(details, R.string.media_item_details_name, mediaItem.getName());
		Location location = UFS.currentLocation();
		// The folder line needs a current location and a folder for the parent id; without either,
		// the line is left out.
		MediaFolder folder = location != null ? location.apiGetFolder(mediaActivity, mediaItem.getParentId()) : null;
		if (folder != null)
			appendLine(details, R.string.media_item_details_folder, folder.getDisplayName());
		appendLine(details, R.string.media_item_details_date_taken, mediaItem.getDateTakenNonNull());
		appendLine(details, R.string.media_item_details_size, Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), mediaItem.getSize()));
		// Shown only when both sides are known, e.g. "4000 × 3000"; a width or height of 0 drops
		// the line.
		if (mediaItem.getWidth() > 0 && mediaItem.getHeight() > 0)
			appendLine(details, R.string.media_item_details_dimensions, mediaItem.getWidth() + " \u00D7 " + mediaItem.getHeight());
		if (mediaItem.isVideo())
			appendLine(details, R.string.media_item_details_duration, Utils.formatVideoDurationAsText(mediaItem.getDuration()));
		appendLine(details, R.string.media_item_details_type, mediaItem.getMimeType());
		if (mediaItem.hasValidGeoCoordinates())
			appendLine(details, R.string.media_item_details_location, mediaItem.getGeoLocationString(Locale.getDefault()));
		if (mediaItem.hasValidLocaleAddress())
			appendLine(details, R.string.media_item_details_address, mediaItem.getAddressString(mediaActivity));
		if (mediaItem.isDownscaledByStorageSaverMode())
			appendLine(details, R.string.media_item_details_storage_saver, mediaItem.getIntPercentsSavedByStorageSaverMode() + "\u00A0%");

		// trim() removes the newline left after the last line.
		materialDialog = new MaterialDialog.Builder(mediaActivity)
				.title(R.string.dialog_media_item_details_title)
				.content(details.toString().trim())
				.checkBoxPromptRes(R.string.media_item_details_show_below_item, AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem),
						(compoundButton, checked) -> {
							if (checkboxListener != null)
								checkboxListener.onCheckedChanged(compoundButton, checked);
						})
				.positiveText(R.string.button_close)
				.build();
	}

	/**
	 * Empty values leave their line out.
	 */
	private void appendLine(StringBuilder details, int labelResId, String value)
	{
		// The value fills the label resource's format argument, and each kept line ends with a
		// newline.
		if (value != null && !value.isEmpty())
			details.append(mediaActivity.getString(labelResId, value)).append('\n');
	}

	public void attachCheckboxListener(CompoundButton.OnCheckedChangeListener checkboxListener)
	{
		this.checkboxListener = checkboxListener;
	}

	public void show()
	{
		try
		{
			// Before build(), materialDialog is null, and the resulting NullPointerException is
			// reported instead of thrown.
			materialDialog.show();
		}
		catch (Exception e)
		{
			GAT.SendExceptionEvent(e);
		}
	}
}
