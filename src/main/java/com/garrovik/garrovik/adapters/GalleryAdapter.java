/*
 * Shows a list of MediaItems as square grid cells in a RecyclerView. Each cell carries badges for
 * duration, GIF, motion photo, date, filename, caption and favorite, plus overlays for selection
 * and rearrange mode. Cell and gap sizes come from SetScreenSize, which calls SetSpanCount; until
 * then the constructor defaults of a 720-pixel width and 3 columns apply. Thumbnails load off the
 * UI thread: a URI is fetched on the executor, and if it is null or Glide fails, the thumbnail is
 * regenerated. Before posting to the UI thread, each stage checks that the holder is still bound
 * to the same position. Selection is kept as MediaItem objects, and their positions are found
 * again by id.
 */
package com.garrovik.garrovik.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.garrovik.garrovik.R;
import com.garrovik.garrovik.activities.GalleryActivity;
import com.garrovik.garrovik.config.AppConfig;
import com.garrovik.garrovik.config.AppFeature;
import com.garrovik.garrovik.config.UserPreference;
import com.garrovik.garrovik.helper.GAT;
import com.garrovik.garrovik.helper.Utils;
import com.garrovik.garrovik.ufs.location.MediaItem;
import com.garrovik.garrovik.ufs.location.UFS;
import com.garrovik.garrovik.viewmodels.GalleryViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
	/**
	 * One grid cell. parent is the root layout, and it also carries the position and MediaItem
	 * tags that the click handlers read back.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		ConstraintLayout parent;
		@BindView(R.id.constraintLayout) ConstraintLayout constraintLayout;
		@BindView(R.id.holderLayout) ConstraintLayout holderLayout;
		@BindView(R.id.grid_image) ImageView imageViewItem;
		@BindView(R.id.multi_check) ImageView imageViewSelected;
		@BindView(R.id.grid_blur) View gridBlur;
		@BindView(R.id.grid_textViewDuration) TextView textViewDuration;
		@BindView(R.id.grid_textViewMediaType) TextView textViewMediaType;
		@BindView(R.id.grid_textViewMediaDate) TextView textViewMediaDate;
		@BindView(R.id.grid_textViewFilename) TextView textViewFilename;
		@BindView(R.id.grid_textViewMediaFavorite) TextView textViewMediaFavorite;
		@BindView(R.id.grid_textViewMediaCaption) TextView textViewMediaCaption;

		@BindView(R.id.grid_imageViewMotionPhoto) ImageView imageViewMotionPhoto;

		public ViewHolder(ConstraintLayout layout) {
			super(layout);
			parent = layout;
			ButterKnife.bind(this, layout);
		}

		/**
		 * The check mark and the blur overlay are always shown or hidden together. GONE removes
		 * them from layout rather than just hiding them.
		 */
		private void SetActivationState(boolean selected) {
			parent.setActivated(selected);

			if (selected) {
				imageViewSelected.setVisibility(View.VISIBLE);
				gridBlur.setVisibility(View.VISIBLE);
			} else {
				imageViewSelected.setVisibility(View.GONE);
				gridBlur.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * When the mode is on, positions listed in itemsForRearrangeIds get the selection overlay in
	 * onBindViewHolder and ignore clicks in BaseOnClickListener. The list holds adapter positions,
	 * not item ids.
	 */
	private boolean isInMediaItemRearrangeMode = false;
	private ArrayList<Integer> itemsForRearrangeIds = new ArrayList<>();

	private final LayoutInflater layoutInflater;
	/**
	 * Replaced by reference through setMediaItemList and may be null; GetActualItemCount treats
	 * null as 0.
	 */
	private List<MediaItem> mediaItemList;
	/**
	 * Holds the selected MediaItem objects themselves. contains and remove rely on MediaItem
	 * equality.
	 */
	private final List<MediaItem> selectionList;
	private final BitmapFactory.Options bitmapFactoryOptions;
	private Activity activity;
	private final Context context;
	private View.OnClickListener onClickListener;
	private View.OnLongClickListener onLongClickListener;

	private int orientation;
	private Point screenSize;
	private int usableScreenWidth;
	private int spanCount;
	/**
	 * containerSize is the side of the square cell. holderSize is the inner holder, smaller by
	 * offsetValue. emptySpaceBetweenCells is the left margin added for each column step.
	 */
	private int containerSize;
	private int holderSize;
	private int offsetValue;
	private int emptySpaceBetweenCells;

	/**
	 * Read from the platform dimension resource; it stays 0 when the resource is absent.
	 */
	private int navigationBarHeight;

	/**
	 * Subtracted from the usable width only on landscape non-tablets when no window inset is
	 * available.
	 */
	private int navigationBarWidth;

	private final ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;

	/**
	 * The defaults give containerSize 720 / 3 = 240 and holderSize 240 until SetScreenSize
	 * recomputes them.
	 */
	public GalleryAdapter(Context context, int orientation, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		selectionList = new ArrayList<>();
		mediaItemList = new ArrayList<>();
		bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inSampleSize = 2;

		this.orientation = orientation;
		screenSize = new Point(720, 1280);
		spanCount = 3;
		containerSize = screenSize.x / spanCount;
		offsetValue = 0;
		holderSize = containerSize - offsetValue;
		emptySpaceBetweenCells = 0;

		setNavigationBarDimensions(context);

		this.execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails = execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;
	}

	/**
	 * Leaves orientation at 0 (Configuration.ORIENTATION_UNDEFINED), so the landscape branches are
	 * skipped until SetOrientation is called.
	 */
	public GalleryAdapter(Context context, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails) {
		this.context = context;
		layoutInflater = LayoutInflater.from(context);
		selectionList = new ArrayList<>();
		mediaItemList = new ArrayList<>();
		bitmapFactoryOptions = new BitmapFactory.Options();
		bitmapFactoryOptions.inSampleSize = 2;

		screenSize = new Point(720, 1280);
		spanCount = 3;
		containerSize = screenSize.x / spanCount;
		offsetValue = 0;
		holderSize = containerSize - offsetValue;
		emptySpaceBetweenCells = 0;

		setNavigationBarDimensions(context);

		this.execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails = execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;
	}

	private void setNavigationBarDimensions(Context context) {
		Resources resources = context.getResources();
	
		// getIdentifier returns 0 when the name is unknown, which leaves the field at its default
		// of 0.
		int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
		if (resourceId > 0) {
			navigationBarHeight = resources.getDimensionPixelSize(resourceId);
		}
	
		resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
		if (resourceId > 0) {
			navigationBarWidth = resources.getDimensionPixelSize(resourceId);
		}
	}

	/**
	 * Must be set before binding. The empty-list path uses it as a ViewModelStoreOwner, thumbnail
	 * loading posts through its runOnUiThread, and selectRange casts it to GalleryActivity.
	 */
	public void SetActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The list is stored by reference, so later changes to it by the caller show on the next bind.
	 */
	public void setIsInMediaItemRearrangeMode(boolean isInMediaItemRearrangeMode, ArrayList<Integer> items_for_rearrange_ids) {
		this.isInMediaItemRearrangeMode = isInMediaItemRearrangeMode;
		itemsForRearrangeIds = items_for_rearrange_ids;
	}

	@Override
	public @NonNull ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Inflating with the parent but without attaching gives layout params built by the
		// RecyclerView's layout manager. The cast below relies on that manager being a
		// GridLayoutManager.
		ConstraintLayout v = (ConstraintLayout) layoutInflater.inflate(R.layout.gallery_grid_item, parent, false);
		v.setOnClickListener(this::BaseOnClickListener);
		v.setOnLongClickListener(this::BaseOnLongClickListener);

		ViewHolder vh = new ViewHolder(v);

		GridLayoutManager.LayoutParams grid_params = (GridLayoutManager.LayoutParams) v.getLayoutParams();
		// Sizes are written once, when the holder is created. A holder created before a later
		// SetSpanCount keeps the earlier size.
		grid_params.width = containerSize;
		grid_params.height = containerSize;

		ConstraintLayout.LayoutParams constraint_holder_params = (ConstraintLayout.LayoutParams) vh.holderLayout.getLayoutParams();
		constraint_holder_params.width = holderSize;
		constraint_holder_params.height = holderSize;

		return vh;
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		// The position tag is written first, so even the empty-list placeholder cell carries it.
		holder.parent.setTag(R.id.mediaAdapter_viewPosition, position);

		int actualItemCount = GetActualItemCount();

		// getItemCount reports 1 for an empty list, so this branch binds that single cell. It
		// becomes a tip cell only in folder view outside picker mode, and is hidden otherwise.
		if (actualItemCount == 0) {
			holder.textViewDuration.setVisibility(View.GONE);
			holder.textViewMediaType.setVisibility(View.GONE);
			holder.imageViewMotionPhoto.setVisibility(View.GONE);
			holder.textViewMediaDate.setVisibility(View.GONE);
			holder.textViewMediaFavorite.setVisibility(View.GONE);
			holder.textViewMediaCaption.setVisibility(View.GONE);
			holder.textViewFilename.setVisibility(View.GONE);

			GalleryViewModel galleryViewModel = new ViewModelProvider((ViewModelStoreOwner)activity).get(GalleryViewModel.class);

			if (!galleryViewModel.isMediaItemPicker()) {
				if (galleryViewModel.isUseCaseViewFolder()) {
					holder.constraintLayout.setVisibility(View.VISIBLE);
					holder.imageViewItem.setBackgroundColor(Color.TRANSPARENT);
					ApplyTipView(holder);
				} else {
					holder.constraintLayout.setVisibility(View.GONE);
				}
			} else {
				holder.constraintLayout.setVisibility(View.GONE);
			}

			return;
		}

		// Removes the dashed background that ApplyTipView may have left on a recycled holder.
		holder.parent.setBackground(null);

		// Positions past the list hide the cell and clear its item tag, so a click handler reading
		// the tag gets null.
		if (position >= actualItemCount) {
			holder.parent.setTag(R.id.mediaAdapter_mediaItem, null);
			holder.parent.setVisibility(View.INVISIBLE);
			return;
		}

		MediaItem mediaItem = mediaItemList.get(position);

		// A null item returns without rebinding, so the holder keeps whatever it showed before.
		if (mediaItem == null) {
			return;
		}

		GridLayoutManager.LayoutParams grid_params = (GridLayoutManager.LayoutParams) holder.parent.getLayoutParams();

		// Example with spanCount 3 and a gap of 2: column 0 gets 0, column 1 gets 2, and column 2
		// gets 4.
		if (position % spanCount == 0)
			grid_params.leftMargin = 0;
		else
			grid_params.leftMargin = position % spanCount * emptySpaceBetweenCells;

		grid_params.topMargin = 0;

		// Only rows after the first get a top margin. With no gap and no offset it is 6 pixels.
		// Otherwise, with gap 3 and offset 8, landscape uses 8 and portrait uses 3.
		if (position >= spanCount) {
			if (emptySpaceBetweenCells == 0 && offsetValue == 0) {
				grid_params.topMargin = 6;
			} else {
				if (orientation == Configuration.ORIENTATION_LANDSCAPE)
					grid_params.topMargin = Math.max(emptySpaceBetweenCells, offsetValue);
				else
					grid_params.topMargin = Math.min(emptySpaceBetweenCells, offsetValue);
			}
		}

		holder.parent.setVisibility(View.VISIBLE);
		holder.constraintLayout.setVisibility(View.VISIBLE);
		holder.parent.setTag(R.id.mediaAdapter_mediaItem, mediaItem);

		// each holder represents one image (media item)
		holder.imageViewItem.setRotation(mediaItem.getOrientation());

		// This placeholder is used only as the error image after the regeneration path.
		int defaultPlaceholderResourceId = mediaItem.isVideo()
			? R.drawable.videocam_off
			: R.drawable.thumbnail_missing;
		
		// Starts asynchronously and returns at once, so the badge work below runs before the image
		// appears.
		asyncShowThumbnail(activity, holder, mediaItem, position, defaultPlaceholderResourceId, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);

		// Visibilities are collected in locals, because later preferences can override them, and
		// are applied together further down.
		int durationVisibility = View.GONE;
		int typeVisibility = View.GONE;

		String durationString;

		if (mediaItem.isVideo()) {
			durationString = Utils.formatVideoDurationAsText(mediaItem.getDuration());
			holder.textViewDuration.setText(durationString);
			durationVisibility = View.VISIBLE;
		} else {
			// The GIF badge can show only for non-video items whose MIME type is exactly
			// image/gif.
			if (mediaItem.getMimeType().equals("image/gif"))
				typeVisibility = View.VISIBLE;
		}

		int motionPhotoVisibility = mediaItem.isMotionPhoto()
			? View.VISIBLE
			: View.GONE;

		Date date = null;
		int dateTakenVisibility = View.GONE;

		if (context != null) {
			if (AppConfig.isEnabled(UserPreference.ShowDateTakenOnThumbnailsInGallery)) {
				dateTakenVisibility = View.VISIBLE;

				// The date is parsed from the taken date with the fixed pattern. On failure it
				// falls back to the imported date, or to the added date when the imported date is
				// empty. It is then formatted with the device's date format. If no date can be
				// parsed, the date badge stays hidden.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
					DateFormat formatter = android.text.format.DateFormat.getDateFormat(context);
					boolean useDateImported = false;

					try {
						date = sdf.parse(mediaItem.getDateTaken());
					} catch (Exception ex) {
						useDateImported = true;

						String importedDateString = mediaItem.getDateImported();

						if (Utils.nullOrEmpty(importedDateString)) {
							importedDateString = mediaItem.getDateAdded();
						}

						try {
							date = sdf.parse(importedDateString);
						} catch (Exception exc) {
							GAT.SendExceptionEvent(exc);
						}
					}

					if (date != null) {
						String formattedDate = formatter.format(date);

						if (useDateImported)
							formattedDate = "" + formattedDate;

						holder.textViewMediaDate.setText(formattedDate);
					} else {
						dateTakenVisibility = View.GONE;
					}
				} catch (Exception ex) {
					GAT.SendExceptionEvent(ex);
				}
			}
		}

		int filenameVisibility = View.GONE;

		// Filename mode hides the duration, GIF and motion-photo badges, whatever was decided
		// above.
		if (context != null) {
			if (AppConfig.isEnabled(UserPreference.ShowFilenameOnThumbnailsInGallery)) {
				filenameVisibility = View.VISIBLE;
				durationVisibility = View.GONE;
				typeVisibility = View.GONE;
				motionPhotoVisibility = View.GONE;

				try {
					holder.textViewFilename.setText(mediaItem.getName());
				} catch (Exception ex) {
					GAT.SendExceptionEvent(ex);
				}
			}
		}

		// Selection state comes from membership in selectionList. Rearrange positions then force
		// the overlay visible even for unselected items.
		holder.SetActivationState(selectionList.contains(mediaItem));

		if (itemsForRearrangeIds.contains(position)) {
			holder.imageViewSelected.setVisibility(View.VISIBLE);
			holder.gridBlur.setVisibility(View.VISIBLE);
		}

		int mediaItemCaptionVis = View.GONE;
		// Right-trimmed first, so a caption made only of trailing whitespace counts as empty and
		// stays hidden.
		String mediaItemCaption = Utils.rtrim(mediaItem.getCaption());

		if (!Utils.nullOrEmpty(mediaItemCaption)) {
			holder.textViewMediaCaption.setText(mediaItemCaption);
			Utils.SetStyleOfPopulatedCaptionTextView(activity, holder.textViewMediaCaption, 12f, 1);
			mediaItemCaptionVis = View.VISIBLE;
		}

		holder.textViewDuration.setVisibility(durationVisibility);
		holder.textViewMediaType.setVisibility(typeVisibility);
		// The motion-photo badge needs both the app feature flag and the item being a motion
		// photo.
		holder.imageViewMotionPhoto.setVisibility(AppConfig.isEnabled(AppFeature.MotionPhotoIndicatorOnThumbnails) ? motionPhotoVisibility : View.GONE);
		holder.textViewMediaDate.setVisibility(dateTakenVisibility);
		holder.textViewMediaCaption.setVisibility(mediaItemCaptionVis);
		holder.textViewFilename.setVisibility(filenameVisibility);

		boolean isFavorite = mediaItem.isFavorite();

		holder.textViewMediaFavorite.setBackgroundResource(R.drawable.favorite_filled_grid);
		holder.textViewMediaFavorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
	}

	/**
	 * Gives the cell a gray background matching dark mode and clears any earlier Glide request, so
	 * a recycled cell does not keep the previous image. The URI lookup then runs on the executor.
	 * If the executor is shut down, Utils.runAsync is called without it. Nothing is scheduled
	 * unless the holder is still bound to position.
	 */
	public static void asyncShowThumbnail(Activity activity, final ViewHolder holder, MediaItem mediaItem, final int position, int defaultPlaceholderResourceId, final ExecutorService execService) {

		if (holder == null || holder.imageViewItem == null)
			return;

		if (holder.imageViewItem.getContext() == null)
			return;

		final Context context = holder.imageViewItem.getContext();

		if (context instanceof Activity) {
			Activity viewHolderActivity = (Activity)context;

			if (viewHolderActivity.isDestroyed() || viewHolderActivity.isFinishing()) {
				return;
			}
		}

		holder.imageViewItem.setBackgroundColor((Utils.isDarkModeEnabled(activity)) ? Color.DKGRAY : Color.LTGRAY);
		// Clearing first also cancels a pending load from an earlier bind of this holder.
		Glide.with(holder.imageViewItem).clear(holder.imageViewItem);
		
		final Runnable runnable = () -> {
			final Uri readAccessUri = UFS.currentLocation().apiFetchReadAccessUriOfMediaThumbnailFile(activity, mediaItem);

			if (readAccessUri == null) {
				asyncRegenerateAndShowThumbnail(activity, holder, mediaItem, position, defaultPlaceholderResourceId, execService);
			} else {
				if (holder != null) {
					// getBindingAdapterPosition returns NO_POSITION (-1) for an unbound holder, so
					// a holder that is stale or recycled to another item skips the UI update.
					if (holder.getBindingAdapterPosition() == position) {
						
						activity.runOnUiThread(() -> {
							// The view and activity checks are repeated on the UI thread, because
							// the activity may have been destroyed while the URI was being
							// fetched.
							if (holder.imageViewItem == null)
								return;

							if (holder.imageViewItem.getContext() == null)
								return;

							final Context viewContext = holder.imageViewItem.getContext();

							if (viewContext instanceof Activity) {
								Activity viewHolderActivity = (Activity)viewContext;

								if (viewHolderActivity.isDestroyed() || viewHolderActivity.isFinishing()) {
									return;
								}
							}
							
							// Shown if the load fails, while onLoadFailed also starts
							// regeneration. Returning false lets Glide apply this error drawable.
							int errorHandler = R.drawable.dummy_placeholder;
						
							// Both the memory and disk caches are skipped, so each bind reads the
							// file at the URI again.
							Glide.with(holder.imageViewItem)
								 .load(readAccessUri)
								 .diskCacheStrategy(DiskCacheStrategy.NONE)
								 .skipMemoryCache(true)
								 .error(errorHandler)
								 .dontAnimate()
								 .listener(new RequestListener<Drawable>() {
									@Override
									public boolean onLoadFailed(
											@Nullable GlideException e,
											Object model,
											Target<Drawable> target,
											boolean isFirstResource) {

										asyncRegenerateAndShowThumbnail(
											activity,
											holder,
											mediaItem,
											position,
											defaultPlaceholderResourceId,
											execService);

										return false;
									}

									@Override
									public boolean onResourceReady(
											Drawable resource,
											Object model,
											Target<Drawable> target,
											DataSource dataSource,
											boolean isFirstResource) {

										return false;
									}
								})
								.into(holder.imageViewItem);
						});
					}
				}
			}
		};

		// The position check runs before scheduling too, so work for a holder already rebound
		// elsewhere is never queued.
		if (holder != null) {
			if (holder.getBindingAdapterPosition() == position) {
				if (!execService.isShutdown()) {
					Utils.runAsync(runnable, execService);
				} else {
					Utils.runAsync(runnable);
				}
			}
		}
	}

	/**
	 * Asks the current location to generate the thumbnail and return its URI. A null URI ends the
	 * attempt and leaves the gray background. No listener is attached, so a failed load here shows
	 * the type placeholder instead of retrying.
	 */
	private static void asyncRegenerateAndShowThumbnail(final Activity activity, final ViewHolder holder, MediaItem mediaItem, final int position, final int defaultPlaceholderResourceId, final ExecutorService execService) {

		final Runnable runnable = () -> {
			Uri readAccessUri = UFS.currentLocation().apiActionGenerateMediaThumbnailAndFetchItsUri(activity, mediaItem);

			if (readAccessUri != null) {
				if (holder != null) {
					if (holder.getBindingAdapterPosition() == position) {
						
						activity.runOnUiThread(() -> {
							if (holder.imageViewItem == null)
								return;

							if (holder.imageViewItem.getContext() == null)
								return;

							final Context context = holder.imageViewItem.getContext();

							if (context instanceof Activity) {
								Activity viewHolderActivity = (Activity)context;

								if (viewHolderActivity.isDestroyed() || viewHolderActivity.isFinishing()) {
									return;
								}
							}

							Glide.with(holder.imageViewItem)
							 .load(readAccessUri)
							 .diskCacheStrategy(DiskCacheStrategy.NONE)
							 .skipMemoryCache(true)
							 .error(defaultPlaceholderResourceId)
							 .dontAnimate()
							 .into(holder.imageViewItem);
						});
					}
				}
			}
		};

		if (holder != null) {
			if (holder.getBindingAdapterPosition() == position) {
				if (!execService.isShutdown()) {
					Utils.runAsync(runnable, execService);
				} else {
					Utils.runAsync(runnable);
				}
			}
		}
	}

	@Override
	public void onViewRecycled(@NonNull ViewHolder holder) {
		super.onViewRecycled(holder);

		if (holder.imageViewItem == null)
			return;

		if (holder.imageViewItem.getContext() == null)
			return;

		final Context context = holder.imageViewItem.getContext();

		if (context instanceof Activity) {
			Activity viewHolderActivity = (Activity)context;

			if (viewHolderActivity.isDestroyed() || viewHolderActivity.isFinishing()) {
				return;
			}
		}

		Glide.with(this.context).clear(holder.imageViewItem);
	}

	@Override
	public int getItemCount() {
		int actualCount = GetActualItemCount();

		return actualCount > 0
			? actualCount
			: 1;
	}

	/**
	 * The window's navigation-bar inset takes precedence. Without it, tablets subtract nothing and
	 * landscape phones subtract the system dimension. Example: width 1080 with navigationBarWidth
	 * 126 in landscape gives 954 before SetSpanCount.
	 */
	public void SetScreenSize(Point screenSize) {
		this.screenSize = screenSize;

		usableScreenWidth = screenSize.x;

		final int horizontalNavigationBarInset = getHorizontalNavigationBarInset();

		if (horizontalNavigationBarInset > 0)
			usableScreenWidth -= horizontalNavigationBarInset;
		else if (Utils.isTablet(context)) {
			// Do nothing
		} else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			usableScreenWidth -= navigationBarWidth;
		}

		SetSpanCount();
	}

	/**
	 * Returns the sum of the left and right navigation-bar insets. It returns 0 when the activity,
	 * window, decor view or root insets are unavailable, such as before the view is attached.
	 */
	private int getHorizontalNavigationBarInset() {
		if (activity == null)
			return 0;

		if (activity.getWindow() == null)
			return 0;

		View decorView = activity.getWindow().getDecorView();

		if (decorView == null) {
			return 0;
		}

		WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(decorView);

		if (rootWindowInsets == null) {
			return 0;
		}

		Insets insets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());

		return insets.left + insets.right;
	}

	/**
	 * Example: usable width 1000 with 3 columns gives containerSize 333 and a remainder of 1. With
	 * offset 0, the space is 1, which is odd over 2 gaps, so it rounds up to 1. The check on
	 * spanCount <= 1 avoids dividing by zero gaps.
	 */
	public void SetSpanCount() {
		spanCount = Utils.GalleryGridSpanCount(context, orientation);

		containerSize = usableScreenWidth / spanCount;
		holderSize = containerSize - offsetValue;

		int emptySpaceWidth = (usableScreenWidth - containerSize * spanCount) + offsetValue;

		if (spanCount <= 1) {
			emptySpaceBetweenCells = 0;
		} else if (emptySpaceWidth % (spanCount - 1) == 0) {
			emptySpaceBetweenCells = (emptySpaceWidth / (spanCount - 1));
		} else {
			emptySpaceBetweenCells = (emptySpaceWidth / (spanCount - 1)) + 1;
		}
	}

	public int GetActualItemCount() {
		return mediaItemList == null
			? 0
			: mediaItemList.size();
	}

	/**
	 * Inserts at the front without notifying, so the caller must issue the change notification.
	 */
	public void AddToMediaItemList(MediaItem newMediaItem) {
		if (mediaItemList == null || newMediaItem == null) {
			return;
		}

		mediaItemList.add(0, newMediaItem);
	}

	public void SetOrientation(int orientation) {
		this.orientation = orientation;
	}

	/**
	 * Takes effect only when SetSpanCount next recomputes holderSize and the gaps.
	 */
	public void SetOffsetValue(int offsetValue) {
		this.offsetValue = offsetValue;
	}

	/**
	 * Stores the reference without copying and without notifying.
	 */
	public void setMediaItemList(List<MediaItem> mediaItemList) {
		this.mediaItemList = mediaItemList;
	}

	/**
	 * No duplicate check is made, so the same item can be added twice.
	 */
	public void AddToSelection(MediaItem mediaItem) {
		if (selectionList == null) {
			return;
		}

		selectionList.add(mediaItem);
	}

	public void AddAllMediaToSelection() {
		if (selectionList == null) {
			return;
		}

		selectionList.addAll(mediaItemList);
	}

	public void NotifyEntireRangeChanged() {
		int itemCount = mediaItemList != null
			? mediaItemList.size()
			: 0;

		try {
			// RecyclerView throws IllegalStateException when notified during layout or scrolling.
			// The retry runs once on the main thread 500 ms later.
			notifyItemRangeChanged(0, itemCount);
		} catch (IllegalStateException illegalStateException) {
			new Handler(Looper.getMainLooper()).postDelayed(() -> {
				try {
					notifyItemRangeChanged(0, itemCount);
				} catch (Exception exc) {
					GAT.SendExceptionEvent(exc);
				}
			}, 500);// retry once.
		} catch (Exception ex) {
			GAT.SendExceptionEvent(ex);
		}
	}

	public void ClearSelectionList() {
		if (selectionList == null) {
			return;
		}

		selectionList.clear();
	}

	public List<MediaItem> getSelectionList() {
		return selectionList;
	}

	public int getSelectionSize() {
		return selectionList == null
			? 0
			: selectionList.size();
	}

	/**
	 * Returns null for an index past the end.
	 */
	public MediaItem GetSelectionAt(int index) {
		return selectionList != null && index < selectionList.size()
			? selectionList.get(index)
			: null;
	}

	public void RemoveMediaItem(MediaItem mediaItem) {
		if (mediaItemList == null || mediaItem == null) {
			return;
		}

		RemoveMediaItem(mediaItem.getId());
	}

	/**
	 * Removes every item with this id, without notifying.
	 */
	public void RemoveMediaItem(long mediaItemId) {
		mediaItemList.removeIf(i -> i.getId() == mediaItemId);
	}

	/**
	 * Does a linear search by id and returns the index found by indexOf. If the list changes
	 * during the scan, it rescans up to three more times, then reports the exception and returns
	 * -1. It also returns -1 when no item matches.
	 */
	public int getPositionFromId(long id) {
		if (mediaItemList == null) {
			return -1;
		}

		try {
			for (MediaItem mediaItem : mediaItemList) {
				if (mediaItem != null) {
					if (mediaItem.getId() == id) {
						return mediaItemList.indexOf(mediaItem);
					}
				}
			}
		} catch (java.util.ConcurrentModificationException ex_1) {
			try {
				for (MediaItem mediaItem : mediaItemList) {
					if (mediaItem != null) {
						if (mediaItem.getId() == id) {
							return mediaItemList.indexOf(mediaItem);
						}
					}
				}
			} catch (java.util.ConcurrentModificationException ex_2) {
				try {
					for (MediaItem mediaItem : mediaItemList) {
						if (mediaItem != null) {
							if (mediaItem.getId() == id) {
								return mediaItemList.indexOf(mediaItem);
							}
						}
					}
				} catch (java.util.ConcurrentModificationException ex_3) {
					try {
						for (MediaItem mediaItem : mediaItemList) {
							if (mediaItem != null) {
								if (mediaItem.getId() == id) {
									return mediaItemList.indexOf(mediaItem);
								}
							}
						}
					} catch (java.util.ConcurrentModificationException ex_4) {
						GAT.SendExceptionEvent(ex_4);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Selected items that are no longer in the list contribute -1, and the set keeps only one copy
	 * of each position.
	 */
	public HashSet<Integer> getSelection() {
		HashSet<Integer> positions = new HashSet<>();

		if (selectionList != null) {
			for (MediaItem mediaItem : selectionList) {
				if (mediaItem != null) {
					positions.add(getPositionFromId(mediaItem.getId()));
				}
			}
		}

		return positions;
	}

	/**
	 * Toggles each item from max(0, start) to end that lies inside the list, then notifies the
	 * range with the raw start. For example, start 2 and end 5 notifies 4 items from 2. If the
	 * selection ends up empty, the fragment's action mode is ended.
	 */
	public void selectRange(int start, int end) {
		for (int i = Math.max(0, start); i <= end; i++) {
			if (mediaItemList != null) {
				if (i < mediaItemList.size()) {
					MediaItem mediaItem = mediaItemList.get(i);

					if (!selectionList.contains(mediaItem)) {
						selectionList.add(mediaItem);
					} else {
						selectionList.remove(mediaItem);
					}
				}
			}
		}

		notifyItemRangeChanged(start, end - start + 1);

		if ((selectionList == null || selectionList.isEmpty()) && ((GalleryActivity)activity).GetFragment() != null) {
			((GalleryActivity)activity).GetFragment().DestroyActionMode();
		}
		
	}

	public void SetOnClickListener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void SetOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	/**
	 * In rearrange mode, a click on a cell whose position, found again from its item id, is in the
	 * rearrange list is ignored. Any other click goes to the external listener.
	 */
	private void BaseOnClickListener(View v) {
		if (onClickListener != null) {
			if (isInMediaItemRearrangeMode) {
				MediaItem mediaItem = (MediaItem) v.getTag(R.id.mediaAdapter_mediaItem);
				int mediaItemViewPosition = getPositionFromId(mediaItem.getId());

				if (itemsForRearrangeIds.contains(mediaItemViewPosition)) {
					return;
				}
			}
			(onClickListener).onClick(v);
		}
	}

	/**
	 * Reports the event as not consumed when no listener is set.
	 */
	private boolean BaseOnLongClickListener(View v) {
		return onLongClickListener != null && (onLongClickListener).onLongClick(v);
	}

	public boolean IsEmpty() {
		return GetActualItemCount() <= 0;
	}

	/**
	 * Changes the stored item's media type and rebinds only that position. Unknown ids are
	 * ignored.
	 */
	public void mediaItemIdentifiedAsMotionPhoto(long id) {
		int position = getPositionFromId(id);

		if (mediaItemList == null)
			return;

		if (position < 0 || position >= mediaItemList.size())
			return;

		MediaItem mediaItem = mediaItemList.get(position);
		mediaItem.setMediaType(3);
		notifyItemChanged(position);
	}

	/**
	 * Gives the cell a dashed background and renders the tip text into a bitmap. The size comes
	 * from Utils.dipFromPx for 256. The TextView has no parent, so layout is called by hand to
	 * give draw() its bounds. The bitmap is set only while the list is empty, and any selection
	 * overlay is then cleared.
	 */
	public void ApplyTipView(ViewHolder holder) {
		Resources resources = context.getResources();
		holder.parent.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.dashed_rect_style, null));

		int w = Utils.dipFromPx(context, 256);
		int h = Utils.dipFromPx(context, 256);

		TextView textView = new TextView(context);
		textView.setTextColor(Color.RED);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		textView.setTypeface(null, Typeface.BOLD);
		textView.setText(R.string.gallery_new_tip);
		textView.layout(0, 0, w, h);

		if (GetActualItemCount() <= 0) {
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			textView.draw(canvas);
			holder.imageViewItem.setImageBitmap(bitmap);
		}

		holder.SetActivationState(false);
	}
}
