/*
 * Shows one video page in a media pager. An ExoPlayer is built for the page, bound to a zoomable
 * player view and fed a progressive media source once the item's file URI is resolved, either in
 * the background or from a prefetch future. A MediaPlayer and a SurfaceView are kept alongside it,
 * and the MediaController.MediaPlayerControl methods answer from those through the numeric
 * mediaPlayerState. Playback starts from the large play button. When the stored duration is below
 * one, the first tap copies a frame with PixelCopy to write a thumbnail and stores the player's
 * duration. Pausing and page swipes pause playback, and onStop releases both players, so onStart
 * must rebuild the ExoPlayer.
 */
package com.garrovik.garrovik.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.MediaActivity;
import com.garrovik.garrovik.adapters.MediaPageAdapter;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppPreferences;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.Exporter;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.api.SetVideoDurationIF;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.views.TouchImageView;
import com.garrovik.garrovik.views.ZoomableExoPlayerView;
import com.garrovik.garrovik.views.ZoomableTextureView;

import java.io.OutputStream;

/**
 * The SurfaceHolder callbacks keep currentSurfaceHolder current for the MediaPlayer, and the
 * zoomable view's click callback picks between toggling the controller and toggling activity
 * fullscreen.
 */
public class VideoFragment extends MediaFragment implements MediaController.MediaPlayerControl, SurfaceHolder.Callback, ZoomableExoPlayerView.OnZoomableExoPlayerViewClickListener {
    /**
     * Rebuilt by every initPlayer call and set to null by releasePlayer, which is why almost every
     * method null-checks it before use.
     */
    protected ExoPlayer player;
    /**
     * Kept in a field so that releasePlayer can detach this exact listener before releasing the
     * player.
     */
    private Player.Listener playbackStateListener;
    @BindView(R.id.player_view) protected ZoomableExoPlayerView playerView;
    /**
     * Created in onCreateView; initPlayer hides its children, so onCreateView must run before any
     * initPlayer call.
     */
    MediaController mediaController;

    @BindView(R.id.video_surfaceView) SurfaceView surfaceView;
    @BindView(R.id.video_mediaControllerView) View video_mediaControllerView;
    @BindView(R.id.video_imageViewPlayButton) ImageView playButton;
    @BindView(R.id.video_imageViewCurtain) ImageView imageViewCurtain;
    @BindView(R.id.video_touchImageViewFirstFrame) TouchImageView touchImageView;

    /**
     * Set by surfaceCreated and surfaceChanged and cleared by surfaceDestroyed; the display is
     * attached to the MediaPlayer only while it is non-null.
     */
    SurfaceHolder currentSurfaceHolder;
    /**
     * Mirrors the large play button: setVisibilityOfLargePlayButton sets it true when the button
     * is hidden, and onPlayClickListener ignores taps while it is true.
     */
    boolean isPlayDown;
    /**
     * Stays 0 when the system reports no navigation bar, becomes -1 when a bar exists but its
     * height is not read (landscape or no height resource), and otherwise holds the height in
     * pixels.
     */
    int softNavigationBarHeight;

    MediaPlayer mediaPlayer;
    /**
     * Numeric state written by startMedia (7), pauseMedia (8), stopMedia (9) and
     * releaseMediaPlayer (3); isStatePlayable accepts only 6, 7 and 8.
     */
    int mediaPlayerState;

    /**
     * currentMediaItemDuration is the stored duration rounded down to whole seconds, in
     * milliseconds; lastViablePosition is the last position read and is returned whenever the
     * state forbids reading a new one.
     */
    int currentMediaItemDuration,
        lastViablePosition = 0;
    /**
     * fullScreenState is flipped by taps on the root or player view, canInitialize is set by page
     * swipes, and isDragging is true while the page offset is above one half.
     */
    boolean fullScreenState = true,
            canInitialize = true,
            isDragging = false;

    /**
     * Keeps the source and URI from the last showMedia call; releasePlayer clears both.
     */
    MediaSource mediaSource = null;
    Uri mediaSourceMediaFileUri = null;

	/**
	 * Entering fullscreen hides the video controller before the base class slides the bar; leaving
	 * fullscreen does not show the controller again.
	 */
	@Override
	public void slideBottomBar(boolean isFullscreen) {
		if ( isFullscreen )
			setVisibilityOfVideoController(false);

		super.slideBottomBar(isFullscreen);
	}

