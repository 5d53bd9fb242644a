// Stand-in for the Google Play Store's billing service: a store that answers "unpaid". It lists
// no purchase and offers no buy intent. Only a test's own call to addPurchase makes it list one.
// The start and the tests bind it as the Play service through Robolectric.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingStore extends IInAppBillingService.Stub {
    private final ArrayList<String> purchases = new ArrayList<>();

    /** For tests only: lists the given product as bought. */
    public void addPurchase(String sku) {
        purchases.add(sku);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 3); // billing unavailable: no purchase can be made here
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(purchases));
        return result;
    }
}
