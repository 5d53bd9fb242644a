/*
 * Enumerates three modes, LIVE, SCREENSHOT and TEST, with no behaviour attached.
 */
package com.meltelix.torrnado.bo;

public enum AppMode {
	LIVE, SCREENSHOT, TEST;
}
