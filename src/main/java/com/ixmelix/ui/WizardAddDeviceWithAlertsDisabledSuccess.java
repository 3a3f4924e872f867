/*
 * Shows the last screen of an add-device wizard. The user can rename the device here and, for some
 * device kinds, pick a sensor or relay status mode or a Celsius or Fahrenheit unit. onCreate loads
 * the device from the app account using the "devid" extra and shows or hides rows by device type
 * and category. Tapping Next fills in or reuses alert records keyed by device state and hands the
 * device and its alerts to CreateAlertsTask. The task sends each alert's enabled flag through
 * SmartLincManager, matches a thermostat's unit flag to the chosen unit, saves a renamed device
 * and local settings, then opens the next wizard screen. The task reads the activity's celcius,
 * deviceNameChanged, deviceType, deviceID and device fields, so these must be set before it runs.
 */
package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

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

import org.json.JSONException;

import com.ixmelix.ItemType;
public class WizardAddDeviceWithAlertsDisabledSuccess extends ChildActivity {

	/**
	 * Wizard device type taken from the "devtype" extra; it picks the alert set built on Next, the
	 * edit-name prompt and the screen opened after the task.
	 */
	private int deviceType;
	private String deviceID;
	private TextView nameField;
	/**
	 * Holds the most recently started task; each tap on Next that reaches a task replaces this
	 * reference with a new task.
	 */
	private CreateAlertsTask createAlertsTask = null;
	private Device device = null;
	/**
	 * Unit chosen on screen, where true means Celsius; doInBackground compares it with bit 0x8 of
	 * the thermostat's flags byte.
	 */
	private boolean celcius = false;
	private TextView txtEditSettings = null;
	/**
	 * Set on the UI thread before the task starts; doInBackground then calls device.update() a
	 * second time to save the new name.
	 */
	private boolean deviceNameChanged = false;
	
