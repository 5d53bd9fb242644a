package com.meltelix.torrnado.core;

import android.app.Activity;

import com.meltelix.torrnado.TestState;
import com.meltelix.torrnado.TransmissionDaemon;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.bo.SessionStatistics;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.task.SaveServerSettingsTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The session jobs of the server core, against a real transmission-daemon.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private TransmissionDaemon daemon;
    private TorrentClient client;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        daemon = new TransmissionDaemon();
        Account account = daemon.activeAccount("home");
        client = TorrentClient.getInstance(account);
    }

    @After
    public void tearDown() throws Exception {
        daemon.stop();
    }

    @Test
    public void readsAndSavesServerSettings() throws Exception {
        ServerSettings settings = client.getSettings();
        assertEquals(47, settings.allSettings.size());
        assertEquals(daemon.downloadDir.getPath(), settings.defaultDownloadLocation);
        ServerSetting dht = setting(settings, "dht-enabled");
        assertEquals("DHT enabled", dht.name);
        assertEquals("No", dht.displayValue);
        assertFalse(setting(settings, "version").isEditable);
        assertEquals(String.class, setting(settings, "version").value.getClass());

        // As the server settings screen saves its changed settings.
        ServerSetting peers = setting(settings, "peer-limit-global").setValue(123L);
        ServerSetting ratio = setting(settings, "seedRatioLimit").setValue(2.5);
        ServerSetting utp = setting(settings, "utp-enabled").setValue(false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SaveServerSettingsTask task = new SaveServerSettingsTask(activity, new ArrayList<>(Arrays.asList(peers, ratio, utp))) {
            @Override
            public void handleResult(Void result) {
                try {
                    throwExceptions();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        task.executeAsync();
        TestState.idleUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);

        settings = client.getSettings();
        assertEquals(123L, setting(settings, "peer-limit-global").value);
        assertEquals(2.5, (Double) setting(settings, "seedRatioLimit").value, 0.001);
        assertEquals("No", setting(settings, "utp-enabled").displayValue);
    }

    @Test
    public void speedLimitsAltSpeedFreeSpaceAndStatistics() throws Exception {
        SpeedLimits limits = new SpeedLimits();
        limits.downloadLimitInKbPerSec = 100;
        limits.isDownloadLimitActive = true;
        limits.uploadLimitInKbPerSec = 50;
        limits.alternativeDownloadLimitInKbPerSec = 10;
        limits.alternativeUploadLimitInKbPerSec = 5;
        client.setSpeedLimits(limits);
        SpeedLimits read = client.getSettings().speedLimits;
        assertEquals(100, read.downloadLimitInKbPerSec);
        assertTrue(read.isDownloadLimitActive);
        assertEquals(50, read.uploadLimitInKbPerSec);
        assertFalse(read.isUploadLimitActive);
        assertEquals(10, read.alternativeDownloadLimitInKbPerSec);
        assertEquals(5, read.alternativeUploadLimitInKbPerSec);
        assertFalse(read.isAlternativeLimitActive);

        client.setAltSpeedEnabled(true);
        assertTrue(client.getSettings().speedLimits.isAlternativeLimitActive);

        TorrentClient.clearSettingsCache();
        assertNull(client.getCachedSettings());
        assertTrue(client.getFreeSpace() > 0);

        SessionStatistics statistics = client.getSessionStatistics();
        assertEquals(1, statistics.currentStats.sessionCount);
        assertTrue(statistics.cumulativeStats.sessionCount >= 1);
    }

    private static ServerSetting setting(ServerSettings settings, String key) {
        return settings.allSettings.stream().filter(s -> s.key.equals(key)).findFirst().orElseThrow(AssertionError::new);
    }
}
