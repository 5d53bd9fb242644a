/*
 * A serializable set of per-torrent edits. Every field is a boxed type or an enum, so any of them
 * can be null, unlike the primitive fields on Torrent.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;

public class TorrentChanges implements Serializable {
	public Integer uploadLimitInKbPerSec;
	public Integer downloadLimitInKbPerSec;
	public Boolean isUploadLimitActive;
	public Boolean isDownloadLimitActive;
	public Double seedRatioLimit;
	public TorrentLimitMode seedRatioMode;
	public Integer queuePosition;
	public Integer seedIdleLimitInMinutes;
	public TorrentLimitMode seedIdleMode;
	public Boolean honorSessionLimits;
	public Integer peerLimit;
	public TorrentPriority brandwidthPriority;
}
