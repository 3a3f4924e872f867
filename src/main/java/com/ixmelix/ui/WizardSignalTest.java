/*
 * Runs a device signal test inside the add-device wizard, then hands the device on to alert setup
 * and the device editor. The activity starts a background task that pings the device up to ten
 * times under a two-minute countdown. Three failed pings, or the countdown running out, lead to
 * the failure screen; a hub that cannot be reached leads to an error dialog instead. A passing
 * test finds or adds the device in the house, requests its ID and saves it. One of two alert
 * builders then fills in per-state alerts and starts a second task, which syncs them, tells the
 * hub whether each is enabled and opens the editor. The test counters are activity fields shared
 * by the UI thread and the test task, and they survive recreation through the saved state.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

import com.ixmelix.ItemType;
/**
 * NewApi is suppressed because executeOnExecutor is only called behind a Build.VERSION check for
 * Honeycomb or later; older versions fall back to execute.
 */
@SuppressLint("NewApi")
public class WizardSignalTest extends ChildActivity {
    /**
     * Upper bound on pings per test. It is counted across task restarts because totalTests is an
     * activity field, and onResume starts no new task once it is reached.
     */
    private final int MAX_TEST = 10;

    /**
     * Number of failed pings that ends the test as a failure. With 3, the loop stops at the third
     * failure, so a full run of 10 passes with at most 2 failures.
     */
    private final int FAILED_SCORE = 3;

    /**
     * Countdown length in milliseconds: 120000 ms is two minutes. When it runs out the failure
     * screen opens even if pings are still being sent.
     */
    private final int COUNT_DOWN = 120000;
    /**
     * Kept for building the error dialog from inside the test task, where this would mean the task
     * rather than the activity.
     */
    private final Activity context = this;

    private TextView testCountDisplay;
    private TextView timerDisplay;
    private CountDownTimer timer;
    /**
     * Wall-clock start of the countdown, -1 until the first startTimer call. It is not saved in
     * the bundle, so a recreated activity starts a fresh two minutes while the test counts carry
     * over.
     */
    private long startTime = -1;
    private String testCountTemplate;

    /**
     * The running ping task, if any. onResume replaces it, and both onPause and the countdown's
     * finish cancel it.
     */
    private SignalTestTask testTask = null;
    /**
     * Pings sent and pings failed so far. The task increments them on its worker thread, progress
     * and the analytics event read them, and onSaveInstanceState stores both.
     */
    private int totalTests = 0;
    private int failedTests = 0;

    private String deviceID;
    private int deviceType;
    /**
     * Default name set by initData from the device type. The test later replaces it with a name
     * unique within the house, and showDeviceProperties passes that name to the editor.
     */
    private String deviceName = "";

    CreateAlertsTask createAlertsTask = null;
    /**
     * Decides whether CreateAlertsTask shows its progress dialog. Each alert builder sets it
     * before starting the task: true for the alerts-enabled builder, false for the alerts-disabled
     * one.
     */
    boolean showAlertStatus = true;
    boolean deviceNameChanged;
    private Account account;
    /**
     * Looked up in onCreate, so it stays null for a device the test adds later. The alert builders
     * and showDeviceProperties look it up again when it is null.
     */
    private Device device;
    private Alert baseAlert;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The three-argument super.onCreate comes from ChildActivity and receives the layout id;
        // the views looked up below come from that layout.
        super.onCreate(savedInstanceState, R.layout.wizard_signal_test, true);
        Intent intent = getIntent();
        deviceID = intent.getStringExtra("devid");
        // Door sensor by default
        deviceType = intent.getIntExtra("devtype", ItemType.DOOR_SENSOR);
        // initData runs before the account check, so the header and default name are set even when
        // the activity is about to finish.
        initData(deviceType);

        account = Account.getInstance();
        if (account == null) {
            // Without an account there is no house to test against, so the activity closes and
            // none of the fields below are initialised.
            finish();
        } else {
            device = account.getHouse(null).getDevice(deviceID);

            // A recreated activity resumes the stored counts. For example, 4 pings sent with 1
            // failure continues from ping 5, and onResume starts no task once 10 were sent.
            if (savedInstanceState != null) {
                totalTests = savedInstanceState.getInt("totalTests");
                failedTests = savedInstanceState.getInt("failedTests");
            }

            testCountDisplay = (TextView) findViewById(R.id.testCount);
            timerDisplay = (TextView) findViewById(R.id.countdown);
            testCountTemplate = getString(R.string.testXofY);

            // When the caller asks for it, shows a non-cancelable notice that the set button may
            // be released. A one-shot java.util.Timer dismisses it after 3000 ms.
            if (intent.getBooleanExtra("showRelease", false)) {
                final ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setTitle("Set Up Device");
                progressDlg.setCancelable(false);
                progressDlg.show();
                progressDlg.setMessage("You may now release the set button.");

                // TimerTask.run executes on the Timer's own background thread, not on the UI
                // thread.
                final TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                            progressDlg.dismiss();
                    }
                };

