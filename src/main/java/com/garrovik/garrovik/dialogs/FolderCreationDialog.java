/*
 * Builds a dialog that creates a folder or folder group and, in move mode, also lets the caller
 * move or copy items into it. Callers attach button callbacks, optionally an intent, then call
 * build and afterwards show; setFolderName also needs a built dialog. Every button click goes
 * through callCallback, which fills an empty name field with the default name before running the
 * caller's callback. For a plain folder, an emoji field is rewired so it holds only the most
 * recent input.
 */
package com.garrovik.garrovik.dialogs;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.DefaultFolderNameHelper;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;

/**
 * Dialog for creating a folder or a folder group. Set the intent and the callbacks before build(),
 * which reads them once.
 */
public class FolderCreationDialog
{
	private MaterialDialog materialDialog;
	private final Context context;
	private MaterialDialog.SingleButtonCallback buttonCallback;
	private MaterialDialog.SingleButtonCallback negativeButtonCallback;
	private MaterialDialog.SingleButtonCallback neutralCopyButtonCallback;

	View rootView;

	/**
	 * Both mode flags are overwritten by build, so values given through the setters do not survive
	 * a later build.
	 */
	boolean isInMoveMode = false;
	boolean isInMediaMoveMode = false;

	private Intent intent;

	public FolderCreationDialog(final Context context)
	{
		this.context = context;
	}

	/**
	 * Whichever button was pressed, the caller's callback receives DialogAction.POSITIVE, and the
	 * "Create" event is sent for each button, Cancel included.
	 */
	private void callCallback(MaterialDialog.SingleButtonCallback callback, MaterialDialog dialog)
	{
		// Runs for every button, before the caller's callback. An empty name takes the default name.
		Utils.isFirstFolder(context);
		EditText name = (EditText) dialog.findViewById(R.id.editText_folder_name);
		if (name != null && name.getText().toString().trim().isEmpty())
			name.setText(DefaultFolderNameHelper.getDefaultFolderName(context));

		callback.onClick(dialog, DialogAction.POSITIVE);

		GAT.sendEvent("Folder", "Create");
	}

	public void setIntent(Intent pIntent)
    {
        this.intent = pIntent;
    }

	public void SetIsInMediaMoveMode(boolean isInMoveMode)
	{
		this.isInMediaMoveMode = isInMoveMode;
	}

	public void SetIsInMoveMode(boolean isInMoveMode)
    {
        this.isInMoveMode = isInMoveMode;
    }

	public void SetRootView(View rootView)
    {
        this.rootView = rootView;
    }

	/**
	 * The intent is read when the button is clicked, not when the callback is attached, so
	 * setIntent may also come after this call.
	 */
	public void attachPositiveMoveButtonCallback(final MaterialDialog.SingleButtonCallback callback)
	{
		buttonCallback = (dialog, which) -> {
			if(intent!=null){
				intent.putExtra("SkipOnNewFolder", true);
			}

			callCallback(callback, dialog);
		};
	}

	public void attachNegativeCancelButtonCallback(final MaterialDialog.SingleButtonCallback callback)
	{
		negativeButtonCallback = (dialog, which) -> {
			if(intent!=null){
				intent.putExtra("SkipOnNewFolder", true);
			}

			callCallback(callback, dialog);
		};
	}

	/**
	 * Unlike the positive and cancel wrappers, this one leaves the intent untouched.
	 */
	public void attachNeutralCopyButtonCallback(final MaterialDialog.SingleButtonCallback callback)
	{
		neutralCopyButtonCallback = (dialog, which) -> {
			callCallback(callback, dialog);
		};
	}

