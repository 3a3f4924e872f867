/*
 * Shows and edits the settings of the account's current house and pushes changes to its hub,
 * either over HTTP pages and web commands through SmartLincManager (hubType 1 or lower) or as
 * Hub2Command messages through PubNubHelper (hubType above 1). onResume loads the hub's config
 * (getHubInfo parses HTML, getHub2Info sends three commands whose replies arrive in
 * onHub2Responsed), fills the House object and then redraws every field in initViews. Row clicks
 * open editor activities or start AsyncTasks for network settings, DST, location, hub token and
 * Hub2 updates, and most of them finish by reloading house info. The flags bChangingLocation and
 * bChangingDST stop onResume from reloading while a location or DST change is still in flight, and
 * hub2RequestCount decides when the shared progress dialog may close.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ixmelix.CommException;
import com.ixmelix.Const;
import com.ixmelix.ErrorCode;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.SunriseSunset;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2GeneralInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2NetworkInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2TimeInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2UpdateConfigItem;
import com.ixmelix.hub2.command.Hub2UpdateType;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;
import com.ixmelix.location.EditHubLocation;
import com.ixmelix.location.EditHubLocationAmazonMaps;
import com.ixmelix.util.CommonUtils;
import com.jallevan.sdk.UtilLog;
import com.pubnub.api.PubnubError;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Activity behind the house settings screen; every task and listener works on the single House
 * held in the house field, so changes made by one path are seen by the next redraw.
 */
@SuppressLint("NewApi")
public class EditHouse extends NavBarActivity {
	
	/**
	 * Holds the most recent network-settings task started from the DHCP toggle.
	 */
	private SaveHubTask saveHubTask = null;
	
	// Used in keeping track of the Daylight Savings
	private boolean settingDST = false;
	/**
	 * Start and end months sent with a location change; changeLocation only overwrites them while
	 * they are 0, so from these initial values 3 and 11 are what it sends and what
	 * SaveSunriseSunsetTask writes as 2 and 10.
	 */
	private int startMonth = 3;
	private int endMonth = 11;
	/**
	 * DST flag and whole-hour standard offset computed by changeLocation; dst is also read later
	 * by SaveSunriseSunsetTask when it builds the S14 entry.
	 */
	private boolean dst;
	private int offset;
	
	private LocationManager locationManager;
    private String provider;
	private String city;
	private Double latitude;
	private Double longitude;
	
	private TextView cameraField;
	private TextView thermoField;
	private TextView homepageField;
	private TextView headerField;
	private TextView locationField;
	private TextView nameField;
	private TextView hubIDField;
	private ToggleButton buttDST;
	private ToggleButton buttSound;
    private ToggleButton buttDHCP;
    
	/**
	 * Filled by the config parsers and shown by initViews; empty until a config read succeeds.
	 */
	private String macAddress = "";
	/**
	 * Five characters taken from config.htm starting at "FRT"; initViews shows it only when it is
	 * non-empty.
	 */
	private String hubTime = "";
	
	private AlertDialog 			msgBox = null;
    private UpdateHubTokenTask 		hubTokenTask = null;
	private ProgressDialog 			progressDlg;
    /**
     * Kept as fields so each command object lives beyond the method that sent it; replies are
     * matched by command type in onHub2Responsed.
     */
    private Hub2Command 			genSettingCmd;
    private Hub2Command 			netSettingCmd;
    private Hub2Command 			timeSettingCmd;
    private Hub2Command				setNameCityCmd;
	private Hub2Command				setSunCmd;

    /**
     * Set while a Hub2 location update runs and cleared in that task's onPostExecute or
     * onCancelled; while set, onResume does not reload or redraw.
     */
    private boolean bChangingLocation = false;
    /**
     * Set when a DST change has to first fetch the hub's time settings, and cleared when any
     * GetHubTime reply arrives.
     */
    private boolean bChangingDST = false;
    private boolean bAmazonDevice = false;
    private boolean bMapsLibraryInstalled = false;
	
	/**
	 * The house being edited, taken from Account.getHouse(null); every task reads and writes this
	 * same object.
	 */
	private House house;
	
	 /**
	  * Picks the house before selectSettings runs, so the first onResume already has a house to
	  * read.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) 
	 {
		 super.onCreate(savedInstanceState, R.layout.edit_house, true);
	 
		 house = Account.getInstance().getHouse(null);
		 selectSettings();
	 }

	 /**
	  * Each time the screen returns, reloads hub config and redraws, unless a location or DST
	  * change is pending, because reloading then would overwrite the values being changed.
	  */
	 @Override
	 protected void onResume()
	 {
		super.onResume();
		((TheApp) getApplication()).tackPage("/EditHouse");
		
		if (!bChangingLocation && !bChangingDST) 
		{
			getHouseInfo();
			initViews();
		}
	 }
	 
	 
	 @Override
	 protected void onPause() {
		 super.onPause();
	 }
	
	
	/**
	 * Takes a picked location, computes the standard UTC offset and DST month range for the
	 * device's time zone, updates the house and location field, then sends the sunrise/sunset work
	 * to the matching hub path.
	 */
	@SuppressLint("InlinedApi")
	public void changeLocation(Double lat, Double lng, String city) {
		latitude = lat;
		longitude = lng;
		
		System.out.println("Latitude: " + latitude);
		System.out.println("Longitude: " + longitude);
		
		Calendar calendar = new GregorianCalendar();
		TimeZone timeZone = TimeZone.getDefault();
	    Date currentTime = new Date();
	    calendar.setTime(currentTime);
		
	    // Offset in whole hours with integer division, so a +5:30 zone gives 5. Example: a UTC-5
	    // zone in summer reports -4 hours here.
	    int hourOffset = timeZone.getOffset(currentTime.getTime()) / (60 * 60  * 1000) % 24;
	    int dstHours = timeZone.inDaylightTime(currentTime) ? timeZone.getDSTSavings() / (60 * 60 * 1000): 0;
	    // Removes the DST hour when DST is active now, giving the standard offset; with the
	    // example above, dstHours is 1 and offset becomes -4 - 1 = -5.
	    this.offset = hourOffset - dstHours;

		Log.d("Location", "Offset: " + String.valueOf(offset));
		
		// Takes DST from the on-screen toggle, so buttDST must already be set up by initViews
		// before this runs.
		dst = buttDST.isChecked();
		house.daylightSavings = dst;
		
		// A null city is stored and shown as "(Unknown)" and the same value is kept in this.city
		// for the Hub1 post body.
		if (city == null)
			house.city = "(Unknown)";
		else
			house.city = city;
		this.city = house.city;
		
		locationField.setText(house.city);
	
		Log.d("Location", "DST: " + String.valueOf(dst));
		
		// Checks the 15th of months 0 to 12; on a lenient GregorianCalendar month 12 rolls into
		// January of the next year. The first month in DST and the first non-DST month after it
		// are recorded only when the fields are still 0.
		int year = calendar.get(Calendar.YEAR);
		for (int i = 0; i < 13; i++) 
		{
			GregorianCalendar testMonths = new GregorianCalendar(year, i, 15);
			Date testTime = testMonths.getTime();
			if (timeZone.inDaylightTime(testTime)) {
				if (startMonth == 0) {
					startMonth = i;
				}
			} else {
				if ((startMonth != 0) && (endMonth == 0)) {
					endMonth = i;
				}
			}
		}
		
		// Parameters passed to SunriseSunset.getTimes; a TreeMap keeps the keys in sorted order.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("Latitude", latitude);
		params.put("Longitude", longitude);
		params.put("Offset", offset);
		params.put("DST", dst ? "1" : "0");
		params.put("StartMonth", startMonth);
		params.put("EndMonth", endMonth);
		
		// Stored on the house before the request starts, so the house keeps the new coordinates
		// even if the request later fails.
		house.latitude = latitude;
		house.longitude = longitude;
		
		// Send getSunrise request to either Website (Hub1) or PubNub (Hub2)
		if (house.hubType > 1) {
			// With no PubNubHelper instance the Hub2 path sends nothing and shows no dialog; only
			// the local house fields have changed.
			if (PubNubHelper.getInstance() != null) {
				if (progressDlg != null && progressDlg.isShowing()) {
					progressDlg.dismiss();
				}
				// Replaces any dialog still showing, because progressDlg is a single field shared
				// by several tasks.
				progressDlg = ProgressDialog.show(this, null, "Updating Location...", true);
				progressDlg.setCancelable(false);
				progressDlg.show();
				
				// Start progress dialog
				SaveSunriseSunsetHub2Task saveSunriseSunset = new SaveSunriseSunsetHub2Task();
				// On HONEYCOMB and later, AsyncTask.execute runs tasks one at a time, so the
				// thread pool is chosen to let this task run beside others.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		            saveSunriseSunset.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		        else 
		            saveSunriseSunset.execute(params);
			}
		} else {
			// Hub1 path: SaveSunriseSunsetTask posts the results to the hub's sun page; unlike the
			// Hub2 task it does not set bChangingLocation, so onResume will reload.
			SaveSunriseSunsetTask saveSunriseSunset = new SaveSunriseSunsetTask();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
	            saveSunriseSunset.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	        else 
	            saveSunriseSunset.execute(params);
		}
	}
	
