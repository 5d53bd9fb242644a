/*
 * A pending edit to one file's priority and wanted flag, keyed by the file id.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;

public class TorrentFileChanges implements Serializable {
	public TorrentFile.Priority priority;
	public Boolean isWanted;
	public String id;

	@Override
	public boolean equals(Object o) {
		// Mirrors TorrentFile.equals so that the match holds in both directions; id must be
		// non-null.
		return ((o instanceof TorrentFile) && id.equals(((TorrentFile) o).id))
				|| ((o instanceof TorrentFileChanges) && id
						.equals(((TorrentFileChanges) o).id));
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
