package com.ixmelix;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.util.SceneDeviceUtil;

import java.util.ArrayList;

public class SceneBuilder {

	// --------------------------------------------------------------
	// --------------------------------------------------------------
	// --- Class Members
	// --------------------------------------------------------------
	// --------------------------------------------------------------
	
	private Handler handler;
	protected SceneDeviceRemover deviceRemover;
	private House house;
	private Scene scene;
	public final SceneDeviceList sceneDevices;
	public boolean isFinished;
	private OnCancelListener cancelListener;
	public boolean updateControllerMasks;
	private OnLinkEventListener linkEventListener;
	private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener;
	private OnUnlinkEventListener unlinkEventListener;
	private SceneDeviceList controllers;
	private int currentControllerIndex;
	private boolean canContinue;
	private SceneDeviceList new_responders;
	private SceneDeviceList remove_responders;
	private SceneDeviceList new_controllers;
	private SceneDeviceList remove_controllers;
	private SceneDeviceList update_controllers;
	private SceneDeviceList need_relink;
	private boolean getDeviceInfo;

	public interface OnCancelListener {
		void onCanceled();
	}

	public interface OnUnlinkEventListener {
		void onBeginUnlinking(String message);
		void onUpdate(String message);
		void onError(SceneDevice sd, String message, boolean has_more);
		void onFinished();
	}
	
	public interface OnUserInteractionRequiredUnlinkListener {
		void showRemoveSceneMember(SceneDevice sceneDevice);
		void showManualUnlinkMode(SceneDevice sceneDevice);
		void showSensorUnlinkInstructions(SceneDevice sceneDevice);
		void onSensorUnlinkComplete(SceneDevice sceneDevice, boolean has_more);
	}
	
	private enum LinkingStatus {
		LINKING,
		UPDATING,
		UNLINKING,
		FINISHED
	}
	
	// --------------------------------------------------------------
	// --------------------------------------------------------------
	// --- Removing Devices Helpers
	// --------------------------------------------------------------
	// --------------------------------------------------------------
	
	public final SceneDeviceList updateDevices;
	private LinkingStatus status;
	private SceneDeviceList skipped_items;
	private SceneDeviceList removedItems;
	private boolean updatingScene;
	private boolean showingInstructions;
	
	private class SceneDeviceRemover {
	
		// --------------------------------------------------------------
   		// --- Task Variables Definitions
   		// --------------------------------------------------------------
		
		protected UnlinkTask unlinkTask = null;
		private RemoveDeviceTask removeDeviceTask = null;
		private RemoveControllerFromSceneTask removeControllerTask = null;
		private RemoveDevicesFromControllerTask removeDeviceFromControllerTask = null;

		// --------------------------------------------------------------
   		// --- Variable Definitions
   		// --------------------------------------------------------------

		protected boolean failedToUnLink = false;
		
		protected boolean unlinkDevice = false;
		
		// --------------------------------------------------------------
   		// --- Constructors
   		// --------------------------------------------------------------
	
		public SceneDeviceRemover() {
			init(false);
		}
		
		// The argument is not consulted; existing scene data is always kept.
		public SceneDeviceRemover(boolean deleteExisingResponders) {
			super();
			init(true);
		}
	
		public SceneBuilder getSceneBuilder() {
			return SceneBuilder.this;
		}
		
	   	// --------------------------------------------------------------
   		// --- Initialization
   		// --------------------------------------------------------------

