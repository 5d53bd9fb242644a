/*
 * Drives the app settings screen through Robolectric by finding rows by their visible text and
 * clicking them, as a user would. Each test starts from TestState.reset() and a freshly bound
 * BillingStore, so the purchase check answers unpaid until a test adds a purchase itself. The
 * refresh interval and filter tests first save and activate an account of a running
 * TransmissionDaemon and start MainActivity, and they stop the daemon in finally so a failed
 * assertion does not leave it running. The helpers tap, shows and find walk the decor view tree,
 * and idle drains the main looper so posted work settles before each assertion.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.BillingStore;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Filter;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.PurchaseManager;
import com.meltelix.torrnado.ui.main.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app settings screen, with the stand-in Play store answering unpaid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class AppSettingsTest {
    /**
     * Kept so a test can add a purchase and have the next purchase check find it.
     */
    private BillingStore store;

    @Before
    public void setUp() throws Exception {
        // Reset comes before binding so every test gets its own store on top of reset state.
        TestState.reset();
        store = TestState.bindBillingStore();
    }

    @Test
    public void refreshIntervalTakesNumbersAndUnpaidChecksSetItBackTo3() throws Exception {
        TransmissionDaemon daemon = new TransmissionDaemon();
        try {
            // launchMain saves and activates the account before MainActivity starts, so the drawer
            // belongs to this daemon's account.
            MainActivity main = launchMain(daemon.account("home"));
            main.findViewById(R.id.drawer_appsettings_button).performClick();
            // The drawer button only records a start intent, so the settings activity is built
            // from that intent to receive whatever it carries.
            ActivityController<AppSettingsActivity> settings = Robolectric.buildActivity(AppSettingsActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup();
            View screen = settings.get().getWindow().getDecorView();
            // The purchase status reads null until the asynchronous check answers; waiting for a
            // value makes the disclaimer assertion deterministic.
            TestState.idleUntil(() -> PurchaseManager.isPurchased() != null);
            assertEquals(View.VISIBLE, settings.get().findViewById(R.id.pro_disclaimer).getVisibility());

            // Both 0 and 10 are accepted, and the summary text shows each saved value: 0 reads as
            // no auto refresh.
            setRefreshInterval(screen, "0");
            assertTrue(shows(screen, "No auto refresh"));
            setRefreshInterval(screen, "10");
            assertTrue(shows(screen, "Refresh every 10 seconds"));

            // Pausing and resuming runs the purchase check again, and since the store still holds
            // no purchase the custom interval is set back to 3 seconds.
            settings.pause().resume(); // a new purchase check
            // The reset follows the asynchronous check, so the summary is polled rather than read
            // once.
            TestState.idleUntil(() -> shows(screen, "Refresh every 3 seconds"));
            assertTrue(shows(screen, "Refresh every 3 seconds"));
        } finally {
            daemon.stop();
        }
    }

    @Test
    @Config(qualifiers = "fr-h900dp")
    public void languageSwitchesTheAppAndEmptyIsTheSystems() throws Exception {
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        // The fr qualifier makes the system locale French, so the system choice can be told apart
        // from English.
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // chooseLanguage returns a new activity, because a language change finishes the current
        // one and starts it again.
        settings = chooseLanguage(settings, "English");
        assertEquals("en", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(settings.getWindow().getDecorView(), "English"));

        // With the system choice the locale falls back to the fr locale from the qualifier.
        settings = chooseLanguage(settings, "System language");
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertTrue(shows(settings.getWindow().getDecorView(), "System language"));
    }

    @Test
    public void rememberFilterKeepsTheDrawerFilterOverALauncherStart() throws Exception {
        TransmissionDaemon daemon = new TransmissionDaemon();
        try {
            Account account = daemon.account("home");
            Spinner filter = launchMain(account).findViewById(R.id.filter_spinner);
            // Selecting by ordinal relies on the spinner rows being in Filter enum order.
            filter.setSelection(Filter.PAUSED.ordinal());
            idle();
            // The chosen filter lives in AppState, which the next MainActivity reads.
            assertEquals(Filter.PAUSED, AppState.getInstance().getFilter());

            // Each toggle opens a fresh settings screen, so the first call turns the setting on
            // and the second turns it off.
            toggleRememberFilter(); // on
            filter = launchMain(account).findViewById(R.id.filter_spinner);
            // With the setting on, a launcher start keeps the Paused row selected.
            assertEquals("Paused", filter.getAdapter().getItem(filter.getSelectedItemPosition()));

            toggleRememberFilter(); // off
            filter = launchMain(account).findViewById(R.id.filter_spinner);
            // With the setting off, a launcher start shows the first row, All, again.
            assertEquals("All", filter.getAdapter().getItem(filter.getSelectedItemPosition()));
        } finally {
            daemon.stop();
        }
    }

    @Test
    public void aboutShowsVersionStatusAndContactLinks() throws Exception {
        // No daemon is started: the About dialog needs no server.
        ActivityController<AppSettingsActivity> settings = Robolectric.buildActivity(AppSettingsActivity.class).setup();
        TestState.idleUntil(() -> PurchaseManager.isPurchased() != null);
        Dialog about = openAbout(settings.get());
        // Only the prefix is compared, so any suffix after the version number does not matter.
        assertTrue(((TextView) about.findViewById(R.id.versionTextView)).getText().toString().startsWith("1.0"));
        assertEquals("Free version", ((TextView) about.findViewById(R.id.proTextView)).getText().toString());
        // getUrls returns the spans in text order, so the first one is the mail link.
        URLSpan[] links = ((TextView) about.findViewById(R.id.contactTextView2)).getUrls();
        assertEquals("mailto:contact@mail.example", links[0].getURL());

        // The dialog is dismissed and opened again because only a new check sees the added
        // purchase.
        store.addPurchase("pro"); // the test's own purchase: the next check finds it
        about.dismiss();
        about = openAbout(settings.get());
        TextView status = about.findViewById(R.id.proTextView);
        // The status text changes when the check answers, after the dialog is already shown, so it
        // is polled.
        TestState.idleUntil(() -> "Pro version".contentEquals(status.getText()));
        assertEquals("Pro version", status.getText().toString());
        // Once the purchase is known the settings screen hides its disclaimer.
        assertEquals(View.GONE, settings.get().findViewById(R.id.pro_disclaimer).getVisibility());
    }

    private static MainActivity launchMain(Account account) throws Exception {
        // Saving gives the account its id before it becomes the active one.
        AccountManager.getInstance().saveAccount(account);
        AppState.getInstance().setActiveAccount(account);
        // A launcher intent starts MainActivity as the home screen would, which is what the
        // remember filter setting acts on.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = TestState.setup(Robolectric.buildActivity(MainActivity.class, launcher)).get();
        idle();
        return main;
    }

    private static void setRefreshInterval(View screen, String value) {
        // The row is found by its title; the dialog that opens is then the latest one Robolectric
        // has seen.
        tap(screen, "Refresh interval (seconds, 0 = off)");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        // Checks the field takes digits only before typing into it.
        assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType());
        edit.setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static AppSettingsActivity chooseLanguage(AppSettingsActivity settings, String language) {
        tap(settings.getWindow().getDecorView(), "Language");
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            // The position is passed as the id as well; if no row matches, nothing is clicked and
            // the finishing assertion below fails.
            if (language.equals(choices.getItemAtPosition(i).toString())) choices.performItemClick(null, i, i);
        }
        idle();
        assertTrue(settings.isFinishing()); // it starts itself anew in the new language
        // The restart intent is the next activity the finishing screen started.
        return Robolectric.buildActivity(AppSettingsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    private static void toggleRememberFilter() {
        // Toggles from a short-lived settings screen and finishes it, so the next launchMain
        // starts with no settings screen left open.
        AppSettingsActivity settings = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        tap(settings.getWindow().getDecorView(), "Remember the filter");
        settings.finish();
    }

    private static Dialog openAbout(AppSettingsActivity settings) {
        tap(settings.getWindow().getDecorView(), "About");
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the row that shows the text, as a finger would. */
    private static void tap(View screen, String text) {
        // Fails with the searched text as its message when nothing shows it.
        View view = find(screen, text);
        assertNotNull(text, view);
        while (!view.isClickable()) view = (View) view.getParent();
        view.performClick();
        idle();
    }

    private static boolean shows(View screen, String text) {
        // Measuring and laying out first puts rows rebound since the last pass in the tree that
        // find walks.
        screen.measure(0, 0);
        screen.layout(0, 0, screen.getWidth(), screen.getHeight());
        return find(screen, text) != null;
    }

    private static View find(View view, String text) {
        // contentEquals compares any CharSequence, so styled text matches on its characters alone.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            // Depth first in child order: the first match wins, and null means no view shows
            // exactly this text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs the tasks on the main looper that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
