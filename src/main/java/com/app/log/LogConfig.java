/*
 * Holds the process-wide LogOptions that Logger reads; it stays null until setOptions is called.
 */
package com.app.log;

public class LogConfig {
	private static LogOptions options = null;

	public static void setOptions(LogOptions options) {
		LogConfig.options = options;
	}

	public static LogOptions getOptions() {
		return options;
	}
}
