/*
 * Integration test against a real transmission-daemon. setUp resets the singletons and starts a
 * fresh daemon for each test, and tearDown stops it. The test adds a multi-file torrent through
 * TorrentClient and reads back its details.
 */
package com.meltelix.torrnado.core;

import android.net.Uri;

import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.TorrentDetails;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

/**
 * A torrent's files as the server core reads them from a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class TorrentClientTest {
    private TransmissionDaemon daemon;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        daemon = new TransmissionDaemon();
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void detailsListTheFilesInOrderWithTheirFolders() throws Exception {
        TorrentClient client = TorrentClient.getInstance(daemon.activeAccount("home"));
        // Uri.fromFile gives a file URI, the same kind DeleteOptionHelper treats as a local file.
        // The files are passed out of order on purpose.
        client.addTorrentFile(Uri.fromFile(daemon.createTorrent("multi", "http://localhost:9/announce",
                "b/two.txt", "a/one.txt", "zero.txt")), false, false, null);
        TorrentDetails details = client.getTorrentDetails(client.getTorrents().get(0).id);
        // The expected order is zero.txt, a/one.txt, b/two.txt, which is sorted by path rather
        // than the order passed. Names are bare, and the folders live in path.
        assertEquals(Arrays.asList("zero.txt", "one.txt", "two.txt"),
                details.files.stream().map(f -> f.name).collect(Collectors.toList()));
        // Index 1 is one.txt, whose path is the torrent name plus its folder, ending with a slash.
        assertEquals("multi/a/", details.files.get(1).path);
    }
}
