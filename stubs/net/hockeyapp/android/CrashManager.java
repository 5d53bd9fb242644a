// Stand-in for HockeyApp's CrashManager (the service is retired): registering does nothing, and
// no crash report is collected or sent.
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    /**
     * Installs no crash handler, unlike HockeyApp.
     */
    public static void register(Context context, String appIdentifier, CrashManagerListener listener) {
    }
}
