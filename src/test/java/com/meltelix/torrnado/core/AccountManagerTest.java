package com.meltelix.torrnado.core;


import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.AccountNetworkRule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Accounts in the database, the active account, and the network rule.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

    @Before
    public void setUp() throws Exception {
        TestState.reset();
    }

    @Test
    public void storesWithEncryptedPasswordAndActiveAccountFollowsDeletion() throws Exception {
        AccountManager manager = AccountManager.getInstance();
        Account first = TransmissionDaemon.account("first", 9091);
        Account second = TransmissionDaemon.account("second", 9092);
        manager.saveAccount(first);
        manager.saveAccount(second);
        assertNotNull(first.encryptedPassword);
        assertFalse(new String(first.encryptedPassword, StandardCharsets.ISO_8859_1).contains(TransmissionDaemon.PASSWORD));

        TestState.reset();
        Account read = AccountManager.getInstance().getAccount(first.id);
        assertEquals("first", read.name);
        assertEquals(TransmissionDaemon.PASSWORD, read.password);
        assertArrayEquals(first.encryptedPassword, read.encryptedPassword);
        assertEquals(2, AccountManager.getInstance().getAccounts().size());

        AppState state = AppState.getInstance();
        state.setActiveAccount(AccountManager.getInstance().getAccount(second.id));
        AccountManager.getInstance().deleteAccount(state.getActiveAccount());
        assertEquals(first.id, state.getActiveAccount().id);
        AccountManager.getInstance().deleteAccount(state.getActiveAccount());
        assertNull(state.getActiveAccount());
        assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
    }

    @Test
    public void networkRuleSwitchesTheAddressOnItsWifi() throws Exception {
        Account account = TransmissionDaemon.account("home", 9091);
        account.networkRules = new ArrayList<>();
        AccountNetworkRule rule = new AccountNetworkRule("HomeWifi", "http://localhost");
        account.networkRules.add(rule);

        AccountManager manager = AccountManager.getInstance();
        assertEquals("http://127.0.0.1:9091/transmission/rpc", manager.getServerUrl(account));
        TestState.connectTo("homewifi");
        assertEquals("http://localhost:9091/transmission/rpc", manager.getServerUrl(account));
        TestState.connectTo("OtherWifi");
        assertEquals("http://127.0.0.1:9091/transmission/rpc", manager.getServerUrl(account));
        rule.address = "http://localhost:8080/rpc";
        TestState.connectTo("HomeWifi");
        assertEquals("http://localhost:8080/rpc", manager.getServerUrl(account));
    }
}
