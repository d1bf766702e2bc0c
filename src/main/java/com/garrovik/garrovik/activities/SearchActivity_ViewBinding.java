/*
 * Binds fourteen views in a SearchActivity window to its package-visible fields by id, and clears
 * them again on unbind. The constructor looks each id up under the source view, and all but
 * viewSeparator are cast to the field's type. The field name is passed to ButterKnife's Utils so a
 * missing or mistyped view can be named in the error. After unbind every field is null, so the
 * activity must not touch these views afterwards.
 */
package com.garrovik.garrovik.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.garrovik.garrovik.R;

public class SearchActivity_ViewBinding implements Unbinder {
    private SearchActivity target;

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target) {
        // Uses the window's decor view as the lookup root, so the activity's content view must be
        // set before binding.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SearchActivity_ViewBinding(SearchActivity target, View source) {
        this.target = target;
        // Every view is required: an id missing from the layout makes construction fail rather
        // than leaving a field null.
        target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.activitySearch_ConstraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
        // viewSeparator is bound as a plain View with no cast, unlike the other fields.
        target.viewSeparator = Utils.findRequiredView(source, R.id.activitySearch_viewSeparator, "field 'viewSeparator'");
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar'", Toolbar.class);
        target.searchFoldersRecyclerView = Utils.findRequiredViewAsType(source, R.id.activitySearch_folderRecycleViewMain, "field 'searchFoldersRecyclerView'", RecyclerView.class);
        target.searchPhotosRecyclerView = Utils.findRequiredViewAsType(source, R.id.activitySearch_photosRecycleViewMain, "field 'searchPhotosRecyclerView'", RecyclerView.class);
        target.searchTagsRecyclerView = Utils.findRequiredViewAsType(source, R.id.activitySearch_tagsRecycleViewMain, "field 'searchTagsRecyclerView'", RecyclerView.class);
        target.llSearchPhotos = Utils.findRequiredViewAsType(source, R.id.ll_searchPhotos, "field 'llSearchPhotos'", LinearLayout.class);
        target.llPhotoResults = Utils.findRequiredViewAsType(source, R.id.ll_photoResults, "field 'llPhotoResults'", LinearLayout.class);
        target.llPhotoResultsStart = Utils.findRequiredViewAsType(source, R.id.ll_photoResultsStart, "field 'llPhotoResultsStart'", LinearLayout.class);
        target.llPhotoResultsEnd = Utils.findRequiredViewAsType(source, R.id.ll_photoResultsEnd, "field 'llPhotoResultsEnd'", LinearLayout.class);
        target.tvPhotosCount = Utils.findRequiredViewAsType(source, R.id.tv_photosCount, "field 'tvPhotosCount'", TextView.class);
        target.tvViewAll = Utils.findRequiredViewAsType(source, R.id.tv_viewAll, "field 'tvViewAll'", TextView.class);
        target.ivCollapsePhotoResults = Utils.findRequiredViewAsType(source, R.id.iv_collapsePhotoResults, "field 'ivCollapsePhotoResults'", ImageView.class);
        target.shimmerLayout = Utils.findRequiredViewAsType(source, R.id.shimmerLayout, "field 'shimmerLayout'", ShimmerFrameLayout.class);
    }

    @Override
    public void unbind() {
        SearchActivity target = this.target;
        // Guards against a second unbind: the first call clears target, so a repeat call throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Target is cleared before the fields, so the binding no longer refers to the activity.
        this.target = null;
        target.constraintLayoutRoot = null;
        target.viewSeparator = null;
        target.toolbar = null;
        target.searchFoldersRecyclerView = null;
        target.searchPhotosRecyclerView = null;
        target.searchTagsRecyclerView = null;
        target.llSearchPhotos = null;
        target.llPhotoResults = null;
        target.llPhotoResultsStart = null;
        target.llPhotoResultsEnd = null;
        target.tvPhotosCount = null;
        target.tvViewAll = null;
        target.ivCollapsePhotoResults = null;
        target.shimmerLayout = null;
    }
}
