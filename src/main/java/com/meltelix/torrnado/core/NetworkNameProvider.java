/*
 * Reads the SSID of the current Wi-Fi connection from the system WifiManager through the
 * application context and strips the quotes that surround a readable name. The instance is created
 * lazily, and getInstance is synchronized so that concurrent first calls share one object.
 */
package com.meltelix.torrnado.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.meltelix.torrnado.AppObj;

/**
 * Gives the name (SSID) of the Wi-Fi network the device is on.
 */
public class NetworkNameProvider {

    private static NetworkNameProvider instance;

    private NetworkNameProvider() { }

    synchronized public static NetworkNameProvider getInstance() {
        if (instance == null) {
            instance = new NetworkNameProvider();
        }
        return instance;
    }

    /**
     * The current SSID without quotes, or null off Wi-Fi or when it is unknown.
     */
    public String getNetworkName() {
        WifiInfo info = ((WifiManager) AppObj.context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        // UNKNOWN_SSID is what the platform reports when the name cannot be read; it maps to null,
        // the same as having no connection.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        // Only a name quoted at both ends is unwrapped, so "\"Home\"" becomes Home; a name without
        // quotes is returned unchanged.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
