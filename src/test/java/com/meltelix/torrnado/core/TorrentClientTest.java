package com.meltelix.torrnado.core;

import android.app.Activity;
import android.net.Uri;

import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFile;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.bo.TorrentLimitMode;
import com.meltelix.torrnado.bo.TorrentStatus;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.task.AddTorrentTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The torrent jobs of the server core, against a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentClientTest {
    private static final String MAGNET = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567&dn=from%20magnet";

    private TransmissionDaemon daemon;
    private Account account;
    private TorrentClient client;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        daemon = new TransmissionDaemon();
        account = daemon.activeAccount("home");
        client = TorrentClient.getInstance(account);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void addsFromFileAndMagnetIntoLocationsAndLists() throws Exception {
        File torrentFile = daemon.createTorrent("single.txt", "http://127.0.0.1:9/announce");
        String dir = new File(daemon.dir, "other").getPath();
        // As the add dialog does: the "start" box checked, the file kept, a typed location.
        runTask(new AddTorrentTask(activity, account, Uri.fromFile(torrentFile), true, false, new Location(dir + "/")) {
            @Override
            public void handleResult(Void result) {
                try {
                    throwExceptions();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
        client.addTorrentLink(MAGNET, false, null);

        // The daemon passes a new torrent through transient states: stopped before a start, queued to check when paused.
        List<Torrent> torrents = waitFor(t -> t.size() == 2 && find(t, "single.txt").status != TorrentStatus.PAUSED
                && find(t, "from magnet").status == TorrentStatus.PAUSED);
        Torrent file = find(torrents, "single.txt");
        assertEquals(dir, file.downloadDir);
        assertEquals(("content of single.txt").length(), file.totalSizeInBytes);
        assertEquals("127.0.0.1", TorrentUtils.getInstance().getTrackerHosts(file).get(0));
        assertTrue(file.status == TorrentStatus.DOWNLOADING || file.status == TorrentStatus.CHECKING
                || file.status == TorrentStatus.QUEUED_TO_CHECK);
        assertEquals(TorrentStatus.PAUSED, find(torrents, "from magnet").status);
        assertEquals(daemon.downloadDir.getPath(), find(torrents, "from magnet").downloadDir);
        assertTrue(torrentFile.exists());

        Account stored = AccountManager.getInstance().getAccount(account.id);
        assertEquals(Collections.singletonList(dir), paths(stored));

        try {
            client.addTorrentLink(MAGNET, true, null);
            fail("a duplicate is refused");
        } catch (UnsupportedException expected) {
        }
    }

    @Test
    public void detailsChangesMoveAndRename() throws Exception {
        client.addTorrentFile(Uri.fromFile(daemon.createTorrent("multi", "http://localhost:9/announce",
                "b/two.txt", "a/one.txt", "zero.txt")), false, false, null);
        String id = waitFor(t -> t.size() == 1).get(0).id;

        TorrentDetails details = client.getTorrentDetails(id);
        assertEquals(Arrays.asList("zero.txt", "one.txt", "two.txt"), names(details.files));
        assertEquals("multi/a/", details.files.get(1).path);
        assertEquals("comment of multi", details.comment);
        assertEquals("localhost", TorrentUtils.getInstance().getHost(details.trackers.get(0).announce));
        assertTrue(details.peers.isEmpty());

        TorrentChanges changes = new TorrentChanges();
        changes.downloadLimitInKbPerSec = 42;
        changes.isDownloadLimitActive = true;
        changes.peerLimit = 7;
        changes.seedRatioMode = TorrentLimitMode.CUSTOM;
        changes.seedRatioLimit = 1.5;
        TorrentFileChanges fileChanges = new TorrentFileChanges();
        fileChanges.id = details.files.get(0).id;
        fileChanges.isWanted = false;
        fileChanges.priority = TorrentFile.Priority.HIGH;
        client.updateTorrent(id, changes, new HashSet<>(Collections.singletonList(fileChanges)));

        details = client.getTorrentDetails(id);
        assertEquals(42, details.downloadLimitInKbPerSec);
        assertTrue(details.isDownloadLimitActive);
        assertEquals(7, details.peerLimit);
        assertEquals(TorrentLimitMode.CUSTOM, details.seedRatioMode);
        assertEquals(1.5, details.seedRatioLimit, 0.001);
        TorrentFile zero = details.files.get(0);
        assertFalse(zero.isWanted);
        assertEquals(TorrentFile.Priority.HIGH, zero.priority);

        client.renameTorrentPath(id, zero.path, zero.name, "renamed.txt");
        File moved = new File(daemon.dir, "moved");
        client.addTorrent(id, moved.getPath(), true);
        for (int i = 0; i < 50 && !new File(moved, "multi/renamed.txt").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(moved, "multi/renamed.txt").exists());
        assertEquals(moved.getPath(), client.getTorrentDetails(id).downloadDir);
        assertTrue(account.downloadLocations.contains(new Location(moved.getPath())));
    }

    @Test
    public void wrongPasswordAndUnreachableServerFail() throws Exception {
        Account wrong = daemon.account("wrong");
        wrong.password = "not the password";
        AccountManager.getInstance().saveAccount(wrong);
        try {
            TorrentClient.getInstance(wrong).getTorrents();
            fail("a wrong password is refused");
        } catch (AuthException expected) {
        }

        Account closed = daemon.account("closed");
        AccountManager.getInstance().saveAccount(closed);
        daemon.stop();
        try {
            TorrentClient.getInstance(closed).getTorrents();
            fail("no server answers");
        } catch (WrappedException expected) {
        }
    }

    private List<Torrent> waitFor(Predicate<List<Torrent>> condition) throws Exception {
        List<Torrent> torrents = client.getTorrents();
        for (int i = 0; i < 100 && !condition.test(torrents); i++) {
            Thread.sleep(100);
            torrents = client.getTorrents();
        }
        assertTrue("torrents " + names(torrents) + torrents.stream().map(t -> t.status).collect(java.util.stream.Collectors.toList()), condition.test(torrents));
        return torrents;
    }

    private static void runTask(com.app.task.ExceptionAwareTask<?, ?> task) throws InterruptedException {
        task.executeAsync();
        TestState.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
    }

    private static Torrent find(List<Torrent> torrents, String name) {
        return torrents.stream().filter(t -> t.name.equals(name)).findFirst().orElseThrow(AssertionError::new);
    }

    private static List<String> names(List<?> items) {
        return items.stream().map(i -> i instanceof Torrent ? ((Torrent) i).name : ((TorrentFile) i).name)
                .collect(java.util.stream.Collectors.toList());
    }

    private static List<String> paths(Account account) {
        return account.downloadLocations.stream().map(l -> l.path).collect(java.util.stream.Collectors.toList());
    }
}
