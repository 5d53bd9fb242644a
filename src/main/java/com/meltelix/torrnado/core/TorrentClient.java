/*
 * Defines the account-bound client that the rest of the app calls to reach a torrent server, with
 * one shared instance tied to the current account. Public final methods wrap abstract protected
 * hooks that each server-specific subclass implements. They call the hook, then either normalize
 * the download paths in its result or record the location used in the account's list and the
 * database. The static account and settings fields are shared by all calls, so switching accounts
 * through getInstance resets the settings cache and changes which account later locations are
 * attached to.
 */
package com.meltelix.torrnado.core;

import android.net.Uri;

import com.app.log.Logger;
import com.meltelix.torrnado.AppObj;
import com.meltelix.torrnado.bo.Account;
import com.meltelix.torrnado.bo.Location;
import com.meltelix.torrnado.bo.ServerSetting;
import com.meltelix.torrnado.bo.ServerSettings;
import com.meltelix.torrnado.bo.SessionStatistics;
import com.meltelix.torrnado.bo.SpeedLimits;
import com.meltelix.torrnado.bo.Torrent;
import com.meltelix.torrnado.bo.TorrentAction;
import com.meltelix.torrnado.bo.TorrentChanges;
import com.meltelix.torrnado.bo.TorrentDetails;
import com.meltelix.torrnado.bo.TorrentFileChanges;
import com.meltelix.torrnado.error.AuthException;
import com.meltelix.torrnado.error.ConnectionException;
import com.meltelix.torrnado.error.DecodeException;
import com.meltelix.torrnado.error.ProcessingException;
import com.meltelix.torrnado.error.ServerException;
import com.meltelix.torrnado.error.UnsupportedException;
import com.meltelix.torrnado.error.ValidationException;
import com.meltelix.torrnado.error.WrappedException;
import com.meltelix.torrnado.ui.helper.DeleteOptionHelper;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public abstract class TorrentClient {
    private static TorrentClient instance;
    /**
     * The account the current instance was built for; saveLocation attaches new locations to it.
     */
    private static Account account;
    /**
     * Last result of getSettings, or null after an account switch or clearSettingsCache.
     */
    private static ServerSettings settings;

    // Creates a new client (and drops the cached settings) whenever the account changes
    public static synchronized TorrentClient getInstance(Account account) {
        // An account change is decided by equals, so an equal but distinct Account object keeps
        // the existing client and its cached settings.
        if (instance == null || !TorrentClient.account.equals(account)) {
            TorrentClient.account = account;
            settings = null;
            switch (TorrentClient.account.clientType) {
                case TRANSMISSION:
                    instance = new TransmissionRpcClient(TorrentClient.account);
                    break;
                case UTORRENT:
                    instance = new NullTransmissionClient(TorrentClient.account);
                    break;
            }
        }
        return instance;
    }

    public final List<Torrent> getTorrents()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException {
        // Paths are normalized so they compare equal to stored Location paths and to each other
        // when filtering, e.g. "/data/dl/" becomes "/data/dl".
        List<Torrent> items = fetchTorrents();
        for (Torrent item : items) {
            item.downloadDir = TorrentUtils.getInstance().normalizePath(item.downloadDir);
        }
        return items;
    }

    public final void setTorrentLocation(String torrentId, String downloadDir, boolean moveData)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException {
        updateTorrentLocation(torrentId, downloadDir, moveData);
        // This runs only after the server accepted the new location; any exception above skips
        // recording the location.
        saveLocation(new Location(downloadDir));
    }

    /**
     * A null location, as when a torrent is added without one, is ignored. The path is normalized
     * and bound to the current account before the duplicate check, so the comparison uses the
     * stored form. The location joins the in-memory list before the database write, and a database
     * failure is only logged, leaving the list entry in place.
     */
    private void saveLocation(Location location) {
        if (location != null) {
            location.path = TorrentUtils.getInstance().normalizePath(location.path);
            location.account = account;
            if (!account.downloadLocations.contains(location)) {
                account.downloadLocations.add(location);
                try {
                    DatabaseHelper.getInstance().saveLocation(location);
                } catch (SQLException ex) {
                    Logger.info("Falied to save location to database", ex);
                }
            }
        }
    }

    public final ServerSettings getSettings()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException {
        // Every call fetches from the server and replaces the cached value, so getCachedSettings
        // reflects the latest successful fetch.
        settings = fetchSettings();
        // The fetched object must be non-null since its field is read here; its default location
        // is normalized the same way as torrent paths.
        settings.defaultDownloadLocation = TorrentUtils.getInstance().normalizePath(settings.defaultDownloadLocation);
        return settings;
    }

    /**
     * Static, so it clears the cache for whichever instance is current.
     */
    public static void clearSettingsCache() {
        settings = null;
    }

    /**
     * Returns without contacting the server; null until getSettings succeeds after the last
     * account switch or clear.
     */
    public ServerSettings getCachedSettings() {
        return settings;
    }

    public final void addTorrentFile(Uri uri, boolean start, boolean deleteFile, Location location)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException, ConnectionException, UnsupportedException,
            DecodeException, ServerException {
        try {
            // The uri is opened through the app's content resolver; a missing file surfaces as
            // DecodeException from the catch below.
            InputStream is = AppObj.context.getContentResolver().openInputStream(uri);
            uploadTorrentStream(is, start, location);
            // The active account and location are recorded only after the upload returns. The
            // .torrent file is deleted last, if asked, once the torrent is on the server.
            AppState.getInstance().setActiveAccount(account);
            saveLocation(location);
            DeleteOptionHelper.deleteTorrentFile(deleteFile, uri);
        } catch (FileNotFoundException ex) {
            throw new DecodeException(ex);
        }
    }

    public final void addTorrentLink(String url, boolean start, Location location)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException, UnsupportedException, ServerException {
        // Same order as addTorrentFile: the upload must return normally before the account is
        // marked active and the location is saved.
        uploadTorrentLink(url, start, location);
        AppState.getInstance().setActiveAccount(account);
        saveLocation(location);
    }

    public abstract TorrentDetails getTorrentDetails(String id)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void setSpeedLimits(SpeedLimits limits)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void performAction(TorrentAction action, Collection<Torrent> items)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    /**
     * Receives the stream that addTorrentFile has already opened from the content uri.
     */
    protected abstract void uploadTorrentStream(InputStream is, boolean start, Location location)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException, ConnectionException, UnsupportedException,
            DecodeException, ServerException;

    public abstract void updateTorrent(String id, TorrentChanges changes, Set<TorrentFileChanges> fileChanges)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void renameTorrentPath(String id, String path, String name, String newName)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void updateSettings(Collection<ServerSetting> serverSettings)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void removeTorrents(Collection<Torrent> items, boolean deleteLocalData)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract void setAltSpeedEnabled(boolean altSpeedEnabled)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    /**
     * Implementations may return raw server paths, since getTorrents normalizes them afterward;
     * the list must be non-null because getTorrents iterates it.
     */
    protected abstract List<Torrent> fetchTorrents()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    /**
     * setTorrentLocation records the location once this returns without an exception.
     */
    protected abstract void updateTorrentLocation(String torrentId, String downloadDir,
                                          boolean moveData)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    /**
     * addTorrentLink passes its location through unchanged and saves it after this returns.
     */
    protected abstract void uploadTorrentLink(String url, boolean start,
                                              Location location)
            throws AuthException, WrappedException, ProcessingException,
            ValidationException, UnsupportedException, ServerException;

    /**
     * getSettings normalizes the default download location of the returned object and caches it.
     */
    protected abstract ServerSettings fetchSettings()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract long getFreeSpace()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;

    public abstract SessionStatistics getSessionStatistics()
            throws AuthException, WrappedException, ProcessingException,
            ValidationException;
}
