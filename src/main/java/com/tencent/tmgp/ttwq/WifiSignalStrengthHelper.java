/*
 * Reads the current Wi-Fi connection's RSSI, a dBm value, through the system WifiManager and logs
 * it.
 */
package com.tencent.tmgp.ttwq;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

public class WifiSignalStrengthHelper {

	private static final String TAG = "WifiSignalStrengthHelper";
	
	public static int getWifiSignalStrength(Context context) {
		// Stays 0, outside the usual negative dBm range, when no WifiManager is available.
		int rssi = 0;
		WifiManager wifiManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager != null) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			rssi = wifiInfo.getRssi();
			Log.d(TAG, "rssi: " + rssi);
		}
		return rssi;
	}

}
