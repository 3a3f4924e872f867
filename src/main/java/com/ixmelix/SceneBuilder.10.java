package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.SceneDeviceUtil;

import java.util.ArrayList;

public class SceneBuilder{

    private enum LinkingStatus {
        LINKING,
        UPDATING,
        UNLINKING,
        FINISHED
    }

    private OnUserInteractionRequiredListener interactionListener;
    private OnLinkEventListener linkEventListener;

    private DeviceInfoList deviceInfoList;
    public final SceneDeviceList sceneDevices;

    private House house;
    private Scene scene;

    private SceneDeviceList new_responders;
    private SceneDeviceList new_controllers;
    private SceneDeviceList update_controllers;
    private SceneDeviceList update_responders;

    private ArrayList<WebDataItem> updateItems;

    private SceneDeviceList skipped_items;
    private int indexCurrentDeviceToLinc;
    private boolean canContinue;
    private SceneDevice currentSceneDevice;
    private int currentControllerIndex;
    private SceneDevice currentController;

    private Object lockObject;
    private Handler handler;

    private boolean doneLinking;
    private boolean isContinueLinking;
    private int totalLinks;
    private int currentLink;

    private LinkingStatus status;
    private boolean showingInstructions;

    private LinkVerifier linkVerifier;

    private class CreateSceneControllerTask extends AsyncTask<Void, String, String> {
        public SceneDeviceList local_devices;

