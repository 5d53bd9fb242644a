/*
 * Checked exception built solely around a wrapped cause, with no message of its own.
 */
package com.meltelix.torrnado.error;

public class DecodeException extends Exception {

	public DecodeException(Throwable e) {
		super(e);
	}
}
