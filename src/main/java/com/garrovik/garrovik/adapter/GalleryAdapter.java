/*
 * Feeds a RecyclerView grid of media thumbnails: it sizes square cells from the screen width,
 * binds each MediaItem's thumbnail and overlay labels, and tracks a selection and a rearrange
 * state. SetScreenSize and SetSpanCount compute the cell and gap sizes that onCreateViewHolder and
 * onBindViewHolder read, so orientation, offset and activity should be set before the screen size.
 * Thumbnails are looked up on an executor through UFS and shown with Glide on the UI thread. They
 * are regenerated when no URI is found or loading fails, and each stage re-checks that the holder
 * is still bound to the same position. An empty list still yields one cell, which shows a tip or
 * is hidden.
 */
package com.garrovik.garrovik.adapter;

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

import androidx.annotation.ColorInt;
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
import com.garrovik.garrovik.activites.GalleryActivity;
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
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Clicks and long clicks on every cell go through private wrappers, so listeners can be set or
 * replaced after cells exist, and clicks can be dropped in rearrange mode.
 */
public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder>
{

    private final Context context;

    /**
     * Backing list, stored as the caller's own reference by setMediaItemList and possibly null;
     * GetActualItemCount and getPositionFromId treat null as having no items.
     */
    private List<MediaItem> mediaItemList;
    private final LayoutInflater layoutInflater;
    /**
     * Used for the theme check, the view model lookup, window insets, UI-thread posting and the
     * GalleryActivity cast in selectRange, so most binding paths need it set first.
     */
    private Activity activity;

    // bitmap settings
    private final BitmapFactory.Options bitmapFactoryOptions;

    private Point screenSize;

    // span count
    private int spanCount;

    // sizes
    private int offsetValue;
    /**
     * Side of each square cell in pixels: usable width divided by the span count.
     */
    private int containerSize;
    /**
     * Side of the inner holder layout: containerSize minus offsetValue.
     */
    private int holderSize;
    /**
     * Gap added per column step; it multiplies into left margins and feeds the top-margin rule.
     */
    private int emptySpaceBetweenCells;
    /**
     * Screen width minus any horizontal navigation bar; it stays 0 until SetScreenSize runs.
     */
    private int usableScreenWidth;

    // navigation bar
    private int navigationBarWidth;
    private int navigationBarHeight;

    /**
     * Compared only with Configuration.ORIENTATION_LANDSCAPE; any other value takes the portrait
     * branches for margins and usable width.
     */
    private int orientation;

    private View.OnClickListener onClickListener;
    private View.OnLongClickListener onLongClickListener;

    private boolean isInMediaItemRearrangeMode = false;
    /**
     * Holds adapter positions, since it is compared with positions in onBindViewHolder and
     * BaseOnClickListener; setIsInMediaItemRearrangeMode replaces it wholesale.
     */
    private ArrayList<Integer> itemsForRearrangeIds = new ArrayList<>();

    /**
     * Selected items are kept as objects, not positions, so a selection follows its item when the
     * list shifts; membership relies on List.contains and thus on MediaItem equality.
     */
    private final List<MediaItem> selectionList = new ArrayList<>();

    /**
     * Runs the background thumbnail URI lookups and regenerations; once it is shut down, the async
     * helpers fall back to the single-argument Utils.runAsync.
     */
    private final ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;

    /**
     * Starts with placeholder geometry for a 720 x 1280 screen and three columns, giving 240-pixel
     * cells and holders with no gaps, until SetScreenSize recomputes them from real values.
     */
    public GalleryAdapter(Context context, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails)
    {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.mediaItemList = new ArrayList<>();

        this.bitmapFactoryOptions = new BitmapFactory.Options();
        this.bitmapFactoryOptions.inSampleSize = 0x02;

        this.screenSize = new Point(720, 1280);
        this.spanCount = 0x03;
        this.containerSize = this.screenSize.x / spanCount;
        // offsetValue still holds its default 0 here, so holderSize equals containerSize.
        this.holderSize = this.containerSize - this.offsetValue;
        this.offsetValue = 0x00;
        this.emptySpaceBetweenCells = 0x00;

        // Reads the platform navigation bar sizes once; SetScreenSize uses the width only as a
        // landscape fallback.
        this.setNavigationBarDimensions(context);

        this.execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails = execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;
    }

    /**
     * Same as the other constructor, but it also records the orientation used by SetScreenSize,
     * SetSpanCount and the top-margin rule.
     */
    public GalleryAdapter(Context context, int orientation, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails)
    {
        super();
        this.context = context;
        this.layoutInflater = LayoutInflater.from(context);
        this.mediaItemList = new ArrayList<>();

        this.bitmapFactoryOptions = new BitmapFactory.Options();
        this.bitmapFactoryOptions.inSampleSize = 0x02;

        this.orientation = orientation;

        this.screenSize = new Point(720, 1280);
        this.spanCount = 0x03;
        this.containerSize = this.screenSize.x / spanCount;
        this.holderSize = this.containerSize - this.offsetValue;
        this.offsetValue = 0x00;
        this.emptySpaceBetweenCells = 0x00;

        this.setNavigationBarDimensions(context);

        this.execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails = execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails;
    }

    /**
     * Holds one grid cell; parent is the inflated root, which also carries the position and
     * MediaItem tags that the click handling reads back.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        ConstraintLayout parent;

        @BindView(R.id.constraintLayout)
        ConstraintLayout constraintLayout;

        @BindView(R.id.holderLayout)
        ConstraintLayout holderLayout;

        @BindView(R.id.grid_image)
        ImageView imageViewItem;

        @BindView(R.id.multi_check)
        ImageView imageViewSelected;

        @BindView(R.id.grid_blur)
        View gridBlur;

        @BindView(R.id.grid_textViewDuration)
        TextView textViewDuration;

        @BindView(R.id.grid_textViewMediaType)
        TextView textViewMediaType;

        @BindView(R.id.grid_textViewMediaDate)
        TextView textViewMediaDate;

        @BindView(R.id.grid_textViewFilename)
        TextView textViewFilename;

        @BindView(R.id.grid_textViewMediaFavorite)
        TextView textViewMediaFavorite;

        @BindView(R.id.grid_textViewMediaCaption)
        TextView textViewMediaCaption;

        @BindView(R.id.grid_imageViewMotionPhoto)
        ImageView imageViewMotionPhoto;

        public ViewHolder(ConstraintLayout v)
        {
            super(v);
            this.parent = v;
            // Fills every annotated field from the layout, failing if the layout lacks any of
            // them.
            ButterKnife.bind(this, v);
        }

        /**
         * The activated state also drives the check mark and the blur overlay, which are always
         * shown or removed together.
         */
        private void SetActivationState(boolean isActivated)
        {
            parent.setActivated(isActivated);
            if(isActivated)
            {
                imageViewSelected.setVisibility(View.VISIBLE);
                gridBlur.setVisibility(View.VISIBLE);
            }
            else
            {
                imageViewSelected.setVisibility(View.GONE);
                gridBlur.setVisibility(View.GONE);
            }
        }
    }

    @NonNull
    @Override
    public GalleryAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // Inflated without attaching so RecyclerView can add it itself; its layout params are
        // therefore GridLayoutManager params, which the cast below relies on.
        ConstraintLayout view = (ConstraintLayout) layoutInflater.inflate(R.layout.gallery_grid_item, parent, false);

        // Listeners are attached once per created view and forward to whichever external listeners
        // are current at click time.
        view.setOnClickListener(this::BaseOnClickListener);
        view.setOnLongClickListener(this::BaseOnLongClickListener);

        ViewHolder vh = new ViewHolder(view);
        GridLayoutManager.LayoutParams itemLayoutParams = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // Sizes are read only at creation, so geometry changed later by SetScreenSize reaches only
        // holders created after the change.
        itemLayoutParams.width = this.containerSize;
        itemLayoutParams.height = this.containerSize;

        ConstraintLayout.LayoutParams holderLayoutParams = (ConstraintLayout.LayoutParams) vh.holderLayout.getLayoutParams();
        holderLayoutParams.width = this.holderSize;
        holderLayoutParams.height = this.holderSize;

        return vh;
    }

    @Override
    public void onViewRecycled(@NonNull GalleryAdapter.ViewHolder holder)
    {
        super.onViewRecycled(holder);

        // Cancels any pending or shown Glide load so a late result can't land in the reused view;
        // it is skipped when the view's Activity is finishing or destroyed, where Glide cannot be
        // used.
        if(holder.imageViewItem != null && holder.imageViewItem.getContext() != null)
        {
            Context glide_context = holder.imageViewItem.getContext();

            if ((glide_context instanceof Activity) &&
                    (((Activity)glide_context).isDestroyed() || ((Activity) glide_context).isFinishing()))
            {
                return;
            }

            Glide.with(this.context).clear(holder.imageViewItem);

        }
    }

    /**
     * Wraps the external click listener. In rearrange mode, a click on a cell whose current
     * position is in itemsForRearrangeIds is dropped. That check reads the MediaItem tag, so it
     * assumes the cell was bound to an item.
     */
    private void BaseOnClickListener(View v)
    {
        if(onClickListener == null)
        {
            return;
        }

        if(isInMediaItemRearrangeMode)
        {
            MediaItem mediaItem = (MediaItem) v.getTag(R.id.mediaAdapter_mediaItem);
            long mediaItemId = mediaItem.getId();
            // Example: an item with id 42 now at position 7, while itemsForRearrangeIds holds 7,
            // so the click is ignored.
            int mediaItemPosition = getPositionFromId(mediaItemId);

            if(itemsForRearrangeIds.contains(mediaItemPosition))
            {
                return;
            }
        }

        onClickListener.onClick(v);
    }

    private boolean BaseOnLongClickListener(View v)
    {
        // Returns false, leaving the event unconsumed, when no long-click listener is set.
        return onLongClickListener != null && onLongClickListener.onLongClick(v);
    }

    /**
     * Takes effect only at the next SetScreenSize or SetSpanCount call.
     */
    public void SetOrientation(int orientation)
    {
        this.orientation = orientation;
    }

    /**
     * Usable width subtracts the real left and right navigation bar insets when the window reports
     * any. Otherwise, on a non-tablet in landscape, it subtracts the platform navigation bar
     * width. Example: 2400 pixels wide, no insets reported, phone in landscape, 126-pixel bar
     * width gives 2274. Geometry is then recomputed.
     */
    public void SetScreenSize(Point size)
    {
        this.screenSize = size;

        this.usableScreenWidth = this.screenSize.x;
        int navigationBarInset = getHorizontalNavigationBarInset();
        if(navigationBarInset > 0)
        {
            this.usableScreenWidth = this.usableScreenWidth - navigationBarInset;
        }
        else if(!Utils.isTablet(this.context) && this.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            this.usableScreenWidth = this.usableScreenWidth - this.navigationBarWidth;
        }

        SetSpanCount();
    }

    /**
     * Must be set before SetScreenSize, because SetSpanCount reads it.
     */
    public void SetOffsetValue(int value)
    {
        this.offsetValue = value;
    }

    public void SetOnClickListener(View.OnClickListener listener)
    {
        this.onClickListener = listener;
    }

    public void SetOnLongClickListener(View.OnLongClickListener listener)
    {
        this.onLongClickListener = listener;
    }

    /**
     * Splits usableScreenWidth into spanCount equal cells, then spreads the leftover pixels plus
     * offsetValue over the spanCount - 1 gaps, rounding up. Example: width 1080, 4 columns, offset
     * 8 gives 270-pixel cells, 262-pixel holders, a leftover of 8, and 8 / 3 rounded up to a gap
     * of 3. With one column the gap is 0, which also avoids dividing by zero.
     */
    public void SetSpanCount()
    {
        this.spanCount = Utils.GalleryGridSpanCount(this.context, this.orientation);
        this.containerSize = this.usableScreenWidth / this.spanCount;
        this.holderSize = this.containerSize - this.offsetValue;
        // Integer division leaves width mod spanCount pixels unused; for example, 1000 over 3
        // columns gives 333-pixel cells and 1 leftover pixel.
        int leftOverSpace = this.usableScreenWidth - (this.containerSize * this.spanCount) + this.offsetValue;
        if(this.spanCount > 1)
        {
            if(leftOverSpace % (this.spanCount - 1) == 0)
            {
                this.emptySpaceBetweenCells = leftOverSpace / (this.spanCount - 1);
            }
            else
            {
                this.emptySpaceBetweenCells = (leftOverSpace / (this.spanCount - 1)) + 1;
            }
        }
        else
        {
            this.emptySpaceBetweenCells = 0;
        }
    }

    /**
     * Needed before binding: the empty-list bind casts it to ViewModelStoreOwner, thumbnail loads
     * post to its UI thread, and selectRange casts it to GalleryActivity.
     */
    public void SetActivity(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Keeps the caller's list itself and sends no notification, so callers must notify the adapter
     * after changing it.
     */
    public void setMediaItemList(List<MediaItem> values)
    {
        this.mediaItemList = values;
    }

    /**
     * Removes every item carrying this id, without notifying RecyclerView or touching
     * selectionList.
     */
    public void RemoveMediaItem(long Id)
    {
        this.mediaItemList.removeIf(item -> item.getId() == Id);
    }

    /**
     * A null list or item is ignored; otherwise the call delegates by id.
     */
    public void RemoveMediaItem(MediaItem item)
    {
        if(this.mediaItemList == null || item == null)
        {
            return;
        }

        long Id = item.getId();
        RemoveMediaItem(Id);
    }

    public List<MediaItem> getSelectionList()
    {
        return this.selectionList;
    }

    public int getSelectionSize()
    {
        return this.selectionList == null ? 0 : this.selectionList.size();
    }

    /**
     * Returns null when the index is at or beyond the selection size.
     */
    public MediaItem GetSelectionAt(int index)
    { 
        if(this.selectionList != null && index < this.selectionList.size())
        {
            return this.selectionList.get(index);
        }

        return null;
    }

    /**
     * Appends with no duplicate check; selectRange is the toggling path.
     */
    public void AddToSelection(MediaItem item)
    {
        if(this.selectionList != null)
        {
            this.selectionList.add(item);
        }
    }

    public void ClearSelectionList()
    {
        if(this.selectionList == null)
        {
            return;
        }

        this.selectionList.clear();
    }

    /**
     * Appends every list item as is, without skipping entries already in the selection.
     */
    public void AddAllMediaToSelection()
    {
        if(this.selectionList != null)
        {
            this.selectionList.addAll(this.mediaItemList);
        }
    }

    /**
     * Judged by the real list size, not getItemCount, which never drops below 1.
     */
    public boolean IsEmpty()
    {
        return GetActualItemCount() <= 0;
    }

    /**
     * Shows the tip cell for an empty list. It sets a dashed background and, only while the list
     * is still empty, renders the tip text as a bitmap into the image view. The text view is never
     * attached to a window, so it is laid out by hand to a fixed size before drawing.
     */
    public void ApplyTipView(@NonNull GalleryAdapter.ViewHolder holder) {
        // Both sides come from Utils.dipFromPx applied to 256, so the tip bitmap is square.
        int dpValue = 256;
        int width = Utils.dipFromPx(this.context, dpValue);
        int height = Utils.dipFromPx(this.context, dpValue);
        Resources res = this.context.getResources();
        Drawable backgroundDrawable = ResourcesCompat.getDrawable(res, R.drawable.dashed_rect_style, null);
        holder.parent.setBackground(backgroundDrawable);

        // Create a TextView to draw onto the canvas
        TextView textView = new TextView(this.context);
        @ColorInt int textColor = Color.RED;
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(R.string.gallery_new_tip);

        int actualItemCount = GetActualItemCount();

        // Gives the detached view its bounds, so centred gravity places the text within width by
        // height before it is drawn.
        textView.layout(0, 0, width, height);

        if(actualItemCount <= 0)
        {
            // Create a Bitmap object with the same size as the TextView
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Create a Canvas object with the Bitmap
            Canvas canvas = new Canvas(bitmap);

            // Draw the TextView onto the canvas
            textView.draw(canvas);

            // Set the Bitmap as the image for the ImageView
            holder.imageViewItem.setImageBitmap(bitmap);
        }

        // Clears any activated state, check mark or blur left on a recycled holder.
        holder.SetActivationState(false);
    }

    @Override
    public void onBindViewHolder(@NonNull GalleryAdapter.ViewHolder holder, final int position)
    {
        // The position tag is set before any early return, so every bound cell carries it.
        holder.parent.setTag(R.id.mediaAdapter_viewPosition, position);

        // Zero here means the single placeholder cell from getItemCount is being bound.
        int actualItemCount = GetActualItemCount();

        if (actualItemCount == 0)
        {
            holder.textViewDuration.setVisibility(View.GONE);
            holder.textViewMediaType.setVisibility(View.GONE);
            holder.imageViewMotionPhoto.setVisibility(View.GONE);
            holder.textViewMediaDate.setVisibility(View.GONE);
            holder.textViewMediaFavorite.setVisibility(View.GONE);
            holder.textViewMediaCaption.setVisibility(View.GONE);

            // Requires activity to implement ViewModelStoreOwner; the shared GalleryViewModel
            // decides whether this use case shows the tip.
            GalleryViewModel galleryViewModel = new ViewModelProvider((ViewModelStoreOwner) this.activity).get(GalleryViewModel.class);

            if(!galleryViewModel.isMediaItemPicker() && galleryViewModel.isUseCaseViewFolder())
            {
                holder.constraintLayout.setVisibility(View.VISIBLE);
                holder.imageViewItem.setBackgroundColor(Color.TRANSPARENT);
                // show tip view
                ApplyTipView(holder);
            }
            else
            {
                holder.constraintLayout.setVisibility(View.GONE);
            }

            return;
        }

        // Removes the dashed tip background that a recycled holder may still carry.
        holder.parent.setBackground(null);
        int maxPositionIndex = actualItemCount - 1;

        // Positions past the end of the list are hidden and untagged, so clicks on them find no
        // item.
        if(position > maxPositionIndex)
        {
            holder.parent.setTag(R.id.mediaAdapter_mediaItem, null);
            holder.parent.setVisibility(View.INVISIBLE);
            return;
        }

        MediaItem mediaItem = mediaItemList.get(position);
        // A null entry returns early and leaves the holder showing whatever it showed before.
        if(mediaItem == null)
        {
            return;
        }

        GridLayoutManager.LayoutParams layoutParams = (GridLayoutManager.LayoutParams) holder.parent.getLayoutParams();

        // left margin
        if(position % spanCount == 0)
        {
            layoutParams.leftMargin = 0;
        }
        else
        {
            // Each column shifts right by its index times the gap; for example, position 5 with 3
            // columns is column 2 and gets a left margin of twice emptySpaceBetweenCells.
            layoutParams.leftMargin = (position % spanCount) * this.emptySpaceBetweenCells;
        }

        // top margin
        layoutParams.topMargin = 0;
        // Only rows after the first get a top margin. With no gap and no offset a fixed 6 is used;
        // otherwise landscape takes the larger and portrait the smaller of gap and offset, so a
        // gap of 3 and an offset of 8 give 8 and 3.
        if(position >= this.spanCount)
        {
            if(emptySpaceBetweenCells == 0 && offsetValue == 0)
            {
                layoutParams.topMargin = 6;
            }
            else if (this.orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                layoutParams.topMargin = Math.max(emptySpaceBetweenCells, offsetValue);
            }
            else
            {
                layoutParams.topMargin = Math.min(emptySpaceBetweenCells, offsetValue);
            }
        }

        // A holder hidden earlier as being past the end becomes visible again here.
        holder.parent.setVisibility(View.VISIBLE);
        holder.parent.setTag(R.id.mediaAdapter_mediaItem, mediaItem);
        // Rotates the thumbnail by the item's stored orientation.
        holder.imageViewItem.setRotation(mediaItem.getOrientation());

        // Error drawable used only on the regeneration path; the first load shows
        // dummy_placeholder when it fails.
        int dummy = mediaItem.isVideo() ? R.drawable.videocam_off : R.drawable.thumbnail_missing;

        // Starts the background thumbnail load; the overlays below are set on the UI thread
        // meanwhile.
        asyncShowThumbnail(this.activity, holder, mediaItem, position, dummy, this.execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);

        int videoVisibility, videoGifVisibility, motionPhotoThumbnailVisibility;
        // All three indicators start hidden and are applied together at the end, so a recycled
        // holder keeps none it should not show.
        videoVisibility = videoGifVisibility = motionPhotoThumbnailVisibility = View.GONE;

        if(mediaItem.isVideo())
        {
            String durationString = Utils.formatVideoDurationAsText(mediaItem.getDuration());
            holder.textViewDuration.setText(durationString);
            videoVisibility = View.VISIBLE;
        }
        else if(mediaItem.getMimeType().equals("image/gif"))
        {
            // GIFs get the media type label; a GIF video never does, since the video check comes
            // first.
            videoGifVisibility = View.VISIBLE;
        }

        if(mediaItem.isMotionPhoto())
        {
            motionPhotoThumbnailVisibility = View.VISIBLE;
        }

        int mediaDateVisibility = View.GONE;

        if (this.context != null && AppConfig.isEnabled(UserPreference.ShowDateTakenOnThumbnailsInGallery))
        {
            try
            {
                boolean dateImportedIsUsed = false;
                // Cleared first so a recycled holder keeps no stale date if parsing fails.
                holder.textViewMediaDate.setText("");
                // example:  2009-01-01 11:11:11.111
                SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

                DateFormat dateFormatter = android.text.format.DateFormat.getDateFormat(this.context);
                Date actualDateTaken = null;
                try
                {
                    // The stored date must match yyyy-MM-dd HH:mm:ss.SSS exactly; any other form
                    // throws and falls through to the import date.
                    actualDateTaken = dateTimeFormatter.parse(mediaItem.getDateTaken());
                }
                catch (Exception e1)
                {
                    // Falls back to the import date, or to the date added when the import date is
                    // null or empty.
                    String dateImported = mediaItem.getDateImported();
                    if(Utils.nullOrEmpty(dateImported))
                    {
                        dateImported = mediaItem.getDateAdded();
                    }
                    dateImportedIsUsed = true;

                    try
                    {
                        actualDateTaken = dateTimeFormatter.parse(dateImported);
                    }
                    catch (Exception e2)
                    {
                        actualDateTaken = null;
                        // Both dates failed to parse, so the failure is reported and the label
                        // stays blank.
                        GAT.SendExceptionEvent(e2);
                    }
                }
                if(actualDateTaken != null)
                {
                    // Shown in the device's locale short date format.
                    String formattedTakenDate = dateFormatter.format(actualDateTaken);
                    if (dateImportedIsUsed)
                    {
                        formattedTakenDate = "" + formattedTakenDate;
                    }

                    holder.textViewMediaDate.setText(formattedTakenDate);
                }
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            // The date label is shown whenever the preference is on, even when it was left blank.
            mediaDateVisibility = View.VISIBLE;
        }

        int filenameVisibility = View.GONE;
        if (this.context != null && AppConfig.isEnabled(UserPreference.ShowFilenameOnThumbnailsInGallery))
        {
            try
            {
                String formattedFilename = mediaItem.getName();
                holder.textViewFilename.setText(formattedFilename);
            }
            catch (Exception e)
            {
                GAT.SendExceptionEvent(e);
            }
            filenameVisibility = View.VISIBLE;
            // the filename replaces the duration, type and motion photo indicators
            videoVisibility = videoGifVisibility = motionPhotoThumbnailVisibility = View.GONE;
        }

        // Selection is matched by item rather than position, so it survives position shifts.
        holder.SetActivationState(selectionList.contains(mediaItem));

        // Rearrange candidates show the check mark and blur without changing the activated state.
        if(this.itemsForRearrangeIds.contains(position))
        {
            holder.imageViewSelected.setVisibility(View.VISIBLE);
            holder.gridBlur.setVisibility(View.VISIBLE);
        }

        String caption = mediaItem.getCaption();

        // Trailing text is removed by Utils.rtrim before the emptiness check decides visibility.
        caption = Utils.rtrim(caption);

        int captionVisibility = View.GONE;
        if(!Utils.nullOrEmpty(caption))
        {
            holder.textViewMediaCaption.setText(caption);
            Utils.SetStyleOfPopulatedCaptionTextView(
                    this.activity, holder.textViewMediaCaption, 12, 1
            );
            captionVisibility = View.VISIBLE;
        }

        holder.textViewDuration.setVisibility(videoVisibility);
        holder.textViewMediaType.setVisibility(videoGifVisibility);
        // The motion photo indicator also needs the AppFeature flag, whatever the item says.
        holder.imageViewMotionPhoto.setVisibility(
                !AppConfig.isEnabled(AppFeature.MotionPhotoIndicatorOnThumbnails)?View.GONE:motionPhotoThumbnailVisibility
        );
        holder.textViewMediaDate.setVisibility(mediaDateVisibility);
        holder.textViewMediaCaption.setVisibility(captionVisibility);

        holder.textViewFilename.setVisibility(filenameVisibility);

        int favoriteVisibility = View.GONE;
        // The background is set on every bind; only visibility depends on the favourite flag.
        holder.textViewMediaFavorite.setBackgroundResource(R.drawable.favorite_filled_grid);
        if(mediaItem.isFavorite())
        {
            favoriteVisibility = View.VISIBLE;
        }

        holder.textViewMediaFavorite.setVisibility(favoriteVisibility);
    }

    /**
     * Real number of items, 0 for a null list, unlike getItemCount.
     */
    public int GetActualItemCount()
    {
        if(mediaItemList == null)
        {
            return 0x00;
        }
        return mediaItemList.size();
    }

    @Override
    public int getItemCount()
    {
        int actualItemCount = GetActualItemCount();
        // Never 0, so an empty gallery still binds one cell for the tip or a hidden placeholder.
        return actualItemCount > 0 ? actualItemCount : 0x01;
    }

    /**
     * Returns the index of the first non-null item with the id, or -1 when there is none; a null
     * list yields 0. A scan that hits ConcurrentModificationException is retried, up to four
     * attempts in all, after which the failure is reported and -1 returned.
     */
    public int getPositionFromId(long Id)
    {
        if(mediaItemList == null)
        {
            return 0x00;
        }

        int position = -1;

        try
        {
            for (MediaItem item : mediaItemList)
            {
                if (item != null && item.getId() == Id)
                {
                    // indexOf matches by equality with a second pass over the list, so it returns
                    // the index of the first item equal to the match.
                    position = mediaItemList.indexOf(item);
                    break;
                }
            }
        }
        catch (ConcurrentModificationException e)
        {
            try
            {
                for (MediaItem item : mediaItemList)
                {
                    if (item != null && item.getId() == Id)
                    {
                        position = mediaItemList.indexOf(item);
                        break;
                    }
                }
            }
            catch (ConcurrentModificationException e2)
            {
                try
                {
                    for (MediaItem item : mediaItemList)
                    {
                        if (item != null && item.getId() == Id)
                        {
                            position = mediaItemList.indexOf(item);
                            break;
                        }
                    }
                }
                catch (ConcurrentModificationException e3)
                {
                    try
                    {
                        for (MediaItem item : mediaItemList)
                        {
                            if (item != null && item.getId() == Id)
                            {
                                position = mediaItemList.indexOf(item);
                                break;
                            }
                        }
                    }
                    catch (ConcurrentModificationException e4)
                    {
                        GAT.SendExceptionEvent(e4);
                        position = -1;
                    }
                }
            }
        }

        return position;
    }

    /**
     * Maps selected items to their current positions through their ids; an item no longer in the
     * list contributes -1, and duplicates collapse in the set.
     */
    public HashSet<Integer> getSelection()
    {
        HashSet<Integer> positionItems = new HashSet<>();

        if(this.selectionList != null)
        {
            for (MediaItem item : this.selectionList)
            {
                if(item != null)
                {
                    int position = getPositionFromId(item.getId());
                    positionItems.add(position);
                }
            }
        }

        return positionItems;
    }

    /**
     * RecyclerView throws IllegalStateException when notified while computing a layout. In that
     * case this retries once 500 ms later on the main thread, reporting any second failure.
     */
    public void NotifyEntireRangeChanged()
    {
        // The count is captured now, so the delayed retry notifies the same range even if the list
        // changes before it runs.
        int itemsCount = mediaItemList != null ? mediaItemList.size() : 0;
        try
        {
            notifyItemRangeChanged(0, itemsCount);
        }
        catch (IllegalStateException e)
        {
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try
                {
                    notifyItemRangeChanged(0, itemsCount);
                }
                catch (Exception e3)
                {
                    GAT.SendExceptionEvent(e3);
                }
            }, 500);
        }
        catch (Exception exception)
        {
            GAT.SendExceptionEvent(exception);
        }
    }

    /**
     * Loads the thumbnail in two hops: the URI is looked up on the executor, then Glide runs on
     * the UI thread. Before scheduling and again before posting, it checks that the holder is
     * still bound at position, so a recycled holder never receives another item's image. A missing
     * URI or a failed Glide load hands over to asyncRegenerateAndShowThumbnail.
     */
    public static void asyncShowThumbnail(Activity activity,@NonNull ViewHolder holder, MediaItem item, int position, int errorDrawableId, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails)
    {
        if(holder == null || holder.imageViewItem == null || holder.imageViewItem.getContext() == null)
        {
            return;
        }

        Context glide_context = holder.imageViewItem.getContext();

        if ((glide_context instanceof Activity) &&
                (((Activity)glide_context).isDestroyed() || ((Activity) glide_context).isFinishing()))
        {
            return;
        }

        boolean activityIsInDarkMode = Utils.isDarkModeEnabled(activity);
        // A dark or light grey background, chosen by theme, shows while the image is pending.
        holder.imageViewItem.setBackgroundColor(activityIsInDarkMode?Color.DKGRAY:Color.LTGRAY);

        // Clears any earlier request on this view so a previous item's load can't overwrite this
        // one.
        Glide.with(holder.imageViewItem).clear(holder.imageViewItem);
        Runnable asyncFetch = () -> {
            // Runs off the UI thread; the lookup goes through the current UFS location.
            Uri uri = UFS.currentLocation().apiFetchReadAccessUriOfMediaThumbnailFile(activity, item);
            if(uri == null)
            {
                asyncRegenerateAndShowThumbnail(activity, holder, item, position, errorDrawableId, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);
            }
            else
            {
                // Checked again on the worker, since the holder may have been recycled while the
                // lookup ran.
                boolean processThumbnail = (holder != null && holder.getBindingAdapterPosition() == position);
                if(processThumbnail)
                {
                    activity.runOnUiThread(() -> {
                                if(holder == null || holder.imageViewItem == null || holder.imageViewItem.getContext() == null)
                                {
                                    return;
                                }

                                Context glide_context = holder.imageViewItem.getContext();

                                if ((glide_context instanceof Activity) &&
                                        (((Activity)glide_context).isDestroyed() || ((Activity) glide_context).isFinishing()))
                                {
                                    return;
                                }

                                // Disk and memory caching are both off, so the thumbnail is read
                                // afresh from the URI each time.
                                Glide.with(holder.imageViewItem)
                                        .load(uri)
                                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                                        .skipMemoryCache(true)
                                        .error(R.drawable.dummy_placeholder)
                                        .dontAnimate()
                                        .listener(new RequestListener<Drawable>() {
                                            @Override
                                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                                // Failure queues a regeneration; returning false
                                                // below lets Glide still apply dummy_placeholder
                                                // meanwhile.
                                                asyncRegenerateAndShowThumbnail(activity, holder, item, position, errorDrawableId, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);

                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                                return false;
                                            }
                                        })
                                        .into(holder.imageViewItem);
                            }
                    );
                }
            }
        };
        boolean processThumbnail = (holder != null && holder.getBindingAdapterPosition() == position);
        if(processThumbnail)
        {
            // A shut-down executor would reject the task, so the single-argument Utils.runAsync is
            // used instead.
            if(!execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails.isShutdown())
            {
                Utils.runAsync(asyncFetch, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);
            }
            else
            {
                Utils.runAsync(asyncFetch);
            }
        }
    }

    /**
     * Asks the current UFS location to generate the thumbnail and return its URI, then shows it
     * with Glide, using errorDrawableId if that load fails. A null result leaves the view as it
     * is. The same position checks as in asyncShowThumbnail guard against recycled holders.
     */
    private static void asyncRegenerateAndShowThumbnail(
            Activity activity, @NonNull GalleryAdapter.ViewHolder holder, MediaItem item, int position, int errorDrawableId, ExecutorService execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails
    )
    {
        Runnable asyncFallbackRegenerate = () -> {
            Uri regeneratedUriForThumbnail = UFS.currentLocation()
                    .apiActionGenerateMediaThumbnailAndFetchItsUri(activity, item);

            if(regeneratedUriForThumbnail != null)
            {
                boolean processThumbnail = (holder != null && holder.getBindingAdapterPosition() == position);
                if(processThumbnail)
                {
                    activity.runOnUiThread(() -> {
                        if(holder.imageViewItem == null || holder.imageViewItem.getContext() == null)
                        {
                                return;
                        }

                        Context glide_context = holder.imageViewItem.getContext();

                        if ((glide_context instanceof Activity) &&
                                (((Activity)glide_context).isDestroyed() || ((Activity) glide_context).isFinishing()))
                        {
                            return;
                        }

                        Glide.with(holder.imageViewItem)
                                .load(regeneratedUriForThumbnail)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .error(errorDrawableId)
                                .dontAnimate()
                                .into(holder.imageViewItem);
                    });
                }
            }
        };

        boolean processThumbnail = (holder != null && holder.getBindingAdapterPosition() == position);
        if(processThumbnail)
        {
            if(!execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails.isShutdown())
            {
                Utils.runAsync(asyncFallbackRegenerate, execServiceForFetchingThumbnailUrisAndRegeneratingThumbnails);
            }
            else
            {
                Utils.runAsync(asyncFallbackRegenerate);
            }
        }
    }

    /**
     * Sum of the left and right navigation bar insets; it returns 0 when the activity, window,
     * decor view or root insets are absent, such as before the view is attached.
     */
    private int getHorizontalNavigationBarInset()
    {
        int inset = 0x00;

        if(this.activity == null || this.activity.getWindow() == null)
        {
            return inset;
        }

        View rootView = this.activity.getWindow().getDecorView();
        if(rootView == null)
        {
            return inset;
        }

        WindowInsetsCompat rootWindowInsets = ViewCompat.getRootWindowInsets(rootView);
        if(rootWindowInsets == null)
        {
            return inset;
        }

        Insets navigationBarsInsets = rootWindowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
        inset = navigationBarsInsets.left + navigationBarsInsets.right;

        return inset;
    }

    /**
     * Looks up the platform sizes by name; when a name is not found the id is 0 and the field
     * keeps 0.
     */
    private void setNavigationBarDimensions(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0)
        {
            this.navigationBarHeight = resources.getDimensionPixelSize(resourceId);
        }

        resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
        if (resourceId > 0)
        {
            this.navigationBarWidth = resources.getDimensionPixelSize(resourceId);
        }
    }

    /**
     * Marks an item as a motion photo and rebinds its cell; the bounds check rejects -1 for an
     * unknown id as well as the null-list case.
     */
    public void mediaItemIdentifiedAsMotionPhoto(long motionPhotoId)
    {
        int positionIndex = this.getPositionFromId(motionPhotoId);
        if(this.mediaItemList != null && positionIndex >= 0 && positionIndex < this.mediaItemList.size())
        {
            MediaItem mediaItem = this.mediaItemList.get(positionIndex);
            // media type of a motion photo
            mediaItem.setMediaType(3);
            this.notifyItemChanged(positionIndex);
        }
    }

    /**
     * Toggles each item in the inclusive range: unselected items are added and selected ones
     * removed. The start is clamped to 0, and indices past the end of the list are skipped.
     * Example: range 2 to 4 with item 3 already selected adds 2 and 4 and removes 3.
     */
    public void selectRange(int startMediaItemPositionIndex, int endMediaItemPositionIndex)
    {
        int startMediaItemIndex = Math.max(0, startMediaItemPositionIndex);
        int endMediaItemIndex = endMediaItemPositionIndex;
        for (int c=startMediaItemIndex; c<=endMediaItemIndex; c++)
        {
            if(this.mediaItemList == null || c >= this.mediaItemList.size())
            {
                continue;
            }

            MediaItem mediaItem = this.mediaItemList.get(c);
            if(!this.selectionList.contains(mediaItem))
            {
                this.selectionList.add(mediaItem);
            }
            else
            {
                this.selectionList.remove(mediaItem);
            }
        }
        // The notified range uses the arguments as given, covering end - start + 1 positions.
        this.notifyItemRangeChanged(startMediaItemPositionIndex, endMediaItemPositionIndex - startMediaItemPositionIndex + 1);

        // An emptied selection ends the fragment's action mode, which requires activity to be a
        // GalleryActivity.
        if(this.selectionList == null || this.selectionList.isEmpty())
        {
            if(((GalleryActivity)this.activity).GetFragment() != null)
            {
                ((GalleryActivity)this.activity).GetFragment().DestroyActionMode();
            }
        }
    }

    /**
     * The list is kept by reference and read as positions by binding and click handling; nothing
     * is refreshed here.
     */
    public void setIsInMediaItemRearrangeMode(boolean value, ArrayList<Integer> selectedItems)
    {
        this.isInMediaItemRearrangeMode = value;
        this.itemsForRearrangeIds = selectedItems;
    }
}
