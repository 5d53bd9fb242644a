/*
 * Checked exception that wraps a causing throwable; its constructor adds nothing else.
 */
package com.meltelix.torrnado.error;

public class ServerException extends Exception {

	public ServerException(Throwable e) {
		super(e);
	}
}
