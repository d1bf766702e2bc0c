/*
 * Fills the three view fields of GalleryActivity by resource id from a source view, and clears
 * them on unbind. The one-argument constructor uses the window's decor view as the source. Any
 * missing view, or one of the wrong type, makes the constructor throw, and the message names the
 * field.
 */
package com.garrovik.garrovik.activities;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class GalleryActivity_ViewBinding implements Unbinder
{
    private GalleryActivity target;

    public GalleryActivity_ViewBinding(GalleryActivity target)
    {
        this(target, target.getWindow().getDecorView());
    }

    public GalleryActivity_ViewBinding(GalleryActivity target, View source)
    {
        this.target = target;

        target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.galleryActivity_constraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
        target.constraintLayoutMain = Utils.findRequiredViewAsType(source, R.id.galleryActivity_constraintLayoutMain, "field 'constraintLayoutMain'", ConstraintLayout.class);
        target.toolbar_main = Utils.findRequiredViewAsType(source, R.id.toolbar_main, "field 'toolbar_main'", Toolbar.class);
    }

    @Override
    public void unbind()
    {
        GalleryActivity target = this.target;
        // unbind works only once: the target is nulled here, so a second call throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.constraintLayoutRoot = null;
        target.constraintLayoutMain = null;
        target.toolbar_main = null;
    }
}
