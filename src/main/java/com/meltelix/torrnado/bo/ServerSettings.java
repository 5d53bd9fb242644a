/*
 * Groups the server-wide speed limits, the full settings list, the ratio limit and the default
 * download location.
 */
package com.meltelix.torrnado.bo;

import java.util.List;

public class ServerSettings {
	public SpeedLimits speedLimits;
	public List<ServerSetting> allSettings;
	public double ratioLimit;
	public boolean isRatioLimited;
	public String defaultDownloadLocation;

	public ServerSettings() {
		// speedLimits starts out non-null, while allSettings stays null until it is assigned.
		speedLimits = new SpeedLimits();
	}
}
