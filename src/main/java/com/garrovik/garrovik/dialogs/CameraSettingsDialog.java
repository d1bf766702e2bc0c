package com.garrovik.garrovik.dialogs;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;

/**
 * Opened by a long tap on the gallery's camera button: lets the user choose whether that button
 * starts the fast camera (index 0) or the precision camera (index 1).
 */
public class CameraSettingsDialog {
	Context context;

	public CameraSettingsDialog(Context context) {
		this.context = context;
	}

	/**
	 * The choice is stored only on the positive button.
	 */
	public void ShowActionDialog() {
		int selectedIndex = AppConfig.isEnabled(UserPreference.CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera) ? 1 : 0;
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(R.string.dialog_fast_camera_settings_title)
				.items(context.getString(R.string.dialog_fast_camera_title), context.getString(R.string.dialog_precision_camera_title))
				.itemsCallbackSingleChoice(selectedIndex, (dlg, itemView, which, text) -> true)
				.negativeText(R.string.dialog_fast_camera_settings_negative)
				.positiveText(R.string.dialog_fast_camera_settings_positive)
				.onPositive((dlg, which) -> AppConfig.set(UserPreference.CameraButtonInGalleryStartsPrecisionCameraInsteadOfFastCamera, dlg.getSelectedIndex() == 1))
				.build();
		try {
			dialog.show();
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}
}
