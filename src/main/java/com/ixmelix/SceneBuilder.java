package com.ixmelix;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.scene.SceneNotifications;
import com.ixmelix.util.DeviceUtil;
import com.ixmelix.util.SceneDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Each instance is bound to one House and one Scene. Its fields are shared between the handler's
 * thread and the background threads of the tasks below; the only synchronized blocks in the class
 * use lockObject.
 */
public class SceneBuilder {
    final String TAG = "SceneBuilder";

    final int RETRY_COUNT = 3;
    /**
     * Milliseconds slept by the no-argument commandWait.
     */
    private static int DEFAULT_WAIT = 250;
    private static int SHORT_WAIT = 250;
    private static int MEDIUM_WAIT = 500;
    private static int LONG_WAIT = 1000;

    /**
     * Timeout for a single link or unlink step; created by startTimeoutTimer, dropped by
     * stopTimeoutTimer or when it fires.
     */
    private CountDownTimer timer;

    /**
     * Set by SceneDeviceRemover.init. While it is non-null and status is UNLINKING, both
     * continueLinking overloads hand the user's answer to the remover instead of the linking flow.
     */
    protected SceneDeviceRemover deviceRemover = null;

    /**
     * Prompts raised by the linking flow when a person must press, tap or choose something. The
     * background task that raised a prompt usually waits on lockObject, so the UI must eventually
     * call continueLinking or one of its overloads on the builder it receives.
     */
    public interface OnUserInteractionRequiredListener {
        void showTapOnLevel(SceneBuilder builder, String deviceName);
        void showSensorInstructions(SceneBuilder builder, SceneDevice dev);
        void showManualLinkMode(SceneBuilder builder, SceneDevice dev);
        void showTryAgain(SceneBuilder builder, String deviceName, boolean canPressButton, SceneDevice dev);
        void showTriggerSelect(SceneBuilder builder, SceneDevice dev);
    }

    /**
     * Prompts raised while links are removed. The removal threads wait on lockObject after
     * showManualUnlinkMode until continueLinking or continueUnlinking wakes them.
     */
    public interface OnUserInteractionRequiredUnlinkListener {
        void showSensorUnlinkInstructions(SceneDevice sceneDevice);
        void showManualUnlinkMode(SceneDevice dev);
        void showRemoveSceneMember(SceneDevice dev);
        void onSensorUnlinkComplete(SceneDevice sceneDevice, boolean showTapSensor);
    }

    public interface OnLinkEventListener {
        void onBeginLinking(String anyMessage);
        void onFinished();
        /**
         * FinalizeSceneTask calls this with a null device and canManuallyReset false when saving
         * the scene throws, so a handler must accept a null device.
         */
        void onError(SceneDevice sceneDevice, String deviceName, boolean canManuallyReset);
        void onControllerLinkComplete(SceneDevice sceneDevice, boolean showTapSensor);
        void onUpdateLinking(String anyMessage);
    }

    // unlink info
    public interface OnUnlinkEventListener {
        void onBeginUnlinking(String anyMessage);
        void onUpdate(String anyMessage);
        void onFinished();
        /**
         * As with the link listener, FinalizeSceneTask passes a null device when the save fails
         * during an unlink run.
         */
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
    /**
     * Keeps the caller's unlink listener while startUpdating installs a wrapper in
     * unlinkEventListener; the wrapper forwards every event to this one except a finish that still
     * has additions to link.
     */
    private OnUnlinkEventListener localUnlinkEventListener = null;

    /**
     * LINKING is a full build, UPDATING applies the change lists, UNLINKING is set by the remover,
     * FINISHED is set after FinalizeSceneTask reports. isUpdating treats UPDATING and UNLINKING
     * alike.
     */
    private enum LinkingStatus {
        LINKING,
        UPDATING,
        UNLINKING,
        FINISHED}

    /**
     * Callbacks from GetDeviceInfoTask, posted through handler so they run on the handler's
     * thread; onComplete re-enters whichever flow (linking or unlinking) asked for the info.
     */
    private interface GetDeviceInfoListener {
        public void onStart();
        public void onComplete();
    }

    private LinkingStatus status = LinkingStatus.LINKING;

    /**
     * Lets the UI mark a prompt as open or closed. startLinking reads the flag to decide whether
     * to take a new controller and whether to re-advance currentControllerIndex after a prompt
     * stepped it back.
     */
    public void setShowingInstructions(boolean showing) {
        showingInstructions = showing;
    }

    private boolean showingInstructions = false;

    /**
     * Handles to running tasks, kept so stop and later starts can cancel them. Each task instance
     * runs only once, so a new one is created for every run.
     */
    private CreateSceneControllerTask sceneControllerTask = null;
    private CreateSceneTask createSceneTask = null;
    private GetDeviceInfoTask deviceInfoTask = null;
    private FinalizeSceneTask finalizeSceneTask = null;
    private LinkingTask linkTask = null;
    /**
     * Command type and ramp-rate data per device. GetDeviceInfoTask only adds entries for devices
     * not yet present, so a device is queried at most once for the life of this builder; a missing
     * entry is read as command type 0 throughout.
     */
    private DeviceInfoList deviceInfoList = new DeviceInfoList();
    /**
     * Ordered list walked by currentControllerIndex; the constructor fills it with controller or
     * sensor members that are not placeholders and have a nonzero role mask.
     */
    private SceneDeviceList controllers = new SceneDeviceList();
    /**
     * Members worked on by the current pass: the stored members for a full build, updateDevices
     * during an update, and the list RemoveDeviceTask walks when unlinking.
     */
    public final SceneDeviceList sceneDevices = new SceneDeviceList();
    /**
     * Members handed to start(devices) or startDifference, or queued by addDevicesToUnlink;
     * startUpdating removes those that need no change.
     */
    public final SceneDeviceList updateDevices = new SceneDeviceList();
    /**
     * Device groups CreateSceneControllerTask has created but not yet saved; an entry is removed
     * as soon as create or update returns.
     */
    private ArrayList<WebDataItem> updateItems = new ArrayList<>();
    /**
     * Members the user chose to skip; link passes jump over them, and on a full build
     * FinalizeSceneTask removes them from the remove lists and from sceneDevices.
     */
    private SceneDeviceList skipped_items = new SceneDeviceList();
    /**
     * Members the user force-removed; FinalizeSceneTask deletes their scene-group link records,
     * except devices queued in need_relink.
     */
    private SceneDeviceList removedItems = new SceneDeviceList();
    /**
     * The controller now being processed; it stays set across prompts so the same controller is
     * resumed, and is cleared when the final pass starts.
     */
    private SceneDevice currentController = null;
    /**
     * Index of the next controller to take. It is incremented when a controller is taken and
     * stepped back when a prompt or a failure must bring the same controller back.
     */
    private int currentControllerIndex = 0;
    private House house = null;
    private Scene scene = null;
    /**
     * Position inside the current task's device list. It survives a pause, so a task started with
     * isContinueLinking set resumes at the same device.
     */
    private int indexCurrentDeviceToLinc = 0;
    /**
     * Set when the final pass ends; LinkingTask stops polling the hub once it sees it.
     */
    private boolean doneLinking = false;
    /**
     * The member being linked or unlinked. LinkingTask and UnlinkTask compare hub reports against
     * it, and the timeout handler reads its linked flag.
     */
    private SceneDevice currentSceneDevice = null;
    /**
     * Monitor the background tasks wait on while a prompt is shown; continueLinking,
     * continueUnlinking and both stop methods call notifyAll on it.
     */
    private Object lockObject = new Object();
    /**
     * Created by init on the constructing thread; background tasks post UI callbacks and timer
     * starts through it.
     */
    private Handler handler = null;
    /**
     * True while a run is in progress; start, start(devices), startDifference and the remover's
     * start do nothing while it is set.
     */
    private boolean isActive = false;
    /**
     * Start of the current timeout window, or -1 when none is open; startTimeoutTimer keeps it so
     * a restarted timer only gets the time left in the window.
     */
    private long startTime = -1L;
    private final int COUNT_DOWN = 30000;
    /**
     * False while a task waits on lockObject for the user. continueLinking then only wakes that
     * thread; when true it restarts startLinking instead.
     */
    private boolean canContinue = true;
    public boolean isFinished = false;
    public boolean isRemovingResponders = false;
    public boolean updateControllerMasks = false;
    /**
     * Set once the controller list is exhausted and the final CreateSceneTask pass is started; the
     * next startLinking then runs FinalizeSceneTask.
     */
    public boolean lastStep = false;
    /**
     * Change sets built by startUpdating from the difference between the edited members and the
     * stored scene, and by addDevicesToUnlink; the counting, linking, unlinking and finalize steps
     * all read them.
     */
    private SceneDeviceList new_responders = new SceneDeviceList();
    private SceneDeviceList remove_responders = new SceneDeviceList();
    private SceneDeviceList new_controllers = new SceneDeviceList();
    private SceneDeviceList remove_controllers = new SceneDeviceList();
    private SceneDeviceList update_controllers = new SceneDeviceList();
    private SceneDeviceList update_responders = new SceneDeviceList();
    /**
     * Other groups of a multi-group device that keep their responder role while one group or the
     * controller role is removed; they are queued again as new responders so their links are
     * rewritten.
     */
    private SceneDeviceList need_relink = new SceneDeviceList();
    /**
     * Progress counters shown as "currentLink of totalLinks". totalLinks is computed once, in
     * startLinking or startUnlinking, while it is 0 and device info is present; currentLink is
     * advanced by incrementCurrentLinkCount and stepped back on retries.
     */
    private int totalLinks = 0;
    private int currentLink = 0;
    /**
     * When true, the next startLinking or startUnlinking runs GetDeviceInfoTask and returns; its
     * onComplete clears the flag and calls back in.
     */
    private boolean getDeviceInfo = false;
    /**
     * Set by the continue path so the next task's onPreExecute keeps indexCurrentDeviceToLinc
     * instead of resetting it to 0; most tasks clear it again in onPreExecute.
     */
    private boolean isContinueLinking = false;
    /**
     * One-shot guard: while set, the next incrementCurrentLinkCount clears it instead of advancing
     * currentLink, so a retried link is not counted twice.
     */
    private boolean dontIncrementLink = false;
    /**
     * Marks a run begun through start(devices) or startDifference; FinalizeSceneTask then takes
     * its mask-update branch instead of the full-build branch.
     */
    private boolean updatingScene = false;
    private LinkVerifier linkVerifier;

    /**
     * Copies the controller members and the members with a role from the scene; nothing is sent to
     * the hub until a start method runs.
     */
    public SceneBuilder(House house, Scene scene) {
        this.house = house;
        this.scene = scene;
        controllers.clear();
        for (SceneDevice scene_device : scene.devices) {
            // Placeholders and members with role mask 0 are never taken as controllers.
            if ((scene_device.isController() || scene_device.isSensor()) && !scene_device.placeHolder && scene_device.roleMask > 0) {
                controllers.replaceSceneDevice(scene_device);
            }
            if (scene_device.roleMask > 0) {
                sceneDevices.replaceSceneDevice(scene_device);
            }
        }
        linkVerifier = new LinkVerifier(house, deviceInfoList);
        // init creates a Handler with no Looper argument, which needs a Looper on the current
        // thread, so the builder must be constructed on such a thread, normally the main thread.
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
        // Null before startLinking has taken a controller and again after the final pass clears
        // currentController.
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
        // stop runs first, so waiting threads are woken and running tasks flagged as cancelled
        // before the cancel listener hears of it.
        stop();

        if(cancelListener != null) {
            cancelListener.onCanceled();
        }
    }

