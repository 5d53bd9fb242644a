/*
 * Drives MainActivity's torrent list under Robolectric against a running TransmissionDaemon, then
 * checks both the rendered rows and what the TorrentClient reads back from the server. setUp
 * resets shared state, binds the billing store, adds three torrents and waits for their states.
 * Each test must call launch before touching views, since activity and list are set only there.
 * Two waits split the work: server polls the client on the test thread and never runs the looper,
 * while idle steps the main looper so the app's callbacks and timers run. Rows are read by
 * rendering fresh adapter views and joining their texts.
 */
package com.meltelix.torrnado.ui.torrentlist;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.*;
import android.widget.*;

import com.android.vending.billing.BillingStore;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.R;
import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.*;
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

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The torrent list against a real daemon: a.txt seeding, b.txt paused, c.txt downloading elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class TorrentListTest {
    /**
     * Bound as the billing service by TestState; addPurchase on it marks a product bought for the
     * app.
     */
    private BillingStore store;
    private TransmissionDaemon daemon;
    /**
     * Used to act on and read the server directly, bypassing the UI, so tests can change state
     * behind the app's back.
     */
    private TorrentClient client;
    /**
     * Set by launch; the view helpers below all need it.
     */
    private MainActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // Runs before the store is bound or the daemon started, so nothing from an earlier test
        // carries over.
        TestState.reset();
        store = TestState.bindBillingStore();
        daemon = new TransmissionDaemon();
        Account account = daemon.activeAccount("home");
        client = TorrentClient.getInstance(account);
        // All but b.txt are added started; only c.txt gets a Location, daemon.dir/other, which
        // holds no data yet, so it downloads while a.txt, whose data is in the download dir,
        // seeds.
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"}) {
            client.addTorrentFile(Uri.fromFile(daemon.createTorrent(name, "http://127.0.0.1:9/announce")), !name.equals("b.txt"),
                    false, name.equals("c.txt") ? new Location(new File(daemon.dir, "other").getPath()) : null);
        }
        // Blocks until the server reports exactly these three states, so every test starts from
        // them.
        server(t -> t.size() == 3 && status(t, "a.txt") == TorrentStatus.SEEDING
                && status(t, "b.txt") == TorrentStatus.PAUSED && status(t, "c.txt") == TorrentStatus.DOWNLOADING);
    }

    /**
     * Also runs after the test that stops the daemon itself, so stop is called twice there.
     */
    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void listLoadsAndRefreshesOnTimerPullDownAndRefreshItemAndShowsServerErrors() throws Exception {
        // A Pro user's refresh interval as app settings store it (unpaid users get 3 s).
        store.addPurchase("pro");
        // Committed before launch, so the list reads the 30 s interval when it first schedules its
        // timer.
        PreferenceManager.getDefaultSharedPreferences(AppObj.context).edit()
                .putString(AppObj.context.getString(R.string.preference_key_refresh_interval), "30").commit();
        launch();
        assertEquals("home", activity.getSupportActionBar().getTitle());
        // The subtitle holds the count and the sort order.
        assertEquals("3 torrents, by Age (ascending)", activity.getSupportActionBar().getSubtitle());
        assertTrue(row("a.txt").contains("0 B uploaded") && row("b.txt").contains("Paused") && row("c.txt").contains("↓ 0 B/s"));

        // Pauses a.txt through the client, so only a reload can show it in the list.
        act(TorrentAction.PAUSE, "a.txt");
        // 28 s of looper time is under the 30 s interval; the real-time sleep lets any load those
        // steps started finish on its thread before the assertion that a.txt still looks running.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(28));
        Thread.sleep(1000);
        shadowOf(getMainLooper()).idle();
        assertFalse(row("a.txt").contains("Paused"));
        // idle keeps stepping the clock by 50 ms past the 30 s mark, so the timer's reload shows
        // the pause.
        idle(() -> row("a.txt").contains("Paused"));

        act(TorrentAction.START, "a.txt");
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        long now = SystemClock.uptimeMillis();
        // Drags down from y=10 to y=400 in 30 px steps, 14 events (10, 40, ..., 400), the first a
        // DOWN, all with one timestamp.
        for (int y = 10; y <= 400; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, y == 10 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 50, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 400, 0));
        assertTrue(swipe.isRefreshing());
        // The widget calls its listener when its spinner animation ends, which Robolectric does not draw.
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener", swipe)).onRefresh();
        // Success needs both the reloaded row and the app turning the spinner off.
        idle(() -> !row("a.txt").contains("Paused") && !swipe.isRefreshing());

        // With the server gone, the next load fails and must show the error view.
        daemon.stop();
        click(4); // the refresh item: the timer's next run is further off than the wait
        ViewGroup error = activity.findViewById(R.id.errorContainer);
        idle(() -> error.getVisibility() == View.VISIBLE);
        // The error view's texts include a Retry button.
        assertTrue(texts(error).contains("Retry"));
    }

    @Test
    public void layoutSpinnerPicksStandardCompactAndDetailedRows() throws Exception {
        launch();
        Spinner layouts = activity.findViewById(R.id.layout_spinner);
        // Index 2 is the detailed layout: status is its own text, seen as "| Paused |" in the
        // texts output, with a peer count line.
        layouts.setSelection(2);
        idle(() -> row("b.txt").contains("| Paused |") && row("c.txt").contains("Downloading from 0 of 0 peers"));
        // The choice is kept in AppState.
        assertEquals(2, AppState.getInstance().getTorrentListLayout());
        // Index 1, compact, has torrentName but no status indicator.
        layouts.setSelection(1);
        idle(() -> view("b.txt").findViewById(R.id.torrentName) != null);
        assertNull(view("b.txt").findViewById(R.id.statusIndicatorColor));
        layouts.setSelection(0);
        idle(() -> view("b.txt").findViewById(R.id.statusIndicatorColor) != null);
    }

    @Test
    public void searchFiltersByNameAsOneTypesAndHighlightsUntilClosed() throws Exception {
        launch();
        // Item 3 is search; expanding it puts search_src_text in the view tree.
        click(3);
        ((TextView) activity.findViewById(R.id.search_src_text)).setText("B.TX");
        idle(() -> names().equals(List.of("b.txt")));
        list.performItemClick(view("b.txt"), 0, 0); // the first row of the filtered list, second of all
        // A plain tap outside selection opens the details activity with the Torrent as a
        // serializable extra.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("b.txt", ((Torrent) details.getSerializableExtra("TORRENT_EXTRA_KEY")).name);
        // While filtering, the title shows the account and the total count and the subtitle the
        // match count.
        assertEquals("home - 3", activity.getSupportActionBar().getTitle());
        assertEquals("1 matches", activity.getSupportActionBar().getSubtitle());
        Spanned name = (Spanned) ((TextView) view("b.txt").findViewById(R.id.torrentName)).getText();
        // The highlight spans 0 to 4 of "b.txt", the four characters the query "B.TX" matched.
        ForegroundColorSpan match = name.getSpans(0, name.length(), ForegroundColorSpan.class)[0];
        assertEquals(0, name.getSpanStart(match));
        assertEquals(4, name.getSpanEnd(match));

        // Back collapses the search first, restoring all three rows and the plain title and
        // subtitle.
        activity.onBackPressed();
        idle(() -> list.getCount() == 3);
        assertFalse(item(3).isActionViewExpanded());
        assertEquals("home", activity.getSupportActionBar().getTitle());
        assertEquals("3 torrents, by Age (ascending)", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void selectionActsOnTheSelectedTorrentsAndDeletesThemWithOrWithoutData() throws Exception {
        launch();
        // A long press opens the action mode; its title is the selection count.
        hold("b.txt");
        assertEquals("1", actionMode().getTitle());
        action(R.id.menu_startnow);
        // Start now takes b.txt out of Paused.
        server(t -> status(t, "b.txt") != TorrentStatus.PAUSED);
        hold("a.txt");
        // With the action mode open a plain tap adds c.txt to the selection instead of opening
        // details.
        list.performItemClick(view("c.txt"), names().indexOf("c.txt"), 0);
        assertEquals("2", actionMode().getTitle());
        action(R.id.menu_pause);
        // Running an action closes the action mode.
        assertNull(actionMode());
        // b.txt was not selected this time, so it must stay running.
        server(t -> status(t, "a.txt") == TorrentStatus.PAUSED && status(t, "c.txt") == TorrentStatus.PAUSED
                && status(t, "b.txt") != TorrentStatus.PAUSED);
        idle(() -> row("a.txt").contains("Paused") && row("c.txt").contains("Paused"));
        hold("a.txt");
        action(R.id.menu_select_all);
        assertEquals("3", actionMode().getTitle());
        action(R.id.menu_start);
        server(t -> t.stream().noneMatch(x -> x.status == TorrentStatus.PAUSED));

        // c.txt's data appears in its folder: verifying finds it complete.
        new File(daemon.dir, "other").mkdirs();
        // Gives c.txt its data, so verifying must find it complete.
        Files.write(new File(daemon.dir, "other/c.txt").toPath(), "content of c.txt".getBytes());
        hold("c.txt");
        action(R.id.menu_verify);
        // downloadPerCent is a fraction here: 1 means complete.
        server(t -> find(t, "c.txt").downloadPerCent == 1);
        hold("c.txt");
        // Reannounce is checked only by the absence of a failure toast at the end.
        action(R.id.menu_reannounce);

        hold("a.txt");
        // The message is singular for one torrent; deleting with data removes a.txt from the
        // download dir.
        delete("Delete this torrent?", true);
        server(t -> t.size() == 2);
        idle(() -> list.getCount() == 2 && !new File(daemon.downloadDir, "a.txt").exists());
        hold("b.txt");
        list.performItemClick(view("c.txt"), names().indexOf("c.txt"), 0);
        // Plural message for two; without data both files stay on disk.
        delete("Delete 2 torrents?", false);
        server(List::isEmpty);
        idle(() -> list.getCount() == 0);
        assertTrue(new File(daemon.downloadDir, "b.txt").exists() && new File(daemon.dir, "other/c.txt").exists());
        assertNull(ShadowToast.getTextOfLatestToast()); // no action's result, reannounce's included, was a failure
    }

    @Test
    public void pauseAllPausesEveryTorrentAndStartAllStartsThePausedOnes() throws Exception {
        launch();
        // Item 5 pauses every torrent and item 6 starts them all, including b.txt, which was added
        // paused.
        click(5);
        server(t -> t.stream().allMatch(x -> x.status == TorrentStatus.PAUSED));
        idle(() -> row("a.txt").contains("Paused") && row("c.txt").contains("Paused"));
        click(6);
        server(t -> t.stream().noneMatch(x -> x.status == TorrentStatus.PAUSED));
        idle(() -> !row("a.txt").contains("Paused") && !row("b.txt").contains("Paused"));
    }

    @Test
    public void altSpeedItemTogglesTheServerAndItsIconFollows() throws Exception {
        launch();
        // The shadow records which drawable resource the icon was made from.
        assertEquals(R.drawable.ic_action_alt_speed_off, shadowOf(item(0).getIcon()).getCreatedFromResId());
        click(0);
        idle(() -> shadowOf(item(0).getIcon()).getCreatedFromResId() == R.drawable.ic_action_alt_speed_on);
        // The icon change must follow the server's setting, which the client reads back.
        assertTrue(client.getSettings().speedLimits.isAlternativeLimitActive);
        click(0);
        idle(() -> shadowOf(item(0).getIcon()).getCreatedFromResId() == R.drawable.ic_action_alt_speed_off);
        assertFalse(client.getSettings().speedLimits.isAlternativeLimitActive);
    }

    @Test
    public void speedItemsOpenTheLimitsDialogWhichSavesAndReloads() throws Exception {
        launch();
        // Item 2's title is the current download speed.
        assertEquals("↓ 0 B/s", item(2).getTitle().toString());
        click(2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog fills its fields from the server after it opens, so the test waits for them.
        idle(() -> text(dialog, R.id.speed_settings_down_speed_limit).getText().toString().equals("100"));
        assertEquals("50", text(dialog, R.id.speed_settings_alt_up_speed_limit).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.speed_settings_down_speed_limit_enabled)).setChecked(true);
        text(dialog, R.id.speed_settings_down_speed_limit).setText("123");
        text(dialog, R.id.speed_settings_alt_up_speed_limit).setText("45");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(() -> !dialog.isShowing());
        assertEquals("Speed limits saved", ShadowToast.getTextOfLatestToast());
        SpeedLimits limits = client.getSettings().speedLimits;
        // Values entered in the dialog are stored in KB/s.
        assertTrue(limits.isDownloadLimitActive && limits.downloadLimitInKbPerSec == 123 && limits.alternativeUploadLimitInKbPerSec == 45);
        // After saving, the menu title reloads to show the new limit.
        idle(() -> item(2).getTitle().toString().contains("123"));

        click(1);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        idle(() -> text(again, R.id.speed_settings_down_speed_limit).getText().toString().equals("123"));
        // Changes the server while the dialog is open; the neutral button reloads it, so the field
        // must show 77.
        limits.uploadLimitInKbPerSec = 77;
        client.setSpeedLimits(limits);
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle(() -> text(again, R.id.speed_settings_up_speed_limit).getText().toString().equals("77"));
    }

    private void launch() throws Exception {
        // Starts the activity as the launcher would; launch then waits for all three rows and for
        // the menu to be inflated, seen by item 2 existing.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = TestState.setup(Robolectric.buildActivity(MainActivity.class, launcher)).get();
        list = activity.findViewById(R.id.listView);
        idle(() -> list.getCount() == 3 && item(2) != null);
    }

    private void act(TorrentAction action, String name) throws Exception {
        // Goes through the client, not the UI, then waits until the pause state matches: paused
        // for PAUSE, running for any other action.
        client.performAction(action, List.of(find(client.getTorrents(), name)));
        server(t -> (status(t, name) == TorrentStatus.PAUSED) == (action == TorrentAction.PAUSE));
    }

    private void server(Predicate<List<Torrent>> condition) throws Exception {
        // Up to 100 polls at 100 ms, about 10 s; the last check asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 100 && !condition.test(client.getTorrents()); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.test(client.getTorrents()));
    }

    private static TorrentStatus status(List<Torrent> torrents, String name) {
        return find(torrents, name).status;
    }

    private static Torrent find(List<Torrent> torrents, String name) {
        // A name that is absent throws AssertionError, failing the test at that point.
        return torrents.stream().filter(t -> t.name.equals(name)).findFirst().orElseThrow(AssertionError::new);
    }

    /** Advances the clock in small steps while the app's tasks run on their threads. */
    private void idle(BooleanSupplier condition) throws InterruptedException {
        TestState.idleUntil(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
        // On failure the message is every text in the window, to show what was on screen.
        assertTrue(texts(activity.getWindow().getDecorView()), condition.getAsBoolean());
    }

    private Menu menu(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.actionbarToolbar)).getMenu();
        // Looks in the action bar toolbar first, then the bottom one; an id in neither yields the
        // bottom menu and a null item.
        return menu.findItem(id) != null ? menu : ((Toolbar) activity.findViewById(R.id.bottomToolbar)).getMenu();
    }

    private MenuItem item(int id) {
        return menu(id).findItem(id);
    }

    private void click(int id) {
        // Asserts the menu handled the id, then runs posted work on the main looper.
        assertTrue(menu(id).performIdentifierAction(id, 0));
        shadowOf(getMainLooper()).idle();
    }

    private ActionMode actionMode() {
        // Read by reflection from the fragment; null when no action mode is open.
        return (ActionMode) field(TorrentListFragment.class, "actionMode",
                activity.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container));
    }

    private void action(int id) {
        // Unlike click, the result of the menu call is not asserted.
        actionMode().getMenu().performIdentifierAction(id, 0);
        shadowOf(getMainLooper()).idle();
    }

    private void delete(String message, boolean withData) {
        action(R.id.menu_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog, R.id.deleteConfirmMessage).getText().toString());
        ((CheckBox) dialog.findViewById(R.id.deleteDataCheckBox)).setChecked(withData);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void hold(String name) {
        // Calls the list's long-click listener directly with the row's position in the current
        // adapter order.
        list.getOnItemLongClickListener().onItemLongClick(list, view(name), names().indexOf(name), 0);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Renders each row afresh with no recycled view; rows without torrentName carry the
            // name in torrent_name.
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.torrentName);
            names.add((name != null ? name : (TextView) row.findViewById(R.id.torrent_name)).getText().toString());
        }
        return names;
    }

    private View view(String name) {
        return list.getAdapter().getView(names().indexOf(name), null, list);
    }

    private String row(String name) {
        return texts(view(name));
    }

    private static String texts(View view) {
        // Depth first, each TextView's text is followed by " | ", so a row reads like "b.txt |
        // Paused | " and tests can match a whole field as "| Paused |".
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " | " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static TextView text(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            // Reads a private field by name; a missing field turns into AssertionError so the test
            // fails.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
