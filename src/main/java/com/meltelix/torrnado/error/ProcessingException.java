/*
 * Checked exception created from either a plain message or a wrapped exception.
 */
package com.meltelix.torrnado.error;

public class ProcessingException extends Exception {

	public ProcessingException(String message) {
		super(message);
	}

	public ProcessingException(Exception e) {
		super(e);
	}
}
