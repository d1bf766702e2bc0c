/*
 * Lets the user edit a media folder's name, emoji, frame color and fill color, and shows a live
 * preview of the icon. onCreate loads the folder using an id from the host activity's intent and
 * records its starting values. onViewCreated wires each editing row to a color picker or dialog.
 * Each choice is written straight into currentMediaFolder, the preview is redrawn through
 * SetMediaFolderFrameColor, SetMediaFolderFillColor or RefreshIconAndText, and then the registered
 * change listener runs. Folder groups are drawn with the rounded background shape of
 * groupEditIcon; other folders use tinted outline and fill image layers plus an emoji text.
 * hasUnsavedChanges compares the live folder against the recorded starting values.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.application.GarrovikApplication;
import com.garrovik.garrovik.colorpickersheet.ColorSheet;
import com.garrovik.garrovik.colorpickersheet.ColorSheetPalette;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;

import java.util.Objects;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;

public class EditIconFragment  extends Fragment {

    /**
     * Hex string of the last chosen frame color, passed to the frame picker as its preselected
     * color. It starts empty, and onViewCreated replaces it with the folder's stored frame color
     * when that is non-null.
     */
    private String selectedColorFolderFrame = "";
    private String selectedColorFolderFill = "";
    /**
     * Passed to both color pickers. The setters treat a null or empty color from the picker as
     * clearing that color.
     */
    private final boolean noColorOption = true;
    /**
     * The editing rows, looked up in onViewCreated. They stay null until then, so
     * onFolderClickListener only works after the view has been created.
     */
    LinearLayout linearLayoutColor= null, linearLayoutColorFill = null,linearLayoutName= null, linearLayoutEmoji = null;

    @BindView(R.id.folder_view) ImageView folderView;
    @BindView(R.id.group_edit_icon) RelativeLayout groupEditIcon;
    @BindView(R.id.viewSeparator) View viewSeparator;
    @BindView(R.id.folder_fill) ImageView folderFill;
    @BindView(R.id.folder_view_emoji) TextView folderViewEmoji;
    @BindView(R.id.folder_view_title) TextView folderViewTitle;
    @BindView(R.id.setFolderOrGroupColor) TextView setFolderOrGroupColor;
    /**
     * The folder being edited, loaded once in onCreate and changed in place by every edit. It is
     * null when the lookup fails, and the setters and dialogs then return without doing anything.
     */
    protected MediaFolder currentMediaFolder;
    /**
     * Decided once in onCreate. It chooses between the group-background drawing path and the
     * outline/fill image path in every redraw method.
     */
    private boolean isFolderGroup = false;
    private Runnable onFolderChangedListener;
    /**
     * Snapshot taken in onCreate before any edit. hasUnsavedChanges compares against these four
     * values.
     */
    private String initialFolderName;
    private String initialEmoji;
    private String initialFrameColor;
    private String initialFillColor;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Stays 0 when there is no host activity. When the intent lacks the extra, the id is -1
        // instead.
        long extraFolderId = 0;
        if(getActivity() != null)
            extraFolderId = getActivity().getIntent().getLongExtra("editIconMediaFolderId", -1L);

        // The lookup may return null. Everything below guards on currentMediaFolder != null before
        // reading from it.
        currentMediaFolder = UFS.currentLocation().apiGetFolder(getContext(), extraFolderId);
        isFolderGroup = currentMediaFolder != null && currentMediaFolder.isFolderGroup();
        if (currentMediaFolder != null) {
            initialFolderName = currentMediaFolder.getDisplayName();
            initialEmoji = currentMediaFolder.getEmoji();
            initialFrameColor = currentMediaFolder.getFrameColor();
            initialFillColor = currentMediaFolder.getFillColor();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Tapping the preview icon or the emoji forwards to whichever editing row matches what is
        // currently drawn. Tapping the title opens the name dialog.
        folderView.setOnClickListener(onFolderClickListener);
        folderViewEmoji.setOnClickListener(onFolderClickListener);
        folderViewTitle.setOnClickListener((l)->{ showEditNameDialog(); });
    }

    /**
     * Stored as a field so that the same listener instance is attached to both folderView and
     * folderViewEmoji.
     */
    View.OnClickListener onFolderClickListener = (this::onFolderClickListener);

    /**
     * Picks the editor for a tap on the preview, checking in this order: a visible emoji opens the
     * emoji row; a visible outline with a hidden fill opens the frame picker; a visible fill opens
     * the fill picker. Example: a folder showing an emoji over a fill opens the emoji dialog,
     * because the emoji check comes first. callOnClick does nothing when a row's listener was
     * cleared by GrayOutLinearLayouts.
     */
    void onFolderClickListener(View v)
    {
        if(folderViewEmoji.getVisibility() == VISIBLE)
            linearLayoutEmoji.callOnClick();
        else if(folderView.getVisibility() == VISIBLE && (folderFill.getVisibility() == View.INVISIBLE || folderFill.getVisibility() == View.GONE))
            linearLayoutColor.callOnClick();
        else if(folderFill.getVisibility() == VISIBLE)
            linearLayoutColorFill.callOnClick();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reports the application as not visible every time this fragment pauses.
        GarrovikApplication.SetApplicationVisibilityState(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.fragment_edit_icons,
                container, false);
        // Must run before any @BindView field is used. onViewCreated and onStart both depend on
        // these views being bound.
        ButterKnife.bind(this, rootView);

        // Dark mode swaps in the dark separator drawable and lightens the title text. The rows
        // themselves are retinted later, in onViewCreated.
        if (Utils.isDarkModeEnabled(getActivity()))
        {
            viewSeparator.setBackgroundResource(R.drawable.separator_with_gradient_dark);
            folderViewTitle.setTextColor(Color.LTGRAY);
        }

        return rootView;
    }

    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        // Seeds the picker preselections from the stored colors, then draws the preview.
        // updateEmojiText is false, so the emoji text comes from the folder's stored value.
        if(currentMediaFolder != null)
        {
            String strCurrentFrameColor = currentMediaFolder.getFrameColor();
            if(strCurrentFrameColor != null)
                selectedColorFolderFrame = strCurrentFrameColor;

            String strCurrentFillColor = currentMediaFolder.getFillColor();
            if(strCurrentFrameColor != null)
                selectedColorFolderFill = strCurrentFillColor;

            String strCurrentEmoji = currentMediaFolder.getEmoji();
            RefreshIconAndText(strCurrentEmoji, false);
        }
        // The rows are looked up here, after the first redraw. RefreshIconAndText does not touch
        // them.
        linearLayoutEmoji = (LinearLayout) rootView.findViewById(R.id.linearLayoutEmoji);


        linearLayoutColor = (LinearLayout) rootView.findViewById(R.id.linearLayoutColor);
        linearLayoutColorFill = (LinearLayout) rootView.findViewById(R.id.linearLayoutColorFill);
        linearLayoutName = (LinearLayout) rootView.findViewById(R.id.linearLayoutName);

        linearLayoutEmoji.setOnClickListener(v -> setEmojiIcon());

        // The frame picker opens with the current frame color preselected. Its callback stores the
        // choice for the next opening, then redraws and saves it.
        linearLayoutColor.setOnClickListener(v -> {
            ColorSheet.createColorPicker(
                    ColorSheetPalette.referencePagesWithMoreColors(), (c)->
                    {
                        selectedColorFolderFrame = c;
                        SetMediaFolderFrameColor(c);
                    }).setNoColorOption(noColorOption).setSelectedColor(selectedColorFolderFrame).show(getParentFragmentManager());
        });

        // Kept in a separate method because SetMediaFolderFrameColor registers the fill listener
        // again after a frame is chosen.
        SetLinearLayoutFillListener();

        linearLayoutName.setOnClickListener(view -> showEditNameDialog());

        // For groups, the folder outline is made INVISIBLE, which keeps its layout space, and the
        // rounded group background is shown. The emoji row is disabled and loses its click
        // listener.
        if(isFolderGroup)
        {
            folderView.setVisibility(View.INVISIBLE);
            groupEditIcon.setVisibility(View.VISIBLE);
            GrayOutLinearLayouts(linearLayoutEmoji, true);
        }

        if (Utils.isDarkModeEnabled(getActivity())) {
            //Recolor Name, Color, Fill for Dark Mode
            GrayOutLinearLayouts(linearLayoutName, false);
            GrayOutLinearLayouts(linearLayoutColor, false);
            GrayOutLinearLayouts(linearLayoutColorFill, false);
            // The group's emoji row is skipped so that its disabled grey look is not replaced by
            // the enabled colors.
            if(!isFolderGroup)
                GrayOutLinearLayouts(linearLayoutEmoji, false);
        }

    }

    /**
     * Calling this again replaces the fill row's listener with an equivalent one. The picker opens
     * with the current fill preselected and its result goes through SetMediaFolderFillColor.
     */
    void SetLinearLayoutFillListener()
    {
        linearLayoutColorFill.setOnClickListener(v->
        {
            ColorSheet.createColorPicker(
                    ColorSheetPalette.referencePagesWithMoreColors(), (c)->
                    {
                        selectedColorFolderFill = c;
                        SetMediaFolderFillColor(c);
                    }).setNoColorOption(noColorOption).setSelectedColor(selectedColorFolderFill).show(getParentFragmentManager());
        });
    }

    /**
     * isGroup true disables the row: its click listener is removed, its direct children are
     * disabled, and icons and text are tinted dark grey in dark mode or light grey otherwise.
     * isGroup false enables the children, gives icons a fixed hex tint, and sets text to light
     * grey in dark mode or black in light mode. Only direct children are visited. Example: the
     * emoji row of a group in light mode ends up disabled with light grey icon and text.
     */
    void GrayOutLinearLayouts(LinearLayout linearLayout, boolean isGroup) {
        int count = linearLayout.getChildCount();
        if (Utils.isDarkModeEnabled(getActivity())) {
            if (isGroup) {
                linearLayout.setOnClickListener(null);
                for (int i = 0; i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(false);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(Color.DKGRAY);
                    } else if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.DKGRAY);
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(true);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(Utils.HexToColor("#969cad"));
                    } else if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.LTGRAY);
                    }
                }
            }
        } else {
            if (isGroup) {
                linearLayout.setOnClickListener(null);
                for (int i = 0; i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(false);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(Color.LTGRAY);
                    } else if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.LTGRAY);
                    }
                }
            } else {
                for (int i = 0; i < count; i++) {
                    View child = linearLayout.getChildAt(i);
                    child.setEnabled(true);
                    if (child instanceof ImageView) {
                        ((ImageView) child).setColorFilter(Utils.HexToColor("#969cad"));
                    } else if (child instanceof TextView) {
                        ((TextView) child).setTextColor(Color.BLACK);
                    }
                }
            }
        }
    }

    /**
     * A null or empty colorFrame clears the frame. After drawing, the value is saved to the folder
     * and the change listener runs. Nothing happens when the fragment is detached or there is no
     * folder.
     */
    void SetMediaFolderFrameColor(String colorFrame)
    {
        Activity activity = this.getActivity();
        if (activity == null || currentMediaFolder == null)
            return;

        if (isFolderGroup)
        {
            //Set selected colorFrame
            Drawable drawable = groupEditIcon.getBackground().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;

            // Clearing reloads the theme's default rounded background, which drops the stroke. The
            // stored fill is then repainted onto that new shape. The fill selection falls back to
            // white hex when no fill is stored.
            if (colorFrame == null || colorFrame.isEmpty())
            {
                groupEditIcon.setBackground(ResourcesCompat.getDrawable(activity.getResources(), Utils.isDarkModeEnabled(activity) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded, getActivity().getTheme()));
                selectedColorFolderFill = Utils.ColorToHex(this.getResources().getColor(R.color.white, activity.getTheme()));

                //Reset the background, keeping the current fill color
                drawable = groupEditIcon.getBackground().mutate();
                gradientDrawable = (GradientDrawable) drawable;
                String currentFillColor = currentMediaFolder.getFillColor();
                if (!Utils.nullOrEmpty(currentFillColor))
                {
                    selectedColorFolderFill = currentFillColor;
                    Drawable fillDrawable = gradientDrawable;
                    GradientDrawable fillGradientDrawable = (GradientDrawable) fillDrawable;
                    fillGradientDrawable.setColor(Utils.HexToColor(selectedColorFolderFill));
                    currentMediaFolder.setFillColor(selectedColorFolderFill);
                }
            }
            else
            {
                // The stroke has width 5 in the chosen color. The fill is reapplied from the
                // stored fill, or set to the theme's group grey when none is stored.
                gradientDrawable.setStroke(5, Utils.HexToColor(colorFrame));
                String strSelectedColorFill = currentMediaFolder.getFillColor();
                if(!Utils.nullOrEmpty(strSelectedColorFill))
                {
                    selectedColorFolderFill = strSelectedColorFill;
                    gradientDrawable.setColor(Utils.HexToColor(strSelectedColorFill));
                }
                else
                    gradientDrawable.setColor(Utils.isDarkModeEnabled(activity) ? this.getResources().getColor(R.color.dark_grey_group, activity.getTheme()) : this.getResources().getColor(R.color.light_grey_group, activity.getTheme()));

                //When frame is selected the users can also select the fill color again
                SetLinearLayoutFillListener();
            }
            // Reattaches whichever drawable was painted last, so that the background shows the
            // changes.
            groupEditIcon.setBackground(drawable);
        }
        else
        {
            // When a frame is set, the outline is shown tinted with it. Any stored fill is
            // retinted, and the emoji shrinks to 18sp with top padding 16 so it sits inside the
            // outline.
            if (colorFrame != null && !colorFrame.isEmpty())
            {
                folderView.setVisibility(VISIBLE);
                folderView.setColorFilter(Utils.HexToColor(colorFrame));

                String strSelectedColorFill = currentMediaFolder.getFillColor();
                if(strSelectedColorFill != null)
                {
                    selectedColorFolderFill = strSelectedColorFill;
                    folderFill.setColorFilter(Utils.HexToColor(strSelectedColorFill));
                }

                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                folderViewEmoji.setPadding(0, 16, 0, 0);

                SetLinearLayoutFillListener();

            }
            else
            {
                //Show folder if not already visible
                if(folderViewEmoji.getVisibility() == View.GONE)
                {
                    int iconColor = Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK;
                    folderView.setColorFilter(iconColor);
                    folderView.setVisibility(VISIBLE);
                }
                //Hide folder if can display an emoji
                else if(Utils.nullOrEmpty(currentMediaFolder.getFillColor()))
                {
                    folderView.setVisibility(View.GONE);
                    folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                    folderViewEmoji.setPadding(0, 0, 0, 0);
                }
                else
                {
                    folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    folderViewEmoji.setPadding(0, 16, 0, 0);
                    Integer iconColor = Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK;
                    folderView.setColorFilter(iconColor);
                    folderView.setVisibility(VISIBLE);
                }
            }
        }
        // A cleared frame is saved as null rather than empty. hasUnsavedChanges treats the two as
        // equal anyway.
        String currentFrameHex = null;
        if (colorFrame != null && !colorFrame.isEmpty())
            currentFrameHex = colorFrame;

        currentMediaFolder.setFrameColor(currentFrameHex);
        notifyFolderChanged();
    }

    /**
     * A null or empty colorFill clears the fill. The result is saved as the folder's fill (null
     * when cleared), and then the change listener runs.
     */
    void SetMediaFolderFillColor(String colorFill)
    {
        Activity activity = this.getActivity();
        if (activity == null || currentMediaFolder == null)
            return;

        if (isFolderGroup)
        {
            //Set selected colorFrame
            Drawable drawable = groupEditIcon.getBackground().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;

            // Groups paint their fill on the background shape, so the separate fill image layer is
            // hidden.
            folderFill.setVisibility(View.GONE);

            String strCurrentFrameColor = currentMediaFolder.getFrameColor();
            // Turns the stored frame into the hex used for restroking. With no frame it uses the
            // theme's group grey. Example: no frame in light mode gives the hex of
            // light_grey_group.
            selectedColorFolderFrame = Utils.ColorToHex(Utils.nullOrEmpty(strCurrentFrameColor) ? this.getResources().getColor(Utils.isDarkModeEnabled(activity) ? R.color.dark_grey_group: R.color.light_grey_group, activity.getTheme()) : Utils.HexToColor(strCurrentFrameColor));

            // Clearing the fill with no frame restores the plain default background. With a frame,
            // the shape is painted grey and the frame stroke is reapplied, because restyling the
            // shape must keep the outline.
            if (colorFill == null || colorFill.isEmpty())
            {
                //If frame is empty use the default background
                if (Utils.nullOrEmpty(currentMediaFolder.getFrameColor()))
                {
                    groupEditIcon.setBackgroundResource(Utils.isDarkModeEnabled(activity) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
                }
                else
                {
                    gradientDrawable = (GradientDrawable) groupEditIcon.getBackground().mutate();

                    int greyColorId = Utils.isDarkModeEnabled(activity) ? R.color.dark_grey_group: R.color.light_grey_group;
                    int selectedColorId = this.getResources().getColor(greyColorId, activity.getTheme());
                    gradientDrawable.setColor(selectedColorId);
                    gradientDrawable.setStroke(5, Utils.HexToColor(selectedColorFolderFrame));
                    groupEditIcon.setBackground(gradientDrawable);
                }
            }
            else
            {
                // The stroke is only redrawn when a frame is stored. Otherwise the shape keeps its
                // resource border.
                if (!Utils.nullOrEmpty(currentMediaFolder.getFrameColor()))
                    gradientDrawable.setStroke(5, Utils.HexToColor(selectedColorFolderFrame));

                gradientDrawable.setColor(Utils.HexToColor(colorFill));
                groupEditIcon.setBackground(gradientDrawable);
            }
        }
        else
        {
            //If FrameColor is not provided it will default to black/white based on theme
            String strCurrentFrameColor = currentMediaFolder.getFrameColor();
            // With no stored frame, the outline tint defaults to white in dark mode and black in
            // light mode.
            Integer strFrameColor = Utils.nullOrEmpty(strCurrentFrameColor) ? (Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK) : Utils.HexToColor(strCurrentFrameColor);

            // A fill needs the outline as well: both layers become visible, the outline takes the
            // frame tint, and the emoji shrinks to fit inside.
            if (colorFill != null && !colorFill.isEmpty())
            {
                folderView.setVisibility(VISIBLE);
                folderView.setColorFilter(strFrameColor);

                folderFill.setVisibility(VISIBLE);
                folderFill.setColorFilter(Utils.HexToColor(colorFill));
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }
            else if(Utils.nullOrEmpty(currentMediaFolder.getFrameColor()) && !Utils.nullOrEmpty(currentMediaFolder.getEmoji()))
            {
                folderView.setVisibility(GONE);
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
                folderViewEmoji.setPadding(0, 0, 0, 0);
                folderFill.setVisibility(GONE);
            }
            else
                folderFill.setVisibility(GONE);
        }
        // Keeps the raw picker value, which may be null or empty, as the next preselection.
        selectedColorFolderFill = colorFill;
        String currentFillHex = null;
        if (colorFill != null && !colorFill.isEmpty())
            currentFillHex = colorFill;

        currentMediaFolder.setFillColor(currentFillHex);
        notifyFolderChanged();
    }

    /**
     * Returns the same object this fragment has been editing, with all accepted edits already
     * applied to it.
     */
    public MediaFolder GetMediaFolderWithChangedIcon()
    {
        return currentMediaFolder;
    }

    public void setOnFolderChangedListener(Runnable listener)
    {
        onFolderChangedListener = listener;
    }

    /**
     * Returns false when there is no folder. The name is compared exactly, so null and empty count
     * as different. Emoji and colors go through optionalValuesEqual. Example: an emoji that
     * started as null and is now empty does not count as a change.
     */
    public boolean hasUnsavedChanges()
    {
        return currentMediaFolder != null &&
                (!Objects.equals(initialFolderName, currentMediaFolder.getDisplayName()) ||
                        !optionalValuesEqual(initialEmoji, currentMediaFolder.getEmoji()) ||
                        !optionalValuesEqual(initialFrameColor, currentMediaFolder.getFrameColor()) ||
                        !optionalValuesEqual(initialFillColor, currentMediaFolder.getFillColor()));
    }

    /**
     * Treats null and empty as the same absent value. Otherwise the strings must be equal.
     */
    private boolean optionalValuesEqual(String first, String second)
    {
        return (Utils.nullOrEmpty(first) && Utils.nullOrEmpty(second)) ||
                Objects.equals(first, second);
    }

    /**
     * Runs the host's callback, if one was registered, after each edit that was applied.
     */
    private void notifyFolderChanged()
    {
        if (onFolderChangedListener != null)
            onFolderChangedListener.run();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    /**
     * Redraws the whole preview from the folder's stored values and syncs both picker
     * preselections. The emoji argument becomes "" when null. It is only shown when
     * updateEmojiText is true or when a frame color exists.
     */
    public void RefreshIconAndText(String emoji, boolean updateEmojiText)
    {
        if(currentMediaFolder == null)
            return;
        int colorBlack = Color.BLACK;
        if(emoji == null)
            emoji = "";

        if(isFolderGroup)
        {
            // For groups, the background is reset from the theme resource first, so an earlier
            // stroke or fill does not carry over into this redraw.
            groupEditIcon.setBackgroundResource(Utils.isDarkModeEnabled(getActivity()) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
            Drawable drawable = groupEditIcon.getBackground().mutate();
            GradientDrawable gradientDrawable = (GradientDrawable) drawable;
            if (!Utils.nullOrEmpty(currentMediaFolder.getFrameColor()))
                gradientDrawable.setStroke(5, Utils.HexToColor(currentMediaFolder.getFrameColor()));
            else
            {
                groupEditIcon.setBackground(null);
                groupEditIcon.setBackground(ResourcesCompat.getDrawable(getActivity().getResources(), !Utils.isDarkModeEnabled(getActivity()) ? R.drawable.group_background_rounded : R.drawable.group_background_rounded_dark, getActivity().getTheme()));
                drawable =  groupEditIcon.getBackground().mutate();
                gradientDrawable = (GradientDrawable) drawable;
            }

            // A stored fill of exactly "#FFFFFF" is not painted, and the resource's own fill
            // remains.
            if (!Utils.nullOrEmpty(currentMediaFolder.getFillColor()) && !currentMediaFolder.getFillColor().equals("#FFFFFF"))
                gradientDrawable.setColor(Utils.HexToColor(currentMediaFolder.getFillColor()));

            groupEditIcon.setBackground(drawable);
            folderViewTitle.setText(currentMediaFolder.getDisplayName());
            selectedColorFolderFrame = currentMediaFolder.getFrameColor();
            selectedColorFolderFill = currentMediaFolder.getFillColor();
            // Groups return here, so the outline, fill and emoji layer logic below applies only to
            // ordinary folders.
            return;
        }

        // In dark mode the outline defaults to white. A stored frame color replaces this tint
        // further down.
        if (Utils.isDarkModeEnabled(getActivity()))
            folderView.setColorFilter(Color.WHITE);

        if(Utils.nullOrEmpty(currentMediaFolder.getEmoji()))
        {
            if(currentMediaFolder.isSimpleFolder()) {
                folderView.setVisibility(VISIBLE);
                folderViewEmoji.setVisibility(GONE);
            }
        } else {
            folderViewEmoji.setVisibility(VISIBLE);
            folderViewEmoji.setText(currentMediaFolder.getEmoji());
        }
        // The emoji dialog passes true along with the emoji it has just stored, so the new text
        // shows at once.
        if(updateEmojiText)
        {
            if(currentMediaFolder.getEmoji() != null && !currentMediaFolder.getEmoji().isEmpty())
            {
                folderViewEmoji.setVisibility(VISIBLE);
                folderViewEmoji.setText(emoji);
            }
        }

        // These flags record whether a frame or a fill keeps the image layers visible. Example:
        // emoji set, no frame, no fill leaves both flags true, so only the emoji shows, at 42sp.
        boolean shouldGoneFolderView = true;
        boolean shouldGoneFolderFill = true;

        if (!Utils.nullOrEmpty(currentMediaFolder.getFrameColor()))
        {
            folderView.setVisibility(VISIBLE);
            folderView.setColorFilter(Utils.HexToColor(currentMediaFolder.getFrameColor()));
            folderViewEmoji.setVisibility(VISIBLE);
            folderViewEmoji.setText(emoji);

            if (currentMediaFolder.getEmoji() != null)
            {
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }
            shouldGoneFolderView = false;
        }

        if (!Utils.nullOrEmpty(currentMediaFolder.getFillColor()))
        {
            folderFill.setVisibility(VISIBLE);
            folderFill.setColorFilter(Utils.HexToColor(currentMediaFolder.getFillColor()));

            if (currentMediaFolder.getEmoji() != null)
            {
                folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                folderViewEmoji.setPadding(0, 16, 0, 0);
            }
            shouldGoneFolderFill = false;
        }

        if (shouldGoneFolderView && shouldGoneFolderFill)
        {
            folderView.setVisibility(GONE);
            folderFill.setVisibility(GONE);
            folderViewEmoji.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
            folderViewEmoji.setPadding(0, 0, 0, 0);
        }

        folderViewEmoji.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        folderViewTitle.setText(currentMediaFolder.getDisplayName());
        // The emoji text is black, or white in dark mode.
        folderViewEmoji.setTextColor(colorBlack);
        if (Utils.isDarkModeEnabled(getActivity()))
            folderViewEmoji.setTextColor(Color.WHITE);

        // With no emoji, the outline is forced visible even if it was hidden above, so the preview
        // is never blank.
        if (Utils.nullOrEmpty(currentMediaFolder.getEmoji()))
        {
            folderView.setVisibility(VISIBLE);
            folderViewEmoji.setVisibility(GONE);
        }
        selectedColorFolderFrame = currentMediaFolder.getFrameColor();
        selectedColorFolderFill = currentMediaFolder.getFillColor();

    }

    /**
     * Opens a dialog that cannot be dismissed by tapping outside. On confirm it stores the typed
     * emoji, redraws with the new text and notifies the listener. An exception from these steps is
     * reported through GAT.SendExceptionEvent, and the done event is still sent.
     */
    void setEmojiIcon() {
        Context context = getContext();
        if(context == null || currentMediaFolder == null)
            return;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.set_emoji_icon)
                .customView(R.layout.dialog_set_emoji_icon, true)
                .positiveText(R.string.dialog_folder_edit_positive)
                .negativeText(R.string.dialog_folder_edit_negative)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    EditText edit = (EditText) dialog.findViewById(R.id.editText_set_folder_emoji_icon);
                    String emoji = edit.getText().toString();
                    try {
                        currentMediaFolder.setEmoji(emoji);
                        RefreshIconAndText(emoji, true);
                        notifyFolderChanged();
                    } catch (Exception exc) {
                        GAT.SendExceptionEvent(exc);
                    }

                    GAT.sendEvent(GAT.CAT_Folder, "EditEmojiDone");
                });

        // In light mode the dialog is given a white background and a black title.
        if(!Utils.isDarkModeEnabled(getActivity())) {
            builder.backgroundColor(Color.WHITE)
                    .titleColor(Color.BLACK);
        }

        MaterialDialog dialog = builder.build();

        // The field is looked up on the built dialog before show(), so styling, focus and the
        // listeners are in place when it appears.
        final EditText editTextFolderNameEmojiIcon = (EditText) dialog.findViewById(R.id.editText_set_folder_emoji_icon);
        if (Utils.isDarkModeEnabled(getActivity()))
            editTextFolderNameEmojiIcon.setTextColor(Color.WHITE);

        editTextFolderNameEmojiIcon.requestFocus();
        Utils.ForceShowKeyboard(dialog);

        // Prefills the stored emoji. A null emoji is shown as an empty field.
        String currentFolderEmoji = currentMediaFolder.getEmoji();
        editTextFolderNameEmojiIcon.setText(currentFolderEmoji == null ? "" : currentFolderEmoji);

        // Space passes through; delete clears the whole field; other keys are consumed
        View.OnKeyListener keyListener = (view, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_SPACE) {
                return false;
            } else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                editTextFolderNameEmojiIcon.getText().clear();
            }
            return true;
        };
        editTextFolderNameEmojiIcon.setOnKeyListener(keyListener);

        // Replace the current emoji with the newly typed input
        editTextFolderNameEmojiIcon.addTextChangedListener(new TextWatcher(){
            // emojiText is the field content before each change. newInput is the text added by
            // that change, and newInputOld is the previous newInput.
            String emojiText;
            String newInput;
            String newInputOld;

            @Override
            public void afterTextChanged(Editable editable) {

                // Example: the field holds "A" and "B" is typed. newInput is "B", the field "AB"
                // does not equal it, so the field is cleared and "B" is appended.
                if (!editable.toString().equals(newInput))
                {
                    editTextFolderNameEmojiIcon.getText().delete(0, editTextFolderNameEmojiIcon.getText().length());
                    // The clear above fires this watcher again and sets newInput to "" while
                    // moving "B" into newInputOld. This step restores "B" before it is appended.
                    if (newInput.isEmpty() && newInputOld != null)
                        newInput = newInputOld;

                    // The append fires the watcher again. onTextChanged returns early because the
                    // text equals newInput, so the replacement does not loop.
                    editTextFolderNameEmojiIcon.append(newInput);
                    if (!newInput.isEmpty())
                        editTextFolderNameEmojiIcon.setSelection(newInput.length());
                }
            }
            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
                emojiText = editTextFolderNameEmojiIcon.getText().toString();
            }

            @Override
            public void onTextChanged (CharSequence sequence, int start, int before, int count) {
                if (sequence.toString().equals(newInput))
                    return;

                newInputOld = newInput;
                // Removing the previous content leaves only what was just typed. Example: "AB"
                // with the old text "A" gives "B".
                newInput = sequence.toString().replace(emojiText, "");

            }
        });

        if (editTextFolderNameEmojiIcon.getText().length() > 0)
        {
            editTextFolderNameEmojiIcon.setSelection(editTextFolderNameEmojiIcon.getText().length()); // cursor at the end
        }
        // Called again after the text and cursor are set, because the dialog is not yet showing.
        Utils.ForceShowKeyboard(dialog);

        editTextFolderNameEmojiIcon.setOnClickListener(v -> GAT.sendEvent(GAT.CAT_Folder, "EditEmoji"));
        // A failure to show the dialog is reported instead of being thrown. The dialog event is
        // sent either way.
        try {
            dialog.show();
        }
        catch(Exception exc) {
            GAT.SendExceptionEvent(exc);
        }
        GAT.sendEvent(GAT.CAT_Folder, "EditEmojiDialog");
    }

    /**
     * Opens a dialog that cannot be dismissed by tapping outside. On confirm it writes the input
     * to both the display name and the name, updates the title and notifies the listener. It then
     * redraws the preview from the stored emoji. Exceptions are reported and do not block the done
     * event.
     */
    void showEditNameDialog() {
        Context context = getContext();
        if (context == null || currentMediaFolder == null)
            return;

        String folderName = context.getString(R.string.dialog_folder_edit_name);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(folderName)
                .customView(R.layout.dialog_folder_group_edit, true)
                .positiveText(R.string.dialog_folder_edit_positive)
                .negativeText(R.string.dialog_folder_edit_negative)
                .cancelable(false)
                .onPositive((dialog, which) -> {
                    EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editText_folder_name);
                    String inputFolderName = editTextFolderName.getText().toString();
                    try {
                        currentMediaFolder.setDisplayName(inputFolderName);
                        currentMediaFolder.setName(inputFolderName);
                        folderViewTitle.setText(editTextFolderName.getText());
                        notifyFolderChanged();
                    } catch (Exception exc) {
                        GAT.SendExceptionEvent(exc);
                    }
                    if (currentMediaFolder != null)
                        RefreshIconAndText(currentMediaFolder.getEmoji(), false);

                    GAT.sendEvent(GAT.CAT_Folder, "EditDone");
                });

        if(!Utils.isDarkModeEnabled(getActivity())) {
            builder.backgroundColor(Color.WHITE)
                    .titleColor(Color.BLACK);
        }

        MaterialDialog dialog = builder.build();
        // Dark mode shows the input text in white. This lookup finds the same field that is
        // prefilled below.
        if (Utils.isDarkModeEnabled(getActivity())) {
            final EditText editTextFolderNameEmojiIcon = (EditText) dialog.getView().findViewById(R.id.editText_folder_name);
            editTextFolderNameEmojiIcon.setTextColor(Color.WHITE);
        }

        EditText editTextFolderName = (EditText) dialog.findViewById(R.id.editText_folder_name);
        // Prefills the current display name and puts the cursor at its end, so typing continues
        // the existing name.
        editTextFolderName.setText(currentMediaFolder.getDisplayName());
        if (editTextFolderName.getText().length() > 0)
        {
            editTextFolderName.setSelection(editTextFolderName.getText().length()); // cursor at the end
        }
        editTextFolderName.requestFocus();
        Utils.ForceShowKeyboard(dialog);
        editTextFolderName.setOnClickListener(v -> GAT.sendEvent(GAT.CAT_Folder, "EditName"));
        try {
            dialog.show();
        }
        catch(Exception exc) {
            GAT.SendExceptionEvent(exc);
        }
        GAT.sendEvent(GAT.CAT_Folder, "EditDialog");
    }

}
