/*
 * Shows one media item as a page inside MediaActivity and handles that page's caption, details bar
 * and item actions: favorite, show on map, edit caption, delete, save to the main gallery, and the
 * details and screen-settings dialogs. onAttach captures the context, the host MediaActivity and
 * its shared MediaViewModel. onAttachLocal then resolves fragmentMediaItem from mediaPageAdapter
 * using the index passed in the fragment arguments. Most actions are guarded on that item being
 * non-null. Slow work runs through Utils.runAsync on a background thread, and the result is posted
 * back with runOnUiThread so that bound views are only touched on the main thread. Preference
 * changes made on one page reach every other page through mediaPageAdapter.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import butterknife.BindView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.MapActivity;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.adapters.MediaPageAdapter;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.dialogs.EditCaptionDialog;
import com.garrovik.garrovik.dialogs.MediaItemDetailsDialog;
import com.garrovik.garrovik.dialogs.MediaItemScreenSettingsDialog;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.DeleteMediaItemsIF;
import com.garrovik.garrovik.ufs.api.SetMediaItemFavoriteIF;
import com.garrovik.garrovik.ufs.file.PathForDisplay;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.MediaItemSize;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.FolderBasedViewModel;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;
import com.garrovik.garrovik.viewmodels.MediaViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base page fragment that subclasses extend through the asyncLoadMedia and page-swipe hooks.
 * onAttachLocal is never called inside this class, so whoever sets mediaPageAdapter must call it
 * afterwards before fragmentMediaItem holds a value.
 */
public class MediaFragment extends Fragment {

    protected ViewGroup rootView;
    /**
     * Captured in onAttach and read later by background lambdas. Both stay null before attachment,
     * and refreshCaptionTextField bails out in that case.
     */
    protected Context context;
    protected Activity activity;

    /**
     * Set only when the host activity really is a MediaActivity; otherwise it stays null and
     * mediaViewModel and isComingFromMapActivity are left at their defaults.
     */
    protected MediaActivity mediaActivity;
    protected MediaViewModel mediaViewModel;
    protected MediaPageAdapter mediaPageAdapter;
    /**
     * The item this page displays, looked up by indexOfMediaItemInAdapter in onAttachLocal. The
     * menu, caption and details code all check it for null before use.
     */
    protected MediaItem fragmentMediaItem;

    /**
     * Read from the "MEDIA_INDEX_FOR_MEDIA_FRAGMENT" argument, so it is a position in
     * mediaPageAdapter and not an item id.
     */
    protected int indexOfMediaItemInAdapter;
    /**
     * When true, the show-on-map action navigates back instead of opening a new map screen, which
     * keeps map and media screens from stacking repeatedly.
     */
    protected boolean isComingFromMapActivity;

    protected boolean skipCache;

    /**
     * Stores the future exactly as given. The field stays null until this is called.
     */
    public void setMediaFileUriPrefetchFuture(CompletableFuture<Uri> mediaFileUriPrefetchFuture) {
        this.mediaFileUriPrefetchFuture = mediaFileUriPrefetchFuture;
    }

    protected CompletableFuture<Uri> mediaFileUriPrefetchFuture = null;

    /**
     * While true, showDeleteDialog returns without showing anything.
     */
    protected boolean disableActionBarButtons = false;

    /**
     * Runs before the view exists. It only resolves the host and view model, and leaves item
     * lookup to onAttachLocal.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = this.getActivity();
        if (activity != null) {                             // getActivity() can also return null
            // The instanceof check turns a non-MediaActivity host into a null mediaActivity rather
            // than throwing a ClassCastException.
            this.mediaActivity = activity instanceof MediaActivity ? (MediaActivity) activity : null;
            if (mediaActivity != null) {
                // getActivity() | Return the FragmentActivity this fragment is currently associated with. May return null if the fragment is associated with a Context instead.
                // ViewModelProvider(activity | viewModelStoreOwner) | Creates a ViewModelProvider, which retains ViewModels while a scope of given Activity is alive.
                // get(MyViewModel.class) | Returns an existing ViewModel or creates a new one in the scope
                this.mediaViewModel = (new ViewModelProvider(mediaActivity)).get(MediaViewModel.class);

                // This will be used to determine if we are coming from a map view or normal view
                Intent intent = mediaActivity.getIntent();
                // getExtras() returns null when the intent carries no extras, which the else
                // branch treats as not coming from the map.
                Bundle bundle = intent.getExtras();

                if (bundle != null) {
                    // Bundle.getBoolean yields false when the key is absent, so a bundle without
                    // this flag also means normal navigation.
                    this.isComingFromMapActivity = bundle.getBoolean("IS_COMING_FROM_MAP_ACTIVITY");
                } else {
                    this.isComingFromMapActivity = false;
                }

                // Reset on every attach, so a re-attached fragment starts with caching enabled.
                this.skipCache = false;
            }
        }
    }

    /**
     * Plain setter. The Uri is returned unchanged by getMediaFileUri.
     */
    public void setMediaFileUri(Uri mediaFileUri) {
        this.mediaFileUri = mediaFileUri;
    }

