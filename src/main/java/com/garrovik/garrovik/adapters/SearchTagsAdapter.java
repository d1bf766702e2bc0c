/*
 * Suggests tags that match the tag being edited within the shared search query, one clickable row
 * each. Each query change calls refresh, which pulls out the tag text at the last changed
 * position. If the phrase or that tag text is empty, refresh clears the list; otherwise it starts
 * an asynchronous TagSearch. The search scans either all unique tags in the location or only the
 * current matches, depending on whether the tag text broadened. Completed matches are applied on
 * the UI thread, after which refreshUI notifies the listener and redraws. Clicks pass the bound
 * Tag and its position to TagClickListener.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.helper.Substring;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.search.ObjectSearch;
import com.garrovik.garrovik.search.ObjectSearchCallback;
import com.garrovik.garrovik.search.ObjectSearchRequest;
import com.garrovik.garrovik.search.SearchQuery;
import com.garrovik.garrovik.search.TagSearch;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.SearchViewModel;
import com.garrovik.garrovik.viewmodels.TrackableMutableLiveData;

import java.util.List;

public class SearchTagsAdapter
        extends RecyclerView.Adapter<SearchTagsAdapter.ViewHolder>
        implements SearchAdapter<Tag> {
    /**
     * Tag text at the last changed position of the query, set by each refresh. It stays null
     * before the first refresh.
     */
    Substring tagQuerySubstring;
    /**
     * Records the tag text of the latest refresh that passed the empty checks.
     */
    String lastTagQuery;
    private final LayoutInflater mInflater;
    private TagClickListener mClickListener;
    private final SearchViewModel searchViewModel;

    public SearchTagsAdapter(Activity activity) {
        searchViewModel = new ViewModelProvider((ViewModelStoreOwner) activity).get(SearchViewModel.class);
        searchViewModel.getQuery().observe((LifecycleOwner) activity, observable -> {
            refresh(activity);
        });
        this.mInflater = LayoutInflater.from(activity);
    }

    private final AtomicList<Tag> tagsAtomicList = new AtomicList<>();

    @Override
    public List<Tag> getResultList() {
        return tagsAtomicList.get();
    }

    @Override
    public List<Tag> getListToTraverse(Context context) {
        // A broader tag text can match tags outside the current results, so all unique tags in the
        // location are searched. Otherwise the current results are narrowed.
        if (SearchQuery.isQueryBroaderThanLastQuery(
                tagQuerySubstring.get(),
                lastTagQuery)) {
            return UFS
                    .currentLocation()
                    .apiGetAllUniqueTagsInLocation(context);
        }

        return this.getResultList();
    }

    @Override
    public void refresh(final Activity activity) {
        String searchPhrase = searchViewModel.getQueryValue();
        tagQuerySubstring = TagUtils.extractTagAtLastChangedPosition(searchViewModel.getQuery());
        // An empty phrase or empty tag text clears any shown suggestions on the UI thread, and no
        // search is started.
        if (searchPhrase == null
                || searchPhrase.isEmpty()
                || tagQuerySubstring == null
                || tagQuerySubstring.get() == null
                || tagQuerySubstring.get().isEmpty()) {
            if (!tagsAtomicList.get().isEmpty()) {
                activity.runOnUiThread(() -> {
                    tagsAtomicList.get().clear();
                    refreshUI(activity);
                });
            }
            return;
        }
        lastTagQuery = tagQuerySubstring.get();

        if ((tagQuerySubstring == null
                || tagQuerySubstring.get() == null)
                && lastTagQuery == null) {
            return;
        }

        final TagSearch tagSearch = new TagSearch();

        final ObjectSearchCallback<Tag> objectSearchCallback = new ObjectSearchCallback<Tag>() {
            @Override
            public ObjectSearchRequest<Tag> getObjectSearchRequest() {
                // The field is read when the search asks for the request, not copied when refresh
                // starts, so a later refresh's substring can be the one used.
                if (tagQuerySubstring == null) {
                    return null;
                }

                return new ObjectSearchRequest<>(
                        tagQuerySubstring != null
                                ? tagQuerySubstring.get()
                                : null,
                        new MatchOptions(),
                        getListToTraverse(activity)
                );
            }

            @Override
            public void onObjectFound(ObjectSearch<Tag> objectSearch) {
                // do nothing
            }

            @Override
            public void onComplete(ObjectSearch<Tag> objectSearch) {
                activity.runOnUiThread(() -> {
                    // Unlike photos, all sorted matches are kept. The UI refreshes only when set
                    // accepts this request's id.
                    if (tagsAtomicList
                            .set(objectSearch.getSortedMatches(),
                                    objectSearch.getObjectSearchRequest().getRequestId())) {
                        refreshUI(activity);
                    }
                });
            }
        };

        tagSearch.runAsync(objectSearchCallback);
    }

    @Override
    public void refreshUI(Activity activity) {
        if (onItemsQueriedListener != null) {
            String searchPhrase = searchViewModel.getQueryValue();
            // The listener also receives the live query so it can act on the text being edited.
            onItemsQueriedListener.OnTagItemsQueried(
                    (!this.tagsAtomicList.get().isEmpty() && searchPhrase != null && !searchPhrase.isEmpty()),
                    this.searchViewModel.getQuery());
        }

        this.notifyDataSetChanged();
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.search_tags_result, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Tag tag = tagsAtomicList.get().get(position);
        // The tag is stored on the row so the click handler can read it back from the view.
        holder.parent.setTag(R.id.searchTagsAdapter_tagItem, tag);

        holder.tagName.setText(tag.toString());
    }

    // total number of rows
    @Override
    public int getItemCount() {
        return this.tagsAtomicList.get().size();
    }

    // stores and recycles views as they are scrolled off screen
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView tagName;
        LinearLayout parent;

        public ViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            tagName = itemView.findViewById(R.id.tag_name);
            parent = itemView.findViewById(R.id.search_tags_result_layout);
        }

        @Override
        public void onClick(View view) {
            final Tag tag = (Tag) view.getTag(R.id.searchTagsAdapter_tagItem);
            if (mClickListener != null) {
                // getBindingAdapterPosition returns NO_POSITION (-1) when the holder is not bound
                // to this adapter at click time.
                mClickListener.onItemClickInSearchTagsAdapter(view, tag, getBindingAdapterPosition());
            }
        }
    }

    // allows clicks events to be caught
    public void setClickListener(TagClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    // implemented to respond to click events
    public interface TagClickListener {
        void onItemClickInSearchTagsAdapter(View view, Tag tag, int position);
    }

    private OnItemsQueriedListener onItemsQueriedListener;

    public interface OnItemsQueriedListener {
        void OnTagItemsQueried(boolean showResults, TrackableMutableLiveData<String> searchQuery);
    }

    public void setOnItemsQueriedListener(OnItemsQueriedListener onItemsQueriedListener) {
        this.onItemsQueriedListener = onItemsQueriedListener;
    }

    public Substring getTagQuerySubstring() {
        // Returns the substring computed by the latest refresh, or null before any refresh.
        return this.tagQuerySubstring;
    }

}
