/*
 * Hosts a GalleryFragment in the main layout and relays Android callbacks to it: permission
 * results, results from launched activities (chosen by request code), back and up navigation, and
 * motion-photo notices. On API 35+ it can also take over window insets and immersive mode when the
 * matching feature flags are on. Camera permission results can lead to a one-time location hint
 * dialog before the static CameraUpdateCallback runs. Shared state includes the static
 * CameraUsagePermitted flag, the PRECISION_CAMERA_CONF_CHANGE preference that onResume consumes,
 * and a list of items flagged as motion photos that notifyNewMediaItem checks. In picker mode,
 * taken from the view model, the up button ends the activity with RESULT_CANCELED and the launch
 * action.
 */
package com.garrovik.garrovik.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.compat.ApiShared;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.Const;
import com.garrovik.garrovik.enums.TransferAction;
import com.garrovik.garrovik.fragments.FileCopyErrorHandler;
import com.garrovik.garrovik.fragments.GalleryFragment;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.InsetsManager;
import com.garrovik.garrovik.helper.PickerController;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.imageprocessing.MotionPhotoRecognizerHelper;
import com.garrovik.garrovik.importer.Importer;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.util.ArrayList;

public class GalleryActivity extends HandledActivity implements MotionPhotoRecognizerHelper.MotionPhotoNotifier
{
	/**
	 * Key under which onSaveInstanceState stores the launching intent's extras bundle.
	 */
	public static final String BundleKey = "BundleKey";

	@BindView(R.id.galleryActivity_constraintLayoutRoot) ConstraintLayout constraintLayoutRoot;

	@BindView(R.id.galleryActivity_constraintLayoutMain) ConstraintLayout constraintLayoutMain;

	/**
	 * Returns the fragment created in onCreate, or null before onCreate has run.
	 */
	public GalleryFragment GetFragment()
	{
		return galleryFragment;
	}

	FragmentManager fragmentManager;

	GalleryFragment galleryFragment;

	GalleryViewModel galleryViewModel;

	public @BindView(R.id.toolbar_main) Toolbar toolbar_main;

	/**
	 * Only mediaItemIdentifiedAsMotionPhoto adds to this list, on the UI thread, and nothing here
	 * removes from it, so notifyNewMediaItem scans every item flagged so far and matches them by
	 * getId.
	 */
	private     final ArrayList<MediaItem> mediaItemsIdentifiedAsMotionPhotosExternally = new ArrayList<>();

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