        public CreateSceneControllerTask(){
            this.local_devices = new SceneDeviceList();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            // A continued run keeps indexCurrentDeviceToLinc and doneLinking so linking resumes
            // after the last handled responder; a fresh run starts from the first device.
            if(!isContinueLinking) {
                doneLinking = false;
                indexCurrentDeviceToLinc = 0;
            }

            // While updating, a controller that is new or already being updated sees all scene
            // devices with the new and updated responders replaced in; any other controller sees
            // only the new and updated responders.
            if(status == LinkingStatus.UPDATING) {
                if(update_controllers.findSceneDevice(currentController) != null ||
                   new_controllers.findSceneDevice(currentController) != null) {
                    // local_devices is the scene's own list here, so replaceSceneDevices changes
                    // scene.devices as well.
                    local_devices = scene.devices;
                    local_devices.replaceSceneDevices(new_responders);
                    local_devices.replaceSceneDevices(update_responders);
                } else {
                    local_devices.replaceSceneDevices(new_responders);
                    local_devices.replaceSceneDevices(update_responders);
                }
            } else {
                // This is the shared sceneDevices list, so the responders added below stay in it
                // for later controllers.
                local_devices = sceneDevices;
                for(SceneDevice item: scene.devices) {
                    if(local_devices.findSceneDevice(item.device.ixmelixID, item.groupNum) == null) {
                        // Only responders missing from the list are added: every one for an
                        // initial link, only unlinked ones for an update.
                        if(!item.isResponder()) continue;
                        if(status == LinkingStatus.LINKING){
                            local_devices.add(item); // ADD EVERY DEVICE FOR INITIAL LINK
                        } else {
                            if(!item.linked) local_devices.add(item); // JUST ADD UNLINKED DEVICES FOR UPDATES
                        }
                    }
                }

            }

            isContinueLinking = false;

            if(linkEventListener != null) {
                linkEventListener.onBeginLinking("Adding "
                        + currentController.device.deviceName + " to "
                        + scene.sceneName + " ( "
                        + String.valueOf(currentLink == 0 ? 1 : currentLink)
                        + " of "+ String.valueOf(totalLinks) + " )");
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            Log.d("SceneBuilder", "CreateSceneControllerTask.doInBackground() called with: " + "params = [" + params + "]");

            int retry = 0;
            boolean enginePending = false;


            CommandInfo cmdInfo = null;
            SmartLincManager mgr = SmartLincManager.getInstance();

            // Nothing to link: returning null lets onPostExecute treat the controller as done.
            if(local_devices.size() == 0)
                return null;

            int iControlType = 0; // Controller command type
            String controllerDeviceID;

            DeviceInfo controllerInfo = deviceInfoList.findDeviceInfo(currentController.device.ixmelixID);
            if (controllerInfo != null)
                iControlType = controllerInfo.commandType;



            // A controller group not yet stored is created or updated first; it stays in
            // updateItems only if that call throws, and then the task ends with null.
            if(SceneDeviceUtil.supportsMultipleGroups(currentController)) {
                DeviceGroup group = currentController.device.getDeviceGroup(currentController.groupNum);
                if(group == null) {
                    group = currentController.device.addGroup(currentController.groupNum);
                    updateItems.add(group);
                    try {
                        if(group.ID > 0)
                            group.update();
                        else
                            group.create();
                        updateItems.remove(group);
                    } catch (Exception e) {
                        return null;
                    }
                }
            }

            controllerDeviceID = currentController.device.ixmelixID.replace(".","");

            linkVerifier.setController(currentController);

            // The index is advanced inside the body, never in the header, because several retry
            // paths step it back by one so the same responder is tried again on the next pass.
            for (; indexCurrentDeviceToLinc < local_devices.size(); ) {
                boolean setRampRate = false;

                // If cancelled don't do any processing, quit
                if(isCancelled()){
                    return null;
                }

                try {
                    SceneDevice scene_device = local_devices.get(indexCurrentDeviceToLinc);

                    // Skip non-responders, the controller itself, group 0, sensors and skipped devices
                    if(!scene_device.isResponder()
                            || scene_device.device.ixmelixID.compareToIgnoreCase(currentController.device.ixmelixID) == 0
                            || scene_device.groupNum == 0 || scene_device.device.isSensor()
                            || skipped_items.findSceneDevice(scene_device) != null) {
                        ++indexCurrentDeviceToLinc;
                        continue;
                    }

                    // The link counter rises once per attempted responder; each failure path
                    // decrements currentLink so a retry does not count the same link twice.
                    incrementCurrentLinkCount();

                    currentSceneDevice = scene_device;
                    // Advanced before any command is sent, so every retry path below must
                    // decrement it to revisit this responder; the field persists across task runs,
                    // letting a continued run resume at the next device.
                    ++indexCurrentDeviceToLinc;

                    //UI Section
                    String deviceName = currentSceneDevice.device.deviceName;

                    if (currentSceneDevice.device.isKeypadDevice()) {
                        deviceName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == 21) {
                        deviceName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == 24) {
                        deviceName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
                    }

                    String controllerName = currentController.device.deviceName;
                    if (currentController.device.isKeypadDevice()) {
                        controllerName += " " + GroupUtil.getStaticKeypadButtonName(currentController.device.configuredGroups, currentController.groupNum);
                    } else if (currentController.device.deviceType == 21) {
                        controllerName += " " + GroupUtil.getDualOutletDefaultGroupName(currentController.groupNum);
                    } else if (currentController.device.deviceType == 24) {
                        controllerName += " " + GroupUtil.getSirenDefaultGroupName(currentController.groupNum);
                    }

                    if (retry > 0) {
                        publishProgress(TheApp.getInstance().getString(R.string.retryinglink, deviceName, retry, 3));
                    } else {
                        publishProgress(TheApp.getInstance().getString(R.string.addinglink, deviceName, controllerName,
                                currentLink == 0 ? 1 : currentLink, totalLinks));
                    }

                    linkVerifier.setResponder(currentSceneDevice);
                    linkVerifier.getResponderDelta();

                    String deviceID = currentSceneDevice.device.ixmelixID.replace(".", "");

                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                    int iDeviceType = 0; // Responder command type
                    if (deviceInfo != null) {
                        iDeviceType = deviceInfo.commandType;
                    }

                    // -1 marks a ramp rate not yet known, whether or not the device has a
                    // DeviceInfo entry.
                    final int rampRate = deviceInfo != null ? deviceInfo.rampRate : -1;

                    // Ramp rate not known yet: read it from the device
                    if (rampRate == -1) {
                        if (iDeviceType > 0) {
                            // The ramp rate is read only for group 1 of a device with a known
                            // command type; iDeviceType > 0 implies deviceInfo is not null here.
                            if (currentSceneDevice.groupNum == 1) {
                                cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, deviceID, 1); // Get Ramp Rate
                                mgr.sendCommand(house, cmdInfo, true, false);
                                int rampRateValue = cmdInfo.result1;
                                deviceInfo.loadExtendedGet(cmdInfo, sceneDevices);
                                deviceInfo.commandType = iDeviceType;
                                commandWait(500);
                            }
                        }
                    }

                    //Controller Linking
                    boolean controllerLinked = false;
                    int controlRetry = 0;
                    // Up to three attempts to put the controller into linking mode, pausing 1800
                    // ms between failures and 800 ms after success so the device settles before
                    // the responder is addressed.
                    while(controlRetry < 3) {
                        controllerLinked = linkVerifier.getControllerDelta();

                        if (currentController.device.deviceType == 3) {
                            if (iControlType != 0) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, controllerDeviceID, String.format("%02X", currentController.groupNum));
                                mgr.sendCommand(house, cmdInfo, true, true);
                                commandWait(1500);
                                controllerLinked = cmdInfo.succeeded;
                            }
                        } else if (!currentController.isSensor()) {
                            if (iControlType != 0) {
                                int groupNum = 1;

                                // Only keypads and type 21 devices link by their own group; every
                                // other controller uses group 1.
                                if (currentController.device.isKeypadDevice() || (currentController.device.deviceType == 21)) {
                                    groupNum = currentController.groupNum;
                                }

                                switch (iControlType) {
                                    case 1:
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, controllerDeviceID, String.format("%02X", groupNum));
                                        mgr.sendCommand(house, cmdInfo, true, true); // CONTROLLER
                                        break;
                                    case 2:
                                    case 255:
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, controllerDeviceID, String.format("%02X", groupNum));
                                        mgr.sendCommand(house, cmdInfo, true, true); // CONTROLLER
                                        break;
                                }

                                commandWait(1500);
                                controllerLinked = cmdInfo.succeeded;
                            }
                        }

