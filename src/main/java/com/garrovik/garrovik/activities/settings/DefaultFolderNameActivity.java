/*
 * Edits how default folder names are built: unnamed or with the current date, which date format to
 * use, and whether the name is shown as a hint. onCreate binds views, fixes the scroll view's top
 * margin, sets up insets, then configures the action bar and texts. It restores the stored options
 * into the controls before any listener is attached. Date formats are stored as ints 0 to 8, and
 * initializeState and the date-format listener hold mirror tables between these ints and radio
 * ids, so the two must be changed together. The date-format group and the example line are visible
 * only while the current-date option is chosen.
 */
package com.garrovik.garrovik.activities.settings;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.HandledActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.DefaultFolderNameHelper;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.Utils;

public class DefaultFolderNameActivity extends HandledActivity {
    private ConstraintLayout constraintLayoutRoot;
    private ScrollView scrollViewDefaultFolderName;
    private SwitchCompat switchDefaultFolderNameShowAsHint;
    private RadioGroup radioGroupDefaultFolderName;
    private RadioGroup radioGroupDateFormat;
    private TextView textViewExample;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_default_folder_name);

        constraintLayoutRoot = findViewById(R.id.activityDefaultFolderName_ConstraintLayoutRoot);
        scrollViewDefaultFolderName = findViewById(R.id.scrollView_defaultFolderName);
        switchDefaultFolderNameShowAsHint = findViewById(R.id.switch_defaultFolderNameShowAsHint);
        radioGroupDefaultFolderName = findViewById(R.id.radioGroup_defaultFolderName);
        radioGroupDateFormat = findViewById(R.id.radioGroup_defaultFolderNameDateFormat);
        textViewExample = findViewById(R.id.textView_defaultFolderNameExample);

        // Runs before the insets listener is set, since the margin depends on the same
        // flag-and-API check.
        updateContentTopMarginForCurrentApiLevel();

        if(AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, (v, insets) ->
            {
                InsetsManager.setViewBelowSystemBars(this, constraintLayoutRoot, insets);

                return insets;
            });
        }

        if(AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(this.getWindow());
        }

        initializeActionBar(Utils.isDarkModeEnabled(this));
        initializeTexts();
        // State is restored before listeners exist, so the check() and setChecked() calls here do
        // not write the preferences back.
        initializeState();
        initializeListeners();
    }

    private void updateContentTopMarginForCurrentApiLevel()
    {
        // The cast requires the scroll view to be a direct child of a ConstraintLayout, or it
        // throws ClassCastException.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)scrollViewDefaultFolderName.getLayoutParams();

        // When edge-to-edge drawing is active the scroll view starts one action-bar height down;
        // otherwise it gets no extra margin.
        layoutParams.topMargin = AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ?
                getActionBarHeight() : 0;

        // The layout params are set again so the view lays out with the new margin.
        scrollViewDefaultFolderName.setLayoutParams(layoutParams);
    }

    /**
     * Resolves the theme's actionBarSize to pixels, so 56dp at density 2.0 gives 112 px, and
     * returns 0 if the theme does not define the attribute.
     */
    private int getActionBarHeight()
    {
        TypedValue typedValue = new TypedValue();

        if(getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
            return TypedValue.complexToDimensionPixelSize(typedValue.data, getResources().getDisplayMetrics());

        return 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the up arrow included, is handled as back.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }


    /**
     * The black arrow is always set first and is replaced by the white one only in dark mode.
     */
    private void initializeActionBar(boolean darkMode)
    {
        ActionBar supportActionBar = getSupportActionBar();

        if(supportActionBar != null)
        {
            supportActionBar.setTitle(R.string.preferenceItem_defaultFolderName);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);
            supportActionBar.setDisplayShowHomeEnabled(true);
            supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_black_24dp);
        }

        if(darkMode && supportActionBar != null)
            supportActionBar.setHomeAsUpIndicator(R.mipmap.ic_arrow_back_white_24dp);
    }

    @SuppressLint("SetTextI18n")
    private void initializeTexts()
    {
        RadioButton radioButtonUnnamed = findViewById(R.id.radio_defaultFolderNameUnnamed);
        // The label comes from the helper instead of the layout, so it matches the value the
        // helper uses for unnamed folders.
        radioButtonUnnamed.setText(DefaultFolderNameHelper.getQuotedUnnamedValue(this));
    }

    private void initializeState()
    {
        int folderNameOption = DefaultFolderNameHelper.getSelectedFolderNameOption();
        int dateFormatOption = DefaultFolderNameHelper.getSelectedDateFormatOption();

        // The switch reflects the stored hint preference.
        switchDefaultFolderNameShowAsHint.setChecked(AppConfig.isEnabled(UserPreference.DefaultFolderNameShowAsHint));

        // option 1 appends the current date, anything else means unnamed
        radioGroupDefaultFolderName.check(folderNameOption == 1 ?
                R.id.radio_defaultFolderNameCurrentDate :
                R.id.radio_defaultFolderNameUnnamed);

        final int radioId;

        // Stored values 1 to 8 pick their radios, and 0 or any unknown value falls back to the Ymd
        // radio. For example, a stored 3 checks the Mdy button.
        switch(dateFormatOption)
        {
            case 1:
                radioId = R.id.radio_defaultFolderNameDateFormatDmyDots;
                break;
            case 2:
                radioId = R.id.radio_defaultFolderNameDateFormatDmyMmm;
                break;
            case 3:
                radioId = R.id.radio_defaultFolderNameDateFormatMdy;
                break;
            case 4:
                radioId = R.id.radio_defaultFolderNameDateFormatDmDots;
                break;
            case 5:
                radioId = R.id.radio_defaultFolderNameDateFormatDmmm;
                break;
            case 6:
                radioId = R.id.radio_defaultFolderNameDateFormatMdDash;
                break;
            case 7:
                radioId = R.id.radio_defaultFolderNameDateFormatMmmDd;
                break;
            case 8:
                radioId = R.id.radio_defaultFolderNameDateFormatYmdSubfolders;
                break;
            default:
                radioId = R.id.radio_defaultFolderNameDateFormatYmd;
                break;
        }

        radioGroupDateFormat.check(radioId);

        // Shows the date-format section only for folder-name option 1, and hides it for anything
        // else.
        updateCurrentDateSectionVisibility(folderNameOption == 1);
    }

    private void initializeListeners()
    {
        // Each toggle is written to the preference at once.
        switchDefaultFolderNameShowAsHint.setOnCheckedChangeListener((buttonView, isChecked) ->
                AppConfig.set(UserPreference.DefaultFolderNameShowAsHint, isChecked));

        radioGroupDefaultFolderName.setOnCheckedChangeListener((group, checkedId) ->
        {
            // Any radio other than current date stores 0, the unnamed option.
            final boolean appendCurrentDate = checkedId == R.id.radio_defaultFolderNameCurrentDate;

            AppConfig.setInt(UserPreference.DefaultFolderName, appendCurrentDate ? 1 : 0);

            // Showing the section also refreshes the example, so it is never stale when it
            // appears.
            updateCurrentDateSectionVisibility(appendCurrentDate);
        });

        radioGroupDateFormat.setOnCheckedChangeListener((group, checkedId) ->
        {
            final int dateFormatOption;

            // The inverse of the table in initializeState. The Ymd radio and any unlisted id both
            // store 0.
            switch(checkedId) {
                case R.id.radio_defaultFolderNameDateFormatDmyDots:
                    dateFormatOption = 1;
                    break;
                case R.id.radio_defaultFolderNameDateFormatDmyMmm:
                    dateFormatOption = 2;
                    break;
                case R.id.radio_defaultFolderNameDateFormatMdy:
                    dateFormatOption = 3;
                    break;
                case R.id.radio_defaultFolderNameDateFormatDmDots:
                    dateFormatOption = 4;
                    break;
                case R.id.radio_defaultFolderNameDateFormatDmmm:
                    dateFormatOption = 5;
                    break;
                case R.id.radio_defaultFolderNameDateFormatMdDash:
                    dateFormatOption = 6;
                    break;
                case R.id.radio_defaultFolderNameDateFormatMmmDd:
                    dateFormatOption = 7;
                    break;
                case R.id.radio_defaultFolderNameDateFormatYmdSubfolders:
                    dateFormatOption = 8;
                    break;
                default:
                    dateFormatOption = 0;
                    break;
            }

            // Written on every change. Choosing format 8 also forces full-path folder creation on,
            // and picking another format later does not turn that preference off.
            AppConfig.setInt(UserPreference.DefaultFolderNameDateFormat, dateFormatOption);

            // the subfolder format relies on slash-separated paths being created in full
            if(dateFormatOption == 8)
                AppConfig.set(UserPreference.SlashBasedFolderCreationToCreateFullPaths, true);

            // Refreshes the example so it shows today's date in the newly chosen format.
            updateExampleText();
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden section takes no space in the scroll view.
     */
    private void updateCurrentDateSectionVisibility(boolean appendCurrentDate)
    {
        int visibility = appendCurrentDate ? View.VISIBLE : View.GONE;

        textViewExample.setVisibility(visibility);
        radioGroupDateFormat.setVisibility(visibility);

        // The example text is only refreshed when it is about to be visible.
        if(appendCurrentDate)
            updateExampleText();
    }

    private void updateExampleText()
    {
        // The helper's formatted current date fills the placeholder of the example string
        // resource.
        textViewExample.setText(getString(R.string.preferenceItem_defaultFolderName_example, DefaultFolderNameHelper.getFormattedCurrentDate()));
    }
}
