/*
 * Runs the in-app camera screen. It binds a CameraX preview to either a photo (ImageCapture) or a
 * video (VideoCapture) use case and writes each capture to a temp file in an app-internal pictures
 * directory. A background pipeline then snapshots the camera settings, builds a MediaImportData
 * from the file, optionally downscales, stamps or mirrors photos, creates a thumbnail and hands
 * the result to Importer.AddMediaItem for the current folder. Results from the system camera
 * intent and from the ML Kit document scanner go through the same import steps on the main thread.
 * A static pending-items counter is raised per capture and lowered after import, and navigation
 * away waits for it to reach zero.
 */
package com.garrovik.garrovik.activities;

import static androidx.camera.core.MirrorMode.MIRROR_MODE_ON_FRONT_ONLY;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.media.MediaActionSound;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Range;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapters.CaptureModeAdapter;
import com.garrovik.garrovik.application.RotateBitmapTransform;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppCounter;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.BehaviourMilestone;
import com.garrovik.garrovik.config.FunctionalityHint;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.dao.FileProviderManager;
import com.garrovik.garrovik.dialogs.FastCameraSettingsDialog;
import com.garrovik.garrovik.filesystem.FileHelper;
import com.garrovik.garrovik.helper.DocumentScannerHelper;
import com.garrovik.garrovik.helper.ExifUtils;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.IAP;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.LocalTime;
import com.garrovik.garrovik.helper.OnSwipeTouchListener;
import com.garrovik.garrovik.helper.SimpleOrientationListener;
import com.garrovik.garrovik.helper.SubscriptionsHelper;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.BitmapUtils;
import com.garrovik.garrovik.imageprocessing.CreateThumbnailIF;
import com.garrovik.garrovik.imageprocessing.ThumbnailCreatorHelper;
import com.garrovik.garrovik.imageprocessing.ThumbnailResult;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.importer.MediaImportData;
import com.garrovik.garrovik.importer.MediaType;
import com.garrovik.garrovik.progresstracker.ProgressTrackerDialog;
import com.garrovik.garrovik.progresstracker.SpinnerProgressTracker;
import com.garrovik.garrovik.ufs.api.ExistingDBItemIF;
import com.garrovik.garrovik.ufs.location.MediaFolder;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.FolderBasedViewModel;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts as the click listener for every button set up in onCreate, as the frame analyzer, and as
 * the receiver of the fast settings dialog's save callback. State is kept in plain fields that the
 * main thread and the camera executor both touch.
 */
public class Camera2Activity extends HandledActivity implements ImageAnalysis.Analyzer, View.OnClickListener, FastCameraSettingsDialog.OnSettingsSavedInterface {

    /**
     * Reported through GAT.SendExceptionEvent when showThumbnail(MediaItem) receives null, after
     * which the thumbnail box is hidden.
     */
    private static final String ERROR_ShowThumbnail_Called_With_Null = "Camera2Activity.ShowThumbnail called with null parameter(s).";
    /**
     * Static so the static SnapHelper can reach the mode labels without holding an outer instance.
     * It is replaced in every onCreate, so the last created activity owns it.
     */
    static CaptureModeAdapter captureModeAdapter;
    /**
     * Index of the selected capture-mode label: 1 is photo and 2 is video, while 0 and 3 are never
     * selectable. Static, so onCreate resets it to 1 before the adapter is built.
     */
    static int currentPosition = 1;
    /**
     * Cached pool for background camera work: location fetches, JPEG writes, date lookups,
     * transformations, thumbnails and the final import. It is shut down in onDestroy.
     */
    private final ExecutorService execServiceWithUnlimitedThreadsForCameraTasks = Executors.newCachedThreadPool();
    /**
     * Four single-thread executors passed to every Importer.AddMediaItem call in this activity.
     * They are shut down in onDestroy together with the camera pool.
     */
    private final Importer.ExecServicesForAddingMediaItems execServicesForAddingMediaItems = new Importer.ExecServicesForAddingMediaItems(
            Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor());
    /**
     * This counter is static, so every instance of this activity shares it. It goes up once per
     * photo handed to CameraX or saved from a screen capture, and once per video when recording
     * actually starts. It goes down when
     * createMediaItem ends or a capture fails, and is clamped so it never stays below 0. Leaving
     * through Done, back, thumbnail or folder name waits while it is above 0.
     */
    private static final AtomicInteger numberOfItemsCapturedButNotYetSaved = new AtomicInteger(0);
    private final int ANIMATION_DURATION = 200, ANIMATION_DURATION_FAST = 100; // milliseconds
    /**
     * Null until cameraProviderFuture resolves. Together with the future it tells
     * ensureCameraProviderIsInitialized whether a fresh ProcessCameraProvider lookup is needed.
     */
    ProcessCameraProvider cameraProvider = null;
    /**
     * Final, so it is built in the constructor. It refreshes the recording-duration label, is
     * first posted by recordVideo and is removed in hideVideoDurationCounter.
     */
    private final Runnable updateTimerThreadOncePerSecond;

    /**
     * Set to true only when CameraX reports VideoRecordEvent.Start, and back to false when stop is
     * tapped or a finalize error arrives. While true, swipes do not change the mode and
     * orientation changes only hide the top bar.
     */
    private boolean recordingStarted = false;
    /**
     * Raised by the swipe handlers just before they click a mode label, so the label listener logs
     * a swipe event instead of a tap event. The listener clears it again.
     */
    private boolean captureModeAdapterClickFromSwiping = false;

    /**
     * switchCamera sets this to null so that the next ensureCameraProviderIsInitialized call
     * fetches the provider again and rebinds the camera.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture = null;
    /**
     * Directory for every temp capture file: CameraX photos, screen-capture JPEGs, videos,
     * transformed photos, system camera output and copied scanner pages.
     */
    private File appInternalPicturesDirTemp = null;
    /**
     * 1 selects photo mode and 2 selects video mode. Code that tests mediaType > 1 treats -1, the
     * intent default, as photo.
     */
    int mediaType = -1;
    long currentFolderId = -1;
    /**
     * Similar-photo mode: when on, startCameraX overlays the item with similarMediaItemId on
     * ivTakeSimilar. Switching to video or tapping stop turns it off.
     */
    boolean takeSimilarPictureEnabled = false;
    long similarMediaItemId = -1;
    /**
     * Toggled by the lens button. If rebinding throws, onClick flips it back, so it keeps naming
     * the lens that is actually bound.
     */
    private boolean isBackCamera = true;
    /**
     * Media item whose thumbnail the corner preview shows. onResume loads the folder's first item
     * when this is null, and createMediaItem replaces it after each successful import.
     */
    MediaItem mediaItemForThumb = null;
    /**
     * State of a pending system-camera request: the target file, its provider URI, the request
     * time and the media type. SaveMediaFromOSCamera consumes the file and URI and then clears
     * them.
     */
    File cameraLastRequestFile = null;
    Uri cameraLastRequestUri = null;
    long cameraLastRequestTimestamp = 0;
    int cameraLastRequestMediaType = 1;

