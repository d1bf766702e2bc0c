package com.garrovik.garrovik.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.ShortcutHelper;
import com.garrovik.garrovik.helper.SubscriptionsHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.models.Shortcut;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

/**
 * Builds a home-screen shortcut of the kind given by the "shortcutType" extra: 1 creates a new
 * folder, 2 opens a folder, 3 opens a media item; any other value closes the screen at once.
 */
public class NewShortcutActivity extends HandledActivity {

    @BindView(R.id.newShortcutActivity_constraintLayoutRoot)
	ConstraintLayout constraintLayoutRoot;

    @BindView(R.id.toolbar_main)
    public Toolbar toolbar;

	/**
	 * Read once in onCreate and again in CreateShortcut and the paywall dialog, so all three
	 * switches must keep the same type numbers.
	 */
	private int shortcutType;
	private long shortcutTargetObjectId;
	private String shortcutFolderName;
	private String shortcutId;
	/**
	 * Stays 0 for type 3, which never builds a Shortcut object; for type 2 the radio listeners
	 * change it after setup.
	 */
	int shortcutIconRes;
    private String eventCategory = GAT.CAT_Shortcut;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		String setDefaultName = "";
		String setAutoTextAfterOpenAction = "";
		MediaFolder shortcutFolder = null;

		Intent theIntent = getIntent();
		// A missing extra yields 0, which falls into the default branch and finishes.
		shortcutType = theIntent.getIntExtra("shortcutType", 0);
		shortcutTargetObjectId = ShortcutHelper.GetTargetObjectIdFromIntent(theIntent);
		shortcutFolderName = "";

		// Each branch checks that its target still exists and returns before setContentView, so
		// nothing is bound or inflated for a screen that is closing.
		switch(shortcutType){
		case 1: // new folder
			shortcutFolder = UFS.currentLocation().apiGetFolder(this, shortcutTargetObjectId);
			if(shortcutFolder == null){
				finish();
				return;
			}
			// Together with the suffix added below this gives ids such as "new_folder_42_"
			// followed by a fresh id from ShortcutHelper.
			shortcutId = "new_folder_" + shortcutTargetObjectId;
			shortcutFolderName = shortcutFolder.getDisplayName();
			// Target id 0 selects the root-level wording; any other id names the containing
			// folder.
			if(shortcutTargetObjectId== 0){
				setDefaultName = getString(R.string.shortcut_name_new_folder_on_root_level);
				setAutoTextAfterOpenAction = getString(R.string.shortcut_action_new_folder_on_root_level);
			}else{
				setDefaultName = getString(R.string.shortcut_name_new_folder_in_group, shortcutFolderName);
				setAutoTextAfterOpenAction = getString(R.string.shortcut_action_new_folder_in_group, shortcutFolderName);
			}
			setContentView(R.layout.activity_create_shortcut_new_folder);
			break;
		case 2: // open folder
			shortcutFolder = UFS.currentLocation().apiGetFolder(this, shortcutTargetObjectId);
			if(shortcutFolder == null){
				finish();
				return;
			}
			shortcutId = "open_folder_" + shortcutTargetObjectId;
			shortcutFolderName = shortcutFolder.getDisplayName();
			setDefaultName = shortcutFolderName;
			if(shortcutFolder.isSimpleFolder()) // the folder is a simple folder
				setAutoTextAfterOpenAction = getString(R.string.shortcut_action_open_folder, shortcutFolderName);
			else // the folder is a folder group
				setAutoTextAfterOpenAction = getString(R.string.shortcut_action_open_group, shortcutFolderName);
			setContentView(R.layout.activity_create_shortcut_open_folder);
			break;
		case 3: // open media
			if(UFS.currentLocation().apiGetSingleMediaItem(this, new ExistingDBItemIF(shortcutTargetObjectId)) == null){
				finish();
				return;
			}
			shortcutId = "open_media_" + shortcutTargetObjectId;
			// Type 3 reuses the new-folder layout; the second switch has no branch for it, so its
			// views keep their layout defaults.
			setContentView(R.layout.activity_create_shortcut_new_folder);
			// no action text is needed in this case
			break;
		default:
			finish();
			return;
		}

		// Runs only for the three handled types, since every other path has already returned.
		shortcutId += "_" + ShortcutHelper.GetNewShortcutId(this);

