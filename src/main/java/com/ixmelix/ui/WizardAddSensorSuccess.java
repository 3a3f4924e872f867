/*
 * Final step of adding a sensor in a setup wizard: it shows the device name, an email address and
 * an SMS number, and on Next builds the set of alerts for the chosen sensor type. The device type
 * and id arrive in the launching intent, and the device itself is looked up in the account's house
 * at the end of onCreate. The Next handler fills Alert objects and passes them, after the device,
 * to CreateAlertsTask. That task saves each alert to the web service, sets its enabled flag
 * through SmartLincManager, updates the device if it was renamed, saves settings locally, and on
 * success opens WizardAlertTest. The three edit rows launch editor activities whose results come
 * back through onActivityResult.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;

import org.json.JSONException;

import com.ixmelix.ItemType;
public class WizardAddSensorSuccess extends ChildActivity {

    /**
     * Read from the "devtype" extra and defaulting to LEAK_SENSOR, it picks the title, the alert
     * set built on Next and the edit-name message, and it is forwarded to the next step.
     */
    private int deviceType;
	/**
	 * Stays null until the lookup at the end of onCreate; the Next handler and the background task
	 * both dereference it.
	 */
	private Device device = null;
	/**
	 * Raw "devid" extra, used for the house lookup and passed unchanged to WizardAlertTest.
	 */
	private String deviceID;
	/**
	 * A new task is built on every Next click because an AsyncTask instance can only be executed
	 * once.
	 */
	private CreateAlertsTask createAlertsTask = null;
	/**
	 * Set only by the Next handler when the name field differs from the device name; it tells the
	 * task to call device.update(), and nothing here sets it back to false.
	 */
	private boolean deviceNameChanged = false;

	private TextView nameField;
	private TextView emailField;
	private TextView smsField;

	private TextView txtEditSettings = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState, R.layout.wizard_add_device_with_alerts_enabled_success, true);
	    
	    Intent intent = getIntent();
		
		// extract the device type passed in
		deviceType = intent.getIntExtra("devtype", ItemType.LEAK_SENSOR);

		// set the stage title based on the device type
		if(deviceType == ItemType.LEAK_SENSOR)
			setTitle(R.string.setupLeak);
		else if(deviceType == ItemType.SMOKE_SENSOR)
			setTitle(R.string.setupSmoke);
		else if(deviceType == ItemType.OPEN_CLOSE_SENSOR)
			setTitle(R.string.setupOpenClose);

		// These lookups must come before the listeners below, which read these fields and attach
		// handlers to them.
		nameField = (TextView)findViewById(R.id.nameField);
		emailField = (TextView)findViewById(R.id.emailField);
		smsField = (TextView)findViewById(R.id.smsField);
		
		if(device != null && txtEditSettings != null && device.isSensor()){
			txtEditSettings.setText(this.getString(R.string.successSensorMsg) );
		}
		
		/*NEXT BUTTON*/
		Button testAlert = (Button) findViewById(R.id.btnNext);
		// Each branch reuses the device's existing alert for a state string when there is one, so
		// that alert keeps its ID and the task updates it instead of creating a duplicate.
		testAlert.setOnClickListener(new Button.OnClickListener()
		{
			@SuppressLint({ "NewApi" })
			public void onClick(View v)
			{
				Account.getInstance().getHouse(null);
				String devName = nameField.getText().toString();
				// Writing the new name into the device first means every subject built below
				// already uses it.
				if(!devName.equals(device.deviceName)){
					device.deviceName = devName;
					deviceNameChanged = true;
				}
				
				String alertName;
				
				if(deviceType == ItemType.LEAK_SENSOR) {
					// create wet leak alert
					alertName = device.ixmelixID + "_Wet";
					// getAlertFromState returns the device's alert for that state or null, in
					// which case addAlert supplies a new one.
					Alert wetAlert = device.getAlertFromState("1102");
					if(wetAlert == null)
						wetAlert = device.addAlert();
					wetAlert.deviceState = "1102";
					wetAlert.alertName = alertName;
					wetAlert.alertSubject = getString(R.string.leak_detected) + device.deviceName;
					wetAlert.alertBody = wetAlert.alertSubject + getString(R.string.email_footer);
					// Clearing the list before adding makes the recipients exactly what the email
					// and SMS fields show now, so pressing Next again replaces rather than
					// appends.
					wetAlert.notifyList.clear();
					wetAlert.addRecipients(emailField.getText().toString());
					wetAlert.addRecipients(smsField.getText().toString());
					wetAlert.pnsEnabled = true;
					
					// create dry leak alert
					alertName = device.ixmelixID + "_Dry";
					Alert dryAlert = device.getAlertFromState("1101");
					if(dryAlert == null)
						dryAlert = device.addAlert();
					dryAlert.deviceState = "1101";
					dryAlert.alertName = alertName;
					dryAlert.alertSubject = getString(R.string.leak_end) + device.deviceName;
					dryAlert.alertBody = dryAlert.alertSubject + getString(R.string.email_footer);
					dryAlert.notifyList.clear();
					dryAlert.addRecipients(emailField.getText().toString());
					dryAlert.addRecipients(smsField.getText().toString());
					dryAlert.pnsEnabled = true;

					// create dry leak heartbeat alert
					alertName = device.ixmelixID + "_Dry_HeartBeat";
					// Unlike the alerts above, both heartbeat alerts are built with new
					// Alert(device) and get no recipients; the task saves one to the web only if
					// the device finds an alert for its state.
					Alert dryHB = new Alert(device);
					dryHB.deviceState = "1104";
					dryHB.alertName = alertName;
					dryHB.alertSubject = getString(R.string.leak_end_hb) + device.deviceName;
					dryHB.alertBody = dryHB.alertSubject + getString(R.string.email_footer);
					dryHB.notifyList.clear();
					dryHB.pnsEnabled = true;
					// create wet heart beat
					alertName = device.ixmelixID + "_Wet_HeartBeat";
					Alert wetHB = new Alert(device);
					wetHB.deviceState = "1304";
					wetHB.alertName = alertName;
					wetHB.alertSubject = getString(R.string.leak_detected_hb) + device.deviceName;
					wetHB.alertBody = wetHB.alertSubject + getString(R.string.email_footer);
					wetHB.pnsEnabled = true;	
					wetHB.notifyList.clear();

					// create alert on server and assign the alert to the device on smart link
					createAlertsTask = new CreateAlertsTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						createAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
								, device, wetAlert, dryAlert, dryHB, wetHB);
					} else {
						createAlertsTask.execute(device, wetAlert, dryAlert, dryHB, wetHB);
					}
				}
				else if(deviceType == ItemType.SMOKE_SENSOR)  {
					// create smoke alert
					alertName = device.ixmelixID + "_Smoke";
					// The smoke set uses seven state strings, from "1101" to "1107", each reusing
					// or adding an alert on the device.
					Alert smokeAlert = device.getAlertFromState("1101");
					if(smokeAlert == null)
						smokeAlert = device.addAlert();
					smokeAlert.deviceState = "1101";
					smokeAlert.alertName = alertName;
					smokeAlert.alertSubject = getString(R.string.smoke_detected) + device.deviceName;
					smokeAlert.alertBody = smokeAlert.alertSubject + getString(R.string.email_footer);
					smokeAlert.notifyList.clear();
					smokeAlert.addRecipients(emailField.getText().toString());
					smokeAlert.addRecipients(smsField.getText().toString());
					smokeAlert.pnsEnabled = true;

					// create co alert
					alertName = device.ixmelixID + "_CO";
					Alert coAlert = device.getAlertFromState("1102");
					if(coAlert == null)
						coAlert = device.addAlert();
					coAlert.deviceState = "1102";
					coAlert.alertName = alertName;
					coAlert.alertSubject = getString(R.string.co_detected) + device.deviceName;
					coAlert.alertBody = coAlert.alertSubject + getString(R.string.email_footer);
					coAlert.notifyList.clear();
					coAlert.addRecipients(emailField.getText().toString());
					coAlert.addRecipients(smsField.getText().toString());
					coAlert.pnsEnabled = true;

					// create test alert
					alertName = device.ixmelixID + "_Test";
					Alert testAlert = device.getAlertFromState("1103");
					if(testAlert == null)
						testAlert = device.addAlert();
					testAlert.deviceState = "1103";
					testAlert.alertName = alertName;
					testAlert.alertSubject = getString(R.string.test_alert) + device.deviceName;
					testAlert.alertBody = testAlert.alertSubject + getString(R.string.email_footer);
					testAlert.notifyList.clear();
					testAlert.addRecipients(emailField.getText().toString());
					testAlert.addRecipients(smsField.getText().toString());
					testAlert.pnsEnabled = true;

					// create battery alert
					alertName = device.ixmelixID + "_Battery";
					Alert batteryAlert = device.getAlertFromState("1106");
					if(batteryAlert == null)
						batteryAlert = device.addAlert();
					batteryAlert.deviceState = "1106";
					batteryAlert.alertName = alertName;
					batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
					batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
					batteryAlert.notifyList.clear();
					batteryAlert.addRecipients(emailField.getText().toString());
					batteryAlert.addRecipients(smsField.getText().toString());
					batteryAlert.pnsEnabled = true;

					// create all clear alert
					alertName = device.ixmelixID + "_AllClear_";
					// Neither all-clear alert gets a body or pnsEnabled here, so both keep
					// whatever values the reused or newly added alert already had.
					Alert allClearOld = device.getAlertFromState("1104");
					if(allClearOld == null)
						allClearOld = device.addAlert();
					allClearOld.deviceState = "1104";
					allClearOld.alertName = alertName;
					allClearOld.alertSubject = getString(R.string.all_clear) + device.deviceName;
					allClearOld.notifyList.clear();
					allClearOld.addRecipients(emailField.getText().toString());
					allClearOld.addRecipients(smsField.getText().toString());
					
					// create second all clear alert
					alertName = device.ixmelixID + "_AllClear";
					Alert allClear = device.getAlertFromState("1105");
					if(allClear == null)
						allClear = device.addAlert();
					allClear.deviceState = "1105";
					allClear.alertName = alertName;
					allClear.alertSubject = getString(R.string.all_clear) + device.deviceName;
					allClear.notifyList.clear();
					allClear.addRecipients(emailField.getText().toString());
					allClear.addRecipients(smsField.getText().toString());
					
					// create malfunction alert
					alertName = device.ixmelixID + "_Malfunction";
					// Here the notify list is neither cleared nor filled, so a reused alert keeps
					// its earlier recipients and a new one gets none.
					Alert malfunctionAlert = device.getAlertFromState("1107");
					if(malfunctionAlert == null)
						malfunctionAlert = device.addAlert();
					malfunctionAlert.deviceState = "1107";
					malfunctionAlert.alertName = alertName;
					malfunctionAlert.alertSubject = getString(R.string.malfunction_detected) + device.deviceName;
					malfunctionAlert.pnsEnabled = true;

					// create alert on server and assign the alert to the device on smart link
					createAlertsTask = new CreateAlertsTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						// allClear is passed before allClearOld, so the task handles state "1105"
						// before "1104".
						createAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
								, device, smokeAlert, coAlert, testAlert, batteryAlert, allClear, allClearOld, malfunctionAlert);
					} else {
						createAlertsTask.execute(device, smokeAlert, coAlert, testAlert, batteryAlert, allClear, allClearOld, malfunctionAlert);
					}
				}
				else if(deviceType == ItemType.OPEN_CLOSE_SENSOR) {
					// create opened alert
					alertName = device.ixmelixID + "_Open";
					Alert openAlert = device.getAlertFromState("1101");
					if(openAlert == null)
						openAlert = device.addAlert();
					openAlert.deviceState = "1101";
					openAlert.alertName = alertName;
					// Open and close subjects put the device name first, unlike the other sensor
					// types.
					openAlert.alertSubject = device.deviceName + getString(R.string.opened_msg);
					openAlert.alertBody = openAlert.alertSubject + getString(R.string.email_footer);
					openAlert.notifyList.clear();
					openAlert.addRecipients(emailField.getText().toString());
					openAlert.addRecipients(smsField.getText().toString());
					
					// create closed alert
					alertName = device.ixmelixID + "_Closed_01";
					Alert closedAlert = device.getAlertFromState("1301");
					if(closedAlert == null)
						closedAlert = device.addAlert();
					closedAlert.deviceState = "1301";
					closedAlert.alertName = alertName;
					closedAlert.alertSubject = device.deviceName + getString(R.string.closed_msg);
					closedAlert.alertBody = closedAlert.alertSubject + getString(R.string.email_footer);
					closedAlert.notifyList.clear();
					closedAlert.addRecipients(emailField.getText().toString());
					closedAlert.addRecipients(smsField.getText().toString());
					
					// create second closed alert
					alertName = device.ixmelixID + "_Closed_02";
					Alert closed2Alert = device.getAlertFromState("1102");
					if(closed2Alert == null)
						closed2Alert = device.addAlert();
					closed2Alert.deviceState = "1102";
					closed2Alert.alertName = alertName;
					closed2Alert.alertSubject = device.deviceName + getString(R.string.closed_msg);
					closed2Alert.alertBody = closedAlert.alertSubject + getString(R.string.email_footer);
					closed2Alert.notifyList.clear();
					closed2Alert.addRecipients(emailField.getText().toString());
					closed2Alert.addRecipients(smsField.getText().toString());
					
					// create battery alert
					alertName = device.ixmelixID + "_Battery";
					// For this type the battery alert uses state "1104" and is built with new
					// Alert(device), so the same web-save condition as the heartbeat alerts
					// applies.
					Alert batteryAlert = new Alert(device);
					batteryAlert.deviceState = "1104";
					batteryAlert.alertName = alertName;
					batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
					batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
					batteryAlert.notifyList.clear();
					batteryAlert.addRecipients(emailField.getText().toString());
					batteryAlert.addRecipients(smsField.getText().toString());
					batteryAlert.pnsEnabled = true;

					// create alert on server and assign the alert to the device on smart link
					createAlertsTask = new CreateAlertsTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						createAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
								, device, openAlert, closedAlert, closed2Alert, batteryAlert);
					} else {
						createAlertsTask.execute(device, openAlert, closedAlert, closed2Alert, batteryAlert);
					}
				}
				else if(deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2) {

					// create motion alert
					alertName = device.ixmelixID + "_Motion_Detected";
					// Both motion sensor types share this alert set.
					Alert motionAlert = device.getAlertFromState("1101");
					if(motionAlert == null)
						motionAlert = device.addAlert();
					motionAlert.deviceState = "1101";
					motionAlert.alertName = alertName;
					motionAlert.alertSubject = getString(R.string.motion_detected) + device.deviceName;
					motionAlert.alertBody = motionAlert.alertSubject + getString(R.string.email_footer);
					motionAlert.notifyList.clear();
					motionAlert.addRecipients(emailField.getText().toString());
					motionAlert.addRecipients(smsField.getText().toString());

					alertName = device.ixmelixID + "_No_Motion_Detected";
					Alert noMotionAlert = device.getAlertFromState("1301");
					if(noMotionAlert == null)
						noMotionAlert = device.addAlert();
					noMotionAlert.deviceState = "1301";
					noMotionAlert.alertName = alertName;
					noMotionAlert.alertSubject = getString(R.string.motion_end) + device.deviceName;
					noMotionAlert.alertBody = noMotionAlert.alertSubject + getString(R.string.email_footer);
					noMotionAlert.notifyList.clear();
					noMotionAlert.addRecipients(emailField.getText().toString());
					noMotionAlert.addRecipients(smsField.getText().toString());

					alertName = device.ixmelixID + "_Battery";
					Alert batteryAlert = new Alert(device);
					// The battery state differs by type: "1103" here, "1104" for open/close and
					// "1106" for smoke.
					batteryAlert.deviceState = "1103";
					batteryAlert.alertName = alertName;
					batteryAlert.alertSubject = getString(R.string.low_battery) + device.deviceName;
					batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
					batteryAlert.notifyList.clear();
					batteryAlert.addRecipients(emailField.getText().toString());
					batteryAlert.addRecipients(smsField.getText().toString());
					batteryAlert.pnsEnabled = true;

					// create alert on server and assign the alert to the device on smart link
					createAlertsTask = new CreateAlertsTask();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						createAlertsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR
								, device, motionAlert, noMotionAlert, batteryAlert);
					} else {
						createAlertsTask.execute(device, motionAlert, noMotionAlert, batteryAlert);
					}
				}

			}
		});
		
		/*EDIT NAME*/
	   	View nameRow = findViewById(R.id.nameRow);
	   	// The row and its text field share one listener, so tapping either opens the same editor;
	   	// the email and SMS rows below do the same.
	   	nameRow.setOnClickListener(onNameRowClick);
	   	nameField.setOnClickListener(onNameRowClick);

	   	/*EDIT EMAIL*/
	   	View emailRow = findViewById(R.id.emailRow);
	   	emailRow.setOnClickListener(onEmailRowClick);
	   	
	   	emailField.setOnClickListener(onEmailRowClick);
	   	
	   	/*EDIT SMS*/
	   	View smsRow = findViewById(R.id.smsRow);
	   	smsRow.setOnClickListener(onSmsRowClick);
	   	smsField.setOnClickListener(onSmsRowClick);
	   	
	   	// This runs after the listeners are attached, but they only fire on user clicks after
	   	// onCreate returns, so device is set by then. If no device matches the id, device stays
	   	// null and the fields stay empty.
	   	deviceID = intent.getStringExtra("devid");
	   	device = ((TheApp)getApplication()).getAccount().getHouse(null).getDevice(deviceID);
		if(device!=null){
			nameField.setText(device.deviceName);
			// Email is prefilled with the account's user name, while the SMS field starts empty.
			emailField.setText(Account.getInstance().credentials.userName);
		}
	} 	
	
	/*EDIT NAME CLICK*/
	private View.OnClickListener onNameRowClick = new View.OnClickListener() {
    	public void onClick(View v) {
			// start the edit name activity
			Intent intent = new Intent(WizardAddSensorSuccess.this, EditDeviceName.class);
	    	// Device types at or below 6 get the doorEditName message; any higher type gets
	    	// pluginModEditName.
	    	if(deviceType<=6){
	    		intent.putExtra("msg", getString(R.string.doorEditName));
	    	}else{
	    		intent.putExtra("msg", getString(R.string.pluginModEditName));
	    	}
	    	intent.putExtra("name", nameField.getText().toString());
	    	// All three editors and the next wizard step use request code 0, so onActivityResult
	    	// tells them apart only by resultCode.
	    	startActivityForResult(intent, 0);			
		}
	};
	
	/*EDIT EMAIL CLICK*/
	private View.OnClickListener onEmailRowClick = new View.OnClickListener() {
    	public void onClick(View v) {
			// start the edit email activity
			Intent intent = new Intent(WizardAddSensorSuccess.this, EditEmail.class);
	    	intent.putExtra("email", emailField.getText().toString());
	    	startActivityForResult(intent, 0);
		}
	};
	
	/*EDIT SMS CLICK*/
	private View.OnClickListener onSmsRowClick = new View.OnClickListener() {
    	public void onClick(View v) {
			// start the edit sms activity
			Intent intent = new Intent(WizardAddSensorSuccess.this, EditSMS.class);
	    	intent.putExtra("sms", smsField.getText().toString());
	    	startActivityForResult(intent, 0);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Wizard status is held app-wide, so a later wizard screen can make this one close as soon
		// as control returns here.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();

		// close this screen when the wizard reports status 1 or 4
		if(wizStatus == WizardStatus.EXIT ||
		   wizStatus == WizardStatus.TO_ADD_DEVICE){
			finish();
		}
		else {
			// handle all child return data
			if(data!=null){
				// 7 carries an email and 8 an SMS number, each applied as returned. 6 carries a
				// name, applied only when non-empty, so an empty name never blanks the field.
				switch(resultCode){
				case 7:
					emailField.setText(data.getStringExtra("result"));
					break;
				case 8:
					smsField.setText(data.getStringExtra("result"));
					break;
				case 6:
					String name = data.getStringExtra("name");
					if (name != null && name.length() > 0) {
						nameField.setText(name);
					}
					break;
				}
			}
		}
	}

	/**
	 * Takes the device followed by its alerts, reports progress text, and returns null on success
	 * or the last error message.
	 */
	private class CreateAlertsTask extends AsyncTask<WebDataItem, String, String> {

		ProgressDialog progressDlg = null;

		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardAddSensorSuccess.this);
			// The dialog cannot be cancelled, so the user cannot go back while requests are still
			// running.
			progressDlg.setCancelable(false);
			progressDlg.setMessage("Creating alerts...");
			progressDlg.show();
		}

		@Override
		protected String doInBackground(WebDataItem... params) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			// The house is fetched once and passed to every setAlertEnabled call below.
			House house = ((TheApp)getApplication()).getAccount().getHouse(null);
			Device device = (Device)params[0];
			String error = null;
			// Starts at index 1 because index 0 holds the device.
			for(int i=1; i<params.length; i++) {
				// create web version of alert
				Alert alert = (Alert)params[i];
				// An alert is sent to the web only when the device returns an alert for its state;
				// the enabled-flag step below runs either way.
				if(alert!=null && device.getAlertFromState(alert.deviceState)!=null) {
					try {
						// A positive ID means the alert already exists on the web service and is
						// updated; zero or less means it is created.
						if(alert.ID > 0) {
							publishProgress("Updating alert " + alert.alertName);
							alert.update();
						} else {
							publishProgress("Creating alert " + alert.alertName);
							alert.create();
						}
					} catch(JSONException | IOException e) {
						e.printStackTrace();
						error = String.valueOf(e.getMessage());
					}
				}
				// set the "alert enabled" attribute in the local device
				int deviceID = Integer.parseInt(device.ixmelixID, 16);
				// The group is the state string after its first two characters: "1102" gives "02",
				// which is 2, and "1304" gives 4.
				int group = Integer.parseInt(alert.deviceState.substring(2));
				try {
					// A failure does not stop the remaining alerts from getting their enabled flag
					// set; it is reported once all have been tried. The flag value comes from
					// device.alertsEnabled, not from the alert.
					mgr.setAlertEnabled(house, alert.alertName, deviceID, group, device.alertsEnabled);
				} catch(IOException | CommException e){
					// A hub failure replaces any earlier web error message with this fixed text.
					error = "Cannot connect to Hub.";
				}
			}
			
			// Rename failures are only logged and never set error, so they do not stop the move to
			// the next step.
			if(deviceNameChanged){
				try {
					publishProgress("Updating " + device.deviceName);
					device.update();
				} catch(JSONException e) {
					e.printStackTrace();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}

			((TheApp)getApplication()).saveSettingsToLocal();

			// Null here means every web call and hub call succeeded.
			return error;
		}

		protected void onProgressUpdate(String... values) {
			// Only the first value is shown, and each call replaces the previous message.
			progressDlg.setMessage(values[0]);
		}

		protected void onPostExecute(String result) {
			// Any exception while dismissing is swallowed, so the result handling below still
			// runs.
			try {
				if(progressDlg!=null) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			} catch (Exception e){}

			if(result != null) {
				// A failure is shown and the step stays, so Next saves the alerts again.
				Log.i("creating alert", result);
				showMessage(result);
				return;
			}

			// continue to the next step
			Intent intent = new Intent(WizardAddSensorSuccess.this, WizardAlertTest.class);
			// The next step gets the same type and id this screen was started with.
			intent.putExtra("devtype", deviceType);
			intent.putExtra("devid", deviceID);
			// When WizardAlertTest returns, onActivityResult checks the wizard status and closes
			// this screen if the wizard is exiting or going back to add a device.
			startActivityForResult(intent, 0);
		}
	}


}
