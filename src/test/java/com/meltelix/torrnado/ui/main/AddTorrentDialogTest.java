/*
 * Exercises the add torrent dialog opened from MainActivity's drawer against a TransmissionDaemon
 * started fresh in setUp for each test and stopped in tearDown. open saves and activates the
 * account once, starts MainActivity and shows the dialog; showDialog waits until the server's
 * default download dir fills in, which shows the dialog reached the daemon. Tests type into
 * fields, press Add and check the result in the UI and by reading torrents back through
 * TorrentClient. The dialog field always holds the most recent add dialog, and error expects the
 * error dialog to be the next one shown.
 */
package com.meltelix.torrnado.ui.main;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.AppState;
import com.meltelix.torrnado.core.TorrentClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer's "Add torrent" dialog against a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentDialogTest {
    /**
     * A 40-character hex info hash; typed alone, the dialog turns it into a magnet link.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    private TransmissionDaemon daemon;
    private Account account;
    private MainActivity main;
    /**
     * Replaced each time showDialog opens the dialog again.
     */
    private AlertDialog dialog;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
        daemon = new TransmissionDaemon();
        account = daemon.account("home");
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void aHashIsAddedPausedInTheTypedDirAndListed() throws Exception {
        open();
        // The default dir comes from the server, so this text proves the dialog talked to the
        // daemon.
        assertEquals("Server default: " + daemon.downloadDir.getPath(), text(R.id.defaultLocationStatusTextView));
        // Add stays disabled while neither a link nor a file is given.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        type(R.id.magnetLinkEditText, HASH);
        // The delete box belongs to picked files and stays hidden for a link.
        assertEquals(View.GONE, dialog.findViewById(R.id.deleteCheckBox).getVisibility());
        String dir = daemon.downloadDir.getPath() + "/sub";
        // For example, ".../sub/" is expected back as ".../sub" both on the server and in the
        // account.
        type(R.id.downLoadLocationEditText, dir + "/"); // saved and sent without the trailing slash
        // One click leaves the torrent paused, so the box starts checked.
        dialog.findViewById(R.id.startCheckBox).performClick();
        add();

        // After Add the field shows the full magnet link built from the bare hash.
        assertEquals("magnet:?xt=urn:btih:" + HASH, text(R.id.magnetLinkEditText));
        assertEquals("Torrent added", ShadowToast.getTextOfLatestToast());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        // This daemon holds only the torrent just added, so index 0 is it.
        Torrent torrent = TorrentClient.getInstance(account).getTorrents().get(0);
        // The daemon names the torrent after its hash here, since the test added it by hash alone.
        assertEquals(HASH, torrent.name);
        assertEquals(dir, torrent.downloadDir);
        assertEquals(TorrentStatus.PAUSED, torrent.status);
        ListView list = main.findViewById(R.id.listView);
        // The list refreshes asynchronously, so it is polled until the new row shows.
        TestState.idleUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(1, list.getAdapter().getCount());
        // The typed dir was also saved to the account as a download location.
        assertEquals(dir, AccountManager.getInstance().getAccount(account.id).downloadLocations.iterator().next().path);
    }

    @Test
    public void aPickedFileIsAddedStartedAndDeleted() throws Exception {
        File file = daemon.createTorrent("picked.bin", "http://127.0.0.1:9/announce");
        open();
        dialog.findViewById(R.id.pickFileButton).performClick();
        // The file button starts a chooser for a result; the test answers it with the file's Uri
        // as a picker would.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals("picked.bin.torrent", text(R.id.selectedFileTextView));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.deleteCheckBox).getVisibility());
        // Checking delete asks for the source file to be removed once the add succeeds.
        dialog.findViewById(R.id.deleteCheckBox).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Adding from a file waits on a permission request, which must be granted before the
        // dialog can close.
        TestState.grantPermissionRequest(main);
        TestState.idleUntil(() -> !dialog.isShowing());

        assertFalse(dialog.isShowing());
        Torrent torrent = TorrentClient.getInstance(account).getTorrents().get(0);
        // A started torrent may still read PAUSED while the daemon checks its data; polls up to
        // 100 times at 100 ms, about ten seconds.
        for (int i = 0; i < 100 && torrent.status == TorrentStatus.PAUSED; i++) { // stopped until its check ends
            Thread.sleep(100);
            torrent = TorrentClient.getInstance(account).getTorrents().get(0);
        }
        assertEquals("picked.bin", torrent.name);
        // No location was typed, so the server default dir is used.
        assertEquals(daemon.downloadDir.getPath(), torrent.downloadDir);
        assertNotEquals(TorrentStatus.PAUSED, torrent.status);
        // The delete box removed the picked file after the add.
        assertFalse(file.exists());
    }

    @Test
    public void savedLocationsAreOfferedPickedAndDeleted() throws Exception {
        // Saving first gives the account an id, so open keeps stored active instead of saving
        // again.
        AccountManager.getInstance().saveAccount(account);
        Account stored = AccountManager.getInstance().getAccount(account.id);
        stored.downloadLocations.add(new Location("/srv/films")); // the foreign collection stores it
        AppState.getInstance().setActiveAccount(stored);
        open();

        ListPopupWindow popup = locations();
        ListAdapter rows = popup.getListView().getAdapter();
        // Two rows: the server default first, then the one saved location.
        assertEquals(2, rows.getCount());
        assertEquals(daemon.downloadDir.getPath(), ((Location) rows.getItem(0)).path);
        // Picking a row copies its path into the field and closes the popup.
        popup.getListView().getChildAt(1).performClick();
        assertEquals("/srv/films", text(R.id.downLoadLocationEditText));
        assertFalse(popup.isShowing());

        // A long click on a saved row removes it from the account, leaving only the server default
        // in the list.
        locations().getListView().getChildAt(1).performLongClick();
        assertTrue(AccountManager.getInstance().getAccount(account.id).downloadLocations.isEmpty());
        assertEquals(1, locations().getListView().getAdapter().getCount());
    }

    @Test
    public void aDuplicateOrAWrongServerShowsItsError() throws Exception {
        open();
        type(R.id.magnetLinkEditText, HASH);
        // The first add succeeds, so the same hash added again is refused by the server.
        add();
        // Only the dialog is opened again; the activity stays.
        showDialog();
        type(R.id.magnetLinkEditText, HASH);
        assertEquals("This torrent is already on the server.", error());
        // The dialog stays open after an error so the input can be corrected.
        assertTrue(dialog.isShowing());

        // With the daemon stopped, a new hash is used so the failure comes from the connection and
        // not from a duplicate.
        daemon.stop();
        type(R.id.magnetLinkEditText, "1111111111111111111111111111111111111111");
        assertEquals("The server cannot be reached. Check the address, the port and the network.", error());
    }

    private void open() throws Exception {
        // A null id means the account was not saved yet; a test that saved and activated its own
        // copy keeps it.
        if (account.id == null) {
            AccountManager.getInstance().saveAccount(account);
            AppState.getInstance().setActiveAccount(account);
        }
        // TestState.setup builds MainActivity, which opens on the active account set above.
        main = TestState.setup(Robolectric.buildActivity(MainActivity.class)).get();
        showDialog();
    }

    /** Taps "Add torrent" in the drawer and waits for the server's default dir in the dialog. */
    private void showDialog() throws Exception {
        main.findViewById(R.id.drawer_add_torrent_button).performClick();
        // Waits for an AlertDialog other than the current one, so a reopen is not mistaken for the
        // dialog already shown, and for the default dir text from the server.
        TestState.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != dialog
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.defaultLocationStatusTextView)).length() > 0);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * setText runs the field's text watchers just as typing would.
     */
    private void type(int id, String value) {
        ((TextView) dialog.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private void add() throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestState.idleUntil(() -> !dialog.isShowing());
    }

    /** Presses Add and returns the message of the error dialog that follows. */
    private String error() throws Exception {
        // The latest dialog is noted first, so the wait ends only when a new one appears after
        // pressing Add.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestState.idleUntil(() -> ShadowDialog.getLatestDialog() != before);
        // The error is a platform AlertDialog, not the support one the add dialog uses.
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The error is dismissed before its message is read, so the add dialog is in front again
        // for the next step.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ((TextView) error.findViewById(android.R.id.message)).getText().toString();
    }

    /** Taps the location field and returns the list of locations it opens. */
    private ListPopupWindow locations() throws Exception {
        dialog.findViewById(R.id.downLoadLocationEditText).performClick();
        // The popup is shown through the main looper, so it is drained before the latest popup is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ShadowListPopupWindow.getLatestListPopupWindow();
    }
}
