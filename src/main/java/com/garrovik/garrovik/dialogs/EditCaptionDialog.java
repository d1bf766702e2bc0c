/*
 * Shows a material dialog whose text field edits a caption or tag text, chosen by a use case, with
 * an optional row of tag suggestion chips and an optional row of the selected items' current tags.
 * showActionDialog builds the dialog, ties the text field to a live-data query and creates a
 * TagPickerBoundToLiveData on that query. The picker reports back through
 * onTagPickerItemsRefreshed, which merges its results into the suggestion chips on the UI thread.
 * Tapping a suggestion chip rewrites the query part of the text, and tapping a current-tag chip
 * toggles a strike-through deletion mark that isTagChipMarkedForDeletion reads back. The positive
 * callback must be attached before showActionDialog, because the builder takes it then.
 */
package com.garrovik.garrovik.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapters.TagPickerBoundToLiveData;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Substring;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.viewmodels.TrackableMutableLiveData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 	This class provides a dialog with fields to edit either one or multiple captions, or the tags of multiple items.
 */
public class EditCaptionDialog implements TagPickerBoundToLiveData.OnItemsQueriedListener {
	/**
	 * Selects the hint text shown in the caption field; only MultipleItemsEditTags also shows the
	 * current-tags row.
	 */
	public enum UseCase {
		SingleItemEditCaption,
		MultipleItemsEditCommonCaption,
		MultipleItemsEditCaptionReplace,
		MultipleItemsEditCaptionAdd,
		MultipleItemsEditTags
	}

	/**
	 * Created only when the tag picker feature is enabled and its chip group exists; otherwise it
	 * stays null and suggestion chip clicks return early.
	 */
	TagPickerBoundToLiveData tagPicker = null;
	ChipGroup tagPickerChipGroup = null;
	Context context;
	EditText editTextMediaCaption = null;
	UseCase useCase;
	/**
	 * Sorted by toString in the tags constructor; when null or empty, the current-tags row is
	 * hidden.
	 */
	ArrayList<Tag> currentTags = null;
	ChipGroup currentTagsOfSelectedItemsChipGroup = null;
	/**
	 * Text color of the first current-tag chip, captured lazily; -1 means not yet captured, and in
	 * that case deletion marks change only the strike-through, not the color.
	 */
	int defaultChipColor = -1;

	/**
	 * Caption use cases; currentTags stays null here, so no current-tags row appears.
	 */
	public EditCaptionDialog(Context context, UseCase useCase) {
		this.context = context;
		this.useCase = useCase;
	}

	/**
	 * Tags only, nothing else, to edit
	 */
	public EditCaptionDialog(Context context, ArrayList<Tag> currentTags) {
		this.context = context;
		useCase = UseCase.MultipleItemsEditTags;
		this.currentTags = currentTags;
		// List.sort reorders the caller's list in place, so the caller's list is alphabetical by
		// toString afterwards as well.
		if(currentTags != null)
			currentTags.sort(Comparator.comparing(tag -> tag.toString()));
	}

	/**
	 * Read when showActionDialog builds the dialog, so it must be attached before that call; if it
	 * is still null then, the builder receives null for onPositive.
	 */
	private MaterialDialog.SingleButtonCallback positiveButtonCallback;

	public void attachPositiveButtonCallback(MaterialDialog.SingleButtonCallback _positiveButtonCallback) {
		positiveButtonCallback = _positiveButtonCallback;
	}

	/**
	 * Holds the current field text; it is created only when the caption field is found, and it is
	 * handed to the tag picker as its query.
	 */
	private TrackableMutableLiveData<String> query;

