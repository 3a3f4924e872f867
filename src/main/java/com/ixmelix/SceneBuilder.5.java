package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;

public class SceneBuilder 
{
	private LinkingStatus status;
		
	private boolean showingInstructions;	
		
	private GetDeviceInfoTask deviceInfoTask;
	private DeviceInfoList deviceInfoList;
		
	public final SceneDeviceList sceneDevices;
	public final SceneDeviceList updateDevices;
	
	private SceneDeviceList controllers;
	private SceneDevice currentController;
	private int currentControllerIndex;
	private Scene scene;
	
	private Object lockObject;
	private boolean isActive;
	private boolean canContinue;
	public boolean isFinished;
	
	private SceneDeviceList new_responders;
	private SceneDeviceList remove_responders;
	private SceneDeviceList new_controllers;
	private SceneDeviceList remove_controllers;
	private SceneDeviceList update_controllers;
	private SceneDeviceList update_responders;
	
	private int totalLinks;
	private boolean getDeviceInfo;
		
	private OnUnlinkEventListener unlinkEventListener;
	private OnCancelListener cancelListener;
	private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener;
	
	private interface GetDeviceInfoListener {
		void onStart();
		void onComplete();
	};
		
	private enum LinkingStatus {
		LINKING,
		UPDATING,
		UNLINKING,
		FINISHED 
	};
	
		/*
		 * Works out and runs the unlinking steps for a scene.
		 */
		private class SceneDeviceRemover
		{
			protected UnlinkTask unlinkTask = null;
			private RemoveDeviceTask removeDeviceTask = null;
			private RemoveControllerFromSceneTask removeControllerTask = null;
			private RemoveDevicesFromControllerTask removeDeviceFromControllerTask = null;
			
			public void addDevicesToUnlink(SceneDevice... devices)
			{				
				for(SceneDevice  scene_device : devices)
				{
					if(scene_device.isResponder()) {
						// A device already queued for removal is skipped, so calling this twice
						// with the same device does not change its role flags again.
						if(remove_responders.findSceneDevice(scene_device) == null) {
							scene_device.setResponder(false);
							remove_responders.replaceSceneDevice(scene_device);
							update_responders.removeSceneDevice(scene_device);							
						}
					}
					if(scene_device.isController()) {
						if(remove_controllers.findSceneDevice(scene_device) == null) {
							scene_device.setController(false);
							remove_controllers.replaceSceneDevice(scene_device);
							update_controllers.removeSceneDevice(scene_device);
						}
					}
					updateDevices.replaceSceneDevice(scene_device);
				}
				
				System.out.println("Remove Controllers: "+remove_controllers.size()+" /  Remove Responders: "+remove_responders.size());
			}
			
			public void continueUnlinking()
			{
				// On the first call this only wakes threads waiting on lockObject; from then on
				// each call cancels any task still running and starts the next step.
				if(!canContinue)
				{
					synchronized (lockObject) {		    	
						lockObject.notifyAll();
					}
				}
				else
				{
					if(unlinkTask != null && unlinkTask.getStatus() != AsyncTask.Status.FINISHED)
						unlinkTask.cancel(false);
					
					if(removeDeviceTask != null && removeDeviceTask.getStatus() != AsyncTask.Status.FINISHED)
						removeDeviceTask.cancel(false);
					
					if(removeDeviceFromControllerTask != null && removeDeviceFromControllerTask.getStatus() != AsyncTask.Status.FINISHED)
						removeDeviceFromControllerTask.cancel(false);
					
					if(removeControllerTask != null && removeControllerTask.getStatus() != AsyncTask.Status.FINISHED)
						removeControllerTask.cancel(false);
	
					// Setting canContinue here means every later call goes down this restart path
					// instead of just notifying.
					canContinue = true;
					startUnlinking();
				}
			}
		
