package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;

public class SceneBuilder {

    private House house;
    private Scene scene;
    private DeviceInfoList deviceInfoList;
    private boolean isContinueLinking;
    private int indexCurrentDeviceToLinc;
    private int currentLink;
    private int totalLinks;
    private int currentControllerIndex;
    private SceneDevice currentController;
    private SceneDevice currentSceneDevice;
    private OnUserInteractionRequiredListener interactionListener;
    private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener;
    private OnUnlinkEventListener unlinkEventListener;

    private Handler handler;
    private boolean canContinue;
    private Object lockObject;

    private class SceneDeviceRemover {
        protected boolean unlinkDevice = false;
        protected boolean failedToUnLink = false;

        private class RemoveControllerFromSceneTask extends AsyncTask<Void, String, String> {
            @Override
            @SuppressLint("NewApi")
            protected void onPreExecute() {
                // When resuming an interrupted pass, the index and the listener notice are left
                // alone so linking picks up at the same device.
                if (!isContinueLinking) {
                    unlinkDevice = false;
                    if (unlinkEventListener != null)
                        unlinkEventListener.onBeginUnlinking("Removing " + currentController.device.deviceName + " from " + scene.sceneName);
                    indexCurrentDeviceToLinc = 0;
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                CommandInfo cmdInfo = null;
                SmartLincManager mgr = SmartLincManager.getInstance();
                // An empty scene has nothing to unlink; returning null is handled as success in
                // onPostExecute.
                if (scene.devices.size() == 0) {
                    return null;
                }
                int iControllerType = 0;
                DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);
                if (info != null)
                    iControllerType = info.commandType;

                int retry = 0;
                // Resumable walk over scene.devices: indexCurrentDeviceToLinc persists across task
                // runs (onPreExecute resets it only when not continuing), and every branch below
                // must advance it or the loop never ends.
                while (indexCurrentDeviceToLinc < scene.devices.size()) {
                    currentSceneDevice = scene.devices.get(indexCurrentDeviceToLinc);
                    unlinkDevice = false;
                    failedToUnLink = false;
                    // Sensors and the controller's own entry are skipped; IDs are compared
                    // case-insensitively because the same ID may appear in different letter case.
                    if (!currentSceneDevice.isSensor() && currentSceneDevice.device.ixmelixID.compareToIgnoreCase(currentController.device.ixmelixID) != 0) {
                        if (currentSceneDevice.isResponder()) {
                            // The index and the link counter move forward before the attempt, so
                            // the progress text shows the link being worked on (for example 2 of
                            // 5).
                            indexCurrentDeviceToLinc++;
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
                            // On a retry the message shows the attempt number out of the fixed
                            // limit of 3.
                            if (retry > 0)
                                publishProgress(TheApp.getInstance().getString(R.string.retryinglink, responderName, retry, 3));
                            else
                                publishProgress(TheApp.getInstance().getString(R.string.removinglink, responderName, controllerName, currentLink, totalLinks));
                            try {
                                String controllerId = currentController.device.ixmelixID.replace(".", "");
                                // A commandType of 0 means no command support is known, so the
                                // controller is only pinged; the responder branch below then
                                // decides between automatic and manual handling.
                                if (iControllerType == 0) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.Ping, controllerId, "");
                                    mgr.sendCommand(house, cmdInfo, true, false);
                                } else if (currentController.device.deviceType == 3) {
                                    if (iControllerType == 2) {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    } else {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    }
                                    mgr.sendCommand(house, cmdInfo, false, false);
                                } else if (currentController.device.isKeypadDevice()) {
                                    if (iControllerType == 2) {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    } else {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    }
                                    mgr.sendCommand(house, cmdInfo, false, false);
                                } else if (currentController.device.deviceType == 21) {
                                    if (iControllerType == 2) {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    } else {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", currentController.groupNum));
                                    }
                                    mgr.sendCommand(house, cmdInfo, false, false);
                                } else if (!currentController.isSensor()) {
                                    if (iControllerType == 2) {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", 1));
                                    } else {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterUnlinkingModeWithGroup, controllerId, String.format("%02X", 1));
                                    }
                                    mgr.sendCommand(house, cmdInfo, false, false);
                                } else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.Ping, controllerId, "");
                                    mgr.sendCommand(house, cmdInfo, true, false);
                                }
                                // The responder step runs only after the controller command
                                // succeeded; otherwise the whole removal stops with "controller"
                                // and no retry.
                                if (cmdInfo != null && cmdInfo.succeeded) {
                                    String deviceId = currentSceneDevice.device.ixmelixID.replace(".", "");
                                    // Short pause between putting the controller in unlinking mode
                                    // and addressing the responder.
                                    commandWait(500);
                                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                                    int deviceType = 0;
                                    if (deviceInfo != null)
                                        deviceType = deviceInfo.commandType;
                                    failedToUnLink = false;

                                    switch (deviceType) {
                                        case 1:
                                        {
                                            if (canLinkGroups(currentSceneDevice)) {
                                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, deviceId, String.format("%02X", currentSceneDevice.groupNum));
                                            } else {
                                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceId, "");
                                            }
                                            mgr.sendCommand(house, cmdInfo, true, true);
                                        }
                                        break;
                                        case 2:
                                            if (canLinkGroups(currentSceneDevice)) {
                                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, deviceId, String.format("%02X", currentSceneDevice.groupNum));
                                            } else {
                                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceId, "");
                                            }
                                            mgr.sendCommand(house, cmdInfo, true, true);
                                            break;
                                        case 0:
                                        case 255:
                                            failedToUnLink = false;
                                            //Show manual unlinking mode and wait for the user
                                            stopTimer();
                                            if (unlinkInteractionListener != null) {
                                                // The worker thread blocks on lockObject until the
                                                // UI side notifies it after the user acts;
                                                // canContinue stays false while waiting. The dialog
                                                // is posted through the handler because this runs
                                                // off the UI thread.
                                                canContinue = false;
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unlinkInteractionListener.showManualUnlinkMode(currentSceneDevice);
                                                    }
                                                }, 100);
                                                try {
                                                    synchronized (lockObject) {
                                                        // An interrupt or a monitor error is only logged, so
                                                        // the flow carries on as if the user had finished.
                                                        lockObject.wait();
                                                    }
                                                } catch (InterruptedException error) {
                                                    error.printStackTrace();
                                                } catch (IllegalMonitorStateException ex) {
                                                    ex.printStackTrace();
                                                }
                                                synchronized (lockObject) {
                                                    canContinue = true;
                                                    // After manual unlinking, the result of the device's
                                                    // linking-mode command is read back so
                                                    // cmdInfo.succeeded reflects what the hub saw.
                                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceId, "");
                                                    mgr.getCommandResult(house, cmdInfo, true);
                                                }
                                            } else {
                                                // With no listener to show manual mode, the device
                                                // is simply moved past: the index was already
                                                // advanced, so continue goes to the next device
                                                // without the retry or wait logic.
                                                continue;
                                            }
                                            break;
                                        default:
                                            break;
                                    }


                                } else {
                                    return "controller";
                                }
                            } catch (CommException e) {
                                e.printStackTrace();
                                failedToUnLink = true;
                            }
                            // A failed responder is retried by stepping indexCurrentDeviceToLinc
                            // and currentLink back one, undoing the increments made at the top of
                            // the responder branch; after the third retry (retry reaches 4) the
                            // task gives up with "responder".
                            if (cmdInfo == null || !cmdInfo.succeeded || failedToUnLink) {
                                retry++;
                                if (retry > 3) {
                                    return "responder";
                                } else {
                                    // Stepping back re-selects the same responder on the next
                                    // pass, so retry keeps counting against that device rather
                                    // than the next one.
                                    indexCurrentDeviceToLinc--;
                                    currentLink--;
                                    commandWait(1800);
                                }
                            } else {
                                // A success clears the retry counter so each responder gets its
                                // own three retries.
                                retry = 0;
                                commandWait(300);
                            }
                        } else {
                            //Not a responder in this scene
                            indexCurrentDeviceToLinc++;
                        }

                    } else {
                        //Sensors and the controller itself are skipped
                        indexCurrentDeviceToLinc++;
                    }
                }
                // Only once every responder has been handled is the controller dropped from the
                // scene. Keypads keep their controller flag, since other buttons may still control
                // scenes.
                if (currentControllerIndex >= 0) {
                    if (!currentController.device.isKeypadDevice())
                        currentController.setController(false);
                    removeDeviceFromScene(currentController);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                if (unlinkEventListener != null)
                    unlinkEventListener.onUpdate(values[0]);
            }

            @Override
            @SuppressLint("NewApi")
            protected void onPostExecute(String result) {
                // A non-null result names which side failed; a null result means the removal
                // finished.
                if (result != null) {
                    Log.d("EditScene", result);
                    if (interactionListener != null) {
                        boolean devIsController;
                        SceneDevice devFailed = null;
                        if (result.compareTo("responder") == 0) {
                            devFailed = currentSceneDevice;
                            devIsController = false;
                            deviceFailed(devFailed, devIsController);

                        } else if (result.compareTo("controller") == 0) {
                            devFailed = currentController;
                            devIsController = true;
                            deviceFailed(devFailed, devIsController);

                        }

                    }
                } else {
                    // With a manual-unlink listener, completion is reported to it, and isManual is
                    // true unless the controller has a known command type above 0; otherwise
                    // unlinking starts directly.
                    if (unlinkInteractionListener != null) {
                        boolean isManual = true;
                        DeviceInfo di = deviceInfoList.findDeviceInfo(currentController.device);
                        if (di != null && di.commandType > 0) {
                            isManual = false;
                        }
                        unlinkInteractionListener.onSensorUnlinkComplete(currentController, isManual);

                    } else {
                        startUnlinking();
                    }
                }


            }
        }


        private class UnlinkTask extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                failedToUnLink = false;
                stopTimer();
                startTimer();
            }

            @Override
            protected String doInBackground(Void... params) {
                String deviceId = null;
                boolean devideIdReceived = false;
                if (house == null || scene == null)
                    return null;

                SmartLincManager.getInstance();
                try {
                    SmartLincCommandFactory.exitLinkMode(house);
                    SmartLincCommandFactory.unlinkSceneDevice(house, scene.group);
                    failedToUnLink = false;
                    unlinkDevice = false;

                    // Polls once a second until the hub reports a device ID, or until the task is
                    // cancelled; the timer started in onPreExecute is the only other bound on how
                    // long this runs.
                    do {
                        if (isCancelled())
                            return null;
                        // Only hubType 1 reports the unlinked device in its link status; newer
                        // hubs (hubType above 1) are taken to have unlinked currentSceneDevice
                        // without confirmation.
                        if (house.hubType == 1) {
                            deviceId = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house, 20);
                            // A reported ID counts only if it is exactly six characters, the
                            // dot-free form of an ID.
                            if (!StringUtil.isEmpty(deviceId) && deviceId.length() == 6) {
                                devideIdReceived = true;
                                if (currentSceneDevice != null) {
                                    // The comparison uses the stored ixmelixID as is, so it
                                    // matches only when that value has no dots.
                                    if (currentSceneDevice.device.ixmelixID.compareToIgnoreCase(deviceId) == 0) {
                                        SceneDevice found = currentSceneDevice;
                                        unlinkDevice = true;
                                        failedToUnLink = false;
                                    }
                                } else {
                                    failedToUnLink = true;
                                }
                            }
                        } else if (house.hubType > 1) {
                            // Assumes currentSceneDevice is set on these hubs; the value is
                            // returned as the task result.
                            deviceId = currentSceneDevice.device.ixmelixID;
                            unlinkDevice = true;
                            failedToUnLink = false;
                            devideIdReceived = true;
                        }
                        if (isCancelled())
                            return null;
                        if (!devideIdReceived) {
                            try {
                                Thread.sleep(1000); //1sec
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } while (!devideIdReceived);

                } catch (CommException e) {
                    Log.e("LinkingTask - Exception", e.getMessage());
                }
                // After a CommException the result may be null or a partial ID; onPostExecute
                // relies on unlinkDevice instead of this value.
                return deviceId;
            }

            @Override
            protected void onPostExecute(String result) {
                stopTimer();
                // Success is judged only by whether the expected device was confirmed during
                // polling.
                if (!unlinkDevice) {
                    failedToUnLink = true;
                }
            }
        }


    }
}