	/**
	 * context must be an Activity, because it is cast for the dark-mode checks, the tag picker and
	 * runOnUiThread; a null or empty mediaCaption focuses the field and forces the keyboard open.
	 */
	public void showActionDialog(String mediaCaption) {
		// outside of dark mode the dialog gets a light theme wrapper
		Context correctContext;
		if(Utils.isDarkModeEnabled((Activity) context))
			correctContext = context;
		else
			correctContext = new ContextThemeWrapper(context, R.style.Garrovik_LightMaterialDialogFix);

		MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(correctContext)
				.customView(R.layout.dialog_edit_media_caption, true)
				.positiveText(R.string.dialog_adjust_grid_positive)
				.negativeText(R.string.dialog_folder_edit_negative)
				.cancelable(false)
				.onPositive(positiveButtonCallback);
		// Light mode gets a white background with a black title, and dark mode gets a dark gray
		// background with cyan buttons.
		if(!Utils.isDarkModeEnabled((Activity) context))
		{
			dialogBuilder.backgroundColor(Color.WHITE)
					.titleColor(Color.BLACK);
		}
		else {
			dialogBuilder.backgroundColor(Color.DKGRAY)
					.titleColor(Color.WHITE)
					.positiveColor(ContextCompat.getColor(context, R.color.dark_theme_button_cyan))
					.negativeColor(ContextCompat.getColor(context, R.color.dark_theme_button_cyan));
		}
		final MaterialDialog dialog = dialogBuilder.build();

		editTextMediaCaption  = (EditText)dialog.findViewById(R.id.editText_media_caption);
		if(null != editTextMediaCaption) {
			editTextMediaCaption.setText(mediaCaption);
			query = new TrackableMutableLiveData<>(mediaCaption);
			// Every use case sets a hint: the single and common caption cases depend on the
			// TagHintInEditCaptionField feature, and the tags case depends on whether the items
			// already have tags.
			switch(useCase) {
				case SingleItemEditCaption:
				case MultipleItemsEditCommonCaption:
					if(!AppConfig.isEnabled(AppFeature.TagHintInEditCaptionField)) {
						editTextMediaCaption.setHint(R.string.dialog_edit_caption_add_caption_hint);
					} else {
						editTextMediaCaption.setHint(R.string.dialog_edit_caption_add_caption_and_tags_hint);
					}
					break;
				case MultipleItemsEditCaptionAdd:
					editTextMediaCaption.setHint(R.string.dialog_edit_caption_add_text_to_existing_hint);
					break;
				case MultipleItemsEditCaptionReplace:
					editTextMediaCaption.setHint(R.string.dialog_edit_caption_replace_caption_and_tags_hint);
					break;
				case MultipleItemsEditTags:
					if(null != currentTags && !currentTags.isEmpty()) {
						editTextMediaCaption.setHint(R.string.dialog_edit_caption_add_further_tags_hint);
					} else {
						editTextMediaCaption.setHint(R.string.dialog_edit_caption_add_tags_hint);
					}
			}
			if(Utils.isDarkModeEnabled((Activity) context))
				editTextMediaCaption.setTextColor(Color.WHITE);
			if(null == mediaCaption || mediaCaption.isEmpty()) {
				editTextMediaCaption.requestFocus();
				Utils.ForceShowKeyboard(dialog);
			}

			editTextMediaCaption.addTextChangedListener(new TextWatcher() {
							@Override
							public void beforeTextChanged(CharSequence s, int start, int count, int after) {

							}

							@Override
							public void onTextChanged(CharSequence s, int start, int before, int count) {

							}

							@Override
							public void afterTextChanged(Editable s) {
								// Each edit pushes the full text into query, which drives the tag
								// picker's search.
								query.setValue(s.toString());
							}
						});
		}


		HorizontalScrollView hsv = (HorizontalScrollView)dialog.findViewById(R.id.horizontalScrollViewAllAvailableTags);
		if(null != hsv) {
			if (!AppConfig.isEnabled(AppFeature.TagPickerInEditCaptionDialog)) {
				hsv.setVisibility(View.GONE);
			} else {
				tagPickerChipGroup = (ChipGroup)dialog.findViewById(R.id.chipGroupAllAvailableTags);
				if(null != tagPickerChipGroup) {
					hsv.setVisibility(View.VISIBLE);
					tagPickerChipGroup.setVisibility(View.VISIBLE);

					// The empty, unclickable, invisible placeholder chip comes first; an invisible
					// view keeps its layout space, so the row keeps its height while there are no
					// suggestions, and the merge skips the chip by its empty text.
					Chip chip = newChipForTagPicker("");
					chip.setClickable(false);
					chip.setVisibility(View.INVISIBLE);
					tagPickerChipGroup.addView(chip);

					tagPicker = new TagPickerBoundToLiveData((Activity) context, query, true);
					tagPicker.setOnItemsQueriedListener(this);
				}
			}
		}

		LinearLayout ll = (LinearLayout)dialog.findViewById(R.id.linearLayoutCurrentTagsOfSelectedItems);
		if(null != ll) {
			// Each current tag becomes a chip with a visible close icon, which means not marked
			// for deletion.
			if (useCase == UseCase.MultipleItemsEditTags && currentTags != null && !currentTags.isEmpty()) {
					currentTagsOfSelectedItemsChipGroup = (ChipGroup)dialog.findViewById(R.id.chipGroupCurrentTagsOfSelectedItems);
					if(null != currentTagsOfSelectedItemsChipGroup) {
						ll.setVisibility(View.VISIBLE);
						currentTagsOfSelectedItemsChipGroup.setVisibility(View.VISIBLE);

						Chip chip;
						for(Tag tag : currentTags) {
							chip = newChipForCurrentTagViewer(tag.toString());
							currentTagsOfSelectedItemsChipGroup.addView(chip);
						}
					}
			} else {
				ll.setVisibility(View.GONE);
			}
		}

		// Failures while showing are reported to GAT rather than thrown; the analytics event is
		// sent only after a successful show.
		try {
			dialog.show();
			GAT.sendEvent(GAT.CAT_Media, "EditCaptionDialog");
		} catch (Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}

	@Override
	public void onTagPickerItemsRefreshed() { // TAKE CARE: THIS MAY BE CALLED FROM ANOTHER THREAD !!!
		((Activity)context).runOnUiThread(() -> {
			if(null != tagPickerChipGroup) {
				List<Tag> resultList = tagPicker != null ? tagPicker.getResultList() : new ArrayList<>();
				int resultItemsCount = (null != resultList) ? resultList.size() : 0;

				// merge the sorted result list into the chips; an empty placeholder chip is skipped
				int resultIndex = 0, chipIndex = 0;
				String tagString = null;
				String chipText;
				Chip chip;
				int chipCount = tagPickerChipGroup.getChildCount();
				// Two-pointer walk that expects chips and results both in ascending string order.
				// Example: chips [placeholder, a, c] and results [a, b]. The placeholder is
				// skipped; a equals a, so both advance; b sorts before c, so a chip b is inserted
				// before c; the results are then used up, so c is removed, leaving [placeholder,
				// a, b].
				while(true) {
					if(resultIndex < resultItemsCount || chipIndex < chipCount) {
						if(chipIndex < chipCount) {
							chip = null;
							try {
								chip = (Chip)tagPickerChipGroup.getChildAt(chipIndex);
							} catch (Exception e) {
								GAT.SendExceptionEvent(e);
							}
							if(null != chip) {
								try {
									chipText = chip.getText().toString();
								} catch (Exception e) {
									chipText = null;
									GAT.SendExceptionEvent(e);
								}
								if(null == chipText || chipText.isEmpty()) {
									++chipIndex;
								} else {
									// Results are used up, so every remaining non-empty chip is
									// stale and is removed without advancing chipIndex.
									if(resultIndex >= resultItemsCount) {
										tagPickerChipGroup.removeViewAt(chipIndex);
										--chipCount;
									} else {
										try {
											tagString = resultList.get(resultIndex).toString();
										} catch (Exception e) {
											tagString = null;
											GAT.SendExceptionEvent(e);
										}

										if(null != tagString && !tagString.isEmpty()) {
											// A positive result means the chip's text sorts before
											// the current result, so no result matches the chip
											// and it is removed; a negative result means the
											// result has no chip yet, so one is inserted at
											// chipIndex.
											int compareResult = tagString.compareTo(chipText);
											if (0 == compareResult) {
												++resultIndex;
												++chipIndex;
											} else if(0 < compareResult) {
												tagPickerChipGroup.removeViewAt(chipIndex);
												--chipCount;
											} else {
												chip = newChipForTagPicker(tagString);
												tagPickerChipGroup.addView(chip, chipIndex);
												++resultIndex;
												++chipIndex;
												++chipCount;
											}
										} else {
											// A null or empty result string is skipped without
											// touching the chips.
											++resultIndex;
										}
									}
								}
							} else {
								++chipIndex;
							}
						} else {
							// Chips are used up, so the remaining results are appended at the end
							// of the group.
							try {
								tagString = resultList.get(resultIndex).toString();
							} catch (Exception e) {
								tagString = null;
								GAT.SendExceptionEvent(e);
							}

							if(null != tagString && !tagString.isEmpty()) {
								chip = newChipForTagPicker(tagString);
								tagPickerChipGroup.addView(chip);
							}
							++resultIndex;
						}
					} else {
						// After the merge, an empty first chip stays INVISIBLE when it is the only
						// chip, keeping the row's height, and becomes GONE when real chips follow,
						// so it takes no space.
						chipCount = tagPickerChipGroup.getChildCount();
						if(chipCount > 0) {
							chip = null;
							try {
								chip = (Chip)tagPickerChipGroup.getChildAt(0);
							} catch (Exception e) {
								GAT.SendExceptionEvent(e);
							}
							if(null != chip) {
								tagString = null;
								try {
									tagString = chip.getText().toString();
								} catch (Exception e) {
									GAT.SendExceptionEvent(e);
								}
								if(null != tagString && tagString.isEmpty()) {
									if (chipCount == 1)
										chip.setVisibility(View.INVISIBLE);
									else
										chip.setVisibility(View.GONE);
								}
							}
						}
						break;
					}
				}

			}
		});
	}

	/**
	 * Suggestion chips use a light Material theme, show no close icon and replace the tag query in
	 * the text field when tapped.
	 */
	private Chip newChipForTagPicker(String tagString) {
		Chip chip = new Chip(new android.view.ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light));
		chip.setText(tagString);
		chip.setCloseIconVisible(false);
		chip.setOnClickListener(this::onTagPickerChipClickListener);
		return chip;
	}

