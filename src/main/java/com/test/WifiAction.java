/*
 * Extends ReactActivity only to offer getWifiManager, which fetches the Wi-Fi system service
 * through the main activity's application context.
 */
package com.test;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.facebook.react.ReactActivity;
import com.caltelio.router.MainActivity;

public class WifiAction extends ReactActivity {
    private static MainActivity mainActivity;

    public WifiManager getWifiManager() {
        Context context = MainActivity.getMainActivity().getApplicationContext();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager;
    }
}