                final Timer timer = new Timer();
                // This local Timer shadows the CountDownTimer field of the same name and only
                // serves the delayed dismiss.
                timer.schedule(task, 3000);
            }

            ((TheApp) getApplication()).setWizardStatus(WizardStatus.RE_TEST);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both follow-up screens, the failure screen and the device editor, are started for result
        // with request code 0. Whatever they return, this step closes.
        super.onActivityResult(requestCode, resultCode, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the menu stays empty.
        return true;
    }

    @SuppressLint({ "NewApi", "NewApi" })
    @Override
    protected void onResume() {
        super.onResume();

        // Once MAX_TEST pings were sent no new test starts, but the countdown still resumes below.
        if (totalTests < MAX_TEST) {
            // A task still running from an earlier resume is cancelled first. cancel(false) lets
            // its current ping finish, and its loop then sees isCancelled, so only the new task
            // keeps pinging.
            if (testTask != null && testTask.getStatus() != AsyncTask.Status.FINISHED) {
                testTask.cancel(false);
                testTask = null;
            }

            testTask = new SignalTestTask();
            // On Honeycomb and later, AsyncTask.execute runs tasks one after another on a single
            // thread. The thread pool keeps the test from waiting behind other tasks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                testTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
            } else {
                // Before Honeycomb, execute already runs tasks on a pool, so no executor argument
                // is needed.
                testTask.execute((Void[]) null);
            }
        }

        // The countdown continues from startTime, so time spent paused counts against the two
        // minutes.
        startTimer();
    }

    @Override
    protected void onPause() {
        // Stopping the countdown and cancelling the task together leaves nothing running while the
        // activity is in the background; onResume restarts both.
        stopTimer();

        // Cancel the test task if it is running
        if (testTask != null && testTask.getStatus() != AsyncTask.Status.FINISHED) {
            testTask.cancel(false);
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("totalTests", totalTests);
        outState.putInt("failedTests", failedTests);
        super.onSaveInstanceState(outState);
    }

// Display the timer

    private void startTimer() {
        // Set only once per activity instance, so a resume keeps the original start.
        if (startTime < 0) {
            startTime = System.currentTimeMillis();
        }

        // Remaining time is the full countdown minus the time already elapsed: resuming 45 s after
        // the start gives 120000 - 45000 = 75000 ms. A value of zero or less makes CountDownTimer
        // finish straight away.
        long remaining = COUNT_DOWN - (System.currentTimeMillis() - startTime);
        timer = new CountDownTimer(remaining, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Whole seconds left, split into minutes and zero-padded seconds: 75000 ms is 75
                // s, shown as 1:15.
                long seconds = millisUntilFinished / 1000;
                timerDisplay.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
            }

            @Override
            public void onFinish() {
                // Cancel the test task if it is running
                if (testTask != null && testTask.getStatus() != AsyncTask.Status.FINISHED) {
                    // Cancelling stops the ping loop. AsyncTask then calls onCancelled instead of
                    // onPostExecute, so the task does not open a result screen of its own.
                    testTask.cancel(false);
                }
                // Uses the same extras as the failure path in onPostExecute, including the title
                // passed to this activity.
                Intent intent = new Intent(WizardSignalTest.this, WizardSignalTestFailed.class);
                intent.putExtra("title", getIntent().getStringExtra("title"));
                intent.putExtra("devid", deviceID);
                intent.putExtra("devtype", deviceType);
                startActivityForResult(intent, 0);
            }
        }.start();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }


