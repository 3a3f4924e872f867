package com.ixmelix;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.IxmelixService.SceneDeviceList;
import com.ixmelix.hub2.command.SmartLincCommandFactory;

/*
 * SceneBuilder
 * Handles all logic pertaining to adding and removing items from scenes
 * also contains listeners for instruction screens
 */
public class SceneBuilder {

    private boolean showingInstructions;

    private LinkingStatus status;

    private int totalLinks;
    private int currentLink;


    private SceneDevice currentSceneDevice;
    private int indexCurrentDeviceToLinc;
    private SceneDeviceList new_responders;
    private SceneDeviceList remove_responders;

    private SceneDeviceList new_controllers;
    private SceneDeviceList remove_controllers;
    private SceneDeviceList update_controllers;
    private SceneDeviceList update_responders;
    public boolean lastStep;



    private SceneDevice currentController;
    private int currentControllerIndex;

    private Scene scene;
    private House house;


    private CreateSceneControllerTask sceneControllerTask;
    private CreateSceneTask createSceneTask;
    private GetDeviceInfoTask deviceInfoTask;
    private FinalizeSceneTask finalizeSceneTask;
    protected SceneDeviceRemover deviceRemover;
    private LinkingTask linkTask;

    private OnLinkEventListener linkEventListener;
    private OnUserInteractionRequiredListener interactionListener;
    private boolean canContinue;
    public boolean isFinished;
    public final SceneDeviceList sceneDevices;
    public final SceneDeviceList updateDevices;
    private DeviceInfoList deviceInfoList;
    private SceneDeviceList controllers;
    private Object lockObject;
    private SceneDeviceList removedItems;
    private CountDownTimer timer;
    private long startTime;
    private Handler handler;
    private SceneDeviceList skipped_items;

    private boolean getDeviceInfo;

    private boolean isActive;
    private boolean isContinueLinking;
    private boolean dontIncrementLink;

    private enum LinkingStatus {
        LINKING,
        UPDATING,
        UNLINKING,
        FINISHED
    }

    private interface GetDeviceInfoListener {
        public void onStart();
        public void onComplete();
    }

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