                        // A delta on the controller from the verifier means it linked to some
                        // other responder; on the third try the whole controller is given up and
                        // marked linked so the builder moves past it instead of retrying forever.
                        if (linkVerifier.controllerLinked()) {
                            controllerLinked = false;
                            if (controlRetry == 2) {
                                linkVerifier.fixAllDevices();
                                currentController.linked = true;
                                Log.d("Scene", "Controller Link Cannot Be Created, Skip This Controller");
                                return null;
                            } else {
                                linkVerifier.fixPreviousDevices();
                                Log.d("Scene", "Controller Linked to Another Responder");
                            }
                        }

                        if (controllerLinked == true) {
                            commandWait(800);
                            break;
                        } else {
                            controlRetry++;
                            commandWait(1800);
                        }
                    }

                    // Still Unable to Create the Controller Link
                    if (!controllerLinked) {
                        return "controller";
                    }

                    // Runs each iteration after the controller is in linking mode; enginePending
                    // is consumed here and cleared so it only applies to the one repeated pass.
                    boolean userMarkedLinked = prelinkingDeviceSetup(mgr, scene_device, deviceInfo, enginePending);
                    enginePending = false;


                    final String devicename = scene_device.device.deviceName;

                    switch (iDeviceType) {
                        case 0: // Manual linking by the user
                        {
                            if (interactionListener != null) {
                                canContinue = false;
                                final SceneDevice sceneDevice = scene_device;
                                // The dialog is posted to the handler's thread, since the UI
                                // cannot be shown from doInBackground; the 100 ms delay lets this
                                // thread reach wait() first.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(interactionListener != null)
                                            interactionListener.showManualLinkMode(SceneBuilder.this, sceneDevice);
                                    }
                                }, 100);
                                // The background thread blocks here until the UI side calls notify
                                // on lockObject after the user finishes manual linking; an
                                // interrupt only logs and carries on to the link command.
                                try {
                                    synchronized (lockObject) {
                                        lockObject.wait();
                                    }
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                } catch (IllegalMonitorStateException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Holding lockObject while sending keeps a UI-side notify from
                            // interleaving with the command.
                            synchronized(lockObject) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
                                mgr.getCommandResult(house, cmdInfo, true);
                            }
                            canContinue = true;
                            if (!cmdInfo.succeeded) {
                                return "responder";
                            }
                        }break;

                        case 1:
                        {
                            boolean loopAgain = false;
                            if (canContinue && !userMarkedLinked) {
                                // First pass for a command type 1 responder without a user mark:
                                // step the index back and set enginePending so the next iteration
                                // re-runs setup for the same device, then verify the link before
                                // moving on.
                                --indexCurrentDeviceToLinc;
                                enginePending = true;
                                canContinue = false;
                                loopAgain = true;
                            } else {
                                enginePending = false;
                                canContinue = false;

                                if (interactionListener != null) {
                                    if (currentSceneDevice.groupNum == 1 && !scene_device.device.isRelayDevice()) {
                                        linkVerifier.getResponderDelta();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                interactionListener.showTapOnLevel(SceneBuilder.this, devicename);
                                            }
                                        }, 100);
                                        try {
                                            synchronized (lockObject) {
                                                lockObject.wait();
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        } catch (IllegalMonitorStateException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                canContinue = true;
                            }

                            synchronized(lockObject) {
                                if(canLinkGroups(currentSceneDevice)) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum)); //RESPONDER
                                } else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
                                }
                                mgr.sendCommand(house, cmdInfo, true, true);
                            }
                            commandWait(1000);
                            if(loopAgain) {
                                // retry rises to at most 3 here; once it reaches 3 the flags are
                                // left as they are and the loop moves on through the normal path
                                // with this responder.
                                if(!verifyLink() && retry < 3) {
                                    retry++;
                                    enginePending = false;
                                    canContinue = true;
                                }
                                continue;
                            }
                        }break;

                        case 255:
                        {
                            Log.d("AdjustSceneMembers", "Failed Control");
                        }
                        // fall through
                        case 2:
                        {
                            if(canLinkGroups(currentSceneDevice)) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum)); //RESPONDER
                            } else {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
                            }
                            mgr.sendCommand(house, cmdInfo, true, true);
                            commandWait(1000);
                        }break;

                        default:
                            break;
                    }
                    //END Responder Linking


                    commandWait(1000);


                    // RAMP RATE
                    if(setRampRate)
                    {
                        if (scene_device.groupNum == 1) {
                            if (deviceInfo != null) {
                                String rampRateCommand = String.format("%02X%02X%02X", 1, 5, deviceInfo.rampRate);
                                CommandInfo updateRampRate = new CommandInfo(IxmelixCommand.ExtendedSet, deviceID, rampRateCommand);
                                mgr.sendCommand(house, updateRampRate, true, false);
                                commandWait(500);
                            }
                        }
                    }

                    // cmdInfo holds the last command sent, the responder's link command except
                    // when the controller loop sent the most recent one.
                    boolean success = cmdInfo.succeeded;

                    // A failed responder command is retried three times: with retry starting at 0,
                    // the fourth failure (retry becomes 4) ends the task with "responder".
                    if (!success) {
                        retry++;
                        if (retry > 3) {
                            return "responder";
                        }
                        --indexCurrentDeviceToLinc;
                        --currentLink;
                        commandWait(1800);
                        continue;
                    } else {
                        // A success reached only after the third retry is still reported as a
                        // responder failure, so a link that needed every retry is handed to
                        // deviceFailed.
                        if (retry >= 3) {
                            return "responder";
                        }
                        else {
                            if(!verifyLink()) {
                                if(retry < 3) {
                                    retry++;
                                    --indexCurrentDeviceToLinc;
                                    commandWait(1800);
                                    continue;
                                }
                            }
                        }
                        // Reset after a verified link so each responder gets its own three
                        // retries.
                        retry = 0; //Restore
                        commandWait(1000);
                    }
                } catch (CommException e) {
                    return "Failed to communicate with Hub.";
                }

                // Reached only after a verified or given-up responder, never on the continue
                // paths.
                linkVerifier.exitLinkingMode(LinkVerifier.LinkVerifierDevice.CURRENT_RESPONDER);
            }

            linkVerifier.exitLinkingMode(LinkVerifier.LinkVerifierDevice.CURRENT_CONTROLLER);


            currentController.linked = true;
            commandWait(1800);

            return null;
        }

        /**
         * Returns false when the verifier reports code 1, 2 or 3, undoing the partial links and
         * taking back the counted link; any other code counts as linked.
         */
        private boolean verifyLink() {
            boolean devicesDidLink = true;

            Log.d("SceneBuilder", "verifyLink() called with: ");
            int deviceState = linkVerifier.devicesDidLink();
            if(deviceState == 1) {
                Log.d("Scene", "Controller Did Not Link");
                linkVerifier.fixAllDevices();
                --currentLink;
                devicesDidLink = false;
            } else if(deviceState == 2) {
                Log.d("Scene", "Responder Did Not Link");
                linkVerifier.fixPreviousDevices();
                linkVerifier.exitLinkingMode(LinkVerifier.LinkVerifierDevice.CURRENT_RESPONDER);
                --currentLink;
                devicesDidLink = false;
            } else if(deviceState == 3) {
                Log.d("Scene", "Controller and Responder Did Not Link");
                linkVerifier.fixCurrentDevices();
                --currentLink;
                devicesDidLink = false;
            }
            return devicesDidLink;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            //Progress Update
            if(linkEventListener != null) {
                linkEventListener.onUpdateLinking(values[0]);
            }
            Log.d("SceneBuilder", "CreateSceneControllerTask.onProgressUpdate: " +  values[0]);
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPostExecute(final String result) {
            // On a failure tag the task stops without setting doneLinking; deviceFailed decides
            // whether the count is rolled back and the device marked unlinked.
            if(result != null) {
                if(result.compareToIgnoreCase("controller") == 0) {
                    if(deviceFailed(currentController, true)) {
                        --currentLink;
                        currentController.linked = false;
                        showingInstructions = true;
                    }
                    return;
                }
                if(result.compareToIgnoreCase("responder") == 0) {
                    if(deviceFailed(currentSceneDevice, false)) {
                        --currentLink;
                        currentSceneDevice.linked = false;
                    }
                    return;
                }
            }

            doneLinking = true;

            int iControllerType = 0;
            DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);
            if (info != null)
                iControllerType = info.commandType;

            // Any other non-null result, such as the hub communication message, steps
            // currentControllerIndex back so the same controller is retried after the
            // instructions.
            if(result != null) {
                Log.d("AdjustSceneMembers", "Failed to Add To Controller - " + result);
                if (interactionListener != null) {
                    showingInstructions = true;
                    --currentControllerIndex;
                    interactionListener.showSensorInstructions(SceneBuilder.this, currentController);
                }
            }
            else if ((currentController.isSensor() && currentController.device.deviceType != 3) || (iControllerType <= 0)) {
                currentController.linked = true;
                indexCurrentDeviceToLinc = 0;

                if (linkEventListener != null) {
                    linkEventListener.onControllerLinkComplete(currentController, true);
                } else {
                    continueLinking();
                }
            } else {
                currentController.linked = true;
                indexCurrentDeviceToLinc = 0;

                if (linkEventListener != null) {
                    linkEventListener.onControllerLinkComplete(currentController, false);
                } else {
                    continueLinking();
                }
            }
        }
    }

}
