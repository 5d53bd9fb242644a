/*
 * Extends Torrent with files, peers, creator, comment, idle seeding limits and more dates.
 * Equality is inherited, so it matches a plain Torrent with the same id in both directions.
 */
package com.meltelix.torrnado.bo;

import java.util.ArrayList;
import java.util.List;

public class TorrentDetails extends Torrent {
	public List<TorrentFile> files = new ArrayList<TorrentFile>();
	public TorrentPriority brandwidthPriority;
	public String creator;
	public String comment;
	public int peerLimit;
	public int seedIdleLimitInMinutes;
	public TorrentLimitMode seedIdleMode;
	public long corruptedSizeInBytes;
	public int doneDateInUtcSec;
	public int startedDateInUtcSec;
	public List<Peer> peers = new ArrayList<Peer>();
}
