/*
 * Shows and edits the on and off notification alerts of one device in the current house, chosen by
 * the "deviceID" extra. onCreate picks label texts from the device's category, subcategory or item
 * type and wires three toggles and two edit rows. Each per-alert toggle calls enableAlert or
 * disableAlert, which find the alert that getAlertType gives the OnAlert or OffAlert role, change
 * its recipients and push flag, and hand it to saveAlert. The master toggle goes through
 * changeAlertsStatus and SaveTask instead. The shared updateAlerts field carries whether a
 * matching alert was found from one call to the next, and device.alertsEnabled is kept in step
 * with the toggles.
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
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixmelix.CommException;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Alert;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;

import org.json.JSONException;

import com.ixmelix.ItemType;
public class EditAlerts extends ChildActivity
{
	/**
	 * Role an alert plays on this screen; getAlertType assigns it from the alert's state code and
	 * the device category, so the same code can take different roles on different devices.
	 */
	private enum AlertType {
		OnAlert("1101"),
		OffAlert("1301"),
		OtherOffAlert("1102"),
		UnknownAlert("0");
		 	
		AlertType(String group){
		}
	}
	
	private Device device = null;
	private House house = null;
	private ToggleButton btnAlertOff = null;
	private ToggleButton btnAlertOn = null;
	private ToggleButton buttEnableAlerts;
	/**
	 * Set when a pass over device.alerts found and saved a matching alert. enableAlert reads it to
	 * decide whether default alerts must be created, and updateAllAlerts saves every alert only
	 * while it is true.
	 */
	private boolean updateAlerts = false;
	/**
	 * Read from the launching intent's "onAlert" extra, defaulting to true.
	 */
	private boolean onAlert = false;
	/**
	 * Chosen in onCreate from the device category, shown on the two labels and used to title the
	 * EditAlert screen.
	 */
	private String onAlertLabelText;
	private String offAlertLabelText;
	private View alertButtonRow;
	private View alertOnRow;
	private View alertOffRow;
	private View alertOnRowEdit;
	private View alertOffRowEdit;
	private SaveTask saveTask = null;
	/**
	 * Opens EditAlert for the on alert with the device ID as "iid" and onAlert=true, under request
	 * code 0; onActivityResult refreshes the toggles when it returns.
	 */
	private View.OnClickListener onEditOnAlert = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(EditAlerts.this, EditAlert.class);
			intent.putExtra("name", "Edit " + onAlertLabelText);
			intent.putExtra("iid", device.ixmelixID);
			intent.putExtra("onAlert", true);
			startActivityForResult(intent, 0);			
		}
	};
	
	/**
	 * Same as onEditOnAlert but passes onAlert=false, so EditAlert works on the off alert.
	 */
	private View.OnClickListener onEditOffAlert = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent(EditAlerts.this, EditAlert.class);
			intent.putExtra("name", "Edit " + offAlertLabelText);
			intent.putExtra("iid", device.ixmelixID);
			intent.putExtra("onAlert", false);
			startActivityForResult(intent, 0);			
		}
	};
	
		
	
	//*********************************************************************
	// onCreate
	//*********************************************************************
	@SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle b)
	{
        super.onCreate(b, R.layout.edit_alerts, true);        
        Intent intent = this.getIntent();
        TextView alertOnLabel, alertOffLabel;
        			
        btnAlertOn = (ToggleButton)findViewById(R.id.btnOnToggle);
        btnAlertOff = (ToggleButton)findViewById(R.id.btnOffToggle);
        
        // The click has already flipped the toggle, so its checked state is the user's new choice:
        // checked enables that alert, unchecked disables it.
        btnAlertOn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0)
			{
				if (btnAlertOn.isChecked())
					enableAlert(true);
				else
					disableAlert(true);
			}        	
        });
        	
        btnAlertOff.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				if (btnAlertOff.isChecked())
					enableAlert(false);
				else
					disableAlert(false);
			}
        });

        // Defaults to true when the extra is absent.
        onAlert = intent.getBooleanExtra("onAlert", true);
        String iid = intent.getStringExtra("deviceID");
        house = Account.getInstance().getHouse(null);
        device = house.getDevice(iid);
        
		if (device.deviceType == ItemType.LEAK_SENSOR)
		{}
        	            
		device.alerts.size();
        // The first matching branch wins. For example, a device with devCat 0x10 and subCat 8 gets
        // the wet and dry strings, subCat 10 gets smoke and CO, and a device matching no branch
        // falls back to plain on and off.
        if ((device.devCat == 0x10 && device.subCat == 8)
        	|| device.deviceType == ItemType.LEAK_SENSOR)
        {
        	onAlertLabelText = getString(R.string.alertWet);
        	offAlertLabelText = getString(R.string.alertDry);
        }
        else if ((device.devCat == 0x10 && device.subCat == 9)
        	|| device.deviceType == ItemType.DOOR_SENSOR
        	|| (device.devCat == 0x10 && device.subCat == 2)
        	|| device.deviceType == ItemType.OPEN_CLOSE_SENSOR)
        {
        	onAlertLabelText = getString(R.string.alertOpen);
        	offAlertLabelText = getString(R.string.alertClosed);
        }
        else if (device.deviceType == ItemType.DUAL_OUTLET_LINC)
        {
        	onAlertLabelText = getString(R.string.alertOnTopOutlet);
        	offAlertLabelText = getString(R.string.alertOffTopOutlet);
        }
        else if (device.devCat == 0x10 && device.subCat == 10)
        {
        	onAlertLabelText = getString(R.string.alertSmoke);
        	offAlertLabelText = getString(R.string.alertCO);
        }
        else if ((device.devCat == 0x10 && device.subCat == 1) || device.isMotionSensor())
        {
        	onAlertLabelText = getString(R.string.alertMotion);
        	offAlertLabelText = getString(R.string.alertNoMotion);
        }
        else
        {
        	onAlertLabelText = getString(R.string.alertOn);
        	offAlertLabelText = getString(R.string.alertOff);
        }
    
        // Only the on label is clickable; both edit rows open EditAlert.
        alertOnLabel = (TextView)findViewById(R.id.alertOnLabel);
        alertOnLabel.setOnClickListener(onEditOnAlert);
        alertOffLabel = (TextView)findViewById(R.id.alertOffLabel);
        alertOnLabel.setText(onAlertLabelText);
        alertOffLabel.setText(offAlertLabelText);
                
        
        alertButtonRow = findViewById(R.id.alertButtonRow);
        
        alertOnRowEdit = findViewById(R.id.alertOnRowEdit);
        alertOnRowEdit.setOnClickListener(onEditOnAlert);
        
        alertOffRowEdit = findViewById(R.id.alertOffRowEdit);
        alertOffRowEdit.setOnClickListener(onEditOffAlert);
        
        buttEnableAlerts = (ToggleButton)findViewById(R.id.btnEnableAlerts);
        // With no alerts yet the master toggle shows off, whatever alertsEnabled holds, so turning
        // it on leads changeAlertsStatus to create the default alerts.
        if (device.alerts.size() == 0)
        	buttEnableAlerts.setChecked(false);
        else
        	buttEnableAlerts.setChecked(device.alertsEnabled);        	
        // Writes the new device-wide state through changeAlertsStatus, then refreshes the
        // per-alert toggles, which may now reflect alerts that changeAlertsStatus just created.
        buttEnableAlerts.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				changeAlertsStatus(buttEnableAlerts.isChecked());
				setAlertStates();
			}
        });
                           
        // Initial toggle states come from the alerts already loaded for the device.
        setAlertStates();
    }
	        
	/**
	 * A toggle is checked when its alert has push enabled or at least one recipient. Alerts with
	 * the OtherOffAlert or UnknownAlert role are ignored. A toggle with no matching alert keeps
	 * its current state unless the list is empty, in which case both are cleared. If two alerts
	 * share a role, the later one in the list decides.
	 */
	private void setAlertStates()
	{
		if (device.alerts.size() == 0)
		{
			btnAlertOff.setChecked(false);
			btnAlertOn.setChecked(false);
		}
		else
		{
			for (Alert a : device.alerts)
			{
				if (getAlertType(a) == AlertType.OnAlert)
				{
					if (a.pnsEnabled == true || a.notifyList.size() > 0)
						btnAlertOn.setChecked(true);
					else
						btnAlertOn.setChecked(false);
				}
				else if (getAlertType(a) == AlertType.OffAlert)
				{
					if (a.pnsEnabled == true || a.notifyList.size() > 0)
						btnAlertOff.setChecked(true);
					else
						btnAlertOff.setChecked(false);
				}
				
			}
		}	
	}
	
	/**
	 * "1101" is OnAlert except for devCat 0x10 subCat 8, where it is OffAlert. "1102" is OnAlert
	 * for subCat 8, OffAlert for subCat 10 and OtherOffAlert otherwise. "1301" is always OffAlert,
	 * and any other code is UnknownAlert. For example, subCat 10 with "1102" returns OffAlert, the
	 * role of the toggle that onCreate labels with alertCO.
	 */
	private AlertType getAlertType(Alert a)
	{
		if (a.deviceState.equalsIgnoreCase("1101"))
		{
			if (device.devCat == 0x10 && device.subCat == 8) // Leak Sensor
				return AlertType.OffAlert;
			else
				return AlertType.OnAlert;
		}
		else if (a.deviceState.equalsIgnoreCase("1102"))
		{
			if (device.devCat == 0x10 && device.subCat == 8)
				return AlertType.OnAlert;
			if (device.devCat == 0x10 && device.subCat == 10)
				return AlertType.OffAlert;
			else
				return AlertType.OtherOffAlert;
		}
		if (a.deviceState.equalsIgnoreCase("1301"))
			return AlertType.OffAlert;
		else
			return AlertType.UnknownAlert;
	}
	
	/**
	 * Clears recipients and push on the first alert with the requested role and saves it. With the
	 * list now empty, saveAlert skips the hub call and only saves the alert record.
	 */
	private void disableAlert(boolean onAlert)
	{
		if (onAlert)
		{
			for (Alert a : device.alerts)
			{
				if (getAlertType(a) == AlertType.OnAlert)
				{
					updateAlerts = true;
					a.notifyList.clear();
			        a.pnsEnabled = false;
			        saveAlert(a);
			        break;
				}
			}
		}
		else
		{
			for (Alert a : device.alerts)
			{
				if (getAlertType(a) == AlertType.OffAlert)
				{
					updateAlerts = true;
					a.notifyList.clear();
			        a.pnsEnabled = false;
			        saveAlert(a);
			        break;
				}
			}
		}
		
		// Checked after the save, so switching off the last checked toggle also turns off the
		// device-wide flag and saves the device.
		if (!(btnAlertOff.isChecked() | btnAlertOn.isChecked()) && device.alertsEnabled)
		{
			device.alertsEnabled = false;
			updateDeviceAlerts();
		}
	}
	
	private void enableAlert(boolean onAlert)
	{
		enableAlert(onAlert, false);
	}
	
	/**
	 * Makes the account user name the sole recipient of the first alert with the requested role,
	 * turns push on and saves it. If no such alert exists on the first pass, default alerts are
	 * created and the method calls itself once with retry=true. The retry returns at the check
	 * below whatever it finds, so recursion stops after one level.
	 */
	private void enableAlert(boolean onAlert, boolean retry)
	{
		Account acct = Account.getInstance();
		String emailAddr = acct.credentials.userName;
		String smsAddr = acct.defaultSMS;
		// Reset so that only the loop below decides whether a matching alert was found.
		updateAlerts = false;
		
		// Turning on either alert also turns on alerts for the whole device, before any alert is
		// saved, so the hub is sent the enabled flag.
		if (!device.alertsEnabled)
		{
			device.alertsEnabled = true;
			updateDeviceAlerts();
		}
		
		if (onAlert)
		{					
			for (Alert a : device.alerts)
			{
				if (getAlertType(a) == AlertType.OnAlert)
				{
					updateAlerts = true;					
					// always notify the default user
					a.notifyList.clear();
					a.addRecipients(emailAddr);
					a.pnsEnabled = true;	
			        saveAlert(a);
			        updateAlerts = true;
			        break;
				}
			}
			
			// The first pass stops here when it found an alert, and the retry always stops here;
			// only a first pass that found nothing goes on to create defaults.
			if (retry || updateAlerts)
				return;
			
			// After the retry, updateAllAlerts sees updateAlerts true only if the retry found and
			// saved an alert. In that case every alert, including the newly created ones, is
			// saved.
			createDefaultAlerts();
	        enableAlert(onAlert, true);
	        
	        if (!retry)
				updateAllAlerts();
		}
		else
		{
			for (Alert a : device.alerts)
			{
				if (getAlertType(a) == AlertType.OffAlert)
				{
					updateAlerts = true;					
					// always notify the default user
					a.notifyList.clear();
					a.addRecipients(emailAddr);
					a.pnsEnabled = true;
			        saveAlert(a); 
			        updateAlerts = true;
			        break;
				}
			}
			
			if (retry || updateAlerts)
				return;
			
			createDefaultAlerts();
	        enableAlert(onAlert, true);
	        
	        if (!retry)
				updateAllAlerts();
		}
	}
	
	/**
	 * When the alert has recipients, a background task sends the hub the alert name, the device ID
	 * parsed as hexadecimal and a group number. The alert record is then saved through
	 * SaveWebDataItemTask either way. The group is the state code after its first two characters,
	 * so "1301" gives group 1 and "1102" gives 2.
	 */
	private void saveAlert(final Alert a)
	{
		if (a.notifyList.size() > 0)
		{
			// don't modify the hub if the user isn't getting an email notification
			final boolean alertsEnabled = device.alertsEnabled;
			new AsyncTask<Alert, String, String>()
			{
				protected String doInBackground(Alert... alerts)
				{		
					Alert a = alerts[0];
					SmartLincManager mgr = SmartLincManager.getInstance();
					
					int deviceID = Integer.parseInt(device.ixmelixID, 16);
					int group = Integer.parseInt(a.deviceState.substring(2)); // skip first 2 chars and convert the rest to int
					
					try
					{
						// The hub flag sent is device.alertsEnabled as it stood when saveAlert
						// was called, not the alert's own pnsEnabled. enableAlert sets
						// alertsEnabled before this call.
						mgr.setAlertEnabled(house, a.alertName, deviceID, group, alertsEnabled);
					}
					catch (IOException e) {}					
					catch (CommException e) {}					
					
					return null;
				}
			}.execute(a);	
		}
		
		// A positive ID marks an alert already created on the service, as SaveTask also assumes
		// when it calls create for IDs of zero or less.
		if (a.ID > 0)
		{
			new SaveWebDataItemTask()
			{
				ProgressDialog progressDlg = null;
				
				// Built on the UI thread and shown only while the activity is not finishing. It
				// cannot be cancelled, so it blocks input until onPostExecute dismisses it.
				protected void onPreExecute()
				{
		        	progressDlg = new ProgressDialog(EditAlerts.this);		        	
		        	progressDlg.setCancelable(false);
		        	
		        	if (!EditAlerts.this.isFinishing())
		        	{
		        		progressDlg.show();		        	
		        		progressDlg.setMessage("Updating device alerts...");
		        	}
		        }
								
				@Override
				protected void onPostExecute(String result)
				{
					// Errors while dismissing are ignored so the local settings save below still
					// runs.
					try
					{
						if (progressDlg != null)
						{
							progressDlg.dismiss();
							progressDlg = null;
						}
					}
					catch (Exception ex)
					{}
					
					TheApp app = (TheApp)getApplication();
					app.saveSettingsToLocal();                		
				}
			}.execute(a);
		}
		else
		{
			new SaveWebDataItemTask()
			{
				ProgressDialog progressDlg = null;
				
				protected void onPreExecute()
				{
		        	progressDlg = new ProgressDialog(EditAlerts.this);		        	
		        	progressDlg.setCancelable(false);
		        	
		        	if (!EditAlerts.this.isFinishing())
		        	{
		        		progressDlg.show();		        	
		        		progressDlg.setMessage("Updating device alerts...");
		        	}
		        }
								
				@Override
				protected void onPostExecute(String result)
				{
					try
					{
						if (progressDlg != null)
						{
							progressDlg.dismiss();
							progressDlg = null;
						}
					}
					catch (Exception ex)
					{}
					
					TheApp app = (TheApp)getApplication();
					app.saveSettingsToLocal();                		
				}
			}.execute(a);
		}
		
		// This also clears the flag; the loops in enableAlert set it again after this call, so
		// updateAllAlerts after a recursive enable sees whether the retry pass found an alert.
		updateAlerts = false;
	}
	
	private void InitViews()
	{
		setAlertStates();
	}
			
	/**
	 * While updateAlerts is set, saves every alert of the device and then clears the flag.
	 * Separately, it brings device.alertsEnabled in line with the toggles: on if either is
	 * checked, off if neither is. The device is saved only when the flag changes.
	 */
	private void updateAllAlerts()
	{	
		
		if (updateAlerts)
		{
			for (Alert a : device.alerts)
	        {
				// Each alert gets its own task and progress dialog, so several dialogs can be open
				// at once.
				new SaveWebDataItemTask()
				{
					ProgressDialog progressDlg = null;
					
					protected void onPreExecute()
					{
			        	progressDlg = new ProgressDialog(EditAlerts.this);		        	
			        	progressDlg.setCancelable(false);
			        	
			        	if (!EditAlerts.this.isFinishing())
			        	{
			        		progressDlg.show();		        	
			        		progressDlg.setMessage("Updating device alerts...");
			        	}
			        }
									
					@Override
					protected void onPostExecute(String result)
					{
						try
						{
							if (progressDlg != null)
							{
								progressDlg.dismiss();
								progressDlg = null;
							}
						}
						catch (Exception ex)
						{}
						
						TheApp app = (TheApp)getApplication();
						app.saveSettingsToLocal();                		
					}
				}.execute(a);
	        }
			
			updateAlerts = false;
		}
		
		if ((btnAlertOff.isChecked() || btnAlertOn.isChecked()) && !device.alertsEnabled)
		{
			device.alertsEnabled = true;
			updateDeviceAlerts();
		}
		else if (!(btnAlertOff.isChecked() | btnAlertOn.isChecked()) && device.alertsEnabled)
		{
			device.alertsEnabled = false;
			updateDeviceAlerts();
		}		
	}
	
	/**
	 * Adds the alerts that are missing for the device's category, each named from the device ID
	 * plus a suffix, with the account user name as recipient. A code is skipped when
	 * getAlertFromState returns an alert for it. subCat 8 gets "1102" and "1101", subCat 9 gets
	 * "1101" and "1301", subCat 10 gets "1101" through "1107", and every other device gets "1101"
	 * and "1301". Alerts are only added to the device here; enableAlert and changeAlertsStatus
	 * save them afterwards.
	 */
	private void createDefaultAlerts()
	{
		Account acct = Account.getInstance();
		String emailAddr = acct.credentials.userName;
		
		if (device.devCat == 0x10 && device.subCat == 8)
		{
			String alertName = device.ixmelixID + "_Wet";
			Alert wetAlert;
			
			wetAlert = device.getAlertFromState("1102");
			
			if (wetAlert == null)
			{	        		
				wetAlert = device.addAlert();
	        	wetAlert.deviceState = "1102";
	        	wetAlert.alertName = alertName;
	        	wetAlert.alertSubject = getString(R.string.leak_detected) + device.deviceName;
	        	wetAlert.alertBody = wetAlert.alertSubject + getString(R.string.email_footer);
		        wetAlert.notifyList.add(emailAddr);
			}
							        	
        	alertName = device.ixmelixID + "_Dry";
        	Alert dryAlert;
        	
        	dryAlert = device.getAlertFromState("1101");
        	if (dryAlert == null)
			{	        		
				dryAlert = device.addAlert();
	        	dryAlert.deviceState = "1101";
	        	dryAlert.alertName = alertName;
	        	dryAlert.alertSubject = getString(R.string.leak_end) + device.deviceName;
	        	dryAlert.alertBody = dryAlert.alertSubject + getString(R.string.email_footer);
		        dryAlert.notifyList.add(emailAddr);
			}
        }
		else if (device.devCat == 0x10 && device.subCat == 9)
		{
			String alertName = device.ixmelixID + "_Open";
			Alert openAlert;
        	
        	openAlert = device.getAlertFromState("1101");
        	if (openAlert == null)
			{	        		
				openAlert = device.addAlert();
				openAlert.deviceState = "1101";
				openAlert.alertName = alertName;
				openAlert.alertSubject = device.deviceName + getString(R.string.opened_msg);
				openAlert.alertBody = openAlert.alertSubject + getString(R.string.email_footer);
				openAlert.notifyList.add(emailAddr);
			}
        	
        	alertName = device.ixmelixID + "_Close";        	
        	Alert closeAlert;
        	
        	closeAlert = device.getAlertFromState("1301");        	
        	if (closeAlert == null)
			{	        		
				closeAlert = device.addAlert();
				closeAlert.deviceState = "1301";
				closeAlert.alertName = alertName;
				closeAlert.alertSubject = device.deviceName + getString(R.string.closed_msg);
				closeAlert.alertBody = closeAlert.alertSubject + getString(R.string.email_footer);
				closeAlert.notifyList.add(emailAddr);
			}
        }
		else if (device.devCat == 0x10 && device.subCat == 10)
		{
			String alertName = device.ixmelixID + "_Smoke";
			Alert smokeAlert;
			
			smokeAlert = device.getAlertFromState("1101");			
			if (smokeAlert == null)
			{	        		
				smokeAlert = device.addAlert();
	        	smokeAlert.deviceState = "1101";
	        	smokeAlert.alertName = alertName;
	        	smokeAlert.alertSubject = "Smoke Detected - " + device.deviceName;
	        	smokeAlert.alertBody = smokeAlert.alertSubject + getString(R.string.email_footer);
		        smokeAlert.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_CO";
			Alert coAlert;
			coAlert = device.getAlertFromState("1102");
			if (coAlert == null)
			{	        		
				coAlert = device.addAlert();
				coAlert.deviceState = "1102";	        	
	        	coAlert.alertName = device.ixmelixID + "_CO";
	        	coAlert.alertSubject = getString(R.string.co_detected) + device.deviceName;
	        	coAlert.alertBody = coAlert.alertSubject + getString(R.string.email_footer);
		        coAlert.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_Test";
			Alert testAlert;
        	
			testAlert = device.getAlertFromState("1103");
			if (testAlert == null)
			{	        		
				testAlert = device.addAlert();
				testAlert.deviceState = "1103";
				testAlert.alertName = alertName;
				testAlert.alertSubject = getString(R.string.test_alert) + device.deviceName;
				testAlert.alertBody = testAlert.alertSubject + getString(R.string.email_footer);
				testAlert.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_AllClear_";        	
			Alert oldAllClear;
        	
			oldAllClear = device.getAlertFromState("1104");
			if (oldAllClear == null)
			{	        		
				oldAllClear = device.addAlert();
				oldAllClear.deviceState = "1104";
				oldAllClear.alertName = alertName;
				oldAllClear.alertSubject = getString(R.string.all_clear) + device.deviceName;
				oldAllClear.alertBody = testAlert.alertSubject + getString(R.string.email_footer);
				oldAllClear.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_AllClear";        	
			Alert allClear;
        	
			allClear = device.getAlertFromState("1105");
			if (allClear == null)
			{	        		
				allClear = device.addAlert();
				allClear.deviceState = "1105";
				allClear.alertName = alertName;
				allClear.alertSubject = getString(R.string.all_clear) + device.deviceName;
				allClear.alertBody = testAlert.alertSubject + getString(R.string.email_footer);
				allClear.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_Battery";
			Alert batteryAlert;	        	
        	
			batteryAlert = device.getAlertFromState("1106");
			if (batteryAlert == null)
			{	        		
				batteryAlert = device.addAlert();
				batteryAlert.deviceState = "1106";
				batteryAlert.alertName = alertName;
				batteryAlert.alertSubject = "Low Battery Alert - " + device.deviceName;
				batteryAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);
				// Cleared before adding, so the battery alert starts with exactly one recipient.
				batteryAlert.notifyList.clear();
				batteryAlert.notifyList.add(emailAddr);
			}
			
			alertName = device.ixmelixID + "_Malfunction";
			Alert malfunctionAlert;	        	
        	
			malfunctionAlert = device.getAlertFromState("1107");
			if (malfunctionAlert == null)
			{	        		
				malfunctionAlert = device.addAlert();
				malfunctionAlert.deviceState = "1107";	        	
				malfunctionAlert.alertName = alertName;
				malfunctionAlert.alertSubject = getString(R.string.malfunction_detected) + device.deviceName;
				malfunctionAlert.alertBody = batteryAlert.alertSubject + getString(R.string.email_footer);	        	
				// Unlike the other defaults, the malfunction alert starts with an empty recipient
				// list.
				malfunctionAlert.notifyList.clear();
			}
		}
		else
		{
			String alertName = device.ixmelixID + "_On";
        	Alert onAlert;
        	
        	onAlert = device.getAlertFromState("1101");
        	if (onAlert == null)
			{	        		
				onAlert = device.addAlert();
	        	onAlert.deviceState = "1101";
	        	onAlert.alertName = alertName;
	        	// For a dual outlet, the " (Top) " marker goes into the subject and is added again
	        	// before the footer in the body.
	        	String extraText = "";	        	
	        	if (device.deviceType == ItemType.DUAL_OUTLET_LINC)
	        		extraText = " (Top) ";
	        		        	
	        	onAlert.alertSubject = device.deviceName + extraText + getString(R.string.on_alert);
	        	onAlert.alertBody = onAlert.alertSubject + extraText + getString(R.string.email_footer);
		        onAlert.notifyList.add(emailAddr);
			}
        	
        	alertName = device.ixmelixID + "_Off";
        	Alert offAlert;
        	
        	offAlert = device.getAlertFromState("1301");
        	if (offAlert == null)
			{	        		
				offAlert = device.addAlert();
				offAlert.deviceState = "1301";
				offAlert.alertName = alertName;
				
				String extraText = "";	        	
	        	if (device.deviceType == ItemType.DUAL_OUTLET_LINC)
	        		extraText = " (Top) ";
	        	
				offAlert.alertSubject = device.deviceName + extraText + getString(R.string.off_alert);
				offAlert.alertBody = offAlert.alertSubject + extraText + getString(R.string.email_footer);
				offAlert.notifyList.add(emailAddr);
			}
		}
	}
	
	/**
	 * Saves the device record itself, including alertsEnabled, through the same task and dialog
	 * pattern used for alerts.
	 */
	private void updateDeviceAlerts()
	{
		new SaveWebDataItemTask()
		{
			ProgressDialog progressDlg = null;
			
			protected void onPreExecute()
			{
	        	progressDlg = new ProgressDialog(EditAlerts.this);		        	
	        	progressDlg.setCancelable(false);
	        	
	        	if (!EditAlerts.this.isFinishing())
	        	{
	        		progressDlg.show();		        	
	        		progressDlg.setMessage("Updating device alerts...");
	        	}
	        }
							
			@Override
			protected void onPostExecute(String result)
			{
				try
				{
					if (progressDlg != null)
					{
						progressDlg.dismiss();
						progressDlg = null;
					}
				}
				catch (Exception ex)
				{}
				
				TheApp app = (TheApp)getApplication();
				app.saveSettingsToLocal();                		
			}
		}.execute(device);
	}
	
	@SuppressLint("NewApi")
	private void changeAlertsStatus(boolean enable)
	{		
		// Event names are "EnabledAlert" or "DisableAlert".
		String actionName = "Enabled";
		
		if (!enable)
			actionName = "Disable";		
		
		((TheApp)getApplication()).trackEvent("DEVICE", actionName + "Alert");
		
		device.alertsEnabled = enable;		
		
		if (enable && device.alerts.size() == 0)		
			createDefaultAlerts();
			
		saveTask = new SaveTask();
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, device);
		else
			saveTask.execute(device);	
	}
		
	/**
	 * Updates the device on the service, creates each alert that has no positive ID yet, tells the
	 * hub the device-wide flag for every alert, then stores settings locally, all on the
	 * background thread. doInBackground returns null in every path.
	 */
	private class SaveTask extends AsyncTask<WebDataItem, String, String>
	{
		ProgressDialog progressDlg = null;
		
		protected void onPreExecute()
        {
        	progressDlg = new ProgressDialog(EditAlerts.this);		        	
        	progressDlg.setCancelable(false);
        	
        	if (!EditAlerts.this.isFinishing())
        	{
        		progressDlg.show();		        	
        		progressDlg.setMessage("Updating settings...");
        	}
        }
		
		@Override
		protected String doInBackground(WebDataItem... items)
		{
			SmartLincManager mgr = SmartLincManager.getInstance();
			Account acct;
			
			acct = ((TheApp)getApplication()).getAccount();
			House house = acct.getHouse(null);
			Device dv = (Device)items[0];
			
			try
			{				
				// A failed device update is only logged, and the alert loop still runs.
				dv.update();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
						 
			
			for (int i = 0; i < dv.alerts.size(); ++i)
			{
				Alert alert = dv.alerts.get(i);				
				
				// Alerts without a positive ID, such as those just added by createDefaultAlerts,
				// are created before the hub is told about them.
				if (alert.ID <= 0)
				{
					try
					{
						alert.create();
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				
				try
				{
					// ixmelixID is parsed as hexadecimal. A bad ID or state code skips the hub
					// update for that alert only.
					int deviceID = Integer.parseInt(dv.ixmelixID, 16);
					int group = Integer.parseInt(alert.deviceState.substring(2)); // skip first 2 chars and convert the rest to int
					// Unlike saveAlert, this sends every alert to the hub regardless of its
					// recipient list, and uses the current device flag.
					mgr.setAlertEnabled(house, alert.alertName, deviceID, group, dv.alertsEnabled);
				}
				catch (NumberFormatException e)
				{}				
				catch (IOException e)
				{}				
				catch (CommException e)
				{}
			}
					
			
			TheApp app = (TheApp)getApplication();
			// Runs once, after all alerts have been handled.
			app.saveSettingsToLocal();
						
		    return(null);
		}
		
		protected void onProgressUpdate(String... msg) {
            progressDlg.setMessage(msg[0]);
        }
		
        protected void onPostExecute(String result)
        {
        	// dismiss the dialog
        	try
        	{        	
        		if (progressDlg != null)
        		{
        			progressDlg.dismiss();
        			progressDlg = null;
        		}
        	}
        	catch (Exception ex)
        	{}
        	
        	if (result != null)
        	{
                Log.i("save task error", result);
        	}
        }
    }
	
	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
        setAlertStates();
	}
}
