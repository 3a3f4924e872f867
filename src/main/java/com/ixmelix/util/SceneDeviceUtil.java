/*
 * Classifies devices for scene setup by type: which ones expose more than one group, and which may
 * be linked at all. Sirens appear in both lists, so they count as multi-group yet are refused for
 * linking.
 */
package com.ixmelix.util;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.SceneDevice;

import com.ixmelix.ItemType;
public class SceneDeviceUtil {
	
	public static boolean supportsMultipleGroups(Device device) {
		return device.isKeypadDevice() || device.deviceType == ItemType.FANLINC || device.deviceType == ItemType.SMOKE_SENSOR|| device.deviceType ==ItemType.DUAL_OUTLET_LINC || device.deviceType == ItemType.SIREN; 
	}
	
	public static boolean supportsMultipleGroups(SceneDevice device) {
		// Delegates to the Device overload, using the wrapped device.
		return supportsMultipleGroups(device.device);
	}
	
	public static boolean canDeviceBeLinked(Device device) {
		return device.deviceType != ItemType.THERMOSTAT && device.deviceType != ItemType.IP_CAMERA && device.deviceType != ItemType.RANGE_EXT 
				&& device.deviceType != ItemType.X10_DEVICE && device.deviceType != ItemType.SONOS_PLAYER && device.deviceType !=ItemType.SIREN;
	}
}
