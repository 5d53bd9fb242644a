/*
 * A plain holder for one peer's address, port, client name, progress and transfer rates in bytes
 * per second.
 */
package com.meltelix.torrnado.bo;

public class Peer {
	public String address;
	public String clientName;
	public int port;
	public double progress;
	public long rateToClientInBytePerSec;
	public long rateToPeerInBytePerSec;
}
