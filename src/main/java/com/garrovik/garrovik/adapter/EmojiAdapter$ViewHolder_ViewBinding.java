/*
 * Binds the two emoji views of an EmojiAdapter.ViewHolder from an inflated item layout and
 * releases them again. The constructor fills the holder's fields, and unbind drops both the holder
 * reference and those fields.
 */
package com.garrovik.garrovik.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class EmojiAdapter$ViewHolder_ViewBinding implements Unbinder
{
    private EmojiAdapter.ViewHolder target;

    public EmojiAdapter$ViewHolder_ViewBinding(EmojiAdapter.ViewHolder target, View source)
    {
        this.target = target;

        // These lookups are required ones: ButterKnife throws if the layout lacks either id or the
        // view has another type, so a bound holder never has a null field.
        target.textViewEmoji = Utils.findRequiredViewAsType(source, R.id.textViewEmoji, "field 'textViewEmoji'", TextView.class);
        target.imageViewEmoji = Utils.findRequiredViewAsType(source, R.id.imageViewEmoji, "field 'imageViewEmoji'", ImageView.class);
    }

    @Override
    public void unbind()
    {
        EmojiAdapter.ViewHolder target = this.target;
        if(target == null) throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.textViewEmoji = null;
        target.imageViewEmoji = null;
    }
}
