// Stand-in for the com.all Wi-Fi helper library (not served by any registry), written for this project.
package com.all.wifi;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper {

    private final WifiManager wifiManager;

    public WifiHelper(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** Wi-Fi is on and the phone is joined to a network. */
    public boolean isWifiConnected() {
        WifiInfo info = wifiManager.getConnectionInfo();
        return wifiManager.isWifiEnabled() && info != null && info.getNetworkId() != -1;
    }

    /** The network name without the quotes Android puts around it. */
    public String getSSID() {
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /** The router's MAC address. */
    public String getBSSID() {
        return wifiManager.getConnectionInfo().getBSSID();
    }

    public int getIpAddress() {
        return wifiManager.getConnectionInfo().getIpAddress();
    }
}
