/*
 * Writes Android log messages under the configured tag. Verbose and debug messages are dropped
 * unless their flags are on, and every message is dropped while no options are set; info messages
 * need only the options.
 */
package com.app.log;

import android.util.Log;

public class Logger {
	/**
	 * Read once when the class loads, so LogConfig.setOptions must run before Logger is first
	 * used; later setOptions calls are not seen here.
	 */
	private static LogOptions options = LogConfig.getOptions();

	public static void debug(String message, Throwable throwable) {
		if (options != null && options.isDebug()) {
			Log.d(options.getTag(), message, throwable);
		}
	}

	public static void debug(String message) {
		if (options != null && options.isDebug()) {
			Log.d(options.getTag(), message);
		}
	}

	public static void verbose(String message, Throwable throwable) {
		if (options != null && options.isVerbose()) {
			Log.v(options.getTag(), message, throwable);
		}
	}

	public static void verbose(String message) {
		if (options != null && options.isVerbose()) {
			Log.v(options.getTag(), message);
		}
	}

	public static void info(String message, Throwable throwable) {
		if (options != null) {
			Log.i(options.getTag(), message, throwable);
		}
	}

	public static void info(String message) {
		if (options != null) {
			Log.i(options.getTag(), message);
		}
	}
}
