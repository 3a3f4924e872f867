/*
 * Lets the user start adding either an Ixmelix or a Nest thermostat. The Ixmelix choice goes
 * straight to WizardAddDeviceIntro. The Nest choice first needs an access token, taken from ext
 * property 2 of a house device or from the auth flow, and then runs two chained requests:
 * structures, then thermostats. Their JSON is kept in fields so the thermostat listener can build
 * a device list and pick one of four outcomes: all already configured, none found, exactly one, or
 * several. One progress dialog field is shared by readNestThermostats and both listeners, and
 * every path that ends the read dismisses it.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceExtProperty;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.NestCommManager;
import com.ixmelix.TheApp;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.nest.API.AccessToken;
import com.ixmelix.nest.API.NestRESTAPI;
import com.ixmelix.nest.AuthManager;
import com.ixmelix.nest.ClientMetadata;

import java.util.ArrayList;

import org.json.JSONObject;

import com.ixmelix.ItemType;
/**
 * Wizard step that adds either an Ixmelix thermostat or a Nest thermostat; for Nest it gets an
 * access token, reads structures and thermostats, then branches on how many thermostats come back.
 */
public class WizardAddSelectThermostat extends ChildActivity {
	/**
	 * Created on the first readNestThermostats call and reused by both chained requests and by
	 * GetDevices.
	 */
	private NestCommManager nestCommMgr = null;
	/**
	 * Set to null after each dismiss, so a later handler that checks it skips the dismiss.
	 */
	private ProgressDialog progressDlg = null;
	/**
	 * Set to the pending device created when exactly one Nest thermostat comes back.
	 */
	private Device nestDevice = null;
	/**
	 * Once set, this keeps its value for later clicks; the lookup loop replaces it only when it
	 * finds a stored token.
	 */
	private String accessToken = null;
	/**
	 * Filled by the first stage of the chain and read by the second, so it is set before
	 * listenerThermostats uses it.
	 */
	private JSONObject jsonObjStructures = null;
	private JSONObject jsonObjDevices = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.wizard_add_select_thermostat, true);

		getSupportActionBar().setTitle(getTitle());
		
        LinearLayout addIxmelixThermostat = (LinearLayout)findViewById(R.id.linearViewAddIxmelixThermostat);
		// Clears the wizard status before the intro screen starts, so a leftover status from an
		// earlier run is not seen when it returns.
		addIxmelixThermostat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
				
				Intent intent = new Intent(WizardAddSelectThermostat.this, WizardAddDeviceIntro.class);
		        intent.putExtra("devtype", ItemType.THERMOSTAT);
		        startActivityForResult(intent, 0);
			}
		});

        LinearLayout addNestThermostat = (LinearLayout)findViewById(R.id.linearViewAddNestThermostat);
		addNestThermostat.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((TheApp)getApplication()).setWizardStatus(WizardStatus.NONE);
				getIntent().getStringExtra("iid");
				
				TheApp theApp = (TheApp)getApplication();
				House house = theApp.getAccount().getHouse(null);
				
				// Reuse the access token stored (ext property 2) on an existing Nest thermostat
				for( int i=0; i<house.devices.size(); i++ ) {
					Device device = house.devices.get(i);
					if( device.isNestThermostat() ) {
						DeviceExtProperty extProp = device.findExtPropertyByKey(2);
						if( extProp != null ) {
							accessToken = extProp.value;
							break;
						}
					}
				}
				
				// With no token, the result of the auth flow comes back to onActivityResult under
				// request code 101, which then calls readNestThermostats.
				if( accessToken == null ) {
					ClientMetadata metadata = new ClientMetadata.Builder()
						.setClientID("YOUR_NEST_CLIENT_ID")
						.setClientSecret("YOUR_NEST_CLIENT_SECRET")
						.setRedirectURL("https://localhost/?state=")
						.build();
	
					AuthManager.launchAuthFlow(WizardAddSelectThermostat.this, 101, metadata);
				}
				else {
					readNestThermostats();
				}
			}
		});
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

	@SuppressLint("NewApi")
	@Override
    protected void onResume() {
    	super.onResume();
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results under other request codes, such as the wizard screens started with code 0, and
		// auth results without a token do nothing here.
		if( requestCode == 101 && AuthManager.hasAccessToken(data) ) {
			AccessToken token = AuthManager.getAccessToken(data);
			NestRESTAPI.getInstance().storeToken(token, this);
			accessToken = token.getToken();
			readNestThermostats();
		}
	}
	
	/**
	 * Shows a dialog the user cannot cancel and starts the structures request, and the chain
	 * continues in listenerStructures. If GetAllStructures does not return ErrorCode.None, this
	 * method dismisses the dialog itself and shows the same "No Nests Found" prompt used when zero
	 * thermostats come back.
	 */
	private void readNestThermostats() {
		if( nestCommMgr == null ) {
			nestCommMgr = new NestCommManager();
		}
		
		// Without a token nothing is shown or requested.
		if( nestCommMgr != null && accessToken != null ) {
			progressDlg = new ProgressDialog(this);
        	progressDlg.setCancelable(false);
	    	progressDlg.show();
	    	progressDlg.setMessage("Reading Nest thermostats...");
	    	
			if( nestCommMgr.GetAllStructures(accessToken, listenerStructures) != ErrorCode.None ) {
				try {
					if( progressDlg != null ) {
						progressDlg.dismiss();
						progressDlg = null;
					}
				}
				catch(Exception ex) {
				}
				
				final AlertDialog msgBox = new AlertDialog.Builder(this).create();
				msgBox.setCancelable(true);
				msgBox.setTitle("No Nests Found");
				msgBox.setMessage(getString(R.string.nestConfigurePrompt));
				msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if( dialog != null ) {
								try {
									dialog.dismiss();
								}
								catch(Exception ex) {
								}
							}
						}
					});
				msgBox.show();
			}
		}
	}
	
	/**
	 * First stage of the chain: it stores the structures and then asks for the thermostats with
	 * the same token.
	 */
	private NestCommManager.CompletionListener listenerStructures = new NestCommManager.CompletionListener() {
		@Override
		public void onComplete(JSONObject jsonStructs) {
			jsonObjStructures = jsonStructs;
			nestCommMgr.GetAllThermostats(accessToken, listenerThermostats);
		}

		@Override
		public void onCompletionFailure(ErrorCode errorCode) {
			try {
				if( progressDlg != null ) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch(Exception ex) {
			}
			// A failure in this stage reuses the thermostat listener's failure handler, so both
			// stages show the same error dialog. The dialog is already null by then, so that
			// handler's dismiss is skipped.
			listenerThermostats.onCompletionFailure(errorCode);
		}
	};
	
	private NestCommManager.CompletionListener listenerThermostats = new NestCommManager.CompletionListener() {
		@Override
		public void onComplete(JSONObject jsonDevices) {
			TheApp theApp = (TheApp)getApplication();
			House house = theApp.getAccount().getHouse(null);

			try {
				if( progressDlg != null ) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch(Exception ex) {
			}
			
			jsonObjDevices = jsonDevices;
			int count;

			ArrayList<Device> listDevices = new ArrayList<Device>();
			// GetDevices fills listDevices from the structure and thermostat JSON for this house.
			nestCommMgr.GetDevices(listDevices, house, jsonObjStructures, jsonObjDevices, accessToken);
			count = listDevices.size();
			// The count > 0 test keeps an empty list out of this branch, since 0 existing would
			// equal 0 found. For example, if 2 thermostats are found and both serials are already
			// in the house, this shows the message. If 1 of 2 is configured, the else branch opens
			// the selection screen. If the single found thermostat is already configured, this
			// branch catches it before count == 1.
			if( count > 0 && getCountExistingDevices(listDevices) == count ) {
				final AlertDialog msgBox = new AlertDialog.Builder(WizardAddSelectThermostat.this).create();
				msgBox.setCancelable(true);
				msgBox.setTitle("Nest Thermostat");
				msgBox.setMessage("All of your Nest thermostats are already configured");
				msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if( dialog != null ) {
								try {
									dialog.dismiss();
								}
								catch(Exception ex) {
								}
							}
						}
					});
				msgBox.show();
			}
			else if( count == 0 ) {
				final AlertDialog msgBox = new AlertDialog.Builder(WizardAddSelectThermostat.this).create();
				msgBox.setCancelable(true);
				msgBox.setTitle("No Nests Found");
				msgBox.setMessage(getString(R.string.nestConfigurePrompt));
				msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if( dialog != null ) {
								try {
									dialog.dismiss();
								}
								catch(Exception ex) {
								}
							}
						}
					});
				msgBox.show();
			}
			else if( count == 1 ) {
				// Exactly one new thermostat, so it is added directly with no selection screen.
				Device dev = listDevices.get(0);
				if( dev != null ) {
					// The serial number doubles as the Ixmelix ID; 9 is the same devtype the
					// Ixmelix thermostat path passes.
					Device device = house.addPendingDevice();
					device.ixmelixID = dev.serialNumber;
					device.icon = dev.icon;
					device.devCat = 0;
					device.subCat = 0;
					device.group = 0;
					device.deviceType = ItemType.THERMOSTAT;
					device.humidity = true;
					device.favorite = true;
					device.alertsEnabled = false;
					device.deviceName = dev.deviceName;
					device.serialNumber = dev.serialNumber;
		
					// Copies the found device's ext properties into the pending device's list.
					dev.copyExtPropertList(device.extPropertyList);
					
					device.selected = true;
					nestDevice = device;
		
					// Only the token is passed on; the pending device stays in the house's pending
					// list.
					Intent intent = new Intent(WizardAddSelectThermostat.this, WizardControlThermostats.class);
					intent.putExtra("accessToken", accessToken);
					startActivityForResult(intent, 0);
				}
			}
			else {
				// Two or more found, with at least one not yet configured. Both JSON objects are
				// sent as strings so the selection screen can rebuild the list.
				Intent intent = new Intent(WizardAddSelectThermostat.this, WizardNestSelectThermostat.class);
				intent.putExtra("accessToken", accessToken);
				intent.putExtra("jsonStructures", jsonObjStructures.toString());
				intent.putExtra("jsonThermostats", jsonObjDevices.toString());
				startActivityForResult(intent, 0);
			}
		}

		@Override
		public void onCompletionFailure(ErrorCode errorCode) {
			try {
				if( progressDlg != null ) {
					progressDlg.dismiss();
					progressDlg = null;
				}
			}
			catch(Exception ex) {
			}
			
			final AlertDialog msgBox = new AlertDialog.Builder(WizardAddSelectThermostat.this).create();
			msgBox.setCancelable(true);
			msgBox.setTitle("Error");
			msgBox.setMessage("Unable to connect to the Nest server [ " + errorCode + ". Please try again later");
			msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if( dialog != null ) {
							try {
								dialog.dismiss();
							}
							catch(Exception ex) {
							}
						}
					}
				});
			msgBox.show();
		}
	};
	
	/**
	 * Counts matching pairs: for each Nest thermostat in the house, every listed device with the
	 * same serial adds one. For example, a house with A and B and a list with A and C gives 1.
	 */
	private int getCountExistingDevices(ArrayList<Device> listDevices) {
		TheApp theApp = (TheApp)getApplication();
		House house = theApp.getAccount().getHouse(null);
		Device dev, devNew;
		int count = 0;
		
		for( int i=0; i<house.devices.size(); i++ ) {
			dev = house.devices.get(i);
			if( dev.isNestThermostat() ) {
				for( int iNew=0; iNew<listDevices.size(); iNew++ ) {
					devNew = listDevices.get(iNew);
					if( devNew.serialNumber.compareTo(dev.serialNumber) == 0 ) {
						count++;
					}
				}
			}
		}
		
		return count;
	}
}
