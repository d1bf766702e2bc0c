/*
 * Shows one image page of a swiping media viewer. It resolves a read URI for its media item off
 * the main thread, then draws the item into a zoomable view with Glide, rotated by the item's
 * stored orientation. For motion photos it extracts the embedded video to an internal file and
 * plays it in an ExoPlayer view above the image, either by autoplay or while a long press is held.
 * The options menu drives rotate, wallpaper, details, export, delete, share, edit and
 * take-similar-photo actions. The player is built lazily by ensurePlayer and dropped in onStop and
 * onDestroyView, while page swipe callbacks gate the action bar buttons and reload the media.
 */
package com.garrovik.garrovik.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.Camera2Activity;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.adapters.MediaPageAdapter;
import com.garrovik.garrovik.application.RotateBitmapTransform;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.dialogs.MotionPhotosSettingsDialog;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.EditMediaHelper;
import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.SetMediaItemOrientationIF;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.FolderBasedViewModel;
import com.garrovik.garrovik.views.ZoomableImageView;

/**
 * Relies on inherited MediaFragment state, such as fragmentMediaItem, context, activity,
 * mediaActivity, skipCache and disableActionBarButtons, throughout. Implements the click listener
 * so a tap on the image toggles fullscreen.
 */
public class ImageFragment extends MediaFragment implements View.OnClickListener {

    @BindView(R.id.zoomableImageView)
    ZoomableImageView zoomableImageView;
    @BindView(R.id.main)
    ConstraintLayout constraintLayout;

    @BindView(R.id.pvMotionPhotos)
    PlayerView playerView;
    @BindView(R.id.ivMotionPhotosIcon)
    ImageView ivMotionPhotosIcon;
    /**
     * Set on a background thread by setInternalDirPathOfVideoFromMotionPhoto and read on the main
     * thread. While it is null, playerPrepareMediaSource returns early, so nothing can play.
     */
    private String internalDirPathOfVideoFromMotionPhoto = null;
    /**
     * Null until ensurePlayer builds it, and set back to null by releasePlayer, so every use
     * checks it first.
     */
    protected ExoPlayer player;
    /**
     * Created only for motion photos, together with the touch listener that feeds it.
     */
    private GestureDetector gestureDetector;
    

    /**
     * The system uses this constructor when it re-creates the fragment, and in that case
     * mediaPageAdapter stays unset.
     */
    public ImageFragment(){
        //must be empty
    }

    public ImageFragment(MediaPageAdapter mediaPageAdapter)
    {
        this.mediaPageAdapter = mediaPageAdapter;
        // Portrait is only a default until onCreate reads the real configuration.
        this.orientation = Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * occurs for example when device orientation is changed
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation and reloads the media so the image is shown again for the new
        // configuration.
        this.orientation = newConfig.orientation;
        asyncLoadMedia();
    }

