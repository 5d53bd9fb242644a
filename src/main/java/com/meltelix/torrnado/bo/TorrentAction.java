/*
 * The commands that can be applied to a torrent: pause, start, start now, verify and reannounce.
 */
package com.meltelix.torrnado.bo;

public enum TorrentAction {
	PAUSE, START, START_NOW, VERIFY, REANNOUNCE;
}
