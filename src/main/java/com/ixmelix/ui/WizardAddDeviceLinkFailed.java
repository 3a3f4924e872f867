/*
 * Shows the "device not found" step of the add-device wizard for the device type passed in the
 * "devtype" extra, filling the title, header and body text to match that type. Next opens the
 * signal-test failure screen for the same type and waits for it to return; on return, the app-wide
 * wizard status decides whether this screen closes too, so the wizard can unwind.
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
public class WizardAddDeviceLinkFailed extends ChildActivity {

	/**
	 * Kept as a field so the click handler can pass the same type on to the next screen.
	 */
	private int deviceType;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_add_device_link_failed, true);
        
		// A missing extra falls back to the door sensor texts.
		deviceType = this.getIntent().getIntExtra("devtype", ItemType.DOOR_SENSOR);
		initData(deviceType);
		
        Button buttNext = (Button) findViewById(R.id.btnNext);
        buttNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Start signal test - uses activity result
        		Intent intent = new Intent(WizardAddDeviceLinkFailed.this, WizardSignalTestFailed.class);
        		intent.putExtra("devtype", deviceType);
        		// The request code 0 is not checked on return; only the wizard status read there
        		// matters.
        		startActivityForResult(intent, 0);
            }
        });
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);

    	// abandon current wizard
    	int wizStatus = ((TheApp) getApplication()).getWizardStatus();
    	// Any of these three statuses closes this step as well; any other status leaves it on
    	// screen so the user can press Next again.
    	if (wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.RE_TEST || wizStatus == WizardStatus.TO_ADD_DEVICE)
    		finish();
	}
	
	/**
	 * Each case sets the title and two texts for one type; a type with no case leaves the title
	 * and the layout's own header and body text unchanged.
	 */
	private void initData(int deviceType) {
		TextView header = (TextView) findViewById(R.id.header);
		TextView bodyText = (TextView) findViewById(R.id.bodyText);
	
		switch (deviceType) {
		case ItemType.DOOR_SENSOR:
			setTitle(getString(R.string.setupDoor));
			header.setText(R.string.searchDoorFailed);
			bodyText.setText(R.string.searchDoorFailedMsg);
			break;
		case ItemType.RANGE_EXT:
			setTitle(getString(R.string.setupRangeExt));
			header.setText(R.string.searchRangeExtFailed);
			bodyText.setText(R.string.searchRangeExtFailedMsg);
			break;
		case ItemType.MOTION_SENSOR:
			setTitle(getString(R.string.setupMotion));
			header.setText(R.string.searchMotionFailed);
			bodyText.setText(R.string.searchMotionFailedMsg);
			break;
		case ItemType.LEAK_SENSOR:
			setTitle(getString(R.string.setupLeak));
			header.setText(R.string.searchLeakFailed);
			bodyText.setText(R.string.searchLeakFailedMsg);
			break;
		case ItemType.SMOKE_SENSOR:
			setTitle(getString(R.string.setupSmoke));
			header.setText(R.string.searchSmokeFailed);
			bodyText.setText(R.string.searchSmokeFailedMsg);
			break;
		case ItemType.WIREDIN_DEVICE:
			setTitle(getString(R.string.setupWiredIn));
			header.setText(R.string.searchWiredInFailed);
			bodyText.setText(R.string.searchWiredInFailedMsg);
			break;
		case ItemType.OPEN_CLOSE_SENSOR:
			setTitle(getString(R.string.setupOpenClose));
			header.setText(R.string.searchOpenCloseFailed);
			bodyText.setText(R.string.searchOpenCloseFailedMsg);
			break;
		case ItemType.PLUGIN_MODULE:
			setTitle(getString(R.string.setupPluginMod));
			header.setText(R.string.searchPluginModFailed);
			bodyText.setText(R.string.searchPluginModFailedMsg);
			break;
		case ItemType.LED_BULB:	
			setTitle(getString(R.string.setupLEDBulb));
			header.setText(R.string.searchLEDBulbFailed);
			bodyText.setText(R.string.searchLEDBulbFailedMsg);
			break;
		case ItemType.THERMOSTAT:
			setTitle(getString(R.string.setupThermostat));
			header.setText(R.string.searchThermostatFailed);
			bodyText.setText(R.string.searchThermostatFailedMsg);
			break;
		case ItemType.IO_LINC:
			setTitle(getString(R.string.setupIOLinc));
			header.setText(R.string.searchIOLincFailed);
			bodyText.setText(R.string.searchIOLincFailedMsg);
			break;
        }
	}
}
