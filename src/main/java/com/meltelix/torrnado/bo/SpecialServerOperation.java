/*
 * A single-method callback interface whose execute() takes no arguments and returns nothing.
 */
package com.meltelix.torrnado.bo;

public interface SpecialServerOperation {
	public void execute();
}
