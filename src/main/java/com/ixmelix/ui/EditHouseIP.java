package com.ixmelix.ui;

import android.os.Bundle;

import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Screen for changing the hub's local IP address. The hub gets its whole network setting with the
 * new address, as EditHouse sends it, and the house is then saved to the cloud.
 */
public class EditHouseIP extends EditHouseField {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_house_ip, R.id.ipField);
		valueField.setText(house.Local_IP);
	}
	
	/** Whether the address is four numbers from 0 to 255 joined by dots. */
	protected boolean isValid(String ip) {
		if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}"))
			return false;
		for (String part : ip.split("\\.")) {
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}
	
	protected boolean save(String ip) throws Exception {
		if (!sendNetwork(ip, house.port))
			return false;
		// The connection address follows the local address when it was the local one.
		if (house.IP.equals(house.Local_IP))
			house.IP = ip;
		house.Local_IP = ip;
		return true;
	}
	
	/** Gives the hub its whole network setting with this address and port; true when it took it. */
	protected boolean sendNetwork(String ip, int port) throws Exception {
		if (house.hubType > 1) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("ip", ip);
			map.put("port", "" + port);
			map.put("gate", house.gateway);
			map.put("sub", house.mask);
			map.put("dhcp", house.dhcp ? "1" : "0");
			Hub2Response response = PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.UpdateHouseIP, map));
			return response != null && response.isSuccessed();
		}
		String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", ip, house.gateway, house.mask, house.dhcp ? "true" : "false", port);
		return SmartLincManager.getInstance().sendWebCommandNoResponse(house, cmd, "");
	}
	
	protected String getFailMessage() {
		return "The IP address could not be saved. Please try again.";
	}
}
