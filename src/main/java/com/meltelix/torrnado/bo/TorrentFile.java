/*
 * One file inside a torrent, with its downloaded bytes, priority, wanted flag, path and size.
 */
package com.meltelix.torrnado.bo;

public class TorrentFile {
	public static enum Priority {
		LOW, NORMAL, HIGH;
	}

	public long downloadedBytes;
	public Priority priority;
	public boolean isWanted;
	public String id;
	public String name;
	public String path;
	public long sizeInBytes;

	@Override
	public boolean equals(Object o) {
		// A file also equals a TorrentFileChanges with the same id, and hashCode uses only id, so
		// either type can find the other in hashed collections.
		return ((o instanceof TorrentFile) && id.equals(((TorrentFile) o).id))
				|| ((o instanceof TorrentFileChanges) && id
						.equals(((TorrentFileChanges) o).id));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
