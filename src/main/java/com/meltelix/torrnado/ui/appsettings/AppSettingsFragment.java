/*
 * Shows the app settings from an XML resource and opens the about dialog when its entry is tapped.
 * It keeps the summaries of the refresh interval and the language override in step with the stored
 * values. Summaries are filled once in onCreatePreferences and again after every change received
 * while the fragment is resumed. A change to the language override applies the new locale and
 * restarts the settings activity so its views are created again.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.Preference;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.AppState;

import java.util.Arrays;
import java.util.List;

public class AppSettingsFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_appsettings);

        prefs = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(AppObj.context);

        updateSummaries();

        setupAboutPreference();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause(), so changes are only received between these two
        // calls.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries();

        // Summaries are refreshed for every key first; only the language key also triggers the
        // restart.
        if (getString(R.string.preference_key_language_override).equals(key)) {
            String overrideEntryValue = AppState.getInstance().getLanguageOverride();
            AppState.getInstance().setLocale(overrideEntryValue);
            // The current activity is finished and a fresh AppSettingsActivity started, so the
            // whole screen is built again after setLocale has run.
            getActivity().finish();
            startActivity(new Intent(getActivity(), AppSettingsActivity.class));
        }
    }

    private void updateSummaries() {
        AppState state = AppState.getInstance();

        findPreference(getString(R.string.preference_key_refresh_interval)).setSummary(
                state.getRefreshIntervalSummary());

        String overrideEntryValue = AppState.getInstance().getLanguageOverride();
        // The entry-values and entries arrays are matched by position: a stored value found at
        // index 2 of the values shows the text at index 2 of the entries. The stored override must
        // be one of the listed values for indexOf to give a usable index.
        List<String> overrideEntryValues = Arrays.asList(getResources().getStringArray(R.array.app_settings_language_override_entryvalues));
        int index = overrideEntryValues.indexOf(overrideEntryValue);
        String languageOverrideEntry = getResources().getStringArray(R.array.app_settings_language_override_entries)[index];

        findPreference(getString(R.string.preference_key_language_override)).setSummary(
                languageOverrideEntry);
    }

    private void setupAboutPreference() {
        findPreference(getString(R.string.preference_key_about)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Shown through the child fragment manager, so the dialog belongs to this
                // fragment; no tag is given.
                new AboutDialogFragment().show(getChildFragmentManager(), null);
                return true;
            }
        });
    }
}
