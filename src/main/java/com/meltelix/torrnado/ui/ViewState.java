/*
 * Enum of screen states: loading, loaded, error, empty and not found.
 */
package com.meltelix.torrnado.ui;

public enum ViewState {
	LOADING,
	LOADED,
	ERROR,
	EMPTY,
	NOT_FOUND
}
