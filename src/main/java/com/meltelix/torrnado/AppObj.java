package com.meltelix.torrnado;

import android.app.Application;
import android.content.Context;

import com.app.log.LogOptions;
import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.g;

public class AppObj extends Application {
	public static Context context;
	private static g analyticsTracker;

	@Override
	public void onCreate() {
		context = getApplicationContext();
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
				return AppConfig.debuggable;
			}
		});

		super.onCreate();
	}

	synchronized public static g getTracker() {
		return analyticsTracker;
	}

	private void initAnalytics() {
		analyticsTracker = c.a((Context) this).a("UA-00000000-0");
		if (AppConfig.debuggable) {
			c.a((Context) this).a(true);
		}
		getTracker().c(true);
		getTracker().b(true);
		getTracker().a(true);
	}
}
