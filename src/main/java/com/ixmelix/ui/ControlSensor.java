/*
 * Shows the live state of one sensor device from the current house, picked by the "iid" intent
 * extra, as a label on a button and a coloured status icon. On create and on the refresh menu item
 * a ReadStatusTask builds its request on the UI thread, reads status on a worker thread, and
 * publishes each result back to the UI thread for mapping. Hub2 alert pushes reach
 * onHub2Responsed, are filtered to this device, and go through updateSensorState, which uses the
 * same category and group rules. The fields set in onCreate (device, house and the three views)
 * are shared by all these paths. The settings tab opens a two-item quick action menu for editing
 * this device or the general settings.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.ixmelix.CommException;
import com.ixmelix.CommandInfo;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceStatus;
import com.ixmelix.DeviceStatus.DeviceStatusItem.DeviceType;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2AlertCommandResponse;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.status.IDeviceStatusReader;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;
import com.pubnub.api.PubnubError;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import org.xml.sax.SAXException;

import com.ixmelix.ItemType;
/**
 * Contains controls for sensor devices
 *
 */
public class ControlSensor extends NavBarActivity {

	/**
	 * The device on display; onCreate finishes the activity when the lookup returns null, so the
	 * code after that point treats it as present.
	 */
	private Device device;
	private House house;

	/**
	 * Replaced with a new instance on every refresh, because an AsyncTask can be executed only
	 * once.
	 */
	private ReadStatusTask readStatus = null;
	/**
	 * Used as a status label rather than an action: it reads "Statusing" while a read is under way
	 * and the mapped state afterwards.
	 */
	private Button buttSimulate = null;
	private Context context = this;

	/**
	 * Grey means a normal state, red means an alarm (leak, open, motion, smoke, CO), and yellow
	 * means unknown.
	 */
	private ImageView statusIcon;
	/**
	 * Made visible when a read starts and hidden again in onPostExecute.
	 */
	private ProgressBar controlStatusProgress = null;

