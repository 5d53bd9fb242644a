/*
 * Shows a custom dialog for EditTextPreferenceFix entries and leaves every other preference type
 * to PreferenceFragmentCompat.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.support.v4.app.DialogFragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

public abstract class BaseSettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // While a dialog under this tag is showing, nothing new is opened, so a repeated tap
        // cannot stack a second dialog.
        if (getFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {
            DialogFragment f = null;

            if (preference instanceof EditTextPreferenceFix) {
                f = EditTextPreferenceDialogFragment.newInstance(preference.getKey());
            } else {
                super.onDisplayPreferenceDialog(preference);
            }

            if (f != null) {
                // PreferenceDialogFragmentCompat looks up its preference by key through the target
                // fragment, so this must be set before show.
                f.setTargetFragment(this, 0);
                f.show(getFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
        }
    }
}
