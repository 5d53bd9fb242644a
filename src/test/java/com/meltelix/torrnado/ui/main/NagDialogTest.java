/*
 * Drives the main screen under Robolectric to check the Pro button and the nag dialog against a
 * billing store that reports nothing bought. Each test resets shared state, then writes a start
 * count and a last-nag time into the default shared preferences before launching. launch waits
 * until the purchase state is known and copies the stored start count into the count field. nag
 * and call then call maybeShowNag directly, raising the stored count each time, because a shown
 * nag also depends on a one-in-five roll. lastStartCount reads a static field by reflection, which
 * separates the start-count rule from the roll.
 */
package com.meltelix.torrnado.ui.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.android.vending.billing.BillingStore;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.core.PurchaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Pro purchase on the main screen and the nag dialog, with the stand-in Play store answering
 * unpaid. The nag is reached through the app's own state: the start count and the last-nag time.
 */
@RunWith(RobolectricTestRunner.class)
public class NagDialogTest {
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000. setStarts puts the last-nag time two of
     * these in the past, so the once-a-day rule always passes.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private BillingStore store;
    private SharedPreferences prefs;
    /**
     * Mirrors the stored start count. launch reloads it, and call pre-increments it before every
     * write, so each maybeShowNag sees a higher count than the one before.
     */
    private long count;

    @Before
    public void setUp() throws Exception {
        // Each test starts from cleared shared state and then binds its own billing store.
        TestState.reset();
        store = TestState.bindBillingStore();
        prefs = PreferenceManager.getDefaultSharedPreferences(AppObj.context);
    }

    @Test
    public void drawerShowsBuyProWhichGetsNoPurchase() throws Exception {
        TransmissionDaemon daemon = new TransmissionDaemon();
        try {
            // An active account on a running daemon gives the main screen a server to show. The
            // finally block stops the daemon even when an assertion fails.
            daemon.activeAccount("home");
            MainActivity main = launch();
            ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
            View buyPro = main.findViewById(R.id.buyProButton);
            assertEquals(View.VISIBLE, buyPro.getVisibility());
            // The store cannot start a purchase, so the click ends in a toast rather than a
            // billing flow.
            buyPro.performClick();
            assertEquals("The purchase could not be started", ShadowToast.getTextOfLatestToast());
        } finally {
            daemon.stop();
        }
    }

