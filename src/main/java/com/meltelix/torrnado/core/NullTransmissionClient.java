/*
 * Implements every TorrentClient operation as a no-op, so it can stand where a client is required
 * without contacting any server. Queries return null, or 0 for free space, and update, rename,
 * settings, speed-limit, removal, action and upload calls return without doing anything or
 * throwing. The Account passed to the constructor is only stored. Callers must therefore check for
 * null results from fetchTorrents, fetchSettings, getSessionStatistics and getTorrentDetails
 * instead of expecting empty objects.
 */
package com.meltelix.torrnado.core;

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

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

public class NullTransmissionClient extends TorrentClient {

	private Account account;

	public NullTransmissionClient(Account account) {
		this.account = account;
	}

	@Override
	public List<Torrent> fetchTorrents() {
		// Returns null rather than an empty list, so code that iterates the result has to test for
		// null first.
		return null;
	}

	@Override
	public void updateTorrent(String torrentId, TorrentChanges changes, Set<TorrentFileChanges> torrentFileChanges) {
		
	}

	@Override
	public void updateTorrentLocation(String torrentId, String downloadDir, boolean moveData) {

	}

	@Override
	public void renameTorrentPath(String id, String path, String name, String newName) {

	}

	@Override
	protected ServerSettings fetchSettings() {
		return null;
	}

	@Override
	public void setSpeedLimits(SpeedLimits speedLimits) {
		
	}

	@Override
	public void updateSettings(Collection<ServerSetting> settings) {
		
	}

	@Override
	public void setAltSpeedEnabled(boolean enabled) {
		
	}

	@Override
	public void removeTorrents(Collection<Torrent> torrents, boolean deleteLocalData) {
		
	}

	@Override
	public long getFreeSpace() {
		// Reports 0, not an error, so a caller cannot tell this apart from a real report of no
		// free space.
		return 0;
	}

	@Override
	public SessionStatistics getSessionStatistics() {
		return null;
	}

	@Override
	public void performAction(TorrentAction action, Collection<Torrent> torrents) {

	}

	@Override
	public TorrentDetails getTorrentDetails(String torrentId) {
		// Returns null for every id, whether or not such a torrent exists.
		return null;
	}

	@Override
	protected void uploadTorrentStream(InputStream stream, boolean start, Location location) {

	}

	@Override
	public void uploadTorrentLink(String url, boolean start, Location location) {
		
	}

}
