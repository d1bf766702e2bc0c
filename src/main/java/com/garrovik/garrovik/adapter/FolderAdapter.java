/*
 * Feeds a RecyclerView grid with media folders from the current UFS location, either the root's
 * direct subfolders or one group's, plus a trailing tile for creating a folder. onCreateViewHolder
 * inflates the full or miniature layout and routes clicks through baseOnClickListener.
 * onBindViewHolder styles each tile from the folder's emoji, frame and fill colours, and
 * SetGroupIcons previews up to four children of a folder group. A selection list plus move and
 * rearrange modes, all set from outside, decide which tiles show the check overlay and which
 * clicks pass on. A tile's tag carries its MediaFolder, and a null tag marks the new-folder tile.
 */
package com.garrovik.garrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import java.util.Objects;

/**
 * Positions 0 to n-1 map to mediaFolderList entries and position n is the new-folder tile. Any
 * position-based method has to keep that extra slot in mind.
 */
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder>
{
    //////////////////
    // View Holder
    //////////////////

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * The generated binding fills these fields through ButterKnife.bind. Every id here must
         * therefore exist in whichever layout SetMiniature selected, or holder creation throws.
         */
        @BindView(R.id.folder_gridImage)
        ImageView folderGridImage;
        @BindView(R.id.folder_gridImageFill)
        ImageView folderGridImageFill;
        /**
         * Container for the four-slot child preview. SetGroupIcons makes it visible only on
         * folder-group tiles.
         */
        @BindView(R.id.groupIcon)
        RelativeLayout groupIcon;
        /**
         * Each preview slot n uses three views: a TextView that shows the child's emoji or a group
         * background, a Frame image tinted with the child's frame colour, and a Fill image tinted
         * with its fill colour.
         */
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
        @BindView(R.id.folder_gridImageTitle)
        TextView folderGridImageTitle;
        @BindView(R.id.folder_gridImageTextViewForEmoji)
        TextView folderGridImageTextViewForEmoji;
        /**
         * Check mark, shown together with gridBlurFolder when the tile is selected or its position
         * is listed for a move or rearrange.
         */
        @BindView(R.id.folder_multi_check)
        ImageView imageViewSelectedFolder;
        @BindView(R.id.folder_grid_blur)
        View gridBlurFolder;

        /**
         * Root item view. Tags, the activated state and the click listeners are all on this same
         * view.
         */
        SquareFrameLayout parent;

        public ViewHolder(SquareFrameLayout parent)
        {
            super(parent);
            this.parent = parent;
            // Fills the annotated fields from parent. None of them can be used before this call.
            ButterKnife.bind(this, parent);
        }

        /**
         * Marks the root activated and shows or hides the check mark and blur as a pair, so both
         * follow the state passed in.
         */
        private void SetActivationState(boolean state)
        {
            parent.setActivated(state);
            if(state)
            {
                imageViewSelectedFolder.setVisibility(View.VISIBLE);
                gridBlurFolder.setVisibility(View.VISIBLE);
            }
            else
            {
                imageViewSelectedFolder.setVisibility(View.GONE);
                gridBlurFolder.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Last holder passed to onBindViewHolder. Every bind overwrites it, so it refers to one tile
     * only.
     */
    ViewHolder viewHolder;

    //////////////////
    // LifeCycle
    //////////////////

    public FolderAdapter(Context c, boolean miniature, boolean isInGroup, long groupId)
    {
        // Later code casts this context to Activity for dark-mode checks, so it must be an
        // Activity.
        context = c;
        Initialize(isInGroup, groupId);
        SetMiniature(miniature);
    }

    private void Initialize(boolean isInGroup, long groupId)
    {
        // Computed once at construction. Child frames without a colour keep this tint even if the
        // theme changes afterwards, while the other dark-mode checks run again on each bind.
        darkOrLightThemeDefaultColor = Utils.isDarkModeEnabled((Activity)context) ? Color.WHITE : Color.BLACK;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Greys for the new-folder tile and for folder titles in dark mode. baseColorImage tints
        // the default folder icon and the title in the default pass.
        tintColorImage = ContextCompat.getColor(context, R.color.light_grey_folder);
        tintColorText = ContextCompat.getColor(context, R.color.light_grey_folder_text);
        baseColorImage = ContextCompat.getColor(context, R.color.black_background);

        newFolderTitleString = context.getResources().getString(R.string.STRING_NEW_FOLDER_TITLE);

        // The storage API's list is stored as returned; no copy is made here.
        if (isInGroup)
        {
            mediaFolderList = UFS.currentLocation().apiGetAllDirectSubfoldersOfGroup(context, groupId);
        }
        else
        {
            mediaFolderList = UFS.currentLocation().apiGetAllDirectSubfoldersOfRoot(context);
        }
    }

    //////////////////
    // Internal Data
    //////////////////
    private final Context context;
    private LayoutInflater layoutInflater;

    /**
     * Layout inflated for each new holder. SetMiniature sets it, so a change affects only holders
     * created afterwards.
     */
    private int layoutIdToInflate;
    private int baseColorImage;
    private int tintColorImage;
    private int tintColorText;
    /**
     * Title shown on the trailing new-folder tile.
     */
    private String newFolderTitleString;
    private int darkOrLightThemeDefaultColor;

    // Selection
    private List<MediaFolder> mediaFolderList;
    /**
     * Folders currently selected. A tile whose folder id matches an entry here is drawn activated.
     * SetSelectionListRef can replace this list with one the caller owns.
     */
    private List<MediaFolder> selectionList = new ArrayList<>();

    private boolean isInSelectionMode = false;
    private boolean isInFolderMoveMode = false;
    private boolean isInFolderRearrangeMode = false;
    /**
     * These flags are written by onBindViewHolder for the folder being bound and read later in the
     * same bind. They live on the adapter, not on the holder, so a value carries over to the next
     * bind unless that bind sets it again.
     */
    private boolean HasEmojiAndIcon = false;
    private boolean HasFillColor = false;

    /**
     * These lists hold adapter positions, not folder ids. onBindViewHolder and baseOnClickListener
     * test them against positions.
     */
    private ArrayList<Integer> foldersForRearrangeIds = new ArrayList<Integer>();
    private ArrayList<Integer> foldersToMoveIds = new ArrayList<Integer>();

    //////////////////
    // Methods
    //////////////////

    ////////////
    // Helper
    ////////////
    public static boolean containsId(final List<MediaFolder> mediaFolders, final long id)
    {
        // Linear scan by id. A null or empty list yields false, and the first match returns, so
        // duplicates do no harm.
        if (mediaFolders == null || mediaFolders.isEmpty())
            return false;

        for (MediaFolder mediaFolder : mediaFolders)
        {
            if (mediaFolder.getId() == id)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the index of the first folder whose id matches, or -1. For ids [4, 7, 9] and id 7,
     * the loop matches the second entry and the result is 1.
     */
    public static int getPositionFromId(final List<MediaFolder> mediaFolders, final long id)
    {
        if (mediaFolders == null || mediaFolders.isEmpty())
            return -1;

        for (MediaFolder mediaFolderItem : mediaFolders)
        {
            if (mediaFolderItem.getId() == id)
            {
                return mediaFolders.indexOf(mediaFolderItem);
            }
        }
        return -1;
    }

    /**
     * Folder count without the trailing new-folder tile. The result is 0 when no list is held.
     */
    private int getActualItemCount()
    {
        return mediaFolderList != null ? mediaFolderList.size() : 0;
    }

    /**
     * Instance form of the static lookup over the held list. baseOnClickListener uses it to turn a
     * clicked folder back into a position for the move and rearrange checks.
     */
    public int getPositionFromId(final long id)
    {
        if (mediaFolderList == null)
            return -1;

        for (MediaFolder mediaFolderItem : mediaFolderList)
        {
            if (mediaFolderItem.getId() == id)
            {
                return mediaFolderList.indexOf(mediaFolderItem);
            }
        }
        return -1;
    }

    public MediaFolder getMediaFolderFromPosition(int position)
    {
        // A position outside the list, including the new-folder slot at size, makes get throw.
        // Callers must pass a folder position.
        return (mediaFolderList == null) ? null : mediaFolderList.get(position);
    }

    /**
     * Remove all entries matching the selected folder from the mediaFolderList.
     * This should delete all duplicate folders.
     */
    public void RemoveMediaFolderById(MediaFolder selectedFolder)
    {
        // Compares ids, not references, so every entry with the same id is removed. For ids [3, 5,
        // 5, 8] and id 5: at i=1 an entry is removed and i drops to 0. The loop raises i to 1,
        // finds the second 5 and removes it too, leaving [3, 8]. No notify call is made here.
        for (int i = 0; i < mediaFolderList.size(); i++)
        {
            if (mediaFolderList.get(i).getId() == selectedFolder.getId())
            {
                mediaFolderList.remove(i);

                // step back so the item shifted into this index is checked too
                i--;
            }
        }
    }

    public void ClearSelectionList()
    {
        // Clears in place, so a list handed in through SetSelectionListRef is also emptied for its
        // owner.
        if (selectionList != null)
            selectionList.clear();
    }

    public void AddToSelection(MediaFolder folder)
    {
        // There is no duplicate check, so the same folder can be added twice.
        selectionList.add(folder);
    }

    public void AddAllMediaToSelection()
    {
        // Appends every loaded folder on top of whatever is already selected.
        selectionList.addAll(mediaFolderList);
    }

    public int AddMediaFolder(MediaFolder folder)
    {
        if (mediaFolderList != null)
        {
            // The index the folder will occupy, returned so the caller can notify that single
            // insert. After the add, the new-folder tile sits one position further on. A result of
            // -1 means no list is held and nothing was added.
            int readdPosition = mediaFolderList.size();
            mediaFolderList.add(folder);
            return readdPosition;
        }
        return -1;
    }

    public MediaFolder GetSelectionAt(int position)
    {
        // A position at or past the end gives null rather than throwing.
        return (position >= selectionList.size()) ? null : selectionList.get(position);
    }

    public int GetSelectionSize()
    {
        return selectionList.size();
    }

    public void SetMediaFolderListRef(List<MediaFolder> mediaFolders)
    {
        // Keeps the caller's list itself, so later changes on either side show up on the other. No
        // notify call is made.
        mediaFolderList = mediaFolders;
    }

    public ArrayList<MediaFolder> GetMediaFolderList()
    {
        // Returns a fresh copy, so callers may reorder or edit it without changing the adapter's
        // list.
        ArrayList<MediaFolder> ReturnList = new ArrayList<>(mediaFolderList);
        return ReturnList;
    }

    public void SetSelectionListRef(List<MediaFolder> mediaFolders)
    {
        // Stores the caller's list by reference, so ClearSelectionList and AddToSelection then
        // change that list directly.
        selectionList = mediaFolders;
    }

    public void SetMiniature(boolean miniature)
    {
        // The miniature layout is used when true. Either layout needs a SquareFrameLayout root,
        // because onCreateViewHolder casts to that type.
        if (miniature)
        {
            layoutIdToInflate = R.layout.folder_grid_item_moveto;
        }
        else
        {
            layoutIdToInflate = R.layout.folder_grid_item;
        }
    }

    public boolean IsEmpty()
    {
        // Counts only folders, so a grid that shows nothing but the new-folder tile still counts
        // as empty.
        return getActualItemCount() <= 0;
    }

    public void NotifyEntireRangeChanged()
    {
        // The range covers positions 0 to size-1, so the new-folder tile is not rebound. With 5
        // folders, positions 0 to 4 refresh and position 5 is left as is.
        notifyItemRangeChanged(0, mediaFolderList.size());
    }

    public void ScrollToFolder(RecyclerView gridView, long folderId)
    {
        // Uses the static lookup on the held list. An unknown id gives -1, and then nothing
        // scrolls.
        int position = getPositionFromId(mediaFolderList, folderId);
        if (position >= 0)
        {
            if (gridView != null)
            {
                gridView.scrollToPosition(position);
            }
        }
    }

    public void ScrollToBottom(RecyclerView gridView)
    {
        // Targets the last folder, not the new-folder tile at size. With 10 folders the grid
        // scrolls to position 9.
        gridView.smoothScrollToPosition(mediaFolderList.size() - 1);
    }


    /////////////////////////
    // RecyclerView Adapter
    /////////////////////////

    @Override
    public int getItemCount()
    {
        // One extra slot for the new-folder tile, so 6 folders give 7 items. With no list the
        // count is 0, and even that tile is absent.
        int itemCount = 0;
        if (mediaFolderList != null)
        {
            itemCount = mediaFolderList.size() + 1;
        }
        return itemCount;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // The holder is stored so the selection step below can reach it. Its item view is then
        // made visible again because holders are recycled: a holder hidden in move mode would
        // otherwise stay hidden when reused for a folder.
        this.viewHolder = holder;

        // Set to visible by default
        holder.itemView.setVisibility(View.VISIBLE);

        // Only the last position, equal to the folder count, reaches this branch. In move or
        // rearrange mode the tile is hidden. Otherwise it is styled as the new-folder tile, which
        // SetValuesForNewFolder may still hide.
        if (position >= getActualItemCount())
        {
            // If we are in folder move mode we do not want the "new folder" button
            // to be shown
            if (isInFolderMoveMode || isInFolderRearrangeMode) holder.itemView.setVisibility(View.GONE);
            else
            {
                SetValuesForNewFolder(holder);

                // Hide the group icon and the fill on the new folder
                holder.groupIcon.setVisibility(View.INVISIBLE);
                // Both are hidden because a recycled holder may still show a previous folder's
                // group preview or fill.
                holder.folderGridImageFill.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // Icons

        // Check if Folder Fill and Frame Colors are filled
        MediaFolder currentFolder = mediaFolderList.get(position);
        // A null entry returns at once and leaves the holder as the previous bind drew it.
        if (currentFolder == null)
            return;

        // HasEmojiAndIcon is true when a FrameColor and an Emoji are present
        if (!Utils.nullOrEmpty(currentFolder.getFrameColor()) && (currentFolder.getEmoji() != null))
        {
            // Needs a frame colour and a non-null emoji. An empty emoji string still counts here.
            SetHasEmojiAndIcon(true);
        }
        else
        {
            SetHasEmojiAndIcon(false);
        }

        // If there is a Fill Colour set HasFillColor to true
        if (!Utils.nullOrEmpty(currentFolder.getFillColor()))
        {
            // The branch below reads this flag when it decides whether to tint and show the fill
            // image.
            SetHasFillColor(true);
        }

        // Runs before the folder styling below. That styling may still change folderGridImage and
        // folderGridImageFill, but it leaves the group preview as SetGroupIcons drew it.
        SetGroupIcons(holder, position);


        MediaFolder currentMediaFolder = mediaFolderList.get(position);
        if (currentMediaFolder == null)
            return;

        // Item's basic Data
        holder.parent.setTag(R.id.folderAdapter_mediaFolder, currentMediaFolder);
        // The tag lets baseOnClickListener recover the folder from the clicked view. A null tag is
        // reserved for the new-folder tile.
        holder.parent.setTag(R.id.folderAdapter_viewPosition, position);

        String emoji = currentMediaFolder.getEmoji();

        holder.folderGridImageTextViewForEmoji.setVisibility(View.VISIBLE);
        holder.folderGridImageTextViewForEmoji.setText(emoji);
        // Black is the light-mode default. The dark-mode block at the end of this method switches
        // it to white.
        holder.folderGridImageTextViewForEmoji.setTextColor(Color.BLACK);

        // Select the item if it is in the saved selection list
        boolean foundInSelectionLookup = containsId(selectionList, currentMediaFolder.getId());
        // Matched by id, so a selection holding a different object for the same folder still marks
        // the tile.
        viewHolder.SetActivationState(foundInSelectionLookup);

        // contains boxes position to an Integer and matches by value. Because these lists store
        // positions, the overlay marks whichever folder now sits at a listed position.
        if (foldersForRearrangeIds.contains(position))
        {
            holder.imageViewSelectedFolder.setVisibility(View.VISIBLE);
            holder.gridBlurFolder.setVisibility(View.VISIBLE);
        }
        if (foldersToMoveIds.contains(position))
        {
            holder.imageViewSelectedFolder.setVisibility(View.VISIBLE);
            holder.gridBlurFolder.setVisibility(View.VISIBLE);
        }

        // Base Folder Icon
        {
            // Default pass: with an emoji, the folder icon is hidden so the emoji stands alone;
            // without one, the icon is shown tinted with baseColorImage. The blocks that follow
            // may override both choices.
            boolean isEmojiPresent;
            isEmojiPresent = emoji != null && !emoji.isEmpty();
            int visibilityValue = isEmojiPresent ? View.INVISIBLE : View.VISIBLE;
            holder.folderGridImage.setVisibility(visibilityValue);
            holder.folderGridImage.setColorFilter(baseColorImage, PorterDuff.Mode.SRC_ATOP);
            holder.folderGridImageTitle.setTextColor(baseColorImage);
        }

        // Folder Title aka Display Name
        holder.folderGridImageTitle.setText(currentMediaFolder.getDisplayName());
        // Check if we have both Emoji and Icon - only if they have been previously set
        if (this.HasEmojiAndIcon == true)
        {
            // Show the Folder icon - if and only if - there is a a FrameColor
            if (!Utils.nullOrEmpty(currentMediaFolder.getFrameColor()))
            {
                // Frame-and-emoji case: the icon and fill take the folder's hex colours, and the
                // emoji shrinks to 18sp with 18px of top padding so it sits inside the icon.
                holder.folderGridImage.setVisibility(View.VISIBLE);
                holder.folderGridImage.setColorFilter(Utils.HexToColor(currentMediaFolder.getFrameColor()));
            }

            // Show the Folder Fill - only if HasFillColor is true
            if ((this.HasFillColor == true))
            {
                holder.folderGridImageFill.setVisibility(View.VISIBLE);
                holder.folderGridImageFill.setColorFilter(Utils.HexToColor(currentMediaFolder.getFillColor()));
            }

            holder.folderGridImageTextViewForEmoji.setVisibility(View.VISIBLE);
            holder.folderGridImageTextViewForEmoji.setTextSize(18.0f);
            holder.folderGridImageTextViewForEmoji.setPadding(0, 18, 0, 0);
        }

        // If Frame Color and Fill Color are not set, hide the FolderIcon unless there is no Emoji
        if (Utils.nullOrEmpty(currentMediaFolder.getFrameColor()) && Utils.nullOrEmpty(currentMediaFolder.getFillColor()))
        {
            // With neither colour, the icon and fill are hidden and the emoji is enlarged to 42sp
            // with no padding. When there is no emoji either, the plain icon is shown again so the
            // tile keeps an icon.
            holder.folderGridImage.setVisibility(View.INVISIBLE);
            holder.folderGridImageFill.setVisibility(View.INVISIBLE);

            holder.folderGridImageTextViewForEmoji.setTextSize(42.0f);
            holder.folderGridImageTextViewForEmoji.setPadding(0, 0, 0, 0);

            if ((currentMediaFolder.getEmoji() == null || currentMediaFolder.getEmoji().isEmpty()))
            {
                // Show the FolderIcon - in DarkMode, in white
                holder.folderGridImage.setVisibility(View.VISIBLE);
                // In light mode the icon keeps the baseColorImage tint from the default pass.
                if (Utils.isDarkModeEnabled((Activity)context)) {holder.folderGridImage.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);}
            }
        }
        else
        {
            // If a FillColor is present SHOW the FolderIcon
            if (!Utils.nullOrEmpty(currentMediaFolder.getFillColor()))
            {
                // Show the Folder icon
                holder.folderGridImage.setVisibility(View.VISIBLE);

                // A white frame is drawn black in light mode
                if (Utils.HexToColor(currentMediaFolder.getFrameColor()) == Color.WHITE)
                {
                    // The frame is compared as a parsed colour, so any hex form of opaque white
                    // matches. In dark mode the icon is tinted white instead.
                    holder.folderGridImage.setColorFilter(Utils.isDarkModeEnabled((Activity)context) ? Color.WHITE : Color.BLACK);
                }
                else
                {
                    holder.folderGridImage.setColorFilter(Utils.HexToColor(currentMediaFolder.getFrameColor()));
                }

                // Now show the Fill Color
                holder.folderGridImageFill.setVisibility(View.VISIBLE);
                // This branch runs only when a fill colour exists. A frame colour alone skips it,
                // so the icon keeps the visibility and tint that earlier steps gave it.
                holder.folderGridImageFill.setColorFilter(Utils.HexToColor(currentMediaFolder.getFillColor()));

                // The same 18sp size and 18px top padding as the frame-and-emoji case, so the
                // emoji fits inside the filled icon.
                holder.folderGridImageTextViewForEmoji.setTextSize(18.0f);
                holder.folderGridImageTextViewForEmoji.setPadding(0, 18, 0, 0);
            }
            else
            {
                // Hide the Fill Color
                holder.folderGridImageFill.setVisibility(View.INVISIBLE);
            }
        }

        // Dark mode check
        if (Utils.isDarkModeEnabled((Activity)context))
        {
            // Applied last so it overrides the title colour and the black emoji text set above.
            holder.folderGridImageTitle.setTextColor(this.tintColorText);
            holder.folderGridImageTextViewForEmoji.setTextColor(Color.WHITE);
        }
    }

    /**
     * Draws a folder group's rounded background and up to four child previews. The group icon is
     * hidden first, so a non-group tile recycled from a group shows no preview. Children after the
     * fourth are not drawn, because the switch has no branch for them.
     */
    void SetGroupIcons(FolderAdapter.ViewHolder holder, int position)
    {
        MediaFolder mediaFolderData = mediaFolderList.get(position);

        if (mediaFolderData == null)
            return;

        // Hide the group icon
        holder.groupIcon.setVisibility(View.INVISIBLE);

        // Theme dependent defaults for the sub icons
        int theme = Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_icon_shape_holder_dark : R.drawable.group_icon_shape_holder;
        // theme is the background restored on a child group's slot when it has no usable colours.
        // holderFill is the grey used when a framed child group has no usable fill.
        int holderFill = context.getResources().getColor(Utils.isDarkModeEnabled((Activity)context) ? R.color.dark_grey_group_icon : R.color.light_grey, context.getTheme());

        if (mediaFolderData.isFolderGroup())
        {
            holder.groupIcon.setBackgroundResource(Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
            Drawable background = holder.groupIcon.getBackground();
            Drawable currentDrawable = background.getCurrent();
            // getCurrent picks the drawable for the current state, and mutate gives it state of
            // its own, so the stroke and colour set below don't spread to other views loaded from
            // the same resource. The resource must resolve to a GradientDrawable, or this cast
            // throws.
            GradientDrawable gradientDrawable = (GradientDrawable) currentDrawable.mutate();

            // Set Group Shape's outline size
            if (!Utils.nullOrEmpty(mediaFolderData.getFrameColor()))
            {
                gradientDrawable.setStroke(5, Utils.HexToColor(mediaFolderData.getFrameColor()));
                // A fill of "#FFFFFF" counts as no fill and gets the theme's group grey. The check
                // is an exact string match, so "#ffffff" still goes through HexToColor.
                if (!Utils.nullOrEmpty(mediaFolderData.getFillColor()) && !Objects.equals(mediaFolderData.getFillColor(), "#FFFFFF"))
                {
                    gradientDrawable.setColor(Utils.HexToColor(mediaFolderData.getFillColor()));
                }
                else
                {
                    gradientDrawable.setColor(context.getResources().getColor(Utils.isDarkModeEnabled((Activity)context) ? R.color.dark_grey_group : R.color.light_grey_group, context.getTheme()));
                }
            }
            else
            {
                // The background is reloaded so an outline set on an earlier bind of this recycled
                // holder is not carried over. Only a usable fill changes the fresh copy.
                holder.groupIcon.setBackgroundResource(0);
                holder.groupIcon.setBackgroundResource(!Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_background_rounded : R.drawable.group_background_rounded_dark);
                background = holder.groupIcon.getBackground();
                currentDrawable = background.getCurrent();
                gradientDrawable = (GradientDrawable) currentDrawable.mutate();

                if (!Utils.nullOrEmpty(mediaFolderData.getFillColor()) && !Objects.equals(mediaFolderData.getFillColor(), "#FFFFFF"))
                {
                    gradientDrawable.setColor(Utils.HexToColor(mediaFolderData.getFillColor()));
                }
            }
            holder.groupIcon.setBackground(gradientDrawable);
            holder.groupIcon.setVisibility(View.VISIBLE);
            // All four name slots, with their frame and fill images, start hidden, so slots
            // without a child stay hidden.
            holder.groupSubIcon0.setVisibility(View.GONE);
            holder.groupSubIcon1.setVisibility(View.GONE);
            holder.groupSubIcon2.setVisibility(View.GONE);
            holder.groupSubIcon3.setVisibility(View.GONE);
            holder.groupSubIcon0Frame.setVisibility(View.GONE);
            holder.groupSubIcon1Frame.setVisibility(View.GONE);
            holder.groupSubIcon2Frame.setVisibility(View.GONE);
            holder.groupSubIcon3Frame.setVisibility(View.GONE);
            holder.groupSubIcon0Fill.setVisibility(View.GONE);
            holder.groupSubIcon1Fill.setVisibility(View.GONE);
            holder.groupSubIcon2Fill.setVisibility(View.GONE);
            holder.groupSubIcon3Fill.setVisibility(View.GONE);

            // Get the sub folders to display within the group preview
            List<MediaFolder> childList = UFS.currentLocation().apiGetDirectSubfoldersOfGroupForGroupPreview(context, mediaFolderData.getId());
            // Children are fetched from storage on every bind of a group tile. The index i picks
            // which of the four view triples is drawn.
            for (int i = 0; i < childList.size(); i++)
            {
                MediaFolder child = childList.get(i);
                TextView groupName;
                ImageView groupFrame;
                ImageView groupFill;

                // The four cases follow one pattern and differ only in the holder fields they use.
                // An edit to one case usually has to be repeated in the other three.
                switch (i)
                {
                    case 0:
                        groupName = holder.groupSubIcon0;
                        groupFrame = holder.groupSubIcon0Frame;
                        groupFill = holder.groupSubIcon0Fill;

                        groupName.setVisibility(View.VISIBLE);
                        // A null or empty child emoji shows the frame instead, as the outer folder
                        // tolerates null.
                        if (!Utils.nullOrEmpty(child.getEmoji()))
                        {
                            groupName.setBackgroundResource(0);
                            groupName.setText(child.getEmoji());
                            groupFrame.setVisibility(View.GONE);
                        }
                        else
                        {
                            groupName.setText("");
                            groupFrame.setVisibility(View.VISIBLE);
                        }

                        // A child that is itself a group gets a rounded background with corner
                        // radius 16 in its name slot instead of the frame image. Its outline is
                        // 3px in the child's frame colour, and its fill follows the same
                        // white-means-none rule as the parent.
                        if (child.isFolderGroup())
                        {
                            groupFrame.setVisibility(View.GONE);
                            holder.groupSubIcon0.setBackgroundResource(Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_icon_dark : R.drawable.group_icon);
                            background = holder.groupSubIcon0.getBackground();
                            gradientDrawable = (GradientDrawable) background.mutate();
                            gradientDrawable.setCornerRadius(16);

                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                gradientDrawable.setStroke(3, Utils.HexToColor(child.getFrameColor()));
                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                }
                                else
                                {
                                    gradientDrawable.setColor(holderFill);
                                }

                                holder.groupSubIcon0.setBackground(gradientDrawable);
                            }
                            else
                            {
                                // Without a frame colour, only a usable fill changes the drawable,
                                // and stroke width 0 removes any outline. Otherwise the theme's
                                // holder resource replaces the background.
                                background = holder.groupSubIcon0.getBackground();
                                gradientDrawable = (GradientDrawable) background.mutate();

                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setStroke(0, null);
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                    holder.groupSubIcon0.setBackground(gradientDrawable);
                                }
                                else
                                {
                                    holder.groupSubIcon0.setBackgroundResource(theme);
                                }
                            }
                        }
                        else
                        {
                            // Plain child folder with a frame colour: the frame image is tinted
                            // and the emoji shrunk to 8sp, with padding to fit inside it. The fill
                            // image shows only when a fill colour exists.
                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                groupFrame.setVisibility(View.VISIBLE);

                                groupName.setTextSize(8);
                                groupName.setPadding(5, 13, 5, 5);

                                groupFrame.setColorFilter(Utils.HexToColor(child.getFrameColor()));
                                groupName.setBackgroundResource(0);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                            else
                            {
                                // Without a frame colour, the frame takes the theme default, white
                                // in dark mode and black otherwise. It is made visible only when a
                                // fill colour exists; with neither colour it keeps the visibility
                                // chosen from the emoji above.
                                groupFrame.setColorFilter(darkOrLightThemeDefaultColor);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFrame.setVisibility(View.VISIBLE);

                                    groupName.setTextSize(8);
                                    groupName.setPadding(5, 13, 5, 5);

                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                        }
                        break;

                    case 1:
                        groupName = holder.groupSubIcon1;
                        groupFrame = holder.groupSubIcon1Frame;
                        groupFill = holder.groupSubIcon1Fill;

                        groupName.setVisibility(View.VISIBLE);
                        if (!Utils.nullOrEmpty(child.getEmoji()))
                        {
                            groupName.setBackgroundResource(0);
                            groupName.setText(child.getEmoji());
                            groupFrame.setVisibility(View.GONE);
                            // In dark mode this slot's emoji text is set to white.
                            if (Utils.isDarkModeEnabled((Activity)context))
                            {
                                groupName.setTextColor(Color.WHITE);
                            }
                        }
                        else
                        {
                            groupName.setText("");
                            groupFrame.setVisibility(View.VISIBLE);
                        }

                        if (child.isFolderGroup())
                        {
                            groupFrame.setVisibility(View.GONE);
                            holder.groupSubIcon1.setBackgroundResource(Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_icon_dark : R.drawable.group_icon);
                            background = holder.groupSubIcon1.getBackground();
                            gradientDrawable = (GradientDrawable) background.mutate();
                            gradientDrawable.setCornerRadius(16);

                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                gradientDrawable.setStroke(3, Utils.HexToColor(child.getFrameColor()));
                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                }
                                else
                                {
                                    gradientDrawable.setColor(holderFill);
                                }
                                holder.groupSubIcon1.setBackground(gradientDrawable);
                            }
                            else
                            {
                                background = holder.groupSubIcon1.getBackground();
                                gradientDrawable = (GradientDrawable) background.mutate();

                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setStroke(0, null);
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                    holder.groupSubIcon1.setBackground(gradientDrawable);
                                }
                                else
                                {
                                    holder.groupSubIcon1.setBackgroundResource(theme);
                                }
                            }
                        }
                        else
                        {
                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                groupFrame.setVisibility(View.VISIBLE);

                                groupName.setTextSize(8);
                                groupName.setPadding(5, 13, 5, 5);

                                groupFrame.setColorFilter(Utils.HexToColor(child.getFrameColor()));
                                groupName.setBackgroundResource(0);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                            else
                            {
                                groupFrame.setColorFilter(darkOrLightThemeDefaultColor);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFrame.setVisibility(View.VISIBLE);

                                    groupName.setTextSize(8);
                                    groupName.setPadding(5, 13, 5, 5);

                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                        }
                        break;

                    case 2:
                        // Third slot, drawn by the same steps as the second.
                        groupName = holder.groupSubIcon2;
                        groupFrame = holder.groupSubIcon2Frame;
                        groupFill = holder.groupSubIcon2Fill;

                        groupName.setVisibility(View.VISIBLE);
                        if (!Utils.nullOrEmpty(child.getEmoji()))
                        {
                            groupName.setBackgroundResource(0);
                            groupName.setText(child.getEmoji());
                            groupFrame.setVisibility(View.GONE);
                            if (Utils.isDarkModeEnabled((Activity)context))
                            {
                                groupName.setTextColor(Color.WHITE);
                            }
                        }
                        else
                        {
                            groupName.setText("");
                            groupFrame.setVisibility(View.VISIBLE);
                        }

                        if (child.isFolderGroup())
                        {
                            groupFrame.setVisibility(View.GONE);
                            holder.groupSubIcon2.setBackgroundResource(Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_icon_dark : R.drawable.group_icon);
                            background = holder.groupSubIcon2.getBackground();
                            gradientDrawable = (GradientDrawable) background.mutate();
                            gradientDrawable.setCornerRadius(16);

                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                gradientDrawable.setStroke(3, Utils.HexToColor(child.getFrameColor()));
                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                }
                                else
                                {
                                    gradientDrawable.setColor(holderFill);
                                }
                                holder.groupSubIcon2.setBackground(gradientDrawable);
                            }
                            else
                            {
                                background = holder.groupSubIcon2.getBackground();
                                gradientDrawable = (GradientDrawable) background.mutate();

                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setStroke(0, null);
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                    holder.groupSubIcon2.setBackground(gradientDrawable);
                                }
                                else
                                {
                                    holder.groupSubIcon2.setBackgroundResource(theme);
                                }
                            }
                        }
                        else
                        {
                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                groupFrame.setVisibility(View.VISIBLE);

                                groupName.setTextSize(8);
                                groupName.setPadding(5, 13, 5, 5);

                                groupFrame.setColorFilter(Utils.HexToColor(child.getFrameColor()));
                                groupName.setBackgroundResource(0);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                            else
                            {
                                groupFrame.setColorFilter(darkOrLightThemeDefaultColor);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFrame.setVisibility(View.VISIBLE);

                                    groupName.setTextSize(8);
                                    groupName.setPadding(5, 13, 5, 5);

                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                        }
                        break;

                    case 3:
                        // Fourth and last slot. A fifth or later child finds no case and is
                        // skipped.
                        groupName = holder.groupSubIcon3;
                        groupFrame = holder.groupSubIcon3Frame;
                        groupFill = holder.groupSubIcon3Fill;

                        groupName.setVisibility(View.VISIBLE);
                        if (!Utils.nullOrEmpty(child.getEmoji()))
                        {
                            groupName.setBackgroundResource(0);
                            groupName.setText(child.getEmoji());
                            groupFrame.setVisibility(View.GONE);
                            if (Utils.isDarkModeEnabled((Activity)context))
                            {
                                groupName.setTextColor(Color.WHITE);
                            }
                        }
                        else
                        {
                            groupName.setText("");
                            groupFrame.setVisibility(View.VISIBLE);
                        }

                        if (child.isFolderGroup())
                        {
                            groupFrame.setVisibility(View.GONE);
                            holder.groupSubIcon3.setBackgroundResource(Utils.isDarkModeEnabled((Activity)context) ? R.drawable.group_icon_dark : R.drawable.group_icon);
                            background = holder.groupSubIcon3.getBackground();
                            gradientDrawable = (GradientDrawable) background.mutate();
                            gradientDrawable.setCornerRadius(16);

                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                gradientDrawable.setStroke(3, Utils.HexToColor(child.getFrameColor()));
                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                }
                                else
                                {
                                    gradientDrawable.setColor(holderFill);
                                }

                                holder.groupSubIcon3.setBackground(gradientDrawable);
                            }
                            else
                            {
                                background = holder.groupSubIcon3.getBackground();
                                gradientDrawable = (GradientDrawable) background.mutate();

                                if (!Utils.nullOrEmpty(child.getFillColor()) && !Objects.equals(child.getFillColor(), "#FFFFFF"))
                                {
                                    gradientDrawable.setStroke(0, null);
                                    gradientDrawable.setColor(Utils.HexToColor(child.getFillColor()));
                                    holder.groupSubIcon3.setBackground(gradientDrawable);
                                }
                                else
                                {
                                    holder.groupSubIcon3.setBackgroundResource(theme);
                                }
                            }
                        }
                        else
                        {
                            if (!Utils.nullOrEmpty(child.getFrameColor()))
                            {
                                groupFrame.setVisibility(View.VISIBLE);

                                groupName.setTextSize(8);
                                groupName.setPadding(5, 13, 5, 5);

                                groupFrame.setColorFilter(Utils.HexToColor(child.getFrameColor()));
                                groupName.setBackgroundResource(0);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                            else
                            {
                                groupFrame.setColorFilter(darkOrLightThemeDefaultColor);
                                if (!Utils.nullOrEmpty(child.getFillColor()))
                                {
                                    groupFrame.setVisibility(View.VISIBLE);

                                    groupName.setTextSize(8);
                                    groupName.setPadding(5, 13, 5, 5);

                                    groupFill.setVisibility(View.VISIBLE);
                                    groupFill.setColorFilter(Utils.HexToColor(child.getFillColor()));
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    // Flags toggled while binding, depending on the folder's emoji, frame and fill colours
    public void SetHasEmojiAndIcon(boolean YesOrNo) {HasEmojiAndIcon = YesOrNo;}
    public void SetHasFillColor(boolean YesOrNo) {HasFillColor = YesOrNo;}

    /**
     * Styles the trailing tile as a grey new-folder button. During selection mode or a picker
     * session the tile is hidden instead.
     */
    private void SetValuesForNewFolder(ViewHolder holder)
    {
        if (isInSelectionMode || PickerController.isPickerSession)
        {
            holder.itemView.setVisibility(View.GONE);
        }
        else
        {
            holder.folderGridImage.setColorFilter(tintColorImage, PorterDuff.Mode.SRC_ATOP);
            holder.folderGridImage.setVisibility(View.VISIBLE);
            holder.folderGridImageTitle.setText(newFolderTitleString);
            holder.folderGridImageTitle.setTextColor(tintColorText);

            holder.folderGridImageTextViewForEmoji.setVisibility(View.INVISIBLE);


            // No MediaFolder tag marks the new folder item
            holder.parent.setTag(R.id.folderAdapter_mediaFolder, null);
            holder.itemView.setVisibility(View.VISIBLE);
            // The overlay is hidden because the holder may be recycled from a selected folder
            // tile.
            holder.gridBlurFolder.setVisibility(View.GONE);
            holder.imageViewSelectedFolder.setVisibility(View.GONE);
        }
    }

    public void SetOnClickListener(View.OnClickListener listener)
    {
        onClickListener = listener;
    }

    public void SetOnLongClickListener(View.OnLongClickListener listener)
    {
        onLongClickListener = listener;
    }

    /**
     * Single click entry for every tile. A null tag means the new-folder tile, which goes to
     * onNewFolderClickListener unless selection or rearrange mode is on. In rearrange or move
     * mode, clicks on folders whose position is in that mode's list are dropped. Every other click
     * goes to onClickListener if one is set.
     */
    private void baseOnClickListener(View v)
    {
        // Get the mediaFolder from the tag
        MediaFolder currentMediaFolder = (MediaFolder) v.getTag(R.id.folderAdapter_mediaFolder);

        if (currentMediaFolder == null)
        {
            if (!isInSelectionMode && !isInFolderRearrangeMode)
            {
                // onNewFolderClickListener must be set before this tile is clicked, because it is
                // called without a null check.
                onNewFolderClickListener.onClick(v);
            }
            return;
        }
        else if (isInFolderRearrangeMode && foldersForRearrangeIds !=null)
        {
            // The position is derived from the folder id because the mode lists hold positions.
            // Only one mode is checked, with rearrange taking precedence over move.
            int itemPosition = getPositionFromId(currentMediaFolder.getId());
            if (foldersForRearrangeIds.contains(itemPosition)) return;
        }
        else if (isInFolderMoveMode && foldersToMoveIds !=null)
        {
            int itemPosition = getPositionFromId(currentMediaFolder.getId());
            if (foldersToMoveIds.contains(itemPosition)) return;
        }

        if (onClickListener == null)
            return;

        onClickListener.onClick(v);
    }

    private boolean baseOnLongClickListener(View v)
    {
        // Without a long-click listener, this reports the event as not consumed.
        return (onLongClickListener != null && onLongClickListener.onLongClick(v));
    }

    @Override
    public FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // The layout root must be a SquareFrameLayout, or this cast throws.
        SquareFrameLayout view = (SquareFrameLayout) layoutInflater.inflate(layoutIdToInflate, parent, false);

        ViewHolder viewHolder = new FolderAdapter.ViewHolder(view);

        // Adding an onClick listener to the folder view
        view.setOnClickListener(this::baseOnClickListener);
        // The listeners go on the root, the same view whose tags onBindViewHolder sets, so the
        // handlers can read the folder from v.
        view.setOnLongClickListener(this::baseOnLongClickListener);

        return viewHolder;
    }


    /**
     * Two public setter pairs write these fields: SetOnClickListener and setOnClickListener, and
     * SetOnLongClickListener and setLongOnClickListener. Whichever runs last wins.
     */
    private View.OnClickListener onClickListener;
    private View.OnClickListener onNewFolderClickListener;
    private View.OnLongClickListener onLongClickListener;

    public void setOnClickListener(View.OnClickListener item)
    {
        onClickListener = item;
    }

    public void setOnNewFolderClickListener(View.OnClickListener item)
    {
        onNewFolderClickListener = item;
    }

    public void setLongOnClickListener(View.OnLongClickListener item)
    {
        onLongClickListener = item;
    }

    /**
     * Read only at bind and click time, so tiles already on screen keep their look until they are
     * rebound.
     */
    public void setIsInSelectionMode(boolean isInSelectionMode) {
        this.isInSelectionMode = isInSelectionMode;
    }

    /**
     * The position list is kept by reference, and tiles reflect it only after they are rebound.
     */
    public void setIsInFolderMoveMode(boolean isInFolderMoveMode,ArrayList<Integer> foldersToMoveIds) {
        this.isInFolderMoveMode = isInFolderMoveMode;
        this.foldersToMoveIds = foldersToMoveIds;
    }

    /**
     * Same contract as move mode. While this flag is set, baseOnClickListener checks rearrange
     * positions before move positions.
     */
    public void setIsInFolderRearrangeMode(boolean isInFolderRearrangeMode, ArrayList<Integer> foldersForRearrangeIds) {
        this.isInFolderRearrangeMode = isInFolderRearrangeMode;
        this.foldersForRearrangeIds = foldersForRearrangeIds;
    }
}
