package com.ixmelix;

/**
 * Product type names for the device type codes of ItemType; the name is stored as the device's
 * product type property (Device.isSonosPlayer looks for "Speaker").
 */
public class DeviceType {
	/**
	 * The index is the type code, so the order must follow ItemType. "Motion Sensor" appears
	 * twice, so a name does not identify a single code.
	 */
	private static final String NAMES[] = {
		"Device",
		"Leak Sensor",
		"Door Sensor",
		"Smoke Bridge",
		"IP Camera",
		"Open/Close Sensor",
		"Motion Sensor",
		"Wire In Switch",
		"LED Bulb",
		"Thermostat",
		"Plug In Module",
		"I/O Linc",
		"Range Extender",
		"X10 Device",
		"Keypad",
		"Fanlinc",
		"Micro Dimmer",
		"Micro Open/Close",
		"Micro On/Off",
		"MorningLinc",
		"OutletLinc",
		"Dual OutletLinc",
		"Remote",
		"Speaker",
		"Siren",
		"Motion Sensor",
	};

	public static String DeviceTypeName(int deviceType) {
		if (deviceType >= 0 && deviceType < NAMES.length)
			return NAMES[deviceType];
		return "Unknown";
	}
}
