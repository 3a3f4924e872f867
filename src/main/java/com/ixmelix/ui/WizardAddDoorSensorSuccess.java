/*
 * Runs the final step of adding a sensor or module: it shows the device's name, lets the user
 * rename it through EditDeviceName, and on Next builds or reuses three alerts for the device and
 * hands them to a background task. The task registers each alert with the hub through
 * SmartLincManager, calls update() on the device if its name changed, stores settings locally and
 * then opens a congratulations screen. The device is looked up once in onCreate from the "devid"
 * extra and is shared by the click handler and the task. The wizard status is reset when the
 * screen is created and read again whenever a launched screen returns.
 */
package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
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
public class WizardAddDoorSensorSuccess extends ChildActivity {
	
	/**
	 * Holds the most recently started task; each Next press creates a new one.
	 */
	private CreateAlertsTask createAlertsTask = null;
	private Device device = null;
	private String deviceID;
	private int deviceType;
	private TextView txtEditSettings = null;
	/**
	 * Read by the background task to decide whether device.update() is called.
	 */
	private Boolean deviceNameChanged = false;
	private TextView nameField;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_add_device_with_alerts_disabled_success, true);
        
        Intent intent = getIntent();
        deviceType = intent.getIntExtra("devtype", ItemType.DOOR_SENSOR);
        deviceID = intent.getStringExtra("devid");
        
        // Get reference to the real door device in account/house
        device = ((TheApp) getApplication()).getAccount().getHouse(null).getDevice(deviceID);
        
        nameField = (TextView) findViewById(R.id.nameField);
		// The field, the row and the label all open the same rename screen, so a tap anywhere on
		// the row works.
		nameField.setOnClickListener(onNameRowClick);
		View nameRow = findViewById(R.id.nameRow);
		nameRow.setOnClickListener(onNameRowClick);
		TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
		nameLabel.setOnClickListener(onNameRowClick);
		
		if (device != null)
			nameField.setText(device.deviceName);
		
		txtEditSettings = (TextView) findViewById(R.id.txtEditSettings);
		// Only sensors get the sensor wording; other devices keep the layout's text.
		if (device != null && device.isSensor()) {
			txtEditSettings.setText(getString(R.string.successSensorMsg));
			nameLabel.setText(getString(R.string.nameSensor));
		} 
		
        Button buttNext = (Button) findViewById(R.id.btnNext);
        buttNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
         	   String deviceName = nameField.getText().toString();

         	   Alert alert;
         	   String alertName;

         	   if (device != null) {
         		  // The flag starts as the result of setDefaultDeviceName and becomes true if the
         		  // text on screen differs from the stored name, e.g. stored "Door" but shown
         		  // "Back door".
         		  deviceNameChanged = device.setDefaultDeviceName(false);
         		  if (!deviceName.equals(device.deviceName)) {
         			  device.deviceName = deviceName;
         			  deviceNameChanged = true;
         		  }
         		  // Create alerts
         		  if (deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2) {
         			  // Motion sensor
         			  alertName = device.ixmelixID+"_Motion_Detected";
         			  // Looking up by state reuses an alert already on the device, so pressing
         			  // Next again after a failure updates that alert instead of adding another.
         			  alert = device.getAlertFromState("1101");
         			  if (alert == null) {
         				  alert = device.addAlert();
         			  }
         			  alert.deviceState = "1101";
         			  alert.alertName = alertName;
         			  alert.alertSubject = getString(R.string.motion_detected)+device.deviceName; 
         			  alert.alertBody = alert.alertSubject+getString(R.string.email_footer);
         			  // Clearing first leaves the list holding only what addRecipients adds for
         			  // the account's user name.
         			  alert.notifyList.clear();
         			  alert.addRecipients(Account.getInstance().credentials.userName);
         			  
         			  alertName = device.ixmelixID+"_No_Motion_Detected";
         			  Alert alert2 = device.getAlertFromState("1301");
         			  if (alert2 == null) {
         				  alert2 = device.addAlert();
         			  }
         			  alert2.deviceState = "1301";
         			  alert2.alertName = alertName;
         			  alert2.alertSubject = getString(R.string.motion_end)+device.deviceName; 
         			  alert2.alertBody = alert2.alertSubject+getString(R.string.email_footer);
         			  alert2.notifyList.clear();
         			  alert2.addRecipients(Account.getInstance().credentials.userName);

         			  alertName = device.ixmelixID+"_Battery";
         			  // The battery alert is always created new, never looked up by state
         			  Alert alert3 = new Alert(device);
         			  alert3.deviceState = "1103";
         			  alert3.alertName = alertName;
         			  alert3.alertSubject = getString(R.string.low_battery)+device.deviceName;
         			  alert3.alertBody = alert3.alertSubject +getString(R.string.email_footer);
         			  alert3.notifyList.clear();
         			  alert3.addRecipients(Account.getInstance().credentials.userName);
         			  
         			  createAlertsTask = new CreateAlertsTask();
         			  // The device goes first and the alerts after it; doInBackground relies on
         			  // that order.
         			  createAlertsTask.execute(device, alert, alert2, alert3);
         			  
         		  } else {
         			  // Add door alerts
         			  alertName = device.ixmelixID+"_Opened";
         			  alert = device.getAlertFromState("1101");
         			  if (alert == null) {
         				  alert = device.addAlert();
         			  }
         			  alert.deviceState = "1101";
         			  alert.alertName = alertName;
         			  alert.notifyList.clear();
         			  alert.addRecipients(Account.getInstance().credentials.userName);

         			  alertName = device.ixmelixID+"_Closed";
         			  Alert alert2 = device.getAlertFromState("1301");
         			  if (alert2 == null) {
         				  alert2 = device.addAlert();
         			  }
         			  alert2.deviceState = "1301";
         			  alert2.alertName = alertName;
         			  alert2.notifyList.clear();
         			  alert2.addRecipients(Account.getInstance().credentials.userName);

         			  // The "_HB" alert for state "1104" is looked up the same way; only its name
         			  // and state are set here.
         			  alertName = device.ixmelixID+"_HB";
         			  Alert alert3 = device.getAlertFromState("1104");
         			  if (alert3 == null) {
         				  alert3 = device.addAlert();
         			  }
         			  alert3.deviceState = "1104";
         			  alert3.alertName = alertName;
         			   
         			  createAlertsTask = new CreateAlertsTask();
         			  createAlertsTask.execute(device, alert, alert2, alert3);
         		  } 
         	   }
           }
           
        });
        
        ((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		// Returning with one of these statuses closes this step too; otherwise a "name" extra from
		// the rename screen replaces the shown name, and an empty or missing name is ignored.
		if (wizStatus == WizardStatus.EXIT ||
			wizStatus == WizardStatus.TO_ADD_DEVICE ||
			wizStatus == WizardStatus.RE_TEST) {
			finish();
		} else if (data != null){
			String name = data.getStringExtra("name");
			if (name != null && name.length() > 0)
				nameField.setText(name);
		}
	}


	private View.OnClickListener onNameRowClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(WizardAddDoorSensorSuccess.this, EditDeviceName.class);
			// Type values up to 6 get the door wording in the rename prompt, and all higher values
			// get the plug-in module wording.
			if (deviceType <= 6)
				intent.putExtra("msg", getString(R.string.doorEditName));
			else
				intent.putExtra("msg", getString(R.string.pluginModEditName));
			intent.putExtra("name", nameField.getText().toString());
			startActivityForResult(intent, 0);
		}
	};
	
    /**
     * Runs off the UI thread with a device followed by its alerts as parameters, and returns an
     * error message, or null when every hub call succeeded.
     */
    private class CreateAlertsTask extends AsyncTask<WebDataItem, String, String> {
		ProgressDialog progressDlg = null;
		
		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardAddDoorSensorSuccess.this);
			// Not cancelable, so Back does not dismiss the dialog while the hub calls run.
			progressDlg.setCancelable(false);
			// The dialog is shown while the task runs.
			progressDlg.setMessage("Creating alerts...");
			progressDlg.show();
		}

		@Override
		protected String doInBackground(WebDataItem... params) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			House house = ((TheApp) getApplication()).getAccount().getHouse(null);
			Device device = (Device)params[0];
			Alert alert;
			int group;
			String error = null;
			for (int i = 1; i < params.length; i++) {
				alert = (Alert)params[i];
				if (alert != null) {
					// The Ixmelix id is read as hex, e.g. "1A2B3C" gives 1715004.
					int deviceID = Integer.parseInt(device.ixmelixID, 16);
					// The group number is the state after its first two characters: "1101" and
					// "1301" give 1, "1103" gives 3, and "1104" gives 4.
					group = Integer.parseInt(alert.deviceState.substring(2));
					try {
						// An IO or communication failure does not stop the rest of the alerts; it
						// is reported once all have been tried.
						mgr.setAlertEnabled(house, alert.alertName, deviceID, group, device.alertsEnabled);
					} catch (IOException | CommException e) {
						// Only one message is kept, so several failures still produce a single
						// message.
						error = "Cannot connect to Hub.";
					}
				}
				
				if (WizardAddDoorSensorSuccess.this.deviceNameChanged) {
					// Update the renamed device
					try {
						// The progress text changes to the device name while update() runs.
						publishProgress("Updating "+device.deviceName);
						device.update();
					} catch (JSONException e) {
						// A failed update only prints its stack trace and does not set the error,
						// so the wizard still moves on.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				((TheApp) getApplication()).saveSettingsToLocal();
			}
			return error;
		}
		
	    @Override
	    protected void onProgressUpdate(String... values) {
	        // This can be used to publish incremental progress
	    	if (progressDlg != null)
	    		progressDlg.setMessage(values[0]);
	    }
	    
	    @Override
	    protected void onPostExecute(String result) {
	    	// Errors from dismissing the dialog are swallowed so the result is still handled.
	    	try {
	    		if (progressDlg != null) {
	    			progressDlg.dismiss();
	    			progressDlg = null;
	    		}
	    	} catch (Exception ignore) {}
	    	// A failure is shown and the step stays, so Next tries the alerts again.
	    	if (result != null) {
	    		Log.i("creating alert", result);
	    		showMessage(result);
	    		return;
	    	}
	    	
	    	// Launch (video) congrats
    		Intent intent = new Intent(WizardAddDoorSensorSuccess.this, WizardAddDoorSensorSuccessVideo.class);
    		// Both motion types go to the plain congrats screen; all other types go to the video
    		// one.
    		if (deviceType == ItemType.MOTION_SENSOR || deviceType == ItemType.MOTION_SENSOR2)
    			intent = new Intent(WizardAddDoorSensorSuccess.this, WizardCongrats.class);
    		// A device with category value 5 starts the app's default thermostat update timer when
    		// the house has no default thermostat yet or this device already is the default.
    		if (device.devCat == 5 && (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat()))
    			((TheApp) getApplication()).startDefaultThermostatUpdateTimer();

    		intent.putExtra("name", device.deviceName);
    		intent.putExtra("devid", deviceID);
    		intent.putExtra("devtype", deviceType);
    		// The next screen's return comes back through onActivityResult, where the wizard
    		// status decides whether this step closes.
    		startActivityForResult(intent, 0);
	    }
    }

}
