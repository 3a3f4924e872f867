package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
/**
 * This screen is called to allow the user to trigger a test of the wizard.
 */
public class WizardAlertTest extends ChildActivity {
    private String deviceID;
    private String deviceName;
    private Device device = null;
    private int deviceType;

    public void onCreate(Bundle icicle) {
        super.onCreate(icicle, R.layout.wizard_alert_test, true);
        Button buttNext = (Button)findViewById(R.id.btnNext);
        buttNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Intent intent;

            	// Type 5 goes to a video screen before completion; all other types go straight to
            	// the congratulations screen.
            	if (deviceType == ItemType.OPEN_CLOSE_SENSOR) {
            		intent = new Intent(WizardAlertTest.this, WizardAddDoorSensorSuccessVideo.class);
            	} else {
            		intent = new Intent(WizardAlertTest.this, WizardCongrats.class);
            	}

            	//region Start Default Thermostat Timer if appropriate
            	if(device.devCat == 5) {
            		// Start the timer if either the default thermostat hasn't been set yet
            		// or if we just ADDED the default thermostat.  Change this to an existing thermostat
            		// will not start the timer
            		if((device.house.getDefaultThermostat() == null) || (device == device.house.getDefaultThermostat()))
            		{
                        // Start a timer to update default thermostat location info
                        TheApp theApp = (TheApp)getApplication();
                        theApp.startDefaultThermostatUpdateTimer();
            		}
            	}
            	//endregion
            	
            	intent.putExtra("devtype", deviceType);
                intent.putExtra("devid", deviceID);
                intent.putExtra("name", deviceName);
        		// Started for a result so onActivityResult can decide whether this screen should
        		// also close.
        		startActivityForResult(intent, 0);
            }
        });
        Button buttBack = (Button)findViewById(R.id.btnBack);
        buttBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * This method will be called when our sub-activity is done.
     *
     * @param requestCode The original request code as given to startActivity().
     * @param resultCode From sub-activity, either RESULT_OK or RESULT_CANCELED.
     * @param data From sub-activity, as per normal.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        TheApp theApp = (TheApp)getApplication();
        int wizStatus = theApp.getWizardStatus();
        // Leave this screen too for these wizard states
        if ((wizStatus == WizardStatus.EXIT) ||
            (wizStatus == WizardStatus.RE_TEST) ||
            (wizStatus == WizardStatus.TO_ADD_DEVICE)) {
            finish();
        }
    }

    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Missing extra defaults to 1, which takes the first branch's titles.
        deviceType = intent.getIntExtra("devtype", ItemType.LEAK_SENSOR);
        TextView header = (TextView)findViewById(R.id.header);
        TextView testMsg = (TextView)findViewById(R.id.testMessage);

        // Unlisted types keep an empty header and the layout's own title.
        String headerStr = "";
        if (deviceType == ItemType.LEAK_SENSOR) {
            setTitle(R.string.setupLeak);
            headerStr = getString(R.string.testAlertHeader);
        } else if (deviceType == ItemType.SMOKE_SENSOR) {
            setTitle(R.string.setupSmoke);
            headerStr = getString(R.string.testSmokeHeader);
            testMsg.setText(getString(R.string.testAlertMsgSmoke));
        } else if (deviceType == ItemType.OPEN_CLOSE_SENSOR) {
        	setTitle(R.string.setupOpenClose);
        	headerStr = getString(R.string.testAlertHeader);
        } else if (deviceType == ItemType.IO_LINC) {
        	setTitle(R.string.setupIOLinc);
        	headerStr = getString(R.string.testAlertHeader);
        } else if (deviceType == ItemType.PLUGIN_MODULE) {
        	setTitle(R.string.setupPluginMod);
        	headerStr = getString(R.string.testAlertHeader);
        } else if (deviceType == ItemType.THERMOSTAT) {
        	setTitle(R.string.setupThermostat);
        	headerStr = getString(R.string.testAlertHeader);
        } else if (deviceType == ItemType.WIREDIN_DEVICE) {
        	setTitle(R.string.setupWiredIn);
        	headerStr = getString(R.string.testAlertHeader);
		}
        // Read in onResume rather than onCreate, so the Next handler sees values from the latest
        // intent read.
        deviceID = intent.getStringExtra("devid");
        device = ((TheApp)getApplication()).getAccount().getHouse(null).getDevice(deviceID);
        if (device != null) {
            deviceName = device.deviceName;
            if (deviceType != ItemType.DEFAULT_DEVICE) {
                // headerStr is a format string expecting the device name; type 0 never reaches a
                // format branch and is shown as is.
                header.setText(String.format(headerStr,deviceName));
            } else {
                header.setText(headerStr);
            }
        }
    }
}
