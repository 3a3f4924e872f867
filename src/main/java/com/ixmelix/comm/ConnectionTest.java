/*
 * Decides whether a hub can be reached over the local network or remotely, and writes the address
 * and port of the route that answered into the House. The constructors copy the House's local and
 * remote addresses into a HubInfo. beginTest then starts probe threads, polls the shared
 * completion flags from the calling thread for about ten and a half seconds, and prefers a local
 * success over a remote one. For hubs with hubType above 1 the probe is a PubNub command instead
 * of a raw HTTP request. getError reports the reason for the last failure, and a round that fails
 * can fetch hub info once and run again.
 */
package com.ixmelix.comm;

import android.util.Log;

import com.ixmelix.ErrorCode;
import com.ixmelix.HubInfo;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.NetLinc;
import com.ixmelix.SmartLincManager;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.ui.LandingActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;

public class ConnectionTest {
    /**
     * Used for both the connect timeout and the read timeout of the remote socket, so a silent
     * remote hub fails after 10 s.
     */
    private static final int TIMEOUT_REMOTE = 10000;
    /**
     * Local counterpart of TIMEOUT_REMOTE, giving 3 s for connect and read.
     */
    private static final int TIMEOUT_LOCAL = 3000;
    private static final String TAG = "Connection Test";
   
    /**
     * init is the only place that resets retry, so a failed round can fetch hub info and rerun at
     * most once over the life of this instance.
     */
    private static final int MAX_RETRIES = 1;
    
    
    private House house;
    /**
     * Only when true does beginTest create a local HTTP probe thread.
     */
    private boolean isWifi = true;
    private Thread mLocalTestThread = null;
    private Thread mRemoteTestThread = null;
    private Thread mhub2ConnectTestThread = null;
    /**
     * localComplete, remoteComplete, useLocal and useRemote are written by the worker threads and
     * read by the polling loop in beginTest.
     */
    private boolean localComplete = false;
    private boolean remoteComplete = false;
    private boolean useLocal = false;
    private boolean useRemote = false;
    /**
     * Set true while earlier threads are interrupted and when polling times out, set false once
     * probes start; when true at the end of polling, no result is applied to the house.
     */
    private boolean isCanceled = false;
    private ErrorCode errorCode = ErrorCode.Unknown;
    /**
     * Ensures the NetLinc lookup in getHubInfo runs at most once per instance.
     */
    private boolean shouldGetNetLinc = true;
    private HubInfo hubInfo = null;
    
    private int retry = 0;
           
    public ConnectionTest(House house) {
    	this.house = house;
    	init();
    }

    public ConnectionTest(House house, boolean wifi) {
    	Log.d(TAG, "ConnectionTest() called with: " + "house = [" + house + "], wifi = [" + wifi + "]");
        this.house = house;
        this.isWifi = wifi;
        init();        
    }
    
    /**
     * Both ports are taken from house.port, so local and remote ports are equal until getHubInfo
     * replaces hubInfo.
     */
    private void init() {
		Log.d(TAG, "init() called with: " + "");
		hubInfo = new HubInfo();
        hubInfo.local_ip = house.Local_IP;
        hubInfo.local_port = house.port;
        hubInfo.remote_ip = house.Remote_IP;
        hubInfo.remote_port = house.port;
        retry = 0;
	}
    
