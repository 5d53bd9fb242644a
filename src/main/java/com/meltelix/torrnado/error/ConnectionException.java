/*
 * Checked exception that only wraps an underlying cause, passed straight to Exception.
 */
package com.meltelix.torrnado.error;

public class ConnectionException extends Exception {

	public ConnectionException(Throwable e) {
		super(e);
	}
}
