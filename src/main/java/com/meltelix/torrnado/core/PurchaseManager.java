/*
 * Tracks whether the in-app product with SKU "pro" has been bought through the Play Store in-app
 * billing service (API version 3), and now and then shows a nag dialog to users who have not
 * bought it. forActivity gives each Activity its own manager. That activity must call
 * bindBillingService, whose connection callback starts an asynchronous PurchaseCheckTask. It must
 * also forward onActivityResult so a finished purchase is checked again, and call
 * unbindBillingService when it is done. The purchase state lives in one static Boolean shared by
 * all managers: null while unknown, then true or false. Once the state is known, registered
 * PurchaseListeners receive it if their activity and fragment are still active.
 */
package com.meltelix.torrnado.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.ui.helper.CenteredToast;
import com.meltelix.torrnado.ui.helper.FragmentUtils;
import com.meltelix.torrnado.ui.main.NagDialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.WeakHashMap;

public class PurchaseManager {

    /**
     * Holds three states: null until a check settles the question, then true or false. Callers of
     * isPurchased must treat null as not yet known.
     */
    private static Boolean purchased;
    /**
     * Weak keys let a destroyed Activity be garbage-collected together with its manager.
     */
    private static WeakHashMap<Activity, PurchaseManager> instancesByActivity;

    /**
     * Counts finished check attempts; it is reset to 0 when the service connects and after a
     * successful purchase flow.
     */
    private int checkRetries;
    /**
     * The latest check task. checkPurchase starts a new one only when this is null or FINISHED, so
     * checks never overlap.
     */
    private AsyncTask checkTask;
    private IInAppBillingService billingService;
    private List<PurchaseListener> purchaseListeners = new ArrayList<PurchaseListener>();
    private ServiceConnection serviceConnection;

    /**
     * Refresh count at which a nag was last considered, so maybeShowNag weighs each count at most
     * once per process.
     */
    private static long lastStartCount = 0;

    private PurchaseManager() {}

    public synchronized static PurchaseManager forActivity(Activity activity) {
        if (instancesByActivity == null) {
            instancesByActivity = new WeakHashMap<Activity, PurchaseManager>();
        }
        PurchaseManager instance = instancesByActivity.get(activity);
        if (instance == null) {
            instance = new PurchaseManager();
            instancesByActivity.put(activity, instance);
        }
        return instance;
    }