			@SuppressLint("NewApi")
			private void startUnlinking()
			{
				if(unlinkEventListener != null)
					unlinkEventListener.onBeginUnlinking("Editing Scene");
				
				boolean controllersOnly = false;																
				status = LinkingStatus.UNLINKING;
								
					// The link count is only computed while totalLinks is still 0, so it runs once
					// per pass; controllersOnly is always false here, so only totalLinks and
					// getDeviceInfo decide it.
					if(totalLinks == 0  && !controllersOnly && !getDeviceInfo) 
					{
						sceneDevices.clear();
						sceneDevices.addAll(updateDevices);
						
						SceneDeviceList listofDevices = new SceneDeviceList();
						listofDevices.replaceSceneDevices(new_controllers);
						listofDevices.replaceSceneDevices(new_responders);
						
						SceneDeviceList allResponderList = new SceneDeviceList();
						allResponderList.replaceSceneDevices(scene.devices);
						allResponderList.replaceSceneDevices(new_responders);
						allResponderList.replaceSceneDevices(update_responders);
						
						for(SceneDevice item : new_responders)
						{
							// A new responder counts only with a non-zero role mask and group and
							// when it is not also queued for removal; it then adds one link for
							// itself plus one per other controller not being removed.
							if(item.roleMask != 0 &&  item.groupNum != 0 &&
							   remove_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null)
							{
								DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);
								
								totalLinks++;
																
								// Devices with commandType 1 on group 1 count twice, both for the
								// responder's own link and for each controller pairing.
								if(itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1)
									totalLinks++;
								
								SceneDeviceList allControllers = new SceneDeviceList();
								allControllers.replaceSceneDevices(controllers);
								allControllers.replaceSceneDevices(new_controllers);
								
								for(SceneDevice controllerItem : allControllers)
								{
									// A device never links to itself, so controllers with the same
									// Ixmelix ID are skipped; the ID match ignores case.
									if(item.device.ixmelixID.compareToIgnoreCase(controllerItem.device.ixmelixID) != 0 && 
									   remove_controllers.findSceneDevice(controllerItem.device.ixmelixID, controllerItem.groupNum) == null)
									{
										totalLinks++;
										
										if(itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1)
											totalLinks++;
									}
								}
							}
						}
										
						for(SceneDevice item : new_controllers)
						{
							// A new controller that is not also a new responder adds a link only
							// when it is a keypad.
							if(new_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null)
							{
								if(item.device.isKeypadDevice())
									totalLinks++;						
							}
						}
						
						SceneDeviceList allControllers = new SceneDeviceList();
						// Removed controllers are merged back in so each removed responder is
						// counted against them too, but the check below skips any controller
						// queued for removal.
						allControllers.replaceSceneDevices(controllers);
						allControllers.replaceSceneDevices(remove_controllers);
						
						for(SceneDevice item : remove_responders)
						{
							totalLinks++;
							
							for(SceneDevice controllerItem : allControllers)
							{
								if(controllerItem.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0 && 
								   remove_controllers.findSceneDevice(controllerItem.device.ixmelixID, controllerItem.groupNum) == null)
								{
									totalLinks++;									
								}
							}
						}
						
						for(SceneDevice item : remove_controllers)
						{							
							// Every removed controller counts one link per other device in the
							// full responder list, and a second one when its commandType is 1.
							for(SceneDevice responderItem : allResponderList)
							{
								 if(responderItem.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0)
								 {	
									totalLinks++;
									
									DeviceInfo info = deviceInfoList.findDeviceInfo(item.device);
									
									if(info != null && info.commandType == 1)
										totalLinks++;								
								}
							}
									
							if(item.device.isKeypadDevice())
							{								
								// This assumes the removed keypad is always present in
								// allResponderList; if it is absent the result is null and the
								// next line throws.
								SceneDevice controllerResponder = allResponderList.findSceneDevice(item);
								
								if(controllerResponder.isController() && !controllerResponder.isResponder())
									totalLinks++;
							}
						}
					}
					
					if(getDeviceInfo)
					{
						GetDeviceInfoListener listener = new GetDeviceInfoListener() {
																																				
							@Override
							public void onStart() {
								
								if(unlinkEventListener != null)
									unlinkEventListener.onBeginUnlinking("Gathering Required Information...");
							}

							@Override
							public void onComplete() {								
								// Clearing the flag before recursing stops startUnlinking from
								// launching another info task and lets the link count run on the
								// second pass.
								getDeviceInfo = false;
								startUnlinking();								
							}							
						};
						
						if(deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
									deviceInfoTask.cancel(false);
									deviceInfoTask = null;
						}
					
						deviceInfoTask = new GetDeviceInfoTask();
												
						// From API 11 onward plain execute runs tasks one at a time, so the thread
						// pool keeps this task from waiting behind other AsyncTasks.
						if (Build.VERSION.SDK_INT >= 11)
							deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);
						else
							deviceInfoTask.execute(listener);		
						