        // Must follow setContentView, because the bound views live in the layout inflated above.
        ButterKnife.bind(this);

		// Edge-to-edge drawing and the inset listener are applied only on API 35 and later, and
		// only when the config flag is on.
		if(AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= 35){
			// set to draw edge-to-edge
			WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
			// set the right margin for all system bars
			ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
				@Override
				public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
					// The insets are returned unconsumed, so child views still receive them.
					InsetsManager.setViewBelowSystemBars(NewShortcutActivity.this, constraintLayoutRoot, insets);
					return insets;
				}
			});
		}

		// enable immersive mode if it is enabled in config
		if(AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= 35){
			InsetsManager.hideSystemBarAndNavigation(getWindow());
		}

        setSupportActionBar(toolbar);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_close_white_24dp);
        }
        // Text and background are both black_transparent here; onPrepareOptionsMenu sets the title
        // again with white text.
        SetNavBarTitlePosition(Gravity.CENTER, R.color.black_transparent, R.color.black_transparent);

		switch(shortcutType){
		case 1: // new folder
			shortcutIconRes = R.mipmap.ic_shortcut_add_folder;
			// initial setup
			RadioButton radioDefaultFolderName = (RadioButton) findViewById(R.id.radio_folder_name_default);
			RadioButton radioFolderNameFromScanner = (RadioButton) findViewById(R.id.radio_folder_name_from_scanner);
			// listeners for changing the default name according to selected folder name setting
			radioDefaultFolderName.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					if(shortcutTargetObjectId == 0){
						theNewFolderStringName = getString(R.string.shortcut_name_new_folder_on_root_level);
					}else{
						theNewFolderStringName = getString(R.string.shortcut_name_new_folder_in_group, shortcutFolderName);
					}

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					// Checking an option replaces whatever name the user had typed with the
					// generated default.
					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});
			radioFolderNameFromScanner.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					if(shortcutTargetObjectId == 0){
						theNewFolderStringName = getString(R.string.shortcut_name_scanner_folder_on_root_level);
					}else{
						theNewFolderStringName = getString(R.string.shortcut_name_scanner_folder_in_group, shortcutFolderName);
					}

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});

			EditText editTextShortcutName = (EditText) findViewById(R.id.editText_shortcut_name);
			editTextShortcutName.setText(setDefaultName);
			editTextShortcutName.setTextColor( radioFolderNameFromScanner.getCurrentTextColor() );
			// Moves the cursor to the end of the prefilled name; it is skipped when the name is
			// empty.
			if(editTextShortcutName.getText().length() > 0) // safety check so no warning happens when trying to move the selection a non existing index
				editTextShortcutName.setSelection(editTextShortcutName.getText().length());

			// hide the keyboard when focus out the name shortcut text field
			editTextShortcutName.setOnFocusChangeListener((view, hasFocus) -> {
				if (!hasFocus) {
					Utils.HideKeyboard(this, view);
				}
			});

			// color the label for radio group
			TextView textViewShortcutAction = (TextView) findViewById(R.id.textView_shortcut_action);
			textViewShortcutAction.setText(setAutoTextAfterOpenAction);
			int shortcutOptionsTextColor = textViewShortcutAction.getCurrentTextColor();

			// color the radio group options options
			SetColorOfRadioGroupOptions(R.id.radioGroup_folder_name, shortcutOptionsTextColor);
			SetColorOfRadioGroupOptions(R.id.radioGroup_folder_creation, shortcutOptionsTextColor);
			SetColorOfRadioGroupOptions(R.id.radioGroup_after_open_start, shortcutOptionsTextColor);

			// manage the focus if the options text fields are clicked
			SetOnChangedForGroupOptions(R.id.radioGroup_folder_creation);
			SetOnChangedForGroupOptions(R.id.radioGroup_after_open_start);

			textViewShortcutAction.setTextColor( editTextShortcutName.getCurrentTextColor() );
			TextView textViewFolderName = (TextView) findViewById(R.id.textView_folder_name);
			textViewFolderName.setTextColor(editTextShortcutName.getCurrentTextColor());
			TextView textViewFolderCreation = (TextView) findViewById(R.id.textView_folder_creation);
			textViewFolderCreation.setTextColor(editTextShortcutName.getCurrentTextColor());
			TextView textViewAutoAfterOpenStart = (TextView) findViewById(R.id.textView_auto_start_after_open);
			textViewAutoAfterOpenStart.setTextColor(editTextShortcutName.getCurrentTextColor());
			break;

		case 2: // open folder
			shortcutIconRes = R.mipmap.ic_shortcut_open_folder;
			// initial setup
			RadioButton radioNoFurtherAction = (RadioButton) findViewById(R.id.radio_no_further_action);
			RadioButton radioFastReview = (RadioButton) findViewById(R.id.radio_fast_camera);
			RadioButton radioPrecisionCamera = (RadioButton) findViewById(R.id.radio_precision_camera);
			RadioButton radioAddPhotos = (RadioButton) findViewById(R.id.radio_add_photos);
			// setup listeners
			radioNoFurtherAction.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					theNewFolderStringName = shortcutFolderName;
					// The icon is set by whichever action was checked last; CreateShortcut reads
					// the field when Done is pressed.
					shortcutIconRes = R.mipmap.ic_shortcut_open_folder;

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});
			radioFastReview.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					// These prefixes are fixed English text rather than string resources.
					theNewFolderStringName = "Camera in " + shortcutFolderName;
					shortcutIconRes = R.mipmap.ic_shortcut_camera;

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});
			radioPrecisionCamera.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					theNewFolderStringName = "Camera in " + shortcutFolderName;
					shortcutIconRes = R.mipmap.ic_shortcut_camera;

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});
			radioAddPhotos.setOnCheckedChangeListener((compoundButton, checked) -> {
				if (checked){
					String theNewFolderStringName;
					theNewFolderStringName = "Add photos to " + shortcutFolderName;
					shortcutIconRes = R.mipmap.ic_shortcut_add_photos;

					// change the default name
					EditText editTextDefaultName;
					editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

					editTextDefaultName.setText(theNewFolderStringName);
					if(editTextDefaultName.hasFocus()){
						// focus in the edit name text field, let's close the soft keyboard if open
						Utils.HideKeyboard(this, compoundButton);
						// remove focus from the edit name text field
						editTextDefaultName.clearFocus();
					}
				}
			});
			EditText editTextShortcutName2 = (EditText) findViewById(R.id.editText_shortcut_name);
			editTextShortcutName2.setText(setDefaultName);
			editTextShortcutName2.setTextColor( radioNoFurtherAction.getCurrentTextColor() );
			if(editTextShortcutName2.getText().length() > 0) // safety check so no warning happens when trying to move the selection a non existing index
				editTextShortcutName2.setSelection(editTextShortcutName2.getText().length());


			// hide the keyboard when focus out the name shortcut text field
			editTextShortcutName2.setOnFocusChangeListener((view, hasFocus) -> {
				if (!hasFocus) {
					Utils.HideKeyboard(this, view);
				}
			});

			// color the label for radio group
			TextView textViewShortcutAction2 = (TextView) findViewById(R.id.textView_shortcut_action);
			textViewShortcutAction2.setText(setAutoTextAfterOpenAction);
			int shortcutOptionsTextColor2 = textViewShortcutAction2.getCurrentTextColor();

			// color the radio group options options
			SetColorOfRadioGroupOptions(R.id.radioGroup_after_open_start, shortcutOptionsTextColor2);

			textViewShortcutAction2.setTextColor( editTextShortcutName2.getCurrentTextColor() );

			TextView textViewAutoAfterOpenStart2 = (TextView) findViewById(R.id.textView_auto_start_after_open);
			textViewAutoAfterOpenStart2.setTextColor(editTextShortcutName2.getCurrentTextColor());

			// shortcutFolder is non-null here because a missing folder returned earlier; for a
			// folder group only the camera options are removed.
			if(shortcutFolder != null && shortcutFolder.isFolderGroup()){
				// camera options are hidden for folder groups
				radioFastReview.setVisibility(View.GONE);
				radioPrecisionCamera.setVisibility(View.GONE);
			}

			break;
		}
    }

    /**
     * Every child of the group must be a RadioButton; any other child makes the cast throw.
     */
    void SetColorOfRadioGroupOptions(int groupResId, int radioTextColor){
		RadioGroup options = (RadioGroup) findViewById(groupResId);
		int count = options.getChildCount();
		for (int i = 0; i < count; ++i) {
			((RadioButton) options.getChildAt(i)).setTextColor(radioTextColor);
		}
	}

	/**
	 * Replaces any earlier change listener on each button with one that only hides the keyboard
	 * and clears focus from the name field.
	 */
	void SetOnChangedForGroupOptions(int groupResId){
		RadioGroup options = (RadioGroup) findViewById(groupResId);
		int count = options.getChildCount();
		for (int i = 0; i < count; ++i) {
			((RadioButton) options.getChildAt(i)).setOnCheckedChangeListener((radioButton, checked) -> {
				EditText theEditText = (EditText) findViewById(R.id.editText_shortcut_name);
				if(theEditText.hasFocus()){
					// focus in the edit name text field, let's close the soft keyboard if open
					Utils.HideKeyboard(this, radioButton);
					// remove focus from the edit name text field
					theEditText.clearFocus();
				}
			});
		}
	}

	/**
	 * Inflates a fresh title view each call and swaps it in as the action bar's custom view; START
	 * lays title and subtitle side by side, any other gravity stacks them.
	 */
	void SetNavBarTitlePosition(int position, int textColor, int backgroundColor){
		View customTitleView = getLayoutInflater().inflate(R.layout.actionbar_custom_title_view_centered, null);

		ActionBar.LayoutParams lp0 = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT, position);

		LinearLayout linearLayout = (LinearLayout) customTitleView.findViewById(R.id.actionBarLayout);
		TextView textView     = (TextView) customTitleView.findViewById(R.id.actionbar_title);
		TextView textViewSubtitle = (TextView) customTitleView.findViewById(R.id.actionbar_subtitle);
		textViewSubtitle.setVisibility(View.GONE);
		if(position == Gravity.START){
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		}else{
			linearLayout.setOrientation(LinearLayout.VERTICAL);
		}
		textView.setText(getString(R.string.new_folder_options_shortcut_on_homescreen));
		textView.setTextColor(ContextCompat.getColor(this, textColor));
		textViewSubtitle.setTextColor(ContextCompat.getColor(this, textColor));

		if(getSupportActionBar() != null){
			getSupportActionBar().setCustomView(customTitleView, lp0);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, backgroundColor)));
		}
	}

	/**
	 * With sendGAtoWantedAction true, only the analytics event is sent and the screen stays open
	 * for the paywall; with false the shortcut is created and the screen closes.
	 */
	void CreateShortcut(boolean sendGAtoWantedAction){
		// Below Android O no shortcut and no event are produced; the screen just closes.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // it is possible to create a pinned shortcut

			// The category chosen here is kept in the field and later passed to the paywall
			// dialog.
			if(sendGAtoWantedAction){
				eventCategory = GAT.CAT_ShortcutWant;
			}else{
				eventCategory = GAT.CAT_ShortcutCreate;
			}

			EditText editTextDefaultName = (EditText) findViewById(R.id.editText_shortcut_name);

			String eventAction = "";
			boolean needToCreateShortcut = false;
			Shortcut creationShortcutObject = null;
			int defaultType;
			int creationType;
			int openActionType;
			int openActionTypeForOpenFolder;
			// The name is taken as typed, including an empty string.
			String shortcutNameToUse = editTextDefaultName.getText().toString();

			RadioButton radioFolderNameDefault;

			switch(shortcutType){
			case 1: // new folder
				needToCreateShortcut = true;

				// set the folder default name
				radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_folder_name_from_scanner);
				if(radioFolderNameDefault.isChecked()){
					defaultType = 3;
					eventAction = "FolNewNamSca";
				}else{
					defaultType = 0;
					eventAction = "FolNewNamUnn";
				}

				// set if a folder should be created automatically
				radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_folder_auto_create);
				if(radioFolderNameDefault.isChecked()){
					creationType = 1;
					eventAction += "CreAut";
				}else{
					radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_folder_auto_create_if_not_existing);
					if(radioFolderNameDefault.isChecked()){
						creationType = 2;
						eventAction += "CreExi";
					}else{
						creationType = 0;
						eventAction += "CreMan";
					}
				}


				// set if it should open the folder
				radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_just_open);
				if(radioFolderNameDefault.isChecked()){
					openActionType = 1;
				}else{
					radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_fast_camera);
					if(radioFolderNameDefault.isChecked()){
						openActionType = 2;
						eventAction += "FasCam";
					}else{
						radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_precision_camera);
						if(radioFolderNameDefault.isChecked()){
							openActionType = 3;
							eventAction += "PreCam";
						}else{
							radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_add_photos);
							if(radioFolderNameDefault.isChecked()){
								openActionType = 4;
								eventAction += "AddPho";
							}else{
								openActionType = 5;
							}
						}
					}
				}
				creationShortcutObject = Shortcut.CreateNewShortcutForNewFolder( shortcutId, shortcutIconRes, shortcutNameToUse,
						shortcutTargetObjectId, defaultType, "", creationType, openActionType);
				break;
			// The open-folder layout has no "just open" option, so "no further action" falls
			// through to 5.
			case 2: // open folder
				needToCreateShortcut = true;

				eventAction = "FolOpe";

				radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_fast_camera);
				if(radioFolderNameDefault.isChecked()){
					openActionTypeForOpenFolder = 2;
					eventAction += "FasCam";
				}else{
					radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_precision_camera);
					if(radioFolderNameDefault.isChecked()){
						openActionTypeForOpenFolder = 3;
						eventAction += "PreCam";
					}else{
						radioFolderNameDefault = (RadioButton) findViewById(R.id.radio_add_photos);
						if(radioFolderNameDefault.isChecked()){
							openActionTypeForOpenFolder = 4;
							eventAction += "AddPho";
						}else{
							openActionTypeForOpenFolder = 5;
						}
					}
				}
				creationShortcutObject = Shortcut.CreateNewShortcutForOpenFolder( shortcutId, shortcutIconRes, shortcutNameToUse,
						shortcutTargetObjectId, openActionTypeForOpenFolder);
				break;
			// No Shortcut object is built, so the creation call below is skipped for media.
			case 3: // open media, only the event is sent
				eventAction = "MedOpe";
				break;
			default:
				// not handled type of action
				break;
			}

			// Sent on both passes: once under the "want" category before the paywall, and again
			// under the create category.
			GAT.sendEvent(eventCategory, eventAction);

			// Returns before finish(), so the activity survives to receive the paywall result.
			if(sendGAtoWantedAction)
				return;

			if(needToCreateShortcut && creationShortcutObject != null){
				ShortcutHelper.CreateShortcut(this, creationShortcutObject);
			}
		}// done with creating the shortcut

		finish();
		// no result is sent to the calling activity
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_new_shortcut, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared and replaces the title set in onCreate with white
        // text.
        SetNavBarTitlePosition(Gravity.CENTER, R.color.white_background, R.color.black_transparent);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
			// Without an active subscription the wish is recorded first, then the paywall is
			// shown; creation waits for onActivityResult.
			if(IAP.userHasActiveSubscription()){
				CreateShortcut(false);
			}else{
				CreateShortcut(true);
				ShowPreSubscriptionPaywallInfoDialog();
			}
        } else {
            // handle everything else as operation intended to cancel the activity
            this.getOnBackPressedDispatcher().onBackPressed();
        }
        return true;
    }

	/**
	 * Request codes 79 to 81 come back through onActivityResult and trigger creation on success.
	 */
	void ShowPreSubscriptionPaywallInfoDialog(){
		int titleIntroTextRes = 0;
		int requestCode = 0;
		switch(shortcutType){
			case 1: // new folder
				titleIntroTextRes = R.string.shortcut_new_shortcut_new_folder_unlock_all_access_text;
				requestCode = 79;
				break;
			case 2: // open folder
				titleIntroTextRes = R.string.shortcut_new_shortcut_open_folder_unlock_all_access_text;
				requestCode = 80;
				break;
			case 3: // open media
				requestCode = 81;
				break;
			default:
				// not handled type of action
				break;
		}
		// Type 3 leaves the title resource at 0, so no dialog is shown for it.
		if(titleIntroTextRes > 0){
			SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(NewShortcutActivity.this, titleIntroTextRes, requestCode, eventCategory);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 73 is accepted here as well, though this class never sends it; a success result creates
		// the shortcut and closes the screen.
		if(requestCode == 73 || requestCode == 79 || requestCode == 80 || requestCode == 81){
            if(resultCode == RESULT_OK){
				CreateShortcut(false);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
