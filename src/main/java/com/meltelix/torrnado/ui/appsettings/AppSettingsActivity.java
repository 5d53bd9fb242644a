/*
 * Hosts the settings screen and shows a disclaimer view only when the purchase state is known to
 * be not pro. The billing service is bound in onCreate and unbound in onDestroy, so it spans the
 * activity's whole life. The purchase listener is added in onResume and removed in onPause, so
 * results only update a visible screen. Every activity result is also forwarded to
 * PurchaseManager, and the Up button acts like Back.
 */
package com.meltelix.torrnado.ui.appsettings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.core.PurchaseManager;

public class AppSettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    private View proDisclaimerView;

    private PurchaseManager.PurchaseListener proListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_appsettings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bindViews();
        registerPreferenceListener();

        PurchaseManager.forActivity(this).bindBillingService(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        PurchaseManager.forActivity(this);
        // Sets the disclaimer from the current state at once, before any listener result arrives.
        updateDisclaimerVisibility(PurchaseManager.isPurchased());

        // Created only once and reused, so the instance that onPause removes is the same one added
        // here on the next resume.
        if (proListener == null) proListener = new PurchaseManager.PurchaseListener(AppSettingsActivity.this, null) {

            @Override
            public void onResult(Boolean result) {
                updateDisclaimerVisibility(result);
            }
        };

        PurchaseManager.forActivity(this).addPurchaseListener(proListener);
        PurchaseManager.forActivity(this).onBillingConnected();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        PurchaseManager.forActivity(this).unbindBillingService(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        PurchaseManager.forActivity(this).removePurchaseListener(proListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        PurchaseManager.forActivity(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home (the Up arrow) is handled here and reports true; every other item goes to the
        // superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void bindViews() {
        proDisclaimerView = findViewById(R.id.pro_disclaimer);
    }

    private void registerPreferenceListener() {
        android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    private void updateDisclaimerVisibility(Boolean isPro) {
        // Three cases: null (unknown) hides the view, false shows it, true hides it.
        proDisclaimerView.setVisibility(isPro != null && !isPro ? View.VISIBLE : View.GONE);
    }
}