    /**
     * Stops the builder and cancels any running tasks
     */
    private void stop() {

        // Cleared first so that a start call made from the cancel listener is not rejected.
        isActive = false;
        // wake up anything waiting on the lock
        synchronized (lockObject) {
            // Threads blocked in lockObject.wait resume at the line after their wait; without this
            // a task waiting for a prompt would never end.
            lockObject.notifyAll();
        }

        // cancel(false) does not interrupt the thread; it only sets the flag read by isCancelled
        // and makes the platform call onCancelled instead of onPostExecute.
        if (sceneControllerTask != null && sceneControllerTask.getStatus() != AsyncTask.Status.FINISHED) {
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
     * Starts again from the first controller and device; totalLinks, currentLink and the change
     * lists keep their values.
     */
    public void restartLinking() {
        stop();
        currentControllerIndex = 0;
        indexCurrentDeviceToLinc = 0;
        startLinking();

    }

    /**
     * Full build: resets counters and change lists and requests fresh device info. Because
     * getDeviceInfo is set, startLinking first runs GetDeviceInfoTask, and only its onComplete
     * call counts totalLinks and takes the first controller.
     */
    public void start() {
        Log.d(TAG, "start() called with: " + "");
        if (isActive) return;
        status = LinkingStatus.LINKING;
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
        if (isActive) return;

        if (linkEventListener != null) {
            linkEventListener.onBeginLinking("Updating Scene...");
        }

        getDeviceInfo = true;
        updatingScene = true;
        updateDevices.clear();
        // The caller's objects are stored, not copies; startUpdating later changes their linked
        // and role flags in place.
        Collections.addAll(updateDevices, sceneDevices);

        // Stored controllers and sensors that were not edited are kept in controllers so they can
        // be linked to any new responders.
        for (SceneDevice item : scene.devices) {
            if (updateDevices.findSceneDevice(item) == null && (item.isController() || item.isSensor()) && !item.placeHolder) {
                controllers.replaceSceneDevice(item);
            }
        }


        status = LinkingStatus.UPDATING;
        startUpdating();


    }


    /**
     * Like start(devices) but the scene's other controllers are not added to controllers; a null
     * array leaves updateDevices empty.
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
     * Sorts each member of updateDevices into new, removed or changed controller and responder
     * lists by comparing it with the stored entry, adds relink entries for multi-group devices,
     * and then either hands off to a SceneDeviceRemover when anything is removed, reports finished
     * when nothing changed, or starts linking.
     */
    public void startUpdating() {
        Log.d(TAG, "startUpdating() called with: " + "");
        isActive = true;
        status = LinkingStatus.UPDATING;
        // Diagnostic output only; each edited member is printed next to the stored entry matched
        // by device and group.
        for (SceneDevice device : updateDevices) {
            System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask);
            SceneDevice sceneDevice = this.scene.findSceneDevice(device, device.groupNum);
            if (sceneDevice != null) {
                System.out.println(sceneDevice.device.deviceName + " - " + sceneDevice.groupNum + " - Role Mask: " + sceneDevice.roleMask);
            }
        }

        // Collects edited members that need no hub work, so they can be dropped from updateDevices
        // in one step.
        SceneDeviceList notUpdateDevices = new SceneDeviceList();

        for (SceneDevice device : updateDevices) {
            SceneDevice scene_device = scene.findSceneDevice(device);
            // Not stored yet and given a role: it is queued as a new responder and/or a new
            // controller with linked cleared, and a new controller is also added to controllers so
            // startLinking reaches it.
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
                // Already stored: each role that changed is classed as an add or a remove. For
                // example, a member stored as controller only and now responder and controller
                // goes to new_responders, while its unchanged controller role adds nothing.
                boolean updateDevice = false;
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

                // A responder whose ramp rate or on level changed is relinked even with unchanged
                // roles, since prelinkingDeviceSetup writes those values as part of linking it.
                if ((device.rampRate != scene_device.rampRate || device.onLevel != scene_device.onLevel) && device.isResponder()) {
                    System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - Updating Responder");
                    device.linked = false;
                    device.setResponder(true);
                    new_responders.replaceSceneDevice(device);
                    updateDevice = true;

                }
                // No role change and no level change: the member is left out of the update.
                if (!updateDevice) {
                    System.out.println(device.device.deviceName + " - " + device.groupNum + " - Role Mask: " + device.roleMask + " - No Role Mask");
                    notUpdateDevices.replaceSceneDevice(device);
                }

            }
        }
        // Only members with a real change remain in updateDevices; GetDeviceInfoTask and the
        // UPDATING count read it later.
        updateDevices.removeAll(notUpdateDevices);
        notUpdateDevices.clear();
        // Combined view of stored members and all responder change lists, used below to find the
        // other groups of a device that loses a responder group.
        SceneDeviceList responderDevices = new SceneDeviceList();
        responderDevices.replaceSceneDevices(scene.devices);
        responderDevices.replaceSceneDevices(new_responders);
        responderDevices.replaceSceneDevices(update_responders);
        responderDevices.replaceSceneDevices(remove_responders);

        SceneDeviceList controllerDevices = new SceneDeviceList();
        responderDevices.replaceSceneDevices(scene.devices);
        responderDevices.replaceSceneDevices(new_controllers);
        responderDevices.replaceSceneDevices(update_controllers);
        responderDevices.replaceSceneDevices(remove_controllers);


        // For a keypad or one of the two multi-group device types named in the test losing a
        // responder group, the first other group of the same device that is still a responder, has
        // a role, and is not itself removed, updated, added or added as controller is queued in
        // need_relink; needsRelink limits this to one group per removed entry, and the
        // findFirstGroupSceneDevice check to one per device.
        for (SceneDevice item : remove_responders) {

            if(item.device.isKeypadDevice() || item.device.deviceType == ItemType.FANLINC || item.device.deviceType == ItemType.DUAL_OUTLET_LINC) {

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

        // A removed controller of those device types that stays a responder, and whose responder
        // role is not removed too, is itself queued for relinking.
        for (SceneDevice item : remove_controllers) {

            if(item.device.isKeypadDevice() || item.device.deviceType == ItemType.FANLINC || item.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                if (item != null && item.isResponder()) {

                    SceneDevice removeResponder = remove_responders.findSceneDevice(item);

                    if (removeResponder == null) {
                        need_relink.replaceSceneDevice(item);
                    }


                }
            }
        }
        // Relink entries become new responders, so counting and linking treat them like added
        // members.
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


        // Every controller must write a link to a new responder, so all controllers are marked
        // unlinked.
        if (new_responders.size() > 0) {
            for (SceneDevice controller : controllers) {
                controller.linked = false;
            }
        }
        // Likewise a new controller needs a link to each responder, so stored responders are
        // marked unlinked.
        if (new_controllers.size() > 0) {
            for (SceneDevice responder : scene.devices) {

                if (responder.isResponder()) {
                    responder.linked = false;
                }
            }
        }
        // Removals run first. The remover's constructor registers it as deviceRemover, re-adds the
        // scene's controllers to controllers and update_controllers, resets currentControllerIndex
        // and sets getDeviceInfo.
        if (remove_responders.size() > 0 || remove_controllers.size() > 0) {

            SceneDeviceRemover remover = new SceneDeviceRemover(false);

                // The caller's unlink listener is kept in localUnlinkEventListener and replaced by
                // a wrapper; the wrapper's onFinished is what switches to linking when new
                // controllers or responders remain.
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
                        if (new_controllers.size() > 0 || new_responders.size() > 0) {
                            status = LinkingStatus.UPDATING;
                            // With a removal prompt listener and a current controller, the UI is
                            // told the removal for that controller is done (manualLink true unless
                            // its command type is positive), and controller progress is reset so
                            // the next startLinking begins at the first controller.
                            if (unlinkInteractionListener != null && currentController != null) {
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
                // Cleared because remover.start returns at once while isActive is set.
                isActive = false;
                remover.start();


        } else {
            // No removals: the run goes straight to linking or ends.
            status = LinkingStatus.UPDATING;
            // Nothing added, removed or changed, so the run ends here without sending anything to
            // the hub.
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

    /**
     * Precondition: startLinking must already have taken a controller, since currentController is
     * used without a null check.
     */
    public void setOnLevelForCurrentSensor(int onLevel){
        currentController.onLevel = onLevel;
    }

    /**
     * Starts or resumes the linking process.
     * Does nothing if the house or the scene is not set.
     * <p/>
     * Steps:
     * 1.) Create Scene for controllers
     * 1a) Triggers
     * 1b) Devices
     */
    @SuppressLint("NewApi")
    private void startLinking() {
        Log.d("SceneBuilder", "startLinking() called with: ");

        // A call while idle starts a full build; startUpdating and the remover set isActive before
        // calling here, which is what keeps UPDATING. A call while active also clears isFinished
        // left from an earlier pass.
        if(!isActive){
            status = LinkingStatus.LINKING;
        }else{
            if(isFinished){
                isFinished = false;
            }
        }
        isActive = true;



        //empty list for update controllers that
        //were new but then got removed
        if(!update_controllers.isEmpty()){
            update_controllers.clear();
        }

        //only proceed when both the house and the scene are set
        if(house != null && scene != null ){

            //if the total links is zero, then we need to generate it
            if(totalLinks == 0 && !getDeviceInfo)
            {

                //cleanup scene to remove unnecessary items
                //this way we dont count items that we dont need to
                scene.cleanupScene();

                // Full build count. Example: controllers A (keypad, controller only) and B
                // (switch, controller and responder) plus responder C, all groups nonzero and no
                // command type 1: A adds 1, B adds 1 plus 1 for controller A, C adds 1 plus 2 for
                // A and B, so totalLinks is 6.
                if(status == LinkingStatus.LINKING) {
                    sceneDevices.clear();
                    sceneDevices.addAll(scene.devices);
                    //calculate the total links that should be made
                    for (SceneDevice item : sceneDevices) {

                        // Members without a role or in group 0 add no links.
                        if (item.roleMask == 0 || item.groupNum == 0) {
                            continue;
                        }


                        //get the device info for item to determine commandType
                        DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);

                        if (item.isResponder()) {
                            //give responder its own links, and a 2 links if scene uses onLevel
                            totalLinks += 1;
                            if (itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1) {
                                totalLinks += 1;
                            }
                        }


                        //a keypad that is only a controller gets one link of its own
                        if (!item.isResponder() && item.isController() && item.device.isKeypadDevice()) {
                            totalLinks += 1;
                        }

                        //ensure that the device can be a responder in this scene
                        //then make device a responder in each controller in the scene
                        if (item.isResponder()) {
                            for (SceneDevice controllerItem : controllers) {

                                //dont make links with the same device
                                if (item.device.ixmelixID.compareToIgnoreCase(controllerItem.device.ixmelixID) == 0) {
                                    continue;
                                }

                                //increment totalLinks for each controller
                                totalLinks += 1;
                                if (itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1) {
                                    totalLinks += 1;
                                }
                            }
                        }
                    }
                }else if(status == LinkingStatus.UPDATING){
                    // Update count: only the changes are counted. Example: one new responder R
                    // without command type 1, two remaining controllers and nothing removed gives
                    // 1 + 2 = 3.
                    sceneDevices.clear();
                    sceneDevices.addAll(updateDevices);

                    //update lists
                    SceneDeviceList listofDevices = new SceneDeviceList();
                    listofDevices.replaceSceneDevices(new_controllers);
                    listofDevices.replaceSceneDevices(new_responders);

                    SceneDeviceList allResponderList = new SceneDeviceList();
                    allResponderList.replaceSceneDevices(scene.devices);
                    allResponderList.replaceSceneDevices(new_responders);
                    allResponderList.replaceSceneDevices(update_responders);


                    //for newly added items, we need to add all controllers and responders
                    //first add controller link each responder will create
                    for(SceneDevice item : new_responders){
                        //ensure devices that removed the same item arent added to the scene

                        if(item.roleMask == 0 || item.groupNum == 0){
                            continue;
                        }

                        // A member both added and removed in the same edit adds nothing.
                        if(remove_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) != null){
                            continue;
                        }

                        //get the device info for this responder
                        DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);

                        //add 1 to total here because controller in every scene gets a link to the responder
                        totalLinks+=1;


                        if(itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1){
                            totalLinks += 1;
                        }

                        SceneDeviceList allControllers = new SceneDeviceList();
                        allControllers.replaceSceneDevices(controllers);
                        allControllers.replaceSceneDevices(new_controllers);

                        //ensure that the device can be a responder in this scene
                        //then make device a responder in each controller in the scene
                        //now add each other controller link that each new item will create
                        for(SceneDevice controllerItem : allControllers){
                            //dont make links with the same device
                            if(item.device.ixmelixID.compareToIgnoreCase(controllerItem.device.ixmelixID) == 0){
                                continue;
                            }

                            //if this controller has been removed then we wont create a link to it
                            if(remove_controllers.findSceneDevice(controllerItem.device.ixmelixID, controllerItem.groupNum) != null){
                                continue;
                            }

                            //increment totalLinks for each controller
                            totalLinks+=1;
                            if(itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1){
                                totalLinks += 1;
                            }
                        }
                    }

                    // New controllers count one link per stored or added non-sensor responder on
                    // another device, doubled for group 1 of a command type 1 controller.
                    for(SceneDevice item : new_controllers){

                        //a new controller that is not also a new responder gets a link of its own
                        //if it is a keypad or device type 21
                        if(new_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null){
                            if(item.device.isKeypadDevice() || item.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                                totalLinks += 1;
                            }
                        }

                        //get the device info for this controller
                        DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);
                        for(SceneDevice item2 : allResponderList){
                            //only add another link if the other device is a non-sensor responder in this scene
                            if(!item2.isResponder() || item2.isSensor() || item.device.ixmelixID.compareToIgnoreCase(item2.device.ixmelixID) == 0){
                                continue;
                            }

                            totalLinks += 1;
                            if(itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1){
                                totalLinks += 1;
                            }
                        }
                    }

                    // Removed controllers are listed here but skipped by the test below, so only
                    // kept controllers add unlink steps. Example: removed responder R with
                    // controllers A (kept) and B (removed) adds 1 + 1 = 2.
                    SceneDeviceList allControllers = new SceneDeviceList();
                    allControllers.replaceSceneDevices(controllers);
                    allControllers.replaceSceneDevices(remove_controllers);

                    //now count the unlink routines on them
                    for(SceneDevice item : remove_responders){

                        totalLinks = totalLinks + 1;

                        for(SceneDevice controllerItem : allControllers){
                            if(controllerItem.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0 && remove_controllers.findSceneDevice(controllerItem.device.ixmelixID, controllerItem.groupNum) == null){
                                totalLinks += 1;
                            }
                        }
                    }

                    // Each removed controller counts one unlink per entry on another device in
                    // allResponderList, which holds every stored member as well as the responder
                    // change lists.
                    for(SceneDevice item : remove_controllers){
                        for(SceneDevice item2 : allResponderList){
                            if(item2.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) == 0){
                                continue;
                            }

                            totalLinks += 1;
                        }


                        // remove is used without a null check, so a removed keypad controller must
                        // be present in allResponderList; one that is controller only adds one
                        // more step.
                        if(item.device.isKeypadDevice()){
                            SceneDevice remove = allResponderList.findSceneDevice(item);
                            if(remove.isController() == true && remove.isResponder() == false){
                                totalLinks = totalLinks + 1;
                            }
                        }
                    }
                }


            }

            //get the device info before moving forward
            if (getDeviceInfo) {
                // onStart shows the progress text; onComplete clears getDeviceInfo and calls
                // startLinking again, which then counts totalLinks and goes on to the controllers.
                GetDeviceInfoListener listener = new GetDeviceInfoListener() {
                    @Override
                    public void onStart() {

                        if(linkEventListener != null){
                            linkEventListener.onBeginLinking("Gathering Required Information...");
                        }

                    }

                    @Override
                    public void onComplete() {
                        getDeviceInfo = false;
                        startLinking();
                    }
                };

                //cancel a still running task before starting a new one
                if(deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED){
                    deviceInfoTask.cancel(false);
                    deviceInfoTask = null;
                }

                // From Honeycomb on the thread-pool executor is used so this task is not queued
                // behind another running AsyncTask, such as a link task that is blocked waiting.
                deviceInfoTask = new GetDeviceInfoTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);
                } else {
                    deviceInfoTask.execute(listener);
                }
                // Also cleared here, right after the task is launched, so a startLinking call made
                // before onComplete does not start a second info task.
                getDeviceInfo = false;
            } else {
                /**
                 * grab the current (aka target) controller to link and also increment currentControllerIndex
                 * if there are no controllers left the scene is created and then finalized
                 */


                if(controllers.size() > 0 && currentControllerIndex < controllers.size() && currentControllerIndex >= 0){


                    // A new controller is taken only when none is current or the current one is
                    // linked, and no prompt is open; otherwise the same controller is processed
                    // again, which is how a prompt's continueLinking resumes it.
                    if(status == LinkingStatus.UPDATING){
                        if(currentController == null || (currentController != null && currentController.linked == true)){
                            if(!showingInstructions){
                                try{
                                    currentController = controllers.get(currentControllerIndex);
                                    currentControllerIndex++;
                                }catch(ArrayIndexOutOfBoundsException e){
                                    currentControllerIndex++;
                                    startLinking();
                                    return;
                                }
                                if(currentController.linked == true && status == LinkingStatus.LINKING){
                                    startLinking();
                                    return;
                                }
                                //skip if this controller wasnt new and there are no new responders
                                if(update_controllers.findSceneDevice(currentController) == null && new_controllers.findSceneDevice(currentController) == null || remove_controllers.findSceneDevice(currentController) != null){
                                    if(new_responders.isEmpty() == true){
                                        currentController.linked = true;
                                        startLinking();
                                        return;
                                    }
                                }
                            }
                        }
                    }else{
                        // Full build: controllers already linked are passed over by calling
                        // startLinking for the next index.
                        if(currentController == null || (currentController != null && currentController.linked == true)){
                            if(!showingInstructions){
                                currentController = controllers.get(currentControllerIndex);
                                currentControllerIndex++;
                                if(currentController.linked == true){
                                    startLinking();
                                    return;
                                }
                            }
                        }
                    }







                    /**
                     * Handles the case where controllers.get(currentController) returns null
                     * need to run startLinking() again
                     */
                    if(currentController == null){
                        currentControllerIndex++;
                        startLinking();
                    }else{

                        // Info is looked up by device ID; a controller without info counts as
                        // command type 0.
                        DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device.ixmelixID);
                        int controllerCommandType = 0;
                        if(info != null){
                            controllerCommandType = info.commandType;
                        }

                        // Non-sensors with a known command type, smoke sensors, and any controller
                        // whose prompt is already showing go to the linking branch; all other
                        // controllers first get the sensor instructions prompt.
                        if(currentController.isSensor() == false && controllerCommandType != 0 || currentController.device.deviceType == ItemType.SMOKE_SENSOR || showingInstructions){
                            // A non-sensor with a positive command type is marked linked here,
                            // which sends it straight to CreateSceneControllerTask in the else
                            // branch below.
                            if(currentController.isSensor()==false && controllerCommandType > 0){
                                currentController.linked = true;
                            }

                            /**
                             * handle the  case where the current button has not been linked
                             */
                            if(	currentController.linked == false &&
                                    showingInstructions == false &&
                                    !( (currentController.device.deviceType == ItemType.SMOKE_SENSOR && currentController.groupNum > 0) ) )
                            {

                                //handle case where there are no buttons left
                                if(currentController.groupNum == 0 && currentController.roleMask == 0){
                                    showingInstructions = false;
                                    currentControllerIndex++;
                                    startLinking();
                                }else{
                                    // The index is stepped back so the same controller is reached
                                    // after the trigger prompt; when showingInstructions is set
                                    // the else branch below increments it again, which balances
                                    // this step.
                                    currentControllerIndex--;
                                    if(interactionListener != null){
                                        showingInstructions = true;
                                        interactionListener.showTriggerSelect(this, currentController);
                                    }else{
                                        // Without a UI listener the prompt is treated as answered
                                        // at once.
                                        showingInstructions = true;
                                        continueLinking();
                                    }
                                }
                            }else{
                                /**
                                 * create the scene for the current controller
                                 */
                                if(showingInstructions){currentControllerIndex++;}
                                showingInstructions = false;
                                // A fresh task is built each time because an AsyncTask instance
                                // can be executed only once.
                                sceneControllerTask = new CreateSceneControllerTask();
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    sceneControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                } else {
                                    sceneControllerTask.execute((Void) null);
                                }
                            }
                        }else{
                            // Same step-back as for the trigger prompt, so the sensor prompt's
                            // answer resumes this controller.
                            currentControllerIndex--;
                            if(interactionListener != null){
                                showingInstructions = true;
                                interactionListener.showSensorInstructions(this, currentController);
                            }else{
                                showingInstructions = true;
                                continueLinking();
                            }
                        }
                    }
                }else{
                    // Second arrival after the controller list ran out: the final pass is done, so
                    // the scene is finalized.
                    if(lastStep){
                        finalizeSceneTask = new FinalizeSceneTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            finalizeSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                        } else {
                            finalizeSceneTask.execute((Void) null);
                        }
                    }else{
                        //do final step of the scene finalization process
                        lastStep = true;
                        // currentControllerIndex is moved past the end so later calls keep landing
                        // in this branch.
                        currentController = null;
                        currentControllerIndex = controllers.size()+1;


                        //cancel a still running task before starting a new one
                        if(createSceneTask != null && createSceneTask.getStatus() != AsyncTask.Status.FINISHED){
                            createSceneTask.cancel(false);
                            createSceneTask = null;
                        }

                        // CreateSceneTask runs one more pass over keypad buttons and responders;
                        // its onPostExecute calls continueLinking, which arrives back here with
                        // lastStep set.
                        createSceneTask = new CreateSceneTask();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            createSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                        } else {
                            createSceneTask.execute((Void) null);
                        }


                    }
                }

            }
        }

    }

    /**
     * forcably remove the controller or responder from the scene
     * commonly used when the roleMask is 0x00
     * but group is not 0x00
     * @param isController
     */
    public void forceRemoveAndContinue(boolean isController){
        continueLinking(true,isController,true);
    }

    /**
     * Entry point for the UI after a try-again or skip prompt; a skipped member goes to
     * skipped_items, not removedItems.
     */
    public void continueLinking(boolean skipItem, boolean isController) {
        continueLinking(skipItem, isController,false);
    }
    /**
     * Continues after a user decision, optionally skipping or force removing the current item
     * @param skipItem
     * @param isController
     */
    private void continueLinking(boolean skipItem, boolean isController, boolean forceremove) {
        Log.d("SceneBuilder", "continueLinking() called with: skip = [" + skipItem + "], controller = [" + isController +"], forceremove = [" + forceremove+ "]");

        /**
         * While a device is being unlinked, control goes back to the device remover
         * instead of the linking process.
         */
        if(deviceRemover != null && status == LinkingStatus.UNLINKING){

            //need to revert the index back one step
            if (skipItem) {
                showingInstructions = false;


                if (isController) {
                    showingInstructions = false;
                    if (currentController != null) {
                        // Skipping a controller moves the next pass to the controller after it.
                        currentControllerIndex = controllers.indexOf(currentController) + 1;
                    } else {
                        currentControllerIndex++;
                    }

                    if(forceremove){
                        removedItems.replaceSceneDevice(currentController);
                    }else{
                        skipped_items.replaceSceneDevice(currentController);
                    }

                    // currentLink jumps over the links this controller still had. Example: 5 links
                    // in total with 2 already handled moves currentLink forward by 3, and the
                    // device index restarts at 0.
                    int i = getTotalLinksForController(currentController, true);
                    currentLink = currentLink + (i - indexCurrentDeviceToLinc); // advance
                    // Current
                    // Link
                    // counter
                    indexCurrentDeviceToLinc = 0; // reset the linc device
                    // counter

                } else {

                    if(forceremove){
                        removedItems.replaceSceneDevice(currentSceneDevice);
                    }else{
                        skipped_items.replaceSceneDevice(currentSceneDevice);
                    }

                    // The skipped responder is passed over by moving the device index forward.
                    indexCurrentDeviceToLinc++;

                    if (currentController != null) {
                        // get old trigger/button
                        // instructions
                        showingInstructions = true;
                    }

                    incrementCurrentLinkCount();

                }

            } else {
                //not skipped: step the link counter back so the retry is not counted twice
                if(isController == false){
                    if(!dontIncrementLink){
                        currentLink--;
                    }
                }else{
                    // A retried controller sets the guard, so the first counted link after the
                    // retry does not advance currentLink.
                    dontIncrementLink = true;
                }
                if (currentController != null) {
                    showingInstructions = true;
                }
            }
            // isContinueLinking makes the next task keep indexCurrentDeviceToLinc; lastStep is
            // cleared so a resumed run does not jump straight to finalizing.
            isContinueLinking = true;
            lastStep = false;
            deviceRemover.continueUnlinking();
        }else{
            // Stays true unless the responder branch below rewinds the controller; it decides
            // whether currentLink is stepped back for a retry.
            boolean undoCurrentController = true;

            if(isController == false && lastStep == false) {
                // For a responder retry during the controller passes, the current controller is
                // marked unlinked and the index set back to it, so startLinking runs its
                // responders again instead of taking the next controller.
                if(controllers.size() > 0 && (currentControllerIndex-1 < controllers.size()) && currentController != null){
                    currentController.linked = false;
                    currentControllerIndex =  controllers.indexOf(currentController); //allow onMessage to re-iterate through lights
                    undoCurrentController = false;
                }
            }


            //need to revert the index back one step
            if (skipItem) {
                showingInstructions = false;


                if (isController) {
                    showingInstructions = false;
                    if (currentController != null) {
                        currentControllerIndex = controllers.indexOf(currentController) + 1;
                    } else {
                        currentControllerIndex++;
                    }

                    if(forceremove){
                        removedItems.replaceSceneDevice(currentController);
                    }else{
                        skipped_items.replaceSceneDevice(currentController);
                    }

                    // Same jump as in the unlinking branch, counted with the adding rules of
                    // getTotalLinksForController; the guard is then set so the next count does not
                    // add one.
                    int i = getTotalLinksForController(currentController, false);
                    currentLink = currentLink + (i - indexCurrentDeviceToLinc); // advance
                    // Current
                    // Link
                    // counter
                    dontIncrementLink = true;
                    indexCurrentDeviceToLinc = 0; // reset the linc device
                    // counter

                } else {

                    if (currentController != null) {
                        // get old trigger/button
                        // instructions
                        showingInstructions = true;
                    }else{
                        // Without a current controller (the final pass) the guard absorbs the
                        // increment just below, so the skip does not advance currentLink.
                        dontIncrementLink = true;
                    }
                    if(forceremove){
                        removedItems.replaceSceneDevice(currentSceneDevice);
                    }else{
                        skipped_items.replaceSceneDevice(currentSceneDevice);
                    }

                    indexCurrentDeviceToLinc++;
                    incrementCurrentLinkCount();

                }

            } else {

                //not skipped: step the link counter back so the retry is not counted twice
                if(isController == false){
                    // currentLink is stepped back for a retry unless a failure already set the
                    // guard, in which case the guard stays set for the next count.
                    if(undoCurrentController == true){
                        if(dontIncrementLink == false){
                            currentLink--;
                        }else{
                            dontIncrementLink = true;
                        }
                    }
                }


                if (currentController != null) {
                    showingInstructions = true;
                }
            }

            isContinueLinking = true;
            lastStep = false;
            // The no-argument overload then either wakes a waiting task or restarts startLinking,
            // depending on canContinue.
            continueLinking();
        }
    }

    /**
     * Resumes any process that is waiting on a response from the user
     */
    public void continueLinking() {
        Log.d("SceneBuilder", "continueLinking() called with: ");
        // During removal the remover decides what comes next.
        if(deviceRemover != null && status == LinkingStatus.UNLINKING){
            deviceRemover.continueUnlinking();
        }else{
            // A task is blocked in lockObject.wait; waking it lets that task finish its current
            // device itself, so startLinking is not started a second time.
            if(canContinue == false){
                synchronized (lockObject) {
                    lockObject.notifyAll();
                }
            }else{
                // canContinue is already true here; startLinking resumes the step-driven flow.
                canContinue = true;
                startLinking();
            }
        }
    }

    /**
     * Exits linking mode on the hub in a background thread
     */
    private void exitLinking(){
        Log.d("SceneBuilder", "exitLinking() called with: ");
        // Run on its own thread because the hub command blocks; a failure is only logged. The
        // house comes from the account, not from this builder's house field.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run(){
                try{
                    House house = Account.getInstance().getHouse(null);
                    SmartLincCommandFactory.exitLinkMode(house);
                }catch (CommException e){
                    Log.e("exit linking mode", e.toString());
                }

            }
        });
        thread.start();

    }

    private void stopTimeoutTimer(){
        Log.d("SceneBuilder", "stopTimeoutTimer() called with: ");
        if(timer != null){
            timer.cancel();
            timer = null;
        }
        // With startTime at -1 the next startTimeoutTimer opens a full 30 s window.
        startTime = -1;
    }

    private void startTimeoutTimer(){
        Log.d("SceneBuilder", "startTimeoutTimer() called with: ");
        // startTime is kept when the timer is restarted, so restarts inside one window do not
        // extend it.
        if(startTime < 0){
            startTime = System.currentTimeMillis();
        }

        if(timer != null){
            timer.cancel();
            timer = null;
        }

        // Only the time left in the window is used: a window opened 12000 ms ago gives a timer of
        // 30000 - 12000 = 18000 ms.
        long period = 30000L - (System.currentTimeMillis() - startTime);
        // Ticks are ignored; only onFinish matters. startTimer posts this call through handler, so
        // the timer is created on the handler's thread.
        timer = new CountDownTimer(period,1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            @SuppressLint("NewApi")
            public void onFinish() {
                Log.d("SceneBuilder", "CountDownTimer.onFinish() called with: ");

                //boolean for ensure only deviceFailed gets called once
                boolean call_failed = true;

                //special case to handle cancelling of device remover
                if((currentSceneDevice != null && currentSceneDevice.linked == false) || isFinished || (deviceRemover != null && deviceRemover.unlinkDevice == false && canContinue == true)){
                    // On timeout during removal, a still-running UnlinkTask is cancelled and the
                    // current member reported to deviceFailed, which asks the user to try again.
                    if(deviceRemover != null){
                        if(deviceRemover.unlinkTask != null && deviceRemover.unlinkTask.getStatus() != AsyncTask.Status.FINISHED){
                            deviceRemover.unlinkTask.cancel(false);
                            deviceRemover.failedToUnLink = false;
                            deviceRemover.unlinkDevice = false;
                            if(call_failed){
                                call_failed = false;

                                deviceFailed(currentSceneDevice,false);

                            }
                        }
                    }
                }

                // An unfinished LinkingTask stops polling the hub for this step.
                if(linkTask != null && linkTask.getStatus() != AsyncTask.Status.FINISHED){
                    linkTask.cancel(false);
                }

                // If the current member never linked while the final pass runs, that pass is
                // cancelled and the member reported, unless the removal branch above already
                // reported it.
                if(currentSceneDevice != null && currentSceneDevice.linked == false) {
                    if(createSceneTask != null && createSceneTask.getStatus() != AsyncTask.Status.FINISHED){
                        createSceneTask.cancel(false);

                        if (call_failed == true) {

                            deviceFailed(currentSceneDevice, false);

                        }
                    }
                }

                startTime = -1;
                timer = null;
            }
        }.start();
    }

    /**
     * call this when we have a problem come up in a thread
     * backs up the controller or device index by one and asks the user to try again
     * @param device
     * @param isController
     * @return true if the user is asked to try again
     */
    private boolean deviceFailed(final SceneDevice device, final boolean isController){
        Log.d("SceneBuilder", "deviceFailed() called with: device = [" + device + "], isController = [" + isController + "]");
        boolean result = false;


        //pass this up so that on continue we know it failed
        dontIncrementLink = true;

        // Only with a UI listener is an index stepped back, so the retry takes the same controller
        // or device again; without one nothing is rewound and false tells callers no prompt was
        // shown.
        if(interactionListener != null){
            if(isController){
                currentControllerIndex-=1;
            }else{
                indexCurrentDeviceToLinc-=1;
            }

            // Posted to handler because most callers run on a background thread;
            // showingInstructions is set on the handler's thread just before the prompt.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showingInstructions = true;
                    interactionListener.showTryAgain(SceneBuilder.this, device.device.deviceName, isController, device);

                }
            }, 100);

            result = true;
        }
        return result;
    }

    /**
     * This removes a device from the scene
     * by clearing the scene id of its device group
     * @param device
     */
    private void removeDeviceFromScene(SceneDevice device){

        // Members still in a change list or skipped are left alone; only an untouched member's
        // group is considered.
        if(remove_controllers.contains(device) || remove_responders.contains(device) || new_responders.contains(device) || new_controllers.contains(device) || skipped_items.findSceneDevice(device)!=null){
            return;
        }

        // A device with no group for this number is left as it is.
        DeviceGroup group = device.device.getDeviceGroup(device.groupNum);

        /**
         * Detach a non-controller's group from this scene
         */
        if(group != null && group.sceneID == scene.ID && device.isController() == false){
            group.sceneID = 0;
        }
    }

    private boolean prelinkingDeviceSetup(SmartLincManager mgr, SceneDevice sceneDevice, DeviceInfo deviceInfo) throws CommException{
        // Keeps the group 1 command-type check of the full overload.
        return prelinkingDeviceSetup(mgr,sceneDevice,deviceInfo,false);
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
		// ignoreCommandType is set; a missing deviceInfo counts as commandType 0.
		if ((deviceInfo == null || deviceInfo.commandType < 2) && !ignoreCommandType && sceneDevice.groupNum == 1) return false;

		// Sirens always get a ramp-rate write; other devices only for group 1, non-relay, a set
		// ramp rate above -1 that differs from the stored one, and a positive command type.
		boolean setRampRate = false;
		if (sceneDevice.device.deviceType == ItemType.SIREN) {
			setRampRate = true;
		} else if (sceneDevice.groupNum == 1 && !sceneDevice.device.isRelayDevice() && sceneDevice.rampRate > -1 && deviceInfo != null && deviceInfo.rampRate != sceneDevice.rampRate && deviceInfo.commandType > 0) {
			setRampRate = true;
		}

		if (setRampRate) {
			// The payload is three bytes printed as two-digit hex: 0x01, 0x05 and the member's
			// ramp rate, so a ramp rate of 28 gives "01051C".
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, deviceID, String.format("%02X%02X%02X", 0x01, 0x05, sceneDevice.rampRate));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		}

		// Sirens get their on level for any group above -1; otherwise groups 0 and 1 get a
		// one-byte on-level command, e.g. on level 255 gives "FF".
		if (sceneDevice.device.deviceType == ItemType.SIREN && sceneDevice.groupNum > -1) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, deviceID, String.format("%02X%02X%02X", 0x01, 0x06, sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		} else if (sceneDevice.groupNum == 1 || sceneDevice.groupNum == 0) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetOnLevel, deviceID, String.format("%02X", sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, false);
			commandWait(300);
		} else if (sceneDevice.device.isKeypadDevice() && sceneDevice.groupNum > 1 && deviceInfo != null) {
			int onlevelmask;
			// During the final pass (lastStep) the hub's mask is sent, otherwise the mask for the
			// controller passes.
			if (lastStep) {
				onlevelmask = deviceInfo.hubOnLevelMask;
			} else {
				onlevelmask = deviceInfo.onLevelMask;
			}
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ExtendedSet, sceneDevice.device.ixmelixID, String.format("%02X%02X%02X", 0x01, 0x09, onlevelmask));
			mgr.sendCommand(this.house, cmdInfo, true, true);
			commandWait(300);
		} else if (sceneDevice.device.deviceType == ItemType.FANLINC && sceneDevice.groupNum == 2) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetFanlincFanSpeed, sceneDevice.device.ixmelixID, String.format("%02X", sceneDevice.onLevel));
			mgr.sendCommand(this.house, cmdInfo, true, true);
			commandWait(300);
		} else if (sceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.DirectGroupOn, deviceID, String.format("%02X", sceneDevice.groupNum));
			mgr.sendCommand(this.house, cmdInfo, true, true);
			commandWait(1000);
		}

		// True even when no branch sent a command; only the early return yields false.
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

		// Conditions match the ramp-rate branch of prelinkingDeviceSetup, so a device given the
		// scene's ramp rate before linking gets the rate stored in its info written back
		// afterwards.
		if (sceneDevice.rampRate > -1 &&
				deviceInfo != null &&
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
	 * Posts only when a timer exists; the stop runs 100 ms later on the handler's thread.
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
	 * Does nothing while a timer exists; the start is posted and runs 100 ms later on the
	 * handler's thread, where startTimeoutTimer cancels any timer created in between.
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

	/**
	 * Blocks the calling thread; every caller in this class runs inside a task's doInBackground.
	 */
	private static void commandWait() {
		commandWait(DEFAULT_WAIT);
	}
	/**
	 * An interrupt during the sleep is printed and the wait ends early.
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

		SceneDeviceList allResponderList = new SceneDeviceList();
		allResponderList.replaceSceneDevices(this.scene.devices);
		allResponderList.replaceSceneDevices(this.new_responders);
		allResponderList.replaceSceneDevices(this.update_responders);

		// Full build: every stored responder on another device with a role and a nonzero group
		// counts once, twice for group 1 of a command type 1 device. Example: responders C (type
		// 2) and D (type 1, group 1) for controller A give 1 + 2 = 3.
		if(status == LinkingStatus.LINKING) {
			for (SceneDevice item : this.scene.devices) {
				if (item.roleMask != 0 && item.groupNum != 0) {
					DeviceInfo itemInfo = this.deviceInfoList.findDeviceInfo(item.device);
					if (item.isResponder() && item.device.ixmelixID.compareToIgnoreCase(controller.device.ixmelixID) != 0) {
						links++;
						if (itemInfo != null && itemInfo.commandType == 1 && item.groupNum == 1) {
							links++;
						}
					}
				}
			}
		} else {
			// Adding: only new responders not also removed count, and none at all when the
			// controller itself is being removed.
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
				// Removing: each removed responder on another device counts one unless the
				// controller is removed, plus one per kept entry on another device for every
				// removed controller.
				for (SceneDevice item : this.remove_responders) {
					if (controller.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0 &&
							this.remove_controllers.findSceneDevice(controller.device.ixmelixID, controller.groupNum) == null) {
						links++;
					}
				}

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
			// The scene group is sent as one hex byte, e.g. group 12 gives "0C".
			CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.ManageAllLinkRecordDeleteFirstFound, sceneDevice.device.ixmelixID, String.format("%02X", group));
			// A failure on one device is ignored and the next device is tried.
			try {
				mgr.resetBuffer(this.house);
				mgr.sendCommand(this.house, cmdInfo, true, true);
				// The delete is resent while it succeeds, removing one matching record per send;
				// the result fields and buffer are reset first so the previous success is not read
				// again.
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
		return SceneDeviceUtil.supportsMultipleGroups(sceneDevice) && sceneDevice.device.deviceType != ItemType.SMOKE_SENSOR;
	}

	private void incrementCurrentLinkCount(){
		// Paired with dontIncrementLink: a set guard absorbs exactly one call.
		if(dontIncrementLink){
			dontIncrementLink = false;
		}else{
			currentLink++;
		}
	}

	/**
	 * Builds a DeviceInfo for each member that lacks one: the command type comes from DeviceUtil,
	 * and for group 1 of a device with a usable type and no stored ramp rate the device is queried
	 * with an extended get. It also refreshes each member's deviceDetailID from its device group.
	 */
	private class GetDeviceInfoTask extends AsyncTask<GetDeviceInfoListener,String,String> {
		@Override
		protected void onPreExecute() {}

		@Override
		protected String doInBackground(final GetDeviceInfoListener... params) {
			// Only the first listener argument is used.
			final GetDeviceInfoListener listener = params[0];

			if(listener != null && handler != null){
				// Posted because doInBackground runs off the handler's thread, and listener code
				// must run on it.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						listener.onStart();
					}
				}, 100);
			}

			SmartLincManager mgr = SmartLincManager.getInstance();
			SceneDeviceList tSceneDevices = new SceneDeviceList();
			// Starts from the stored members and lays the edited entries from updateDevices over
			// them, so the info reflects the edit.
			tSceneDevices.addAll(scene.devices);

			for (SceneDevice item : updateDevices)
				tSceneDevices.replaceSceneDevice(item);

			for (SceneDevice device : tSceneDevices) {
				device.device.setDeviceType();
				// Other sensors get no info, so every lookup later treats them as command type 0;
				// smoke sensors are included.
				if (deviceInfoList.findDeviceInfo(device.device.ixmelixID)==null && (!device.device.isSensor() || device.device.deviceType == ItemType.SMOKE_SENSOR)) {
					int cmdType = DeviceUtil.getIxmelixEngineLevel(device.device);
					// LED bulbs are always treated as command type 2.
					if (device.device.deviceType == ItemType.LED_BULB) {
						cmdType = 2;
					}
					try {
						DeviceInfo deviceInfo = new DeviceInfo(device.device);
						deviceInfo.commandType = cmdType;

						// Members being removed get only their command type; no ramp rate is read
						// for them.
						if (!remove_controllers.containsSceneDevice(device) &&
								!remove_responders.containsSceneDevice(device)) {
							// The device is queried only for group 1, a command type other than 0
							// and 255, and no stored ramp rate above 0; otherwise the stored ramp
							// rate is copied and the masks computed from the members.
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

						// Added even when the query failed, so the device is not queried again.
						deviceInfoList.add(deviceInfo);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// Refreshed for every member, including those that already had info.
				device.deviceDetailID = device.device.getDeviceGroupID(device.groupNum);
			}

			// onComplete is posted even if some devices failed.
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

		/*
		 * Works out and runs the unlinking steps for a scene.
		 */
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
		
		/**
		 * Set by UnlinkTask when the hub reports the current member; RemoveDeviceTask's wait loop
		 * ends on it, and the timeout handler reads it.
		 */
		protected boolean unlinkDevice = false;
		
		// --------------------------------------------------------------
   		// --- Constructors
   		// --------------------------------------------------------------
	
		public SceneDeviceRemover() {
			// Clears the builder's remove lists, controllers and sceneDevices before collecting
			// controllers again.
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
			
			// Registering here is what makes continueLinking route to this remover while status is
			// UNLINKING.
			SceneBuilder.this.deviceRemover = this;
		
			// Only the no-argument constructor clears the lists.
			if (!keepExistingResponders) {
				SceneBuilder.this.sceneDevices.clear();
				SceneBuilder.this.remove_responders.clear();
				SceneBuilder.this.remove_controllers.clear();
				SceneBuilder.this.controllers.clear();
				SceneBuilder.this.update_controllers.clear();
			}
			
			// Forces GetDeviceInfoTask on the first startUnlinking, so the count runs only once
			// info exists.
			SceneBuilder.this.getDeviceInfo = true;
			
			// Every stored controller or sensor goes into controllers and into update_controllers.
			for(SceneDevice device : SceneBuilder.this.scene.devices) {
				if (device.isController() || device.isSensor()) {
					SceneBuilder.this.controllers.replaceSceneDevice(device);
					SceneBuilder.this.update_controllers.add(device);
				}
			}
			 
			SceneBuilder.this.showingInstructions = false;
			SceneBuilder.this.sceneDevices.clear();
			// RemoveDeviceTask later walks sceneDevices to find the members in remove_responders.
			SceneBuilder.this.sceneDevices.addAll(SceneBuilder.this.scene.devices);
			
			if (SceneBuilder.this.handler == null)
				SceneBuilder.this.handler = new Handler();
			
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
			// These setters write the builder's own listener fields, so they replace anything set
			// through the builder's setters.
			SceneBuilder.this.unlinkEventListener = listener;
		}
		
		public void setOnCancelListener(OnCancelListener listener) {
			SceneBuilder.this.cancelListener = listener;
		}
		
		public void setOnUserInteractionRequired(OnUserInteractionRequiredUnlinkListener listener) {
			SceneBuilder.this.unlinkInteractionListener = listener;
		}
		
			
			/**
			 * Marks each member for removal in every role it holds: the role flag is cleared on
			 * the object, it joins the remove list and leaves the update list. A member already in
			 * a remove list is left unchanged, and every member joins updateDevices.
			 */
			public void addDevicesToUnlink(SceneDevice... devices)
			{				
				for(SceneDevice  scene_device : devices)
				{
					if(scene_device.isResponder()) {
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
			
			/**
			 * A task waiting on lockObject is woken; otherwise every unfinished removal task is
			 * flagged cancelled and startUnlinking picks the next step from the current indices.
			 */
			public void continueUnlinking()
			{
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
				// Set before counting, so continueLinking routes to this remover from here on.
				status = LinkingStatus.UNLINKING;
								
					// Counted once, after device info exists: one per kept new responder plus one
					// per other controller (doubled for group 1 of command type 1), one per new
					// keypad controller that is not also a new responder, and the unlink steps for
					// removed responders and controllers.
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
							if(item.roleMask != 0 &&  item.groupNum != 0 &&
							   remove_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null)
							{
								DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);
								
								totalLinks++;
																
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
							if(new_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null)
							{
								if(item.device.isKeypadDevice())
									totalLinks++;						
							}
						}
						
						SceneDeviceList allControllers = new SceneDeviceList();
						allControllers.replaceSceneDevices(controllers);
						allControllers.replaceSceneDevices(remove_controllers);
						
						// Example: removed responder R with controllers A (kept) and B (removed)
						// adds 1 + 1 = 2.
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
						
						// Each removed controller adds one per entry on another device, two when
						// the controller's own info has command type 1; a type 1 controller with 3
						// such entries adds 6.
						for(SceneDevice item : remove_controllers)
						{							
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
								// Used without a null check, so a removed keypad controller must
								// be present in allResponderList.
								SceneDevice controllerResponder = allResponderList.findSceneDevice(item);
								
								if(controllerResponder.isController() && !controllerResponder.isResponder())
									totalLinks++;
							}
						}
					}
					
					if(getDeviceInfo)
					{
						// onComplete calls startUnlinking again, which then counts and starts the
						// first removal step.
						GetDeviceInfoListener listener = new GetDeviceInfoListener() {
																																				
							@Override
							public void onStart() {
								
								if(unlinkEventListener != null)
									unlinkEventListener.onBeginUnlinking("Gathering Required Information...");
							}

							@Override
							public void onComplete() {								
								getDeviceInfo = false;
								startUnlinking();								
							}							
						};
						
						if(deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
									deviceInfoTask.cancel(false);
									deviceInfoTask = null;
						}
					
						deviceInfoTask = new GetDeviceInfoTask();
												
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
							deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);
						else
							deviceInfoTask.execute(listener);		
						
						getDeviceInfo = false;
					}
					else
					{
						// Controllers are taken in turn; once the index passes the end,
						// RemoveDeviceTask unlinks the removed responders through the hub and then
						// finalizes the scene.
						if(controllers.size() > 0 && currentControllerIndex < controllers.size() && !controllersOnly)
						{
							for(SceneDevice item : controllers) {
								System.out.println("Controller "+currentControllerIndex+": " + item.toString());
							}
							
							// Taken and advanced at once; the prompt paths below step the index
							// back.
							currentController = controllers.get(currentControllerIndex);
							currentControllerIndex++;
							
							DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);															
							int iControllerType = info != null ? info.commandType : 0;
							
							// A removed controller needs its links to responders deleted. A sensor
							// or type 0 controller, other than a smoke sensor, first gets the
							// unlink instructions prompt, with the index stepped back so the same
							// controller returns after the prompt.
							if(remove_controllers.findSceneDevice(currentController) != null)
							{							
								System.out.println("Remove Controller From Scene " + currentController.toString());
																											
								if(showingInstructions == false && 
							       (currentController.isSensor() || iControllerType == 0) &&
							       currentController.device.deviceType != ItemType.SMOKE_SENSOR) 
								{
									if(unlinkInteractionListener != null)
									{									
										showingInstructions = true;
										currentControllerIndex--;
										unlinkInteractionListener.showSensorUnlinkInstructions(currentController);
									}
									else
									{
										showingInstructions = true;
										currentControllerIndex--;
										// Without a prompt listener the prompt is treated as
										// answered at once.
										continueUnlinking();
									}
								}
								else
								{
									showingInstructions = false;
									System.out.println("++++ Remove Controller From Scene ++++");
									removeControllerTask = new RemoveControllerFromSceneTask();							
									// Started with plain execute, which uses the default serial
									// executor on newer platforms.
									removeControllerTask.execute((Void[]) null);
								}							
							}
							else if(!remove_responders.isEmpty())
							{															
								System.out.println(currentController.toString() +" / "+showingInstructions+" / "+currentController.isSensor());
								System.out.println(currentController.device.devCat);
								System.out.println(currentController.device.deviceType);
								
								// A kept controller only loses its links to the removed
								// responders; the same prompt rule applies first.
								if(showingInstructions == false && 
										(currentController.isSensor() || iControllerType == 0) &&
									     currentController.device.deviceType != ItemType.SMOKE_SENSOR)
								{
									if(unlinkInteractionListener != null)
									{									
										showingInstructions = true;
										currentControllerIndex--;
										unlinkInteractionListener.showSensorUnlinkInstructions(currentController);
										// Returns to wait for the user; without a listener the
										// task below starts at once.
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
							// No controllers left: the hub-side unlink of the removed responders
							// runs next.
							removeDeviceTask = new RemoveDeviceTask();			
							removeDeviceTask.execute((Void[]) null);
						}					
					}					
			}
			
			/**
			 * Runs only when the builder is idle; clears isFinished so an earlier completion does
			 * not stick.
			 */
			public void start()
			{
				if(!isActive)
				{
					isFinished = false;
					isActive = true;
				
					startUnlinking();
				}
			}
			
			/**
			 * Wakes waiting threads and cancels removal tasks, then re-runs init(true), which
			 * re-adds the scene's controllers and resets the controller index, and clears isActive
			 * last.
			 */
			public void stop()
			{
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
									
				init(true);
				isActive = false;				
			}
					
			public void cancel()
			{
				stop();
				
				if(cancelListener != null)
					cancelListener.onCanceled();
			}

        /**
         * Deletes the links between currentController and each removed responder: for each
         * responder the controller enters unlinking mode for its group, then the responder enters
         * linking mode; each responder is retried up to three times.
         */
        private class RemoveDevicesFromControllerTask extends AsyncTask<Void, String, String> {
            @SuppressLint("NewApi")
            @Override
            protected void onPreExecute() {
                // A fresh run resets the responder index; a resumed run keeps it so the responder
                // that raised the prompt is handled again.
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
                int iControlType = 0;

                if(tempDeviceInfo != null) {
                    iControlType = tempDeviceInfo.commandType;
                }

                // Sensors and responders on the controller's own device only advance the index.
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
                    // Display names get the button or group name for keypads, dual outlets and
                    // sirens.
                    String responderName = currentSceneDevice.device.deviceName;
                    if (currentSceneDevice.device.isKeypadDevice()) {
                        responderName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                        responderName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == ItemType.SIREN) {
                        responderName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
                    }

                    String controllerName = currentController.device.deviceName;
                    if (currentController.device.isKeypadDevice()) {
                        controllerName += " " + GroupUtil.getStaticKeypadButtonName(currentController.device.configuredGroups, currentController.groupNum);
                    } else if (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                        controllerName += " " + GroupUtil.getDualOutletDefaultGroupName(currentController.groupNum);
                    } else if (currentController.device.deviceType == ItemType.SIREN) {
                        controllerName += " " + GroupUtil.getSirenDefaultGroupName(currentController.groupNum);
                    }

                    // On a retry the message shows the attempt number out of 3 instead of the
                    // progress count.
                    if (retry > 0) {
                        publishProgress(TheApp.getInstance().getString(R.string.retryinglink, responderName, retry, 3));
                    } else {
                        publishProgress(TheApp.getInstance().getString(R.string.removinglink, responderName, controllerName,
                                currentLink, totalLinks));
                    }

                    // The index moves forward before sending; the retry path below steps it back.
                    indexCurrentDeviceToLinc += 1;

                    // send command to set the remove controller in linking mode
                    try {
                        // IDs are sent without dots. A controller with no known command type is
                        // only pinged; keypad, dual-outlet and smoke-sensor controllers enter
                        // unlinking mode for their own group, other non-sensors for group 1, and
                        // type 2 controllers use the extended command.
                        String idToRemove = (currentController.device.ixmelixID).replace(".", "");
                        // put the current controller in unlinking mode
                        if (iControlType == 0) {
                            cmdInfo = new CommandInfo(IxmelixCommand.Ping, idToRemove, "");
                            mgr.sendCommand(house, cmdInfo, true, false);
                        } else if (currentController.device.deviceType == ItemType.SMOKE_SENSOR) {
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
                        } else if (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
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

                        commandWait(300); // wait a bit more

                        // put the responder in auto/manual unlinking mode
                        idToRemove = (currentSceneDevice.device.ixmelixID).replace(".", "");

                        DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                        int iControllerTypeInLinkingMode = 0;

                        if (deviceInfo != null) {
                            iControllerTypeInLinkingMode = deviceInfo.commandType;
                        }

                        // Command types 1 and 2 switch the responder into linking mode by command,
                        // by group when canLinkGroups allows; types 0 and 255 need the user, and
                        // this thread waits on lockObject.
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


                                    // canContinue was cleared before the wait, so a
                                    // continueLinking call from the prompt wakes this thread
                                    // rather than starting a second flow.
                                    try {
                                        synchronized (lockObject) {
                                            lockObject.wait();
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    } catch (IllegalMonitorStateException imse) {
                                        imse.printStackTrace();
                                    }

                                    // set the linking mode again
                                    synchronized (lockObject) {
                                        // After the user acts, a linking-mode command for the
                                        // responder is issued inside the lock.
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
                        // A communication error leaves failedToUnLink false, so the outcome rests
                        // on cmdInfo.succeeded below.
                        e.printStackTrace();

                        failedToUnLink = false;
                    }

                    // Up to three retries per responder: each steps the index and currentLink back
                    // and waits 1.8 s; a fourth failure ends the task with "responder".
                    if (cmdInfo.succeeded && !failedToUnLink) {
                        retry = 0;
                        commandWait(300); // wait a bit more
                    } else {
                        retry += 1;
                        if (retry > 3) {
                            return "responder";
                        } else {
                            indexCurrentDeviceToLinc -= 1;
                            currentLink -= 1;
                            commandWait(1800);
                        }
                    }
                }

                // Null tells onPostExecute that every removed responder was handled for this
                // controller.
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
                // "responder" and "controller" go to deviceFailed with the member to retry;
                // without an interactionListener nothing further happens.
                if (error != null) {
                    Log.d("EditScene",error);
                    if(interactionListener != null) {
                        if(error.compareTo("responder") == 0) {
                            deviceFailed(currentSceneDevice, false);
                        } else if(error.compareTo("controller") == 0){
                            deviceFailed(currentController, true);
                        }
                    }
                } else if(unlinkInteractionListener != null) {
                    // On success the removal UI is told this controller is done, manual when its
                    // command type is not positive; without that listener the next controller
                    // starts directly.
                    boolean manualLink = true;
                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentController.device);
                    if(deviceInfo != null && deviceInfo.commandType > 0) {
                        manualLink = false;
                    }

                    unlinkInteractionListener.onSensorUnlinkComplete(currentController, manualLink);
                } else {
                    startUnlinking();
                }
            }
        }

        /**
         * Unlinks a removed controller from each stored responder on another device, then clears
         * its controller role (keypads keep it) and asks removeDeviceFromScene to detach its
         * group.
         */
        private class RemoveControllerFromSceneTask extends AsyncTask<Void, String, String> {
            @Override
            @SuppressLint("NewApi")
            protected void onPreExecute() {
                // A fresh run resets the responder index and announces the removal.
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
                // An empty scene has nothing to unlink.
                if (scene.devices.size() == 0) {
                    return null;
                }
                int iControllerType = 0;
                DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);
                if (info != null)
                    iControllerType = info.commandType;

                int retry = 0;
                // Walks every stored member; sensors, members on the controller's own device and
                // non-responders only advance the index.
                while (indexCurrentDeviceToLinc < scene.devices.size()) {
                    currentSceneDevice = scene.devices.get(indexCurrentDeviceToLinc);
                    unlinkDevice = false;
                    failedToUnLink = false;
                    if (!currentSceneDevice.isSensor() && currentSceneDevice.device.ixmelixID.compareToIgnoreCase(currentController.device.ixmelixID) != 0) {
                        if (currentSceneDevice.isResponder()) {
                            indexCurrentDeviceToLinc++;
                            incrementCurrentLinkCount();
                            String responderName = currentSceneDevice.device.deviceName;
                            if (currentSceneDevice.device.isKeypadDevice()) {
                                responderName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                            } else if (currentSceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                                responderName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                            } else if (currentSceneDevice.device.deviceType == ItemType.SIREN) {
                                responderName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
                            }
                            String controllerName = currentController.device.deviceName;
                            if (currentController.device.isKeypadDevice()) {
                                controllerName += " " + GroupUtil.getStaticKeypadButtonName(currentController.device.configuredGroups, currentController.groupNum);
                            } else if (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                                controllerName += " " + GroupUtil.getDualOutletDefaultGroupName(currentController.groupNum);
                            } else if (currentController.device.deviceType == ItemType.SIREN) {
                                controllerName += " " + GroupUtil.getSirenDefaultGroupName(currentController.groupNum);
                            }
                            if (retry > 0)
                                publishProgress(TheApp.getInstance().getString(R.string.retryinglink, responderName, retry, 3));
                            else
                                publishProgress(TheApp.getInstance().getString(R.string.removinglink, responderName, controllerName, currentLink, totalLinks));
                            try {
                                String controllerId = currentController.device.ixmelixID.replace(".", "");
                                // Same controller mode selection as
                                // RemoveDevicesFromControllerTask.
                                if (iControllerType == 0) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.Ping, controllerId, "");
                                    mgr.sendCommand(house, cmdInfo, true, false);
                                } else if (currentController.device.deviceType == ItemType.SMOKE_SENSOR) {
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
                                } else if (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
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
                                // The responder is handled only after the controller command
                                // succeeds; otherwise the task stops with "controller".
                                if (cmdInfo != null && cmdInfo.succeeded) {
                                    String deviceId = currentSceneDevice.device.ixmelixID.replace(".", "");
                                    commandWait(500);
                                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                                    int commandType = 0;
                                    if (deviceInfo != null)
                                        commandType = deviceInfo.commandType;
                                    failedToUnLink = false;

                                    // Same responder handling as RemoveDevicesFromControllerTask,
                                    // including the user wait for command types 0 and 255.
                                    switch (commandType) {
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
                                                canContinue = false;
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        unlinkInteractionListener.showManualUnlinkMode(currentSceneDevice);
                                                    }
                                                }, 100);
                                                try {
                                                    synchronized (lockObject) {
                                                        lockObject.wait();
                                                    }
                                                } catch (InterruptedException error) {
                                                    error.printStackTrace();
                                                } catch (IllegalMonitorStateException ex) {
                                                    ex.printStackTrace();
                                                }
                                                synchronized (lockObject) {
                                                    canContinue = true;
                                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceId, "");
                                                    mgr.getCommandResult(house, cmdInfo, true);
                                                }
                                            } else {
                                                // Without a prompt listener the responder is passed
                                                // over; the index was already advanced.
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
                                // Here a communication error counts as a failure and leads to a
                                // retry.
                                failedToUnLink = true;
                            }
                            // Same three-retry rule as for removing responders.
                            if (cmdInfo == null || !cmdInfo.succeeded || failedToUnLink) {
                                retry++;
                                if (retry > 3) {
                                    return "responder";
                                } else {
                                    indexCurrentDeviceToLinc--;
                                    currentLink--;
                                    commandWait(1800);
                                }
                            } else {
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
                // Non-keypad controllers lose their controller flag before removeDeviceFromScene
                // is called.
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
                // Failures map to deviceFailed for the responder or the controller; nothing
                // happens without an interactionListener.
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
                    // Success reports this controller done, or without the removal listener starts
                    // the next controller.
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


        /**
         * Puts the hub into unlink mode for the scene group and waits until the hub reports a
         * device, then records in unlinkDevice whether it is the current member.
         */
        private class UnlinkTask extends AsyncTask<Void, Void, String> {

            @Override
            protected void onPreExecute() {
                // Opens a timeout window for this unlink; both timer calls are posted to the
                // handler's thread.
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
                    // Any earlier link mode is left before the unlink for the scene's group
                    // starts.
                    SmartLincCommandFactory.exitLinkMode(house);
                    SmartLincCommandFactory.unlinkSceneDevice(house, scene.group);
                    failedToUnLink = false;
                    unlinkDevice = false;

                    do {
                        if (isCancelled())
                            return null;
                        // hubType 1 is polled for a six-character device ID; any hubType above 1
                        // treats the current member as unlinked at once.
                        if (house.hubType == 1) {
                            deviceId = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house, 20);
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
                                    // A report that arrives with no current member counts as a
                                    // failure.
                                    failedToUnLink = true;
                                }
                            }
                        } else if (house.hubType > 1) {
                            deviceId = currentSceneDevice.device.ixmelixID;
                            unlinkDevice = true;
                            failedToUnLink = false;
                            devideIdReceived = true;
                        }
                        if (isCancelled())
                            return null;
                        // Polls once per second until an ID arrives or the task is cancelled.
                        if (!devideIdReceived) {
                            try {
                                Thread.sleep(1000); //1sec
                            } catch (InterruptedException ignored) {
                            }
                        }
                    } while (!devideIdReceived);

                } catch (CommException e) {
                    // deviceId stays as last read; onPostExecute relies on unlinkDevice, not on
                    // the result.
                    Log.e("LinkingTask - Exception", e.getMessage());
                }
                return deviceId;
            }

            @Override
            protected void onPostExecute(String result) {
                // Anything but a match is marked as failure, which ends RemoveDeviceTask's wait
                // loop.
                stopTimer();
                if (!unlinkDevice) {
                    failedToUnLink = true;
                }
            }
        }

		/**
		 * Walks sceneDevices and, for each member in remove_responders, starts an UnlinkTask on
		 * the hub, puts the member into linking mode and waits for the UnlinkTask outcome; when
		 * all are done it finalizes the scene.
		 */
		private class RemoveDeviceTask extends AsyncTask<Void, String, String> {
			@Override
			protected void onPreExecute() {
				// On a fresh run, keypad buttons removed as controllers that are not responders
				// are also put in remove_responders, so this task handles them too.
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
				// Replaces any unfinished UnlinkTask; this method is reached through handler, so
				// the new task is executed from the handler's thread.
				unlinkDevice = false;
				if (unlinkTask != null && unlinkTask.getStatus() != Status.FINISHED) {
					unlinkTask.cancel(false);
					unlinkTask = null;
				}
				unlinkTask = new UnlinkTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					unlinkTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
				}
				else {
					unlinkTask.execute(new Void[] { null });
				}
			}
			@Override
			protected String doInBackground(Void... params) {
				System.out.println("Remove Responders: " + remove_responders.size() + " - " + sceneDevices.size());
				// Nothing to remove: the task returns null and onPostExecute goes straight to
				// finalizing.
				if(remove_responders.size() != 0) {
					DeviceInfo deviceInfo;
					CommandInfo cmdInfo = null;
					int commandType;
					String deviceID;
					SmartLincManager smartlinc = SmartLincManager.getInstance();
					int errorCount = 0;
					// The lower bound guards against the index having been stepped below 0.
					while (indexCurrentDeviceToLinc < sceneDevices.size() && indexCurrentDeviceToLinc >= 0) { 
						currentSceneDevice = sceneDevices.get(indexCurrentDeviceToLinc);
						System.out.println("Current Scene Device: " + currentSceneDevice.groupNum + " / " + currentSceneDevice.device.deviceName
							+ " / " + currentControllerIndex);

						if(remove_responders.containsSceneDevice(currentSceneDevice)) {
							// Keypad members still flagged as controller are passed over.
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
							else if (currentSceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
								curDeviceName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
							}
							// siren
							else if (currentSceneDevice.device.deviceType == ItemType.SIREN) {
								curDeviceName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
							}
							if (errorCount > 0) {
								publishProgress(TheApp.getInstance().getString(R.string.retryinglink, curDeviceName, errorCount, 3));
							}
							else {
								publishProgress(TheApp.getInstance().getString(R.string.removinglink, curDeviceName, scene.sceneName,
									currentLink, totalLinks));
							}
							// The UnlinkTask starts 100 ms later on the handler's thread while
							// this thread pauses 500 ms and opens a timeout window.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									startUnlinkingTask();
								}
							}, 100);
							commandWait(500);
							startTimer();

							indexCurrentDeviceToLinc++;
							deviceID = currentSceneDevice.device.ixmelixID.replace(".", "");

							deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
							commandType = 0;
							if (deviceInfo != null) {
								commandType = deviceInfo.commandType;
							}

							try {
								failedToUnLink = false;

								// Type 0 waits for the user; types 1, 2 and 255 are switched by
								// command, types 2 and 255 with the extended group form when
								// groups can be linked and the plain form otherwise.
								switch (commandType) {
									// device has to be put into linking mode by the user
									case 0:
										stopTimer();

										// Without a prompt listener a type 0 member is passed
										// over.
										if (unlinkInteractionListener != null) {
											canContinue = false;
											handler.postDelayed(new Runnable() {
												@Override
												public void run() {
													unlinkInteractionListener.showManualUnlinkMode(currentSceneDevice);
												}
											}, 100);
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
									// A cancel returns the member's name; the platform then calls
									// onCancelled, not onPostExecute.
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
							// Up to three retries per member, stepping the index and currentLink
							// back; a fourth failure returns "Failed".
							if (!cmdInfo.succeeded || !unlinkDevice || failedToUnLink) {
								errorCount++;
								if (errorCount > 3) return "Failed";
								indexCurrentDeviceToLinc--;
								currentLink--;
								commandWait(1800);
							}
							else {
								// Back off the error count to 0
								// Update Scene Device
								if(unlinkDevice && skipped_items.findSceneDevice(currentSceneDevice) == null) {
									// For a member the user did not skip, the removed roles are
									// cleared on the object, and it is written back into
									// scene.devices when a role changed or it sits in an update
									// list.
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
								// Cleared so a later timeout does not see this member as pending.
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
				// A cancelled run still stops the timer and leaves link mode.
				stopTimer();
				exitLinking();
			}
			@Override
			@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
			protected void onPostExecute(String actionName) {
				// A name or "Failed" asks the user to retry through deviceFailed, or continues at
				// once without a UI listener; null goes on to FinalizeSceneTask.
				stopTimer();
				exitLinking();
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
					// isRemovingResponders is cleared before the final save starts.
					finalizeSceneTask = new FinalizeSceneTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						finalizeSceneTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
					}
					else {
						finalizeSceneTask.execute(new Void[] { null });
					}
				}
			}
		}
	}

	/**
	 * Runs the final pass: it trims removed or unlinked members, writes keypad button masks, saves
	 * the scene and device groups, and then reports completion, or the error that stopped a save.
	 */
	protected class FinalizeSceneTask extends AsyncTask<Void, String, String> {
		@Override
		protected void onPreExecute() { 
			final String updateStatus = "Finalizing Scene...";
			// In LINKING or UNLINKING with additions still pending, the task cancels itself and
			// only reports finished; during an edit, the wrapper installed by startUpdating uses
			// that report to start linking the additions.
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
			// The first error while saving. The later saves still run, and this error is reported.
			String error = null;
			
			if (!this.isCancelled()) {
				final SmartLincManager mgr = SmartLincManager.getInstance();
				final SceneDeviceList updateDeviceList = new SceneDeviceList(); 
				
				// Outside UPDATING and UNLINKING, skipped members are dropped from the remove
				// lists and from sceneDevices so they stay as stored.
				if (!isUpdating()) {
					remove_responders.removeSceneDevices(skipped_items);
					remove_controllers.removeSceneDevices(skipped_items);
					sceneDevices.removeSceneDevices(skipped_items);
			    }
				
				// Force-removed members have their group link records deleted; members on devices
				// in need_relink are left out.
				if (!removedItems.isEmpty()) {
					for(SceneDevice sceneDevice : need_relink) {					
						removedItems.removeAllSceneDevicesWithIxmelixID(sceneDevice.device.ixmelixID);
					}
					cleanupRemovedDevices(removedItems);
				}
				
				// Removed members join sceneDevices so their role changes are stored below.
				sceneDevices.replaceSceneDevices(remove_responders);
				sceneDevices.replaceSceneDevices(remove_controllers);
				
				// Full build branch (no update flags): roleless and unlinked members are dropped
				// from the stored scene, keypad masks are written, the rest are stored and the
				// timer flag is set.
				if (!updateControllerMasks && !updatingScene && status != LinkingStatus.UPDATING) {
	
					for(SceneDevice device : sceneDevices) {
						if (device.roleMask == 0) {
							scene.devices.remove(device);
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDevices.add(device);
							continue;
						}
						
						if (!device.linked) {
							scene.devices.remove(device);
							if (!updateDeviceList.containsAnySceneDevice(device))
								updateDevices.replaceSceneDevice(device);
						}
					}
					
					for(SceneDevice device : sceneDevices) {
						// For each keypad controller button, the other buttons of the same keypad
						// that are responders build two masks with bit (group - 1) per button: on
						// level above 0 or button 1 sets the follow bit, any other button the off
						// bit. Example: buttons 3 (on level 200) and 5 (on level 0) for button 2
						// give follow 0x04 and off 0x10.
						if (device.groupNum > 0 && device.device.isKeypadDevice() && device.isController()) {					
							int follow_mask = 0;
							int off_off = 0;
							int ramp_rate = 0x1F;
							int on_level = 0xFF;
							boolean update_led = false;
							
							for (SceneDevice scene_device : sceneDevices) {
								if (device.device.ixmelixID.compareToIgnoreCase(scene_device.device.ixmelixID) != 0 || device.groupNum == scene_device.groupNum || scene_device.groupNum <= 0 || !scene_device.isResponder())
									continue;
								// Button 1 also turns on the LED values and supplies the on level
								// and ramp rate sent below.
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
							
							System.out.println(String.format("Follow: %02X / On Flags: %02X", follow_mask, off_off));
							
							try {
								
								// Each write is three hex bytes: the controller's group, a field
								// selector and the value, so follow mask 0x04 for button 2 gives
								// "020204".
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
									
									// A ramp rate of -1 leaves the ramp rate unwritten.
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
						
						// Every remaining member is stored back into the scene.
						scene.devices.replaceSceneDevice(device);
					}
					
					// The schedule is off when no day is set, both times are "00:00", or either
					// time is empty.
					if (scene.dayMask == 0 || (scene.onTime.equalsIgnoreCase("00:00") &&  scene.offTime.equalsIgnoreCase("00:00"))
						 || scene.onTime.length() == 0 ||  scene.offTime.length() == 0) {
						scene.timerEnabled = false;
					} else {
						scene.timerEnabled = true;					
					}
					
				} else {
					
					// Update branch: masks are rewritten for every keypad controller button on a
					// device touched by the edit, plus the update and removed controllers; then
					// roleless members are dropped and the rest stored.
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
					
					updateMasks.replaceSceneDevices(update_controllers);
					updateMasks.replaceSceneDevices(remove_controllers);
					
					for(SceneDevice device : updateMasks) {
						
						if (device.groupNum > 0 && device.device.isKeypadDevice()) {					
							int follow_mask = 0;
							int off_off = 0;
							int ramp_rate = 0x1F;
							int on_level = 0xFF;
							boolean update_led = false;
							
							// Button 1 always rewrites its LED values, using 0xFF and 0x1F unless
							// a sibling supplies them.
							if (device.groupNum == 0x01)
								update_led = true;

							// A button that is no longer a controller keeps both masks at 0, so
							// its follow and off settings are written as cleared.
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
				
					// Roleless members leave the stored scene; the others replace their stored
					// entries.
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
					
					// Final cleanup: roleless members are removed, and multi-group members without
					// a detail ID take it from their device group.
					ArrayList<SceneDevice> removeDevices = new ArrayList<SceneDevice>();
					for (SceneDevice sceneDevice : scene.devices) {
						if (sceneDevice.roleMask == 0) {
							System.out.println("Cleaning Up Device: " + sceneDevice.device.deviceName + " - " + sceneDevice.groupNum + " - "  + sceneDevice.roleMask);
							removeDevices.add(sceneDevice);
							continue;
						}
						
						if (SceneDeviceUtil.supportsMultipleGroups(sceneDevice) && sceneDevice.deviceDetailID == 0) {
							DeviceGroup deviceGroup = sceneDevice.device.getDeviceGroup(sceneDevice.groupNum);
							// getDeviceGroup must return a group here, as its result is used
							// directly.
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
					
					// Removes repeated entries before the scene is saved.
					scene.devices.removeDuplicates();
					
					// An existing scene (ID above 0) is updated; a new one is created only when it
					// has members, and an empty new scene returns null so the schedule and device
					// saves below do not run.
					if (scene.ID > 0) {
						scene.update();
					} else {
						if (scene.devices.size() <= 0)
							return null;
						scene.create();
					}
					
					// Each room of the scene gets the scene added and saved if it was missing.
					for(Room room : scene.rooms) {
						if (!room.scenes.contains(scene)) {
							room.scenes.add(scene);
							room.update();
						}
					}
					
				} catch (Exception ex) {
					ex.printStackTrace();
					// The first error is kept; the device saves below still run.
					error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				}
				
				System.out.println("Scene ID: " + scene.ID);

				try {
					
					// Schedules are sent to the hub only when hubType is 1 or lower and the timer
					// is on.
					if (house.hubType <= 1 && scene.timerEnabled) {
						mgr.setSceneSchedule(house, scene);
					}
					
					// Controller groups without a scene get this scene's ID; a group still
					// pointing at this scene is released when the member is no longer a controller
					// or has no role. Each changed device is saved once below.
					for(SceneDevice device : sceneDevices) {
						
						Device controller = device.device;
						DeviceGroup group = controller.getDeviceGroup(device.groupNum);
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
					
					// Devices with an ID are updated, others created.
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
					// An error from the scene save above wins over this one.
					if (error == null)
						error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				}
			
			}
			
			return error;
		}

		@Override
		protected void onPostExecute(String result) {
			// Skipped when the task cancelled itself in onPreExecute. Otherwise the run is marked
			// finished, link mode is left, and the result or error goes to the listener for the
			// current mode.
			if (!this.isCancelled()) {
				
				canContinue = false;
				isFinished = true;
				exitLinking();
				
				// A scene that could not be saved is reported as an error with no member to retry.
				if (status == LinkingStatus.UNLINKING) {
					if (unlinkEventListener != null && result != null)
						unlinkEventListener.onError(null, result, false);
					else if (unlinkEventListener != null)
						unlinkEventListener.onFinished();
				} else {
					if (linkEventListener != null && result != null)
						linkEventListener.onError(null, result, false);
					else if (linkEventListener != null)
						linkEventListener.onFinished();
				}
				
				// Set last, after the listener has run, so a listener still sees the mode of this
				// run.
				status = LinkingStatus.FINISHED;
				
			}
		}
		
	}

	/**
	 * Puts the hub into link mode for the scene group and polls for linked device IDs; an ID
	 * matching currentSceneDevice is reported as progress 2, which marks it linked and ends the
	 * creating task's wait loop.
	 */
	private class LinkingTask extends AsyncTask<Void, Integer, Device> {
		@Override
		protected Device doInBackground(Void... params) {
			Log.d("SceneBuilder", "LinkingTask.doInBackground() called with: params = [" + params + "]");

			TheApp app = TheApp.getInstance();
			// Uses the account's house, not this builder's house field.
			House house = app.getAccount().getHouse(null);
			SmartLincManager.getInstance();
			boolean keepChecking = true;
			String stringCheck = "";
			Device device = null;
			int group;
			try {
				// Any earlier link mode is left before entering it for the scene's group.
				SmartLincCommandFactory.exitLinkMode(house);
				group = scene.group;
				SmartLincCommandFactory.enterLinkMode(house, group);
				// Progress 1 restarts the timeout window on the main thread.
				publishProgress(1);

				do {

					if(isCancelled()) {
						return null;
					}

					// A reply of six characters is taken as a device ID; link mode is entered
					// again after each so further devices can report.
					stringCheck = SmartLincCommandFactory.getDeviceIdFromLinkStatus(house, 20);

					if(!StringUtil.isEmpty(stringCheck)) {
						Log.d("Link ID", stringCheck);

						if (stringCheck.length() == 6) {
							// Polling stops once doneLinking is set, which happens when the final
							// pass ends.
							keepChecking = !doneLinking;
							device = house.getDevice(stringCheck);
							SmartLincCommandFactory.enterLinkMode(house, group);
							commandWait(500);
							// The member's device is compared with the house's device by
							// reference.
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
			// Runs on the main thread; 1 restarts the timeout, 2 also marks the current member
			// linked.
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
			// Link mode is left on a separate thread and then once more here.
			stopTimer();
			exitLinking();
			try {
				SmartLincCommandFactory.exitLinkMode(house);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-null device marks the builder finished and notifies the link listener.
			if (linkID != null) {
				canContinue = false;
				isFinished = true;
				if (linkEventListener != null) {
					linkEventListener.onFinished();
				}
			}
		}
	}

    /**
     * Final pass after all controllers: links each keypad button and each responder directly to
     * the hub's scene group, one at a time, with LinkingTask detecting each link.
     */
    @SuppressLint("NewApi")
    private class CreateSceneTask extends AsyncTask<Void, String, String> {

        /**
         * local_devices is the list walked by this pass; all_devices is the stored members
         * overlaid with sceneDevices.
         */
        SceneDeviceList local_devices = new SceneDeviceList();
        SceneDeviceList all_devices = new SceneDeviceList();

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            // doneLinking is cleared so the LinkingTask started in doInBackground keeps polling.
            doneLinking = false;
            if (isContinueLinking == false) {
                indexCurrentDeviceToLinc = 0;
            }
            isContinueLinking = false;

            all_devices.addAll(scene.devices);
            for (SceneDevice item : sceneDevices) {
                all_devices.replaceSceneDevice(item);
            }

            // During an update only new and updated responders and new keypad controllers are
            // linked; otherwise local_devices refers to all_devices itself.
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
                local_devices = all_devices;
            }
            if (linkEventListener != null && status == LinkingStatus.LINKING) {
                linkEventListener.onBeginLinking("Adding Devices");
            }
        }

        private void startLinkingTask() {
            Log.d("SceneBuilder", "CreateSceneTask.startLinkingTask() called with: " + "");
            // Replaces any unfinished LinkingTask with a new one.
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
            linkTask = new LinkingTask();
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

            // Nothing to link: null lets onPostExecute continue to finalizing.
            if (this.local_devices.size() == 0) {
                return null;
            }

            // One LinkingTask polls for the whole pass; a retry starts a fresh one.
            startLinkingTask();

            while (indexCurrentDeviceToLinc  < this.local_devices.size()) {

                if (retry > 0) {
                    startLinkingTask();
                }

                try { Thread.sleep(300); }
                catch (Exception ex) {}

                // Any timeout window of the previous device is closed before the next one.
                stopTimer();

                if (isCancelled() == true) return null;
                try {

                    SceneDevice scene_device = local_devices.get(indexCurrentDeviceToLinc);
                    System.out.println("Scene Device Count: " + local_devices.size() + " - "  + scene_device.groupNum + " - " + indexCurrentDeviceToLinc);

                    if( !(scene_device.device.isKeypadDevice() ||
                            (scene_device.isResponder() && !scene_device.isSensor())) ||
                            scene_device.groupNum == 0 ||
                            skipped_items.findSceneDevice(scene_device) != null) {
                        // skip non-keypad devices that are not responders, group 0 entries and skipped items
                        indexCurrentDeviceToLinc++;
                        retry = 0;
                        continue;
                    }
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
                            // currentLink 0 is shown as 1, so the first message never reads "0 of
                            // N".
                            publishProgress(TheApp.getInstance().getString(R.string.addinglink, deviceName, scene.sceneName, currentLink == 0 ? 1 : currentLink,  totalLinks));
                        }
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

                        // A ramp rate of -1 means unknown; for group 1 of a device with a command
                        // type it is read now, and the command type is restored after the info
                        // reload. A positive command type implies deviceInfo exists here.
                        int oldRampRate = deviceInfo != null ? deviceInfo.rampRate : -1;
                        if(oldRampRate == -1 && commandType > 0 && currentSceneDevice.groupNum == 1) {
                            cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, deviceID, 1);
                            mgr.sendCommand(house, cmdInfo, true, false);
                            oldRampRate = cmdInfo.result1;
                            deviceInfo.loadExtendedGet(cmdInfo, all_devices);
                            deviceInfo.commandType = commandType;
                            commandWait(300);
                        }

                        // False means the setup was skipped (group 1 with command type below 2)
                        // unless ignoreEngine is set, which the command type 1 case uses to run
                        // the setup on its second loop.
                        boolean linkingWithoutSet = prelinkingDeviceSetup(mgr, scene_device, deviceInfo, ignoreEngine);
                        ignoreEngine = false;

                        startTimer();
                        // linked is cleared before the hub is engaged; LinkingTask sets it when
                        // the hub reports this device.
                        currentSceneDevice.linked = false;
                        commandWait(300);
                        final SceneDevice sceneDevice = scene_device;
                        final String devicename = scene_device.device.deviceName;
                        // 255 logs and falls into the extended branch.
                        switch (commandType) {
                            case 255:
                                Log.d("AdjustSceneMembers", "Failed Control");
                            case 0x02:  //extended
                                //-----   Extended  ----//
                                if (canLinkGroups(currentSceneDevice)) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, deviceID, String.format("%02X", currentSceneDevice.groupNum));
                                } else {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, deviceID, "");
                                }
                                mgr.sendCommand(house, cmdInfo, true, false);
                                break;
                            case 0x01:
                                // First loop with setup skipped: the device is put into linking
                                // mode, the thread waits until LinkingTask reports it, and the
                                // index is stepped back so the second loop runs the setup and the
                                // tap prompt on the same device.
                                boolean loopAgain = false;
                                if (canContinue && !linkingWithoutSet) {
                                    indexCurrentDeviceToLinc--;
                                    ignoreEngine = true;
                                    canContinue = false;
                                    loopAgain = true;
                                } else {
                                    ignoreEngine = false;
                                    canContinue = false;
                                    //Ask user to tap on the device level.
                                    if (interactionListener != null && currentSceneDevice.groupNum == 1 && !scene_device.device.isRelayDevice()) {
                                        // The tap prompt is only for group 1 of non-relay devices;
                                        // this thread then waits on lockObject until
                                        // continueLinking wakes it.
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                stopTimer();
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

                                // linked is cleared again after the report because the same device
                                // is linked a second time on the next loop.
                                if (loopAgain) {
                                    while (currentSceneDevice.linked == false && !isCancelled());
                                    currentSceneDevice.linked = false;
                                    stopTimer();
                                    continue;
                                }
                                break;

                            case 0x00:  //manual
                                // With a prompt listener the thread waits for the user; without
                                // one it goes straight to the command below.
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

                                // A failed linking-mode result pauses the pass with "pause".
                                synchronized (lockObject) {
                                    cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, deviceID, "");
                                    mgr.getCommandResult(house, cmdInfo, true);
                                }
                                canContinue = true;
                                if (cmdInfo.succeeded == false) {
                                    return "pause";
                                }
                                break;

                            default:
                                break;
                        }

                        // A new timeout window bounds the wait for the link report.
                        startTimer();

                        // Waits until LinkingTask marks the device linked or the task is
                        // cancelled; the timeout handler cancels this task when the device never
                        // reports.
                        while( currentSceneDevice.linked == false && !isCancelled()) {}
                        if (isCancelled()) return null;
                        stopTimer();
                        postLinkingDeviceSetup(mgr, scene_device, deviceInfo);

                        // A failed command is retried on the same device up to three times; a
                        // fourth failure returns "pause".
                        if ((cmdInfo != null && cmdInfo.succeeded != true) || cmdInfo == null) {
                            currentSceneDevice.linked = false;
                            retry++;
                            if (retry <= 3) {
                                indexCurrentDeviceToLinc--;
                                continue;
                            } else {
                                return "pause";
                            }
                        }

                        //device was added to the scene
                        currentSceneDevice.linked = true;
                        // The linked member replaces its stored entry and leaves skipped_items.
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
            // A cancelled pass stops its LinkingTask so the hub is no longer polled.
            stopTimer();
            exitLinking();
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Link mode is left and polling stopped before the result is handled.
            stopTimer();
            exitLinking();
            if (linkTask != null && linkTask.getStatus() != Status.FINISHED) {
                linkTask.cancel(false);
                linkTask = null;
            }
            // "pause" asks the user to retry the device and undoes its count; any other error
            // shows the try-again prompt directly; null finishes the pass and continueLinking
            // reaches FinalizeSceneTask because lastStep is set.
            if (result != null && result.compareToIgnoreCase("pause") == 0) {
                if (deviceFailed(currentSceneDevice, false)) {
                    currentLink--;
                    currentSceneDevice.linked = false;
                }
            } else {
                doneLinking = true;
                if (result != null) {
                    Log.d("AdjustSceneMembers", "Failed to Add - " + result);
                    indexCurrentDeviceToLinc--;
                    canContinue = false;
                    if (interactionListener != null) {
                        interactionListener.showTryAgain(SceneBuilder.this, currentSceneDevice.device.deviceName, false, currentSceneDevice);
                    }
                } else {
                    continueLinking();
                }
            }
        }
    }

    /**
     * Links currentController to each responder in its list: for each one the controller enters
     * linking mode for the right group and is checked with the LinkVerifier, then the responder
     * enters linking mode and the pair is verified, with up to three retries.
     */
    private class CreateSceneControllerTask extends AsyncTask<Void, String, String> {
        public SceneDeviceList local_devices;

        public CreateSceneControllerTask(){
            this.local_devices = new SceneDeviceList();
        }

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {
            // A resumed run keeps the device index; a fresh run resets it and doneLinking.
            if(!isContinueLinking) {
                doneLinking = false;
                indexCurrentDeviceToLinc = 0;
            }

            // During an update, a new or updated controller works on the stored members plus the
            // changed responders, while other controllers see only the new and updated responders.
            if(status == LinkingStatus.UPDATING) {
                if(update_controllers.findSceneDevice(currentController) != null ||
                   new_controllers.findSceneDevice(currentController) != null) {
                    // local_devices then refers to scene.devices itself, so the changed responders
                    // are merged into the stored list.
                    local_devices = scene.devices;
                    local_devices.replaceSceneDevices(new_responders);
                    local_devices.replaceSceneDevices(update_responders);
                } else {
                    local_devices.replaceSceneDevices(new_responders);
                    local_devices.replaceSceneDevices(update_responders);
                }
            } else {
                // Full build: local_devices refers to the sceneDevices field, and stored
                // responders missing from it are added, all of them in LINKING and only unlinked
                // ones otherwise.
                local_devices = sceneDevices;
                for(SceneDevice item: scene.devices) {
                    if(local_devices.findSceneDevice(item.device.ixmelixID, item.groupNum) == null) {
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

            // Progress text for this controller, showing 1 when currentLink is still 0.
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

            if(local_devices.size() == 0)
                return null;

            int iControlType = 0; // Controller command type
            String controllerDeviceID;

            // A controller without info counts as command type 0 and is not switched by command
            // below.
            DeviceInfo controllerInfo = deviceInfoList.findDeviceInfo(currentController.device.ixmelixID);
            if (controllerInfo != null)
                iControlType = controllerInfo.commandType;



            // A multi-group controller without a stored group for its button gets one created and
            // saved first; if the save fails the task ends with null.
            if(SceneDeviceUtil.supportsMultipleGroups(currentController)) {
                DeviceGroup group = currentController.device.getDeviceGroup(currentController.groupNum);
                if(group == null) {
                    group = currentController.device.addGroup(currentController.groupNum);
                    // Held in updateItems until the save returns.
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

            // The verifier is told the controller once per run.
            linkVerifier.setController(currentController);

            // The index is advanced inside the loop, and stepped back on retries.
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

                    incrementCurrentLinkCount();

                    currentSceneDevice = scene_device;
                    ++indexCurrentDeviceToLinc;

                    //UI Section
                    String deviceName = currentSceneDevice.device.deviceName;

                    if (currentSceneDevice.device.isKeypadDevice()) {
                        deviceName += " " + GroupUtil.getStaticKeypadButtonName(currentSceneDevice.device.configuredGroups, currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                        deviceName += " " + GroupUtil.getDualOutletDefaultGroupName(currentSceneDevice.groupNum);
                    } else if (currentSceneDevice.device.deviceType == ItemType.SIREN) {
                        deviceName += " " + GroupUtil.getSirenDefaultGroupName(currentSceneDevice.groupNum);
                    }

                    String controllerName = currentController.device.deviceName;
                    if (currentController.device.isKeypadDevice()) {
                        controllerName += " " + GroupUtil.getStaticKeypadButtonName(currentController.device.configuredGroups, currentController.groupNum);
                    } else if (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC) {
                        controllerName += " " + GroupUtil.getDualOutletDefaultGroupName(currentController.groupNum);
                    } else if (currentController.device.deviceType == ItemType.SIREN) {
                        controllerName += " " + GroupUtil.getSirenDefaultGroupName(currentController.groupNum);
                    }

                    if (retry > 0) {
                        publishProgress(TheApp.getInstance().getString(R.string.retryinglink, deviceName, retry, 3));
                    } else {
                        publishProgress(TheApp.getInstance().getString(R.string.addinglink, deviceName, controllerName,
                                currentLink == 0 ? 1 : currentLink, totalLinks));
                    }

                    // The verifier is pointed at this responder before the controller is engaged.
                    linkVerifier.setResponder(currentSceneDevice);
                    linkVerifier.getResponderDelta();

                    String deviceID = currentSceneDevice.device.ixmelixID.replace(".", "");

                    DeviceInfo deviceInfo = deviceInfoList.findDeviceInfo(currentSceneDevice.device);
                    int commandType = 0; // Responder command type
                    if (deviceInfo != null) {
                        commandType = deviceInfo.commandType;
                    }

                    final int rampRate = deviceInfo != null ? deviceInfo.rampRate : -1;

                    // Ramp rate not known yet: read it from the device
                    if (rampRate == -1) {
                        // Only a device with a positive command type is read.
                        if (commandType > 0) {
                            // The ramp rate is read only for group 1 of a device with a known
                            // command type; commandType > 0 implies deviceInfo is not null here.
                            if (currentSceneDevice.groupNum == 1) {
                                cmdInfo = new CommandInfo(IxmelixCommand.ExtendedGet, deviceID, 1); // Get Ramp Rate
                                mgr.sendCommand(house, cmdInfo, true, false);
                                int rampRateValue = cmdInfo.result1;
                                deviceInfo.loadExtendedGet(cmdInfo, sceneDevices);
                                deviceInfo.commandType = commandType;
                                commandWait(500);
                            }
                        }
                    }

                    //Controller Linking
                    boolean controllerLinked = false;
                    int controlRetry = 0;
                    // Up to three attempts to put the controller into linking mode; each first
                    // reads the verifier's controller state.
                    while(controlRetry < 3) {
                        controllerLinked = linkVerifier.getControllerDelta();

                        if (currentController.device.deviceType == ItemType.SMOKE_SENSOR) {
                            if (iControlType != 0) {
                                cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup, controllerDeviceID, String.format("%02X", currentController.groupNum));
                                mgr.sendCommand(house, cmdInfo, true, true);
                                commandWait(1500);
                                controllerLinked = cmdInfo.succeeded;
                            }
                        } else if (!currentController.isSensor()) {
                            if (iControlType != 0) {
                                // Controllers other than keypads and dual outlets always use group
                                // 1.
                                int groupNum = 1;

                                if (currentController.device.isKeypadDevice() || (currentController.device.deviceType == ItemType.DUAL_OUTLET_LINC)) {
                                    groupNum = currentController.groupNum;
                                }

                                // Type 1 uses the plain command, types 2 and 255 the extended one.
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
                                // The command result decides; sensors and type 0 controllers keep
                                // the verifier's value.
                                controllerLinked = cmdInfo.succeeded;
                            }
                        }

                        // When the verifier reports the controller already linked to another
                        // responder, the attempt fails: earlier devices are corrected, and on the
                        // third attempt all devices are corrected, the controller marked linked
                        // and the task ends with null.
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

                        // Success waits 800 ms before the responder; a failed attempt waits 1.8 s
                        // and tries again.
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

                    // enginePending plays the role of ignoreEngine in CreateSceneTask: set on the
                    // first loop of a command type 1 responder so the second loop runs the setup.
                    boolean userMarkedLinked = prelinkingDeviceSetup(mgr, scene_device, deviceInfo, enginePending);
                    enginePending = false;


                    final String devicename = scene_device.device.deviceName;

                    switch (commandType) {
                        case 0: // Manual linking by the user
                        {
                            // With a prompt listener the thread waits for the user; without one it
                            // sends the command below at once.
                            if (interactionListener != null) {
                                canContinue = false;
                                final SceneDevice sceneDevice = scene_device;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(interactionListener != null)
                                            interactionListener.showManualLinkMode(SceneBuilder.this, sceneDevice);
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

                            // A failed linking-mode result ends the task with "responder".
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
                            // Same two-loop scheme as CreateSceneTask, except the first loop is
                            // checked with verifyLink instead of waiting for LinkingTask.
                            boolean loopAgain = false;
                            if (canContinue && !userMarkedLinked) {
                                --indexCurrentDeviceToLinc;
                                enginePending = true;
                                canContinue = false;
                                loopAgain = true;
                            } else {
                                enginePending = false;
                                canContinue = false;

                                if (interactionListener != null) {
                                    // The tap prompt is only for group 1 of non-relay devices.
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
                            // A failed check redoes the first loop, at most three times; after
                            // that the second loop runs anyway.
                            if(loopAgain) {
                                if(!verifyLink() && retry < 3) {
                                    retry++;
                                    enginePending = false;
                                    canContinue = true;
                                }
                                continue;
                            }
                        }break;

                        // 255 logs and falls into the extended branch.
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

                    // The last command sent decides whether this responder succeeded.
                    boolean success = cmdInfo.succeeded;

                    // Three retries with the index and currentLink stepped back; a fourth failure
                    // returns "responder".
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
                        if (retry >= 3) {
                            return "responder";
                        }
                        else {
                            // A sent command is then verified; a failed check retries the same
                            // responder while retry is below 3, otherwise the link is accepted.
                            if(!verifyLink()) {
                                if(retry < 3) {
                                    retry++;
                                    --indexCurrentDeviceToLinc;
                                    commandWait(1800);
                                    continue;
                                }
                            }
                        }
                        retry = 0; //Restore
                        commandWait(1000);
                    }
                } catch (CommException e) {
                    return "Failed to communicate with Hub.";
                }

                // Reached only after a responder is accepted; the retry paths use continue and
                // skip it.
                linkVerifier.exitLinkingMode(LinkVerifier.LinkVerifierDevice.CURRENT_RESPONDER);
            }

            // The controller leaves linking mode after its last responder.
            linkVerifier.exitLinkingMode(LinkVerifier.LinkVerifierDevice.CURRENT_CONTROLLER);


            // Marked linked, so startLinking takes the next controller.
            currentController.linked = true;
            commandWait(1800);

            return null;
        }

        /**
         * Verifier states: 1 controller did not link, 2 responder did not link, 3 neither; each
         * repairs the devices and steps currentLink back, and any other value counts as success.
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
            // "controller" and "responder" go to deviceFailed; when a prompt was shown, the count
            // is undone and linked cleared so the retry links again.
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

            // Tells LinkingTask to stop polling.
            doneLinking = true;

            int iControllerType = 0;
            DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device);
            if (info != null)
                iControllerType = info.commandType;

            // Any other error shows the sensor instructions for this controller, with the index
            // stepped back.
            if(result != null) {
                Log.d("AdjustSceneMembers", "Failed to Add To Controller - " + result);
                if (interactionListener != null) {
                    showingInstructions = true;
                    --currentControllerIndex;
                    interactionListener.showSensorInstructions(SceneBuilder.this, currentController);
                }
            }
            else if ((currentController.isSensor() && currentController.device.deviceType != ItemType.SMOKE_SENSOR) || (iControllerType <= 0)) {
                // Sensors other than smoke sensors and type 0 controllers report showTapSensor
                // true, others false; without a link listener the flow moves straight to the next
                // controller.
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
