/*
 * Shows a dialog of camera settings switches and a storage-saver seek bar; each control appears
 * only when its AppFeature is enabled and is preset from the stored UserPreference. The positive
 * button reads the controls back, writes only the values that differ from the stored ones and
 * sends one analytics event per change. It then tells the optional OnSettingsSavedInterface
 * whether a video-sound or storage-saver value changed. Setup and showing run inside one try
 * block, so a missing view stops the dialog from appearing and is reported to GAT instead.
 */
package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.imageprocessing.BitmapUtils;

public class FastCameraSettingsDialog  {
	/**
	 * Called once per positive press, with true only when video sound, storage saver mode or its
	 * factor was rewritten.
	 */
	public interface OnSettingsSavedInterface {
		public void onSettingsSaved(boolean changedSettings);
	};

	Context context;

	public FastCameraSettingsDialog(Context context) {
		this.context = context;
	}

	/**
	 * Builds the dialog first, then presets the controls, then shows it; the positive lambda looks
	 * up its views again through dlg.
	 */
	public void ShowActionDialog(OnSettingsSavedInterface onSettingsSavedInterface) {
		String title = context.getString(R.string.dialog_fast_camera_settings_title);
		MaterialDialog dialog = new MaterialDialog.Builder(context)
				.title(title)
				.customView(R.layout.dialog_fast_camera_settings, true)
				.negativeText(R.string.dialog_fast_camera_settings_negative)
				.positiveText(R.string.dialog_fast_camera_settings_positive)
				.cancelable(false)
				.onPositive((dlg, which) -> {
					SwitchMaterial switchCameraDateAndTimeStamp = (SwitchMaterial)dlg.findViewById(R.id.switch_camera_date_and_time_stamp);
					SwitchMaterial switchCameraSounds           = (SwitchMaterial)dlg.findViewById(R.id.switch_camera_sounds);
					SwitchMaterial switchCameraNoRecordVideoSound = (SwitchMaterial)dlg.findViewById(R.id.record_video_sound);
					SwitchMaterial switchCameraStorageSaverMode = (SwitchMaterial)dlg.findViewById(R.id.switch_camera_storage_saver_mode);
					SeekBar seekbar_StorageSaverFactor = (SeekBar)dlg.findViewById(R.id.seekBar_StorageSaverFactor);

					// only changes to video sound and storage saver settings are reported as changed
					boolean somethingChanged = false;
					// Each block runs only when its feature is enabled, matching the setup that
					// hides disabled controls, so hidden switches are never read.
					if(AppConfig.isEnabled(AppFeature.CameraSounds)) {
						// Writing only on a difference leaves unchanged preferences untouched and
						// sends no event for them.
						if (AppConfig.isEnabled(UserPreference.CameraSounds) != switchCameraSounds.isChecked()) {
							if (switchCameraSounds.isChecked()) {
								GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_TurnSoundsOn);
							} else {
								GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_TurnSoundsOff);
							}
							AppConfig.set(UserPreference.CameraSounds, switchCameraSounds.isChecked());
						}
					}
					if(AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp)) {
						if (AppConfig.isEnabled(UserPreference.StampDateAndTimeOnTakenPhotos) !=
								switchCameraDateAndTimeStamp.isChecked()) {
							if (switchCameraDateAndTimeStamp.isChecked()) {
								GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_TurnDateTimeStampOn);
							} else {
								GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_TurnDateTimeStampOff);
							}

