package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.ixmelix3.R;

public class SceneBuilder {
    private static enum LinkingStatus{
        LINKING,
        UPDATING,
        UNLINKING,
        FINISHED,
    }

    private House house;
    private Scene scene;
    private DeviceInfoList deviceInfoList;
    public final SceneDeviceList sceneDevices;
    private SceneDeviceList update_responders;
    private SceneDeviceList new_responders;
    private SceneDeviceList new_controllers;

    private SceneDeviceList skipped_items;

    private boolean doneLinking;

    private boolean isContinueLinking;
    private int indexCurrentDeviceToLinc;
    private LinkingTask linkTask;
    private int currentLink;
    private int totalLinks;

    private SceneDevice currentSceneDevice;
    private LinkingStatus status;

    private OnUserInteractionRequiredListener interactionListener;
    private OnLinkEventListener linkEventListener;

    private boolean canContinue;
    private Object lockObject;
    private Handler handler;

    @SuppressLint("NewApi")
    private class CreateSceneTask extends AsyncTask<Void, String, String> {

        SceneDeviceList local_devices = new SceneDeviceList();
        SceneDeviceList all_devices = new SceneDeviceList();

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            doneLinking = false;
            // When continuing an earlier run, the saved index is kept so linking resumes where it
            // stopped. The flag is cleared right away, so only this run resumes.
            if (isContinueLinking == false) {
                indexCurrentDeviceToLinc = 0;
            }
            isContinueLinking = false;

            // all_devices starts as the scene's stored members, with any entry also in
            // sceneDevices replaced by that newer version.
            all_devices.addAll(scene.devices);
            for (SceneDevice item : sceneDevices) {
                all_devices.replaceSceneDevice(item);
            }

            // When updating, only new responders, changed responders and keypad controllers are
            // linked, not the whole scene.
            if (status == LinkingStatus.UPDATING) {
                local_devices.addAll(new_responders);
                for (SceneDevice item : update_responders) {
                    local_devices.replaceSceneDevice(item);
                }
                for (SceneDevice item : new_controllers) {
                    if (item.device.isKeypadDevice() && item.device.isController()) {
                        local_devices.replaceSceneDevice(item);
                    }
                }
            } else {
                // Here local_devices becomes the same list object as all_devices, not a copy.
                local_devices = all_devices;
            }
            if (linkEventListener != null && status == LinkingStatus.LINKING) {
                linkEventListener.onBeginLinking("Adding Devices");
            }
        }

