package com.ixmelix.util;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.SceneDevice;

public class SceneDeviceUtil {
	
	/**
	 * True for keypad devices and for device types 15, 3, 21 and 24.
	 */
	public static boolean supportsMultipleGroups(Device device) {
		return device.isKeypadDevice() || device.deviceType == 15 || device.deviceType == 3|| device.deviceType ==21 || device.deviceType == 24; 
	}
	
	public static boolean supportsMultipleGroups(SceneDevice device) {
		return supportsMultipleGroups(device.device);
	}
	
	/**
	 * Types 9, 4, 12, 13, 23 and 24 are never linkable; type 24 also supports multiple groups.
	 */
	public static boolean canDeviceBeLinked(Device device) {
		return device.deviceType != 9 && device.deviceType != 4 && device.deviceType != 12 
				&& device.deviceType != 13 && device.deviceType != 23 && device.deviceType !=24;
	}
}
