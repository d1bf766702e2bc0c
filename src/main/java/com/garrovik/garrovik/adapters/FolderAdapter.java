/*
 * Feeds a RecyclerView grid with one cell per folder in mediaFolderList, followed by one extra
 * "new folder" cell. The list is loaded from UFS.currentLocation() when the adapter is built and
 * can later be replaced or edited through the adapter's setters. onBindViewHolder draws each
 * folder from its emoji, frame color and fill color, and SetGroupIcons adds a preview of up to
 * four subfolders for group folders. Binding stores the folder and its position as tags on the
 * cell. baseOnClickListener reads those tags to send clicks to the new-folder listener or the
 * folder listener, skipping folders marked for move or rearrange. Selection, move and rearrange
 * modes are plain flags that change both drawing and click handling.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.views.SquareFrameLayout;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    /**
     * Holds the most recently bound holder; onBindViewHolder overwrites it on every bind.
     */
    ViewHolder viewHolder;
    /**
     * Recomputed for each folder at the start of onBindViewHolder. It is true when the folder has
     * a non-empty frame color and a non-null emoji.
     */
    private boolean HasEmojiAndIcon=false;
    /**
     * Read in onBindViewHolder to decide whether the fill image is tinted; it is set to true only
     * through SetHasFillColor.
     */
    private boolean HasFillColor=false;
    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;
    private View.OnClickListener onNewFolderClickListener;
    private LayoutInflater layoutInflater;
    private  String newFolderTitleString;
    private  int baseColorImage;
    private final Context context;
    private  int tintColorImage;
    private  int tintColorText;
    private  int darkOrLightThemeDefaultColor;

    private List<MediaFolder> mediaFolderList;

    private int layoutIdToInflate;

    private boolean isInSelectionMode = false;
    private boolean isInFolderMoveMode = false;
    private boolean isInFolderRearrangeMode = false;
    /**
     * Holds adapter positions, not folder ids. Its entries are compared with viewPosition in
     * onBindViewHolder and with getPositionFromId results in baseOnClickListener.
     */
    private ArrayList<Integer> foldersForRearrangeIds = new ArrayList<>();

    /**
     * Also holds adapter positions; it is checked the same way as foldersForRearrangeIds.
     */
    private ArrayList<Integer> foldersToMoveIds = new ArrayList<>();

    /**
     * Selection is matched by folder id through containsId, not by object identity.
     */
    private List<MediaFolder> selectionList = new ArrayList<>();

    public void setIsInFolderMoveMode(boolean isInFolderMoveMode, ArrayList<Integer> foldersToMoveIds) {
        this.isInFolderMoveMode = isInFolderMoveMode;
        // The list is stored by reference, so later changes made by the caller show up at the next
        // bind or click.
        this.foldersToMoveIds = foldersToMoveIds;
    }
    public void setIsInFolderRearrangeMode(boolean isInFolderRearrangeMode, ArrayList<Integer> foldersForRearrangeIds) {
        this.isInFolderRearrangeMode = isInFolderRearrangeMode;
        this.foldersForRearrangeIds = foldersForRearrangeIds;
    }
    public void SetOnClickListener(View.OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }
    public void SetOnLongClickListener(View.OnLongClickListener onLongClickListener){
        this.onLongClickListener = onLongClickListener;
    }
    /**
     * context is cast to Activity in Initialize and SetGroupIcons, so it must be an Activity.
     * Initialize runs before SetMiniature, and the folder list is already loaded before the layout
     * is chosen.
     */
    public FolderAdapter(final Context context, boolean miniature, boolean rearrangeMode, long folderRearrangeModeParendId) {
        this.context = context;
        Initialize(rearrangeMode, folderRearrangeModeParendId);
        SetMiniature(miniature);
    }

    private void Initialize(boolean rearrangeMode, long folderRearrangeModeParendId) {
        darkOrLightThemeDefaultColor = (Utils.isDarkModeEnabled((Activity)context)) ? Color.WHITE : Color.BLACK;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tintColorImage = ContextCompat.getColor(context, R.color.light_grey_folder);
        tintColorText = ContextCompat.getColor(context, R.color.light_grey_folder_text);
        baseColorImage = ContextCompat.getColor(context, R.color.black_background);
        newFolderTitleString = context.getResources().getString(R.string.STRING_NEW_FOLDER_TITLE);
        // In rearrange mode only the direct subfolders of the given group are listed; otherwise
        // the direct subfolders of the root are listed.
        if(rearrangeMode) mediaFolderList = UFS.currentLocation().apiGetAllDirectSubfoldersOfGroup(context,folderRearrangeModeParendId);
        else mediaFolderList = UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(context);
    }

    @Override
    public FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The layout's root must be a SquareFrameLayout because of this cast. layoutIdToInflate is
        // read here, so SetMiniature affects only holders created after it is called.
        SquareFrameLayout v = (SquareFrameLayout) layoutInflater.inflate(layoutIdToInflate, parent, false);

        ViewHolder viewHolder = new ViewHolder(v);

        // The listeners are attached once per created view. Each click is routed through
        // baseOnClickListener, which looks up the folder from the view's tag at click time, so
        // recycled cells still act on their current folder.
        v.setOnClickListener(this::baseOnClickListener);
        v.setOnLongClickListener(this::baseOnLongClickListener);

        return viewHolder;
    }

    public boolean IsEmpty(){
        // Counts only real folders, so an adapter showing just the new-folder cell still counts as
        // empty.
        return getActualItemCount() <= 0;
    }

    public void AddToSelection(MediaFolder selectionItem){
        selectionList.add(selectionItem);
    }
    public void AddAllMediaToSelection(){
        selectionList.addAll(mediaFolderList);
    }
    public void NotifyEntireRangeChanged(){
        // The range covers the folders only; the new-folder cell at position
        // mediaFolderList.size() is not refreshed.
        notifyItemRangeChanged(0,mediaFolderList.size());
    }
    public int GetSelectionSize() { return selectionList.size(); }
    /**
     * An index past the end returns null, while a negative index still makes List.get throw.
     */
    public MediaFolder GetSelectionAt(int index){ if (index >= selectionList.size()) return null; return selectionList.get(index); }
    /**
     * Both Ref setters share the caller's list instead of copying it, and neither one notifies the
     * RecyclerView.
     */
    public void SetSelectionListRef(List<MediaFolder> selectionRef){ selectionList = selectionRef; }

    public void SetMediaFolderListRef(List<MediaFolder> mediaFolderListRef){ mediaFolderList = mediaFolderListRef; }


    public void SetHasEmojiAndIcon(boolean emojiCheck)
    {
        HasEmojiAndIcon=emojiCheck;
    }

    public void SetHasFillColor(boolean fillColorCheck)
    {
        HasFillColor=fillColorCheck;
    }

    public void setIsInSelectionMode(boolean inSelectionMode){
        this.isInSelectionMode = inSelectionMode;
    }

    /**
     * Draws the group preview for the folder at this position. groupIcon stays INVISIBLE unless
     * the folder is a group. For a group, the background is a rounded shape, tinted from the frame
     * and fill colors. The method then fetches the group's preview subfolders and fills at most
     * four slots, each made of a text view, a frame image and a fill image.
     */
    void SetGroupIcons(ViewHolder holder,int position) {
        MediaFolder parentMF = mediaFolderList.get(position);

        if (parentMF != null) {
            int whiteGradient = R.drawable.group_icon_shape_holder;
            if (Utils.isDarkModeEnabled((Activity) context)) {
                whiteGradient = R.drawable.group_icon_shape_holder_dark;
            }
            // Every cell starts with groupIcon hidden, so a recycled cell that last showed a group
            // does not keep its preview.
            holder.groupIcon.setVisibility(View.INVISIBLE);
            // Used as the fill of a sub-group whose frame color is set but whose fill is empty or
            // "#FFFFFF".
            int groupSubIcon = context.getResources().getColor((Utils.isDarkModeEnabled((Activity) context)) ? R.color.dark_grey_group_icon : R.color.light_grey, context.getTheme());
            if (parentMF.isFolderGroup()) {
                holder.groupIcon.setBackgroundResource(Utils.isDarkModeEnabled((Activity) context) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
                // mutate() gives this cell its own copy of the shape. Without it, setStroke and
                // setColor would change every view using the same drawable resource.
                GradientDrawable drawable = (GradientDrawable) holder.groupIcon.getBackground().getCurrent().mutate();
                if (!Utils.nullOrEmpty(parentMF.getFrameColor())) {
                    drawable.setStroke(5, Utils.HexToColor(parentMF.getFrameColor()));
                    // The exact string "#FFFFFF" counts as no fill and gets the theme's grey
                    // instead.
                    if (Utils.nullOrEmpty(parentMF.getFillColor()) || parentMF.getFillColor().equals("#FFFFFF")) {
                        drawable.setColor(context.getResources().getColor((Utils.isDarkModeEnabled((Activity) context)) ? R.color.dark_grey_group : R.color.light_grey_group, context.getTheme()));
                    } else {
                        drawable.setColor(Utils.HexToColor(parentMF.getFillColor()));
                    }

                } else {
                    holder.groupIcon.setBackgroundResource(0);
                    // The background is cleared and set again, so the shape is freshly taken from
                    // the resource before it is mutated below.
                    holder.groupIcon.setBackgroundResource(Utils.isDarkModeEnabled((Activity) context) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
                    drawable = (GradientDrawable) holder.groupIcon.getBackground().getCurrent().mutate();
                    if (!Utils.nullOrEmpty(parentMF.getFillColor()) && !parentMF.getFillColor().equals("#FFFFFF")) {
                        drawable.setColor(Utils.HexToColor(parentMF.getFillColor()));
                    }
                }
                holder.groupIcon.setBackground(drawable);

                holder.groupIcon.setVisibility(View.VISIBLE);
                // The four text slots and their fill images are hidden before the loop. Slots with
                // no matching subfolder therefore stay hidden, and recycled cells lose old
                // previews. The frame images are not reset here; each used slot sets its own frame
                // visibility below.
                holder.groupSubIcon0.setVisibility(View.GONE);
                holder.groupSubIcon1.setVisibility(View.GONE);
                holder.groupSubIcon2.setVisibility(View.GONE);
                holder.groupSubIcon3.setVisibility(View.GONE);
                holder.groupSubIcon0Fill.setVisibility(View.GONE);
                holder.groupSubIcon1Fill.setVisibility(View.GONE);
                holder.groupSubIcon2Fill.setVisibility(View.GONE);
                holder.groupSubIcon3Fill.setVisibility(View.GONE);

                List<MediaFolder> subMediaFolders = UFS.currentLocation().apiGetDirectSubfoldersOfGroupForGroupPreview(context,parentMF.getId());
                for (int i = 0; i < subMediaFolders.size(); i++) {
                    MediaFolder subMF = subMediaFolders.get(i);
                    TextView tempTextView = holder.groupSubIcon0;
                    ImageView tempImageViewFrame = holder.groupSubIcon0Frame;
                    ImageView tempImageViewFill = holder.groupSubIcon0Fill;
                    switch (i) {
                        case 0:
                            tempTextView = holder.groupSubIcon0;
                            tempImageViewFrame = holder.groupSubIcon0Frame;
                            tempImageViewFill = holder.groupSubIcon0Fill;
                            // Each used slot starts at 18dip. The non-group frame branches below
                            // shrink it to 8dip so the emoji fits inside the small folder outline.
                            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            tempTextView.setVisibility(View.VISIBLE);
                            break;
                        case 1:
                            tempTextView = holder.groupSubIcon1;
                            tempImageViewFrame = holder.groupSubIcon1Frame;
                            tempImageViewFill = holder.groupSubIcon1Fill;
                            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            tempTextView.setVisibility(View.VISIBLE);
                            break;
                        case 2:
                            tempTextView = holder.groupSubIcon2;
                            tempImageViewFrame = holder.groupSubIcon2Frame;
                            tempImageViewFill = holder.groupSubIcon2Fill;
                            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            tempTextView.setVisibility(View.VISIBLE);
                            break;
                        case 3:
                            tempTextView = holder.groupSubIcon3;
                            tempImageViewFrame = holder.groupSubIcon3Frame;
                            tempImageViewFill = holder.groupSubIcon3Fill;
                            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            tempTextView.setVisibility(View.VISIBLE);
                            break;
                        default:
                            // only the first four subfolders are previewed
                            continue;
                    }
                    // The padding is reset, and the frame branches below set it again when needed.
                    tempTextView.setPadding(0, 0, 0, 0);
                    // A null or empty emoji means "no emoji".
                    if (!Utils.nullOrEmpty(subMF.getEmoji())) {
                        // Background resource 0 removes any sub-group shape left on this slot by
                        // an earlier bind.
                        tempTextView.setBackgroundResource(0);
                        tempTextView.setText(subMF.getEmoji());
                        tempImageViewFrame.setVisibility(View.GONE);
                        // Only slots 1 to 3 switch their emoji text to white in dark mode; slot 0
                        // keeps its current text color.
                        if (i != 0 && Utils.isDarkModeEnabled((Activity) context)) {
                            tempTextView.setTextColor(Color.WHITE);
                        }
                    } else {
                        tempTextView.setText("");
                        tempImageViewFrame.setVisibility(View.VISIBLE);
                    }

                    if (subMF.isFolderGroup()) {
                        tempImageViewFrame.setVisibility(View.GONE);
                        // A sub-group drawn in this slot replaces the folder outline with a
                        // rounded shape, with corner radius 16 and a stroke 3 wide when a frame
                        // color exists.
                        tempTextView.setBackgroundResource(Utils.isDarkModeEnabled((Activity) context) ? R.drawable.group_icon_dark : R.drawable.group_icon);
                        GradientDrawable gradient = (GradientDrawable) tempTextView.getBackground().mutate();
                        gradient.setCornerRadius(16);
                        if (!Utils.nullOrEmpty(subMF.getFrameColor())) {
                            gradient.setStroke(3, Utils.HexToColor(subMF.getFrameColor()));
                            if (Utils.nullOrEmpty(subMF.getFillColor()) || subMF.getFillColor().equals("#FFFFFF")) {
                                gradient.setColor(groupSubIcon);
                            } else {
                                gradient.setColor(Utils.HexToColor(subMF.getFillColor()));
                            }
                            tempTextView.setBackground(gradient);
                        } else {
                            GradientDrawable gradientDraw = (GradientDrawable) tempTextView.getBackground().mutate();
                            if (!Utils.nullOrEmpty(subMF.getFillColor()) && !subMF.getFillColor().equals("#FFFFFF")) {
                                // Width 0 with a null color removes any stroke left on the
                                // shared-state copy of the shape.
                                gradientDraw.setStroke(0, null);
                                gradientDraw.setColor(Utils.HexToColor(subMF.getFillColor()));
                                tempTextView.setBackground(gradientDraw);
                            } else {
                                tempTextView.setBackgroundResource(whiteGradient);
                            }
                        }
                    } else {
                        // Example: a plain subfolder in slot 2 with frame color set and no fill.
                        // The frame image is shown and tinted, the text shrinks to 8dip with
                        // padding (5,13,5,5), and the fill image stays hidden from the reset
                        // before the loop.
                        if (!Utils.nullOrEmpty(subMF.getFrameColor())) {
                            tempImageViewFrame.setVisibility(View.VISIBLE);
                            tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                            tempTextView.setPadding(5, 13, 5, 5);
                            tempImageViewFrame.setColorFilter(Utils.HexToColor(subMF.getFrameColor()));
                            tempTextView.setBackgroundResource(0);
                            if (!Utils.nullOrEmpty(subMF.getFillColor())) {
                                tempImageViewFill.setVisibility(View.VISIBLE);
                                tempImageViewFill.setColorFilter(Utils.HexToColor(subMF.getFillColor()));
                            }
                        } else {
                            // Without a frame color the outline takes the theme default, white in
                            // dark mode or black in light. Its visibility comes from the emoji
                            // branch above unless a fill color forces it visible.
                            tempImageViewFrame.setColorFilter(darkOrLightThemeDefaultColor);
                            tempTextView.setBackgroundResource(0);
                            if (!Utils.nullOrEmpty(subMF.getFillColor())) {
                                tempImageViewFrame.setVisibility(View.VISIBLE);
                                tempTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                                tempTextView.setPadding(5, 13, 5, 5);
                                tempImageViewFill.setVisibility(View.VISIBLE);
                                tempImageViewFill.setColorFilter(Utils.HexToColor(subMF.getFillColor()));
                            }
                        }
                    }
                }
            }
        }
    }
    public ArrayList<MediaFolder> GetMediaFolderList()
    {
        // Returns a new list, so callers can reorder or trim it without changing the adapter; the
        // MediaFolder objects themselves are shared.
        return new ArrayList<>(this.mediaFolderList);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, int viewPosition)
    {
        // Saved so that SetActivationState below is called on this same holder.
        this.viewHolder = viewHolder;
        // Reset first, since a recycled holder may have been hidden as a new-folder cell.
        viewHolder.itemView.setVisibility(View.VISIBLE);

        // Example: with 5 folders, getItemCount is 6 and position 5 is the new-folder cell. It is
        // hidden in move or rearrange mode, and otherwise drawn without group or fill images.
        if(viewPosition >= getActualItemCount())// the item after the folders is the new-folder entry
        {
            if(isInFolderMoveMode || isInFolderRearrangeMode)
            {
                viewHolder.itemView.setVisibility(View.GONE);

            }

            else{
                SetValuesForNewFolder(viewHolder);
                viewHolder.groupIcon.setVisibility(View.INVISIBLE);
                viewHolder.folderGridImageFill.setVisibility(View.INVISIBLE);
            }

            return;
        }


        MediaFolder mediaFolder = mediaFolderList.get(viewPosition);

        if(mediaFolder != null)
        {
            // Makes sure IF has emoji AND frame color then show the icon
            SetHasEmojiAndIcon(!Utils.nullOrEmpty(mediaFolder.getFrameColor()) && mediaFolder.getEmoji() != null);
            if(!Utils.nullOrEmpty(mediaFolder.getFillColor()))
                SetHasFillColor(true);
            SetGroupIcons(viewHolder, viewPosition);
            MediaFolder currentMediaFolder = mediaFolderList.get(viewPosition);
            if(currentMediaFolder != null)
            {
                // These tags are what baseOnClickListener reads. The folder tag must be non-null
                // here, because a null tag marks the new-folder cell.
                viewHolder.parent.setTag(R.id.folderAdapter_mediaFolder, currentMediaFolder);
                viewHolder.parent.setTag(R.id.folderAdapter_viewPosition, viewPosition);
                String emoji = currentMediaFolder.getEmoji();
                viewHolder.folderGridImageTextViewForEmoji.setVisibility(View.VISIBLE);
                viewHolder.folderGridImageTextViewForEmoji.setText(emoji);
                viewHolder.folderGridImageTextViewForEmoji.setTextColor(Color.BLACK);
                boolean isSelected = containsId(selectionList, currentMediaFolder.getId());

                // SetActivationState runs first and may hide the check mark and blur. The move and
                // rearrange checks after it can then show them again for marked positions.
                this.viewHolder.SetActivationState(isSelected);
                if(foldersForRearrangeIds.contains(viewPosition)) {
                    viewHolder.imageViewSelectedFolder.setVisibility(View.VISIBLE);
                    viewHolder.gridBlurFolder.setVisibility(View.VISIBLE);
                }
                if(foldersToMoveIds.contains(viewPosition)) {
                    viewHolder.imageViewSelectedFolder.setVisibility(View.VISIBLE);
                    viewHolder.gridBlurFolder.setVisibility(View.VISIBLE);
                }

                // The plain folder outline is shown only when there is no emoji; otherwise the
                // emoji takes its place.
                int visibility = (emoji == null) || (emoji.isEmpty()) ? View.VISIBLE : View.INVISIBLE;

                viewHolder.folderGridImage.setVisibility(visibility);

                viewHolder.folderGridImage.setColorFilter(baseColorImage, PorterDuff.Mode.SRC_ATOP);
                viewHolder.folderGridImageTitle.setTextColor(baseColorImage);
                viewHolder.folderGridImageTitle.setText(currentMediaFolder.getDisplayName());
                // Both frame and emoji are set, so the outline is tinted with the frame color and
                // the emoji shrinks to 18dip with top padding 18 to sit inside it.
                if(HasEmojiAndIcon){
                    if(!Utils.nullOrEmpty(currentMediaFolder.getFrameColor())){
                        viewHolder.folderGridImage.setVisibility(View.VISIBLE);
                        viewHolder.folderGridImage.setColorFilter(Utils.HexToColor(currentMediaFolder.getFrameColor()));
                    }

                    if(HasFillColor){
                        viewHolder.folderGridImageFill.setVisibility(View.VISIBLE);
                        viewHolder.folderGridImageFill.setColorFilter(Utils.HexToColor(currentMediaFolder.getFillColor()));
                    }
                    viewHolder.folderGridImageTextViewForEmoji.setVisibility(View.VISIBLE);
                    viewHolder.folderGridImageTextViewForEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                    viewHolder.folderGridImageTextViewForEmoji.setPadding(0,18,0,0);
                }
                // There are three cases. With no frame and no fill, the emoji is shown large at
                // 42dip, or the plain outline when there is no emoji. With a fill, both the frame
                // and fill images are shown. With a frame only, the fill image is hidden.
                if(Utils.nullOrEmpty(currentMediaFolder.getFrameColor()) && Utils.nullOrEmpty(currentMediaFolder.getFillColor())){
                    viewHolder.folderGridImage.setVisibility(View.INVISIBLE);
                    viewHolder.folderGridImageFill.setVisibility(View.INVISIBLE);
                    viewHolder.folderGridImageTextViewForEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP,42);
                    viewHolder.folderGridImageTextViewForEmoji.setPadding(0,0,0,0);
                    if(currentMediaFolder.getEmoji() == null || currentMediaFolder.getEmoji().isEmpty()){
                        viewHolder.folderGridImage.setVisibility(View.VISIBLE);
                        if(Utils.isDarkModeEnabled((Activity)context))viewHolder.folderGridImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                    }

                }else if(!Utils.nullOrEmpty(currentMediaFolder.getFillColor())){
                    viewHolder.folderGridImage.setVisibility(View.VISIBLE);
                    // A frame that converts to Color.WHITE is replaced by the theme default, so a
                    // white outline is not drawn on a light background. In dark mode the default
                    // is white.
                    int frameColor = (Utils.HexToColor(currentMediaFolder.getFrameColor()) != Color.WHITE) ? Utils.HexToColor(currentMediaFolder.getFrameColor()) : (Utils.isDarkModeEnabled((Activity) context) ? Color.WHITE : Color.BLACK);
                    viewHolder.folderGridImage.setColorFilter(frameColor);
                    viewHolder.folderGridImageFill.setVisibility(View.VISIBLE);
                    viewHolder.folderGridImageFill.setColorFilter(Utils.HexToColor(currentMediaFolder.getFillColor()));
                    viewHolder.folderGridImageTextViewForEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
                    viewHolder.folderGridImageTextViewForEmoji.setPadding(0,18,0,0);
                }else{
                    viewHolder.folderGridImageFill.setVisibility(View.INVISIBLE);
                }
                // The dark-mode colors are applied last, so they win over the black emoji color
                // and the base title color set earlier.
                if (Utils.isDarkModeEnabled((Activity) context)) {
                    viewHolder.folderGridImageTitle.setTextColor(tintColorText);
                    viewHolder.folderGridImageTextViewForEmoji.setTextColor(Color.WHITE);
                }
            }
        }
    }
    /**
     * Linear scan by id. A null or empty list returns false.
     */
    public static boolean containsId(final List<MediaFolder> list, long id){
        if(list==null || list.isEmpty()) return false;
        for(MediaFolder mediaFolder: list){
            if(mediaFolder.getId() == id)
                return true;
        }

        return false;
    }
    public static int getPositionFromId(final List<MediaFolder> list, long id){
        if(list==null || list.isEmpty()) return -1;
        for(MediaFolder mediaFolder: list){
            // indexOf looks the object up again, so the result is the index of the first element
            // equal to the matching folder. It returns -1 when no id matches.
            if(mediaFolder.getId() == id)
                return list.indexOf(mediaFolder);
        }

        return -1;
    }
    public MediaFolder getMediaFolderFromPosition(int position){
        // A null list returns null; a position out of range still makes List.get throw.
        if(mediaFolderList != null)
            return mediaFolderList.get(position);
        return null;
    }

    /**
     * Instance form of the static lookup; it returns -1 when the list is null or the id is absent.
     */
    public int getPositionFromId(long id){
        if(mediaFolderList != null){
            for(MediaFolder mediaF : mediaFolderList){
                if(mediaF.getId() == id)
                    return mediaFolderList.indexOf(mediaF);
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        if(mediaFolderList != null)
            return mediaFolderList.size()+1;//+1 for NewFolder Item;
        else
            return 0;
    }

    private int getActualItemCount() {
        if(mediaFolderList != null)
            return mediaFolderList.size();
        else
            return  0;
    }

    public void ClearSelectionList(){
        if(selectionList != null){
            selectionList.clear();
        }
    }
    /**
     * Returns the index the folder was appended at, or -1 when the list is null. The RecyclerView
     * is not notified, so the caller must do that.
     */
    public int AddMediaFolder(MediaFolder mediaFolder){
        if(mediaFolderList != null)
        {
            int loc = mediaFolderList.size();
            mediaFolderList.add(mediaFolder);
            return loc;
        }
        return -1;
    }

    private void baseOnClickListener(View view){
        // A null tag is set only by SetValuesForNewFolder, so it means the new-folder cell was
        // clicked.
        MediaFolder currentMediaFolder = (MediaFolder) view.getTag(R.id.folderAdapter_mediaFolder);
        if(currentMediaFolder == null)//its newFolderItem
        {
            // New-folder clicks are ignored in selection and rearrange modes but not in move mode.
            // onNewFolderClickListener must be set before such a click.
            if(isInSelectionMode || isInFolderRearrangeMode) return;
            onNewFolderClickListener.onClick(view);
            return;
        }
        else{
            if(isInFolderRearrangeMode && foldersForRearrangeIds != null){
                // The folder's current list index is compared with the marked positions; folders
                // being rearranged or moved do not respond to clicks.
                int mediaFolderPosition = getPositionFromId(currentMediaFolder.getId());
                if(foldersForRearrangeIds.contains(mediaFolderPosition))
                    return;
            }else if(isInFolderMoveMode && foldersToMoveIds != null){
                int mediaFolderPosition = getPositionFromId(currentMediaFolder.getId());
                if(foldersToMoveIds.contains(mediaFolderPosition))
                    return;
            }
            if(onClickListener != null) {
                onClickListener.onClick(view);
            }
        }
    }
    private boolean baseOnLongClickListener(View view){
        // Returns false when no listener is set, so the long click is not consumed.
        if(onLongClickListener != null){
            return onLongClickListener.onLongClick(view);
        }
        return false;
    }


    /**
     * The miniature layout is used when true and the full grid layout when false. Existing holders
     * keep the layout they were inflated with.
     */
    public void SetMiniature(boolean isMiniature){
        if(isMiniature)
            layoutIdToInflate = R.layout.folder_grid_item_moveto;
        else
            layoutIdToInflate = R.layout.folder_grid_item;
    }


    /**
     * Writes the same field as SetOnClickListener; whichever setter runs last wins.
     */
    public void setOnClickListener(View.OnClickListener newClickListener)
    {
        onClickListener = newClickListener;
    }

    public void setLongOnClickListener(View.OnLongClickListener newLongClickListener)
    {
        onLongClickListener = newLongClickListener;
    }



    public void setOnNewFolderClickListener(View.OnClickListener newOnNewFolderClickListener){
        this.onNewFolderClickListener = newOnNewFolderClickListener;
    }

    /**
     * Draws the new-folder cell only outside selection mode and outside a picker session;
     * otherwise the cell is hidden. The null tag routes clicks to onNewFolderClickListener. Hiding
     * the check mark and blur clears state a recycled holder may carry.
     */
    private void SetValuesForNewFolder(ViewHolder viewHolder)
    {
        //Special New Folder item
        if(!isInSelectionMode && !PickerController.isPickerSession){
            viewHolder.folderGridImage.setColorFilter(tintColorImage, PorterDuff.Mode.SRC_ATOP);
            viewHolder.folderGridImage.setVisibility(View.VISIBLE);
            viewHolder.folderGridImageTitle.setText(newFolderTitleString);
            viewHolder.folderGridImageTitle.setTextColor(tintColorText);
            viewHolder.folderGridImageTextViewForEmoji.setVisibility(View.INVISIBLE);
            viewHolder.parent.setTag(R.id.folderAdapter_mediaFolder, null);
            viewHolder.itemView.setVisibility(View.VISIBLE);
            viewHolder.gridBlurFolder.setVisibility(View.GONE);
            viewHolder.imageViewSelectedFolder.setVisibility(View.GONE);

        }else

        {
            viewHolder.itemView.setVisibility(View.GONE);
        }
    }

    public void ScrollToBottom(RecyclerView r){
        // Scrolls to the last folder, not to the new-folder cell after it.
        r.smoothScrollToPosition(mediaFolderList.size()-1);
    }
    public void ScrollToFolder(RecyclerView r,long id){
        // The static lookup returns -1 for an unknown id or a null list, and then no scroll
        // happens.
        long pos = getPositionFromId(mediaFolderList,id);
        if(pos >= 0 && r != null) {
            r.scrollToPosition((int) pos);
        }
    }

    /**
     * Removes every folder with a matching id. The i-- keeps the index on the element that shifted
     * into the removed slot. The RecyclerView is not notified here.
     */
    public void RemoveMediaFolderById(MediaFolder mediaFolder){
        for(int i=0;i<mediaFolderList.size();i++){
            if(mediaFolderList.get(i).getId() == mediaFolder.getId()){
                mediaFolderList.remove(i);
                i--;
            }
        }
    }
    public static class ViewHolder extends RecyclerView.ViewHolder
    {

        /**
         * The same view as itemView. Its tags carry the folder and position used by click
         * handling.
         */
        SquareFrameLayout parent;
        @BindView(R.id.folder_gridImage)
        ImageView folderGridImage;
        @BindView(R.id.folder_gridImageFill)
        ImageView folderGridImageFill;
        @BindView(R.id.folder_gridImageTitle)
        TextView folderGridImageTitle;
        @BindView(R.id.folder_gridImageTextViewForEmoji)
        TextView folderGridImageTextViewForEmoji;

        @BindView(R.id.groupIcon)
        RelativeLayout groupIcon;
        @BindView(R.id.groupSubIcon0)
        TextView groupSubIcon0;
        @BindView(R.id.groupSubIcon0Frame)
        ImageView groupSubIcon0Frame;
        @BindView(R.id.groupSubIcon0Fill)
        ImageView groupSubIcon0Fill;

        @BindView(R.id.groupSubIcon1)
        TextView groupSubIcon1;
        @BindView(R.id.groupSubIcon1Frame)
        ImageView groupSubIcon1Frame;
        @BindView(R.id.groupSubIcon1Fill)
        ImageView groupSubIcon1Fill;

        @BindView(R.id.groupSubIcon2)
        TextView groupSubIcon2;
        @BindView(R.id.groupSubIcon2Frame)
        ImageView groupSubIcon2Frame;
        @BindView(R.id.groupSubIcon2Fill)
        ImageView groupSubIcon2Fill;

        @BindView(R.id.groupSubIcon3)
        TextView groupSubIcon3;
        @BindView(R.id.groupSubIcon3Frame)
        ImageView groupSubIcon3Frame;
        @BindView(R.id.groupSubIcon3Fill)
        ImageView groupSubIcon3Fill;

        @BindView(R.id.folder_multi_check)
        ImageView imageViewSelectedFolder;


        @BindView(R.id.folder_grid_blur)
        View gridBlurFolder;
        public ViewHolder(SquareFrameLayout itemViewArg)
        {
            super(itemViewArg);
            parent = itemViewArg;
            // ButterKnife.bind fills the @BindView fields through
            // FolderAdapter$ViewHolder_ViewBinding and throws if any id is missing from the
            // inflated layout.
            ButterKnife.bind(this, parent);
        }

        private void SetActivationState(boolean isActivated)
        {
            // The activated state lets state-aware backgrounds of the cell show the selection,
            // while the check mark and blur views are toggled along with it.
            parent.setActivated(isActivated);

            if(isActivated){
                imageViewSelectedFolder.setVisibility(View.VISIBLE);
                gridBlurFolder.setVisibility(View.VISIBLE);
            }
            else{
                imageViewSelectedFolder.setVisibility(View.GONE);
                gridBlurFolder.setVisibility(View.GONE);
            }
        }
    }
}