		private void init(boolean keepExistingResponders) {
			
			// Building a remover registers it as the builder's remover. The last one built wins.
			SceneBuilder.this.deviceRemover = this;
		
			// The keep flag is true only through the one-argument constructor. Either way
			// sceneDevices is reloaded from the scene below.
			if (!keepExistingResponders) {
				SceneBuilder.this.sceneDevices.clear();
				SceneBuilder.this.remove_responders.clear();
				SceneBuilder.this.remove_controllers.clear();
				SceneBuilder.this.controllers.clear();
				SceneBuilder.this.update_controllers.clear();
			}
			
			SceneBuilder.this.getDeviceInfo = true;
			
			for(SceneDevice device : SceneBuilder.this.scene.devices) {
				if (device.isController() || device.isSensor()) {
					// Controllers and sensors are tracked twice: once without duplicates for link
					// passes, and once in update_controllers so their keypad masks are rewritten
					// when finalizing.
					SceneBuilder.this.controllers.replaceSceneDevice(device);
					SceneBuilder.this.update_controllers.add(device);
				}
			}
			 
			SceneBuilder.this.showingInstructions = false;
			SceneBuilder.this.sceneDevices.clear();
			SceneBuilder.this.sceneDevices.addAll(SceneBuilder.this.scene.devices);
			
			// A Handler made here binds to the calling thread's Looper, so the first init must run
			// on a Looper thread such as the UI thread.
			if (SceneBuilder.this.handler == null)
				SceneBuilder.this.handler = new Handler();
			
			// Controller passes start again from the first controller.
			SceneBuilder.this.currentControllerIndex = 0;
		}

	   	// --------------------------------------------------------------
   		// --- Setup Task Completion
   		// --------------------------------------------------------------

		public boolean isFinished() {
			return SceneBuilder.this.isFinished;
		}

	   	// --------------------------------------------------------------
   		// --- Task Event Handler
   		// --------------------------------------------------------------
		
		public void setOnUnlinkEventListener(OnUnlinkEventListener listener) {
			SceneBuilder.this.unlinkEventListener = listener;
		}
		
		public void setOnCancelListener(OnCancelListener listener) {
			SceneBuilder.this.cancelListener = listener;
		}
		
		public void setOnUserInteractionRequired(OnUserInteractionRequiredUnlinkListener listener) {
			SceneBuilder.this.unlinkInteractionListener = listener;
		}
		
	}

