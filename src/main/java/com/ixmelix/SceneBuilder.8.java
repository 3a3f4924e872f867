package com.ixmelix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;

public class SceneBuilder {
	private OnLinkEventListener linkEventListener;
	private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener;
	private OnUnlinkEventListener unlinkEventListener;
	private FinalizeSceneTask finalizeSceneTask;
	private DeviceInfoList deviceInfoList;
	public final SceneDeviceList sceneDevices;
	private SceneDeviceList skipped_items;
	private int currentControllerIndex;
	private House house;
	private Scene scene;
	private int indexCurrentDeviceToLinc;
	private boolean doneLinking;
	private SceneDevice currentSceneDevice;
	private Object lockObject;
	private Handler handler;
	private boolean canContinue;
	public boolean isFinished;
	public boolean isRemovingResponders;
	private SceneDeviceList remove_responders;
	private SceneDeviceList remove_controllers;
	private SceneDeviceList update_controllers;
	private SceneDeviceList update_responders;
	private int totalLinks;
	private int currentLink;
	private boolean isContinueLinking;

	private class LinkingTask extends AsyncTask<Void, Integer, Device> {
		@Override
		protected Device doInBackground(Void... params) {
			Log.d("SceneBuilder", "LinkingTask.doInBackground() called with: params = [" + params + "]");

			TheApp app = TheApp.getInstance();
			House house = app.getAccount().getHouse(null);
			SmartLincManager.getInstance();
			boolean keepChecking = true;
			String stringCheck = "";
			Device device = null;
			int group;
			try {
				// Leave any earlier link session first so entering link mode for this scene's
				// group starts clean.
				SmartLincCommandFactory.exitLinkMode(house);
				group = scene.group;
				SmartLincCommandFactory.enterLinkMode(house, group);
				publishProgress(1);

				do {

					if(isCancelled()) {
						return null;
					}

					// Polls the hub's link status; only a six-character result is taken as a
					// device ID.
					stringCheck = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house, 20);

					if(!StringUtil.isEmpty(stringCheck)) {
						Log.d("Link ID", stringCheck);

						if (stringCheck.length() == 6) {
							// Keeps polling until doneLinking is set, re-entering link mode after
							// each link so further devices can join the same group.
							keepChecking = !doneLinking;
							device = house.getDevice(stringCheck);
							SmartLincCommandFactory.enterLinkMode(house, group);
							commandWait(500);
							// Only a link from the device currently expected marks it linked;
							// other devices still restart the timer wait.
							if (currentSceneDevice.device == device) {
								publishProgress(2);
							}
						}
					}
					if(keepChecking) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				} while(keepChecking);

			}
			catch(CommException e) {
				Log.e("LinkingTask - Exception", e.getMessage());
				return device;
			}
			return device;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int c = values[0];
			if (c == 1) {
				stopTimer();
				startTimer();
			}
			else if (c == 2) {
				stopTimer();
				startTimer();
				currentSceneDevice.linked = true;
			}
		}

		@Override
		protected void onPostExecute(Device linkID) {
			stopTimer();
			exitLinking();
			try {
				SmartLincCommandFactory.exitLinkMode(house);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-null result means at least one device linked, so the scene is treated as
			// finished and the listener is told.
			if (linkID != null) {
				canContinue = false;
				isFinished = true;
				if (linkEventListener != null) {
					linkEventListener.onFinished();
				}
			}
		}
	}

	private class SceneDeviceRemover {
		protected UnlinkTask unlinkTask = null;
		protected boolean failedToUnLink = false;
		protected boolean unlinkDevice = false;

