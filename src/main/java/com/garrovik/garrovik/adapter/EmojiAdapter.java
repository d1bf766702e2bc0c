/*
 * Supplies one page of emoji strings to a grid. setEmojiPage clamps the page index, loads that
 * category's list from Emojer and notifies the view. getView inflates new item views or reuses
 * recycled ones, keeping each ViewHolder in a view tag. The constructor loads page 0, so emojiList
 * is set before any count or item lookup.
 */
package com.garrovik.garrovik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrovik.garrovik.R;
import com.garrovik.garrovik.utils.Emojer;

import java.util.List;

public class EmojiAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private List<String> emojiList;
    private int CurrentPage = 0;

    public EmojiAdapter(Context context)
    {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setEmojiPage(0);
    }

    @Override
    public int getCount()
    {
        return emojiList.size();
    }

    public int getEmojiPage()
    { return CurrentPage; }

    public int setEmojiPage(int page)
    {
        // Out-of-range pages are clamped rather than rejected: -3 becomes 0, and any page at or
        // past EmojiCategoryCount becomes the last category. The clamped value is returned, so
        // callers learn which page is actually shown.
        if(page >= Emojer.EmojiCategoryCount)
            page = Emojer.EmojiCategoryCount-1;
        else if(page < 0)
            page = 0;

        emojiList = Emojer.GetEmojiFromMap(page);
        CurrentPage = page;

        notifyDataSetChanged();

        return CurrentPage;
    }

    @Override
    public Object getItem(int i)
    {
        return emojiList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // Positions serve as ids, so an id identifies an emoji only within the current page.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder ViewHolder;
        if(view == null)
        {
            view = layoutInflater.inflate(R.layout.emoji_grid_item, viewGroup, false);
            ViewHolder = EmojiAdapter.ViewHolder.MakeViewHolder(view, CurrentPage);
            // The holder is stored under a dedicated tag id, and recycled views read it back from
            // the same key.
            view.setTag(R.id.emojiAdapter_viewHolderTag, ViewHolder);
        }
        else
        {
            ViewHolder = (EmojiAdapter.ViewHolder) view.getTag(R.id.emojiAdapter_viewHolderTag);
        }

        String emoji = emojiList.get(i);

        // the image view is only shown when there is no emoji text
        boolean isEmojiValid = emoji != null && !emoji.isEmpty();
        // An empty or null string shows the image and leaves the text empty. Any non-empty string
        // hides the image while keeping its layout space.
        int VisibilityState = isEmojiValid ? View.INVISIBLE:View.VISIBLE;

        ViewHolder.imageViewEmoji.setVisibility(VisibilityState);

        ViewHolder.textViewEmoji.setText(emoji);

        return view;
    }

    public String getEmoji(int position)
    { return emojiList.get(position); }

    protected static class ViewHolder
    {
        /**
         * Set only when the holder is created, so a recycled view keeps the page it was first made
         * for.
         */
        int pageOfView;
        @BindView(R.id.textViewEmoji)
        TextView textViewEmoji;
        @BindView(R.id.imageViewEmoji)
        ImageView imageViewEmoji;

        public static EmojiAdapter.ViewHolder MakeViewHolder(View view, int Page)
        {
            ViewHolder viewHolder = new ViewHolder();
            ButterKnife.bind(viewHolder, view);

            viewHolder.pageOfView = Page;

            return viewHolder;
        }
    }
}
