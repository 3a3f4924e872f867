/*
 * Turns the SceneBuilder's link and unlink callbacks into Android UI: one shared progress dialog
 * for status text, alert dialogs with manual steps, retry, skip and force-remove prompts, and
 * launches of the trigger-select and video-instruction activities. The constructor registers the
 * object as the builder's notifications listener, so from then on the builder drives every
 * callback here. Most dialogs hand control back by calling continueLinking on the builder from
 * their button handlers, which lets the builder move to its next step. The progress dialog in mDlg
 * is created lazily by showStatus, reused across status updates, and dismissed on a null status,
 * cancel, error or finish. onFinished closes it and then notifies the optional OnFinishListener.
 */
package com.ixmelix.ui.scene;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.ixmelix.GroupUtil;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SceneDevice;
import com.ixmelix.SceneBuilder;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.SceneCreateControllerLink;
import com.ixmelix.ui.SceneTriggerSelect;

import com.ixmelix.ItemType;
/**
 * Implements every SceneBuilder notification interface, so one instance answers all of the
 * builder's linking, unlinking and cancel callbacks.
 */
public class SceneNotifications implements SceneBuilder.OnUserInteractionRequiredListener, SceneBuilder.OnLinkEventListener, SceneBuilder.OnUserInteractionRequiredUnlinkListener, SceneBuilder.OnUnlinkEventListener, SceneBuilder.OnCancelListener {
    /**
     * Called from onFinished once the progress dialog has been closed, with this instance as the
     * argument.
     */
    public interface OnFinishListener{
        void onFinish(SceneNotifications notifications);
    }
    private boolean displaySceneName=false;
    private OnFinishListener onFinishListener=null;
    /**
     * Hosts every dialog and receives the startActivityForResult results, which all use request
     * code 0.
     */
    private Activity mCtx=null;
    private SceneBuilder sceneBuilder=null;
    /**
     * The single progress dialog shared by every status message; it stays null until showStatus
     * first needs it.
     */
    private ProgressDialog mDlg=null;
    private House house=null;
    
    /**
     * The builder is stored before it is asked to report to this object, so callbacks that use the
     * field find it set.
     */
    public SceneNotifications(Activity ctx, SceneBuilder sceneBuilder){
        mCtx=ctx;
        this.sceneBuilder=sceneBuilder;
        house=TheApp.getInstance().getAccount().getHouse(null);
        sceneBuilder.setNotificationsListener(this);
    }
    
    public void setOnFinishListener(OnFinishListener listener){
        onFinishListener=listener;
    }

    /**
     * The builder passed in is ignored in favour of the stored field. Sensors other than smoke
     * sensors get the video screen in linking mode; smoke sensors and non-sensors get the manual
     * multi-link dialog.
     */
    @Override
    public void showSensorInstructions(SceneBuilder sceneBuilder2,
            SceneDevice sceneDevice) {
        if(sceneDevice.isSensor() && sceneDevice.device.deviceType!=ItemType.SMOKE_SENSOR){
            showVideoInstructions(sceneDevice, false);
        }else{
            showManualMultiLink(sceneDevice);
        }
    }

    /**
     * The device argument is not used; the chosen trigger comes back to the hosting activity's
     * onActivityResult with request code 0.
     */
    @Override
    public void showTriggerSelect(SceneBuilder sceneBuilder, SceneDevice sceneDevice/*ignored*/) {
        Intent intent=new Intent(mCtx, SceneTriggerSelect.class);
        mCtx.startActivityForResult(intent, 0);
    }

    @Override
    public void showManualLinkMode(SceneBuilder sceneBuilder,
            SceneDevice sceneDevice) {
        showManualLink(sceneDevice);
    }

    @Override
    public void showTapOnLevel(SceneBuilder sceneBuilder,
            String deviceName) {
        showTapOnLevel(deviceName);
    }

