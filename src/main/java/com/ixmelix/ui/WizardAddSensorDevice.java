/*
 * Offers three sensor buttons, and each passes its own devtype code to openActivity. openActivity
 * clears the wizard status and starts WizardAddDeviceIntro with that code. When a started screen
 * returns, a status of EXIT finishes this screen too, so an exit moves back up the wizard stack;
 * any other status is reset to NONE.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import com.ixmelix.ItemType;
public class WizardAddSensorDevice extends ChildActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_add_sensor_device, true);

        ImageButton addOpenCloseSensor = (ImageButton)findViewById(R.id.addOpenCloseSensor);
        addOpenCloseSensor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(5);
			}
		});

        ImageButton addMotionSensor = (ImageButton)findViewById(R.id.addMotionSensor);
        addMotionSensor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(6);
			}
		});

        ImageButton addIOLinc = (ImageButton)findViewById(R.id.addIOLinc);
        addIOLinc.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(11);
			}
		});
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The child screen sets EXIT to end the whole wizard, and this screen then closes as well.
		if( ((TheApp)getApplication()).getWizardStatus() == WizardStatus.EXIT ) {
			finish();
		}
		else {
			((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
		}
	}
	
	private void openActivity(int deviceType) {
		((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
		
		// Devtype 0 goes to WizardAddIxmelix, but no button here passes 0.
		if( deviceType == ItemType.DEFAULT_DEVICE ) {
			Intent intent = new Intent(WizardAddSensorDevice.this, WizardAddIxmelix.class);
	        startActivityForResult(intent, 0);
		}
		else {
			// The devtype extra tells the intro screen which kind of device it is adding.
			Intent intent = new Intent(WizardAddSensorDevice.this, WizardAddDeviceIntro.class);
	        intent.putExtra("devtype", deviceType);
	        startActivityForResult(intent, 0);
		}
	}
}