// ***** Class and subroutines to run the signal test *******

    private class SignalTestTask extends AsyncTask<Void, Integer, Device> {
        /**
         * Set when the hub cannot be reached. onPostExecute checks it before the result, so it
         * turns any outcome into the hub error dialog.
         */
        private boolean noComm;

        @Override
        protected void onPreExecute() {
            // Note that onPreExecute() runs on the UI Thread
        }

        @Override
        protected Device doInBackground(Void... args) {
            // The house comes from the application's account. A null house skips every command and
            // returns null without noComm, which leads to the failure screen.
            SmartLincManager mgr = SmartLincManager.getInstance();
            House house = ((TheApp) getApplication()).getAccount().getHouse(null);
            // The task's result: the saved device on a pass, or null on failure, cancellation or a
            // hub error.
            Device above = null;

            if (house != null) {
                // Motion sensors
                if (deviceType == ItemType.MOTION_SENSOR || 
                	deviceType == ItemType.MOTION_SENSOR2) {
                
                    try {
                        // Motion sensors are asked to stay awake before pinging. If this command
                        // cannot be sent, the test ends at once with the hub error.
                        CommandInfo si = new CommandInfo(IxmelixCommand.MotionSensorStayAwake, deviceID);
                        mgr.sendCommand(house, si, false, false);
                    } catch (CommException e) {
                        e.printStackTrace();
                        noComm = true;
                        return null;
                    }
                }
                // One CommandInfo is reused for every ping, which is why its succeeded flag is
                // reset at the end of each pass.
                CommandInfo ci = new CommandInfo(IxmelixCommand.Ping, deviceID);
                // The loop runs at least once and stops at the first of MAX_TEST pings,
                // FAILED_SCORE failures or cancellation. With 3 failures among the first 5 pings
                // it stops after ping 5; with 2 failures it runs all 10.
                do {
                    // totalTests is counted before sending, so the display shows the ping in
                    // progress; the fifth ping shows 5 while it runs.
                    totalTests++;
                    Integer testStatus = -1;
                    // Status -1 marks a ping under way, and 1 or 0 follows after it.
                    // onProgressUpdate shows only the count.
                    publishProgress(totalTests, testStatus);
                    try {
                        // A CommException does not end the loop. noComm is recorded, and the
                        // failure check below still decides from succeeded.
                        mgr.sendCommand(house, ci, true, true);
                    } catch (CommException e) {
                        e.printStackTrace();
                        noComm = true;
                    }

                    if (!ci.succeeded) {
                        failedTests++;
                    }
                    testStatus = ci.succeeded ? 1 : 0;
                    publishProgress(totalTests, testStatus);
                    // Reset the succeeded flag for the next ping
                    ci.succeeded = false;
                } while (totalTests < MAX_TEST && failedTests < FAILED_SCORE && !isCancelled());

                // A cancelled test neither saves nor deletes the device, and AsyncTask will not
                // call onPostExecute for it.
                if (isCancelled()) {
                    return null;
                }

                // Passing means fewer than FAILED_SCORE failures, and this is reached even if
                // noComm was set. The device is then found by ixmelixID or added to the house, and
                // saved.
                if (failedTests < FAILED_SCORE) {
                    // Writes the activity field from the worker thread. The name returned here is
                    // what showDeviceProperties passes on as name.
                    deviceName = house.createUniqueDeviceName(deviceName);
                    // An existing device with this ID is reused, so a repeated test does not add a
                    // second entry.
                    above = house.getDevice(deviceID);
                    if (above == null) 
                    	above = house.addDevice();
                    // Alerts start disabled. CreateAlertsTask reads this flag to decide whether to
                    // write alerts to the server and which enabled state to send to the hub.
                    above.alertsEnabled = false;
                    above.ixmelixID = deviceID;
                    // setDeviceType runs after ixmelixID is set. The MOTION_SENSOR2 check below
                    // uses the deviceType it produces, not the type from the intent.
                    above.setDeviceType();
                    above.favorite = true;

                    if (above.deviceType == ItemType.MOTION_SENSOR2) {
                    	// Enable Custom ON by default
                        above.enableCustomOn = true;
                    }

                    // IDRequest is tried at most twice, stopping early on success or cancellation.
                    // A fresh CommandInfo is built for each attempt, so no earlier succeeded flag
                    // carries over, and failing both attempts does not stop the save.
                    int iRetryCount = 0;
                    CommandInfo idRequestInfo;
                    do {
                        idRequestInfo = new CommandInfo(IxmelixCommand.IDRequest, deviceID);
                        try {
                            mgr.sendCommand(house, idRequestInfo, true, false);
                        } catch (CommException e) {
                            e.printStackTrace();
                            noComm = true;
                            // A hub error here returns before the device is created or updated,
                            // although it is already in the house.
                            return null;
                        }

                        iRetryCount++;
                    } while ((idRequestInfo != null) && !idRequestInfo.succeeded && iRetryCount <  2 && !isCancelled());

                    try
                    {
                        // A device whose ID is below 1 is created; any other ID is updated.
                        if (above.ID < 1) {
                            above.create();
                        } else {
                            above.update();
                        }
                        // failedAdding is cleared only when create or update returned without an
                        // exception. On JSONException or IOException it keeps its old value, and
                        // the test still passes.
                        above.failedAdding = false;
                    }
                    catch (JSONException e1)
                    {
                            e1.printStackTrace();
                            Log.e("device.create - JSONException",e1.toString());
                    }
                    catch (IOException e1)
                    {
                            e1.printStackTrace();
                            Log.e("device.create - IOException",e1.toString());
                    }
                    ((TheApp) getApplication()).saveSettingsToLocal();
                } else {
                    // Too many failures: delete the device if it was already added
                	above = house.getDevice(deviceID);
                    if (above != null) {
                        try
                        {
                            // On failure, any device with this ID already in the house is deleted,
                            // and settings are then saved without it.
                            above.delete();
                        }
                        catch (JSONException e1)
                        {
                                e1.printStackTrace();
                                Log.e("device.create - JSONException",e1.toString());
                        }
                        catch (IOException e1)
                        {
                                e1.printStackTrace();
                                Log.e("device.create - IOException",e1.toString());
                        }
                        ((TheApp) getApplication()).saveSettingsToLocal();
                        // Null sends onPostExecute to the failure screen.
                        above = null;
                    }
                }
                
                // Motion sensors are put back to sleep on both pass and fail. A hub error here
                // returns null, so the error dialog shows even after a passing test saved the
                // device.
                if (deviceType == ItemType.MOTION_SENSOR || 
            		deviceType == ItemType.MOTION_SENSOR2) {
                	// Put the device to sleep
                     try {
                         CommandInfo si = new CommandInfo(IxmelixCommand.MotionSensorSleep, deviceID);
                         mgr.sendCommand(house, si, false, false);
                     } catch (CommException e) {
                         e.printStackTrace();
                         noComm = true;
                         return null;
                     }
                }
            }
            
            return above;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the ping count, and the template is formatted with it and MAX_TEST; the
            // fifth ping formats it with 5 and 10.
            String status = String.format(testCountTemplate, values[0], MAX_TEST);
            testCountDisplay.setText(status);
        }

        @Override
        protected void onPostExecute(Device result) {
            // This routine runs on the UI Thread
            stopTimer();
            // noComm takes precedence over the result. The dialog only dismisses itself, the
            // activity stays open, and no alerts are set up even if a device was returned.
            if (noComm) {
                AlertDialog messageBox = new AlertDialog.Builder(context).create();
                messageBox.setCancelable(false);
                messageBox.setTitle("ERROR");
                messageBox.setMessage("Cannot connect to Hub.");
                messageBox.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (dialog != null && dialog != null) {
                            try {
                                dialog.dismiss();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });
                messageBox.show();
            } else {
                // Readable type used only in the tracked analytics event. MOTION_SENSOR2 and
                // DEFAULT_DEVICE have no case and are tracked as Unknown.
                String strDeviceType = "Unknown";
                switch (deviceType) {
                case ItemType.LEAK_SENSOR:
                    strDeviceType = "Leak Sensor";
                    break;

                case ItemType.DOOR_SENSOR:
                    strDeviceType = "Door Sensor";
                    break;

                case ItemType.SMOKE_SENSOR:
                    strDeviceType = "Smoke Sensor";
                    break;

                case ItemType.OPEN_CLOSE_SENSOR:
                    strDeviceType = "Trigger Linc";
                    break;

                case ItemType.MOTION_SENSOR:
                	strDeviceType = "Motion Sensor";
                	break;
                    
                case ItemType.WIREDIN_DEVICE:
                    strDeviceType = "Wire In";
                    break;

                case ItemType.LED_BULB:
                    strDeviceType = "LED Bulb";
                    break;

                case ItemType.THERMOSTAT:
                    strDeviceType = "Thermostat";
                    break;

                case ItemType.PLUGIN_MODULE:
                    strDeviceType = "Trigger Linc";
                    break;

                case ItemType.IO_LINC:
                    strDeviceType = "I/O Linc";
                    break;

                case ItemType.RANGE_EXT:
                    strDeviceType = "Range Extender";
                    break;
                }

                // Passes are total minus failures: 10 pings with 2 failures is tracked as Passes:
                // 8 Failures: 2.
                if (result != null) {
                    ((TheApp) getApplication()).trackEvent("ADD DEVICES", strDeviceType + " - Success - Passes: " + (totalTests - failedTests) + " Failures: " + failedTests);

                    // Smoke, leak and open/close sensors go to the alerts-enabled builder, and the
                    // other listed types go to the alerts-disabled builder. Any type not listed
                    // takes no further step after a pass.
                    switch (deviceType) {
                    case ItemType.SMOKE_SENSOR: // Smoke Bridge 
                    case ItemType.LEAK_SENSOR: // Leak Sensor
                    case ItemType.OPEN_CLOSE_SENSOR: // Open/Close Sensor
                        addDeviceWithAlertsEnabled();
                        break;

                    case ItemType.DOOR_SENSOR: // Door Sensor
                    case ItemType.MOTION_SENSOR: // Motion Sensor
                    case ItemType.MOTION_SENSOR2: // Motion Sensor
                    case ItemType.RANGE_EXT: // Range Extender
                    case ItemType.LED_BULB: // LED Bulb
                    case ItemType.PLUGIN_MODULE: // Plug-in Module
                    case ItemType.THERMOSTAT: // Thermostat
                    case ItemType.WIREDIN_DEVICE: // Wire In Switch
                    case ItemType.IO_LINC: // I/O Linc
                        addDevicesWithAlertsDisabled();
                        break;

                    default:
                        break;
                    }
                } else {
                    ((TheApp) getApplication()).trackEvent("ADD DEVICES", strDeviceType + " - Failure - Passes: " + (totalTests - failedTests) + " Failures: " + failedTests);

                    // The signal test failed
                    Intent intent = new Intent(WizardSignalTest.this, WizardSignalTestFailed.class);
                    intent.putExtra("title", getIntent().getStringExtra("title"));
                    intent.putExtra("devid", deviceID);
                    intent.putExtra("devtype", deviceType);
                    startActivityForResult(intent, 0);
                }
            }
        }
    }

    /**
     * Sets the header text and default device name for the type. MOTION_SENSOR2 has no case, so
     * its name stays empty, and DEFAULT_DEVICE sets only the header.
     */
    private void initData(int deviceType) {
        TextView textView = (TextView) findViewById(R.id.header);
        // setTitle comes before the switch, so every type, including unlisted ones, gets the same
        // title.
        setTitle("Add");
        switch (deviceType) {
        case ItemType.DOOR_SENSOR:
            textView.setText(R.string.searchDoorFound);
            deviceName = "Door Sensor";
            break;

        case ItemType.MOTION_SENSOR:
            textView.setText(R.string.searchMotionFound);
            deviceName = "Motion Sensor";
            break;

        case ItemType.LEAK_SENSOR:
            textView.setText(R.string.searchLeakFound);
            deviceName = "Leak Sensor";
            break;

        case ItemType.SMOKE_SENSOR:
            textView.setText(R.string.searchSmokeFound);
            deviceName = "Smoke Bridge";
            break;

        case ItemType.OPEN_CLOSE_SENSOR:
            textView.setText(R.string.searchOpenCloseFound);
            deviceName = "Open/Close Sensor";
            break;

        case ItemType.WIREDIN_DEVICE:
            textView.setText(R.string.searchWiredInFound);
            deviceName = "Wire In Switch";
            break;

        case ItemType.LED_BULB:
            textView.setText(R.string.searchLEDBulbFound);
            deviceName = "LED Bulb";
            break;

        case ItemType.THERMOSTAT:
            textView.setText(R.string.searchThermostatFound);
            deviceName = "Thermostat";
            break;

        case ItemType.PLUGIN_MODULE:
            textView.setText(R.string.searchPluginModFound);
            deviceName = getString(R.string.pluginModule);
            break;

        case ItemType.IO_LINC:
            textView.setText(R.string.searchIOLincFound);
            deviceName = getString(R.string.ioLincDeviceName);
            break;

        case ItemType.RANGE_EXT:
            textView.setText(R.string.searchRangeExtFound);
            deviceName = "Range Extender";
            break;

        case ItemType.DEFAULT_DEVICE:
            textView.setText(R.string.otherDevice);
            break;
        }
    }

    /**
     * Builds per-state alerts for devices whose alerts go to the user, then starts
     * CreateAlertsTask with the device first and the alerts after it. Each alert looked up by
     * state is reused if found, otherwise added to the device. Fields not set here keep whatever
     * that alert already held.
     */
    private void addDeviceWithAlertsEnabled() {
        // device is null when the test added a new device after onCreate looked it up, so it is
        // fetched again from the current house.
        if (device == null) {
            account = Account.getInstance();
            device = account.getHouse(null).getDevice(deviceID);
        }
        // Makes CreateAlertsTask show its progress dialog.
        showAlertStatus = true;
        
        String deviceName = device.deviceName;
        String userName = Account.getInstance().credentials.userName;
        // Records whether a default name was applied. The alert subjects below read
        // device.deviceName after this call, so they use the name it leaves.
        deviceNameChanged = device.setDefaultDeviceName(false);

        // Leak sensors get wet and dry alerts, reused or added by state, that notify the user by
        // address and by push.
        if (deviceType == ItemType.LEAK_SENSOR) { // Leak Sensor
            String alertName = device.ixmelixID+"_Wet";
            Alert leakDetected = device.getAlertFromState("1102");
            if (leakDetected == null) leakDetected = device.addAlert();
            leakDetected.deviceState = "1102";
            leakDetected.alertName = alertName;
            leakDetected.alertSubject = getString(R.string.leak_detected) + device.deviceName;
            leakDetected.alertBody = leakDetected.alertSubject + getString(R.string.email_footer);
            // The recipient list is cleared before the user is added, so running the wizard again
            // does not repeat recipients.
            leakDetected.notifyList.clear();
            leakDetected.addRecipients(userName);
            leakDetected.pnsEnabled = true;

            alertName = device.ixmelixID+"_Dry";
            Alert leakEnd = device.getAlertFromState("1101");
            if (leakEnd == null) leakEnd = device.addAlert();
            leakEnd.deviceState = "1101";
            leakEnd.alertName = alertName;
            leakEnd.alertSubject = getString(R.string.leak_end) + device.deviceName;
            leakEnd.alertBody = leakEnd.alertSubject + getString(R.string.email_footer);
            leakEnd.notifyList.clear();
            leakEnd.addRecipients(userName);
            leakEnd.pnsEnabled = true;
            
            // The two heartbeat alerts are constructed directly instead of being looked up or
            // added through the device, and they get no recipients.
            alertName = device.ixmelixID+"_Dry_HeartBeat";
            Alert leakHeartBeatEnd = new Alert(device);
            leakHeartBeatEnd.deviceState = "1104";
            leakHeartBeatEnd.alertName = alertName;
            leakHeartBeatEnd.alertSubject = getString(R.string.leak_end_hb) + device.deviceName;
            leakHeartBeatEnd.alertBody = leakHeartBeatEnd.alertSubject + getString(R.string.email_footer);
            leakHeartBeatEnd.notifyList.clear();
            leakHeartBeatEnd.pnsEnabled = true;

            alertName = device.ixmelixID+"_Wet_HeartBeat";
            Alert leakHeartBeat = new Alert(device);
            leakHeartBeat.deviceState = "1304";
            leakHeartBeat.alertName = alertName;
            leakHeartBeat.alertSubject = getString(R.string.leak_detected_hb) + device.deviceName;
            leakHeartBeat.alertBody = leakHeartBeat.alertSubject + getString(R.string.email_footer);
            leakHeartBeat.notifyList.clear();
            leakHeartBeat.pnsEnabled = true;

            createAlertsTask = new CreateAlertsTask();
            // Unlike the smoke branch, this uses execute with the default executor.
            createAlertsTask.execute(device, leakDetected, leakEnd, leakHeartBeatEnd, leakHeartBeat);
        } else if (deviceType == ItemType.SMOKE_SENSOR) { // Smoke Bridge
            // The smoke bridge gets seven alerts keyed by states 1101 to 1107, all addressed to
            // the user.
            String alertName = device.ixmelixID+"_Smoke";
            Alert smokeAlert = device.getAlertFromState("1101");
            if (smokeAlert == null) smokeAlert = device.addAlert();
            smokeAlert.deviceState = "1101";
            smokeAlert.alertName = alertName;
            smokeAlert.alertSubject = getString(R.string.smoke_detected) + device.deviceName;
            smokeAlert.alertBody = smokeAlert.alertSubject + getString(R.string.email_footer);
            smokeAlert.notifyList.clear();
            smokeAlert.addRecipients(userName);
            smokeAlert.pnsEnabled = true;

            alertName = device.ixmelixID+"_CO";
            Alert coAlert = device.getAlertFromState("1102");
            if (coAlert == null) coAlert = device.addAlert();
            coAlert.deviceState = "1102";
            coAlert.alertName = alertName;
            coAlert.alertSubject = getString(R.string.co_detected) + device.deviceName;
            coAlert.alertBody = coAlert.alertSubject + getString(R.string.email_footer);
            coAlert.notifyList.clear();
            coAlert.addRecipients(userName);
            coAlert.pnsEnabled = true;

            alertName = device.ixmelixID+"_Test";
            Alert testAlert = device.getAlertFromState("1103");
            if (testAlert == null) testAlert = device.addAlert();
            testAlert.deviceState = "1103";
            testAlert.alertName = alertName;
            testAlert.alertSubject = getString(R.string.test_alert) + device.deviceName;
            testAlert.alertBody = testAlert.alertSubject + getString(R.string.email_footer);
            testAlert.notifyList.clear();
            testAlert.addRecipients(userName);
            testAlert.pnsEnabled = true;

            alertName = device.ixmelixID+"_Battery";
            Alert batteryAlert = device.getAlertFromState("1106");
            if (batteryAlert == null) batteryAlert = device.addAlert();
            batteryAlert.deviceState = "1106";
            batteryAlert.alertName = alertName;
            batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
            batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
            batteryAlert.notifyList.clear();
            batteryAlert.addRecipients(userName);
            batteryAlert.pnsEnabled = true;

            alertName = device.ixmelixID+"_AllClear_";
            Alert clearAlert1 = device.getAlertFromState("1104");
            if (clearAlert1 == null) clearAlert1 = device.addAlert();
            // The result of the lookup above is kept, so an existing alert for state 1104 is
            // reused and a new one is added only when none exists.
            clearAlert1.deviceState = "1104";
            clearAlert1.alertName = alertName;
            clearAlert1.alertSubject = getString(R.string.all_clear) + device.deviceName;
            // Both all-clear alerts set no body and leave pnsEnabled as it was. The malfunction
            // alert below also gets no body and no change to its recipients.
            clearAlert1.notifyList.clear();
            clearAlert1.addRecipients(userName);

            alertName = device.ixmelixID+"_AllClear";
            Alert clearAlert2 = device.getAlertFromState("1105");
            if (clearAlert2 == null) clearAlert2 = device.addAlert();
            clearAlert2.deviceState = "1105";
            clearAlert2.alertName = alertName;
            clearAlert2.alertSubject = getString(R.string.all_clear) + device.deviceName;
            clearAlert2.notifyList.clear();
            clearAlert2.addRecipients(userName);

            alertName = device.ixmelixID+"_Malfunction";
            Alert malfunction = device.getAlertFromState("1107");
            if (malfunction == null) malfunction = device.addAlert();
            malfunction.deviceState = "1107";
            malfunction.alertName = alertName;
            malfunction.alertSubject = getString(R.string.malfunction_detected) + device.deviceName;
            malfunction.pnsEnabled = true;

            createAlertsTask = new CreateAlertsTask();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // clearAlert2 is passed before clearAlert1, and CreateAlertsTask handles the
                // alerts in argument order.
                createAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device, smokeAlert, coAlert, testAlert, batteryAlert, clearAlert2, clearAlert1, malfunction);
            } else {
                createAlertsTask.execute(device, smokeAlert, coAlert, testAlert, batteryAlert, clearAlert2, clearAlert1, malfunction);
            }
        } else if (deviceType == ItemType.OPEN_CLOSE_SENSOR) { // Open/Close Sensor
            // The open/close sensor gets an opened alert, two closed alerts and two heartbeat
            // alerts. The heartbeat alerts only get a state and a name.
            String alertName = device.ixmelixID+"_Open";
            Alert doorOpenAlert = device.getAlertFromState("1101");
            if (doorOpenAlert == null) doorOpenAlert = device.addAlert();
            doorOpenAlert.deviceState = "1101";
            doorOpenAlert.alertName = alertName;
            doorOpenAlert.alertSubject = device.deviceName + getString(R.string.opened_msg);
            doorOpenAlert.alertBody = doorOpenAlert.alertSubject + getString(R.string.email_footer);
            doorOpenAlert.notifyList.clear();
            doorOpenAlert.addRecipients(userName);

            alertName = device.ixmelixID+"_Closed_01";
            Alert doorCloseAlert0 = device.getAlertFromState("1301");
            if (doorCloseAlert0 == null) doorCloseAlert0 = device.addAlert();
            doorCloseAlert0.deviceState = "1301";
            doorCloseAlert0.alertName = alertName;
            doorCloseAlert0.alertSubject = device.deviceName + getString(R.string.closed_msg);
            doorCloseAlert0.alertBody = doorCloseAlert0.alertSubject + getString(R.string.email_footer);
            doorCloseAlert0.notifyList.clear();
            doorCloseAlert0.addRecipients(userName);

            alertName = device.ixmelixID+"_Closed_02";
            Alert doorCloseAlert = device.getAlertFromState("1102");
            if (doorCloseAlert == null) doorCloseAlert = device.addAlert();
            doorCloseAlert.deviceState = "1102";
            doorCloseAlert.alertName = alertName;
            doorCloseAlert.alertSubject = device.deviceName + getString(R.string.closed_msg);
            // The body reuses the first closed alert's subject, which is the same text as this
            // alert's own subject.
            doorCloseAlert.alertBody = doorCloseAlert0.alertSubject + getString(R.string.email_footer);
            doorCloseAlert.notifyList.clear();
            doorCloseAlert.addRecipients(userName);

            alertName = device.ixmelixID+"_OPEN_HB";
            Alert doorOpenHBAlert = device.getAlertFromState("1104");
            if (doorOpenHBAlert == null) doorOpenHBAlert = device.addAlert();
            doorOpenHBAlert.deviceState = "1104";
            doorOpenHBAlert.alertName = alertName;

            alertName = device.ixmelixID+"_CLOSED_HB";
            Alert doorCloseHBAlert = device.getAlertFromState("1304");
            if (doorCloseHBAlert == null) doorCloseHBAlert = device.addAlert();
            doorCloseHBAlert.deviceState = "1304";
            doorCloseHBAlert.alertName = alertName;

            createAlertsTask = new CreateAlertsTask();
            createAlertsTask.execute(device, doorOpenAlert, doorCloseAlert0, doorCloseAlert, doorOpenHBAlert, doorCloseHBAlert);
        }else if(deviceType == ItemType.MOTION_SENSOR  ||
        		  deviceType == ItemType.MOTION_SENSOR2){ // Motion Sensors
            // Motion sensors get detected and no-motion alerts, reused or added by state. The
            // battery alert for state 1103 is always a new Alert built from the device.
            String alertName = device.ixmelixID+"_Motion_Detected";
            Alert doorOpenAlert = device.getAlertFromState("1101");
            if (doorOpenAlert == null) doorOpenAlert = device.addAlert();
            doorOpenAlert.deviceState = "1101";
            doorOpenAlert.alertName = alertName;
            doorOpenAlert.alertSubject = getString(R.string.motion_detected) + device.deviceName;
            doorOpenAlert.alertBody = doorOpenAlert.alertSubject + getString(R.string.email_footer);
            doorOpenAlert.notifyList.clear();
            doorOpenAlert.addRecipients(userName);

            alertName = device.ixmelixID+"_No_Motion_Detected";
            Alert doorCloseAlert0 = device.getAlertFromState("1301");
            if (doorCloseAlert0 == null) doorCloseAlert0 = device.addAlert();
            doorCloseAlert0.deviceState = "1301";
            doorCloseAlert0.alertName = alertName;
            doorCloseAlert0.alertSubject = getString(R.string.motion_end) + device.deviceName;
            doorCloseAlert0.alertBody = doorCloseAlert0.alertSubject + getString(R.string.email_footer);
            doorCloseAlert0.notifyList.clear();
            doorCloseAlert0.addRecipients(userName);

            alertName = device.ixmelixID+"_Battery";
            Alert batteryAlert = new Alert(device);
            batteryAlert.deviceState = "1103";

            batteryAlert.alertName = alertName;
            batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
            batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
            batteryAlert.notifyList.clear();
            batteryAlert.addRecipients(userName);
            batteryAlert.pnsEnabled = true;

            createAlertsTask = new CreateAlertsTask();
            createAlertsTask.execute(device, doorOpenAlert, doorCloseAlert0, batteryAlert);
        } else if (deviceType == ItemType.IO_LINC) { // I/O Linc
            // The I/O Linc gets on and off alerts for states 1101 and 1301, which CreateAlertsTask
            // sends to the hub with the same group, 1.
            String alertName = device.ixmelixID + "_On";
            Alert onAlert = device.getAlertFromState("1101");
            if (onAlert == null) onAlert = device.addAlert();
            onAlert.deviceState = "1101";
            onAlert.alertName = alertName;
            onAlert.alertSubject = getString(R.string.relay_on) + device.deviceName;
            onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
            onAlert.notifyList.clear();
            onAlert.addRecipients(userName);

            alertName = device.ixmelixID + "_Off";
            Alert offAlert = device.getAlertFromState("1301");
            if (offAlert == null) offAlert = device.addAlert();
            offAlert.deviceState = "1301";
            offAlert.alertName = alertName;
            offAlert.alertSubject = getString(R.string.relay_off) + device.deviceName;
            offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
            offAlert.notifyList.clear();
            offAlert.addRecipients(userName);

            createAlertsTask = new CreateAlertsTask();
            createAlertsTask.execute(device, onAlert, offAlert);
        }
    }

    /**
     * Sets up alerts for the remaining types without a progress dialog and ends in the device
     * editor. For types with alerts, CreateAlertsTask opens the editor; the first branch opens it
     * directly.
     */
    private void addDevicesWithAlertsDisabled() {
        if (device == null) {
            account = Account.getInstance();
            device = account.getHouse(null).getDevice(deviceID);
        }
        // Suppresses CreateAlertsTask's progress dialog.
        showAlertStatus = false;
        
        String userName = Account.getInstance().credentials.userName;
        String mobileAddress = Account.getInstance().defaultSMS;

        // No alerts for LED bulbs and range extenders
        if ((device == null) || (deviceType == ItemType.LED_BULB) || (deviceType == ItemType.RANGE_EXT)) {
            // Start the update timer for the default thermostat
            if (device != null && device.devCat == 5) {
                // A category 5 device starts the app's update timer when the house has no default
                // thermostat or this device is that default.
                if (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat()) {
                    TheApp theApp = (TheApp) getApplication();
                    theApp.startDefaultThermostatUpdateTimer();
                }
            }
            // No CreateAlertsTask runs on this path, so the editor opens straight away.
            showDeviceProperties();
        } else {
            // The default name is applied before any alert subject is built, so the subjects
            // contain it.
            deviceNameChanged = device.setDefaultDeviceName(false);

            if (deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2) { // Motion Sensors

                // Builds the same three motion alerts as the enabled builder, except that the
                // battery alert's pnsEnabled is not set here.
                String alertName = device.ixmelixID + "_Motion_Detected";
                Alert doorOpenAlert = device.getAlertFromState("1101");
                if (doorOpenAlert == null) doorOpenAlert = device.addAlert();
                doorOpenAlert.deviceState = "1101";
                doorOpenAlert.alertName = alertName;
                doorOpenAlert.alertSubject = getString(R.string.motion_detected) + device.deviceName;
                doorOpenAlert.alertBody = doorOpenAlert.alertSubject + getString(R.string.email_footer);
                doorOpenAlert.notifyList.clear();
                doorOpenAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_No_Motion_Detected";
                Alert doorCloseAlert0 = device.getAlertFromState("1301");
                if (doorCloseAlert0 == null) doorCloseAlert0 = device.addAlert();
                doorCloseAlert0.deviceState = "1301";
                doorCloseAlert0.alertName = alertName;
                doorCloseAlert0.alertSubject = getString(R.string.motion_end) + device.deviceName;
                doorCloseAlert0.alertBody = doorCloseAlert0.alertSubject + getString(R.string.email_footer);
                doorCloseAlert0.notifyList.clear();
                doorCloseAlert0.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Battery";
                Alert batteryAlert = new Alert(device);
                batteryAlert.deviceState = "1103";

                batteryAlert.alertName = alertName;
                batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
                batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
                batteryAlert.notifyList.clear();
                batteryAlert.addRecipients(Account.getInstance().credentials.userName);

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, doorOpenAlert, doorCloseAlert0, batteryAlert);
            } else if (deviceType == ItemType.DOOR_SENSOR) { // Door Sensor
                // The door sensor gets opened and closed alerts plus two heartbeat alerts that
                // only get a state and a name. Setting the subject before the state makes no
                // difference here.
                String alertName = device.ixmelixID + "_Opened";
                Alert doorOpenAlert = device.getAlertFromState("1101");
                if (doorOpenAlert == null) doorOpenAlert = device.addAlert();
                doorOpenAlert.alertSubject = device.deviceName + getString(R.string.opened_msg);
                doorOpenAlert.alertBody = doorOpenAlert.alertSubject + getString(R.string.email_footer);
                doorOpenAlert.deviceState = "1101";
                doorOpenAlert.alertName = alertName;
                doorOpenAlert.notifyList.clear();
                doorOpenAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Closed";
                Alert doorCloseAlert0 = device.getAlertFromState("1301");
                if (doorCloseAlert0 == null) doorCloseAlert0 = device.addAlert();
                doorCloseAlert0.alertSubject = device.deviceName + getString(R.string.closed_msg);
                doorCloseAlert0.alertBody = doorCloseAlert0.alertSubject + getString(R.string.email_footer);
                doorCloseAlert0.deviceState = "1301";
                doorCloseAlert0.alertName = alertName;
                doorCloseAlert0.notifyList.clear();
                doorCloseAlert0.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_OPEN_HB";
                Alert doorOpenHBAlert = device.getAlertFromState("1104");
                if (doorOpenHBAlert == null) doorOpenHBAlert = device.addAlert();
                doorOpenHBAlert.deviceState = "1104";
                doorOpenHBAlert.alertName = alertName;

                alertName = device.ixmelixID + "_CLOSED_HB";
                Alert doorCloseHBAlert = device.getAlertFromState("1304");
                if (doorCloseHBAlert == null) doorCloseHBAlert = device.addAlert();
                doorCloseHBAlert.deviceState = "1304";
                doorCloseHBAlert.alertName = alertName;

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, doorOpenAlert, doorCloseAlert0, doorOpenHBAlert, doorCloseHBAlert);
            } else if (deviceType == ItemType.IO_LINC) { // I/O Linc
                // The I/O Linc, plug-in module, thermostat and wired-in device each get an on
                // alert for 1101 and an off alert for 1301, differing only in subject text.
                String alertName = device.ixmelixID + "_On";
                Alert onAlert = device.getAlertFromState("1101");
                if (onAlert == null) onAlert = device.addAlert();
                onAlert.deviceState = "1101";
                onAlert.alertName = alertName;
                onAlert.alertSubject = getString(R.string.relay_on) + device.deviceName;
                onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
                onAlert.notifyList.clear();
                onAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Off";
                Alert offAlert = device.getAlertFromState("1301");
                if (offAlert == null) offAlert = device.addAlert();
                offAlert.deviceState = "1301";
                offAlert.alertName = alertName;
                offAlert.alertSubject = getString(R.string.relay_off) + device.deviceName;
                offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
                offAlert.notifyList.clear();
                offAlert.addRecipients(Account.getInstance().credentials.userName);

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, onAlert, offAlert);
            } else if (deviceType == ItemType.PLUGIN_MODULE) { // Plug-in Module
                // These subjects are fixed English text rather than string resources.
                String alertName = device.ixmelixID + "_On";
                Alert onAlert = device.getAlertFromState("1101");
                if (onAlert == null) onAlert = device.addAlert();
                onAlert.deviceState = "1101";
                onAlert.alertName = alertName;
                onAlert.alertSubject = "Device On - " + device.deviceName;
                onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
                onAlert.notifyList.clear();
                onAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Off";
                Alert offAlert = device.getAlertFromState("1301");
                if (offAlert == null) offAlert = device.addAlert();
                offAlert.deviceState = "1301";
                offAlert.alertName = alertName;
                offAlert.alertSubject = "Device Off - " + device.deviceName;
                offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
                offAlert.notifyList.clear();
                offAlert.addRecipients(Account.getInstance().credentials.userName);

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, onAlert, offAlert);
            } else if (deviceType == ItemType.THERMOSTAT) {  // Thermostat
                String alertName = device.ixmelixID + "_On";
                Alert onAlert = device.getAlertFromState("1101");
                if (onAlert == null) onAlert = device.addAlert();
                onAlert.deviceState = "1101";
                onAlert.alertName = alertName;
                onAlert.alertSubject = "Thermostat On - " + device.deviceName;
                onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
                onAlert.notifyList.clear();
                onAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Off";
                Alert offAlert = device.getAlertFromState("1301");
                if (offAlert == null) offAlert = device.addAlert();
                offAlert.deviceState = "1301";
                offAlert.alertName = alertName;
                offAlert.alertSubject = "Thermostat Off - " + device.deviceName;
                offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
                offAlert.notifyList.clear();
                offAlert.addRecipients(Account.getInstance().credentials.userName);

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, onAlert, offAlert);
            } else if (deviceType == ItemType.WIREDIN_DEVICE) { // Wired In
                String alertName = device.ixmelixID + "_On";
                Alert onAlert = device.getAlertFromState("1101");
                if (onAlert == null) onAlert = device.addAlert();
                onAlert.deviceState = "1101";
                onAlert.alertName = alertName;
                onAlert.alertSubject = "Device On - " + device.deviceName;
                onAlert.alertBody = onAlert.alertSubject + getString(R.string.email_footer);
                onAlert.notifyList.clear();
                onAlert.addRecipients(Account.getInstance().credentials.userName);

                alertName = device.ixmelixID + "_Off";
                Alert offAlert = device.getAlertFromState("1301");
                if (offAlert == null) offAlert = device.addAlert();
                offAlert.deviceState = "1301";
                offAlert.alertName = alertName;
                offAlert.alertSubject = "Device Off - " + device.deviceName;
                offAlert.alertBody = offAlert.alertSubject + getString(R.string.email_footer);
                offAlert.notifyList.clear();
                offAlert.addRecipients(Account.getInstance().credentials.userName);

                createAlertsTask = new CreateAlertsTask();
                createAlertsTask.execute(device, onAlert, offAlert);
            }
        }
    }

    /**
     * Opens EditDevice for the tested device with the wizard flag, the type, the ID under both iid
     * and devid, and the name chosen by the test. The editor's result closes this activity through
     * onActivityResult.
     */
    private void showDeviceProperties() {
        if (device == null) {
            // account is the field set in onCreate, which is non-null here because onCreate
            // finishes the activity otherwise.
            device = account.getHouse(null).getDevice(deviceID);
        }
        Intent intent = new Intent(this, EditDevice.class);
        intent.putExtra("iid",deviceID);
        intent.putExtra("isWizard", true);

        // Start the update timer for the default thermostat
        if (device != null && device.devCat == 5) {
            // Repeats the default-thermostat check, so category 5 devices that reach the editor
            // through CreateAlertsTask also start the timer.
            if (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat()) {
                ((TheApp) getApplication()).startDefaultThermostatUpdateTimer();
            }
        }

        intent.putExtra("devtype", deviceType);
        intent.putExtra("devid", deviceID);
        intent.putExtra("name",deviceName);
        startActivityForResult(intent,0);
    }



    /**
     * Takes the device as its first argument and its alerts after it. On a worker thread it
     * updates the device, writes alerts to the server when the device has alerts enabled, and
     * sends each alert's enabled flag to the hub. It then saves settings and opens the device
     * editor.
     */
    public class CreateAlertsTask extends AsyncTask<WebDataItem, String, String> {
        ProgressDialog progressDlg = null;

        @Override
        protected void onPreExecute() { 
                // Only the alerts-enabled builder shows this dialog, and each progress update
                // replaces its message.
                if(showAlertStatus){
                    progressDlg = new ProgressDialog(WizardSignalTest.this);
                    progressDlg.setCancelable(false);
                    progressDlg.show();
                    progressDlg.setMessage("Creating alerts...");
                }
            
        }

        @Override
        protected String doInBackground(WebDataItem... params) {
            SmartLincManager mgr = SmartLincManager.getInstance();
            House house = ((TheApp) getApplication()).getAccount().getHouse(null);
            // This local shadows the activity's device field. Both builders pass that field, so
            // the two names refer to one object.
            Device device = (Device) params[0];

            // Update the device first
            try	{
                // The device is updated first with failures only printed, so the alerts are
                // processed even if this update fails.
                device.update();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // baseAlert keeps the first alert passed. params[0] is the device, so the loop starts
            // at index 1.
            baseAlert = (Alert) params[1];
            for (int i = 1; i < params.length; i++) {
                Alert alert = (Alert) params[i];
                // Server writes happen only for alerts the device holds under that state, and only
                // when the device's alertsEnabled is true. An ID above 0 is updated, otherwise the
                // alert is created. The signal test saves the device with alertsEnabled false.
                if (alert != null && device.getAlertFromState(alert.deviceState) != null) {
                    // The alert exists on the device
                    try {
                        if (device.alertsEnabled) {
                            if (alert.ID > 0) {
                                // Progress strings reach the dialog through onProgressUpdate and
                                // are dropped when no dialog exists.
                                publishProgress(new String[] { "Updating alert " + alert.alertName });
                                alert.update();
                            } else {
                                publishProgress(new String[] { "Creating alert " + alert.alertName });
                                alert.create();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                // Always send the alert enabled state to the hub
                int devID = Integer.parseInt(device.ixmelixID,16);
                // The hub gets a device number parsed from ixmelixID as hex, so 1A2B3C gives
                // 1715004. The group comes from the state digits after the first two, so 1101 and
                // 1301 both give 1 and 1304 gives 4. ixmelixID must be hex and the state must end
                // in digits for these to parse.
                int group = Integer.parseInt(alert.deviceState.substring(2));

                try {
                    // Hub errors are ignored, so one failed alert does not stop the rest.
                    mgr.setAlertEnabled(house, alert.alertName, devID, group,device.alertsEnabled);
                } catch (IOException e) {     
                } catch (CommException e) {
                }
            }
            ((TheApp) getApplication()).saveSettingsToLocal();
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // No dialog exists when showAlertStatus was false.
            if (progressDlg != null) {
                progressDlg.setMessage(values[0]);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dismiss is guarded and its exceptions are swallowed, so opening the editor below
            // always follows.
            try {
                if (progressDlg != null) {
                    progressDlg.dismiss();
                    progressDlg = null;
                }
            } catch (Exception e) {
            }
            if (result != null) {
                Log.i("creating alert", result);
            }
            // device here is the activity field. With alerts disabled, its in-memory alerts are
            // cleared after the hub was told and after settings were already saved.
            if (!device.alertsEnabled) {
                device.alerts.clear();
            }
            showDeviceProperties();
        }
    }
}
