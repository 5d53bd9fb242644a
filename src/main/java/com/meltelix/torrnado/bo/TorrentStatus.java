/*
 * Torrent states: checking, downloading and seeding, each with a queued variant, plus finished and
 * paused.
 */
package com.meltelix.torrnado.bo;

public enum TorrentStatus {
	CHECKING, QUEUED_TO_CHECK, DOWNLOADING, QUEUED_TO_DOWNLOAD, SEEDING, QUEUED_TO_SEED, FINISHED, PAUSED
}
