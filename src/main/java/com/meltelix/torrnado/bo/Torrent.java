/*
 * A serializable snapshot of one torrent: progress, speeds, sizes, peer counts, limits, status and
 * trackers. Equality and hashing use only id, so two snapshots of the same torrent match in sets
 * and maps even when their other fields differ.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;
import java.util.ArrayList;

public class Torrent implements Serializable {
	public static final String TORRENT_EXTRA_KEY = "TORRENT_EXTRA_KEY";

	public String id;
	public String name;
	public String downloadDir;
	public double checkPerCent;
	public double downloadPerCent;
	public int error;
	public String errorString;
	public int addedDateInUtcSec;
	public int lastActivityDateInUtcSec;
	/**
	 * Defaults to positive infinity until an estimate is assigned.
	 */
	public double etaInSecs = Double.POSITIVE_INFINITY;
	public int upSpeedInBytesPerSec;
	public int downSpeedInBytesPerSec;
	public int peerCountSeedingToUs;
	public int peerCountGettingFromUs;
	public int peerCount;
	public long downloadedSizeInBytes;
	public long sizeWhenDoneInBytes;
	public long totalSizeInBytes;
	public long uploadedSizeInBytes;
	public double ratio;
	public int uploadLimitInKbPerSec;
	public int downloadLimitInKbPerSec;
	public boolean isUploadLimitActive;
	public boolean isDownloadLimitActive;
	public TorrentStatus status;
	/**
	 * Boxed so that the ratio limits can be null.
	 */
	public Double seedRatioLimit;
	public TorrentLimitMode seedRatioMode;
	public Double effectiveSeedRatioLimit;
	public int queuePosition;
	public boolean honorSessionLimits;
	public ArrayList<Tracker> trackers = new ArrayList<Tracker>();

	@Override
	public boolean equals(Object o) {
		if (o instanceof Torrent) {
			// id must be set before comparing or hashing, because a null id throws here and in
			// hashCode.
			return id.equals(((Torrent) o).id);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
