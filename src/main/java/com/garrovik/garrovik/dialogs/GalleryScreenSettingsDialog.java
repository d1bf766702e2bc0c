/*
 * Presets the grid and caption display controls from stored settings and leaves the saving to the
 * caller. The caller constructs the dialog, attaches callbacks, then calls build() with the
 * current span counts and finally show(). build() inflates the custom layout, clamps each span
 * count into its seek bar's range and binds each seek bar to a label showing the span count. The
 * positive callback receives the dialog itself, so it reads the chosen values from these controls.
 */
package com.garrovik.garrovik.dialogs;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;

/**
 * Wraps a MaterialDialog with two seek bars for the grid span count (portrait and landscape), the
 * date-taken, file name and caption style checkboxes, the caption colour and the long-tap switch,
 * all preset from the stored settings. Attach callbacks before build(), because build() hands the current callback
 * fields to the builder.
 */
public class GalleryScreenSettingsDialog
{
	private MaterialDialog materialDialog;
	private final Context context;
	/**
	 * Null until attachButtonCallback runs; build() hands the builder whatever value is here at
	 * that moment.
	 */
	private MaterialDialog.SingleButtonCallback buttonCallback;
	private MaterialDialog.SingleButtonCallback negativeButtonCallback;

	View rootView;

	public GalleryScreenSettingsDialog(final Context context)
	{
		this.context = context;
	}

	/**
	 * Always reports POSITIVE, whichever button fired, and sends the save event only after the
	 * caller's callback returns.
	 */
	private void callCallback(MaterialDialog.SingleButtonCallback callback, MaterialDialog dialog)
	{
		callback.onClick(dialog, DialogAction.POSITIVE);
		GAT.sendEvent("Gallery", "AdjustGridSave");
	}

	public void SetRootView(View rootView)
    {
        this.rootView = rootView;
    }

	/**
	 * Forwards to the Context overload; both store the same wrapped callback.
	 */
	public void attachButtonCallback(final Activity activity, final MaterialDialog.SingleButtonCallback callback)
	{
		attachButtonCallback((Context) activity,callback);
	}

	public void attachButtonCallback(final Context context, final MaterialDialog.SingleButtonCallback callback)
	{
		buttonCallback = (dialog, which) -> {
			callCallback(callback, dialog);
		};
	}

	public void attachNegativeButtonCallback(final Context context, final MaterialDialog.SingleButtonCallback callback)
	{
		// Unlike the positive wrapper, this passes the button through unchanged and sends no
		// event.
		negativeButtonCallback = (dialog, which) -> {
			callback.onClick(dialog, which);
		};
	}

	/**
	 * Seek bar progress is the span count minus one, so progress 0 means one column; portrait is
	 * preset from actualItemsInPortrait, landscape from selectedItemsInLandscape.
	 */
	public void build(int actualItemsInLandscape, int actualItemsInPortrait, int selectedItemsInLandscape)
	{
		String title = context.getString(R.string.dialog_adjust_grid_title);
		String postiveText = context.getString(R.string.dialog_adjust_grid_positive);

		// Not cancelable, so the dialog closes only through its buttons and one of the two
		// callbacks always sees the result.
		MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
				.title(title)
				.cancelable(false)
				.customView(R.layout.dialog_adjust_grid,true)
				.positiveText(postiveText)
				.onPositive(buttonCallback)
				.negativeText(R.string.dialog_adjust_grid_negative)
				.onNegative(negativeButtonCallback);

		// The custom view exists only after build(), so every findViewById below must follow this
		// call.
		materialDialog = builder.build();

		// find View elements for portrait
		SeekBar seekBarAdjustGridSpanCountPortrait = (SeekBar) materialDialog.findViewById(R.id.seekBar_AdjustGridSpanCountPortrait);
		// Set correct data set at creating the dialog and not after view will be appeared
		int progress = actualItemsInPortrait - 1;
		// Clamps into the bar's range: a count of 0 gives progress -1, raised to 0 (label 1); with
		// max 5, a count of 9 gives progress 8, lowered to 5 (label 6).
		if (progress < 0)
			progress = 0;
		else if(progress > seekBarAdjustGridSpanCountPortrait.getMax())
			progress = seekBarAdjustGridSpanCountPortrait.getMax();

		// Set before the listener is attached, so no change callback fires here and the label is
		// set by hand just below.
		seekBarAdjustGridSpanCountPortrait.setProgress(progress);
		final TextView textViewSeekBarPortraitValue = (TextView) materialDialog.findViewById(R.id.textView_SeekBarPortraitValue);
		textViewSeekBarPortraitValue.setText(String.valueOf(progress+1));

		seekBarAdjustGridSpanCountPortrait.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Keeps the label in step with the bar as the span count, not the raw progress.
				textViewSeekBarPortraitValue.setText(String.valueOf(progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}
		});

