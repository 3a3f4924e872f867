/*
 * Launch screen with two modes. Launched with a quit request, it finishes at once, and its
 * onDestroy ends the process. Otherwise it installs a crash handler that reports to Crashlytics
 * and schedules a relaunch carrying that same quit request, forwards to LoginActivity when a house
 * is stored or an upgrade is flagged, and wires its three buttons. A connectivity broadcast
 * receiver is re-registered on each resume and removed on destroy. It opens ConnectivityActivity
 * when the hub link drops or switches between Wi-Fi and a remote route. A static
 * ConnectivityManager is shared by all instances and the static network helpers.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.crashlytics.android.Crashlytics;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.TheApp;
import com.ixmelix.hub2.util.PubNubHelper;

import java.lang.reflect.Field;

public class LandingActivity extends Activity {
	ProgressDialog pDialog = null;
	House house;
	PendingIntent restartIntent = null;	
	/**
	 * Set just before showProgress opens ConnectivityActivity and cleared by it. It is also
	 * cleared when a request-code-1 result returns.
	 */
	private boolean isDisconnected = false;
	/**
	 * Last transport seen by the receiver, recorded only on a loss or a switch. It starts false.
	 */
	private boolean isWifi = false;
	
	private static ConnectivityManager connManager = null;
	
    /**
     * Prints every drawable id from the app's R class and from the ActionBarSherlock R class, then
     * the screen density bucket. For a static field, getInt ignores its object argument. A density
     * outside the six listed buckets prints nothing.
     */
    private void LogResources()
    {
    	int i = 0;    	
    	Field[] resources = com.ixmelix.ixmelix3.R.drawable.class.getFields();
    	for(Field f : resources)  {
    	    try {
    	    	
    	        int id = resources[i].getInt(resources);
    	        System.out.println("R.drawable.ifh." + f.getName() + ": " + String.valueOf(id));  
    	        i++;
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    	
    	i = 0;
    	resources = com.actionbarsherlock.R.drawable.class.getFields();
    	for(Field f : resources)  {
    	    try {
    	    	
    	        int id = resources[i].getInt(resources);
    	        System.out.println("R.drawable.abs." + f.getName() + ": " + String.valueOf(id));   
    	        i++;
    	    } catch (Exception e) {
    	        e.printStackTrace();
    	    }
    	}
    	
    	DisplayMetrics   metrics = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(metrics);    	
    	 switch( metrics.densityDpi )
    	 {
    	    case DisplayMetrics.DENSITY_XXXHIGH:    	        
    	    	System.out.println("DisplayMetrics.DENSITY_XXXHIGH");
    	        break;
    	    case DisplayMetrics.DENSITY_XXHIGH:    	        
    	    	System.out.println("DisplayMetrics.DENSITY_XXHIGH");
    	        break;
    	    case DisplayMetrics.DENSITY_XHIGH:    	        
    	    	System.out.println("DisplayMetrics.DENSITY_XHIGH");
    	        break;
    	    case DisplayMetrics.DENSITY_HIGH:    	        
    	    	System.out.println("DisplayMetrics.DENSITY_HIGH");
    	        break;
    	    case DisplayMetrics.DENSITY_MEDIUM:    	        
    	    	System.out.println("DisplayMetrics.DENSITY_MEDIUM");
    	        break;
    	    case DisplayMetrics.DENSITY_LOW:
    	    	System.out.println("DisplayMetrics.DENSITY_LOW");
    	        break;    	        
    	 }
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		
	    // Read before the crash handler is installed, so a crash can tag the report with this
	    // house's hub ID.
	    house = Account.getInstance().getHouse(null);
		Crashlytics.start(this);
		// Stored in the static field so the static helpers can reuse it without a context.
		connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				
		// Applies the LAX thread policy, which lets the main thread do disk and network work
		// without StrictMode penalties.
		setLaxStrictMode();
		Intent current_intent = getIntent();		
		// If we need to quit (from android)  
		if ((current_intent.getFlags() == Intent.FLAG_ACTIVITY_CLEAR_TOP) && (current_intent.getBooleanExtra("quit", false) == true))
		{
			// Both quit branches pass null to saveCurrentPage before finishing.
			TheApp.getInstance().saveCurrentPage(null);
			finish();
		}
		else if (current_intent.getAction() != null && (current_intent.getAction().compareToIgnoreCase("quit") == 0))		
		{
			TheApp.getInstance().saveCurrentPage(null);
			finish();
		} else {
			// Here we set a restart options in case of crash
			Intent intentRestart = new Intent(this, LandingActivity.class);
			// The restart intent carries exactly the flag, extra and action that the quit branches
			// test for, so a crash relaunch finishes immediately. FLAG_ONE_SHOT lets the
			// PendingIntent fire only once.
			intentRestart.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intentRestart.putExtra("quit", true);			
			intentRestart.setAction("quit");
			restartIntent = PendingIntent.getActivity(TheApp.getInstance().getBaseContext(), 1, intentRestart, PendingIntent.FLAG_ONE_SHOT);					
	
			// The previous default handler is read but not kept, so the new one replaces it for
			// every thread.
			Thread.getDefaultUncaughtExceptionHandler();		
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
			{
				@Override
				public void uncaughtException(Thread thread, Throwable throwable) {
					throwable.printStackTrace();
					String strMsg = throwable.getMessage();
					if(strMsg != null && strMsg.length() > 0){
						System.out.println(strMsg);
					}
					if (house != null) {
						Crashlytics.setString("hub_id", house.ixmelixHubID);
					}
					Crashlytics.logException(throwable);										
					AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
					// The RTC alarm fires the restart intent one second later, after the process
					// below has exited.
					mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);
					
					System.runFinalization();
					System.exit(0);					
				}
			});
					
			// Window features must be requested before setContentView, so this order is required.
			requestWindowFeature(Window.FEATURE_NO_TITLE); 
			setContentView(com.ixmelix.ixmelix3.R.layout.main_screen);
			
			// With a stored house, login always opens, flagged either as upgrade or landing.
			// Without a house, it opens only for an upgrade.
			if (house != null) {
				Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
				if(current_intent.getBooleanExtra("upgrade", false)) {
					intent.putExtra("upgrade", true);
				} else{
					intent.putExtra("landing", true);
				}

				startActivity(intent);	
			} else {
				if(current_intent.getBooleanExtra("upgrade", false))
				{
					Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
					intent.putExtra("upgrade", true);
					startActivity(intent);								
				}	
			}
			
			View btnNoAccount = findViewById(com.ixmelix.ixmelix3.R.id.btnNoAccount);
			btnNoAccount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(LandingActivity.this, EulaActivity.class);
					startActivity(intent);					
				}
			});
	
			View btnHasAccount = findViewById(com.ixmelix.ixmelix3.R.id.btnHasAccount);
			btnHasAccount.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
	            	Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
	            	intent.putExtra("landing", true);					
	            	// Request code 0, so this result does not reset isDisconnected, which only
	            	// code 1 does.
	            	startActivityForResult(intent, 0);
				}
			});
	
			View btnExit = findViewById(com.ixmelix.ixmelix3.R.id.btnExit);
			btnExit.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					LandingActivity.this.finish();					
				}
			});
		}
    }

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1)
		{
			isDisconnected = false; //reset this
		}
		// After any returned result, a wizard status of EXIT makes this screen clear the saved
		// page and finish.
		int wizStatus = ((TheApp) getApplication()).getWizardStatus();
        if (wizStatus == WizardStatus.EXIT) {
        	TheApp.getInstance().saveCurrentPage(null);
        	((TheApp) getApplication()).trackEvent("GENERAL", "Quit");
            finish();
        }    
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();

		// Lazy fallback, since the static field may not yet be set on this path.
		if (connManager == null) {
			connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		// Dropping any earlier registration first keeps repeated resumes from stacking
		// registrations. Unregistering a receiver that was never registered throws, which is
		// caught here.
		try
		{
			if(connectivityReceiver != null)
				unregisterReceiver(connectivityReceiver);
		} catch (Exception e) {
			Log.d("Connectivity", "Could Not Unregister Receiver");
		}		
		
		// A finishing instance skips the status reset and page tracking. A quit-launched instance
		// never listens for connectivity.
		if (!isFinishing()) {
			((TheApp) getApplication()).setWizardStatus(WizardStatus.NONE);
			((TheApp) getApplication()).tackPage("/FirstTimeRun");
	    	if (!getIntent().getBooleanExtra("quit", false)) {
	    		registerReceiver(connectivityReceiver, new IntentFilter("com.ixmelix.CONNECTION_CHANGED"));
	    	}
		}
	}
	
	@SuppressLint("NewApi")
	private void setLaxStrictMode() 
	{
		// Below Gingerbread nothing is set. From Gingerbread to before Jelly Bean the policy is
		// set directly. On Jelly Bean and later it is posted to the front of this thread's queue,
		// so it runs after the current callback returns.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN){
				StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
				Log.i("SmartLincManager:setLaxStrictMode", "StrictMode: LAX");
			} else {
				new Handler().postAtFrontOfQueue(new Runnable() {
					@Override
					public void run() {
						StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
						Log.i("SmartLincManager:setLaxStrictMode", "StrictMode (JB): LAX");
					}
				});
			}
		}
	}
	
	public static boolean isConnectedWiFi()
	{
		// Builds the manager from the application instance when needed, and reports not connected
		// if the application is not yet available.
		if (connManager == null) {
			TheApp app = TheApp.getInstance();
			if (app == null) {
				return false;
			}
			connManager = (ConnectivityManager)TheApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi != null && mWifi.isConnected();
	}

	 public static boolean hasNetworkConnection()
	{
		 
		if (connManager == null) {
			TheApp app = TheApp.getInstance();
			if (app == null) {
				return false;
			}
			connManager = (ConnectivityManager)TheApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		}		
		// Default to not connected on failure
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A network type the device lacks yields null, and that counts as not connected.
		NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo mWimax = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

		// True if any of Wi-Fi, mobile or WiMAX reports connected.
		return (mWifi != null && mWifi.isConnected()) || (mMobile != null && mMobile.isConnected())
				|| (mWimax != null && mWimax.isConnected());
	}
	 
	/**
	 * Ignores the broadcast when errors are hidden, when there is no account, house or action, or
	 * when the user name or hub IP is empty. Any exception while reading those two values also
	 * makes it return.
	 */
	BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		 @SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			 if (TheApp.getInstance().hideConnectivityError) {
				 return;
			 }
			 
			 Account account = Account.getInstance();
			 if (account == null) {
				 return;
			 }	
			 House house = account.getHouse(null);			 
			 if (house == null) {
				 return;
			 }
			 
			 if (intent == null || intent.getAction() == null) {
				 return;
			 }
			 
			 try {
				 if ((account.credentials.userName.length() == 0 ) || (house.IP.length() == 0) ) {
					 // No login information
					 return;
				 }
			 } catch (Exception e) {
				 return;
			 }
			 
			 if (intent.getAction().compareToIgnoreCase("com.ixmelix.CONNECTION_CHANGED") == 0) {
				// Acts only when not already disconnected and the broadcast carries extras;
				// missing extras read as not connected and not Wi-Fi.
				if (!isDisconnected && intent.getExtras() != null) {
					 
					 boolean currentWifi = intent.getExtras().getBoolean("isWifi",false);
					 
					 if (intent.getExtras().getBoolean("isConnected",false) == false) {
						 Log.d("Connectivity", "Lost Connection to Hub");
						 // On a loss, the receiver records the transport and opens
						 // ConnectivityActivity without a reconnect request.
						 isWifi = currentWifi;
						 isDisconnected = true;
						 showProgress(false);
					 } else {
						 Log.d("Connectivity", "Connection Available");
						 // Reconnect when switching between Wi-Fi and a remote connection
						 if ((currentWifi && !isWifi && house.connectedRemote )||
								 (isWifi && !currentWifi)) {
							 // A switch counts in two cases: from remote to Wi-Fi while the house
							 // is connected remotely, or from Wi-Fi to any other route. For
							 // example, isWifi true and a broadcast with isWifi false opens
							 // ConnectivityActivity with reconnect set.
							 if (!isDisconnected) {
								 isDisconnected = true;
								 isWifi = currentWifi;
								 showProgress(true);						 
							 }
						 }

					 }
				 }
			 }
		 }
	};
	
	public void showProgress(boolean reconnect)
	{
		
		// Acts only while the receiver has just set isDisconnected. Clearing it afterwards lets
		// the next broadcast be handled again.
		if(isDisconnected) {
			Intent cIntent = new Intent(LandingActivity.this, ConnectivityActivity.class);
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing ConnectivityActivity forward
			// instead of stacking another copy.
			cIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			cIntent.putExtra("reconnect", reconnect);
			startActivity(cIntent);
			isDisconnected = false;
	
		}
		
	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if(connectivityReceiver != null)
				unregisterReceiver(connectivityReceiver);
		}
		catch (Exception e)
		{
			Log.d("Connectivity", "Could Not Unregister Receiver");
		}
		
		// An instance launched by the crash-restart intent ends the whole process here, so
		// PubNubHelper.shutDown and super.onDestroy are not reached on that path.
		if (getIntent().getBooleanExtra("quit", false) && getIntent().getAction() != null && getIntent().getAction().compareToIgnoreCase("quit") == 0) {
			TheApp.getInstance().saveCurrentPage(null);
			System.runFinalization();
	        System.exit(0);			
		}		
		PubNubHelper.shutDown();	
		super.onDestroy();
	}	
}
