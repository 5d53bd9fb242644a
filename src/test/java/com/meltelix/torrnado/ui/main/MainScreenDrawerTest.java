/*
 * Checks MainActivity's navigation drawer against a TransmissionDaemon that setUp loads with three
 * torrents: a.txt and c.txt started, b.txt paused, c.txt placed in a dir named other. Each spinner
 * pick opens the drawer, changes the selection and waits for the drawer to close itself, then
 * reads the list back by binding every row. idle advances the main looper in 50 ms steps and draws
 * the decor view each round, because the drawer only slides while frames are drawn. statuses and
 * names read the state back from the client and from the list.
 */
package com.meltelix.torrnado.ui.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.widget.*;

import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.core.TorrentClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer against a real daemon: a.txt seeding, b.txt paused (tracker localhost), c.txt downloading into "other". */
@RunWith(RobolectricTestRunner.class)
public class MainScreenDrawerTest {
    private TransmissionDaemon daemon;
    private TorrentClient client;
    private MainActivity activity;
    private DrawerLayout drawer;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        TestState.bindBillingStore();
        daemon = new TransmissionDaemon();
        Account account = daemon.activeAccount("home");
        client = TorrentClient.getInstance(account);
        // The trackers differ by host alone, so a.txt and c.txt group under one host and b.txt
        // under the other.
        add("a.txt", "http://127.0.0.1:9/announce", true, null);
        add("b.txt", "http://localhost:9/announce", false, null);
        // Only c.txt gets a location; a.txt and b.txt use the server default, shown as downloads.
        add("c.txt", "http://127.0.0.1:9/announce", true, new File(daemon.dir, "other").getPath());
        // Polls up to 100 times at 100 ms until the daemon's checks end and the statuses settle in
        // adding order.
        for (int i = 0; i < 100 && !statuses().equals("[SEEDING, PAUSED, DOWNLOADING]"); i++) {
            Thread.sleep(100);
        }
        assertEquals("[SEEDING, PAUSED, DOWNLOADING]", statuses());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = TestState.setup(Robolectric.buildActivity(MainActivity.class, launcher)).get();
        drawer = activity.findViewById(R.id.drawer_layout);
        list = activity.findViewById(R.id.listView);
        // Tests start only once all three torrents are listed.
        idle(() -> list.getCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void drawerFiltersByStateTrackerAndLocationWithCountsAndSortsClosingItself() throws Exception {
        Spinner states = activity.findViewById(R.id.filter_spinner);
        // Each row joins its label and count; only the first seven rows, the state filters, are
        // compared.
        assertEquals(List.of("All 3", "Active 0", "Downloading 1", "Downloaded 2", "Seeding 1", "Finished 0", "Paused 1"),
                rows(states).subList(0, 7));
        // Row 6 is Paused, which holds b.txt only.
        pick(states, 6);
        assertEquals(List.of("b.txt"), names());
        // The subtitle says filtered while a filter is applied and names the current order.
        assertEquals("1 filtered torrents, by Age (ascending)", activity.getSupportActionBar().getSubtitle());
        pick(states, 0);

        Spinner trackers = activity.findViewById(R.id.tracker_spinner);
        assertEquals(List.of("All trackers 3", "127.0.0.1 2", "localhost 1"), rows(trackers));
        pick(trackers, 2);
        assertEquals(List.of("b.txt"), names());
        pick(trackers, 0);

        Spinner locations = activity.findViewById(R.id.location_spinner);
        assertEquals(List.of("All locations 3", "downloads 2", "other 1"), rows(locations));
        pick(locations, 2);
        assertEquals(List.of("c.txt"), names());
        // The closed spinner shows the label of the chosen location.
        assertEquals("other", selected(locations));
        pick(locations, 0);
        assertEquals("All locations", selected(locations));

        // Order row 1 is Name, so the list comes back sorted by name.
        pick(activity.findViewById(R.id.order_spinner), 1);
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), names());
        assertEquals("3 torrents, by Name (ascending)", activity.getSupportActionBar().getSubtitle());
        openDrawer();
        // The direction button reverses the order and closes the drawer too.
        activity.findViewById(R.id.orderDirectionButton).performClick();
        idle(() -> !drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(List.of("c.txt", "b.txt", "a.txt"), names());
        assertEquals("3 torrents, by Name (descending)", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void freeSpaceButtonShowsTheServersFreeSpaceAndOpensSessionStatistics() throws Exception {
        Button freeSpace = activity.findViewById(R.id.freeSpaceButton);
        // The size is a number, with optional decimals and an optional unit prefix before B.
        idle(() -> freeSpace.getText().toString().matches("Free space: \\d+(\\.\\d+)? [KMGT]?B"));
        openDrawer();
        freeSpace.performClick();
        // The button closes the drawer and opens the statistics dialog.
        idle(() -> ShadowDialog.getLatestDialog() != null && !drawer.isDrawerOpen(GravityCompat.START));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The content shows once the statistics have loaded.
        idle(() -> dialog.findViewById(R.id.contentContainer).getVisibility() == View.VISIBLE);
        // The expected count is read from the client, so the test does not depend on how often the
        // daemon has run.
        assertEquals(client.getSessionStatistics().cumulativeStats.sessionCount + " times", text(dialog, R.id.sessionStatisticsTotalStartedTextView));
        // Nothing was downloaded in this session; the amount is written with two decimals.
        assertEquals("0.00 B", text(dialog, R.id.sessionStatisticsCurrentDownloadedTextView));
        assertTrue(text(dialog, R.id.sessionStatisticsTotalRunningTimeTextView).matches(".*\\d+s"));

        // Stopping the daemon makes the refresh below fail.
        daemon.stop();
        // The neutral button reloads the statistics and keeps the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(() -> dialog.findViewById(R.id.errorContainer).getVisibility() == View.VISIBLE);
        assertTrue(dialog.isShowing());
        // The error view's first child holds the message and, at index 1, the Retry button.
        ViewGroup error = (ViewGroup) ((ViewGroup) dialog.findViewById(R.id.errorContainer)).getChildAt(0);
        assertEquals("Retry", ((Button) error.getChildAt(1)).getText().toString());
    }

    private void add(String name, String tracker, boolean start, String dir) throws Exception {
        // A null dir passes a null Location, which leaves the torrent in the server default.
        client.addTorrentFile(Uri.fromFile(daemon.createTorrent(name, tracker)), start, false,
                dir == null ? null : new Location(dir));
    }

    private String statuses() throws Exception {
        // Statuses in client order, written as List.toString, for example "[SEEDING, PAUSED,
        // DOWNLOADING]".
        return client.getTorrents().stream().map(t -> t.status).collect(Collectors.toList()).toString();
    }

    private void openDrawer() throws InterruptedException {
        drawer.openDrawer(GravityCompat.START);
        idle(() -> drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Opens the drawer and picks a row of one of its spinners, which closes it again. */
    private void pick(Spinner spinner, int position) throws InterruptedException {
        // The spinner sits in the drawer, so the drawer opens before the selection changes.
        openDrawer();
        spinner.setSelection(position);
        // The wait ends only when the drawer has closed itself after the pick.
        idle(() -> !drawer.isDrawerOpen(GravityCompat.START));
    }

    private static String selected(Spinner spinner) {
        // Reads the label inside the selected view rather than the adapter item.
        return ((TextView) spinner.getSelectedView().findViewById(R.id.spinner_selected_value)).getText().toString();
    }

    /** The spinner's drop-down rows: text and count. */
    private static List<String> rows(Spinner spinner) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each drop-down row is built fresh, with no view to reuse, then its text and count
            // are joined with a space.
            View row = spinner.getAdapter().getDropDownView(i, null, spinner);
            rows.add(((TextView) row.findViewById(R.id.text)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText());
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Binds each row with getView to read the shown name, whatever rows are currently laid
            // out.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.torrentName)).getText().toString());
        }
        return names;
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Lets time pass and draws frames, as Android does: the drawer slides in computeScroll. */
    private void idle(BooleanSupplier condition) throws InterruptedException {
        TestState.idleUntil(() -> {
            // Each round moves the main looper clock on by 50 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            View decor = activity.getWindow().getDecorView();
            // Drawing runs computeScroll, which moves the drawer; it is skipped before the first
            // layout, while the width is still 0.
            if (decor.getWidth() > 0) {
                decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
            }
            return condition.getAsBoolean();
        });
        // Checked again so the test fails if the wait ended without the condition.
        assertTrue(condition.getAsBoolean());
    }
}
