package com.ixmelix;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;

/**
 * What the scene builder learned about one device while linking: its command type (engine level:
 * 0 or 1 standard, 2 extended, 255 unknown), its ramp rate (-1 while unknown) and, for keypads,
 * the button LED masks written before a button is linked as a responder.
 */
public class DeviceInfo {
	public final Device device;
	public int commandType = 0;
	public int rampRate = -1;
	// the LED bit mask (D11) of the last extended get, 0 until one is read
	private int ledMask = 0;
	// LED mask while linking to a controller: the device's current LEDs with the scene's buttons set
	public int onLevelMask = 0;
	// LED mask while linking to the hub's scene: only the scene's buttons that turn on
	public int hubOnLevelMask = 0;

	public DeviceInfo(Device device) {
		this.device = device;
	}

	/**
	 * Takes the ramp rate and LED mask from an extended get reply, then works out the masks.
	 */
	public void loadExtendedGet(CommandInfo cmdInfo, SceneDeviceList sceneDevices) {
		rampRate = cmdInfo.result1;
		// D11 of the reply's user data holds the LED bits.
		ledMask = cmdInfo.getUserDataValue(11);
		calculateOnLevelMasks(sceneDevices);
	}

	/**
	 * A keypad button (group above 1) that the scene lights has its bit (group - 1) set, one that
	 * the scene turns off has it cleared.
	 */
	public void calculateOnLevelMasks(SceneDeviceList sceneDevices) {
		int sceneOn = 0;
		int sceneButtons = 0;
		for (SceneDevice sceneDevice : sceneDevices) {
			// Only responder buttons on groups 2 to 8 count; group 1 and groups above 8 never
			// change a mask.
			if (sceneDevice.device.ixmelixID.compareToIgnoreCase(device.ixmelixID) == 0 && sceneDevice.groupNum > 1 && sceneDevice.groupNum <= 8 && sceneDevice.isResponder()) {
				int bit = 1 << (sceneDevice.groupNum - 1);
				sceneButtons |= bit;
				if (sceneDevice.onLevel > 0)
					sceneOn |= bit;
			}
		}
		// Buttons outside the scene keep their current LED. With ledMask 0x0F, scene groups 2 and
		// 3, and only group 2 on: (0x0F & ~0x06) | 0x02 = 0x0B.
		onLevelMask = (ledMask & ~sceneButtons) | sceneOn;
		hubOnLevelMask = sceneOn;
	}
}