    /**
     * ButterKnife fills these fields only once binding runs for this fragment. Until then they are
     * null, which is why the caption and toolbar methods null-check them.
     */
    @BindView(R.id.toolbar_mediaCaption) protected LinearLayout toolbar_mediaCaption;
    @BindView(R.id.toolbar_mediaCaptionTapView) protected LinearLayout toolbar_mediaCaptionTapView;
    @BindView(R.id.tv_mediaCaption) protected TextView tvMediaCaption;
    /**
     * refreshCaptionTextField overwrites this with 13 * 1.15 = 14.95 before applying it, so 13
     * only matters until the first refresh.
     */
    float tvMediaCaptionFontSize = 13f;     // Don't forget to keep in sync with refreshCaptionTextField
    @BindView(R.id.toolbar_mediaActivity) protected LinearLayout toolbar_mediaActivity;
    @BindView(R.id.toolbar_mediaActivityDetails) protected LinearLayout toolbar_mediaActivityDetails;
    @BindView(R.id.media_info_date_taken) protected TextView media_info_date_taken;
    @BindView(R.id.media_info_file_name) protected TextView media_info_file_name;
    @BindView(R.id.media_info_file_size) protected TextView media_info_file_size;
    @BindView(R.id.media_info_folder_name) protected TextView media_info_folder_name;
    @BindView(R.id.media_info_folder_icon) protected ImageView media_info_folder_icon;
    @BindView(R.id.media_info_date_icon) protected ImageView media_info_date_icon;

    /**
     * Never assigned in this class. It defaults to 0, which is not ORIENTATION_LANDSCAPE, so
     * slideBottomBar uses the portrait animations until a subclass sets it.
     */
    protected int orientation;

    /**
     * Exposed so mediaPageAdapter can toggle the details bar of every page, not just the one in
     * front.
     */
    public LinearLayout getMediaDetailsToolbar() {
        return this.toolbar_mediaActivityDetails;
    }

    public Uri getMediaFileUri() {
        return this.mediaFileUri;
    }

    /**
     * Only written through setMediaFileUri; it stays null otherwise.
     */
    private Uri mediaFileUri = null;

    /* Menu */

    protected FileCopyErrorHandler fileCopyErrorHandler = new FileCopyErrorHandler();

    /**
     * Only the show-on-map item is handled here. Every item, handled or not, still goes to super,
     * and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_show_on_map) {
            // Skipped while the activity is finishing, so no new MapActivity is started from a
            // closing screen.
            if (mediaActivity != null && !mediaActivity.isFinishing()) {

                if (isComingFromMapActivity) {

                    // The activity was opened from the map, so popping back returns to the
                    // existing map screen instead of pushing another one.
                    GAT.sendEvent(GAT.CAT_Media, GAT.ACT_MapOptionBackToMap);

                    mediaActivity.getOnBackPressedDispatcher().onBackPressed();
                } else {

                    GAT.sendEvent(GAT.CAT_Media, GAT.ACT_MapOptionShowOnMap);

                    Intent intent = new Intent(mediaActivity, MapActivity.class);

                    // Use case 201 and the current folder id are written through the view models'
                    // static helpers, which MapActivity reads back from the intent.
                    GalleryViewModel.putUseCaseToIntent(intent, 201);
                    FolderBasedViewModel.putFolderIdToIntent(intent, this.mediaViewModel.getMediaFolderId());

                    // If coming from media activity, then the user is coming from single photo mode, so pass the id correspondingly
                    intent.putExtra("IS_COMING_FROM_MAP_ACTIVITY", true);
                    // Setting IS_COMING_FROM_MAP_ACTIVITY to true is what lets a media screen
                    // opened from this map go back instead of reopening a map. The item id limits
                    // the map to this single item.
                    intent.putExtra("SINGLE_MEDIA_ITEM_FOR_MAP", this.fragmentMediaItem.getId());

                    // Some places might not have an associated address
                    // So return the phone's default locale's string of coordinates then
                    // or just a blank string if you do not have either

                    Locale locale = Locale.getDefault();
                    // The title prefers the address. If the address is null, it uses the
                    // coordinate string for the default locale; if that is null too, it uses "".
                    // For example, an item with coordinates but no resolved address gets the
                    // coordinate string as its title.
                    String localeLatLongString = this.fragmentMediaItem.getGeoLocationString(locale);
                    String mapTitle = this.fragmentMediaItem.getAddressString(mediaActivity);

                    if (mapTitle == null) {
                        if (localeLatLongString != null)
                            mapTitle = localeLatLongString;
                        else
                            mapTitle = "";
                    }

                    intent.putExtra("MAP_VIEW_TITLE", mapTitle);

                    mediaActivity.startActivity(intent);
                }
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The favorite flag is flipped in three stages. The new state is computed and sent to the
     * current UFS location on a background thread. Only after that call returns is the local item
     * and icon updated on the UI thread. If the call throws, the item and icon stay unchanged, and
     * the exception is reported through GAT.SendExceptionEvent.
     */
    private void onToggleFavorite(MenuItem item) {

        if (fragmentMediaItem != null) {

            var spinnerProgressTracker = new SpinnerProgressTracker(mediaActivity, 250);
            spinnerProgressTracker.onProcessStarted();

            Utils.runAsync(() -> {
                try {
                    // Read inside the background task, so the negation uses the item state at the
                    // moment the task runs.
                    boolean newState = !fragmentMediaItem.isFavorite();

                    UFS.currentLocation().apiActionChangeMediaItemFavorite(context, new SetMediaItemFavoriteIF(fragmentMediaItem.getId(), fragmentMediaItem.getParentId(), newState));

                    spinnerProgressTracker.onProcessFinished();

                    // The menu icon and the item flag are changed on the UI thread, after the
                    // remote call, so the UI never shows a state that was not stored.
                    mediaActivity.runOnUiThread(() -> {
                        fragmentMediaItem.setFavorite(newState);

                        String EVENT_CATEGORY = MediaType.eventCategory(fragmentMediaItem.getMediaType());

                        if (newState) {
                            item.setIcon(R.drawable.favorite_filled_drawable);

                            GAT.sendEvent(EVENT_CATEGORY, GAT.ACT_FavoriteMark);
                        } else {
                            item.setIcon(R.drawable.favorite_drawable);

                            GAT.sendEvent(EVENT_CATEGORY, GAT.ACT_FavoriteUnmark);
                        }
                    });

                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                } finally {
                    // The finally block ends the spinner on both the success path and the
                    // exception path.
                    spinnerProgressTracker.onProcessFinished();
                }
            });
        }
    }