    /**
     * Sends GetHubTime synchronously and returns true only if a response comes back reporting
     * success; it returns false for hubType 1 or lower, when PubNubHelper has no instance, or when
     * an exception is thrown.
     */
    public boolean testHub2Connection() {
    	Log.d(TAG, "testHub2Connection() called with: " + "");
		boolean result = false;
		
		if(house.hubType > 1) {
			try{
	    		if(PubNubHelper.getInstance() != null) {
	    			if(PubNubHelper.getInstance().getState() == PubNubHelper.HubConnectedState.NotConnected) {
	    				
	    			}
	    			
	    			Hub2Response hubResponse = PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.GetHubTime));
					if (hubResponse != null
							&& hubResponse.isSuccessed())
						result = true;
					else {
						result = false;
					}
		    		Log.w(TAG, "Test hub2 connection, " + result);
		    	}			
	    	}catch (Exception e) {
				e.printStackTrace();
			}
		}
    	
    	return result;
	}
       
    /**
     * Returns true only when a route was chosen and written into house; on false, getError gives
     * the reason.
     */
    public boolean beginTest()
    {
    	Log.d(TAG, "beginTest() called with: " + "");
    	boolean result = false;
    	// A houseID of 0 or less makes getHubInfo replace hubInfo with the NetLinc user info, at
    	// most once per instance.
    	if(hubInfo != null) {
	    	if(hubInfo.houseID <= 0)
				getHubInfo();
    	}
    	
    	// Clears the previous round's flags so its outcome is not read as this round's.
    	useLocal = false;
    	useRemote = false;
    	localComplete = false;
    	remoteComplete = false;
    	isCanceled = true;
    	if (mLocalTestThread != null){mLocalTestThread.interrupt();}
    	if (mRemoteTestThread != null){mRemoteTestThread.interrupt();}
    	// Without network connectivity no probe runs and the method returns false with
    	// NoConnectivity.
    	if (LandingActivity.hasNetworkConnection() == false)
    	{
    		errorCode = ErrorCode.NoConnectivity;
    	}
    	else if(hubInfo != null) {    		
    	
	    	if (isWifi)
	    	{
	    		mLocalTestThread = new Thread(new Runnable() {
	                public void run() {
	                	useLocal = testConnection(false);                    
	                    localComplete = true;
	                }
	            });
	    	}
	    	
	    	mRemoteTestThread = new Thread(new Runnable() {
                public void run() {
                	useRemote = testConnection(true);  
                    remoteComplete = true;
                }
            });
    	
	    	// The hub2 probe reports through useLocal and localComplete, so a hub2 success is
	    	// applied as a local route.
	    	mhub2ConnectTestThread = new Thread(new Runnable() {
                public void run() {
                	useLocal = testHub2Connection();  
                    localComplete = true;
                }
            });
	    	
	    	// Only one set of probes runs: the hub2 thread for hubType above 1, otherwise the
	    	// local HTTP probe (when isWifi) and the remote one.
	    	if(house.hubType > 1) {
	    		if(mhub2ConnectTestThread != null) {
	    			mhub2ConnectTestThread.start();
	    		}
	    	}else {
		    	if (mLocalTestThread != null){mLocalTestThread.start();}
		    	if (mRemoteTestThread != null){mRemoteTestThread.start();} 
	    	}
	    	
	    	isCanceled = false;
	    	int iCount = 0;
	        // A local success ends the wait while isWifi is true, and otherwise polling continues
	        // until the needed probes finish. For hub2 hubs no remote thread starts, so
	        // remoteComplete stays false and only useLocal or the timeout ends the loop.
	        while ((isWifi && !localComplete && !useLocal) || ((!remoteComplete && !useLocal) || 
	        ((isWifi == false && !remoteComplete && !useRemote))))
	        {
	            if(!isCanceled)
	            {
	                try
	                {
	                    Thread.sleep(500);                   
	                } 
	                catch (Exception e) 
	                { 
	                	e.printStackTrace();
	                }
	                
	                iCount++;
	                // Each pass sleeps 500 ms, so the wait gives up after 21 passes, about 10.5 s,
	                // and the results are then discarded.
	                if (iCount > 20)
	                {
	                    isCanceled = true;
	                }                              
	            }
	            else
	            {                
	                break;
	            }
	        }
	    	
	        if (!isCanceled)
	        {
	        	// checks for a change in ip's.
	        	house.Local_IP = hubInfo.local_ip;
	        	house.Remote_IP = hubInfo.remote_ip;
	        	// house.port is set from local_port here; the remote branch below overwrites it
	        	// with remote_port.
	        	house.port = hubInfo.local_port;
	        	
	            /* Local is always preferred when available.
	             */
	            if (useLocal)
	            {
	                System.out.println("Using Local Connection");
	            	house.IP = hubInfo.local_ip;
	                house.port = hubInfo.local_port;
	                house.connectedRemote = false;
	                
	                // With local chosen the remote probe is no longer needed, so it is
	                // interrupted.
	                if (mRemoteTestThread != null){mRemoteTestThread.interrupt();}
	                errorCode = ErrorCode.None;
	                result = true;
	            }
	            else if (useRemote)
	            {
	                System.out.println("Using Remote Connection");
	                house.IP = hubInfo.remote_ip;
	                house.port = hubInfo.remote_port;
	                house.connectedRemote = true;
	                errorCode = ErrorCode.None;
	                result = true;
	            }
	            else {
	            	// When neither route answered, hubInfo may be fetched again and the whole test
	            	// repeats once through the recursive call, whose result becomes this call's
	            	// result.
	            	if(retry < MAX_RETRIES) {
	            		retry++;
	            		if(getHubInfo()) {
	            			result = beginTest();
	            		}
	            	}
	            }
	        }
		}
    	return result;
    }

    
    /**
     * Tests the url connection by sending a /1?XB=M=1 and looking for a valid response.
     * @param remote whether to test the remote address instead of the local one
     * @return true if the hub answered successfully
     */
    public boolean testConnection(boolean remote)
    {
    	Log.d(TAG, "testConnection() called with: " + "remote = [" + remote + "]");
        boolean result = false;
        // For hub2 hubs the remote argument is ignored, and the check is a synchronous ResetBuff
        // command through PubNubHelper.
        if(house.hubType > 1)    {
        	Log.d(TAG, "======Hub2======");
        	
        	try{
	    		if(PubNubHelper.getInstance() != null) {
	    			Hub2Response hubResponse = PubNubHelper.getInstance().sendSync(new Hub2Command(Hub2Command.Cmd.ResetBuff));
					if (hubResponse != null
							&& hubResponse.isSuccessed())
						result = true;
					else {
						result = false;
					}
		    		Log.w(TAG, "Test hub2 connection, " + result);
		    	}			
	    	}catch (Exception e) {
				e.printStackTrace();
			}
    	}else{
    		Log.d(TAG, "======Hub1======");
	    	URL url = null;
	        Socket connection = null;
	        String ip = remote ? hubInfo.remote_ip : hubInfo.local_ip;
	        // An empty address fails the probe at once and leaves errorCode unchanged.
	        if (ip.length() == 0)
	        {
	            result = false;
	        }
	        else {
	            try
	            {
	                url = new URL(String.format("http://%s:%d/%s", ip, remote ? hubInfo.remote_port : hubInfo.local_port, "1?XB=M=1"));
	                SocketAddress sockAddress = new InetSocketAddress(url.getHost(), url.getPort());
	                connection = new Socket();
	                
	                int timeout = remote ? TIMEOUT_REMOTE : TIMEOUT_LOCAL;
	                connection.setSoTimeout(timeout);
	                connection.connect(sockAddress, timeout);
	            
	                
	                if (!connection.isConnected()) {
	                    Log.e(TAG, String.format("%s %s Unable to connect to host", "GET", url));
	                    errorCode = ErrorCode.NoResponse;
	                }
	                
	                BufferedWriter output = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF8"));
	                // For the URL above this gives "GET /1?XB=M=1 HTTP/1.0\r\n".
	                String requestString = String.format("%s %s HTTP/1.0\r\n", "GET", url.getFile());
	                output.write(requestString.substring(0, 1));
	                output.flush();
	                output.write(requestString.substring(1));
	                // house.authentication is written after "Basic " with no encoding applied
	                // here.
	                output.write("Authorization: Basic " + house.authentication +"\r\n");
	                output.flush();
	                
	                BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	                
	                // read the http status line from the socket inputstream
	                String sIn = input.readLine();
	                if (sIn == null || !sIn.startsWith("HTTP")) 
	                {
	                    Log.e(TAG, String.format("%s %s Invalid HTTP response", "GET", url));
	                    errorCode = ErrorCode.NoResponse;
	                }
	                
	                // parse the response from the socket inputstream
	                String statusCode = SmartLincManager.parseStatus(sIn);
	                if (statusCode.equals("200"))
	                {
	                    result = true;
	                }
	                else if (statusCode.equals("401"))
	                {
	                    result = false;
	                    errorCode = ErrorCode.Unauthorized;
	                }
	                else
	                {
	                    result = false;
	                    errorCode = ErrorCode.Unknown;
	                }
	            }
	            catch (Exception ex)
	            {
	                // Any exception, such as a timeout or a refused connection, makes the probe
	                // return false without changing errorCode.
	                Log.e(TAG, "Unable to Connect to Hub " + (remote ? "Remotely" : "Locally") + " > " + url.getHost() + ":"  + url.getPort());                
	                result = false;
	            }
	            finally
	            {
	                // The socket is closed on every path, and a failure while closing is ignored.
	                if (connection != null) {
	                    try {
	                        connection.close();
	                    } catch (Exception e) {}
	                }                
	            }                        
	        }
    	}
        return result;
    }
    
    public ErrorCode getError()
    {
    	Log.d(TAG, "getError() called with: " + "");
    	// Returns None if either route succeeded in the last round, and otherwise the last code
    	// written by beginTest or by any probe thread, so the code from the probe that wrote last
    	// wins.
    	return useLocal == false && useRemote == false ? errorCode : ErrorCode.None;    		    	
    }
        
    /**
     * Always returns true, and only the first call on an instance replaces hubInfo with the
     * NetLinc result.
     */
    private boolean getHubInfo() {
    	Log.d(TAG, "getHubInfo() called with: " + "");
        boolean result = true;
        if (shouldGetNetLinc)
        {
        	shouldGetNetLinc = false;
        	NetLinc netLinc = new NetLinc(Account.getInstance());
        	hubInfo = netLinc.getUserInfo();
        }
        return result;
    }
}
