/*
 * Checked exception without message or cause; handlers tell it apart by type alone.
 */
package com.meltelix.torrnado.error;

public class UnsupportedException extends Exception {

}