    // Called once the menu is already inflated and created
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Default the favorite icon
        MenuItem favoriteItem = menu.findItem(R.id.action_favorite);

        // The layout's outlined icon is the default. It is swapped for the filled one only for an
        // item already marked favorite, so a null item shows as not favorite.
        if (fragmentMediaItem != null) {

            if (this.fragmentMediaItem.isFavorite()) {
                favoriteItem.setIcon(R.drawable.favorite_filled_drawable);
            }
        }

        // Returning false leaves the click unconsumed, so Android still passes it on to
        // onOptionsItemSelected after the toggle starts.
        favoriteItem.setOnMenuItemClickListener(item -> {

            onToggleFavorite(item);

            return false;
        });

        // Default the inflated menu resource's map icon
        MenuItem mapItem = menu.findItem(R.id.action_show_on_map);
        if (mapItem != null) {
            // Both feature flags must be on for the map action to appear at all; otherwise it is
            // hidden, not just disabled.
            if (AppConfig.isEnabled(AppFeature.ShowOnMap) &&
                    AppConfig.isEnabled(AppFeature.ShowOnMapInMediaItemOptions)) {

                mapItem.setVisible(true);

                // First check whether the geo-coordinates are there or not
                // If they are not there, then set it disabled
                // Otherwise, enable it
                if (this.fragmentMediaItem == null
                        || this.fragmentMediaItem.getLatitude() == 0
                        || this.fragmentMediaItem.getLongitude() == 0) {

                    // A latitude or longitude of exactly 0 counts as missing coordinates, as does
                    // a null item, and the action stays visible but unclickable.
                    mapItem.setEnabled(false);
                } else {
                    mapItem.setEnabled(true);
                }
            } else {
                mapItem.setVisible(false);
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Resolves fragmentMediaItem and finishes the host activity when the arguments, the adapter or
     * the item at that index is missing, so a page without an item never stays on screen. The
     * context is cast directly to Activity.
     */
    protected void onAttachLocal(Context context) {

        if (context != null) {

            // We are assuming that the context is the same as activity
            Activity activity = (Activity)context;
            Bundle arguments = getArguments();

            if (arguments == null) {
                activity.finish();
                return;
            }

            // Retrieve the index for the correct media item associated with this media fragment
            indexOfMediaItemInAdapter = arguments.getInt("MEDIA_INDEX_FOR_MEDIA_FRAGMENT");

            // mediaPageAdapter must be assigned before this runs. A null adapter ends the
            // activity, just like missing arguments.
            if (mediaPageAdapter == null) {
                activity.finish();
                return;
            }

            // Retrieve the media item
            fragmentMediaItem = mediaPageAdapter.getMediaItemAtIndex(indexOfMediaItemInAdapter);

            if (fragmentMediaItem == null) {
                activity.finish();
                return;
            }

            // Reverse geocoding is requested only when the feature is on, the item has usable
            // coordinates, and it has no valid address for the locale yet. This avoids repeat
            // lookups for items already resolved.
            if (AppConfig.isEnabled(AppFeature.ReverseGeocoding) &&
                    !fragmentMediaItem.hasValidLocaleAddress() &&
                    fragmentMediaItem.hasValidGeoCoordinates()) {

                // The task goes to a dedicated single-thread executor. shutdown() right after
                // submission still lets that queued task finish while refusing new ones, so the
                // thread ends once geocoding completes.
                ExecutorService executor = Executors.newSingleThreadExecutor();

                Utils.runAsync(() -> {
                    UFS.currentLocation().apiActionProcessImageForReverseGeocoding(context, fragmentMediaItem.getId(), false);
                }, executor);

                executor.shutdown();
            }
        }
    }

    /* Logic */

    public void refreshCaptionTextField() {

        // Called from the adapter and from dialog callbacks, possibly before attach or binding, so
        // missing context or views make it a no-op.
        if (activity == null || context == null) {
            return;
        }

        if (fragmentMediaItem == null || tvMediaCaption == null || toolbar_mediaCaption == null) {
            return;
        }

        try {
            String captionToUse = this.fragmentMediaItem.getCaption();

            // The 13 * 1.15 = 14.95 size is applied to both the placeholder and real captions.
            tvMediaCaptionFontSize = 13 * (1.15f);

            this.tvMediaCaption.setTextSize(tvMediaCaptionFontSize);
            // Trailing whitespace is trimmed first, so a caption of only spaces counts as empty
            // and shows the add-caption placeholder.
            captionToUse = Utils.rtrim(captionToUse);

            boolean removeDarkBackgroundFilter = AppConfig.isEnabled(UserPreference.RemoveDarkBackgroundOfCaption);
            if (Utils.nullOrEmpty(captionToUse)) {

                this.tvMediaCaption.setText(context.getString(R.string.media_fullscreen_add_caption));
                Utils.SetStyleOfEmptyCaptionTextView(activity, this.tvMediaCaption);
                // The placeholder starts with no shadow. A shadow is added back below only when
                // the dark caption background is removed.
                tvMediaCaption.setShadowLayer(0, 0,0, 0);
            }
            else {

                this.tvMediaCaption.setText(captionToUse);
                Utils.SetStyleOfPopulatedCaptionTextView(activity, this.tvMediaCaption, tvMediaCaptionFontSize, 0);
            }

            // The RemoveDarkBackgroundOfCaption preference chooses between a darker translucent
            // bar and a fully transparent one.
            if (!removeDarkBackgroundFilter) {
                this.toolbar_mediaCaption.setBackgroundColor(context.getResources().getColor(R.color.bottom_actionbar_caption_theme_background_transparent_darker, mediaActivity.getTheme()));
            } else {
                this.toolbar_mediaCaption.setBackgroundColor(context.getResources().getColor(R.color.bottom_actionbar_theme_background_fully_transparent, mediaActivity.getTheme()));

                if (Utils.nullOrEmpty(captionToUse)) {
                    // With a transparent bar, the placeholder text gets a shadow so it stays
                    // readable over the image. Populated captions get their styling from
                    // SetStyleOfPopulatedCaptionTextView instead.
                    Utils.SetShadowLayerOfTextView(activity, this.tvMediaCaption);
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * The positive button reads the dialog's caption field, trims trailing whitespace and hands
     * the text to updateMediaCaption. The dialog opens pre-filled with the current caption.
     */
    public void showEditCaptionDialog() {

        if (context != null && fragmentMediaItem != null) {

            EditCaptionDialog dialog = new EditCaptionDialog(context, EditCaptionDialog.UseCase.SingleItemEditCaption);

            dialog.attachPositiveButtonCallback((dialog1, which) -> {

                View newView = dialog1.findViewById(R.id.editText_media_caption);
                EditText captionView = (EditText)newView;
                String newCaption = Utils.rtrim(captionView.getText().toString());

                updateMediaCaption(newCaption);
            });

            dialog.showActionDialog(fragmentMediaItem.getCaption());
        }
    }

    /**
     * Objects.equals also treats null and null as equal, so an unchanged caption makes no update
     * call at all. For example, an existing "beach" and a new "beach" skip the update. Failures
     * are ignored, and success refreshes this page's caption on the UI thread.
     */
    public void updateMediaCaption(String newCaption) {

        if (fragmentMediaItem != null && !Objects.equals(fragmentMediaItem.getCaption(), newCaption)) {

            Utils.updateCaptionFromUI(mediaActivity, this.fragmentMediaItem, newCaption, true, new Utils.ItemProcessListener() {
                @Override
                public void onAllItemsProcessed() {  }

                @Override
                public void onItemSuccess(MediaItem processedItem) {

                    if (mediaActivity != null) {

                        mediaActivity.runOnUiThread(() -> {

                            refreshCaptionTextField();

                            GAT.sendEvent(GAT.CAT_Media, GAT.ACT_EditCaption);

                        });
                    }
                }

                @Override
                public void onItemFailure(MediaItem failedItem) {

                }
            });
        }
    }

    /**
     * Passing nulls makes the full version look up the folder name and display path itself.
     */
    public void setBottomInfoActionBar() {
        setBottomInfoActionBar(null, null);
    }

    /**
     * Collects name, date, size and folder on a background thread, because it may query the folder
     * through UFS. It then pushes all text and styling to the details bar in one UI-thread pass.
     * Any value it cannot get becomes "".
     */
    public void setBottomInfoActionBar(PathForDisplay pathForDisplay, String folderDisplayName) {

        if (toolbar_mediaActivity == null) {
            return;
        }

        Utils.runAsync(() -> {

            // The lambda cannot reassign the captured parameters, so mutable local copies are made
            // for the lookup below.
            var pathForDisplay_private = pathForDisplay;
            var folderName_private = folderDisplayName;

            var locale = Locale.getDefault();

            String dateTaken = null;
            String dateAdded = null;

            // Set information about the media item in the current Media Activity's bottom action bar
            String mediaName = null;
            String dateTakenDisplay = null;
            String fileSizeDisplay = null;
            String folderNameDisplay = null;

            int pathForDisplayStorageCode = 0;

            if (this.fragmentMediaItem != null) {

                mediaName = this.fragmentMediaItem.getName();
                dateTaken = this.fragmentMediaItem.getDateTaken();
                dateAdded = this.fragmentMediaItem.getDateAdded();

                // The folder is fetched when either the path is missing or the name is null or
                // empty. Only the missing part is filled from the fetched folder, so
                // caller-supplied values win.
                if (pathForDisplay_private == null || folderName_private == null || folderName_private.isEmpty()) {

                    // Attempt to get folder name
                    var folderForDisplay = UFS.currentLocation().apiGetFolder(context, this.fragmentMediaItem.getParentId());

                    if (folderForDisplay != null) {

                        if (folderName_private == null || folderName_private.isEmpty()) {
                            folderName_private = folderForDisplay.getDisplayName();
                        }

                        if (pathForDisplay_private == null) {
                            pathForDisplay_private = UFS.currentLocation().apiFetchFolderPathForDisplay(context, folderForDisplay.getId());
                        }
                    } else {
                        // An unknown parent folder clears both values, so the bar shows an empty
                        // folder name and the default folder icon.
                        pathForDisplay_private = null;
                        folderName_private = null;
                    }
                }

                if (pathForDisplay_private != null) {
                    pathForDisplayStorageCode = pathForDisplay_private.getStorageCode();
                }
            } else {
                folderName_private = null;
            }

            try {

                SimpleDateFormat simpleDateFormat;

                // Only the exact "en" and "en-US" language tags get the 12-hour month-first
                // pattern. Every other locale, including other English regions, gets day-first
                // 24-hour time.
                if (locale.toLanguageTag().equals(Locale.ENGLISH.toLanguageTag()) ||
                    locale.toLanguageTag().equals(Locale.US.toLanguageTag())) {
                    simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                } else {
                    simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                }

                // Stored dates must match this pattern with milliseconds. A string that does not
                // parse falls into the catch and yields an empty display date.
                SimpleDateFormat parserDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                MediaItemSize sizeObj = new MediaItemSize(this.fragmentMediaItem);
                fileSizeDisplay = Utils.formatSizeInBytesForDisplayInMBorGB(Locale.getDefault(), sizeObj.getSizeInBytes());

                String storageSaverModeIndicationForBottomInfoActionBar = "";
                String storageSaverModeIndication = "*";

                // When the item has a storage saver variant and the feature is on, the size text
                // gets a trailing "*".
                if (AppConfig.isEnabled(AppFeature.ShowIndicationOnBottomInfoActionBarOfMediaFragmentThatPhotoHasStorageSaverMode) &&
                        sizeObj.hasStorageSaverMode()) {
                    storageSaverModeIndicationForBottomInfoActionBar = storageSaverModeIndication;
                }

                fileSizeDisplay = fileSizeDisplay + storageSaverModeIndicationForBottomInfoActionBar;

                // Show the date taken, falling back to the date added
                dateTakenDisplay = "";

                if (dateTaken != null && !dateTaken.isEmpty()) {

                    try {
                        Date takenDate = parserDateFormat.parse(dateTaken);
                        dateTakenDisplay = takenDate != null ? simpleDateFormat.format(takenDate) : "";
                    } catch (Exception e) {
                        dateTakenDisplay = "";
                    }
                }

                // The date taken wins. The date added is formatted only when the date taken is
                // missing or failed to parse.
                if (!dateTakenDisplay.isEmpty()) {
                    // Do nothing, as we have set it above
                } else if (dateAdded != null && !dateAdded.isEmpty()) {

                    try {
                        Date addedDate = parserDateFormat.parse(dateAdded);
                        dateTakenDisplay = addedDate != null ? simpleDateFormat.format(addedDate) : "";
                    } catch (Exception e) {
                        dateTakenDisplay = "";
                    }
                } else {
                    dateTakenDisplay = "";
                }
            } catch (Exception e) {
                // An unexpected failure here leaves any value not yet computed as null, and those
                // are turned into "" below.
                GAT.SendExceptionEvent(e);
            }

            // Assign the gathered name, taken date, and file size
            if (dateTakenDisplay == null) {
                dateTakenDisplay = "";
            }

            String mediaNameDisplay = mediaName == null ? "" : mediaName;
            fileSizeDisplay = fileSizeDisplay == null ? "" : fileSizeDisplay;
            folderNameDisplay = folderName_private == null ? "" : folderName_private;

            // Effectively final copies, so the UI-thread lambda can capture the final values.
            var dateTakenDisplay_private = dateTakenDisplay;
            var mediaNameDisplay_private = mediaNameDisplay;
            var fileSizeDisplay_private = fileSizeDisplay;
            var folderNameDisplay_private = folderNameDisplay;
            var pathForDisplayStorageCode_private = pathForDisplayStorageCode;

            activity.runOnUiThread(() -> {
                if (this.toolbar_mediaActivity != null) {
                    this.toolbar_mediaActivityDetails.setBackgroundColor(context.getResources().getColor(R.color.bottom_actionbar_theme_background_transparent, activity.getTheme()));
                }

                this.media_info_date_taken.setText(dateTakenDisplay_private);
                this.media_info_file_name.setText(mediaNameDisplay_private);
                this.media_info_file_size.setText(fileSizeDisplay_private);
                this.media_info_folder_name.setText(folderNameDisplay_private);

                // Storage code 2 marks an SD card location
                if (pathForDisplayStorageCode_private == 2) {
                    this.media_info_folder_icon.setImageResource(R.drawable.sd_card_48px);
                }

                // One grey color is shared by all four detail texts and both icons, so the bar
                // reads as one secondary element.
                int colorOfItalicText = context.getResources().getColor(R.color.light_grey_fullscreen_details_text, activity.getTheme());

                this.media_info_date_taken.setTextColor(colorOfItalicText);
                this.media_info_file_name.setTextColor(colorOfItalicText);
                this.media_info_file_size.setTextColor(colorOfItalicText);
                this.media_info_folder_name.setTextColor(colorOfItalicText);

                this.media_info_folder_icon.setColorFilter(colorOfItalicText);
                this.media_info_date_icon.setColorFilter(colorOfItalicText);

                this.media_info_date_taken.setTextSize(13);
                this.media_info_file_size.setTextSize(13);
                this.media_info_folder_name.setTextSize(13);
                this.media_info_file_name.setTextSize(13);

                // With details shown, the action toolbar follows the fullscreen state and the
                // details bar is shown. Without details, the caption bar is forced visible and the
                // details bar is removed from layout.
                boolean showDetailsBelowItem = AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem);

                if (showDetailsBelowItem) {

                    if (this.toolbar_mediaActivity != null) {

                        this.toolbar_mediaActivity.setVisibility(mediaActivity.GetFullscreenState() ? View.GONE : View.VISIBLE);
                        this.toolbar_mediaActivityDetails.setVisibility(View.VISIBLE);
                    }

                } else {
                    if (this.toolbar_mediaActivity != null) {

                        this.toolbar_mediaCaption.setVisibility(View.VISIBLE);
                        this.toolbar_mediaActivityDetails.setVisibility(View.GONE);
                        this.toolbar_mediaActivity.setVisibility(mediaActivity.GetFullscreenState() ? View.GONE : View.VISIBLE);
                    }
                }
            });
        });
    }

    // This might or might not be optional to implement in subclasses, depending on subclass use case
    public void asyncLoadMedia() {}

    /**
     * Both bound views must be non-null here. The tap view is raised to z 10 over the details
     * toolbar at z 1, so caption taps reach it when they overlap.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar_mediaCaptionTapView.setZ(10f);

        toolbar_mediaActivityDetails.setZ(1f);
    }

    /* Delete support */

    protected void delete() {

        // The spinner starts on the calling thread and is always ended in the finally block of the
        // background task.
        var spinnerProgressTracker = new SpinnerProgressTracker(mediaActivity, 250);
        spinnerProgressTracker.onProcessStarted();

        Utils.runAsync(() -> {

            try {

                boolean enableTrashbin = AppConfig.isEnabled(UserPreference.TrashBin);

                ArrayList<MediaItem> deleteMediaItemsResponse = UFS.currentLocation().apiActionDeleteMediaItems(context, new DeleteMediaItemsIF(this.fragmentMediaItem));

                // A missing, empty or unsuccessful response shows a failure dialog only when the
                // TrashBin preference is on. With it off, the page is removed from the adapter
                // whatever the response says.
                if (enableTrashbin && (deleteMediaItemsResponse == null ||
                        deleteMediaItemsResponse.isEmpty() ||
                        deleteMediaItemsResponse.get(0) == null ||
                        !deleteMediaItemsResponse.get(0).isSuccess())) {

                    mediaActivity.runOnUiThread(() -> Utils.ShowInfoMaterialDialog(mediaActivity, mediaActivity.getString(R.string.failure_title), mediaActivity.getString(R.string.deletion_failed)));
                } else {
                    // Media Item was deleted successfully under normal use cases, or under delete permanently use case
                    mediaActivity.runOnUiThread(() -> mediaPageAdapter.deleteAndNotify(this.fragmentMediaItem));
                }

            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            } finally {
                spinnerProgressTracker.onProcessFinished();
            }
        });
    }

    protected void saveToMainGallery(ConstraintLayout photoToolbarContainer, SurfaceView videoViewContainer) {

        // Only items larger than Const.LargeFileSizeThresholdInBytes get the progress dialog,
        // which tracks one step: max 1, then set to 1 when done.
        final boolean showProgress = this.fragmentMediaItem.getSize() > Const.LargeFileSizeThresholdInBytes;

        if (showProgress) {
            ProgressTrackerDialog.attachProgress(activity);
            ProgressTrackerDialog.getProgressInstance().setMax(1);
            ProgressTrackerDialog.showProgress();
        }

        // Media type and favorite flag are read before going async, so the events use the values
        // from when the save started.
        int mediaType = this.fragmentMediaItem.getMediaType();
        boolean isFavorite = this.fragmentMediaItem.isFavorite();

        Utils.runAsync(() -> {

            UFS.FileCopyResult saveToMainGalleryResult = Exporter.saveToMainGallery(activity, this.fragmentMediaItem);

            if (saveToMainGalleryResult.isSuccess) {

                try {
                    // The snackbar is anchored to the photo toolbar for images and motion photos
                    // and to the video surface otherwise. Its exceptions are only reported, so
                    // they never stop the events.
                    Snackbar.make(MediaType.isImage(mediaType) || MediaType.isMotionPhoto(mediaType) ? photoToolbarContainer : videoViewContainer, R.string.export_save_success, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }

                // Send event for a successful save operation

                final String EVENT_NAME_SaveSingle = "SaveSingle";
                final String EVENT_NAME_SaveOne = "SaveOne";
                final String EVENT_NAME_SaveOneFavorite = "SaveOneFavorite";

                String EVENT_CATEGORY;

                EVENT_CATEGORY = MediaType.eventCategory(mediaType);

                // Every successful save sends both SaveSingle and SaveOne, and SaveOneFavorite is
                // added for favorites.
                GAT.sendEvent(EVENT_CATEGORY, EVENT_NAME_SaveSingle);
                GAT.sendEvent(EVENT_CATEGORY, EVENT_NAME_SaveOne);

                if (isFavorite) {
                    GAT.sendEvent(EVENT_CATEGORY, EVENT_NAME_SaveOneFavorite);
                }
            }

            if (showProgress) {
                ProgressTrackerDialog.getProgressInstance().setProgress(1);
                ProgressTrackerDialog.dismissProgress();
            }

            // On Android 11 (API 30) and newer, a failed copy whose exception text contains
            // "SecurityException" resets the handler's cancel flag and asks the user to enable
            // external storage access.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !saveToMainGalleryResult.isSuccess) {
                if (saveToMainGalleryResult.e != null && saveToMainGalleryResult.e.toString().contains("SecurityException")) {
                    fileCopyErrorHandler.missingPermissionDialogCanceled = false;
                    fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
                }
            }
        });
    }

    /* Details, Editing, and Screen Options Dialogs */

    void showDetailsDialog() {

        // The dialog receives this fragment and the map-origin flag along with the item.
        MediaItemDetailsDialog mediaItemDetailsDialog = new MediaItemDetailsDialog(this.mediaActivity, this, this.fragmentMediaItem, this.isComingFromMapActivity);
        mediaItemDetailsDialog.build();
        // Toggling the checkbox saves ShowDetailsBelowViewedMediaItem, reapplies this page's
        // toolbars for the current fullscreen state, and then updates the details bar on every
        // page through the adapter.
        mediaItemDetailsDialog.attachCheckboxListener((compoundButton, checked) -> {

            try {
                mediaActivity.runOnUiThread(() -> {

                    AppConfig.set(UserPreference.ShowDetailsBelowViewedMediaItem, checked);

                    setVisibilityOfToolbars(!mediaActivity.GetFullscreenState());

                    // Fix up the visibility of the details toolbars for all pages (not just the currently-viewed toolbar)
                    mediaPageAdapter.setVisibilityOfAllMediaDetailsToolbars(checked);
                });

            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        });

        try {
            mediaItemDetailsDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    protected void showScreenSettingsDialog() {
        // The button callback reads the dialog's controls, saves every caption and details
        // preference, and then refreshes this page and all pages.
        MediaItemScreenSettingsDialog mediaItemScreenSettingsDialog = new MediaItemScreenSettingsDialog(getContext());
        mediaItemScreenSettingsDialog.attachButtonCallback((dialog, which) -> {
            CheckBox captionShowCentered = (CheckBox) dialog.findViewById(R.id.checkBox_captionShowCentered);
            CheckBox captionTwoLinesCheckBox = (CheckBox) dialog.findViewById(R.id.checkBox_captionTwoLines);
            CheckBox captionLargeFontCheckBox = (CheckBox) dialog.findViewById(R.id.checkBox_captionLargeFont);

            // These are fallbacks used when no activity is attached. With an activity, both are
            // replaced by the theme-resolved resource colors.
            int chosenColor = 0xFFFFFF;

            int fakedWhite = 0xF5F5F5;
            if (getActivity() != null) {
                chosenColor = ContextCompat.getColor(getActivity(), R.color.pure_white);
                fakedWhite = ContextCompat.getColor(getActivity(), R.color.color_picker_faked_white);
            }

            RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.radioGroup_captionColor);
            // Each checked radio button overwrites chosenColor with its tint, so the last checked
            // one wins. With none checked, the fallback color stays.
            for (int i = 0; i < rg.getChildCount(); i++) {
                RadioButton rbSelectedColor = (RadioButton) rg.getChildAt(i);
                if (rbSelectedColor.isChecked())
                    chosenColor = rbSelectedColor.getButtonTintList().getDefaultColor();
            }

            // The picker's faked-white entry is stored as the real pure_white color instead of the
            // tint shown in the picker.
            if (chosenColor == fakedWhite) {

                if (getActivity() != null) {
                    chosenColor = ContextCompat.getColor(getActivity(), R.color.pure_white);
                } else {
                    chosenColor = 0xFFFFFF;
                }
            }

            CheckBox captionRemoveDarkBackground = (CheckBox) dialog.findViewById(R.id.checkBox_captionRemoveDarkBackground);

            CheckBox showDetailsBelowItemCheckbox = (CheckBox) dialog.findViewById(R.id.checkBox_showDetailsBelowItem);

            // All preferences are written before any refresh, because setVisibilityOfToolbars and
            // refreshCaptionTextField read them back from AppConfig.
            AppConfig.set(UserPreference.ShowCaptionHorizontallyCentered, captionShowCentered.isChecked());
            AppConfig.set(UserPreference.ShowCaptionOnTwoLines, captionTwoLinesCheckBox.isChecked());
            AppConfig.set(UserPreference.ShowCaptionWithLargeFont, captionLargeFontCheckBox.isChecked());
            AppConfig.setInt(UserPreference.CaptionFontColor, chosenColor);
            AppConfig.set(UserPreference.RemoveDarkBackgroundOfCaption, captionRemoveDarkBackground.isChecked());

            AppConfig.set(UserPreference.ShowDetailsBelowViewedMediaItem, showDetailsBelowItemCheckbox.isChecked());

            // Only this page's views are updated on the UI thread. The other pages are updated
            // through the adapter calls that follow.
            mediaActivity.runOnUiThread(() -> {

                setVisibilityOfToolbars(!mediaActivity.GetFullscreenState());

                refreshCaptionTextField();
            });

            mediaPageAdapter.setVisibilityOfAllMediaFragmentToolbars(!mediaActivity.GetFullscreenState());

            // Fix up the visibility of the details toolbars for all pages (not just the currently-viewed toolbar)
            mediaPageAdapter.setVisibilityOfAllMediaDetailsToolbars(showDetailsBelowItemCheckbox.isChecked());

            // Refresh all caption text fields, including ones which are already generated
            mediaPageAdapter.refreshAllCaptions();
        });

        // The dialog gets the activity's content root only when an activity is attached.
        if (getActivity() != null) {
            mediaItemScreenSettingsDialog.SetRootView(getActivity().findViewById(android.R.id.content));
        }

        mediaItemScreenSettingsDialog.build();

        try {
            mediaItemScreenSettingsDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * The details bar follows the saved preference and ignores show. The caption bar is always
     * made visible. Only the action toolbar uses the show argument.
     */
    public void setVisibilityOfToolbars(boolean show) {

        if (this.toolbar_mediaActivityDetails != null) {
            this.toolbar_mediaActivityDetails.setVisibility(AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem) ? View.VISIBLE : View.GONE);
        }

        // Always show this one
        if (this.toolbar_mediaCaption != null) {
            this.toolbar_mediaCaption.setVisibility(View.VISIBLE);
        }

        if (this.toolbar_mediaActivity != null) {
            this.toolbar_mediaActivity.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The portrait animation is loaded first and replaced in landscape. The visibility change is
     * then applied to this page and, through the adapter, to every other page, so paging keeps all
     * bars in the same state.
     */
    public void slideBottomBar(boolean toVisible) {

        if (toolbar_mediaActivity != null) {

            int animationResourceId;

            if (toVisible) {
                animationResourceId = R.anim.bottom_up;
            } else {
                animationResourceId = R.anim.bottom_down;
            }

            Animation animation = AnimationUtils.loadAnimation(activity, animationResourceId);

            if (this.orientation == Configuration.ORIENTATION_LANDSCAPE) {

                if (toVisible) {
                    animationResourceId = R.anim.bottom_up_landscape;
                } else {
                    animationResourceId = R.anim.bottom_down_landscape;
                }

                animation = AnimationUtils.loadAnimation(activity, animationResourceId);
            }

            if (toolbar_mediaActivity != null) {
                toolbar_mediaActivity.startAnimation(animation);
            }

            setVisibilityOfToolbars(toVisible);

            mediaPageAdapter.setVisibilityOfAllMediaFragmentToolbars(toVisible);
        }
    }


    // Page swipe hooks for subclasses

    public void onPageSwipeOut() {}
    /**
     * Empty by default. Subclasses override these hooks to react to pager movement.
     */
    public void onPageSwipeIn() {}
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * The title and message are chosen by context. Inside the trash bin view, deletion is always
     * described as permanent. Elsewhere, the TrashBin preference chooses between the normal delete
     * message and the permanent one.
     */
    public void showDeleteDialog() {

        if (!disableActionBarButtons) {

            boolean isTrashbinEnabled = mediaActivity.getMediaViewModel().isUseCaseViewTrashbin();

            // In light mode, the activity is wrapped with a fix-up theme for the dialog, while
            // dark mode uses the activity as is.
            Context toThrow = Utils.isDarkModeEnabled(activity) ? activity : new ContextThemeWrapper(activity, R.style.Garrovik_LightMaterialDialogFix);

            var materialDialogBuilder = new MaterialDialog.Builder(toThrow)
                .title(isTrashbinEnabled ? R.string.dialog_permanent_delete_title : R.string.dialog_delete_title)
                .content(isTrashbinEnabled ? R.string.dialog_permanent_delete_message : (AppConfig.isEnabled(UserPreference.TrashBin) ? R.string.dialog_delete_message : R.string.dialog_permanent_delete_message))
                .positiveText(R.string.dialog_delete_positive)
                .negativeText(R.string.dialog_delete_negative)
                .cancelable(false)
                .onPositive((dialog, which) -> delete());

            // The dialog cannot be cancelled, so the user must pick a button. Only the positive
            // button calls delete().
            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(this.getActivity(), materialDialogBuilder);
        }
    }
}