                if(status == LinkingStatus.LINKING) {
                    sceneDevices.clear();
                    sceneDevices.addAll(scene.devices);
                    //calculate the total links that should be made
                    for (SceneDevice item : sceneDevices) {

                        // Items with no role or with group 0 take part in no link and are not
                        // counted.
                        if (item.roleMask == 0 || item.groupNum == 0) {
                            continue;
                        }


                        //get the device info for item to determine commandType
                        DeviceInfo itemInfo = deviceInfoList.findDeviceInfo(item.device);

                        if (item.isResponder()) {
                            //give responder its own links, and a 2 links if scene uses onLevel
                            totalLinks += 1;
                            // A responder of command type 1 in group 1 gets an extra link to carry
                            // the on level, so it counts 2 instead of 1. The same extra link is
                            // added again for each controller below.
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

                        // A responder that was added and then removed again in the same edit makes
                        // no new link.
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

                    for(SceneDevice item : new_controllers){

                        //a new controller that is not also a new responder gets a link of its own
                        //if it is a keypad or device type 21
                        if(new_responders.findSceneDevice(item.device.ixmelixID, item.groupNum) == null){
                            if(item.device.isKeypadDevice() || item.device.deviceType == 21) {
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

                    SceneDeviceList allControllers = new SceneDeviceList();
                    allControllers.replaceSceneDevices(controllers);
                    allControllers.replaceSceneDevices(remove_controllers);

                    //now count the unlink routines on them
                    for(SceneDevice item : remove_responders){

                        // Each removed responder counts one unlink of its own, plus one for each
                        // remaining controller on another device that is not itself being removed.
                        totalLinks = totalLinks + 1;

                        for(SceneDevice controllerItem : allControllers){
                            if(controllerItem.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) != 0 && remove_controllers.findSceneDevice(controllerItem.device.ixmelixID, controllerItem.groupNum) == null){
                                totalLinks += 1;
                            }
                        }
                    }

                    for(SceneDevice item : remove_controllers){
                        for(SceneDevice item2 : allResponderList){
                            if(item2.device.ixmelixID.compareToIgnoreCase(item.device.ixmelixID) == 0){
                                continue;
                            }

                            totalLinks += 1;
                        }


                        if(item.device.isKeypadDevice()){
                            // A removed keypad that is only a controller counts one extra unlink.
                            // The result of findSceneDevice is used without a null check, so the
                            // keypad is expected to be in allResponderList.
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
                GetDeviceInfoListener listener = new GetDeviceInfoListener() {
                    @Override
                    public void onStart() {

                        if(linkEventListener != null){
                            linkEventListener.onBeginLinking("Gathering Required Information...");
                        }

                    }

                    @Override
                    public void onComplete() {
                        // The flag is cleared before the restart so the next startLinking goes on
                        // to linking instead of fetching device info again.
                        getDeviceInfo = false;
                        startLinking();
                    }
                };

                //cancel a still running task before starting a new one
                if(deviceInfoTask != null && deviceInfoTask.getStatus() != AsyncTask.Status.FINISHED){
                    deviceInfoTask.cancel(false);
                    deviceInfoTask = null;
                }

                deviceInfoTask = new GetDeviceInfoTask();
                if (Build.VERSION.SDK_INT >= 11) {
                    deviceInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listener);
                } else {
                    deviceInfoTask.execute(listener);
                }
                // The flag is also cleared right away after the task starts, so a startLinking
                // call that comes before onComplete does not start the fetch a second time.
                getDeviceInfo = false;
            } else {
                /**
                 * grab the current (aka target) controller to link and also increment currentControllerIndex
                 * if there are no controllers left the scene is created and then finalized
                 */


                if(controllers.size() > 0 && currentControllerIndex < controllers.size() && currentControllerIndex >= 0){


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

                        DeviceInfo info = deviceInfoList.findDeviceInfo(currentController.device.ixmelixID);
                        int dmrcDevice = 0;
                        if(info != null){
                            dmrcDevice = info.commandType;
                        }

                        // Controllers that are not sensors and have a non-zero command type,
                        // device type 3, or a controller whose instructions are already showing go
                        // on to scene creation. Every other controller first gets sensor
                        // instructions from the user.
                        if(currentController.isSensor() == false && dmrcDevice != 0 || currentController.device.deviceType == 3 || showingInstructions){
                            // A non-sensor controller with a positive command type needs no button
                            // press, so it is marked linked right away.
                            if(currentController.isSensor()==false && dmrcDevice > 0){
                                currentController.linked = true;
                            }

                            /**
                             * handle the  case where the current button has not been linked
                             */
                            if(	currentController.linked == false &&
                                    showingInstructions == false &&
                                    !( (currentController.device.deviceType == 3 && currentController.groupNum > 0) ) )
                            {

                                //handle case where there are no buttons left
                                if(currentController.groupNum == 0 && currentController.roleMask == 0){
                                    showingInstructions = false;
                                    currentControllerIndex++;
                                    startLinking();
                                }else{
                                    // The index is stepped back so that, after the user picks a
                                    // trigger, this same controller is processed again; the index
                                    // goes up once more at 446.
                                    currentControllerIndex--;
                                    if(interactionListener != null){
                                        showingInstructions = true;
                                        interactionListener.showTriggerSelect(this, currentController);
                                    }else{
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
                                sceneControllerTask = new CreateSceneControllerTask();
                                if (Build.VERSION.SDK_INT >= 11) {
                                    sceneControllerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                                } else {
                                    sceneControllerTask.execute((Void) null);
                                }
                            }
                        }else{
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
                    if(lastStep){
                        finalizeSceneTask = new FinalizeSceneTask();
                        if (Build.VERSION.SDK_INT >= 11) {
                            finalizeSceneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                        } else {
                            finalizeSceneTask.execute((Void) null);
                        }
                    }else{
                        //do final step of the scene finalization process
                        lastStep = true;
                        currentController = null;
                        // After this, the index is past the end of controllers, so the next
                        // startLinking call comes back to this branch. With lastStep now true,
                        // that call runs FinalizeSceneTask.
                        currentControllerIndex = controllers.size()+1;


                        //cancel a still running task before starting a new one
                        if(createSceneTask != null && createSceneTask.getStatus() != AsyncTask.Status.FINISHED){
                            createSceneTask.cancel(false);
                            createSceneTask = null;
                        }

                        createSceneTask = new CreateSceneTask();
                        if (Build.VERSION.SDK_INT >= 11) {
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
                        // The index is rebuilt from the controller's position in the list, so the
                        // next step goes to the controller after the skipped one whatever the
                        // index was.
                        currentControllerIndex = controllers.indexOf(currentController) + 1;
                    } else {
                        currentControllerIndex++;
                    }

                    if(forceremove){
                        removedItems.replaceSceneDevice(currentController);
                    }else{
                        skipped_items.replaceSceneDevice(currentController);
                    }

                    int i = getTotalLinksForController(currentController, true);
                    // The progress counter jumps ahead by the links the skipped controller still
                    // had left. For example, a controller with 5 links skipped after 2 were made
                    // moves currentLink forward by 3.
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
                    dontIncrementLink = true;
                }
                if (currentController != null) {
                    showingInstructions = true;
                }
            }
            isContinueLinking = true;
            lastStep = false;
            deviceRemover.continueUnlinking();
        }else{
            boolean undoCurrentController = true;

            if(isController == false && lastStep == false) {
                if(controllers.size() > 0 && (currentControllerIndex-1 < controllers.size()) && currentController != null){
                    currentController.linked = false;
                    // Stepping the index back to the current controller makes startLinking go
                    // through that controller's responders again.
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
                    if(undoCurrentController == true){
                        if(dontIncrementLink == false){
                            currentLink--;
                        }else{
                            // dontIncrementLink is already true on this path; the assignment keeps
                            // it so.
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
            continueLinking();
        }
    }

    /**
     * Resumes any process that is waiting on a response from the user
     */
    public void continueLinking() {
        Log.d("SceneBuilder", "continueLinking() called with: ");
        if(deviceRemover != null && status == LinkingStatus.UNLINKING){
            deviceRemover.continueUnlinking();
        }else{
            // When canContinue is false, a worker thread is waiting on lockObject and is woken up
            // here. Otherwise startLinking is called again directly.
            if(canContinue == false){
                synchronized (lockObject) {
                    lockObject.notifyAll();
                }
            }else{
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
        // Leaving link mode talks to the hub, so it runs on its own thread. A CommException is
        // only logged.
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
        startTime = -1;
    }

    private void startTimeoutTimer(){
        Log.d("SceneBuilder", "startTimeoutTimer() called with: ");
        if(startTime < 0){
            startTime = System.currentTimeMillis();
        }

        if(timer != null){
            timer.cancel();
            timer = null;
        }

        // The 30-second budget is measured from startTime, which is only set when it is negative,
        // so restarting the timer keeps the original deadline; e.g. a restart 12000 ms after the
        // first start runs for only 18000 ms. stopTimeoutTimer resets startTime to -1 so the next
        // start gets a full 30 seconds.
        long period = 30000L - (System.currentTimeMillis() - startTime);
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

                if(linkTask != null && linkTask.getStatus() != AsyncTask.Status.FINISHED){
                    linkTask.cancel(false);
                }

                // The second failure path only runs when the current device is still unlinked and
                // a scene creation task is still running; it is skipped if the remover path
                // already reported the failure.
                if(currentSceneDevice != null && currentSceneDevice.linked == false) {
                    if(createSceneTask != null && createSceneTask.getStatus() != AsyncTask.Status.FINISHED){
                        createSceneTask.cancel(false);

                        if (call_failed == true) {

                            deviceFailed(currentSceneDevice, false);

                        }
                    }
                }

                // Resetting startTime and dropping the timer here lets the next startTimeoutTimer
                // begin a fresh 30-second window.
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

        // The index is only stepped back when a listener can show the retry prompt; without one
        // the indexes stay where they are and false is returned.
        if(interactionListener != null){
            if(isController){
                currentControllerIndex-=1;
            }else{
                indexCurrentDeviceToLinc-=1;
            }

            // The prompt is posted through the handler with a 100 ms delay rather than called
            // directly, so it is not shown from the thread that reported the failure.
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

        // Items that are pending addition, pending removal or skipped are left as they are, so
        // their group's sceneID does not change here.
        if(remove_controllers.contains(device) || remove_responders.contains(device) || new_responders.contains(device) || new_controllers.contains(device) || skipped_items.findSceneDevice(device)!=null){
            return;
        }

        DeviceGroup group = device.device.getDeviceGroup(device.groupNum);

        /**
         * Detach a non-controller's group from this scene
         */
        if(group != null && group.sceneID == ((Scene)scene).ID && device.isController() == false){
            group.sceneID = 0;
        }
    }

    private boolean prelinkingDeviceSetup(SmartLincManager mgr, SceneDevice sceneDevice, DeviceInfo deviceInfo) throws CommException{
        return prelinkingDeviceSetup(mgr,sceneDevice,deviceInfo,false);
    }
}
