/*
 * The last screen of the device setup wizard. It finds the new device by the id in the launching
 * intent and sets the title from the device type. It shows a congratulation message formatted with
 * the passed name. Both buttons set the wizard status to TO_ADD_DEVICE before finishing, and Done
 * also opens the favorites screen. A nested task puts the hub into linking mode for the device's
 * group, sends the link command that fits the device's engine level, and then leaves link mode on
 * a separate thread.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.util.DeviceUtil;

import com.ixmelix.ItemType;
/** * Congratulations screen in setup wizard.  */

public class WizardCongrats extends ChildActivity {
	/**
	 * Found in onCreate by the "devid" extra and null when no device matches; DeviceLinkingTask
	 * reads its group and type without a null check.
	 */
	private Device device = null;
	private DeviceLinkingTask deviceLinkTask = null;

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle, R.layout.wizard_congrats, true);

		Intent intent = getIntent();
		// DOOR_SENSOR is used when the intent has no device type.
		int deviceType = intent.getIntExtra("devtype", ItemType.DOOR_SENSOR);
		String deviceID = intent.getStringExtra("devid");

		Account account = ((TheApp)getApplication()).getAccount();
		House house = account.getHouse(null);
		device = house.devices.findDeviceByiid(deviceID);

		initData(deviceType);

		String msg = String.format(getString(R.string.congratsMsg), intent.getStringExtra("name"));
		TextView text = (TextView)findViewById(R.id.bodyText);
		text.setText(msg);

		Button buttNext = (Button)findViewById(R.id.btnDone);
		buttNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TheApp theApp = (TheApp)getApplication();
				// WizardAlertTest starts this screen for a result and finishes itself when it sees
				// this status, so both of those screens close together.
				theApp.setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				startActivity(new Intent(WizardCongrats.this, ViewFavorites.class));
				finish();
			}
		});
		
		Button buttExit = (Button)findViewById(R.id.btnToAddDevice);
		buttExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public void onResume() {
		super.onResume();
	}

	/**
	 * A device type with no case leaves the activity title unchanged.
	 */
	private void initData(int deviceType) {
		switch (deviceType) {
		case ItemType.LEAK_SENSOR:
			setTitle(getString(R.string.setupLeak));
			break;

		case ItemType.OPEN_CLOSE_SENSOR:
			setTitle(getString(R.string.setupOpenClose));
			break;

		case ItemType.PLUGIN_MODULE:
			setTitle(getString(R.string.setupPluginMod));
			break;

		case ItemType.WIREDIN_DEVICE:
			setTitle(getString(R.string.setupWiredIn));
			break;

		case ItemType.SMOKE_SENSOR:
			setTitle(getString(R.string.setupSmoke));
			break;
		
		case ItemType.THERMOSTAT:
			setTitle(getString(R.string.setupThermostat));
			break;
			
		case ItemType.IO_LINC:
			setTitle(getString(R.string.setupIOLinc));
			break;

		case ItemType.LED_BULB:
			setTitle(getString(R.string.setupLEDBulb));
			break;
			
		case ItemType.RANGE_EXT:
			setTitle(getString(R.string.setupRangeExt));
			break;
			
		case ItemType.DOOR_SENSOR:
			setTitle(getString(R.string.setupDoor));
			break;
		}
	}


	private void exitLinking()
	{		
		// The hub command runs off the UI thread; a CommException is only logged.
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try {
					House house = Account.getInstance().getHouse(null);
					SmartLincCommandFactory.exitLinkMode(house);
				} catch (CommException ce) {
					Log.e("exit linking mode", ce.toString());
				}
			}

		});
		t.start();
	}

	private class DeviceLinkingTask extends AsyncTask<Void, Integer, Device>
	{	
		private ProgressDialog progressDialog = null;
		
		@Override
		protected void onPreExecute()
		{
		    progressDialog = new ProgressDialog(WizardCongrats.this);
		    progressDialog.setMessage("Finalizing Setup. Please wait...");
		    progressDialog.setCancelable(false);
		    
		    // Only a thermostat with a group above 0 shows the progress dialog, and any other
		    // device links without one.
		    if ((device.group > 0 && device.deviceType == ItemType.THERMOSTAT) && device.deviceType != ItemType.RANGE_EXT)
				progressDialog.show();
		}
		
		@Override
		protected Device doInBackground(Void... params)
		{
			Device linkedDevice = null;
			TheApp theApp = (TheApp)getApplication();
			House house = theApp.getAccount().getHouse(null);
			System.out.println("Device Group ==> " + String.valueOf(device.group));
			
			// thermostat without a group: nothing to link
			if (device.group <= 0 && device.deviceType != ItemType.SMOKE_SENSOR && device.deviceType == ItemType.THERMOSTAT && device.deviceType != ItemType.RANGE_EXT)
			{
				device.failedAdding = false;
			}
			else	// put the hub and the device into linking mode
			{
				SmartLincManager mgr = SmartLincManager.getInstance();
				try
				{							
					// Any earlier link mode is left first, and then the hub enters link mode for
					// this device's group.
					SmartLincCommandFactory.exitLinkMode(house);
						
					SmartLincCommandFactory.enterLinkMode(house, device.group);

					int engineLevel = DeviceUtil.getIxmelixEngineLevel(device, false);
						
					// Engine levels 0 and 2 get the extended enter-linking command and level 1 the
					// standard one. Any other level sends nothing but is still marked as added.
					switch (engineLevel)
			        {
			        	case 0:
						case 2:
						{
							CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.DeviceExtendedEnterLinkingMode, device.ixmelixID, "");
							mgr.sendCommand(house, cmdInfo, true, false);
							break;
						}
						
						case 1:
						{
							CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.DeviceEnterLinkingMode, device.ixmelixID, "");
							mgr.sendCommand(house, cmdInfo, true, false);
							break;
						}
					}
				}
				catch (CommException ce)
				{
					// A failed command is only logged, and the device is still marked as added and
					// returned.
					Log.e("LinkingTask - Exception", ce.getMessage());
				}
				device.failedAdding = false;
				linkedDevice = device;
			}
			return linkedDevice;
		}

		@Override
		protected void onPostExecute(Device result)
		{		
			// kill the link mode
			exitLinking();
			
			// Link mode is ended whatever the result, even null, and then the dialog, if one was
			// created, is closed.
			if (progressDialog != null)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
}
