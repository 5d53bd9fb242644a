/*
 * Whether a limit follows the global setting, a custom value or no limit.
 */
package com.meltelix.torrnado.bo;

public enum TorrentLimitMode {
	GLOBAL, CUSTOM, UNLIMITED
}
