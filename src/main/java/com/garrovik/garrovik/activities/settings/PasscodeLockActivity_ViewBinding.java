/*
 * Fills the five ButterKnife-annotated view fields of a PasscodeLockActivity by looking up their
 * ids under a source view, and clears them again on unbind. The one-argument constructor searches
 * from the activity's window decor view. Each lookup requires the view to exist with the given
 * type, and the quoted field name is used to describe a failure. unbind works only once, and a
 * second call throws.
 */
package com.garrovik.garrovik.activities.settings;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garrovik.garrovik.R;

public class PasscodeLockActivity_ViewBinding implements Unbinder
{

    /**
     * Kept so that unbind can clear the fields; it is null once unbind has run.
     */
    private PasscodeLockActivity target;

    @UiThread
    public PasscodeLockActivity_ViewBinding(PasscodeLockActivity target)
    {
        // The decor view is used as the root so the whole window's hierarchy is searched.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public PasscodeLockActivity_ViewBinding(PasscodeLockActivity target, View source)
    {
        this.target = target;

        // This throws if the id is absent or the view is not a ConstraintLayout, instead of
        // leaving the field null.
        target.constraintLayoutRoot = Utils.findRequiredViewAsType(source, R.id.activityPasscodeLock_ConstraintLayoutRoot, "field 'constraintLayoutRoot'", ConstraintLayout.class);
        target.passcodeOnOff = Utils.findRequiredViewAsType(source, R.id.passcode_on_off, "field 'passcodeOnOff'", LinearLayout.class);
        target.passcodeOnOffText = Utils.findRequiredViewAsType(source, R.id.passcode_on_off_text, "field 'passcodeOnOffText'", TextView.class);
        target.changePasscode = Utils.findRequiredViewAsType(source, R.id.change_passcode, "field 'changePasscode'", LinearLayout.class);
        target.changePasscodeText = Utils.findRequiredViewAsType(source, R.id.change_passcode_text, "field 'changePasscodeText'", TextView.class);
    }

    @CallSuper
    @Override
    public void unbind()
    {
        PasscodeLockActivity target = this.target;

        // A second unbind call reaches this branch, because the first call set target to null.
        if(target == null)
            throw new IllegalStateException("Bindings already cleared.");

        // The reference is cleared before the fields, so any later unbind call fails fast.
        this.target = null;

        target.constraintLayoutRoot = null;
        target.passcodeOnOff = null;
        target.passcodeOnOffText = null;
        target.changePasscode = null;
        target.changePasscodeText = null;
    }
}
