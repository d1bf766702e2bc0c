/*
 * Runs an in-app camera on CameraX with a photo mode and a video mode, and also starts the system
 * camera app and the ML Kit document scanner, importing everything they produce into the current
 * folder. Each capture is first written to a temp file in the app's internal pictures directory. A
 * CameraStateAtTimeOfCapture snapshot of that capture is turned into a MediaImportData. That data
 * is optionally downscaled, mirrored or date-stamped, thumbnailed, handed to Importer.AddMediaItem
 * and its temp files deleted afterwards. Several pieces of state are shared across these paths:
 * the static counter of captured-but-unsaved items, which every exit path waits on; the metadata
 * object that holds the last known location; and currentRotation, which the orientation listener
 * keeps current. The camera itself binds in two passes, because the camera provider arrives
 * asynchronously and startCameraX only does real work once the provider exists and the permissions
 * are granted.
 */
package com.garrovik.garrovik.activites;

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
import android.graphics.Point;
import android.graphics.drawable.Drawable;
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
import android.view.animation.Animation;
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
import androidx.camera.core.MirrorMode;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.adapter.CaptureModeAdapter;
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
 * Implementing ImageAnalysis.Analyzer only lets analyze close frames. One onClick handles every
 * button of the screen. FastCameraSettingsDialog reports saved settings back through
 * onSettingsSaved.
 */
public class Camera2Activity extends HandledActivity implements ImageAnalysis.Analyzer, View.OnClickListener, FastCameraSettingsDialog.OnSettingsSavedInterface
{
    /**
     * The only view bound by ButterKnife; onCreate uses it as the target of the window-insets
     * listener, so ButterKnife.bind must run before that listener is installed.
     */
    @BindView(R.id.camera2Activity_constraintLayoutRoot)
    ConstraintLayout constraintLayoutRoot;
    /**
     * Called by FastCameraSettingsDialog after the user saves. Quality and bitrate are read only
     * inside buildRecorder, so a video-related change needs a new VideoCapture; the settings icon
     * tint is recomputed in every case because it reflects the current preference values.
     */
    @Override
    public void onSettingsSaved(boolean videoRelatedSettings)
    {
        if (videoRelatedSettings)
        {
            rebindVideoCapture();
        }
        setSettingsButton();
    }

    /**
     * Text of the exception reported when showThumbnail(MediaItem) receives null.
     */
    private static final String ERROR_ShowThumbnail_Called_With_Null = "Camera2Activity.ShowThumbnail called with null parameter(s).";
    private final int ANIMATION_DURATION = 200;
    private final int ANIMATION_DURATION_FAST = 100;
    /**
     * Index of the selected entry in the capture-mode list: 1 selects photo and 2 selects video.
     * It is static, so it outlives an activity instance, which is why onCreate resets it to 1.
     */
    static int currentPosition = 1;
    /**
     * Static so that the static nested SnapHelper and the swipe listener can reach the mode
     * entries; onCreate assigns a new adapter for every instance.
     */
    static CaptureModeAdapter captureModeAdapter;

    /**
     * Folder the captures go into, looked up in onCreate; the activity finishes if it cannot be
     * found.
     */
    MediaFolder currentMediaFolder;
    Preview preview;
    private ImageCapture imageCapture;
    /**
     * Stays null until the provider future completes; startCameraX returns early while it is null,
     * and ensureCameraProviderIsInitialized re-enters startCameraX once it is set.
     */
    ProcessCameraProvider cameraProvider = null;
    /**
     * cameraSelector, preview and camera are replaced on every startCameraX call;
     * rebindVideoCapture needs the provider, selector and preview to be non-null before it can
     * rebind.
     */
    CameraSelector cameraSelector;
    Camera camera;

    /**
     * Rebuilt by startCameraX and rebindVideoCapture, so the recorder quality follows the current
     * storage-saver settings.
     */
    private VideoCapture<Recorder> videoCapture;
    /**
     * Handle of the active recording; the record button calls stop() on it, and the Finalize event
     * of the start listener then saves or reports the file.
     */
    private Recording recording;
    /**
     * Set on VideoRecordEvent.Start and cleared by the stop tap or a failed Finalize. While true,
     * swipes do not change the mode and orientation changes keep the top navigation hidden.
     */
    private boolean recordingStarted = false;

    /**
     * Set just before a swipe performs a programmatic click on a mode entry, so
     * OnCaptureModeTextViewClickListener can send a swipe event instead of a tap event; that
     * listener clears it again.
     */
    private boolean captureModeAdapterClickFromSwiping = false;
    /**
     * Counts captures whose import has not finished. It is incremented before a CameraX photo is
     * taken and on the video Start event. It is decremented in createMediaItem or on a capture
     * failure, and clamped back to 0 if it ever drops below. Being static, it is shared by every
     * instance of the activity.
     */
    private static final AtomicInteger numberOfItemsCapturedButNotYetSaved = new AtomicInteger(0);
    /**
     * Directory for all temp capture files, resolved at the start of onCreate before anything
     * creates a file in it.
     */
    private File appInternalPicturesDirTemp = null;

    /**
     * Media type from the launching intent, -1 if absent; startCameraX and switchCamera treat
     * values above 1 as video, and the mode list sets it to 1 or 2.
     */
    int mediaType = -1;
    long currentFolderId = -1;
    /**
     * Take-similar mode: when enabled, startCameraX loads the item with similarMediaItemId as a
     * reference picture over the preview; switching to video or tapping stop clears it.
     */
    boolean takeSimilarPictureEnabled = false;
    long similarMediaItemId = -1;
    private boolean isBackCamera = true;
    /**
     * Last item created by this screen, or the first item of the folder loaded in onResume. It
     * drives the thumbnail in the corner and whether the orientation listener shows the preview
     * frame.
     */
    MediaItem mediaItemForThumb = null;
    /**
     * State of the last system camera request: the temp file and its provider URI handed to the
     * external app. SaveMediaFromOSCamera nulls the file and URI in its finally block, so a second
     * save attempt finds nothing.
     */
    File cameraLastRequestFile = null;
    Uri cameraLastRequestUri = null;
    long cameraLastRequestTimestamp = 0;
    /**
     * Defaults to 1; besides the system camera flow it is also the media type createMediaItem
     * reports in its GAT events.
     */
    int cameraLastRequestMediaType = 1;
    /**
     * Device rotation in degrees as last reported by the orientation listener; read when setting
     * the video target rotation, the image orientation and the thumbnail rotation.
     */
    public int currentRotation = 0;


    /**
     * Request code for the permission request in ensureCameraProviderIsInitialized;
     * onRequestPermissionsResult treats every code other than 444 the same way, by checking the
     * camera permission.
     */
    private final int REQUEST_CODE_PERMISSIONS = 10;
    /**
     * All three must be granted before the provider listener starts the camera; otherwise it
     * requests them and the camera starts from onRequestPermissionsResult.
     */
    private final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * These views are looked up with findViewById in onCreate, after setContentView.
     */
    TextView tvVideoRecordingDuration;
    PreviewView previewView;
    ImageView ivTakeSimilar;
    private Button bCapture;
    private View bRecord;
    private View bRecordInner;
    private Button bScanDocs;
    private Button bSwitchCameraLens;
    private LinearLayout llSwitchCamera;
    private ImageView ivThumbnail;
    private TextView tvVideoThumbnailDurationOrPhotoSSMPercentsSaved;
    private FrameLayout flImagePreview;
    private LinearLayout llBackToFolder;
    private ConstraintLayout clTopNavigation;
    private TextView tvFolderName;
    private TextView tvBackToFolder;
    private LinearLayout llFolderName;
    private LinearLayout llOpenPrecisionCamera;
    private LinearLayout llCameraFlash;
    private LinearLayout llFastCameraSettings;
    private LinearLayout llStopSimilarPhotoMode;
    private LinearLayout llPreviewImage;
    private TextView tvOpenPrecisionCamera;
    private TextView tvCameraFlash;
    private TextView tvFastCameraSettings;
    private RecyclerView captureModeRecyclerView;

    /**
     * Cached pool for URI fetches, file writes, thumbnails and the import chain; onDestroy shuts
     * it down.
     */
    private final ExecutorService execServiceWithUnlimitedThreadsForCameraTasks = Executors.newCachedThreadPool();
    /**
     * Four single-thread executors handed to each Importer.AddMediaItem call; shut down in
     * onDestroy together with the pool above.
     */
    private final Importer.ExecServicesForAddingMediaItems execServicesForAddingMediaItems = new Importer.ExecServicesForAddingMediaItems(Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor(), Executors.newSingleThreadExecutor());

    /**
     * The shutter, start and stop sounds are loaded once in onCreate and played from onClick when
     * camera sounds are enabled.
     */
    MediaActionSound cameraSound = new MediaActionSound();

    private boolean isFrontCamera()
    {
        return !isBackCamera;
    }

