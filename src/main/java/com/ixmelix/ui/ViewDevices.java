/*
 * Fills the shared tab screen's list by adding each device of the current house in turn; tab
 * number 4 and the devices button mark this tab.
 */
package com.ixmelix.ui;

import android.os.Bundle;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.ixmelix3.R;

/**
 * The devices tab: every device of the house.
 */
public class ViewDevices extends ItemsTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.view_checkin, true);

		tabID = 4;
		tabDevices.setSelected(true);
	}

	@Override
	protected void loadItems() {
		for (Device device : house.devices) {
			addDevice(device);
		}
	}
}
