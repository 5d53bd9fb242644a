/*
 * Checked exception built from a message string only, with no cause attached.
 */
package com.meltelix.torrnado.error;

public class ValidationException extends Exception {

	public ValidationException(String message) {
		super(message);
	}
}
