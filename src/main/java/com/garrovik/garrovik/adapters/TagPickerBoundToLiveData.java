/*
 * Keeps a list of tag suggestions in step with a LiveData text query. Each change to the observed
 * query triggers refresh, which extracts the tag fragment at the last changed position and runs an
 * asynchronous TagSearch over candidate tags. The sorted matches are stored in an AtomicList under
 * the request's id on the UI thread, and OnItemsQueriedListener is then notified. tagQuery keeps
 * the previous fragment, so getListToTraverse can either reload tags from the current location or
 * reuse the current results.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.garrovik.garrovik.helper.Substring;
import com.garrovik.garrovik.helper.TagUtils;
import com.garrovik.garrovik.search.MatchOptions;
import com.garrovik.garrovik.search.ObjectSearch;
import com.garrovik.garrovik.search.ObjectSearchCallback;
import com.garrovik.garrovik.search.ObjectSearchRequest;
import com.garrovik.garrovik.search.SearchQuery;
import com.garrovik.garrovik.search.TagSearch;
import com.garrovik.garrovik.ufs.location.Location;
import com.garrovik.garrovik.ufs.location.Tag;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.TrackableMutableLiveData;

import java.util.List;

public class TagPickerBoundToLiveData implements SearchAdapter<Tag> {
    public interface OnItemsQueriedListener{
        void onTagPickerItemsRefreshed();
    }

    /**
     * When true, the location lookup gets the result of tagQuerySubstring.replaceWith(""); when
     * false, or when no fragment has been extracted, it gets null.
     */
    private final boolean includeTagsFromQuery;
    private OnItemsQueriedListener onItemsQueriedListener;
    private final AtomicList<Tag> tagsAtomicList = new AtomicList<>();
    TrackableMutableLiveData<String> tagQuery;
    TrackableMutableLiveData<String> queryContainingTags;
    Substring tagQuerySubstring;

    public TagPickerBoundToLiveData(final Activity activity, TrackableMutableLiveData<String> queryContainingTags, boolean includeTagsFromQuery){
        this.queryContainingTags = queryContainingTags;
        // Every change of the query calls refresh, tied to the activity's lifecycle; the cast
        // requires the activity to be a LifecycleOwner, or it throws ClassCastException.
        this.queryContainingTags.observe((LifecycleOwner)activity, s -> refresh(activity));
        // Starts as "" so the first comparison in getListToTraverse has a previous value to
        // compare against.
        this.tagQuery = new TrackableMutableLiveData<>("");
        this.includeTagsFromQuery = includeTagsFromQuery;
    }

    @Override
    public List<Tag> getResultList() {
        return tagsAtomicList.get();
    }

    @Override
    public List<Tag> getListToTraverse(Context context) {
        // A broader fragment than last time may match tags missing from the current results, so
        // all tags are reloaded from the current location; otherwise the existing result list is
        // searched again.
        if(SearchQuery.isQueryBroaderThanLastQuery(this.tagQuery.getValue(), this.tagQuery.getLastValue())){
            Location location = UFS.currentLocation();
            return location.apiGetAllUniqueTagsInLocationAndString(context, includeTagsFromQuery && this.tagQuerySubstring != null ? this.tagQuerySubstring.replaceWith("") : null);
        }
        return getResultList();
    }

    @Override
    public void refresh(final Activity activity) {
        // No work happens until the query LiveData has been set at least once.
        if(!this.queryContainingTags.isSetValueMethodNotCalledYet()){
            String value = this.queryContainingTags.getValue();
            this.tagQuerySubstring = TagUtils.extractTagAtLastChangedPosition(this.queryContainingTags);
            // A search runs only for a non-empty query with a non-empty fragment at the last edit;
            // any other case clears the suggestions.
            if(value != null && ! value.isEmpty() && this.tagQuerySubstring != null && this.tagQuerySubstring.get()!=null && !this.tagQuerySubstring.get().isEmpty()){
                // Set before searching so getListToTraverse compares this fragment against the
                // previous one.
                this.tagQuery.setValue(this.tagQuerySubstring.get());
                new TagSearch().runAsync(new ObjectSearchCallback<Tag>(){
                    @Override
                    public ObjectSearchRequest<Tag> getObjectSearchRequest() {
                        return new ObjectSearchRequest<>(
                                tagQuery.getValue(),
                                new MatchOptions(),
                                getListToTraverse(activity)
                        );
                    }

                    @Override
                    public void onObjectFound(ObjectSearch<Tag> objectSearch) {
                    }

                    @Override
                    public void onComplete(ObjectSearch<Tag> objectSearch) {
                        activity.runOnUiThread(() -> {
                            // refreshUI runs only when set returns true for this request's id.
                            if(tagsAtomicList.set(objectSearch.getSortedMatches(), objectSearch.getObjectSearchRequest().getRequestId())){
                                refreshUI(activity);
                            }
                        });
                    }
                });
            }else{
                // The list is cleared on the UI thread only if it holds items, which spares a
                // listener callback when nothing changes.
                this.tagQuery.setValue("");
                if(!tagsAtomicList.get().isEmpty())
                    activity.runOnUiThread(() -> {
                        tagsAtomicList.get().clear();
                        refreshUI(activity);
                    });
            }
        }
    }

    public void setOnItemsQueriedListener(OnItemsQueriedListener onItemsQueriedListener) {
        this.onItemsQueriedListener = onItemsQueriedListener;
    }

    @Override
    public void refreshUI(Activity activity){
        if(this.onItemsQueriedListener != null)
            this.onItemsQueriedListener.onTagPickerItemsRefreshed();
    }

    /**
     * Null before the first refresh or when no tag was found at the last edit.
     */
    public Substring getTagQuerySubstring() {
        return tagQuerySubstring;
    }
}
