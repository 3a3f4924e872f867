package com.ixmelix;

import com.ixmelix.IxmelixService.Device;

import java.util.ArrayList;

public class DeviceInfoList extends ArrayList<DeviceInfo> {
	private static final long serialVersionUID = 1L;

	public DeviceInfo findDeviceInfo(Device device) {
		return findDeviceInfo(device.ixmelixID);
	}

	/**
	 * Matches the Ixmelix ID ignoring case; null if the list has no info for it.
	 */
	public DeviceInfo findDeviceInfo(String ixmelixID) {
		// The first match wins; a null ID throws NullPointerException from compareToIgnoreCase.
		for (DeviceInfo info : this)
			if (info.device.ixmelixID.compareToIgnoreCase(ixmelixID) == 0)
				return info;
		return null;
	}
}