	/**
	 * Does nothing before the view is bound or after playerView is gone.
	 */
	private void setVisibilityOfVideoController(boolean visible)
	{
		if ( playerView != null )
		{
			if ( visible )
				playerView.showController();
			else
				playerView.hideController();
		}
	}

	/**
	 * The bitmap keeps the video's aspect ratio with its longer side scaled to 512; with no player
	 * or no video format it falls back to 256x256. The copy is asynchronous: on success the
	 * listener writes the bitmap as a JPEG to the item's thumbnail URI on the adapter's executor,
	 * then sends the player's floored duration to the storage API and stores it on the item.
	 */
	private void generateVideoThumbnailFromFirstVideoFrame(View view)
	{
		int videoWidth = 256,
				videoHeight = 256;

		if ( player != null && player.getVideoFormat() != null ) {
			try {
				int formatWidth = player.getVideoFormat().width;
				int formatHeight = player.getVideoFormat().height;

				float targetSize = 512.0F;
				// Example: a 1920x1080 format gives 512 / 1920 ≈ 0.2667, so the bitmap is 512x288;
				// a 720x1280 portrait format gives 288x512.
				float scaleFactor = targetSize / Math.max(formatWidth, formatHeight);

				videoWidth = Math.round(formatWidth * scaleFactor);
				videoHeight = Math.round(formatHeight * scaleFactor);
			} catch (Exception ex) {
				GAT.SendExceptionEvent(ex);
			}
		}

		final Bitmap bitmap = Bitmap.createBitmap(videoWidth, videoHeight,
				Bitmap.Config.ARGB_8888);

		PixelCopy.OnPixelCopyFinishedListener listener = copyResult -> {

			// When the copy did not succeed, nothing is saved or stored, so a later play tries again.
			if ( copyResult != PixelCopy.SUCCESS )
			{
				bitmap.recycle();
				return;
			}

			// The write runs on the adapter's executor, off the listener's thread, and the bitmap
			// is recycled in the finally block whether or not the write succeeds.
			if ( bitmap != null)
			{
				Utils.runAsync(() -> {
					Uri uri = UFS.currentLocation().apiFetchWriteAccessUriOfMediaThumbnailFile(context, fragmentMediaItem);
					OutputStream os = null;

					try
					{
						// Mode "wt" truncates any existing thumbnail before the JPEG is written at
						// quality 100.
						os = context.getContentResolver().openOutputStream(uri, "wt");
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);

						try
						{
							os.flush();
						}
						catch (Exception ex) { GAT.SendExceptionEvent(ex); }

						try
						{
							os.close();
						}
						catch (Exception ex) { GAT.SendExceptionEvent(ex); }
					}
					catch (Exception ex) { GAT.SendExceptionEvent(ex); }
					finally
					{bitmap.recycle();}
				}, mediaPageAdapter.getExecService());
			}

			// Update duration.
			try
			{
				// The duration is read when the copy finishes, not when it was requested; if the
				// player was released in between, the exception is caught and reported and the
				// item keeps its old duration.
				int integerDurationFloorInMilliseconds = (int)Math.floor(player.getDuration());

				// The storage API is updated before the local item; if that call throws, the local
				// duration stays below one, so the next play tries again.
				UFS.currentLocation().apiActionChangeVideoDuration(context,
						new SetVideoDurationIF(fragmentMediaItem.getId(), fragmentMediaItem.getParentId(), integerDurationFloorInMilliseconds));

				fragmentMediaItem.setDuration(integerDurationFloorInMilliseconds);
			}
			catch (Exception ex) { GAT.SendExceptionEvent(ex); }
		};

