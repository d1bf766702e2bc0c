/*
 * Shows folder search results in a RecyclerView and reruns the search whenever the shared query
 * changes. The constructor observes the query in SearchViewModel, and each change calls refresh,
 * which starts an asynchronous MediaFolderSearch over either every folder in the current location
 * or the previous results. When the search completes, the sorted matches are posted to the UI
 * thread, stored in the atomic list and the whole list is rebound. getItemCount, getItem and
 * getResultList all read that list. onBindViewHolder draws each row's name and path, then either a
 * group preview (SetGroupIcons) or a single folder icon styled from its emoji, frame colour and
 * fill colour, and row clicks reach FolderClickListener with the adapter position.
 */
package com.garrovik.garrovik.adapters;

import android.annotation.SuppressLint;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.search.MediaFolderSearch;
import com.garrovik.garrovik.search.ObjectSearch;
import com.garrovik.garrovik.search.ObjectSearchCallback;
import com.garrovik.garrovik.search.ObjectSearchRequest;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.RelativePath;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.SearchViewModel;

import java.util.List;

public class SearchFoldersAdapter
        extends RecyclerView.Adapter<SearchFoldersAdapter.ViewHolder>
        implements SearchAdapter<MediaFolder> {

    /**
     * Obtained from the activity's ViewModelProvider, so it is the instance scoped to that
     * activity and shared with whatever else asks it for SearchViewModel.
     */
    private final SearchViewModel searchViewModel;
    private final LayoutInflater mInflater;
    /**
     * Written only inside the UI-thread runnable posted from onComplete; the row count, item
     * lookups and narrowing searches all read it.
     */
    private final AtomicList<MediaFolder> mediaFoldersAtomicList = new AtomicList<>();
    private FolderClickListener mClickListener;
    /**
     * Fixed at construction: white in dark mode, black otherwise; used to tint frames that have no
     * frame colour of their own.
     */
    private final int darkOrLightThemeDefaultColor;
    private final Activity activity;

    public SearchFoldersAdapter(Activity activity) {

        // The activity must also implement ViewModelStoreOwner and LifecycleOwner, otherwise these
        // casts throw ClassCastException.
        searchViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(SearchViewModel.class);
        searchViewModel.getQuery().observe((LifecycleOwner) activity, query -> refresh(activity));

        this.activity = activity;
        this.mInflater = LayoutInflater.from(activity);
        darkOrLightThemeDefaultColor = Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK;
    }

    @Override
    public List<MediaFolder> getResultList() {
        return mediaFoldersAtomicList.get();
    }

    @Override
    public List<MediaFolder> getListToTraverse(Context context) {
        if (searchViewModel != null && searchViewModel.isQueryBroaderThanLastQuery())
            return UFS.currentLocation().apiGetAllFoldersInLocation(context);
        else
            return getResultList();
    }

    @Override
    public void refresh(Activity activity) {
        // Every refresh starts its own search, so several can overlap; results are applied only
        // when the atomic list accepts them for their request id.
        MediaFolderSearch mediaFolderSearch = new MediaFolderSearch();
        mediaFolderSearch.runAsync(new ObjectSearchCallback<MediaFolder>() {
            @Override public ObjectSearchRequest<MediaFolder> getObjectSearchRequest() {
                // The traversal list is chosen when the search asks for the request, so it
                // reflects the results held at that moment.
                return new ObjectSearchRequest<>(searchViewModel.getQueryValue(), new MatchOptions().disableTermWiseMatch(), getListToTraverse(activity));
            }

            // Matches are not shown one by one; only the final sorted list from onComplete reaches
            // the adapter.
            @Override public void onObjectFound(ObjectSearch<MediaFolder> objectSearch) {
            }

            @Override public void onComplete(ObjectSearch<MediaFolder> objectSearch) {
                // The list write and the adapter notification are moved to the UI thread, as
                // RecyclerView expects adapter changes there.
                activity.runOnUiThread(() -> {
                    if (mediaFoldersAtomicList.set(objectSearch.getSortedMatches(), objectSearch.getObjectSearchRequest().getRequestId()))
                        refreshUI(activity);
                });
            }
        });
    }

    @Override
    public void refreshUI(Activity activity) {
        // The whole result list can change, so every row is rebound rather than tracking
        // individual changes.
        notifyDataSetChanged();
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = mInflater.inflate(R.layout.search_result, parent, false);
        return new ViewHolder(view);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Holders are recycled and the branches below change only some views, so these defaults
        // undo whatever the previous row set.
        holder.folderEmoji.setVisibility(View.VISIBLE);
        holder.folderEmoji.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        holder.folderImage.setVisibility(View.VISIBLE);
        holder.folderImage.setImageResource(R.mipmap.folder);
        holder.folderGridImageFill.setVisibility(View.INVISIBLE);

        // Null when the list is empty or the position is out of range; the row then keeps the
        // defaults set above.
        MediaFolder mediaFolder = getItem(position);

        if (mediaFolder != null) {

            // SetGroupIcons looks the item up again and draws only for folder groups.
            SetGroupIcons(holder, position);

            String mediaFolderName = mediaFolder.getDisplayName();
            RelativePath relativePath = mediaFolder.getRelativePath();
            // If noTrailingSeparator yields "Photos/Trips", the path reads as the root folder
            // name, then "  ➜  Photos  ➜  Trips"; an invalid relative path shows the root name
            // alone.
            String relativeFolderPath = relativePath.isValid() ?
                    activity.getString(R.string.root_folder_name) + "  \u279C  " + relativePath.noTrailingSeparator().replace("/", "  \u279C  ") :
                    activity.getString(R.string.root_folder_name);
            String folderEmoji = mediaFolder.getEmoji();

            holder.textViewName.setText(mediaFolderName);
            holder.textViewPath.setText(relativeFolderPath);

            // A folder that is not simple shows the group icon instead of the emoji-and-frame
            // layout, and returning skips all simple-folder styling.
            if (!mediaFolder.isSimpleFolder()) {
                holder.constraintLayout.setVisibility(View.GONE);
                holder.groupIcon.setVisibility(View.VISIBLE);
                return;
            }

            holder.constraintLayout.setVisibility(View.VISIBLE);
            holder.groupIcon.setVisibility(View.GONE);

            //Simple folder without emoji
            if (Utils.nullOrEmpty(mediaFolder.getEmoji())) {
                holder.folderEmoji.setVisibility(View.GONE);

                //If Folder is Only Color
                if (Utils.nullOrEmpty(mediaFolder.getFrameColor())) {
                    if (Utils.nullOrEmpty(mediaFolder.getFillColor()) || mediaFolder.getFillColor().isEmpty() || mediaFolder.getFillColor().equals("#FFFFFF")) {
                        holder.folderGridImageFill.setVisibility(View.INVISIBLE);
                    } else {
                        holder.folderGridImageFill.setVisibility(View.VISIBLE);
                        holder.folderGridImageFill.setColorFilter(Utils.HexToColor(mediaFolder.getFillColor()));
                    }
                    // With no frame colour, the frame is tinted white in dark mode and black
                    // otherwise.
                    holder.folderImage.setColorFilter(Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK, PorterDuff.Mode.SRC_ATOP);
                }

                //If Folder has Image/Frame
                else {
                    holder.folderImage.setColorFilter(Utils.HexToColor(mediaFolder.getFrameColor()), PorterDuff.Mode.SRC_ATOP);
                    if (Utils.nullOrEmpty(mediaFolder.getFillColor()) || mediaFolder.getFillColor().isEmpty() || mediaFolder.getFillColor().equals("#FFFFFF")) {
                        holder.folderGridImageFill.setVisibility(View.INVISIBLE);
                    } else {
                        holder.folderGridImageFill.setVisibility(View.VISIBLE);
                        holder.folderGridImageFill.setColorFilter(Utils.HexToColor(mediaFolder.getFillColor()));
                    }
                }
            } else {
                // Emoji alone: the frame is hidden and the emoji is shown large; in light mode the
                // text keeps the colour it already had.
                holder.folderImage.setVisibility(View.GONE);
                holder.folderEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                holder.folderEmoji.setPadding(0, 0, 0, 0);
                if (Utils.isDarkModeEnabled(activity))
                    holder.folderEmoji.setTextColor(Color.WHITE);
                holder.folderEmoji.setText(folderEmoji);

                //If Folder is Emoji & Image/Frame
                if (!Utils.nullOrEmpty(mediaFolder.getFrameColor()) && !mediaFolder.getFrameColor().equals("#FFFFFF")) {

                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    holder.folderEmoji.measure(0, 0);
                    // measure(0, 0) measures the emoji at its natural size; for a measured width
                    // of 40 px the top padding becomes 36 px, pushing the emoji down into the
                    // folder body.
                    int distanceToMoveTop = (int) (holder.folderEmoji.getMeasuredWidth() * 0.9);
                    holder.folderEmoji.setPadding(0, distanceToMoveTop, 0, 0);
                    holder.folderImage.setColorFilter(Utils.HexToColor(mediaFolder.getFrameColor()), PorterDuff.Mode.SRC_ATOP);
                    if (Utils.nullOrEmpty(mediaFolder.getFillColor()) || mediaFolder.getFillColor().isEmpty() || mediaFolder.getFillColor().equals("#FFFFFF")) {
                        holder.folderGridImageFill.setVisibility(View.INVISIBLE);
                    } else {
                        holder.folderGridImageFill.setVisibility(View.VISIBLE);
                        holder.folderGridImageFill.setColorFilter(Utils.HexToColor(mediaFolder.getFillColor()));
                    }
                }

                //If Folder is Emoji & Color
                else if (!Utils.nullOrEmpty(mediaFolder.getFillColor()) && !mediaFolder.getFillColor().equals("#FFFFFF")) {
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderEmoji.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    holder.folderEmoji.measure(0, 0);
                    int distanceToMoveTop = (int) (holder.folderEmoji.getMeasuredWidth() * 0.9);
                    holder.folderEmoji.setPadding(0, distanceToMoveTop, 0, 0);
                    holder.folderImage.setColorFilter(darkOrLightThemeDefaultColor);
                    holder.folderGridImageFill.setVisibility(View.VISIBLE);
                    holder.folderGridImageFill.setColorFilter(Utils.HexToColor(mediaFolder.getFillColor()));
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count follows the most recently accepted result list.
        return mediaFoldersAtomicList.get().size();
    }

    // convenience method for getting data at click position
    public MediaFolder getItem(int id) {
        // Any exception from the lookup, such as an index past the end, is passed to
        // GAT.SendExceptionEvent and the item is treated as absent.
        try {
            List<MediaFolder> mediaFolders = mediaFoldersAtomicList.get();
            if (mediaFolders == null || mediaFolders.isEmpty())
                return null;

            return mediaFolders.get(id);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        return null;
    }

    // allows clicks events to be caught
    public void setClickListener(FolderClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // callback for clicks on search results
    @SuppressWarnings("EmptyMethod")
    public interface FolderClickListener {
        /**
         * The position comes from getAdapterPosition and is passed on unchecked, so it can be
         * RecyclerView.NO_POSITION.
         */
        void onItemClickInSearchFoldersAdapter(View view, int position);
    }

    /**
     * The first five fields are looked up by hand; the annotated ones are filled by the
     * ButterKnife binding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView textViewName;
        TextView textViewPath;
        TextView folderEmoji;
        ImageView folderImage;
        LinearLayout searchResultLayout;
        @BindView(R.id.emojiAndFrameConstraintLayout)
        ConstraintLayout constraintLayout;
        @BindView(R.id.folder_gridImageFill)
        ImageView folderGridImageFill;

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

        ViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.folder_name);
            textViewPath = itemView.findViewById(R.id.folder_full_path);
            folderEmoji = itemView.findViewById(R.id.folder_emoji);
            folderImage = itemView.findViewById(R.id.folder_image);
            searchResultLayout = itemView.findViewById(R.id.search_result_layout);

            // The binding throws if any annotated view is missing from the search_result layout.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (mClickListener != null)
                mClickListener.onItemClickInSearchFoldersAdapter(view, getAdapterPosition());
        }
    }

    /**
     * Draws a folder group's background from its frame and fill colours, then fills up to four
     * preview slots from its direct subfolders, each styled by emoji, nested-group status and
     * colours.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    void SetGroupIcons(@NonNull ViewHolder holder, int position) {
        MediaFolder mediaFolder = getItem(position);
        if (mediaFolder == null) return;

        // The group icon stays hidden for items that are not groups; it becomes visible only after
        // its background is built.
        holder.groupIcon.setVisibility(View.INVISIBLE);

        // Both values depend on the theme; the subfolder previews reuse them below.
        int holderShapeId = Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_shape_holder_dark : R.drawable.group_icon_shape_holder;
        int greyColor = activity.getResources().getColor(Utils.isDarkModeEnabled(activity) ? R.color.dark_grey_group_icon : R.color.light_grey, activity.getTheme());

        if (!mediaFolder.isFolderGroup())
            return;

        holder.groupIcon.setBackgroundResource(Utils.isDarkModeEnabled(activity) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
        // mutate gives this view its own drawable, so setting stroke and colour does not change
        // other views loaded from the same resource.
        GradientDrawable gd = (GradientDrawable) holder.groupIcon.getBackground().getCurrent().mutate();
        if (!Utils.nullOrEmpty(mediaFolder.getFrameColor())) {

            // Groups with a frame colour get a 5 px border; a missing or "#FFFFFF" fill falls back
            // to the theme's grey.
            gd.setStroke(5, Utils.HexToColor(mediaFolder.getFrameColor()));
            if (!Utils.nullOrEmpty(mediaFolder.getFillColor()) && !mediaFolder.getFillColor().equals("#FFFFFF")) {
                gd.setColor(Utils.HexToColor(mediaFolder.getFillColor()));
            } else {
                gd.setColor(activity.getResources().getColor(Utils.isDarkModeEnabled(activity) ? R.color.dark_grey_group : R.color.light_grey_group, activity.getTheme()));
            }
        } else {
            // Without a frame colour the background is loaded again and mutated afresh; the
            // resource's own colour stays unless a fill other than "#FFFFFF" is set.
            holder.groupIcon.setBackgroundResource(0);
            holder.groupIcon.setBackgroundResource(Utils.isDarkModeEnabled(activity) ? R.drawable.group_background_rounded_dark : R.drawable.group_background_rounded);
            gd = (GradientDrawable) holder.groupIcon.getBackground().getCurrent().mutate();
            if (!Utils.nullOrEmpty(mediaFolder.getFillColor()) && !mediaFolder.getFillColor().equals("#FFFFFF")) {
                gd.setColor(Utils.HexToColor(mediaFolder.getFillColor()));
            }
        }
        holder.groupIcon.setBackground(gd);
        holder.groupIcon.setVisibility(View.VISIBLE);

        // All four slots are hidden first, so a group with fewer subfolders leaves no previews
        // from a recycled row.
        holder.groupSubIcon0.setVisibility(View.GONE);
        holder.groupSubIcon1.setVisibility(View.GONE);
        holder.groupSubIcon2.setVisibility(View.GONE);
        holder.groupSubIcon3.setVisibility(View.GONE);

        List<MediaFolder> folderGroupSubFolders = UFS.currentLocation().apiGetDirectSubfoldersOfGroupForGroupPreview(activity, mediaFolder.getId());
        for (int index = 0; index < folderGroupSubFolders.size(); index++) {
            MediaFolder oneFolder = folderGroupSubFolders.get(index);
            TextView groupSubIcon = null;
            ImageView groupSubIconFrame = null;
            ImageView groupSubIconFill = null;
            switch (index) {
                case 0:
                    groupSubIcon = holder.groupSubIcon0;
                    groupSubIconFrame = holder.groupSubIcon0Frame;
                    groupSubIconFill = holder.groupSubIcon0Fill;
                    break;
                case 1:
                    groupSubIcon = holder.groupSubIcon1;
                    groupSubIconFrame = holder.groupSubIcon1Frame;
                    groupSubIconFill = holder.groupSubIcon1Fill;
                    break;
                case 2:
                    groupSubIcon = holder.groupSubIcon2;
                    groupSubIconFrame = holder.groupSubIcon2Frame;
                    groupSubIconFill = holder.groupSubIcon2Fill;
                    break;
                case 3:
                    groupSubIcon = holder.groupSubIcon3;
                    groupSubIconFrame = holder.groupSubIcon3Frame;
                    groupSubIconFill = holder.groupSubIcon3Fill;
                    break;
            }

            // Only indexes 0 to 3 have slots; with six subfolders, the fifth and sixth are
            // skipped, so at most four previews are drawn.
            if (groupSubIcon == null)
                continue;

            groupSubIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            groupSubIcon.setVisibility(View.VISIBLE);
            // The slot's padding and fill are reset, and a branch below sets them again when needed.
            groupSubIcon.setPadding(0, 0, 0, 0);
            groupSubIconFill.setVisibility(View.INVISIBLE);

            String emoji = oneFolder.getEmoji();
            // An emoji replaces the slot's frame and background; without one the text is cleared
            // and the frame is shown.
            if (!Utils.nullOrEmpty(emoji)) {
                groupSubIcon.setBackgroundResource(0);
                groupSubIcon.setText(emoji);
                groupSubIconFrame.setVisibility(View.GONE);
                // the first preview icon keeps its default text color
                if (index != 0 && Utils.isDarkModeEnabled(activity))
                    groupSubIcon.setTextColor(Color.WHITE);
            } else {
                groupSubIcon.setText("");
                groupSubIconFrame.setVisibility(View.VISIBLE);
            }

            // A nested group drops the frame image and uses a rounded drawable background with a
            // 16 px corner radius.
            if (oneFolder.isFolderGroup()) {
                groupSubIconFrame.setVisibility(View.GONE);
                groupSubIcon.setBackgroundResource(Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_dark : R.drawable.group_icon);

                GradientDrawable gdForSubIcon = (GradientDrawable) groupSubIcon.getBackground().mutate();
                gdForSubIcon.setCornerRadius(16);
                if (!Utils.nullOrEmpty(oneFolder.getFrameColor())) {
                    // The border is 3 px in the frame colour; a missing or "#FFFFFF" fill falls
                    // back to the theme grey computed above.
                    gdForSubIcon.setStroke(3, Utils.HexToColor(oneFolder.getFrameColor()));
                    if (!Utils.nullOrEmpty(oneFolder.getFillColor()) && !oneFolder.getFillColor().equals("#FFFFFF")) {
                        gdForSubIcon.setColor(Utils.HexToColor(oneFolder.getFillColor()));
                    } else {
                        gdForSubIcon.setColor(greyColor);
                    }
                    groupSubIcon.setBackground(gdForSubIcon);
                } else {
                    // With no frame colour the stroke is removed only when a real fill is applied;
                    // otherwise the plain theme holder shape replaces the background.
                    GradientDrawable gdForSubIcon1 = (GradientDrawable) groupSubIcon.getBackground().mutate();
                    if (!Utils.nullOrEmpty(oneFolder.getFillColor()) && !oneFolder.getFillColor().equals("#FFFFFF")) {
                        gdForSubIcon1.setStroke(0, null);
                        gdForSubIcon1.setColor(Utils.HexToColor(oneFolder.getFillColor()));
                        groupSubIcon.setBackground(gdForSubIcon1);
                    } else {
                        groupSubIcon.setBackgroundResource(holderShapeId);
                    }
                }
            } else {
                // A plain subfolder with a frame colour gets a tinted frame and an 8 dip emoji
                // with padding that sets it inside the frame.
                if (!Utils.nullOrEmpty(oneFolder.getFrameColor())) {
                    groupSubIconFrame.setVisibility(View.VISIBLE);
                    groupSubIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                    groupSubIcon.setPadding(5, 13, 5, 5);
                    groupSubIconFrame.setColorFilter(Utils.HexToColor(oneFolder.getFrameColor()));
                    groupSubIcon.setBackgroundResource(0);

                    // Unlike the group checks, a "#FFFFFF" fill is drawn here; only a null or
                    // empty fill is skipped.
                    if (!Utils.nullOrEmpty(oneFolder.getFillColor())) {
                        groupSubIconFill.setVisibility(View.VISIBLE);
                        groupSubIconFill.setColorFilter(Utils.HexToColor(oneFolder.getFillColor()));
                    }

                } else {
                    // Without a frame colour the frame takes the theme tint, and its visibility
                    // comes from the emoji step unless a fill is present, which makes it visible.
                    groupSubIconFrame.setColorFilter(darkOrLightThemeDefaultColor);
                    groupSubIcon.setBackgroundResource(0);
                    if (!Utils.nullOrEmpty(oneFolder.getFillColor())) {
                        groupSubIconFrame.setVisibility(View.VISIBLE);
                        groupSubIcon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
                        groupSubIcon.setPadding(5, 13, 5, 5);
                        groupSubIconFill.setVisibility(View.VISIBLE);
                        groupSubIconFill.setColorFilter(Utils.HexToColor(oneFolder.getFillColor()));
                    }
                }
            }
        }
    }
}
