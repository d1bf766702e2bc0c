package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;

/**
 * Screen settings of the media viewer: caption style and colour, and whether the details bar shows
 * below the item. The boxes start from the stored settings; saving is left to the button callback.
 * Attach the callback before build().
 */
public class MediaItemScreenSettingsDialog
{
	private MaterialDialog materialDialog;
	private final Context context;
	private MaterialDialog.SingleButtonCallback buttonCallback;

	View rootView;

	public MediaItemScreenSettingsDialog(final Context context)
	{
		this.context = context;
	}

	public void SetRootView(View rootView)
	{
		this.rootView = rootView;
	}

	public void attachButtonCallback(final MaterialDialog.SingleButtonCallback callback)
	{
		buttonCallback = (dialog, which) -> {
			callback.onClick(dialog, DialogAction.POSITIVE);
			GAT.sendEvent("Media", "ScreenSettingsSave");
		};
	}

	public void build()
	{
		materialDialog = new MaterialDialog.Builder(context)
				.title(R.string.dialog_media_item_screen_settings_title)
				.customView(R.layout.dialog_media_item_screen_settings, true)
				.positiveText(R.string.dialog_adjust_grid_positive)
				.onPositive(buttonCallback)
				.negativeText(R.string.dialog_adjust_grid_negative)
				.build();

		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionShowCentered)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionHorizontallyCentered));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionTwoLines)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionOnTwoLines));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionLargeFont)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionWithLargeFont));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionRemoveDarkBackground)).setChecked(AppConfig.isEnabled(UserPreference.RemoveDarkBackgroundOfCaption));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_showDetailsBelowItem)).setChecked(AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem));
		GalleryScreenSettingsDialog.checkCaptionColor(context, (RadioGroup) materialDialog.findViewById(R.id.radioGroup_captionColor));
	}

	/**
	 * If build() has not run, the resulting exception is reported rather than thrown.
	 */
	public void show()
	{
		try
		{
			materialDialog.show();
		}
		catch (Exception e)
		{
			GAT.SendExceptionEvent(e);
		}
	}
}
