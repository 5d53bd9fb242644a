/*
 * Speed limits in KB per second: each normal limit has its own active flag, and an alternative
 * download and upload pair is switched by one shared flag.
 */
package com.meltelix.torrnado.bo;

public class SpeedLimits {
	public long downloadLimitInKbPerSec;
	public boolean isDownloadLimitActive;
	public long uploadLimitInKbPerSec;
	public boolean isUploadLimitActive;
	public boolean isAlternativeLimitActive;
	public long alternativeDownloadLimitInKbPerSec;
	public long alternativeUploadLimitInKbPerSec;
}
