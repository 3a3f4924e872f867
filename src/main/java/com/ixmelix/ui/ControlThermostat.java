/*
 * Shows a thermostat control for one device of the first house, picked by the "iid" intent extra,
 * and finishes when the house or the device cannot be found. onCreate binds the device to
 * ThermostatControl and builds a two-item quick-action menu, which the settings tab opens to edit
 * this device or the general settings. onActivityResult closes the screen after a delete. For
 * request code 101 carrying an access token, it stores the token, records it on the device, saves
 * the device in a background task and rebinds the control.
 */
package com.ixmelix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceExtProperty;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.nest.API.AccessToken;
import com.ixmelix.nest.API.NestRESTAPI;
import com.ixmelix.nest.AuthManager;
import com.ixmelix.ui.thermostat.ThermostatControl;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class ControlThermostat extends NavBarActivity {

	private House house = null;
	private ThermostatControl control = null;
	private TextView deviceNameTextView = null;
	private QuickAction quickAction = null;
	private Device device = null;
	/**
	 * Set from the "addNestDevice" extra; it only matters in onCreate, and only for devices where
	 * isNestThermostat is true.
	 */
	private boolean bAddNestWizard = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.thermostat, true);
		tabID = 6;

		control = (ThermostatControl) findViewById(R.id.thermostat_control);
		deviceNameTextView = (TextView) findViewById(R.id.deviceNameTextView);
		House house = Account.getInstance().getHouse(null); // grab first house
		
		// Get our context:
		Intent intent = getIntent();
		String deviceId = intent.getStringExtra("iid");
		bAddNestWizard = intent.getBooleanExtra("addNestDevice", false);
		// A missing house or an id that matches no device ends the screen here, before any view is
		// bound to a device.
		if (house == null) {
			finish();
		} else {
			device = house.getDevice(deviceId);
			if (device == null) {
				finish();
			} else {
				// Only these devices get the home/away button, which is made visible and handed to
				// the control; a layout without that view skips both steps.
				if (device.isNestThermostat()) {
					Button btnHomeAway = (Button)findViewById(R.id.therm_home_away_button);
					if (btnHomeAway != null) {
						btnHomeAway.setVisibility(View.VISIBLE);
						control.setHomeAwayButton(btnHomeAway);
					}
					if (bAddNestWizard) {
						showDoneButton();
						findViewById(R.id.navbar).setVisibility(View.GONE);
					}
				}

				deviceNameTextView.setText(device.deviceName);

				// Ids 1 and 2 are what the click listener below tests; any id other than 1 falls
				// to the Edit General branch.
				ActionItem editThis = new ActionItem(1,
						getString(R.string.editThis));
				ActionItem editGeneral = new ActionItem(2,
						getString(R.string.editGeneral));

				quickAction = new QuickAction(this, QuickAction.VERTICAL);
				quickAction.addActionItem(editThis);
				quickAction.addActionItem(editGeneral);

				quickAction
						.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
							@Override
							public void onItemClick(QuickAction source,
									int pos, int actionId) {
								if (actionId == 1) {
									((TheApp) getApplication()).trackEvent(
											"MENU", "Edit This - Thermostat");
									Intent intent = new Intent(
											ControlThermostat.this,
											EditDevice.class);
									intent.putExtra("iid", device.ixmelixID);
									intent.putExtra("serialnumber",
											device.serialNumber);
									startActivityForResult(intent, 0);
								} else { // actionId == 2
									((TheApp) getApplication()).trackEvent(
											"MENU", "Edit Settings");
									startActivityForResult(new Intent(
											ControlThermostat.this, EditGeneral.class), 0);
								}
							}
						});

				tabDevices.setSelected(true);
				control.setThermostat(device);
			}// end if
		}// end if
	}// end onCreate

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The launched activity may return no intent, so the action is read only when data is
		// present.
		if (data != null) {
			if ("DELETE_DEVICE".equals(data.getAction()))
				finish(); // return to prior screen on delete
		}
		if(requestCode==101 && 
		   AuthManager.hasAccessToken(data))
		{
		   AccessToken token = AuthManager.getAccessToken(data);
		   // The token is kept in two places: through NestRESTAPI, and as an extended property on
		   // the device that is saved below.
		   NestRESTAPI.getInstance().storeToken(token,this);
		   // An earlier key-2 entry is removed before the new one is added, so the device holds
		   // the latest token under that key.
		   DeviceExtProperty extPropAccessToken = device.findExtPropertyByKey(2);
				if (extPropAccessToken!= null) {
					device.deleteExtPropertyByKey(2);
				}
				extPropAccessToken = device.addExtProperty();
				extPropAccessToken.key  = 2;
				extPropAccessToken.value = token.getToken();
				// When both ids are longer than 6 characters, ixmelixID becomes the first 6
				// characters of the serial number. For example, serial "ABCDEF1234" gives
				// "ABCDEF".
				if(device.ixmelixID.length()>6 && device.serialNumber.length()>6) {
					String substr = device.serialNumber.substring(0,6);
				   device.ixmelixID = substr; 
				}
				// Saves the changed device in the background behind a non-cancelable progress
				// dialog; when the save ends, the dialog is dismissed and the control is rebound
				// to the updated device.
				SaveWebDataItemTask updTask = new SaveWebDataItemTask() {
					ProgressDialog progressDlg = null;
					@Override
					protected void onPreExecute() {
						progressDlg = new ProgressDialog(ControlThermostat.this);
						progressDlg.setCancelable(false);
						progressDlg.show();
						progressDlg.setMessage("Updating room...");
					}

					@Override
					protected void onPostExecute(String result) {
						// Failures while dismissing or rebinding are swallowed, so the local
						// settings save after the try still runs.
						try {
							if (progressDlg != null) {
								progressDlg.dismiss();
								progressDlg = null;
							}
							control.setThermostat(device);
						} catch (Exception e) {
							// we don't care.
						}
						((TheApp) getApplication()).saveSettingsToLocal();
					}
				};
				updTask.execute(new WebDataItem[] { device });
		    
		} 
	}

	@Override
	protected void onPause() {
		// Looks up the control and the device again from the intent instead of reusing the fields,
		// and stops monitoring before it may finish; super.onPause runs last.
		control = (ThermostatControl) findViewById(R.id.thermostat_control);
		// Get our context:
		Intent intent = getIntent();
		House house = Account.getInstance().getHouse(null); // grab first house.
		String deviceId = intent.getStringExtra("iid");
		Device device = house.getDevice(deviceId);
		control.stopMonitoring();
		if (device == null) {
			finish();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Relies on the device field set in onCreate; devices where isNestThermostat is true get
		// no info request here.
		if (!device.isNestThermostat()) {
			if (control != null) {
				control.getThermostatInfo();
			}
		} 
		super.onResume();
	}

	@Override
	protected void onStop() {
		control = (ThermostatControl) findViewById(R.id.thermostat_control);
		Account.getInstance().getHouse(null); // grab first house.
		control.stopMonitoring();
		if (device == null) {
			finish();
		}
		super.onStop();
	}

	@Override
	protected void onSettingsClick() {
		quickAction.show(tabSettings);
	}
	
	/**
	 * Replaces the action bar's custom view with the next_button layout, relabelled Done and
	 * titled with the activity title.
	 */
	private void showDoneButton() {
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		View next_layout = getLayoutInflater().inflate(R.layout.next_button, null);
		getSupportActionBar().setCustomView(next_layout);
		Drawable drawable = getResources().getDrawable(R.drawable.ic_next);
		TextView done_button1 = (TextView) next_layout.findViewById(R.id.menu_next);
		done_button1.setText("Done");
		done_button1.measure(0, 0);
		// Measuring with unspecified specs gives the label's natural height. Example: a measured
		// height of 50 gives a limit of 40, so an icon 60 tall is set to a 40 by 40 square;
		// otherwise the icon keeps its intrinsic size.
		if (drawable.getBounds().height() > done_button1.getMeasuredHeight()-10) {
			drawable.setBounds(new Rect(0, 0, done_button1.getMeasuredHeight() - 10,
					done_button1.getMeasuredHeight() - 10));
			done_button1.setCompoundDrawables(drawable, null, null, null);
		} else
			done_button1.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		done_button1.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP triggers onDone, and returning true consumes every touch event on
				// the label.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					onDone();
				}
				return true;
			}
		});

		TextView cond_title = (TextView) next_layout.findViewById(R.id.menu_title);
		cond_title.setText(getTitle());
	}// end showDoneButton
	
	private void onDone() {
			Intent intent = new Intent(this, WizardAddDevice.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, the activities above an existing WizardAddDevice in
			// the task, this one included, are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
	}

}
