package com.ixmelix.ui;

import android.os.Bundle;

import com.ixmelix.ixmelix3.R;

/**
 * Screen for changing the port the hub listens on. The hub gets its whole network setting with
 * the new port, as EditHouse sends it, and the house is then saved to the cloud.
 */
public class EditHousePort extends EditHouseIP {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_port, R.id.portField);
		valueField.setText("" + house.port);
	}
	
	/** Whether the port is a number from 1 to 65535. */
	@Override
	protected boolean isValid(String port) {
		try {
			int value = Integer.parseInt(port);
			return value > 0 && value <= 65535;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	@Override
	protected boolean save(String value) throws Exception {
		int port = Integer.parseInt(value);
		if (!sendNetwork(house.Local_IP, port))
			return false;
		house.port = port;
		return true;
	}
	
	@Override
	protected String getFailMessage() {
		return "The port could not be saved. Please try again.";
	}
}
