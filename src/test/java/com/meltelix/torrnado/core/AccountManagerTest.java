/*
 * Robolectric tests that call AccountManager directly, without a daemon. Each test resets the
 * singletons, builds an account with TransmissionDaemon.account, and then checks either how the
 * server URL is resolved or what deleting an account does.
 */
package com.meltelix.torrnado.core;


import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.AccountNetworkRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * The server address and account cases that the account screens do not take.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Test
    public void networkRuleMatchesTheWifiInAnyCaseAndKeepsTheRulesOwnPort() throws Exception {
        TestState.reset();
        Account account = TransmissionDaemon.account("home", 9091);
        account.networkRules = new ArrayList<>();
        // The rule's network name differs from the connected SSID only in letter case.
        account.networkRules.add(new AccountNetworkRule("HomeWifi", "http://localhost:8080/rpc"));
        TestState.connectTo("homewifi");
        // The rule's URL comes back whole, with port 8080 and its path, instead of a URL built
        // from the account's port 9091.
        assertEquals("http://localhost:8080/rpc", AccountManager.getInstance().getServerUrl(account));
    }

    @Test
    public void anAddressWithoutSchemeIsAMalformedUrl() throws Exception {
        TestState.reset();
        Account account = TransmissionDaemon.account("home", 9091);
        // Only the scheme is removed and the port and API path stay set, so the exception comes
        // from the missing scheme alone.
        account.server = "127.0.0.1";
        assertThrows(MalformedURLException.class, () -> AccountManager.getInstance().getServerUrl(account));
    }

    @Test
    public void deletingTheOnlyAccountWhileNoneIsActiveLeavesNoneActive() throws Exception {
        TestState.reset();
        Account account = TransmissionDaemon.account("home", 9091);
        // Saved but never made active, so the delete starts with no active account.
        AccountManager.getInstance().saveAccount(account);
        AccountManager.getInstance().deleteAccount(account);
        assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
        assertNull(AppState.getInstance().getActiveAccount());
    }
}
