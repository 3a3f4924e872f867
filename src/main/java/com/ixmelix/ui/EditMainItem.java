package com.ixmelix.ui;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.ixmelix3.R;

/**
 * Picks the house's main camera or main thermostat ("header" "Main Camera" or "Main Thermostat",
 * "hubiid" the house); the choice is saved in the cloud as the house preference.
 */
public class EditMainItem extends NavBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_item_list, true);
		selectSettings();

		String header = getIntent().getStringExtra("header");
		final boolean isCamera = header != null && header.contains("Camera");
		House house = Account.getInstance().getHouse(getIntent().getStringExtra("hubiid"));
		((TextView)findViewById(R.id.header)).setText(header);

		RadioGroup group = new RadioGroup(this);
		if (isCamera) {
			Camera main = house.getDefaultCamera();
			for (Camera camera : house.cameras)
				addChoice(group, camera.ID, camera.cameraName, camera == main);
		} else {
			Device main = house.getDefaultThermostat();
			for (Device device : house.devices)
				if (device.devCat == 5 || device.isNestThermostat())
					addChoice(group, device.ID, device.deviceName, device == main);
		}
		((LinearLayout)findViewById(R.id.itemLayout)).addView(group);

		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (isCamera)
					House.preferences.defaultCameraID = checkedId;
				else
					House.preferences.defaultThermostatID = checkedId;
				new SaveSettingsTask(EditMainItem.this, getString(R.string.pleaseWait)) {
					@Override
					protected void onSaved() {
						setResult(RESULT_OK);
						finish();
					}
				}.execute(House.preferences);
			}
		});
	}

	/**
	 * A choice whose view id is the item's ID.
	 */
	private void addChoice(RadioGroup group, int id, String name, boolean checked) {
		RadioButton button = new RadioButton(this);
		button.setId(id);
		button.setText(name);
		group.addView(button);
		button.setChecked(checked);
	}
}
