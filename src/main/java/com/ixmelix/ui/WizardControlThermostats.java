package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.ui.thermostat.ThermostatControl;

import java.util.ArrayList;

/**
 * Shows the thermostats just chosen (the house's pending devices), one WizardControlThermostat page
 * each, so they can be tried out. Done saves them to the cloud and the house and returns to the
 * add-device list. Leaving the screen drops the pending list.
 */
public class WizardControlThermostats extends ChildActivity {
	private House house = null;
	private ArrayList<Device> thermostats = new ArrayList<Device>();
	private ArrayList<WizardControlThermostat> pages = new ArrayList<WizardControlThermostat>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wizard_control_thermostats, true);

		house = ((TheApp)getApplication()).getAccount().getHouse(null);
		// Only the selected pending devices are shown. The lists stay in step: pages.get(i)
		// controls thermostats.get(i).
		for( Device device : house.devicesPending ) {
			if( device.selected ) {
				thermostats.add(device);
				pages.add(new WizardControlThermostat(this, device));
			}
		}

		ViewPager pager = (ViewPager)findViewById(R.id.viewPager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page is its own view, so instantiateItem returns the view itself as the key
				// object.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(pages.get(position));
				return pages.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The page is only detached. The pages list keeps it, so the same view is added
				// again when it comes back.
				container.removeView((View)object);
			}
		});

		findViewById(R.id.btnDone).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				save();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Monitoring is stopped on every page, including those the pager has detached.
		for( WizardControlThermostat page : pages ) {
			((ThermostatControl)page.findViewById(R.id.thermostat_control)).stopMonitoring();
		}
		// The pending list is dropped only when leaving for good, not when the activity is rebuilt
		// after a configuration change.
		if( isFinishing() ) {
			house.devicesPending.clear();
		}
		super.onDestroy();
	}

	/**
	 * Creates the thermostats in the cloud (updates those a failed try already created), adds each
	 * created one to the house, then goes back to the add-device list.
	 */
	private void save() {
		SaveWebDataItemTask saveTask = new SaveWebDataItemTask() {
			ProgressDialog progressDlg = null;

			@Override
			protected void onPreExecute() {
				progressDlg = new ProgressDialog(WizardControlThermostats.this);
				progressDlg.setCancelable(false);
				progressDlg.show();
				progressDlg.setMessage("Adding thermostats...");
			}

			@Override
			protected void onPostExecute(String result) {
				if( progressDlg != null ) {
					progressDlg.dismiss();
					progressDlg = null;
				}

				// A thermostat the cloud created has its ID; one without it failed
				boolean saved = true;
				for( Device device : thermostats ) {
					// A device with no positive ID failed to save. The loop goes on, so the saved
					// ones are still added.
					if( device.ID <= 0 ) {
						saved = false;
					}
					else if( !house.devices.contains(device) ) {
						house.devices.add(device);
					}
				}
				((TheApp)getApplication()).saveSettingsToLocal();

				if( !saved ) {
					showMessage("Unable to add the thermostats. Please try again.");
				}
				else {
					Intent intent = new Intent(WizardControlThermostats.this, WizardAddDevice.class);
					// CLEAR_TOP returns to the existing add-device list and closes the screens
					// above it.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
			}
		};
		// Every thermostat is sent again on a retry, including ones an earlier try already
		// created.
		saveTask.execute(thermostats.toArray(new WebDataItem[thermostats.size()]));
	}
}
