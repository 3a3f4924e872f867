/*
 * Runs one step of a camera setup wizard: it pushes the phone's current Wi-Fi and network settings
 * to an IP camera in a background task while a three-minute countdown runs. onCreate reads the
 * camera, the Wi-Fi key and the flags from the intent and starts SaveCameraInfo. onResume and
 * onPause start and stop a CountDownTimer measured from startTime, so the remaining time carries
 * across pauses. The task has two paths: an HD path using the SDK login, a CGI helper and
 * CameraUtil, and an older path that builds CGI URLs by hand. Both end by polling the camera on
 * its new port. onPostExecute turns statusCode into the next page, a login prompt or an error
 * dialog, and results from child pages either finish this page or rerun the task as a retry.
 */
package com.ixmelix.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.TextView;

import com.fos.sdk.FosSdkJNI;
import com.fos.sdk.LoginResult;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Camera;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.PortForwardSetup;
import com.ixmelix.TheApp;
import com.ixmelix.camera.CameraHDCGI;
import com.ixmelix.camera.CameraUtil;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.ixmelix3.R;
import com.jallevan.sdk.UtilLog;

import static com.ixmelix.util.CommonUtils.intToInet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

public class WizardIpCamSaveInfo extends ChildActivity {
	private static final String LOG_TAG = null;
	/**
	 * Milliseconds: 180000 ms is 3 minutes, the budget for one save attempt before the failure
	 * page is opened.
	 */
	private static final int COUNT_DOWN = 180000;
	/**
	 * -1 means the countdown has not started yet. startTimer fills it in once, and
	 * onActivityResult resets it so each retry gets the full three minutes.
	 */
	private long startTime = -1;
	private Camera camera = null;
	private String wifiKey = "";
	/**
	 * Chooses the page that follows a successful save: the Wi-Fi-saved page when true,
	 * CameraActivity in edit mode when false.
	 */
	private boolean useWiFi = true;
	private TextView countdownDisplay;
	private  CountDownTimer timer;
	/**
	 * Holds the task that is currently running, so the timer, onDestroy and the login handler can
	 * cancel it before a replacement starts.
	 */
	private SaveCameraInfo saveTask = null;
	
	/**
	 * Kept in a field so onPause can close a dialog that is still showing.
	 */
	private AlertDialog msgBox = null;
	/**
	 * Port the camera is moved to during a save. Because it is a field, a retry polls the same
	 * port the previous run assigned.
	 */
	private int forwardPort;
	/**
	 * Set when a child page returns. On the older path the task then skips reconfiguration and
	 * only polls forwardPort.
	 */
	private boolean isRetry = false;
	/**
	 * With DHCP enabled on the camera, manual mode changes only the camera's port and leaves its
	 * IP, mask, gateway and DNS alone.
	 */
	private boolean isManual = false;
	
	@SuppressLint("NewApi")
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
		
		super.onCreate(savedInstanceState,R.layout.wizard_ipcam_saveinfo,true);
        
        Intent intent = getIntent();
 
        camera = intent.getParcelableExtra("camera");
        wifiKey= intent.getStringExtra("wifikey");
        useWiFi= intent.getBooleanExtra("wifi", true);
        isManual = intent.getBooleanExtra("manual", false);
        
        countdownDisplay = (TextView)findViewById(R.id.countdown);
        
