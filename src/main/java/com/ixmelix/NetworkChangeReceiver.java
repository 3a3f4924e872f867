/*
 * Turns the system connectivity-change broadcast into a com.ixmelix.CONNECTION_CHANGED ordered
 * broadcast whose extras say whether a network is connected and whether it is Wi-Fi. The active
 * network comes from ConnectivityManager, and no active network is reported the same way as a
 * disconnected one.
 */
package com.ixmelix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChangeReceiver extends BroadcastReceiver {	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		String action = intent.getAction();
		intent.getExtras();
		// Only the connectivity action is handled; any other action sends nothing.
		if(action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
			ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nInfo = connMgr.getActiveNetworkInfo();
			Intent i = new Intent("com.ixmelix.CONNECTION_CHANGED");
			if(nInfo != null) {
				if(nInfo.isConnected()) {
					if(nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
						i.putExtra("isConnected", true);
						i.putExtra("isWifi", true);
					} else if(nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
						i.putExtra("isConnected", true);
						i.putExtra("isWifi", false);
					} else if(nInfo.getType() == ConnectivityManager.TYPE_WIMAX) {
						i.putExtra("isConnected", true);
						// WiMAX sets isConnected true and an isWimax extra instead of isWifi,
						// while other connected types add no extras.
						i.putExtra("isWimax", false);
					}
				} else {
					i.putExtra("isConnected", false);
					i.putExtra("isWifi", false);
				}				
			} else {
				i.putExtra("isConnected", false);
				i.putExtra("isWifi", false);
			}
			// Sent with no required receiver permission.
			context.sendOrderedBroadcast(i, null);
		}		
	}
}
