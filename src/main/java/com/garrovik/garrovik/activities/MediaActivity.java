/*
 * Shows media items in a zoomable view pager and forwards page scroll and selection events to the
 * page adapter, so that pages are swiped in and out as the user moves between them. Fullscreen is
 * toggled by hiding or showing the action bar. The item list comes from ids passed in the
 * launching intent, or otherwise from the view model. When the editor returns OK,
 * handleEditorImage runs off the UI thread: it imports the edited file into the source item's
 * folder, swaps it in for the original, and offers an undo that restores the original from backup
 * files whose paths are kept in AppPreferences. A three-thread executor is shared by the adapter
 * and the import, and it is shut down in onDestroy.
 */
package com.garrovik.garrovik.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapters.MediaPageAdapter;
import com.garrovik.garrovik.adapters.ZoomableViewPager;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.filesystem.Path;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.DBItemsList;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.api.ReplaceEditedMediaItemIF;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.MediaViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Activity that shows media items in a swipeable pager.
 */
public class MediaActivity extends HandledActivity implements ViewPager.OnPageChangeListener, UsesSystemActionBarTranslucent {

    /**
     * Root layout; when the API 35 inset feature is on, it receives window insets so it sits
     * between the system bars.
     */
    @BindView(R.id.mediaActivity_ConstraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot;
    /**
     * Registered in onCreate. Its callback hands an OK editor result to handleEditorImage on a
     * background thread, and otherwise deletes the undo backup.
     */
    public ActivityResultLauncher<Intent> editResultLauncher;
    @BindView(R.id.image_pager)
    ZoomableViewPager imagePager;
    /**
     * Created in onCreate with the shared executor, and filled through SetMediaAdapterDataSource.
     */
    MediaPageAdapter mediaAdapter;
    MediaViewModel mediaViewModel;
    /**
     * True while the action bar is hidden; starts false, matching the bar shown at creation.
     */
    boolean sharedFullscreenState;

    /**
     * Number of pages kept alive on each side of the current page.
     */
    public static final int OFFSCREEN_PAGE_LIMIT_FOR_PAGER_ADAPTER = 1;

    /**
     * False until the first onPageScrolled after creation or after RefreshWithRelocationTo; that
     * call swipes in the current page once and sets this true.
     */
    boolean isFirstStart = false;
    /**
     * Position last passed to onPageSwipeIn. If onPageSelected runs before any scroll,
     * onPageSwipeOut receives -1.
     */
    int lastPosition = -1;

    /**
     * Three threads shared by the page adapter and by all four import stages in handleEditorImage.
     */
    private final ExecutorService execService = Executors.newFixedThreadPool( 3 );

    /**
     * Deletes the app-private copy of the file named by the given uri.
     */
    private void DeleteOwnContentUriFromPrivateDir( Context iContext, @Nullable Uri iUri ) {
        if( iContext == null || iUri == null )
            return;

        // Only the file name of the uri matters: it is resolved under getFilesDir. For example, a
        // uri whose name is "a.jpg" deletes filesDir/a.jpg, whatever directory the uri pointed to.
        String filename = Path.GetFilenameFromUri( iContext, iUri );
        if( filename == null )
            return;

        Uri ownUri = null;
        try {
            // Parsing a plain path gives a uri without a scheme. Any exception leaves ownUri null,
            // so nothing is deleted.
            ownUri = Uri.parse( new File( iContext.getFilesDir(), filename ).getPath() );
        }
        catch( Exception ignored ) {}

        if( ownUri != null )
            FileHelper.TryDeleteByUri( iContext, ownUri );
    }

    /**
     * Deletes both undo backups, the media file and its thumbnail, whose paths are stored in
     * preferences; an empty stored string means no backup of that kind. It runs after caption-only
     * edits, after cancelled edits, when the undo snackbar times out or is closed, and after each
     * restore that gets past its empty checks.
     */
    private void DeleteSourceMediaItemBackup( Context iContext ) {
        if( iContext == null )
            return;

        AppPreferences prefs = AppPreferences.getInstance( iContext );

        String sourceMediaItemUri = prefs.getString( "SOURCE_MEDIA_ITEM_PATH_FOR_UNDO", "" );
        if( sourceMediaItemUri != null && ! sourceMediaItemUri.isEmpty() ) {
            DeleteOwnContentUriFromPrivateDir( iContext, Uri.parse( sourceMediaItemUri ) );
        }

        String sourceMediaItemThumbnailUri = prefs.getString( "SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO", "" );
        if( sourceMediaItemThumbnailUri != null && ! sourceMediaItemThumbnailUri.isEmpty() ) {
            DeleteOwnContentUriFromPrivateDir( iContext, Uri.parse( sourceMediaItemThumbnailUri ) );
        }
    }

    /**
     * Ends the activity with RESULT_OK and a true "tapFoNa" extra, the flag onActivityResult here
     * looks for under request code 50.
     */
    private void FinishOnTapOnFolderNameInFastCamera() {
        Intent resultData = new Intent();
        resultData.putExtra( "tapFoNa", true );
        setResult( Activity.RESULT_OK, resultData );
        finish();
    }

    /**
     * Runs on a background thread from the editor launcher. Any early return before the
     * replacement leaves the backup files in place.
     */
    private void handleEditorImage( @Nullable Intent result ) {
        if( result == null )
            return;

        boolean isImageEdited = result.getBooleanExtra("is_image_edited", false);
        boolean isCaptionEdited = result.getBooleanExtra("is_caption_edited", false);

        // Without a new image the backups are no longer needed. A caption-only change just updates
        // the current page, on the UI thread.
        if (!isImageEdited) {
            Utils.runAsync( ()-> DeleteSourceMediaItemBackup( this ) );

            if (isCaptionEdited) {
                String caption = result.getStringExtra("caption");
                runOnUiThread( () -> mediaAdapter.updateCaptionOfCurrentMedia(caption) );
            }
            return;
        }

        AppPreferences prefs = AppPreferences.getInstance( this );
        // Reads the id of the item being edited from preferences. The default of -1 means no item
        // was recorded, so processing stops.
        long lSourceMediaItemId = prefs.getLong( "SOURCE_MEDIA_ITEM_ID", -1 );
        if( lSourceMediaItemId == -1 )
            return;

        MediaItem sourceMediaItem = UFS.currentLocation().apiGetSingleMediaItem( this, new ExistingDBItemIF( lSourceMediaItemId ) );
        if( sourceMediaItem == null )
            return;

        // Save the parent id of the source media item to the destination item
        long parentId = sourceMediaItem.getParentId();

        // The editor's output file; it is missing or empty when nothing was written, and
        // processing then stops.
        String sDestMediaItemUri = result.getStringExtra("output_path");

        if( sDestMediaItemUri == null || sDestMediaItemUri.isEmpty() )
            return;

        // Snapshot of the source item's attributes, taken before the replacement can change them,
        // so that undo can put them back through
        // apiActionRestoreAttributesOfEditedMediaItemFromBackup.
        MediaItem sourceMediaBackup = new MediaItem();
        sourceMediaBackup.setSize(sourceMediaItem.getSize());
        sourceMediaBackup.setWidth(sourceMediaItem.getWidth());
        sourceMediaBackup.setHeight(sourceMediaItem.getHeight());
        sourceMediaBackup.setOrientation(sourceMediaItem.getOrientation());
        sourceMediaBackup.setFlagImported(sourceMediaItem.getFlagImported());
        sourceMediaBackup.setImportSource(sourceMediaItem.getImportSource());
        sourceMediaBackup.setMediaType(sourceMediaItem.getMediaType());
        sourceMediaBackup.setCaption(sourceMediaItem.getCaption());
        sourceMediaBackup.setRecognizedText(sourceMediaItem.getRecognizedText());
        sourceMediaBackup.setSizeSavingByStorageSaverMode(sourceMediaItem.getSizeSavingByStorageSaverMode());

        MediaImportData mid = new MediaImportData();
        {
            // A content-provider prefix is added only if the path has none. The same uri serves as
            // the raw file uri and as the real source path.
            mid.setMediaFileUriAndRawMediaFileUri( Uri.parse( Utils.PathWithFileContentProviderIfNone( sDestMediaItemUri ) ) );
            mid.setRealSourcePathUri(mid.getRawMediaFileUri());
            mid.setDestinationFolderId(parentId);
            mid.setMimeType(sourceMediaItem.getMimeType());
            if (isCaptionEdited) {
                mid.setCaption(result.getStringExtra("caption"));
            } else {
                mid.setCaption(sourceMediaItem.getCaption());
            }

            // Edited motion photos are imported as plain images.
            if (sourceMediaItem.isMotionPhoto()) {
                mid.setMediaType(1);
            } else {
                mid.setMediaType(sourceMediaItem.getMediaType());
            }
            // Recognition steps are skipped during the import. Text recognition is queued
            // separately at low priority once the new item exists.
            mid.doNotRunMotionPhotoRecognition();
            mid.doNotRunTextRecognition();
            mid.doNotRunReverseGeoCoding();
        }

        // Copies rather than moves the edited file into the app, into the source item's parent
        // folder. The one executor runs all four import stages.
        MediaItem destMediaItem = Importer.MoveImportToApp( this, mid, TransferAction.Copy, new Importer.ExecServicesForAddingMediaItems( // copy
                execService, execService, execService, execService )
        );

        // dispose of failed results
        if( destMediaItem != null && destMediaItem.isMediaFileNull() )
            destMediaItem = null;

        // A null or file-less import stops here, before the original is touched.
        if( destMediaItem == null )
            return;

        UFS.currentLocation().apiActionProcessImageForTextRecognitionWithLowPriority( this, destMediaItem.getId() );

        // After the replacement call, rem carries replaceSuccess plus the source file and
        // thumbnail uris that a restore copies back into.
        ReplaceEditedMediaItemIF rem = new ReplaceEditedMediaItemIF( sourceMediaItem, destMediaItem );
        // When the import produced a thumbnail future, the replacement waits for the thumbnail.
        // join blocks this background thread until the replacement has run, so replaceSuccess is
        // read only after it is set.
        if( mid.thumbnailResultLocationFuture != null )
            mid.thumbnailResultLocationFuture.thenRun(() -> {
                UFS.currentLocation().apiActionReplaceOriginalMediaItemAfterEditing(this, rem);
            }).join();
        else
            UFS.currentLocation().apiActionReplaceOriginalMediaItemAfterEditing(this, rem);

        // On success the list is reloaded and undo is offered. On failure the original is restored
        // at once from the backup.
        if (rem.replaceSuccess) {
            runOnUiThread(()->{
                        // The list is reloaded from the view model before the adapter is told that
                        // sourceMediaItem changed.
                        SetMediaAdapterDataSource();
                        mediaAdapter.editAndNotify( sourceMediaItem,0 );

                        View rootView = findViewById( android.R.id.content);
                        if( rootView != null )
                        {
                            // The undo action restores the original; its dismissal event is
                            // DISMISS_EVENT_ACTION, which the callback below ignores, so deleting
                            // the backup is left to the restore's finally block. Timeout, manual
                            // and swipe dismissals delete the backup instead.
                            Snackbar snackbar = Snackbar.make(
                                    rootView,
                                    getString(R.string.sort_subfolders_dialog_negative),
                                    Snackbar.LENGTH_LONG
                            ).setAction(
                                    getString(R.string.action_edit_media_undo), v -> {
                                        restoreSourceMediaItemFromBackup(
                                                this,
                                                sourceMediaItem,
                                                rem.sourceUri,
                                                rem.sourceThumbUri,
                                                sourceMediaBackup
                                        );
                                    }
                            ).addCallback( new Snackbar.Callback() {
                                @Override
                                public void onDismissed( Snackbar transientBottomBar, int event ) {
                                    // Other dismiss events, such as the snackbar being replaced by
                                    // another one, keep the backup files.
                                    if( event == DISMISS_EVENT_TIMEOUT ||
                                            event == DISMISS_EVENT_MANUAL ||
                                            event == DISMISS_EVENT_SWIPE )
                                        Utils.runAsync( () -> DeleteSourceMediaItemBackup( MediaActivity.this ) );
                                }
                            } );

                            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
                            // dismiss snackbar upon touch
                            snackbarLayout.setOnTouchListener((v, event) -> {
                                // Call performClick to properly handle the touch event
                                v.performClick();
                                // dismiss() reports DISMISS_EVENT_MANUAL, so a touch that closes
                                // the snackbar also deletes the backup. Returning false leaves the
                                // touch unconsumed.
                                snackbar.dismiss();
                                return false;
                            });

                            // Failures to show are reported to GAT, and the backup files are kept.
                            try {
                                snackbar.show();
                            }
                            catch( Exception e ) {
                                GAT.SendExceptionEvent( e );
                            }
                        }
                    }
            );
        }
        else {
            //restore source item
            restoreSourceMediaItemFromBackup(
                    this,
                    sourceMediaItem,
                    rem.sourceUri,
                    rem.sourceThumbUri,
                    sourceMediaBackup
            );
        }
    }

    /**
     * Runs on the thread of its caller: the background thread when the replacement fails, or the
     * UI thread when undo is tapped. It copies the backup file over iUriToUseOrNull, and the
     * backup thumbnail over iThumbnailUriToUseOrNull, then restores the snapshot's attributes and
     * reloads the pager.
     */
    private void restoreSourceMediaItemFromBackup(
            Activity iActivity,
            MediaItem iMediaItemToUpdate,
            Uri iUriToUseOrNull,
            Uri iThumbnailUriToUseOrNull,
            MediaItem iFromDeleteMiOrNull )
    {
        // These checks return before the try block, so on these paths the finally block does not
        // run and the backup is not deleted.
        if(iMediaItemToUpdate == null || iFromDeleteMiOrNull == null)
            return;

        AppPreferences prefs = AppPreferences.getInstance(iActivity);

        String sourceMediaItemUri = prefs.getString("SOURCE_MEDIA_ITEM_PATH_FOR_UNDO", "" );
        if( sourceMediaItemUri.isEmpty() )
            return;
        Uri fromDeleteSourceUri = Uri.parse( sourceMediaItemUri );

        Uri fromDeleteThumbnailUriOrNull = null;
        String sourceMediaItemThumbnailUri = prefs.getString("SOURCE_MEDIA_ITEM_THUMBNAIL_PATH_FOR_UNDO", "" );
        if( ! sourceMediaItemThumbnailUri.isEmpty() )
            fromDeleteThumbnailUriOrNull = Uri.parse( sourceMediaItemThumbnailUri );

        try {
            // The thumbnail is copied only after the main file copies successfully; the thumbnail
            // copy's own result is not checked.
            if (UFS.copyFileWithLastModifiedDateOfSource(iActivity, fromDeleteSourceUri, iUriToUseOrNull, null).isSuccess) {
                if (fromDeleteThumbnailUriOrNull != null)
                    UFS.copyFileWithLastModifiedDateOfSource(iActivity, fromDeleteThumbnailUriOrNull, iThumbnailUriToUseOrNull, null);

                UFS.currentLocation().apiActionRestoreAttributesOfEditedMediaItemFromBackup( this, iMediaItemToUpdate, iFromDeleteMiOrNull );
                runOnUiThread( () -> {
                            SetMediaAdapterDataSource();
                            mediaAdapter.editAndNotify( iMediaItemToUpdate, 0 );
                        }
                );
            }
        }
        catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        finally {
            // Runs whether the copy succeeded, failed or threw.
            Utils.runAsync( () -> DeleteSourceMediaItemBackup(iActivity) );
        }
    }

    public boolean GetFullscreenState() { return sharedFullscreenState; }

    /**
     * Reattaching the adapter makes the pager rebuild its pages. If findClosestTo finds no index,
     * the activity closes.
     */
    public void RefreshWithRelocationTo( int newIndex) {
        // Reattach the adapter so the pager rebuilds its pages
        mediaAdapter.notifyDataSetChanged();
        imagePager.setAdapter(mediaAdapter);

        int closetIndex = mediaAdapter.findClosestTo( newIndex );
        if( closetIndex < 0 ) {
            finish();
        }
        else {
            // Resetting isFirstStart makes the next scroll swipe in the page it lands on.
            isFirstStart = false;
            imagePager.setCurrentItem(closetIndex, true);
        }
    }

    public void SetFullscreen( boolean y ) {
        // A repeat request does nothing. Without an action bar the state also stays unchanged.
        if( y == sharedFullscreenState )
            return;

        ActionBar actionBar = getSupportActionBar();
        if( actionBar == null )
            return;

        if( y ) {
            sharedFullscreenState = true;
            actionBar.hide();
        }
        else {
            sharedFullscreenState = false;
            actionBar.show();
        }
    }

    /**
     * Refreshes the view model's media list and sets the data source of the media adapter.
     */
    public void SetMediaAdapterDataSource() {
        // The view model list is refreshed even when intent ids take priority.
        mediaViewModel.refreshMediaItemList(this);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            ArrayList mediaItems = null;
            try {
                // Holds item ids when present. A value that is not an ArrayList is reported to GAT
                // and treated as absent; the element type is not checked before the cast to
                // ArrayList<Long>.
                mediaItems = (ArrayList) extras.get("MEDIA_ITEMS_FOR_MAP");
            }
            catch( Exception e ) {
                GAT.SendExceptionEvent( e );
            }
            if (mediaItems != null && !mediaItems.isEmpty()) {
                mediaAdapter.setMediaItemList( UFS.currentLocation().apiGetMediaItemList( this, new DBItemsList( (ArrayList<Long>) mediaItems ) ) );
            } else {
                mediaAdapter.setMediaItemList(mediaViewModel.getMediaItemList());
            }
        }
        else {
            mediaAdapter.setMediaItemList(mediaViewModel.getMediaItemList());
        }
        mediaAdapter.notifyDataSetChanged();
    }

