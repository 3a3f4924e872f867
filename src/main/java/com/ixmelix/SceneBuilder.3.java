package com.ixmelix;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.util.DeviceUtil;
import com.ixmelix.util.SceneDeviceUtil;

public class SceneBuilder {
	private static int DEFAULT_WAIT = 250;

	private Scene scene;
	public final SceneDeviceList updateDevices;

	private SceneDeviceList new_responders;
	private SceneDeviceList remove_responders;
	private SceneDeviceList remove_controllers;
	private SceneDeviceList update_responders;
	private House house;
	private LinkingStatus status;

	private Handler handler;

	private DeviceInfoList deviceInfoList;

	public boolean lastStep;

	private int currentLink;
	private boolean dontIncrementLink;
	private CountDownTimer timer;

	private enum LinkingStatus {
		LINKING,
		UPDATING,
		UNLINKING,
		FINISHED
	}

	/// <summary>
	/// Configures the device before it is linked, e.g. ramp rate and on level of responders.
	/// </summary>
	/// <param name="sceneDevice">The device to configure.</param>
	/// <param name="deviceInfo">The current device info for the device.</param>
	/// <returns>False if the setup was skipped for this device, else true.</returns>
	private boolean prelinkingDeviceSetup(SmartLincManager mgr, SceneDevice sceneDevice, DeviceInfo deviceInfo, boolean ignoreCommandType) throws CommException {
		Log.d("SceneBuilder", "prelinkingDeviceSetup() called with: "+"mgr = [" + mgr + "], sceneDevice = [" + sceneDevice + "], deviceInfo = [" + deviceInfo + "], ignoreCommandType = [" + ignoreCommandType + "]");
		String deviceID = sceneDevice.device.ixmelixID;

		// Only a device with commandType 2 or higher gets a group 1 setup here unless
		// ignoreCommandType is set; deviceInfo is read before the null check further down, so it
		// must not be null on entry.
		if (deviceInfo.commandType < 2 && !ignoreCommandType && sceneDevice.groupNum == 1) return false;

		boolean setRampRate = false;
		// Device type 24 always gets its ramp rate written, whatever its command type or group;
		// other devices only when group 1 is dimmable and the stored rate differs.
		if (sceneDevice.device.deviceType == 24) {
			setRampRate = true;
		} else if (sceneDevice.groupNum == 1 && !sceneDevice.device.isRelayDevice() && sceneDevice.rampRate > -1 && deviceInfo.rampRate != sceneDevice.rampRate && deviceInfo.commandType > 0) {
			setRampRate = true;
		}

		if (setRampRate) {
			// The payload is three hex bytes, 01, 05 and the ramp rate, so a ramp rate of 28 gives
			// "01051C".
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, deviceID, String.format("%02X%02X%02X", 0x01, 0x05, sceneDevice.rampRate));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		}

