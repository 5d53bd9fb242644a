/*
 * Records whether the installed build is debuggable and refuses to start a release build unless
 * appMode is LIVE.
 */
package com.meltelix.torrnado;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.meltelix.torrnado.bo.AppMode;

public class AppConfig {
	/**
	 * False until checkBuildMode runs, so readers must not rely on it before then.
	 */
	public static boolean debuggable;

	public static final AppMode appMode = AppMode.LIVE;

	public static void checkBuildMode(Context context) {
		debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		if (!debuggable && !appMode.equals(AppMode.LIVE)) {
			throw new RuntimeException("AppMode has to be LIVE for a release build!");
		}
	}
}