	/**
	 * Current-tag chips start with the close icon visible; the first one created also records the
	 * default text color used to undo a deletion mark.
	 */
	private Chip newChipForCurrentTagViewer(String tagString) {
		Chip chip = new Chip(new android.view.ContextThemeWrapper(context, R.style.Theme_MaterialComponents_Light));
		chip.setText(tagString);
		chip.setCloseIconVisible(true);
		chip.setOnClickListener(this::onCurrentTagViewerClickListener);
		if(defaultChipColor == -1) {
			ColorStateList colorStateList = chip.getTextColors();
			if (null != colorStateList)
				defaultChipColor = colorStateList.getColorForState(chip.getDrawableState(), 0);
		}
		return chip;
	}

	/**
	 * Takes the substring the picker marks as the tag query, replaces it with the tapped chip's
	 * text, then puts the cursor at the end of the recalculated substring; an exception is
	 * reported and leaves the field as it is at that point.
	 */
	private void onTagPickerChipClickListener(View view) {
		if(null == editTextMediaCaption || null == tagPicker) return;

		Substring substring = tagPicker.getTagQuerySubstring(); // we save it, since setText gets called, which can result in Tag Query Substring to get a NULL result
		if(null == substring) // this can (somehow) happen
			return;

		try {
			String replacement = substring.replaceWith(((Chip)view).getText().toString());
			editTextMediaCaption.setText(replacement);
			int length = editTextMediaCaption.getText().length();
			if(length > 0) {
				substring = tagPicker.getTagQuerySubstring(); // recalculate since setText may result in a different substring
				if(null != substring) {
					editTextMediaCaption.setSelection(substring.getEnd());
				}
			}
		} catch(Exception e) {
			GAT.SendExceptionEvent(e);
		}
	}

	private void onCurrentTagViewerClickListener(View view) {
		invertTagChipDeletionMarker((Chip)view);
	}

	/**
	 * Flips strike-through, text color and close icon together; the close icon's visibility is the
	 * stored mark, so a second tap restores the chip.
	 */
	private void invertTagChipDeletionMarker(Chip chip) {
		if(isTagChipMarkedForDeletion(chip)) {
			chip.setPaintFlags(chip.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
			if (defaultChipColor != -1)
				chip.setTextColor(defaultChipColor);
		} else {
			chip.setPaintFlags(chip.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			if (defaultChipColor != -1)
				chip.setTextColor(context.getColor(R.color.warning_color));
		}
		chip.setCloseIconVisible(!chip.isCloseIconVisible());
	}

	/**
	 * A chip counts as marked when its close icon is hidden, which is its state after an odd
	 * number of taps.
	 */
	public static boolean isTagChipMarkedForDeletion(Chip chip) {
		return !chip.isCloseIconVisible();
	}
}