		if (sceneDevice.device.deviceType == 24 && sceneDevice.groupNum > -1) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, deviceID, String.format("%02X%02X%02X", 0x01, 0x06, sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		} else if (sceneDevice.groupNum == 1 || sceneDevice.groupNum == 0) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetOnLevel, deviceID, String.format("%02X", sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		} else if (sceneDevice.device.isKeypadDevice() && sceneDevice.groupNum > 1 && deviceInfo != null) {
			int onlevelmask;
			// On the last step the hub's on-level mask is written, otherwise the device's own
			// mask.
			if (lastStep) {
				onlevelmask = deviceInfo.hubOnLevelMask;
			} else {
				onlevelmask = deviceInfo.onLevelMask;
			}
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, sceneDevice.device.ixmelixID, String.format("%02X%02X%02X", 0x01, 0x09, onlevelmask));
			// Each command is followed by a fixed pause so that the next command is not sent while
			// the device is still busy.
			mgr.sendCommand(this.house, cmdInfo, true, true);
			commandWait(300);
		} else if (sceneDevice.device.deviceType == 15 && sceneDevice.groupNum == 2) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetFanlincFanSpeed, sceneDevice.device.ixmelixID, String.format("%02X", sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, true);
			commandWait(300);
		} else if (sceneDevice.device.deviceType == 21) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.DirectGroupOn, deviceID, String.format("%02X", sceneDevice.groupNum));
			mgr.sendCommand(this.house, cmdInfo, true, true);
			// This device type gets a longer pause of one second after the group on command.
			commandWait(1000);
		}

		return true;
	}

	/// <summary>
	/// Configures the device after it has been linked by writing the ramp rate from the device info back.
	/// </summary>
	/// <param name="sceneDevice">The device to configure.</param>
	/// <param name="deviceInfo">The current device info for the device.</param>
	/// <returns>True if a command was sent, else false.</returns>
	private boolean postLinkingDeviceSetup(SmartLincManager mgr, SceneDevice sceneDevice, DeviceInfo deviceInfo) throws CommException {
		boolean sM = false;
		String deviceID = sceneDevice.device.ixmelixID;

		// These are the same conditions under which prelinkingDeviceSetup wrote the scene ramp
		// rate, so only a rate changed there is written back from deviceInfo.
		if (sceneDevice.rampRate > -1 &&
				deviceInfo.rampRate!=sceneDevice.rampRate &&
				sceneDevice.groupNum == 1 &&
				!sceneDevice.device.isRelayDevice() &&
				deviceInfo.commandType > 0) {
			CommandInfo updateRampRate = new CommandInfo(IxmelixCommand.ExtendedSet,
					deviceID,
					String.format("%02X%02X%02X", 0x01, 0x05, deviceInfo.rampRate));
			mgr.sendCommand(this.house, updateRampRate, true, false);
			commandWait(300);
			sM = true;
		}

		return sM;
	}

	/**
	 * The timer is stopped 100 ms later through the handler, so the timer object is touched only
	 * on the handler's thread.
	 */
	private void stopTimer(){
		if(timer != null){
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					stopTimeoutTimer();
				}
			}, 100);
		}
	}

	/**
	 * A timer is started only if none exists, and the start is posted to the handler like the
	 * stop.
	 */
	private void startTimer(){
		if(timer == null){
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					startTimeoutTimer();
				}
			}, 100);
		}
	}

	private static void commandWait() {
		commandWait(DEFAULT_WAIT);
	}
	/**
	 * An interruption is printed and swallowed, so the pause may end early without the caller
	 * knowing.
	 */
	private static void commandWait(int milliSeconds) {
		try {
			Thread.sleep(milliSeconds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/// <summary>
	/// Returns a count of how many links have to be written for a controller device.
	/// </summary>
	/// <param name="controller">The controller to count all links for.</param>
	/// <returns>The total number of links for the controller.</returns>
	private int getTotalLinksForController(SceneDevice controller, boolean removing) {
		int links = 0;

		// Later lists replace matching entries from earlier ones, so new and updated responders
		// override the scene's own copies.
		SceneDeviceList allResponderList = new SceneDeviceList();
		allResponderList.replaceSceneDevices(this.scene.devices);
		allResponderList.replaceSceneDevices(this.new_responders);
		allResponderList.replaceSceneDevices(this.update_responders);

		if(status == LinkingStatus.LINKING) {
			for (SceneDevice item : this.scene.devices) {
				if (item.roleMask != 0 && item.groupNum != 0) {
					DeviceInfo itemInfo = this.deviceInfoList.findDeviceInfo(item.device);
					// A controller never links to itself, so responders with the controller's ID
					// are not counted.
					if (item.isResponder() && item.device.ixmelixID.compareToIgnoreCase(controller.device.ixmelixID) != 0) {
						links++;
						// A responder with commandType 1 on group 1 counts as two links.
						if (itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1) {
							links++;
						}
					}
				}
			}
		} else {
			// Outside linking, this counts links to new responders only; responders also marked
			// for removal and controllers marked for removal are skipped.
			if (!removing) {
				for (SceneDevice item : this.new_responders) {
					if (item.roleMask != 0 && item.groupNum != 0) {
						if (this.remove_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null) {
							DeviceInfo itemInfo = this.deviceInfoList.findDeviceInfo(item.device);
							if (item.device.ixmelixID.compareToIgnoreCase(controller.device.ixmelixID) != 0 &&
									this.remove_controllers.findSceneDevice(controller.device.ixmelixID, controller.groupNum) == null) {
								links++;
								if (itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1) {
									links++;
								}
							}
						}
					}
				}
			} else {
				// Every removed responder adds one link on each controller that is not itself
				// being removed.
				for (SceneDevice item : this.remove_responders) {
					if (controller.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0 &&
							this.remove_controllers.findSceneDevice(controller.device.ixmelixID, controller.groupNum) == null) {
						links++;
					}
				}

				// A removed controller adds one link for every remaining responder other than
				// itself.
				for (SceneDevice item : this.remove_controllers) {
					for (SceneDevice responderItem : allResponderList) {
						if (this.remove_responders.findSceneDevice(responderItem.device.ixmelixID, responderItem.groupNum) == null) {
							if (responderItem.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0) {
								links++;
							}
						}
					}
				}
			}
		}

		return links;
	}

	/// <summary>
	/// Support method used for removing all links from the scene group on the targeted devices.
	/// </summary>
	/// <param name="deviceList">The list of devices to remove all links from.</param>
	private void cleanupRemovedDevices(SceneDeviceList deviceList) {
		SmartLincManager mgr = SmartLincManager.getInstance();
		int group = this.scene.group;

		for (SceneDevice sceneDevice : deviceList) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ManageAllLinkRecordDeleteFirstFound, sceneDevice.device.ixmelixID, String.format("%02X", group));
			try {
				mgr.resetBuffer(this.house);
				mgr.sendCommand(this.house, cmdInfo, true, true);
				// Delete-first-found removes one record per call, so the command repeats until it
				// fails and no record for the group is left; any exception ends the work on that
				// device quietly and goes on to the next one.
				while (cmdInfo.succeeded) {
					cmdInfo.succeeded = false;
					cmdInfo.result1 = -1;
					mgr.resetBuffer(this.house);
					mgr.sendCommand(this.house, cmdInfo, true, true);
					System.out.println("Success: " + cmdInfo.succeeded);
				}
			} catch (Exception e) {
			}
		}
	}

	/// <summary>
	/// Determines if a device is capable of multiple group links.
	/// </summary>
	/// <param name="sceneDevice">The device to check.</param>
	/// <returns>True if the device supports multiple groups and is not of device type 3, else false.</returns>
	private boolean canLinkGroups(SceneDevice sceneDevice) {
		return SceneDeviceUtil.supportsMultipleGroups(sceneDevice) && sceneDevice.device.deviceType != 3;
	}

	private void incrementCurrentLinkCount(){
		// A single pending skip stops the next increment, after which counting goes on as normal.
		if(dontIncrementLink){
			dontIncrementLink = false;
		}else{
			currentLink++;
		}
	}

	private interface GetDeviceInfoListener{
		void onStart();
		void onComplete();
	}

	private class GetDeviceInfoTask extends AsyncTask<GetDeviceInfoListener,String,String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(final GetDeviceInfoListener... params) {
			final GetDeviceInfoListener listener = params[0];

			if(listener != null && handler != null){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onStart();
					}
				}, 100);
			}

			SmartLincManager mgr = SmartLincManager.getInstance();
			SceneDeviceList tSceneDevices = new SceneDeviceList();
			// The scene's devices are merged with updateDevices, so updated entries take the place
			// of their scene copies.
			tSceneDevices.addAll(scene.devices);

			for (SceneDevice item : updateDevices)
				tSceneDevices.replaceSceneDevice(item);

			for (SceneDevice device : tSceneDevices) {
				device.device.setDeviceType();
				// Devices that already have info are not queried again; sensors are skipped except
				// device type 3.
				if (deviceInfoList.findDeviceInfo(device.device.ixmelixID)==null && (!device.device.isSensor() || device.device.deviceType == 3)) {
					int cmdType = DeviceUtil.getIxmelixEngineLevel(device.device);
					// Device type 8 is always treated as command type 2, whatever engine level is
					// reported.
					if (device.device.deviceType == 8) {
						cmdType = 2;
					}
					try {
						DeviceInfo deviceInfo = new DeviceInfo(device.device);
						deviceInfo.commandType = cmdType;

						// Devices being removed get a DeviceInfo with only the command type set
						// and no ramp rate or masks.
						if (!remove_controllers.containsSceneDevice(device) &&
								!remove_responders.containsSceneDevice(device)) {
							// An extended get is sent only when the engine level is known, no ramp
							// rate is stored and the device is on group 1; otherwise the stored
							// ramp rate is used and the masks are computed locally.
							if (cmdType!=0 && cmdType!=255 && device.device.rampRate<=0 && device.groupNum == 1) {
								CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, device.device.ixmelixID, 0x01);
								mgr.sendCommand(house, cmdInfo, true, false);
								if (cmdInfo.succeeded) {
									deviceInfo.loadExtendedGet(cmdInfo,tSceneDevices);
								}
							} else {
								deviceInfo.rampRate = device.device.rampRate;
								deviceInfo.calculateOnLevelMasks(tSceneDevices);
							}
						}

						System.out.println("Device Name: " + device.device.deviceName + " Command Type: " + deviceInfo.commandType);

						// If the info throws, the error is printed and nothing is added, so that
						// device is queried again on the next run.
						deviceInfoList.add(deviceInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The group ID is set for every device, even for those skipped above.
				device.deviceDetailID = device.device.getDeviceGroupID(device.groupNum);
			}

			if(listener != null && handler != null){
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onComplete();
					}
				}, 100);
			}

			return null;
		}

		@Override
		protected void onPostExecute(final String result) {}
	}
}
