/*
 * Support for Robolectric tests. reset clears the app's static fields by reflection, and setup
 * starts an activity while holding back background tasks. The other helpers fake the Wi-Fi
 * connection, the billing service binding and a permission grant, and wait for asynchronous work
 * to finish. Call reset before a test touches the app.
 */
package com.meltelix.torrnado;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.vending.billing.BillingStore;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app keeps process-wide singletons; Robolectric gives each test a new application, so the
 * tests start them anew.
 */
public class TestState {
    /**
     * Each entry holds a class name relative to com.meltelix.torrnado and a static field to clear
     * in it. A renamed field makes reset fail with NoSuchFieldException.
     */
    private static final String[][] STATICS = {
            {"core.DatabaseHelper", "instance"}, {"core.AccountManager", "instance"},
            {"core.AppState", "instance"}, {"core.AppState", "defaultLocale"}, {"core.AppPreferences", "instance"},
            {"core.AppPreferences", "preferences"}, {"core.TorrentClient", "instance"},
            {"core.TorrentClient", "account"}, {"core.TorrentClient", "settings"},
            {"core.RefreshTracker", "instance"}, {"core.PurchaseManager", "purchased"},
            {"core.PurchaseManager", "instancesByActivity"}};

    public static void reset() throws Exception {
        for (String[] s : STATICS) {
            Field field = Class.forName("com.meltelix.torrnado." + s[0]).getDeclaredField(s[1]);
            // getDeclaredField also finds private fields, and setAccessible lets the write
            // through.
            field.setAccessible(true);
            // Null suits reference fields only; a primitive field in STATICS would make set throw.
            field.set(null, null);
        }
        // A primitive long cannot be set to null, so this field is reset to zero separately.
        Field lastStartCount = Class.forName("com.meltelix.torrnado.core.PurchaseManager").getDeclaredField("lastStartCount");
        lastStartCount.setAccessible(true);
        lastStartCount.set(null, 0L);
    }

    /**
     * Sets the activity up as Android does, with its lifecycle and first frame before any task
     * result: Robolectric idles between the steps, and a fast result could reach a fragment that
     * has no window yet, which drops it. Tasks started meanwhile run once the setup is done.
     */
    public static <T extends Activity> ActivityController<T> setup(ActivityController<T> controller) {
        List<Runnable> held = new ArrayList<>();
        // Tasks submitted during setup are collected in held instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        try {
            controller.setup();
        } finally {
            // The override is removed in finally so that a failing setup does not leave later
            // tasks held back.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // Released in the order they were submitted, onto the real thread pool.
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        return controller;
    }

    /** The device joins the Wi-Fi network of that name, or leaves Wi-Fi for null. */
    public static void connectTo(String ssid) {
        // Passing null makes getConnectionInfo return null, which NetworkNameProvider maps to
        // having no network.
        shadowOf((android.net.wifi.WifiManager) AppObj.context.getSystemService(android.content.Context.WIFI_SERVICE))
                .setConnectionInfo(ssid == null ? null : new android.net.wifi.WifiInfo.Builder()
                        .setSsid(ssid.getBytes(java.nio.charset.StandardCharsets.UTF_8)).build());
    }

    /** Binds the stand-in Play store as the billing service, as the start does. */
    public static BillingStore bindBillingStore() {
        BillingStore store = new BillingStore();
        // Any bindService call with this action and package then connects to the returned store.
        shadowOf((Application) AppObj.context).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStore"), store);
        return store;
    }

    /** Runs the main looper until the condition holds (AsyncTasks run on real threads). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idling plus a 50 ms sleep, about 15 seconds. On timeout it returns
        // without failing, so the caller's own assertion reports the problem.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One last idle delivers any work posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Grants the activity's last permission request and delivers the result, as the system does. */
    public static void grantPermissionRequest(android.app.Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
        shadowOf((Application) AppObj.context).grantPermissions(r.requestedPermissions);
        int[] results = new int[r.requestedPermissions.length]; // 0: PERMISSION_GRANTED
        // Called directly, as the framework does once the permissions are granted.
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
    }
}