	/**
	 * Built in onCreate with action ids 1 and 2 and shown from the settings tab.
	 */
	private QuickAction quickAction;
	
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.control_sensor, true);
		
		house = Account.getInstance().getHouse(null);

		String deviceId = getIntent().getStringExtra("iid");
		device = house.getDevice(deviceId);

		// Returning here also skips the view lookups and the status read, so no later callback
		// runs with a null device.
		if (device == null) {
			finish();
			return;
			
		}
		
		buttSimulate = (Button) findViewById(R.id.btnSimulate);
		statusIcon = (ImageView) findViewById(R.id.statusIcon);
		controlStatusProgress = (ProgressBar) findViewById(R.id.progressBar);
		
		// The views must be looked up before the task starts, because onPreExecute and
		// onProgressUpdate use controlStatusProgress, statusIcon and buttSimulate.
		readStatus = new ReadStatusTask();
		// run on the thread pool where the platform supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        	readStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
            
        } else {
            readStatus.execute(new Void[] {null});
        }
		
		TextView deviceName = (TextView) findViewById(R.id.deviceName);
		deviceName.setText(device.deviceName);
		
		selectSettings();
		
		ActionItem edit = new ActionItem(1, getString(R.string.editThis));
		ActionItem editGeneral = new ActionItem(2, getString(R.string.editGeneral));
		quickAction = new QuickAction(this, QuickAction.VERTICAL);
		quickAction.addActionItem(edit);
		quickAction.addActionItem(editGeneral);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Id 1 opens EditDevice for a result, so onActivityResult can close this screen if
				// the device is deleted; any other id opens EditGeneral.
				if(1 == actionId) {
					((TheApp)getApplication()).trackEvent("MENU", "Edit This - Sensor");
					Intent intent = new Intent(ControlSensor.this, EditDevice.class);
					intent.putExtra("iid", device.ixmelixID);
					startActivityForResult(intent, 0);
				} else {
					((TheApp)getApplication()).trackEvent("MENU", "Edit Settings");
					startActivity(new Intent(ControlSensor.this, EditGeneral.class));
				}
			}
		});
		// Placeholder text until the first status or alert replaces it.
		String btnTitle = "Statusing";
		
		buttSimulate.setText(btnTitle);
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a returned intent whose action equals "DELETE_DEVICE" closes this screen; a
		// cancelled edit with no data returns here.
		if(data == null) return;
		if(data.getAction().compareTo("DELETE_DEVICE") == 0) {
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onSettingsClick() {
		quickAction.show(tabSettings);
	}
	
	@Override
	protected void onFavoritesClick() {
		((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
		// REORDER_TO_FRONT brings an existing favorites screen forward instead of stacking a new
		// one, and finish keeps this screen out of the back stack.
		Intent intent = new Intent(this, ViewFavorites.class);
		intent.putExtra("fromTab", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.refresh, menu);

		return true;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		
		// Refresh hides the icon and shows the spinner; onPostExecute of the new task reverses
		// both.
		case R.id.menuRefresh:
			String btnTitle = "Statusing";
			
			buttSimulate.setText(btnTitle);
			statusIcon.setVisibility(View.GONE);
			controlStatusProgress.setVisibility(View.VISIBLE);
			
			readStatus = new ReadStatusTask();
			// run on the thread pool where the platform supports it
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            	readStatus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
                
            } else {
                readStatus.execute(new Void[] {null});
            }
			break;
		}
		
		// Returns true for every item, including ids not handled above.
		return true;
	}

	public void onResume() {
		super.onResume();
		((TheApp)getApplication()).tackPage("/SensorControl");
	};
	
	@Override
	protected <T extends Hub2Response> void onHub2Responsed(boolean isSuccessed, Hub2Command.Cmd cmd, T response, PubnubError error) {
		UtilLog.d("ControlSensor onHub2Responsed isSuccessed=" + isSuccessed);
		switch(cmd) {
		case AlertCommand:
			Hub2AlertCommandResponse standResponse = (Hub2AlertCommandResponse) response;
			
			String content = standResponse.getC();
			// The first six characters of the alert content are taken as the device ID and
			// compared with device.ixmelixID, so alerts from other devices return without touching
			// the screen. A content shorter than six characters throws here, before the try block
			// below.
			String ixmelixId = content.substring(0, 6);
			UtilLog.d("ControlSensor onHub2Responsed ixmelixId=" + ixmelixId + " device.ixmelixID=" + device.ixmelixID);
			if(standResponse == null ||
					ixmelixId == null ||
					!ixmelixId.equals(device.ixmelixID)) return;
			
			try {
				// The content is read as a six-character ID, a two-character code at positions 6
				// and 7, and a status from position 8. For a leak sensor, content "AABBCC0002"
				// gives status "02", which becomes ON with group 1 and so "Leak Detected". Content
				// shorter than eight characters throws here and is caught below.
				String status = content.substring(8);
				UtilLog.d("ControlSensor onHub2Responsed status=" + status);
				
				if(device.deviceType == ItemType.LEAK_SENSOR){
		    		if(status.equals("01") || status.equals("03")) {
		    			updateSensorState(DeviceStatus.OFF,1);
		    		}
		    		else if(status.equals("02") || status.equals("04")){
		    			updateSensorState(DeviceStatus.ON,1);
		    		}
		    	}
		    	else {
		    		// For non-leak devices only the code at positions 6 and 7 counts. "11" or "12"
		    		// maps to ON and "13" or "14" to OFF; any other code leaves the screen
		    		// unchanged.
		    		String otherDeviceStatus = content.substring(6, 8);
		    		if(otherDeviceStatus.equals("11") || otherDeviceStatus.equals("12")) {
		    			updateSensorState(DeviceStatus.ON,1);
		    		} else if(otherDeviceStatus.equals("13") || otherDeviceStatus.equals("14")) {
		    			updateSensorState(DeviceStatus.OFF,1);
		    		}
		    	}
	        	
			} catch (Exception e) {
				UtilLog.d("ControlSensor onHub2Responsed Exception=" + e);
			}

			break;
		}
	}
	
	/**
	 * Chooses the label and icon from the device category pair or type together with the group and
	 * state. It starts from yellow and "Unknown", so any combination not matched keeps that. The
	 * first device test that matches wins, so branch order matters. Alerts always pass group 1
	 * here.
	 */
	private void updateSensorState(DeviceStatus state, int group) {
    	
    	UtilLog.d("ControlSensor updateSensorState state=" + state);
    	String btnTitle = "Unknown";
		statusIcon.setImageResource(R.drawable.ic_status_yellow);
		// && binds tighter than ||, so either the exact category pair (0x10, 0x08) or the leak
		// type alone selects this branch. Unlike onProgressUpdate, group 1 with ON counts as a
		// leak here.
		if(device.devCat == 0x10 && device.subCat == 0x08 || device.deviceType == ItemType.LEAK_SENSOR) {
			if((group == 1 && state == DeviceStatus.OFF) || (group == 4 && state == DeviceStatus.OFF)) {
				btnTitle = "Dry";
				statusIcon.setImageResource(R.drawable.ic_status_grey);
			} else if((group == 1 && state == DeviceStatus.ON) || (group == 2 && state == DeviceStatus.ON) || (group == 4 && state == DeviceStatus.ON)) {
				btnTitle = "Leak Detected";
				statusIcon.setImageResource(R.drawable.ic_status_red);
			}
		} else if(device.devCat == 0x10 && device.subCat == 0x09 || device.deviceType == ItemType.DOOR_SENSOR 
		           || device.devCat == 0x10 && device.subCat == 0x02 || device.deviceType == ItemType.OPEN_CLOSE_SENSOR) {
			// NONE is shown as closed, the same as OFF.
			if((group == 1 || group == 2) && (state == DeviceStatus.OFF || state == DeviceStatus.NONE)) {
				btnTitle = getString(R.string.closed);
				statusIcon.setImageResource(R.drawable.ic_status_grey);
			} else if((group == 1 || group == 2) && state == DeviceStatus.ON) {
				btnTitle = getString(R.string.opened);
				statusIcon.setImageResource(R.drawable.ic_status_red);
			}
		} else if(device.devCat == 0x10 && device.subCat == 0x01 || device.isMotionSensor()) {
			if(group == 1 && state == DeviceStatus.OFF) {
				btnTitle = "No Motion Detected";
				statusIcon.setImageResource(R.drawable.ic_status_grey);
			} else if (group == 1 && state == DeviceStatus.ON) {
				btnTitle = "Motion Detected";
				statusIcon.setImageResource(R.drawable.ic_status_red);
			}
		} else if(device.devCat == 0 && device.subCat == 0x0B || device.deviceType == ItemType.RANGE_EXT) {
			
			if(state == DeviceStatus.ON) {
				btnTitle = "Active";
				statusIcon.setImageResource(R.drawable.ic_status_grey);
			} else {
				btnTitle = "Unknown";
				statusIcon.setImageResource(R.drawable.ic_status_yellow);
			}
		} else if(device.devCat == 0x10 && device.subCat == 0xA) {
			// For subcategory 0xA, group 1 ON means smoke and group 2 ON means CO. Group 3 in any
			// state, group 4 or 5 ON, or group 1, 2 or 5 OFF gives "All Clear", while group 4 OFF
			// falls through to "Unknown".
			if(group == 1 && state == DeviceStatus.ON) {
				btnTitle = "Smoke Detected";
				statusIcon.setImageResource(R.drawable.ic_status_red);
			} else if (group == 2 && state == DeviceStatus.ON) {
				btnTitle = "Carbon Monxide (CO) Detected";
				statusIcon.setImageResource(R.drawable.ic_status_red);
			} else if (((group == 4 || group == 5) && state == DeviceStatus.ON) ||
					group == 3 ||
					((group == 1 || group == 2 || group == 5) && state == DeviceStatus.OFF)) {
				btnTitle = "All Clear";
				statusIcon.setImageResource(R.drawable.ic_status_grey);
			}
			else {
				btnTitle = "Unknown";
				statusIcon.setImageResource(R.drawable.ic_status_yellow);
			}
		}
		else {
			btnTitle = "Unknown";
			statusIcon.setImageResource(R.drawable.ic_status_yellow);
		}

		buttSimulate.setText(btnTitle);
    }

	/**
	 * Reads the device state once per execution. onPreExecute picks the request on the UI thread,
	 * doInBackground queries and publishes, onProgressUpdate maps each published item to the view,
	 * and onPostExecute ends the loading display.
	 */
	private class ReadStatusTask extends AsyncTask<Void, DeviceStatusItem, Void> {

		/**
		 * Filled in onPreExecute and read in doInBackground; AsyncTask runs these in that order,
		 * so the list is complete before the worker reads it.
		 */
		ArrayList<DeviceStatusItem> statusItems = new ArrayList<DeviceStatusItem>();
		
		protected void onPreExecute() {
			controlStatusProgress.setVisibility(View.VISIBLE);
			
			// Only door, leak, smoke, open/close and motion sensors get an item; any other device
			// leaves the list empty and falls back to the command path in doInBackground.
			if (device.deviceType == ItemType.DOOR_SENSOR) {
				// ixmelixID is parsed as hex, so an ID that is not valid hex throws here on the UI
				// thread.
				statusItems.add(new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16), DeviceType.DOOR));
			} else if(device.deviceType == ItemType.LEAK_SENSOR){
				statusItems.add(new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16), DeviceType.LEAK));
			} else if(device.deviceType == ItemType.SMOKE_SENSOR){
				statusItems.add(new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16), DeviceType.SMOKE));
			} else if(device.deviceType == ItemType.OPEN_CLOSE_SENSOR){
				statusItems.add(new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16), DeviceType.OPEN_CLOSE));
			} else if(device.isMotionSensor()){
				statusItems.add(new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16), DeviceType.MOTION));
			}
			
		}

		@Override
		protected Void doInBackground(Void... params) {
			
			IDeviceStatusReader reader = SmartLincCommandFactory.getDeviceStatusReader(house);
	       
	        reader.setBaseUri(String.format("http://%s:%d", house.IP, house.port));
	        reader.setAutho(house.authentication);
	        
			// On this path the exceptions are only logged, and each item is still published with
			// whatever status the reader left in it.
			if(statusItems.size() > 0) {
				try {
					reader.readStatus(statusItems);
				} catch (ParserConfigurationException e) {
					Log.e("ParserConfigurationException", e.getMessage());
				} catch (SAXException e) {
					Log.e("SAXException", e.getMessage());
				} catch (IOException e) {
					Log.e("IOException", e.getMessage());
				} catch (CommException e) {
					e.printStackTrace();
				}
				
				for(DeviceStatusItem i : statusItems)
					publishProgress(i);
				
			} else {
				// Fallback path: a GetOnLevel command sets succeeded and result1 on cmdInfo. A
				// result1 of 0 maps to OFF and any other value to ON, while a failed send maps to
				// PENDING.
				SmartLincManager mgr = SmartLincManager.getInstance();
				
				CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetOnLevel, device.ixmelixID, "");
				try {
					mgr.sendCommand(house, cmdInfo, true, false);
				} catch (CommException e) {
					e.printStackTrace();
				}
				DeviceStatusItem deviceStatus = new DeviceStatusItem(Integer.parseInt(device.ixmelixID, 16));
				
        		UtilLog.d(" cmdInfo.result1=" + cmdInfo.result1);
	        	if(cmdInfo.succeeded) {
	        		deviceStatus.status = cmdInfo.result1 == 0 ? DeviceStatus.OFF : DeviceStatus.ON;
				} else {
					deviceStatus.status = DeviceStatus.PENDING;
				}
	        	
	        	publishProgress(deviceStatus);
			}
			
			return null;
		}
		

		@Override
		protected void onProgressUpdate(DeviceStatusItem... values) {
			// Formats the numeric ID back as six upper-case hex digits, for example 0xABC becomes
			// "000ABC"; it is used only in the log line below.
			String ixmelixID = String.format("%06X", values[0].device);
			DeviceStatus state = values[0].status;
			int group = values[0].group;
        	
        	String btnTitle = "Unknown";
    		statusIcon.setImageResource(R.drawable.ic_status_yellow);
        	UtilLog.d("ixmelixID=" + ixmelixID + " state" + state + " group=" + group);
    		if(device.devCat == 0x10 && device.subCat == 0x08 || device.deviceType == ItemType.LEAK_SENSOR) {
    			if((group == 1 && state == DeviceStatus.OFF) || (group == 4 && state == DeviceStatus.OFF)) {
    				btnTitle = "Dry";
    				statusIcon.setImageResource(R.drawable.ic_status_grey);
    			} else if((group == 2 && state == DeviceStatus.ON) || (group == 4 && state == DeviceStatus.ON)) {
    				btnTitle = "Leak Detected";
    				statusIcon.setImageResource(R.drawable.ic_status_red);
    			}
    		} else if(device.devCat == 0x10 && device.subCat == 0x09 || device.deviceType == ItemType.DOOR_SENSOR 
    		           || device.devCat == 0x10 && device.subCat == 0x02 || device.deviceType == ItemType.OPEN_CLOSE_SENSOR) {
    			if((group == 1 || group == 2) && (state == DeviceStatus.OFF || state == DeviceStatus.NONE)) {
    				btnTitle = getString(R.string.closed);
    				statusIcon.setImageResource(R.drawable.ic_status_grey);
    			} else if((group == 1 || group == 2) && state == DeviceStatus.ON) {
    				btnTitle = getString(R.string.opened);
    				statusIcon.setImageResource(R.drawable.ic_status_red);
    			}
    		} else if(device.devCat == 0x10 && device.subCat == 0x01 || device.isMotionSensor()) {
    			if(group == 1 && state == DeviceStatus.OFF) {
    				btnTitle = "No Motion Detected";
    				statusIcon.setImageResource(R.drawable.ic_status_grey);
    			} else if (group == 1 && state == DeviceStatus.ON) {
    				btnTitle = "Motion Detected";
    				statusIcon.setImageResource(R.drawable.ic_status_red);
    			}
    		} else if(device.devCat == 0 && device.subCat == 0x0B || device.deviceType == ItemType.RANGE_EXT) {
    			
    			if(state == DeviceStatus.ON) {
    				btnTitle = "Active";
    				statusIcon.setImageResource(R.drawable.ic_status_grey);
    			} else {
    				btnTitle = "Unknown";
    				statusIcon.setImageResource(R.drawable.ic_status_yellow);
    			}
    		} else if(device.devCat == 0x10 && device.subCat == 0xA) {
    			if(group == 1 && state == DeviceStatus.ON) {
    				btnTitle = "Smoke Detected";
    				statusIcon.setImageResource(R.drawable.ic_status_red);
    			} else if (group == 2 && state == DeviceStatus.ON) {
    				btnTitle = "Carbon Monxide (CO) Detected";
    				statusIcon.setImageResource(R.drawable.ic_status_red);
    			} else if (((group == 4 || group == 5) && state == DeviceStatus.ON) ||
    					group == 3 ||
    					((group == 1 || group == 2 || group == 5) && state == DeviceStatus.OFF)) {
    				btnTitle = "All Clear";
    				statusIcon.setImageResource(R.drawable.ic_status_grey);
    			}
    			else {
    				btnTitle = "Unknown";
    				statusIcon.setImageResource(R.drawable.ic_status_yellow);
    			}
    		}
    		else {
    			btnTitle = "Unknown";
    			statusIcon.setImageResource(R.drawable.ic_status_yellow);
    		}
    		buttSimulate.setText(btnTitle);
		    
		}

		/**
		 * Runs after all progress updates have been delivered, so the icon reappears already
		 * holding its final colour.
		 */
		protected void onPostExecute(Void result) {
			statusIcon.setVisibility(View.VISIBLE);
			controlStatusProgress.setVisibility(View.GONE);
			
		}
	}
}
