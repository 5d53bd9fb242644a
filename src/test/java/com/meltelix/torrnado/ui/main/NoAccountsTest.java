package com.meltelix.torrnado.ui.main;

import android.content.Intent;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.ui.account.AccountsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NoAccountsTest {

    @Test
    public void firstLaunchShowsNoAccountsAndItsButtonOpensTheAccountForm() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestState.idleUntil(() -> false);

        assertTrue(activity.getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_fragment_container) instanceof NoAccountsFragment);
        activity.findViewById(R.id.no_accounts_add_button).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_CREATE_ACCOUNT", false));
    }
}
