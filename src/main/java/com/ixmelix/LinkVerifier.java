/*
 * Checks whether devices joined a link by reading each device's link-database delta through
 * SmartLincManager and treating a change from the stored value as a new link. setController and
 * setResponder move the current device and its delta into the previous slots, and
 * getControllerDelta and getResponderDelta record a baseline. Later, controllerLinked,
 * responderLinked or devicesDidLink compare a fresh read against that baseline and store any new
 * value. The exit-linking methods send each chosen device an exit command picked from its
 * DeviceInfo command type, and tell the hub to leave linking mode through SmartLincCommandFactory.
 */
package com.ixmelix;

import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.hub2.command.SmartLincCommandFactory;

public class LinkVerifier {
	
	public class LinkVerifierError {
		public static final int SUCCESS = 0;
		public static final int CONTROLLER_NO_LINK = 1;
		public static final int RESPONDER_NO_LINK = 2;
		/**
		 * Bit flags: 1 | 2 gives 3, the value devicesDidLink returns when neither device shows a
		 * changed delta.
		 */
		public static final int BOTH_NO_LINK = CONTROLLER_NO_LINK | RESPONDER_NO_LINK;
	}	
	
	public enum LinkVerifierDevice {
		LAST_RESPONDER,
		LAST_CONTROLLER,
		CURRENT_RESPONDER,
		CURRENT_CONTROLLER,
		HUB,
	}
	
	private House house = null;
	private int previousControllerDelta = 0;
	private int previousResponderDelta = 0;
	/**
	 * Baselines that each fresh delta read is compared against; they stay 0 until a baseline or
	 * changed delta is stored.
	 */
	private int currentControllerDelta = 0;
	private int currentResponderDelta = 0;
	private SceneDevice previousController = null;
	private SceneDevice previousResponder = null;
	private SceneDevice currentController = null;
	private SceneDevice currentResponder = null;
	/**
	 * Filled from result2 whenever a device-database delta read succeeds, whichever device was
	 * queried.
	 */
	private int currentResponderOnLevel = 0;
	private DeviceInfoList deviceInfoList;
	
	// last deltas read by getDelta
	private int controlDelta = 0;	
	private int responderDelta = 0;	
	
	/**
	 * getDelta returns this only for a failed command; a null device or an exception yields 0
	 * instead.
	 */
	private static final int NO_DELTA = -1;
	
	public LinkVerifier(House house,DeviceInfoList deviceInfoList) {
		this.house = house;
		this.deviceInfoList = deviceInfoList;
	}
	
	/**
	 * Get a new controller link delta and see if it changed
	 * @return true if it did change.
	 */
	public boolean controllerLinked() {
		boolean retval = false;
		controlDelta = getDelta(currentController);
		// For example, with a stored delta of 5, a read of 6 stores 6 and returns true, while a
		// read of 5 or a failed read returns false.
		if(controlDelta != NO_DELTA && controlDelta != currentControllerDelta) {
			currentControllerDelta = controlDelta;
			retval = true;// controller linked.
		}
		return retval;
	}
	
	public boolean responderLinked() {
		boolean retval = false;
		responderDelta = getDelta(currentResponder);
		// Same rule as controllerLinked, applied to the responder's stored delta.
		if(responderDelta != NO_DELTA && responderDelta != currentResponderDelta) {
			currentResponderDelta = responderDelta;
			retval = true;
		}
		return retval; 
	}
	
	/**
	 * Test if the link did set up properly on both controller and responder.
	 * @return LinkVErifierError
	 */
	public int devicesDidLink() {
		// Both devices are queried before either is judged, and the flags OR together: an
		// unchanged controller with a changed responder gives 1 and stores the responder's new
		// delta.
		int retval = LinkVerifierError.SUCCESS;
		controlDelta = getDelta(currentController);
		responderDelta = getDelta(currentResponder);
		
		if(controlDelta == NO_DELTA || controlDelta == currentControllerDelta) {
			retval |= LinkVerifierError.CONTROLLER_NO_LINK;// controller didn't link
		} else {
			currentControllerDelta = controlDelta;
		}

		if(responderDelta == NO_DELTA || responderDelta == currentResponderDelta) {
			retval |= LinkVerifierError.RESPONDER_NO_LINK;// responder didn't link
		} else {
			currentResponderDelta = responderDelta;
		}

		return retval;
	}
	
	public void setController(SceneDevice controller) {
		// The replaced device and its delta are kept so fixPreviousDevices can still send it an
		// exit command.
		previousController = currentController;
		previousControllerDelta = currentControllerDelta;
		currentController = controller;
	}
	
	public void setResponder(SceneDevice responder) {
		previousResponder = currentResponder;
		previousResponderDelta = currentResponderDelta;
		currentResponder = responder;
	}
	