		// Reapplies the immersive state from onCreate each time the window regains focus; both the
		// feature flag and API 35+ are required.
		if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				if (hasFocus)
					InsetsManager.hideSystemBarAndNavigation(getWindow());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_gallery);
		ButterKnife.bind(this);

		if (AppConfig.isEnabled(AppFeature.API35PlusManageInsets))
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
			{
				// Once the decor no longer fits system windows, the listener places the root
				// between the system bars and the navigation bars on every inset change. It
				// returns the insets unconsumed so child views still receive them.
				WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
				ViewCompat.setOnApplyWindowInsetsListener(constraintLayoutRoot, new OnApplyWindowInsetsListener()
				{
					@Override
					public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets)
					{
						InsetsManager.setViewBelowSystemBarsAndAboveNavigationBars(GalleryActivity.this,
								constraintLayoutRoot,
								insets);

						return insets;
					}
				});
			}
		}

		if (AppConfig.isEnabled(AppFeature.API35PlusImmersiveMode))
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM)
				InsetsManager.hideSystemBarAndNavigation(getWindow());

		// The title is hidden and the up arrow is shown; onOptionsItemSelected handles the arrow
		// as android.R.id.home.
		setSupportActionBar(toolbar_main);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar!=null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}

		fragmentManager = getSupportFragmentManager();

		Intent intent = this.getIntent();
		String action = intent.getAction();
		// pickerAction stays null when the intent has no action; otherwise it is echoed back in
		// the cancelled picker result.
		if (action!=null)
			pickerAction = action;

		intent.getBooleanExtra("shortcutWorkflowInProgress", false);

		// ViewModelProvider keeps the same view model across configuration changes, so initialize
		// only runs while it reports itself uninitialized.
		galleryViewModel = new ViewModelProvider(this).get(GalleryViewModel.class);
		if (galleryViewModel.isNotInitialized())
			galleryViewModel.initialize(this);

		// Re-evaluated from the current grant state on every creation; because the flag is static,
		// all instances share it.
		CameraUsagePermitted = ApiShared.CheckIfAllPermissionsAreGranted(this, CameraRuntimePermissions);

		// A new fragment replaces whatever the main container holds each time onCreate runs,
		// including after recreation.
		galleryFragment = GalleryFragment.NewInstance(this);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.galleryActivity_constraintLayoutMain, galleryFragment);
		transaction.commit();
	}

	/** returns null or fragment recyclerview */
	public RecyclerView GetFragmentRecyclerView()
	{
		if (galleryFragment==null)
			return null;

		return galleryFragment.GetRecyclerView();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// A denied or cancelled camera request does nothing further. A granted one starts the
		// camera, either directly or after the location hint dialog has been answered.
		if (requestCode==1) // camera
		{
			// If request is cancelled, the result arrays are empty.
			boolean permissionRequestConfirmation = ApiShared.ConfirmThatTheRequiredNumberOfPermissionsAreGranted(
					grantResults,
					CameraRuntimePermissions.length);

			if (permissionRequestConfirmation)
			{
				AppPreferences prefs = AppPreferences.getInstance(getApplicationContext());

				CameraUsagePermitted = true;

				// Example: on the first camera grant, with fine location not granted and the flag
				// unset, the dialog appears. Both buttons set the flag, so a later grant goes
				// straight to StartCameraRequest.
				final boolean ShowLocationPermissionHintDialog =
						(!prefs.getBool("LOCATION_PERMISSION_REQUESTED",false) &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);

				if (ShowLocationPermissionHintDialog)
				{
					MaterialDialog locationDialog = new MaterialDialog.Builder(this)
							.title(R.string.import_media_location_permission_title)
							.content(R.string.import_media_location_permission_text)
							.positiveText(R.string.import_media_location_permission_positive)
							.negativeText(R.string.import_media_location_permission_negative)
							.cancelable(false)
							.onPositive(new MaterialDialog.SingleButtonCallback()
							{
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
								{
									// The answer returns to this method as request 444, which
									// starts the camera whether or not location was granted.
									requestPermissions(LocationPermissions, 444);
									prefs.putBool("LOCATION_PERMISSION_REQUESTED", true);
								}
							})
							.onNegative(new MaterialDialog.SingleButtonCallback()
							{
								@Override
								public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
								{
									prefs.putBool("LOCATION_PERMISSION_REQUESTED", true);
									StartCameraRequest();
								}
							})
							.build();

					// if the dialog can't be shown, continue with the camera directly
					try { locationDialog.show(); }
					catch (Exception ex)
					{
						// Whether or not reporting the exception throws, the camera request is
						// still reached.
						try
						{
							GAT.SendExceptionEvent(ex);
							StartCameraRequest();
						}
						catch (Exception ex1)
						{
							GAT.SendExceptionEvent(ex1);
							StartCameraRequest();
						}
					}
				}
				else
					StartCameraRequest();
			}
		}
		else if (requestCode==444)
			StartCameraRequest();
	}

	/**
	 * The length of this array is the number of grants the camera confirmation requires.
	 */
	public static final String[] CameraRuntimePermissions =
	{
			Manifest.permission.CAMERA,
	};

	public static final String[] LocationPermissions =
	{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Static, so it outlives this instance and is shared with every other GalleryActivity.
	 */
	public static boolean CameraUsagePermitted = false;

	/**
	 * While this is null, StartCameraRequest does nothing even when the camera is permitted.
	 */
	public static Runnable CameraUpdateCallback = null;

	void StartCameraRequest()
	{
		if (CameraUsagePermitted && CameraUpdateCallback!=null)
			CameraUpdateCallback.run();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		// The extras are stored before super so they become part of the saved state; the bundle
		// may be null if the intent had no extras.
		state.putBundle(BundleKey, getIntent().getExtras());
		super.onSaveInstanceState(state);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		AppPreferences prefs = AppPreferences.getInstance(this);
		int pccConf = prefs.getInt("PRECISION_CAMERA_CONF_CHANGE", -1);
		// A pending value of 0 or more is consumed only once the fragment is attached; otherwise
		// the key is kept for a later resume. The key is removed before the start, so a start that
		// throws is not retried.
		if (pccConf>-1)
		{
			if (galleryFragment!=null && galleryFragment.isAdded())
			{
				prefs.remove("PRECISION_CAMERA_CONF_CHANGE");

				try { galleryFragment.StartPrecisionCamera(pccConf); }
				catch (Exception ex) { GAT.SendExceptionEvent(ex); }
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The key is cleared only on a real finish, not on a configuration-change destroy, so a
		// recreated activity can still consume it in onResume.
		if (isFinishing())
		{
			AppPreferences prefs = AppPreferences.getInstance(this);
			prefs.remove("PRECISION_CAMERA_CONF_CHANGE");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// In picker mode this returns true without calling super; otherwise super decides whether
		// the menu is shown.
		return galleryViewModel.isMediaItemPicker() || super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			if (galleryViewModel.isMediaItemPicker())
			{
				// Enables the picker session, then returns RESULT_CANCELED with an intent whose
				// action is the one this activity was launched with.
				PickerController.enablePickerSession();

				Intent pickerResult = new Intent();
				pickerResult.setAction(pickerAction);

				setResult(Activity.RESULT_CANCELED, pickerResult);
				finish();
				return true;
			}
			else
			{
				getOnBackPressedDispatcher().onBackPressed();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void handleBackPressed()
	{
		super.handleBackPressed();

		// The fragment's backPressed flag is set before doBackAction runs.
		if (galleryFragment!=null)
			galleryFragment.backPressed = true;
		doBackAction();
	}


	String pickerAction;

	public void doBackAction()
	{
		if (!galleryViewModel.isMediaItemPicker())
		{
			// This global flag is set only outside picker mode; a picker return leaves it
			// untouched.
			Const.IsReturningFromGallery = true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent responseIntent)
	{
		if (requestCode == 14) // transfer (copy / move)
		{
			SetShortcutWorkflowMarkedAsInProgress(false);

			if (galleryFragment!=null)
				galleryFragment.saveLayoutScrollPosition();

			if (resultCode == Activity.RESULT_OK)
			{
				if (responseIntent!=null)
				{
					boolean canceledTransfer = responseIntent.getBooleanExtra("canceled", false);
					TransferAction transferAction = (TransferAction) responseIntent.getExtras().getSerializable("transferAction");
					// A result with no transferAction extra is treated as a move.
					if (transferAction==null)
						transferAction = TransferAction.Move; // default

					if (!canceledTransfer)
					{
						if (galleryFragment!=null)
						{
							galleryFragment.DestroyActionMode();

							final TransferAction finalTransferAction = transferAction;
							// The message is posted 300 ms later on the main looper, after action
							// mode has been torn down, and looks up the recycler view at that
							// time.
							Handler h = new Handler(Looper.getMainLooper());
							h.postDelayed(() -> Importer.ShowTransferredItemsMessage(this,
									GetFragmentRecyclerView(), finalTransferAction), 300);
						}
					}
				}
				else
				{
					if (galleryFragment!=null)
					{
						AppPreferences prefs = AppPreferences.getInstance(galleryFragment.getActivity());

						galleryFragment.DestroyActionMode();

						// check if a move message was stored
						String msgMovedToFolder = prefs.getString("moveMessage", "");
						boolean haveMoveMessage = !Utils.nullOrEmpty(msgMovedToFolder);

						if (haveMoveMessage) // and show message, if it is
						{
							// Both the message and the folder id are reset, so a stored move
							// message is shown only once.
							prefs.putString("moveMessage", "");      // reset move message and folder id
							prefs.putLong("mediaFolderId", 0);
							Utils.showResponsiveSnackbar(GetFragmentRecyclerView(), msgMovedToFolder);
						}
						else
						{
							Importer.ShowTransferredItemsMessage(this, GetFragmentRecyclerView(), TransferAction.Move);
						}
					}
				}

				// cancel galleryMultiSelectionIsInMoveMode
				if (galleryFragment!=null)
					galleryFragment.GalleryMultiSelectionSetIsInMoveMode(false);
			}
		}
		else if (requestCode == 10)
		{
			SetShortcutWorkflowMarkedAsInProgress(false);
			if (galleryFragment!=null)
			{
				galleryFragment.onActivityResult(requestCode, resultCode, responseIntent);     // just forward it
			}
		}
		else if (requestCode == 16)
		{
			SetShortcutWorkflowMarkedAsInProgress(false);
			if (galleryFragment!=null)
			{
				galleryFragment.InitializeGalleryMultiSelection();

				if (galleryFragment.getActivity() != null)
				{
					// Restores sensor-driven orientation unless the orientation is locked at the
					// Android level.
					galleryFragment.getActivity().setRequestedOrientation(Utils.ScreenOrientationSensorIfNotLockedOnAndroidLevel(this));
				}
			}
		}
		else if (requestCode == 33) // edit folder
		{
			SetShortcutWorkflowMarkedAsInProgress(false);
			if (resultCode == RESULT_OK)
			{
				if (this.galleryFragment!=null)
				{
					// folderId stays -1 when no intent comes back. Otherwise the new id is also
					// written into the launching intent, whose extras onSaveInstanceState saves.
					long folderId = -1;
					if (responseIntent != null) {
						folderId = GalleryViewModel.getFolderIdFromIntent(responseIntent);
						GalleryViewModel.putFolderIdToIntent(this.getIntent(), folderId);
					}
					this.galleryFragment.refreshAfterFolderEditAndRename(folderId);
				}
			}
			else if (resultCode == -2) // rename failed
			{
				Utils.ShowInfoMaterialDialogRenameFailed(this);
			}
			else if (resultCode == -3) // appearance change failed
			{
				Utils.ShowInfoMaterialDialogAppearanceFailed(this);
			}
		}
		else if (requestCode == 44)
		{
			FileCopyErrorHandler.showDialogEnableExternalStorageProbablyWorked(this);
		}
		else if (requestCode == 77)  // premium unlock result
		{
			if (this.galleryFragment!=null)
			{
				// A result code of 0 (Activity.RESULT_CANCELED) counts as failure, and any other
				// code counts as success.
				if (resultCode == 0)
					this.galleryFragment.unlockingPremiumFailed(this);
				else
					this.galleryFragment.unlockingPremiumWasSuccessful();
			}
		}

		// super runs last for every request code, including ones not handled above.
		super.onActivityResult(requestCode, resultCode, responseIntent);
	}

	public void notifyNewMediaItem(MediaItem mediaItem)
	{
		// re-tag the item as motion photo when it was identified as one externally
		if (!mediaItemsIdentifiedAsMotionPhotosExternally.isEmpty())
		{
			for (MediaItem externalMotionMediaItem : mediaItemsIdentifiedAsMotionPhotosExternally)
			{
				// The first item with the same id sets the media type to 3, unless the item
				// already reports isMotionPhoto.
				if (externalMotionMediaItem.getId() == mediaItem.getId() && !mediaItem.isMotionPhoto())
				{
					mediaItem.setMediaType(3);
					break;
				}
			}
		}

		if (galleryFragment!=null)
			galleryFragment.NotifyNewMediaItem(mediaItem);
	}

	public void refreshAdapter()
	{
		if (galleryFragment!=null)
			galleryFragment.notifyGalleryAdapterDatasetChanged();
	}

	@Override
	public void mediaItemIdentifiedAsMotionPhoto(MediaItem item)
	{
		// The add and the forward both run on the UI thread, whichever thread calls this method.
		runOnUiThread(() ->{
			mediaItemsIdentifiedAsMotionPhotosExternally.add(item);
			if (galleryFragment!=null)
				galleryFragment.mediaItemIdentifiedAsMotionPhoto(item);
		});
	}
}
