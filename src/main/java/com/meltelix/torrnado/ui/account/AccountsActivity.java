/*
 * Hosts the account screens in one fragment container and picks the first screen from the
 * launching intent. EXTRA_CREATE_ACCOUNT set to true gives a blank creation form, an Account in
 * EXTRA_ACCOUNT gives its edit form, and otherwise the account list is shown. The first fragment
 * is added without a back stack entry, so a detail form opened this way finishes the activity when
 * it closes.
 */
package com.meltelix.torrnado.ui.account;

import android.os.Bundle;
import android.view.MenuItem;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.ui.BaseActivity;

public class AccountsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accounts);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // When the activity is re-created, the fragment manager restores the earlier fragment into
        // the container, so a new fragment is added only while the container is empty.
        if (getSupportFragmentManager().findFragmentById(R.id.account_fragment_container) == null) { // fresh activity, no fragments loaded
            // EXTRA_CREATE_ACCOUNT is checked first, so it wins when both extras are present.
            if (getIntent().getBooleanExtra("EXTRA_CREATE_ACCOUNT", false)) { // show empty account creation form
                getSupportFragmentManager().beginTransaction().add(R.id.account_fragment_container, new AccountDetailsFragment()).commit();
            } else {
                Account account = (Account)getIntent().getSerializableExtra("EXTRA_ACCOUNT");
                if (account != null) { // show account edit form
                    getSupportFragmentManager().beginTransaction().add(R.id.account_fragment_container, new AccountDetailsFragment(account)).commit();
                }
                else { // show account list
                    getSupportFragmentManager().beginTransaction().add(R.id.account_fragment_container, new AccountListFragment()).commit();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // mimic back button
                onBackPressed();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