        // The task starts here and the timer starts in onResume, which follows onCreate, so the
        // countdown runs alongside the work.
        startSaveTask();
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The wizard status is shared through the application object and is set by the pages
		// launched from here.
		int wizStatus = ((TheApp)getApplication()).getWizardStatus();
		if(wizStatus == WizardStatus.EXIT || 
				wizStatus== WizardStatus.TO_ADD_DEVICE){
			finish();
		}
		else{
			// Any other status means a retry: the countdown restarts from three minutes and a new
			// task runs with isRetry set.
			isRetry = true;
			startTime = -1;
			startSaveTask();
		}
	}
	
	@SuppressLint("NewApi")
	private void startSaveTask(){
		saveTask = new SaveCameraInfo();
		// From HONEYCOMB on, the thread-pool executor is named explicitly; older versions use
		// plain execute.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
		}else{
			saveTask.execute((Void[])null);
		}
	}

	@Override
	protected void onResume(){
		super.onResume();

		startTimer();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		stopTimer();
		
		// The dialog is dismissed so it is not left attached to an activity that is no longer in
		// front.
		if (msgBox != null && msgBox.isShowing())
			msgBox.dismiss();
		
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// cancel(false) does not interrupt the worker thread, so doInBackground runs on to its own
		// end, but AsyncTask then skips onPostExecute.
		if(saveTask != null && saveTask.getStatus()!=AsyncTask.Status.FINISHED){
			saveTask.cancel(false);
		}
	}

	private void startTimer(){
		if (startTime < 0){
			// get the start timer for the first time
			startTime = System.currentTimeMillis();
		}
		
		// Remaining time is the budget minus the time already used. For example, resuming 50 s
		// after the first start gives 180000 - 50000 = 130000 ms.
		long countdown = COUNT_DOWN - (System.currentTimeMillis() - startTime);
		timer = new CountDownTimer(countdown, 1000){
			@Override
			public void onTick(long timeLeft){
				// Converts to whole seconds before formatting. For example, 125400 ms becomes 125
				// s, which is 2 minutes and 5 seconds and shows as "2:05".
				timeLeft /= 1000;
		    	long mins = timeLeft/60;
		    	long secs = timeLeft%60;
		    	countdownDisplay.setText(String.format("%d:%02d", mins, secs));
			}

			@Override
			public void onFinish(){
				// time's up!  task failed
				if(saveTask != null && saveTask.getStatus()!= AsyncTask.Status.FINISHED){
					saveTask.cancel(false);
					
					Intent intent = new Intent(WizardIpCamSaveInfo.this, WizardIpCamSaveFailed.class);
					// The failure page returns through onActivityResult, which either finishes
					// this page or retries, depending on the wizard status.
					WizardIpCamSaveInfo.this.startActivityForResult(intent,0);
				}
			}
		}.start();
	}
	
	private void stopTimer(){
		if (timer != null)
			timer.cancel();
	}
	
	/**
	 * Shows a one-button dialog whose OK closes both the dialog and this activity, ending this
	 * wizard step.
	 */
	private void showMessage(String title, String message){
		msgBox = new AlertDialog.Builder(this).create();
		msgBox.setTitle(title);
		msgBox.setMessage(message);
	    msgBox.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	      public void onClick(DialogInterface dialog, int which) {
	    	 if (dialog != null && dialog != null ){
	    		try {dialog.dismiss();}catch(Exception err){}
	    	 }
	    	 
	    	 finish();
	      }
	    });

	    msgBox.show();
	}
	
	/**
	 * Opens LoginDialog with the username filled in. OnLogingDialogDismiss then either reruns the
	 * save with the new credentials or leaves the wizard step.
	 */
	private void promptForLogin(String username){
		// USERNAME OR PASSWORD ARE INCORRECT
		LoginDialog login = new LoginDialog(WizardIpCamSaveInfo.this, R.string.loginMessage, true, username, null, new OnLogingDialogDismiss());
		login.show();
	}

	/**
	 * Any exception from the encoder yields an empty string, so that CGI parameter is sent empty
	 * instead of failing the request.
	 */
	private static String encodeParam(String param){
		String s = "";
		try{
			s = URLEncoder.encode(param, "UTF-8");
		}
		catch(Exception e){
		}
		
		return s;
	}
	
	public static InetAddress getIPv4LocalNetMask(InetAddress inetAddr,
	        int netPrefix) {
	    // 1 << 31 sets only the sign bit. Each arithmetic >> copies that bit, so after n-1 shifts
	    // the top n bits are ones: 23 shifts give 0xFFFFFF00.
	    int shiftby = (1 << 31);
	    for (int i = netPrefix - 1; i > 0; i--) {
	        shiftby = (shiftby >> 1);
	    }
	    String maskString =
	    		Integer.toString((shiftby >> 24) & 255) + "." +
	    		Integer.toString((shiftby >> 16) & 255)+ "." +
	    		Integer.toString((shiftby >> 8) & 255)+ "." +
	    		Integer.toString(shiftby & 255);

		try {
			// The argument is a numeric dotted address, so getByName parses it without a name
			// lookup. Any failure returns null.
			return (InetAddress.getByName(maskString));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@SuppressLint("NewApi")
	public static String getLocalSubNet(){
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
	                en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();

	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
	                    enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();				
	                if (!inetAddress.isLoopbackAddress()) {
	                	NetworkInterface iface = NetworkInterface.getByInetAddress(inetAddress);
	                	// Before GINGERBREAD, getInterfaceAddresses is not available, so a /24
	                	// mask is assumed.
	                	if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD){
	                		return(getIPv4LocalNetMask(inetAddress, 24).toString().substring(1) );
	                	}else{
		                	List<InterfaceAddress> addresses = iface.getInterfaceAddresses();
		                	
		                	for(Iterator<InterfaceAddress> iterator = addresses.iterator(); iterator.hasNext();){
		                	    InterfaceAddress address = iterator.next();
		                	    System.out.println(address.getNetworkPrefixLength()); 
		                	    // Returns on the first InterfaceAddress of the interface, using
		                	    // its prefix length together with the enumerated address.
		                	    return( getIPv4LocalNetMask(inetAddress, address.getNetworkPrefixLength()).toString().substring(1));
		                	}
	                	}
	                }
	            }
	        }
	    } catch (SocketException ex) {
	        Log.e(LOG_TAG, ex.toString());
	    }
	    // Reached when no non-loopback address has an interface address, or when the interface
	    // list throws SocketException.
	    return null;
	}
	
	private void showNextPage(){
		if (useWiFi){
			Intent intent = new Intent(this, WizardIpCamWifiPasswordSaved.class);
			intent.putExtra("camera", camera);
			startActivityForResult(intent,0);
		}
		else{
			((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);		

			UtilLog.d("wizardIpcamSaveInfo showNextPage camera.deviceType="+camera.deviceType+
    				" camera.ip="+camera.ip+   
    				" camera.username="+camera.username+   
    				" camera.webPort="+camera.webPort+   
    				" camera.mediaPort="+camera.mediaPort+   
    				" camera.uid="+camera.uid+
    				"  camera.dhcpenable="+camera.dhcpenable);			
			
			Intent intent = new Intent(this, CameraActivity.class);
			intent.putExtra("editMode", true);
			intent.putExtra("camera", camera);
			intent.putExtra("isWizard", true);
	        startActivityForResult(intent,0);
		}
	}
	
	
	/**
	 * Handles the login dialog. OK restarts the save with the entered credentials; cancel marks
	 * the wizard for the add-device step and closes this page.
	 */
	private class OnLogingDialogDismiss implements LoginDialog.OnDismissListener{
		@SuppressLint("NewApi")
		public void dismiss(boolean ok, String username, String password, boolean withSaveOption, boolean keepLoggedIn) {
	        if (ok){
	        	if (saveTask != null){
	        		// The old task is cancelled first so only one task works on the shared camera
	        		// object.
	        		saveTask.cancel(false);
	        		saveTask = null;
	        	}
	        	
	        	// The credentials go onto the shared camera object, which the new task reads for
	        	// every request.
	        	camera.username = username;
	        	camera.password = password;
	        	
				saveTask = new SaveCameraInfo();
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
		        	saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,(Void[])null);
		        }else{
		        	saveTask.execute((Void[])null);
		        }
	        }else{
	        	((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);  
	        	WizardIpCamSaveInfo.this.finish();
	        }
        }
	}
	
	/**
	 * Runs the whole configuration off the UI thread. errMsg and statusCode are its results, which
	 * onPostExecute reads on the UI thread.
	 */
	private class SaveCameraInfo extends AsyncTask<Void, Void, Void> {
		String errMsg = null;
		/**
		 * Starts as HTTP_OK, and failing steps overwrite it. -1 and 502 mark failures found
		 * locally; other codes come from camera responses.
		 */
		int statusCode = HttpURLConnection.HTTP_OK;
		
	    @Override protected Void doInBackground(Void... params) {
        	if(camera == null) return null;
        	
        	if (!camera.url.startsWith("http://")){
        		camera.url = "http://" + camera.url;
        	}
        	
        	// getSystemService resolves against the enclosing activity, because this is an inner
        	// class.
        	WifiManager wmService = (WifiManager) getSystemService(Context.WIFI_SERVICE);
    		WifiInfo info = wmService.getConnectionInfo();
    		ConnectivityManager connManager = (ConnectivityManager)
    				WizardIpCamSaveInfo.this.getSystemService(Context.CONNECTIVITY_SERVICE);
    		
    		if (camera.isHighDef()){
	
    				// A positive handle is treated as success. Login result 0 is treated as
    				// success, and values are read back from the Integer objects passed to the SDK
    				// calls.
    				int handle = FosSdkJNI.Create(camera.ip, camera.uid, camera.username, camera.password, camera.webPort, camera.mediaPort,0,1);
    				Log.d("FosSdkJNI call", "FosSdkJNI.Create returned: " + handle);
    				LoginResult result = new LoginResult();
    				if (handle > 0){
    					Integer privilege = new Integer(-1);

    					Log.d("FosSdkJNI call", "calling FosSdkJNI.Login");
    					int loginResult = FosSdkJNI.Login(handle, privilege, 2000);
    					result.loginResult = loginResult;
    					result.privilege = privilege;
    					Log.d("FosSdkJNI call", "FosSdkJNI.Login returned: " + loginResult);
    					
    					if (loginResult == 0){
    						Integer p2pflag = new Integer(-1);
    						// get the p2p supported by the product
    						FosSdkJNI.GetProductP2pFlag(handle, 500, p2pflag); 
    						Log.d("FosSdkJNI call", "FosSdkJNI.GetProductP2pFlag returned: " + p2pflag);
    						
    						camera.setP2Psupported(p2pflag,camera.uid);
    						
    						// A flag of 1 marks P2P as supported. isP2pUsed stores the flag in
    						// that case, and 0 otherwise.
    						boolean isSupported = (p2pflag.intValue() == 1)?true:false;			

    						camera.isP2pUsed = (isSupported)?p2pflag.intValue():0;	
    						
    						// get the p2p port  
    						Integer p2pport = new Integer(-1);
    						FosSdkJNI.GetP2PPort(handle, 500, p2pport);
    						Log.d("FosSdkJNI call", "FosSdkJNI.GetP2PPort returned: " + p2pport);
    						camera.p2pPort = p2pport;
    					}

    					// Release runs whenever a handle was created, whether or not the login
    					// succeeded.
    					FosSdkJNI.Release(handle);
    					Log.d("FosSdkJNI call", "FosSdkJNI.Release handle: " + handle);
    				}
    		}
    		
    		String ssid = info.getSSID();
    		
    		// When no SSID is reported, one reconnect is tried and the connection info is read
    		// again.
    		if (ssid == null){
    			boolean bOk;
    			try{
	    			bOk = wmService.reconnect();
					if (bOk){
						info = wmService.getConnectionInfo();
						ssid = info.getSSID();
					}else
						ssid = null;
    			}catch(Exception err){
    				ssid = null;
    				if (err != null && err.getMessage() != null)
    					Log.e("WIFI Settings", err.getMessage());
    			}
    		}
    		
    		// Without an SSID the camera cannot be given the router's name, so the task ends with
    		// -1 and the router-information error.
    		if (ssid == null){
    			errMsg = "Unable to obtain router information.";
    			statusCode = -1;
    			return null;
    		}
    		
    		// Android can return the SSID wrapped in double quotes. For example, "\"HomeNet\""
    		// becomes HomeNet, which can then be compared with scan results.
    		ssid = ssid.trim().replace("\"", "");

    		String encryptType = "";
    		
    		// Takes the capabilities string of the first scan result whose SSID matches, ignoring
    		// case. If none matches it stays "", which getSecurityValue maps to 0 (open).
    		List<ScanResult> wifiScanList = wmService.getScanResults();
    		if ( wifiScanList != null){
    			for(ScanResult wifi : wifiScanList){
                    Log.d("scan result", " capabilities - " + wifi.SSID + " - " + wifi.capabilities);
                    if (wifi.SSID.trim().equalsIgnoreCase(ssid)){
                    	encryptType = wifi.capabilities;
                        break;
                    }
                }
    		}
    		
    		DhcpInfo dhcp = wmService.getDhcpInfo();
    		String dhcpStr = dhcp.toString();
    		Log.i("dhcp string", dhcpStr);
    		
    		// The camera's current host becomes the IP sent in the static network settings.
    		String ip = camera.url.replace("http://", "");
    		// The DHCP fields are converted with intToInet, and any '/' from the address's string
    		// form is removed.
    		String gateway = intToInet(dhcp.gateway).toString().replace("/", "");
    		String netmask = intToInet(dhcp.netmask).toString().replace("/", "");
    		String dnsServer = intToInet(dhcp.dns1).toString().replace("/", "");
    		
    		UtilLog.d("gateway="+gateway+" netmask="+netmask+" dnsServer="+dnsServer);
    		
    		if(netmask.length()>0 && netmask.compareTo("0.0.0.0")==0 && (Build.VERSION.SDK_INT>Build.VERSION_CODES.KITKAT) ){
    			// DHCP info gave no netmask: take it from the prefix length of the wlan0/eth0 interface
				info.getIpAddress();
				
				Enumeration<NetworkInterface> networkInterfaceList=null;
				try {
					networkInterfaceList = NetworkInterface.getNetworkInterfaces();
				  } catch (SocketException e) {
				   return null;
				  } 

				  while (networkInterfaceList.hasMoreElements()) {	   
				   NetworkInterface networkInterface = networkInterfaceList.nextElement();

				   List<InterfaceAddress> addresses = null;
				   addresses = networkInterface.getInterfaceAddresses();

				   for (InterfaceAddress ia : addresses) {        
				    System.out.println("Network: " + ia.getAddress());
				    System.out.println(ia.getAddress() + "/" + (int)ia.getNetworkPrefixLength());

				    // Every matching address overwrites netmask, so the last matching entry wins.
				    // An IllegalArgumentException from the conversion keeps the previous value.
				    if( (networkInterface.getName().compareTo("wlan0")==0
				    	|| networkInterface.getName().compareTo("eth0")==0)
				    	)
				    {	
						try{
							netmask = intToInet(PortForwardSetup.prefixLengthToNetmaskInt(ia.getNetworkPrefixLength())).toString().replace("/", "");
						}catch(IllegalArgumentException  err){}
				    }
				   }
				  }				
    		}
    		
    		// HD path: Wi-Fi, UPnP, port and IP are set through CameraHDCGI and CameraUtil instead
    		// of hand-built URLs.
    		if (camera.isHighDef()){
    			// set the wifi                	    				
    			try{
	    			if (ssid == null){
	    				if (wmService.reconnect()){
							info = wmService.getConnectionInfo();
							ssid = info.getSSID();
	    				}
	    			}
    			}catch(Exception err){
    				ssid = null;
    				if (err != null && err.getMessage() != null)
    					Log.e("WIFI Settings", err.getMessage());
    			}
    			
    			if (ssid == null){
        			errMsg = "Unable to obtain router information.";
        			statusCode = -1;
        			return null;
        		}
    			
    			CameraHDCGI cgi = new CameraHDCGI(camera);
    			
    			// An authorization failure becomes 401, which onPostExecute turns into the login
    			// prompt.
    			if (!CameraUtil.isAuthorized(camera)){
    				statusCode = HttpURLConnection.HTTP_UNAUTHORIZED;
    				return null;
    			}
    			
    			// The scan-result capabilities are mapped to the camera's encryption type before
    			// the SSID and key are sent.
    			if ( !cgi.setWifiSettings(ssid, CameraHDCGI.SetWifiSetting.getEncryptType(encryptType), wifiKey)){
    				errMsg = "Unable to set WifiSettings.";
        			statusCode = -1;
        			return null;
    			}
    			
    			boolean bOk = cgi.setUPnPConfig(true);
    			
    			if (!bOk){
    				errMsg = "Unable to Enable UPnP Setting.";
        			statusCode = -1;
        			return null;
    			}

    			boolean isDHCP = CameraUtil.isDHCP(camera);  
    			House house = Account.getInstance().getHouse(null);
    			// The port defaults to the current one. Ports 80 and 8080 are swapped for the
    			// house's next forward port, while a camera already on, say, 8090 keeps 8090.
    			forwardPort = camera.port;
    			
 				if (camera.isHighDef()){
					if (camera.port == 80 || camera.port == 8080){
						forwardPort = house.getNextForwardPort();
					}
				}else{
					if ( camera.port == 80 || camera.port == 8080 || camera.port == 88){
						forwardPort = house.getNextForwardPort();
					}
				}
                	
                // With DHCP and manual mode, only the port changes. camera.port is updated only if
                // the camera accepted the change.
                if (isDHCP && isManual){
		        	// with DHCP on and manual setup only the camera port is changed
	        		if (camera.isHighDef())
	        			bOk = CameraUtil.setHDCameraPort(camera, forwardPort);
	        		else
	        			bOk = CameraUtil.setCameraPort(camera, (short)forwardPort);
	        		if (bOk)
	        			camera.port = forwardPort;
                }else{
	                // Otherwise the port is set first and the IP second. bOk ends true only if
	                // both calls succeed.
	                bOk = false;
	                if ( camera.isHighDef()){
	                	if (CameraUtil.setHDCameraPort(camera, forwardPort)){
	                		camera.port = forwardPort;

                            bOk = CameraUtil.setCameraIP(camera, ip);
	                	}
	                }else{
	                	if (CameraUtil.setCameraPort(camera, forwardPort)){
	                		camera.port = forwardPort;
                            bOk = CameraUtil.setCameraIP(camera, ip);
	                	}
	                }
                }

                if (bOk){
                	// get dhcp enable  
                	camera.dhcpenable = CameraUtil.getDHCP(camera);
                	UtilLog.d("camera.dhcpenable====="+camera.dhcpenable);
                	// wait to check if it was set correctly, 10 sec interval, try 20 times, i.e., 200 sec
    				int countAuthTest = 0;
    				bOk = false;
					do{
						try {
							Thread.sleep(10000);
						}catch(Exception err){}

						countAuthTest+=1;
						// Success means the camera answers with these credentials on forwardPort.
						// The port is then stored and viewCgi is cleared.
						if (CameraUtil.isAuthorized(camera, forwardPort)){
							camera.port = forwardPort;
							camera.viewCgi = "";
        					bOk = true;	        						        							
        					break;
        				}
        			}while (countAuthTest<20);        		
        			
        			if (bOk)
	        			statusCode = HttpURLConnection.HTTP_OK; 
        			else
        				statusCode = -1;
                }else{
                	errMsg = "Unable to Set IP Configuration.";
                	statusCode = -1;
                }
    		}else{
    			// Older path on a retry: nothing is resent. The camera is only polled on the port
    			// assigned by the earlier run.
    			if (isRetry){
    				// retrying: only poll the camera on the forward port
    				boolean found = false;
    				int countAuthTest =0;
					String cgi_cmd = String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s", camera.url, forwardPort, encodeParam(camera.username), encodeParam(camera.password));
					do{
						try {
							Thread.sleep(10000);
						}catch(Exception err){}

						countAuthTest+=1;
						statusCode = sendCameraRequest(cgi_cmd);
						
						UtilLog.d("statusCode="+statusCode);
						
						// A 200 response stops the loop. After 20 misses, statusCode holds the
						// last response: a 503 from a network error gives the error dialog, while
						// a 401 gives the login prompt.
						if (statusCode == HttpURLConnection.HTTP_OK){
							found = true;
							camera.port = forwardPort;
							camera.viewCgi = "videostream.cgi";              				
	        			}
	    			}while (countAuthTest<20 && !found);

    			}else{
	    			// Open and WPA setups send authtype, keyformat and key1_bits as 0. Only the
	    			// WEP branch changes keyformat and keyIdx.
	    			int authtype = 0;
	        		int key_format = 0;
	        		int keyIdx=0;
	        		// Codes come from getSecurityValue: 0 is open, 1 is WEP, 2 to 5 are WPA
	        		// variants.
	        		int encrypt = getSecurityValue(encryptType);
	        		String cgi_cmd=null;
	        		
	        		if (encrypt == 0){    
	        			cgi_cmd = String.format("%s:%d/set_wifi.cgi?user=%s&pwd=%s&channel=5&mode=0&enable=1&ssid=%s&encrypt=%d&authtype=%d&keyformat=%d&defkey=0&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=0", 
	        					camera.url, camera.port, encodeParam(camera.username), encodeParam(camera.password), encodeParam(ssid), encrypt, authtype, key_format);
	        		}else if (encrypt>1 && encrypt<6){	// WPA	WPA2
	        			cgi_cmd = String.format("%s:%d/set_wifi.cgi?user=%s&pwd=%s&channel=5&mode=0&enable=1&ssid=%s&encrypt=%d&authtype=%d&keyformat=%d&defkey=0&key1=&key2=&key3=&key4=&key1_bits=0&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=%s", 
	        					camera.url, camera.port, encodeParam(camera.username), encodeParam(camera.password), encodeParam(ssid), encrypt, authtype, key_format, encodeParam(wifiKey));
	
	        		}else if (encrypt == 1){	// WEP
	        			// The WEP key length picks the format. 5 or 13 bytes are sent with
	        			// keyformat=1; 10 or 26 characters with keyformat=0. keyIdx goes into
	        			// key1_bits: 0 for the shorter length, 1 for the longer.
	        			key_format = 0;
	        			keyIdx = 0;
	        			byte b[] = null;
	        			
	        			try{
	        				// A null wifiKey throws NullPointerException here. That is caught, b
	        				// stays null, and the length checks fall through to the defaults 0 and
	        				// 0.
	        				b = wifiKey.getBytes("UTF8");	        				
	        			}catch(UnsupportedEncodingException err){
	        				err.printStackTrace();
	        			}catch (NullPointerException  err){
	        				err.printStackTrace();
	        			}
	        			
	        			boolean bAsciiKey = false;	        				

	        			if (b != null){
		        			if (b.length == 5){		// 5x8 bits
		        				key_format = 1;
		        				keyIdx = 0;
			        			bAsciiKey = true;
		        			}else if (b.length == 13){	// 13x8 bits
		        				key_format = 1;
		        				keyIdx = 1;
		        				bAsciiKey = true;
		        			}
	        			}
	        			
	        			// For example, a 10-character key gives keyformat=0 and key1_bits=0, and a
	        			// 26-character key gives keyformat=0 and key1_bits=1. Any other length is
	        			// sent with both set to 0.
	        			if (!bAsciiKey){
		        			if (wifiKey != null && wifiKey.length() == 10){		// 10 ascii chars
		        				key_format = 0;
		        				keyIdx = 0;			        				
		        			}else if (wifiKey != null && wifiKey.length() == 26  ){	// 26 ascii chars
		        				key_format = 0;
		        				keyIdx = 1;	
		        			}	 
	        			}
	        			cgi_cmd = String.format("%s:%d/set_wifi.cgi?user=%s&pwd=%s&channel=5&mode=0&enable=1&ssid=%s&encrypt=%d&authtype=%d&keyformat=%d&defkey=0&key1=%s&key2=&key3=&key4=&key1_bits=%d&key2_bits=0&key3_bits=0&key4_bits=0&wpa_psk=", 
	        					camera.url, camera.port, encodeParam(camera.username), encodeParam(camera.password), encodeParam(ssid), encrypt, authtype, key_format, encodeParam(wifiKey), keyIdx);
	        		}	        		
	                
	        		if (cgi_cmd != null){
	                	statusCode = sendCameraRequest(cgi_cmd);	                	
	                }
	                
	                if (gateway != null && netmask != null && dnsServer != null){
	                	cgi_cmd = String.format("%s:%d/set_upnp.cgi?enable=1&user=%s&pwd=%s", 
	                			camera.url, camera.port, encodeParam(camera.username), encodeParam(camera.password));
	
	                	statusCode = sendCameraRequest(cgi_cmd);
	                	// Each later request runs only after the previous one returned 200. The
	                	// first non-200 response is left in statusCode and decides onPostExecute.
	                	if (statusCode == HttpURLConnection.HTTP_OK){
	                		// use a new forward port when the camera is on a common default port
	                		House house = Account.getInstance().getHouse(null);
	                		forwardPort = camera.port;
	                		// On this path only 80 and 8080 are replaced with a new forward port.
	                		if (camera.port == 80 || camera.port == 8080){
	                			forwardPort = house.getNextForwardPort();
	                		}

	                		ip = camera.url.replace("http://", "");
	                		if (CameraUtil.isDHCP(camera) && isManual){		                			
			                		
			                	cgi_cmd = String.format("%s:%d/set_network.cgi?port=%d&user=%s&pwd=%s", 
			                			camera.url, camera.port, forwardPort, encodeParam(camera.username), encodeParam(camera.password));
	                		}else{		                			
			                		
			                	cgi_cmd = String.format("%s:%d/set_network.cgi?ip=%s&mask=%s&gateway=%s&dns=%s&port=%d&user=%s&pwd=%s", 
			                			camera.url, camera.port, ip, netmask, gateway, dnsServer, forwardPort, encodeParam(camera.username), encodeParam(camera.password));
			                }
	                		
		                	// Only the URL without its query is logged, which keeps credentials
		                	// and settings out of the log.
		                	Log.i("set_network.cgi", String.format("%s:%d/set_network.cgi", camera.url, camera.port));
		                	
		                	statusCode = sendCameraRequest(cgi_cmd);
		                	
			                if (statusCode == HttpURLConnection.HTTP_OK){
			                	// The reboot applies the new network settings. After that the
			                	// camera is polled on forwardPort, where it is expected to come
			                	// back.
			                	cgi_cmd = String.format("%s:%d/reboot.cgi?user=%s&pwd=%s",
			                			camera.url, camera.port, encodeParam(camera.username), encodeParam(camera.password));
			                	statusCode = sendCameraRequest(cgi_cmd);
			                	if (statusCode == HttpURLConnection.HTTP_OK){
			                		boolean found = false;
			                		cgi_cmd = String.format("%s:%d/get_camera_params.cgi?user=%s&pwd=%s",
			                				camera.url, forwardPort, encodeParam(camera.username), encodeParam(camera.password));
			                		
			                		// wait to check if it was set correctly, 10 sec interval, try 20 times, i.e., 200 sec
			                		int countAuthTest = 0;
				        			do{
										try {
											Thread.sleep(10000); //10sec sleep
										}catch(Exception err){}
											
										countAuthTest+=1;
										statusCode = sendCameraRequest(cgi_cmd);
										if (statusCode == HttpURLConnection.HTTP_OK){
											found = true;
											camera.port = forwardPort;
											camera.viewCgi = "videostream.cgi";              				
					        			}
					    			}while (countAuthTest<20 && !found);
			                	}
			                }
	                	}
	                }else{
	                	// 502 is not 401, 403 or 200, so onPostExecute shows the error dialog with
	                	// this message.
	                	errMsg = "Unable to obtain default gateway information.";
	                	statusCode = 502;
	                	return null;
	                }
    			}
        	}
    		
            return null;
	    }
    
    	@Override
    	protected void onProgressUpdate(Void... v) { 
            super.onProgressUpdate(v); 
    	} 
    	
	    /**
	     * Runs on the UI thread. 200 moves on, 401 or 403 asks for credentials, and anything else
	     * marks the wizard for the add-device step and shows an error whose OK closes this page.
	     */
	    @Override protected void onPostExecute(Void v) {
	    	if ( statusCode == HttpURLConnection.HTTP_OK ){
	    			showNextPage(); //shows wifi_password_saved and follow up steps.
	    	}else if ( statusCode == HttpURLConnection.HTTP_UNAUTHORIZED ||
	    			statusCode == HttpURLConnection.HTTP_FORBIDDEN ){		    			
	    		promptForLogin(camera.username);
			}else{
				((TheApp)getApplication()).setWizardStatus(WizardStatus.TO_ADD_DEVICE);  
				
				if (errMsg != null)
	    			showMessage("Error", "Failed to configure camera: " + errMsg);
				else
					showMessage("Error", "Failed to configure camera.");
			}
	    }
	    
	    /**
	     * Sends a POST with no body and returns the HTTP status. An IOException is reported as 503
	     * and a JSONException as 400, so failures arrive as codes rather than exceptions.
	     */
	    private int sendCameraRequest(String url) {
	    	HttpUtil.HttpResponse resp = new HttpUtil.HttpResponse();
	    	try {
				resp = HttpUtil.sendRequest("POST", url, null, null, null);	
			}catch (IOException e){
				resp.statusCode = HttpURLConnection.HTTP_UNAVAILABLE;
				Log.d("IPCAM", String.valueOf(e.getMessage()));
			}catch (JSONException e) {
				resp.statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
				Log.d("IPCAM", e.getMessage());
			}		  
			
			return resp.statusCode;
		}
	    
	    /**
	     * Maps Wi-Fi capabilities to the camera's codes. WEP is checked first, then TKIP variants,
	     * and WPA2 is checked before WPA because "WPA" is contained in "WPA2". For example,
	     * "[WPA2-PSK-CCMP][ESS]" gives 4, "[WPA-PSK-CCMP]" gives 3, and "[ESS]" gives 0.
	     */
	    private int getSecurityValue(String encode){
	    	int encrypt = 0;			// default
	    	
	    	if (encode != null){
	    		if (encode.contains("WEP")){
	    			encrypt = 1;
	    		}else{
	    			if (encode.contains("WPA2-PSK-TKIP")){
	    				encrypt = 5;
	    			}else if (encode.contains("WPA-PSK-TKIP")){
	    				encrypt = 2;	    				
	    			}else if (encode.contains("WPA2")){
	    				encrypt = 4;
	    			}else if (encode.contains("WPA")){
	    				encrypt = 3;
	    			}
	    		}
	    	}
	   		
	   		return encrypt;
	    }
	}

}
