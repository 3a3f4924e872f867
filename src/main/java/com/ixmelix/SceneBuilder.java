package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.ui.scene.SceneNotifications;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Drives creating or updating one scene's links: it sorts the scene's members into controllers and
 * responders, works out what must be added, removed or relinked, and reports progress and required
 * user actions through the listener interfaces.
 */
public class SceneBuilder {
    final String TAG = "SceneBuilder";

    final int RETRY_COUNT = 3;
    private static int DEFAULT_WAIT = 250;
    private static int SHORT_WAIT = 250;
    private static int MEDIUM_WAIT = 500;
    private static int LONG_WAIT = 1000;

    private CountDownTimer timer;

    protected SceneDeviceRemover deviceRemover = null;

    public interface OnUserInteractionRequiredListener {
        void showTapOnLevel(SceneBuilder builder, String deviceName);
        void showSensorInstructions(SceneBuilder builder, SceneDevice dev);
        void showManualLinkMode(SceneBuilder builder, SceneDevice dev);
        void showTryAgain(SceneBuilder builder, String deviceName, boolean canPressButton, SceneDevice dev);
        void showTriggerSelect(SceneBuilder builder, SceneDevice dev);
    }

    public interface OnUserInteractionRequiredUnlinkListener {
        void showSensorUnlinkInstructions(SceneDevice sceneDevice);
        void showManualUnlinkMode(SceneDevice dev);
        void showRemoveSceneMember(SceneDevice dev);
        void onSensorUnlinkComplete(SceneDevice sceneDevice, boolean showTapSensor);
    }

    public interface OnLinkEventListener {
        void onBeginLinking(String anyMessage);
        void onFinished();
        void onError(SceneDevice sceneDevice, String deviceName, boolean canManuallyReset);
        void onControllerLinkComplete(SceneDevice sceneDevice, boolean showTapSensor);
        void onUpdateLinking(String anyMessage);
    }

    // unlink info
    public interface OnUnlinkEventListener {
        void onBeginUnlinking(String anyMessage);
        void onUpdate(String anyMessage);
        void onFinished();
        void onError(SceneDevice device, String deviceName, boolean canManuallyReset);
    }

    public interface OnCancelListener {
        /**
         * Fired if the user cancels the scene mid link
         */
        void onCanceled();
    }

    private OnUserInteractionRequiredListener interactionListener = null;
    private OnLinkEventListener linkEventListener = null;
    private OnCancelListener cancelListener = null;
    private OnUserInteractionRequiredUnlinkListener unlinkInteractionListener = null;
    private OnUnlinkEventListener unlinkEventListener = null;
    private OnUnlinkEventListener localUnlinkEventListener = null;

    private enum LinkingStatus {
        LINKING,
        UPDATING,
        UNLINKING,
        FINISHED}

    private LinkingStatus status = LinkingStatus.LINKING;

    public void setShowingInstructions(boolean showing) {
        showingInstructions = showing;
    }

    private boolean showingInstructions = false;

    private CreateSceneControllerTask sceneControllerTask = null;
    private CreateSceneTask createSceneTask = null;
    private GetDeviceInfoTask deviceInfoTask = null;
    private FinalizeSceneTask finalizeSceneTask = null;
    private LinkingTask linkTask = null;
    private DeviceInfoList deviceInfoList = new DeviceInfoList();
    private SceneDeviceList controllers = new SceneDeviceList();
    public final SceneDeviceList sceneDevices = new SceneDeviceList();
    public final SceneDeviceList updateDevices = new SceneDeviceList();
    private ArrayList<WebDataItem> updateItems = new ArrayList<>();
    private SceneDeviceList skipped_items = new SceneDeviceList();
    private SceneDeviceList removedItems = new SceneDeviceList();
    private SceneDevice currentController = null;
    private int currentControllerIndex = 0;
    private House house = null;
    private Scene scene = null;
    private int indexCurrentDeviceToLinc = 0;
    private boolean doneLinking = false;
    private SceneDevice currentSceneDevice = null;
    private Object lockObject = new Object();
    private Handler handler = null;
    private boolean isActive = false;
    private long startTime = -1L;
    private final int COUNT_DOWN = 30000;
    private boolean canContinue = true;
    public boolean isFinished = false;
    public boolean isRemovingResponders = false;
    public boolean updateControllerMasks = false;
    public boolean lastStep = false;
    private SceneDeviceList new_responders = new SceneDeviceList();
    private SceneDeviceList remove_responders = new SceneDeviceList();
    private SceneDeviceList new_controllers = new SceneDeviceList();
    private SceneDeviceList remove_controllers = new SceneDeviceList();
    private SceneDeviceList update_controllers = new SceneDeviceList();
    private SceneDeviceList update_responders = new SceneDeviceList();
    private SceneDeviceList need_relink = new SceneDeviceList();
    private int totalLinks = 0;
    private int currentLink = 0;
    private boolean getDeviceInfo = false;
    private boolean isContinueLinking = false;
    private boolean dontIncrementLink = false;
    private boolean updatingScene = false;
    private LinkVerifier linkVerifier;

