package com.meltelix.torrnado.ui.appsettings;

import android.support.v4.b.q;
import android.support.v7.preference.Preference;
import android.support.v7.preference.e;

/**
 * Routes EditTextPreferenceFix to its custom dialog. All other preferences get the default
 * handling.
 */
public abstract class BaseSettingsFragment extends e {
    @Override
    public void b(Preference preference) {
        // If a dialog with this tag is already showing, nothing happens, so fast repeated taps
        // cannot stack dialogs.
        if (n().a("android.support.v7.preference.PreferenceFragment.DIALOG") == null) {
            q f = null;

            if (preference instanceof EditTextPreferenceFix) {
                f = EditTextPreferenceDialogFragment.newInstance(preference.B());
            } else {
                super.b(preference);
            }

            if (f != null) {
                f.a(this, 0);
                f.a(n(), "android.support.v7.preference.PreferenceFragment.DIALOG");
            }
        }
    }
}