    public void ToggleFullscreen() { SetFullscreen(!sharedFullscreenState); }

    public MediaViewModel getMediaViewModel() {
        return mediaViewModel;
    }
    public boolean getSharedFullscreenState() {
        return sharedFullscreenState;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a request code 50 result with RESULT_OK and a true "tapFoNa" extra takes the early
        // return.
        if( requestCode == 50 ) {
            if( resultCode == Activity.RESULT_OK ) {
                if (data != null) {
                    if (data.getBooleanExtra("tapFoNa", false)) {
                        return;
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        // Window features must be requested before the content is set. The overlay lets the action
        // bar float over the pager, so hiding it does not resize the pages.
        supportRequestWindowFeature( Window.FEATURE_ACTION_BAR_OVERLAY );
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_image );
        ButterKnife.bind( this );

        if (AppConfig.isEnabled( AppFeature.API35PlusManageInsets ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Draws edge to edge, so insets from the listener below must keep the content off the
            // system bars.
            WindowCompat.setDecorFitsSystemWindows( getWindow(), false );

            ViewCompat.setOnApplyWindowInsetsListener(
                    constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                        @NonNull
                        @Override
                        public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                            InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(
                                    MediaActivity.this,
                                    constraintLayoutRoot,
                                    insets,
                                    true
                            );

                            // The insets are returned unconsumed, so child views still receive
                            // them.
                            return insets;
                        }
                    }
            );
        }
        if( AppConfig.isEnabled( AppFeature.API35PlusImmersiveMode ) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM
        ) {
            InsetsManager.hideSystemBarAndNavigation( getWindow() );
        }

        // The view model outlives configuration changes, so it is initialized only on its first
        // creation.
        mediaViewModel = new ViewModelProvider( this ).get(MediaViewModel.class);
        if( mediaViewModel.isNotInitialized() )
            mediaViewModel.initialize( this );

        // Configure the view pager
        final FragmentManager fragmentManager = getSupportFragmentManager();
        mediaAdapter = new MediaPageAdapter( fragmentManager, this, execService );
        // The data source is set before the adapter is attached, so that the initial index from
        // the view model points into a filled list.
        SetMediaAdapterDataSource();
        imagePager.setAdapter( mediaAdapter );
        imagePager.setCurrentItem(mediaViewModel.getInitialItemIndex());
        imagePager.addOnPageChangeListener(this);
        imagePager.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT_FOR_PAGER_ADAPTER);
        imagePager.reflectOnView();

        // Registration has to happen here, before the activity is started, as the activity result
        // API requires.
        editResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Handles the result of the media editor

                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The tracker is started on the UI thread. The finally block stops it even
                        // when handleEditorImage throws, and the exception is reported to GAT.
                        final SpinnerProgressTracker progressTracker = new SpinnerProgressTracker( this, 250 );
                        progressTracker.onProcessStarted();

                        Utils.runAsync( ()-> {
                            try {
                                handleEditorImage(result.getData());
                            }
                            catch( Exception e ) {
                                GAT.SendExceptionEvent( e );
                            }
                            finally {
                                progressTracker.onProcessFinished();
                            }
                        } );
                    }
                    else {
                        // A cancelled or failed edit leaves the original untouched, so its backup
                        // is deleted.
                        Utils.runAsync( ()-> DeleteSourceMediaItemBackup( this ) );
                    }
                }
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // shutdown lets queued tasks finish but accepts no new ones; later submissions to this
        // executor are rejected.
        execService.shutdown();

        // The app's internal pictures folder is emptied on another thread, so the teardown does
        // not wait on disk work.
        Utils.runAsync( ()-> Utils.emptyAppInternalPicturesDir( this ) );
    }

    @Override
    public boolean onOptionsItemSelected( @NonNull MenuItem item ) {
        if( item.getItemId() == android.R.id.home )
        {
            // Routes the up button through the back dispatcher, so it behaves exactly like a back
            // press.
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onPageScrollStateChanged( int state ) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // On the first scroll, treat the current page as swiped in
        if( ! isFirstStart) {
            // The first scroll event reports the starting page and is not passed to
            // onPageScrolled.
            lastPosition = position;
            isFirstStart = true;
            mediaAdapter.onPageSwipeIn( lastPosition );

            return;
        }
        mediaAdapter.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected( int position ) {
        // Swipe out the previous page before swiping in the new one
        if( lastPosition != position )
            mediaAdapter.onPageSwipeOut( lastPosition );

        // Recorded before the swipe-in, so the next selection swipes out this page.
        lastPosition = position;
        mediaAdapter.onPageSwipeIn( position );
    }
}