	/**
	 * Runs after every editor started with startActivityForResult; the name is refreshed each time
	 * because the editors may have changed house.houseName.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (house == null)
			house = Account.getInstance().getHouse(null);
		
		if (house != null) {
			// The views may not be looked up yet when a result arrives before initViews has run,
			// so they are found here.
			if (headerField == null || nameField == null) {
				headerField = (TextView) findViewById(R.id.header);
				nameField = (TextView) findViewById(R.id.nameField);
			}
			if (headerField != null)
				headerField.setText(house.houseName);
			if (nameField != null)
				nameField.setText(house.houseName);
		}
		
		// Request code 13 is the one used for both location pickers in onRowClick; other codes
		// only refresh the name.
		if ((resultCode == RESULT_OK) && (requestCode == 13)) {
			if ((data != null) && (data.getExtras() != null)) {
				// Missing coordinate extras default to 0; the address extra is read but not used.
				latitude = data.getDoubleExtra("latitude", 0);
				longitude = data.getDoubleExtra("longitude", 0);
				
				String city = data.getStringExtra("city");
				data.getStringExtra("address");
				// Calls changeLocation before onResume runs, so its task's onPreExecute sets
				// bChangingLocation in time for onResume to skip its reload on the Hub2 path.
				changeLocation(latitude, longitude, city);
			}
		}
	}
	
	/**
	 * Looks up every view, writes the current House values into it and wires the shared click
	 * listener; it is called again after each config reply to redraw.
	 */
	private void initViews() {
		
		// Skips all view work when the activity is closing, since async replies may arrive after
		// finish.
		if (isFinishing())
			return;
		
		TheApp theApp = (TheApp) getApplication();
		headerField = (TextView) findViewById(R.id.header);
		// Only populates the screen when the header view exists; without it nothing else below is
		// touched.
		if (headerField != null) {
			headerField.setText(house.houseName);
			
			nameField = (TextView) findViewById(R.id.nameField);
			nameField.setText(house.houseName);
			View nameRow = findViewById(R.id.nameRow);
		    nameRow.setOnClickListener(onRowClick);
		    
		    homepageField = (TextView) findViewById(R.id.homepageField);
		    homepageField.setText("Favorites");
			View homepageRow = findViewById(R.id.homepageRow);
			homepageRow.setOnClickListener(onRowClick);
			
		    thermoField = (TextView) findViewById(R.id.thermoField);
		    thermoField.setText("NONE");
		    if (house.getDefaultThermostat() != null)
		    	thermoField.setText(house.getDefaultThermostat().deviceName);
			View thermoRow = findViewById(R.id.thermoRow);
			thermoRow.setOnClickListener(onRowClick);
			
			cameraField = (TextView) findViewById(R.id.cameraField);
			cameraField.setText("NONE");
			if (house.getDefaultCamera() != null)
				cameraField.setText(house.getDefaultCamera().cameraName);
		    View cameraRow = findViewById(R.id.CameraRow);
		    cameraRow.setOnClickListener(onRowClick);
		    
		    locationField = (TextView) findViewById(R.id.locationField);
		    locationField.setText(house.city);
			View locationRow = findViewById(R.id.locationRow);
			locationRow.setOnClickListener(onRowClick);
			
			buttDST = (ToggleButton) findViewById(R.id.btnDST);
	        buttDST.setOnClickListener(onRowClick);
	        
	        buttDHCP = (ToggleButton) findViewById(R.id.btnDHCP);
	        buttDHCP.setOnClickListener(onRowClick);
	        
	        buttSound = (ToggleButton) findViewById(R.id.btnSound);
	        buttSound.setOnClickListener(onRowClick);
	        buttSound.setChecked(theApp.isSoundEnabled());
	        
		    hubIDField = (TextView) findViewById(R.id.hubIDField);
		    String iid = house.ixmelixHubID;
		    // Six-character hub IDs are shown in dotted pairs, for example "1A2B3C" becomes
		    // "1A.2B.3C"; other lengths are shown as stored.
		    if (iid.length() == 6)
		    	iid = iid.substring(0,2) + '.' + iid.substring(2,4) + '.' + iid.substring(4,6);
		    hubIDField.setText(iid);
			
			((TextView) findViewById(R.id.localIpField)).setText(house.Local_IP);
		    findViewById(R.id.localIpRow).setOnClickListener(onRowClick);
		    
		    ((TextView) findViewById(R.id.publicIpField)).setText(house.Remote_IP);
		    ((TextView) findViewById(R.id.gatewayField)).setText(house.gateway);
		    ((TextView) findViewById(R.id.maskField)).setText(house.mask);
		    ((TextView) findViewById(R.id.portField)).setText("" + house.port);
			findViewById(R.id.portRow).setOnClickListener(onRowClick);
			
		    ((TextView) findViewById(R.id.binVerField)).setText(house.binVer);
		    ((TextView) findViewById(R.id.plmVerField)).setText(house.plmVer);
			((TextView) findViewById(R.id.hubVerField)).setText(house.firmwareVer);
			
			((TextView) findViewById(R.id.hubUsername)).setText(house.HubuserName);
			findViewById(R.id.hubUsernameRow).setOnClickListener(onRowClick);
			
			// The password itself is never shown: empty stays empty and anything else shows as ten
			// asterisks.
			if (house.Hubpassword.length() == 0)
				((TextView) findViewById(R.id.hubPassword)).setText("");
			else
				((TextView) findViewById(R.id.hubPassword)).setText("**********");
		
			findViewById(R.id.hubPasswordRow).setOnClickListener(onRowClick);
			
			findViewById(R.id.portForwardingRow).setOnClickListener(onRowClick);
			
			findViewById(R.id.updateHub2Row).setOnClickListener(onRowClick);
			// The Hub2 update row is only visible for hubType above 1, the only type for which
			// update tasks exist here.
			if (house.hubType > 1) {
				findViewById(R.id.updateHub2Row).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.updateHub2Row).setVisibility(View.GONE);
			}
		    
		    // Resets the DST toggle from the house each redraw, so a toggle whose save has not
		    // reached house.daylightSavings will flip back.
		    buttDST.setChecked(house.daylightSavings);
		    ((TextView) findViewById(R.id.hubMACField)).setText(macAddress);
		    if ((hubTime != null) && (hubTime.length() > 0))
		    	((TextView) findViewById(R.id.hubTimeView)).setText(hubTime);
		    
		    findViewById(R.id.hubTokenRow).setOnClickListener(onRowClick);
		}
	}
	
	/**
	 * Leaves this screen for the favorites tab, passing fromTab 1, and finishes so it is not kept
	 * on the back stack.
	 */
	@Override
	protected void onFavoritesClick() {
        ((TheApp)getApplication()).trackEvent("MENU", "Selected Tab - Favorites");
        Intent viewFavorites = new Intent(this, ViewFavorites.class);
        viewFavorites.putExtra("fromTab", 1);
        startActivity(viewFavorites);
        finish();               
    }
	
	/**
	 * Single listener for all rows and toggles, dispatched by view ID; each editor gets the hub ID
	 * through the "hubiid" extra.
	 */
	private View.OnClickListener onRowClick = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			TheApp theApp = (TheApp) getApplication();
			Intent intent;
			
			switch (v.getId()) {
			case R.id.nameRow:
				intent = new Intent(EditHouse.this, EditHouseName.class);
				intent.putExtra("hubiid", house.ixmelixHubID);
				// Request code 0 results only trigger the name refresh in onActivityResult.
				startActivityForResult(intent, 0);
				break;
			case R.id.portRow:
				intent = new Intent(EditHouse.this, EditHousePort.class);
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);
				break;
			case R.id.CameraRow:
				intent = new Intent(EditHouse.this, EditMainItem.class);
				intent.putExtra("header", "Main Camera");
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);
				break;
			case R.id.thermoRow:
				intent = new Intent(EditHouse.this, EditMainItem.class);
				intent.putExtra("header", "Main Thermostat");
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);
				break;
			case R.id.locationRow:
				// Devices whose manufacturer is "Amazon" get the Amazon maps picker, which is also
				// told whether Google Maps is present; others get EditHubLocation. Both return
				// through request code 13.
				bMapsLibraryInstalled = theApp.hasGoogleMaps(theApp);
				bAmazonDevice = Build.MANUFACTURER.equalsIgnoreCase("Amazon");
				
				if (!bAmazonDevice) {
					intent = new Intent(EditHouse.this, EditHubLocation.class);
					intent.putExtra("hubiid", house.ixmelixHubID);
					startActivityForResult(intent, 13);
				} else {					
					intent = new Intent(EditHouse.this, EditHubLocationAmazonMaps.class);
					intent.putExtra("hubiid", house.ixmelixHubID);
					intent.putExtra("mapsLibraryInstalled", bMapsLibraryInstalled);
					startActivityForResult(intent, 13);
				}
				break;
			case R.id.btnDST:
				// Starting the task without DST range arguments makes it fetch the hub's time
				// settings first on Hub2, or just store the toggle on Hub1.
				SetHubTimeTask setHubTimeTask = new SetHubTimeTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					setHubTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        else 
		        	setHubTimeTask.execute();
				break;
			case R.id.btnSound:
				ToggleButton btn = (ToggleButton) v;
				// The sound toggle is a local app setting only and is not sent to the hub.
				theApp.setSoundEnable(btn.isChecked());
				theApp.saveSettingsToLocal();
				break;
			case R.id.localIpRow:
				intent = new Intent(EditHouse.this, EditHouseIP.class);
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);
				break;
			case R.id.btnDHCP:
				// The DHCP toggle immediately sends all network settings with the toggle's new
				// state, and the screen waits up to about 30 seconds for the hub.
				saveHubTask = new SaveHubTask();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		            saveHubTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		        else 
		        	saveHubTask.execute();
				break;
			case R.id.portForwardingRow:
				Intent i = new Intent(EditHouse.this, WebViewer.class);
				i.putExtra("url", getResources().getString(R.string.portfowardingurl));
				startActivity(i);
				break;
			case R.id.updateHub2Row:
				showUpdateHub2Dialog();
				break;
			case R.id.hubUsernameRow:
				intent = new Intent(EditHouse.this, EditHubUsername.class);
				intent.putExtra("header", "Hub Username");
				intent.putExtra("hubiid", house.ixmelixHubID);
				startActivityForResult(intent, 0);
				break;
			case R.id.hubPasswordRow:
				intent = new Intent(EditHouse.this, EditHubPassword.class);
				intent.putExtra("header", "Hub Password");
				intent.putExtra("hubiid", house.ixmelixHubID);
				// Started without a result, so returning from the password editor does not run
				// onActivityResult.
				startActivity(intent);
				break;
			case R.id.hubTokenRow:
				// Resets the hub token in the background; no confirmation is asked.
				resetHubToken();
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Chooses the config reader by hub type; both end by updating house fields and calling
	 * initViews.
	 */
	private void getHouseInfo() {
		if (house.hubType > 1) {
			getHub2Info();
		} else {
			getHubInfo();
		}
	}
	
	/**
	 * Sends the general, network and time requests at once and adds 3 to hub2RequestCount so the
	 * dialog stays up until every reply has been counted in onHub2Responsed.
	 */
	private void getHub2Info() {
		if (PubNubHelper.getInstance() != null) {
			// Closes any dialog left from an earlier load before creating a new one in the shared
			// field.
			if (progressDlg != null)
				progressDlg.dismiss();
			progressDlg = ProgressDialog.show(this, "", "Reading House Config...", true);
			progressDlg.setCancelable(false);
			
			genSettingCmd = new Hub2Command(Hub2Command.Cmd.GetGenerelSetting);
			netSettingCmd = new Hub2Command(Hub2Command.Cmd.GetNetworkSetting);
			timeSettingCmd = new Hub2Command(Hub2Command.Cmd.GetHubTime);
			PubNubHelper.getInstance().send(genSettingCmd);
			PubNubHelper.getInstance().send(netSettingCmd);
			PubNubHelper.getInstance().send(timeSettingCmd);
			hub2RequestCount += 3;
		}
	}
	
	/**
	 * Receives each Hub2 reply, copies its fields into the house or screen, redraws, and closes
	 * the shared dialog once no requests are outstanding.
	 */
	@Override
	protected <T extends Hub2Response> void onHub2Responsed(boolean isSuccess, Hub2Command.Cmd cmd, T response, PubnubError error) {
		// Counts down for failures too, so a failed reply still lets the dialog close; only
		// successful replies update data and redraw.
		hub2RequestCount--;
		if (isSuccess) {
			// A success without a command or body is counted but otherwise ignored.
			if (cmd == null || response == null) {
				return;
			}
		
			try {
		        switch (cmd) {
		        case GetGenerelSetting:
		        	// Get house general setting
		        	Hub2GeneralInfoResponse genResp = (Hub2GeneralInfoResponse)response;
		        	// City and name from the hub replace the local values, so a later SetNameCity
		        	// sends what the hub reported unless changed since.
		        	house.firmwareVer = genResp.getFirm();
		        	house.plmVer = genResp.getPlm();
		        	house.city = genResp.getCity();
		        	house.houseName = genResp.getName();
		        	house.binVer = genResp.getBin();
		        	break;
		        	
		        case GetNetworkSetting:
		        	// Get house network setting
		        	Hub2NetworkInfoResponse netResp = (Hub2NetworkInfoResponse)response;
		        	macAddress = netResp.getMac();
		        	// The house keeps the MAC without colons, while macAddress keeps the hub's
		        	// format for display.
		        	house.mac = macAddress.replace(":", "");
		        	house.Local_IP = netResp.getIp();
		        	house.gateway = netResp.getGate();
		        	house.mask = netResp.getSub();
		        	// The hub reports DHCP as a string and only "1" turns the toggle on.
		        	buttDHCP.setChecked("1".equalsIgnoreCase(netResp.getDhcp()));
		        	break;
		        	
		        case GetHubTime:
		        	// Get house utc time and dst setting
		        	Hub2TimeInfoResponse timeResp = (Hub2TimeInfoResponse)response;
		        	// Read before the reply is handled, so it is the state the user just chose on
		        	// the toggle.
		        	boolean bObserveDSTClient = buttDST.isChecked();
		        	// Second half of a DST change started by SetHubTimeTask: the flag is cleared
		        	// first, then the hub's own DST start, end and offset are passed back with the
		        	// chosen DST state.
		        	if (settingDST)
		        	{
		        		// Apply the toggled DST setting using the hub's current DST range and offset
		        		settingDST=false;
		        		timeResp = (Hub2TimeInfoResponse)response;
		        		
		        		String dststart = timeResp.getDststart();
		        		String dstend = timeResp.getDstend();
		        		String offset = timeResp.getOffset();
		        		
		        		SetHubTimeTask setHubTimeTask = new SetHubTimeTask(dststart, dstend, offset, bObserveDSTClient);
		        		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		        			setHubTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		                else 
		                	setHubTimeTask.execute();
		        	}
		        	
		        	((TextView)findViewById(R.id.hubTimeView)).setText(timeResp.getTime());
		        	boolean bObserveDST = "1".equalsIgnoreCase(timeResp.getDst());
		        	// Any GetHubTime reply ends a pending DST change, letting onResume reload
		        	// again.
		        	bChangingDST = false;
		        	break;
		        default:
		        	break;
		        }
			} catch (Exception e) {
				// Errors such as a reply of the wrong response type are only printed, and
				// initViews still runs with whatever was set.
				e.printStackTrace();
			}
	        
	        initViews();
	        Log.w(PubNubHelper.class.getName(), "" + hub2RequestCount);
		}
		// At zero or below the shared dialog is closed and cleared, so the next task creates a
		// fresh one.
		if (hub2RequestCount <= 0 && progressDlg != null) {
			progressDlg.dismiss();
			progressDlg = null;
		}
	}
	
	/**
	 * Hub1 config reader: downloads config.htm and network.htm on a background thread, then on the
	 * UI thread extracts the MAC, time, IP, gateway, mask and DHCP state from the HTML by fixed
	 * markers.
	 */
	private void getHubInfo() {
		// Uses execute, so this runs one at a time with other tasks started with execute on
		// HONEYCOMB and later.
		new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDlg;
			// network.htm content, kept in a field so onPostExecute can read it beside the
			// config.htm result.
			String networkConfig = null;
			
			@Override
			protected void onPreExecute() {
                if (!isFinishing()) { // showing a dialog on a finishing activity fails
                    progressDlg = ProgressDialog.show(EditHouse.this, "", "Reading House Config...", true);
                    progressDlg.setCancelable(false);
                }
			}
			
			@Override
			protected String doInBackground(Void... params) {
				String html = null;
				try {
					// Each page is fetched with its own try, so a failure of config.htm does not
					// stop the network.htm fetch; a failed page stays null.
					String houseConfig = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "config.htm", 2, 30000);
					if (houseConfig != null) {
						html = houseConfig;
						Log.i("config.htm", houseConfig);
					}
				} catch (CommException e1) {
					e1.printStackTrace();
				}
				
				try {
					networkConfig = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication, "network.htm", 2, 30000);
				} catch (CommException e) {
					e.printStackTrace();
				}
				
				// Only config.htm is returned; null makes onPostExecute skip all field parsing
				// except the MAC.
				return html;
			}
			
			@Override
			protected void onCancelled(String result) {
				try {
	                if (progressDlg != null) {
	                    progressDlg.dismiss();
	                    progressDlg = null;
	                }
                } catch (Exception e) {
                }
			}
			
			@Override
			protected void onPostExecute(String result) {
				try {
	                if (progressDlg != null) {
	                    progressDlg.dismiss();
	                    progressDlg = null;
	                }
                } catch (Exception e) {
                }
				
				// Cleared first, so the MAC row shows empty when network.htm could not be read.
				macAddress = "";
				
				if (networkConfig != null) 
				{
					// Takes the text between the ="MA"> marker and the next "</".
					macAddress = SmartLincManager.extractData(networkConfig, "=\"MA\">", "</");
					// When the hub's MAC without colons differs from the stored one, ignoring
					// case, the house is saved through SaveWebDataItemTask with its own progress
					// dialog.
					if (macAddress.replace(":", "").compareToIgnoreCase(house.mac) != 0) {
						house.mac = macAddress.replace(":", "");
						SaveWebDataItemTask saveTask = new SaveWebDataItemTask() {
							@Override
							protected void onPreExecute() {
								ProgressDialog dialog = ProgressDialog.show(EditHouse.this, null, "Updating House...", true);
								progressDlg = dialog;
							}
							
							@Override
							protected void onPostExecute(String result) {
								if (progressDlg != null && progressDlg.isShowing() && !isFinishing()) {
									progressDlg.dismiss();
								}
							}
						};
						saveTask.execute(house);
					}					
				}

				if (result != null) 
				{
					//Get Date and Time
					int iIndexTime = result.indexOf("FRT");
					// Takes five characters starting at the "FRT" marker, the marker itself
					// included; the bounds test comes first, so a missing marker (index -1) is
					// caught by the inner test.
					if ((iIndexTime + 5) < result.length())
						if (iIndexTime != -1)
				    		hubTime = result.substring(iIndexTime, iIndexTime + 5);

					//Get Local IPaddress
					int iIndexIP = result.indexOf("Edit IP</td>");
					// "Edit IP</td>" is 12 characters, so the value search starts just after it;
					// result is cut here and later sections search only the remaining text, so the
					// order IP, gateway, mask, DHCP matters.
					if ((iIndexIP + 12) < result.length()) {
						if (iIndexIP != -1) {
							result = result.substring(iIndexIP + 12);
							
							iIndexIP = result.indexOf("value =");
							if ((iIndexIP + 8) < result.length()) {
								String current_ip_address = result.substring(iIndexIP + 8);
								
								iIndexIP = current_ip_address.indexOf("'");
								if ((iIndexIP != -1) && (iIndexIP < current_ip_address.length())) {
									current_ip_address = current_ip_address.substring(0, iIndexIP);
							    
									// house.IP follows the new local address only when it was
									// using the local address, so a remote address set there stays
									// unchanged.
									if (house.IP.equals(house.Local_IP))
										house.IP = current_ip_address;
									house.Local_IP = current_ip_address;
								}
							}
						}
					}
					
					//Get Gateway address
					int iIndexGateway = result.indexOf("Edit GateWay</td>");
					// Same pattern as the IP: "Edit GateWay</td>" is 17 characters, then the text
					// after value = up to the next single quote.
					if ((iIndexGateway + 17) < result.length()) {
						if (iIndexGateway != -1) {
							result = result.substring(iIndexGateway + 17);
							
							iIndexGateway = result.indexOf("value =");
							if ((iIndexGateway + 8) < result.length()) {
								String current_gateway = result.substring(iIndexGateway + 8);
								
								iIndexGateway = current_gateway.indexOf("'");
								if (iIndexGateway < current_gateway.length()) {
									current_gateway = current_gateway.substring(0, iIndexGateway);
									
									house.gateway = current_gateway;
								}
							}
						}
					}
					
					//Get Subnet Mask address
					int iIndexSubnet = result.indexOf("Edit Subnet Mask</td>");
					// "Edit Subnet Mask</td>" is 21 characters; parsed the same way as the
					// gateway.
					if ((iIndexSubnet + 21) < result.length()) {
						if (iIndexSubnet != -1) {
							result = result.substring(iIndexSubnet + 21);
							
							iIndexSubnet = result.indexOf("value =");
							if ((iIndexSubnet + 8) < result.length()) {
								String current_subnet = result.substring(iIndexSubnet + 8);
								
								iIndexSubnet = current_subnet.indexOf("'");
								if (iIndexSubnet < current_subnet.length()) {
									current_subnet = current_subnet.substring(0, iIndexSubnet);
						
									house.mask = current_subnet;
								}
							}
						}
					}
					
					//Get Dhcp status
					int iIndexDHCP = result.indexOf("Edit DHCP</td>");
					// "Edit DHCP</td>" is 14 characters; the DHCP state is the single character 8
					// places after the 'Radio' marker.
					if ((iIndexDHCP + 14) < result.length()) {
						if (iIndexDHCP != -1) {
							result = result.substring(iIndexDHCP + 14);
							
							iIndexDHCP = result.indexOf("'Radio'");
							if ((iIndexDHCP + 8) < result.length()) {
								if (iIndexDHCP != -1) {
									boolean current_dhcp;
									String pre_dhcp = result.substring(iIndexDHCP + 8, iIndexDHCP + 9);
									
									// The character "U", in either case, means DHCP is off; any
									// other character means on.
									if (pre_dhcp.equalsIgnoreCase("U"))
										current_dhcp = false;
									else 
										current_dhcp = true;
									
									buttDHCP.setChecked(current_dhcp);
								}
							}
						}
					}
				
					// Redraws only when config.htm was read; with a null result the earlier values
					// stay on screen.
					initViews();
				}
			}
		}.execute();
	}
		
	/**
	 * Polls the hub after a network change: up to 6 tries, each after a 5 second sleep, so about
	 * 30 seconds at most; returns true as soon as connectToSmartLinc reports ErrorCode.None.
	 */
	private boolean DHCPWait()
	{
		boolean ok = true;
		boolean keepChecking = true;
		
		TheApp theApp = (TheApp) getApplication();
		// Uses the account's house through TheApp rather than the field; both come from
		// getHouse(null).
		House house = theApp.getAccount().getHouse(null);
		
		// Determine if changed expected IP is reachable
		SmartLincManager mgr = SmartLincManager.getInstance();
		int x = 6;
		do
		{
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {}
			
			x--;
			ErrorCode error = mgr.connectToSmartLinc(house);
			if (error == ErrorCode.None)
				keepChecking = false;
		} while (keepChecking && (x > 0));
		
		// Hub did not become reachable in time
		if (keepChecking)
			ok = false;
		
		return ok;
	}
	
	/**
	 * Sends the local IP, gateway, mask, port and DHCP toggle to the hub. It saves the house,
	 * then waits for the hub to come back. House info is reloaded only when the hub reconnects.
	 */
	private class SaveHubTask extends AsyncTask<Void, Void, ErrorCode> 
	{
		String hubIID = null;
		ProgressDialog progressDlg = null;
		
		@Override
		protected void onPreExecute() {
			// Locks the screen orientation while the task runs, so a rotation does not rebuild the
			// activity under the running task.
			CommonUtils.lockOrientation(EditHouse.this);
			
			progressDlg = new ProgressDialog(EditHouse.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			// The message text size is set through the dialog's standard message view, found only
			// after show.
			TextView textView = (TextView)progressDlg.findViewById(android.R.id.message);
			if (textView != null)
				textView.setTextSize(18);
			progressDlg.setMessage("Updating House");
		}
		
		@Override
		protected ErrorCode doInBackground(Void... params) 
		{
			ErrorCode status = ErrorCode.None;
			
			try
			{
				// Hub2 gets a map sent with sendSync; Hub1 gets a web command with no response
				// expected.
				if (house.hubType > 1) {
					Map<String, String> mMap = new HashMap<String, String>();
					mMap.put("ip", house.Local_IP);
					mMap.put("port", "" + house.port);
					mMap.put("gate", house.gateway);
					mMap.put("sub", house.mask);
					mMap.put("dhcp", buttDHCP.isChecked() ? "1" : "0");
					
					Hub2Command hub2Command = new Hub2Command(Hub2Command.Cmd.UpdateHouseIP, mMap);
					PubNubHelper.getInstance().sendSync(hub2Command);
				} else {
					String cmd = String.format("2?N=2=2=%s=%s=%s=%s=%d", house.Local_IP, house.gateway, house.mask, buttDHCP.isChecked() ? "true" : "false", house.port);
					SmartLincManager mgr = SmartLincManager.getInstance();
					mgr.sendWebCommandNoResponse(house, cmd, "");
				}
				
				// The house is saved and stored locally before waiting, so a hub that never comes
				// back still leaves the new settings saved.
				house.dhcp = buttDHCP.isChecked();
				try {
					house.update();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	            // A hub that stays unreachable after DHCPWait turns the result into
	            // ErrorCode.NoConnectivity; a CommException while sending is only printed and
	            // leaves ErrorCode.None.
	            TheApp theApp = (TheApp) getApplication();
	            theApp.saveSettingsToLocal();

				// Wait for connection to come back up
	            if (!DHCPWait())
	            	status = ErrorCode.NoConnectivity;
			} catch (CommException e) {
				
				e.printStackTrace();
			}

			return status;
		}
		
		@Override
        protected void onCancelled(ErrorCode result) {
            if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
        }
		
		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(ErrorCode result) 
		{
			if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
			
			// Reloads hub config only when the hub answered again; otherwise the screen keeps the
			// values just sent.
			if (result == ErrorCode.None)
				getHouseInfo();
		}
	}	

	/**
	 * Saves the DST toggle: on Hub1 only the house record is updated; on Hub2 it needs the hub's
	 * DST range and offset, fetching them first when they were not passed in.
	 */
	private class SetHubTimeTask extends AsyncTask<Void, Void, ErrorCode> 
	{
		String hubIID = null;
		ProgressDialog progressDlg = null;
		String dststart = null;
		String dstend = null;
		String offset = null;
		//true: allow hub to observe DST
		boolean bObserveDSTClient = false;
		
		/**
		 * Used by the DST toggle; with no range, Hub2 runs the two-step path through
		 * onHub2Responsed.
		 */
		public SetHubTimeTask(){
		}
		
		/**
		 * Used from onHub2Responsed with the values the hub reported, so the hub keeps its own
		 * range and offset and only the observe flag changes.
		 */
		public SetHubTimeTask(String dststart, String dstend, String offset, boolean bObserveDSTClient)
		{
			this.dststart = dststart;
			this.dstend = dstend;
			this.offset = offset;
			this.bObserveDSTClient = bObserveDSTClient;
		}
		
		@Override
		protected void onPreExecute() {
			progressDlg = new ProgressDialog(EditHouse.this);
			progressDlg.setCancelable(false);
			progressDlg.show();
			TextView textView = (TextView)progressDlg.findViewById(android.R.id.message);
			if (textView != null)
				textView.setTextSize(18);
			progressDlg.setMessage("Updating Hub Time ...");
		}
		
		@Override
		protected ErrorCode doInBackground(Void... params) 
		{
			ErrorCode status = ErrorCode.None;
			if (house.hubType > 1){
				// First step: flags the pending change and asks for the hub time; the reply in
				// onHub2Responsed starts a second task with the range, and this run changes
				// nothing.
				if(dststart == null || dstend == null)
				{
					settingDST = true;
					bChangingDST = true;
					timeSettingCmd = new Hub2Command(Hub2Command.Cmd.GetHubTime);		        
					PubNubHelper.getInstance().send(timeSettingCmd);
					return status;
				}
				
				// The house is only saved when the stored DST flag differs from the chosen one.
				if(house.daylightSavings != bObserveDSTClient)
				{
					house.daylightSavings = bObserveDSTClient;
					try {
						house.update();
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
				
				// After a successful update the hub time is requested again, so its reply
				// refreshes the time row and clears bChangingDST.
				Hub2Response updateResponse = SmartLincCommandFactory.updateHubTimeDST(house, dststart, dstend, offset, bObserveDSTClient);
				if(updateResponse.isSuccessed()){
					//Get timeSettingCmd for response and update the View
					timeSettingCmd = new Hub2Command(Hub2Command.Cmd.GetHubTime);		        
					PubNubHelper.getInstance().send(timeSettingCmd);
				}
			}else{
				// Hub1 path reads the toggle directly, from the background thread, and does not
				// send anything to the hub.
				boolean bObserveDSTClient = buttDST.isChecked();
				if(house.daylightSavings != bObserveDSTClient)
				{
					house.daylightSavings = bObserveDSTClient;
					try {
						house.update();
					} catch (JSONException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			}
			return status;
		}
		
		@Override
        protected void onCancelled(ErrorCode result) {
            if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
        }
		
		@Override
		@SuppressLint("NewApi")
		protected void onPostExecute(ErrorCode result) 
		{
			if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
		}
	}	

	/**
	 * Hub1 location save: gets sunrise and sunset times for the new location and posts them, with
	 * city and DST data, to the hub's sun page as one body.
	 */
	private class SaveSunriseSunsetTask extends AsyncTask<TreeMap<String, Object>, Void, CommException> 
	{
		@Override
		protected void onPreExecute() {
			// Reuses the shared progressDlg field, replacing any dialog still showing.
			if (progressDlg != null && progressDlg.isShowing()) {
				progressDlg.dismiss();
			}
			progressDlg = ProgressDialog.show(EditHouse.this, null, "Updating Location...", true);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}
		
		@Override
		protected CommException doInBackground(TreeMap<String, Object>... argQ) 
		{
			// getTimes takes the parameters built by changeLocation; a null result means nothing
			// is posted and the dialog just closes.
			SunriseSunset sunriseSunSet = new SunriseSunset(Account.getInstance());
			TreeMap<String, Object> results = sunriseSunSet.getTimes(argQ[0]);
			
			if (results != null) 
			{
				StringBuffer sb = new StringBuffer();
				// Body starts with the fixed "0&0&" prefix, then one S entry per month of the
				// results.
				sb.append("0&0&");
				// Reads keys 1 to 13 from the results, so all 13 Sunrise, Sunset and Offset keys
				// must exist or toString fails on null.
				for (int i = 1; i < 14; i++) 
				{
					Log.d("SaveSunriseSunsetTask - Month", results.get("Month" + i).toString());
					Log.d("SaveSunriseSunsetTask - Sunrise", results.get("Sunrise" + i).toString());
					Log.d("SaveSunriseSunsetTask - Sunset", results.get("Sunset" + i).toString());
					Log.d("SaveSunriseSunsetTask - Offset", results.get("Offset" + i).toString());
					
					// Sunrise is sent as given plus "AM".
					String sunrise = results.get("Sunrise" + i).toString() + "AM";
					// Fallback used when the sunset value does not split into exactly hour and
					// minute.
					String sunset = "06:00PM";
					
					String[] separated = results.get("Sunset" + i).toString().split("\\:"); 
					if (separated.length == 2) 
					{
						int hour = Integer.parseInt(separated[0]);
						int minutes = Integer.parseInt(separated[1]);
						// Converts a 24-hour sunset to 12-hour form: "18:05" becomes 6:05PM; 12
						// stays 12.
						if (hour > 12) {
							hour -= 12;
						}
						sunset = hour + ":" + String.format("%02d", minutes) + "PM";
					}
					// Result keys 1 to 13 become S00 to S12, for example S00=06:45AM6:05PM&.
					sb.append(String.format("S%02d=%s%s&", i-1, sunrise, sunset));
				}
				
				sb.append("S13=" + city + "&");
				// After S14 comes the DST flag, then startMonth-1, 1, endMonth-1, 1, each ended by
				// "n"; with DST on and months 3 and 11 this gives S14=1n2n1n10n1n.
				sb.append("S14=" + (dst ? 1 : 0) + "n");
				sb.append(startMonth-1 + "n");
				sb.append("1n");
				sb.append(endMonth-1 + "n");
				sb.append("1n");
				Calendar c = Calendar.getInstance();
				// Calendar.MONTH is zero-based, so in March this appends 2, followed by today's
				// day of month.
				sb.append(c.get(Calendar.MONTH) + "n");
				sb.append(c.get(Calendar.DAY_OF_MONTH) + "n");
				
				String postParams = sb.toString();
				try {
					// A failed post is only printed; the task always returns null, so
					// onPostExecute just closes the dialog.
					SmartLincManager.getInstance().sendWebCommand(house, "/sun.htm?Post", postParams);
				} catch (CommException e) {
					e.printStackTrace();
				}
			}
			
			return null;
		}
		
		@Override
        protected void onCancelled(CommException result) {
            if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
        }
		
		@Override
		protected void onPostExecute(CommException result) 
		{
			if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
		}
	}


	/**
	 * Hub2 location save: gets sunrise and sunset times, updates the hub's DST and UTC offset,
	 * sends the new name, city and sun tables, then reloads the screen.
	 */
	private class SaveSunriseSunsetHub2Task extends AsyncTask<TreeMap<String, Object>, Void, Map<String, String>> 
	{
		@Override
		protected void onPreExecute() {
			if (progressDlg != null)
				progressDlg.dismiss();
			
			progressDlg = ProgressDialog.show(EditHouse.this, null, "Updating Hub Location...", true);
			progressDlg.setCancelable(false);
			progressDlg.show();
			// Set in onPreExecute, which runs on the caller's thread before the task starts, so
			// onResume after the location picker already sees it.
			bChangingLocation = true;
		}
		
		@Override
		protected Map<String, String> doInBackground(TreeMap<String, Object>... argQ) 
		{
			Map<String, String> sunMap = null;
			
			SunriseSunset sunriseSunSet = new SunriseSunset(Account.getInstance());
			TreeMap<String, Object> results = sunriseSunSet.getTimes(argQ[0]);
			
			// With no results the dialog is closed and null is returned, which makes onPostExecute
			// only clear bChangingLocation.
			if (results == null)
			{
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}					
			} else {
				StringBuilder sunriseBuf = new StringBuilder();
				StringBuilder sunsetBuf = new StringBuilder();
				
				// Collects the 13 sunrise and sunset values, each followed by "-".
				for (int i = 1; i < 14; i++) 
				{
					String sunrise = results.get("Sunrise" + i).toString();
					
					String sunset = results.get("Sunset" + i).toString();
					String offset = results.get("Offset" + i).toString();

					sunriseBuf.append(sunrise).append("-");
					sunsetBuf.append(sunset).append("-");
				}
				
				// The DST and offset update is sent before the location and sun commands.
				updateHubDstUtcTime(argQ[0]);
				
				sunMap = new HashMap<String, String>();
				// Drops the final "-", so 13 values give a string like 06:45-06:30-…-07:10 with 12
				// separators.
				sunMap.put("sunrise", sunriseBuf.toString().substring(0, sunriseBuf.length() - 1));
				sunMap.put("sunset", sunsetBuf.toString().substring(0, sunsetBuf.length() - 1));
				updateHub2Location(sunMap);
			}
			
			return sunMap;
		}
		
		/**
		 * Reads UTCOffset, DST, DSTStart and DSTEnd from the getTimes results and sends them to
		 * the hub; each read has its own try, so a missing key keeps its default of "0", false or
		 * "".
		 */
		private void updateHubDstUtcTime(TreeMap<String, Object> result)
		{
			//get parameters
			String offsetUTC = "0";
			boolean bObserveDSTClient = false;
			String dstStart = "";
			String dstEnd = "";
			
			try{
				offsetUTC = result.get("UTCOffset").toString();
			}catch(Exception e){
			}
			
			try{
				// Boolean.valueOf gives true only for the text "true", ignoring case; any other
				// value means DST is not observed.
				bObserveDSTClient = Boolean.valueOf(result.get("DST").toString());
			}catch(Exception e){
			}
			
			try{
				dstStart = result.get("DSTStart").toString();
				dstEnd = result.get("DSTEnd").toString();
			}catch(Exception e){
			}
			
			if(house.daylightSavings != bObserveDSTClient)
			{
				house.daylightSavings = bObserveDSTClient;
				try {
					house.update();
				} catch (JSONException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
				
			Hub2Response updateResponse;
			// An empty start or end sends both as empty strings, so the hub never gets only one
			// end of the range.
			if(dstStart == null || dstStart.length() == 0 || dstEnd == null || dstEnd.length() == 0){
				updateResponse = SmartLincCommandFactory.updateHubTimeDST(house, "", "", offsetUTC, bObserveDSTClient);
			}else{
				updateResponse = SmartLincCommandFactory.updateHubTimeDST(house, dstStart, dstEnd, offsetUTC, bObserveDSTClient);
			}
			
			// On success the hub time is requested again so the time row is refreshed by
			// onHub2Responsed.
			if(updateResponse.isSuccessed()){
				
				//Get timeSettingCmd for response and update the View
				timeSettingCmd = new Hub2Command(Hub2Command.Cmd.GetHubTime);		        
				PubNubHelper.getInstance().send(timeSettingCmd);
			}
		}
		
		/**
		 * A cancelled task still reloads the house and clears bChangingLocation so onResume can
		 * refresh again.
		 */
		@Override
        protected void onCancelled(Map<String, String> result) {
            if (progressDlg != null && progressDlg.isShowing()) {
                try {
                    if (progressDlg != null) {
    					progressDlg.dismiss();
    					progressDlg = null;
                    }
                } catch (Exception e) {
                }
            }
            getHouseInfo();
            initViews();
            bChangingLocation = false;
        }
		
		@Override
		protected void onPostExecute(Map<String, String> result) 
		{
			// Null means the sun times could not be read, so nothing was sent and there is nothing
			// to reload.
			if (result == null) {
				bChangingLocation = false;
				return;
			}

			getHouseInfo();
	        initViews();
	        
	        bChangingLocation = false;
		}
	}
	

	/**
	 * Sends the name and city, then the sun tables, counting each in hub2RequestCount, and saves
	 * the house record.
	 */
	private void updateHub2Location(Map<String, String> sunMap) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", house.houseName);
		map.put("city", house.city);
		setNameCityCmd = new Hub2Command(Hub2Command.Cmd.SetNameCity, map);
		PubNubHelper.getInstance().send(setNameCityCmd);
		hub2RequestCount++;
		
		// The map is cleared and reused for the second command after the first has been sent.
		map.clear();
		map.put("sunrise", sunMap.get("sunrise"));
		map.put("sunset", sunMap.get("sunset"));
		setSunCmd = new Hub2Command(Hub2Command.Cmd.SetSun, map);
		PubNubHelper.getInstance().send(setSunCmd);
		hub2RequestCount++;

		try {
			// A failed save is only printed; the commands already sent to the hub are not undone.
			house.update();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Sends a new UTC offset to a Hub2 hub and waits for the reply; a null or unsuccessful reply
	 * is only logged as false, and Hub1 hubs are left alone.
	 */
	private void updateHubLocalUtcOffset(String offset) {
		boolean ok = true;
		
		if (house.hubType > 1) {
			try {
	        	Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.SetHubUtcOffset);
	        	hub2Cmd.getParams().put("offset", offset.toString());
	        	Hub2Response response = PubNubHelper.getInstance().sendSync(hub2Cmd);
	        	if (response == null || !response.isSuccessed())
	        		ok = false;
	        	
	        	Log.w("EditHouse", "updateHubLocalUtcOffset, " + ok);
	        	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a one-button alert and keeps it in msgBox; the OK handler closes it, ignoring any
	 * error from dismiss.
	 */
	private void showMessage(String title, String msg) 
	{
		msgBox = new AlertDialog.Builder(this).create();
		
		msgBox.setTitle(title);
		msgBox.setMessage(msg);
		msgBox.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					try {
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		});
		msgBox.show();
	}
	
	@SuppressLint("NewApi")
	private void resetHubToken() {
		
		// Cancel a previous task that is still running
        if (hubTokenTask != null && hubTokenTask.getStatus() != AsyncTask.Status.FINISHED)
        {
            // cancel(false) does not interrupt a running doInBackground; it only stops
            // onPostExecute from running and drops the reference.
            hubTokenTask.cancel(false);
            hubTokenTask = null;
        }
		
		// A fresh task each time, since an AsyncTask can run only once.
		hubTokenTask = new UpdateHubTokenTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			hubTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else 
        	hubTokenTask.execute();
	}
	
    /**
     * Sets a new unlock code on the hub, saves the house, then stores settings locally; errors are
     * printed and the dialog still closes.
     */
    private class UpdateHubTokenTask extends AsyncTask <Void, String, String>{
    	ProgressDialog progressDlg = null;
    	
    	@Override
    	protected void onPreExecute(){
    		progressDlg = ProgressDialog.show(EditHouse.this, "", "Updating Hub Token...", true);
    		progressDlg.setCancelable(false);
    		progressDlg.show();
    	}
    	
    	@Override
		protected String doInBackground(Void... params) {
			try {
				// Runs before the house save, so the save only happens when the hub call did not
				// throw.
				SmartLincManager.getInstance().setUnLockCodeOnHub(house);
				house.update();
				
				TheApp theApp = (TheApp) getApplication();
	            theApp.saveSettingsToLocal();
			} catch (CommException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
    		return null;
    	}
        
        @Override
        protected void onPostExecute(String result) {
        	if (progressDlg != null) {
        		progressDlg.dismiss();
        		progressDlg = null;
        	}
        }
    }
	
    /**
     * Offers the two update modes; the first item maps to 257 and the second to 258, the values
     * UpdateHub2Task checks; Cancel only closes the list.
     */
    private void showUpdateHub2Dialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Update Hub2")
			.setItems(new String[] {"Check for new updates", "Force Update", "Cancel"}, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					int updateType = 0;
					switch (which) {
					case 0:
						updateType = 257;
						break;
					case 1:
						updateType = 258;
						break;
					case 2:
						dialog.dismiss();
						return;
					default:
						return;
					}
					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						new UpdateHub2Task(updateType).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			        else 
			        	new UpdateHub2Task(updateType).execute();
				}
			}).create();
		dialog.show();
    }
    
    /**
     * Downloads the list of available Hub2 images for this hub and installs firmware, PLM and BIN
     * items, showing progress per job and an error or no-updates dialog at the end.
     */
    private class UpdateHub2Task extends AsyncTask<Void, Integer, Boolean> 
	{	     
        private int updateType = 0;
        /**
         * Planned and finished job counts; onPostExecute treats the update as good only when they
         * match and no error was recorded.
         */
        private int jobCountTotal = 0;
        private int jobCount = 0;
        private String errorMsg = null;
        private ProgressDialog progressDlg = null;
        
        public UpdateHub2Task(int updateType) {
        	this.updateType = updateType;
        }

		@Override
		protected void onPreExecute() {
			progressDlg = ProgressDialog.show(EditHouse.this, "", "Please Wait...", true);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}

		@Override
		protected void onProgressUpdate(Integer[] values) {
			if (progressDlg != null) {
				progressDlg.dismiss();
			}
			// Each progress step replaces the dialog, showing for example "Performing update 2 of
			// 3".
			progressDlg = ProgressDialog.show(EditHouse.this, "Updating", "Performing update " + jobCount + " of " + jobCountTotal, true);
			progressDlg.setCancelable(false);
			progressDlg.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... query) {
			boolean result = false;
			
			try {
				// The hub ID is appended to the server URL as the HubID value; the server's list
				// decides which images are offered.
				String updateUrl = Const.getHubUpgradeURL() + "HubID=" + house.ixmelixHubID;
				List<Hub2UpdateConfigItem> mItems = SmartLincManager.getHub2UpdateInfoFromServer(house, updateUrl);
				
				
				UtilLog.d("UpdateHub2Task mItems=" + mItems.size() + " house.firmwareVer=" + house.firmwareVer + " house.plmVer=" +
						house.plmVer + " house.binVer=" + house.binVer);
				
				// get update counts
				for (int i = 0; i < mItems.size(); i++) {
					// Counts only items whose version differs from what the house reports; an item
					// with an unknown type is not counted.
					Hub2UpdateConfigItem tempItem = mItems.get(i);
					
					if ("FW".equals(tempItem.getFW()) && !house.firmwareVer.equals(tempItem.getVersion())) {
						// do firmware
						jobCountTotal++;
					}
					else if ("PLM".equals(tempItem.getFW()) && !house.plmVer.equals(tempItem.getVersion())) {
						// do plm
						jobCountTotal++;
					}
					else if ("BIN".equals(tempItem.getFW()) && !house.binVer.equals(tempItem.getVersion())) {
						// do bin
						jobCountTotal++;
					}
				}
				
				// Errors while updating are stored as the message only, and the outer catch
				// handles errors while fetching or counting.
				try {
					// perform update
					if (updateType == 257) {
						for (int i = 0; i < mItems.size(); i++) {
							Hub2UpdateConfigItem tempItem = mItems.get(i);
							
							if ("FW".equals(tempItem.getFW()) && !house.firmwareVer.equals(tempItem.getVersion())) {
								// do firmware
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdateFirm, tempItem);
							}
							else if ("PLM".equals(tempItem.getFW()) && !house.plmVer.equals(tempItem.getVersion())) {
								// do plm
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdatePLM, tempItem);
							}
							else if ("BIN".equals(tempItem.getFW()) && !house.binVer.equals(tempItem.getVersion())) {
								// do bin
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdateBin, tempItem);
							}
						}
					}
					else if (updateType == 258) {
						// Mode 258 fixes the total at 3 and installs every FW, PLM and BIN item
						// whatever its version; with only two such items jobCount ends at 2 and
						// the result shows the error dialog.
						jobCountTotal = 3;
						
						for (int i = 0; i < mItems.size(); i++) {
							Hub2UpdateConfigItem tempItem = mItems.get(i);

							if ("FW".equals(tempItem.getFW())) {
								// do firmware
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdateFirm, tempItem);
							}
							else if ("PLM".equals(tempItem.getFW())) {
								// do plm
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdatePLM, tempItem);
							}
							else if ("BIN".equals(tempItem.getFW())) {
								// do bin
								jobCount++;
								this.publishProgress(jobCount);
								SmartLincCommandFactory.updateHub2(Hub2UpdateType.UpdateBin, tempItem);
							}
						}
					}
				}  catch (Exception e) {
					errorMsg = e.getMessage();
				}
				
				UtilLog.d("UpdateHub2Task over");
			} catch (Exception e) {
				// Prefers the cause's text, then the message, then the exception's own text, so
				// errorMsg is never null after a caught error.
				if (e.getCause() != null) {
					errorMsg = e.getCause().toString();
				} else if (e.getMessage() != null) {
					errorMsg = e.getMessage();
				} else {
					errorMsg = e.toString();
				}
				e.printStackTrace();
				UtilLog.d("UpdateHub2Task exception=" + e.getMessage());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Success closes the dialog and rereads Hub2 info so new versions show; any other
			// outcome closes the dialog and shows a generic error.
			if (errorMsg == null && jobCount == jobCountTotal) {
				// update success
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
					
					// get info to update hub view
					getHub2Info();
				}
				
			}
			else {
				if (progressDlg != null) {
					progressDlg.dismiss();
					progressDlg = null;
				}

				// show error
				final AlertDialog.Builder builder = new AlertDialog.Builder(EditHouse.this);
				   builder.setMessage("Something went wrong. Please try again later.")
				   		  .setTitle("Error")
				          .setCancelable(false)
				          .setPositiveButton("OK",
				                  new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int id) {
				                     }
				            });
				   AlertDialog alert = builder.create();
				   alert.show();
			}

			// In mode 257 with nothing to update, both counts are 0, so the success branch reloads
			// info and this dialog is shown as well.
			if (updateType == 257 && jobCountTotal == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(EditHouse.this);
				   builder.setMessage("No new updates found.")
				   		  .setTitle("Updates")
				          .setCancelable(false)
				          .setPositiveButton("OK",
				                  new DialogInterface.OnClickListener() {
				               @Override
				               public void onClick(DialogInterface dialog, int id) {
				                     }
				            });
				   AlertDialog alert = builder.create();
				   alert.show();
			}
		}
	}
}
