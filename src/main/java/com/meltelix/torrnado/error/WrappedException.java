/*
 * Checked exception wrapping another Exception as its cause; plain Throwables are not accepted.
 */
package com.meltelix.torrnado.error;

public class WrappedException extends Exception {

	public WrappedException(Exception e) {
		super(e);
	}
}
