/*
 * Answers whether a fragment is still attached and staying, for code that must not touch a
 * fragment that is leaving.
 */
package com.meltelix.torrnado.ui.helper;

import android.support.v4.app.Fragment;

public class FragmentUtils {

    /**
     * True when the fragment is attached and not on its way out; a missing fragment (a listener
     * of an activity) counts as active.
     */
    public static boolean isActive(Fragment fragment) {
        return fragment == null || (fragment.isAdded() && !fragment.isRemoving() && !fragment.isDetached());
    }
}
