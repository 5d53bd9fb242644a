/*
 * Holds two Stats snapshots of transfer totals, one for the current session and one cumulative.
 */
package com.meltelix.torrnado.bo;

public class SessionStatistics {
	public static class Stats {
		public long downloadedBytes;
		public int sessionCount;
		public long uploadedBytes;
		public long secondsActive;
		public long filesAdded;
	}

	public Stats currentStats;
	public Stats cumulativeStats;
}