	/**
	 * With isInMoveMode the dialog creates the folder and moves or copies the chosen items into
	 * it; without it, it only creates the folder and offers Cancel.
	 */
	public void build(boolean isGroup, boolean isInMoveMode)
	{
		this.isInMoveMode = isInMoveMode;
		// The two modes are opposites: outside move mode the negative button is Cancel; in move
		// mode the negative button copies and the neutral button cancels.
		this.isInMediaMoveMode = !isInMoveMode;
		String title = "";
        if(!isGroup)
        {
            title = context.getString(R.string.dialog_folder_create_title);
        }
        else
        {
            title = context.getString(R.string.STRING_NEW_FOLDER_GROUP_TITLE);
		}

		String postiveText = context.getString(R.string.dialog_folder_create_positive);

		if(isInMoveMode)
		{
			title = context.getString(R.string.dialog_folder_create_title_move);
			postiveText = context.getString(R.string.dialog_folder_move_items_positive);
			isInMoveMode = false;
		}

		int layoutId = 0;
		MaterialDialog.Builder builder = null;

		if(!isGroup)
        {
            layoutId = R.layout.dialog_folder_create;
        }
        else
        {
            layoutId = R.layout.dialog_folder_group_create;
        }

		// buttonCallback and the other callback fields are read here, so they must be attached
		// before build; later attach calls do not reach this dialog.
		builder = new MaterialDialog.Builder(context)
					.title(title)
					.cancelable(false)
					.customView(layoutId,true)
					.positiveText(postiveText)
					.onPositive(buttonCallback);

				if(isInMediaMoveMode)
				{
					builder.negativeText(R.string.dialog_folder_create_negative)
							.onNegative(negativeButtonCallback);
					isInMediaMoveMode = false;
				}
				else
				{
					builder.negativeText(R.string.import_text_neutral_copy)
							.neutralText(R.string.dialog_folder_create_negative)
							.onNegative(neutralCopyButtonCallback)
							.onNeutral(negativeButtonCallback);
				}

		materialDialog = builder.build();

		final TextView dialogFolderCreateHint = (TextView) materialDialog.findViewById(R.id.dialogFolderCreate_textViewFolderCreateHint);

		if(!isGroup)
		{
			// emoji icon field, prefilled with the default emoji
			final EditText emoji = (EditText) materialDialog.findViewById(R.id.editText_folder_emoji_icon);

			String emojiAsIcon = AppPreferences.getInstance(context).getString("EMOJI_AS_ICON_FOR_NEW_FOLDERS", "\uD83D\uDE0A");

			// A stored value other than the default emoji is replaced by the default, so only an
			// empty stored value stays.
			if (emojiAsIcon != null && !emojiAsIcon.isEmpty() && !"\uD83D\uDE0A".equals(emojiAsIcon))
				emojiAsIcon = "\uD83D\uDE0A";

			emoji.setText(emojiAsIcon);

			emoji.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GAT.sendEvent("Folder", "NewEmoji");
				}
			});

			// to let us know the user has clicked/touched the EditText
			emoji.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					dialogFolderCreateHint.setText(R.string.switch_to_emoji_keyboard);
					emoji.requestFocus();

					return true;
				}
			});

			emoji.setOnKeyListener(new View.OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// user pressed space bar
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SPACE)
					{
						// allow space
						return false;
					}

					// user pressed the del key
					if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL)
					{
						emoji.getText().clear();
					}

					// else just consume the event
					return true;
				}
			});

			// The watcher keeps only what was added in the latest edit: beforeTextChanged
			// snapshots the old text and onTextChanged strips it from the new text to get
			// newInput.
			emoji.addTextChangedListener(new TextWatcher()
			{
				String emojiText;
				String newInput;
				String newInputOld;

				@Override
				public void afterTextChanged(Editable s)
				{
					// Trace with field "A", user adds "B": newInput is "B", the text "AB" differs,
					// so the field is cleared. That clear re-enters the watcher, setting
					// newInputOld to "B" and newInput to "", which the empty check below restores
					// to "B". setText("B") then matches newInput and stops the recursion.
					if(!s.toString().equals(newInput))
					{
						// just make sure we don't refire an
						// infinite loop
						emoji.getText().delete(0, emoji.getText().length());

						if(newInput.equals(""))
						{
							newInput = newInputOld;
						}

						emoji.setText(newInput);
						emoji.setSelection(newInput.length());
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{
					emojiText = emoji.getText().toString();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count)
				{
					// Skips the echo of this watcher's own setText so that newInput and
					// newInputOld are not overwritten by it.
					if(s.toString().equals(newInput))
						return;

					newInputOld = newInput;
					newInput = s.toString().replace(emojiText,"");
				}
			});

			emoji.setSelection(emoji.getText().length());
			emoji.requestFocus();

			Utils.ForceShowKeyboard(materialDialog);

			final EditText name = (EditText) materialDialog.findViewById(R.id.editText_folder_name);
			final TextView dialogFolderCreateHint2 = (TextView) materialDialog.findViewById(R.id.dialogFolderCreate_textViewFolderCreateHint);
			dialogFolderCreateHint2.setText(R.string.dialog_folder_group_create_content);
			name.setSelection(name.getText().length());

			name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GAT.sendEvent("Folder", "NewName");
				}
			});

			// to let us know the user has clicked/touched the EditText
			name.setOnTouchListener(new View.OnTouchListener()
			{
				// Returns false so the field still gets normal touch handling after the hint is
				// put back.
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					dialogFolderCreateHint.setText(R.string.dialog_folder_group_create_content);
					return false;
				}
			});

			// Requested after the emoji field's focus, so the name field ends up focused when the
			// dialog opens.
			name.requestFocus();

			Utils.ForceShowKeyboard(materialDialog);
		}
        else
        {
			final EditText name = (EditText) materialDialog.findViewById(R.id.editText_folder_name);
			final TextView dialogFolderCreateHint3 = (TextView) materialDialog.findViewById(R.id.dialogFolderCreate_textViewFolderCreateHint);
			dialogFolderCreateHint3.setText(R.string.dialog_group_create_content);
			name.setSelection(name.getText().length());

			name.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					GAT.sendEvent("Folder", "NewName");
				}
			});

			// to let us know the user has clicked/touched the EditText
			name.setOnTouchListener(new View.OnTouchListener()
			{
				// Each touch on the group name field shows the keyboard again before normal touch
				// handling continues.
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					Utils.ForceShowKeyboard(materialDialog);
					return false;
				}
			});

			name.requestFocus();

			Utils.ForceShowKeyboard(materialDialog);
		}

		// the default name is offered as the hint or as the text of the name field
		final EditText defaultName = (EditText) materialDialog.findViewById(R.id.editText_folder_name);
		// With the hint option the field stays empty, and callCallback then writes the same
		// default name into it when a button is pressed.
		if (AppConfig.isEnabled(UserPreference.DefaultFolderNameShowAsHint))
			defaultName.setHint(DefaultFolderNameHelper.getDefaultFolderName(context));
		else
			defaultName.setText(DefaultFolderNameHelper.getDefaultFolderName(context));

			GAT.sendEvent("Folder", "NewDialog");
    }

	/** Puts a given name (scanned or from a shortcut) into the name field of the built dialog. */
	public void setFolderName(String name)
	{
		// Needs build to have run first, since materialDialog is only created there.
		final EditText nameField = (EditText) materialDialog.findViewById(R.id.editText_folder_name);
		nameField.setText(name);
		nameField.setSelection(name.length());
	}

	public void dismiss()
	{
		// Does nothing when build has not run yet.
		if(materialDialog != null)
			materialDialog.dismiss();
	}

	public void show()
	{
		// Failures while showing, for example when the window can no longer be shown, are reported
		// instead of thrown.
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