		// find View elements for landscape
		SeekBar seekBarAdjustGridSpanCountLandscape = (SeekBar) materialDialog.findViewById(R.id.seekBar_AdjustGridSpanCountLandscape);
		// Set correct data set at creating the dialog and not after view will be appeared
		progress = selectedItemsInLandscape - 1;
		// Same clamp as for portrait, against the landscape bar's own maximum.
		if (progress < 0)
			progress = 0;
		else if(progress > seekBarAdjustGridSpanCountLandscape.getMax())
			progress = seekBarAdjustGridSpanCountLandscape.getMax();

		seekBarAdjustGridSpanCountLandscape.setProgress(progress);
		final TextView textViewSeekBarLandscapeValue = (TextView) materialDialog.findViewById(R.id.textView_SeekBarLandscapeValue);
		textViewSeekBarLandscapeValue.setText(String.valueOf(progress+1));

		seekBarAdjustGridSpanCountLandscape.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				textViewSeekBarLandscapeValue.setText(String.valueOf(progress + 1));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// do nothing
			}
		});

		// Each checkbox shows the stored preference; changes are not written back here.
		final CheckBox checkBoxShowDateTaken = (CheckBox) materialDialog.findViewById(R.id.checkBox_showDateTaken);
		boolean show = AppConfig.isEnabled(UserPreference.ShowDateTakenOnThumbnailsInGallery);
		checkBoxShowDateTaken.setChecked(show);
		((CheckBox) materialDialog.findViewById(R.id.checkBox_showFilename)).setChecked(AppConfig.isEnabled(UserPreference.ShowFilenameOnThumbnailsInGallery));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionShowCentered)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionHorizontallyCentered));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionTwoLines)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionOnTwoLines));
		((CheckBox) materialDialog.findViewById(R.id.checkBox_captionLargeFont)).setChecked(AppConfig.isEnabled(UserPreference.ShowCaptionWithLargeFont));
		// Shared with the media viewer dialog so both pick the same swatch for a stored colour.
		checkCaptionColor(context, (RadioGroup) materialDialog.findViewById(R.id.radioGroup_captionColor));

		SwitchMaterial switchLongTapToSelect = (SwitchMaterial) materialDialog.findViewById(R.id.switch_long_tap_to_select);
		switchLongTapToSelect.setChecked(AppConfig.isEnabled(UserPreference.LongTapToSelectInGallery));
		// The switch is preset even when the feature hides it, so a callback reading it still gets
		// the stored value.
		switchLongTapToSelect.setVisibility(AppConfig.isEnabled(AppFeature.GalleryScreenSettingsShowLongTapToSelectSwitch) ? View.VISIBLE : View.GONE);

		// Counted once per build, whether or not show() follows.
		GAT.sendEvent("Gallery", "AdjustGrid");
	}

	/**
	 * Checks the swatch whose tint is the stored caption colour. Stored white shows as the
	 * near-white swatch, the reverse of what the save callbacks do.
	 */
	static void checkCaptionColor(Context context, RadioGroup radioGroup)
	{
		int color = AppConfig.getInt(UserPreference.CaptionFontColor);
		// Stored pure white is matched against the near-white swatch's tint, e.g. pure white
		// selects the faked white button.
		if (color == ContextCompat.getColor(context, R.color.pure_white))
			color = ContextCompat.getColor(context, R.color.color_picker_faked_white);
		// Every child is set explicitly, so at most one swatch stays checked; a colour with no
		// matching tint leaves none checked.
		for (int i = 0; i < radioGroup.getChildCount(); i++)
		{
			RadioButton radioButton = (RadioButton) radioGroup.getChildAt(i);
			radioButton.setChecked(radioButton.getButtonTintList() != null && radioButton.getButtonTintList().getDefaultColor() == color);
		}
	}

	public void dismiss()
	{
		// Safe to call before build(); it then does nothing.
		if(materialDialog != null)
			materialDialog.dismiss();
	}

	public void show()
	{
		// Calling show() before build() throws on the null dialog; the exception is reported, not
		// rethrown.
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