    public static ImageFragment newInstance(MediaPageAdapter mediaPageAdapter, Bundle bdl) {
        ImageFragment fragment = new ImageFragment(mediaPageAdapter);
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The base class's local attach step runs only when the inherited activity field is
        // already set.
        if(activity==null) return;
        super.onAttachLocal(context);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Reads the inherited context, which must already be non-null at this point in the
        // lifecycle.
        this.orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * onCreateView() was called before, so views are already created
     */
    @Override
    public void onStart() {
        super.onStart();
        // The image view already exists here, so taps can go to onClick and toggle fullscreen.
        zoomableImageView.setOnClickListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping frees the player so playback does not go on in the background. ensurePlayer
        // builds a new one on the next play.
        releasePlayer();
    }

    /**
     * releases the player before the view is destroyed
     */
    @Override
    public void onDestroyView() {
        // Detaches and frees the player while playerView is still bound, before the base class
        // tears the view down.
        releasePlayer();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the page as swiped out, which blocks the details and share actions.
        onPageSwipeOut();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Without an activity no view is inflated and the fragment shows nothing.
        if(getActivity() == null) return null;

        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_image, container, false);

        //Use of ButterKnife to automaticaly bind the views
        ButterKnife.bind(this, rootView);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 16;

        setBottomInfoActionBar();
        if(toolbar_mediaActivityDetails != null)
        {
            toolbar_mediaActivityDetails.setOnClickListener(v -> {
                showDetailsDialog();
            });
        }
        refreshCaptionTextField();
        toolbar_mediaCaptionTapView.setOnClickListener(v -> {
            showEditCaptionDialog();
        });

        // The motion-photo icon shows only for motion photos. Tapping it opens the motion photo
        // settings dialog.
        boolean isMotionPhoto = fragmentMediaItem != null && fragmentMediaItem.isMotionPhoto();
        ivMotionPhotosIcon.setVisibility(isMotionPhoto ? View.VISIBLE : View.GONE);
        ivMotionPhotosIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GAT.sendEvent(GAT.CAT_Image, GAT.ACT_MotionIconTap);
                showMotionPhotosSettingsDialog();
            }
        });

        if(fragmentMediaItem != null && fragmentMediaItem.isMotionPhoto())
        {
            gestureDetector = new GestureDetector(getActivity(), new GestureListener());
            // The gesture detector receives every event so it can spot a long press, which starts
            // playback. Lifting the finger pauses playback, so the video plays only while the
            // finger is held down.
            zoomableImageView.setOnTouchListener((v, event) -> {
                gestureDetector.onTouchEvent(event);
                if (event.getAction() == MotionEvent.ACTION_UP && player != null) {
                        player.setPlayWhenReady(false);
                }
                return false; // Not consuming, to allow other gestures to be handled too
            });
        }

        // The player view starts detached and hidden. The player listener shows it only once
        // playback is ready.
        playerView.setPlayer(null);
        playerView.setUseController(false);
        playerView.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Idempotent: returns true at once if a player exists, and false when there is no activity or
     * view to attach to. Otherwise it builds the player, attaches it to playerView, and adds a
     * listener that shows the view in STATE_READY only if playWhenReady is set, and hides it in
     * STATE_ENDED. Callers must check the result before touching player.
     */
    private boolean ensurePlayer() {
        FragmentActivity activity = getActivity();
        if (player != null) {
            return true;
        }
        if (activity == null || playerView == null) {
            return false;
        }
        player = new ExoPlayer.Builder(activity).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                if (getActivity() == null || playerView == null) {
                    return;
                }
                // Captured before posting to the UI thread, so the visibility decision uses the
                // play flag at the moment of the state change.
                final boolean shouldShowPlayer = player != null && player.getPlayWhenReady();
                getActivity().runOnUiThread(() -> {
                    if (playerView == null) {
                        return;
                    }
                    if (playbackState == Player.STATE_READY) {
                        playerView.setVisibility(shouldShowPlayer ? View.VISIBLE : View.GONE);
                    } else if (playbackState == Player.STATE_ENDED) {
                        playerView.setVisibility(View.GONE);
                    }
                });
            }
        });

        playerView.setPlayer(player);
        playerView.setUseController(false);
        return true;
    }

    private void releasePlayer() {
        // The field is cleared before release, so the listener and the touch handler already see
        // null while the old instance is shutting down.
        ExoPlayer playerToRelease = player;
        player = null;
        if (playerView != null) {
            playerView.setPlayer(null);
            playerView.setVisibility(View.GONE);
        }
        if (playerToRelease != null) {
            try {
                playerToRelease.release();
            } catch (Exception e) {
                // A failure during release is reported and not rethrown, so lifecycle callbacks
                // continue.
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Starts motion photo playback on a long press, looping only when the
     * MotionPhotoPlayInLoopOnLongTap feature is enabled. The touch listener in onCreateView pauses
     * it again on finger up.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(@NonNull MotionEvent e) {
            super.onLongPress(e);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    playerPrepareMediaSource(AppConfig.isEnabled(AppFeature.MotionPhotoPlayInLoopOnLongTap));
                    if (player != null) {
                        player.setPlayWhenReady(true);
                    }
                });
                GAT.sendEvent(GAT.CAT_Image, GAT.ACT_MotionLongTapPlay);
            }
        }
    }

    /**
     * get orientation for the current file
     */
    private int getOrientation() {
        // With no media item the orientation is 0, which means no rotation.
        if(fragmentMediaItem == null) return 0; //just to be sure that no nullpointer occur
        return fragmentMediaItem.getOrientation();
    }


    /**
     * Fetches the media uri if needed and shows the image in the ImageView
     */
    @Override
    public void asyncLoadMedia() {
        // Picks one of three paths. If there is no URI and no prefetch, it fetches the URI in the
        // background on the adapter's executor, or on Utils' default when that executor is shut
        // down. If a prefetch future exists, it waits for it on the main executor and then clears
        // it. If a URI is already set, it shows it directly. Each path ends in showMedia on the UI
        // thread.
        try {
            if (fragmentMediaItem != null) {
                if (getMediaFileUri() == null && mediaFileUriPrefetchFuture == null) {
                        Runnable runnable = () -> {
                            Uri uri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(context, fragmentMediaItem);
                            if (uri != null) {
                                setMediaFileUri(uri);
                                activity.runOnUiThread(this::showMedia);
                            }
                        };
                    if (!mediaPageAdapter.getExecService().isShutdown()) {
                        Utils.runAsync(runnable, mediaPageAdapter.getExecService());
                    } else {
                        Utils.runAsync(runnable);
                    }
                } else if (mediaFileUriPrefetchFuture != null) {
                    // Runs on the main executor, so runOnUiThread executes showMedia at once.
                    // Clearing the future afterwards makes later calls take the cached-URI path.
                    mediaFileUriPrefetchFuture.thenAcceptAsync(uri -> {
                        if (uri != null) {
                            setMediaFileUri(uri);
                            activity.runOnUiThread(this::showMedia);
                        }
                        mediaFileUriPrefetchFuture = null;
                    }, ContextCompat.getMainExecutor(context)).exceptionally(t -> {
                        GAT.SendExceptionEvent((Exception) t);
                        return null;
                    });
                }
                else if(getMediaFileUri() != null) {
                    activity.runOnUiThread(this::showMedia);
                }
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        // Independent of the image load and repeated on every call, including after configuration
        // changes and swipe-ins, when the preload feature is enabled.
        if(AppConfig.isEnabled(AppFeature.MotionPhotoPreloadVideo) && fragmentMediaItem != null && fragmentMediaItem.isMotionPhoto()){
            if (!mediaPageAdapter.getExecService().isShutdown()) {
                Utils.runAsync(this::setInternalDirPathOfVideoFromMotionPhoto, mediaPageAdapter.getExecService());
            } else {
                Utils.runAsync(this::setInternalDirPathOfVideoFromMotionPhoto);
            }
        }
    }


    /**
     * executed in MainThread
     */
    private void showMedia() {
        // Runs on the main thread. It returns without loading if the view, its context or the URI
        // is missing, or if the hosting activity is finishing or destroyed, because Glide refuses
        // loads for a destroyed activity.
        ImageView imageView = zoomableImageView;
        Uri uri = getMediaFileUri();

        int orientation = getOrientation();

        if(imageView==null || imageView.getContext()==null || uri==null) return;

        Context imageViewContext = imageView.getContext();
        if(imageViewContext instanceof Activity) {
            Activity a = (Activity) imageViewContext;
            if (a.isDestroyed() || a.isFinishing()) return;
        }


        // The image is rotated by the item's orientation in degrees and is never written to the
        // disk cache. The memory cache is skipped only while skipCache is set, for example after
        // rotateImage. Both listener methods return false, so Glide still updates the target as
        // usual.
        Glide.with(imageView)
                .load(uri)
                .transform(new RotateBitmapTransform(orientation))
                .diskCacheStrategy(DiskCacheStrategy.NONE)                      //is required to avoid saving images in cache
                .skipMemoryCache(skipCache)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        if(e != null)
                        {
                            GAT.SendExceptionEvent(e);
                            String msg = e.toString();
                            // On API 30 and above, a failure whose text contains SecurityException
                            // is treated as missing storage access, and the
                            // enable-external-storage dialog is offered.
                            if(Build.VERSION.SDK_INT>=30)
                            {
                                if (msg.contains("SecurityException")) {
                                    fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
                                }
                            }
                        }
                        else GAT.SendExceptionEvent(new Exception("Failed loading mediaFileUri " + uri + ". No GlideException provided."));
                        return false;
                    }
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // After a successful load that follows the all-files-access intent, the
                        // flag is reset so the confirmation dialog appears only once.
                        if(fileCopyErrorHandler.startedAllFilesAccessIntent){
                            fileCopyErrorHandler.startedAllFilesAccessIntent = false;
                            FileCopyErrorHandler.showDialogEnableExternalStorageWorked(activity);
                        }
                        return false;
                    }
                })
                .into(imageView);


    }

    /**
     * Runs in the background. It gets an analyzing URI, names the video after the item without its
     * extension plus ".mp4" (for example "IMG_1.jpg" gives "IMG_1.mp4"), and stores the extracted
     * path. It then rotates the player view by the item's orientation and tries autoplay.
     */
    private void setInternalDirPathOfVideoFromMotionPhoto()
    {
        if(fragmentMediaItem != null) {
            Uri uri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForAnalyzingEditingSharingExporting(context, fragmentMediaItem);
            String videoFile = UFS.splitFileNameAndExtensionIncludingDot(fragmentMediaItem.getName())[0] + ".mp4";
            internalDirPathOfVideoFromMotionPhoto = MotionPhotoRecognizerHelper.extractVideoFromMotionPhotoToInternalDirAndReturnPath(context, uri, videoFile);
        }
        if(playerView != null && fragmentMediaItem != null)
        {
            playerView.setRotation(fragmentMediaItem.getOrientation());
        }
        AutoPlayMotionPhoto();
    }

    /**
     * Autoplay needs a motion photo, an extracted video and the AutoPlayMotionPhotos preference.
     * Playback is prepared on the UI thread without looping.
     */
    private void AutoPlayMotionPhoto() {
        if(fragmentMediaItem != null &&
                fragmentMediaItem.isMotionPhoto() &&
                internalDirPathOfVideoFromMotionPhoto != null &&
                AppConfig.isEnabled(UserPreference.AutoPlayMotionPhotos)){
                //Video exists && AutoplayEnabled
            FragmentActivity activity = getActivity();
            if(activity == null) return;
            activity.runOnUiThread(() -> {
                playerPrepareMediaSource(false);
                if (player != null) {
                    player.setPlayWhenReady(true);
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Take-similar-photo is hidden when that feature is disabled. Edit is hidden for GIFs and
        // when there is no media item.
        inflater.inflate(R.menu.menu_image, menu);

        MenuCompat.setGroupDividerEnabled(menu, true);
        MenuItem takePhotoMenuItem = menu.findItem(R.id.action_takeSimilarPhoto);
        if(!AppConfig.isEnabled(AppFeature.TakeSimilarPicture)){
            takePhotoMenuItem.setVisible(false);
        }
        MenuItem editMedia = menu.findItem(R.id.action_editMedia);
        boolean isImageEditable = (fragmentMediaItem != null) && !"image/gif".equals(fragmentMediaItem.getMimeType());
        editMedia.setVisible(isImageEditable);
        super.onCreateOptionsMenu(menu, inflater);
    }


    // -------------------------------------------------------------------
    // option menu item selection
    // -------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case falls through to the super call, which supplies the return value. Details and
        // share do nothing while disableActionBarButtons is set, that is, after the page was
        // swiped out.
        switch (item.getItemId()) {
            case R.id.action_rotate_left_counterclockwise:
                rotateImage(false);
                GAT.sendEvent(GAT.CAT_Image, "Rotate");
                break;
            case R.id.action_rotate_right_clockwise:
                rotateImage(true);
                GAT.sendEvent(GAT.CAT_Image, "Rotate");
                break;
            case R.id.action_useAsWallpaper:
                showUseAsWallpaperDialog();
                GAT.sendEvent(GAT.CAT_Image, "Use as wallpaper");
                break;
            case R.id.action_details:
                GAT.sendEvent(GAT.CAT_Image, "Details");
                if (!disableActionBarButtons) {
                    showDetailsDialog();
                }
                break;
            case R.id.action_screen_settings: //screen settings
                GAT.sendEvent(GAT.CAT_Image, "Screen Settings");
                showScreenSettingsDialog();
                break;
            case R.id.action_exportToGallery: //export
                saveToMainGallery(constraintLayout, null);
                break;

            case R.id.action_delete:
                showDeleteDialog();
                GAT.sendEvent(GAT.CAT_Image, GAT.ACT_DeleteDialog);
                break;

            case R.id.action_share:
                GAT.sendEvent(GAT.CAT_Image, "Share2Dialog");
                GAT.sendEvent(GAT.CAT_Image, "ShareOne");
                if (fragmentMediaItem.isFavorite())
                    GAT.sendEvent(GAT.CAT_Image, "ShareOneFavorite");
                if (!disableActionBarButtons) {
                    Exporter.share(context, activity, fragmentMediaItem);
                }
                break;
            case R.id.action_editMedia:
                GAT.sendEvent(GAT.CAT_Image, "Edit Media");
                EditMediaHelper.editMedia(activity, mediaActivity.editResultLauncher, fragmentMediaItem);
                break;
            case R.id.action_takeSimilarPhoto:
            {
                GAT.sendEvent(GAT.CAT_Image, "TakeSimilarPhoto");
                Activity activity = getActivity();
                if(activity == null) {
                    break;
                }
                // When the viewer was opened from the fast camera, the same extras are returned as
                // this activity's result and the viewer finishes. Otherwise Camera2Activity is
                // started for a result with request code 50.
                if(mediaViewModel.isCalledFromFastCamera()){
                    Intent intent = new Intent();
                    intent.putExtra("mediaType", fragmentMediaItem.getMediaType());
                    intent.putExtra("TakeSimilarPictureEnabled", AppConfig.isEnabled(AppFeature.TakeSimilarPicture));
                    intent.putExtra("similarMediaItemId", fragmentMediaItem.getId());
                    FolderBasedViewModel.putFolderIdToIntent(intent, fragmentMediaItem.getParentId());

                    activity.setResult(Activity.RESULT_OK, intent);
                    activity.finish();
                }
                else {
                    Intent intent = new Intent(activity, Camera2Activity.class);
                    intent.putExtra("mediaType", fragmentMediaItem.getMediaType());
                    intent.putExtra("TakeSimilarPictureEnabled", AppConfig.isEnabled(AppFeature.TakeSimilarPicture));
                    intent.putExtra("similarMediaItemId", fragmentMediaItem.getId());
                    FolderBasedViewModel.putFolderIdToIntent(intent, fragmentMediaItem.getParentId());


                    activity.startActivityForResult(intent, 50);
                }



                break;
            }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In light mode the dialog context is wrapped in the light dialog theme. The context is cast
     * to Activity for the dark mode check, and any error is reported instead of shown. Confirming
     * calls setWallpaper.
     */
    void showUseAsWallpaperDialog() {
        try {
            Context dialogContext = context;
            if (!Utils.isDarkModeEnabled((Activity) context)) {
                dialogContext = new ContextThemeWrapper(context, R.style.Garrovik_LightMaterialDialogFix);
            }

            MaterialDialog.Builder builder = new MaterialDialog.Builder(dialogContext)
                    .title(R.string.use_as_wallpaper_dialog_title)
                    .content(R.string.use_as_wallpaper_dialog_text)
                    .positiveText(R.string.use_as_wallpaper_dialog_positive)
                    .negativeText(R.string.use_as_wallpaper_dialog_negative)
                    .cancelable(true)
                    .onPositive((dialog, which) -> setWallpaper());
            Utils.BuildAndShowMaterialDialogConsideringDarkTheme(getActivity(), builder);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Items that are neither an image nor a motion photo get a "not changed" toast and stop here.
     * Otherwise a spinner starts, the URI is fetched first if it is missing, and then the bitmap
     * is decoded, rotated as needed and set as wallpaper in the background. The result is reported
     * by a toast on the UI thread.
     */
    private void setWallpaper(){

        if (activity == null || context==null) return;
        if(fragmentMediaItem == null) return;
        try {
            if(!fragmentMediaItem.isImage() && !fragmentMediaItem.isMotionPhoto()){ //is video
                try {
                    Toast.makeText(activity, getString(R.string.toast_wallpaper_not_changed),Toast.LENGTH_SHORT).show();
                }catch (Exception e){
                    GAT.SendExceptionEvent(e);
                }
                return;
            }

            SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(activity, 250);
            spinnerProgressTracker.onProcessStarted();
            final Runnable runnable = () -> {

                Uri f = getMediaFileUri();

                Bitmap bmp = Utils.getBitmapFromUri(activity, f);
                boolean success = false;

                // A null bitmap means the URI could not be decoded, so success stays false and the
                // "not changed" toast is shown.
                if(bmp!=null){ //non null -> Image
                    try {
                        int autoRotateDeg = Utils.neededRotationDeg(context, f, fragmentMediaItem.getOrientation(),false);
                        Utils.SetWallpaper(activity, bmp, autoRotateDeg);
                        success = true;
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }


                spinnerProgressTracker.onProcessFinished();
                // The bitmap stays allocated after it is set as wallpaper, so it is recycled here
                // to free its memory.
                if(bmp!=null){ //even after changing wallpaper, the bmp still exists. it should be recycled
                    try {
                        bmp.recycle();
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                final boolean isSet = success;
                activity.runOnUiThread(()->{
                    try {
                        if (isSet) {
                            Toast.makeText(activity, getString(R.string.toast_wallpaper_changed), Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(activity, getString(R.string.toast_wallpaper_not_changed), Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        GAT.SendExceptionEvent(e);
                    }
                });
            };
            Utils.runAsync(() -> {
                try {
                    // With no URI cached yet, the fetch runs on the adapter's executor, or on the
                    // default one if that is shut down, and runs the wallpaper step only when a
                    // URI comes back.
                    if(getMediaFileUri() == null) {

                        Runnable runnable2 = () -> {
                            Uri uri = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(context, fragmentMediaItem);
                            if(uri != null) {
                                setMediaFileUri(uri);
                                runnable.run();
                            }
                        };
                        if (!mediaPageAdapter.getExecService().isShutdown()) {
                            Utils.runAsync(runnable2, mediaPageAdapter.getExecService());
                        } else {
                            Utils.runAsync(runnable2);
                        }
                    }
                    else runnable.run();

                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                    spinnerProgressTracker.onProcessFinished();
                }
            });

        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
            // On failure, restores the requested screen orientation with the sensor-based value
            // from Utils.
            activity.setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(activity)); //return back to original state, if this is implemented
        }
    }


    /**
     * Persists a new orientation through UFS in the background, then updates the in-memory item on
     * the UI thread and reloads it with skipCache set so Glide draws the new rotation.
     */
    private void rotateImage(boolean isClockwise) {
        if(fragmentMediaItem!=null) {

            SpinnerProgressTracker spinnerProgressTracker = new SpinnerProgressTracker(mediaActivity, 250);
            spinnerProgressTracker.onProcessStarted();

            Utils.runAsync(() -> {
                try {

                    // Adding 270 is a 90-degree counterclockwise turn modulo 360. For example, 0
                    // turned counterclockwise gives 270, and 270 turned clockwise gives 360, which
                    // normalizes to 0.
                    int orientation = fragmentMediaItem.getOrientation() + (isClockwise ? 90 : 270); //orientation in degrees

                    // Values of 360 or more wrap, and smaller ones stay as they are. From any
                    // stored value below 360 the sum is at most 540, which gives 180.
                    orientation = (orientation >= 360) ? orientation % 360 : orientation; //normalize orientation

                    UFS.currentLocation().apiActionChangeMediaItemOrientation(context,new SetMediaItemOrientationIF(fragmentMediaItem.getId(), fragmentMediaItem.getParentId(), orientation));
                    spinnerProgressTracker.onProcessFinished();

                    final int finalOrientation = orientation;
                    mediaActivity.runOnUiThread(() -> {
                        // Updated only after the storage call succeeds, so the shown rotation
                        // follows the persisted one.
                        fragmentMediaItem.setOrientation(finalOrientation);
                        skipCache = true; //to ensure that the changed orientation is rendered by Glide
                        asyncLoadMedia();
                    });
                } catch (Exception e) {
                    // The finally block also reports the process as finished, so the spinner stops
                    // even when the storage call throws.
                    GAT.SendExceptionEvent(e);
                } finally {spinnerProgressTracker.onProcessFinished();}
            });
        }
    }






    // -------------------------------------------------------------------
    // user interaction
    // -------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Reads the fullscreen state before toggling it, so the bottom bar slides to match the new
        // state. The motion icon is then shown only for motion photos outside fullscreen.
        boolean show = mediaActivity.GetFullscreenState();
        slideBottomBar(show);

        //switch
        ((MediaActivity) activity).ToggleFullscreen();

        ivMotionPhotosIcon.setVisibility(fragmentMediaItem.isMotionPhoto() && !mediaActivity.GetFullscreenState()? View.VISIBLE : View.GONE);

        GAT.sendEvent(GAT.CAT_Image, "HideBar");
    }



    //-------------------------------------------------------------------------
    // ViewPager interface
    //-------------------------------------------------------------------------

    @Override
    public void onPageSwipeOut() {
        // Makes the details and share actions ignore taps while this page is not the visible one.
        disableActionBarButtons = true;
    }

    @Override
    public void onPageSwipeIn() {
        // On becoming visible, re-enables the actions, refreshes the caption, and shows the
        // toolbars unless in fullscreen before reloading the media.
        disableActionBarButtons = false;
        refreshCaptionTextField();
        setVisibilityOfToolbars(!mediaActivity.GetFullscreenState());
        asyncLoadMedia();
    }

    /**
     * Does nothing unless the item is a motion photo whose video has been extracted. It loads the
     * local path into a progressive media source, sets looping when repeat is true, and prepares
     * the player. The caller decides when to start playback with setPlayWhenReady.
     */
    public void playerPrepareMediaSource(boolean repeat) {
        if(context == null || fragmentMediaItem == null || !fragmentMediaItem.isMotionPhoto() || internalDirPathOfVideoFromMotionPhoto == null) return;
        if(ensurePlayer()) {
            // Produce a DataSource instance through which media data is loaded.
            String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));
            DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
            DefaultDataSource.Factory dataSourceFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory);

            // Create a media source referring to the media item.
            try {
                // A plain path with no scheme is opened by DefaultDataSource as a local file, so
                // the HTTP factory is not used for this source.
                Uri uri = Uri.parse(internalDirPathOfVideoFromMotionPhoto);
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));

                // Set the media source to be played.
                player.setMediaSource(mediaSource);
                player.setRepeatMode(repeat ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
                player.prepare();
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

        }
    }

    /**
     * The dialog gets the activity's content view as its root only when an activity exists. Errors
     * from showing it are reported, not thrown.
     */
    private void showMotionPhotosSettingsDialog() {
        MotionPhotosSettingsDialog motionPhotosSettingsDialog = new MotionPhotosSettingsDialog(getContext());
        if (getActivity() != null) {
            motionPhotosSettingsDialog.SetRootView(getActivity().findViewById(android.R.id.content));
        }
        motionPhotosSettingsDialog.build(getActivity());
        try {
            motionPhotosSettingsDialog.show();
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

}
