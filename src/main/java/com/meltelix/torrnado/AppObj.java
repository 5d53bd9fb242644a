/*
 * Application entry point. On creation it stores the application context, checks the build mode,
 * sets up the Google Analytics tracker and installs the log options.
 */
package com.meltelix.torrnado;

import android.app.Application;
import android.content.Context;

import com.app.log.LogOptions;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AppObj extends Application {
	public static Context context;
	private static Tracker analyticsTracker;

	@Override
	public void onCreate() {
		context = getApplicationContext();
		// Must precede initAnalytics and the log options, which both read AppConfig.debuggable.
		AppConfig.checkBuildMode(context);
		initAnalytics();
		com.app.log.LogConfig.setOptions(new LogOptions() {
			@Override
			public String getTag() {
				return "Torrnado";
			}

			@Override
			public boolean isVerbose() {
				return true;
			}

			@Override
			public boolean isDebug() {
				// Read on each call, so debug logging follows the value that checkBuildMode set.
				return AppConfig.debuggable;
			}
		});

		super.onCreate();
	}

	synchronized public static Tracker getTracker() {
		return analyticsTracker;
	}

	private void initAnalytics() {
		analyticsTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		if (AppConfig.debuggable) {
			// Debug builds use dry run, so no hits are sent.
			GoogleAnalytics.getInstance(this).setDryRun(true);
		}
		getTracker().enableExceptionReporting(true);
		getTracker().enableAdvertisingIdCollection(true);
		getTracker().enableAutoActivityTracking(true);
	}
}
