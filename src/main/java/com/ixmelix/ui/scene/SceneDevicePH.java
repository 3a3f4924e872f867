/*
 * Wraps a device as a placeholder SceneDevice whose role mask and group number are zero.
 */
package com.ixmelix.ui.scene;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.SceneDevice;

public class SceneDevicePH extends SceneDevice {

	public SceneDevicePH (Device dev) {
		device = dev;
		placeHolder = true;
		roleMask = 0;
		groupNum = 0;
	}
}
