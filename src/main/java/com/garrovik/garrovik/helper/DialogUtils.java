/*
 * Builds simple MaterialDialogs with an OK button and shows them only when the target screen can
 * take them. Show and ActivityVisible treat an Activity as usable only while it has window focus.
 * Show still shows dialogs for non-Activity contexts, while ActivityVisible returns false for
 * them. The static builders return a built but unshown dialog for Show to display.
 */
package com.garrovik.garrovik.helper;

import android.app.Activity;
import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.garrovik.garrovik.R;

public class DialogUtils {
    public void Show(MaterialDialog dialog, Context context) {
        if(dialog == null) return;
        if(context == null) return;

        // When the activity lacks focus the dialog is simply not shown; it is not queued for
        // later.
        if (context instanceof Activity) {
            // Cast OK.
            Activity activity = (Activity) context;
            if(activity.hasWindowFocus())
                dialog.show();
        } else {
            dialog.show();
        }
    }
    
    public boolean ActivityVisible(Context context) {
        if (context instanceof Activity) {
            // Cast OK.
            Activity activity = (Activity) context;
            if(activity.hasWindowFocus())
                return true;
            else
                return false;
        }
        
        return false;
    }
    
    
    
    /**
     * Same as the titled overload below but without a title.
     */
    public static MaterialDialog InfoMaterialDialog(Context context, 
                                                    String Content) {   
        return  new MaterialDialog.Builder(context)
                .content(Content)
                .positiveText(R.string.button_text_ok)
                .build();
        
        
    }
    
    
    
    
    public static MaterialDialog InfoMaterialDialog(Context context,
                                                    String Title,
                                                    String Content) {
        return new MaterialDialog.Builder(context)
                .title(Title)
                .content(Content)
                .positiveText(R.string.button_text_ok)
                .build();
    }
}
