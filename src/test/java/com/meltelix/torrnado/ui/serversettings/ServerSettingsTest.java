/*
 * Checks the server settings screen under Robolectric against a live daemon, reaching it through
 * the main screen's drawer as a user would. open saves the account and makes it active. It then
 * launches the main screen, clicks the drawer button and starts ServerSettingsActivity with the
 * captured intent, waiting for either rows or the error view. edit drives the per-row edit dialog.
 * row and marked lay out the list to read a row's text or highlight. serverValue reads back what
 * the daemon holds through TorrentClient, so the assertions check the server rather than the
 * screen.
 */
package com.meltelix.torrnado.ui.serversettings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.ui.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The server settings screen, opened from the drawer, against a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingsTest {
    private TransmissionDaemon daemon;
    private Account account;
    private ServerSettingsActivity activity;
    /**
     * Set by open; edit, row and marked all read it.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
        daemon = new TransmissionDaemon();
        // The daemon runs for one test and gives an account for its own credentials.
        account = daemon.account("home");
    }

    @After
    public void tearDown() throws Exception {
        // Stops the daemon after every test, whether it passed or failed.
        daemon.stop();
    }

    @Test
    public void editsASettingOfEachKindAndSavesOnlyTheChangedOnes() throws Exception {
        open();
        assertEquals("home - Server settings", activity.getSupportActionBar().getTitle());
        // This daemon reports 47 settings. The row positions used below (0, 1, 7, 35, 46) depend
        // on that order.
        assertEquals(47, list.getAdapter().getCount());
        assertEquals("No", row(0, R.id.serverSettingValueTextView));

        // Row 0 is a yes/no setting, so edit uses the spinner. The description is read from the
        // same dialog.
        assertEquals("Use the alternative (turtle) speed limits", edit(0, "Yes")); // a yes/no spinner
        edit(1, "77");         // alt-speed-up: a number
        edit(7, "http://127.0.0.1:9/list"); // blocklist-url: a text
        // A real number is typed as text and comes back from the server as a Double.
        edit(35, "2.5");       // seedRatioLimit: a real number
        assertEquals("Alternative speed enabled", row(0, R.id.serverSettingNameTextView));
        assertEquals("Yes", row(0, R.id.serverSettingValueTextView));
        // Edited rows take the selected colour, and row 2 was never touched.
        assertTrue(marked(0));
        assertFalse(marked(2));
        // Changed on the server meanwhile: Save must not send the loaded value back.
        TorrentClient.getInstance(account).updateSettings(Arrays.asList(
                new ServerSetting("alt-speed-down", ServerSetting.SettingType.INT).setValue(123L)));

        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The activity finishes only once the save has returned.
        TestState.idleUntil(activity::isFinishing);
        assertEquals("Server settings saved", ShadowToast.getTextOfLatestToast());
        assertEquals(true, serverValue("alt-speed-enabled"));
        assertEquals(77L, serverValue("alt-speed-up"));
        assertEquals("http://127.0.0.1:9/list", serverValue("blocklist-url"));
        assertEquals(2.5, (Double) serverValue("seedRatioLimit"), 0.001);
        // Save sends only the keys edited here. The 123 written on the server after loading
        // survives.
        assertEquals(123L, serverValue("alt-speed-down"));
    }

    @Test
    public void changesAreMarkedAndGuardedBeforeTheyAreLost() throws Exception {
        open();
        // Row 46, the version, is read-only and shows a toast instead of an editor.
        list.performItemClick(null, 46, 46); // version
        assertEquals("This setting cannot be changed", ShadowToast.getTextOfLatestToast());
        edit(1, "77");
        edit(1, "50");          // back to the loaded value: no longer changed
        assertFalse(marked(1));
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // Every value again equals the loaded one, so Save has nothing to send.
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());

        edit(0, "Yes");
        shadowOf(activity).clickMenuItem(R.id.menu_reload);
        // Reloading with an unsaved edit asks first. The positive button reloads from the server,
        // which drops the edit and its mark.
        answer(DialogInterface.BUTTON_POSITIVE, "Your changes will be lost. Reload anyway?");
        TestState.idleUntil(() -> "No".equals(row(0, R.id.serverSettingValueTextView)));
        assertEquals("No", row(0, R.id.serverSettingValueTextView));
        assertFalse(marked(0));

        edit(0, "Yes");
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEUTRAL, "Save the changes before leaving?"); // stay
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        answer(DialogInterface.BUTTON_NEGATIVE, "Save the changes before leaving?"); // discard
        assertTrue(activity.isFinishing());
        // Discarding left the server's value as loaded.
        assertEquals(false, serverValue("alt-speed-enabled"));
    }

    @Test
    public void aFailedLoadShowsTheErrorWithRetry() throws Exception {
        // A wrong password makes the first load fail with the authentication error.
        account.password = "wrong";
        open();
        ViewGroup error = activity.findViewById(R.id.errorContainer);
        assertEquals(View.VISIBLE, error.getVisibility());
        // Inside the error container's first child, index 0 holds the message and index 1 the
        // Retry button.
        TextView message = (TextView) ((ViewGroup) error.getChildAt(0)).getChildAt(0);
        assertEquals(AppObj.context.getString(R.string.error_message_auth), message.getText().toString());

        account.password = TransmissionDaemon.PASSWORD; // the account is mended
        // Saving the account with the right password lets the retry log in.
        AccountManager.getInstance().saveAccount(account);
        ((ViewGroup) error.getChildAt(0)).getChildAt(1).performClick(); // Retry
        // Retry reloads from the server, so the test waits until the list is visible again.
        TestState.idleUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(47, list.getAdapter().getCount());
    }

    /** Opens the screen from the drawer of the main screen, as the user does. */
    private void open() throws Exception {
        AccountManager.getInstance().saveAccount(account);
        AppState.getInstance().setActiveAccount(account);
        MainActivity main = TestState.setup(Robolectric.buildActivity(MainActivity.class)).get();
        main.findViewById(R.id.drawer_server_settings_button).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        activity = TestState.setup(Robolectric.buildActivity(ServerSettingsActivity.class, started)).get();
        list = activity.findViewById(R.id.listView);
        // Either rows or a visible error container ends the wait, so the failing-load test can use
        // the same helper.
        TestState.idleUntil(() -> list.getAdapter().getCount() > 0
                || activity.findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE);
    }

    /** Taps the row, enters the value in the edit dialog and presses OK; gives the description shown. */
    private String edit(int position, String value) {
        // Clicks with no row view, and idling lets the edit dialog appear.
        list.performItemClick(null, position, position);
        idle();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        Spinner spinner = dialog.findViewById(R.id.valueSpinner);
        // A visible spinner marks a yes/no setting. "Yes" selects position 0 and any other value
        // position 1; other kinds take the text field.
        if (spinner.getVisibility() == View.VISIBLE) {
            spinner.setSelection(value.equals("Yes") ? 0 : 1);
        } else {
            ((TextView) dialog.findViewById(R.id.valueEditText)).setText(value);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The description stays readable from the dialog after OK has closed it.
        return ((TextView) dialog.findViewById(R.id.descriptionTextView)).getText().toString();
    }

    private void answer(int button, String message) {
        // The confirmation prompts are framework AlertDialogs, unlike the support one in edit. The
        // message is checked first so the wrong prompt fails the test.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View rowView(int position) {
        // Scrolls to the position and forces a 480 by 800 layout so its row exists as a child. The
        // child index is the position minus the first visible one; for example, position 46 with
        // 40 first visible gives child 6.
        list.setSelection(position);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private String row(int position, int id) {
        return ((TextView) rowView(position).findViewById(id)).getText().toString();
    }

    private boolean marked(int position) {
        ColorDrawable background = (ColorDrawable) rowView(position).findViewById(R.id.mainContainer).getBackground();
        // A row is marked when its container's background equals the selected colour.
        return background.getColor() == AppObj.context.getResources().getColor(R.color.item_selected);
    }

    private Object serverValue(String key) throws Exception {
        List<ServerSetting> settings = TorrentClient.getInstance(account).getSettings().allSettings;
        // indexOf with a setting holding only the key finds the row, which relies on ServerSetting
        // equality matching by key. An unknown key gives -1, and get then throws.
        return settings.get(settings.indexOf(new ServerSetting(key, null))).value;
    }
}
