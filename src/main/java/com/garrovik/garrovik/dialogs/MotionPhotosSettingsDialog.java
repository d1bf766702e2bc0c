package com.garrovik.garrovik.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;

/**
 * Settings of motion photos, opened from the motion icon: whether they play by themselves when
 * shown. A change is stored at once.
 */
public class MotionPhotosSettingsDialog
{
	private MaterialDialog materialDialog;
	private final Context context;

	View rootView;

	public MotionPhotosSettingsDialog(final Context context)
	{
		this.context = context;
	}

	public void SetRootView(View rootView)
	{
		this.rootView = rootView;
	}

	/**
	 * Uses the activity when there is one, else the context given to the constructor.
	 */
	public void build(Activity activity)
	{
		materialDialog = new MaterialDialog.Builder(activity != null ? activity : context)
				.title(R.string.dialog_motion_photos_settings_title)
				.checkBoxPromptRes(R.string.dialog_motion_photos_settings_auto_play, AppConfig.isEnabled(UserPreference.AutoPlayMotionPhotos),
						(compoundButton, checked) -> {
							AppConfig.set(UserPreference.AutoPlayMotionPhotos, checked);
							GAT.sendEvent(GAT.CAT_Image, checked ? "MotionPhotoAutoPlayOn" : "MotionPhotoAutoPlayOff");
						})
				.positiveText(R.string.button_close)
				.build();
	}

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
