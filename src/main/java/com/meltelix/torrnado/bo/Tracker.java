/*
 * A serializable tracker entry with announce and scrape strings, a tier, and optional counts held
 * as nullable Longs.
 */
package com.meltelix.torrnado.bo;

import java.io.Serializable;

public class Tracker implements Serializable {
	public long id;
	public String announce;
	public String scrape;
	public Long downloadCount;
	public Long leecherCount;
	public Long seederCount;
	public long tier;
}