    /**
     * The name argument is dropped because the private overload reads the name from sceneDevice,
     * and isController decides whether the controller path is taken.
     */
    @Override
    public void showTryAgain(SceneBuilder sceneBuilder,
            String deviceName, boolean isController, SceneDevice sceneDevice) {
        showTryAgain(sceneDevice, isController);
    }

    @Override
    public void onBeginLinking(String status) {
        // Begin and update messages share one progress dialog, so later text replaces earlier text
        // in place.
        showStatus(status);
    }

    @Override
    public void onUpdateLinking(String status) {
        showStatus(status);
    }

    @Override
    public void onError(SceneDevice sceneDevice, String msg, boolean sensor) {
        // The progress dialog is closed first so the error prompt is not hidden behind it.
        showStatus(null);
        // With no member, the scene itself could not be saved: there is nothing to link again.
        if(sceneDevice==null){
            if(!mCtx.isFinishing())
                new AlertDialog.Builder(mCtx).setTitle("Failed To Save Scene").setMessage(msg)
                        .setPositiveButton(android.R.string.ok, null).show();
            return;
        }
        // The sensor flag is passed on as isController, so a failed sensor takes the controller
        // path in showTryAgain.
        showTryAgain(sceneBuilder, sceneDevice.device.deviceName, sensor, sceneDevice);
        if(sceneDevice.isSensor() && sceneDevice.device.deviceType!=ItemType.SMOKE_SENSOR){
            showVideoInstructions(sceneDevice, false);
        }else{
            showTryAgain(sceneDevice, sensor);
        }
    }

