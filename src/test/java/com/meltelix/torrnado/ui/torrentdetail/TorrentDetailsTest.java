/*
 * Exercises the torrent details screen under Robolectric against a live daemon holding multi-file
 * torrents, checking both what the pages show and what the daemon then holds. add builds a
 * three-file torrent and adds it started, optionally moving its data aside so it keeps
 * downloading. start opens the activity with the torrent as an extra; open also waits until the
 * overview shows it settled. Tests act through menu, page, fileRow and the dialog helpers, and
 * every wait goes through idle, which advances the main looper in 50 ms steps. details reads the
 * daemon's state, and two reflective helpers reach private fields.
 */
package com.meltelix.torrnado.ui.torrentdetail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFile;
import com.meltelix.torrnado.bo.TorrentLimitMode;
import com.meltelix.torrnado.bo.TorrentPriority;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The torrent details screen, opened as the list opens it, against a real transmission-daemon
 * holding a multi-file torrent with a (loopback, unreachable) tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentDetailsTest {
    private TransmissionDaemon daemon;
    private Account account;
    private TorrentClient client;
    private TorrentDetailsActivity activity;
    /**
     * Kept so tests can pause and resume the activity without recreating it.
     */
    private org.robolectric.android.controller.ActivityController<TorrentDetailsActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
        daemon = new TransmissionDaemon();
        account = daemon.activeAccount("Local");
        // Used both to change the server behind the screen and to read results back.
        client = TorrentClient.getInstance(account);
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void tappedRowShowsEveryPageFromTheServerAndRefreshes() throws Exception {
        Torrent torrent = add(false);
        open(torrent);

        assertEquals("Torrent details", activity.getSupportActionBar().getTitle());
        assertEquals("multi", activity.getSupportActionBar().getSubtitle());
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Five pages, with index 4 being Trackers.
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Trackers", pager.getAdapter().getPageTitle(4));
        View overview = page(OverviewFragment.class);
        assertEquals("Downloading", text(overview, R.id.statusTextView));
        assertEquals("52.00 B", text(overview, R.id.totalSizeTextView));
        assertEquals("comment of multi", text(overview, R.id.commentTextView));
        // An unfinished torrent has no done date, so a dash is shown.
        assertEquals("-", text(overview, R.id.doneDateTextView));
        assertEquals(View.GONE, overview.findViewById(R.id.errorTextView).getVisibility());
        ProgressBar bar = overview.findViewById(R.id.progressBar);
        // The progress bar's tint follows the status; Paused switches it to the paused colour
        // below.
        assertEquals(color(R.color.torrent_primary), bar.getProgressTintList().getDefaultColor());
        View tracker = ((android.widget.ListView) page(TrackersFragment.class).findViewById(R.id.listView)).getChildAt(0);
        // The announce column shows only the tracker's host, and tier counting starts at 0.
        assertEquals("127.0.0.1", text(tracker, R.id.announceTextView));
        assertEquals("Tier 0", text(tracker, R.id.tierTextView));
        assertEquals("Downloads: n/a", text(tracker, R.id.downloadCountTextView));
        // With no peers connected, the empty-peers text is shown.
        assertEquals(View.VISIBLE, page(PeersFragment.class).findViewById(R.id.noPeersTextView).getVisibility());

        // Paused elsewhere: the next poll, one refresh interval later, shows it.
        client.performAction(TorrentAction.PAUSE, Collections.singletonList(torrent));
        // Advancing by one refresh interval fires the polling timer, and idle then waits for the
        // poll's answer.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(AppState.getInstance().getRefreshInterval()));
        idle(() -> text(overview, R.id.statusTextView).equals("Paused"));
        assertEquals(color(R.color.torrent_paused), bar.getProgressTintList().getDefaultColor());
    }

    @Test
    public void leavingStopsThePollingAndReturningRestartsIt() throws Exception {
        Torrent torrent = add(false);
        open(torrent);
        // The reload starts a load that the pause below cancels.
        menu().performIdentifierAction(R.id.menu_reload, 0);
        controller.pause().resume(); // back before the cancelled load has ended
        client.performAction(TorrentAction.PAUSE, Collections.singletonList(torrent));
        // Polling restarted by resume must still pick up a change made on the server.
        idle(() -> text(page(OverviewFragment.class), R.id.statusTextView).equals("Paused"));

        menu().performIdentifierAction(R.id.menu_start, 0);
        controller.pause(); // left before the action's result
        // A result that arrives while paused must set reloadImmediately, and no refresh handler
        // may remain to poll.
        idle(() -> (Boolean) field("reloadImmediately"));
        assertNull(field("refreshHandler"));
        controller.resume();
        // On resume the activity reloads at once and shows that the start took effect.
        idle(() -> !text(page(OverviewFragment.class), R.id.statusTextView).equals("Paused"));
    }

    @Test
    public void serverErrorOffersRetryAndGoneTorrentShowsNotFound() throws Exception {
        Torrent torrent = add(false);
        account.password = "wrong";
        // Uses start rather than open because open waits for the pager, which a failed load never
        // shows.
        start(torrent);
        View error = activity.findViewById(R.id.errorContainer);
        // find walks the error view for a TextView reading exactly "Retry".
        idle(() -> error.getVisibility() == View.VISIBLE && find(error, "Retry") != null);

        account.password = TransmissionDaemon.PASSWORD;
        find(error, "Retry").performClick();
        idle(() -> activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE);
        assertEquals("multi", text(page(OverviewFragment.class), R.id.torrent_name));

        client.removeTorrents(Collections.singletonList(torrent), false);
        menu(R.id.menu_reload);
        // Once the torrent is gone from the server, a reload shows the not-found view instead of
        // the pages.
        idle(() -> activity.findViewById(R.id.notFoundContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void menuOffersActionsByStatusAndActsOnTheServer() throws Exception {
        // A download queue of one makes the second torrent wait behind the first.
        ServerSetting queue = setting("download-queue-size");
        queue.value = 1L;
        client.updateSettings(Collections.singletonList(queue));
        add(false);
        open(add("second", false));
        assertEquals(TorrentStatus.QUEUED_TO_DOWNLOAD, details().status);
        // A queued torrent offers Pause and Start now only.
        assertVisible(R.id.menu_pause, R.id.menu_startnow);

        menu(R.id.menu_startnow);
        idle(() -> text(page(OverviewFragment.class), R.id.statusTextView).equals("Downloading"));
        // Once downloading, Pause is the only one of the three offered.
        assertVisible(R.id.menu_pause);

        menu(R.id.menu_pause);
        idle(() -> text(page(OverviewFragment.class), R.id.statusTextView).equals("Paused"));
        assertEquals(TorrentStatus.PAUSED, details().status);
        // When paused only Start is offered.
        assertVisible(R.id.menu_start);

        menu(R.id.menu_start);
        idle(() -> !text(page(OverviewFragment.class), R.id.statusTextView).equals("Paused"));
        // menu first asserts that Reannounce is visible, so the item must exist for a started
        // torrent.
        menu(R.id.menu_reannounce);
        // With its data back in place, a verify finds it complete.
        assertTrue(new File(daemon.downloadDir, "second.away").renameTo(new File(daemon.downloadDir, "second")));
        menu(R.id.menu_verify);
        idle(() -> text(page(OverviewFragment.class), R.id.percentTextView).equals("100.0"));
        // None of these actions may have shown a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksAboutTheDataAndReturnsToTheList() throws Exception {
        // Added with its data, so deletion has files on disk to remove.
        open(add(true));
        menu(R.id.menu_delete);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Ticking the box also deletes the downloaded data.
        dialog.findViewById(R.id.deleteDataCheckBox).performClick();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> activity.isFinishing());

        assertEquals("Torrent deleted", ShadowToast.getTextOfLatestToast());
        assertTrue(client.getTorrents().isEmpty());
        // The data is removed after the delete returns, so the test waits for the folder to
        // disappear.
        idle(() -> !new File(daemon.downloadDir, "multi").exists());
    }

    @Test
    public void settingsChangesAreColouredAndSaved() throws Exception {
        open(add(false));
        View settings = page(TorrentSettingsFragment.class);
        EditText peerLimit = settings.findViewById(R.id.peerLimitEditText);
        peerLimit.setText("33");
        // An edited field turns the changed colour at once, before anything is saved.
        assertEquals(color(R.color.value_changed), peerLimit.getCurrentTextColor());
        // The download limit field stays disabled until its checkbox is ticked.
        assertFalse(settings.findViewById(R.id.downloadLimitEditText).isEnabled());
        settings.findViewById(R.id.isDownloadLimitActiveCheckBox).performClick();
        ((EditText) settings.findViewById(R.id.downloadLimitEditText)).setText("77");
        settings.findViewById(R.id.honorSessionLimitsCheckBox).performClick();
        // Position 0 of the priority spinner saves as HIGH, and position 1 of each limit-mode
        // spinner saves as CUSTOM, as the assertions below expect.
        select(settings, R.id.prioritySpinner, 0);
        select(settings, R.id.ratioLimitModeSpinner, 1);
        ((EditText) settings.findViewById(R.id.ratioLimitEditText)).setText("1.5");
        select(settings, R.id.idleLimitModeSpinner, 1);
        ((EditText) settings.findViewById(R.id.idleLimitEditText)).setText("12");

        menu(R.id.menu_save);
        // The colour returning to primary marks that the save has finished and the values were
        // reloaded.
        idle(() -> peerLimit.getCurrentTextColor() == color(R.color.text_primary));
        TorrentDetails saved = details();
        assertEquals(33, saved.peerLimit);
        assertTrue(saved.isDownloadLimitActive);
        assertEquals(77, saved.downloadLimitInKbPerSec);
        assertFalse(saved.honorSessionLimits);
        assertEquals(TorrentPriority.HIGH, saved.brandwidthPriority);
        assertEquals(TorrentLimitMode.CUSTOM, saved.seedRatioMode);
        assertEquals(1.5, saved.seedRatioLimit, 0.001);
        assertEquals(TorrentLimitMode.CUSTOM, saved.seedIdleMode);
        assertEquals(12, saved.seedIdleLimitInMinutes);
        assertEquals("33", peerLimit.getText().toString());

        menu(R.id.menu_save);
        // After the save the fields match the server again, so a second Save finds nothing.
        assertEquals("Nothing to save", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newLocationMovesTheDataAndIsOfferedAfterwards() throws Exception {
        open(add(true));
        View settings = page(TorrentSettingsFragment.class);
        CheckBox move = settings.findViewById(R.id.moveCheckBox);
        // The move box stays disabled while the directory is the torrent's own.
        assertFalse(move.isEnabled());
        String moved = new File(daemon.dir, "moved").getPath();
        EditText dir = settings.findViewById(R.id.downloadDirInput);
        // The trailing slash is dropped: the saved directory and the field both end up without it.
        dir.setText(moved + "/");
        move.performClick();

        menu(R.id.menu_save);
        idle(() -> moved.equals(dir.getText().toString()) && !move.isEnabled());
        assertEquals(moved, details().downloadDir);
        idle(() -> new File(moved, "multi/a.txt").exists());
        // A successful move stores the new location in the saved account's list.
        assertTrue(AccountManager.getInstance().getAccount(account.id).downloadLocations.contains(new Location(moved)));

        // A second move: the box still shows "move data", and the data moves again.
        String again = new File(daemon.dir, "again").getPath();
        dir.setText(again);
        // Typing a different path enables the box again, and it is still ticked from before.
        assertTrue(move.isEnabled() && move.isChecked());
        menu(R.id.menu_save);
        idle(() -> again.equals(dir.getText().toString()) && !move.isEnabled());
        idle(() -> new File(again, "multi/a.txt").exists());

        // Clicking the field shows the stored locations with the latest first: "again" at 0 and
        // "moved" at 1.
        dir.performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals(again, ((Location) popup.getListView().getAdapter().getItem(0)).path);
        assertEquals(moved, ((Location) popup.getListView().getAdapter().getItem(1)).path);
        // Choosing an entry fills the field and, since it differs from the current directory,
        // enables the box.
        popup.getListView().getAdapter().getView(1, null, popup.getListView()).performClick();
        assertEquals(moved, dir.getText().toString());
        assertTrue(move.isEnabled());
    }

    @Test
    public void filesAreSelectedStagedAndSaved() throws Exception {
        open(add(false));
        // The divider above a row fills the gap left for it there.
        RecyclerView list = page(TorrentFilesFragment.class).findViewById(R.id.recyclerView);
        RecyclerView.ItemDecoration decoration = list.getItemDecorationAt(0);
        // Replaces the decoration's private divider with a wrapper that records the bounds each
        // draw uses, because a bare Canvas keeps nothing to check.
        Field divider = decoration.getClass().getDeclaredField("divider");
        divider.setAccessible(true);
        List<Rect> drawn = new ArrayList<>();
        divider.set(decoration, new DrawableWrapper((Drawable) divider.get(decoration)) {
            @Override
            public void draw(Canvas canvas) {
                drawn.add(new Rect(getBounds()));
            }
        });
        decoration.onDraw(new Canvas(), list, new RecyclerView.State());
        assertTrue(drawn.get(0).height() > 0);
        // The first divider drawn ends exactly at the top of the second row.
        assertEquals(list.getChildAt(1).getTop(), drawn.get(0).bottom);

        tapFile("a.txt");
        tapFile("c.bin");
        // Two tapped files start an action mode whose title is the selection count.
        assertEquals("2", actionMode().getTitle());
        // Rename is hidden with two files selected; a single selection offers it later.
        assertFalse(actionMode().getMenu().findItem(R.id.menu_rename).isVisible());
        actionMode().getMenu().performIdentifierAction(R.id.menu_files_high_prio, 0);
        idle(() -> actionMode() == null);
        assertEquals("\u21e1", text(fileRow("c.bin"), R.id.priorityTextView));

        // A single tap adds to the selection, since the action mode ended after the priority
        // change.
        tapFile("b.txt");
        actionMode().getMenu().performIdentifierAction(R.id.menu_files_do_not_download, 0);
        idle(() -> !((CheckBox) fileRow("b.txt").findViewById(R.id.checkBox)).isChecked());
        // a.txt is unticked by hand and stays staged until Save.
        fileRow("a.txt").findViewById(R.id.checkBox).performClick();

        menu(R.id.menu_save);
        // Files follow createTorrent's argument order: 0 is a.txt, 1 is c.bin and 2 is sub/b.txt.
        // a.txt keeps its HIGH priority even though it is no longer wanted.
        idle(() -> !details().files.get(0).isWanted);
        List<TorrentFile> files = details().files;
        assertEquals(TorrentFile.Priority.HIGH, files.get(0).priority);
        assertEquals(TorrentFile.Priority.HIGH, files.get(1).priority);
        assertTrue(files.get(1).isWanted);
        assertFalse(files.get(2).isWanted);
        assertEquals(TorrentFile.Priority.NORMAL, files.get(2).priority);
    }

    @Test
    public void swipingKeepsTheSelectionAndRenameRenamesOnTheServer() throws Exception {
        open(add(false));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        // Page 2 holds the files, and idle lets the page settle before the tap.
        pager.setCurrentItem(2);
        idle(() -> true);
        tapFile("b.txt");
        assertEquals("1", actionMode().getTitle());
        pager.setCurrentItem(3);
        // Swiping to another page ends the action mode, and coming back restores it with the same
        // selection.
        idle(() -> actionMode() == null);
        pager.setCurrentItem(2);
        idle(() -> actionMode() != null);
        assertEquals("1", actionMode().getTitle());

        actionMode().getMenu().performIdentifierAction(R.id.menu_rename, 0);
        idle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText);
        // The dialog offers the file's name without its folder.
        assertEquals("b.txt", name.getText().toString());
        name.setText("renamed.txt");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(() -> fileRow("renamed.txt") != null);
        assertEquals("File renamed", ShadowToast.getTextOfLatestToast());
        // Index 2 is sub/b.txt, now renamed on the server.
        assertEquals("renamed.txt", details().files.get(2).name);
    }

    @Test
    public void backWithUnsavedChangesAsksToStayDiscardOrSave() throws Exception {
        Torrent torrent = add(false);
        open(torrent);
        EditText dir = page(TorrentSettingsFragment.class).findViewById(R.id.downloadDirInput);
        dir.setText(dir.getText() + "/"); // its own folder: nothing to save
        // Nothing changed, so back leaves without asking.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        open(torrent);
        ((EditText) page(TorrentSettingsFragment.class).findViewById(R.id.peerLimitEditText)).setText("44");
        activity.onBackPressed();
        // The neutral button stays on the screen, and the negative one discards the edit.
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        clickLatest(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        // Discarding leaves 50, the peer limit the daemon reported before the edit.
        assertEquals(50, details().peerLimit);

        open(torrent);
        ((EditText) page(TorrentSettingsFragment.class).findViewById(R.id.peerLimitEditText)).setText("45");
        activity.onBackPressed();
        // The positive button saves first and then leaves, so the test waits for the activity to
        // finish.
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        idle(() -> activity.isFinishing());
        assertEquals(45, details().peerLimit);
    }

    /** A multi-file torrent with the tracker, added started; with its data set aside it stays downloading. */
    private Torrent add(boolean withData) throws Exception {
        return add("multi", withData);
    }

    private Torrent add(String name, boolean withData) throws Exception {
        // Three files, one of them in a subfolder, announced to a tracker on port 9 of the
        // loopback address.
        File file = daemon.createTorrent(name, "http://127.0.0.1:9/announce", "a.txt", "c.bin", "sub/b.txt");
        if (!withData) {
            // Renaming the data folder to name.away leaves nothing for the daemon to find. The
            // menu test renames it back before verifying.
            assertTrue(new File(daemon.downloadDir, name).renameTo(new File(daemon.downloadDir, name + ".away")));
        }
        client.addTorrentFile(Uri.fromFile(file), true, false, null);
        // Finds the added torrent in the daemon's list by name. If it is absent, an AssertionError
        // carries that name.
        for (Torrent t : client.getTorrents()) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        throw new AssertionError(name);
    }

    /** As the list does on a tap: the listed torrent as the extra. */
    private void start(Torrent torrent) {
        Intent intent = new Intent(AppObj.context, TorrentDetailsActivity.class);
        // The extra holds the torrent object itself, keyed by the string the activity reads.
        intent.putExtra("TORRENT_EXTRA_KEY", (Serializable) torrent);
        controller = TestState.setup(Robolectric.buildActivity(TorrentDetailsActivity.class, intent));
        activity = controller.get();
    }

    private void open(Torrent torrent) throws Exception {
        start(torrent);
        // Waits for the pager, the expected name and a status that neither mentions check nor is
        // Paused (in any letter case), so tests start from a settled state.
        idle(() -> activity.findViewById(R.id.viewPager).getVisibility() == View.VISIBLE
                && text(page(OverviewFragment.class), R.id.torrent_name).equals(torrent.name)
                && !text(page(OverviewFragment.class), R.id.statusTextView).matches("(?i).*check.*|Paused"));
    }

    private TorrentDetails details() {
        try {
            // The id comes from the intent extra, so details follows whichever torrent was opened.
            return client.getTorrentDetails(((Torrent) activity.getIntent().getSerializableExtra("TORRENT_EXTRA_KEY")).id);
        } catch (Exception e) {
            // Wraps checked exceptions so details can be used inside BooleanSupplier lambdas.
            throw new IllegalStateException(e);
        }
    }

    private ServerSetting setting(String key) throws Exception {
        for (ServerSetting s : client.getSettings().allSettings) {
            if (s.key.equals(key)) {
                return s;
            }
        }
        throw new AssertionError(key);
    }

    private void idle(BooleanSupplier until) throws Exception {
        TestState.idleUntil(() -> {
            // Each poll advances the main looper by 50 ms so that posted delays and timers fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return until.getAsBoolean();
        });
        // If idleUntil gives up with the condition still false, this turns that into a failure.
        assertTrue("timed out", until.getAsBoolean());
    }

    private View page(Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type, and throws if none is
        // attached.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError(type);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int color(int id) {
        return AppObj.context.getResources().getColor(id);
    }

    private Menu menu() {
        // The menu lives on the toolbar used as the action bar, not on the activity.
        return ((Toolbar) activity.findViewById(R.id.actionbarToolbar)).getMenu();
    }

    private void menu(int id) throws Exception {
        // Asserting visibility first makes a hidden action fail here instead of doing nothing.
        assertTrue(menu().findItem(id).isVisible());
        menu().performIdentifierAction(id, 0);
        idle(() -> true);
    }

    /** Of Pause, Start and Start now, exactly the given ones are offered. */
    private void assertVisible(int... ids) {
        // For each of the three items, expected is true only if it appears in ids. For example,
        // assertVisible(R.id.menu_pause) expects Pause shown and Start and Start now hidden. The
        // item's title is the failure message.
        for (int item : new int[]{R.id.menu_pause, R.id.menu_start, R.id.menu_startnow}) {
            boolean expected = false;
            for (int id : ids) {
                expected |= id == item;
            }
            assertEquals(menu().findItem(item).getTitle().toString(), expected, menu().findItem(item).isVisible());
        }
    }

    private void select(View root, int spinner, int position) throws Exception {
        ((Spinner) root.findViewById(spinner)).setSelection(position);
        idle(() -> true);
    }

    private void clickLatest(int button) throws Exception {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle(() -> true);
    }

    /**
     * Searches only the rows that are laid out and returns null if the name is not among them,
     * which the rename wait relies on.
     */
    private View fileRow(String name) {
        RecyclerView list = page(TorrentFilesFragment.class).findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.fileNameTextView).equals(name)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private void tapFile(String name) throws Exception {
        fileRow(name).performClick();
        idle(() -> true);
    }

    private Object field(String name) {
        try {
            // Reads a private field of the activity by name, so renaming the field breaks these
            // tests only at run time.
            Field field = TorrentDetailsActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private ActionMode actionMode() {
        try {
            // Returns the files fragment's actionMode, or null when no mode is active or no files
            // fragment is attached.
            Field field = TorrentFilesFragment.class.getDeclaredField("actionMode");
            field.setAccessible(true);
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof TorrentFilesFragment) {
                    return (ActionMode) field.get(f);
                }
            }
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View find(View root, String text) {
        // A depth-first search for the first TextView whose text equals the given string exactly.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
