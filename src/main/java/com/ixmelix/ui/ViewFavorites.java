package com.ixmelix.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.DeleteTask;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.Room;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.util.ArrayList;

/**
 * The favorites tab, the first screen after login: the members of the house's favorites room.
 * After login it offers the add-device wizard to a house without devices ("wizard") and the
 * removal of Nest thermostats added by an older version ("removeOldNestThermostats").
 */
public class ViewFavorites extends ItemsTabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.view_checkin, true);

		tabID = 5;
		tabFavorites.setSelected(true);

		// Only on a fresh start, so the prompts are not asked again when the screen is recreated
		// from saved state.
		if (savedInstanceState == null) {
			if (getIntent().getBooleanExtra("removeOldNestThermostats", false)) {
				ask(R.string.removeOldNest, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						removeOldNestThermostats();
					}
				});
			}
			// The two extras are checked independently, so with both set both dialogs open at
			// once.
			if (getIntent().getBooleanExtra("wizard", false)) {
				ask(R.string.noDevicesYet, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(ViewFavorites.this, WizardAddDevice.class));
					}
				});
			}
		}
	}

	@Override
	protected void loadItems() {
		// Devices are added first, then scenes, then cameras.
		Room favorites = house.getFavoritesRoom();
		for (Device device : favorites.devices) {
			addDevice(device);
		}
		for (Scene scene : favorites.scenes) {
			addScene(scene);
		}
		for (Camera camera : favorites.cameras) {
			addCamera(camera);
		}
	}

	@Override
	protected int getEditThisLabel() {
		return R.string.editRooms;
	}

	@Override
	protected void onEditThis() {
		((TheApp)getApplication()).trackEvent("MENU", "Edit This - Favorites");
		Intent intent = new Intent(this, EditRoom.class);
		// fromTab tells EditRoom which tab opened it.
		intent.putExtra("fromTab", tabID);
		startActivity(intent);
	}

	/**
	 * No only dismisses the dialog; onYes runs only on Yes.
	 */
	private void ask(int message, DialogInterface.OnClickListener onYes) {
		new AlertDialog.Builder(this)
			.setTitle(R.string.app_name)
			.setMessage(message)
			.setPositiveButton(R.string.yes, onYes)
			.setNegativeButton(R.string.no, null)
			.show();
	}

	/**
	 * Deletes the Nest thermostats that lack the property (27) later versions store with them, so
	 * they can be added again.
	 */
	private void removeOldNestThermostats() {
		ArrayList<Device> oldNests = new ArrayList<Device>();
		for (Device device : house.devices) {
			if (device.isNestThermostat() && device.findExtPropertyByKey(27) == null) {
				oldNests.add(device);
			}
		}

		// Runs even when no old thermostat is found; the settings are still saved locally and the
		// list refreshed.
		new DeleteTask() {
			@Override
			protected void onPostExecute(String result) {
				((TheApp)getApplication()).saveSettingsToLocal();
				refreshItems();
			}
		}.execute(oldNests.toArray(new Device[oldNests.size()]));
	}
}