    /**
     * Last angle from SimpleOrientationListener. It sets thumbnail rotation, photo orientation,
     * the rotation baked into transformed bitmaps and the video target rotation.
     */
    public int currentRotation = 0;
    /**
     * Request code for the camera, storage and audio permission request. Any result code other
     * than 444 is treated as this request in onRequestPermissionsResult.
     */
    private final int REQUEST_CODE_PERMISSIONS = 10;
    private final String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private View bRecord, bRecordInner;
    private Button bSwitchCameraLens, bScanDocs, bCapture;
    private ImageView ivThumbnail;
    @BindView(R.id.camera2Activity_constraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot; // only used when AppFeature.API35PlusManageInsets feature is enabled
    private LinearLayout llPreviewImage, llBackToFolder, llFolderName, llSwitchCamera, llOpenPrecisionCamera, llCameraFlash, llFastCameraSettings, llStopSimilarPhotoMode;
    private RecyclerView captureModeRecyclerView;
    private ConstraintLayout clTopNavigation;
    private FrameLayout flImagePreview;
    PreviewView previewView;
    private TextView tvOpenPrecisionCamera, tvCameraFlash, tvFastCameraSettings;
    ImageView ivTakeSimilar;
    TextView tvVideoRecordingDuration;
    private TextView tvVideoThumbnailDurationOrPhotoSSMPercentsSaved;
    /**
     * Created with the no-argument constructor during construction, so it posts to the main
     * thread's looper. It drives the recording timer only.
     */
    private final Handler customHandler = new Handler();
    /**
     * Both values are SystemClock.uptimeMillis based. The elapsed value is copied into the capture
     * snapshot when a recording finalizes.
     */
    long videoRecordingStartTime = 0;
    long videoRecordingElapsedTime = 0;
    private boolean flashEnabled = false;
    MediaFolder currentMediaFolder;
    private TextView tvFolderName, tvBackToFolder;
    /**
     * Created once on first enable and reused. onActivityResult calls enable again, and onDestroy
     * disables it.
     */
    private SimpleOrientationListener orientationListener = null;
    private VideoCapture<Recorder> videoCapture;
    private ActivityResultLauncher<IntentSenderRequest> scannerLauncher;
    private DocumentScannerHelper documentScannerHelper = null;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Handle returned by PendingRecording.start. A second tap on the record button calls stop() on
     * it, and the finalize event then saves the file.
     */
    private Recording recording;

    /**
     * True between imageCapture.takePicture and its callback. With the screen-capture feature on,
     * a tap during that window saves a preview screenshot instead of queuing another CameraX
     * capture.
     */
    private AtomicBoolean cameraXisTakingPhoto = new AtomicBoolean(false);

    private ImageCapture imageCapture;
    Preview preview;
    CameraSelector cameraSelector;

    /**
     * The three sounds are preloaded in onCreate and played on shutter, record start and record
     * stop when the sound preference is on. Released in onDestroy.
     */
    MediaActionSound cameraSound = new MediaActionSound();

    /**
     * Result of the latest bindToLifecycle. The pinch and double-tap handlers read its zoom state
     * and send zoom commands through it.
     */
    Camera camera;

    /**
     * Shared by all captures. setGeolocationFromCurrentLocation writes the latest location into
     * it, and capturePhoto sets its horizontal-reverse flag. Its location is also read into video
     * output options, capture snapshots and import data.
     */
    private final ImageCapture.Metadata metadata = new ImageCapture.Metadata();


    /**
     * Only builds the timer runnable. The runnable reads tvVideoRecordingDuration lazily because
     * views do not exist yet at construction time.
     */
    public Camera2Activity() {
        updateTimerThreadOncePerSecond = new Runnable() {
            @Override
            public void run() {
                // Elapsed time is measured from the uptime stored by recordVideo. For example, a
                // start at 10,000 ms and now 75,500 ms gives 65,500 ms.
                videoRecordingElapsedTime = SystemClock.uptimeMillis() - videoRecordingStartTime;
                if (tvVideoRecordingDuration != null) {
                    tvVideoRecordingDuration.setText(Utils.formatVideoDurationAsText((int) videoRecordingElapsedTime, false, false));
                }
                // Re-posts itself so the label keeps updating until hideVideoDurationCounter
                // removes the callback.
                customHandler.postDelayed(this, 0);
            }
        };
    }

    /**
     * Reads the label's position from its view tag. Only positions 1 and 2 that differ from the
     * current one change the mode. For example, tapping position 2 while on 1 recolors the labels,
     * scrolls to index 3, sets mediaType to 2 and calls switchCamera(2), which disables
     * similar-photo mode and rebinds to video.
     */
    void OnCaptureModeTextViewClickListener(View view) {
        int position = (Integer) view.getTag(R.id.captureMode_viewPositionTextView);
        // the first and the last position do not select a capture mode
        if (position != 0 && position != 3 && currentPosition != position) {
            // The analytics category depends on whether storage saver mode is currently enabled
            // for the fast camera.
            String gatCat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;
            captureModeAdapter.ResetCaptureModeTextViewsColor();
            ((TextView) view).setTextColor(getResources().getColor(R.color.color_picker_yellow, this.getTheme()));
            // Scrolls to an end item, index 3 for video and 0 for photo, so the chosen label moves
            // into view.
            captureModeRecyclerView.smoothScrollToPosition(position == 2 ? 3 : 0);
            currentPosition = position;
            // Maps position 2 to media type 2 (video) and position 1 to media type 1 (photo).
            mediaType = (position == 2) ? 2 : 1;
            switchCamera(mediaType);
            if (captureModeAdapterClickFromSwiping) {
                if (MediaType.isImage(mediaType))
                    GAT.sendEvent(gatCat, GAT.ACT_SwipeToPhotoMode);
                else
                    GAT.sendEvent(gatCat, GAT.ACT_SwipeToVideoMode);
            } else {
                if (MediaType.isImage(mediaType))
                    GAT.sendEvent(gatCat, GAT.ACT_TapToPhotoMode);
                else
                    GAT.sendEvent(gatCat, GAT.ACT_TapToVideoMode);
            }
            // Cleared after every accepted click so that a later direct tap is logged as a tap.
            captureModeAdapterClickFromSwiping = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife binds constraintLayoutRoot right after the layout is set, so the insets
        // listener registered next has a non-null view.
        setContentView(R.layout.activity_camera2);
        ButterKnife.bind(this);
        // Edge-to-edge handling applies only on API 35 and above with the feature enabled. The
        // listener pads the root between the system bars and returns the insets unchanged.
        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && (Build.VERSION.SDK_INT >= 35)) {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsetsCompat) {
                    InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(Camera2Activity.this, constraintLayoutRoot, windowInsetsCompat);
                    return windowInsetsCompat;
                }
            });
        }
        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && (Build.VERSION.SDK_INT >= 35)) {
            InsetsManager.hideSystemBarAndNavigation(getWindow());
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Resolved before any capture code runs, because every temp file is created in this
        // directory.
        appInternalPicturesDirTemp = Utils.GetAppInternalPicturesDir(this);
        Utils.setDarkMode(this);

        Intent intent = getIntent();
        // Missing extras fall back to -1 for the media type and -1 for the similar item id.
        // Similar-photo mode is off unless the intent enables it.
        mediaType = intent.getIntExtra("mediaType", -1);
        currentFolderId = FolderBasedViewModel.getFolderIdFromIntent(intent);

        takeSimilarPictureEnabled = intent.getBooleanExtra("TakeSimilarPictureEnabled", false);
        similarMediaItemId = intent.getLongExtra("similarMediaItemId", -1);

        // When launched by a shortcut workflow, the base class's in-progress mark is cleared.
        if (intent.getBooleanExtra("shortcutWorkflowInProgress", false)) {
            SetShortcutWorkflowMarkedAsInProgress(false);
        }

        // Reset because the static field may still hold the previous instance's selection.
        currentPosition = 1;

        // Warms the folder cache in the background so that the folder lookup and later imports
        // into currentFolderId can hit it.
        execServiceWithUnlimitedThreadsForCameraTasks.submit(() -> UFS.currentLocation().apiActionPutFolderToCacheToSpeedUpSubsequentOperations(this, currentFolderId));

        // XML Reader
        tvVideoRecordingDuration = findViewById(R.id.tv_video_recording_duration);
        previewView = findViewById(R.id.previewView);

        ivTakeSimilar = findViewById(R.id.ivTakeSimilar);
        bCapture = findViewById(R.id.bCapture);
        bRecord = findViewById(R.id.bRecord);
        bRecordInner = findViewById(R.id.bRecordInner);
        bScanDocs = findViewById(R.id.bScanDocs);
        bSwitchCameraLens = findViewById(R.id.bSwitchCameraLens);
        llSwitchCamera = findViewById(R.id.llSwitchCamera);
        ivThumbnail = findViewById(R.id.ivThumbnail);
        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved = findViewById(R.id.tvVideoThumbnailDurationOrPhotoSSMPercentsSaved);
        flImagePreview = findViewById(R.id.flImagePreview);
        llBackToFolder = findViewById(R.id.llBackToFolder);
        clTopNavigation = findViewById(R.id.clTopNavigation);
        tvFolderName = findViewById(R.id.tvFolderName);
        tvBackToFolder = findViewById(R.id.tvBackToFolder);
        llFolderName = findViewById(R.id.llFolderName);
        llOpenPrecisionCamera = findViewById(R.id.llOpenPrecisionCamera);
        llCameraFlash = findViewById(R.id.llCameraFlash);
        llFastCameraSettings = findViewById(R.id.llFastCameraSettings);
        llStopSimilarPhotoMode = findViewById(R.id.llStopSimilarPhotoMode);
        llPreviewImage = findViewById(R.id.llPreviewImage);
        tvOpenPrecisionCamera = findViewById(R.id.tvOpenPrecisionCamera);
        tvCameraFlash = findViewById(R.id.tvCameraFlash);
        tvFastCameraSettings = findViewById(R.id.tvFastCameraSettings);
        captureModeRecyclerView = findViewById(R.id.rv_captureMode);
        // The scan button gets a listener only when the document scanner feature is on. Otherwise
        // it is removed from layout.
        if (AppConfig.isEnabled(AppFeature.ScanDocsCamera))
            bScanDocs.setOnClickListener(this);
        else
            bScanDocs.setVisibility(View.GONE);
        bSwitchCameraLens.setOnClickListener(this);
        llBackToFolder.setOnClickListener(this);
        llOpenPrecisionCamera.setOnClickListener(this);
        llCameraFlash.setOnClickListener(this);
        llFastCameraSettings.setOnClickListener(this);
        llStopSimilarPhotoMode.setOnClickListener(this);
        ivThumbnail.setOnClickListener(this);
        llFolderName.setOnClickListener(this);

        tvBackToFolder.setText(R.string.fast_camera_done);

        // Hidden until onResume or a capture has a thumbnail to show.
        llPreviewImage.setVisibility(View.INVISIBLE);

        // A missing folder is reported and the activity finishes. The return skips camera setup,
        // sounds and location for a folder that does not exist.
        currentMediaFolder = UFS.currentLocation().apiGetFolder(this, currentFolderId);
        if (currentMediaFolder == null) {
            GAT.SendExceptionEvent(new Exception("Detected null folder for folder id " + currentFolderId));
            finish();
            return;
        }

        tvFolderName.setText(getString(R.string.tv_fast_camera_folder_name, currentMediaFolder.getDisplayName()));

        // Starts the provider lookup with the intent's media type. Binding happens later in the
        // provider future's listener on the main executor.
        switchCamera(mediaType);

        captureModeAdapter = new CaptureModeAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        captureModeRecyclerView.setLayoutManager(linearLayoutManager);
        captureModeRecyclerView.setAdapter(captureModeAdapter);
        // The custom SnapHelper also acts as the fling listener, so a fling on the mode strip
        // selects photo or video by direction.
        SnapHelper snapHelper = new SnapHelper(this);
        snapHelper.attachToRecyclerView(captureModeRecyclerView);
        captureModeRecyclerView.setOnFlingListener(snapHelper);
        captureModeAdapter.SetTextViewOnClickListener(this::OnCaptureModeTextViewClickListener);
        if (captureModeAdapter != null && !captureModeAdapter.GetCaptureModeTextViews().isEmpty())
            ((TextView) captureModeAdapter.GetCaptureModeTextViews().get(1)).performClick();

        initVideoDurationCounter();
        enableOrientationListener();

        // Shows the one-time introduction dialog the first time this screen opens.
        showFastCameraInfoDialog();

        if (AppConfig.isEnabled(AppFeature.ScanDocsCamera)) {
            // Must run in onCreate, because registerForActivityResult has to be called before the
            // activity reaches STARTED.
            initDocumentScanner();
        }

        // The capture and record listeners are attached after the rest of setup.
        // UnlockingPremiumWasSuccessful attaches them again.
        bCapture.setOnClickListener(this);
        bRecord.setOnClickListener(this);
        // Starts a location fix early so that the first capture already has a location in metadata
        // when permission is granted.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this); // Get Location on onCreate
        setGeolocationFromCurrentLocation();

        // Preloads the three sounds so that play() in onClick does not wait on loading.
        cameraSound.load(MediaActionSound.SHUTTER_CLICK);
        cameraSound.load(MediaActionSound.START_VIDEO_RECORDING);
        cameraSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    /**
     * Registers the scanner result callback and hands the launcher to DocumentScannerHelper, which
     * launches scans from scanDocs.
     */
    private void initDocumentScanner() {
        scannerLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartIntentSenderForResult(),
                        result -> {
                            if (result != null) {
                                Intent resultData = result.getData();
                                // A cancelled scan or a result without data is ignored.
                                if (result.getResultCode() == RESULT_OK && resultData != null)            {
                                    processDocScannerResult(resultData);
                                }
                            }
                        });

        documentScannerHelper = new DocumentScannerHelper(this, this.scannerLauncher);
    }

    /**
     * Saves each scanned page as a photo, one after another on the calling thread, and moves the
     * spinner one step per page. An exception stops the remaining pages, but the spinner is still
     * finished. An empty or null page list returns before any spinner appears.
     */
    private void processDocScannerResult(Intent resultData) {
        GmsDocumentScanningResult scanningResult = GmsDocumentScanningResult.fromActivityResultIntent(resultData);
        if (scanningResult == null || scanningResult.getPages() == null || scanningResult.getPages().isEmpty()) return;

        // Pages are imported as media type 1, the photo type.
        int docMediaType = 1;

        SpinnerProgressTracker addedMediaItemsSpinner = new SpinnerProgressTracker(this, 250, R.string.progress_saving, scanningResult.getPages().size());
        addedMediaItemsSpinner.onProcessStarted();

        try {
            for (GmsDocumentScanningResult.Page page : scanningResult.getPages()) {
                addedMediaItemsSpinner.increaseProgress(1).onProgressUpdate();
                // The page URI comes from the scanner. saveMediaFromDocumentScanner copies it into
                // a temp file before importing.
                saveMediaFromDocumentScanner("Doc Scanner MLKit", docMediaType, page.getImageUri());
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        addedMediaItemsSpinner.onProcessFinished();
    }

    /**
     * Rotates the overlay controls against the device angle instead of letting the activity
     * rotate. Single-element arrays hold mutable state captured by the anonymous listener.
     */
    private void enableOrientationListener() {
        if (orientationListener == null) {
            final boolean[] justStarted = {true};
            final int[] lastUsedOrientationDeg = {0};
            orientationListener = new SimpleOrientationListener(this) {
                @Override
                public void onSimpleOrientationChanged(int orientation) {
                    currentRotation = orientation;
                    // While recording, the top bar is hidden and no rotation animation runs. The
                    // stored angles are not updated on this path.
                    if (recordingStarted) {
                        clTopNavigation.setVisibility(View.INVISIBLE);
                        return;
                    } else {
                        // The preview box becomes visible only once a thumbnail item exists.
                        if (mediaItemForThumb != null) {
                            llPreviewImage.setVisibility(View.VISIBLE);
                        } else {
                            llPreviewImage.setVisibility(View.INVISIBLE);
                        }
                        // No animation runs on the first callback or when the stored angle is 180.
                        // For example, a turn from 0 to 90 animates from 0 to -90 degrees and then
                        // stores -90.
                        if (!justStarted[0] && (lastUsedOrientationDeg[0] != 180)) {
                            // rotate buttons and preview image
                            int lastOrientationDeg = (lastUsedOrientationDeg[0] == 0) ? 0 : lastUsedOrientationDeg[0];
                            // Rotates around the view centre. Fill-after keeps the views at the
                            // end angle after the 200 ms animation.
                            RotateAnimation animationLinearLayoutButtons = new RotateAnimation(lastOrientationDeg, -currentRotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            animationLinearLayoutButtons.setDuration(ANIMATION_DURATION);
                            animationLinearLayoutButtons.setInterpolator(new LinearInterpolator());
                            animationLinearLayoutButtons.setFillEnabled(true);
                            animationLinearLayoutButtons.setFillAfter(true);
                            llBackToFolder.startAnimation(animationLinearLayoutButtons);
                            llOpenPrecisionCamera.startAnimation(animationLinearLayoutButtons);
                            llCameraFlash.startAnimation(animationLinearLayoutButtons);
                            llFastCameraSettings.startAnimation(animationLinearLayoutButtons);
                            // ---
                            RotateAnimation animationConstraintLayout = new RotateAnimation(lastOrientationDeg, -currentRotation, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
                            animationConstraintLayout.setDuration(ANIMATION_DURATION);
                            animationConstraintLayout.setInterpolator(new LinearInterpolator());
                            animationConstraintLayout.setFillEnabled(true);
                            animationConstraintLayout.setFillAfter(true);
                            // A second animation object is used for the lens switcher and the
                            // preview box, with the same angles and timing as the top buttons.
                            llSwitchCamera.startAnimation(animationConstraintLayout);
                            flImagePreview.startAnimation(animationConstraintLayout);
                        }
                    }
                    justStarted[0] = false;
                    // Stores the negated angle, which is the start angle of the next animation.
                    lastUsedOrientationDeg[0] = -currentRotation;
                }
            };
        }
        // Enabled on every call, so calling it again after returning from another activity
        // restarts the sensor updates.
        orientationListener.enable();
    }

    /**
     * The milestone is set before the dialog is shown, so a failed show is reported and not
     * retried on the next open.
     */
    void showFastCameraInfoDialog() {
        if (!AppConfig.isReached(BehaviourMilestone.FirstFastCameraOpen)) {
            AppConfig.setIsReached(BehaviourMilestone.FirstFastCameraOpen);
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_fast_camera_title)
                    .content(R.string.dialog_fast_camera_text)
                    .positiveText(R.string.dialog_fast_camera_positive)
                    .cancelable(true);
            MaterialDialog dialog = builder.build();
            try {
                dialog.show();
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Each paywall helper passes its own number. onActivityResult compares requestCode with 76 and
     * 82 to decide between UnlockingPremiumWasSuccessful and UnlockingPremiumFailed.
     */
    void ShowPreSubscriptionPaywallInfoDialogFastCamera() {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_pre_pay_dialog_text_all_access, 76, GAT.CAT_CameraFast);
    }

    void ShowPreSubscriptionPaywallInfoDialogFastCameraSSM() {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_ssm_pre_pay_dialog_text_all_access, 82, GAT.CAT_CameraFastSSM);
    }

    void ShowPreSubscriptionPaywallInfoDialogDocScanner() {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.doc_scanner_pre_pay_dialog_text_all_access, 84, GAT.CAT_DocScanner);
    }

    void ShowPreSubscriptionPaywallInfoDialogPrecisionCamera() {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_pre_pay_dialog_text_all_access, 77, GAT.CAT_CameraOS);
    }

    /**
     * Empties the app's internal cache directory and the internal pictures directory that holds
     * temp capture files.
     */
    private void UnlockingPremiumFailed() {
        Utils.EmptyAppInternalCacheDir(this);
        Utils.emptyAppInternalPicturesDir(this);
    }

    /**
     * Re-attaches the capture and record listeners.
     */
    private void UnlockingPremiumWasSuccessful() {
        bCapture.setOnClickListener(this);
        bRecord.setOnClickListener(this);
    }

    /**
     * Video mode turns similar-photo mode off. Both capture buttons are hidden here, and
     * startCameraX shows the matching one after binding, so no capture is possible before the
     * camera is bound.
     */
    void switchCamera(int mediaType) {
        if (mediaType > 1) {
            takeSimilarPictureEnabled = false;
            ivTakeSimilar.setVisibility(View.GONE);
        }

        bCapture.setVisibility(View.GONE);
        bRecord.setVisibility(View.GONE);
        bRecordInner.setVisibility(View.GONE);

        setPrecisionCameraButton();
        setFlashButton();
        setSettingsButton();
        setSwitchLensButton();

        // Without nulling the future, ensureCameraProviderIsInitialized would return early and the
        // new mode would not be bound.
        cameraProviderFuture = null;
        ensureCameraProviderIsInitialized(mediaType);
    }

    private void setPrecisionCameraButton() {
        tvOpenPrecisionCamera.setBackground(ResourcesCompat.getDrawable(getResources(), (mediaType > 1 ? R.drawable.video_camera_precision : R.drawable.photo_camera_precision), this.getTheme()));
    }

    private void setFlashButton() {
        // Yellow tint and the flash-on icon mark the enabled state, white and flash-off the
        // disabled one.
        tvCameraFlash.setBackgroundTintList(ColorStateList.valueOf((flashEnabled ? getResources().getColor(R.color.color_picker_yellow, this.getTheme()) : Color.WHITE)));
        tvCameraFlash.setBackground(ResourcesCompat.getDrawable(getResources(), (flashEnabled ? R.drawable.baseline_flash_on_48 : R.drawable.baseline_flash_off_48), this.getTheme()));

        // The flash button is shown only in photo mode, including mediaType -1, and only when the
        // flash feature is available.
        if (AppConfig.isEnabled(AppFeature.CameraFlash) && (mediaType <= 1)) {
            llCameraFlash.setVisibility(View.VISIBLE);
        } else {
            llCameraFlash.setVisibility(View.GONE);
        }
    }

    private void setSettingsButton() {
        // The settings icon turns yellow when any of the four fast camera preferences is on.
        boolean settingsOn = AppConfig.isEnabled(UserPreference.CameraSounds) ||
                AppConfig.isEnabled(UserPreference.StampDateAndTimeOnTakenPhotos) ||
                AppConfig.isEnabled(UserPreference.DoNotRecordVideoSound) ||
                AppConfig.isEnabled(UserPreference.StorageSaverMode);

        tvFastCameraSettings.setBackgroundTintList(ColorStateList.valueOf((settingsOn ? getResources().getColor(R.color.color_picker_yellow, this.getTheme()) : Color.WHITE)));

        // The settings button is hidden when none of the four related features is available.
        if (AppConfig.isEnabled(AppFeature.CameraSounds) || AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp) || AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording) || AppConfig.isEnabled(AppFeature.CameraStorageSaverMode)) {
            llFastCameraSettings.setVisibility(View.VISIBLE);
        } else {
            llFastCameraSettings.setVisibility(View.GONE);
        }
    }

    private void setSwitchLensButton() {
        // A yellow tint marks that the front lens is selected.
        bSwitchCameraLens.setBackgroundTintList(ColorStateList.valueOf((isFrontCamera() ? getResources().getColor(R.color.color_picker_yellow, this.getTheme()) : Color.WHITE)));
    }

    /**
     * Returns at once when both the future and the provider are set. Otherwise it requests a new
     * provider and, on the main executor, either binds the camera or asks for permissions.
     * startCameraX calls this first, and the pending listener calls startCameraX again once the
     * provider arrives.
     */
    @SuppressLint("UnsafeOptInUsageError")
    private void ensureCameraProviderIsInitialized(int mediaType) {
        if (cameraProviderFuture != null && cameraProvider != null) {
            return;
        }

        cameraProviderFuture = null;
        cameraProvider = null;

        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();

                // Binding waits until camera, storage and audio are all granted. Otherwise the
                // request's result arrives in onRequestPermissionsResult.
                if (allPermissionsGranted()) {
                    startCameraXAndShowErrorMessageOnException(mediaType);
                } else {
                    ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
                }
            } catch (ExecutionException | InterruptedException e) {
                // Handle any errors (including cancellation) here.
                GAT.SendExceptionEvent(e);
                // A failed or interrupted provider lookup leaves cameraProvider null and shows the
                // camera error toast.
                Utils.ShowToastMessage(this, R.string.camera_error_title);
            }
        }, getActivityMainExecutor());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The old image is cleared on every resume so that a thumbnail from before the activity
        // was paused is not shown for a changed folder.
        ivThumbnail.setImageDrawable(null);
        llPreviewImage.setVisibility(View.INVISIBLE);

        // Show thumbnail from last saved MediaItem:
        if (mediaItemForThumb == null)
            mediaItemForThumb = UFS.currentLocation().apiGetFirstMediaItemOfSimpleFolder(this, currentFolderId);
        showThumbnailOfFirstMediaItemInFolder();
    }

    private void showThumbnailOfFirstMediaItemInFolder() {
        if (mediaItemForThumb != null)
            showThumbnail(mediaItemForThumb);
    }

    /**
     * For videos, the duration is shown when that feature is on. For photos downscaled by storage
     * saver mode, the saved percentage is negated before formatting, so 40 percent saved is passed
     * as -40. Other cases clear the label.
     */
    void showVideoDurationOrPhotoStorageSaving(MediaItem mediaItem) {
        if (mediaItem != null)
            try {
                if (mediaItem.isVideo()) {
                    if (AppConfig.isEnabled(AppFeature.ShowVideoDurationOnFastCameraThumbnails))
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatVideoDurationAsText(mediaItem.getDuration()));
                    else
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                } else {
                    if (mediaItem.isDownscaledByStorageSaverMode())
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatPercentageAsText(-mediaItem.getIntPercentsSavedByStorageSaverMode(), true));
                    else
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
    }

    Executor getActivityMainExecutor() {
        return ContextCompat.getMainExecutor(this);
    }

    /**
     * Returns false at the first of the three required permissions that is not granted.
     */
    private boolean allPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Code 444 marks the location request started from the dialog below, and its result simply
     * starts the camera. Any other code is the camera permission result. Without camera permission
     * nothing is started. Otherwise location is offered once, and the camera starts after that
     * choice.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 444) {
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                AppPreferences preferences = AppPreferences.getInstance(getApplicationContext());
                // It is possible that the location permission was already asked at startup time: if that one was not allowed, we do not ask again
                if (preferences.getBool("LOCATION_PERMISSION_REQUESTED", false)) {
                    startCameraXAndShowErrorMessageOnException(mediaType);
                    return;
                }
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(R.string.import_media_location_permission_title)
                            .content(R.string.import_media_location_permission_text)
                            .positiveText(R.string.import_media_location_permission_positive)
                            .negativeText(R.string.import_media_location_permission_negative)
                            .cancelable(false)
                            .onPositive((dialog, which) -> {
                                // This result comes back with code 444 and takes the final else
                                // branch, which starts the camera whether or not location was
                                // granted.
                                requestPermissions(GalleryActivity.LocationPermissions, 444);
                                preferences.putBool("LOCATION_PERMISSION_REQUESTED", true);
                            })
                            .onNegative((dialog, which) -> {
                                // Declining also records the flag, so the dialog does not come
                                // back, and then binds the camera.
                                preferences.putBool("LOCATION_PERMISSION_REQUESTED", true);
                                startCameraXAndShowErrorMessageOnException(mediaType);
                            });

                    MaterialDialog dialog1 = builder.build();

                    try {
                        dialog1.show();
                    } catch (Exception theException) {
                        // When the dialog cannot be shown, the camera is started directly. Each
                        // nested catch retries once more, and the last one shows the camera error
                        // toast.
                        try {
                            GAT.SendExceptionEvent(theException);
                            startCameraXAndShowErrorMessageOnException(mediaType);
                        } catch (Exception e) {
                            try {
                                GAT.SendExceptionEvent(e);
                                startCameraXAndShowErrorMessageOnException(mediaType);
                            } catch (Exception e1) {
                                GAT.SendExceptionEvent(e1);
                                Utils.ShowToastMessage(this, R.string.camera_error_title);
                            }
                        }
                    }
                } else {
                    startCameraXAndShowErrorMessageOnException(mediaType);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                Utils.ShowToastMessage(this, R.string.camera_error_title);
            }
        } else {
            startCameraXAndShowErrorMessageOnException(mediaType);
        }
    }

    /**
     * Wraps startCameraX for callers that should only report and toast. The lens switch calls
     * startCameraX directly because it handles the exception itself.
     */
    private void startCameraXAndShowErrorMessageOnException(int mediaType) {
        try {
            startCameraX(mediaType);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
            Utils.ShowToastMessage(this, R.string.camera_error_title);
        }
    }

    /**
     * Loads the earlier photo into the similar-photo overlay with its stored orientation and no
     * disk cache, then shows the overlay and its stop button. It returns early for a missing view,
     * context or URI, or when the activity is finishing or destroyed.
     */
    private void asyncShowMedia(final ImageView imageView, Uri mediaThumbnailFile, int orientation, boolean skipMemoryCache) {
        if (imageView == null)
            return;
        if (imageView.getContext() == null)
            return;
        if (mediaThumbnailFile == null)
            return;

        Context context = imageView.getContext();
        if (context instanceof Activity && (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()))
            return;
        Glide.with(imageView)
                .load(mediaThumbnailFile)
                .transform(new RotateBitmapTransform(orientation))
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(skipMemoryCache)
                .dontAnimate()
                .into(imageView);
        llStopSimilarPhotoMode.setVisibility(View.VISIBLE);
        ivTakeSimilar.setVisibility(View.VISIBLE);
    }

    /**
     * Picks the video quality and target bitrate. Storage saver mode with a factor code of 1 to 4
     * lowers both. For example, code 2 prefers SD, then HD, at 2,000,000 bps, while code 4 uses SD
     * at 900,000 bps. Other codes get HD then SD with no bitrate override. Code -1 or storage
     * saver mode off gets the highest quality, falling back above SD.
     */
    private Recorder buildRecorder() {
        Recorder.Builder recBuilder = new Recorder.Builder();

        QualitySelector qualitySelector;
        int specialBitRate = 0;

        boolean smModul = fastCameraStorageSaverModeEnabled();
        int downscalingFactor = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
        if (smModul && downscalingFactor != -1) {
            switch (downscalingFactor) {
                case 1:
                    specialBitRate = 3500000;
                    qualitySelector = QualitySelector.fromOrderedList(Arrays.asList(Quality.HD, Quality.SD), FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                    break;
                case 2:
                    specialBitRate = 2000000;
                    qualitySelector = QualitySelector.fromOrderedList(Arrays.asList(Quality.SD, Quality.HD), FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                    break;
                case 3:
                    specialBitRate = 1300000;
                    qualitySelector = QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                    break;
                case 4:
                    specialBitRate = 900000;
                    qualitySelector = QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                    break;
                default://backup
                    qualitySelector = QualitySelector.fromOrderedList(Arrays.asList(Quality.HD, Quality.SD), FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));
                    break;
            }
        } else {
            qualitySelector = QualitySelector.from(Quality.HIGHEST, FallbackStrategy.higherQualityOrLowerThan(Quality.SD));
        }

        recBuilder.setQualitySelector(qualitySelector);
        // A bitrate is set only for codes 1 to 4. Otherwise the recorder keeps its own default.
        if (specialBitRate > 0) {
            recBuilder.setTargetVideoEncodingBitRate(specialBitRate);
        }
        return recBuilder.build();
    }

    /**
     * Rebuilds the camera: it unbinds everything, creates the selector, preview, image and video
     * capture, then binds the preview with video capture when mediaType > 1 and with image capture
     * otherwise. The gesture handlers are attached to the preview after binding. The lens button
     * catches its exceptions, while other paths call it through the wrapper.
     */
    @SuppressLint("RestrictedApi")
    private void startCameraX(int mediaType) {

        // Used to bind the lifecycle of cameras to the lifecycle owner:
        ensureCameraProviderIsInitialized(mediaType);
        // Returns when the provider is not ready. The provider future's listener calls this method
        // again once it resolves.
        if (cameraProvider == null)
            return;

        // Refreshes the location on each rebind so that captures after switching mode or lens
        // carry a recent fix.
        setGeolocationFromCurrentLocation();

        // Unbind all use cases before rebinding:
        cameraProvider.unbindAll();

        // CameraSelector:
        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(isBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT)
                .build();

        // Preview:
        preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();
        // FIT_CENTER shows the full 16:9 frame without cropping.
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());// Attach the viewfinder's surface provider to preview use case

        // Get If Previous Photo
        if (takeSimilarPictureEnabled) {
            MediaItem imageMediaItem = UFS.currentLocation().apiGetSingleMediaItem(this, new ExistingDBItemIF(similarMediaItemId));
            if (imageMediaItem != null) {
                Utils.runAsync(() -> {
                    final Uri mediaUriToDisplay = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(this, imageMediaItem);
                    runOnUiThread(() -> {
                        asyncShowMedia(ivTakeSimilar, mediaUriToDisplay, imageMediaItem.getOrientation(), true);
                    });
                }, execServiceWithUnlimitedThreadsForCameraTasks);
            }
        }

        // ImageCapture:
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setFlashMode(flashEnabled ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                .build();

        // Video Recording
        Recorder recorder = buildRecorder();
        // Fixed 30 fps. Only front-camera video is mirrored. rebindVideoCapture builds the same
        // configuration.
        videoCapture = new VideoCapture.Builder<>(recorder)
                .setTargetFrameRate(new Range<>(30, 30))
                .setMirrorMode(MIRROR_MODE_ON_FRONT_ONLY)
                .build();

        // Image Analysis:
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();
        imageAnalysis.setAnalyzer(getActivityMainExecutor(), this);

        // The matching capture button is made visible just before binding, which completes the
        // hiding done in switchCamera.
        if (mediaType > 1) {
            bRecord.setVisibility(View.VISIBLE);
            bRecordInner.setVisibility(View.VISIBLE);
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, videoCapture);
        } else {
            bCapture.setVisibility(View.VISIBLE);
            camera = cameraProvider.bindToLifecycle(
                    this, cameraSelector, preview, imageCapture);
        }

        // Set by a pinch so that the next double tap zooms out from the pinched level instead of
        // stepping up.
        final boolean[] alreadyScaledByPinching = {false};

        // Pinch gestures for zooming in/out:
        ScaleGestureDetector.OnScaleGestureListener myCustomScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
                try {
                    // Multiplies the current ratio by the gesture's scale factor. For example, a
                    // ratio of 2.0 with a factor of 1.1 requests 2.2. A missing zoom state throws
                    // and is reported.
                    float currentZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
                    float delta = scaleGestureDetector.getScaleFactor();
                    currentZoomRatio *= delta;
                    camera.getCameraControl().setZoomRatio(currentZoomRatio);
                    alreadyScaledByPinching[0] = true;
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            }
        };
        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, myCustomScaleGestureListener);
        final boolean[] zoomedIn = {false};

        GestureDetector doubleTapDetector = new GestureDetector(getBaseContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return true;
            }

            // Steps linear zoom in tenths between 0 and 0.7. Not zoomed: i goes 0 to 7, so
            // setLinearZoom receives 0.0 to 0.7. Zoomed: it goes back from 0.7 to 0. After a pinch
            // the zoom-out branch runs, starting from the integer part of the current ratio, so a
            // ratio of 3.4 steps through 0.3 down to 0.0.
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                int startZoom = zoomedIn[0] ? 7 : 0;
                int endZoom = zoomedIn[0] ? 0 : 7;

                if (alreadyScaledByPinching[0]) {
                    try {
                        zoomedIn[0] = true;
                        float currentZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
                        float delta = scaleGestureDetector.getScaleFactor();
                        currentZoomRatio *= delta;
                        startZoom = (zoomedIn[0]) ? ((int) currentZoomRatio) : 0;
                        endZoom = (zoomedIn[0]) ? 0 : ((int) currentZoomRatio);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }

                // Cleared so that only the double tap right after a pinch uses the pinched
                // starting point.
                alreadyScaledByPinching[0] = false;

                if (!zoomedIn[0]) {
                    for (int i = startZoom; i <= endZoom; i++) {
                        camera.getCameraControl().setLinearZoom(i / 10f);
                        if (i % 2 == 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }
                } else {
                    for (int i = startZoom; i >= endZoom; i--) {
                        camera.getCameraControl().setLinearZoom(i / 10f);
                        if (i % 2 == 0) {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }
                }
                // Flipped after the steps, so the next double tap goes the other way.
                zoomedIn[0] = !zoomedIn[0];
                return true;
            }
        });

        // As the name says, switch between photo and video mode by swiping left or right:
        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeRight() {
                if (!recordingStarted) {
                    captureModeAdapterClickFromSwiping = true;
                    ((TextView) captureModeAdapter.GetCaptureModeTextViews().get(1)).performClick();
                }
            }

            @Override
            public void onSwipeLeft() {
                if (!recordingStarted) {
                    captureModeAdapterClickFromSwiping = true;
                    ((TextView) captureModeAdapter.GetCaptureModeTextViews().get(2)).performClick();
                }
            }
        };

        // Each event goes to the double-tap, pinch and swipe detectors in turn. Returning true
        // keeps the whole gesture stream on the preview.
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                doubleTapDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);
                onSwipeTouchListener.onTouch(view, event);
                return true;
            }
        });
    }

    /**
     * Closes each frame at once, which CameraX requires before it can deliver the next image.
     */
    @Override
    public void analyze(@NonNull ImageProxy imageNot) {
        imageNot.close();
    }

    /**
     * Opens the gallery view on the first item of the current folder with request code 51.
     * onActivityResult handles its return.
     */
    private void StartMediaActivityFromFastCamera() {
        Intent intent = new Intent(Camera2Activity.this, MediaActivity.class);
        GalleryViewModel.putUseCaseToIntent(intent, 201);
        FolderBasedViewModel.putFolderIdToIntent(intent, currentFolderId);
        intent.putExtra("mediaViewCalledFrom", 1);
        intent.putExtra("mediaViewInitialItemIndex", 0);
        startActivityForResult(intent, 51);
    }

    /**
     * Locks the orientation, shows a spinner, and waits on the camera pool until the
     * pending-capture counter reaches zero. The 3-second timeout restarts whenever the counter
     * changes. The spinner is then dismissed and the action for the tapped view runs on the UI
     * thread.
     */
    private void LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(int iViewId) {
        runOnUiThread(() -> {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            ProgressTrackerDialog.attachSpinner(this);
            ProgressTrackerDialog.showSpinner();
        });
        Utils.runAsync(() -> {
            int pendingBefore = numberOfItemsCapturedButNotYetSaved.get(); // nr of items still to save initially (if 0 the spinner does not show anyway)
            int currentPending = pendingBefore; // nr of items still to save after having saved some
            boolean waitingForTooLong = false;
            int waitingCt = 0, timeoutMillis = 3000, iterationMillis = 50; // 3 seconds, 50 milliseconds
            while (!waitingForTooLong && (numberOfItemsCapturedButNotYetSaved.get() > 0)) {
                // The progress text is shown only when more than one item was pending. For
                // example, with 3 pending and 2 left it reads item 2 of 3.
                if (pendingBefore > 1) {
                    ProgressTrackerDialog.getSpinnerInstance().setMessage(String.format(getString(R.string.saving_x_of_y), pendingBefore - currentPending + 1, pendingBefore));
                }
                try {
                    Thread.sleep(iterationMillis);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                int pendingAfter = numberOfItemsCapturedButNotYetSaved.get();
                if (currentPending != pendingAfter) {
                    // A capture that completes while waiting can raise the counter. The total then
                    // grows, for example from 3 to 4, so the progress text stays consistent.
                    if (currentPending < pendingAfter) {
                        pendingBefore = Math.max(pendingBefore, pendingAfter);
                    }
                    currentPending = pendingAfter;
                    waitingCt = 0;
                    continue;
                }
                // Waiting time adds up only while the counter does not move. 60 unchanged polls of
                // 50 ms reach 3000 ms and end the loop.
                waitingCt += iterationMillis;
                waitingForTooLong = waitingCt >= timeoutMillis;
            }
            // On timeout, the abort message is shown for 500 ms before the spinner closes, with
            // items still pending.
            if (numberOfItemsCapturedButNotYetSaved.get() > 0) {
                ProgressTrackerDialog.getSpinnerInstance().setMessage(getString(R.string.aborting_due_to_timeout));
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
            runOnUiThread(() -> {
                ProgressTrackerDialog.dismissSpinner();
                setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
            });
            // Maps the view that started the wait to its action: gallery for the thumbnail, back
            // for Done and finishing with the folder flag for the folder name.
            switch (iViewId) {
                case R.id.ivThumbnail:
                    runOnUiThread(this::StartMediaActivityFromFastCamera);
                    break;
                case R.id.llBackToFolder:
                    runOnUiThread(() -> getOnBackPressedDispatcher().onBackPressed());
                    break;
                case R.id.llFolderName:
                    runOnUiThread(this::FinishOnTapOnFolderName);
            }
        });
    }

    @Override
    protected void handleBackPressed() {
        GAT.sendEvent((fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast), GAT.ACT_OnBackButton);
        if (numberOfItemsCapturedButNotYetSaved.get() > 0) {
            LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(R.id.llBackToFolder);
        } else {
            super.handleBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys act as the shutter: record toggles in video mode (mediaType 2), capture
        // otherwise. Returning true stops the volume from changing.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {

            if (mediaType == 2) {
                onClick(bRecord);
            } else {
                onClick(bCapture);
            }

            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Refreshes the location so scanned pages can be tagged. The first time, the scan starts from
     * the dialog's positive button. The milestone is set only after the dialog was shown.
     */
    private void scanDocs() {
        setGeolocationFromCurrentLocation();
        if (!AppConfig.isReached(BehaviourMilestone.FirstDocScannerOpen)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_doc_scanner_title)
                    .content(R.string.dialog_doc_scanner_text)
                    .positiveText(R.string.dialog_doc_scanner_positive)
                    .cancelable(true)
                    .onPositive((dialog, which) -> {
                        documentScannerHelper.launchScan();
                    });
            MaterialDialog dialog = builder.build();
            try {
                dialog.show();
                AppConfig.setIsReached(BehaviourMilestone.FirstDocScannerOpen);
                GAT.sendEvent(GAT.CAT_DocScanner, GAT.ACT_ShowDocScannerInfo);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        } else {
            documentScannerHelper.launchScan();
        }
    }

    /**
     * Central dispatcher for every tappable control. Each branch logs an analytics event first.
     * Capture, record and scan then pass a paywall or trial check, and navigation branches wait
     * for pending captures.
     */
    @Override
    public void onClick(View view) {
        AppPreferences.getInstance(this);
        int viewId = view.getId();
        boolean smModulEnabled = fastCameraStorageSaverModeEnabled();
        String gatCat = smModulEnabled ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;
        switch (viewId) {
            case R.id.bCapture: {
                GAT.sendEvent(gatCat, GAT.ACT_TapCapturePhoto);

                // Purchase lookups that throw are reported and count as not purchased.
                boolean userHasPurchasedProVersion = false;
                boolean userHasPurchasedSubscription = false;
                try {
                    userHasPurchasedProVersion = IAP.userHasPurchasedProVersionOrIsSubscriber(this);
                    userHasPurchasedSubscription = IAP.userHasActiveSubscription();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                boolean freeTrialOfPhotoSSMIsExpired = IAP.isCameraSSMFreeTrialExpired(this);
                // Without pro or subscription, storage saver mode uses its own trial and plain
                // capture uses the camera trial. Pro without subscription only pays for storage
                // saver mode. A subscriber skips both. An expired trial shows the paywall and ends
                // the tap without capturing. Otherwise one trial use is deducted.
                if (!userHasPurchasedProVersion) {
                    if (smModulEnabled) {
                        if (freeTrialOfPhotoSSMIsExpired) {
                            ShowPreSubscriptionPaywallInfoDialogFastCameraSSM();
                            break;
                        } else
                            IAP.decrementCameraSSMFreeTrialCount(this);
                    } else {
                        boolean freeTrialOfCameraIsExpired = IAP.isCameraFreeTrialExpired(this);
                        if (freeTrialOfCameraIsExpired) {
                            ShowPreSubscriptionPaywallInfoDialogFastCamera();
                            break;
                        } else //free trial still OK, so we can dec. the counter:
                            IAP.decrementCameraFreeTrialCount(this);
                    }
                } else if (!userHasPurchasedSubscription) { //user has no subscription. If Photo SSM is activated, we still need to apply the SSM trial:
                    if (smModulEnabled) {
                        if (freeTrialOfPhotoSSMIsExpired) {
                            ShowPreSubscriptionPaywallInfoDialogFastCameraSSM();
                            break;
                        } else
                            IAP.decrementCameraSSMFreeTrialCount(this);
                    }
                }
                // The shutter sound plays after the capture is queued, and only with the sound
                // feature and preference on.
                capturePhoto();
                if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                    cameraSound.play(MediaActionSound.SHUTTER_CLICK);
                break;
            }
            case R.id.bRecord:

                // Recording only checks the camera trial for non-pro users. The storage saver
                // trial is not deducted for video.
                if (!recordingStarted) { //capture video
                    GAT.sendEvent(gatCat, GAT.ACT_TapCaptureVideo);
                    boolean userHasPurchasedProVersion = false;
                    try {
                        userHasPurchasedProVersion = IAP.userHasPurchasedProVersionOrIsSubscriber(this);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                    if (!userHasPurchasedProVersion) {
                        boolean freeTrialOfCameraIsExpired = IAP.isCameraFreeTrialExpired(this);
                        if (freeTrialOfCameraIsExpired) {
                            ShowPreSubscriptionPaywallInfoDialogFastCamera();
                            break;
                        } else //free trial still OK, so we can dec. the counter:
                            IAP.decrementCameraFreeTrialCount(this);
                        // we do not apply the trial of Photo SSM to videos, even if Photo SSM is on at the moment
                    }
                    recordVideo();
                    if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                        cameraSound.play(MediaActionSound.START_VIDEO_RECORDING);
                } else { //stop recording:
                    // The flag is cleared at once, but the file is saved only when the finalize
                    // event arrives in recordVideo's listener.
                    recording.stop();
                    recordingStarted = false;
                    if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                        cameraSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    GAT.sendEvent(gatCat, GAT.ACT_TapCaptureVideoStop);
                }
                break;
            case R.id.bScanDocs: {
                GAT.sendEvent(GAT.CAT_DocScanner, GAT.ACT_TapDocScanner);

                // The scanner is gated by subscription alone. Pro without subscription goes
                // through the scanner trial.
                boolean userHasActiveSubscription = false;
                try {
                    userHasActiveSubscription = IAP.userHasActiveSubscription();
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
                if (!userHasActiveSubscription) {
                    boolean freeTrialOfDocScannerIsExpired = IAP.isDocScannerFreeTrialExpired(this);
                    if (freeTrialOfDocScannerIsExpired) {
                        ShowPreSubscriptionPaywallInfoDialogDocScanner();
                        break;
                    } else //free trial still OK, so we can dec. the counter:
                        IAP.decrementDocScannerFreeTrialCount(this);
                }
                scanDocs();
                break;
            }
            case R.id.bSwitchCameraLens:
                GAT.sendEvent(gatCat, GAT.ACT_TapSwitchCamera);
                // The flag is flipped first because startCameraX reads it to choose the lens.
                isBackCamera = !isBackCamera;
                try {
                    startCameraX(mediaType);
                    setSwitchLensButton();
                } catch (Exception e) {
                    // triedBackCamera keeps the lens that failed. The error message naming no
                    // available camera on a front attempt gets the no-front-camera dialog. Other
                    // failures are reported and get the generic switching error.
                    boolean triedBackCamera = isBackCamera;
                    isBackCamera = !isBackCamera; // restore (possibly not available) camera type
                    if (!triedBackCamera && (e instanceof IllegalArgumentException) && e.toString().contains("No available camera can be found")) {
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                .title(R.string.camera_error_title)
                                .content(R.string.fast_camera_err_no_front_camera_text)
                                .positiveText(R.string.dialog_fast_camera_positive)
                                .cancelable(true);
                        MaterialDialog dialog = builder.build();
                        try {
                            dialog.show();
                        } catch (Exception e1) {
                            GAT.SendExceptionEvent(e1);
                        }
                    } else {
                        GAT.SendExceptionEvent(e);
                        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                .title(R.string.camera_error_title)
                                .content(R.string.fast_camera_err_error_switching_camera_text)
                                .positiveText(R.string.dialog_fast_camera_positive)
                                .cancelable(true);
                        MaterialDialog dialog = builder.build();
                        try {
                            dialog.show();
                        } catch (Exception e1) {
                            GAT.SendExceptionEvent(e1);
                        }
                    }
                }
                break;
            case R.id.ivThumbnail:
                GAT.sendEvent(gatCat, GAT.ACT_TapThumbnail);
                // With nothing pending the gallery opens at once. Otherwise it opens after the
                // wait in LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved.
                if (numberOfItemsCapturedButNotYetSaved.get() < 1) {
                    StartMediaActivityFromFastCamera();
                } else {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;
            case R.id.llBackToFolder:
                GAT.sendEvent(gatCat, GAT.ACT_TapDone);
                if (numberOfItemsCapturedButNotYetSaved.get() < 1) {
                    getOnBackPressedDispatcher().onBackPressed();
                } else {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;
            case R.id.llCameraFlash:
                GAT.sendEvent(gatCat, GAT.ACT_TapFlash);
                // The feature flag is checked again here, not just through the button's
                // visibility.
                if (AppConfig.isEnabled(AppFeature.CameraFlash))
                    onTapFlashButton();
                break;
            case R.id.llFastCameraSettings:
                GAT.sendEvent(gatCat, GAT.ACT_TapCamSettings);
                onTapSettingsButton();
                break;
            case R.id.llFolderName:
                GAT.sendEvent(gatCat, GAT.ACT_TapFolderName);
                if (numberOfItemsCapturedButNotYetSaved.get() < 1) {
                    FinishOnTapOnFolderName();
                } else {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;
            case R.id.llOpenPrecisionCamera:

                GAT.sendEvent(gatCat, GAT.ACT_TapOSCamera);
                // The first open shows an intro dialog whose positive button starts the system
                // camera. Later opens count starts while the shortcut hint is unshown, and from
                // the second counted start the hint dialog appears once. For example, count 1
                // starts directly and count 2 shows the hint.
                if (!AppConfig.isReached(BehaviourMilestone.FirstPrecisionCameraOpen)) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(R.string.dialog_precision_camera_title)
                            .content(R.string.dialog_precision_camera_text)
                            .positiveText(R.string.dialog_precision_camera_positive)
                            .cancelable(true)
                            .onPositive((dialog, which) -> {
                                PrepareForOSCameraRequest(mediaType);
                            });
                    MaterialDialog dialog1 = builder.build();
                    try {
                        dialog1.show();
                        AppConfig.setIsReached(BehaviourMilestone.FirstPrecisionCameraOpen);
                        GAT.sendEvent(gatCat, GAT.ACT_ShowOSCameraInfo);
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                } else {
                    if (!AppConfig.isShown(FunctionalityHint.HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera)) {
                        AppConfig.increment(AppCounter.NrOfTimesPrecisionCameraStarted);
                        if (AppConfig.getInt(AppCounter.NrOfTimesPrecisionCameraStarted) > 1) {
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                                    .title(R.string.dialog_precision_camera_shortcut_title)
                                    .content(R.string.dialog_precision_camera_shortcut_text)
                                    .positiveText(R.string.dialog_precision_camera_positive)
                                    .cancelable(true)
                                    .onPositive((dialog, which) -> {
                                        PrepareForOSCameraRequest(mediaType); // same effect as pressing the OS Camera button
                                    });
                            MaterialDialog dialog2 = builder.build();
                            try {
                                dialog2.show();
                                AppConfig.setIsShown(FunctionalityHint.HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera);
                                GAT.sendEvent(gatCat, GAT.ACT_ShowOSCameraShortcutHint);
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        } else {
                            PrepareForOSCameraRequest(mediaType);
                        }
                    } else {
                        PrepareForOSCameraRequest(mediaType);
                    }
                }
                break;
            case R.id.llStopSimilarPhotoMode:
                GAT.sendEvent(gatCat, GAT.ACT_TapStopSimilarPhotoMode);
                // Clears similar-photo state and rebinds, so startCameraX no longer loads the
                // overlay image.
                takeSimilarPictureEnabled = false;
                similarMediaItemId = -1;
                ivTakeSimilar.setVisibility(View.GONE);
                llStopSimilarPhotoMode.setVisibility(View.INVISIBLE);
                switchCamera(mediaType);
                break;
        } // switch
    }

    private void onTapSettingsButton() {
        // The dialog calls onSettingsSaved on this activity when the user saves.
        FastCameraSettingsDialog dialog = new FastCameraSettingsDialog(this);
        dialog.ShowActionDialog(this);
    }

    @Override
    public void onSettingsSaved(boolean restartVideoCapture) {
        // Only changes that affect the recorder need a new video use case. The settings icon tint
        // is refreshed every time.
        if (restartVideoCapture) {
            rebindVideoCapture();
        }
        setSettingsButton();
    }

    /**
     * Swaps the video use case for one built with the current recorder settings and binds it with
     * the existing preview. It returns when startCameraX has not run yet.
     */
    private void rebindVideoCapture() {
        if (cameraProvider == null || cameraSelector == null || preview == null)
            return;

        cameraProvider.unbind(videoCapture);

        Recorder recorder = buildRecorder();


        videoCapture = new VideoCapture.Builder<>(recorder)
                .setTargetFrameRate(new Range<>(30, 30))
                .setMirrorMode(MIRROR_MODE_ON_FRONT_ONLY)
                .build();

        camera = cameraProvider.bindToLifecycle(
                this, cameraSelector, preview, videoCapture);
    }

    private void onTapFlashButton() {
        // Flash can change only after image capture exists. The mode is updated on the bound use
        // case without rebinding.
        if (imageCapture != null) {
            flashEnabled = !flashEnabled;
            imageCapture.setFlashMode(flashEnabled ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);

            String gatCategory = (fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast);
            if (flashEnabled)
                GAT.sendEvent(gatCategory, GAT.ACT_TurnFlashOn);
            else
                GAT.sendEvent(gatCategory, GAT.ACT_TurnFlashOff);

            setFlashButton();
        }
    }

    private void FinishOnTapOnFolderName() {
        // Adjusts the base class's shortcut workflow flags when the workflow was completed here.
        if (startedFromShortcut && shortcutWorkflowCompletedInThisActivity)
            shortcutWorkflowCompleted = false;
        // Returns the launching intent with the folder-name flag and RESULT_OK. The caller reads
        // the tapFoNa extra.
        Intent returnIntent = getIntent();
        returnIntent.putExtra("tapFoNa", true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Saves one photo. It flashes the shutter icon and refreshes the location in the background.
     * It may take a preview screenshot for an instant thumbnail, or save it instead of a CameraX
     * photo. When no screenshot was saved, it creates a temp file, snapshots the settings, raises
     * the pending counter and calls takePicture, whose callback starts the import.
     */
    private void capturePhoto() {
        AnimateCaptureButton();

        try {
            Utils.runAsync(this::setGeolocationFromCurrentLocation, execServiceWithUnlimitedThreadsForCameraTasks);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        // The instant thumbnail is skipped with flash on.
        boolean showImmediateThumbnail = AppConfig.isEnabled(AppFeature.CameraShowTemporaryThumbnailForPhotosInsteadOfFinalOne) && !flashEnabled;
        // True only when that feature is on and a CameraX capture is still running.
        boolean usingScreenCaptureInsteadOfCamera = AppConfig.isEnabled(AppFeature.CameraUsesScreenCaptureForPhotosIfCameraXisBusy) && cameraXisTakingPhoto.get();
        boolean photoSavedFromScreenCapture = false;

        if (showImmediateThumbnail || usingScreenCaptureInsteadOfCamera) {
            // previewView.getBitmap returns null when no preview frame is available.
            Bitmap cameraScreenshot = (previewView != null) ? previewView.getBitmap() : null; // the screenshot is taken immediately (i.e. before saving the file, before animating the thumbnail, etc.)
            if (cameraScreenshot != null) {
                Bitmap screenshotForFileSaving = cameraScreenshot;
                if (showImmediateThumbnail) {
                    if (usingScreenCaptureInsteadOfCamera) {
                        // When one screenshot serves both thumbnail and file, the file gets a copy
                        // because showTemporaryPhotoThumbnail may downscale its bitmap.
                        screenshotForFileSaving = cameraScreenshot.copy(cameraScreenshot.getConfig(), true); //copy needed as showTemporaryPhotoThumbnail() may downscale the bitmap
                    }
                    if (screenshotForFileSaving == null) {
                        screenshotForFileSaving = cameraScreenshot; //fallback: use original cameraScreenshot, if copying has failed
                    }
                    final Bitmap finalCameraScreenshot = cameraScreenshot;
                    Utils.runAsync(() -> {
                        runOnUiThread(() -> {
                            showTemporaryPhotoThumbnail(finalCameraScreenshot);
                        });
                    }, execServiceWithUnlimitedThreadsForCameraTasks);
                }
                // The screenshot is saved as a JPEG at quality 100 and goes through the same
                // import as a CameraX photo. It is marked so that its import source and analytics
                // category differ. This path raises the pending counter as well.
                if (usingScreenCaptureInsteadOfCamera) {
                    try {
                        File tempFile = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                        // The screenshot goes through the same snapshot and import. The flag
                        // changes its import source and analytics category.
                        CameraStateAtTimeOfCapture cameraState = cameraStateAtTimeOfCapture(mediaType, true, showImmediateThumbnail, tempFile);
                        cameraState.usingScreenCaptureInsteadOfCameraX = true;
                        if (!tempFile.exists()) {
                            Utils.ShowToastMessage(this, R.string.camera_error_title);
                            GAT.SendExceptionEvent(new Exception("File for storing fast camera photo could not get created."));
                        }
                        final Bitmap finalScreenshotForFileSaving = screenshotForFileSaving;
                        // Raised before the background write so that navigation started now also
                        // waits for this screenshot.
                        numberOfItemsCapturedButNotYetSaved.incrementAndGet();
                        Utils.runAsync(() -> {
                            try(FileOutputStream out = new FileOutputStream(tempFile)) {
                                finalScreenshotForFileSaving.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();

                                asyncSaveMediaItemFromFastCameraFile(cameraState);
                            } catch (Exception e) {
                                // A failed write or import start undoes the increment, clamped at
                                // 0.
                                if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
                                    numberOfItemsCapturedButNotYetSaved.set(0);
                                GAT.SendExceptionEvent(e);
                            }
                        }, execServiceWithUnlimitedThreadsForCameraTasks);
                        // Set once the write is queued, so the CameraX fallback below is skipped.
                        photoSavedFromScreenCapture = true;
                    } catch (Exception e) {
                        GAT.SendExceptionEvent(e);
                    }
                }
            } else {
                // Without a preview frame no instant thumbnail is shown, so the snapshot records
                // false and the final thumbnail is displayed later.
                showImmediateThumbnail = false;
            }
        }

        // fall back to CameraX if the photo was not saved from the screen capture
        if (!photoSavedFromScreenCapture) {
            try {
                File tempFile = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                // The snapshot is taken before the capture starts, so a settings change during the
                // capture does not affect this photo.
                CameraStateAtTimeOfCapture cameraState = cameraStateAtTimeOfCapture(mediaType, true, showImmediateThumbnail, tempFile);
                if (!tempFile.exists()) {
                    Utils.ShowToastMessage(this, R.string.camera_error_title);
                    GAT.SendExceptionEvent(new Exception("File for storing fast camera photo could not get created."));
                }

                // With EXIF mirroring enabled, front-camera photos are flagged as reversed in
                // metadata instead of having their bitmap mirrored.
                metadata.setReversedHorizontal(isFrontCamera() && AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring));

                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions.Builder(tempFile).setMetadata(metadata).build();

                // Raised before takePicture so that a fast Done tap already waits for this photo.
                numberOfItemsCapturedButNotYetSaved.incrementAndGet();

                cameraXisTakingPhoto.set(true);
                imageCapture.takePicture(outputFileOptions, getActivityMainExecutor(), new ImageCapture.OnImageSavedCallback() {
                    @Override
                    public void onImageSaved(ImageCapture.OutputFileResults outputFileResults) {
                        // The flag is cleared on success and on error, so later taps use CameraX
                        // again.
                        cameraXisTakingPhoto.set(false);
                        asyncSaveMediaItemFromFastCameraFile(cameraState);
                    }

                    @Override
                    public void onError(@NonNull ImageCaptureException exception) {
                        cameraXisTakingPhoto.set(false);
                        // A failed capture undoes its increment, clamped at 0.
                        if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
                            numberOfItemsCapturedButNotYetSaved.set(0);
                        GAT.SendExceptionEvent(exception);
                        // no error message for a closed camera
                        if (!exception.toString().contains("Camera is closed"))
                            Utils.ShowToastMessage(Camera2Activity.this, R.string.camera_error_title);
                    }
                });
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

        }
    }

    @SuppressLint("RestrictedApi")
    private CameraStateAtTimeOfCapture cameraStateAtTimeOfCapture(int capturedMediaType, boolean capturingWithFastCamera, boolean fastCameraImmediateThumbnailShown, File fileWithCapturedMedia) {
        CameraStateAtTimeOfCapture result = new CameraStateAtTimeOfCapture();
        result.capturedMediaType = capturedMediaType;
        result.capturingWithFastCamera = capturingWithFastCamera;
        // An instant thumbnail only counts for fast camera captures.
        result.fastCameraImmediateThumbnailShown = capturingWithFastCamera && fastCameraImmediateThumbnailShown;
        result.bitmapDateAndTimeStampNeeded = dateAndTimeStampNeeded();
        if (!AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation)) {
            result.bitmapMirroringNeeded = isFrontCamera();
        } else if (AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation)) {
            result.bitmapMirroringNeeded = isFrontCamera() && result.bitmapDateAndTimeStampNeeded;
        }
        result.capturingIntoFolderId = currentFolderId;
        // Storage saver reduction applies only to fast camera captures. System camera and scanner
        // imports keep their size.
        result.fastCameraBitmapReduceSizeNeeded = capturingWithFastCamera && fastCameraStorageSaverModeEnabled();
        if (AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !result.bitmapMirroringNeeded) {
            result.bitmapMirroringNeeded = isFrontCamera() && (!capturingWithFastCamera || result.fastCameraBitmapReduceSizeNeeded);
        }
        result.screenRotation = currentRotation;
        // Uses the location present in the shared metadata right now. A fix that arrives later
        // does not change this snapshot.
        result.capturedGeolocation = metadata.getLocation();
        result.timestamp = LocalTime.getLocalTime();
        result.fileWithCapturedMedia = fileWithCapturedMedia;
        // Videos overwrite this with the elapsed time in the finalize handler.
        result.videoRecordingElapsedTime = 0;
        result.usingScreenCaptureInsteadOfCameraX = false;
        return result;
    }

    /**
     * Runs asynchronously
     */
    private void asyncSaveMediaItemFromFastCameraFile(final CameraStateAtTimeOfCapture cameraState) {
        // When the capture file is missing, a toast is shown and the error reported, and nothing
        // is imported.
        if (cameraState.fileWithCapturedMedia.exists()) {
            Utils.runAsync(() -> {
                // Builds the import data and runs the pipeline on the camera pool. Screen captures
                // get a separate import source string.
                saveMediaItemFromFastCameraToFolder(getMediaImportDataFromFastCameraFile(cameraState, (cameraState.usingScreenCaptureInsteadOfCameraX ? "Garrovik Fast Camera ScreenCapture" : "Garrovik Fast Camera")));
            }, execServiceWithUnlimitedThreadsForCameraTasks);
        } else {
            Utils.ShowToastMessage(this, R.string.camera_error_title);
            GAT.SendExceptionEvent(new Exception("File for storing fast camera photo does not exist."));
        }
    }

    /**
     * Fills the import data in a fixed order: general fields, then the fast camera, scanner or
     * system camera specific fields, then file fields.
     */
    private MediaImportData getMediaImportDataFromFastCameraFile(final CameraStateAtTimeOfCapture cameraState, String importSource) {
        MediaImportData mid = new MediaImportData();

        mid.setImportSource(importSource);

        fillGeneralFieldsOfMediaImportData(mid, cameraState);
        if (cameraState.capturingWithFastCamera)
            fillFastCameraRelatedFieldsOfMediaImportData(mid, cameraState);
        else if (cameraState.docScan)
            fillDocScanRelatedFieldsOfMediaImportData(mid);
        else
            fillPrecisionCameraRelatedFieldsOfMediaImportData(mid);
        fillFileSpecificFieldsOfMediaImportData(mid, cameraState);

        return mid;
    }

    private void fillGeneralFieldsOfMediaImportData(MediaImportData mid, CameraStateAtTimeOfCapture cameraState) {
        // Copies the snapshot's type, flags, folder and screen-capture marker into the import
        // data. It also marks the item as imported, asks for a new file and schedules text
        // recognition and reverse geocoding.
        mid.setMediaType(cameraState.capturedMediaType);
        mid.immediateThumbnailShown = cameraState.fastCameraImmediateThumbnailShown;
        mid.bitmapDateAndTimeStampNeeded = cameraState.bitmapDateAndTimeStampNeeded;
        mid.bitmapMirroringNeeded = cameraState.bitmapMirroringNeeded;
        mid.setDestinationFolderId(cameraState.capturingIntoFolderId);
        mid.setFlagImported(1);
        mid.setCreateNewFile(true);

        mid.setRunTextRecognitionAsynchronouslyASAP();
        mid.setRunReverseGeoCodingAsynchronouslyASAP();
        mid.usingScreenCaptureInsteadOfCamera = cameraState.usingScreenCaptureInsteadOfCameraX;
    }

    private void fillFastCameraRelatedFieldsOfMediaImportData(MediaImportData mid, CameraStateAtTimeOfCapture cameraState) {
        // Fast camera captures skip motion photo recognition. The video duration is 0 for photos
        // and the recorded milliseconds for videos.
        mid.doNotRunMotionPhotoRecognition();
        mid.sizeReductionForStorageSaverModeNeeded = cameraState.fastCameraBitmapReduceSizeNeeded;

        mid.setVideoDuration((int) cameraState.videoRecordingElapsedTime);
    }

    private void fillPrecisionCameraRelatedFieldsOfMediaImportData(MediaImportData mid) {
        // System camera results are checked for motion photos, unlike fast camera and scanner
        // imports.
        mid.setRunMotionPhotoRecognitionAsynchronouslyASAP();
    }

    private void fillDocScanRelatedFieldsOfMediaImportData(MediaImportData mid) {
        mid.doNotRunMotionPhotoRecognition();
    }

    private void fillFileSpecificFieldsOfMediaImportData(MediaImportData mid, CameraStateAtTimeOfCapture cameraState) {
        // One file URI fills the camera, media, raw and real-source fields. applyTransformations
        // may later replace all but the camera URI, and cleanup deletes the distinct ones.
        Uri mediaUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(cameraState.fileWithCapturedMedia.getPath()));

        mid.setCameraFileUri(mediaUri); //can be discarded after media imported to Garrovik

        mid.setMediaFileUriAndRawMediaFileUri(mediaUri);
        mid.setRealSourcePathUri(mediaUri);

        // Setup "dateTaken":
        mid.setDateTaken(cameraState.fileWithCapturedMedia.lastModified());

        // The same size is stored as original and media size. Downscaling later updates the media
        // size or, for video, recalculates the original size.
        long fileSize = cameraState.fileWithCapturedMedia.length();
        mid.setOriginalFileSize(fileSize);
        mid.setMediaFileSize(fileSize);
    }

    private boolean dateAndTimeStampNeeded() {
        // Both the stamp feature and the user preference are checked.
        return AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp, UserPreference.StampDateAndTimeOnTakenPhotos);
    }

    private boolean fastCameraStorageSaverModeEnabled() {
        return AppConfig.isEnabled(AppFeature.CameraStorageSaverMode, UserPreference.StorageSaverMode);
    }

    private boolean isFrontCamera() {
        return !isBackCamera;
    }

    /**
     * Builds the thumbnail from the current media URI. A front-camera file whose bitmap was not
     * transformed is mirrored, and also rotated 90 degrees clockwise when EXIF mirroring is on.
     * The activity's current media type is passed.
     */
    private ThumbnailResult createHighQualityThumbnail(MediaImportData mid) {
        Context context = this;
        int rotateDegCW = 0;
        if (!mid.bitmapTransformationApplied && isFrontCamera() && AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring))
            rotateDegCW = 90;
        boolean mirror = !mid.bitmapTransformationApplied && isFrontCamera();
        return ThumbnailCreatorHelper.createThumbnail(context, new CreateThumbnailIF(mid.getMediaFileUri(), mediaType, rotateDegCW, mirror, getAllowedThumbnailSources(), false));
    }

    void hideThumbnail() {
        if (llPreviewImage != null) {
            try {
                llPreviewImage.setVisibility(View.INVISIBLE);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Shows the preview screenshot at once, rotated to the current angle, with rounded corners.
     * With storage saver mode at or above BitmapUtils' threshold code, it is first downscaled by
     * 1.1 times the mapped factor, so a factor of 2 gives 2.2. Returns false when a view or bitmap
     * is missing, loading fails or the activity is ending.
     */
    private boolean showTemporaryPhotoThumbnail(Bitmap capturedBitmap) {
        if (previewView != null && ivThumbnail != null && llPreviewImage != null && capturedBitmap != null) {
            try {
                if (fastCameraStorageSaverModeEnabled()) {
                    int downscalingFactorCode = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
                    if (downscalingFactorCode >= BitmapUtils.downscaleFactorCodeFromWhichOnToDownscaleTemporaryThumbnail()) {
                        float downscalingFactor = BitmapUtils.mapDownscaleFactorCodeToDownscaleFactor(downscalingFactorCode);
                        capturedBitmap = BitmapUtils.downscaleBitmap(capturedBitmap, 1.1f*downscalingFactor);
                    }
                }
                if (ivThumbnail != null && ivThumbnail.getContext() != null) {
                    ivThumbnail.setRotation(currentRotation);
                    llPreviewImage.setVisibility(View.VISIBLE);
                    Context context = ivThumbnail.getContext();
                    if (context instanceof Activity && (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()))
                        return false;
                    Glide.with(ivThumbnail)
                            .load(capturedBitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .transform(new RoundedCorners(4))
                            .dontAnimate()
                            .centerCrop()
                            .into(ivThumbnail);
                    tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                    return true;
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
        return false;
    }

    /**
     * Shows the final thumbnail of a new capture, rotated to the current angle. The video duration
     * is shown only when it is above 0. A failed or null result changes nothing.
     */
    void showThumbnail(MediaImportData mediaImportData, ThumbnailResult thumbnailResult) {
        if (ivThumbnail != null && llPreviewImage != null && thumbnailResult != null && thumbnailResult.success) {
            try {
                if (ivThumbnail.getContext() != null) {
                    Context context = ivThumbnail.getContext();
                    if (context instanceof Activity && (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()))
                        return;
                    ivThumbnail.setRotation(currentRotation);
                    llPreviewImage.setVisibility(View.VISIBLE);
                    Glide.with(ivThumbnail)
                            .load(thumbnailResult.thumbnailBitmap)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .transform(new RoundedCorners(4))
                            .dontAnimate()
                            .centerCrop()
                            .into(ivThumbnail);
                    if (MediaType.isVideo(mediaImportData.getMediaType()) && (mediaImportData.getVideoDuration() > 0))
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatVideoDurationAsText(mediaImportData.getVideoDuration()));
                    else
                        tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Fetches the readable thumbnail URI on the camera pool, then loads it on the UI thread
     * rotated by the item's own orientation. The current image is kept as placeholder, which
     * avoids a blank flash. A null item is reported and hides the box.
     */
    void showThumbnail(MediaItem mediaItem) {
        if (mediaItem != null) {
            if (ivThumbnail != null && llPreviewImage != null) {
                try {
                    Utils.runAsync(() -> {
                        final Uri mediaUriToDisplay = UFS.currentLocation().apiFetchReadAccessUriOfMediaThumbnailFile(this, mediaItem);
                        if (mediaUriToDisplay != null) {
                            runOnUiThread(() -> {
                                if (ivThumbnail != null && ivThumbnail.getContext() != null) {
                                    Context context = ivThumbnail.getContext();
                                    if (context instanceof Activity && (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()))
                                        return;
                                    ivThumbnail.setRotation(mediaItem.getOrientation());
                                    llPreviewImage.setVisibility(View.VISIBLE);
                                    Glide.with(ivThumbnail)
                                            .load(mediaUriToDisplay)
                                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                                            .skipMemoryCache(true)
                                            .transform(new RoundedCorners(4))
                                            .placeholder(ivThumbnail.getDrawable())
                                            .dontAnimate()
                                            .centerCrop()
                                            .into(ivThumbnail);
                                    showVideoDurationOrPhotoStorageSaving(mediaItem);
                                }
                            });
                        }
                    }, execServiceWithUnlimitedThreadsForCameraTasks);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                    hideThumbnail();
                }
            }
        } else {
            GAT.SendExceptionEvent(new Exception(ERROR_ShowThumbnail_Called_With_Null));
            hideThumbnail();
        }
    }

    /**
     * Saves the thumbnail with the import's downscale code and records its URI and source in the
     * import data. It returns null when the result failed or saving threw.
     */
    private Uri saveHighQualityThumbnailToTempFile(MediaImportData mid, ThumbnailResult thumbnailResult) {
        Uri tempFileUri = null;
        if (thumbnailResult != null && thumbnailResult.success) {
            try {
                tempFileUri = thumbnailResult.saveToTempFile(this, mid.getDownscaleFactorCode());
                if (tempFileUri != null) {
                    mid.setThumbnailUri(tempFileUri);
                    mid.setThumbnailSource(thumbnailResult.source);
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
        return tempFileUri;
    }

    /**
     * Replaces the provisional date with the media's own taken date. A failing lookup is reported
     * and the file-modified value is kept.
     */
    private void setDateTaken(MediaImportData mid) {
        long dateTaken = mid.getDateTaken();
        try {
            dateTaken = UFS.FileDate.getMediaDateTaken(this, mid.getMediaFileUri());
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
        mid.setDateTaken(dateTaken);
    }

    /**
     * Maps the user's downscaling code to a factor through BitmapUtils. In one case it adjusts the
     * factor using the bitmap and screen sizes.
     */
    private float getBitmapDownscaleFactor(Bitmap rawBitmap, int downscalingFactorCode) {
        float downscalingFactor = BitmapUtils.mapDownscaleFactorCodeToDownscaleFactor(downscalingFactorCode);

        // Reduction to screen size: the larger of the two factors (fixed maximum side of 1008 px, real screen size) is applied.
        if (downscalingFactor == BitmapUtils.downscaleFactorCodeForWhichToReduceToScreenSize()) {
            int bitmapMaxSide = Math.max(rawBitmap.getWidth(), rawBitmap.getHeight());
            Point outPoint = Utils.getScreenSizeReal(getWindow());
            int screenMaxSide = Math.max(outPoint.x, outPoint.y);
            if (screenMaxSide <= 0) {
                screenMaxSide = 1008; // fallback if the screen size could not be detected
            }
            downscalingFactor = Math.min((float) bitmapMaxSide / 1008.0f, (float) bitmapMaxSide / (float) screenMaxSide);
        }

        return downscalingFactor;
    }

    /**
     * Records the downscale code and its JPEG quality on the import data, then scales the bitmap.
     * A factor below 1.01 returns the input unchanged, so no new bitmap is created and no
     * downscale factor is stored.
     */
    private Bitmap downscaleBitmap(Bitmap rawBitmap, MediaImportData mediaImportData) {
        int downscalingFactorCode = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
        if (mediaImportData != null) {
            mediaImportData.setDownscaleFactorCode(downscalingFactorCode);
            mediaImportData.setJpegCompressionQualityFactorInPercent(BitmapUtils.mapDownscaleFactorCodeToJpegCompressionQualityFactor(downscalingFactorCode));
        }

        float downscalingFactor = getBitmapDownscaleFactor(rawBitmap, downscalingFactorCode);

        if (downscalingFactor < 1.01f) {
            return rawBitmap; //to prevent scaling (i.e. creating a new bitmap) and setting mediaImportData.downscaleFactor if not needed
        }

        if (mediaImportData != null)
            mediaImportData.setDownscaleFactor(downscalingFactor);

        int rawBitmapSize = rawBitmap.getByteCount();

        Bitmap resultBitmap = BitmapUtils.downscaleBitmap(rawBitmap, downscalingFactor);

        if (mediaImportData != null) {
            int resultBitmapSize = resultBitmap.getByteCount();
            // resulting downscalingFactor may differ from originally chosen factor:
            if (rawBitmapSize > 0 && resultBitmapSize > 0) {
                // The real factor and savings come from byte counts. For example, 48,000,000 bytes
                // in and 12,000,000 out give a factor of 4.0 and 75 percent saved.
                mediaImportData.setRealDownscaleFactor(rawBitmapSize / (float) resultBitmapSize);
                mediaImportData.setPercentsSavedByDownscaling((int) ((rawBitmapSize - resultBitmapSize) / ((float) rawBitmapSize) * 100));
            }
        }

        return resultBitmap;
    }

    /**
     * For photos that need it, this loads the bitmap and applies downscaling, then the stamp
     * (which also mirrors when asked) or plain mirroring. The result is written to a new JPEG
     * whose URI replaces the media URI. Videos only get storage saver bookkeeping. It returns
     * whether a bitmap transformation was applied, and for videos returns that flag as it was.
     */
    private boolean applyTransformations(MediaImportData mid) {
        Uri fileUri = mid.getMediaFileUri();
        mid.setOrientation(0);
        if (MediaType.isImage(mid.getMediaType())) {
            // The screen angle is used as the photo's orientation unless rotation gets baked into
            // the bitmap below.
            int rotateDegCW = currentRotation;
            mid.setOrientation(rotateDegCW);
            {
                // bitmap downscaling, date and time stamp, and mirroring
                Bitmap bitmapToProcess = null;
                try {
                    // The bitmap is decoded only when one of the three transformations is
                    // requested. Otherwise the file stays as captured.
                    if (mid.sizeReductionForStorageSaverModeNeeded || mid.bitmapMirroringNeeded || mid.bitmapDateAndTimeStampNeeded) {
                        Bitmap originalBitmap = Utils.getBitmapFromUri(this, fileUri);
                        if (originalBitmap == null) {
                            GAT.SendExceptionEvent(new Exception("Null bitmap received from Utils.getBitmapFromUri()."));
                            return false;
                        }
                        if (mid.sizeReductionForStorageSaverModeNeeded) {
                            // Flag 2 and the storage saver import source mark the item as reduced.
                            mid.addFlagImported(2);
                            mid.setImportSource("Garrovik Fast Camera SSM");
                            Bitmap newBitmap = downscaleBitmap(originalBitmap, mid);
                            if (newBitmap == null) {
                                GAT.SendExceptionEvent(new Exception("Null bitmap received from reduceBitmapSizeAndQualityToScreenSize()."));
                                return false;
                            } else
                                bitmapToProcess = newBitmap;
                            mid.sizeReductionForStorageSaverModeApplied = mid.isDownscaled();
                        } else {
                            bitmapToProcess = originalBitmap;
                        }
                        // When stamping or mirroring, the needed rotation is computed from the
                        // file with the screen angle, negated when mirroring. Both feature
                        // branches do this.
                        if (!AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation)) {
                            if (!mid.bitmapDateAndTimeStampNeeded && !mid.bitmapMirroringNeeded) {
                                ;//no rotation needed
                            } else {
                                rotateDegCW = Utils.neededRotationDeg(this, fileUri, mid.bitmapMirroringNeeded ? -currentRotation : currentRotation, false); // mirroring needs opposite rotation
                            }
                        } else if (mid.bitmapDateAndTimeStampNeeded || mid.bitmapMirroringNeeded) {
                            rotateDegCW = Utils.neededRotationDeg(this, fileUri, mid.bitmapMirroringNeeded ? -currentRotation : currentRotation, false); // mirroring needs opposite rotation
                        }
                        if (mid.bitmapDateAndTimeStampNeeded) {
                            try {
                                long dateTaken = mid.getDateTaken();
                                Date dateTakenDate;
                                // A missing taken date stamps the current time, with the local
                                // time as fallback when the calendar throws.
                                if (dateTaken > 0)
                                    dateTakenDate = new Date(dateTaken);
                                else {
                                    try {
                                        Calendar cal = Calendar.getInstance();
                                        dateTakenDate = cal.getTime();
                                    } catch (Exception e) {
                                        dateTakenDate = new Date(LocalTime.getLocalTime());
                                        GAT.SendExceptionEvent(e);
                                    }
                                }
                                // The stamp step rotates, mirrors when requested and scales the
                                // text by the downscale factor. With rotation baked in, the stored
                                // orientation becomes 0.
                                bitmapToProcess = BitmapUtils.createBitmapWithDateAndTimeStamp(bitmapToProcess, rotateDegCW, dateTakenDate, mid.bitmapMirroringNeeded, false, mid.getDownscaleFactor());
                                mid.bitmapMirroringApplied = mid.bitmapMirroringNeeded;
                                mid.bitmapDateAndTimeStampApplied = true;
                                rotateDegCW = 0;
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        } else if (mid.bitmapMirroringNeeded) {
                            try {
                                // The unmirrored bitmap is recycled once the mirrored copy exists.
                                Bitmap mirroredBitmap = BitmapUtils.createMirroredBitmap(bitmapToProcess, rotateDegCW, true, false, false);
                                bitmapToProcess.recycle();
                                mid.bitmapMirroringApplied = true;
                                rotateDegCW = 0;
                                bitmapToProcess = mirroredBitmap;
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                        if (mid.sizeReductionForStorageSaverModeApplied || mid.bitmapMirroringApplied || mid.bitmapDateAndTimeStampApplied)
                            mid.bitmapTransformationApplied = true;
                        else
                            mid.bitmapTransformationApplied = false;
                        // The changed bitmap is written at the import's JPEG quality. When
                        // rotation was baked in, EXIF is copied without orientation, otherwise
                        // with it. The new file replaces the media, raw and real-source URIs,
                        // while the camera file URI stays for cleanup.
                        if (mid.bitmapTransformationApplied) {
                            File tempFile = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                                bitmapToProcess.compress(Bitmap.CompressFormat.JPEG, mid.getJpegCompressionQualityFactorInPercent(), out);
                                out.flush();
                                Uri tempUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(tempFile.getPath()));
                                if (mid.bitmapMirroringApplied || mid.bitmapDateAndTimeStampApplied)
                                    ExifUtils.copyExifDataToAnotherUriWithoutOrientation(this, fileUri, tempUri); // rotation is already applied to the bitmap
                                else
                                    ExifUtils.copyExifDataToAnotherUriWithOrientation(this, fileUri, tempUri);
                                mid.setMediaFileUriAndRawMediaFileUri(tempUri);
                                mid.setRealSourcePathUri(tempUri);
                                mid.setMediaFileSize(UFS.getFileSize(this, tempUri));
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        } //else keep fileUri
                        // The processed bitmap is recycled, since its pixels are in the JPEG by
                        // now.
                        if (bitmapToProcess != null) {
                            try {
                                bitmapToProcess.recycle();
                            } catch (Exception e) {
                                GAT.SendExceptionEvent(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            }
            // The orientation stored for the photo: the screen angle, or 0 when rotation was baked
            // into the bitmap.
            mid.setOrientation(rotateDegCW);
        } else {
            // Videos are not re-encoded. Savings are taken from the code's mapped percentage and
            // the original size is derived from it. For example, 60 percent gives a factor of 1 /
            // 0.4 = 2.5, so a 10 MB file records 25 MB as original size.
            if (mid.sizeReductionForStorageSaverModeNeeded) {
                mid.addFlagImported(2);
                mid.setImportSource("Garrovik Fast Camera SSM");
                int downScalePercent = BitmapUtils.mapDownscaleFactorCodeToVideoCompressionPercentage(AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode));
                mid.setPercentsSavedByDownscaling(downScalePercent);
                float downscaleFactor = 1.f/((100-downScalePercent)/100f);
                mid.setDownscaleFactor(downscaleFactor);
                // original size = downscalingFactor * current size
                mid.setOriginalFileSize((long) (downscaleFactor * mid.getMediaFileSize()));
                mid.sizeReductionForStorageSaverModeApplied = mid.isDownscaled();
            }
        }
        return mid.bitmapTransformationApplied;
    }

    /**
     * Imports the data into the folder and rejects items whose media file is still null. It lowers
     * the pending counter, clamped at 0, then updates the thumbnail item and logs one of eight
     * categories, or shows an error toast. Temp files are cleaned up in both cases.
     */
    private void createMediaItem(MediaImportData mediaImportData) {
        MediaItem mediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);
        if (mediaItem != null && mediaItem.isMediaFileNull())
            // We do not accept media items that are lazy loaded, i.e. media file still null after AddMediaItem:
            mediaItem = null;

        if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
            numberOfItemsCapturedButNotYetSaved.set(0);
        if (mediaItem != null) {
            mediaItemForThumb = mediaItem;
            runOnUiThread(() -> showVideoDurationOrPhotoStorageSaving(mediaItemForThumb));

            // The category combines front or back lens, screen capture or CameraX, and storage
            // saver mode on or off. For example, a back-lens CameraX photo without storage saver
            // mode logs under the plain fast camera category.
            String gatCategory = (isFrontCamera() ? (mediaImportData.usingScreenCaptureInsteadOfCamera ? (fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastScreenCaptureSSMFront : GAT.CAT_CameraFastScreenCaptureFront) : (fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSMFront : GAT.CAT_CameraFastFront)) : (mediaImportData.usingScreenCaptureInsteadOfCamera ? (fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastScreenCaptureSSM : GAT.CAT_CameraFastScreenCapture) : (fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast)));
            try {
                Importer.addGATEvent("-", mediaImportData.getMediaType());
                Importer.addGATEvent("-", mediaImportData.getMediaType(), gatCategory);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        } else {
            runOnUiThread(() -> {
                Utils.ShowToastMessage(this, R.string.camera_error_title);
            });
        }
        cleanUpTempFiles(mediaImportData);
    }

    /**
     * Reads the three URIs now and deletes them once the thumbnail future finishes, because
     * thumbnail creation reads the media file. The futures are checked in a fixed order, and
     * deletion happens at once when none is set.
     */
    private void cleanUpTempFiles(MediaImportData mid) {
        if (mid == null)
            return;

        Uri tmpCameraFileUri = mid.getCameraFileUri();
        Uri tmpMediaFileUri = mid.getMediaFileUri();
        Uri tmpRawFileUri = mid.getRawMediaFileUri();

        if (mid.thumbnailResultFuture != null)
            mid.thumbnailResultFuture.thenRunAsync(() -> cleanUpTempFiles(tmpCameraFileUri, tmpMediaFileUri, tmpRawFileUri));
        else if (mid.thumbnailResultUriFuture != null)
            mid.thumbnailResultUriFuture.thenRunAsync(() -> cleanUpTempFiles(tmpCameraFileUri, tmpMediaFileUri, tmpRawFileUri));
        else if (mid.thumbnailResultLocationFuture != null)
            mid.thumbnailResultLocationFuture.thenRunAsync(() -> cleanUpTempFiles(tmpCameraFileUri, tmpMediaFileUri, tmpRawFileUri));
        else
            cleanUpTempFiles(tmpCameraFileUri, tmpMediaFileUri, tmpRawFileUri);
    }

    private void cleanUpTempFiles(Uri tmpCameraFileUri, Uri tmpMediaFileUri, Uri tmpRawFileUri) {
        // Deletes each distinct file once. An untransformed capture has all three URIs equal and
        // is deleted once, while a transformed one has a separate camera file and media file.
        if (tmpCameraFileUri != null)
            FileHelper.TryDeleteByUri(this, tmpCameraFileUri);
        if ((tmpMediaFileUri != null) && !tmpMediaFileUri.equals(tmpCameraFileUri))
            FileHelper.TryDeleteByUri(this, tmpMediaFileUri);
        if ((tmpRawFileUri != null) && !tmpRawFileUri.equals(tmpMediaFileUri))
            FileHelper.TryDeleteByUri(this, tmpRawFileUri);
    }

    /**
     * Runs asynchronously
     */
    private void saveMediaItemFromFastCameraToFolder(MediaImportData mediaImportData) {
        // Photos need processing when downscaling, mirroring or stamping is requested. Videos
        // (type 2) never count as needing it.
        boolean processingNeeded = (mediaImportData.getMediaType() != 2) && (mediaImportData.sizeReductionForStorageSaverModeNeeded || mediaImportData.bitmapMirroringNeeded || mediaImportData.bitmapDateAndTimeStampNeeded);

        // In async mode the steps are chained as futures on the camera pool. Otherwise they run
        // one after another on the calling thread.
        if (AppConfig.isEnabled(AppFeature.CameraAsyncProcessing)) {
            if (processingNeeded) {
                // if processing is needed, we need to create the thumbnail after processing is done
                CompletableFuture<Void> dateTakenDone = Utils.runAsync(() -> setDateTaken(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);

                CompletableFuture<Boolean> applyTransformationsDone;

                // Transformations wait for the taken date only when a stamp will be drawn, because
                // the stamp uses that date.
                if (!dateAndTimeStampNeeded()) { // no need to wait for the date taken if no date and time stamp is needed
                    applyTransformationsDone = CompletableFuture.supplyAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                } else {
                    applyTransformationsDone = dateTakenDone.thenComposeAsync(a -> {
                        return CompletableFuture.supplyAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                                .exceptionally((ex) -> {
                                    GAT.SendExceptionEvent((Exception) ex);
                                    return null;
                                });
                    });
                }

                // The thumbnail waits for the transformations so it shows the processed image. A
                // failed step passes null and is reported.
                CompletableFuture<ThumbnailResult> createThumbnailDone = applyTransformationsDone.thenCompose(aBool ->
                        CompletableFuture.supplyAsync(() -> createHighQualityThumbnail(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                                .exceptionally((ex) -> {
                                    GAT.SendExceptionEvent((Exception) ex);
                                    return null;
                                })
                );

                // When the screenshot thumbnail is already showing, the final one is not displayed
                // but is still saved.
                if (!mediaImportData.immediateThumbnailShown) {
                    createThumbnailDone.thenAcceptAsync((thumbnailResult) -> {
                        runOnUiThread(() -> showThumbnail(mediaImportData, thumbnailResult)); // here we use the bitmap after applying bitmap transformations
                    }, execServiceWithUnlimitedThreadsForCameraTasks).exceptionally((ex) -> {
                        GAT.SendExceptionEvent((Exception) ex);
                        return null;
                    });
                }

                // This branch leaves thumbnailResultFuture null, so cleanUpTempFiles waits on this
                // URI future before deleting files.
                mediaImportData.thumbnailResultUriFuture = createThumbnailDone.thenApplyAsync((thumbnailResult) -> {
                    return saveHighQualityThumbnailToTempFile(mediaImportData, thumbnailResult);
                }, execServiceWithUnlimitedThreadsForCameraTasks).exceptionally((ex) -> {
                    GAT.SendExceptionEvent((Exception) ex);
                    return null;
                });

                // The location is read from the shared metadata at this point. The import starts
                // once both the taken date and the transformations are done, and its errors are
                // reported.
                mediaImportData.setGeolocation(metadata.getLocation());


                // createMediaItem once both dateTakenDone and applyTransformationsDone are done:
                CompletableFuture.allOf(dateTakenDone, applyTransformationsDone)
                        .thenRunAsync(() -> createMediaItem(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });

            } else {
                // the thumbnail is created in parallel to applying transformations:
                mediaImportData.thumbnailResultFuture = CompletableFuture.supplyAsync(() -> createHighQualityThumbnail(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });

                // Here the thumbnail is built from the untransformed file in parallel with the
                // date lookup. It is shown unless the instant one is already on screen.
                if (!mediaImportData.immediateThumbnailShown) {
                    mediaImportData.thumbnailResultFuture.thenAcceptAsync((thumbnailResult) -> {
                        runOnUiThread(() -> showThumbnail(mediaImportData, thumbnailResult));
                    }, execServiceWithUnlimitedThreadsForCameraTasks).exceptionally((ex) -> {
                        GAT.SendExceptionEvent((Exception) ex);
                        return null;
                    });
                }

                // This branch sets thumbnailResultFuture, which cleanUpTempFiles checks first, so
                // temp files outlive thumbnail creation.
                mediaImportData.thumbnailResultUriFuture = mediaImportData.thumbnailResultFuture.thenApplyAsync((thumbnailBitmapResult) -> {
                    return saveHighQualityThumbnailToTempFile(mediaImportData, thumbnailBitmapResult);
                }, execServiceWithUnlimitedThreadsForCameraTasks).exceptionally((ex) -> {
                    GAT.SendExceptionEvent((Exception) ex);
                    return null;
                });
                CompletableFuture<Void> dateTakenDone = Utils.runAsync(() -> setDateTaken(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);
                CompletableFuture<Void> applyTransformationsDone;

                if (!dateAndTimeStampNeeded()) { // no need to wait for the date taken if no date and time stamp is needed
                    // Without a stamp, transformations start without waiting for the taken date.
                    applyTransformationsDone = Utils.runAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);
                } else {
                    applyTransformationsDone = dateTakenDone.thenRunAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                }

                // As in the other branch, the import joins the date lookup and the transformations
                // before it runs.
                mediaImportData.setGeolocation(metadata.getLocation());

                // createMediaItem once both dateTakenDone and applyTransformationsDone are done:
                CompletableFuture.allOf(dateTakenDone, applyTransformationsDone)
                        .thenRunAsync(() -> createMediaItem(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });
            }
        } else {
            // Without processing, the thumbnail comes from the captured file before the
            // transformations. With processing, it is made after them from the new file. Then the
            // item is imported on this thread.
            if (!processingNeeded) {
                ThumbnailResult firstThumb = createHighQualityThumbnail(mediaImportData);
                if (firstThumb.success) {
                    runOnUiThread(() -> {
                        showThumbnail(mediaImportData, firstThumb);
                    });
                    saveHighQualityThumbnailToTempFile(mediaImportData, firstThumb);
                }
            }

            setDateTaken(mediaImportData);
            mediaImportData.setGeolocation(metadata.getLocation());
            applyTransformations(mediaImportData);

            if (processingNeeded) {
                ThumbnailResult secondThumb = createHighQualityThumbnail(mediaImportData);
                if (secondThumb.success) {
                    runOnUiThread(() -> {
                        showThumbnail(mediaImportData, secondThumb);
                    });
                    saveHighQualityThumbnailToTempFile(mediaImportData, secondThumb);
                }
            }

            createMediaItem(mediaImportData);
        }
    }

    /**
     * Maps a clockwise device angle to the opposite Surface rotation: 90 gives ROTATION_270 and
     * 270 gives ROTATION_90. Java's % keeps the sign, so -90 gives ROTATION_90, 450 gives
     * ROTATION_270, and unlisted angles give ROTATION_0.
     */
    private int mapRotationDegreesToSurfaceOrientation(int rotationDegrees) {
        switch (rotationDegrees % 360) {
            case 90:
            case -270:
                return Surface.ROTATION_270;
            case 180:
            case -180:
                return Surface.ROTATION_180;
            case -90:
            case 270:
                return Surface.ROTATION_90;
            default:
                return Surface.ROTATION_0;
        }
    }

    @SuppressLint({"MissingPermission", "RestrictedApi"})
    private void recordVideo() {
        if (videoCapture != null) {
            try {
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }

                // Get Location
                Utils.runAsync(this::setGeolocationFromCurrentLocation, execServiceWithUnlimitedThreadsForCameraTasks);

                tvVideoRecordingDuration.setVisibility(View.VISIBLE);
                videoRecordingStartTime = SystemClock.uptimeMillis();
                // The first duration update runs one second after the start.
                customHandler.postDelayed(updateTimerThreadOncePerSecond, 1000);

                // Mode, lens and navigation controls are hidden so they cannot change the bound
                // camera during recording.
                bScanDocs.setVisibility(View.GONE);
                bSwitchCameraLens.setVisibility(View.GONE);
                clTopNavigation.setVisibility(View.GONE);

                llFolderName.setVisibility(View.GONE);

                llPreviewImage.setVisibility(View.INVISIBLE);
                captureModeRecyclerView.setVisibility(View.INVISIBLE);
                bRecordInner.setBackgroundResource(R.drawable.stop_fill);
                AnimateRecordButton(true);

                // Rotation is set per recording, so the file matches how the device is held when
                // recording starts.
                videoCapture.setTargetRotation(mapRotationDegreesToSurfaceOrientation(currentRotation));

                File tempFile = Utils.createTempVideoFileInDir(appInternalPicturesDirTemp);
                // Snapshot without instant thumbnail. The duration is filled in at finalize.
                CameraStateAtTimeOfCapture cameraState = cameraStateAtTimeOfCapture(mediaType, true, false, tempFile);

                FileOutputOptions fileOutputOptions = new FileOutputOptions
                        .Builder(tempFile)
                        .setLocation(metadata.getLocation())
                        .build();

                PendingRecording pendingRecording = videoCapture.getOutput()
                        .prepareRecording(this, fileOutputOptions);

                // Audio is recorded unless both the feature and the preference disable it.
                if (!AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording, UserPreference.DoNotRecordVideoSound))
                    pendingRecording.withAudioEnabled();

                recording = pendingRecording.start(getActivityMainExecutor(), videoRecordEvent -> {
                    if (videoRecordEvent instanceof VideoRecordEvent.Start) {
                        recordingStarted = true;
                        // The counter rises only when recording really starts, so a recording that
                        // never starts does not block navigation.
                        numberOfItemsCapturedButNotYetSaved.incrementAndGet();
                    } else if (videoRecordEvent instanceof VideoRecordEvent.Finalize) {
                        int error = ((VideoRecordEvent.Finalize) videoRecordEvent).getError();
                        // ERROR_SOURCE_INACTIVE is treated like success, so the file is still
                        // imported.
                        if (error != VideoRecordEvent.Finalize.ERROR_NONE && error != VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE) {
                            // The counter is lowered only if Start had raised it, clamped at 0.
                            if (recordingStarted) {
                                recordingStarted = false;
                                if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
                                    numberOfItemsCapturedButNotYetSaved.set(0);
                            }
                            String errorMsg;
                            switch (error) {
                                case VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA";
                                    break;
                                case VideoRecordEvent.Finalize.ERROR_UNKNOWN:
                                    errorMsg = "VideoRecordEvent.Finalize.ERROR_UNKNOWN";
                                    break;
                                default:
                                    errorMsg = "Undocumented error from VideoRecordEvent.Finalize";
                                    break;
                            }

                            GAT.SendExceptionEvent(new Exception(errorMsg));
                            Utils.ShowToastMessage(this, R.string.camera_error_title);
                        } else {
                            // A zero elapsed time is stored as 1 ms, so the import gets a nonzero
                            // duration.
                            cameraState.videoRecordingElapsedTime = (videoRecordingElapsedTime != 0) ? videoRecordingElapsedTime : 1;
                            asyncSaveMediaItemFromFastCameraFile(cameraState);
                        }
                        // Runs after success or error, so controls and timer come back in both
                        // cases.
                        hideVideoDurationCounter();
                    }
                });
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Shows the filled lens icon, then restores the outline after 100 ms in async mode or 200 ms
     * otherwise.
     */
    void AnimateCaptureButton() {
        bCapture.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.lens_filled, this.getTheme()));
        Handler handler = new Handler();
        handler.postDelayed(() ->
                        bCapture.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.lens, this.getTheme()))
                , ((AppConfig.isEnabled(AppFeature.CameraAsyncProcessing)) ? ANIMATION_DURATION_FAST : ANIMATION_DURATION));
    }

    /**
     * Scales the record button from 1 to 0.75 when recording starts and back to 1 when it ends,
     * over 200 ms.
     */
    void AnimateRecordButton(boolean recording) {
        ValueAnimator animator = ValueAnimator.ofFloat(1, 0.75f);
        if (!recording) animator = ValueAnimator.ofFloat(0.75f, 1);
        animator.setDuration(ANIMATION_DURATION);
        animator.addUpdateListener(valueAnimator -> {
            bRecord.setScaleX((float) valueAnimator.getAnimatedValue());
            bRecord.setScaleY((float) valueAnimator.getAnimatedValue());
        });
        animator.start();
    }

    /**
     * Restores the controls hidden by recordVideo and resets the duration label to its initial
     * text. Removing the timer callback stops the label updates.
     */
    void hideVideoDurationCounter() {
        AnimateRecordButton(false);
        bRecordInner.setBackgroundResource(R.drawable.fiber_manual_record_fill);
        initVideoDurationCounter();
        llPreviewImage.setVisibility(View.VISIBLE);
        clTopNavigation.setVisibility(View.VISIBLE);

        llFolderName.setVisibility(View.VISIBLE);
        bScanDocs.setVisibility(View.VISIBLE);
        bSwitchCameraLens.setVisibility(View.VISIBLE);
        captureModeRecyclerView.setVisibility(View.VISIBLE);
        tvVideoRecordingDuration.setVisibility(View.GONE);
        customHandler.removeCallbacks(updateTimerThreadOncePerSecond);
    }

    private void initVideoDurationCounter() {
        // Counter Timer
        videoRecordingStartTime = 0;
        videoRecordingElapsedTime = 0;
        tvVideoRecordingDuration.setText(getString(R.string.fast_camera_video_duration_initial_value));
    }

    /**
     * Requests a high-accuracy fix and stores it in the shared metadata. A null result clears the
     * location. It does nothing without fine location permission. The success listener is tied to
     * this activity, so it is dropped when the activity stops.
     */
    private void setGeolocationFromCurrentLocation() {
        if (fusedLocationClient != null) {
            try {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                            .addOnSuccessListener(this, location -> {
                                if (location != null) {
                                    try {
                                        metadata.setLocation(location);
                                    } catch (Exception e) {
                                        GAT.SendExceptionEvent(e);
                                    }
                                } else {
                                    metadata.setLocation(null);
                                }
                            });
                }
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }

        }
    }


    /**
     * Returns 3 below Android 13 (TIRAMISU) and 1 from Android 13 on. The value goes to
     * CreateThumbnailIF.
     */
    private static int getAllowedThumbnailSources() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return 3;
        else
            return 1;
    }

    void PrepareForOSCameraRequest(int mediaType) {
        // Similar-photo mode is turned off before handing over to the system camera.
        takeSimilarPictureEnabled = false;
        ivTakeSimilar.setVisibility(View.GONE);
        GAT.sendEvent(GAT.CAT_CameraOS, GAT.ACT_StartCameraRequest);
        StartOSCameraRequest(mediaType);
    }

    /**
     * Creates a temp file and its provider URI, and asks the system camera app to write there
     * through EXTRA_OUTPUT with read and write grants. A pending flag in preferences marks the
     * open request. It is cleared again when no camera app exists or the launch fails.
     */
    void StartOSCameraRequest(int mediaType) {
        cameraLastRequestTimestamp = LocalTime.getLocalTime();
        cameraLastRequestMediaType = mediaType;
        try {
            cameraLastRequestFile = Utils.createTempMediaFileInDir(mediaType, appInternalPicturesDirTemp);
            cameraLastRequestUri = FileProviderManager.GetProviderUri(this, cameraLastRequestFile.getAbsolutePath());

            String action = (MediaType.isVideo(mediaType) ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            Intent intent = new Intent(action);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraLastRequestUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            SetPendingCameraRequest();
            try {
                WillStartNonHandledActivity();
                startActivityForResult(intent, 12);
                // The hint toast is cancelled after 500 ms.
                try {
                    Toast toast = Toast.makeText(this, getString(R.string.dialog_precision_camera_title), Toast.LENGTH_SHORT);
                    toast.show();
                    Handler handler = new Handler();
                    handler.postDelayed(toast::cancel, 500);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }
            } catch (ActivityNotFoundException | SecurityException e) {
                ClearPendingCameraRequest();
                Utils.ShowInfoMaterialDialog(this, getString(R.string.camera_error_title), getString(R.string.camera_error_text));
            } catch (Exception e1) {
                ClearPendingCameraRequest();
                GAT.SendExceptionEvent(e1);
            }
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Persisted in preferences so that onDestroy can tell whether a system camera result is still
     * unsaved.
     */
    private void SetPendingCameraRequest() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        preferences.putBool("CAMERA_REQUEST", true);
    }

    /**
     * Removes the pending flag and any stored URI together.
     */
    private void ClearPendingCameraRequest() {
        AppPreferences preferences = AppPreferences.getInstance(this);
        preferences.remove("CAMERA_REQUEST");
        preferences.remove("CAMERA_REQUEST_URI");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Locks portrait after any returned result and re-enables the orientation listener that
        // drives the manual rotations.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        enableOrientationListener();
        if (resultCode != RESULT_CANCELED) {
            // A system camera result prefers a URI stored in preferences over the field. Payers
            // and users with trial left save it, and non-payers use up one trial. An expired trial
            // shows the paywall instead of saving.
            if (requestCode == 12) {
                String picturePathUri = AppPreferences.getInstance(this).getString("CAMERA_REQUEST_URI", "");
                if (!Utils.nullOrEmpty(picturePathUri)) {
                    cameraLastRequestUri = Uri.parse(picturePathUri);
                }
                ClearPendingCameraRequest();

                boolean userHasPurchasedProVersionOrIsSubscriber = false;

                try {
                    userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(this);
                } catch (Exception e) {
                    GAT.SendExceptionEvent(e);
                }

                if (userHasPurchasedProVersionOrIsSubscriber || !IAP.isCameraFreeTrialExpired(this)) {
                    SaveMediaFromOSCamera("Garrovik OS Camera");
                    if (!userHasPurchasedProVersionOrIsSubscriber)
                        IAP.decrementCameraFreeTrialCount(this);
                    return;
                } else
                    // freeTrialOfCameraIsExpired
                    ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            }
            // Returning from the gallery may ask this screen to finish through the folder-name
            // flag. Otherwise it takes the returned media type, folder and similar-photo state,
            // reselects photo mode and rebinds.
            if (requestCode == 51) {
                if (data != null) {
                    boolean tapOnFolderName = data.getBooleanExtra("tapFoNa", false);
                    if (tapOnFolderName) {
                        FinishOnTapOnFolderName();
                    }
                    // A missing extra gives -1, which the camera code treats as photo mode.
                    mediaType = data.getIntExtra("mediaType", -1);
                    currentFolderId = FolderBasedViewModel.getFolderIdFromIntent(data);

                    takeSimilarPictureEnabled = data.getBooleanExtra("TakeSimilarPictureEnabled", false);
                    similarMediaItemId = data.getLongExtra("similarMediaItemId", -1);

                    llStopSimilarPhotoMode.setVisibility(View.VISIBLE);

                    // Update UI after returning from MediaActivity:
                    ((TextView) captureModeAdapter.GetCaptureModeTextViews().get(1)).performClick();

                    switchCamera(mediaType);
                }
            } else {
                // The same numbers used by the paywall helpers: success re-attaches the capture
                // listeners, and cancel empties the internal cache and pictures directories.
                if (requestCode == 76 || requestCode == 82)
                    UnlockingPremiumWasSuccessful();
            }
        } else {
            if (requestCode == 76 || requestCode == 82)
                UnlockingPremiumFailed();
        }
    }

    /**
     * Imports the system camera's file on the calling thread. It only runs for a non-empty file
     * with a known URI. On failure, cleanup runs and a dialog locks the orientation until
     * dismissed. The finally block clears the request fields, so onDestroy does not import the
     * same file again.
     */
    private void SaveMediaFromOSCamera(String importSource) {
        if (cameraLastRequestUri != null && cameraLastRequestFile != null && cameraLastRequestFile.length() > 0) {
            MediaImportData mediaImportData = getMediaImportDataFromFastCameraFile(cameraStateAtTimeOfCapture(cameraLastRequestMediaType, false, false, cameraLastRequestFile), importSource);
            try {
                setDateTaken(mediaImportData);
                applyTransformations(mediaImportData);
                mediaItemForThumb = null;
                MediaItem mediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);
                if (mediaItem != null && mediaItem.isMediaFileNull())
                    // We do not accept media items that are lazy loaded, i.e. media file still null after AddMediaItem:
                    mediaItem = null;
                if (mediaItem != null) {
                    mediaItemForThumb = mediaItem;
                    // The corner thumbnail is refreshed only after the import's thumbnail location
                    // is ready.
                    if (mediaImportData.thumbnailResultLocationFuture != null)
                        mediaImportData.thumbnailResultLocationFuture.thenRunAsync(this::showThumbnailOfFirstMediaItemInFolder);
                    Importer.addGATEvent("-", mediaImportData.getMediaType());
                    Importer.addGATEvent("-", mediaImportData.getMediaType(), GAT.CAT_CameraOS);
                }
                cleanUpTempFiles(mediaImportData);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
                cleanUpTempFiles(mediaImportData);
                try {
                    String message = getString(R.string.dialog_capture_failed_text);
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                            .title(getString(R.string.dialog_capture_failed_title))
                            .content(message)
                            .cancelable(false)
                            .positiveText(getString(R.string.dialog_capture_failed_positive))
                            .onPositive((dialog, which) -> {
                                setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
                            });
                    Utils.AddDarkThemeToMaterialDialogIfNecessary(this, builder);
                    MaterialDialog dialog = builder.build();
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                    try {
                        dialog.show();
                    } catch (Exception e1) {
                        GAT.SendExceptionEvent(e1);
                        setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
                    }
                } catch (Exception e1) {
                    GAT.SendExceptionEvent(e1);
                }
            } finally {
                cameraLastRequestUri = null;
                cameraLastRequestFile = null;
            }
        }
    }

    /**
     * Copies one scanned page to a temp file reached through the file provider, then imports it on
     * the calling thread. A null page URI, temp file or provider URI skips the page without
     * reporting. Cleanup runs in finally.
     */
    private void saveMediaFromDocumentScanner(String importSource, int docMediaType, Uri uri) {
        if (uri == null)
            return;

        File tempFile = null;

        try {
            tempFile = Utils.createTempMediaFileInDir(docMediaType, appInternalPicturesDirTemp);
        } catch (Exception e) {
            GAT.SendExceptionEvent(e);
        }

        if (tempFile == null)
            return;

        Uri tempUri = FileProviderManager.GetProviderUri(this, tempFile.getAbsolutePath());

        if (tempUri == null)
            return;

        UFS.copyFileAndLetOSSetLastModifiedDate(this, uri, tempUri, null);

        CameraStateAtTimeOfCapture cameraState = cameraStateAtTimeOfCapture(docMediaType, false, false, tempFile);
        cameraState.docScan = true;
        // The snapshot reads the camera settings and lens. These lines turn off the stamp and
        // mirroring it may have set, so a scan is imported as scanned.
        cameraState.bitmapDateAndTimeStampNeeded = false;
        cameraState.bitmapMirroringNeeded = false;

        MediaImportData mediaImportData = getMediaImportDataFromFastCameraFile(cameraState, importSource);

        try {
            setDateTaken(mediaImportData);
            applyTransformations(mediaImportData);
            // The scan uses the location in the shared metadata. scanDocs refreshed it just before
            // launching the scanner.
            mediaImportData.setGeolocation(metadata.getLocation());
            mediaItemForThumb = null;
            MediaItem mediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);
            if (mediaItem != null && mediaItem.isMediaFileNull())
                // We do not accept media items that are lazy loaded, i.e. media file still null after AddMediaItem:
                mediaItem = null;
            if (mediaItem != null) {
                mediaItemForThumb = mediaItem;
                if (mediaImportData.thumbnailResultLocationFuture != null) {
                    mediaImportData.thumbnailResultLocationFuture.thenRunAsync(this::showThumbnailOfFirstMediaItemInFolder);
                }
                Importer.addGATEvent("-", mediaImportData.getMediaType());
                Importer.addGATEvent("-", mediaImportData.getMediaType(), GAT.CAT_DocScanner);
            }
        } catch (Exception e) {

            GAT.SendExceptionEvent(e);

        } finally {
            cleanUpTempFiles(mediaImportData);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (orientationListener != null)
            orientationListener.disable();
        cameraSound.release();
        execServiceWithUnlimitedThreadsForCameraTasks.shutdown();
        execServicesForAddingMediaItems.shutdown();
        AppPreferences preferences = AppPreferences.getInstance(this);
        if (preferences.getBool("CAMERA_REQUEST", false) && cameraLastRequestUri != null) {
            boolean userHasPurchasedProVersionOrIsSubscriber = false;
            try {
                userHasPurchasedProVersionOrIsSubscriber = IAP.userHasPurchasedProVersionOrIsSubscriber(this);
            } catch (Exception e) {
                GAT.SendExceptionEvent(e);
            }
            if (userHasPurchasedProVersionOrIsSubscriber || !IAP.isCameraFreeTrialExpired(this)) {
                SaveMediaFromOSCamera("Garrovik OS Camera OnDestroy");
                ClearPendingCameraRequest();
                if (!userHasPurchasedProVersionOrIsSubscriber)
                    IAP.decrementCameraFreeTrialCount(this);
            } else {
                // freeTrialOfCameraIsExpired
                ClearPendingCameraRequest();
                ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            }
        }
    }

    /**
     * Snaps the mode strip. Every fling also clicks a mode label according to the horizontal
     * velocity, reaching it through the static adapter. The other overrides only call the parent.
     */
    static class SnapHelper extends LinearSnapHelper {
        Camera2Activity activity;

        public SnapHelper(Camera2Activity camera2Activity) {
            this.activity = camera2Activity;
        }

        @Nullable
        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
            int swipeDirection = velocityX > 0 ? 2 : 1; // select video mode when flinging to the left, photo mode otherwise
            ((TextView) captureModeAdapter.GetCaptureModeTextViews().get(swipeDirection)).performClick();
            return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        }

        @Nullable
        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            return super.findSnapView(layoutManager);
        }
    }

    /**
     * Settings frozen when a capture starts. getMediaImportDataFromFastCameraFile copies them into
     * MediaImportData, so later changes to lens, flash or preferences do not affect items still
     * being saved.
     */
    protected static class CameraStateAtTimeOfCapture {
        int capturedMediaType;
        /**
         * False for system camera and scanner imports. It gates instant thumbnails, storage saver
         * reduction and motion photo handling.
         */
        boolean capturingWithFastCamera;
        /**
         * Set only for screenshots saved instead of a CameraX capture. It selects the import
         * source and analytics category.
         */
        boolean usingScreenCaptureInsteadOfCameraX;
        boolean fastCameraImmediateThumbnailShown;
        boolean bitmapDateAndTimeStampNeeded;
        boolean bitmapMirroringNeeded;
        boolean fastCameraBitmapReduceSizeNeeded;

        /**
         * Folder id at capture time, so a folder change afterwards does not move the item.
         */
        long capturingIntoFolderId;

        /**
         * Device angle at capture time, as reported by the orientation listener.
         */
        int screenRotation;

        Location capturedGeolocation;

        long timestamp;

        File fileWithCapturedMedia;

        /**
         * Recording length in milliseconds: 0 for photos, at least 1 for saved videos.
         */
        long videoRecordingElapsedTime;

        /**
         * Set only by saveMediaFromDocumentScanner. It selects the scanner-specific import fields.
         */
        boolean docScan;
    }
}
