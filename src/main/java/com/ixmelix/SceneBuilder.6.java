package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.ixmelix3.R;

public class SceneBuilder {
    private House house;
    private SceneDevice currentController;
    private SceneDevice currentSceneDevice;
    private DeviceInfoList deviceInfoList;
    private SceneDeviceList remove_responders;
    private OnUnlinkEventListener unlinkEventListener;
    private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener;
    private OnUserInteractionRequiredListener interactionListener;

    // Locking and state control for Saving Scene
    private int totalLinks = 0;
    private int currentLink = 0;
    private boolean isContinueLinking;
    private boolean canContinue;
    private Object lockObject;
    private Handler handler;

    private int indexCurrentDeviceToLinc=0;

    private class SceneDeviceRemover {

        protected boolean unlinkDevice;
        protected boolean failedToUnLink;

        public SceneDeviceRemover() {
            this.unlinkDevice = false;
            this.failedToUnLink = false;
        }

        private class RemoveDevicesFromControllerTask extends AsyncTask<Void, String, String> {
            @SuppressLint("NewApi")
            @Override
            protected void onPreExecute() {
                // A continued run keeps indexCurrentDeviceToLinc and resumes at the responder
                // where it stopped; only a fresh run starts from the first responder. The flag is
                // cleared right after, so each continuation must set it again.
                if(!isContinueLinking) {
                    unlinkDevice = false;
                    indexCurrentDeviceToLinc = 0;
                }
                isContinueLinking = false;
            }

            @Override
            protected String doInBackground(Void... params) {
                Log.d("SceneBuilder", "RemoveDevicesFromControllerTask.doInBackground() called with: params = [" + params + "]");

                int retry=0;
                CommandInfo cmdInfo=null;
                SmartLincManager mgr = SmartLincManager.getInstance();

                System.out.println("Step 0: Current Controller " + currentController.toString());
                for( SceneDevice sceneDevice : remove_responders) {
                    System.out.println("Step 0: Scene Device: " + sceneDevice.toString());
                }

                // remove device as controller
                DeviceInfo tempDeviceInfo = deviceInfoList.findDeviceInfo(currentController.device);
                // 0 (no DeviceInfo found) selects the Ping-only path for the controller; 2 selects
                // the extended command forms.
                int iControlType = 0;

                if(tempDeviceInfo != null) {
                    iControlType = tempDeviceInfo.commandType;
                }

                while(indexCurrentDeviceToLinc < remove_responders.size()) {
                    // if this is a non sensor device, remove the link; else just continue updating the remove_responders list
                    unlinkDevice = false;
                    failedToUnLink = false;
                    currentSceneDevice = remove_responders.get(indexCurrentDeviceToLinc);

                    System.out.println("Step 1: " + currentSceneDevice.toString());
                    // Should not attempt to remove the controller as part of removing responders
                    if(currentSceneDevice.isSensor() || currentSceneDevice.device.ixmelixID.compareToIgnoreCase(currentController.device.ixmelixID) == 0) {
                        indexCurrentDeviceToLinc += 1;
                        continue;
                    }
                    System.out.println("Step 2: " + currentSceneDevice.toString());

                    // up the current link count
                    incrementCurrentLinkCount();
                    String responderName = currentSceneDevice.device.deviceName;
                    if (currentSceneDevice.device.isKeypadDevice()) {
                        responderName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == 21) {
                        responderName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == 24) {
                        responderName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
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
                        // The retry message shows the attempt number out of 3, matching the limit
                        // checked below.
                        publishProgress(TheApp.getInstance().getString(R.string.retryinglink, responderName, retry, 3));
                    } else {
                        publishProgress(TheApp.getInstance().getString(R.string.removinglink, responderName, controllerName,
                                currentLink, totalLinks));
                    }

                    // The index moves forward before any command is sent, so the early
                    // "controller" return and the retry path both rely on it already pointing past
                    // this responder.
                    indexCurrentDeviceToLinc += 1;

                    // send command to set the remove controller in linking mode
                    try {
                        String idToRemove = (currentController.device.ixmelixID).replace(".", "");
                        // put the current controller in unlinking mode
                        if (iControlType == 0) {
                            cmdInfo = new CommandInfo(IxmelixCommand.Ping, idToRemove, "");
                            mgr.sendCommand(house, cmdInfo, true, false);
                        } else if (currentController.device.deviceType == 3) {
                            if (iControlType == 2) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            } else {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            }
                            mgr.sendCommand(house, cmdInfo, false, false);
                        } else if (currentController.device.isKeypadDevice()) {
                            if (iControlType == 2) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            } else {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            }
                            mgr.sendCommand(house, cmdInfo, false, false);
                        } else if (currentController.device.deviceType == 21) {
                            if (iControlType == 2) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            } else {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", currentController.groupNum));
                            }
                            mgr.sendCommand(house, cmdInfo, false, false);
                        } else if (!currentController.isSensor()) {
                            // check for group
                            if (iControlType == 2) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", 0x01));
                            } else {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, idToRemove, String.format("%02X", 0x01));
                            }
                            mgr.sendCommand(house, cmdInfo, false, false);
                        } else {
                            cmdInfo = new CommandInfo(IxmelixCommand.Ping, idToRemove, "");
                            mgr.sendCommand(house, cmdInfo, true, false);
                        }