    /**
     * Only members with a non-zero roleMask are kept in sceneDevices. Controllers and sensors also
     * go into controllers, except place holders. A member whose roleMask is 0 takes no part in
     * linking.
     */
    public SceneBuilder(House house, Scene scene) {
        this.house = house;
        this.scene = scene;
        controllers.clear();
        for (SceneDevice scene_device : scene.devices) {
            if ((scene_device.isController() || scene_device.isSensor()) && !scene_device.placeHolder && scene_device.roleMask > 0) {
                controllers.replaceSceneDevice(scene_device);
            }
            if (scene_device.roleMask > 0) {
                sceneDevices.replaceSceneDevice(scene_device);
            }
        }
        linkVerifier = new LinkVerifier(house, deviceInfoList);
        init();
    }

    public void setOnLinkEventListener(OnLinkEventListener listener) {
        linkEventListener = listener;
    }

    public void setUserInteractionRequiredListener(OnUserInteractionRequiredListener listener) {
        interactionListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setOnUnlinkEventListener(OnUnlinkEventListener listener) {
        unlinkEventListener = listener;
    }

    public void setUnlinkUserInteractionRequired(OnUserInteractionRequiredUnlinkListener listener) {
        unlinkInteractionListener = listener;
    }

    /**
     * Used to set all provided SceneBuilder Listeners. The listener provided should be able to
     * handle any message
     * @param listener SceneNotifications
     */
    public void setNotificationsListener(SceneNotifications listener) {
        setUserInteractionRequiredListener(listener);
        setOnLinkEventListener(listener);
        setOnCancelListener(listener);
        setOnUnlinkEventListener(listener);
        setUnlinkUserInteractionRequired(listener);
    }

    /**
     * Returns the name of the scene currently being processed.
     * @return - A string representing the current scene name
     */
    public String getSceneName() {
        return scene.sceneName;
    }

    /**
     * Return the current controller which is being moved through the scene linking process
     * @return - A string representing the name of the current controller being processed
     */
    public String getCurrentControllerName() {
        return (currentController != null ? currentController.device.deviceName : null);
    }

    public Scene getCurrentScene() {
        return scene;
    }

    public SceneDeviceRemover getRemover() {
        return deviceRemover;
    }

    public boolean isUpdating() {
        return (status == LinkingStatus.UNLINKING || status == LinkingStatus.UPDATING);
    }

    public boolean isUnlinking() {
        return status == LinkingStatus.UNLINKING;
    }

    /*******************************
     * Final Initialization
     ******************************/
    private void init() {
        handler = new Handler();
        currentControllerIndex = 0;
    }

    /**
     * Cancels the current linking process and notifies the cancel listener.
     */
    public void cancel() {
        // stop() runs before the listener is told, so the listener never sees a task that is still
        // running.
        stop();

        if(cancelListener != null) {
            cancelListener.onCanceled();
        }
    }

    /**
     * Stops the builder and cancels any running tasks
     */
    private void stop() {

        // Clearing isActive first lets any loop that wakes on notifyAll see at once that the
        // builder has stopped.
        isActive = false;
        // wake up anything waiting on the lock
        synchronized (lockObject) {
            lockObject.notifyAll();
        }

        if (sceneControllerTask != null && sceneControllerTask.getStatus() != AsyncTask.Status.FINISHED) {
            // cancel(false) does not interrupt a task that is running; the task has to check
            // isCancelled() itself. Each reference is set to null so a later start creates a fresh
            // task. A task that has already finished is left in place.
            sceneControllerTask.cancel(false);
            sceneControllerTask = null;
        }

        if (createSceneTask != null && createSceneTask.getStatus() != AsyncTask.Status.FINISHED) {
            createSceneTask.cancel(false);
            createSceneTask = null;
        }

        if (linkTask != null && linkTask.getStatus() != AsyncTask.Status.FINISHED) {
            linkTask.cancel(false);
            linkTask = null;
        }
    }

    /**
     * The controller and device indexes go back to zero so linking starts over from the first
     * controller. The lists built by start() or startUpdating() are kept.
     */
    public void restartLinking() {
        stop();
        currentControllerIndex = 0;
        indexCurrentDeviceToLinc = 0;
        startLinking();

    }

    public void start() {
        Log.d(TAG, "start() called with: " + "");
        // A second call while a run is active is ignored, so start() cannot launch two linking
        // passes at once.
        if (isActive) return;
        status = LinkingStatus.LINKING;
        // The link counters and the add/remove lists are reset before cleanupScene(), so a full
        // rebuild never carries over changes from an earlier update run.
        totalLinks = 0;
        currentLink = 0;
        getDeviceInfo = true;
        new_controllers.clear();
        new_responders.clear();
        remove_controllers.clear();
        remove_responders.clear();
        skipped_items.clear();
        removedItems.clear();
        scene.cleanupScene();
        startLinking();

    }

    @SuppressLint("NewApi")
    public void start(SceneDevice... sceneDevices) {
        Log.d(TAG, "start() called with: " + "sceneDevices = [" + sceneDevices + "]");
        // This path does not clear the new_/remove_ lists the way start() does. Entries left from
        // an earlier update on the same builder remain.
        if (isActive) return;

        if (linkEventListener != null) {
            linkEventListener.onBeginLinking("Updating Scene...");
        }

        getDeviceInfo = true;
        updatingScene = true;
        updateDevices.clear();
        Collections.addAll(updateDevices, sceneDevices);

        // Every controller or sensor not named in the update is kept in controllers, so existing
        // controllers are relinked to any new responders.
        for (SceneDevice item : scene.devices) {
            if (updateDevices.findSceneDevice(item) == null && (item.isController() || item.isSensor()) && !item.placeHolder) {
                controllers.replaceSceneDevice(item);
            }
        }


        status = LinkingStatus.UPDATING;
        startUpdating();


    }


    /**
     * Unlike start(SceneDevice...), this adds no unchanged controllers to controllers. Only the
     * supplied devices are compared against the scene. A null array gives an empty update, which
     * ends with onFinished.
     */
    public void startDifference(SceneDevice... sceneDevices) {
        Log.d(TAG, "startDifference() called with: " + "sceneDevices = [" + sceneDevices + "]");
        if (isActive) return;

        status = LinkingStatus.UPDATING;

        if (linkEventListener != null) {
            linkEventListener.onBeginLinking("Updating Scene...");
        }

        getDeviceInfo = true;
        updatingScene = true;
        updateDevices.clear();
        SceneDeviceList selectedDevices = new SceneDeviceList();
        if(sceneDevices != null) {
            Collections.addAll(selectedDevices, sceneDevices);
        }
        updateDevices.addAll(selectedDevices);

        startUpdating();


    }


    /**
     * Compares each requested device with its stored copy in the scene and sorts it into new_,
     * remove_ or update lists. Then it either starts the remover, starts linking, or reports that
     * nothing changed.
     */
    public void startUpdating() {
        Log.d(TAG, "startUpdating() called with: " + "");
        isActive = true;
        status = LinkingStatus.UPDATING;
        for (SceneDevice device : updateDevices) {
            System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask);
            SceneDevice sceneDevice = this.scene.findSceneDevice(device, device.groupNum);
            if (sceneDevice != null) {
                System.out.println(sceneDevice.device.deviceName + " - " + sceneDevice.groupNum + " - Role Mask: " + sceneDevice.roleMask);
            }
        }

        SceneDeviceList notUpdateDevices = new SceneDeviceList();

        for (SceneDevice device : updateDevices) {
            SceneDevice scene_device = scene.findSceneDevice(device);
            // The device is new to the scene only when it is absent and has a non-zero roleMask.
            // An absent device with roleMask 0 is dropped as a no-op.
            if (scene_device == null && device.roleMask > 0) {
                // A new device
                System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Adding ");
                device.linked = false;
                if (device.isResponder()) {
                    device.linked = false;
                    device.setResponder(true);
                    new_responders.replaceSceneDevice(device);

                }
                if (device.isController()) {
                    device.linked = false;
                    controllers.replaceSceneDevice(device);
                    device.setController(true);
                    new_controllers.replaceSceneDevice(device);
                }


            } else if (scene_device == null && device.roleMask == 0) {
                notUpdateDevices.replaceSceneDevice(device);
            } else {
                boolean updateDevice = false;
                // The requested roleMask is compared with the stored one, so each role can be
                // gained or lost on its own. For example, a device that was only a responder and
                // is now only a controller is put in both remove_responders and new_controllers.
                if (scene_device.roleMask != device.roleMask) {
                    if (device.isResponder() && !scene_device.isResponder()) {
                        //  Add responder
                        System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Adding Responder");
                        device.setResponder(true);

                        new_responders.replaceSceneDevice(device);
                        update_responders.remove(device);

                        updateDevice = true;

                    } else if (!device.isResponder() && scene_device.isResponder()) {
                        System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Remove Responder");
                        device.setResponder(false);
                        remove_responders.replaceSceneDevice(device);
                        update_responders.remove(device);
                        updateDevice = true;

                    }

                    if (device.isController() && !scene_device.isController()) {
                        System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Adding Controller");
                        device.linked = false;
                        device.setController(true);
                        device.linked = false;
                        new_controllers.replaceSceneDevice(device);
                        // update_controllers is keyed by the stored scene_device here, while
                        // update_responders above is keyed by the requested device.
                        update_controllers.remove(scene_device);
                        controllers.replaceSceneDevice(device);

                        updateDevice = true;


                    } else if (!device.isController() && scene_device.isController()) {
                        System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Removing Controller");
                        device.setController(false);
                        remove_controllers.replaceSceneDevice(device);
                        update_controllers.remove(scene_device);
                        updateDevice = true;
                    }

                }

                // A change in ramp rate or on level needs the responder link rewritten even when
                // its roles stay the same. The device is therefore queued as a new responder and
                // marked unlinked.
                if ((device.rampRate != scene_device.rampRate || device.onLevel != scene_device.onLevel) && device.isResponder()) {
                    System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Updating Responder");
                    device.linked = false;
                    device.setResponder(true);
                    new_responders.replaceSceneDevice(device);
                    updateDevice = true;

                }
                if (!updateDevice) {
                    System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - No Role Mask");
                    notUpdateDevices.replaceSceneDevice(device);
                }

            }
        }
        // Only devices that actually changed remain in updateDevices.
        updateDevices.removeAll(notUpdateDevices);
        notUpdateDevices.clear();
        SceneDeviceList responderDevices = new SceneDeviceList();
        // Later replaceSceneDevices calls overwrite earlier entries. The requested state therefore
        // wins over the stored scene state.
        responderDevices.replaceSceneDevices(scene.devices);
        responderDevices.replaceSceneDevices(new_responders);
        responderDevices.replaceSceneDevices(update_responders);
        responderDevices.replaceSceneDevices(remove_responders);

        SceneDeviceList controllerDevices = new SceneDeviceList();
        responderDevices.replaceSceneDevices(scene.devices);
        responderDevices.replaceSceneDevices(new_controllers);
        responderDevices.replaceSceneDevices(update_controllers);
        responderDevices.replaceSceneDevices(remove_controllers);


        // For keypads and device types 15 and 21, taking away one responder link can affect the
        // device's other groups. The first other group that still responds, and is not already
        // being changed, is queued for relink. needsRelink limits this to one group per removed
        // item.
        for (SceneDevice item : remove_responders) {

            if(item.device.isKeypadDevice() || item.device.deviceType == 15 || item.device.deviceType == 21) {

                SceneDeviceList devices = responderDevices.findAllDevices(item.device.ixmelixID);
                boolean needsRelink = false;
                for (SceneDevice localItem : devices) {
                    if (localItem.isResponder()) {
                         SceneDevice removeResponder = remove_responders.findSceneDevice(localItem);
                        if (removeResponder == null &&
                                update_responders.findFirstGroupSceneDevice(localItem.device.ixmelixID) == null &&
                                new_responders.findFirstGroupSceneDevice(localItem.device.ixmelixID) == null &&
                                new_controllers.findFirstGroupSceneDevice(localItem.device.ixmelixID) == null &&
                                localItem.roleMask > 0 && !needsRelink) {
                            needsRelink = true;
                            if (need_relink.findFirstGroupSceneDevice(localItem.device.ixmelixID) == null) {
                                need_relink.replaceSceneDevice(localItem);
                            }
                        }
                    }
                }
            }
        }

        for (SceneDevice item : remove_controllers) {

            if(item.device.isKeypadDevice() || item.device.deviceType == 15 || item.device.deviceType == 21) {
                // A keypad-type controller that is being removed but still stays a responder has
                // its responder link rewritten.
                if (item != null && item.isResponder()) {

                    SceneDevice removeResponder = remove_responders.findSceneDevice(item);

                    if (removeResponder == null) {
                        need_relink.replaceSceneDevice(item);
                    }


                }
            }
        }
        // Relinked groups are sent through the same path as new responders.
        new_responders.replaceSceneDevices(need_relink);
        responderDevices.clear();
        controllerDevices.clear();
        System.out.println("Update Controllers:");
        for (SceneDevice device : update_controllers) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum + " / " + device.isController());
        }
        System.out.println("Update Responders:");
        for (SceneDevice device : update_responders) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum);
        }
        System.out.println("New Controllers:");
        for (SceneDevice device : new_controllers) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum);
        }
        System.out.println("New Responders:");
        for (SceneDevice device : new_responders) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum);
        }
        System.out.println("Remove Responders:");
        for (SceneDevice device : remove_responders) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum);
        }
        System.out.println("Remove Controllers:");
        for (SceneDevice device : remove_controllers) {
            System.out.println("Device Name: " + device.device.deviceName + " Group Num: " + device.groupNum);
        }


        // A new responder has to be linked from every controller, and a new controller to every
        // responder. Clearing linked makes the linking pass visit each one again.
        if (new_responders.size() > 0) {
            for (SceneDevice controller : controllers) {
                controller.linked = false;
            }
        }
        if (new_controllers.size() > 0) {
            for (SceneDevice responder : scene.devices) {

                if (responder.isResponder()) {
                    responder.linked = false;
                }
            }
        }
        // Removals run first through a SceneDeviceRemover. The caller's unlink listener is wrapped
        // so that, when removal finishes, linking starts for any pending additions instead of the
        // run being reported as finished.
        if (remove_responders.size() > 0 || remove_controllers.size() > 0) {

            SceneDeviceRemover remover = new SceneDeviceRemover(false);

                localUnlinkEventListener = unlinkEventListener;
                unlinkEventListener = new OnUnlinkEventListener() {
                    @Override
                    public void onUpdate(String msg) {
                        if (localUnlinkEventListener != null) {
                            localUnlinkEventListener.onUpdate(msg);
                        }
                    }

                    @Override
                    public void onFinished() {
                        // If additions remain and a current controller is set, the UI is told
                        // about the finished unlink first. manualLink stays true unless the device
                        // info shows a commandType greater than 0. The controller state is then
                        // reset so linking starts from the first controller.
                        if (new_controllers.size() > 0 || new_responders.size() > 0) {
                            status = LinkingStatus.UPDATING;
                            if (unlinkEventListener != null && currentController != null) {
                                boolean manualLink = true;
                                DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);
                                if (info != null) {
                                    if (info.commandType > 0) {
                                        manualLink = false;
                                    }
                                }
                                unlinkInteractionListener.onSensorUnlinkComplete(currentController, manualLink);
                                currentController = null;
                                currentControllerIndex = 0;
                                update_controllers.clear();
                                showingInstructions = false;
                            } else {
                                startLinking();
                            }

                        } else {
                            if (localUnlinkEventListener != null) {
                                localUnlinkEventListener.onFinished();
                            }
                        }
                    }

                    @Override
                    public void onError(SceneDevice device, String msg, boolean canManualReset) {
                        if (localUnlinkEventListener != null) {
                            localUnlinkEventListener.onError(device, msg, canManualReset);
                        }
                    }

                    @Override
                    public void onBeginUnlinking(String msg) {
                        if (localUnlinkEventListener != null) {
                            localUnlinkEventListener.onBeginUnlinking(msg);
                        }
                    }
                };
                // isActive is cleared before the remover runs, so the startLinking() call from
                // onFinished is not blocked as already active.
                isActive = false;
                remover.start();


        } else {
            status = LinkingStatus.UPDATING;
            // When nothing is left to add or update, the run ends without linking. isFinished is
            // set and canContinue is cleared.
            if (new_responders.isEmpty() && new_controllers.isEmpty() && update_responders.isEmpty() && update_controllers.isEmpty()) {
                canContinue = false;
                isFinished = true;
                if(linkEventListener != null) {
                    linkEventListener.onFinished();
                }

            } else {
                startLinking();
            }

        }

    }

}
