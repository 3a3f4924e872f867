package com.ixmelix;

import com.ixmelix.IxmelixService.House;

/**
 * Reads a first-generation hub's network settings from its own web pages into the house being set
 * up: address, gateway, mask and DHCP from config.htm, the MAC from network.htm. The pages are
 * read the way EditHouse reads them.
 */
public class ImportSmartLincHtmlPages {

	/**
	 * @return ErrorCode.None, or the error of the page that could not be read
	 */
	public ErrorCode doWork(House house, ConnectionInfo connectInfo) {
		try {
			String config = SmartLincManager.getSmartLincPage(connectInfo.localIP, connectInfo.localPort,
					connectInfo.smartlincAuth, "config.htm", 2, 30000);
			String value = fieldValue(config, "Edit IP</td>");
			// A missing field returns "", so the house keeps its current value.
			if (value.length() > 0)
				house.Local_IP = value;
			value = fieldValue(config, "Edit GateWay</td>");
			if (value.length() > 0)
				house.gateway = value;
			value = fieldValue(config, "Edit Subnet Mask</td>");
			if (value.length() > 0)
				house.mask = value;
			// the DHCP radio button reads 'Radio' UNChecked when DHCP is off
			int pos = config.indexOf("Edit DHCP</td>");
			if (pos >= 0)
				pos = config.indexOf("'Radio'", pos);
			// "'Radio'" is 7 characters, so pos + 8 is the first letter of the following word; the
			// length test keeps charAt in range.
			if (pos >= 0 && pos + 8 < config.length())
				house.dhcp = config.charAt(pos + 8) != 'U';

			// If this page fails, the values already taken from config.htm stay in the house.
			String network = SmartLincManager.getSmartLincPage(connectInfo.localIP, connectInfo.localPort,
					connectInfo.smartlincAuth, "network.htm", 2, 30000);
			value = SmartLincManager.extractData(network, "=\"MA\">", "</");
			if (value.length() > 0)
				house.mac = value.replace(":", "");
		} catch (CommException e) {
			return e.getError();
		}
		return ErrorCode.None;
	}

	/**
	 * The text of value ='...' after the label, or "" if the page has no such field.
	 */
	private static String fieldValue(String page, String label) {
		int pos = page.indexOf(label);
		// Searching from the label makes the first value =' after it the one returned.
		return pos < 0 ? "" : SmartLincManager.extractData(page.substring(pos), "value ='", "'");
	}
}
