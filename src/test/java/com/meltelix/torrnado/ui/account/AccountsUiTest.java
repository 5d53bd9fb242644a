/*
 * Drives the account list, the account form and the drawer's account spinner through their views,
 * and checks what AccountManager and AppState hold afterwards. Each test starts from a reset
 * TestState with the billing store bound, and servers come from daemon(), which starts a
 * TransmissionDaemon holding one named torrent and stops it in tearDown. Activities that one
 * screen starts are read from its shadow and then built by hand, with TestState.idleUntil letting
 * posted work and the app's server requests finish in between. torrentNames reads the main list
 * once it has loaded, so it shows which account the app really talks to.
 */
package com.meltelix.torrnado.ui.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.ui.main.MainActivity;
import com.meltelix.torrnado.ui.main.NoAccountsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account screens and the drawer's account spinner, driven through their views against real daemons.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsUiTest {
    /**
     * Every daemon that daemon() starts, so tearDown stops each one even when a test fails.
     */
    private final List<TransmissionDaemon> daemons = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
    }

    @After
    public void tearDown() throws Exception {
        for (TransmissionDaemon daemon : daemons) daemon.stop();
    }

    @Test
    public void drawerEditAccountsListsAccountsAndAddOpensEmptyForm() throws Exception {
        // Port 9091 with no daemon behind it; only the listing is checked.
        AccountManager.getInstance().saveAccount(TransmissionDaemon.account("Home", 9091));
        MainActivity main = launchMain().get();
        main.findViewById(R.id.drawer_edit_accounts_button).performClick();
        // The accounts screen started by the drawer button is taken from the shadow and built by
        // hand with the same intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        TestState.idleUntil(() -> true);
        ListView list = accounts.findViewById(R.id.listView);
        // The row is built straight from the adapter, with no view to reuse.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(1, list.getCount());
        assertEquals("Home", text(row, R.id.item_account_name_textView));
        // The address is shown without the port.
        assertEquals("http://127.0.0.1", text(row, R.id.item_account_address_textView));

        // Adding opens an empty form that has the default port and API path already filled in.
        shadowOf(accounts).clickMenuItem(R.id.menu_add);
        TestState.idleUntil(() -> true);
        assertEquals("", text(accounts, R.id.account_details_name_editText));
        assertEquals("", text(accounts, R.id.account_details_address_editText));
        assertEquals("9091", text(accounts, R.id.account_details_port_editText));
        assertEquals("/transmission/rpc", text(accounts, R.id.account_details_apipath_editText));
    }

    @Test
    public void createSavesActiveAccountAndMainListsItsTorrents() throws Exception {
        TransmissionDaemon daemon = daemon("alpha");
        ActivityController<MainActivity> main = launchMain();
        // With no account, the main screen offers its own add button; the main screen is then
        // paused and stopped, as it would be while the form covers it.
        main.get().findViewById(R.id.no_accounts_add_button).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause().stop();

        AccountsActivity form = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        fill(form, "Alpha", "http://127.0.0.1", String.valueOf(daemon.port));
        type(form, R.id.account_details_username_editText, TransmissionDaemon.USER);
        type(form, R.id.account_details_password_editText, TransmissionDaemon.PASSWORD);
        shadowOf(form).clickMenuItem(R.id.menu_save);
        TestState.idleUntil(() -> true);

        assertTrue(form.isFinishing());
        // The saved toast shows at the centre of the screen.
        assertEquals(form.getString(R.string.account_details_account_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        Account saved = AccountManager.getInstance().getAccounts().get(0);
        assertEquals(saved.id, AppState.getInstance().getActiveAccount().id);
        // The stored bytes, read as ISO-8859-1 so that each byte maps to one character, must not
        // contain the password as plain text.
        assertFalse(new String(saved.encryptedPassword, StandardCharsets.ISO_8859_1).contains(TransmissionDaemon.PASSWORD));

        // Restarting the main screen, as happens when the form closes, makes it list the new
        // account's torrent.
        main.restart().resume();
        assertEquals("[alpha]", torrentNames(main.get()));
    }

    @Test
    public void validateAccountMarksEachBadField() throws Exception {
        AccountsActivity form = createForm();
        // The port is emptied, because the form fills it by default, so all three required fields
        // are now empty.
        type(form, R.id.account_details_port_editText, "");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        String unfilled = form.getString(R.string.account_details_error_unfilled);
        assertEquals(unfilled, error(form, R.id.account_details_name_editText));
        assertEquals(unfilled, error(form, R.id.account_details_address_editText));
        assertEquals(unfilled, error(form, R.id.account_details_port_editText));

        String invalid = form.getString(R.string.account_details_error_invalid);
        // An address without a scheme, a port of 70000 (above 65535) and a rule address without a
        // scheme are each marked invalid, while a Wi-Fi name is accepted.
        fill(form, "Home", "127.0.0.1", "70000");
        type(form, R.id.accountDetailsNetworkRuleSsid, "HomeWifi");
        type(form, R.id.accountDetailsNetworkRuleAddress, "localhost");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        assertEquals(invalid, error(form, R.id.account_details_address_editText));
        assertEquals(invalid, error(form, R.id.account_details_port_editText));
        assertEquals(invalid, error(form, R.id.accountDetailsNetworkRuleAddress));

        fill(form, "Home", "http://127.0.0.1", "9091");
        // An API path with a space is invalid. The test then checks that the form stays open and
        // that nothing was saved.
        type(form, R.id.account_details_apipath_editText, "bad path");
        type(form, R.id.accountDetailsNetworkRuleAddress, "http://localhost");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        assertEquals(invalid, error(form, R.id.account_details_apipath_editText));
        assertFalse(form.isFinishing());
        assertTrue(AccountManager.getInstance().getAccounts().isEmpty());
    }

    @Test
    public void editChangesPortAndPasswordAndTheAppUsesThem() throws Exception {
        TransmissionDaemon daemon = daemon("alpha");
        // Saved with port 9 and a wrong password; the form then corrects both.
        Account account = TransmissionDaemon.account("Alpha", 9);
        account.password = "wrong";
        AccountManager.getInstance().saveAccount(account);

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        TestState.idleUntil(() -> true);
        ListView list = accounts.findViewById(R.id.listView);
        // Tapping a row opens its details in the form.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        TestState.idleUntil(() -> true);
        assertEquals("9", text(accounts, R.id.account_details_port_editText));
        assertEquals("wrong", text(accounts, R.id.account_details_password_editText));
        type(accounts, R.id.account_details_port_editText, String.valueOf(daemon.port));
        type(accounts, R.id.account_details_password_editText, TransmissionDaemon.PASSWORD);
        shadowOf(accounts).clickMenuItem(R.id.menu_save);
        TestState.idleUntil(() -> true);

        // After saving an edit, the screen goes back to the list.
        assertTrue(accounts.findViewById(R.id.listView).isShown());
        assertEquals(daemon.port, AccountManager.getInstance().getAccounts().get(0).serverPort);
        // A fresh main screen reaches the daemon only with the corrected port and password.
        assertEquals("[alpha]", torrentNames(launchMain().get()));
    }

    @Test
    public void deletingTheActiveAccountActivatesTheFirstRemainingOne() throws Exception {
        AccountManager.getInstance().saveAccount(TransmissionDaemon.account("First", 9091));
        AccountManager.getInstance().saveAccount(TransmissionDaemon.account("Second", 9092));
        // The second account is made active, so deleting it has to move the active account.
        AppState.getInstance().setActiveAccount(AccountManager.getInstance().getAccounts().get(1));

        AccountsActivity accounts = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        TestState.idleUntil(() -> true);
        // Deleting the active account makes the first remaining one active.
        deleteRow(accounts, 1);
        ListView list = accounts.findViewById(R.id.listView);
        assertEquals(1, list.getCount());
        assertEquals(accounts.getString(R.string.account_details_delete_completed), ShadowToast.getTextOfLatestToast());
        assertEquals("First", AppState.getInstance().getActiveAccount().name);

        deleteRow(accounts, 0);
        // After the last account is deleted, the empty view shows, no account is active, and the
        // main screen falls back to NoAccountsFragment.
        assertTrue(accounts.findViewById(R.id.noItemsContainer).isShown());
        assertNull(AppState.getInstance().getActiveAccount());
        MainActivity main = launchMain().get();
        assertTrue(main.getSupportFragmentManager()
                .findFragmentById(R.id.main_activity_fragment_container) instanceof NoAccountsFragment);
    }

    @Test
    public void networkRuleSendsRequestsToTheOtherAddressOnItsWifi() throws Exception {
        TransmissionDaemon daemon = daemon("alpha");
        // Joined before the form opens, and the form fills the rule's Wi-Fi name from the current
        // network.
        TestState.connectTo("HomeWifi");
        AccountsActivity form = createForm();
        assertEquals("HomeWifi", text(form, R.id.accountDetailsNetworkRuleSsid));
        // The daemon listens on 127.0.0.1 only: the main address 127.0.0.2 refuses connections.
        fill(form, "Alpha", "http://127.0.0.2", String.valueOf(daemon.port));
        type(form, R.id.account_details_username_editText, TransmissionDaemon.USER);
        type(form, R.id.account_details_password_editText, TransmissionDaemon.PASSWORD);
        type(form, R.id.accountDetailsNetworkRuleAddress, "http://127.0.0.1");
        shadowOf(form).clickMenuItem(R.id.menu_save);
        TestState.idleUntil(() -> true);
        assertTrue(form.isFinishing());

        assertEquals("[alpha]", torrentNames(launchMain().get()));
        // On another network the rule no longer applies, so the refused main address leaves the
        // main screen showing its error.
        TestState.connectTo("OtherWifi");
        MainActivity elsewhere = launchMain().get();
        TestState.idleUntil(() -> elsewhere.findViewById(R.id.errorContainer).isShown());
        assertTrue(elsewhere.findViewById(R.id.errorContainer).isShown());
    }

    @Test
    public void choosingTheOtherAccountInTheDrawerReloadsTheList() throws Exception {
        AccountManager.getInstance().saveAccount(daemon("alpha").account("Alpha"));
        AccountManager.getInstance().saveAccount(daemon("beta").account("Beta"));
        MainActivity main = launchMain().get();
        assertEquals("[alpha]", torrentNames(main));

        Spinner spinner = main.findViewById(R.id.account_spinner);
        // Choosing the second entry changes the active account once the posted work runs, which
        // the next line waits for.
        spinner.setSelection(1);
        TestState.idleUntil(() -> "Beta".equals(AppState.getInstance().getActiveAccount().name));
        assertEquals("[beta]", torrentNames(main));
    }

    private TransmissionDaemon daemon(String torrent) throws Exception {
        TransmissionDaemon daemon = new TransmissionDaemon();
        daemons.add(daemon);
        // The port written as forty hex digits makes a hash unique to each daemon; port 9091, for
        // example, gives thirty-six zeros followed by "2383".
        String magnet = "magnet:?xt=urn:btih:" + String.format("%040x", daemon.port) + "&dn=" + torrent;
        // The transmission-remote command-line client adds the link, logging in with the daemon's
        // user and password; the exit code must be 0.
        Process add = new ProcessBuilder("transmission-remote", "127.0.0.1:" + daemon.port, "-n",
                TransmissionDaemon.USER + ":" + TransmissionDaemon.PASSWORD, "-a", magnet).start();
        assertEquals(0, add.waitFor());
        return daemon;
    }

    private static ActivityController<MainActivity> launchMain() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Starts MainActivity through TestState.setup with the launcher intent, then idles once.
        ActivityController<MainActivity> main = TestState.setup(Robolectric.buildActivity(MainActivity.class, launcher));
        TestState.idleUntil(() -> true);
        return main;
    }

    private static AccountsActivity createForm() throws Exception {
        // With this extra, the accounts screen opens straight into an empty form.
        Intent intent = new Intent(AppObj.context, AccountsActivity.class).putExtra("EXTRA_CREATE_ACCOUNT", true);
        AccountsActivity form = Robolectric.buildActivity(AccountsActivity.class, intent).setup().get();
        TestState.idleUntil(() -> true);
        return form;
    }

    private static void deleteRow(AccountsActivity accounts, int position) throws Exception {
        ListView list = accounts.findViewById(R.id.listView);
        // Selects the row with the position as its id, which opens it in the form, where the
        // delete menu item is then used.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestState.idleUntil(() -> true);
        shadowOf(accounts).clickMenuItem(R.id.menu_delete);
        // Deleting asks for confirmation, and the positive button confirms it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestState.idleUntil(() -> true);
    }

    /** The names the torrent list shows, once it has loaded. */
    private static String torrentNames(MainActivity main) throws Exception {
        // Waits until the list exists, has an adapter and shows at least one row.
        TestState.idleUntil(() -> {
            ListView list = main.findViewById(R.id.listView);
            return list != null && list.getAdapter() != null && list.getCount() > 0;
        });
        ListView list = main.findViewById(R.id.listView);
        List<String> names = new ArrayList<>();
        // The rows are Torrent objects, and their names print as a list, such as "[alpha]".
        for (int i = 0; i < list.getCount(); i++) names.add(((Torrent) list.getItemAtPosition(i)).name);
        return names.toString();
    }

    private static void fill(Activity form, String name, String server, String port) {
        type(form, R.id.account_details_name_editText, name);
        type(form, R.id.account_details_address_editText, server);
        type(form, R.id.account_details_port_editText, port);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String error(Activity activity, int id) {
        // Null when the field has no error.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }
}
