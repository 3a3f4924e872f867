/*
 * Shown when no hub was found: displays the phone's current WiFi network name and closes with one
 * of two result codes so the caller can pick the next step.
 */
package com.ixmelix.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.ixmelix3.R;

public class WizardHubNotFound extends ChildActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_hub_not_found, true);
		
		// Display the current WiFi access point's name
		WifiManager wifiMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		String ssid = wifiInfo.getSSID();
		TextView ssidText = (TextView)findViewById(R.id.ssidText);
		ssidText.setText(String.format("\"%s\"", ssid));
		
		// Send them to the video to show access point
		Button buttToVideo = (Button)findViewById(R.id.btnToVideo);
		buttToVideo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// The caller tells the buttons apart by result code: RESULT_FIRST_USER here,
				// RESULT_FIRST_USER + 1 for the search button.
				setResult(Activity.RESULT_FIRST_USER);
				finish();
			}
		});
		
		// Send them to the hub search process
		Button buttToHubSearch = (Button)findViewById(R.id.btnToSearch);
		buttToHubSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				setResult(Activity.RESULT_FIRST_USER + 1);				
				finish();
			}
		});
	}
}