                        // if there is an error then stop here
                        if (cmdInfo != null && !cmdInfo.succeeded) return "controller";

                        // Short pause between putting the controller and the responder into their
                        // modes.
                        commandWait(300); // wait a bit more

                        // put the responder in auto/manual unlinking mode
                        idToRemove = (currentSceneDevice.device.ixmelixID).replace(".", "");

                        DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                        int iControllerTypeInLinkingMode = 0;

                        if (deviceInfo != null) {
                            iControllerTypeInLinkingMode = deviceInfo.commandType;
                        }

                        switch (iControllerTypeInLinkingMode) {
                            case 1:
                                // put device in unlinking mode
                                if( canLinkGroups(currentSceneDevice) ){
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, idToRemove, String.format("%02X", currentSceneDevice.groupNum));
                                }
                                else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, idToRemove, "");
                                }
                                mgr.sendCommand(house, cmdInfo, true, true);
                                break;

                            case 2:
                                //Enter extended linking mode
                                if( canLinkGroups(currentSceneDevice) ){
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, idToRemove, String.format("%02X", currentSceneDevice.groupNum));
                                }
                                else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode , idToRemove, "");
                                }
                                mgr.sendCommand(house, cmdInfo, true, true);
                                break;

                            // Code 255 behaves like 0: failedToUnLink stays false and control
                            // drops into the manual path.
                            case 255:
                                // no automatic removal; handled like a manual removal below
                                failedToUnLink = false;
                                Log.d("Edit Scene", "Failed Control");
                                // fall through

                            case 0:
                                // stop timer
                                stopTimer();

                                // show responder that needs to be manually removed
                                if (unlinkInteractionListener != null) {
                                    // stop unlinking to wait for the user to manually leave unlinking mode
                                    canContinue = false;

                                    // show the manual unlink prompt after a short delay
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            unlinkInteractionListener.showManualUnlinkMode(currentSceneDevice);
                                        }
                                    }, 100);


                                    try {
                                        synchronized (lockObject) {
                                            // An interrupt or monitor error is only printed, so
                                            // the loop continues as if the user had finished the
                                            // manual step.
                                            lockObject.wait();
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (IllegalMonitorStateException imse) {
                                        imse.printStackTrace();
                                    }

                                    // set the linking mode again
                                    synchronized (lockObject) {
                                        canContinue = true;
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, idToRemove, "");
                                        mgr.getCommandResult(house, cmdInfo, true);
                                    }
                                } else {
                                    // nobody to ask, go on with the next responder
                                    continue;
                                }
                                break;
                        }
                    } catch (CommException e) {
                        e.printStackTrace();

                        // A comm error does not mark the unlink as failed; whether it retries
                        // depends only on cmdInfo.succeeded from the last command sent.
                        failedToUnLink = false;
                    }

                    // cmdInfo here is the last command built in this pass; a responder with no
                    // DeviceInfo or an unlisted commandType leaves the controller's command in
                    // place, so its success decides. A failed pass steps the index and link count
                    // back, waits 1800 ms and retries the same responder, giving up with
                    // "responder" once retry passes 3.
                    if (cmdInfo.succeeded && !failedToUnLink) {
                        retry = 0;
                        commandWait(300); // wait a bit more
                    } else {
                        retry += 1;
                        if (retry > 3) {
                            return "responder";
                        } else {
                            // Undoes the advance made before sending, so the next loop pass
                            // rebuilds the same responder; currentLink is lowered to match because
                            // incrementCurrentLinkCount raises it again on the retry.
                            indexCurrentDeviceToLinc -= 1;
                            currentLink -= 1;
                            commandWait(1800);
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(String... progress) {
                if (unlinkEventListener != null) {
                    unlinkEventListener.onUpdate(progress[0]);
                }
            }

            @SuppressLint("NewApi")
            @Override
            protected void onPostExecute(String error) {
                if (error != null) {
                    Log.d("EditScene",error);
                    if(interactionListener != null) {
                        // Errors are reported only when an interaction listener is set; otherwise
                        // they are just logged.
                        if(error.compareTo("responder") == 0) {
                            deviceFailed(currentSceneDevice, false);
                        } else if(error.compareTo("controller") == 0){
                            deviceFailed(currentController, true);
                        }
                    }
                } else if(unlinkInteractionListener != null) {
                    // Manual unlinking is assumed unless the controller's DeviceInfo has a
                    // positive commandType.
                    boolean manualLink = true;
                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentController.device);
                    if(deviceInfo != null && deviceInfo.commandType > 0) {
                        manualLink = false;
                    }

                    unlinkInteractionListener.onSensorUnlinkComplete(currentController, manualLink);
                } else {
                    // With no unlink interaction listener, a successful run goes straight on to
                    // startUnlinking.
                    startUnlinking();
                }
            }
        }
    }
}
