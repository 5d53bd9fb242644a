/*
 * The torrent list filter choices, from ALL down to ERROR.
 */
package com.meltelix.torrnado.bo;

public enum Filter {
	ALL,
	ACTIVE,
	DOWNLOADING,
	DOWNLOADED,
	SEEDING,
	FINISHED,
	PAUSED,
	ERROR;
}
