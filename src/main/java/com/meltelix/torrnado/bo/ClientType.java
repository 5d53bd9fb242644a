/*
 * Lists each supported torrent client with a numeric id, whether alternative speed limits are
 * available, and its default port and API path.
 */
package com.meltelix.torrnado.bo;

public enum ClientType {
	TRANSMISSION(0, true, 9091,
			"/transmission/rpc"), UTORRENT(1, false, null, "/gui");
	public int id;
	public boolean supportsAlternativeSpeed;
	/**
	 * Boxed so that UTORRENT can carry null, meaning it has no default port.
	 */
	public Integer defaultPort;
	public String defaultApiPath;

	private ClientType(int id, boolean supportsAlternativeSpeed,
			Integer defaultPort, String defaultApiPath) {
		this.id = id;
		this.supportsAlternativeSpeed = supportsAlternativeSpeed;
		this.defaultPort = defaultPort;
		this.defaultApiPath = defaultApiPath;
	}
}
