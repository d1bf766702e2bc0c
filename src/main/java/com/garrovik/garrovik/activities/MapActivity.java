package com.garrovik.garrovik.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.MapClusterItem;
import com.garrovik.garrovik.helper.MapClusterRenderer;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shows media items that have a stored location as clustered markers; tapping a marker or a
 * cluster opens MediaActivity with the chosen ids.
 */
public class MapActivity extends HandledActivity implements OnMapReadyCallback {

    @BindView(R.id.mapActivity_constraintLayoutRoot) ConstraintLayout constraintLayoutRoot;
    @BindView(R.id.toolbar_main) Toolbar toolbar;

    private ClusterManager<MapClusterItem> clusterManager;

    List<MediaItem> mediaItems = null;
    GalleryViewModel galleryViewModel;
    boolean isComingFromMapActivity;

    private GoogleMap googleMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_on_map);
        ButterKnife.bind(this);

        // keep the root view clear of the system bars
        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Lets content draw under the system bars; the listener below then moves the root view
            // clear of them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                    InsetsManager.setViewBelowSystemBars(MapActivity.this, constraintLayoutRoot, insets);
                    // Returned unconsumed so child views still receive the same insets.
                    return insets;
                }
            });
        }

        // this makes the view full screen. to have system status bar back, don't call this method
        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            InsetsManager.hideSystemBarAndNavigation(getWindow());
        }

        setSupportActionBar(toolbar);

        // Get the ViewModel
        galleryViewModel = new ViewModelProvider(this).get(GalleryViewModel.class);
        // Ensure data is initialized
        if (galleryViewModel.isNotInitialized()) {
            // The ViewModel outlives configuration changes, so this guard keeps a rotation from
            // initializing it again.
            galleryViewModel.initialize(this);
        }

        mediaItems = null;
        String mapViewTitle = null;

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mapViewTitle = bundle.getString("MAP_VIEW_TITLE");
            isComingFromMapActivity = bundle.getBoolean("IS_COMING_FROM_MAP_ACTIVITY");

            // 0 stands for no id, so only a positive id selects a single item.
            long mediaItemId = bundle.getLong("SINGLE_MEDIA_ITEM_FOR_MAP", 0);
            if (mediaItemId > 0) {
                mediaItems = new ArrayList<>();
                MediaItem mediaItem = UFS.currentLocation().apiGetSingleMediaItem(this, new ExistingDBItemIF(mediaItemId));
                mediaItems.add(mediaItem);
            }
        }
        // Without a single item the map shows the full gallery list, refreshed first so it is
        // current.
        if (mediaItems == null || mediaItems.isEmpty()) {
            // fall back to the gallery's media item list
            galleryViewModel.refreshMediaItemList(this);
            mediaItems = galleryViewModel.getMediaItemList();
        }

        final ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowTitleEnabled(true);
            if (mapViewTitle == null) {
                ab.setTitle(R.string.photos_on_map_activity_title);
            }
            else {
                ab.setTitle(mapViewTitle);
            }
        }

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment != null) {
            // onMapReady runs later, after mediaItems is filled above; if the fragment is missing,
            // no map or markers appear.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // This is called when the Home (Up) button is pressed
        // in the Action Bar.
        getOnBackPressedDispatcher().onBackPressed();
        return true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        // hide the map toolbar shown when a marker is tapped
        googleMap.getUiSettings().setMapToolbarEnabled(false);

        setUpClusterManager(googleMap);
    }

    private void setUpClusterManager(final GoogleMap googleMap) {
        clusterManager = new ClusterManager<MapClusterItem>(this, googleMap);

        // use a distance based clustering algorithm
        NonHierarchicalDistanceBasedAlgorithm<MapClusterItem> algorithm =
                new NonHierarchicalDistanceBasedAlgorithm<MapClusterItem>();
        // Items closer than 10 dp on screen merge into one cluster; a larger value groups more
        // items together.
        algorithm.setMaxDistanceBetweenClusteredItems(10);
        clusterManager.setAlgorithm(algorithm);

        clusterManager.setRenderer(new MapClusterRenderer(this, googleMap, clusterManager));
        // Lets the manager recluster whenever the camera stops moving, such as after a zoom.
        googleMap.setOnCameraIdleListener(clusterManager);

        clusterManager.setOnClusterClickListener(cluster -> {
            GAT.sendEvent(GAT.CAT_Map, GAT.ACT_MapClusterOpen);

            // make list of mediaItem ids from item list
            ArrayList<Long> mediaItemIds = new ArrayList<>();
            for (MapClusterItem item : cluster.getItems()) {
                // Null items are skipped; the viewer opens only if at least one id is collected.
                if (item == null) continue;

                MediaItem mediaItem = item.getMediaItem();
                if (mediaItem != null) {
                    mediaItemIds.add(mediaItem.getId());
                }
            }

            // show if we have media items
            if (!mediaItemIds.isEmpty()) {
                // open a media activity view
                Intent mediaActivityIntent =
                        new Intent(this, MediaActivity.class);

                // Allows the MediaActivity to know if it was started from MapActivity.
                mediaActivityIntent.putExtra("MEDIA_ITEMS_FOR_MAP", mediaItemIds);
                mediaActivityIntent.putExtra("IS_COMING_FROM_MAP_ACTIVITY", true);

                // start at the first item
                mediaActivityIntent.putExtra("mediaViewInitialItemIndex", 0);

                startActivity(mediaActivityIntent);
            }

            // false leaves the tap to the map's default marker handling after the viewer is
            // started.
            return false;
        });

        clusterManager.setOnClusterItemClickListener(clusterItem -> {
            // With the flag from the launching intent, a tap never opens another MediaActivity; it
            // only goes back.
            if (isComingFromMapActivity) {
                // return to the previous screen
                GAT.sendEvent(GAT.CAT_Map, GAT.ACT_MapItemBackToMap);

                getOnBackPressedDispatcher().onBackPressed();
            } else {
                // otherwise open a photo viewer of MapActivity as the source.
                GAT.sendEvent(GAT.CAT_Map, GAT.ACT_MapItemOpen);

                MediaItem mediaItem = clusterItem.getMediaItem();
                if (mediaItem != null) {
                    // make list of mediaItem ids from item list
                    ArrayList<Long> mediaItemIds = new ArrayList<>();
                    mediaItemIds.add(mediaItem.getId());

                    // open a media activity view
                    Intent mediaActivityIntent =
                            new Intent(this, MediaActivity.class);

                    // Allows the MediaActivity to know if it was started from MapActivity.
                    mediaActivityIntent.putExtra("MEDIA_ITEMS_FOR_MAP", mediaItemIds);
                    mediaActivityIntent.putExtra("IS_COMING_FROM_MAP_ACTIVITY", true);

                    // start at the first item
                    mediaActivityIntent.putExtra("mediaViewInitialItemIndex", 0);

                    startActivity(mediaActivityIntent);
                }
            }

            return false;  // returned false make sure the info window (Title and Snippet) will show.
        });

        addItems();
    }

    private void addItems() {
        // group image files by position and add them to cluster manager
        final Map<LatLng, List<MediaItem>> clusterMap = new HashMap<>();
        // The HashMap groups items by exact LatLng equality, so items with identical coordinates
        // share one list; nearby ones are grouped only by the cluster algorithm.
        for (MediaItem mediaItem : mediaItems) {
            if (mediaItem == null) continue;

            float mLat = mediaItem.getLatitude();
            float mLng = mediaItem.getLongitude();
            // Only the exact pair (0, 0) counts as missing; a zero on one axis alone is kept.
            if (mLat == 0 && mLng == 0) { // skip items without location
                continue;
            }

            LatLng position = new LatLng(mLat, mLng);

            if (!clusterMap.containsKey(position)) {
                clusterMap.put(position, new ArrayList<>());
            }

            List<MediaItem> mediaItemList = clusterMap.get(position);
            if (mediaItemList != null) {
                mediaItemList.add(mediaItem);

                // add item to the cluster manager
                MapClusterItem clusterItem = new MapClusterItem(position, mediaItem);
                clusterManager.addItem(clusterItem);
            }
        }

        // Builds the clusters once after all items are added rather than per item.
        clusterManager.cluster();

        // zoom and center map to fit all clusters
        try {
            // Fitting can fail, for example when moving to bounds before the map view has been
            // laid out; the error is reported and the camera stays where it was.
            centerMapToFitAllClusters();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    private void centerMapToFitAllClusters() {
        // zoom and center map to fit all clusters

        // get clusters for the current zoom level
        Set<? extends Cluster<MapClusterItem>> clusters = clusterManager.getAlgorithm()
                .getClusters(googleMap.getCameraPosition().zoom);

        if (clusters.isEmpty()) {
            //Nothing to do
            return;
        }

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Cluster<MapClusterItem> cluster : clusters) {
            builder.include(cluster.getPosition());
        }

        LatLngBounds bounds = builder.build();
        // Padding in pixels between the outermost clusters and the map edge.
        int padding = 150;
        CameraUpdate center = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        // One cluster gives bounds of a single point, which would zoom in as far as the map
        // allows; a fixed zoom of 13 is used instead.
        if (clusters.size() == 1) {
            center = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 13);
        }

        // zoom and center
        googleMap.moveCamera(center); // instant, no delay
    }
}
