package com.meltelix.torrnado.core;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.android.vending.billing.BillingStore;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The purchase check against the stand-in Play store.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    private BillingStore store;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        store = TestState.bindBillingStore();
        PreferenceManager.getDefaultSharedPreferences(AppObj.context).edit()
                .putString(AppObj.context.getString(R.string.preference_key_refresh_interval), "10").commit();
    }

    @Test
    public void unpaidUserGetsTheDefaultRefreshIntervalBack() throws Exception {
        check();
        assertFalse(PurchaseManager.isPurchased());
        assertEquals(3, AppState.getInstance().getRefreshInterval());
    }

    @Test
    public void boughtProKeepsTheRefreshInterval() throws Exception {
        store.addPurchase("PRO");
        check();
        assertTrue(PurchaseManager.isPurchased());
        assertEquals(10, AppState.getInstance().getRefreshInterval());
    }

    private static void check() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseManager.forActivity(activity).bindBillingService(activity);
        TestState.idleUntil(() -> PurchaseManager.isPurchased() != null);
    }
}
