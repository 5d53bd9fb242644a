/*
 * Three priority levels, declared from HIGH down to LOW.
 */
package com.meltelix.torrnado.bo;

public enum TorrentPriority {
	HIGH, NORMAL, LOW;
}