	/**
	 * Runs the final pass: it trims removed or unlinked members, writes keypad button masks, saves
	 * the scene and device groups, and then reports completion.
	 */
	protected class FinalizeSceneTask extends AsyncTask<Void, String, String> {
		@Override
		protected void onPreExecute() { 
			final String updateStatus = "Finalizing Scene...";
			// Finalizing is cancelled while new responders or controllers are still pending during
			// linking or unlinking. In that case the matching onFinished is called here instead of
			// from onPostExecute.
			if ((status == LinkingStatus.LINKING || status == LinkingStatus.UNLINKING)
				&& (new_responders.size() > 0 || new_controllers.size() > 0)) {
				if (status == LinkingStatus.UNLINKING) {
					if (unlinkEventListener != null) {
						unlinkEventListener.onFinished();
					}
				} else {
					if (linkEventListener != null) {
						linkEventListener.onFinished();
					}
				}
				// cancel(false) lets the task run its course, but doInBackground and onPostExecute
				// skip their work.
				this.cancel(false);
			} else if (linkEventListener != null) {
				linkEventListener.onUpdateLinking(updateStatus);
				Log.d("SceneBuilder", "FinalizeSceneTask.onPreExecute: " + updateStatus);
			} else if (unlinkEventListener != null) {
				unlinkEventListener.onUpdate(updateStatus);
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			
			if (!this.isCancelled()) {
				final SmartLincManager mgr = SmartLincManager.getInstance();
				final SceneDeviceList updateDeviceList = new SceneDeviceList(); 
				
				// Skipped items are dropped from every pending list only when not updating, so an
				// update pass keeps them.
				if (!isUpdating()) {
					remove_responders.removeSceneDevices(skipped_items);
					remove_controllers.removeSceneDevices(skipped_items);
					sceneDevices.removeSceneDevices(skipped_items);
			    }
				
				// Devices that still need relinking are taken out of removedItems before cleanup,
				// so they are kept.
				if (!removedItems.isEmpty()) {
					for(SceneDevice sceneDevice : need_relink) {					
						removedItems.removeAllSceneDevicesWithIxmelixID(sceneDevice.device.ixmelixID);
					}
					cleanupRemovedDevices(removedItems);
				}
				
				// Pending removals replace their entries in sceneDevices, so the loops below see
				// their latest roleMask and linked state.
				sceneDevices.replaceSceneDevices(remove_responders);
				sceneDevices.replaceSceneDevices(remove_controllers);
				
				// Full rebuild path: any of the three update flags switches to the mask-only
				// branch below.
				if (!updateControllerMasks && !updatingScene && status != LinkingStatus.UPDATING) {
	
					for(SceneDevice device : sceneDevices) {
						// A member whose roleMask is 0 has no role left, so it is dropped from the
						// scene and queued in updateDevices.
						if (device.roleMask == 0) {
							scene.devices.remove(device);
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDevices.add(device);
							continue;
						}
						
						// Members whose link did not complete are also taken out of the scene.
						if (!device.linked) {
							scene.devices.remove(device);
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDevices.replaceSceneDevice(device);
						}
					}
					
					for(SceneDevice device : sceneDevices) {
						if (device.groupNum > 0 && device.device.isKeypadDevice() && device.isController()) {					
							int follow_mask = 0;
							int off_off = 0;
							int ramp_rate = 0x1F;
							int on_level = 0xFF;
							boolean update_led = false;
							
							for (SceneDevice scene_device : sceneDevices) {
								// Only responders on the same physical device as this keypad
								// controller, and on a different button group of at least 1, shape
								// its masks.
								if (device.device.ixmelixID.compareToIgnoreCase(scene_device.device.ixmelixID) != 0 || device.groupNum == scene_device.groupNum || scene_device.groupNum <= 0 || !scene_device.isResponder())
									continue;
								// Button 1 always joins the follow mask, even at on-level 0, since
								// its level, ramp rate and LED are written separately below.
								if (scene_device.onLevel > 0 || scene_device.groupNum == 0x01) {
									// Bit (groupNum - 1) stands for each button: group 3 sets 0x04
									// and groups 1 and 3 together give 0x05. Group numbers above
									// 32 would shift past the int width.
									follow_mask |= 0x01 << (scene_device.groupNum - 1);
									if (scene_device.groupNum == 0x01) {
										if (scene_device.onLevel == 0)
											off_off |= 0x01 << (scene_device.groupNum - 1);
										update_led = true;
										on_level = scene_device.onLevel;
										ramp_rate = scene_device.rampRate;
									}
								} else
									off_off |= 0x01 << (scene_device.groupNum - 1);
							}
							
							System.out.println(String.format("Follow: %02X / On Flags: %02X", follow_mask, off_off));
							
							try {
								
								// Each ExtendedSet payload is the button group, a setting selector
								// and a one-byte value, printed as six hex digits. For example,
								// group 2 with follow mask 0x05 gives "020205".
								CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
										String.format("%02X%02X%02X", device.groupNum, 0x02, follow_mask));
								mgr.sendCommand(house, cmdInfo, true, true);
								
								// The 250 ms pause comes after each command, so the next one is
								// sent only after the previous one has been given time.
								commandWait(250);
								
								cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
										String.format("%02X%02X%02X", device.groupNum, 0x03, off_off));
								mgr.sendCommand(house, cmdInfo, true, true);
								
								commandWait(250);
								
								if (update_led) {
									cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
											String.format("%02X%02X%02X", device.groupNum, 0x06, on_level));
									mgr.sendCommand(house, cmdInfo, true, true);
									
									commandWait(250);
									
									// ramp_rate starts at 0x1F, so it is -1 only when a button-1
									// responder carried -1.
									if (ramp_rate != -1) {
										cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
												String.format("%02X%02X%02X", device.groupNum, 0x05, ramp_rate));
										mgr.sendCommand(house, cmdInfo, true, true);
									}
									
									commandWait(250);
								}
								
							} catch (Exception ex) {
								
							}						
						}
						
						scene.devices.replaceSceneDevice(device);
					}
					