    @Test
    public void nagAfterTwelveStartsOnANewDayOffersRateBuyAndWrite() throws Exception {
        // Twelve recorded starts and a last nag two days ago. Launching then records the 13th
        // start.
        setStarts(12);
        MainActivity main = launch(); // the 13th start
        // The static counter is written whenever the start-count rule passes, before the
        // one-in-five roll. So 13 proves that the threshold alone let this start through.
        assertEquals("the 13th start did not pass the start-count rule", 13L, lastStartCount()); // whatever the roll
        NagDialogFragment nag = nag(main);
        assertEquals("Enjoying Torrnado?", shadowOf(nag.getDialog()).getTitle());
        // Showing the nag stamps its display time, so that time must now be less than a day old.
        assertTrue(System.currentTimeMillis() - prefs.getLong(key(R.string.preference_key_last_nag_dialog_display_time), 0) < DAY);
        nag.getView().findViewById(R.id.rateAppButton).performClick();
        // Idling runs the click's posted work before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.meltelix.torrnado", market.getDataString());
        // Rating also dismisses the dialog.
        assertFalse(nag.isAdded());

        nag = nag(main);
        // Once rated, a newly shown nag hides the rate button.
        assertEquals(View.GONE, nag.getView().findViewById(R.id.rateAppButton).getVisibility()); // rated
        nag.getView().findViewById(R.id.writeToDeveloperButton).performClick();
        Intent mail = shadowOf(main).getNextStartedActivity();
        // Writing to the developer starts a SENDTO intent. Its first recipient is checked.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("contact@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        nag = nag(main);
        nag.getView().findViewById(R.id.buyProButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The purchase could not be started", ShadowToast.getTextOfLatestToast());
        // Like rating, buying dismisses the nag even though the purchase could not start.
        assertFalse(nag.isAdded());
    }

    @Test
    public void noNagAtTwelveStartsTwiceADayOrForPro() throws Exception {
        // Zero starts makes this launch the first one, which records the first-start time.
        setStarts(0);
        MainActivity main = launch();
        long first = prefs.getLong(key(R.string.preference_key_first_app_start_time), 0);
        assertTrue("the first start's time was not kept", first > 0);
        // With count at 11, the next call writes 12, a count the rule must still refuse.
        count = 11;
        assertNull(call(main)); // the 12th start
        // Zero means the rule has not passed in this run, neither at launch nor at 12.
        assertEquals("the 12th start passed the start-count rule", 0L, lastStartCount()); // whatever the roll

        // nag pushes the last-nag time back so a nag can appear. Dismissing it leaves today's
        // display time stored, so the 50 later calls, with counts climbing past 12, must all be
        // refused by the once-a-day rule.
        nag(main).dismiss(); // today's nag
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 50; i++) assertNull(call(main));

        // Once Pro is bought and the day rule is met again, a relaunch must keep the first-start
        // time and, after the purchase is seen, never nag.
        store.addPurchase("pro");
        setStarts(count);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(1));
        main = launch();
        assertEquals(first, prefs.getLong(key(R.string.preference_key_first_app_start_time), 0));
        // launch only waits for a non-null purchase state, so this also waits for it to turn true.
        TestState.idleUntil(() -> PurchaseManager.isPurchased());
        assertTrue(PurchaseManager.isPurchased());
        for (int i = 0; i < 50; i++) assertNull(call(main));
    }

    /**
     * Starts MainActivity as the launcher does. It waits until isPurchased stops returning null,
     * meaning the billing answer has arrived, then brings count in line with the stored start
     * count.
     */
    private MainActivity launch() throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = TestState.setup(Robolectric.buildActivity(MainActivity.class, launcher)).get();
        TestState.idleUntil(() -> PurchaseManager.isPurchased() != null);
        count = prefs.getLong(key(R.string.preference_key_app_start_count), 0);
        return main;
    }

    /** Unless shown already: the last nag was yesterday; calls maybeShowNag with a new start count until the roll shows it. */
    private NagDialogFragment nag(MainActivity main) {
        // A nag already on screen is reused. Otherwise the last nag is moved two days back,
        // keeping the count, and up to 200 calls are made. With a one-in-five chance each, 200
        // misses have odds of about 0.8^200, roughly 4e-20.
        NagDialogFragment nag = shown(main);
        if (nag == null) setStarts(count);
        for (int i = 0; i < 200 && nag == null; i++) nag = call(main);
        assertNotNull("no nag in 200 tries of one in five", nag);
        return nag;
    }

    private NagDialogFragment call(MainActivity main) {
        // Pre-incrementing gives every attempt a new, higher start count.
        prefs.edit().putLong(key(R.string.preference_key_app_start_count), ++count).commit();
        PurchaseManager.forActivity(main).maybeShowNag(main.getSupportFragmentManager());
        // Runs the fragment transaction so shown can see the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return shown(main);
    }

    /**
     * Only an added NagDialogFragment counts. A dismissed one that is still listed returns null.
     */
    private static NagDialogFragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof NagDialogFragment && f.isAdded()) return (NagDialogFragment) f;
        }
        return null;
    }

    /**
     * Leaves the count field alone. Callers pass count when they only want to reset the day.
     */
    private void setStarts(long starts) {
        prefs.edit().putLong(key(R.string.preference_key_app_start_count), starts)
                .putLong(key(R.string.preference_key_last_nag_dialog_display_time), System.currentTimeMillis() - 2 * DAY).commit();
    }

    /** The start count that last passed the start-count rule and took the one-in-five roll. */
    private static long lastStartCount() throws Exception {
        // Reads the private static field by name, so renaming it fails these tests only at run
        // time.
        java.lang.reflect.Field field = PurchaseManager.class.getDeclaredField("lastStartCount");
        field.setAccessible(true);
        return field.getLong(null);
    }

    /**
     * Preference keys come from string resources, the same lookup the app's preferences use.
     */
    private static String key(int id) {
        return AppObj.context.getString(id);
    }
}
