// Stand-in for HockeyApp's CrashManagerListener. The HockeyApp service is retired and its SDK
// throws at start on the app's placeholder app id, so this plain stand-in serves the call.
package net.hockeyapp.android;

public abstract class CrashManagerListener {
    public boolean shouldAutoUploadCrashes() {
        return false;
    }
}
