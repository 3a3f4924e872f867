package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

/**
 * The settings tab's list ("Edit General" in the screens' settings menus): each row opens the
 * screen for the house, the devices, scenes and rooms, the schedules, adding a device, or about.
 */
public class EditGeneral extends NavBarActivity implements View.OnClickListener {

	private static final int[] rows = { R.id.houseRow, R.id.devicesRow, R.id.scenesRow, R.id.roomsRow,
		R.id.schedulesRow, R.id.addDeviceRow, R.id.aboutRow };
	private static final Class<?>[] screens = { EditHouse.class, ViewDevices.class, ViewScenes.class,
		ViewRooms.class, EditSchedules.class, WizardAddDevice.class, EditAbout.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.edit_general, true);
		selectSettings();
		setTitle(R.string.editGeneral);

		for (int row : rows)
			findViewById(row).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/EditGeneral");
	}

	public void onClick(View v) {
		for (int i = 0; i < rows.length; i++) {
			if (v.getId() == rows[i]) {
				Intent intent = new Intent(this, screens[i]);
				intent.putExtra("fromTab", tabID);
				startActivity(intent);
			}
		}
	}
}