    /**
     * Hides the progress dialog, then either resumes the builder at once for a non-sensor, or
     * first shows a Set-button reminder for a sensor and resumes only once it is confirmed.
     */
    @Override
    public void onControllerLinkComplete(final SceneDevice sceneDevice, boolean sensor) {
        // Posting to the main looper runs the dismissal on the UI thread, after the current
        // message has been handled.
        Handler handler=new Handler(Looper.getMainLooper());
        handler.post( new Runnable(){
            @Override
            public void run() {
                showStatus(null);
            }
        });
        if(!sensor){
            if(sceneBuilder!=null){
                sceneBuilder.continueLinking();
            }
        }else{
            AlertDialog msgBox = new AlertDialog.Builder(mCtx).create();
            // With back-button cancel turned off, OK is the only way to close the reminder, and OK
            // is what resumes the builder.
            msgBox.setCancelable(false);
            msgBox.setTitle("Done Adding To "+sceneDevice.device.deviceName);
            msgBox.setMessage("Tap "+sceneDevice.device.deviceName+" Set button until the LED stops blinking.");
            msgBox.setButton(DialogInterface.BUTTON_POSITIVE, mCtx.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi") public void onClick(DialogInterface dialog, int which) {
                            if(dialog!=null && dialog!=null){
                                // A failed dismiss is swallowed so that continueLinking below
                                // still runs.
                                try{
                                    dialog.dismiss();
                                }catch(Exception e){}
                            }
                            if(sceneBuilder!=null){
                                sceneBuilder.continueLinking();
                            }
                        }
                    });
            if(!mCtx.isFinishing()){
                msgBox.show();
            }
        }
    }

    /**
     * Closes the progress dialog and then hands this instance to the finish listener, if one is
     * set.
     */
    @Override
    public void onFinished() {
        if(mDlg!=null && mDlg.isShowing()){
            try{
                mDlg.dismiss();
            }catch(Exception e){}
            // Dropping the reference means a later showStatus builds a new dialog instead of
            // reusing a dismissed one.
            mDlg=null;
        }
        if(onFinishListener!=null){
            onFinishListener.onFinish(this);
        }
    }

    @Override
    public void showRemoveSceneMember(SceneDevice sceneDevice) {
        // Starts with the generic removal text built from the device name; the branches below
        // replace it for LED bulbs, which get fixed text, and for keypads.
        String message=String.format(mCtx.getString(R.string.manualUnlink),sceneDevice.device.deviceName);
        if(sceneDevice.device.deviceType==ItemType.LED_BULB){
            message=mCtx.getString(R.string.ledbulbRemoval);
        }else if(sceneDevice.device.isKeypadDevice()){
            // Keypads name the button for this member's group number as well as the device, for
            // example the button for groupNum plus the device name.
            message=String.format(mCtx.getString(R.string.manualKeypadLink),
                    GroupUtil.getStaticKeypadButtonName(sceneDevice.device.configuredGroups, sceneDevice.groupNum),
                    sceneDevice.device.deviceName);
        }
        AlertDialog msgBox = new AlertDialog.Builder(mCtx).create();
        msgBox.setCancelable(false);
        msgBox.setTitle(R.string.manuallinkTitle);
        msgBox.setMessage(message);
        msgBox.setButton(DialogInterface.BUTTON_POSITIVE, mCtx.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @SuppressLint("NewApi") public void onClick(DialogInterface dialog, int which) {
                        if(dialog!=null && dialog!=null){
                            try{
                                dialog.dismiss();
                            }catch(Exception e){}
                        }
                        if(sceneBuilder!=null){
                            sceneBuilder.continueLinking();
                        }
                    }
                });
        if(!mCtx.isFinishing()){
            msgBox.show();
        }
    }

    @Override
    public void showManualUnlinkMode(SceneDevice sceneDevice) {
        showManualUnLinkMode(sceneDevice);
    }

    @Override
    public void showSensorUnlinkInstructions(SceneDevice sceneDevice) {
        // Sensors other than smoke sensors get the removal video; all other devices get the manual
        // multi-unlink dialog.
        if(sceneDevice.device.isSensor() && sceneDevice.device.deviceType!=ItemType.SMOKE_SENSOR){
            showVideoInstructions(sceneDevice, true);
        }else{
            showManualMultiUnLinkMode(sceneDevice);
        }
    }

    @Override
    public void onSensorUnlinkComplete(final SceneDevice dev, boolean manualLink) {
        // Shows the Set-button reminder when the device is a sensor other than a smoke sensor, or
        // when manualLink is true; any other device resumes the builder at once.
        if((dev.isSensor() && dev.device.deviceType!=ItemType.SMOKE_SENSOR) || manualLink){
            AlertDialog msgBox = new AlertDialog.Builder(mCtx).create();
            msgBox.setCancelable(false);
            msgBox.setTitle("Done Removing From "+dev.device.deviceName);
            msgBox.setMessage("Tap "+dev.device.deviceName+" Set button until the LED stops blinking.");
            msgBox.setButton(DialogInterface.BUTTON_POSITIVE, mCtx.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @SuppressLint("NewApi") public void onClick(DialogInterface dialog, int which) {
                            if(dialog!=null && dialog!=null){
                                try{
                                    dialog.dismiss();
                                }catch(Exception e){}
                            }
                            if(sceneBuilder!=null){
                                sceneBuilder.continueLinking();
                            }
                        }
                    });
            if(!mCtx.isFinishing()){
                msgBox.show();
            }
        }else{
            if(sceneBuilder!=null){
                sceneBuilder.continueLinking();
            }
        }
    }

    @Override
    public void onBeginUnlinking(String status) {
        showStatus(status);
    }

    @Override
    public void onUpdate(String status) {
        showStatus(status);
    }

    @Override
    public void onCanceled() {
        // A cancel only needs the progress dialog gone; no dialog is opened and the builder is not
        // resumed.
        showStatus(null);

    }
    
    /**
     * Chooses a bundled video URI by device type (leak sensor, door or open/close sensor, motion
     * sensor) and by direction, then opens the controller-link screen. Any other type leaves the
     * video extra null.
     */
    private void showVideoInstructions(SceneDevice sceneDevice, boolean removeSensor){
        String video=null;
        if(sceneDevice.device.deviceType == ItemType.LEAK_SENSOR){
            if(removeSensor){
                video="android.resource://com.ixmelix.ixmelix3/2131034119";
            }else{
                video="android.resource://com.ixmelix.ixmelix3/2131034121";
            }
        }else if(sceneDevice.device.deviceType==ItemType.DOOR_SENSOR ||
                sceneDevice.device.deviceType==ItemType.OPEN_CLOSE_SENSOR){
            if(removeSensor){
                video="android.resource://com.ixmelix.ixmelix3/2131034129";
            }else{
                video="android.resource://com.ixmelix.ixmelix3/2131034130";
            }
        }else if(sceneDevice.device.isMotionSensor()){
            if(removeSensor){
                video="android.resource://com.ixmelix.ixmelix3/2131034124";
            }else{
                video="android.resource://com.ixmelix.ixmelix3/2131034126";
            }
        }
        Intent intent=null;
        // Both directions open the same screen; the removal intent carries no deviceType extra,
        // while the create intent does.
        if(removeSensor){
            intent=new Intent(mCtx, SceneCreateControllerLink.class);
            intent.putExtra("type","Remove "+sceneDevice.device.deviceName+" Controller Link");
            intent.putExtra("name",sceneDevice.device.deviceName);
            intent.putExtra("video", video);
        }else{
            intent=new Intent(mCtx, SceneCreateControllerLink.class);
            intent.putExtra("type","Create "+sceneDevice.device.deviceName+" Controller Link");
            intent.putExtra("deviceType",sceneDevice.device.deviceType);
            intent.putExtra("video", video);
            intent.putExtra("name",sceneDevice.device.deviceName);
        }
        mCtx.startActivityForResult(intent, 0);
    }
    
    /**
     * Keypads are checked before LED bulbs, so the keypad text wins for a device that matches
     * both.
     */
    private void showManualLink(SceneDevice sceneDevice){
        String deviceName=sceneDevice.device.deviceName;
        String msg=String.format(mCtx.getString(R.string.manuallink),deviceName);
        if(sceneDevice.device.isKeypadDevice()){
            msg=String.format(mCtx.getString(R.string.manualKeypadLink), GroupUtil.getStaticKeypadButtonName(sceneDevice.device.configuredGroups, sceneDevice.groupNum),sceneDevice.device.deviceName);
        }else if(sceneDevice.device.deviceType==ItemType.LED_BULB){
            msg=String.format(mCtx.getString(R.string.manualLEDLink),deviceName);
        }
        // Both the OK button and the cancel listener resume the builder. Since back-button cancel
        // is off, the cancel listener only fires if the dialog is cancelled from code.
        AlertDialog dlg = new AlertDialog.Builder(mCtx)
        .setTitle(mCtx.getString(R.string.manuallinkTitle))
        .setMessage(msg)
        .setCancelable(false)
        .setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }})
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }}).create();
        if(!mCtx.isFinishing()){
            dlg.show();
        }
    }
    /**
     * Works like showManualLink but with the multi-link texts; LED bulbs share the same LED text
     * as the single link.
     */
    private void showManualMultiLink(SceneDevice sceneDevice){
        String deviceName=sceneDevice.device.deviceName;
        String msg=String.format(mCtx.getString(R.string.manualMultiLink),deviceName);
        if(sceneDevice.device.isKeypadDevice()){
            msg=String.format(mCtx.getString(R.string.manualKeypadMultiLink),
                    GroupUtil.getStaticKeypadButtonName(sceneDevice.device.configuredGroups, sceneDevice.groupNum),
                    sceneDevice.device.deviceName);
        }else if(sceneDevice.device.deviceType == ItemType.LED_BULB){
            msg=String.format(mCtx.getString(R.string.manualLEDLink),deviceName);
        }
        AlertDialog dlg = new AlertDialog.Builder(mCtx)
        .setTitle(mCtx.getString(R.string.manuallinkTitle))
        .setMessage(msg)
        .setCancelable(false)
        .setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface arg0) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }})
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }}).create();
        if(!mCtx.isFinishing()){
            dlg.show();
        }
    }
    //show the try again message
    private void showTryAgain(SceneDevice sceneDevice, final boolean isController){
        String deviceName = sceneDevice.device.deviceName;
        if(isController){
            if(sceneDevice.isSensor() && sceneDevice.device.deviceType!=ItemType.SMOKE_SENSOR){
                showVideoInstructions(sceneDevice, sceneBuilder.isUnlinking());
            }else{
                showTryAgainController(sceneDevice);
            }
            return;
        }
        // The title and verb switch on isUnlinking, giving for example "Failed to Unlink" with
        // "unlink from".
        String action="link to";
        String title="Failed To Link";
        if(sceneBuilder.isUnlinking()){
            title="Failed to Unlink";
            action="unlink from";
        }
        // The target is the current controller when one is set, else the scene name.
        String linkToName=sceneBuilder.getSceneName();
        if(sceneBuilder.getCurrentControllerName()!=null){
            linkToName=sceneBuilder.getCurrentControllerName();
        }
        // When the failed device is itself the current controller, the target falls back to the
        // scene. For example, device "Porch", controller "porch" and scene "Evening" compare equal
        // with case ignored, so the text reads "Porch failed to link to Evening".
        if(deviceName.compareToIgnoreCase(linkToName)==0){
            linkToName=sceneBuilder.getSceneName();
        }
        String msg=deviceName+" failed to "+action+" "+linkToName;
        AlertDialog.Builder dlg = new AlertDialog.Builder(mCtx)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("Try Again",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                    int which) {
                // Try Again passes false as the first argument, while Skip and Force Remove pass
                // true.
                sceneBuilder.continueLinking(false, isController);
            }
        });
        if(sceneBuilder.isUnlinking()){
            dlg=dlg.setNegativeButton("Force Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    // With no current controller the member itself is force-removed. With a
                    // controller, the same call as Skip is used.
                    if(sceneBuilder.getCurrentControllerName()==null){
                        sceneBuilder.forceRemoveAndContinue(isController);
                    }else{
                        sceneBuilder.continueLinking(true, isController);
                    }
                }
            });
        }else{
            dlg=dlg.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sceneBuilder.continueLinking(true, isController);
                }
            });
        }
        // The builder's methods mutate the builder and return it, so dlg holds every button set
        // above.
        if(!mCtx.isFinishing()){
            dlg.show();
        }else{
            // When the activity is finishing, no prompt can be shown, so the builder is cancelled.
            // Its cancel listener is cleared first so the cancel is not reported back.
            sceneBuilder.setOnCancelListener(null);
            sceneBuilder.cancel();
        }
    }
    //show the tap on Level notification
    private void showTapOnLevel(String deviceName){
        AlertDialog.Builder dlg = new AlertDialog.Builder(mCtx)
        .setTitle("Set On Level")
        .setMessage(mCtx.getString(R.string.seti2onlevel, deviceName))
        .setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface arg0,
                    int arg1) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }
        });
        if(!mCtx.isFinishing()){
            dlg.show();
        }else{
            sceneBuilder.setOnCancelListener(null);
            sceneBuilder.cancel();
        }
    }
    /**
     * Unlike showTryAgain, Skip is the neutral button here, and Force Remove calls
     * forceRemoveAndContinue(true) whether or not a controller is current.
     */
    private void showTryAgainController(SceneDevice sceneDevice){
        String deviceName = sceneDevice.device.deviceName;
        String title="Failed To Link";
        String msg=deviceName+" failed to link as a controller to "+sceneBuilder.getSceneName();
        AlertDialog.Builder dlg =  new AlertDialog.Builder(mCtx)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("Try Again",
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                    int which) {
                sceneBuilder.continueLinking(false, true);
            }
        });
        if(sceneBuilder.isUnlinking()){
            // The return value is not reassigned; this works because the builder method changes
            // dlg itself.
            dlg.setNegativeButton("Force Remove", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sceneBuilder.forceRemoveAndContinue(true);
                }
            });
        }else{
            dlg.setNeutralButton("Skip", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    sceneBuilder.continueLinking(true, true);
                }
            });
        }
        if(!mCtx.isFinishing()){
            dlg.show();
        }else{
            sceneBuilder.setOnCancelListener(null);
            sceneBuilder.cancel();
        }
    }
    
    /**Show the linking progress message and hide it when null*/
    private void showStatus(String message) {
        if(message==null){
            if(mDlg!=null){
                mDlg.dismiss();
            }
        } else if((sceneBuilder!=null && sceneBuilder.isFinished) || (mCtx!=null && mCtx.isFinishing())){
            if(mDlg!=null) {
                mDlg.dismiss();
            }
        }else{
            if(mCtx!=null){
                if(mDlg==null){
                    mDlg = new ProgressDialog(mCtx);
                    // Back-button cancel is off so the user cannot close the status dialog while
                    // linking runs.
                    mDlg.setCancelable(false);
                }
                // The scene name gets a leading space so the titles read, for example, "Updating
                // Scene Evening" or "Create Scene Evening".
                String sceneName="";
                if(sceneBuilder!=null){
                    sceneName=" "+sceneBuilder.getSceneName();
                }
                if(sceneBuilder.isUpdating()){
                    mDlg.setTitle("Updating Scene"+sceneName);
                }else{
                    mDlg.setTitle("Create Scene"+sceneName);
                }
                mDlg.setMessage(message);
                // It is shown only if it is not already showing, so a stream of status updates
                // changes the text without reopening the dialog.
                if(!mCtx.isFinishing() && !mDlg.isShowing()){
                    mDlg.show();
                    // The message view can only be found once show() has built the dialog's
                    // content, so centering happens right after the first show.
                    TextView msg=(TextView)mDlg.findViewById(android.R.id.message);
                    msg.setGravity(Gravity.CENTER);
                }
            }
        }
    }
    /**
     * Public way for the host to close the progress dialog, through the null-message case of
     * showStatus.
     */
    public void hideStatus(){
        showStatus(null);
    }

    /**
     * Only keypads replace the generic unlink text here; there is no LED branch and no cancel
     * listener, so OK is the only path that resumes the builder.
     */
    private void showManualUnLinkMode(SceneDevice sceneDevice){
        String deviceName=sceneDevice.device.deviceName;
        String message=String.format(mCtx.getString(R.string.manualUnlink),deviceName);
        if(sceneDevice.device.isKeypadDevice()){
            message=String.format(mCtx.getString(R.string.manualKeypadLink),
                    GroupUtil.getStaticKeypadButtonName(sceneDevice.device.configuredGroups, sceneDevice.groupNum),
                    sceneDevice.device.deviceName);
        }
        AlertDialog dlg = new AlertDialog.Builder(mCtx)
        .setTitle(mCtx.getString(R.string.manuallinkTitle))
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }}).create();
        if(!mCtx.isFinishing()){
            dlg.show();
        }
    }
    /**
     * Multi-unlink version of the manual unlink dialog, with its own keypad text that names the
     * button for this member's group.
     */
    private void showManualMultiUnLinkMode(SceneDevice sceneDevice){
        String deviceName=sceneDevice.device.deviceName;
        String message=String.format(mCtx.getString(R.string.manualMultiUnlink),deviceName);
        if(sceneDevice.device.isKeypadDevice()){
            message=String.format(mCtx.getString(R.string.manualKeypadMultiUnlink),
                    GroupUtil.getStaticKeypadButtonName(sceneDevice.device.configuredGroups, sceneDevice.groupNum),
                    sceneDevice.device.deviceName);
        }
        AlertDialog dlg = new AlertDialog.Builder(mCtx)
        .setTitle(mCtx.getString(R.string.manuallinkTitle))
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                if(sceneBuilder!=null){
                    sceneBuilder.continueLinking();
                }
            }}).create();
        if(!mCtx.isFinishing()){
            dlg.show();
        }
    }
}
