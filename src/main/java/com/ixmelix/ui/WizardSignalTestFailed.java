/*
 * Shows options after a device failed its signal test or was not found, for the device type in the
 * "devtype" extra. onCreate fills the header, shows a per-type failure message only when
 * "notFound" is true, and wires buttons that each start another wizard screen for a result, or
 * cancel by storing TO_ADD_DEVICE as the application's wizard status. The status is reset to NONE
 * during onCreate. When a child screen returns, onActivityResult reads that shared status and
 * finishes this screen on EXIT, RE_TEST or TO_ADD_DEVICE. The device type decides which of try
 * again, reposition and add extender are visible.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
public class WizardSignalTestFailed extends ChildActivity 
{
	private int deviceType;
	
	private Button buttTryAgain = null;
	private Button buttReposition = null;
	private boolean notFound = false;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, R.layout.wizard_signal_test_failed,true);
		
		// defaults to the door sensor
		deviceType = getIntent().getIntExtra("devtype", ItemType.DOOR_SENSOR);
        // The default here is DOOR_SENSOR, unlike the DEFAULT_DEVICE default in WizardReposition.
        initData(deviceType);
        
        setTitle("Add");
        
        // Defaults to false, so the failure message stays hidden unless the caller sets the extra.
        notFound = getIntent().getBooleanExtra("notFound", false);
        
        ((TextView) findViewById(R.id.failedMessage)).setVisibility(View.GONE);
        
        // The message was hidden just above; initOther is the only place it is shown again.
        if ( notFound == true )
        	initOther(deviceType);
		
		buttTryAgain = (Button) findViewById(R.id.btnTryAgain);
		buttTryAgain.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", getString(R.string.tryAgain));
				
				// Every child is started for a result so that onActivityResult runs when it
				// returns and can check the wizard status.
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardAddDeviceIntro.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		buttReposition = (Button) findViewById(R.id.btnRepostion);
		buttReposition.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Reposition");
				
				// WizardReposition stores RE_TEST when its retest completes, which makes this
				// screen finish as well.
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardReposition.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttAddExtender = (Button) findViewById(R.id.btnAddExtender);
		buttAddExtender.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Add Range Extender");
				
				Intent intent = new Intent(WizardSignalTestFailed.this, WizardAddExtender.class);
	            intent.putExtra("devtype", deviceType);
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttContactSupport = (Button) findViewById(R.id.btnHelp);
		buttContactSupport.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Get Help");
				
				// The support page address goes in the "url" extra for the web viewer.
				Intent intent = new Intent(WizardSignalTestFailed.this, WebViewer.class);
	            intent.putExtra("url", "http://support.example/apf/customer-support.html");
	            startActivityForResult(intent, 0);
	          }
		});
		
		Button buttCancel = (Button) findViewById(R.id.btnCancel);
		buttCancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				((TheApp) getApplication()).trackEvent("ADD DEVICES", "Cancel");
				((TheApp) getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);
				finish();
			}
		});
		
		((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
		
		// Button visibility by type: a range extender shows only try again among the three, the
		// five listed device types hide reposition but keep add extender and show try again, and
		// all others, such as a leak sensor, hide try again and keep reposition and add extender.
		if ( deviceType == ItemType.RANGE_EXT ) // range extender
		{
			buttReposition.setVisibility(View.GONE);
			buttAddExtender.setVisibility(View.GONE);
			buttTryAgain.setVisibility(View.VISIBLE);
		}
		// I/O linc, LED bulb, thermostat, plug-in module, wired-in device
		else if ( ( deviceType == ItemType.IO_LINC ) ||
				  ( deviceType == ItemType.LED_BULB )	||
				  ( deviceType == ItemType.THERMOSTAT ) ||
				  ( deviceType == ItemType.PLUGIN_MODULE ) ||
				  ( deviceType == ItemType.WIREDIN_DEVICE) )
		{
			buttReposition.setVisibility(View.GONE);
			buttTryAgain.setVisibility(View.VISIBLE);
		}
		else
		{
			buttTryAgain.setVisibility(View.GONE);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Read after every child returns; any value other than the three below, such as NONE after
		// a plain back press, keeps this screen open.
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
		
		if ( (wizStatus == WizardStatus.EXIT) || (wizStatus == WizardStatus.RE_TEST)
				||  (wizStatus == WizardStatus.TO_ADD_DEVICE) )
		{
			finish();
		}
    }
	
	/**
	 * Sets only the header text; a type outside these cases leaves the layout's header unchanged.
	 */
	private void initData(int deviceType)
	{
		switch (deviceType) 
		{
			case ItemType.DEFAULT_DEVICE:
				setHeader(getString(R.string.otherDevice));
				break;
			case ItemType.LEAK_SENSOR:
				setHeader(getString(R.string.leakSensor));
				break;
			case ItemType.DOOR_SENSOR:
				setHeader(getString(R.string.doorSensor));
				break;
			case ItemType.MOTION_SENSOR:
				setHeader(getString(R.string.motionSensor));
				break;
			case ItemType.OPEN_CLOSE_SENSOR:
				setHeader(getString(R.string.opencloseSensor));
				break;
			case ItemType.SMOKE_SENSOR:
				setHeader(getString(R.string.smokeSensor));
				break;
			case ItemType.IO_LINC:
				setHeader(getString(R.string.ioLinc));
				break;
			case ItemType.LED_BULB:
				setHeader(getString(R.string.ledBulb));
				break;
			case ItemType.PLUGIN_MODULE:
				setHeader(getString(R.string.pluginModule));
				break;
			case ItemType.WIREDIN_DEVICE:
				setHeader(getString(R.string.wiredinDevice));
				break;
			case ItemType.THERMOSTAT:
				setHeader(getString(R.string.thermostat));
				break;
			case ItemType.RANGE_EXT:
				setHeader(getString(R.string.rangeExtender));
				break;
			default:
				break;
		}
	}
	
	/**
	 * Shows the failedMessage view with the failedAdd text and puts the per-type search failure
	 * text into the separate failMessage view; DEFAULT_DEVICE has no case and leaves that body
	 * text unchanged.
	 */
	private void initOther(int deviceType)
	{
		TextView bodyText = (TextView) findViewById(R.id.failMessage);
		
		((TextView) findViewById(R.id.failedMessage)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.failedMessage)).setText(R.string.failedAdd);
		
		switch (deviceType)
		{
		case ItemType.DOOR_SENSOR:
			bodyText.setText(R.string.searchDoorFailedMsg);
			break;
		case ItemType.LEAK_SENSOR:
			bodyText.setText(R.string.searchLeakFailedMsg);
			break;
		case ItemType.MOTION_SENSOR:
			bodyText.setText(R.string.searchMotionFailedMsg);
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			bodyText.setText(R.string.searchOpenCloseFailedMsg);
			break;
		case ItemType.SMOKE_SENSOR:
			bodyText.setText(R.string.searchSmokeFailedMsg);
			break;
		case ItemType.IO_LINC:
			bodyText.setText(R.string.searchIOLincFailedMsg);
			break;
		case ItemType.LED_BULB:
			bodyText.setText(R.string.searchLEDBulbFailedMsg);
			break;
		case ItemType.PLUGIN_MODULE:
			bodyText.setText(R.string.searchPluginModFailedMsg);
			break;
		case ItemType.WIREDIN_DEVICE:
			bodyText.setText(R.string.searchWiredInFailedMsg);
			break;
		case ItemType.THERMOSTAT:
			bodyText.setText(R.string.searchThermostatFailedMsg);
			break;
		case ItemType.RANGE_EXT:
			bodyText.setText(R.string.searchRangeExtFailedMsg);
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Writes the device header shown above the options.
	 */
	private void setHeader(String title)
	{
		((TextView) findViewById(R.id.deviceType)).setText(title);
	}
}