	/**
	 * Get the delta of the controller
	 * @return true if success
	 */
	public boolean getControllerDelta() {
		boolean retval = false;
		// A null device or a failed read leaves the stored baseline unchanged and returns false.
		if(currentController != null) {
			int tmpDelta = getDelta(currentController);
			if(tmpDelta != NO_DELTA) {
				currentControllerDelta = tmpDelta;
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Get the delta of the responder
	 * @return true if success
	 */
	public boolean getResponderDelta() {
		boolean retval = false;
		if(currentResponder != null) {
			int tmpDelta = getDelta(currentResponder);
			if(tmpDelta != NO_DELTA) {
				currentResponderDelta = tmpDelta;
				retval = true;
			}
		}
		return retval;
	}
	
	/**
	 * Call to tell previous controller/responder to exit link mode
	 */
	public void fixPreviousDevices() {
		exitLinkingMode(LinkVerifierDevice.LAST_CONTROLLER);
		exitLinkingMode(LinkVerifierDevice.LAST_RESPONDER);
		// The hub is told last, after both devices.
		exitLinkingMode(LinkVerifierDevice.HUB);
	}

	/**
	 * Call to tell current controller/responder to exit link mode
	 */
	public void fixCurrentDevices() {
		exitLinkingMode(LinkVerifierDevice.CURRENT_CONTROLLER);
		exitLinkingMode(LinkVerifierDevice.CURRENT_RESPONDER);
		exitLinkingMode(LinkVerifierDevice.HUB);
	}
	
	/**
	 * Tell all devices, current and previous, to exit linking mode
	 */
	public void fixAllDevices() {
		// Calls exitLinking directly, so each null slot is skipped with no command sent.
		exitLinking(currentController);
		exitLinking(currentResponder);
		exitLinking(previousController);
		exitLinking(previousResponder);
		exitLinkingMode(LinkVerifierDevice.HUB);
	}
	
	
	public boolean exitLinkingMode(LinkVerifierDevice whichDevice) {
		// The hub result is not reported; success stays false for HUB
		boolean success = false;
		// Only the four device cases set success; HUB always returns false.
		switch(whichDevice) {
			case CURRENT_CONTROLLER: {
				success = exitLinking(currentController);
				break;
			}
			case CURRENT_RESPONDER: {
				success = exitLinking(currentResponder);
				break;
			}
			case LAST_CONTROLLER: {
				success = exitLinking(previousController);
				break;
			}
			case LAST_RESPONDER: {
				success = exitLinking(previousResponder);
				break;
			}
			case HUB: {
				extLinkModeHub();
				break;
			}
		}		

		return success;
	}
	
	private int getDelta(SceneDevice sceneDevice) {
		int result = 0;
		boolean getOnLevel = false;	
		if(sceneDevice != null) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			CommandInfo cmdInfo = null;
			// Sensors other than smoke sensors are asked for the sensor database delta; all others
			// use GetDelta, whose result2 also carries the on-level.
			if(sceneDevice.isSensor() && 
				sceneDevice.device.deviceType != ItemType.SMOKE_SENSOR) {
				// Request Sensor data base delta
				cmdInfo = new CommandInfo(IxmelixCommand.GetSensorDelta,
											sceneDevice.device.ixmelixID);
			} else {
				// Request device data base delta
				cmdInfo = new CommandInfo(IxmelixCommand.GetDelta,
											sceneDevice.device.ixmelixID);
				getOnLevel = true;
			}
			
			try {
				mgr.sendCommand(this.house, cmdInfo,true,true);
				// cmdInfo is read only after the 250 ms pause.
				commandSleep();
	
				if(cmdInfo.succeeded) {
					if(getOnLevel) {
						this.currentResponderOnLevel = cmdInfo.result2;
					}
					result = cmdInfo.result1;
				} else {
					result = NO_DELTA;
				}
	
			} catch(Exception x) {
				// An exception leaves result at 0, not NO_DELTA.
				x.printStackTrace();
			}
		}
		return result;
	}//getDelta
	
	private boolean exitLinking(SceneDevice sceneDevice) {
		boolean success = false;

		if(sceneDevice != null) {
			// Sensors other than smoke sensors are sent nothing and report false.
			if(!sceneDevice.device.isSensor() ||
				sceneDevice.device.deviceType == ItemType.SMOKE_SENSOR) {
				SmartLincManager mgr = SmartLincManager.getInstance();
				CommandInfo cmdInfo = null;
				// Send Exit Linking Mode
				DeviceInfo inDeviceInfo = deviceInfoList.findDeviceInfo(sceneDevice.device);
				// A missing DeviceInfo counts as type 0, and smoke sensors are forced to 0 so they
				// always get the standard command.
				int iCommandType = (inDeviceInfo == null ? 0 : inDeviceInfo.commandType);
                if(sceneDevice.device.deviceType == ItemType.SMOKE_SENSOR) {
                    iCommandType = 0;
                }
    
				if(inDeviceInfo == null) {
					// default to old Standard Command Type
					cmdInfo = new CommandInfo(IxmelixCommand.DeviceExitLinkingMode,
								sceneDevice.device.ixmelixID);
				} else {				
					// Types 0 and 1 choose the standard exit command and types 2 and 255 the
					// extended one; for example, 255 selects DeviceExtendedExitLinkingMode.
					switch(iCommandType) {
						case 0:
						case 1: {
							// Standard Command Type
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceExitLinkingMode,
										sceneDevice.device.ixmelixID);
							break;
						}
						case 2:
						case 255: {
							// Extended Command Type
							cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedExitLinkingMode,
										sceneDevice.device.ixmelixID);
							break;
						}
						default:{
							break;
						}
					}
				}
		
				try {
					mgr.sendCommand(this.house, cmdInfo,true,true);
					commandSleep();
					// The result is read only after the 250 ms pause; an exception leaves success
					// false.
					success = cmdInfo.succeeded;
				} catch(Exception x) {
					x.printStackTrace();
				}
			}
		}
		return success;
	}
	
	private void extLinkModeHub() {

		try {
			// Exceptions are only printed, so callers never learn whether the hub left linking
			// mode.
			SmartLincCommandFactory.exitLinkMode(this.house);
		} catch(Exception x) {
			x.printStackTrace();
		}
	}	
	
	private void commandSleep() {
		try{
			// Fixed 250 ms wait after each device command before its CommandInfo is examined.
			Thread.sleep(250);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
