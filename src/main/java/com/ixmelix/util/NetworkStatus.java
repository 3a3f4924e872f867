/*
 * Answers three connectivity questions in different ways. It checks whether any Wi-Fi network
 * reported by ConnectivityManager is connected, whether a real HTTP GET to a check URL succeeds,
 * and whether the active network is connected over Wi-Fi, mobile or WiMAX.
 */
package com.ixmelix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.ixmelix.CommException;

public class NetworkStatus {

	public static boolean isConnectedWifi(Context context) {
		boolean hasWifi = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		for (NetworkInfo ni : netInfo) {
			// The type name is matched without regard to case and the scan keeps going, so one
			// connected Wi-Fi entry among several is enough.
			if (ni.getTypeName().equalsIgnoreCase("WIFI")) {
				if (ni.isConnected())
					hasWifi = true;
			}
		}
		return hasWifi;
	}

	public static boolean isOnline() {
		boolean online = false;
		try {
			WebHelper helper = new WebHelper();
			// The URL comes from the system property ixmelix.onlineCheckURL when it is set,
			// otherwise from the default. One attempt is made, and any CommException counts as
			// offline.
			helper.getHtml(System.getProperty("ixmelix.onlineCheckURL", "https://connect.example/houseadmin"), 1, 5 * 1000);
			online = true;
		} catch (CommException e) {
			Log.e("NetworkStatus", e.toString());
		}
		return online;
	}

	public static boolean hasNetworkConnection(Context context) {
		boolean isConnected = false;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = manager.getActiveNetworkInfo();
		// An active network of any other type, such as Ethernet, is connected but still yields
		// false.
		if (nInfo != null && nInfo.isConnected()) {
			// we have an active data connection, check if it's WIFI, MOBILE or WIMAX
			if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				isConnected = true; // WIFI
			} else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				isConnected = true; // MOBILE
			} else if (nInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
				isConnected = true; // WIMAX
			}
		}
		return isConnected;
	}
}
