/*
 * Turns the Nest structures and thermostats JSON extras into Device objects for the current house.
 * It drops those whose serial number a Nest thermostat in the house already has, and lists the
 * rest with check boxes. On Next, each checked device is flagged and added to the house's pending
 * devices. WizardControlThermostats is then started with the same access token.
 */
package com.ixmelix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.NestCommManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user pick which of the Nest account's thermostats to add, when there are several. Those
 * already in the house are left out; the chosen ones become pending devices, which
 * WizardControlThermostats shows and saves.
 */
public class WizardNestSelectThermostat extends ChildActivity {
	/**
	 * Passed on unchanged to WizardControlThermostats.
	 */
	private String accessToken = null;
	/**
	 * Filled in step with the names shown, so list row i is always listDevices.get(i).
	 */
	private ArrayList<Device> listDevices = new ArrayList<Device>();
	private ListView listView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_nest_select_thermostat, true);

		Intent intent = getIntent();
		accessToken = intent.getStringExtra("accessToken");
		// The same house gets the pending devices on Next.
		final House house = ((TheApp)getApplication()).getAccount().getHouse(null);

		ArrayList<Device> nestDevices = new ArrayList<Device>();
		// A JSONException is only logged; the screen goes on with whatever nestDevices then holds.
		try {
			new NestCommManager().GetDevices(nestDevices, house, new JSONObject(intent.getStringExtra("jsonStructures")),
					new JSONObject(intent.getStringExtra("jsonThermostats")), accessToken);
		} catch (JSONException e) {
			Log.e("WizardNestSelectThermostat", e.toString());
		}

		ArrayList<String> names = new ArrayList<String>();
		for( Device dev : nestDevices ) {
			if( !isInHouse(house, dev) ) {
				listDevices.add(dev);
				names.add(dev.deviceName);
			}
		}

		listView = (ListView)findViewById(R.id.thermostatList);
		// Several thermostats can be checked at once.
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names));

		Button buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int count = 0;
				// Unchecked or untouched rows read false here, so only checked rows are added.
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for( int i=0; i<listDevices.size(); i++ ) {
					if( checked.get(i) ) {
						// Set up as WizardAddSelectThermostat sets up a single new thermostat
						Device device = listDevices.get(i);
						// These are the same flags WizardAddSelectThermostat gives a single
						// thermostat.
						device.humidity = true;
						device.favorite = true;
						device.selected = true;
						house.devicesPending.add(device);
						count++;
					}
				}

				// With nothing checked, a message is shown and the screen stays.
				if( count == 0 ) {
					showMessage(getString(R.string.nestSelectNone));
				}
				else {
					Intent intent = new Intent(WizardNestSelectThermostat.this, WizardControlThermostats.class);
					intent.putExtra("accessToken", accessToken);
					startActivityForResult(intent, 0);
				}
			}
		});
	}

	/**
	 * Only Nest thermostats in the house count as matches. compareTo == 0 is exact, case-sensitive
	 * equality of serial numbers.
	 */
	private boolean isInHouse(House house, Device devNew) {
		for( Device dev : house.devices ) {
			if( dev.isNestThermostat() && dev.serialNumber.compareTo(devNew.serialNumber) == 0 ) {
				return true;
			}
		}
		return false;
	}
}
