/*
 * Shows media folder search results as RecyclerView rows and re-runs the search whenever the
 * shared SearchViewModel query changes. refresh builds a request from the query and a list to
 * traverse and runs MediaFolderSearch asynchronously. On completion it stores the sorted matches
 * in mediaFoldersAtomicList on the UI thread and calls notifyDataSetChanged. onBindViewHolder
 * reads a folder from that list and draws one of two things: a simple folder icon, tinted by frame
 * and fill colours or carrying an emoji, or a group icon whose sub-icons preview up to four direct
 * subfolders via SetGroupIcons. Row clicks go to the FolderClickListener given to
 * setClickListener.
 */
package com.garrovik.garrovik.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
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
     * Current result list, replaced as a whole by each finished search. getItem, getItemCount and
     * getResultList all read from it, and refresh swaps in a new list only when set returns true
     * for the finishing request's id.
     */
    private final AtomicList<MediaFolder> mediaFoldersAtomicList = new AtomicList<>();
    /**
     * Default tint for frames without their own colour: white in dark mode, black otherwise. It is
     * worked out once, when the adapter is built.
     */
    private final int darkOrLightThemeDefaultColor;

    /**
     * Null until setClickListener is called; while null, row clicks do nothing.
     */
    private FolderClickListener mClickListener;
    private final LayoutInflater mInflater;
    private final Activity activity;
    private final SearchViewModel searchViewModel;

    // re-runs the search whenever the query changes
    public SearchFoldersAdapter(Activity activity) {
        // The activity must also be a ViewModelStoreOwner and a LifecycleOwner, or these casts
        // throw. Taking the model from the activity's provider gives the same SearchViewModel
        // instance that other code gets from that activity, so a query set there reaches this
        // adapter.
        searchViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(SearchViewModel.class);
        // The observer is bound to the activity's lifecycle. Query changes trigger searches only
        // while the activity is active, and the observer is removed when the activity is
        // destroyed.
        searchViewModel.getQuery().observe((LifecycleOwner) activity, s -> refresh(activity));

        this.activity = activity;
        mInflater = LayoutInflater.from(activity);
        darkOrLightThemeDefaultColor =  Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK;
    }


    /**
     * Draws the group icon and its preview sub-icons for the folder at position. For a folder that
     * is not a group, it only hides the group icon. onBindViewHolder calls it before its
     * simple-folder branch, which then sets the group icon's final visibility.
     */
    void SetGroupIcons(ViewHolder searchViewListHolder, int position){
        MediaFolder folder = getItem(position);
        // A null item, from an empty list or a bad position in getItem, leaves the row untouched.
        if ( folder == null )
            return;

        // Hidden first so that a recycled row that last showed a group does not keep that icon.
        // Only the group branch below makes it visible again.
        searchViewListHolder.groupIcon.setVisibility(View.INVISIBLE);

        // Background for a sub-group sub-icon that has neither a frame colour nor a usable fill
        // colour.
        int shape_bg =  Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_shape_holder_dark : R.drawable.group_icon_shape_holder ;
        int  subfilllr_group;
        // Fill for a sub-group sub-icon that has a frame colour but an empty or white fill.
        if ( Utils.isDarkModeEnabled(activity) ) {
            subfilllr_group = activity.getResources().getColor(R.color.dark_grey_group_icon,
                    activity.getTheme());
        } else {
            subfilllr_group = activity.getResources().getColor(R.color.light_grey,
                    activity.getTheme());
        }

        // Only group folders get the rounded group icon and previews; for any other folder the
        // method ends here.
        if ( folder.isFolderGroup() ) {
                searchViewListHolder.groupIcon.setBackgroundResource( Utils.isDarkModeEnabled(activity)
                        ? R.drawable.group_background_rounded_dark
                        : R.drawable.group_background_rounded);
                // The cast requires the rounded background to be a shape drawable. mutate gives
                // this view its own copy, so stroke and colour changes do not alter other views
                // that loaded the same resource.
                GradientDrawable mainDrawable = (GradientDrawable) searchViewListHolder.groupIcon.getBackground().getCurrent().mutate();

                if ( !Utils.nullOrEmpty(folder.getFrameColor()) ) {
                    // A frame colour draws a 5 px outline. A fill of exactly "#FFFFFF", a
                    // case-sensitive string match, counts as no fill and falls back to the theme
                    // grey.
                    mainDrawable.setStroke(5, Utils.HexToColor(folder.getFrameColor()));
                    if ( !Utils.nullOrEmpty(folder.getFillColor()) && !folder.getFillColor().equals("#FFFFFF") ) {
                        mainDrawable.setColor(Utils.HexToColor(folder.getFillColor()));
                    } else {
                        mainDrawable.setColor(activity.getResources().getColor(
                                Utils.isDarkModeEnabled(activity) ? R.color.dark_grey_group : R.color.light_grey_group,
                                activity.getTheme()));
                    }
                } else {
                    // Without a frame colour, the background is cleared, loaded afresh and mutated
                    // again. This replaces the copy taken above, so no outline is drawn. An empty
                    // or white fill keeps the resource's own colour.
                    searchViewListHolder.groupIcon.setBackgroundResource(0);
                    searchViewListHolder.groupIcon.setBackgroundResource( Utils.isDarkModeEnabled(activity)
                            ? R.drawable.group_background_rounded_dark
                            : R.drawable.group_background_rounded);
                    mainDrawable = (GradientDrawable) searchViewListHolder.groupIcon.getBackground().getCurrent().mutate();
                    if ( !Utils.nullOrEmpty(folder.getFillColor())  && !folder.getFillColor().equals("#FFFFFF")) {
                        mainDrawable.setColor(Utils.HexToColor(folder.getFillColor()));
                    }
                }
                // Sets the mutated copy as the background so its stroke and colour changes show.
                searchViewListHolder.groupIcon.setBackground(mainDrawable);


                searchViewListHolder.groupIcon.setVisibility(View.VISIBLE);

                // All four sub-icons start hidden, and only those with a matching preview folder
                // are shown. For example, a group with two subfolders shows sub-icons 0 and 1
                // only.
                searchViewListHolder.groupSubIcon0.setVisibility(View.GONE);
                searchViewListHolder.groupSubIcon1.setVisibility(View.GONE);
                searchViewListHolder.groupSubIcon2.setVisibility(View.GONE);
                searchViewListHolder.groupSubIcon3.setVisibility(View.GONE);

                // The preview folders for this group come from the current location. The call runs
                // on the UI thread, during binding of each group row.
                List<MediaFolder> folderPreview = UFS.currentLocation()
                        .apiGetDirectSubfoldersOfGroupForGroupPreview(activity, folder.getId());
                // The index picks the sub-icon slot. Only indexes 0 to 3 have a case, so any
                // preview folder after the fourth is skipped.
                for ( int index = 0; index < folderPreview.size(); index++ ) {
                    MediaFolder item = folderPreview.get(index);
                    switch (index) { //todo: add more cases if more subfolder icons
                        case 0:
                            TextView txt = searchViewListHolder.groupSubIcon0;
                            ImageView frame = searchViewListHolder.groupSubIcon0Frame;
                            ImageView fill = searchViewListHolder.groupSubIcon0Fill;
                            txt.setVisibility(View.VISIBLE);
                            // An emoji replaces the plain frame image. Without one, the text is
                            // cleared and the frame is shown, because the recycled view may still
                            // hold text from an earlier row.
                            if ( !item.getEmoji().isEmpty() ) {
                                txt.setBackgroundResource(0);
                                txt.setText(item.getEmoji());
                                frame.setVisibility(View.GONE);
                            } else {
                                txt.setText("");
                                frame.setVisibility(View.VISIBLE);
                            }
                            // A subfolder that is itself a group drops the frame image and draws
                            // the text view's own rounded background. With a frame colour it gets
                            // a 3 px outline and the given fill, or subfilllr_group when that fill
                            // is empty or white. Without a frame colour it gets just the fill and
                            // no outline, or shape_bg when the fill is empty or white.
                            if ( item.isFolderGroup() ) {
                                frame.setVisibility(View.GONE);
                                searchViewListHolder.groupSubIcon0.setBackgroundResource( Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_dark : R.drawable.group_icon  );
                                GradientDrawable subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon0.getBackground().mutate();
                                // GradientDrawable takes the corner radius in pixels.
                                subGroupFillColor.setCornerRadius(16);
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    subGroupFillColor.setStroke(3, Utils.HexToColor(item.getFrameColor()));
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                    } else {
                                        subGroupFillColor.setColor(subfilllr_group);
                                    }
                                    searchViewListHolder.groupSubIcon0.setBackground(subGroupFillColor);
                                } else {
                                    subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon0.getBackground().mutate();
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF")) {
                                        // A stroke width of 0 removes any outline left on this
                                        // drawable.
                                        subGroupFillColor.setStroke(0, null);
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                        searchViewListHolder.groupSubIcon0.setBackground(subGroupFillColor);
                                    } else {
                                        searchViewListHolder.groupSubIcon0.setBackgroundResource( shape_bg  );
                                    }
                                }
                            } else {
                                // A plain subfolder with a frame colour shows the tinted frame
                                // image. The text is shrunk to 8 sp and padded in pixels so an
                                // emoji sits inside the frame. The fill image is shown tinted when
                                // a fill exists and hidden otherwise.
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    frame.setVisibility(View.VISIBLE);
                                    txt.setTextSize(8.0f);
                                    txt.setPadding(5,13,5,5);
                                    frame.setColorFilter(Utils.HexToColor(item.getFrameColor()));
                                    txt.setBackgroundResource(0);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ){
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    } else {
                                        fill.setVisibility(View.GONE);
                                    }
                                } else {
                                    // Without a frame colour, the frame takes the theme default
                                    // tint. The frame and fill are shown, and the text shrunk,
                                    // only when a fill colour exists.
                                    frame.setColorFilter(darkOrLightThemeDefaultColor);
                                    txt.setBackgroundResource(0);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ) {
                                        frame.setVisibility(View.VISIBLE);
                                        txt.setTextSize(8.0f);
                                        txt.setPadding(5,13,5,5);
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                }
                            }
                            break;

                        // Same steps as slot 0, with the slot 1 views. Two differences: in dark
                        // mode an emoji is drawn white, and the fill image is not hidden when a
                        // framed plain folder has no fill.
                        case 1:
                            txt = searchViewListHolder.groupSubIcon1;
                            frame = searchViewListHolder.groupSubIcon1Frame;
                            fill = searchViewListHolder.groupSubIcon1Fill;
                            txt.setVisibility(View.VISIBLE);
                            if ( !item.getEmoji().isEmpty() ) {
                                txt.setBackgroundResource(0);
                                txt.setText(item.getEmoji());
                                frame.setVisibility(View.GONE);
                                if ( Utils.isDarkModeEnabled(activity) ) {
                                    txt.setTextColor(Color.WHITE);
                                }
                            } else {
                                txt.setText("");
                                frame.setVisibility(View.VISIBLE);
                            }
                            if ( item.isFolderGroup() ) {
                                frame.setVisibility(View.GONE);
                                searchViewListHolder.groupSubIcon1.setBackgroundResource( Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_dark : R.drawable.group_icon  );
                                GradientDrawable subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon1.getBackground().mutate();
                                subGroupFillColor.setCornerRadius(16);
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    subGroupFillColor.setStroke(3, Utils.HexToColor(item.getFrameColor()));
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                    } else {
                                        subGroupFillColor.setColor(subfilllr_group);
                                    }
                                    searchViewListHolder.groupSubIcon1.setBackground(subGroupFillColor);
                                } else {
                                    subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon1.getBackground().mutate();
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setStroke(0, null);
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                        searchViewListHolder.groupSubIcon1.setBackground(subGroupFillColor);
                                    } else {
                                        searchViewListHolder.groupSubIcon1.setBackgroundResource( shape_bg  );
                                    }
                                }
                            } else {
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    frame.setVisibility(View.VISIBLE);
                                    txt.setTextSize(8.0f);
                                    txt.setPadding(5,13,5,5);
                                    frame.setColorFilter(Utils.HexToColor(item.getFrameColor()));
                                    txt.setBackgroundResource(0);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ){
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                } else {
                                    frame.setColorFilter(darkOrLightThemeDefaultColor);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ) {
                                        frame.setVisibility(View.VISIBLE);
                                        txt.setTextSize(8.0f);
                                        txt.setPadding(5,13,5,5);
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                }
                            }
                            break;

                        // Slot 2 repeats the slot 1 steps with its own views.
                        case 2:
                            txt = searchViewListHolder.groupSubIcon2;
                            frame = searchViewListHolder.groupSubIcon2Frame;
                            fill = searchViewListHolder.groupSubIcon2Fill;
                            txt.setVisibility(View.VISIBLE);
                            if ( !item.getEmoji().isEmpty() ) {
                                txt.setBackgroundResource(0);
                                txt.setText(item.getEmoji());
                                frame.setVisibility(View.GONE);
                                if ( Utils.isDarkModeEnabled(activity) ) {
                                    txt.setTextColor(Color.WHITE);
                                }
                            } else {
                                txt.setText("");
                                frame.setVisibility(View.VISIBLE);
                            }
                            if ( item.isFolderGroup() ) {
                                frame.setVisibility(View.GONE);
                                searchViewListHolder.groupSubIcon2.setBackgroundResource(Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_dark : R.drawable.group_icon  );
                                GradientDrawable subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon2.getBackground().mutate();
                                subGroupFillColor.setCornerRadius(16);
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    subGroupFillColor.setStroke(3, Utils.HexToColor(item.getFrameColor()));
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                    } else {
                                        subGroupFillColor.setColor(subfilllr_group);
                                    }
                                    searchViewListHolder.groupSubIcon2.setBackground(subGroupFillColor);
                                } else {
                                    subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon2.getBackground().mutate();
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF")) {
                                        subGroupFillColor.setStroke(0, null);
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                        searchViewListHolder.groupSubIcon2.setBackground(subGroupFillColor);
                                    } else {
                                        searchViewListHolder.groupSubIcon2.setBackgroundResource( shape_bg );
                                    }
                                }
                            } else {
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    frame.setVisibility(View.VISIBLE);
                                    txt.setTextSize(8.0f);
                                    txt.setPadding(5,13,5,5);
                                    frame.setColorFilter(Utils.HexToColor(item.getFrameColor()));
                                    txt.setBackgroundResource(0);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ){
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                } else {
                                    frame.setColorFilter(darkOrLightThemeDefaultColor);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ) {
                                        frame.setVisibility(View.VISIBLE);
                                        txt.setTextSize(8.0f);
                                        txt.setPadding(5,13,5,5);
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                }
                            }
                            break;

                        // Slot 3, the last slot, repeats the slot 1 steps with its own views.
                        case 3:
                            txt = searchViewListHolder.groupSubIcon3;
                            frame = searchViewListHolder.groupSubIcon3Frame;
                            fill = searchViewListHolder.groupSubIcon3Fill;
                            txt.setVisibility(View.VISIBLE);
                            if ( !item.getEmoji().isEmpty() ) {
                                txt.setBackgroundResource(0);
                                txt.setText(item.getEmoji());
                                frame.setVisibility(View.GONE);
                                if ( Utils.isDarkModeEnabled(activity) ) {
                                    txt.setTextColor(Color.WHITE);
                                }
                            } else {
                                txt.setText("");
                                frame.setVisibility(View.VISIBLE);
                            }
                            if ( item.isFolderGroup() ) {
                                frame.setVisibility(View.GONE);
                                searchViewListHolder.groupSubIcon3.setBackgroundResource( Utils.isDarkModeEnabled(activity) ? R.drawable.group_icon_dark : R.drawable.group_icon  );
                                GradientDrawable subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon3.getBackground().mutate();
                                subGroupFillColor.setCornerRadius(16);
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    subGroupFillColor.setStroke(3, Utils.HexToColor(item.getFrameColor()));
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                    } else {
                                        subGroupFillColor.setColor(subfilllr_group);
                                    }
                                    searchViewListHolder.groupSubIcon3.setBackground(subGroupFillColor);
                                } else {
                                    subGroupFillColor = (GradientDrawable) searchViewListHolder.groupSubIcon3.getBackground().mutate();
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) && !item.getFillColor().equals("#FFFFFF") ) {
                                        subGroupFillColor.setStroke(0, null);
                                        subGroupFillColor.setColor(Utils.HexToColor(item.getFillColor()));
                                        searchViewListHolder.groupSubIcon3.setBackground(subGroupFillColor);
                                    } else {
                                        searchViewListHolder.groupSubIcon3.setBackgroundResource( shape_bg  );
                                    }
                                }
                            } else {
                                if ( !Utils.nullOrEmpty(item.getFrameColor()) ) {
                                    frame.setVisibility(View.VISIBLE);
                                    txt.setTextSize(8.0f);
                                    txt.setPadding(5,13,5,5);
                                    frame.setColorFilter(Utils.HexToColor(item.getFrameColor()));
                                    txt.setBackgroundResource(0);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ){
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                } else {
                                    frame.setColorFilter(darkOrLightThemeDefaultColor);
                                    if ( !Utils.nullOrEmpty(item.getFillColor()) ) {
                                        frame.setVisibility(View.VISIBLE);
                                        txt.setTextSize(8.0f);
                                        txt.setPadding(5,13,5,5);
                                        fill.setVisibility(View.VISIBLE);
                                        fill.setColorFilter(Utils.HexToColor(item.getFillColor()));
                                    }
                                }
                            }
                            break;
                    }
                }

        }

    }

    /**
     * Returns the folder at index, or null when the list is null or empty or the lookup throws,
     * such as for an index past the end or -1. The exception goes to GAT.SendExceptionEvent
     * instead of being rethrown, so every caller must handle null.
     */
    public MediaFolder getItem(int index) {
        try {
            List<MediaFolder> mediaFolderList = mediaFoldersAtomicList.get();
            if ( mediaFolderList == null || mediaFolderList.isEmpty() )
                return null;
            return mediaFolderList.get(index);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
            return null;
        }
    }


    // total number of rows
    @Override
    public int getItemCount() {
        // Row count follows the latest list swapped in by refresh, which always calls
        // notifyDataSetChanged after a swap.
        return mediaFoldersAtomicList.get().size();
    }


    @NonNull
    @Override
    public List<MediaFolder> getListToTraverse(@NonNull Context context) {
        // When the query is broader than the previous one, the current results could miss new
        // matches, so every folder in the current location is scanned. Otherwise the search
        // re-filters only the folders that already matched.
        if ( searchViewModel != null && searchViewModel.isQueryBroaderThanLastQuery() )
            return UFS.currentLocation().apiGetAllFoldersInLocation(context);
        return getResultList();
    }


    @NonNull
    @Override
    public List<MediaFolder> getResultList() {
        // The list stored by the last accepted search. getListToTraverse also uses it as the
        // smaller search set for a narrowing query.
        return mediaFoldersAtomicList.get();
    }


    // binds the data for each row
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        // RecyclerView reuses row views, so the emoji, frame image and fill image are reset to a
        // default state before this row is drawn.
        holder.folderEmoji.setVisibility(View.VISIBLE);
        holder.folderEmoji.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        holder.folderImage.setVisibility(View.VISIBLE);
        holder.folderImage.setImageResource(R.mipmap.folder);
        holder.folderGridImageFill.setVisibility(View.INVISIBLE);

        MediaFolder folder = getItem(position);
        // A null folder leaves the row in that reset state, with an empty folder icon and no text
        // changes.
        if ( folder == null )
            return;

        // Subfolders preview for group
        SetGroupIcons(holder, position);

        String name = folder.getDisplayName();
        RelativePath relativePath = folder.getRelativePath();
        // For example, if noTrailingSeparator gives "Trips/Beach", the path reads root name + "  ➜
        // Trips  ➜  Beach". An invalid relative path shows the root name alone.
        String fullPath = relativePath.isValid()
                    ? activity.getString(R.string.root_folder_name) + "  ➜  " + relativePath.noTrailingSeparator().replace("/", "  ➜  ")
                    : activity.getString(R.string.root_folder_name);
        String emoji = folder.getEmoji();


        holder.textViewName.setText(name);
        holder.textViewPath.setText(fullPath);


        // Simple folders show the frame and emoji area and hide the group icon. Every other folder
        // takes the group branch at the end, which does the reverse.
        if ( folder.isSimpleFolder() ) { // simple folder ([frame color, fill color, emoji] | [frame color, fill color] | [emoji] | [null, fill color]) is chosen by default here.
            holder.constraintLayout.setVisibility(View.VISIBLE);
            holder.groupIcon.setVisibility(View.GONE);

            // No emoji: the folder image itself is tinted as the frame. A non-white fill tints the
            // fill image over it. A white fill leaves the fill image INVISIBLE, as the reset set
            // it.
            if ( Utils.nullOrEmpty(folder.getEmoji()) ) {
                // Emoji
                holder.folderEmoji.setVisibility(View.GONE);
                if ( Utils.nullOrEmpty(folder.getFrameColor()) ) { // no frame color, with/without fill
                    if ( !Utils.nullOrEmpty(folder.getFillColor()) ) {
                        if ( !folder.getFillColor().equals("#FFFFFF") ) {
                            holder.folderGridImageFill.setVisibility(View.VISIBLE);
                            holder.folderGridImageFill.setColorFilter(Utils.HexToColor(folder.getFillColor()));
                        }
                    } else {
                        holder.folderGridImageFill.setVisibility(View.INVISIBLE);
                    }
                    // black frame (default)
                    int color =  Utils.isDarkModeEnabled(activity) ? Color.WHITE : Color.BLACK;
                    // SRC_ATOP recolours only the image's visible pixels, so the folder outline
                    // keeps its shape.
                    holder.folderImage.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                } else { // frame color exists with/without fill
                    holder.folderImage.setColorFilter( Utils.HexToColor(folder.getFrameColor()), PorterDuff.Mode.SRC_ATOP);
                    // check / add fill color (frame & fill
                    if ( !Utils.nullOrEmpty(folder.getFillColor()) ) {
                        // Here white also means no fill, so the fill image is hidden.
                        if ( folder.getFillColor().equals("#FFFFFF") ) // no fill color if white
                            holder.folderGridImageFill.setVisibility(View.INVISIBLE);
                        else {
                            holder.folderGridImageFill.setVisibility(View.VISIBLE);
                            holder.folderGridImageFill.setColorFilter(Utils.HexToColor(folder.getFillColor()));
                        }
                    }
                }
            } else {
                // Emoji
                holder.folderImage.setVisibility(View.GONE);
                // The emoji alone is shown at 35 sp with no padding. The frame image stays hidden
                // unless a frame or fill colour needs it.
                holder.folderEmoji.setTextSize(35f);
                holder.folderEmoji.setPadding(0,0,0,0);
                if ( Utils.isDarkModeEnabled(activity) )
                    holder.folderEmoji.setTextColor(Color.WHITE);
                holder.folderEmoji.setText(emoji);
                // A frame colour other than white brings the folder image back, behind a smaller
                // emoji.
                if ( !Utils.nullOrEmpty(folder.getFrameColor()) && !folder.getFrameColor().equals("#FFFFFF") ) {
                    // Folder frame
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderEmoji.setTextSize(16f);
                    // measure(0, 0) asks for the emoji's natural size, since 0 is
                    // MeasureSpec.UNSPECIFIED. 90% of that width becomes top padding that pushes
                    // the emoji down into the frame; for example, a measured width of 40 px gives
                    // 36 px.
                    holder.folderEmoji.measure(0, 0);
                    int width = holder.folderEmoji.getMeasuredWidth();
                    int padding = (int) (width * 0.9);
                    holder.folderEmoji.setPadding(0,padding,0,0); // reset the paddings on each item, because it's getting reused by recycler view
                    holder.folderImage.setColorFilter(Utils.HexToColor(folder.getFrameColor()), PorterDuff.Mode.SRC_ATOP);
                    // Check fill color
                    if ( !Utils.nullOrEmpty(folder.getFillColor()) && !folder.getFillColor().equals("#FFFFFF") ) { // no fill color if white
                        holder.folderGridImageFill.setVisibility(View.VISIBLE);
                        holder.folderGridImageFill.setColorFilter(Utils.HexToColor(folder.getFillColor()));
                    }

                } else if ( !Utils.nullOrEmpty(folder.getFillColor()) && !folder.getFillColor().equals("#FFFFFF") ) {
                    // no frame color but a fill: default frame with fill
                    holder.folderImage.setVisibility(View.VISIBLE);
                    holder.folderEmoji.setTextSize(16f);
                    holder.folderEmoji.measure(0, 0);
                    int width = holder.folderEmoji.getMeasuredWidth();
                    int padding = (int) (width * 0.9);
                    holder.folderEmoji.setPadding(0,padding,0,0); // reset the paddings on each item, because it's getting reused by recycler view
                    // With no frame colour, the frame takes the theme default, applied as a plain
                    // colour filter.
                    holder.folderImage.setColorFilter(darkOrLightThemeDefaultColor);
                    // Fill Color
                    holder.folderGridImageFill.setVisibility(View.VISIBLE);
                    holder.folderGridImageFill.setColorFilter(Utils.HexToColor(folder.getFillColor()));
                }
            }
        } else { // group folder (simpleFolder = false)
            // Group folders hide the simple icon area and show the group icon that SetGroupIcons
            // drew.
            holder.constraintLayout.setVisibility(View.GONE);
            holder.groupIcon.setVisibility(View.VISIBLE);
        }
    }


    // inflates the row layout from xml when needed
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. Passing parent still
        // lets the row XML's layout params apply.
        View view = mInflater.inflate(R.layout.search_result, parent, false);
        return new ViewHolder(view);
    }


    // stores and recycles views as they are scrolled off screen
    public class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        LinearLayout searchResultLayout;
        TextView textViewName;
        TextView textViewPath;
        TextView folderEmoji;
        ImageView folderImage;

        @BindView(R.id.emojiAndFrameConstraintLayout)
        ConstraintLayout constraintLayout;
        @BindView(R.id.folder_gridImageFill)
        ImageView folderGridImageFill;

        // for group preview
        @BindView(R.id.groupSubIcon0) TextView groupSubIcon0;
        @BindView(R.id.groupSubIcon0Frame) ImageView groupSubIcon0Frame;
        @BindView(R.id.groupSubIcon0Fill) ImageView groupSubIcon0Fill;

        @BindView(R.id.groupSubIcon1) TextView groupSubIcon1;
        @BindView(R.id.groupSubIcon1Frame) ImageView groupSubIcon1Frame;
        @BindView(R.id.groupSubIcon1Fill) ImageView groupSubIcon1Fill;

        @BindView(R.id.groupSubIcon2) TextView groupSubIcon2;
        @BindView(R.id.groupSubIcon2Frame) ImageView groupSubIcon2Frame;
        @BindView(R.id.groupSubIcon2Fill) ImageView groupSubIcon2Fill;

        @BindView(R.id.groupSubIcon3) TextView groupSubIcon3;
        @BindView(R.id.groupSubIcon3Frame) ImageView groupSubIcon3Frame;
        @BindView(R.id.groupSubIcon3Fill) ImageView groupSubIcon3Fill;

        @BindView(R.id.groupIcon)
        RelativeLayout groupIcon;

        ViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.folder_name);
            textViewPath = itemView.findViewById(R.id.folder_full_path);
            folderEmoji = itemView.findViewById(R.id.folder_emoji);
            folderImage = itemView.findViewById(R.id.folder_image);
            searchResultLayout = itemView.findViewById(R.id.search_result_layout);
            // Fills every @BindView field through SearchFoldersAdapter$ViewHolder_ViewBinding,
            // which fails if any of those ids is missing from search_result.
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the data is changing,
            // and that value reaches the listener unchanged.
            if (mClickListener != null) mClickListener.onItemClickInSearchFoldersAdapter(view, getAdapterPosition());
        }

    }


    //region Search

    @Override
    public void refresh(Activity context)
    {
        // Starts a search over getListToTraverse with the current query. Each result carries its
        // request id, so mediaFoldersAtomicList.set can decide whether to accept it.
        new MediaFolderSearch().runAsync(new ObjectSearchCallback<MediaFolder>()
        {
            @NonNull
            @Override
            public ObjectSearchRequest<MediaFolder> getObjectSearchRequest()
            {
                // The query and the list to traverse are read when the search asks for its
                // request, not when refresh is called.
                return new ObjectSearchRequest<>(searchViewModel.getQueryValue(),
                        new MatchOptions().disableTermWiseMatch(),
                        getListToTraverse(context));
            }


            @Override
            public void onObjectFound(ObjectSearch<MediaFolder> objectSearch)
                    { }


            @Override
            public void onComplete(ObjectSearch<MediaFolder> completeObjectSearch)
            {
                // RecyclerView requires the list swap and notifyDataSetChanged to run on the main
                // thread, so onComplete posts them there.
                context.runOnUiThread(() -> {
                    if ( mediaFoldersAtomicList.set(completeObjectSearch.getSortedMatches(),
                                                    completeObjectSearch.getObjectSearchRequest().getRequestId()) )
                        refreshUI(context);
                });
            }
        });
    }


    @Override
    public void refreshUI(Activity context)
    {
        // Rebinds every row, because the whole list may have been replaced.
        notifyDataSetChanged();
    }

    //endregion


    // allows clicks events to be caught
    public void setClickListener(FolderClickListener itemClickListener) {
        // Replaces any earlier listener. Passing null stops click delivery, since onClick checks
        // for null.
        this.mClickListener = itemClickListener;
    }

    // parent activity will implement this method to respond to click events
    public interface FolderClickListener {
        /**
         * position is the adapter position at click time and may be RecyclerView.NO_POSITION.
         * getItem returns null for that value.
         */
        void onItemClickInSearchFoldersAdapter(View view, int position);
    }

}