		// The PixelCopy API obtains the contents of the specified surface.
		if ( playerView != null ) {
			try {
				// The player's own surface is preferred; otherwise the passed view is used if it
				// is a SurfaceView. With neither, the bitmap is recycled and nothing is saved.
				SurfaceView surfaceView = null;
				View videoSurfaceView;

				if ((videoSurfaceView = playerView.getVideoSurfaceView()) instanceof SurfaceView)
					surfaceView = (SurfaceView) videoSurfaceView;
				else if ( view instanceof SurfaceView)
					surfaceView = (SurfaceView) view;

				if (surfaceView != null)
					PixelCopy.request(surfaceView, bitmap, listener, new Handler());
				else
					if ( bitmap != null) bitmap.recycle();
			} catch (Exception ex) {
				GAT.SendExceptionEvent(ex);
			}
		}
	}

	/**
	 * A public no-argument constructor is what the fragment framework uses to recreate a fragment;
	 * an instance built this way has no mediaPageAdapter.
	 */
	public VideoFragment() {}

	public VideoFragment(MediaPageAdapter adapter)
	{
		mediaPageAdapter = adapter;
	}

	/**
	 * The bundle becomes the fragment's arguments, and the adapter is stored so that background
	 * work can use its executor.
	 */
	public static VideoFragment newInstance(MediaPageAdapter adapter, Bundle mediaItemBundle) {
		VideoFragment mediaFragment = new VideoFragment(adapter);
		mediaFragment.setArguments(mediaItemBundle);

		return mediaFragment;
	}

	/**
	 * The MediaPlayer is created only when the base class has set activity; otherwise
	 * onAttachLocal is skipped as well.
	 */
	@Override
	public void onAttach(Context context) {
        super.onAttach(context);

		if (activity == null) return;

		mediaPlayer = new MediaPlayer();

		onAttachLocal(context);
	}

	/**
	 * Example: a stored duration of 12345 ms gives floor(12.345) * 1000 = 12000; a missing item
	 * gives 0. The zoom preference is reset to false on every creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);

		currentMediaItemDuration = (int)Math.floor((fragmentMediaItem == null ? 0 : fragmentMediaItem.getDuration()) / 1000.) * 1000;

		AppPreferences.getInstance(context).putBool("VIDEO_IS_ZOOMED", false);

		calculateSoftNavigationBarHeight();
	}

	/**
	 * ButterKnife.bind must run before any bound field is used, and initPlayer runs last because
	 * it needs playerView and mediaController to exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_video, container, false);
		ButterKnife.bind(this, rootView);

        setBottomInfoActionBar();

		// Holds the details-below-item preference; when it is enabled the details toolbar is
		// shown, otherwise it is removed from the layout.
		Boolean fullscreen = AppConfig.isEnabled(UserPreference.ShowDetailsBelowViewedMediaItem);

		if ( toolbar_mediaActivity != null)
		{
			toolbar_mediaActivity.setVisibility(fullscreen ? View.VISIBLE : View.GONE);
			toolbar_mediaActivityDetails.setOnClickListener(v -> showDetailsDialog());
		}

		rootView.setOnClickListener(viewOnClickListener);

		touchImageView.setOnClickListener(viewOnClickListener);
		playerView.setOnClickListener(viewOnClickListener);

		// Set the controller to the autoHide option
		setVideoControllerToAutoHide();

		playButton.setOnClickListener(onPlayClickListener);

		// Set the controller to the never autoHide option
		mediaController = new MediaController ( getActivity(), false ) {
			@Override
			public void show(int timeout) {
				super.show(0);
			}
		};

		refreshCaptionTextField();
		toolbar_mediaCaptionTapView.setOnClickListener(view -> showEditCaptionDialog());

		// Add the exoplayer onclick listener.
		playerView.setOnZoomableExoPlayerViewClickListener(this);
		initPlayer();

		return rootView;
	}

	private void setVideoControllerToAutoHide()
	{
		if ( playerView != null )
		{
			playerView.setControllerAutoShow(false);
		}
	}

	private void setVideoControllerToStayPermanently()
	{
		if ( playerView != null )
		{
			playerView.setControllerAutoShow(true);
		}
	}

	/**
	 * Orientations other than landscape and portrait keep the previous value; the display is
	 * reattached and the surface resized only while the MediaPlayer and a surface holder exist.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			orientation = Configuration.ORIENTATION_LANDSCAPE;
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			orientation = Configuration.ORIENTATION_PORTRAIT;
		}

		if ( mediaPlayer != null && currentSurfaceHolder != null ) {
			mediaPlayer.setDisplay(currentSurfaceHolder);
			rescaleVideoSize();
		}
	}

	/**
	 * The legacy SurfaceView is always hidden. An existing player is kept unless the
	 * all-files-access intent was started, in which case the player is rebuilt so that the media
	 * loads again; after onStop the player is null, so it is always rebuilt.
	 */
	@Override
	public void onStart() {
		super.onStart();
		surfaceView.setVisibility(View.GONE);

		if (player != null && !fileCopyErrorHandler.startedAllFilesAccessIntent)
		{
			return;
		}

		initPlayer();
	}

	/**
	 * The previous player is stopped and replaced by a new one with its own track selector and
	 * load control.
	 */
	public void initPlayer() {
		if ( player != null )
		{
			// Tidy up the former player.
			player.stop();
		}

		// Set the TrackSelector
		final DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);

		// Buffers at least 2.5 s and at most 5 s, starts playback once 1.5 s is buffered and
		// resumes after a rebuffer at 2 s; with no byte target, time thresholds win over size.
		final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
				.setAllocator(new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
				.setBufferDurationsMs(2500, 5000, 1500, 2000)
				.setTargetBufferBytes(C.LENGTH_UNSET)
				.setPrioritizeTimeOverSizeThresholds(true).build();
		player = new ExoPlayer.Builder(context)
				.setRenderersFactory(new DefaultRenderersFactory(context))
				.setTrackSelector(trackSelector)
				.setLoadControl(loadControl)
				.build();

		// The repeat mode is taken from the preference at build time; the loop menu item changes
		// it on a live player later.
		if ( AppConfig.isEnabled(UserPreference.LoopVideos) )
			player.setRepeatMode(ExoPlayer.REPEAT_MODE_ALL);

		playbackStateListener = new Player.Listener() {
			@Override
			public void onPlaybackStateChanged(int playbackState) {
				// Play intent, position and duration are read once, before the switch, so both
				// cases work from the same values.
				boolean playWhenReady = player != null && player.getPlayWhenReady();
				long position = 0, duration = 0;

				if ( player != null ) {
					position = player.getCurrentPosition();
					duration = player.getDuration();
				}

				switch ( playbackState ) {
					// Handle event, which occurs when the media ends.
					case ExoPlayer.STATE_ENDED:
						if (player != null)
						{
							player.seekTo(0);
							player.setPlayWhenReady(false);
						}

						setVisibilityOfVideoController(false);
						setVisibilityOfLargePlayButton(true);

						if ( playerView != null )
						{
							// performClick runs viewOnClickListener, which flips the fullscreen
							// state.
							playerView.performClick();
							// When the duration is unknown, ExoPlayer reports a large negative
							// value, so this test is also true and the zoom is reset.
							if ( position >= duration )
							{
								if ( playerView.getVideoSurfaceView() instanceof ZoomableTextureView)
									((ZoomableTextureView)playerView.getVideoSurfaceView()).resetScaleFactor();
							}
						}
						break;

					// Handle event, which occurs when the player is ready to play the media.
					case ExoPlayer.STATE_READY:

						// Shows the success dialog once after returning from the all-files-access
						// settings, then clears the flag so onStart no longer rebuilds the player.
						if ( fileCopyErrorHandler != null && fileCopyErrorHandler.startedAllFilesAccessIntent ) {
							fileCopyErrorHandler.startedAllFilesAccessIntent = false;
							FileCopyErrorHandler.showDialogEnableExternalStorageWorked(activity);
						}
						if ( playWhenReady ) {
							setVisibilityOfLargePlayButton(false);
							setVideoControllerToAutoHide();
						}
						else
						{
							// When paused with the controller showing, the controller is pinned so
							// that it stays visible.
							if (playerView != null && playerView.isControllerVisible())
							{
								setVideoControllerToStayPermanently();
								setVisibilityOfVideoController(true);
							}
						}
						if ( position >= duration )
						{
							if ( playerView != null && playerView.getVideoSurfaceView() instanceof ZoomableTextureView)
								((ZoomableTextureView)playerView.getVideoSurfaceView()).resetScaleFactor();
						}
						break;
				}
			}

		    @Override
		    public void onPlayerError(PlaybackException error) {
			    GAT.SendExceptionEvent(error);

			    String ex = error.toString();

			    // On API 30 and later, a SecurityException in the error text opens the dialog that
			    // asks for external storage access; other errors are only reported.
			    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ex.contains("SecurityException") && fileCopyErrorHandler != null )
				    fileCopyErrorHandler.showDialogEnableExternalStorage(activity);
		    }
		};

		player.addListener(playbackStateListener);

		// Loading may finish later on another thread, so setPlayWhenReady(false) here keeps the
		// new player paused until the play button is tapped.
		asyncLoadMedia();

		player.setPlayWhenReady(false);

		// Bind the player to the view.
		if ( playerView != null )
		{
			playerView.setPlayer(player);

			playerView.setUseController(true);

			// This method makes sure that the picture is kept on the screen even after the player is reset.
			playerView.setKeepContentOnPlayerReset(true);
		}

		// Hide all children of the media controller.
		for ( int i = 0, count = mediaController.getChildCount(); i < count; i++ )
			mediaController.getChildAt(i).setVisibility(View.GONE);
	}

	/**
	 * Needs context, activity and the media item. With no URI and no prefetch, the URI is fetched
	 * on the adapter's executor and showMedia is posted to the UI thread. A prefetch future is
	 * consumed on the main executor and then cleared, and its failures are reported and swallowed.
	 * An already known URI goes straight to showMedia. A pending future wins even when a URI is
	 * already set.
	 */
	@Override
	public void asyncLoadMedia() {
		if ( context == null || activity == null || fragmentMediaItem == null )
			return;

		try {
			// If the current MediaItem file URI has been prefetched, use it instead of refetching it.
			if (getMediaFileUri() == null && mediaFileUriPrefetchFuture == null) {
				Utils.runAsync(() -> {
					setMediaFileUri(UFS.currentLocation().apiFetchReadAccessUriOfMediaFileForViewingOnScreen(context, fragmentMediaItem));

					activity.runOnUiThread(this::showMedia);
				}, mediaPageAdapter.getExecService());
			}
			else if ( mediaFileUriPrefetchFuture != null )
			{
				mediaFileUriPrefetchFuture.thenAcceptAsync((uri) -> {
					setMediaFileUri(uri);
					showMedia();
					mediaFileUriPrefetchFuture = null;
				}, ContextCompat.getMainExecutor(context)).exceptionally((ex)-> {
					GAT.SendExceptionEvent((Exception)ex);
					return null;
				});
			}
			else
				showMedia();
		}
		catch (Exception ex)
		{
			GAT.SendExceptionEvent(ex);
		}
	}

	@SuppressWarnings("deprecation")
	private void showMedia() {
		Uri uri = getMediaFileUri();

		if ( context == null || player == null || uri == null ) return;

		DefaultHttpDataSource.Factory httpDataSourceFactory;
		DefaultDataSource.Factory dataSourceFactory;
		String userAgent = Util.getUserAgent(context, context.getString(R.string.app_name));

		httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(userAgent);
		dataSourceFactory = new DefaultDataSource.Factory(context, httpDataSourceFactory);

		// This is the MediaSource representing the media to be played.
		try
		{
			mediaSourceMediaFileUri = uri;
			mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(mediaSourceMediaFileUri));

			// Prepare the player with the source.
			player.setMediaSource(mediaSource, true);
			player.prepare();
		}
		catch (Exception ex)
		{
			GAT.SendExceptionEvent(ex);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if ( player != null )
		{
			// isPlaying is read before pauseMedia because pausing makes it false; only a video
			// that was playing gets its controller pinned.
			boolean videoPlaying = player.isPlaying();

			pauseMedia();

			if ( videoPlaying ) {
				// Set the controller to the stay permanently option,
				// so it will be visible after user comes back from the status bar or other apps.
				setVideoControllerToStayPermanently();
				setVisibilityOfVideoController(true);
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// When stop is called, the players are not needed anymore and are released.
		releaseMediaPlayer();
		releasePlayer();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Handle the onPageSwipeOut event.
		onPageSwipeOut();
	}

	private void releaseMediaPlayer() {

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			// State 3 is outside the playable set, and the null field also blocks every later
			// MediaPlayer call.
			mediaPlayerState = 3;
		}
	}

	/**
	 * The fields are cleared before release so that callbacks arriving during release see null.
	 * Errors from removing the listener are ignored; errors from release are reported.
	 */
	private void releasePlayer() {
		if ( player != null )
		{
			ExoPlayer releasedPlayer = player;
			Player.Listener eventListener = playbackStateListener;

			player = null;
			playbackStateListener = null;

			if ( playerView != null )
				playerView.setPlayer(null);

			// Nullify these variables to free memory.
			mediaSource = null;
			mediaSourceMediaFileUri = null;

			try { if ( eventListener != null ) releasedPlayer.removeListener(eventListener); } catch (Exception ex) {}
			try { releasedPlayer.release(); } catch (Exception ex) { GAT.SendExceptionEvent(ex); }
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.menu_video, menu);

		MenuItem loopVideoMenuItem = menu.findItem(R.id.action_loopVideo);
		// The title names the action a tap will take: with looping on, the item offers to turn it
		// off.
		loopVideoMenuItem.setTitle(AppConfig.isEnabled(UserPreference.LoopVideos) ? R.string.action_loopVideoOff : R.string.action_loopVideoOn);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {

			case R.id.action_details: {
				// Details and share export are gated by disableActionBarButtons, while delete is
				// not; the share analytics events are sent in either case.
				if ( !disableActionBarButtons ) {
					GAT.sendEvent(GAT.CAT_Video, "Details");
					showDetailsDialog();
				}
				break;
			}
			case R.id.action_delete: {
				showDeleteDialog();
				GAT.sendEvent(GAT.CAT_Video, GAT.ACT_DeleteDialog);
				break;
			}
			case R.id.action_share: {
				GAT.sendEvent(GAT.CAT_Video, "Share2Dialog");
				GAT.sendEvent(GAT.CAT_Video, "ShareOne");

				if ( fragmentMediaItem.isFavorite() ) GAT.sendEvent(GAT.CAT_Video, "ShareOneFavorite");

				if ( !disableActionBarButtons) Exporter.share(activity, activity, fragmentMediaItem);

				break;
			}

			case R.id.action_exportToGallery: {
				saveToMainGallery(null, surfaceView);
				break;
			}

			case R.id.action_loopVideo: {
				boolean loopVideo = AppConfig.isEnabled(UserPreference.LoopVideos);
				// Example: with looping on, loopCode is REPEAT_MODE_OFF, the preference becomes
				// false, the title becomes "loop on" and the off toast is shown; the adapter then
				// refreshes every page's player.
				int loopCode = loopVideo ? ExoPlayer.REPEAT_MODE_OFF : ExoPlayer.REPEAT_MODE_ALL;

				AppConfig.set(UserPreference.LoopVideos, !loopVideo);
				item.setTitle(loopVideo ? R.string.action_loopVideoOn : R.string.action_loopVideoOff);
				Utils.ShowToastMessage(activity, loopVideo ? R.string.toast_video_loop_off : R.string.toast_video_loop_on);

				if ( player != null )
					player.setRepeatMode(loopCode);
				mediaPageAdapter.refreshAllPlayers();
				setVisibilityOfLargePlayButton(true);

				break;
			}

            case R.id.action_screen_settings: {
                GAT.sendEvent(GAT.CAT_Video, "Screen Settings");
                showScreenSettingsDialog();

                break;
            }
		}

		// Every case breaks to here, so the base class always sees the item, and its result is
		// what is returned.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Fits the SurfaceView inside the real screen while keeping the video's aspect ratio. Example:
	 * video 1920x1080 (1.778) on a 1080x2340 screen (0.4615) takes the first branch, giving 1080 x
	 * 607; a 1080x1920 video (0.5625) on the same screen is wider than the screen ratio too,
	 * giving 1080 x 1920.
	 */
	void rescaleVideoSize()
	{
		if ( activity == null || mediaPlayer == null || surfaceView == null )
			return;

		float videoProportion = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();

		Point realSize = Utils.getScreenSizeReal(activity.getWindow());

		float screenProportion = (float) realSize.x / realSize.y;

		// Get the SurfaceView layout parameters.
		android.view.ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		if (videoProportion > screenProportion) {
			lp.width = realSize.x;
			lp.height = (int) ((float) realSize.x / videoProportion);
		} else {
			lp.width = (int) (videoProportion * (float) realSize.y);
			lp.height = realSize.y;
		}
		surfaceView.setLayoutParams(lp);
	}

	/**
	 * Reads system resources by name; with COMPLEX_UNIT_PX, applyDimension returns the value
	 * unchanged, so the result is getDimension in pixels. A "not attached to a context"
	 * IllegalStateException is swallowed; any other exception is reported.
	 */
	private void calculateSoftNavigationBarHeight() {
		try {
			int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");

			if (id > 0 && context.getResources().getBoolean(id)) {
				softNavigationBarHeight = -1;
				int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");

				if (resourceId > 0 && orientation != Configuration.ORIENTATION_LANDSCAPE)
					softNavigationBarHeight = (int)TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_PX,
							context.getResources().getDimension(resourceId), context.getResources().getDisplayMetrics());
			}
		}
		catch (Exception ex)
		{
			if ( !(ex instanceof IllegalStateException && ex.toString().contains("not attached to a context")) )
				GAT.SendExceptionEvent(ex);
		}
	}

	/**
	 * The MediaPlayer starts only from states 6, 7, 8 or 10, but the ExoPlayer is asked to play
	 * regardless of the MediaPlayer state.
	 */
	private void startMedia() {
		if ( mediaPlayer != null && ( isStatePlayable() || mediaPlayerState == 10) ) {
			mediaPlayer.start();
			mediaPlayerState = 7;
		}

		if ( player != null )
			player.setPlayWhenReady(true);
	}

	private void pauseMedia() {
		if ( mediaPlayer != null && isStatePlayable() ) {
			mediaPlayer.pause();
			mediaPlayerState = 8;
		}

		if ( player != null )
		{
			boolean videoPlaying = player.isPlaying();

			player.setPlayWhenReady(false);

			// State 8 is recorded even when only the ExoPlayer was paused; a video that was
			// playing gets its controller shown.
			mediaPlayerState = 8;

			if ( videoPlaying ) {
				setVisibilityOfVideoController(true);
			}
		}
	}

	/**
	 * Moves the MediaPlayer from states 6, 7, 8 or 10 to 9; the ExoPlayer is not touched.
	 */
	private void stopMedia() {

		if ( mediaPlayer != null && (isStatePlayable() || mediaPlayerState == 10) ) {
			mediaPlayer.stop();
			mediaPlayerState = 9;
		}
	}

	/**
	 * Reports only the MediaPlayer; ExoPlayer playback does not count here.
	 */
	private boolean isMediaPlaying() {
		if ( mediaPlayer != null && isStatePlayable() ) {
			return mediaPlayer.isPlaying();
		}

		return false;
	}

	private boolean isStatePlayable() {
		return ( mediaPlayerState == 6 || mediaPlayerState == 7 || mediaPlayerState == 8 );
	}

	private void seekMedia( int milliseconds ) {
		if ( mediaPlayer != null && ( isStatePlayable() || mediaPlayerState == 10) ) {
			mediaPlayer.seekTo( milliseconds );
		}
	}

	/**
	 * Reads a fresh position in states 6 to 9; otherwise returns the cached value, which starts at
	 * 0.
	 */
	private int currentMediaPosition() {
		if ( mediaPlayer != null && ( isStatePlayable() || mediaPlayerState == 9) ) {
			lastViablePosition = mediaPlayer.getCurrentPosition();
		}

		return lastViablePosition;
	}

	/**
	 * Disables the action bar buttons and resets the drag and play flags; a video that was playing
	 * is paused with its controller left showing.
	 */
	@Override
	public void onPageSwipeOut() {
		super.onPageSwipeOut();

		disableActionBarButtons = true;
		canInitialize = true;
		isDragging = false;
		isPlayDown = false;

		if ( player != null )
		{
			boolean videoPlaying = player.isPlaying();

			pauseMedia();

			if ( videoPlaying ) {
				// Keep the controller visible.
				if ( playerView != null )
					playerView.showController();
			}
		}
	}

	/**
	 * Needs context and mediaActivity. Any position above 0 counts as played, including a paused
	 * mid-video position, so the controller is shown instead of the large button; at position 0
	 * the large button returns.
	 */
	@Override
	public void onPageSwipeIn() {
		disableActionBarButtons = false;
		orientation = context.getResources().getConfiguration().orientation;
		canInitialize = false;
		isDragging = false;

		refreshCaptionTextField();

		setVisibilityOfToolbars(!mediaActivity.GetFullscreenState());

		boolean playing = player != null && player.getCurrentPosition() > 0;

		setVisibilityOfVideoController(playing);
		setVisibilityOfLargePlayButton(!playing);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
		// Example: an offset of 0.6 marks the page as dragging and 0.3 does not; taps are ignored
		// while it is set.
		isDragging = positionOffset > 0.5F;
	}

	/**
	 * The play button, the first-frame image and the curtain always change visibility together,
	 * and isPlayDown is set to the opposite of visible.
	 */
	void setVisibilityOfLargePlayButton(boolean visible)
	{
		if ( visible )
		{
			if ( playButton != null)
				playButton.setVisibility(View.VISIBLE);
			if ( touchImageView != null) {
				touchImageView.setVisibility(View.VISIBLE);
			}
			if ( imageViewCurtain != null)
				imageViewCurtain.setVisibility(View.VISIBLE);

			isPlayDown = false;
		}
		else {
			if ( playButton != null)
				playButton.setVisibility(View.GONE);
			if ( touchImageView != null) {
				touchImageView.setVisibility(View.GONE);
			}
			if ( imageViewCurtain != null)
				imageViewCurtain.setVisibility(View.GONE);

			isPlayDown = true;
		}
	}

	public View.OnClickListener viewOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			// The old state is captured before toggling. Example: with fullScreenState true, the
			// bottom bar slides with false, the image-free path calls SetFullscreen(true) and the
			// state becomes false. slideBottomBar runs even while dragging; only the fullscreen
			// change is skipped.
			boolean fullscreen = fullScreenState;

			slideBottomBar(!fullscreen);

			if (viewId == touchImageView.getId()) {
                if (!isDragging) {
                    ((MediaActivity) activity).ToggleFullscreen();
                }
			} else if ( !isDragging ){
				calculateSoftNavigationBarHeight();
				fullScreenState = !fullScreenState;
                mediaActivity.SetFullscreen(fullscreen);
			}
		}
	};

	View.OnClickListener onPlayClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			mediaActivity.SetFullscreen(true);

			// Ignored while the large button is hidden. State 7 is recorded even though only the
			// ExoPlayer is started, and a stored duration below one triggers thumbnail and
			// duration generation.
			if (!isPlayDown) {
				if ( mediaPlayer != null && currentSurfaceHolder != null)
					mediaPlayer.setDisplay(currentSurfaceHolder);

				setVisibilityOfLargePlayButton(false);
				if (player != null) {
					player.setPlayWhenReady(true);
					mediaPlayerState = 7;
					setVisibilityOfVideoController(false);
					slideBottomBar(false);

					if (fragmentMediaItem.getDuration() < 1)
					    generateVideoThumbnailFromFirstVideoFrame(v);
				}
			}
		}
	};

	// Begin Implementation of MediaController.MediaPlayerControl

	@Override
	public boolean canPause() {
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		// Seeking is refused in both directions, so the MediaController offers no seek controls;
		// buffer percentage and audio session id are fixed at 0.
		return false;
	}

	@Override
	public boolean canSeekForward() {
		return false;
	}

	@Override
	public void start() {
		startMedia();
	}

	@Override
	public void pause() {
		pauseMedia();
	}

	@Override
	public int getDuration() {
		// Returns the whole-second duration cached in onCreate, not the player's live duration.
		return currentMediaItemDuration;
	}

	@Override
	public int getCurrentPosition() {
		return currentMediaPosition();
	}

	@Override
	public void seekTo(int pos) {
		seekMedia(pos);
	}

	@Override
	public boolean isPlaying() {
		return isMediaPlaying();
	}

	@Override
	public int getBufferPercentage() {
		return 0;
	}

	@Override
	public int getAudioSessionId() {
		return 0;
	}

	// End Implementation of MediaController.MediaPlayerControl

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		currentSurfaceHolder = surfaceHolder;
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
		// The display is reattached on every change, so the MediaPlayer follows a new surface
		// holder.
		currentSurfaceHolder = surfaceHolder;

		if ( mediaPlayer != null && currentSurfaceHolder != null)
			mediaPlayer.setDisplay(currentSurfaceHolder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// After we return from this we can't use the surface any more.
		currentSurfaceHolder = null;
		// The surface can no longer be drawn to, so the MediaPlayer is stopped while its state
		// still allows it.
		stopMedia();
	}

	// Implement interface for ExoPlayerView
	@Override
	public void onPlayerViewClicked() {
		// Playing with the controller shown hides it, and playing without it shows it. Paused with
		// the controller and large button both hidden while the activity is fullscreen shows the
		// controller. Any other case slides the bottom bar and toggles the activity's fullscreen.
		if (playerView == null || player == null || playButton == null ||
			activity == null)
			return;

		boolean playIconVisible = playButton.getVisibility() == View.VISIBLE;
		boolean videoPlaying = player.isPlaying();
		boolean controllerVisible = playerView.isControllerVisible();
		boolean globalFullScreenState = ((MediaActivity)activity).getSharedFullscreenState();

		if ( videoPlaying && controllerVisible ) {
			setVisibilityOfVideoController(false);
		}
		else if ( videoPlaying ) {
			setVisibilityOfVideoController(true);
		}
		else if ( controllerVisible == false && playIconVisible == false && globalFullScreenState == true ) {
			setVisibilityOfVideoController(true);
		}
		else {
			slideBottomBar(globalFullScreenState);
			((MediaActivity) activity).ToggleFullscreen();
		}
	}
}