        private void startLinkingTask() {
            Log.d("SceneBuilder", "CreateSceneTask.startLinkingTask() called with: " + "");
            // An unfinished earlier linking task is cancelled so only one runs at a time. It is
            // cancelled without interrupting its thread.
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
            linkTask = new LinkingTask();
            // On Honeycomb and later, plain execute() runs AsyncTasks one at a time. Because this
            // task blocks while waiting for links, the linking task must run on the thread pool to
            // make progress alongside it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                linkTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                linkTask.execute();
            }
        }

        @SuppressLint("NewApi")
        @Override
        protected String doInBackground(Void... params) {
            Log.d("SceneBuilder", "CreateSceneTask.doInBackground() called with: " + "params = [" + params + "]");
            int retry = 0;
            boolean ignoreEngine = false;
            CommandInfo cmdInfo = null;
            SmartLincManager mgr = SmartLincManager.getInstance();

            // With nothing to link, returning null makes onPostExecute mark linking done and call
            // continueLinking.
            if (this.local_devices.size() == 0) {
                return null;
            }

            startLinkingTask();

            while (indexCurrentDeviceToLinc  < this.local_devices.size()) {

                // A retry starts a fresh linking task for the new attempt.
                if (retry > 0) {
                    startLinkingTask();
                }

                try { Thread.sleep(300); }
                catch (Exception ex) {}

                stopTimer();

                if (isCancelled() == true) return null;
                try {

                    SceneDevice scene_device = local_devices.get(indexCurrentDeviceToLinc);
                    System.out.println("Scene Device Count: " + local_devices.size() + " - "  + scene_device.groupNum + " - " + indexCurrentDeviceToLinc);

                    // Entries are skipped if they are not keypads and not non-sensor responders,
                    // if they use group 0, or if they are already in skipped_items.
                    if( !(scene_device.device.isKeypadDevice() ||
                            (scene_device.isResponder() && !scene_device.isSensor())) ||
                            scene_device.groupNum == 0 ||
                            skipped_items.findSceneDevice(scene_device) != null) {
                        // skip non-keypad devices that are not responders, group 0 entries and skipped items
                        indexCurrentDeviceToLinc++;
                        retry = 0;
                        continue;
                    }
                    // Entries that pass the first check but fail this one are stepped over with
                    // the retry count reset.
                    if ((scene_device.groupNum == 1 && scene_device.device.isKeypadDevice() && scene_device.roleMask > 0) ||
                            (scene_device.isResponder() && !scene_device.linked && scene_device.groupNum != 0) ||
                            ((scene_device.device.isKeypadDevice() || scene_device.isResponder())
                                    && scene_device.groupNum != 0 && !scene_device.isSensor())) {
                        incrementCurrentLinkCount();
                        currentSceneDevice = scene_device;

                        //publish current update
                        String deviceName = currentSceneDevice.device.deviceName;
                        if( currentSceneDevice.device.isKeypadDevice() ) {
                            deviceName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                        } else if (currentSceneDevice.device.deviceType == 0x15) {
                            deviceName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                        } else if (currentSceneDevice.device.deviceType == 0x18) {
                            deviceName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
                        }
                        if (retry > 0) {
                            publishProgress(TheApp.getInstance().getString(R.string.retryinglink, deviceName, retry, 3));
                        }  else {
                            // currentLink is shown as 1 when it is still 0, so the first message
                            // never reads "0 of n".
                            publishProgress(TheApp.getInstance().getString(R.string.addinglink, deviceName, scene.sceneName, currentLink == 0 ? 1 : currentLink,  totalLinks));
                        }
                        // The index moves past this device before the commands are sent. Retry
                        // paths decrement it to come back.
                        indexCurrentDeviceToLinc++;

                        // The Ixmelix ID is sent without its dots.
                        String deviceID = currentSceneDevice.device.ixmelixID.replace(".", "");
                        int group = scene.group;
                        commandWait(500);

                        DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                        int commandType = 0;
                        if (deviceInfo != null) {
                            commandType = deviceInfo.commandType;
                        }

                        int oldRampRate = deviceInfo.rampRate;
                        // The ramp rate is read once with an extended get, only for group 1 of a
                        // device with a command type, and only while it is still unknown (-1).
                        if(oldRampRate == -1 && commandType > 0 && currentSceneDevice.groupNum == 1) {
                            cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, deviceID, 1);
                            mgr.sendCommand(house, cmdInfo, true, false);
                            oldRampRate = cmdInfo.result1;
                            deviceInfo.loadExtendedGet(cmdInfo, all_devices);
                            deviceInfo.commandType = commandType;
                            commandWait(300);
                        }

                        boolean linkingWithoutSet = prelinkingDeviceSetup(mgr, scene_device, deviceInfo, ignoreEngine);
                        // ignoreEngine applies to one setup call only.
                        ignoreEngine = false;

                        startTimer();
                        currentSceneDevice.linked = false;
                        commandWait(300);
                        final SceneDevice sceneDevice = scene_device;
                        final String devicename = scene_device.device.deviceName;
                        // The command type comes from the device info (0 if none was found) and
                        // picks extended, normal or manual linking. Any other value sends no
                        // command, so the spin below waits for the linked flag.
                        switch (commandType) {
                            // Code 255 has no break, so it falls through into the extended (0x02)
                            // path and is linked the same way.
                            case 255:
                                Log.d("AdjustSceneMembers", "Failed Control");
                            case 0x02:  //extended
                                //-----   Extended  ----//
                                if (canLinkGroups(currentSceneDevice)) {
                                    // The group number goes out as two uppercase hex digits, so
                                    // group 3 becomes "03" and group 12 becomes "0C".
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum));
                                } else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
                                }
                                mgr.sendCommand(house, cmdInfo, true, false);
                                break;
                            case 0x01:
                                boolean loopAgain = false;
                                if (canContinue && !linkingWithoutSet) {
                                    // This undoes the earlier increment so the same device is
                                    // processed again on the next pass. ignoreEngine and loopAgain
                                    // make that pass skip the engine setup and the tap-on-level
                                    // prompt.
                                    indexCurrentDeviceToLinc--;
                                    ignoreEngine = true;
                                    canContinue = false;
                                    loopAgain = true;
                                } else {
                                    ignoreEngine = false;
                                    canContinue = false;
                                    //Ask user to tap on the device level.
                                    if (interactionListener != null && currentSceneDevice.groupNum == 1 && !scene_device.device.isRelayDevice()) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopTimer();
                                                interactionListener.showTapOnLevel(SceneBuilder.this, devicename);
                                            }
                                        }, 100);
                                        // This blocks the worker thread until the user interaction
                                        // releases lockObject with a notify. An interrupt only
                                        // prints the stack trace and carries on to the linking
                                        // command.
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
                                    // canContinue being set here lets the next pass for this
                                    // device take the repeat path above.
                                    canContinue = true;
                                }
                                //-----   Normal ------//
                                synchronized (lockObject) {
                                    if (canLinkGroups(currentSceneDevice)) {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum));
                                    } else {
                                        cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
                                    }
                                    mgr.sendCommand(house, cmdInfo, true, true);
                                }

                                commandWait(500);

                                // On a repeat pass this spins until another thread sets linked or
                                // the task is cancelled. It then clears the flag and moves on
                                // without checking the command result.
                                if (loopAgain) {
                                    while (currentSceneDevice.linked == false && !isCancelled());
                                    currentSceneDevice.linked = false;
                                    stopTimer();
                                    continue;
                                }
                                break;

                            case 0x00:  //manual
                                if (interactionListener != null) {
                                    canContinue = false;
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (interactionListener != null) {
                                                stopTimer();
                                                interactionListener.showManualLinkMode(SceneBuilder.this, sceneDevice);
                                            }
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

                                // Holding lockObject while sending keeps the command from
                                // overlapping a wait or notify on the same lock.
                                synchronized (lockObject) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
                                    mgr.getCommandResult(house, cmdInfo, true);
                                }
                                canContinue = true;
                                // A failed manual link pauses at once, without the three retries
                                // the other command types get.
                                if (cmdInfo.succeeded == false) {
                                    return "pause";
                                }
                                break;

                            default:
                                break;
                        }

                        startTimer();

                        // This spins until the linked flag is set elsewhere, usually as the
                        // linking task reports the link, or until the task is cancelled.
                        // Cancellation returns null, which goes to onCancelled instead of
                        // onPostExecute.
                        while( currentSceneDevice.linked == false && !isCancelled()) {}
                        if (isCancelled()) return null;
                        stopTimer();
                        postLinkingDeviceSetup(mgr, scene_device, deviceInfo);

                        // A missing or failed command counts as a retry. Attempts 1 to 3 step the
                        // index back and try the same device again. The fourth failure returns
                        // "pause" so onPostExecute can report the device.
                        if ((cmdInfo != null && cmdInfo.succeeded != true) || cmdInfo == null) {
                            currentSceneDevice.linked = false;
                            retry++;
                            if (retry <= 3) {
                                // This reverses the increment made before the command was sent, so
                                // the loop picks up the same device.
                                indexCurrentDeviceToLinc--;
                                continue;
                            } else {
                                return "pause";
                            }
                        }

                        //device was added to the scene
                        currentSceneDevice.linked = true;
                        // The scene's stored members get the linked version, and the device is no
                        // longer treated as skipped.
                        scene.devices.replaceSceneDevice(currentSceneDevice);
                        skipped_items.removeSceneDevice(currentSceneDevice);
                        retry = 0;
                        continue;
                    } else {
                        retry = 0;
                        indexCurrentDeviceToLinc++;
                        continue;
                    }

                } catch (CommException ex) {
                    ex.printStackTrace();
                    // The index is stepped back on any error. The break below then ends this pass,
                    // and continuing later resumes at the device before the one that failed.
                    indexCurrentDeviceToLinc--;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    indexCurrentDeviceToLinc--;
                }
                // an error stops this pass over the devices
                break;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (linkEventListener != null) {
                linkEventListener.onUpdateLinking(values[0]);
            }
            Log.d("SceneBuilder", "CreateSceneTask.onProgressUpdate: " + values[0]);
        }

        @Override
        protected void onCancelled(String result) {
            // Cancellation ends linking and cancels the linking task just as normal completion
            // does, but it does not update the skip or retry state.
            stopTimer();
            exitLinking();
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            stopTimer();
            exitLinking();
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
            // "pause" means linking stopped on the current device. If deviceFailed returns true,
            // the progress count goes back by one so that device is counted again when linking
            // resumes.
            if (result != null && result.compareToIgnoreCase("pause") == 0) {
                if (deviceFailed(currentSceneDevice, false)) {
                    currentLink--;
                    currentSceneDevice.linked = false;
                }
            } else {
                doneLinking = true;
                if (result != null) {
                    Log.d("AdjustSceneMembers", "Failed to Add - " + result);
                    // Any other non-null result backs the index up so a "try again" restarts at
                    // the failed device.
                    indexCurrentDeviceToLinc--;
                    canContinue = false;
                    if (interactionListener != null) {
                        interactionListener.showTryAgain(SceneBuilder.this, currentSceneDevice.device.deviceName, false, currentSceneDevice);
                    }
                } else {
                    // A null result covers an empty list, a finished pass and an error break. Each
                    // of these hands off to continueLinking.
                    continueLinking();
                }
            }
        }
    }
}