	/**
	 * Shared by the name row, its label and the field itself, so tapping anywhere on the row opens
	 * EditDeviceName with the current text; the result comes back in onActivityResult.
	 */
	private OnClickListener onNameRowClick = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(WizardAddDeviceWithAlertsDisabledSuccess.this, EditDeviceName.class);
			// A numeric range test on the type value, not a list of named types; every type above
			// 6 gets the plug-in module prompt.
			if (deviceType <= 6) {
				 intent.putExtra("msg", getString(R.string.doorEditName));
			}else{
				intent.putExtra("msg", getString(R.string.pluginModEditName));
			}
			intent.putExtra("name", nameField.getText().toString());
			startActivityForResult(intent, 0);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.wizard_add_device_with_alerts_disabled_success,true);
		Intent intent = getIntent();

		// Falls back to ItemType.DEFAULT_DEVICE when the caller put no "devtype" extra.
		deviceType = intent.getIntExtra("devtype", ItemType.DEFAULT_DEVICE);
		deviceID = intent.getStringExtra("devid");

		// The device is fetched by ID from the house the account returns for a null key; the same
		// object is later mutated and passed to the task.
		device = ((TheApp)getApplication()).getAccount().getHouse(null).getDevice(deviceID);

		txtEditSettings = (TextView)findViewById(R.id.txtEditSettings);
		nameField = (TextView)findViewById(R.id.nameField);
		nameField.setOnClickListener(onNameRowClick);
		View row = findViewById(R.id.nameRow);
		row.setOnClickListener(onNameRowClick);
		TextView nameLabel = (TextView)findViewById(R.id.nameLabel);
		nameLabel.setOnClickListener(onNameRowClick);
		
		// A sensor gets a different success message and name label; every other device keeps the
		// layout's text.
		if(device.isSensor()){
			txtEditSettings.setText(getString(R.string.successSensorMsg));
			nameLabel.setText(getString(R.string.nameSensor));
		}
		if (device != null) {
			nameField.setText(device.deviceName);
		}
		// Only an IO_LINC shows the sensor/relay status rows; for any other type those rows and
		// their dividers are removed with GONE, so they take no space.
		if(device.deviceType != ItemType.IO_LINC){
			findViewById(R.id.statusSensorRow).setVisibility(View.GONE);
			findViewById(R.id.statusRelayRow).setVisibility(View.GONE);
			findViewById(R.id.statusSensorRowDiv).setVisibility(View.GONE);
			findViewById(R.id.nameRowDiv).setVisibility(View.GONE);
		}else{
			//the default is sensor state
			device.humidity = true;
			// Both the row and its label toggle the choice, which is written straight into
			// device.humidity on the shared Device object rather than kept in a field of this
			// activity.
			findViewById(R.id.statusSensorLabel).setOnClickListener(onStatusSensor);
			findViewById(R.id.statusSensorRow).setOnClickListener(onStatusSensor);
			findViewById(R.id.statusRelayRow).setOnClickListener(onStatusRelay);
			findViewById(R.id.statusRelayLabel).setOnClickListener(onStatusRelay);
			if(device.humidity){
				findViewById(R.id.sensorRowCheck).setVisibility(View.VISIBLE);
				findViewById(R.id.relayRowCheck).setVisibility(View.INVISIBLE);
			}else{
				findViewById(R.id.sensorRowCheck).setVisibility(View.INVISIBLE);
				findViewById(R.id.relayRowCheck).setVisibility(View.VISIBLE);
			}
		}
		// The same devCat 5 / subCat 11 test in doInBackground decides whether the thermostat
		// flags byte is read and written.
		if(device.devCat == 5 && device.subCat == 11){
			//Thermostat Celcius
			findViewById(R.id.celsiusLabel).setOnClickListener(onSetCelsius);
			findViewById(R.id.celsiusRow).setOnClickListener(onSetCelsius);
			//Thermostat Fahrenheit
			findViewById(R.id.fahrenheitLabel).setOnClickListener(onSetFahrenheit);
			findViewById(R.id.fahrenheitRow).setOnClickListener(onSetFahrenheit);
			//get settings
			if (device.operationFlags == 0 || (device.operationFlags & 0x8) == 0) {
				findViewById(R.id.celsiusRowCheck).setVisibility(View.INVISIBLE);
				findViewById(R.id.fahrenheitRowCheck).setVisibility(View.VISIBLE);
				celcius = false;
			}else{
				if ((device.operationFlags & 0x8) != 0) {
					findViewById(R.id.fahrenheitRowCheck).setVisibility(View.INVISIBLE);
					findViewById(R.id.celsiusRowCheck).setVisibility(View.VISIBLE);
					celcius = true;
				}
			}
		}else{
			// Any device that is not a thermostat loses both unit rows and their dividers.
			findViewById(R.id.celsiusRowDiv).setVisibility(View.GONE);
			findViewById(R.id.statusRelayRowDiv).setVisibility(View.GONE);
			findViewById(R.id.celsiusRow).setVisibility(View.GONE);
			findViewById(R.id.fahrenheitRow).setVisibility(View.GONE);
		}

		Button buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The field text is read on each tap, so a name returned from EditDeviceName is
				// picked up even though it is not yet stored on the device.
				String name = nameField.getText().toString();

				// Only types 2, 6, 7, 9, 10 and 11 create alerts. Any other type with a device
				// present does nothing when Next is tapped.
				if (device != null && deviceType != ItemType.LED_BULB && deviceType != ItemType.RANGE_EXT) {

					// A new name is copied onto the device right away; the flag makes the task
					// save it with device.update().
					if (!name.equals(device.deviceName)) {
						device.deviceName = name;
						deviceNameChanged = true;
					}

					if (deviceType == ItemType.MOTION_SENSOR) {
						// On Alert
						String alertName = device.ixmelixID + "_Motion_Detected";
						// An existing alert for this state is reused; otherwise device.addAlert()
						// supplies one, and all its fields are then overwritten.
						Alert alertOn = device.getAlertFromState("1101");
						if (alertOn == null) {
							alertOn = device.addAlert();
						}
						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						alertOn.alertSubject = getString(R.string.motion_detected) + device.deviceName;
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						// The recipient list is cleared before recipients are added, so repeated
						// taps on Next do not pile up duplicate recipients. The account user name
						// is always added, and the default SMS target only when one is set.
						alertOn.notifyList.clear();

						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Off Alert
						alertName = device.ixmelixID + "_No_Motion_Detected";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						alertOff.alertSubject = getString(R.string.motion_end) + device.deviceName;
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// low battery alert
						alertName = device.ixmelixID + "_Battery";
						// The battery alert is built directly with new Alert(device) instead of
						// being looked up by state like the on and off alerts.
						Alert alertBattery = new Alert(device);
						alertBattery.deviceState = "1103";
						alertBattery.alertName = alertName;
						alertBattery.alertSubject = getString(R.string.low_battery) + device.deviceName;
						alertBattery.alertBody = alertBattery.alertSubject + getString(R.string.email_footer);
						alertBattery.notifyList.clear();
						alertBattery.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertBattery.addRecipients(Account.getInstance().defaultSMS);
						}

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						// The device must be the first parameter: doInBackground casts params[0]
						// to Device and treats each later entry as an Alert.
						createAlertsTask.execute(device, alertOn, alertOff, alertBattery);


					} else if (deviceType == ItemType.DOOR_SENSOR) { // Door
												  // Sensor
						// Door Open Alert
						String alertName = device.ixmelixID + "_Opened";
						Alert alertOn = device.getAlertFromState("1101");
						if (alertOn == null) {
							alertOn = device.addAlert();
						}
						alertOn.alertSubject = device.deviceName + getString(R.string.opened_msg);
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						alertOn.notifyList.clear();
						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Door Close Alert
						alertName = device.ixmelixID + "_Closed";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}

						alertOff.alertSubject = device.deviceName + getString(R.string.closed_msg);
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// Door Open Heartbeat Alert
						alertName = device.ixmelixID + "_OPEN_HB";
						// The heartbeat alerts get only a state and a name; their subject, body
						// and recipients are left as they already were.
						Alert alertOpenHB = device.getAlertFromState("1104");
						if (alertOpenHB == null) {
							alertOpenHB = device.addAlert();
						}

						alertOpenHB.deviceState = "1104";
						alertOpenHB.alertName = alertName;

						// Door Close Heartbeat Alert
						alertName = device.ixmelixID + "_CLOSED_HB";
						Alert alertCloseHB = device.getAlertFromState("1304");
						if (alertCloseHB == null) {
							alertCloseHB = device.addAlert();
						}

						alertCloseHB.deviceState = "1304";
						alertCloseHB.alertName = alertName;

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						// Five parameters, so the task's loop sends the enabled flag for four
						// alerts.
						createAlertsTask.execute(device, alertOn, alertOff, alertOpenHB, alertCloseHB);

					} else if (deviceType == ItemType.IO_LINC) {
						// Relay Alert
						String alertName = device.ixmelixID + "_On";
						Alert alertOn = device.getAlertFromState("1101");
						if (alertOn == null) {
							alertOn = device.addAlert();
						}

						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						alertOn.alertSubject = getString(R.string.relay_on) + device.deviceName;
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						alertOn.notifyList.clear();

						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Relay Alert Off
						alertName = device.ixmelixID + "_Off";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						
						alertOff.alertSubject = getString(R.string.relay_off) + device.deviceName;
						
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						createAlertsTask.execute(device, alertOn, alertOff);
					} else if (deviceType == ItemType.PLUGIN_MODULE) { // On/Off alerts
												   // 1301 Off / 1101 On
						// On Alert
						String alertName = device.ixmelixID + "_On";
						Alert alertOn = device.getAlertFromState("1101");

						if (alertOn == null) {
							alertOn = device.addAlert();
						}

						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						// Unlike the other branches, this subject prefix is a literal string
						// rather than a string resource.
						alertOn.alertSubject = "Device On - " + device.deviceName;
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						alertOn.notifyList.clear();

						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Off Alert
						alertName = device.ixmelixID + "_Off";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						alertOff.alertSubject = "Device Off - " + device.deviceName;
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						createAlertsTask.execute(device, alertOn, alertOff);
						
					} else if (deviceType == ItemType.THERMOSTAT) { // Thermostat alerts
						// 1301 Off / 1101 On
						// On Alert
						String alertName = device.ixmelixID + "_On";
						Alert alertOn = device.getAlertFromState("1101");

						if (alertOn == null) {
							alertOn = device.addAlert();
						}

						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						alertOn.alertSubject = "Thermostat On - " + device.deviceName;
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						alertOn.notifyList.clear();

						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Off Alert
						alertName = device.ixmelixID + "_Off";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						alertOff.alertSubject = "Thermostat Off - " + device.deviceName;
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						createAlertsTask.execute(device, alertOn, alertOff);
						
					} else if (deviceType == ItemType.WIREDIN_DEVICE) { // On/Off alerts 1301 Off /
												  // 1101 On
						// On Alert
						String alertName = device.ixmelixID + "_On";
						Alert alertOn = device.getAlertFromState("1101");

						if (alertOn == null) {
							alertOn = device.addAlert();
						}

						alertOn.deviceState = "1101";
						alertOn.alertName = alertName;
						alertOn.alertSubject = "Device On - " + device.deviceName;
						alertOn.alertBody = alertOn.alertSubject + getString(R.string.email_footer);
						alertOn.notifyList.clear();

						alertOn.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOn.addRecipients(Account.getInstance().defaultSMS);
						}

						// Off Alert
						alertName = device.ixmelixID + "_Off";
						Alert alertOff = device.getAlertFromState("1301");
						if (alertOff == null) {
							alertOff = device.addAlert();
						}
						alertOff.deviceState = "1301";
						alertOff.alertName = alertName;
						alertOff.alertSubject = "Device Off - " + device.deviceName;
						alertOff.alertBody = alertOff.alertSubject + getString(R.string.email_footer);
						alertOff.notifyList.clear();
						alertOff.addRecipients(Account.getInstance().credentials.userName);
						if (Account.getInstance().defaultSMS != null) {
							alertOff.addRecipients(Account.getInstance().defaultSMS);
						}

						// Run add devicealerts task
						createAlertsTask = new CreateAlertsTask();

						createAlertsTask.execute(device, alertOn, alertOff);
						
					}
				} else {
					// This branch also runs when device is null, and then the devCat check throws.
					// Types 8 and 12 come here and create no alerts. A renamed device is saved by
					// the task, which then opens the next screen.
					if (device != null && !name.equals(device.deviceName)) {
						device.deviceName = name;
						deviceNameChanged = true;
						// With the device as its only parameter, the task's alert loop runs no
						// times; the task just saves the name and settings and opens
						// WizardCongrats itself.
						createAlertsTask = new CreateAlertsTask();
						createAlertsTask.execute(device);
						return;
					}
					// The default thermostat timer starts when this is a devCat 5 device and the
					// house has no default thermostat yet, or this device already is that default.
					if(device.devCat == 5 && (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat())){
						((TheApp)getApplication()).startDefaultThermostatUpdateTimer();
					}
					// Show finished dialog with options here
					Intent intent = new Intent(WizardAddDeviceWithAlertsDisabledSuccess.this, WizardCongrats.class);
					// The next screen receives the same three extras this screen was started with,
					// with the name updated.
					intent.putExtra("name", device.deviceName);
					intent.putExtra("devid", deviceID);
					intent.putExtra("devtype", deviceType);
					startActivityForResult(intent, 0);
				}

			}
		});
		((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
	}


	/**
	 * Handles results from EditDeviceName and from later wizard screens. onCreate resets the
	 * wizard status to NONE, so this screen finishes only when a later screen has set EXIT,
	 * RE_TEST or TO_ADD_DEVICE.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.RE_TEST || wizStatus == WizardStatus.TO_ADD_DEVICE) {
			this.finish();
		} else {
			// A null or empty returned name leaves the field unchanged; the device itself is
			// renamed only when Next is tapped.
			if (data != null) {
				String name = data.getStringExtra("name");
				if (name != null && name.length() > 0) {
					nameField.setText(name);
				}
			}
		}
	}
	/**
	 * Sensor mode: sets device.humidity to true and moves the checkmark to the sensor row;
	 * onStatusRelay below is its mirror and sets false.
	 */
	private OnClickListener onStatusSensor = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.sensorRowCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.relayRowCheck).setVisibility(View.INVISIBLE);
			device.humidity = true;
		}
	};
	private OnClickListener onStatusRelay = new OnClickListener() {
		@Override
		public void onClick(View v) {
			findViewById(R.id.relayRowCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.sensorRowCheck).setVisibility(View.INVISIBLE);
			device.humidity = false;
		}
	};
	/**
	 * Only the local celcius flag and the checkmarks change here; the device is written when the
	 * task reconciles the flags byte.
	 */
	private OnClickListener onSetCelsius = new OnClickListener() {
		public void onClick(View v) {
			celcius = true; 
			findViewById(R.id.celsiusRowCheck).setVisibility(View.VISIBLE);
			findViewById(R.id.fahrenheitRowCheck).setVisibility(View.INVISIBLE);
		}
	};
	private OnClickListener onSetFahrenheit = new OnClickListener() {
		public void onClick(View v) {
			celcius = false; 
			findViewById(R.id.celsiusRowCheck).setVisibility(View.INVISIBLE);
			findViewById(R.id.fahrenheitRowCheck).setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Runs the device setup off the UI thread under a progress dialog that cannot be cancelled,
	 * then opens the next screen from onPostExecute.
	 */
	public class CreateAlertsTask extends AsyncTask<WebDataItem, String, String> {
		ProgressDialog progressDlg = null;

		protected void onPreExecute() {
			progressDlg = new ProgressDialog(WizardAddDeviceWithAlertsDisabledSuccess.this);
			// Not cancelable, so the dialog blocks the screen until onPostExecute dismisses it.
			progressDlg.setCancelable(false);
			progressDlg.show();
			progressDlg.setMessage("Configuring Device...");
		}

		@Override
		protected String doInBackground(WebDataItem... params) {
			SmartLincManager mgr = SmartLincManager.getInstance();
			House house = ((TheApp)getApplication()).getAccount().getHouse(null);

			// This local device shadows the activity field, but it is the same object that onClick
			// passed in as the first parameter.
			Device device = (Device) params[0];

			// Index 0 is the device, so alerts start at index 1; null entries are skipped.
			for (int i = 1; i < params.length; i++) {
				Alert alert = (Alert) params[i];
				if (alert != null) {
					// ixmelixID is read as hexadecimal. A value that is not hex throws
					// NumberFormatException out of the background task.
					int deviceID = Integer.parseInt(device.ixmelixID, 16);
					// The group number is the digits after the first two of the state. For
					// example, "1101" gives "01", which is 1, and "1304" gives "04", which is 4.
					int group = Integer.parseInt(alert.deviceState.substring(2));
					try {
						// Each alert is switched to the device's alertsEnabled value; I/O and
						// communication errors are dropped, and the loop moves on to the next
						// alert.
						mgr.setAlertEnabled(house, alert.alertName, deviceID, group, device.alertsEnabled);
					} catch (IOException e) {
					} catch (CommException e) {
					}
				}
			}
			
			if (device.devCat == 5 && device.subCat == 11) {
				// Thermostat
				CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetThermostatFlagsByte,device.ixmelixID, "00");
				// Reads the thermostat flags byte, retrying up to 20 times until cmdInfo reports
				// success; communication errors count as failed attempts.
				int iRetyCount = 0;
				while (!cmdInfo.succeeded && iRetyCount < 20) {
					iRetyCount += 1;
					Log.d("IXMELIX", String.format("send: command=%s deviceID=%s param=%s",
							cmdInfo.command.toString(), cmdInfo.deviceID, cmdInfo.param));
					try {
						mgr.sendCommand(house, cmdInfo, true, false);
					} catch (CommException e) {
						e.printStackTrace();
					}
					Log.d("IXMELIX", String.format("result: command=%s deviceID=%s param=%s result1=%02X result1Text='%s' result2=%02X result2Text='%s'",
							cmdInfo.command.toString(), cmdInfo.deviceID, cmdInfo.param, cmdInfo.result1, cmdInfo.result1Text, cmdInfo.result1, cmdInfo.result2Text));
				}
				// A success on the twentieth attempt leaves the count at 20, so the flags are then
				// left untouched.
				if (iRetyCount < 20 && cmdInfo.succeeded) {
					// Successful
					int result = cmdInfo.result1;
					// This branch runs when bit 0x8 in the byte read from the device disagrees
					// with the unit chosen on screen.
					if (((result & 0x8) != 0 && celcius == false) || 
							((result == 0 || (result & 0x8) == 0) && celcius == true)) {
						// The current and required measurement systems are not
						// the same
						if (result == 0 && celcius == true) {
							// A zero byte with Celsius chosen becomes exactly 0x8.
							result = 8;
						} else {
							// Otherwise only bit 0x8 is flipped and the other flags are kept. For
							// example, 0x05 with Celsius gives 0x0D, and 0x0C with Fahrenheit
							// gives 0x04.
							result = result ^ 0x8;
						}
						CommandInfo cmdInfo1 = new CommandInfo(IxmelixCommand.SetThermostatFlagsByte, device.ixmelixID, result);
						try {
							mgr.sendCommand(house, cmdInfo1, false, false);
						} catch (CommException e) {
							e.printStackTrace();
						}
						// The corrected value is stored locally even if sending the set command
						// failed.
						device.operationFlags = result;
					}else{
						device.operationFlags = result;
					}
					try {
						// Saves the updated operationFlags; errors are only printed, and the task
						// goes on.
						device.update();
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (deviceNameChanged) {
				try {
					// Sent through publishProgress so that onProgressUpdate changes the dialog
					// text on the UI thread.
					publishProgress("Updating " + device.deviceName);
					device.update();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			((TheApp)getApplication()).saveSettingsToLocal();
			// Always returns null, and onPostExecute then opens the next screen unconditionally.
			return null;
		}

		protected void onProgressUpdate(String... values) {
			progressDlg.setMessage(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// Any exception from dismissing the dialog is swallowed, so navigation to the next
			// screen still happens.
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

			// Show finished dialog with options here
			Intent intent = null;
			// Door sensors go on to a video success screen; every other type goes to
			// WizardCongrats.
			if (deviceType == ItemType.DOOR_SENSOR) {
				intent = new Intent(WizardAddDeviceWithAlertsDisabledSuccess.this, WizardAddDoorSensorSuccessVideo.class);
			} else {
				intent = new Intent(WizardAddDeviceWithAlertsDisabledSuccess.this, WizardCongrats.class);
			}

			// Same default-thermostat timer rule as the branch of the Next handler that skips the
			// task.
			if(device.devCat == 5 && (device.house.getDefaultThermostat() == null || device == device.house.getDefaultThermostat())){
				((TheApp)getApplication()).startDefaultThermostatUpdateTimer();
			}
			
			// These extras read the activity's fields, not the task's local device, and pass on
			// whatever name was last stored on the device.
			intent.putExtra("name", device.deviceName);
			intent.putExtra("devid", deviceID);
			intent.putExtra("devtype", deviceType);
			startActivityForResult(intent, 0);

		}
	}

}
