/*
 * Drives the screen that other apps open with a magnet link, a torrent file or shared text, and
 * checks what it shows and what reaches a real transmission daemon. Each test resets TestState
 * first, then builds the activity with open, which runs it to the resumed state on the given
 * intent. Tests that need a server start a TransmissionDaemon and stop it in a finally block, so a
 * failed assertion still stops it. The last test calls MagnetLinks directly, with no activity
 * involved.
 */
package com.meltelix.torrnado.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.core.AccountManager;
import com.meltelix.torrnado.core.MagnetLinks;
import com.meltelix.torrnado.core.TorrentClient;
import com.meltelix.torrnado.ui.account.AccountsActivity;
import com.meltelix.torrnado.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links, files and text that other apps hand to the app, added to a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentAutomaticallyTest {
    /**
     * Forty hex digits, the length of a BitTorrent info hash written in hex.
     */
    private static final String HASH = "0123456789abcdef0123456789abcdef01234567";
    /**
     * Set by open and read by text and the assertions; each test's open replaces it.
     */
    private AddTorrentAutomaticallyActivity activity;

    @Test
    public void aMagnetLinkGoesToTheActiveAccountChosenInTheSpinner() throws Exception {
        TestState.reset();
        TransmissionDaemon daemon = new TransmissionDaemon();
        try {
            // The other account is saved first, on port 9, so the daemon's account is second and
            // the spinner has to pick it out as the active one.
            AccountManager.getInstance().saveAccount(TransmissionDaemon.account("other", 9));
            Account home = daemon.activeAccount("home");
            // The dn parameter "My%20Film" is decoded to the name shown.
            open(new Intent(Intent.ACTION_VIEW, Uri.parse("magnet:?xt=urn:btih:" + HASH + "&dn=My%20Film&tr=http://127.0.0.1:9/a")));
            assertEquals("My Film", text(R.id.torrentNameTextView));
            assertEquals(1, ((Spinner) activity.findViewById(R.id.account_spinner)).getSelectedItemPosition());
            // The delete box is hidden for a link and shown for a file.
            assertEquals(View.GONE, activity.findViewById(R.id.deleteCheckBox).getVisibility());
            // The server's default location shows up later, so the test waits until its text is
            // not empty.
            TestState.idleUntil(() -> text(R.id.defaultLocationStatusTextView).length() > 0);
            assertEquals("Server default: " + daemon.downloadDir.getPath(), text(R.id.defaultLocationStatusTextView));

            activity.findViewById(R.id.addButton).performClick();
            // The screen finishes once the torrent has been added; only then are the toast and the
            // next start checked.
            TestState.idleUntil(activity::isFinishing);
            assertEquals("Torrent added", ShadowToast.getTextOfLatestToast());
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Exactly these flags, so MainActivity replaces the task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
            // The daemon lists the torrent under the link's dn name.
            assertEquals("My Film", TorrentClient.getInstance(home).getTorrents().get(0).name);
        } finally {
            daemon.stop();
        }
    }

    @Test
    public void aTorrentFileIsAddedAfterThePermissionIsAnswered() throws Exception {
        TestState.reset();
        TransmissionDaemon daemon = new TransmissionDaemon();
        try {
            Account home = daemon.account("home");
            AccountManager.getInstance().saveAccount(home);
            File file = daemon.createTorrent("shared.bin", "http://127.0.0.1:9/announce");
            open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/x-bittorrent"));
            // The screen shows the file's name, while the torrent inside is named "shared.bin".
            assertEquals("shared.bin.torrent", text(R.id.torrentNameTextView));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteCheckBox).getVisibility());
            ((TextView) activity.findViewById(R.id.downLoadLocationEditText)).setText(daemon.downloadDir + "/in");

            // The add asks for a permission; the add goes on only after TestState answers it.
            activity.findViewById(R.id.addButton).performClick();
            TestState.grantPermissionRequest(activity);
            TestState.idleUntil(activity::isFinishing);
            List<Torrent> torrents = TorrentClient.getInstance(home).getTorrents();
            assertEquals("shared.bin", torrents.get(0).name);
            // The location typed into the field reaches the daemon.
            assertEquals(daemon.downloadDir + "/in", torrents.get(0).downloadDir);
            // The file is kept, since nothing in this test ticks the delete box.
            assertTrue(file.exists());
        } finally {
            daemon.stop();
        }
    }

    @Test
    public void sharedTextWithoutAnAccountOffersToAddOne() throws Exception {
        TestState.reset();
        // A bare hash shared as text is shown as the magnet link made from it.
        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, HASH));
        assertEquals("magnet:?xt=urn:btih:" + HASH, text(R.id.torrentNameTextView));
        // Without an account, the add-account button shows and the download location is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addAccountButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.downloadLocationContainer).getVisibility());

        // With no account, adding shows an error dialog; its positive button closes it before the
        // add-account button is tried.
        activity.findViewById(R.id.addButton).performClick();
        android.app.AlertDialog error = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No account is set up. Add an account first.",
                ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.findViewById(R.id.addAccountButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AccountsActivity.class.getName(), next.getComponent().getClassName());
        // The extra that makes the accounts screen open straight into a new account.
        assertTrue(next.getBooleanExtra("EXTRA_CREATE_ACCOUNT", false));
    }

    @Test
    public void textBecomesAMagnetLink() {
        // A link that is already a magnet link comes back unchanged, upper-case hash included;
        // text starting with "urn:btih:" or ":?xt=" is completed into the same magnet link.
        String link = "magnet:?xt=urn:btih:" + HASH.toUpperCase() + "&dn=A";
        assertEquals(link, MagnetLinks.toMagnetLink(link));
        assertEquals("magnet:?xt=urn:btih:" + HASH, MagnetLinks.toMagnetLink("urn:btih:" + HASH));
        assertEquals("magnet:?xt=urn:btih:" + HASH, MagnetLinks.toMagnetLink(":?xt=urn:btih:" + HASH));
    }

    /** Starts the screen with the intent another app sends, as Android does. */
    private void open(Intent intent) {
        // setup runs the activity through create, start and resume on the intent, as the first
        // start from another app would.
        activity = Robolectric.buildActivity(AddTorrentAutomaticallyActivity.class, intent).setup().get();
    }

    /**
     * Throws if the view with that id is missing or is not a TextView.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
