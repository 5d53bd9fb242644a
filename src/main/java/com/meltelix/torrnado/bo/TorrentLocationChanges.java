/*
 * Holds a target download directory along with the moveFromPreviousDir flag.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;

public class TorrentLocationChanges implements Serializable {
	public String downloadDir;
	public boolean moveFromPreviousDir;
}