							AppConfig.set(UserPreference.StampDateAndTimeOnTakenPhotos, switchCameraDateAndTimeStamp.isChecked());
						}
					}
					if(AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording)) {
						if (AppConfig.isEnabled(UserPreference.DoNotRecordVideoSound) !=
								switchCameraNoRecordVideoSound.isChecked()) {
							somethingChanged = true;
							// The switch means do not record sound, so a checked switch sends the
							// sound-off event.
							if (switchCameraNoRecordVideoSound.isChecked()) {
								GAT.sendEvent(GAT.CAT_CameraFast,GAT.ACT_TurnVideoSoundOff);
							} else {
								GAT.sendEvent(GAT.CAT_CameraFast,GAT.ACT_TurnVideoSoundOn);
							}
							AppConfig.set(UserPreference.DoNotRecordVideoSound, switchCameraNoRecordVideoSound.isChecked());
						}
					}
					if (AppConfig.isEnabled(AppFeature.CameraStorageSaverMode)) {
						if (AppConfig.isEnabled(UserPreference.StorageSaverMode) != switchCameraStorageSaverMode.isChecked()) {
							somethingChanged = true;
							if (switchCameraStorageSaverMode.isChecked()){
								GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_TurnStorageSaverModeOn);
							} else {
								GAT.sendEvent(GAT.CAT_CameraFast,GAT.ACT_TurnStorageSaverModeOff);
							}
							AppConfig.set(UserPreference.StorageSaverMode, switchCameraStorageSaverMode.isChecked());
						}

						// Compared against the raw stored value, not the clamped one shown on the
						// seek bar, so a stored value outside the bar's range always counts as a
						// change and is replaced by the bar's value; the factor is saved even
						// while the storage saver switch is off.
						int currentUserDownsamplingFactor = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
						if (currentUserDownsamplingFactor != seekbar_StorageSaverFactor.getProgress()) {
							somethingChanged = true;

							int newValue = seekbar_StorageSaverFactor.getProgress();
							// The new factor is appended to the event action string.
							GAT.sendEvent(GAT.CAT_CameraFast, GAT.ACT_SetDownscaleFactorTo + newValue);
							AppConfig.setInt(UserPreference.DownscalingFactorOfStorageSaverMode,
									newValue);
						}
					}
					// A null listener is allowed; the settings are saved either way.
					if(null != onSettingsSavedInterface)
						onSettingsSavedInterface.onSettingsSaved(somethingChanged);
			}).build();

		try {
			SwitchMaterial switchCameraDateAndTimeStamp = (SwitchMaterial)dialog.findViewById(
					R.id.switch_camera_date_and_time_stamp);
			SwitchMaterial switchCameraSounds = (SwitchMaterial)dialog.findViewById(
					R.id.switch_camera_sounds);
			SwitchMaterial switchCameraNoRecordVideoSound = (SwitchMaterial)dialog.findViewById(
					R.id.record_video_sound);
			SwitchMaterial switchCameraStorageSaverMode = (SwitchMaterial)dialog.findViewById(R.id.switch_camera_storage_saver_mode);
			TextView txtViewSwitchCameraStorageSaverMode = (TextView)dialog.findViewById(R.id.textView_camera_storage_saver_mode_explanation);

			LinearLayout linearLayout_SeekBarStorageSaverFactor = (LinearLayout)dialog.findViewById(R.id.linearLayout_SeekBarStorageSaverFactor);
			TextView textView_SeekBarStorageSaverFactorValueQuality = (TextView)dialog.findViewById(R.id.textView_SeekBarStorageSaverFactorValueQuality);
			TextView textView_SeekBarStorageSaverFactorValueSaving	= (TextView)dialog.findViewById(R.id.textView_SeekBarStorageSaverFactorValueSaving);
			SeekBar seekbar_StorageSaverFactor = (SeekBar)dialog.findViewById(R.id.seekBar_StorageSaverFactor);

			if(AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp))
				switchCameraDateAndTimeStamp.setChecked(AppConfig.isEnabled(UserPreference.StampDateAndTimeOnTakenPhotos));
			else
				switchCameraDateAndTimeStamp.setVisibility(View.GONE);

			if(AppConfig.isEnabled(AppFeature.CameraSounds))
				switchCameraSounds.setChecked(AppConfig.isEnabled(UserPreference.CameraSounds));
			else
				switchCameraSounds.setVisibility(View.GONE);

			if(AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording))
				switchCameraNoRecordVideoSound.setChecked(AppConfig.isEnabled(UserPreference.DoNotRecordVideoSound));
			else
				switchCameraNoRecordVideoSound.setVisibility(View.GONE);

			if(AppConfig.isEnabled(AppFeature.CameraStorageSaverMode)) {
				boolean storageSaverModeEnabled = AppConfig.isEnabled(UserPreference.StorageSaverMode);
				switchCameraStorageSaverMode.setChecked(storageSaverModeEnabled);

				// INVISIBLE rather than GONE keeps the seek bar row's space, so toggling the
				// switch does not resize the dialog.
				linearLayout_SeekBarStorageSaverFactor.setVisibility(storageSaverModeEnabled ? View.VISIBLE : View.INVISIBLE);
				switchCameraStorageSaverMode.setOnCheckedChangeListener((buttonView, isChecked) -> {
					try {
						linearLayout_SeekBarStorageSaverFactor.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
					} catch (Exception e) {
						GAT.SendExceptionEvent(e);
					}
				});

				int currentUserDownsamplingFactor = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
				// Clamped into the seek bar's range before display: with a max of 4, a stored 7
				// shows as 4 and a stored -2 shows as 0.
				currentUserDownsamplingFactor = currentUserDownsamplingFactor < 0 ? 0 : currentUserDownsamplingFactor;
				currentUserDownsamplingFactor = currentUserDownsamplingFactor > seekbar_StorageSaverFactor.getMax() ? seekbar_StorageSaverFactor.getMax() : currentUserDownsamplingFactor;
				seekbar_StorageSaverFactor.setProgress(currentUserDownsamplingFactor);
				textView_SeekBarStorageSaverFactorValueQuality.setText(BitmapUtils.mapDownscaleFactorCodeToDownscaleLabel(currentUserDownsamplingFactor));
				textView_SeekBarStorageSaverFactorValueSaving.setText(BitmapUtils.mapDownscaleFactorCodeToDownscaleSavingLabel(currentUserDownsamplingFactor));

				// The labels follow the bar live; the value is saved only by the positive button.
				seekbar_StorageSaverFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						textView_SeekBarStorageSaverFactorValueQuality.setText(BitmapUtils.mapDownscaleFactorCodeToDownscaleLabel(progress));
						textView_SeekBarStorageSaverFactorValueSaving.setText(BitmapUtils.mapDownscaleFactorCodeToDownscaleSavingLabel(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});
			} else {
				// The explanation text and the factor row are hidden along with the switch.
				switchCameraStorageSaverMode.setVisibility(View.GONE);
				txtViewSwitchCameraStorageSaverMode.setVisibility(View.GONE);

				linearLayout_SeekBarStorageSaverFactor.setVisibility(View.GONE);
			}
			dialog.show();
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}
}
