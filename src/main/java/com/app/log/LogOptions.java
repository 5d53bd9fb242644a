package com.app.log;

/**
 * Options to present log levels.
 */
public interface LogOptions {
	/**
	 * Log tag
	 */
	public String getTag();

	/**
	 * Present verbose level logs
	 */
	public boolean isVerbose();

	/**
	 * Present debug level logs
	 */
	public boolean isDebug();
}