    public void startPurchase(Activity activity) {
        // Without a connected service this only logs, so calling it before the connection arrives
        // shows no UI.
        if (billingService != null) {
            try {
                // Asks billing API version 3 for a buy intent for the "pro" in-app product.
                Bundle buyIntentBundle = billingService.getBuyIntent(
                        3, activity.getPackageName(), "pro", "inapp", null);

                if (buyIntentBundle != null) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                    if (pendingIntent != null) {
                        // Request code 4138 must equal the value checked in onActivityResult, or a
                        // finished purchase never triggers a new check.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                                4138, new Intent(), Integer.valueOf(0),
                                Integer.valueOf(0), Integer.valueOf(0));
                    } else {
                        CenteredToast
                                .makeCenteredToast(activity, R.string.payment_start_error, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    CenteredToast
                            .makeCenteredToast(activity, R.string.payment_start_error, Toast.LENGTH_LONG)
                            .show();
                }
            } catch (RemoteException e) {
                Logger.info("Failed to start purchase", e);
            } catch (IntentSender.SendIntentException e) {
                Logger.info("Failed to start purchase", e);
            }
        } else {
            Logger.info("Failed to start purchase, servie is null");
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK reply to this manager's own request code starts a new check; a
        // cancelled flow is ignored.
        if (requestCode == 4138 && resultCode == Activity.RESULT_OK) {
            synchronized (this) {
                checkRetries = 0;
                checkPurchase();
            }
        }
    }

    public void bindBillingService(Activity activity) {
        // Cleared first so purchase calls do nothing until the new connection arrives.
        billingService = null;
        serviceConnection = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
                billingService = null;
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                billingService = IInAppBillingService.Stub.asInterface(service);
                onBillingConnected();
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit for the Play Store app; newer Android
        // versions reject implicit service intents.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    public void unbindBillingService(Activity activity) {
        // Unbinds only after a connection was made. The catch logs and swallows the
        // IllegalArgumentException thrown for a connection that is already unbound.
        if (billingService != null && serviceConnection != null) {
            try {
                activity.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                Logger.debug("Failed to unbind billing service, already unbinded?", e);
            }
        }
    }

    public void addPurchaseListener(PurchaseListener listener) {
        purchaseListeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        purchaseListeners.remove(listener);
    }

    public void maybeShowNag(FragmentManager fragmentManager) {
        // Boolean.FALSE.equals keeps the nag away while the state is null (unknown); only a
        // confirmed non-purchase can show it.
        if (Boolean.FALSE.equals(isPurchased())) {
            RefreshTracker refreshTracker = RefreshTracker.getInstance();

            GregorianCalendar calToAppStart = new GregorianCalendar();
            calToAppStart.setTimeInMillis(refreshTracker.getRefreshInterval());

            GregorianCalendar calNagDisplay = new GregorianCalendar();
            calNagDisplay.setTimeInMillis(AppPreferences.getInstance().getLastNagDialogDisplayTime());

            long refreshCount = refreshTracker.getRefreshCount();
            // All three must hold: more than 12 refreshes, a count not yet considered, and a
            // different calendar day (year plus day of year) from the last nag. For example, count
            // 13 seen for the first time passes the first two tests.
            if (refreshCount > 12 && refreshCount != lastStartCount
                    && (calToAppStart.get(Calendar.YEAR) != calNagDisplay.get(Calendar.YEAR) || calToAppStart.get(Calendar.DAY_OF_YEAR) != calNagDisplay.get(Calendar.DAY_OF_YEAR))) {
                // Recorded before the random draw, so a losing draw still uses up this count.
                lastStartCount = refreshCount;
                // nextInt(5) yields 0 to 4, so a qualifying check shows the dialog with
                // probability 1 in 5.
                if (new Random().nextInt(5) == 0) {
                    // The display time is saved before showing, so the day comparison blocks
                    // another nag that day.
                    AppPreferences.getInstance().setLastNagDialogDisplayTime(System.currentTimeMillis());
                    new NagDialogFragment().show(fragmentManager, null);
                }
            }
        }
    }

    public synchronized void onBillingConnected() {
        checkRetries = 0;
        checkPurchase();
    }

    private void notifyListeners() {
        // Iterates the live list, so an onResult that adds or removes listeners would throw
        // ConcurrentModificationException.
        for (PurchaseListener listener : purchaseListeners) {
            listener.notifyIfActive();
        }
    }

    public synchronized static Boolean isPurchased() {
        return purchased;
    }

    private void checkPurchase() {
        // Skips the check when no service is connected, or when an earlier task is still pending
        // or running.
        if (billingService != null
                && (checkTask == null
                    || checkTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // From Honeycomb on, execute() runs AsyncTasks one at a time, so the thread pool
            // executor keeps the check from waiting behind unrelated tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                checkTask = new PurchaseCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                checkTask = new PurchaseCheckTask().execute();
            }
        }
    }

    public void markAppRated() {
        AppPreferences.getInstance().setAppRated(true);
    }

    public boolean isAppRated() {
        return AppPreferences.getInstance().isAppRated();
    }

    private class PurchaseCheckTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Runs on a worker thread, because getPurchases is a blocking remote call.
            if (billingService != null) {
                try {
                    Bundle ownedItems
                            = billingService.getPurchases(3, AppObj.context.getPackageName(), "inapp", null);
                    int response = ownedItems.getInt("RESPONSE_CODE");
                    // 0 is the billing API's OK code; any other code falls through to the pause
                    // and returns false.
                    if (response == 0) {
                        ArrayList<String> ownedSkus =
                                ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        // Set to false before the scan, so a successful response without "pro"
                        // gives a definite answer; equalsIgnoreCase accepts the SKU in any letter
                        // case.
                        purchased = false;
                        for (int i = 0; i < ownedSkus.size(); i++) {
                            String skuName = ownedSkus.get(i);
                            if ("pro".equalsIgnoreCase(skuName)) {
                                purchased = true;
                            }
                        }
                        return true;
                    } else {
                        Logger.info("Purchase check failed, response code: " + response);
                    }
                } catch (RemoteException e) {
                    Logger.info("Purchase check failed", e);
                }
            } else {
                Logger.info("Purchase check failed, service not connected");
            }
            try {
                // The one-second pause before reporting failure spaces out the retries that
                // handleResult schedules.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            handleResult(result);
        }

        protected void handleResult(Boolean result) {
            super.onPostExecute(result);

            Logger.debug("Purchase check result: " + String.valueOf(purchased));
            checkRetries++;

            // Gives up only while the state is still unknown. Starting from 0, five failures each
            // retry, and the sixth raises checkRetries to 6, above 5, which forces false.
            if (!result && checkRetries > 5) {
                purchased = false;
            }

            // Retry until the purchase state is known
            if (purchased == null) {
                // Schedules another attempt while the state is unknown. Assigning checkTask keeps
                // checkPurchase from starting a second one alongside it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    checkTask = new PurchaseCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    checkTask = new PurchaseCheckTask().execute();
                }
            } else {
                // A confirmed non-purchase resets AppState to its defaults before the listeners
                // are told.
                if (!purchased) {
                    AppState.getInstance().resetDefaults();
                }
                notifyListeners();
            }
        }

    }

    /**
     * Keeps the activity and fragment so a result that arrives after they are gone can be dropped.
     */
    public static abstract class PurchaseListener {

        private Activity activity;
        private Fragment fragment;

        public PurchaseListener(Activity activity, Fragment fragment) {
            this.activity = activity;
            this.fragment = fragment;
        }

        void notifyIfActive() {
            // Reached only from notifyListeners after the state is known, so onResult always
            // receives a non-null value.
            if (!activity.isFinishing() && FragmentUtils.isActive(fragment))
                onResult(isPurchased());
        }

        public abstract void onResult(Boolean success);

    }

}
