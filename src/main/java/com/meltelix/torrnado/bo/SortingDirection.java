/*
 * The ascending or descending direction for the torrent list sort.
 */
package com.meltelix.torrnado.bo;

public enum SortingDirection {
	ASC, DESC;
}
