package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * First step of the add-device wizard: the kinds of device that can be added. Sensors, thermostats,
 * Sonos players and other devices have their own setup screens; the rest open the device intro
 * with their devtype (the camera's intro leads on to the camera search).
 */
public class WizardAddDevice extends ChildActivity {
	/**
	 * introButtons and introTypes are paired by index and must keep the same length and order; for
	 * example addPluginModule opens the intro with devtype 10.
	 */
	private static final int[] introButtons = { R.id.addPluginModule, R.id.addWiredIn, R.id.addLEDBulb,
		R.id.addRangeExtender, R.id.addLeakSensor, R.id.addDoorSensor, R.id.addSmokeSensor, R.id.addCamera };
	private static final int[] introTypes = { 10, 7, 8, 12, 1, 2, 3, 4 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_add_device, true);

		for (int i = 0; i < introButtons.length; i++) {
			// Copied into a final local so each listener keeps its own type.
			final int deviceType = introTypes[i];
			findViewById(introButtons[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(WizardAddDevice.this, WizardAddDeviceIntro.class);
					intent.putExtra("devtype", deviceType);
					openActivity(intent);
				}
			});
		}
		setTarget(R.id.addSensor, WizardAddSensorDevice.class);
		setTarget(R.id.addThermostat, WizardAddSelectThermostat.class);
		setTarget(R.id.addSonos, WizardAddSonosDevice.class);
		setTarget(R.id.addOther, WizardAddIxmelix.class);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Status 1 means a child screen finished the wizard, so this screen closes too; any other
		// value (4: back to the device list) resets it to 0.
		if( ((TheApp)getApplication()).getWizardStatus() == WizardStatus.EXIT ) {
			finish();
		}
		else {
			((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
		}
	}

	private void setTarget(int buttonId, final Class<?> screen) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openActivity(new Intent(WizardAddDevice.this, screen));
			}
		});
	}

	private void openActivity(Intent intent) {
		((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
		startActivityForResult(intent, 0);
	}
}
