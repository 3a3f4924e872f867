/*
 * Walks a hub-setup wizard step from hub restart to saving location data on the hub. When a hub id
 * is supplied and no reset skip is requested, a background poll runs on each resume until the hub
 * reports the house's local address and port, and then Next is enabled. Next, or the skip flag at
 * creation, starts LocationServiceTask. That task configures the hub, derives time-zone offset and
 * daylight fields, resolves a location and city, and calls onLocationChanged directly to start
 * SaveSunriseSunsetTask. Both tasks share the progress dialog and the locationTaskActive flag.
 * LocationServiceTask always opens WizardHubSetupComplete when done, while SaveSunriseSunsetTask
 * opens it only in the case noted at its onPostExecute.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.ixmelix.CommException;
import com.ixmelix.HubInfo;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.NetLinc;
import com.ixmelix.IxmelixService.SaveWebDataItemTask;
import com.ixmelix.IxmelixService.SunriseSunset;
import com.ixmelix.IxmelixService.WebDataItem;
import com.ixmelix.SmartLincManager;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.command.SmartLincCommandFactory;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WizardHubConfigured extends ChildActivity implements LocationListener
{
	private Button buttNext;
	private PowerCycleWaitTask waitTask = null;
	/**
	 * Restored from saved state; it decides whether Next starts enabled and whether onResume
	 * starts polling.
	 */
	private boolean hubRestarted = false;
	private String hubIID = null;
	/**
	 * The defaults of 3 and 11 are sent as StartMonth/EndMonth to the sunrise lookup and, minus
	 * one, in the sun.htm body; the month scan in LocationServiceTask only replaces a value that
	 * is 0.
	 */
	private int startMonth = 3;
	private int endMonth = 11;
	private LocationManager locationManager;
	private Location location;
	private double latitude;
	private double longitude;
	private String provider;
	private boolean skipReset = false;
	private String city;
	/**
	 * Standard UTC offset in whole hours with daylight saving removed; set in LocationServiceTask
	 * before onLocationChanged reads it.
	 */
	private int offset;
	private boolean dst;
	/**
	 * Created by LocationServiceTask and possibly dismissed by SaveSunriseSunsetTask; each side
	 * nulls it after dismissing.
	 */
	private ProgressDialog progressDlg;
	/**
	 * True from LocationServiceTask.onPreExecute until its onPostExecute; while it is true,
	 * SaveSunriseSunsetTask leaves navigation to that task.
	 */
	private boolean locationTaskActive = false;
	private House house;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.layout.wizard_hub_setup_configured, true);
		if(savedInstanceState != null)
		{
			// Next stays disabled until the hub is seen back online, unless a saved state says
			// that already happened.
			hubRestarted = savedInstanceState.getBoolean("restarted");
		}
		
		house = Account.getInstance().getHouse(null);
		Intent intent = getIntent();
		hubIID = intent.getStringExtra("hubiid");
		skipReset = intent.getBooleanExtra("skipReset", false);
		
		buttNext = (Button)findViewById(R.id.btnNext);
		buttNext.setEnabled(hubRestarted);
		buttNext.setOnClickListener(onNextClick);

		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Cancel still reports RESULT_OK to the caller.
				setResult(RESULT_OK);
				finish();
			}});

		if(skipReset == true)
		{
			// INVISIBLE keeps the layout's space but hides it until
			// LocationServiceTask.onPostExecute shows it again.
			findViewById(R.id.configLayout).setVisibility(View.INVISIBLE);
			onNext();
		}

	}
	
	@SuppressLint("NewApi")
	private void onNext()
	{
		LocationServiceTask locTask = new LocationServiceTask();
		// On Honeycomb and later, plain execute() runs tasks one at a time, so the thread pool is
		// named to let this task run beside the others.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			locTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		else
			locTask.execute((Void)null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Closes this step when a later wizard screen reports that the wizard was exited or the
		// hub was added, so the stack unwinds back through it.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if(wizStatus == WizardStatus.EXIT || wizStatus == WizardStatus.HUB_ADDED)
			finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onResume()
	{
		// Set before super.onResume and cleared in onPause, so connectivity errors are suppressed
		// only while this screen is in the foreground.
		TheApp.getInstance().hideConnectivityError = true;
		
		super.onResume();
		
		// A new poll starts on every resume while the hub is not yet seen as restarted, since
		// onPause cancels the previous one.
		if(!hubRestarted && hubIID != null && skipReset == false)
		{
			waitTask = new PowerCycleWaitTask();
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				waitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hubIID);
			else
				waitTask.execute(hubIID);
		}
	}

	@Override
	protected void onPause()
	{
		TheApp.getInstance().hideConnectivityError = false;
		super.onPause();
		if(locationManager != null)
		{
			locationManager.removeUpdates(this);
		}
		
		if(waitTask != null && waitTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			// cancel(false) does not interrupt the sleep; the loop stops at its next isCancelled
			// check, up to about five seconds later, and onPostExecute is not called for a
			// cancelled task.
			waitTask.cancel(false);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean("restarted", hubRestarted);
		super.onSaveInstanceState(outState);
	}
	
	private class PowerCycleWaitTask extends AsyncTask<String, Void, CommException>
	{
		
		@Override
		protected void onPreExecute()
		{
		}			
	
		@Override
		protected CommException doInBackground(String... params)
		{
			TheApp theApp = ((TheApp)getApplication());
			// The hub id passed in selects the house whose IP and port the hub must report.
			House house = theApp.getAccount().getHouse(params[0]);
			CommException cmdException = null;
			boolean keepChecking = true;
			NetLinc netLinc = new NetLinc(Account.getInstance());
			// poll until the hub reports the expected local address again
			do
			{
				try
				{
					// Sleeps before every check, so the first query comes five seconds after
					// start; an interrupted sleep is ignored and polling continues.
					Thread.sleep(5000);
				}
				catch (InterruptedException e)
				{
				}

				HubInfo hubinfo = netLinc.getUserInfo();
				// Matches when the reported local IP equals the house IP, ignoring case, and the
				// ports are equal; a null reply just leads to another round.
				if(hubinfo != null && hubinfo.local_ip.equalsIgnoreCase(house.IP) 
						&& hubinfo.local_port == house.port)
				{
					keepChecking = false;
					cmdException = null;
				}
			}while(keepChecking && !isCancelled());

			// Always null, since no path stores an exception.
			return cmdException;
		}
	
		@Override
		protected void onPostExecute(CommException result)
		{
			// Enables Next whatever the result, because the poll only ends without cancellation on
			// a match.
			buttNext.setEnabled(true);
			buttNext.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onLocationChanged(Location location)
	{
		
		// Stores the fix in fields that LocationServiceTask afterwards copies into the house.
		this.location = location;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		System.out.println("Latitude: " + String.valueOf(latitude));
		System.out.println("Longitude: " + String.valueOf(longitude));

		// Carries the location together with the offset, DST flag and month range computed
		// earlier; TreeMap keeps the keys in sorted order.
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		params.put("Latitude", latitude);
		params.put("Longitude", longitude);
		params.put("Offset", offset);
		params.put("DST", dst);
		params.put("StartMonth", startMonth);
		params.put("EndMonth", endMonth);
		
		SaveSunriseSunsetTask task = new SaveSunriseSunsetTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TreeMap[]{params});
		else
			task.execute(new TreeMap[]{params});
	}
	
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras)
	{
		
	}

	@Override
	public void onProviderEnabled(String provider)
	{
		System.out.println("Enabled new provider " + provider);
	}

	@Override
	public void onProviderDisabled(String provider)
	{
		System.out.println("Disabled provider " + provider);
	}
	
	private View.OnClickListener onNextClick = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			onNext();
		}
	};

	private class SaveSunriseSunsetTask extends AsyncTask<TreeMap<String, Object>, Void, CommException>
	{

	    @Override
		protected CommException doInBackground(TreeMap<String, Object>... params)
	    {
	    	// Hubs of type above 1 get their time set from a location, falling back to the one
	    	// stored at login; other hubs get a sunrise/sunset table posted to sun.htm.
	    	if(house != null && house.hubType > 1)
	    	{
	    		location = location == null ? LoginActivity.location : location;
	    		SmartLincCommandFactory.setInitialHubTime(house, location);
	    	}
	    	else
	    	{
				SunriseSunset sun = new SunriseSunset(Account.getInstance());
				TreeMap<String, Object> results = sun.getTimes(params[0]);
				
				if (results != null)
				{
					StringBuffer sb = new StringBuffer();
					// Body shape: "0&0&", then entries S00 to S12, then S13 with the city, S14
					// with the DST flag, followed by n-separated month and date numbers.
					sb.append("0&0&");
					if (results.size() > 0)
					{
						StringBuffer tsb = new StringBuffer();
						try
						{
							// Thirteen entries, Sunrise1..13 and Sunset1..13, are written as
							// S00..S12; a missing key or bad number throws, and the whole table is
							// then dropped because tsb is appended only after the loop completes.
							for (int i = 1; i < 14; i++)
							{
								Log.d("SaveSunriseSunsetTask - Month",
										results.get("Month" + i).toString());
								Log.d("SaveSunriseSunsetTask - Sunrise",
										results.get("Sunrise" + i).toString());
								Log.d("SaveSunriseSunsetTask - Sunset",
										results.get("Sunset" + i).toString());
			
								// Append the data
								String sunrise = results.get("Sunrise" + i)
										.toString() + "AM";
			
								String sunset;
			
								String[] separated = results.get("Sunset" + i)
										.toString().split("\\:");
								int hour = Integer.parseInt(separated[0]);
								int minutes = Integer.parseInt(separated[1]);
								// Converts the 24-hour sunset to 12-hour form; e.g. "18:05" gives
								// hour 6 and minutes 5, producing "6:5PM", so with sunrise "6:45"
								// the first entry reads S00=6:45AM6:5PM&.
								if (hour > 12)
									hour = hour - 12;
			
								sunset = hour + ":" + minutes + "PM";
			
								tsb.append(String.format("S%02d=%s%s&", i - 1, sunrise,
										sunset));
							}
							sb.append(tsb.toString());
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
			
					sb.append("S13=" + city + "&");
					// 1 if the device's default zone uses daylight time at all, not only today.
					sb.append("S14=" + (TimeZone.getDefault().useDaylightTime() 
							? 1 : 0)  + "n");
					// With the defaults 3 and 11 this appends "2n1n10n1n".
					sb.append((startMonth - 1) + "n");
					sb.append("1n");
					sb.append((endMonth - 1) + "n");
					sb.append("1n");
					
					Calendar cal = Calendar.getInstance();
					// Calendar.MONTH is zero-based, so March is sent as 2; the day of month is
					// sent as is.
					sb.append(cal.get(Calendar.MONTH) + "n");
					sb.append(cal.get(Calendar.DATE) + "n");
					
					String postParams = sb.toString();
					try
					{
						// Failures are only printed; the task result is null either way.
						SmartLincManager.getInstance().sendWebCommand(house,
								"/sun.htm?Post", postParams);
					}
					catch (CommException e)
					{
						e.printStackTrace();
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
	    	}
			
			return null;
	    }
	
	    @Override
	    protected void onPostExecute(CommException result)
	    {
	    	// Page navigation happens here only while no LocationServiceTask is active and
	    	// progressDlg is still showing. Otherwise that task's own onPostExecute starts
	    	// WizardHubSetupComplete.
	    	locationManager.removeUpdates(WizardHubConfigured.this);
	    	if(!locationTaskActive && progressDlg != null && progressDlg.isShowing())
	    	{
				try	{if(progressDlg != null) { progressDlg.dismiss(); progressDlg = null;}} catch(Exception e) {}

				Intent intent = new Intent(WizardHubConfigured.this, WizardHubSetupComplete.class);
				intent.putExtra("hubiid", hubIID);
				startActivityForResult(intent, 0);
	    	}
	    }	    
	}

	private class LocationServiceTask extends AsyncTask<Void, Void, CommException>
	{
		
		@Override
		protected void onPreExecute()
		{
			// Marks the task active so that SaveSunriseSunsetTask, started from this task's
			// background work, leaves navigation to this task.
			locationTaskActive = true;
			progressDlg = new ProgressDialog(WizardHubConfigured.this);
			progressDlg.setCancelable(false);
			progressDlg.setMessage("Saving data...");
			progressDlg.show();
		}			
	
		@Override
		protected CommException doInBackground(Void... params)
		{
			SmartLincManager mgr = SmartLincManager.getInstance();
			// The hub setup calls run in order; a CommException from any of them skips the rest of
			// that block, including the house save task.
			mgr.connectToSmartLinc(house);
			try
			{
				mgr.fixSmartLincTime(house);
				
				mgr.setSmartRadioEnabled(house, true);
				mgr.setUnLockCodeOnHub(house);
				
				SaveWebDataItemTask task = new SaveWebDataItemTask()
				{
					// This dialog field is separate from the activity's progressDlg; its callbacks
					// post to the UI thread with runOnUiThread.
					ProgressDialog progressDlg = null;
					@Override
					protected void onPreExecute()
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								progressDlg = new ProgressDialog(WizardHubConfigured.this);
								progressDlg.setCancelable(false);
								
								progressDlg.show();
								progressDlg.setMessage("Updating house...");
							};
						});
					}					
					@Override
					protected void onPostExecute(String result)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								try {if(progressDlg != null) { progressDlg.dismiss(); progressDlg = null;}} catch(Exception e){}

								// After the house save, the app settings are stored locally and
								// the JSON is printed.
								JSONObject jsonStr = ((TheApp)getApplication()).saveSettingsToLocal();
								((TheApp)getApplication()).jsonPrettyPrint(jsonStr);							
							};
						});
					}
				};//end save task
				task.execute(house);
				
			} catch (CommException e)
			{
				e.printStackTrace();
			}
			
			Calendar cal = new GregorianCalendar();
			TimeZone tz = TimeZone.getDefault();
			Date today = new Date();
			cal.setTime(today);

			// getOffset includes daylight time, in milliseconds, and integer division truncates to
			// whole hours; e.g. a zone at UTC-4 in summer gives -4, one hour of DST savings gives
			// dstOff 1, so offset is -5, and a UTC+5:30 zone gives 5.
			int off = tz.getOffset(today.getTime()) / (3600 * 1000) % 24;

			int dstOff = 0;
			if (tz.inDaylightTime(today) == true)
			{
				dstOff = tz.getDSTSavings() / (3600 * 1000);
			}

			offset = off - dstOff;
			System.out.println("Offset: " + offset);

			dst = tz.inDaylightTime(today);
			
			// Written to the house here and saved by a later house.update() call.
			house.daylightSavings = dst;
			
			System.out.println("DST: " + dst);
			
			int year = cal.get(Calendar.YEAR);

			// Checks the 15th of each month of this year, and index 12 rolls over to January of
			// the next year under the lenient calendar. A month in daylight time sets startMonth
			// only while it is 0. A month outside daylight time sets endMonth only while
			// startMonth is non-zero and endMonth is 0.
			for (int i = 0; i < 13; i++)
			{
				Date date = new GregorianCalendar(year, i, 15).getTime();
				if (tz.inDaylightTime(date))
				{
					if(startMonth == 0)
					{
						startMonth = i;
					}
				}
				else
				{
					if(startMonth != 0 && endMonth == 0)
					{
						endMonth = i;
					}
				}
			}
			
			System.out.println("Start Month: " + startMonth);
			System.out.println("End Month " + endMonth);

			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);  
			 
			Criteria criteria = new Criteria();
			// With enabledOnly false, getBestProvider can return a provider that is currently
			// disabled.
			provider = locationManager.getBestProvider(criteria, false);
			Location location = null;
			if (provider != null) {
			    location = locationManager.getLastKnownLocation(provider);
			}
			
			if(location == null)
			{//fall back to the location known from login
				location = LoginActivity.location;
			}
			
			if (location != null) {
				Log.d("WizardHubConfigured", "Provider " + provider + " has been selected. " 
						+ location.getLatitude() + ", " + location.getLongitude());

				Geocoder gcd = new Geocoder(WizardHubConfigured.this, Locale.getDefault());
				// The city stays "Unknown" when the geocoder returns no address or throws
				// IOException.
				city = "Unknown";
				try {
					List<Address> addresses = gcd.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					if (addresses.size() > 0){
					    System.out.println("City: " + addresses.get(0).getLocality());
					    city = addresses.get(0).getLocality();
					    // Hubs of type above 1 also receive the house name and city through PubNub
					    // when the helper exists.
					    if(house.hubType > 1 && PubNubHelper.getInstance() != null)
					    {

							//also send city and name
							Hub2Command hub2Cmd = new Hub2Command(Hub2Command.Cmd.SetNameCity);
							hub2Cmd.getParams().put("name", house.houseName);
							hub2Cmd.getParams().put("city", city);
							PubNubHelper.getInstance().sendSync(hub2Cmd);
					    }
					}

				}
				catch (IOException e) {
					e.printStackTrace();
				}

				// This runs on the background thread, not through a LocationManager callback. It
				// starts SaveSunriseSunsetTask using the offset, dst and city computed above, so
				// all must be set before this call.
				onLocationChanged(location);
				// latitude and longitude were just set by onLocationChanged from this location.
				house.city = city;
				house.latitude = latitude;
				house.longitude = longitude;
				try {
					house.update();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else
			{
				System.out.println("Location not available");
				System.out.println("Location not available"); // Don't know our location
			}

			try
			{
	    		if(house.hubType <= 1)
    			{
		    		String[] pwpair = SmartLincManager.usernamePasswordPair();
		    		String username = pwpair[0];
		    		String password = pwpair[1];
		    		// An empty password is replaced by a random one of the 10 characters that the pair
		    		// generates.
		    		// The house credentials are only updated if the hub accepted the change.
		    		if(password.length() == 0) // no password given, generate a random one
		    			password = getRandomString(10);
		    		
					boolean hubChanged;
					
					hubChanged = SmartLincManager.getInstance().sendWebCommand(house, "/1?L=" + username + "=1=" + password, "");
					if(hubChanged)
					{
						house.Hubpassword = password;
						house.HubuserName = username;
						try {
							house.update();
						} catch (JSONException e) {
							System.out.println(e.getMessage());
							e.printStackTrace();
						} catch (IOException e) {
							System.out.println(e.getMessage());
							e.printStackTrace();
						}
					}
    			}
			}
			catch (CommException e)
			{
				e.printStackTrace();
			}
				
			
			return null;
		}
	
		@Override
		protected void onPostExecute(CommException result)
		{
			try	{if(progressDlg != null) { progressDlg.dismiss(); progressDlg = null;}} catch(Exception e) {}
			locationTaskActive = false;

			findViewById(R.id.configLayout).setVisibility(View.VISIBLE);
			Intent intent = new Intent(WizardHubConfigured.this, WizardHubSetupComplete.class);
			intent.putExtra("hubiid", hubIID);
			startActivityForResult(intent, 0);
			// With the skip flag this screen finishes right after starting the next one, so it
			// does not stay on the stack.
			if(skipReset == true)
			{
				setResult(RESULT_OK);
				finish();
			}

		}
	}

    private String getRandomString(int sizeOfRandomString)
    {
    	// 62 characters; each position is drawn independently with SecureRandom, and a size of 0
    	// returns an empty string.
    	String ALLOWED_CHARACTERS ="0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    	Random random=new SecureRandom();
    	StringBuilder sb=new StringBuilder();
    	for(int i=0;i<sizeOfRandomString;i++)
      		sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
    	return sb.toString();
    }	
}
