/*
 * Builds standard toasts from text or from a string resource and centers them on screen with zero
 * offset; the class only hosts these two factories and its constructor is protected.
 */
package com.meltelix.torrnado.ui.helper;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public class CenteredToast extends Toast {
    public static Toast makeCenteredToast(Context context, CharSequence text, int duration) {
        Toast t = Toast.makeText(context, text, duration);
        t.setGravity(Gravity.CENTER, 0, 0);

        return t;
    }

    public static Toast makeCenteredToast(Context context, int resId, int duration) {
        Toast t = Toast.makeText(context, resId, duration);
        t.setGravity(Gravity.CENTER, 0, 0);

        return t;
    }

    protected CenteredToast() {
        super(null);
    }
}