					// The timer is on only with a nonzero day mask, both times non-empty, and not
					// both times at "00:00".
					if (scene.dayMask == 0 || (scene.onTime.equalsIgnoreCase("00:00") &&  scene.offTime.equalsIgnoreCase("00:00"))
						 || scene.onTime.length() == 0 ||  scene.offTime.length() == 0) {
						scene.timerEnabled = false;
					} else {
						scene.timerEnabled = true;					
					}
					
				} else {
					
					System.out.println("Update Controller Masks");

					final SceneDeviceList updateMasks = new SceneDeviceList();
					
					for(SceneDevice sceneDevice : sceneDevices) {
						// Every keypad controller entry that shares an Ixmelix ID with a scene
						// device is collected, so the masks of its other buttons are rewritten
						// too.
						SceneDeviceList localSceneDevices = scene.findAllDevicesByIxmelixID(sceneDevice.device.ixmelixID);
						for(SceneDevice localSceneDevice : localSceneDevices) {
							if (localSceneDevice.isController() && localSceneDevice.device.isKeypadDevice() && !updateMasks.contains(localSceneDevice))
								updateMasks.replaceSceneDevice(localSceneDevice);
						}
					}
					
					// Controllers kept for update and those being removed also get their masks
					// rewritten, even when they are not in sceneDevices.
					updateMasks.replaceSceneDevices(update_controllers);
					updateMasks.replaceSceneDevices(remove_controllers);
					
					for(SceneDevice device : updateMasks) {
						
						if (device.groupNum > 0 && device.device.isKeypadDevice()) {					
							int follow_mask = 0;
							int off_off = 0;
							int ramp_rate = 0x1F;
							int on_level = 0xFF;
							boolean update_led = false;
							
							// Button 1 always gets its level and ramp rate written, even when the
							// entry is no longer a controller.
							if (device.groupNum == 0x01)
								update_led = true;

							// Non-controllers keep both masks at 0, which clears the follow and
							// off settings on their button.
							if (device.isController()) {
								for (SceneDevice scene_device : scene.devices) {
									if (device.device.ixmelixID.compareToIgnoreCase(scene_device.device.ixmelixID) != 0 || device.groupNum == scene_device.groupNum || scene_device.groupNum <= 0 || !scene_device.isResponder())
										continue;
									if (scene_device.onLevel > 0 || scene_device.groupNum == 0x01) {
										follow_mask |= 0x01 << (scene_device.groupNum - 1);
										if (scene_device.groupNum == 0x01) {
											if (scene_device.onLevel == 0)
												off_off |= 0x01 << (scene_device.groupNum - 1);
											update_led = true;
											on_level = scene_device.onLevel;
											ramp_rate = scene_device.rampRate;
										}
									} else
										off_off |= 0x01 << (scene_device.groupNum - 1);
								}
							}
							
							System.out.println(String.format("Follow: %02X / On Flags: %02X / Group: %02X", follow_mask, off_off, device.groupNum));
							
							try {
								
								CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
										String.format("%02X%02X%02X", device.groupNum, 0x02, follow_mask));
								mgr.sendCommand(house, cmdInfo, true, true);
								
								commandWait(250);
								
								cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
										String.format("%02X%02X%02X", device.groupNum, 0x03, off_off));
								mgr.sendCommand(house, cmdInfo, true, true);
								
								commandWait(250);
								
								if (update_led) {
									cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
											String.format("%02X%02X%02X", device.groupNum, 0x06, on_level));
									mgr.sendCommand(house, cmdInfo, true, true);
									
									commandWait(250);
									
									if (ramp_rate != -1) {
										cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, device.device.ixmelixID, 
												String.format("%02X%02X%02X", device.groupNum, 0x05, ramp_rate));
										mgr.sendCommand(house, cmdInfo, true, true);
									}
									
									commandWait(250);
								}
								
							} catch (Exception ex) {
								if (ex != null && ex.getMessage() != null)
									Log.e("Update Device Mask", ex.getMessage());
							}						
						}
					}
				
					for(SceneDevice device : sceneDevices) {
						if (device.roleMask == 0) {
							scene.devices.removeSceneDevice(device);
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDevices.add(device);
							continue;
						} else {
							scene.devices.replaceSceneDevice(device);
						}
					}
				}
			
				try {
					
					ArrayList<SceneDevice> removeDevices = new ArrayList<SceneDevice>();
					for (SceneDevice sceneDevice : scene.devices) {
						if (sceneDevice.roleMask == 0) {
							System.out.println("Cleaning Up Device: " + sceneDevice.device.deviceName + " - " + sceneDevice.groupNum + " - "  + sceneDevice.roleMask);
							removeDevices.add(sceneDevice);
							continue;
						}
						
						// A multi-group device saved with detail ID 0 takes the ID of its group
						// and is queued for saving.
						if (SceneDeviceUtil.supportsMultipleGroups(sceneDevice) && sceneDevice.deviceDetailID == 0) {
							DeviceGroup deviceGroup = sceneDevice.device.getDeviceGroup(sceneDevice.groupNum);
							sceneDevice.deviceDetailID = deviceGroup.DeviceGroupDetailID;
							if (!updateDeviceList.containsAnySceneDevice(sceneDevice)) {
								updateDeviceList.add(sceneDevice);
							}
						}
					}
					
					if (!removeDevices.isEmpty()) {
						for(SceneDevice sceneDevice : removeDevices) {
							scene.devices.remove(sceneDevice);
						}
					}
					
					scene.devices.removeDuplicates();
					
					if (scene.ID > 0) {
						scene.update();
					} else {
						// A new scene with no devices is never created, and this return also skips
						// the schedule and device saving below.
						if (scene.devices.size() <= 0)
							return null;
						scene.create();
					}
					
					for(Room room : scene.rooms) {
						if (!room.scenes.contains(scene)) {
							room.scenes.add(scene);
							room.update();
						}
					}
					
				} catch (Exception ex) {
					
				}
				
				System.out.println("Scene ID: " + scene.ID);

				try {
					
					// The schedule is only pushed for hub types of 1 or below.
					if (house.hubType <= 1 && scene.timerEnabled) {
						mgr.setSceneSchedule(house, scene);
					}
					
					for(SceneDevice device : sceneDevices) {
						
						Device controller = device.device;
						DeviceGroup group = controller.getDeviceGroup(device.groupNum);
						// A controller group with no scene yet is claimed for this scene. A group
						// that still points at this scene is released once its device is no longer
						// a controller or has no role.
						if (group != null && group.sceneID == 0 && device.isController()) {
							group.sceneID = scene.ID;
							device.groupNum = group.groupNum;
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDeviceList.add(device);
						} else if (group != null && group.sceneID == scene.ID && (!device.isController() || device.roleMask == 0)) {
							group.sceneID = 0;
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDeviceList.add(device);
						}
					}
					
					// Devices with an ID of 0 or less have not been stored yet, so they are
					// created instead of updated.
					for(SceneDevice sceneDevice : updateDeviceList) {
						Device controller = sceneDevice.device;
						if (controller.ID > 0) {
							controller.update();
						} else {
							controller.create();
						}
					}
					
					updateDeviceList.clear();
					
					TheApp.getInstance().saveSettingsToLocal();
				
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A cancelled task reaches onCanceled instead, so the finished state and listeners are
			// only set here after a normal run.
			if (!this.isCancelled()) {
				
				canContinue = false;
				isFinished = true;
				exitLinking();
				
				if (status == LinkingStatus.UNLINKING) {
					if (unlinkEventListener != null)
						unlinkEventListener.onFinished();
				} else {
					if (linkEventListener != null)
						linkEventListener.onFinished();
				}
				
				// The status is set to FINISHED only after the listeners run, so they still see
				// LINKING or UNLINKING.
				status = LinkingStatus.FINISHED;
				
			}
		}
		
	}


	
}