		private class RemoveDeviceTask extends AsyncTask<Void, String, String> {
			@Override
			protected void onPreExecute() {
				// On a fresh run, start from the first device and fold keypad-only controllers
				// into the responder removal list; when resuming after a failure, keep the saved
				// index.
				if (!isContinueLinking) {
					indexCurrentDeviceToLinc = 0;
					for(SceneDevice item : remove_controllers) {
						if(item.device.isKeypadDevice() && !item.isResponder()) {
							remove_responders.replaceSceneDevice(item);
						}
					}
				}
				isContinueLinking = false;
			}
			@SuppressLint("NewApi")
			private void startUnlinkingTask() {
				unlinkDevice = false;
				if (unlinkTask != null && unlinkTask.getStatus() != Status.FINISHED) {
					unlinkTask.cancel(false);
					unlinkTask = null;
				}
				unlinkTask = new UnlinkTask();
				if (Build.VERSION.SDK_INT >= 11) {
					unlinkTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
				}
				else {
					unlinkTask.execute(new Void[] { null });
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				System.out.println("Remove Responders: " + remove_responders.size() + " - " + sceneDevices.size());
				if(remove_responders.size() != 0) {
					DeviceInfo deviceInfo;
					CommandInfo cmdInfo = null;
					int commandType;
					String deviceID;
					SmartLincManager smartlinc = SmartLincManager.getInstance();
					int errorCount = 0;
					// The index is shared with the unlink flow and moves both ways: a failed
					// attempt steps it back by one so the same device is retried, and the loop
					// stops once it leaves the range 0 to size-1.
					while (indexCurrentDeviceToLinc < sceneDevices.size() && indexCurrentDeviceToLinc >= 0) { 
						currentSceneDevice = sceneDevices.get(indexCurrentDeviceToLinc);
						System.out.println("Current Scene Device: " + currentSceneDevice.groupNum + " / " + currentSceneDevice.device.deviceName
							+ " / " + currentControllerIndex);

						if(remove_responders.containsSceneDevice(currentSceneDevice)) {
							// Keypad controllers are skipped here; onPreExecute moved keypad
							// controllers that were not responders into remove_responders, and
							// those entries are passed over in this loop.
							if(currentSceneDevice.isController() && currentSceneDevice.device.isKeypadDevice()) {
								indexCurrentDeviceToLinc++;
								continue;
							}

							incrementCurrentLinkCount();
							String curDeviceName = currentSceneDevice.device.deviceName;
							if (currentSceneDevice.device.isKeypadDevice()) {
								curDeviceName += " " + GroupUtil.getStaticKeypadButtonName(
									currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
							}
							// dual outlet
							else if (currentSceneDevice.device.deviceType == 21) {
								curDeviceName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
							}
							// siren
							else if (currentSceneDevice.device.deviceType == 24) {
								curDeviceName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
							}
							if (errorCount > 0) {
								publishProgress(TheApp.getInstance().getString(R.string.retryinglink, curDeviceName, errorCount, 3));
							}
							else {
								publishProgress(TheApp.getInstance().getString(R.string.removinglink, curDeviceName, scene.sceneName,
									currentLink, totalLinks));
							}
							// The unlink task is started on the UI thread through the handler 100
							// ms later, and commandWait gives it time to start before the device
							// is put into linking mode.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startUnlinkingTask();
								}
							}, 100);
							commandWait(500);
							startTimer();

							indexCurrentDeviceToLinc++;
							// Device IDs are sent with the dots removed, e.g. "1A.2B.3C" becomes
							// "1A2B3C".
							deviceID = currentSceneDevice.device.ixmelixID.replace(".", "");

							deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
							commandType = 0;
							if (deviceInfo != null) {
								commandType = deviceInfo.commandType;
							}

							try {
								failedToUnLink = false;

								// commandType 0 needs the user to press the device's set button; 1
								// uses a standard command and 2 or 255 an extended one, each with
								// the group in two hex digits when the device supports groups.
								switch (commandType) {
									// device has to be put into linking mode by the user
									case 0:
										stopTimer();

										if (unlinkInteractionListener != null) {
											canContinue = false;
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													unlinkInteractionListener.showManualUnlinkMode(currentSceneDevice);
												}
											}, 100);
											// Blocks this background thread until the
											// manual-unlink prompt notifies lockObject;
											// canContinue stays false while the user is asked to
											// act.
											try {
												synchronized (lockObject) {
													lockObject.wait();
												}
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
											catch(IllegalMonitorStateException ex) {
												ex.printStackTrace();
											}
											synchronized (lockObject) {
												canContinue = true;
												cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
												smartlinc.getCommandResult(house, cmdInfo, true);
											}
											startTimer();
										}
										else {
											// With no listener to prompt the user, the index was
											// already advanced, so this device is passed over with
											// no retry and no error count.
											continue;
										}

										break;

									case 1:
										if (canLinkGroups(currentSceneDevice)) {
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum));
										}
										else {
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
										}
										smartlinc.sendCommand(house, cmdInfo, true, true);
										commandWait(1000);
										break;

									case 2:
									case 255:
										if (canLinkGroups(currentSceneDevice)) {
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum));
										}
										else {
											cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
										}
										smartlinc.sendCommand(house, cmdInfo, true, true);
										commandWait(1000);
										break;
								}
								// wait until the unlink task reports a result
								while(true) {
									if(unlinkDevice || !cmdInfo.succeeded || failedToUnLink) {
										break;
									}
									if(isCancelled()) {
										return currentSceneDevice.device.deviceName;
									}
								}
								stopTimer();
							}
							catch(CommException e) {
								e.printStackTrace();
								unlinkDevice = false;
							}
							// A failure retries the same device up to three times; on the fourth
							// error the task returns "Failed", so errorCount 1 to 3 shows the
							// retry message and 4 gives up.
							if (!cmdInfo.succeeded || !unlinkDevice || failedToUnLink) {
								errorCount++;
								if (errorCount > 3) return "Failed";
								// Undo the advance made before sending, and the progress count
								// with it, so the next pass handles this device again under the
								// same link number.
								indexCurrentDeviceToLinc--;
								currentLink--;
								commandWait(1800);
							}
							else {
								// Back off the error count to 0
								// Update Scene Device
								if(unlinkDevice && skipped_items.findSceneDevice(currentSceneDevice) == null) {
									boolean update = false;
									// if the scene device was a responder prior
									if(remove_responders.findSceneDevice(currentSceneDevice) != null) {
										update = true;
										currentSceneDevice.setResponder(false);
									}
									// if the scene device was a ctrlr prior
									if(remove_controllers.findSceneDevice(currentSceneDevice) != null) {
										currentSceneDevice.setController(false);
										update = true;
									}

									// did we change the ctrlr to a responder?
									if(update_controllers.findSceneDevice(currentSceneDevice) != null) {
										update = true;
									}
									// did we change the responder to a ctrlr?
									else if(update_responders.findSceneDevice(currentSceneDevice) != null) {
										update = true;
									}

									if(update) {
										scene.devices.replaceSceneDevice(currentSceneDevice);
									}
								}
								currentSceneDevice = null;
								try {
									Thread.sleep(500);
								}
								catch(Exception e) {
									e.printStackTrace();
								}
								errorCount = 0;
							}
						}
						else {
							indexCurrentDeviceToLinc++;
						}
					}
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(String... values) {
				if (unlinkEventListener != null) {
					unlinkEventListener.onUpdate(values[0]);
				}
			}
			@Override
			protected void onCancelled(String actionName) {
				stopTimer();
				exitLinking();
			}
			@Override
			@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
			protected void onPostExecute(String actionName) {
				stopTimer();
				exitLinking();
				// A non-null result means removal stopped early; the caller's deviceFailed decides
				// whether to resume with continueLinking from the saved index.
				if (actionName != null) {
					Log.d("EditScene", "Failed to Remove - " + actionName);
					if (unlinkTask != null && unlinkTask.getStatus() != Status.FINISHED) {
						unlinkTask.cancel(false);
					}
					if (!deviceFailed(currentSceneDevice, false)) {
						continueLinking();
					}
				}
				else {
					if (unlinkTask != null && unlinkTask.getStatus() != Status.FINISHED) {
						unlinkTask.cancel(false);
					}
					isRemovingResponders = false;
					// Once all responder links are removed, the scene is finalized in a new task
					// on the thread pool where available.
					finalizeSceneTask = new FinalizeSceneTask();
					if (Build.VERSION.SDK_INT >= 11) {
						finalizeSceneTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
					}
					else {
						finalizeSceneTask.execute(new Void[] { null });
					}
				}
			}
		}
	}
}