						// The flag is cleared right after launch as well, so a second call while
						// the task runs goes on to the controller steps.
						getDeviceInfo = false;
					}
					else
					{
						// Controllers are handled one per call, each step advancing
						// currentControllerIndex; when all are done the device removal task runs
						// last.
						if(controllers.size() > 0 && currentControllerIndex < controllers.size() && !controllersOnly)
						{
							for(SceneDevice item : controllers) {
								System.out.println("Controller "+currentControllerIndex+": " + item.toString());
							}
							
							currentController = controllers.get(currentControllerIndex);
							currentControllerIndex++;
							
							DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);															
							int iControllerType = info != null ? info.commandType : 0;
							
							if(remove_controllers.findSceneDevice(currentController) != null)
							{							
								System.out.println("Remove Controller From Scene " + currentController.toString());
																											
								// Sensors, controllers with unknown commandType (no info gives 0)
								// and any deviceType other than 3 need the user to act, so the
								// index is stepped back and the same controller is retried after
								// the instructions.
								if(showingInstructions == false && 
							       (currentController.isSensor() || iControllerType == 0) &&
							       currentController.device.deviceType != 3) 
								{
									if(unlinkInteractionListener != null)
									{									
										showingInstructions = true;
										// Stepping the index back makes the next call pick the
										// same controller again, now with showingInstructions set
										// so it goes straight to the task.
										currentControllerIndex--;
										unlinkInteractionListener.showSensorUnlinkInstructions(currentController);
									}
									else
									{
										showingInstructions = true;
										currentControllerIndex--;
										// With no listener to show instructions, the flag is set
										// and the loop goes on at once, so this controller is
										// retried without any user prompt.
										continueUnlinking();
									}
								}
								else
								{
									showingInstructions = false;
									System.out.println("++++ Remove Controller From Scene ++++");
									removeControllerTask = new RemoveControllerFromSceneTask();							
									removeControllerTask.execute((Void[]) null);
								}							
							}
							else if(!remove_responders.isEmpty())
							{															
								System.out.println(currentController.toString() +" / "+showingInstructions+" / "+currentController.isSensor());
								System.out.println(currentController.device.devCat);
								System.out.println(currentController.device.deviceType);
								
								// Unlike the branch above, with no listener this falls through and
								// runs the task at once with showingInstructions left false.
								if(showingInstructions == false && 
										(currentController.isSensor() || iControllerType == 0) &&
									     currentController.device.deviceType != 3)
								{
									if(unlinkInteractionListener != null)
									{									
										showingInstructions = true;
										currentControllerIndex--;
										unlinkInteractionListener.showSensorUnlinkInstructions(currentController);
										// The return is needed so no task starts while the user is
										// reading the instructions; continueUnlinking resumes it.
										return;
									}											
								}
								else
									showingInstructions = false;
								
								removeDeviceFromControllerTask = new RemoveDevicesFromControllerTask();															
								removeDeviceFromControllerTask.execute((Void[]) null);
							}
							else
								continueUnlinking();
						}
						else
						{
							removeDeviceTask = new RemoveDeviceTask();			
							removeDeviceTask.execute((Void[]) null);
						}					
					}					
			}
			
			public void start()
			{
				// The isActive guard stops a second start from running a parallel unlinking pass;
				// only stop clears it.
				if(!isActive)
				{
					isFinished = false;
					isActive = true;
				
					startUnlinking();
				}
			}
			
			public void stop()
			{
				// Waiters are woken before the tasks are cancelled so no thread stays blocked on
				// lockObject after stopping.
				synchronized (lockObject) {		    	
					lockObject.notifyAll();
				}
				
				if(unlinkTask != null && unlinkTask.getStatus() != AsyncTask.Status.FINISHED) {
					unlinkTask.cancel(false);
					unlinkTask = null;
				}					
				
				if(removeDeviceTask != null && removeDeviceTask.getStatus() != AsyncTask.Status.FINISHED) {
					removeDeviceTask.cancel(false);
					removeDeviceTask = null;
				}
					
				if(removeControllerTask != null && removeControllerTask.getStatus() != AsyncTask.Status.FINISHED) {
					removeControllerTask.cancel(false);
					removeControllerTask = null;
				}
												
				if(removeDeviceFromControllerTask != null && removeDeviceFromControllerTask.getStatus() != AsyncTask.Status.FINISHED) {		
					removeDeviceFromControllerTask.cancel(false);
					removeDeviceFromControllerTask = null;
				}
									
				// State is reset before isActive is cleared, so start is not accepted again until
				// the reset is done.
				init(true);
				isActive = false;				
			}
					
			public void cancel()
			{
				stop();
				
				if(cancelListener != null)
					cancelListener.onCanceled();
			}
			
		};
}
