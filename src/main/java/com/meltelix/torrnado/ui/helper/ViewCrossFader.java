/*
 * Fades one view in and another out over 200 ms, then gives the hidden view the requested
 * visibility, GONE by default. Either view may be null. Below API 12 there is no animation and the
 * visibilities switch at once.
 */
package com.meltelix.torrnado.ui.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class ViewCrossFader {
    public static void crossFade(View show, View hide) {
        crossFade(show, hide, View.GONE);
    }

    /**
     * NewApi is suppressed because animate() needs API 12 and is reached only behind the version
     * check below.
     */
    @SuppressLint("NewApi")
    public static void crossFade(final View show, final View hide, final int hideVisibility) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            if (show != null) {
                show.setVisibility(View.VISIBLE);
                // Clearing the listener drops one left on this view's animator by an earlier
                // fade-out, which would otherwise hide the view when this fade-in ends.
                show.animate().alpha(1f).setDuration(200).setListener(null);
            }
            if (hide != null) {
                hide.animate().alpha(0f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    // Set when a later animation on the same view cancels this fade, so the
                    // cancelled fade does not apply hideVisibility when it ends.
                    private boolean cancelled;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!cancelled) hide.setVisibility(hideVisibility);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        cancelled = true;
                    }
                });
            }
        } else {
            if (hide != null) hide.setVisibility(hideVisibility);
            if (show != null) show.setVisibility(View.VISIBLE);
        }
    }
}