    /**
     * A null future means the provider must be requested again; switchCamera sets it to null to
     * force a fresh provider fetch, which then rebinds the camera.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture = null;

    /**
     * Binds the preview plus one capture use case to this activity's lifecycle and installs the
     * pinch, double-tap and swipe gestures on the preview. The first call often only starts the
     * provider fetch and returns; the provider listener calls this method again through
     * startCameraXAndShowErrorMessageOnException. Exceptions propagate to the caller, which lets
     * the lens-switch handler undo its toggle.
     */
    private void startCameraX(int desiredMediaType)
    {
        // If no provider exists yet, this starts the asynchronous fetch and the null check below
        // ends this pass; the fetch listener comes back here once the provider and permissions are
        // in place.
        ensureCameraProviderIsInitialized(desiredMediaType);
        if (cameraProvider == null)
        {
            return;
        }

        // Starts a location fetch so the metadata holds a fix before the first capture; the result
        // arrives later through the success listener.
        setGeolocationFromCurrentLocation();

        // Every use case is unbound first, so a lens or mode change leaves only the preview and
        // the one capture use case bound below.
        cameraProvider.unbindAll();

        cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(isBackCamera ? CameraSelector.LENS_FACING_BACK : CameraSelector.LENS_FACING_FRONT)
                .build();

        preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .build();

        // FIT_CENTER shows the whole 16:9 frame, scaled to fit inside the view.
        previewView.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // The reference item is looked up synchronously, but its read URI is fetched on the pool
        // and drawn on the UI thread. The local variable shadows the field of the same name, so
        // the corner thumbnail's item is not changed here.
        if (takeSimilarPictureEnabled)
        {
            MediaItem mediaItemForThumb = UFS.currentLocation().apiGetSingleMediaItem(this, new ExistingDBItemIF(similarMediaItemId));
            if(null != mediaItemForThumb)
            {
                Utils.runAsync(() ->
                {
                    Uri resultOfFetch = UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(this, mediaItemForThumb);
                    runOnUiThread(() -> asyncShowMedia(ivTakeSimilar, resultOfFetch, mediaItemForThumb.getOrientation(), true));
                }, execServiceWithUnlimitedThreadsForCameraTasks);
            }
        }

        // Flash comes from flashEnabled, so the flash state survives a rebind; onTapFlashButton
        // changes it on the live use case without rebinding.
        imageCapture = new ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .setTargetAspectRatio(AspectRatio.RATIO_16_9)
                .setFlashMode(flashEnabled ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF)
                .build();

        Recorder recorder = buildRecorder();

        // Fixed 30 fps, and mirroring only for the front lens; rebindVideoCapture builds the same
        // configuration.
        videoCapture = new VideoCapture.Builder<>(recorder)
                .setTargetFrameRate(Range.create(30, 30))
                .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                .build();

        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        imageAnalysis.setAnalyzer(getActivityMainExecutor(), this);

        // Above 1 means video: the record button becomes visible and only the video use case is
        // bound. Otherwise only image capture is bound. switchCamera hid both buttons beforehand,
        // so exactly one of them is shown.
        if (desiredMediaType > 1)
        {
            bRecord.setVisibility(View.VISIBLE);
            bRecordInner.setVisibility(View.VISIBLE);
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture);
        }
        else
        {
            bCapture.setVisibility(View.VISIBLE);
            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture);
        }

        // One-element arrays let the anonymous listeners change these flags. They are created anew
        // on each call, so pinch and double-tap state resets whenever the camera is rebound.
        final boolean[] alreadyScaledByPinching = {false};
        ScaleGestureDetector.OnScaleGestureListener onScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener()
        {
            @Override
            public boolean onScale(@NonNull ScaleGestureDetector scaleGestureDetector)
            {
                try
                {
                    // The new ratio is the current ratio times this gesture step's scale factor,
                    // for example 2.0 × 1.1 = 2.2. requireNonNull throws while no zoom state
                    // exists; that exception is caught and reported.
                    float currentZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
                    float zoom = currentZoomRatio * scaleGestureDetector.getScaleFactor();
                    camera.getCameraControl().setZoomRatio(zoom);
                    // Marks that the zoom was changed by pinching, so the next double tap zooms
                    // out from the pinched ratio instead of toggling between the fixed steps.
                    alreadyScaledByPinching[0] = true;
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
                return true;
            }

            // Returning true lets the detector keep delivering onScale calls for this gesture.
            @Override
            public boolean onScaleBegin(@NonNull ScaleGestureDetector scaleGestureDetector)
            {
                return true;
            }

            @Override
            public void onScaleEnd(@NonNull ScaleGestureDetector scaleGestureDetector)
            {
            }
        };

        ScaleGestureDetector scaleGestureDetector = new ScaleGestureDetector(this, onScaleGestureListener);
        final boolean[] zoomedIn = {false};

        GestureDetector doubleTapGestureDetector = new GestureDetector(getBaseContext(), new GestureDetector.SimpleOnGestureListener()
        {
            // Returning true from onDown lets the detector receive the rest of the gesture, which
            // it needs in order to recognise a double tap.
            @Override
            public boolean onDown(@NonNull MotionEvent e)
            {
                return true;
            }

            @Override
            public boolean onDoubleTap(@NonNull MotionEvent e)
            {

                // Seven steps of linear zoom 0.1 each: zooming in goes 0.0 to 0.7 and zooming out
                // goes 0.7 back to 0.0.
                int nrOfSteps = 7;

                int start = zoomedIn[0] ? nrOfSteps : 0;
                int stop = zoomedIn[0] ? 0 : nrOfSteps;

                // After a pinch, the camera is treated as zoomed in and the zoom-out starts from
                // the integer part of ratio × last scale factor. For example, ratio 3.4 with
                // factor 1.0 gives start 3, so linear zoom steps 0.3, 0.2, 0.1 and 0.0, and the
                // toggle below then leaves zoomedIn false.
                if (alreadyScaledByPinching[0])
                {
                    try
                    {
                        zoomedIn[0] = true;
                        float currentZoomRatio = Objects.requireNonNull(camera.getCameraInfo().getZoomState().getValue()).getZoomRatio();
                        float zoom = currentZoomRatio * scaleGestureDetector.getScaleFactor();

                        start = zoomedIn[0] ? (int) zoom : 0;
                        stop = zoomedIn[0] ? 0 : (int) zoom;
                    }
                    catch (Exception ex)
                    {
                        GAT.SendExceptionEvent(ex);
                    }
                }
                // Cleared so the following double tap uses the fixed seven steps again.
                alreadyScaledByPinching[0] = false;

                if (!zoomedIn[0])
                {
                    // Eight setLinearZoom calls for 0 to 7. There is a 50 ms pause after each even
                    // step (0, 2, 4 and 6), so a full zoom-in takes about 200 ms of pauses.
                    for (int ii = start; ii <= stop; ii++)
                    {
                        camera.getCameraControl().setLinearZoom(ii / 10.0F);
                        if (ii % 2 == 0)
                        {
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException ex)
                            {
                                GAT.SendExceptionEvent(ex);
                            }
                        }
                    }
                }
                else
                {
                    // Mirror of the loop above, counting down from start to stop with the same
                    // pause on even steps.
                    for (int ii = start; ii >= stop; ii--)
                    {
                        camera.getCameraControl().setLinearZoom(ii / 10.0F);
                        if (ii % 2 == 0)
                        {
                            try
                            {
                                Thread.sleep(50);
                            }
                            catch (InterruptedException ex)
                            {
                                GAT.SendExceptionEvent(ex);
                            }
                        }
                    }
                }
                // Flips the direction for the next double tap.
                zoomedIn[0] ^= true;
                return true;
            }
        });

        // A swipe left clicks mode entry 2 (video) and a swipe right clicks entry 1 (photo). Both
        // are ignored while recording, so the bound use case cannot change mid-recording.
        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(this)
        {
            @Override
            public void onSwipeLeft()
            {
                if (!recordingStarted)
                {
                    captureModeAdapterClickFromSwiping = true;
                    captureModeAdapter.GetCaptureModeTextViews().get(2).performClick();
                }
            }

            @Override
            public void onSwipeRight()
            {
                if (!recordingStarted)
                {
                    captureModeAdapterClickFromSwiping = true;
                    captureModeAdapter.GetCaptureModeTextViews().get(1).performClick();
                }
            }
        };

        // Every event goes to all three detectors, so a pinch, a double tap and a swipe can each
        // be recognised from the same stream; returning true keeps all later events coming to this
        // view.
        previewView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                doubleTapGestureDetector.onTouchEvent(event);
                scaleGestureDetector.onTouchEvent(event);
                onSwipeTouchListener.onTouch(v, event);
                return true;
            }
        });
    }

    /**
     * Wrapper used from the provider listener and the permission flows: any binding failure is
     * reported and shown as a camera error toast instead of propagating.
     */
    private void startCameraXAndShowErrorMessageOnException(int desiredMediaType)
    {
        try
        {
            startCameraX(desiredMediaType);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            Utils.ShowToastMessage(this, R.string.camera_error_title);
        }
    }

    /**
     * Picks the recorder quality from the storage-saver setting. With storage saver off, or with
     * code -1, it asks for the highest quality and falls back to SD or better. Codes 1 to 4 prefer
     * lower qualities and set a target bitrate. For example, code 2 prefers SD, then HD, with a
     * target of 2,000,000 bps. Any other code prefers HD, then SD, with no bitrate override.
     */
    private Recorder buildRecorder()
    {
        Recorder.Builder recorderBuilder = new Recorder.Builder();

        boolean fastCameraStorageSaverModeEnabled = fastCameraStorageSaverModeEnabled();
        int downscalingFactor = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);

        // A value of 0 means no target bitrate is set on the builder.
        int expectedTargetVideoEncodingBitRate = 0;
        QualitySelector videoQualitySelector;

        if (!fastCameraStorageSaverModeEnabled || downscalingFactor == -1)
        {
            videoQualitySelector = QualitySelector.from(Quality.HIGHEST, FallbackStrategy.higherQualityOrLowerThan(Quality.SD));
        }
        else
        {

            switch (downscalingFactor)
            {
                // Code 1 prefers HD and targets 3,500,000 bps; codes 3 and 4 both use SD, with
                // 1,300,000 and 900,000 bps respectively.
                case 1:
                    videoQualitySelector = QualitySelector.fromOrderedList(
                            Arrays.asList(Quality.HD, Quality.SD),
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    );

                    expectedTargetVideoEncodingBitRate = 3500 * 1000;

                    break;

                case 2:
                    videoQualitySelector = QualitySelector.fromOrderedList(
                            Arrays.asList(Quality.SD, Quality.HD),
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    );

                    expectedTargetVideoEncodingBitRate = 2000 * 1000;
                    break;

                case 3:
                    videoQualitySelector = QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));

                    expectedTargetVideoEncodingBitRate = 1300 * 1000;

                    break;

                case 4:
                    videoQualitySelector = QualitySelector.from(Quality.SD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD));

                    expectedTargetVideoEncodingBitRate = 900 * 1000;

                    break;

                default:
                    videoQualitySelector = QualitySelector.fromOrderedList(
                            Arrays.asList(Quality.HD, Quality.SD),
                            FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)
                    );
            }
        }

        recorderBuilder.setQualitySelector(videoQualitySelector);

        // The bitrate is only applied when one of codes 1 to 4 chose it; otherwise the recorder
        // keeps its own default.
        if (expectedTargetVideoEncodingBitRate > 0)
        {
            recorderBuilder.setTargetVideoEncodingBitRate(expectedTargetVideoEncodingBitRate);
        }

        return recorderBuilder.build();
    }

    /**
     * Shows the flash-off icon in white, or the flash-on icon tinted yellow when flash is enabled.
     * The row is shown only when the CameraFlash feature is on and the mode is photo (mediaType 1
     * or less).
     */
    private void setFlashButton()
    {
        ColorStateList csl = ColorStateList.valueOf(0xffffffff );
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_flash_off_48, getTheme());

        if (flashEnabled)
        {
            csl = ColorStateList.valueOf(getResources().getColor(R.color.color_picker_yellow, getTheme() ));
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.baseline_flash_on_48, getTheme());

        }
        tvCameraFlash.setBackgroundTintList(csl);
        tvCameraFlash.setBackground(drawable);

        if (AppConfig.isEnabled(AppFeature.CameraFlash) && mediaType <= 1)
        {
            llCameraFlash.setVisibility(View.VISIBLE);
        }
        else
        {
            llCameraFlash.setVisibility(View.GONE);
        }
    }

    /**
     * The settings icon turns yellow when any of the four user preferences is on, as a hint that
     * non-default settings are active. The row itself is shown when at least one of the four
     * matching features is available.
     */
    private void setSettingsButton()
    {

        ColorStateList csl;

        if (AppConfig.isEnabled(UserPreference.CameraSounds)
                || AppConfig.isEnabled(UserPreference.StampDateAndTimeOnTakenPhotos)
                || AppConfig.isEnabled(UserPreference.DoNotRecordVideoSound)
                || AppConfig.isEnabled(UserPreference.StorageSaverMode))
        {
            csl = ColorStateList.valueOf(getResources().getColor(R.color.color_picker_yellow, getTheme() ));
        }
        else
        {
            csl = ColorStateList.valueOf(0xffffffff );
        }

        tvFastCameraSettings.setBackgroundTintList(csl);


        if (AppConfig.isEnabled(AppFeature.CameraSounds)
                || AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp)
                || AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording)
                || AppConfig.isEnabled(AppFeature.CameraStorageSaverMode))
        {
            llFastCameraSettings.setVisibility(View.VISIBLE);
        }
        else
        {
            llFastCameraSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the photo or video icon for the system camera button; mediaType above 1 selects the
     * video icon.
     */
    private void setPrecisionCameraButton()
    {
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.photo_camera_precision, getTheme());

        if (mediaType > 1)
        {
            drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.video_camera_precision, getTheme());
        }

        tvOpenPrecisionCamera.setBackground(drawable);
    }

    /**
     * A yellow tint marks that the front lens is active.
     */
    private void setSwitchLensButton()
    {
        ColorStateList csl = ColorStateList.valueOf(0xffffffff );

        if (isFrontCamera())
        {
            csl = ColorStateList.valueOf(getResources().getColor(R.color.color_picker_yellow, getTheme() ));
        }
        bSwitchCameraLens.setBackgroundTintList(csl);
    }

    /**
     * Undoes what recordVideo hid and changed: it shrinks the record button back, restores the
     * record icon, resets the timer text, shows the navigation again and stops the timer
     * callbacks. It is called from the Finalize handler on both success and failure.
     */
    void hideVideoDurationCounter()
    {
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

    /**
     * Zeroes the start and elapsed times so the next recording measures from its own start.
     */
    private void initVideoDurationCounter()
    {
        videoRecordingStartTime = 0;
        videoRecordingElapsedTime = 0;
        tvVideoRecordingDuration.setText(getString(R.string.fast_camera_video_duration_initial_value));
    }

    /**
     * Evaluated again at save time by saveMediaItemFromFastCameraToFolder, so a settings change
     * affects captures made after it.
     */
    private boolean dateAndTimeStampNeeded()
    {
        return AppConfig.isEnabled(AppFeature.CameraDateAndTimeStamp, UserPreference.StampDateAndTimeOnTakenPhotos);
    }

    /**
     * Read live by buildRecorder, by the capture-state snapshot and when choosing GAT categories,
     * so all of them follow the current setting.
     */
    private boolean fastCameraStorageSaverModeEnabled()
    {
        return AppConfig.isEnabled(AppFeature.CameraStorageSaverMode, UserPreference.StorageSaverMode);
    }

    /**
     * Toggled by onTapFlashButton; read in startCameraX, in setFlashButton and when deciding
     * whether a temporary thumbnail may be taken from the preview.
     */
    private boolean flashEnabled = false;
    /**
     * True from takePicture until its saved or error callback. While it is set, and the
     * screen-capture feature is on, the next shutter tap saves a preview bitmap instead of waiting
     * for CameraX.
     */
    private AtomicBoolean cameraXisTakingPhoto = new AtomicBoolean(false);

    /**
     * Sets up the window, reads the intent, looks up the folder and views, and starts the
     * asynchronous camera binding through switchCamera. It then builds the mode list, the
     * orientation listener, the document scanner, the location client and the sounds. If the
     * folder is missing, it finishes before any camera work starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera2);
        ButterKnife.bind(this);

        // On API 35 and later with the feature on, content is drawn edge to edge and the insets
        // listener keeps the root layout between the system bars.
        if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener()
            {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat insets)
                {
                    InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(Camera2Activity.this, constraintLayoutRoot, insets);
                    return insets;
                }
            });
        }

        if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
        {
            InsetsManager.hideSystemBarAndNavigation(getWindow());
        }


        if (getSupportActionBar() != null)
        {
            getSupportActionBar().hide();
        }
        // Resolved first because every capture path creates its temp files in this directory.
        appInternalPicturesDirTemp = Utils.GetAppInternalPicturesDir(this);
        Utils.setDarkMode(this);
        final Intent intent = getIntent();
        // Intent extras: the mode to open in, the destination folder, and the optional
        // take-similar reference item.
        mediaType = intent.getIntExtra("mediaType", -1);
        currentFolderId = FolderBasedViewModel.getFolderIdFromIntent(intent);
        takeSimilarPictureEnabled = intent.getBooleanExtra("TakeSimilarPictureEnabled", false);
        similarMediaItemId = intent.getLongExtra("similarMediaItemId", -1L);

        boolean shortcutWorkflowInProgress = intent.getBooleanExtra("shortcutWorkflowInProgress", false);
        if (shortcutWorkflowInProgress)
        {
            SetShortcutWorkflowMarkedAsInProgress(false);
        }

        // The static position may still hold the previous instance's value; resetting it to photo
        // makes the initial click below return early in OnCaptureModeTextViewClickListener.
        currentPosition = 1;

        // Warms the folder cache on the pool so later imports into this folder do not wait for it
        // on the main thread.
        execServiceWithUnlimitedThreadsForCameraTasks.submit(() ->
        {
            UFS.currentLocation().apiActionPutFolderToCacheToSpeedUpSubsequentOperations(this, currentFolderId);
        });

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

        // Without the feature the scan button is hidden and gets no listener, and
        // documentScannerHelper stays null.
        if (AppConfig.isEnabled(AppFeature.ScanDocsCamera))
        {
            bScanDocs.setOnClickListener(this);
        }
        else
        {
            bScanDocs.setVisibility(View.GONE);
        }


        bSwitchCameraLens.setOnClickListener(this);

        llBackToFolder.setOnClickListener(this);
        llOpenPrecisionCamera.setOnClickListener(this);

        llCameraFlash.setOnClickListener(this);
        llFastCameraSettings.setOnClickListener(this);
        llStopSimilarPhotoMode.setOnClickListener(this);


        ivThumbnail.setOnClickListener(this);
        llFolderName.setOnClickListener(this);

        tvBackToFolder.setText(R.string.fast_camera_done);

        llPreviewImage.setVisibility(View.INVISIBLE);

        // A missing folder is reported and the activity finishes; the return keeps the rest of
        // onCreate, including camera setup, from running.
        MediaFolder folder = UFS.currentLocation().apiGetFolder(this, currentFolderId);
        currentMediaFolder = folder;
        if(null == folder)
        {
            GAT.SendExceptionEvent(new Exception("Detected null folder for folder id " + currentFolderId));
            finish();
            return;
        }
        tvFolderName.setText(getString(R.string.tv_fast_camera_folder_name, folder.getDisplayName()));

        // Hides both capture buttons, refreshes the icons and starts the provider fetch; the
        // camera binds later, when the provider listener runs.
        switchCamera(mediaType);

        captureModeAdapter = new CaptureModeAdapter(this);
        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        captureModeRecyclerView.setLayoutManager(lm);
        captureModeRecyclerView.setAdapter(captureModeAdapter);
        // The snap helper also serves as the fling listener, so a fling on the list reaches
        // findTargetSnapPosition, which switches the mode.
        SnapHelper snapHelper = new SnapHelper(this);
        snapHelper.attachToRecyclerView(captureModeRecyclerView);
        captureModeRecyclerView.setOnFlingListener(snapHelper);

        captureModeAdapter.SetTextViewOnClickListener(this::OnCaptureModeTextViewClickListener);

        // Highlights the photo entry. Because currentPosition is already 1, the listener returns
        // at once and no second camera switch or GAT event follows.
        if (captureModeAdapter != null && !captureModeAdapter.GetCaptureModeTextViews().isEmpty())
        {
            captureModeAdapter.GetCaptureModeTextViews().get(1).performClick();
        }

        initVideoDurationCounter();

        enableOrientationListener();

        showFastCameraInfoDialog();

        // registerForActivityResult has to be called before the activity is started, so the
        // scanner launcher is registered here in onCreate rather than on first use.
        if (AppConfig.isEnabled(AppFeature.ScanDocsCamera))
        {
            initDocumentScanner();
        }

        // The capture and record listeners are attached last; UnlockingPremiumWasSuccessful
        // attaches the same listener again after a purchase result.
        bCapture.setOnClickListener(this);
        bRecord.setOnClickListener(this);

        // setGeolocationFromCurrentLocation does nothing while this client is null, so the first
        // real fetch is the call right below.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        setGeolocationFromCurrentLocation();

        cameraSound.load(MediaActionSound.SHUTTER_CLICK);
        cameraSound.load(MediaActionSound.START_VIDEO_RECORDING);
        cameraSound.load(MediaActionSound.STOP_VIDEO_RECORDING);
    }

    private DocumentScannerHelper documentScannerHelper = null;

    private ActivityResultLauncher<IntentSenderRequest> scannerLauncher;

    /**
     * Registers the launcher whose callback imports the scanned pages when the result is OK and
     * carries data; a cancelled or empty result is ignored.
     */
    private void initDocumentScanner()
    {
        scannerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result ->
                {
                    if (result != null)
                    {
                        Intent data = result.getData();
                        if (result.getResultCode() == Activity.RESULT_OK && data != null)
                        {
                            processDocScannerResult(data);
                        }
                    }
                }
        );
        documentScannerHelper = new DocumentScannerHelper(this, scannerLauncher);
    }

    /**
     * Saves the scanned pages one after another on the calling thread, advancing the spinner
     * before each page. An exception stops the remaining pages, but the tracker is still finished
     * afterwards. Results with no pages return before any spinner is shown.
     */
    private void processDocScannerResult(Intent data)
    {
        final GmsDocumentScanningResult result = GmsDocumentScanningResult.fromActivityResultIntent(data);

        if (result == null || result.getPages() == null || result.getPages().isEmpty())
        {
            return;
        }

        // The spinner's total is the page count, so its progress reads page by page.
        SpinnerProgressTracker tracker = new SpinnerProgressTracker(this, 250, R.string.progress_saving, result.getPages().size());
        tracker.onProcessStarted();

        try
        {
            for (final GmsDocumentScanningResult.Page page : result.getPages())
            {
                tracker.increaseProgress(1).onProgressUpdate();
                saveMediaFromDocumentScanner("Doc Scanner MLKit", 1, page.getImageUri());
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
        tracker.onProcessFinished();
    }

    /**
     * Refreshes the location, then starts the scanner. The first time, an info dialog is shown and
     * the scan starts from its positive button; the milestone is recorded only after show()
     * succeeds, so a failed show lets the dialog appear again next time.
     */
    private void scanDocs()
    {
        setGeolocationFromCurrentLocation();

        if (!AppConfig.isReached(BehaviourMilestone.FirstDocScannerOpen))
        {
            MaterialDialog infoDialog = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_doc_scanner_title)
                    .content(R.string.dialog_doc_scanner_text)
                    .positiveText(R.string.dialog_doc_scanner_positive)
                    .cancelable(true)
                    .onPositive((dialog, which) -> documentScannerHelper.launchScan())
                    .build();
            try
            {
                infoDialog.show();
                AppConfig.setIsReached(BehaviourMilestone.FirstDocScannerOpen);
                GAT.sendEvent(GAT.CAT_DocScanner, GAT.ACT_ShowDocScannerInfo);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        else
        {
            documentScannerHelper.launchScan();
        }
    }

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Requests one current location fix when fine location is granted. The success listener stores
     * it in the shared metadata, or clears it when the fix is null. The call returns before the
     * fix arrives, so a capture right after it may still carry the previous location.
     */
    private void setGeolocationFromCurrentLocation()
    {
        if (fusedLocationClient != null)
        {
            try
            {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    fusedLocationClient.getCurrentLocation(100, null).addOnSuccessListener(this, new OnSuccessListener<Location>()
                    {
                        @Override
                        public void onSuccess(Location location)
                        {
                            if (location != null)
                            {
                                try
                                {
                                    metadata.setLocation(location);
                                }
                                catch (Exception e)
                                {
                                    GAT.SendExceptionEvent(e);
                                }
                            }
                            else
                            {
                                metadata.setLocation(null);
                            }
                        }
                    });
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }


    /**
     * Shared by all captures: it holds the last location fix and the horizontal-mirror flag, and
     * is read when building capture state, file output options and import data.
     */
    private final ImageCapture.Metadata metadata = new ImageCapture.Metadata();

    /**
     * Snapshots the settings that decide how a capture will be processed. Mirroring depends on two
     * features. With neither on, a front-camera capture is bitmap-mirrored. With only
     * UseEXIFMirroring on, it is mirrored when stamping, or when not using the fast camera, or
     * when storage saver downscales. With ConsiderExtendedExifOrientation on, only the second
     * UseEXIFMirroring rule can set it. Example: front lens, only UseEXIFMirroring, fast camera,
     * no stamp, no saver gives false, leaving mirroring to the EXIF flag.
     */
    private CameraStateAtTimeOfCapture cameraStateAtTimeOfCapture(int capturedMediaType, boolean capturingWithFastCamera, boolean immediateThumbnailShown, File fileWithCapturedMedia)
    {
        CameraStateAtTimeOfCapture resultState = new CameraStateAtTimeOfCapture();
        resultState.capturedMediaType = capturedMediaType;
        resultState.capturingWithFastCamera = capturingWithFastCamera;
        // An immediate thumbnail can only have been shown for fast-camera captures, so both
        // conditions must hold.
        resultState.fastCameraImmediateThumbnailShown = capturingWithFastCamera && immediateThumbnailShown;
        resultState.bitmapDateAndTimeStampNeeded = dateAndTimeStampNeeded();

        if (AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) || AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation))
        {
            if (AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation))
            {
                resultState.bitmapMirroringNeeded = isFrontCamera() && resultState.bitmapDateAndTimeStampNeeded;
            }
        }
        else
        {
            resultState.bitmapMirroringNeeded = isFrontCamera();
        }

        resultState.capturingIntoFolderId = currentFolderId;

        // Size reduction applies only to fast-camera captures and only with storage saver enabled.
        resultState.fastCameraBitmapReduceSizeNeeded = capturingWithFastCamera && fastCameraStorageSaverModeEnabled();

        if (AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring))
        {
            if (!resultState.bitmapMirroringNeeded)
            {
                resultState.bitmapMirroringNeeded = isFrontCamera() && (!capturingWithFastCamera || resultState.fastCameraBitmapReduceSizeNeeded);
            }
        }
        resultState.screenRotation = currentRotation;

        resultState.capturedGeolocation = metadata.getLocation();

        resultState.timestamp = LocalTime.getLocalTime();

        resultState.fileWithCapturedMedia = fileWithCapturedMedia;

        // Zero here; the video Finalize handler writes the real duration before saving.
        resultState.videoRecordingElapsedTime = 0;

        resultState.usingScreenCaptureInsteadOfCameraX = false;

        return resultState;
    }

    /**
     * The value passed to CreateThumbnailIF as the allowed thumbnail sources: 1 on Android 13 and
     * later, 3 below.
     */
    private static int getAllowedThumbnailSources()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            return 1;
        }
        else
        {
            return 3;
        }
    }

    /**
     * Both values are in SystemClock.uptimeMillis units (ms); the elapsed time becomes the saved
     * video duration.
     */
    long videoRecordingStartTime = 0;
    long videoRecordingElapsedTime = 0;

    /**
     * Created during construction of the activity, so the timer runs on the main looper and may
     * update the duration TextView.
     */
    private final Handler customHandler = new Handler();
    /**
     * Each run sets elapsed = now − start, for example 75,500 − 10,000 = 65,500 ms, shows it as
     * text and posts itself again. hideVideoDurationCounter removes the callbacks.
     */
    private final Runnable updateTimerThreadOncePerSecond = new Runnable()
    {
        public void run()
        {
            videoRecordingElapsedTime = SystemClock.uptimeMillis() - videoRecordingStartTime;
            if (tvVideoRecordingDuration != null)
            {
                tvVideoRecordingDuration.setText(Utils.formatVideoDurationAsText((int) videoRecordingElapsedTime, false, false));
            }
            customHandler.postDelayed(this, 0);
        }
    };

    /**
     * Starts a video recording into a temp file, hides the navigation, shows a running timer and
     * starts recording. The event listener counts the item as pending on Start. On Finalize it
     * either imports the file or reports the error, and in both cases restores the UI. It needs
     * videoCapture bound, so it returns at once in photo mode before the first bind.
     */
    private void recordVideo()
    {
        if (videoCapture == null)
        {
            return;
        }

        try
        {
            // RECORD_AUDIO is required even when audio recording is disabled in settings; without
            // it the tap does nothing.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            {
                return;
            }

            // The location refresh runs in the background; the output options below take whatever
            // fix the metadata holds right now.
            Utils.runAsync(this::setGeolocationFromCurrentLocation, execServiceWithUnlimitedThreadsForCameraTasks);

            tvVideoRecordingDuration.setVisibility(View.VISIBLE);
            videoRecordingStartTime = SystemClock.uptimeMillis();
            // The first timer tick comes one second after the start.
            customHandler.postDelayed(updateTimerThreadOncePerSecond, 1000);

            bScanDocs.setVisibility(View.GONE);
            bSwitchCameraLens.setVisibility(View.GONE);
            clTopNavigation.setVisibility(View.GONE);
            llFolderName.setVisibility(View.GONE);
            llPreviewImage.setVisibility(View.INVISIBLE);
            captureModeRecyclerView.setVisibility(View.INVISIBLE);

            // The inner button switches to the stop icon and the outer one shrinks while
            // recording.
            bRecordInner.setBackgroundResource(R.drawable.stop_fill);
            AnimateRecordButton(true);

            // The video is written with the orientation the device had at the moment recording
            // starts.
            videoCapture.setTargetRotation(mapRotationDegreesToSurfaceOrientation(currentRotation));

            File tempVideoFile = Utils.createTempVideoFileInDir(appInternalPicturesDirTemp);
            // Snapshot for the video: fast camera, no immediate thumbnail, and the temp file that
            // the recorder writes.
            final CameraStateAtTimeOfCapture resultState = cameraStateAtTimeOfCapture(mediaType, true, false, tempVideoFile);

            FileOutputOptions fileOutputOptions = new FileOutputOptions
                    .Builder(tempVideoFile)
                    .setLocation(metadata.getLocation())
                    .build();

            PendingRecording pendingRecording = videoCapture.getOutput()
                    .prepareRecording(this, fileOutputOptions);

            // Audio is added unless both the feature and the user preference disable it.
            if (!AppConfig.isEnabled(AppFeature.CameraDisablingVideoSoundRecording, UserPreference.DoNotRecordVideoSound))
            {
                pendingRecording = pendingRecording.withAudioEnabled();
            }

            // Recording events are delivered on the main executor, so the handler may touch views
            // directly.
            recording = pendingRecording.start(getActivityMainExecutor(), videoRecordEvent ->
            {
                // Start counts the video as pending; createMediaItem or the failure branch below
                // undoes the count.
                if (videoRecordEvent instanceof VideoRecordEvent.Start)
                {
                    recordingStarted = true;
                    numberOfItemsCapturedButNotYetSaved.incrementAndGet();
                }
                else if (videoRecordEvent instanceof VideoRecordEvent.Finalize)
                {
                    VideoRecordEvent.Finalize finalizeEvent = (VideoRecordEvent.Finalize) videoRecordEvent;
                    final int event = finalizeEvent.getError();

                    // ERROR_NONE and ERROR_SOURCE_INACTIVE both lead to an import. An elapsed time
                    // of 0 is stored as 1 ms, so the saved duration is never zero.
                    if (event == VideoRecordEvent.Finalize.ERROR_NONE || event == VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE)
                    {
                        resultState.videoRecordingElapsedTime = videoRecordingElapsedTime == 0 ? 1 : videoRecordingElapsedTime;

                        asyncSaveMediaItemFromFastCameraFile(resultState);
                    }
                    else
                    {
                        // Only a recording that reached Start was counted, so only then is the
                        // counter decremented, and it is clamped at 0.
                        if (recordingStarted)
                        {
                            recordingStarted = false;
                            if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
                            {
                                numberOfItemsCapturedButNotYetSaved.set(0);
                            }
                        }

                        // Each Finalize error code is reported as its own exception text; a toast
                        // follows for every failure.
                        switch (event)
                        {
                            case VideoRecordEvent.Finalize.ERROR_UNKNOWN:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_UNKNOWN"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_FILE_SIZE_LIMIT_REACHED"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_INSUFFICIENT_STORAGE"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_INVALID_OUTPUT_OPTIONS"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_RECORDER_ERROR"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA"));
                                break;
                            case VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED:
                                GAT.SendExceptionEvent(new Exception("VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED"));
                                break;
                            default:
                                GAT.SendExceptionEvent(new Exception("Undocumented error from VideoRecordEvent.Finalize"));
                                break;
                        }
                        Utils.ShowToastMessage(this, R.string.camera_error_title);
                    }

                    // Runs after both success and failure, so the controls come back in every
                    // Finalize case.
                    hideVideoDurationCounter();
                }
            });
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Swaps only the video use case for one built with the current recorder settings, keeping the
     * bound preview. It does nothing before startCameraX has set the provider, selector and
     * preview.
     */
    private void rebindVideoCapture()
    {
        if (cameraProvider != null && cameraSelector != null && preview != null)
        {
            cameraProvider.unbind(videoCapture);

            Recorder recorder = buildRecorder();
            videoCapture = new VideoCapture.Builder<>(recorder)
                    .setTargetFrameRate(Range.create(30, 30))
                    .setMirrorMode(MirrorMode.MIRROR_MODE_ON_FRONT_ONLY)
                    .build();

            camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, videoCapture);
        }
    }

    /**
     * Blocks leaving while captures are still being imported. A spinner is shown with the
     * orientation locked, and a background loop polls the static counter. Once the counter reaches
     * 0 or stalls, the spinner is dismissed and the action of the tapped view (viewId) runs on the
     * UI thread: opening the media view, going back or finishing via the folder name.
     */
    private void LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(int viewId)
    {
        runOnUiThread(() ->
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

            ProgressTrackerDialog.attachSpinner(this);
            ProgressTrackerDialog.showSpinner();
        });

        Utils.runAsync(() ->
        {
            // Waits until all pending items are saved, giving up after 3 seconds without progress
            final long maxWaitPeriodOutOfNoChange = 3000;
            // nrPendingTotal is the largest pending count seen, for the "x of y" message; for
            // example, a total of 3 with 2 still pending shows item 2 of 3.
            int nrPendingTotal = numberOfItemsCapturedButNotYetSaved.get();
            int nrPending = nrPendingTotal;
            long tsLastChange = 0;

            while ((numberOfItemsCapturedButNotYetSaved.get() > 0) && tsLastChange < maxWaitPeriodOutOfNoChange)
            {
                // With a single pending item the plain spinner text stays, because "1 of 1" adds
                // nothing.
                if (nrPendingTotal > 1)
                {
                    ProgressTrackerDialog.getSpinnerInstance().setMessage(String.format(getString(R.string.saving_x_of_y), nrPendingTotal - nrPending + 1, nrPendingTotal));
                }

                try
                {
                    final int sleepTime = 50;
                    Thread.sleep(sleepTime);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
                int newNrPending = numberOfItemsCapturedButNotYetSaved.get();

                // Each unchanged 50 ms poll adds 50 to the stall time, so 60 polls without change
                // reach 3000 ms and end the loop.
                if (nrPending == newNrPending)
                {
                    tsLastChange += 50;
                }
                else
                {
                    // If new captures raised the count, the total grows with it; any change resets
                    // the stall time.
                    if (nrPending < newNrPending)
                    {
                        nrPendingTotal = Math.max(nrPendingTotal, newNrPending);
                    }
                    tsLastChange = 0;
                    nrPending = newNrPending;
                }
            }

            // Still pending means the loop gave up; the timeout text stays visible for 500 ms
            // before the spinner closes.
            if (numberOfItemsCapturedButNotYetSaved.get() > 0)
            {
                ProgressTrackerDialog.getSpinnerInstance().setMessage(getString(R.string.aborting_due_to_timeout));

                try
                {
                    Thread.sleep(500);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
            runOnUiThread(() ->
            {
                ProgressTrackerDialog.dismissSpinner();
                // Restores sensor-based orientation unless the system locks it, undoing the lock
                // taken when the spinner appeared.
                setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));

            });

            switch (viewId)
            {
                case R.id.ivThumbnail:
                    runOnUiThread(this::StartMediaActivityFromFastCamera);
                    break;

                case R.id.llBackToFolder:
                    runOnUiThread(() -> getOnBackPressedDispatcher().onBackPressed());
                    break;

                case R.id.llFolderName:
                    runOnUiThread(this::FinishOnTapOnFolderName);
                    break;

                default:
                    break;
            }
        });
    }


    /**
     * Converts device degrees into the Surface constant for the target rotation. Device rotation
     * and display rotation run in opposite directions, so 90 maps to ROTATION_270. Java's % keeps
     * the sign: −450 % 360 = −90, which maps to ROTATION_90. Values outside the listed ones become
     * ROTATION_0.
     */
    private int mapRotationDegreesToSurfaceOrientation(int rotationDegrees)
    {
        switch (rotationDegrees % 360)
        {
            case 90:
            case -270:
                return Surface.ROTATION_270;
            case 180:
            case -180:
                return Surface.ROTATION_180;
            case -90:
            case 270:
                return Surface.ROTATION_90;
            case 0:
            default:
                return Surface.ROTATION_0;
        }
    }

    /**
     * Takes a photo in one of two ways. Normally CameraX writes a JPEG to a temp file and the
     * saved callback starts the import. If CameraX is still busy and the feature allows it, the
     * preview bitmap is saved as the photo instead. Independently, the preview bitmap can be shown
     * at once as a temporary thumbnail; the capture state records that, so the later real
     * thumbnail is not shown again.
     */
    @SuppressLint("MissingPermission")
    private void capturePhoto()
    {
        AnimateCaptureButton();

        try
        {
            Utils.runAsync(this::setGeolocationFromCurrentLocation, execServiceWithUnlimitedThreadsForCameraTasks);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        // The temporary thumbnail is skipped with flash on.
        boolean doTemporaryThumbnailOnScreenCaptureFlow = AppConfig.isEnabled(AppFeature.CameraShowTemporaryThumbnailForPhotosInsteadOfFinalOne) && !flashEnabled;

        // The screen-capture path is used only while an earlier CameraX photo is still in
        // progress.
        boolean takingPhotoWithScreenCapture = AppConfig.isEnabled(AppFeature.CameraUsesScreenCaptureForPhotosIfCameraXisBusy) && cameraXisTakingPhoto.get();

        // Falls back to CameraX when no preview bitmap is available or the screen capture could not be started
        boolean photoTakenWithScreenCapture = false;

        if (doTemporaryThumbnailOnScreenCaptureFlow || takingPhotoWithScreenCapture)
        {

            Bitmap bitmap = previewView == null ? null : previewView.getBitmap();

            // Without a preview bitmap there is no temporary thumbnail, so the capture state must
            // not claim one was shown; photoTakenWithScreenCapture stays false and CameraX takes
            // the photo.
            if (bitmap == null)
            {
                doTemporaryThumbnailOnScreenCaptureFlow = false;
            }
            else
            {
                // When the bitmap is both displayed and saved, a mutable copy is saved so the two
                // uses do not share one object; if copy returns null, the original is used for
                // both.
                Bitmap mutatedBitmap = (doTemporaryThumbnailOnScreenCaptureFlow && takingPhotoWithScreenCapture) ? bitmap.copy(bitmap.getConfig(), true) : bitmap;
                if (mutatedBitmap == null)
                {
                    mutatedBitmap = bitmap;
                }
                if (doTemporaryThumbnailOnScreenCaptureFlow)
                {
                    Bitmap bitmapForThumbnail = bitmap;
                    // Posted through the pool and back to the UI thread, so the thumbnail is drawn
                    // after the current click handling returns.
                    Utils.runAsync(() ->
                    {
                        runOnUiThread(() -> showTemporaryPhotoThumbnail(bitmapForThumbnail));
                    }, execServiceWithUnlimitedThreadsForCameraTasks);
                }

                // Writes the preview bitmap as a quality-100 JPEG on the pool and then starts the
                // import. The state is marked as a screen capture so the import source and GAT
                // category say so.
                if (takingPhotoWithScreenCapture)
                {
                    try
                    {
                        final Bitmap finalMutatedBitmap = mutatedBitmap;

                        File file = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                        CameraStateAtTimeOfCapture resultState = cameraStateAtTimeOfCapture(mediaType, true, doTemporaryThumbnailOnScreenCaptureFlow, file);
                        resultState.usingScreenCaptureInsteadOfCameraX = true;

                        // A missing file is only reported here; the write below still tries to
                        // create it, and asyncSaveMediaItemFromFastCameraFile checks for the file
                        // again.
                        if (!file.exists())
                        {
                            Utils.ShowToastMessage(this, R.string.camera_error_title);
                            GAT.SendExceptionEvent(new Exception("File for storing fast camera photo could not get created."));
                        }

                        Utils.runAsync(() ->
                        {
                            try (FileOutputStream out = new FileOutputStream(file))
                            {
                                finalMutatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();

                                asyncSaveMediaItemFromFastCameraFile(resultState);
                            }
                            catch (Exception ex)
                            {
                                GAT.SendExceptionEvent(ex);
                            }
                        }, execServiceWithUnlimitedThreadsForCameraTasks);

                        photoTakenWithScreenCapture = true;
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }
                }
            }
        }

        // The CameraX path, used when no screen capture was made.
        if (!photoTakenWithScreenCapture)
        {
            try
            {
                File file = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                CameraStateAtTimeOfCapture resultState = cameraStateAtTimeOfCapture(mediaType, true, doTemporaryThumbnailOnScreenCaptureFlow, file);


                if (!file.exists())
                {
                    Utils.ShowToastMessage(this, R.string.camera_error_title);
                    GAT.SendExceptionEvent(new Exception("File for storing fast camera photo could not get created."));
                }

                // With the EXIF-mirroring feature, front-camera photos are marked as horizontally
                // reversed in the metadata instead of having their pixels flipped.
                metadata.setReversedHorizontal(isFrontCamera() && AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring));

                ImageCapture.OutputFileOptions outputFileOptions = new ImageCapture.OutputFileOptions
                        .Builder(file)
                        .setMetadata(metadata)
                        .build();

                // Counted before takePicture, so a leave request made while the photo is still
                // being captured waits for it.
                numberOfItemsCapturedButNotYetSaved.incrementAndGet();
                cameraXisTakingPhoto.set(true);

                // Callbacks arrive on the main executor; both of them clear the busy flag, so the
                // next tap uses CameraX again.
                imageCapture.takePicture(outputFileOptions, getActivityMainExecutor(),
                        new ImageCapture.OnImageSavedCallback()
                        {
                            @Override
                            public void onImageSaved(@NonNull ImageCapture.OutputFileResults outputFileResults)
                            {
                                cameraXisTakingPhoto.set(false);

                                asyncSaveMediaItemFromFastCameraFile(resultState);
                            }

                            @Override
                            public void onError(@NonNull ImageCaptureException error)
                            {
                                cameraXisTakingPhoto.set(false);

                                // A failed photo is no longer pending; the clamp keeps the counter
                                // at 0 or above.
                                if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
                                {
                                    numberOfItemsCapturedButNotYetSaved.set(0);
                                }
                                GAT.SendExceptionEvent(error);

                                // Errors whose text contains "Camera is closed" are reported but
                                // get no toast.
                                if (!error.toString().contains("Camera is closed"))
                                {
                                    Utils.ShowToastMessage(Camera2Activity.this, R.string.camera_error_title);
                                }
                            }
                        }
                );
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Entry point for fast-camera saves. It checks that the capture file exists, chooses the
     * import source by capture method, then builds the import data and runs the save pipeline on
     * the pool, so the caller's thread is released immediately.
     */
    private void asyncSaveMediaItemFromFastCameraFile(CameraStateAtTimeOfCapture stateAtTimeOfCapture)
    {
        if (!stateAtTimeOfCapture.fileWithCapturedMedia.exists())
        {
            Utils.ShowToastMessage(this, R.string.camera_error_title);
            GAT.SendExceptionEvent(new Exception("File for storing fast camera photo does not exist."));
            return;
        }

        final String importSource = stateAtTimeOfCapture.usingScreenCaptureInsteadOfCameraX
                ? "Garrovik Fast Camera ScreenCapture"
                : "Garrovik Fast Camera";

        Utils.runAsync(() ->
        {
            MediaImportData mediaImportData = getMediaImportDataFromFastCameraFile(stateAtTimeOfCapture, importSource);
            saveMediaItemFromFastCameraToFolder(mediaImportData);
        }, execServiceWithUnlimitedThreadsForCameraTasks);
    }

    /**
     * Builds the import data in a fixed order: general fields, then the fields of the capture
     * kind, then the file fields. The kind is chosen with fast camera first, then document scan,
     * then everything else (the system camera), so a fast-camera state never reaches the doc-scan
     * branch.
     */
    private MediaImportData getMediaImportDataFromFastCameraFile(@NonNull CameraStateAtTimeOfCapture stateAtTimeOfCapture, String importSource)
    {
        MediaImportData mediaImportData = new MediaImportData();

        mediaImportData.setImportSource(importSource);

        fillGeneralFieldsOfMediaImportData(mediaImportData, stateAtTimeOfCapture);

        if (stateAtTimeOfCapture.capturingWithFastCamera)
        {
            fillFastCameraRelatedFieldsOfMediaImportData(mediaImportData, stateAtTimeOfCapture);
        }
        else if (stateAtTimeOfCapture.docScan)
        {
            fillDocScanRelatedFieldsOfMediaImportData(mediaImportData);
        }
        else
        {
            fillPrecisionCameraRelatedFieldsOfMediaImportData(mediaImportData);
        }

        fillFileSpecificFieldsOfMediaImportData(mediaImportData, stateAtTimeOfCapture);

        return mediaImportData;
    }

    /**
     * Scanned pages skip motion-photo recognition.
     */
    private void fillDocScanRelatedFieldsOfMediaImportData(@NonNull MediaImportData mediaImportData)
    {
        mediaImportData.doNotRunMotionPhotoRecognition();
    }

    /**
     * System camera captures schedule motion-photo recognition to run asynchronously.
     */
    private void fillPrecisionCameraRelatedFieldsOfMediaImportData(@NonNull MediaImportData mediaImportData)
    {
        mediaImportData.setRunMotionPhotoRecognitionAsynchronouslyASAP();
    }

    /**
     * The fast camera skips motion-photo recognition; it passes the storage-saver decision and the
     * recorded duration, which is 0 for photos.
     */
    private void fillFastCameraRelatedFieldsOfMediaImportData(@NonNull MediaImportData mediaImportData, @NonNull CameraStateAtTimeOfCapture stateAtTimeOfCapture)
    {
        mediaImportData.doNotRunMotionPhotoRecognition();

        mediaImportData.sizeReductionForStorageSaverModeNeeded = stateAtTimeOfCapture.fastCameraBitmapReduceSizeNeeded;

        mediaImportData.setVideoDuration((int) stateAtTimeOfCapture.videoRecordingElapsedTime);
    }

    /**
     * Fields shared by every capture source: media type, transformation requests, destination
     * folder, imported flag 1, creation of a new file, and asynchronous text recognition and
     * reverse geocoding.
     */
    private void fillGeneralFieldsOfMediaImportData(@NonNull MediaImportData mediaImportData, @NonNull CameraStateAtTimeOfCapture stateAtTimeOfCapture)
    {
        mediaImportData.setMediaType(stateAtTimeOfCapture.capturedMediaType);

        mediaImportData.immediateThumbnailShown = stateAtTimeOfCapture.fastCameraImmediateThumbnailShown;
        mediaImportData.bitmapDateAndTimeStampNeeded = stateAtTimeOfCapture.bitmapDateAndTimeStampNeeded;
        mediaImportData.bitmapMirroringNeeded = stateAtTimeOfCapture.bitmapMirroringNeeded;


        mediaImportData.setDestinationFolderId(stateAtTimeOfCapture.capturingIntoFolderId);

        mediaImportData.setFlagImported(1);
        mediaImportData.setCreateNewFile(true);

        mediaImportData.setRunTextRecognitionAsynchronouslyASAP();
        mediaImportData.setRunReverseGeoCodingAsynchronouslyASAP();

        mediaImportData.usingScreenCaptureInsteadOfCamera = stateAtTimeOfCapture.usingScreenCaptureInsteadOfCameraX;
    }

    /**
     * The capture file's URI is used as camera, media, raw and real-source URI. If no
     * transformation replaces the media URI, cleanUpTempFiles sees equal URIs and deletes the file
     * once. The file's last-modified time is a first date taken, which setDateTaken may later
     * replace.
     */
    private void fillFileSpecificFieldsOfMediaImportData(@NonNull MediaImportData mediaImportData, @NonNull CameraStateAtTimeOfCapture stateAtTimeOfCapture)
    {

        Uri fixedUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(stateAtTimeOfCapture.fileWithCapturedMedia.getPath()));
        mediaImportData.setCameraFileUri(fixedUri);


        mediaImportData.setMediaFileUriAndRawMediaFileUri(fixedUri);


        mediaImportData.setRealSourcePathUri(fixedUri);

        final long dateTaken = stateAtTimeOfCapture.fileWithCapturedMedia.lastModified();
        mediaImportData.setDateTaken(dateTaken);

        final long fileSize = stateAtTimeOfCapture.fileWithCapturedMedia.length();
        mediaImportData.setOriginalFileSize(fileSize);
        mediaImportData.setMediaFileSize(fileSize);
    }

    /**
     * Runs after a capture file exists: thumbnail, date taken, transformations, geolocation, then
     * import. With CameraAsyncProcessing on, the steps are chained as futures on the pool.
     * Otherwise they run in the same order on the current thread. The thumbnail is made from the
     * original file when nothing needs transforming, so it can start at once, and from the
     * transformed file otherwise, so it shows the final pixels.
     */
    private void saveMediaItemFromFastCameraToFolder(@NonNull MediaImportData mediaImportData)
    {
        // Videos (media type 2) are never bitmap-transformed, whatever the flags say.
        boolean transformationNeeded = mediaImportData.getMediaType() != 2
                && (mediaImportData.sizeReductionForStorageSaverModeNeeded || mediaImportData.bitmapMirroringNeeded || mediaImportData.bitmapDateAndTimeStampNeeded);

        if (AppConfig.isEnabled(AppFeature.CameraAsyncProcessing))
        {
            if (!transformationNeeded)
            {

                // No transformation is pending, so the thumbnail is made from the capture file in
                // parallel with the other steps; a failure yields null instead of breaking the
                // chain.
                mediaImportData.thumbnailResultFuture = CompletableFuture.supplyAsync(() -> createHighQualityThumbnail(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });

                // A temporary thumbnail is already showing, so the real one is not drawn over it.
                if (!mediaImportData.immediateThumbnailShown)
                {
                    mediaImportData.thumbnailResultFuture.thenAcceptAsync((thumbnailResult) -> runOnUiThread(() ->
                    {
                        showThumbnail(mediaImportData, thumbnailResult);
                    }), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                }

                // The thumbnail file is written after the thumbnail exists; cleanUpTempFiles waits
                // on these futures before deleting the files they read.
                mediaImportData.thumbnailResultUriFuture = mediaImportData.thumbnailResultFuture
                        .thenApplyAsync((result) -> saveHighQualityThumbnailToTempFile(mediaImportData, result), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });

                CompletableFuture<Void> setDateTakenFuture = Utils.runAsync(() -> setDateTaken(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);

                CompletableFuture<Void> applyTransformationsFuture;
                // Stamping prints the date taken into the picture, so transformations must wait
                // for setDateTaken; without stamping, both run in parallel.
                if (!dateAndTimeStampNeeded())
                {
                    applyTransformationsFuture = Utils.runAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);
                }
                else
                {
                    applyTransformationsFuture = setDateTakenFuture.thenRunAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) ->
                            {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                }

                // Takes the location the shared metadata holds at this moment, which may be newer
                // than the fix at the moment of the shutter tap.
                mediaImportData.setGeolocation(metadata.getLocation());

                // The import starts only after both the date and the transformations are done,
                // because both change the import data it reads.
                CompletableFuture.allOf(setDateTakenFuture, applyTransformationsFuture)
                        .thenRunAsync(() -> createMediaItem(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });
            }
            else
            {

                // Transformation branch: date taken first if stamping, then transformations, then
                // the thumbnail of the transformed file.
                CompletableFuture<Void> setDateTakenFuture = Utils.runAsync(() -> setDateTaken(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks);

                CompletableFuture<Boolean> applyTransformationsFuture;
                if (!dateAndTimeStampNeeded())
                {
                    applyTransformationsFuture = CompletableFuture.supplyAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                }
                else
                {
                    applyTransformationsFuture = setDateTakenFuture.thenComposeAsync((x) -> CompletableFuture.supplyAsync(() -> applyTransformations(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            }));
                }

                CompletableFuture<ThumbnailResult> thumbnailResultFuture = applyTransformationsFuture
                        .thenCompose((applyTransformationsFutureResult) -> CompletableFuture.supplyAsync(() -> createHighQualityThumbnail(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                                .exceptionally((ex) -> {
                                    GAT.SendExceptionEvent((Exception) ex);
                                    return null;
                                }));

                if (!mediaImportData.immediateThumbnailShown)
                {
                    thumbnailResultFuture.thenAcceptAsync((thumbnailResult) -> runOnUiThread(() -> showThumbnail(mediaImportData, thumbnailResult)), execServiceWithUnlimitedThreadsForCameraTasks)
                            .exceptionally((ex) -> {
                                GAT.SendExceptionEvent((Exception) ex);
                                return null;
                            });
                }

                mediaImportData.thumbnailResultUriFuture = thumbnailResultFuture
                        .thenApplyAsync((result) -> saveHighQualityThumbnailToTempFile(mediaImportData, result), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });

                mediaImportData.setGeolocation(metadata.getLocation());

                CompletableFuture.allOf(setDateTakenFuture, applyTransformationsFuture)
                        .thenRunAsync(() -> createMediaItem(mediaImportData), execServiceWithUnlimitedThreadsForCameraTasks)
                        .exceptionally((ex) -> {
                            GAT.SendExceptionEvent((Exception) ex);
                            return null;
                        });
            }
        }
        else
        {

            // Same steps without futures: thumbnail before or after the transformations depending
            // on transformationNeeded, then the import; a failed thumbnail is neither shown nor
            // saved.
            if (!transformationNeeded)
            {

                ThumbnailResult thumbnailResult = createHighQualityThumbnail(mediaImportData);
                if(thumbnailResult.success)
                {
                    runOnUiThread(() -> showThumbnail(mediaImportData, thumbnailResult));

                    saveHighQualityThumbnailToTempFile(mediaImportData, thumbnailResult);
                }
            }

            setDateTaken(mediaImportData);

            mediaImportData.setGeolocation(metadata.getLocation());

            applyTransformations(mediaImportData);

            if (transformationNeeded)
            {
                ThumbnailResult thumbnailResult = createHighQualityThumbnail(mediaImportData);
                if(thumbnailResult.success)
                {
                    runOnUiThread(() -> showThumbnail(mediaImportData, thumbnailResult));

                    saveHighQualityThumbnailToTempFile(mediaImportData, thumbnailResult);
                }
            }

            createMediaItem(mediaImportData);
        }
    }

    /**
     * Imports the prepared data into the folder. It releases the pending count whatever the
     * outcome and updates the corner thumbnail and GAT events on success. It deletes the temp
     * files last, so the importer can still read them.
     */
    private void createMediaItem(MediaImportData mediaImportData)
    {
        MediaItem createdMediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);

        // An item without a media file counts as a failed import.
        if (createdMediaItem != null && createdMediaItem.isMediaFileNull())
        {
            createdMediaItem = null;
        }

        // Decremented for success and failure alike, because either way this capture is no longer
        // pending.
        if (numberOfItemsCapturedButNotYetSaved.decrementAndGet() < 0)
        {
            numberOfItemsCapturedButNotYetSaved.set(0);
        }

        if (createdMediaItem != null)
        {
            mediaItemForThumb = createdMediaItem;
            runOnUiThread(() -> showVideoDurationOrPhotoStorageSaving(mediaItemForThumb));

            // The GAT category is chosen by lens, by capture method and by whether storage saver
            // is on.
            String cat;
            if (isFrontCamera())
            {
                if (mediaImportData.usingScreenCaptureInsteadOfCamera)
                {
                    cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastScreenCaptureSSMFront : GAT.CAT_CameraFastScreenCaptureFront;
                }
                else
                {
                    cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSMFront : GAT.CAT_CameraFastFront;
                }
            }
            else
            {
                if (mediaImportData.usingScreenCaptureInsteadOfCamera)
                {
                    cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastScreenCaptureSSM : GAT.CAT_CameraFastScreenCapture;
                }
                else
                {
                    cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;
                }
            }

            try
            {
                Importer.addGATEvent("-", cameraLastRequestMediaType);
                Importer.addGATEvent("-", cameraLastRequestMediaType, cat);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
        else
        {
            runOnUiThread(() -> Utils.ShowToastMessage(this, R.string.camera_error_title));
        }

        cleanUpTempFiles(mediaImportData);
    }

    /**
     * Builds the thumbnail request from the current media file URI. Once a bitmap transformation
     * has been applied, no extra rotation or mirroring is requested, because the file already
     * holds the final pixels. Otherwise a front-camera capture asks for mirroring, plus 90 when
     * EXIF mirroring is on.
     */
    private ThumbnailResult createHighQualityThumbnail(@NonNull MediaImportData mediaImportData)
    {
        CreateThumbnailIF ctif = new CreateThumbnailIF(
                mediaImportData.getMediaFileUri(),
                mediaType,
                mediaImportData.bitmapTransformationApplied ? 0 : isFrontCamera() && AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) ? 90 : 0,
                mediaImportData.bitmapTransformationApplied ? false : isFrontCamera(),
                getAllowedThumbnailSources(),
                false
        );

        return ThumbnailCreatorHelper.createThumbnail(this, ctif);
    }

    /**
     * Saves a successful thumbnail to a temp file at the import's downscale code and records its
     * URI and source in the import data; it returns null on failure or when no file was made.
     */
    private Uri saveHighQualityThumbnailToTempFile(@NonNull MediaImportData mediaImportData, ThumbnailResult thumbnailResult)
    {
        Uri thumbnailUri = null;

        try
        {
            if (thumbnailResult != null && thumbnailResult.success)
            {
                thumbnailUri = thumbnailResult.saveToTempFile(this, mediaImportData.getDownscaleFactorCode());
                if (thumbnailUri != null)
                {
                    mediaImportData.setThumbnailUri(thumbnailUri);
                    mediaImportData.setThumbnailSource(thumbnailResult.source);
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
        return thumbnailUri;

    }

    /**
     * For photos, applies the storage-saver downscale, then a date stamp or mirroring, writes the
     * result as a new JPEG and points the import data at it. It returns whether any of these was
     * applied. Orientation starts at 0 and becomes currentRotation for images. It drops to 0 once
     * stamping or mirroring has baked the rotation into the pixels. For videos, only the
     * storage-saver bookkeeping is recorded.
     */
    private boolean applyTransformations(@NonNull MediaImportData mediaImportData)
    {
        Uri uri = mediaImportData.getMediaFileUri();
        mediaImportData.setOrientation(0);

        if (MediaType.isImage(mediaImportData.getMediaType()))
        {
            int rotation = currentRotation;
            mediaImportData.setOrientation(rotation);


            // Without any of the three requests the file is imported unchanged, keeping
            // currentRotation as its orientation.
            if (mediaImportData.sizeReductionForStorageSaverModeNeeded || mediaImportData.bitmapMirroringNeeded || mediaImportData.bitmapDateAndTimeStampNeeded)
            {
                try
                {
                    Bitmap bitmap = Utils.getBitmapFromUri(this, uri);
                    if (bitmap == null)
                    {
                        GAT.SendExceptionEvent(new Exception("Null bitmap received from Utils.getBitmapFromUri()."));
                        return false;
                    }

                    // Adds imported flag 2 and a separate source label, so storage-saver imports
                    // can be told apart.
                    if (mediaImportData.sizeReductionForStorageSaverModeNeeded)
                    {
                        mediaImportData.addFlagImported(2);
                        mediaImportData.setImportSource("Garrovik Fast Camera SSM");

                        bitmap = downscaleBitmap(bitmap, mediaImportData);

                        if (bitmap == null)
                        {
                            GAT.SendExceptionEvent(new Exception("Null bitmap received from reduceBitmapSizeAndQualityToScreenSize()."));
                            return false;
                        }

                        mediaImportData.sizeReductionForStorageSaverModeApplied = mediaImportData.isDownscaled();
                    }

                    if (!AppConfig.isEnabled(AppFeature.UseEXIFMirroringForFrontCameraInsteadOfBitmapMirroring) && !AppConfig.isEnabled(AppFeature.ConsiderExtendedExifOrientation))
                    {
                        if (mediaImportData.bitmapDateAndTimeStampNeeded || mediaImportData.bitmapMirroringNeeded)
                        {
                            // The rotation to bake into the pixels comes from
                            // Utils.neededRotationDeg; mirrored captures pass the negated device
                            // rotation because flipping reverses the rotation direction.
                            rotation = Utils.neededRotationDeg(this, uri, mediaImportData.bitmapMirroringNeeded ? -currentRotation : currentRotation, false);
                        }
                    }
                    else
                    {
                        if (mediaImportData.bitmapDateAndTimeStampNeeded || mediaImportData.bitmapMirroringNeeded)
                        {
                            rotation = Utils.neededRotationDeg(this, uri, mediaImportData.bitmapMirroringNeeded ? -currentRotation : currentRotation, false);
                        }
                    }

                    if (mediaImportData.bitmapDateAndTimeStampNeeded)
                    {
                        try
                        {

                            // The stamp uses the date taken when it is positive, otherwise the
                            // current time; if Calendar fails, LocalTime is used instead.
                            long dateTakenTemp = mediaImportData.getDateTaken();
                            Date getTime;
                            if(0 < dateTakenTemp)
                            {
                                getTime = new Date(dateTakenTemp);
                            }
                            else
                            {
                                try
                                {
                                    getTime = Calendar.getInstance().getTime();
                                }
                                catch (Exception e)
                                {
                                    getTime = new Date(LocalTime.getLocalTime());
                                    GAT.SendExceptionEvent(e);
                                }
                            }

                            bitmap = BitmapUtils.createBitmapWithDateAndTimeStamp(
                                    bitmap,
                                    rotation,
                                    getTime,
                                    mediaImportData.bitmapMirroringNeeded,
                                    false,
                                    mediaImportData.getDownscaleFactor()
                            );
                            // Stamping can mirror in the same pass, so both applied flags are set
                            // and the remaining rotation becomes 0.
                            mediaImportData.bitmapMirroringApplied = mediaImportData.bitmapMirroringNeeded;
                            mediaImportData.bitmapDateAndTimeStampApplied = true;
                            rotation = 0;
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                    else if (mediaImportData.bitmapMirroringNeeded)
                    {
                        try
                        {
                            // Mirroring alone: the original bitmap is recycled once the mirrored
                            // copy exists, and the rotation has been applied within the copy.
                            Bitmap bitmapMirrored = BitmapUtils.createMirroredBitmap(
                                    bitmap,
                                    rotation,
                                    true,
                                    false,
                                    false
                            );
                            bitmap.recycle();
                            mediaImportData.bitmapMirroringApplied = true;
                            rotation = 0;
                            bitmap = bitmapMirrored;
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }


                    // True if any step actually changed the pixels; createHighQualityThumbnail and
                    // the return value depend on it.
                    mediaImportData.bitmapTransformationApplied =
                            mediaImportData.sizeReductionForStorageSaverModeApplied ||
                                    mediaImportData.bitmapMirroringApplied ||
                                    mediaImportData.bitmapDateAndTimeStampApplied;

                    if (mediaImportData.bitmapTransformationApplied)
                    {
                        // The changed pixels go to a new temp file using the JPEG quality chosen
                        // in downscaleBitmap. The camera file URI stays as it was, so cleanup
                        // removes both the original and this file.
                        File fileForTransformedMedia = Utils.createTempImageFileInDir(appInternalPicturesDirTemp);
                        try (FileOutputStream out = new FileOutputStream(fileForTransformedMedia))
                        {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, mediaImportData.getJpegCompressionQualityFactorInPercent(), out);

                            out.flush();

                            Uri fileForTransformedMediaUri = Uri.parse(Utils.PathWithFileContentProviderIfNone(fileForTransformedMedia.getPath()));

                            // Orientation is already baked into the bitmap once it has been mirrored or stamped
                            if (!mediaImportData.bitmapMirroringApplied && !mediaImportData.bitmapDateAndTimeStampApplied)
                            {
                                ExifUtils.copyExifDataToAnotherUriWithOrientation(this, uri, fileForTransformedMediaUri);
                            }
                            else
                            {
                                ExifUtils.copyExifDataToAnotherUriWithoutOrientation(this, uri, fileForTransformedMediaUri);
                            }
                            mediaImportData.setMediaFileUriAndRawMediaFileUri(fileForTransformedMediaUri);
                            mediaImportData.setRealSourcePathUri(fileForTransformedMediaUri);

                            // The media size is re-read from the new file, while the original file
                            // size keeps the capture's size.
                            mediaImportData.setMediaFileSize(UFS.getFileSize(this, fileForTransformedMediaUri));
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }

                    if (bitmap != null)
                    {
                        try
                        {
                            bitmap.recycle();
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                    }
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
            mediaImportData.setOrientation(rotation);
        }
        else
        {
            // For storage-saver videos, the saved percentage comes from the downscale code, and
            // the original size is derived from it. For example, 40 percent saved gives factor 1 /
            // 0.60 ≈ 1.667, so a 6 MB file records an original size of about 10 MB.
            if (mediaImportData.sizeReductionForStorageSaverModeNeeded)
            {
                mediaImportData.addFlagImported(2);
                mediaImportData.setImportSource("Garrovik Fast Camera SSM");


                final int percentToSave = BitmapUtils.mapDownscaleFactorCodeToVideoCompressionPercentage(AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode));
                mediaImportData.setPercentsSavedByDownscaling(percentToSave);

                final float factor = 1.0F / ((100 - percentToSave) / 100.0F);

                mediaImportData.setDownscaleFactor(factor);
                mediaImportData.setOriginalFileSize((long) (factor * mediaImportData.getMediaFileSize()));


                mediaImportData.sizeReductionForStorageSaverModeApplied = mediaImportData.isDownscaled();

            }
        }
        return mediaImportData.bitmapTransformationApplied;
    }


    /**
     * Records the chosen downscale code and its JPEG quality in the import data, then shrinks the
     * bitmap by the factor from getBitmapDownscaleFactor. Factors below 1.01 return the input
     * unchanged and set no factor. The real factor and percentage come from byte counts:
     * 48,000,000 bytes shrunk to 12,000,000 gives a real factor of 4.0 and 75 percent saved.
     */
    private Bitmap downscaleBitmap(Bitmap input, MediaImportData mediaImportData)
    {
        int desiredFactorCode = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);

        if (mediaImportData != null)
        {
            mediaImportData.setDownscaleFactorCode(desiredFactorCode);
            mediaImportData.setJpegCompressionQualityFactorInPercent(BitmapUtils.mapDownscaleFactorCodeToJpegCompressionQualityFactor(desiredFactorCode));
        }

        float factor = getBitmapDownscaleFactor(input, desiredFactorCode);

        if (factor < 1.01F)
        {
            return input;
        }
        else
        {
            if (mediaImportData != null)
            {
                mediaImportData.setDownscaleFactor(factor);
            }
        }

        final int expectedBytes = input.getByteCount();

        final Bitmap downscaledBitmap = BitmapUtils.downscaleBitmap(input, factor );

        if (mediaImportData != null)
        {
            final int actualBytes = downscaledBitmap.getByteCount();
            if (expectedBytes > 0 && actualBytes > 0)
            {
                final float realFactor = (float) expectedBytes / actualBytes;
                mediaImportData.setRealDownscaleFactor(realFactor);

                final int realPercentsSaved = (int) ((expectedBytes - actualBytes) / (float) expectedBytes * 100F);
                mediaImportData.setPercentsSavedByDownscaling(realPercentsSaved);
            }
        }
        return downscaledBitmap;
    }

    /**
     * Maps the code to a factor. For the code that means "reduce to screen size", the factor is
     * the smaller of long side / 1008 and long side / screen long side. For example, a 4000 px
     * photo on a 2400 px screen gives min(3.97, 1.67) = 1.67. If the screen size reads as 0 or
     * less, 1008 is used for it.
     */
    private float getBitmapDownscaleFactor(@NonNull Bitmap inputBitmap, int desiredFactorCode)
    {
        float factor = BitmapUtils.mapDownscaleFactorCodeToDownscaleFactor(desiredFactorCode);

        if (factor == BitmapUtils.downscaleFactorCodeForWhichToReduceToScreenSize())
        {
            int targetSize = 1008;

            int inputBitmapMax = Math.max(inputBitmap.getWidth(), inputBitmap.getHeight());

            Point screenSize = Utils.getScreenSizeReal(this.getWindow());
            int screenBitmapMax = Math.max(screenSize.x, screenSize.y);
            if (screenBitmapMax <= 0)
            {
                screenBitmapMax = targetSize;
            }

            float temp2 = inputBitmapMax / (float) targetSize;

            float temp3 = inputBitmapMax / (float) screenBitmapMax;

            factor = Math.min(temp2, temp3);
        }
        return factor;
    }

    /**
     * Creates the listener once and enables it on each call, for example again after returning
     * from the system camera. Each change stores the rotation. Outside recording, it shows or
     * hides the thumbnail frame and rotates the buttons so their icons stay upright. The first
     * callback and a stored last angle of 180 skip the animation.
     */
    private void enableOrientationListener()
    {
        if (orientationListener == null)
        {
            final boolean[] activityJustStarted = {true};
            final int[] lastRotation = {0};

            orientationListener = new SimpleOrientationListener(this)
            {
                @Override
                public void onSimpleOrientationChanged(int orientation)
                {
                    // Stored even while recording, so the next capture still uses the true device
                    // rotation.
                    currentRotation = orientation;

                    if (recordingStarted)
                    {
                        clTopNavigation.setVisibility(View.INVISIBLE);
                        return;
                    }
                    else
                    {
                        {
                            if (mediaItemForThumb != null)
                            {
                                llPreviewImage.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                llPreviewImage.setVisibility(View.INVISIBLE);
                            }
                        }

                        if (!activityJustStarted[0] && lastRotation[0] != 180)
                        {
                            final int duration = 200;

                            // Animates from the previously stored angle to the negated new
                            // rotation; fill-after keeps the buttons at the end angle after the
                            // animation.
                            final RotateAnimation ra = new RotateAnimation(
                                    lastRotation[0] == 0 ? 0 : lastRotation[0],
                                    -currentRotation,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);

                            ra.setDuration(duration);
                            ra.setInterpolator(new LinearInterpolator());
                            ra.setFillEnabled(true);
                            ra.setFillAfter(true);

                            llBackToFolder.startAnimation(ra);
                            llOpenPrecisionCamera.startAnimation(ra);
                            llCameraFlash.startAnimation(ra);
                            llFastCameraSettings.startAnimation(ra);
                            final RotateAnimation ra2 = new RotateAnimation(
                                    lastRotation[0],
                                    -currentRotation,
                                    Animation.RELATIVE_TO_SELF, 0.5f,
                                    Animation.RELATIVE_TO_SELF, 0.5f);


                            ra2.setDuration(duration);
                            ra2.setInterpolator(new LinearInterpolator());
                            ra2.setFillEnabled(true);
                            ra2.setFillAfter(true);

                            llSwitchCamera.startAnimation(ra2);
                            flImagePreview.startAnimation(ra2);
                        }
                    }


                    // The stored angle is the negated rotation, which the next animation uses as
                    // its start.
                    activityJustStarted[0] = false;
                    lastRotation[0] = -currentRotation;
                }
            };
        }
        orientationListener.enable();
    }

    /**
     * Scales the record button from 1.0 to 0.75 over 200 ms when recording starts, and back when
     * it ends.
     */
    void AnimateRecordButton(boolean toSmall)
    {
        final int duration = 200;

        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.75f);

        if (!toSmall)
        {
            anim = ValueAnimator.ofFloat(0.75f, 1.0f);
        }

        anim.setDuration(duration);

        anim.addUpdateListener(animation ->
        {
            bRecord.setScaleX((float) animation.getAnimatedValue());
            bRecord.setScaleY((float) animation.getAnimatedValue());
        });

        anim.start();

    }

    /**
     * Shows the filled lens briefly as tap feedback and restores the outline after 100 ms with
     * async processing, or 200 ms without.
     */
    void AnimateCaptureButton()
    {
        bCapture.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.lens_filled, getTheme()));

        Handler handler = new Handler();
        Runnable rb = () -> bCapture.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.lens, getTheme()));

        int delay = AppConfig.isEnabled(AppFeature.CameraAsyncProcessing) ? 100 : 200;
        handler.postDelayed(rb, delay);
    }

    /**
     * Code 444 is the location request this method issues, so its result just starts the camera.
     * For any other code, nothing happens unless the camera permission is granted. If it is, the
     * camera starts once location was already asked about or is granted; otherwise a
     * non-cancelable dialog offers the location request first. Both dialog buttons record that
     * location was asked about, so the dialog appears only once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 444)
        {
            startCameraXAndShowErrorMessageOnException(mediaType);
            return;
        }


        try
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
            {
                final AppPreferences pref = AppPreferences.getInstance(getApplicationContext());

                if (pref.getBool("LOCATION_PERMISSION_REQUESTED", false))
                {
                    startCameraXAndShowErrorMessageOnException(mediaType);
                    return;
                }

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    startCameraXAndShowErrorMessageOnException(mediaType);
                    return;
                }

                MaterialDialog locationPermissionDialog = new MaterialDialog.Builder(this)
                        .title(R.string.import_media_location_permission_title)
                        .content(R.string.import_media_location_permission_text)
                        .positiveText(R.string.import_media_location_permission_positive)
                        .negativeText(R.string.import_media_location_permission_negative)
                        .cancelable(false)
                        .onPositive((dialog, which) ->
                        {
                            requestPermissions(GalleryActivity.LocationPermissions, 444);
                            pref.putBool("LOCATION_PERMISSION_REQUESTED", true);
                        })
                        .onNegative((dialog, which) ->
                        {
                            pref.putBool("LOCATION_PERMISSION_REQUESTED", true);
                            startCameraXAndShowErrorMessageOnException(mediaType);
                        })
                        .build();

                try
                {
                    locationPermissionDialog.show();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                    startCameraXAndShowErrorMessageOnException(mediaType);
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            Utils.ShowToastMessage(this, R.string.camera_error_title);
        }
    }

    /**
     * Shuts down both executor groups. If a system camera request is still marked pending and its
     * URI is set, the captured file is imported here under the same paywall rules as in
     * onActivityResult, and the pending mark is cleared.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();


        execServiceWithUnlimitedThreadsForCameraTasks.shutdown();
        execServicesForAddingMediaItems.shutdown();

        AppPreferences pref = AppPreferences.getInstance(this);

        if(pref.getBool("CAMERA_REQUEST", false) && null != cameraLastRequestUri)
        {
            boolean cameraUnlocked = false;
            try
            {
                if (IAP.userHasPurchasedProVersionOrIsSubscriber(this))
                {
                    cameraUnlocked = true;
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            // Without pro or a subscription and with the free trial used up, the pending capture
            // is dropped and the paywall dialog is shown instead.
            if (!cameraUnlocked && IAP.isCameraFreeTrialExpired(this))
            {
                ClearPendingCameraRequest();
                ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            }
            else
            {
                SaveMediaFromOSCamera("Garrovik OS Camera OnDestroy");
                ClearPendingCameraRequest();

                if (!cameraUnlocked)
                {
                    IAP.decrementCameraFreeTrialCount(this);
                }
            }
        }
    }

    /**
     * Removes both pending-request keys, so neither onDestroy nor a later result imports the same
     * capture again.
     */
    private void ClearPendingCameraRequest()
    {
        final AppPreferences pref = AppPreferences.getInstance(this);
        pref.remove("CAMERA_REQUEST");
        pref.remove("CAMERA_REQUEST_URI");
    }

    /**
     * Marked before the system camera is launched, so onDestroy can still import the file if this
     * activity is destroyed before the result comes back.
     */
    private void SetPendingCameraRequest()
    {
        final AppPreferences pref = AppPreferences.getInstance(this);
        pref.putBool("CAMERA_REQUEST", true);
    }

    /**
     * Clears the corner thumbnail and reloads it; when no item was captured here yet, the folder's
     * first item is used.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        ivThumbnail.setImageDrawable(null);
        llPreviewImage.setVisibility(View.INVISIBLE);

        if (null == mediaItemForThumb)
        {
            mediaItemForThumb = UFS.currentLocation().apiGetFirstMediaItemOfSimpleFolder(this, currentFolderId);
        }
        showThumbnailOfFirstMediaItemInFolder();
    }

    private void showThumbnailOfFirstMediaItemInFolder()
    {
        MediaItem mediaItem = mediaItemForThumb;
        if (mediaItem != null)
        {
            showThumbnail(mediaItem);
        }
    }

    /**
     * Requests the process camera provider when either the future or the provider is missing. Its
     * listener runs on the main executor: it stores the provider, then starts the camera if all
     * permissions are granted, or requests them. A later call with both present does nothing,
     * which lets startCameraX go on to bind.
     */
    private void ensureCameraProviderIsInitialized(int desiredMediaType)
    {
        if ((cameraProviderFuture == null || cameraProvider == null))
        {
            cameraProviderFuture = null;
            cameraProvider = null;

            cameraProviderFuture = ProcessCameraProvider.getInstance(this);
            cameraProviderFuture.addListener(() ->
            {
                try
                {
                    cameraProvider = cameraProviderFuture.get();

                    if (allPermissionsGranted())
                    {
                        startCameraXAndShowErrorMessageOnException(desiredMediaType);
                    }
                    else
                    {
                        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, REQUEST_CODE_PERMISSIONS);
                    }

                }
                catch (ExecutionException | InterruptedException e)
                {
                    GAT.SendExceptionEvent(e);
                    Utils.ShowToastMessage(this, R.string.camera_error_title);
                }
            }, getActivityMainExecutor());
        }
    }

    /**
     * Returns false at the first missing permission out of camera, storage write and audio.
     */
    private boolean allPermissionsGranted()
    {
        for (String permission : REQUIRED_PERMISSIONS)
        {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Frames are closed at once so the analysis pipeline does not stall waiting for them.
     */
    @Override
    public void analyze(@NonNull ImageProxy image)
    {
        image.close();
    }

    Executor getActivityMainExecutor()
    {
        return ContextCompat.getMainExecutor(this);
    }

    /**
     * Back press first sends a GAT event. With captures still pending, it leaves through the
     * waiting spinner, which later performs the back press itself.
     */
    @Override
    protected void handleBackPressed()
    {
        GAT.sendEvent(fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast, GAT.ACT_OnBackButton);

        if (numberOfItemsCapturedButNotYetSaved.get() > 0)
        {
            LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(R.id.llBackToFolder);
        }
        else
        {
            super.handleBackPressed();
        }
    }

    /**
     * Prepares the controls for a mode and forces a new provider fetch, whose listener rebinds the
     * camera. Video mode turns take-similar off, because the reference overlay only applies to
     * photos.
     */
    void switchCamera(int desiredMediaType)
    {
        if (desiredMediaType > 1)
        {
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

        cameraProviderFuture = null;
        ensureCameraProviderIsInitialized(desiredMediaType);
    }


    /**
     * Fetches the item's thumbnail URI on the pool and draws it on the UI thread. Drawing is
     * skipped if the activity is finishing or destroyed by then. Glide caching is disabled so a
     * new thumbnail at a reused URI is reloaded, and the current drawable stays as placeholder
     * until the new one loads.
     */
    @SuppressLint("NewApi")
    void showThumbnail(MediaItem mediaItem)
    {
        if (mediaItem == null)
        {
            GAT.SendExceptionEvent(new Exception(ERROR_ShowThumbnail_Called_With_Null));
            hideThumbnail();
            return;
        }

        if (ivThumbnail == null || llPreviewImage == null)
        {
            return;
        }

        try
        {
            Utils.runAsync(() ->
            {
                Uri thumbUri = UFS.currentLocation().apiFetchReadAccessUriOfMediaThumbnailFile(this, mediaItem);


                if (null != thumbUri)
                {
                    runOnUiThread(() ->
                    {
                        if(ivThumbnail == null || ivThumbnail.getContext() == null)
                        {
                            return;
                        }
                        final Context context = ivThumbnail.getContext();
                        if(context instanceof Activity)
                        {
                            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                            {
                                return;
                            }
                        }

                        ivThumbnail.setRotation(mediaItem.getOrientation());
                        llPreviewImage.setVisibility(View.VISIBLE);


                        RequestOptions requestOptions = new RequestOptions()
                                .diskCacheStrategy(DiskCacheStrategy.NONE);

                        RequestBuilder<Drawable> requestBuilder = Glide.with(ivThumbnail)
                                .load(thumbUri)
                                .apply(requestOptions)
                                .skipMemoryCache(true)
                                .transform(new RoundedCorners(4))
                                .placeholder(ivThumbnail.getDrawable())
                                .dontAnimate()
                                .centerCrop();

                        requestBuilder.into(ivThumbnail);
                        showVideoDurationOrPhotoStorageSaving(mediaItem);
                    });
                }
            }, execServiceWithUnlimitedThreadsForCameraTasks);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            hideThumbnail();
        }
    }

    /**
     * Draws the take-similar reference item with its stored orientation and then shows the overlay
     * and its stop button. It does nothing for a null URI or a finishing activity.
     */
    private void asyncShowMedia(ImageView thumb, Uri imageUri, int orientation, boolean skipCache)
    {
        if (thumb == null || thumb.getContext() == null || imageUri == null)
        {
            return;
        }

        final Context context = thumb.getContext();
        if(context instanceof Activity)
        {
            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
            {
                return;
            }
        }

        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.NONE);

        RequestBuilder<Drawable> requestBuilder = Glide.with(thumb)
                .load(imageUri)
                .transform(new RotateBitmapTransform(orientation))
                .apply(requestOptions)
                .skipMemoryCache(skipCache)
                .dontAnimate();

        requestBuilder.into(thumb);

        llStopSimilarPhotoMode.setVisibility(View.VISIBLE);
        ivTakeSimilar.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the preview bitmap as the corner thumbnail right after the shutter tap, rotated to the
     * current device rotation. When the storage-saver code reaches the threshold given by
     * BitmapUtils, the bitmap is first shrunk by 1.1 times the mapped factor. It returns false if
     * nothing was drawn.
     */
    @SuppressLint("NewApi")
    private boolean showTemporaryPhotoThumbnail(Bitmap bitmap)
    {
        if (previewView == null || ivThumbnail == null || llPreviewImage  == null || bitmap == null)
        {
            return false;
        }

        try
        {
            if (fastCameraStorageSaverModeEnabled())
            {
                final int desiredDownscaleFactorCode = AppConfig.getInt(UserPreference.DownscalingFactorOfStorageSaverMode);
                if (desiredDownscaleFactorCode >= BitmapUtils.downscaleFactorCodeFromWhichOnToDownscaleTemporaryThumbnail())
                {
                    bitmap = BitmapUtils.downscaleBitmap(bitmap, 1.1F * BitmapUtils.mapDownscaleFactorCodeToDownscaleFactor(desiredDownscaleFactorCode));
                }
            }

            {
                if (ivThumbnail == null || ivThumbnail.getContext() == null)
                {
                    return false;
                }
                ivThumbnail.setRotation(currentRotation);
                llPreviewImage.setVisibility(View.VISIBLE);

                final Context context = ivThumbnail.getContext();
                if(context instanceof Activity)
                {
                    if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                    {
                        return false;
                    }
                }

                RequestOptions requestOptions = new RequestOptions();
                requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);

                RequestBuilder<Drawable> requestBuilder = Glide.with(ivThumbnail)
                        .load(bitmap)
                        .apply(requestOptions)
                        .skipMemoryCache(true)
                        .transform(new RoundedCorners(4))
                        .dontAnimate()
                        .centerCrop();

                requestBuilder.into(ivThumbnail);
                // A temporary thumbnail has no saved-size figure yet, so the label is cleared.
                tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                return true;
            }

        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
            return false;
        }
    }

    /**
     * Under the thumbnail, a video shows its duration when the feature allows it; a storage-saver
     * photo shows the saved percentage as a negative value.
     */
    void showVideoDurationOrPhotoStorageSaving(MediaItem mediaItem)
    {
        if (mediaItem == null)
        {
            return;
        }

        try
        {
            if (mediaItem.isVideo())
            {
                if (AppConfig.isEnabled(AppFeature.ShowVideoDurationOnFastCameraThumbnails))
                {
                    tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatVideoDurationAsText(mediaItem.getDuration()));
                }
                else
                {
                    tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                }
            }
            else
            {
                if (mediaItem.isDownscaledByStorageSaverMode())
                {
                    tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatPercentageAsText(-mediaItem.getIntPercentsSavedByStorageSaverMode(), true));
                }
                else
                {
                    tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
                }
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    void hideThumbnail()
    {
        if (llPreviewImage != null)
        {
            try
            {
                llPreviewImage.setVisibility(View.INVISIBLE);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }


    /**
     * Handles a tap on a mode entry. Positions 0 and 3 and the already selected position are
     * ignored, so only a change between 1 (photo) and 2 (video) goes through. The list scrolls to
     * 3 for video and to 0 for photo, the camera is rebound for the new media type, and a swipe or
     * tap GAT event is sent.
     */
    @SuppressLint("NonConstantResourceId")
    void OnCaptureModeTextViewClickListener(View view)
    {
        final int viewPosition = (int) view.getTag(R.id.captureMode_viewPositionTextView);

        if (viewPosition == 0 || viewPosition == 3 || currentPosition == viewPosition)
        {
            return;
        }

        final String cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;

        captureModeAdapter.ResetCaptureModeTextViewsColor();
        TextView selected = (TextView) view;
        selected.setTextColor(getResources().getColor(R.color.color_picker_yellow, getTheme()));
        captureModeRecyclerView.smoothScrollToPosition(viewPosition == 2 ? 3 : 0);

        currentPosition = viewPosition;
        mediaType = viewPosition == 2 ? 2 : 1;


        switchCamera(mediaType);

        if (captureModeAdapterClickFromSwiping)
        {
            if (MediaType.isImage(mediaType))
            {
                GAT.sendEvent(cat, GAT.ACT_SwipeToPhotoMode);
            }
            else
            {
                GAT.sendEvent(cat, GAT.ACT_SwipeToVideoMode);
            }
        }
        else
        {
            if (MediaType.isImage(mediaType))
            {
                GAT.sendEvent(cat, GAT.ACT_TapToPhotoMode);
            }
            else
            {
                GAT.sendEvent(cat, GAT.ACT_TapToVideoMode);
            }
        }
        captureModeAdapterClickFromSwiping = false;
    }

    /**
     * Central click handler. Capture, record and scan taps check the purchase and trial state
     * before acting; the exits wait for pending imports; the lens switch rebinds at once and
     * recovers from failure.
     */
    @Override
    public void onClick(View v)
    {
        AppPreferences.getInstance(this);
        final int viewId = v.getId();
        String cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;

        switch (viewId)
        {

            case R.id.llCameraFlash:
                GAT.sendEvent(cat, GAT.ACT_TapFlash);
                if (AppConfig.isEnabled(AppFeature.CameraFlash))
                {
                    onTapFlashButton();
                }
                break;

            // The media view is opened only after all captures from this screen are imported, so
            // it does not miss them.
            case R.id.ivThumbnail:
                GAT.sendEvent(cat, GAT.ACT_TapThumbnail);
                if (numberOfItemsCapturedButNotYetSaved.get() < 1)
                {
                    StartMediaActivityFromFastCamera();
                }
                else
                {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;

            // Without pro or a subscription, each photo uses one free trial unit: the
            // storage-saver trial when storage saver is on, otherwise the camera trial. Users with
            // pro but no active subscription still use the storage-saver trial for storage-saver
            // photos. An expired trial shows the matching paywall and takes no photo.
            case R.id.bCapture:
                GAT.sendEvent(cat, GAT.ACT_TapCapturePhoto);

                boolean cameraUnlocked = false;
                boolean cameraSSMUnlocked = false;

                try
                {
                    cameraUnlocked = IAP.userHasPurchasedProVersionOrIsSubscriber(this);
                    cameraSSMUnlocked = IAP.userHasActiveSubscription();
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }

                boolean trialExpired = IAP.isCameraSSMFreeTrialExpired(this);
                if (!cameraUnlocked)
                {
                    if (fastCameraStorageSaverModeEnabled())
                    {
                        if (trialExpired)
                        {
                            ShowPreSubscriptionPaywallInfoDialogFastCameraSSM();
                            return;
                        }
                        else
                        {
                            IAP.decrementCameraSSMFreeTrialCount(this);
                        }
                    }
                    else
                    {
                        if (IAP.isCameraFreeTrialExpired(this))
                        {
                            ShowPreSubscriptionPaywallInfoDialogFastCamera();
                            return;
                        }
                        else
                        {
                            IAP.decrementCameraFreeTrialCount(this);
                        }
                    }
                }
                else
                {
                    if (!cameraSSMUnlocked)
                    {
                        if (fastCameraStorageSaverModeEnabled())
                        {
                            if (trialExpired)
                            {
                                ShowPreSubscriptionPaywallInfoDialogFastCameraSSM();
                                return;
                            }
                            else
                            {
                                IAP.decrementCameraSSMFreeTrialCount(this);
                            }
                        }
                    }
                }

                capturePhoto();

                // The sound plays after capturePhoto returns, which may be before the image is
                // actually taken.
                if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                {
                    cameraSound.play(MediaActionSound.SHUTTER_CLICK);
                }

                break;

            case R.id.bRecord:
                // A tap while idle checks the camera trial and starts recording. A tap while
                // recording stops it; the flag is cleared at once and the Finalize event then
                // saves the file.
                if (!recordingStarted)
                {
                    GAT.sendEvent(cat, GAT.ACT_TapCaptureVideo);
                    boolean cameraUnlockedForVideoRecording = false;

                    try
                    {
                        if (IAP.userHasPurchasedProVersionOrIsSubscriber(this))
                        {
                            cameraUnlockedForVideoRecording = true;
                        }
                    }
                    catch (Exception e)
                    {
                        GAT.SendExceptionEvent(e);
                    }

                    if (!cameraUnlockedForVideoRecording)
                    {
                        if (IAP.isCameraFreeTrialExpired(this))
                        {
                            ShowPreSubscriptionPaywallInfoDialogFastCamera();
                            return;
                        }
                        IAP.decrementCameraFreeTrialCount(this);
                    }

                    recordVideo();
                    if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                    {
                        cameraSound.play(MediaActionSound.START_VIDEO_RECORDING);
                    }
                }
                else
                {
                    recording.stop();
                    recordingStarted = false;
                    if (AppConfig.isEnabled(AppFeature.CameraSounds, UserPreference.CameraSounds))
                    {
                        cameraSound.play(MediaActionSound.STOP_VIDEO_RECORDING);
                    }
                    GAT.sendEvent(cat, GAT.ACT_TapCaptureVideoStop);
                }
                break;

            // Document scanning needs an active subscription or a remaining scanner trial unit;
            // each allowed scan without a subscription uses one unit.
            case R.id.bScanDocs:
                GAT.sendEvent(GAT.CAT_DocScanner, GAT.ACT_TapDocScanner);

                boolean scannerUnlocked = false;
                try
                {
                    if (IAP.userHasActiveSubscription())
                    {
                        scannerUnlocked = true;
                    }
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
                if (!scannerUnlocked)
                {
                    if (IAP.isDocScannerFreeTrialExpired(this))
                    {
                        ShowPreSubscriptionPaywallInfoDialogDocScanner();
                        return;
                    }
                    else
                    {
                        IAP.decrementDocScannerFreeTrialCount(this);
                    }
                }
                scanDocs();
                break;

            // startCameraX runs synchronously here because the provider already exists, so binding
            // errors land in the catch. There the lens flag is flipped back and an error dialog is
            // shown. A missing front camera gets its own message instead of a GAT report.
            case R.id.bSwitchCameraLens:
                GAT.sendEvent(cat, GAT.ACT_TapSwitchCamera);
                try
                {
                    isBackCamera = !isBackCamera;
                    startCameraX(mediaType);
                    setSwitchLensButton();
                }
                catch (Exception e)
                {
                    boolean triedFrontCamera = !isBackCamera;
                    isBackCamera = !isBackCamera;

                    if (triedFrontCamera && e instanceof IllegalArgumentException && e.toString().contains("No available camera can be found"))
                    {
                        MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                                .title(R.string.camera_error_title)
                                .content(R.string.fast_camera_err_no_front_camera_text)
                                .positiveText(R.string.dialog_fast_camera_positive)
                                .cancelable(true)
                                .build();

                        try
                        {
                            errorDialog.show();
                        }
                        catch (Exception e2)
                        {
                            GAT.SendExceptionEvent(e2);
                        }
                    }
                    else
                    {
                        GAT.SendExceptionEvent(e);

                        MaterialDialog errorDialog = new MaterialDialog.Builder(this)
                                .title(R.string.camera_error_title)
                                .content(R.string.fast_camera_err_error_switching_camera_text)
                                .positiveText(R.string.dialog_fast_camera_positive)
                                .cancelable(true)
                                .build();

                        try
                        {
                            errorDialog.show();
                        }
                        catch (Exception e2)
                        {
                            GAT.SendExceptionEvent(e2);
                        }
                    }
                }
                break;

            // The first tap shows an info dialog and records the milestone. Later taps increment a
            // start counter; from the second counted start the shortcut hint dialog is shown once,
            // launching from its positive button. Example: tap 2 counts 1 and launches directly,
            // and tap 3 counts 2 and shows the hint. Once the hint has been shown, every tap
            // launches directly.
            case R.id.llOpenPrecisionCamera:
                GAT.sendEvent(cat, GAT.ACT_TapOSCamera);
                if (AppConfig.isReached(BehaviourMilestone.FirstPrecisionCameraOpen))
                {
                    if (AppConfig.isShown(FunctionalityHint.HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera))
                    {
                        PrepareForOSCameraRequest(mediaType);
                        break;
                    }

                    AppConfig.increment(AppCounter.NrOfTimesPrecisionCameraStarted);

                    if (AppConfig.getInt(AppCounter.NrOfTimesPrecisionCameraStarted) > 1)
                    {
                        MaterialDialog midDialog = new MaterialDialog.Builder(this)
                                .title(R.string.dialog_precision_camera_shortcut_title)
                                .content(R.string.dialog_precision_camera_shortcut_text)
                                .positiveText(R.string.dialog_precision_camera_positive)
                                .cancelable(true)
                                .onPositive((dialog, which) ->
                                {
                                    PrepareForOSCameraRequest(mediaType);
                                })
                                .build();
                        try
                        {
                            midDialog.show();
                            AppConfig.setIsShown(FunctionalityHint.HowToChangeTheCameraButtonInGalleryToStartPrecisionCamera);
                            GAT.sendEvent(cat, GAT.ACT_ShowOSCameraShortcutHint);
                        }
                        catch (Exception e)
                        {
                            GAT.SendExceptionEvent(e);
                        }
                        break;
                    }
                    PrepareForOSCameraRequest(mediaType);
                    break;
                }
                MaterialDialog fcDialog = new MaterialDialog.Builder(this)
                        .title(R.string.dialog_precision_camera_title)
                        .content(R.string.dialog_precision_camera_text)
                        .positiveText(R.string.dialog_precision_camera_positive)
                        .cancelable(true)
                        .onPositive((dialog, which) ->
                        {
                            PrepareForOSCameraRequest(mediaType);
                        })
                        .build();
                try
                {
                    fcDialog.show();
                    AppConfig.setIsReached(BehaviourMilestone.FirstPrecisionCameraOpen);
                    GAT.sendEvent(cat, GAT.ACT_ShowOSCameraInfo);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
                break;

            case R.id.llFastCameraSettings:
                GAT.sendEvent(cat, GAT.ACT_TapCamSettings);
                onTapSettingsButton();
                break;

            // The back press runs only when nothing is pending; otherwise the waiting spinner
            // performs it afterwards.
            case R.id.llBackToFolder:
                GAT.sendEvent(cat, GAT.ACT_TapDone);
                if (numberOfItemsCapturedButNotYetSaved.get() < 1)
                {
                    getOnBackPressedDispatcher().onBackPressed();
                }
                else
                {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;


            case R.id.llFolderName:
                GAT.sendEvent(cat, GAT.ACT_TapFolderName);
                if (numberOfItemsCapturedButNotYetSaved.get() < 1)
                {
                    FinishOnTapOnFolderName();
                }
                else
                {
                    LeaveActivityOnlyAfterAllPendingCapturedItemsHaveBeenSaved(viewId);
                }
                break;


            // Clears the reference item and rebinds through switchCamera, so the next startCameraX
            // no longer loads the overlay.
            case R.id.llStopSimilarPhotoMode:
                GAT.sendEvent(cat, GAT.ACT_TapStopSimilarPhotoMode);
                takeSimilarPictureEnabled = false;
                similarMediaItemId = -1;
                ivTakeSimilar.setVisibility(View.GONE);
                llStopSimilarPhotoMode.setVisibility(View.INVISIBLE);
                switchCamera(mediaType);
                break;
        }
    }

    private SimpleOrientationListener orientationListener = null;


    /**
     * Both volume keys act as the shutter of the current mode, going through onClick with the same
     * paywall checks as a button tap; returning true keeps the volume from changing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:

                if (mediaType == 2)
                {
                    onClick(bRecord);
                }
                else
                {
                    onClick(bCapture);
                }
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Imports one scanned page. The scanner's image is copied into a temp file behind a provider
     * URI, and a doc-scan state with no stamp and no mirroring is built. The page then goes
     * through date, transformations, geolocation and the importer on the calling thread. Temp
     * files are deleted in finally, so they go even when the import throws.
     */
    private void saveMediaFromDocumentScanner(String importSource, int mediaType, Uri imgUri)
    {
        if (imgUri == null)
        {
            return;
        }

        File tempMediaFile = null;

        try
        {
            tempMediaFile = Utils.createTempMediaFileInDir(mediaType, appInternalPicturesDirTemp);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        if (tempMediaFile == null)
        {
            return;
        }

        final Uri originalCameraFileUri = FileProviderManager.GetProviderUri(this, tempMediaFile.getAbsolutePath());

        if (originalCameraFileUri == null)
        {
            return;
        }

        UFS.copyFileAndLetOSSetLastModifiedDate(this, imgUri, originalCameraFileUri, null);

        MediaItem createdMediaItem = null;

        CameraStateAtTimeOfCapture stateAtTimeOfCapture = cameraStateAtTimeOfCapture(mediaType, false, false, tempMediaFile);
        stateAtTimeOfCapture.docScan = true;
        stateAtTimeOfCapture.bitmapDateAndTimeStampNeeded = false;
        stateAtTimeOfCapture.bitmapMirroringNeeded = false;


        MediaImportData mediaImportData = getMediaImportDataFromFastCameraFile(stateAtTimeOfCapture, importSource);


        try
        {
            setDateTaken(mediaImportData);

            applyTransformations(mediaImportData);

            mediaImportData.setGeolocation(metadata.getLocation());

            // Cleared before importing, so a failed import does not leave the thumbnail pointing
            // at an older item.
            mediaItemForThumb = null;

            createdMediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);


            if (createdMediaItem != null && createdMediaItem.isMediaFileNull())
            {
                createdMediaItem = null;
            }

            if (createdMediaItem != null)
            {

                mediaItemForThumb = createdMediaItem;
                // When the importer provides a thumbnailResultLocationFuture, the corner thumbnail
                // is refreshed once that future completes.
                if (mediaImportData.thumbnailResultLocationFuture != null)
                {
                    mediaImportData.thumbnailResultLocationFuture.thenRunAsync(this::showThumbnailOfFirstMediaItemInFolder);
                }


                Importer.addGATEvent("-", mediaImportData.getMediaType());
                Importer.addGATEvent("-", mediaImportData.getMediaType(), GAT.CAT_DocScanner);
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
        finally
        {
            cleanUpTempFiles(mediaImportData);
        }
    }

    /**
     * Deletes the import's temp files. If a thumbnail future exists, deletion waits for the first
     * such future, because thumbnail work may still read the files. Without any future, the files
     * are deleted at once.
     */
    private void cleanUpTempFiles(final MediaImportData mediaImportData)
    {
        if (mediaImportData == null)
        {
            return;
        }

        final Uri originalCameraFileUri = mediaImportData.getCameraFileUri();
        final Uri mediaFileUri = mediaImportData.getMediaFileUri();
        final Uri rawMediaFileUri = mediaImportData.getRawMediaFileUri();

        // Deletion waits for pending thumbnail work that may still read these files
        if (mediaImportData.thumbnailResultFuture != null)
        {
            mediaImportData.thumbnailResultFuture.thenRunAsync(() -> {

                cleanUpTempFiles(originalCameraFileUri, mediaFileUri, rawMediaFileUri);

            });
        }
        else if (mediaImportData.thumbnailResultUriFuture != null)
        {
            mediaImportData.thumbnailResultUriFuture.thenRunAsync(() -> {

                cleanUpTempFiles(originalCameraFileUri, mediaFileUri, rawMediaFileUri);

            });
        }
        else if (mediaImportData.thumbnailResultLocationFuture != null)
        {
            mediaImportData.thumbnailResultLocationFuture.thenRunAsync(() -> {

                cleanUpTempFiles(originalCameraFileUri, mediaFileUri, rawMediaFileUri);

            });
        }
        else
        {
            cleanUpTempFiles(originalCameraFileUri, mediaFileUri, rawMediaFileUri);
        }
    }

    /**
     * Deletes up to three files, skipping a URI equal to the one before it, so a file used for
     * several roles is deleted only once.
     */
    private void cleanUpTempFiles(final Uri originalCameraFileUri, final Uri mediaFileUri, final Uri rawMediaFileUri)
    {

        if (null != originalCameraFileUri)
        {
            FileHelper.TryDeleteByUri(this, originalCameraFileUri);
        }
        if (null != mediaFileUri && !mediaFileUri.equals(originalCameraFileUri))
        {
            FileHelper.TryDeleteByUri(this, mediaFileUri);
        }
        if (null != rawMediaFileUri && !rawMediaFileUri.equals(mediaFileUri))
        {
            FileHelper.TryDeleteByUri(this, rawMediaFileUri);
        }
    }

    /**
     * Replaces the date taken with the one read from the media file. On failure it keeps the
     * previous value, which is the file's last-modified time set when the file fields were filled.
     */
    private void setDateTaken(MediaImportData mediaImportData)
    {
        long dateTaken = mediaImportData.getDateTaken();

        try
        {
            dateTaken = UFS.FileDate.getMediaDateTaken(this, mediaImportData.getMediaFileUri());
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }

        mediaImportData.setDateTaken(dateTaken);
    }

    /**
     * Draws the freshly created thumbnail bitmap in the corner, rotated to the current device
     * rotation, and shows the video duration under it when one is known; it returns quietly for a
     * failed result or a finishing activity.
     */
    void showThumbnail(@NonNull MediaImportData mediaImportData, ThumbnailResult thumbnailResult)
    {
        if (null == ivThumbnail || null == llPreviewImage || null == thumbnailResult || !thumbnailResult.success)
        {
            return;
        }

        try
        {
            if(ivThumbnail.getContext() == null)
            {
                return;
            }

            final Context context = ivThumbnail.getContext();
            if(context instanceof Activity)
            {
                if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing())
                {
                    return;
                }
            }


            ivThumbnail.setRotation(currentRotation);
            llPreviewImage.setVisibility(View.VISIBLE);

            RequestOptions requestOptions = new RequestOptions();
            requestOptions = requestOptions.diskCacheStrategy(DiskCacheStrategy.NONE);

            RequestBuilder<Drawable> requestBuilder = Glide.with(ivThumbnail)
                    .load(thumbnailResult.thumbnailBitmap)
                    .apply(requestOptions)
                    .skipMemoryCache(true)
                    .transform(new RoundedCorners(4))
                    .dontAnimate()
                    .centerCrop();

            requestBuilder.into(ivThumbnail);
            if (MediaType.isVideo(mediaImportData.getMediaType()) && mediaImportData.getVideoDuration() > 0)
            {
                tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText(Utils.formatVideoDurationAsText(mediaImportData.getVideoDuration()));

            }
            else
            {
                tvVideoThumbnailDurationOrPhotoSSMPercentsSaved.setText("");
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Launches the system camera app with a temp file behind a provider URI as the output and
     * grants it read and write access. The request is marked pending in preferences before
     * launching. Request code 12 brings the result back to onActivityResult. If no app can handle
     * the intent, the pending mark is cleared and an info dialog is shown.
     */
    void StartOSCameraRequest(int mediaTypeToBeCaptured)
    {
        cameraLastRequestTimestamp = LocalTime.getLocalTime();
        cameraLastRequestMediaType = mediaTypeToBeCaptured;

        try
        {
            cameraLastRequestFile = Utils.createTempMediaFileInDir(mediaTypeToBeCaptured, appInternalPicturesDirTemp);
            cameraLastRequestUri = FileProviderManager.GetProviderUri(this, cameraLastRequestFile.getAbsolutePath());

            String action;
            if (MediaType.isVideo(mediaTypeToBeCaptured))
            {
                action = MediaStore.ACTION_VIDEO_CAPTURE;
            }
            else
            {
                action = MediaStore.ACTION_IMAGE_CAPTURE;
            }
            Intent cameraIntent = new Intent(action);

            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraLastRequestUri);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            SetPendingCameraRequest();

            try
            {
                WillStartNonHandledActivity();

                startActivityForResult(cameraIntent, 12);

                try
                {
                    // A short toast names the mode and is cancelled after 500 ms.
                    Toast tt = Toast.makeText(this, getString(R.string.dialog_precision_camera_title), Toast.LENGTH_SHORT);
                    tt.show();
                    Handler handler = new Handler();
                    handler.postDelayed(tt::cancel, 500);
                }
                catch (Exception e)
                {
                    GAT.SendExceptionEvent(e);
                }
            }
            catch (ActivityNotFoundException | SecurityException e)
            {
                ClearPendingCameraRequest();

                Utils.ShowInfoMaterialDialog(this, getString(R.string.camera_error_title), getString(R.string.camera_error_text));
            }
            catch (Exception e)
            {

                ClearPendingCameraRequest();

                GAT.SendExceptionEvent(e);
            }
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);
        }
    }

    /**
     * Flips the flash and applies it to the live ImageCapture without rebinding; it does nothing
     * until startCameraX has built an ImageCapture.
     */
    private void onTapFlashButton()
    {
        if (imageCapture != null)
        {
            flashEnabled = !flashEnabled;
            imageCapture.setFlashMode(flashEnabled ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF);

            final String cat = fastCameraStorageSaverModeEnabled() ? GAT.CAT_CameraFastSSM : GAT.CAT_CameraFast;
            if (flashEnabled)
            {
                GAT.sendEvent(cat, GAT.ACT_TurnFlashOn);
            }
            else
            {
                GAT.sendEvent(cat, GAT.ACT_TurnFlashOff);
            }
            setFlashButton();

        }
    }

    private void onTapSettingsButton()
    {
        FastCameraSettingsDialog midDialog = new FastCameraSettingsDialog(this);
        midDialog.ShowActionDialog(this);
    }

    /**
     * Returns from the system camera (code 12), the media view (51) or a purchase flow (76 or 82).
     * Orientation is forced to portrait and the orientation listener re-enabled first for every
     * result. A cancelled result ends handling at once, and for 76 and 82 it also empties the
     * internal cache and pictures directories.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        enableOrientationListener();

        if(resultCode == RESULT_CANCELED)
        {

            if(requestCode == 76 || requestCode == 82)
            {
                UnlockingPremiumFailed();
            }
            return;
        }

        // A stored non-empty URI string replaces cameraLastRequestUri. The pending mark is cleared
        // before saving, so onDestroy does not import the same capture again. Saving needs pro, a
        // subscription or a remaining trial unit, and a unit is used only when not unlocked.
        if(requestCode == 12)
        {
            final AppPreferences pref = AppPreferences.getInstance(this);


            String uriString = pref.getString("CAMERA_REQUEST_URI", "");
            if(!Utils.nullOrEmpty(uriString))
            {
                cameraLastRequestUri = Uri.parse(uriString);
            }

            ClearPendingCameraRequest();

            boolean cameraUnlocked = false;
            try
            {
                if (IAP.userHasPurchasedProVersionOrIsSubscriber(this))
                {
                    cameraUnlocked = true;
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }

            if (cameraUnlocked || !IAP.isCameraFreeTrialExpired(this))
            {
                SaveMediaFromOSCamera("Garrovik OS Camera");

                if (!cameraUnlocked)
                {
                    IAP.decrementCameraFreeTrialCount(this);
                }
                return;
            }
            else
            {
                ShowPreSubscriptionPaywallInfoDialogPrecisionCamera();
            }
        }

        // The media view may ask to finish through the folder name. Otherwise it hands back the
        // folder, mode and take-similar settings; the photo entry is clicked and the camera
        // rebound with the returned media type.
        if(requestCode == 51)
        {
            if(data != null)
            {
                if(data.getBooleanExtra("tapFoNa",false))
                {
                    FinishOnTapOnFolderName();
                }

                mediaType = data.getIntExtra("mediaType", -1);
                currentFolderId = FolderBasedViewModel.getFolderIdFromIntent(data);


                takeSimilarPictureEnabled = data.getBooleanExtra("TakeSimilarPictureEnabled", false);
                similarMediaItemId = data.getLongExtra("similarMediaItemId", -1L);

                llStopSimilarPhotoMode.setVisibility(View.VISIBLE);
                captureModeAdapter.GetCaptureModeTextViews().get(1).performClick();

                switchCamera(mediaType);
            }
        }
        else if(requestCode == 76 || requestCode == 82)
        {
            UnlockingPremiumWasSuccessful();
        }
    }

    /**
     * After a successful purchase, the capture and record buttons get their click listener again.
     */
    private void UnlockingPremiumWasSuccessful()
    {
        bCapture.setOnClickListener(this);
        bRecord.setOnClickListener(this);
    }

    private void UnlockingPremiumFailed()
    {
        Utils.EmptyAppInternalCacheDir(this);
        Utils.emptyAppInternalPicturesDir(this);
    }

    /**
     * Imports the file the system camera wrote, if the URI and file exist and the file is not
     * empty. It runs date, transformations and the importer on the calling thread, then deletes
     * the temp files. On failure a non-cancelable dialog is shown with the orientation locked
     * until it is closed. The request fields are cleared in finally, so the same file is never
     * imported twice.
     */
    private void SaveMediaFromOSCamera(String importSource)
    {
        if(null == cameraLastRequestUri || null == cameraLastRequestFile || cameraLastRequestFile.length() <= 0)
        {
            return;
        }
        MediaImportData mediaImportData = getMediaImportDataFromFastCameraFile(cameraStateAtTimeOfCapture(cameraLastRequestMediaType, false, false, cameraLastRequestFile), importSource);

        try
        {
            setDateTaken(mediaImportData);

            applyTransformations(mediaImportData);

            mediaItemForThumb = null;
            MediaItem createdMediaItem = Importer.AddMediaItem(this, mediaImportData, execServicesForAddingMediaItems);

            if (createdMediaItem == null || createdMediaItem.isMediaFileNull())
            {
                createdMediaItem = null;
            }

            if (createdMediaItem != null)
            {
                mediaItemForThumb = createdMediaItem;
                if (mediaImportData.thumbnailResultLocationFuture != null)
                {
                    mediaImportData.thumbnailResultLocationFuture.thenRunAsync(this::showThumbnailOfFirstMediaItemInFolder);
                }


                Importer.addGATEvent("-", mediaImportData.getMediaType());
                Importer.addGATEvent("-", mediaImportData.getMediaType(), GAT.CAT_CameraOS);
            }

            cleanUpTempFiles(mediaImportData);
        }
        catch (Exception e)
        {
            GAT.SendExceptionEvent(e);

            cleanUpTempFiles(mediaImportData);

            try
            {
                String text = getString(R.string.dialog_capture_failed_text);
                MaterialDialog.Builder b = new MaterialDialog.Builder(this)
                        .title(getString(R.string.dialog_capture_failed_title))
                        .content(text)
                        .cancelable(false)
                        .positiveText(getString(R.string.dialog_capture_failed_positive))
                        .onPositive((dialog, which) ->
                        {
                            setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
                        });
                Utils.AddDarkThemeToMaterialDialogIfNecessary(this, b);
                MaterialDialog mid = b.build();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                try
                {
                    mid.show();
                }
                catch (Exception e2)
                {
                    GAT.SendExceptionEvent(e2);
                    setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
                }
            }
            catch (Exception e2)
            {
                GAT.SendExceptionEvent(e2);
            }
        }
        finally
        {
            cameraLastRequestUri = null;
            cameraLastRequestFile = null;
        }
    }

    /**
     * Opens the media view on this folder at its first item; request code 51 returns its choices
     * to onActivityResult.
     */
    private void StartMediaActivityFromFastCamera()
    {
        Intent intent = new Intent(this, MediaActivity.class);
        GalleryViewModel.putUseCaseToIntent(intent, 201);

        FolderBasedViewModel.putFolderIdToIntent(intent, currentFolderId);
        intent.putExtra("mediaViewCalledFrom", 1);
        intent.putExtra("mediaViewInitialItemIndex", 0);


        startActivityForResult(intent, 51);
    }

    /**
     * Returns the original intent with tapFoNa set, so the caller knows the folder name was
     * tapped.
     */
    private void FinishOnTapOnFolderName()
    {
        if (startedFromShortcut && shortcutWorkflowCompletedInThisActivity)
        {
            shortcutWorkflowCompleted = false;
        }

        Intent data = getIntent();
        data.putExtra("tapFoNa", true);
        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * Turns take-similar off, since the reference overlay belongs to this screen, then launches
     * the system camera.
     */
    void PrepareForOSCameraRequest(int mediaTypeToBeCaptured)
    {
        takeSimilarPictureEnabled = false;
        ivTakeSimilar.setVisibility(View.GONE);

        GAT.sendEvent(GAT.CAT_CameraOS, GAT.ACT_StartCameraRequest);

        StartOSCameraRequest(mediaTypeToBeCaptured);
    }

    /**
     * The request code passed here selects how onActivityResult handles the outcome of the
     * paywall.
     */
    void ShowPreSubscriptionPaywallInfoDialogDocScanner()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.doc_scanner_pre_pay_dialog_text_all_access, 84, GAT.CAT_DocScanner);
    }

    void ShowPreSubscriptionPaywallInfoDialogFastCamera()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_pre_pay_dialog_text_all_access, 76, GAT.CAT_CameraFast);
    }

    void ShowPreSubscriptionPaywallInfoDialogFastCameraSSM()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_ssm_pre_pay_dialog_text_all_access, 82, GAT.CAT_CameraFastSSM);
    }

    void ShowPreSubscriptionPaywallInfoDialogPrecisionCamera()
    {
        SubscriptionsHelper.showPreSubscriptionPaywallInfoDialog(this, R.string.camera_pre_pay_dialog_text_all_access, 77, GAT.CAT_CameraOS);
    }

    /**
     * Shows the fast camera introduction once. The milestone is set before the dialog is shown, so
     * a failed show is not retried.
     */
    void showFastCameraInfoDialog()
    {
        if (!AppConfig.isReached(BehaviourMilestone.FirstFastCameraOpen))
        {
            AppConfig.setIsReached(BehaviourMilestone.FirstFastCameraOpen);

            MaterialDialog fcDialog = new MaterialDialog.Builder(this)
                    .title(R.string.dialog_fast_camera_title)
                    .content(R.string.dialog_fast_camera_text)
                    .positiveText(R.string.dialog_fast_camera_positive)
                    .cancelable(true)
                    .build();

            try
            {
                fcDialog.show();
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
        }
    }

    /**
     * Snap helper for the mode list; only findTargetSnapPosition changes behaviour, the other
     * overrides defer to LinearSnapHelper.
     */
    static class SnapHelper extends LinearSnapHelper
    {
        Camera2Activity activity;

        public SnapHelper(Camera2Activity activity)
        {
            this.activity = activity;
        }

        @Override
        public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView)
        {
            return super.calculateDistanceToFinalSnap(layoutManager, targetView);
        }

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager)
        {
            return super.findSnapView(layoutManager);
        }

        @Override
        public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY)
        {
            // A fling switches the capture mode: to video when flung forward, to photo otherwise
            captureModeAdapter.GetCaptureModeTextViews().get(velocityX > 0 ? 2 : 1).performClick();
            return super.findTargetSnapPosition(layoutManager, velocityX, velocityY);
        }
    }

    /**
     * Snapshot of the settings in force when a capture was made. The save pipeline reads it later
     * on other threads, after the fields of the activity may have changed.
     */
    protected static class CameraStateAtTimeOfCapture
    {
        /**
         * Stamping and mirroring requests, copied into MediaImportData; the document scanner turns
         * both off.
         */
        boolean bitmapDateAndTimeStampNeeded;
        boolean bitmapMirroringNeeded;
        Location capturedGeolocation;
        int capturedMediaType;
        long capturingIntoFolderId;
        /**
         * Selects the fast-camera branch of getMediaImportDataFromFastCameraFile; docScan is
         * checked only when this is false.
         */
        boolean capturingWithFastCamera;
        boolean docScan;
        /**
         * True only for fast-camera captures with storage saver on; it becomes
         * sizeReductionForStorageSaverModeNeeded.
         */
        boolean fastCameraBitmapReduceSizeNeeded;
        /**
         * Set when a temporary preview thumbnail is already showing, so the pipeline does not draw
         * the real thumbnail over it.
         */
        boolean fastCameraImmediateThumbnailShown;
        /**
         * Temp file holding the capture; its URI, size and last-modified time fill the import
         * data.
         */
        File fileWithCapturedMedia;
        int screenRotation;
        long timestamp;
        boolean usingScreenCaptureInsteadOfCameraX;
        /**
         * Recording length in ms from the timer; 0 for photos, and at least 1 for a finished
         * video.
         */
        long videoRecordingElapsedTime;
    }
}
