/*
 * Talks to a remote thermostat service over HTTPS with HttpURLConnection. It lists structures and
 * thermostats as JSON, streams live change events, and sends PUT commands that change mode, fan,
 * set points and the away state. Public methods first record the request in shared fields
 * (commandState, fanModeAuto, mThermostatMode, mThermostatInfo, accessToken) and then start an
 * AsyncTask. That task's background step reads those fields to build the URL and the body. Stream
 * tasks parse each "data: {" line into the cached ThermostatInfo and pass a snapshot to the update
 * listener on the UI thread, while list fetches report the cached JSONObject through
 * CompletionListener. The access token comes from the device extended property with key 2, which
 * JSONtoDevice writes, or from stored preferences.
 */
package com.ixmelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceExtProperty;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.thermostat.ThermostatInfo;
import com.ixmelix.thermostat.ThermostatManager;
import com.jallevan.sdk.UtilLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NestCommManager 
{
	private static final String TAG = "NestCommManager";
	/**
	 * Bit set of UpdateFlag values that starts at UPDATE_ALL; updateThermostatInfo clears one bit
	 * each time the matching field arrives with a value other than -1.
	 */
	private int updateFlags;
	private String userId;
	public String userName;
	public String pwd;
	/**
	 * Appended as the auth query parameter to the structure and thermostat URLs, and sent in two
	 * headers by GetAllData. isAuthenticated, MonitorThermostat and MonitorStructure each
	 * overwrite it, so tasks built after such a call use the newer token.
	 */
	private String accessToken;
	private Date accessTokenExpiration;
	private boolean loggedIn;
    private int settingToHeat;
    private int settingToCool;
    /**
     * Written on the UI thread (onPreExecute, stopMonitoring) and read on a worker thread inside
     * the stream loop, hence volatile. When false, the running loop exits at its next event and
     * MonitorThermostat may start a new stream.
     */
    private volatile boolean bMonitoringThermometer;
    /**
     * Same role as bMonitoringThermometer, but for the structure stream and MonitorStructure.
     */
    private volatile boolean bMonitoringStructure;
    private String structureId;
    
    private final String urlExtnLogin			= "/user/login";
    private final String urlExtnGetData 		= "/v2/mobile/user.";
    
    private final String urlHostName 			= "https://developer-api.nest.com";
    private final String urlExtnStructures 		= "/structures";
    private final String urlExtnThermostats 	= "/devices/thermostats";
    
    /**
     * Bits of updateFlags: UPDATE_ALL is 0x01|0x02|0x04|0x08|0x10 = 0x1F, so all five flags are
     * set.
     */
    private static class UpdateFlag
    {
    	public static final int TEMP_UPDATED 		= 0x0001;
    	public static final int HUMIDITY_UPDATED 	= 0x0002;
    	public static final int MODE_UPDATED 		= 0x0004;
    	public static final int SETPOINT_UPDATED 	= 0x0008;
    	public static final int FANMODE_UPDATED 	= 0x0010;
    	public static final int UPDATE_ALL			= 0x001F;
    }

    private final int maxRetryCount = 10;

    private String transportUrl 	= "https://transport03-rts04-iad01.transport.home.nest.com:443";
    private String rubyapiUrl 		= "";
    private String weatherUrl 		= "";
    private String logUploadUrl 	= "";
    private String supportUrl 		= "";

    /**
     * Records the latest command requested by a public method; setThermostatSetPoints and setAway
     * pass it straight into the ControlTask they build.
     */
    private CommandState commandState;
    
    /**
     * Read by ControlTask for csSetFanMode: true sends "auto", false sends "on".
     */
    private boolean fanModeAuto;
    /**
     * Shared cache. Stream parsers and set methods write it, ControlTask reads its set points,
     * unit and capability flags to build requests, and every listener callback reads its getters.
     * It stays null until MonitorThermostat, a set method or setThermostatInfo creates it.
     */
    private ThermostatInfo mThermostatInfo;
    /**
     * Mode chosen by setThermostatMode; ControlTask turns it into the hvac_mode body text.
     */
    private ThermostatMode mThermostatMode;
    /**
     * Receives ControlTask results and also gates both stream loops: once it is null, the next
     * streamed event ends monitoring.
     */
    private NestThermostatUpdateListener updateListener;
	/**
	 * Only the newest task of each kind is kept, so a new request can cancel the one still
	 * running.
	 */
	private ControlTask controlTask;
	private MonitorThermostatEventsTask monitorThermostatTask;
	private MonitorStructureEventsTask monitorStructureTask;
	/**
	 * Structure URL that MonitorStructureEventsTask found by matching the device serial in the
	 * structure JSON.
	 */
	private String structureUrl;
    
    public boolean isLoggedIn() {return this.loggedIn;}
    
    Time tmDataLastPolled;
    /**
     * Whole JSON record loaded by GetAllData; GetDeviceName needs it non-null and reads its
     * "where" section.
     */
    public JSONObject jsonObjData;
    /**
     * Structures keyed by id, from GetAllData ("structure") or from GetDataTask for
     * csRetrieveStructures; IsThermostatAway and GetDeviceStructure search their "devices" arrays.
     */
    public JSONObject jsonObjHouses;
    /**
     * Devices keyed by id, replaced by GetAllData, GetDataTask and GetAllThermostatsTask;
     * getDevices returns it as it stands.
     */
    public JSONObject jsonObjDevs;
    /**
     * Per-device section ("shared") that GetDeviceName checks for a user-given name.
     */
    public JSONObject jsonObjShared;
    
    public JSONObject getDevices() {return jsonObjDevs;}
    
	/**
	 * Names the request a ControlTask or GetDataTask performs; ControlTask also maps it to an
	 * error category when the request fails.
	 */
	public enum CommandState
	{
		csNone,
		csRetrieveSettings,
		csRetrieveStructures,
		csRetrieveThermostats,
		csSetThemostatMode,
		csSetFanMode,
		csSetAway,
		csSetTargetCoolTemp,
		csSetTargetHeatTemp,
		csSetTargetHeatCoolTemp,
	}
	
	/**
	 * Receives a full snapshot of mThermostatInfo after each streamed event or finished control
	 * command, plus errors from either.
	 */
	public interface NestThermostatUpdateListener
	{
		void infoReceived(ThermostatMode mode, ThermostatFan fan, int currTemp, int heatTemp, int coolTemp, int humidity, ThermostatInfo updateInfo);
		void onError(ErrorCode errCode, ThermostatManager.THERMOSTAT_ERROR errType);
	}
	
	/**
	 * Outcome of GetDataTask: onComplete gets jsonObjHouses or jsonObjDevs, depending on the
	 * command.
	 */
	public interface CompletionListener
	{
		void onComplete(JSONObject jsonObj);
		void onCompletionFailure(ErrorCode errCode);
	}
	
	public interface AuthenticationListener
	{
		void onAuthenticationSuccess();
		void onAuthenticationFailure(ErrorCode errCode);
	}
	    
    /**
     * Starts logged out, with no token, no cached info and every update bit set; no network work
     * begins until a public request method is called.
     */
    public NestCommManager()
    {
        this.updateFlags 	= UpdateFlag.UPDATE_ALL;
        this.userId 		= "";
        this.userName 		= "";
        this.pwd 			= "";
        this.accessToken 	= null;
        this.accessTokenExpiration = null;
        this.loggedIn 		= false;
        this.commandState 	= CommandState.csNone;
        this.fanModeAuto 		= false;
        this.mThermostatInfo 	= null;
        this.bMonitoringThermometer = false;
        this.bMonitoringStructure = false;
        this.structureId = null;
        this.mThermostatMode 	= null;
        this.updateListener 	= null;
        this.controlTask 		= null;
        this.monitorThermostatTask = null;
        this.monitorStructureTask = null;
        this.structureUrl 		= null;
        this.tmDataLastPolled	= null;
        this.jsonObjData 		= null;
        this.jsonObjHouses 		= null;
        this.jsonObjDevs 		= null;
        this.jsonObjShared 		= null;
    }
    
    /**
     * Holds one long-lived GET on a thermostat URL and turns each event line into cached info plus
     * a progress callback. It runs until the stream ends, the task is cancelled, or monitoring is
     * switched off.
     */
    private class MonitorThermostatEventsTask extends AsyncTask<Device, Integer, ErrorCode>
    {
    	private NestThermostatUpdateListener listener;
		private CommandState command;
		private URL url;
		private ErrorCode errCode;
		private int httpCode;
		private String httpMessage;
		private Context context;
		private HttpURLConnection conn;
		
    	/**
    	 * url may be null when MonitorThermostat could not build it; doInBackground then skips all
    	 * network work and returns None.
    	 */
    	public MonitorThermostatEventsTask(CommandState command, URL url, NestThermostatUpdateListener listener) 
		{
    		this.listener 	= null;
    		this.command 	= null;
    		this.url 		= null;
    		this.errCode 	= ErrorCode.None;
    		this.httpCode 	= 200;
    		this.httpMessage = "";
    		this.context 	= null;
    		this.conn 		= null;
    		
    		this.command 	= command;
    		this.url 		= url;
    		this.listener 	= listener;
        }
    	
        /**
         * Runs on the UI thread after publishProgress and reads the shared cache as it is at that
         * moment, not a copy taken when the event arrived.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        	if(this.listener!=null)
        		this.listener.infoReceived(NestCommManager.this.mThermostatInfo.getThermostatMode(), NestCommManager.this.mThermostatInfo.getThermostatFan(),
        				NestCommManager.this.mThermostatInfo.getTemperature(), NestCommManager.this.mThermostatInfo.getHeatPoint(), NestCommManager.this.mThermostatInfo.getCoolPoint(),
        				NestCommManager.this.mThermostatInfo.getHumidity(), NestCommManager.this.mThermostatInfo);
        }
    	
        @Override
        protected void onPreExecute() 
        {
        	// Set before doInBackground starts, so MonitorThermostat refuses to start a second
        	// stream while this one runs.
        	NestCommManager.this.bMonitoringThermometer = true;
        }
        
        /**
         * Success is silent. Only a code other than None reaches the listener, with ERROR_NONE as
         * the type because a stream has no specific command.
         */
        @Override
        protected void onPostExecute(ErrorCode errCode) 
        {
        	if(errCode==ErrorCode.None)
			{
			}
			else
			{
				if(this.listener!=null)
				{
					this.listener.onError(errCode, ThermostatManager.THERMOSTAT_ERROR.ERROR_NONE);
				}
			}
        }
        
        @Override
        protected ErrorCode doInBackground(Device... params) 
        {
        	if(this.url!=null)
			{
				try 
				{
					this.conn = (HttpURLConnection) this.url.openConnection();
					// The same fixed browser-like User-Agent is sent on every request in this
					// class.
					this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
					this.conn.setRequestMethod("GET");
					// Only a 15-second connect timeout is set; with no read timeout, the stream
					// can wait for the next event indefinitely.
					this.conn.setConnectTimeout(15000);
					this.conn.setInstanceFollowRedirects(true);
					// Asks for server-sent events, so the body is a long-running sequence of text
					// lines that is read one line at a time.
					this.conn.addRequestProperty("Accept", "text/event-stream");
					
					BufferedReader rd = null;
					try
					{
						InputStream is = this.conn.getInputStream(); 
						rd = new BufferedReader(new InputStreamReader(is));
						String line;
						// isCancelled is checked only between lines, so a cancelled task can stay
						// blocked in readLine until the server sends something.
						while ((line = rd.readLine()) != null && !isCancelled()) 
						{
						    // Only lines carrying a JSON object are parsed: a line such as data:
						    // {"path":...} is cut at its first brace and the rest is handed to the
						    // parser.
						    if(line.contains("data: {"))
						    {
						    	int pos = line.indexOf('{');
						    	line = line.substring(pos);
						    	
						    	UtilLog.d(TAG, line);
						    	JSONDevicetoThermostatInfo(new JSONObject(line));
						    	// Passes the cache to itself, so the net effect is clearing the
						    	// updateFlags bits for fields that are not -1.
						    	updateThermostatInfo(mThermostatInfo);
						    	// The stream continues only while a listener is registered and
						    	// monitoring is on; otherwise the flag is cleared and the loop
						    	// left, which ends the task.
						    	if(updateListener!=null && NestCommManager.this.bMonitoringThermometer==true)
						    	{
					    			publishProgress(0);
						    	}
						    	else
						    	{
						    		NestCommManager.this.bMonitoringThermometer = false;
						    		break;
						    	}
						    }
						}
					}
					catch (FileNotFoundException notFoundEx)
					{
						// The status separates a rejected token (401 becomes Unauthorized) from
						// other error statuses, which are reported as None.
						try
						{
							this.httpCode = conn.getResponseCode();
							this.httpMessage = conn.getResponseMessage();
						}
						catch (IOException e)
						{
							e.printStackTrace();
							errCode = ErrorCode.InvalidRequest;
						}
						
						switch(this.httpCode)
						{
						case HttpURLConnection.HTTP_UNAUTHORIZED:
							errCode = ErrorCode.Unauthorized;
							break;
						default:
							errCode = ErrorCode.None;
							break;
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
						errCode = ErrorCode.InvalidRequest;
						e.getMessage();
						e.printStackTrace();
					}
					finally
					{
						if(rd!=null)
						{
							rd.close();
						}
						if(conn!=null)
						{
							conn.disconnect();
						}
					}
			   } 
			   catch (Exception ex) 
			   {
		    		// Catches failures while opening the connection or closing the reader, and
		    		// JSONException from a malformed event line; it only prints, so errCode keeps
		    		// its last value.
		    		ex.printStackTrace();
		       }
			   finally
			   {
				   if(conn!=null)
				   {
					   conn.disconnect();
				   }
			   }
		   } 
		   
		   return this.errCode;
        }
    }
    
    /**
     * Streams the away state of the device's structure in two stages. The first stage uses a
     * structure URL built from extended property 28; the second, after any redirects, uses a
     * structure URL found by device serial in the returned JSON, with the token from extended
     * property 2.
     */
    private class MonitorStructureEventsTask extends AsyncTask<Device, Integer, ErrorCode>
    {
    	private NestThermostatUpdateListener listener;
		private CommandState command;
		private URL url;
		private ErrorCode errCode;
		private int httpCode;
		private String httpMessage;
		private Context context;
		private Device device;
		private HttpURLConnection conn;
		private int redirectCount;
		
    	/**
    	 * The device must carry extended properties 28 (structure id) and 2 (token) for both
    	 * stream URLs to be complete; a null device makes doInBackground return InvalidRequest.
    	 */
    	public MonitorStructureEventsTask(Device device, NestThermostatUpdateListener listener) 
		{
    		this.listener 	= null;
    		this.command 	= null;
    		this.url 		= null;
    		this.errCode 	= ErrorCode.None;
    		this.httpCode 	= 200;
    		this.httpMessage = "";
    		this.context 	= null;
    		this.device 	= null;
    		this.conn 		= null;
    		this.redirectCount = 0;
    		
    		this.url 		= url;
    		this.listener 	= listener;
    		this.device 	= device;
        }
    	
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {
        	if(this.listener!=null)
        		this.listener.infoReceived(NestCommManager.this.mThermostatInfo.getThermostatMode(), NestCommManager.this.mThermostatInfo.getThermostatFan(),
        				NestCommManager.this.mThermostatInfo.getTemperature(), NestCommManager.this.mThermostatInfo.getHeatPoint(), NestCommManager.this.mThermostatInfo.getCoolPoint(),
        				NestCommManager.this.mThermostatInfo.getHumidity(), NestCommManager.this.mThermostatInfo);
        }
    	
        @Override
        protected void onPreExecute() 
        {
        	NestCommManager.this.bMonitoringStructure = true;
        }
        
        @Override
        protected void onPostExecute(ErrorCode errCode) 
        {
        	if(errCode==ErrorCode.None)
			{
			}
			else
			{
				if(this.listener!=null)
				{
					this.listener.onError(errCode, ThermostatManager.THERMOSTAT_ERROR.ERROR_NONE);
				}
			}
        }
        
        @Override
        protected ErrorCode doInBackground(Device... params) 
        {
        	if(this.device==null)
    			return ErrorCode.InvalidRequest;
			else
			{
				// Key 28 is where JSONtoDevice stores structure_id; without it the URL ends in
				// "/structures/" with no id.
				DeviceExtProperty extProp = this.device.findExtPropertyByKey(28);
				String structureId = "";
				if(extProp!=null)
				{
					structureId = extProp.value;
				}

				URL url = null;
				try 
				{
					// Uses the manager's accessToken field, which MonitorStructure set from the
					// same device's key 2 just before starting this task.
					url = new URL(NestCommManager.this.urlHostName + NestCommManager.this.urlExtnStructures + "/" + structureId 
							+ "?auth=" + NestCommManager.this.accessToken);
				} 
				catch (MalformedURLException e1) 
				{
					e1.printStackTrace();
					return ErrorCode.InvalidRequest;
				}
				
				BufferedReader rd = null;
				String line;
				
				try 
				{
					this.conn = (HttpURLConnection) url.openConnection();
					this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
					this.conn.setRequestMethod("GET");
					this.conn.setConnectTimeout(15000);
					this.conn.setInstanceFollowRedirects(true);
					this.conn.addRequestProperty("Accept", "text/event-stream");

					InputStream is = this.conn.getInputStream(); 
					rd = new BufferedReader(new InputStreamReader(is));
					StringBuilder sb = new StringBuilder();
					// First pass: each "data: {" line updates isAway and is reported, exactly as
					// in the thermostat stream.
					while ((line = rd.readLine()) != null && !isCancelled())
					{
						if(line.contains("data: {"))
						{
							int pos = line.indexOf('{');
							String str = line.substring(pos);
							UtilLog.d(TAG, str);
							JSONStructuretoThermostatInfo(this.device, new JSONObject(str));
							updateThermostatInfo(mThermostatInfo);
							if(updateListener!=null && NestCommManager.this.bMonitoringStructure==true)
							{
								publishProgress(0);
							}
							else
							{
								NestCommManager.this.bMonitoringStructure = false;
								break;
							}
						}
					}
					is.close();
					
					// Redirect and 401 statuses are checked only after the first stream has ended.
					boolean redirect = false;
					int status = 200;
					try 
					{
						status = conn.getResponseCode();
					}
					catch (IOException ex) 
					{
						ex.printStackTrace();
					}
					
					if (status != HttpURLConnection.HTTP_OK) 
					{
						// HttpURLConnection has no named constant for 307, hence the literal.
						if (status == HttpURLConnection.HTTP_MOVED_TEMP
							|| status == HttpURLConnection.HTTP_MOVED_PERM
								|| status == HttpURLConnection.HTTP_SEE_OTHER
									|| status==307)  
						{
							redirect = true;
						}
						else if(status==HttpURLConnection.HTTP_UNAUTHORIZED)
						{
							conn.disconnect();
							return ErrorCode.Unauthorized;
						}
					}
					
					// At most four passes: redirectCount goes 0, 1, 2, 3, and the test fails once
					// it reaches 4.
					while(redirect==true && this.redirectCount<=3)
					{
						String newUrl = conn.getHeaderField("Location");
						GetRedirectAddress(newUrl);
						System.out.println("Redirect location: " + newUrl);
						
						this.redirectCount++;
						conn.disconnect();
						// the structure url is requested again, not the redirect location
						this.conn = (HttpURLConnection) url.openConnection();
						this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
						this.conn.setRequestMethod("GET");
						this.conn.setConnectTimeout(15000);
						this.conn.setInstanceFollowRedirects(true);
						this.conn.addRequestProperty("Accept", "text/event-stream");
						
						is = this.conn.getInputStream();
						rd = new BufferedReader(new InputStreamReader(is));
						sb = new StringBuilder();
						while ((line = rd.readLine()) != null && !isCancelled())
						{
							// Redirect passes buffer the whole body joined with "\r" instead of
							// parsing events; JSONStructureToUrl reads this buffer below.
							sb.append(line + "\r");
						}
						is.close();
						
						redirect = false;
						status = 200;
						try 
						{
							status = conn.getResponseCode();
						}
						catch (IOException ex) 
						{
							ex.printStackTrace();
						}
						
						if (status != HttpURLConnection.HTTP_OK) 
						{
							if (status == HttpURLConnection.HTTP_MOVED_TEMP
								|| status == HttpURLConnection.HTTP_MOVED_PERM
									|| status == HttpURLConnection.HTTP_SEE_OTHER
										|| status==307)  
							{
								redirect = true;
							}
							else if(status==HttpURLConnection.HTTP_UNAUTHORIZED)
							{
								conn.disconnect();
								return ErrorCode.Unauthorized;
							}
						}
					}
					
					// sb grows only inside the redirect loop, so a first stream that ends without
					// a redirect returns NoResponse here.
					if(sb.length()==0)
					{
						return ErrorCode.NoResponse;
					}
					
					URL urlStructure;
					try
					{
						// Finds the structure whose "thermostats" array holds this device's serial
						// and keeps the resulting URL in structureUrl.
						NestCommManager.this.structureUrl = JSONStructureToUrl(this.device, new JSONObject(sb.toString()));
						StringBuilder sbUrl = new StringBuilder(NestCommManager.this.structureUrl);
						sbUrl.append("?auth=");
						// The token for the second stream comes from the device's key 2 rather
						// than the accessToken field; with no key 2 the URL ends in "?auth=".
						DeviceExtProperty extPropAccessToken = this.device.findExtPropertyByKey(2);
						if(extPropAccessToken!=null)
						{
							sbUrl.append(extPropAccessToken.value);
						}
						urlStructure = new URL(sbUrl.toString());
					}
					catch (JSONException ex)
					{
						ex.printStackTrace();
						return ErrorCode.InvalidRequest;
					}
					
					this.conn = (HttpURLConnection) urlStructure.openConnection();
					this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
					this.conn.setRequestMethod("GET");
					this.conn.setConnectTimeout(15000);
					this.conn.setInstanceFollowRedirects(true);
					this.conn.addRequestProperty("Accept", "text/event-stream");
					
					is = this.conn.getInputStream();
					rd = new BufferedReader(new InputStreamReader(is));
					// Second stream: same event handling as the first pass, now on the looked-up
					// structure URL.
					while ((line = rd.readLine()) != null && !isCancelled())
					{
						if(line.contains("data: {"))
						{
							int pos = line.indexOf('{');
							String str = line.substring(pos);
							UtilLog.d(TAG, str);
							JSONStructuretoThermostatInfo(this.device, new JSONObject(str));
							updateThermostatInfo(mThermostatInfo);
							if(updateListener!=null && NestCommManager.this.bMonitoringStructure==true)
							{
								publishProgress(0);
							}
							else
							{
								NestCommManager.this.bMonitoringStructure = false;
								break;
							}
						}
					}
					// Clearing the flag here and in the catches lets MonitorStructure start a new
					// task once this stream has ended.
					NestCommManager.this.bMonitoringStructure = false;
				}
				catch (FileNotFoundException notFoundEx)
				{
					// An error status on the stream ends monitoring without setting an error code,
					// so nothing is reported.
					NestCommManager.this.bMonitoringStructure = false;
				} 
				catch (IOException e2) 
				{
					errCode = ErrorCode.InvalidRequest;
					e2.printStackTrace();
					e2.getMessage();
					e2.printStackTrace();
					
					NestCommManager.this.bMonitoringStructure = false;
				}
				catch (JSONException ex) 
				{
					// A malformed buffered redirect body or event line ends the task with
					// InvalidRequest.
					ex.printStackTrace();
					errCode = ErrorCode.InvalidRequest;
					ex.getMessage();
					ex.printStackTrace();
				}
				finally
				{
					if (rd != null) 
					{
						try 
						{
							rd.close();
							if (conn != null) 
							{
								conn.disconnect();
							}
						} 
						catch (IOException e) 
						{
							NestCommManager.this.bMonitoringStructure = false;
						}
					}
				}
				
				try
				{
					this.httpCode = conn.getResponseCode();
					this.httpMessage = conn.getResponseMessage();
				}
				catch (IOException e)
				{
					e.printStackTrace();
					errCode = ErrorCode.InvalidRequest;
					NestCommManager.this.bMonitoringStructure = false;
				}
				finally
				{
					if (conn != null)
					{
						conn.disconnect();
					}
				}
			}		  
			 
		    return this.errCode;
        }
    }
    
    /**
     * Fetches the thermostat list through getHTTP in a single background call and stores the
     * parsed object in jsonObjDevs.
     */
    private class GetAllThermostatsTask extends AsyncTask<Device, Integer, ErrorCode>
	{
		private CompletionListener listener;
		public CommandState command;
		private URL url;
		private ErrorCode errCode;
		private int httpCode;
		private String httpMessage;
		private HttpURLConnection conn;
		
		public GetAllThermostatsTask(CompletionListener listener) 
		{
			this.command 	= command;
			this.url 		= null;
			this.listener 	= listener;
			this.errCode 	= ErrorCode.None;
			this.httpCode 	= 200;
			this.httpMessage = "";
			this.conn 		= null;
		}
		
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected void onPostExecute(ErrorCode errCode) 
		{
			if(listener!=null)
			{
				if(errCode!=ErrorCode.None)
				{
					listener.onCompletionFailure(errCode);
				}
				else
				{
					switch(this.command)
					{
						case csRetrieveStructures:
							listener.onComplete(NestCommManager.this.jsonObjHouses);
							break;
							
						case csRetrieveThermostats:
							listener.onComplete(NestCommManager.this.jsonObjDevs);
							break;
							
						default:
							break;
					}
				}
			}
		}
		
		@Override
		protected ErrorCode doInBackground(Device... params) 
		{
			httpRequestData data = new httpRequestData();
			// The token is read when the task runs, not when it was created.
			data.uri = NestCommManager.this.urlHostName + NestCommManager.this.urlExtnThermostats + "?auth=" + NestCommManager.this.accessToken;
			data = getHTTP(data);
			NestCommManager.this.jsonObjDevs = data.jsonObjData;
		  
		   return this.errCode;
		}
	}
    
    /**
     * Carries one GET through getHTTP: the caller fills uri, and getHTTP fills jsonObjData from a
     * non-empty body and errCode on failure.
     */
    private class httpRequestData 
    {
    	public String uri;
		public JSONObject jsonObjData;
		public ErrorCode errCode;

		public httpRequestData() 
		{
			this.uri = null;
			this.jsonObjData = null;
			this.errCode = ErrorCode.None;
		}
    }
    
    /**
     * Single JSON GET for the structure or thermostat list. The parsed result replaces
     * jsonObjHouses or jsonObjDevs and is passed to the CompletionListener on the UI thread.
     */
    private class GetDataTask extends AsyncTask<Device, Integer, ErrorCode>
	{
		private CompletionListener listener;
		public CommandState command;
		private URL url;
		private ErrorCode errCode;
		private int httpCode;
		private String httpMessage;
		private HttpURLConnection conn;
		
		public GetDataTask(CommandState command, URL url, CompletionListener listener) 
		{
			this.command 	= command;
			this.url 		= url;
			this.listener 	= listener;
			this.errCode 	= ErrorCode.None;
			this.httpCode 	= 200;
			this.httpMessage = "";
			this.conn 		= null;
		}
		
		@Override
		protected void onPreExecute() 
		{
		}
		
		/**
		 * An error code takes precedence over the command: any code other than None calls
		 * onCompletionFailure. Otherwise onComplete gets the object matching the command, which is
		 * null if the body did not parse.
		 */
		@Override
		protected void onPostExecute(ErrorCode errCode) 
		{
			if(listener!=null)
			{
				if(errCode!=ErrorCode.None)
				{
					listener.onCompletionFailure(errCode);
				}
				else
				{
					switch(this.command)
					{
						case csRetrieveStructures:
							listener.onComplete(NestCommManager.this.jsonObjHouses);
							break;
							
						case csRetrieveThermostats:
							listener.onComplete(NestCommManager.this.jsonObjDevs);
							break;
							
						default:
							break;
					}
				}
			}
		}
		
		@Override
		protected ErrorCode doInBackground(Device... params) 
		{
			// The target cache is cleared first, so a failed fetch leaves null behind rather than
			// an older list.
			switch(command)
			{
				case csRetrieveStructures:
					NestCommManager.this.jsonObjHouses = null;
					break;
					
				case csRetrieveThermostats:
					NestCommManager.this.jsonObjDevs = null;
					break;
					
				default:
					break;
			}
			
			BufferedReader rd = null;
			StringBuffer response = null;
			
			if(url!=null)
			{
				try 
				{
					this.conn = (HttpURLConnection) url.openConnection();
					this.conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
					this.conn.setRequestMethod("GET");
					this.conn.setConnectTimeout(15000);
					// Caching is off, so each call reads the server's current list.
					this.conn.setUseCaches(false);
					this.conn.setInstanceFollowRedirects(true);
					this.conn.addRequestProperty("Accept", "application/json");
					try
					{
						this.conn.connect();
						 
						this.httpCode = conn.getResponseCode();
						this.httpMessage = conn.getResponseMessage();
						InputStream is = conn.getInputStream(); 
						rd = new BufferedReader(new InputStreamReader(is));
						String line;
						response = new StringBuffer(); 
						// Lines are joined with '\r', which org.json skips as whitespace, so the
						// parse below is unaffected.
						while ((line = rd.readLine()) != null) 
						{
							response.append(line);
							response.append('\r');
							UtilLog.d(TAG, response.toString());
						}
						
						// A body that arrives with a non-200 status is discarded; the early return
						// skips the parse.
						if(this.httpCode!=HttpURLConnection.HTTP_OK)
						{
							return ErrorCode.NoResponse;
						}
					}
					catch (FileNotFoundException e1) 
					{
						// On an error status, getInputStream throws before response is created. A
						// 401 becomes InvalidLogin, other codes leave None, and the null response
						// then turns into NoResponse below.
						this.httpCode = conn.getResponseCode();
						this.httpMessage = conn.getResponseMessage();
						String redirectLocation = conn.getHeaderField("Location");
						switch (this.httpCode) 
						{
							case HttpURLConnection.HTTP_UNAUTHORIZED:
							this.errCode = ErrorCode.InvalidLogin;
							break;
						}
					}
				}
				catch (IOException e) 
				{
					e.printStackTrace();
					this.errCode = ErrorCode.InvalidRequest;
				
					e.getMessage();
					e.printStackTrace();
				}
				
				finally
				{
					if(rd!=null)
					{
						try 
						{
							rd.close();
						} 
						catch (IOException e) 
						{
							e.printStackTrace();
						}
					}
				}
				
				// Only a non-empty body is parsed. A JSONException is printed and leaves errCode
				// as None, so onComplete receives null.
				try 
				{
					if(response!=null && response.length()>0)
					{
						System.out.println(response.toString());
						switch(command)
						{
							case csRetrieveStructures:
								NestCommManager.this.jsonObjHouses = new JSONObject(response.toString());
								break;
								
							case csRetrieveThermostats:
								NestCommManager.this.jsonObjDevs = new JSONObject(response.toString());
								break;
								
							default:
								break;
						}
					}
					else
					{
						this.errCode = ErrorCode.NoResponse;
					}
					
				}
				catch (JSONException jsex) 
				{
					jsex.printStackTrace();
					
				}
				finally
				{
					if (conn != null) 
					{
						conn.disconnect();
					}
				}
		   } 
		  
		   return this.errCode;
		}
	}
    
    /**
     * Carries out one CommandState command. It builds a PUT to the device's thermostat or
     * structure URL with a body taken from the shared cache and re-sends the body after redirects.
     * On the UI thread it then reports either the cached info or a command-specific error.
     */
    private class ControlTask extends AsyncTask<Device, Integer, ErrorCode>
	{
		private CommandState command;
		
		public ControlTask(CommandState command) 
		{
			this.command = CommandState.csNone;
			
			this.command = command;
		}
		
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected void onPostExecute(ErrorCode errCode) 
		{
			// On success, the cached info, already changed by the set method before the task
			// started, is reported as the new state; the server's reply is not parsed.
			if(errCode==ErrorCode.None)
			{
				updateThermostatInfo(NestCommManager.this.mThermostatInfo);
				if(NestCommManager.this.updateListener!=null)
				{
					if(!NestCommManager.this.bMonitoringThermometer)
					{
					}
					
					NestCommManager.this.updateListener.infoReceived(NestCommManager.this.mThermostatInfo.getThermostatMode(), NestCommManager.this.mThermostatInfo.getThermostatFan(),
				    		NestCommManager.this.mThermostatInfo.getTemperature(), NestCommManager.this.mThermostatInfo.getHeatPoint(), NestCommManager.this.mThermostatInfo.getCoolPoint(),
				    		NestCommManager.this.mThermostatInfo.getHumidity(), NestCommManager.this.mThermostatInfo);
				}
			}
			else
			{
				if(NestCommManager.this.updateListener!=null)
				{
					ThermostatManager.THERMOSTAT_ERROR errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_NONE;
					// Maps the failed command to the error category the listener receives;
					// commands without a mapping keep ERROR_NONE.
					switch(this.command)
					{
					case csRetrieveSettings:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_GETTING_SETTINGS;
						break;
						
					case csSetThemostatMode:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_MODE;
						break;
						
					case csSetFanMode:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_FAN;
						break;
						
					case csSetTargetCoolTemp:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_COOL;
						break;
						
					case csSetTargetHeatTemp:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_HEAT;
						break;
						
					case csSetTargetHeatCoolTemp:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_RANGE;
						break;
						
					case csSetAway:
						errType = ThermostatManager.THERMOSTAT_ERROR.ERROR_SETTING_AWAY;
						break;
						
					default:
						break;
					}
					
					NestCommManager.this.updateListener.onError(errCode, errType);
				}
			}
		   
			this.command = CommandState.csNone;
			
			super.onPostExecute(errCode);
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) 
	    {
	    }
		
		@Override
		protected ErrorCode doInBackground(Device... params) 
		{
			ErrorCode errCode = ErrorCode.None;
			
			// params must hold at least one device, because params[0] is read unconditionally.
			int numGenTasks = params.length;
			Device dev = params[0];
			// Devices for which isNestThermostat() is false end with InvalidRequest before any
			// network use.
			if(dev.isNestThermostat()==false)
			{
				errCode = ErrorCode.InvalidRequest;
				
				return errCode;
			}
			
			// serialNumber holds the device_id written by JSONtoDevice, so this URL addresses one
			// thermostat; key 28 supplies the structure id used for away requests.
			String uriThermostat = NestCommManager.this.urlHostName + NestCommManager.this.urlExtnThermostats + "/" + dev.serialNumber;
			String uriStructure = NestCommManager.this.urlHostName + NestCommManager.this.urlExtnStructures + "/";
			DeviceExtProperty extProp = dev.findExtPropertyByKey(28);
			if(extProp!=null)
				uriStructure += extProp.value;
			
			// Shared by every pass of the redirect loop below.
			int redirectCount = 0;
			HttpURLConnection conn = null;
			BufferedReader rd = null;
			String line;
			String uri = null;
			URL url;
			
			String urlParameters = null;
			
			// Retrieving settings makes no request: errCode stays None, and onPostExecute reports
			// the cached info as it is.
			if(command==CommandState.csRetrieveSettings)
			{
			}
			else 
			{
				if(command==CommandState.csSetFanMode)
				{
					// Capability flags come from the thermostat stream parser, so mThermostatInfo
					// must exist here. A thermostat without a fan fails fast with
					// ThermostatHasNoFan.
					if(NestCommManager.this.mThermostatInfo.hasFan==false)
					{
						return ErrorCode.ThermostatHasNoFan;
					}
					
					uri = uriThermostat + "?auth=" + NestCommManager.this.accessToken;
					
					String sFanMode = "on";
					if(fanModeAuto==true)
						sFanMode = "auto";
					
					// Body example: fanModeAuto true gives {"fan_mode":"auto"}, false gives
					// {"fan_mode":"on"}.
					urlParameters = "{\"fan_mode\":\"" + sFanMode + "\"}";
				}
				else if(command==CommandState.csSetThemostatMode)
				{
					String sMode = "";
					// The mode is PUT to the hvac_mode field itself, so the body is a bare JSON
					// string such as "heat", quotes included.
					uri = uriThermostat + "/hvac_mode?auth=" + NestCommManager.this.accessToken;
					if(NestCommManager.this.mThermostatMode==ThermostatMode.Off)
					{
						sMode = "off";
					}
					else if(NestCommManager.this.mThermostatMode==ThermostatMode.Heat)
					{
						sMode = "heat";
						if(NestCommManager.this.mThermostatInfo.canHeat==false)
						{
							return ErrorCode.ThermostatCannotHeat;
						}
					}
					else if(NestCommManager.this.mThermostatMode==ThermostatMode.Cool)
					{
						sMode = "cool";
						if(NestCommManager.this.mThermostatInfo.canCool==false)
						{
							return ErrorCode.ThermostatCannotCool;
						}
					}
					else if(NestCommManager.this.mThermostatMode==ThermostatMode.Auto)
					{
						sMode = "heat-cool";
					}
					// A mode that matches no branch above leaves sMode empty, and the body becomes
					// two quote marks with nothing between them.
					urlParameters = "\"" + sMode + "\"";
				}
				else if(command==CommandState.csSetTargetCoolTemp)
				{
					// The unit suffix follows the cached isFahrenheit flag: true targets
					// target_temperature_f, false targets target_temperature_c. The body is the
					// bare number, so a coolPoint of 75 set by setThermostatCoolPoint is sent as
					// "75.0".
					uri = uriThermostat + "/target_temperature_" + (NestCommManager.this.mThermostatInfo.isFahrenheit ? "f" : "c") + "?auth=" + NestCommManager.this.accessToken;
					urlParameters = String.valueOf(NestCommManager.this.mThermostatInfo.coolPoint);
				}
				else if(command==CommandState.csSetTargetHeatTemp)
				{
					uri = uriThermostat + "/target_temperature_" + (NestCommManager.this.mThermostatInfo.isFahrenheit ? "f" : "c") + "?auth=" + NestCommManager.this.accessToken;
					urlParameters = String.valueOf(NestCommManager.this.mThermostatInfo.heatPoint);
				}
				else if(command==CommandState.csSetTargetHeatCoolTemp)
				{
					uri = uriThermostat + "?auth=" + NestCommManager.this.accessToken;
					// Worked example: with Fahrenheit, heatPoint 68 and coolPoint 75, the body is
					// {"target_temperature_low_f":68.0,"target_temperature_high_f":75.0}.
					urlParameters = "{\"target_temperature_low_" + (NestCommManager.this.mThermostatInfo.isFahrenheit ? "f" : "c")
							+ "\":" + NestCommManager.this.mThermostatInfo.heatPoint
							+ ",\"target_temperature_high_" + (NestCommManager.this.mThermostatInfo.isFahrenheit ? "f" : "c")
							+ "\":" + NestCommManager.this.mThermostatInfo.coolPoint + "}";
				}
				else if(command==CommandState.csSetAway)
				{
					// toggles the currently known away state
					uri = uriStructure + "/away?auth=" + NestCommManager.this.accessToken;
					
					// isAway is kept current by the structure stream parser, which counts both
					// away and auto_away as away.
					if(NestCommManager.this.mThermostatInfo.isAway==true)
					{
						urlParameters = "\"home\"";
					}
					else
					{
						urlParameters = "\"away\"";
					}
				}
				
				
				try 
				{
					url = new URL(uri);
				} 
				catch (MalformedURLException e1) 
				{
					e1.printStackTrace();
					return ErrorCode.InvalidRequest;
				}
				
				try 
				{
					conn = (HttpURLConnection) url.openConnection();
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
					return ErrorCode.InvalidRequest;
				}
				
				try 
				{
					conn.setRequestMethod("PUT");
				} 
				catch (ProtocolException e2) 
				{
					e2.printStackTrace();
					return ErrorCode.InvalidRequest;
				}
				conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
				conn.setRequestProperty("Accept", "*/*");
				conn.setConnectTimeout(15000);
				// Output must be enabled before getOutputStream, or that call throws.
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);
				
				// Logs only the scheme, host and path, so the auth query with the token stays out
				// of the output.
				System.out.println("Request URL ... " + url.getProtocol() + "://" + url.getHost() + url.getPath());
				
				OutputStream os;
				try 
				{
					// An IOException while writing the body is only printed; getResponseCode below
					// then decides the outcome.
					os = conn.getOutputStream();
					os.write(urlParameters.getBytes("UTF-8"));
					os.flush();
					os.close();
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
				
				boolean redirect = false;
				int status = 200;
				
		    	try 
		    	{
		    		// If getResponseCode throws, status stays at the preset 200 and the call goes
		    		// on as if it succeeded.
		    		status = conn.getResponseCode();
		    	}
		    	catch (IOException ex) 
		    	{
		    		ex.printStackTrace();
		    	}
	 
		    	// On the first response only redirects and 401 are handled; any other non-200 code
		    	// goes on to the read below with errCode still None.
		    	if (status != HttpURLConnection.HTTP_OK) 
		    	{
		    		if (status == HttpURLConnection.HTTP_MOVED_TEMP
		    			|| status == HttpURLConnection.HTTP_MOVED_PERM
		    				|| status == HttpURLConnection.HTTP_SEE_OTHER
		    					|| status==307)  
		    		{
                        redirect = true;
		    		}
		    		else if(status==HttpURLConnection.HTTP_UNAUTHORIZED)
		    		{
		    			conn.disconnect();
		    			return ErrorCode.Unauthorized;
		    		}
		    	}
		    	
		    	System.out.println("Response Code ... " + status);
		    	 
		    	// Each pass re-sends the same body to the Location header. The first redirect sets
		    	// redirectCount to 1 and later ones to 2 and 3. A redirect reply on the pass that
		    	// reaches 3 ends with TooManyRedirects, so there are at most three re-sends.
		    	while(redirect==true && redirectCount<=3)
		    	{ 
		    		// get redirect url from "location" header field
		    		String newUrl = conn.getHeaderField("Location");
		    		GetRedirectAddress(newUrl);
		    		System.out.println("Redirect location: " + newUrl);

		    		redirectCount++;
		    		conn.disconnect();
		        	// open the new connection again
		    		try 
		    		{
		    			url = new URL(newUrl);
		    			conn = (HttpURLConnection) url.openConnection();
		    			conn.setRequestMethod("PUT");
		    			conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
		    			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
		    			conn.setRequestProperty("Accept", "*/*");
		    			// Content-Length uses the body's character count, which equals its UTF-8
		    			// byte count only for ASCII text such as the bodies built above.
		    			conn.setRequestProperty("Content-Length", String.valueOf(urlParameters.length()));
		    			conn.setConnectTimeout(15000);
		    			conn.setDoOutput(true);
		    			conn.setDoInput(true);
		    			conn.setUseCaches(false);

		    			conn.setInstanceFollowRedirects(true);

		    			os = conn.getOutputStream();
		    			os.write(urlParameters.getBytes("UTF-8"));
		    			os.flush();
		    			os.close();

		    			status = 200;
		    			try 
		    			{
		    				status = conn.getResponseCode();
		    			}
		    			catch (IOException ex) 
		    			{
		    				ex.printStackTrace();
		    			}

		    			if (status != HttpURLConnection.HTTP_OK) 
		    			{
		    				if (status == HttpURLConnection.HTTP_MOVED_TEMP
		    					|| status == HttpURLConnection.HTTP_MOVED_PERM
		    					       || status == HttpURLConnection.HTTP_SEE_OTHER
		    					       || status==307) 
		    				{
	                            if(redirectCount==3)
	                            {
	                            	conn.disconnect();
	        		    			return ErrorCode.TooManyRedirects;
	                            }
		    					redirect = true;
		    				}
		    				else if(status==HttpURLConnection.HTTP_UNAUTHORIZED)
		    				{
		    					conn.disconnect();
		        				return ErrorCode.Unauthorized;
		    				}
		    				else if(status==429) // too many requests
		    				{
		    					// 429 is recognised only on redirected attempts, not on the first
		    					// response.
		    					conn.disconnect();
		        				return ErrorCode.TooManyRequests;
		    				}
		    			}
		    			else
		    			{
		    				redirect = false;
		    			}
		    		} 
		    		catch (IOException e1) 
		    		{
		    			// A failed redirect attempt is printed and the loop runs again with
		    			// redirect still true, bounded by redirectCount.
		    			e1.printStackTrace();
		    		}
		    	}
				
				try 
				{
					// The reply body is drained before disconnecting; an error status makes
					// getInputStream throw, which is only printed.
					rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					 
					StringBuffer content = new StringBuffer();
					 
					while ((line = rd.readLine()) != null) 
					{
							content.append(line);
					}
					conn.disconnect();
					rd.close();
				} 
				catch (IOException e1) 
				{
					e1.printStackTrace();
				}
			}  
		   return errCode;
		}
	}
    
    /**
     * Loads the token stored in preferences into accessToken and reports whether it is non-empty.
     * Because the default is "", a missing entry counts as not authenticated. Every later request
     * built from the field uses this stored token.
     */
    public boolean isAuthenticated()
    {
    	Context context = TheApp.getInstance().getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences myPrefs = PreferenceMgr.getDefaultSharedPreferences(context, true);
    	this.accessToken = myPrefs.getString("nest_tok", "");
    	
    	return !this.accessToken.isEmpty();
    }
    
    /**
     * Synchronous: it blocks the caller on a GET of the whole user record from transportUrl with a
     * 30-second connect timeout, and Android rejects network calls made on the main thread. It
     * returns the device section of that record.
     */
    public JSONObject GetAllData()
    {
    	HttpURLConnection conn = null;
    	ErrorCode errCode = ErrorCode.None;
    	try
    	{
    		// Both caches are cleared first, so any failure below returns null.
    		this.jsonObjDevs = null;
    		this.jsonObjData = null;
    		// userId is appended right after "user.", so userId 42 gives a path ending in
    		// "/v2/mobile/user.42".
    		URL url = new URL(this.transportUrl + this.urlExtnGetData + this.userId);
    		conn = (HttpURLConnection) url.openConnection();
    		conn.setConnectTimeout(30000);
    		conn.setRequestMethod("GET");
    		conn.addRequestProperty("Accept", "application/json");
    		conn.addRequestProperty("X-nl-protocol-version", "1");
    		// The token is sent both as the user-id header and as the Basic authorization value.
    		conn.addRequestProperty("X-nl-user-id", this.accessToken);
    		conn.addRequestProperty("Connection", "keep-alive");
    		conn.addRequestProperty("Proxy-Connection", "keep-alive");
    		conn.addRequestProperty("Authorization", "Basic " + this.accessToken);
    		
    		BufferedReader rd = null;
    		StringBuffer response = null;
    		try
    		{
    			InputStream is = conn.getInputStream();
    			rd = new BufferedReader(new InputStreamReader(is));
    			String line;
    			response = new StringBuffer();
    			while ((line = rd.readLine()) != null)
    			{
    				response.append(line);
    				response.append('\r');
    			}
    		}
    		catch (FileNotFoundException e1)
    		{
    			try
    			{
    				switch (conn.getResponseCode())
    				{
    				case HttpURLConnection.HTTP_UNAUTHORIZED:
    					errCode = ErrorCode.InvalidLogin;
    					break;
    				default:
    					break;
    				}
    			}
    			catch (IOException e)
    			{
    				e.printStackTrace();
    			}
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			errCode = ErrorCode.InvalidRequest;
    			e.getMessage();
    			e.printStackTrace();
    		}
    		finally
    		{
    			if (rd != null)
    			{
    				rd.close();
    			}
    		}
    		
    		try
    		{
    			// If reading the stream failed, response is null and toString throws
    			// NullPointerException; the outer catch(Exception) absorbs it and null is
    			// returned.
    			System.out.println(response.toString());
    			this.jsonObjData = new JSONObject(response.toString());
    			System.out.println("Length: " + this.jsonObjData.length());
    			// getJSONObject throws if any of the three sections is missing, so all of them
    			// must be present for the walk below to run.
    			this.jsonObjHouses = this.jsonObjData.getJSONObject("structure");
    			this.jsonObjDevs = this.jsonObjData.getJSONObject("device");
    			this.jsonObjShared = this.jsonObjData.getJSONObject("shared");
    			// The outer index loop repeats the full key walk once per structure; the walk
    			// itself only logs serial numbers and names.
    			for (int i = 0; i < this.jsonObjHouses.length(); i++)
    			{
    				Iterator<?> iterStructure = this.jsonObjHouses.keys();
    				while (iterStructure.hasNext())
    				{
    					String keyGuid = (String) iterStructure.next();
    					JSONObject jsonObjStructure = this.jsonObjHouses.getJSONObject(keyGuid);
    					JSONArray arrDevices = jsonObjStructure.getJSONArray("devices");
    					for (int dev = 0; dev < arrDevices.length(); dev++)
    					{
    						String strDeviceId = arrDevices.getString(dev);
    						// Device entries carry a prefix before their first dot: for
    						// "device.AB12", pos is 6 and the key looked up is "AB12". Entries
    						// without a dot are skipped.
    						int pos = strDeviceId.indexOf(".");
    						if (pos != -1)
    						{
    							strDeviceId = strDeviceId.substring(pos + 1);
    							JSONObject devobj = this.jsonObjDevs.getJSONObject(strDeviceId);
    							String serialnum = devobj.getString("serial_number");
    							System.out.println(serialnum);
    							String where_id = devobj.getString("where_id");
    							String location = GetDeviceName(where_id, strDeviceId);
    							System.out.println(location);
    						}
    					}
    				}
    			}
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (conn != null)
    		{
    			conn.disconnect();
    		}
    	}
    	return this.jsonObjDevs;
    }
    
    /**
     * Returns None as soon as the task is started, and the real outcome arrives later through
     * listener. Only a malformed URL fails synchronously.
     */
    public ErrorCode GetAllStructures(String accessToken, CompletionListener listener)
    {
    	URL url;
    	try
    	{
    		url = new URL(this.urlHostName + this.urlExtnStructures + "?auth=" + accessToken);
    	}
    	catch (MalformedURLException e)
    	{
    		e.printStackTrace();
    		return ErrorCode.InvalidRequest;
    	}
    	
    	GetDataTask task = new GetDataTask(CommandState.csRetrieveStructures, url, listener);
    	// On newer API levels, execute would queue this task serially behind other AsyncTasks. The
    	// thread pool lets this fetch run while a long-lived monitor stream holds a worker.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{});
        }
        else
        {
        	task.execute(new Device[]{});
        }
    	return ErrorCode.None;
    }
    
    /**
     * Same flow as GetAllStructures, for the thermostat list. The token passed in is used for this
     * URL only and is not stored.
     */
    public ErrorCode GetAllThermostats(String accessToken, CompletionListener listener)
    {
    	URL url;
    	try
    	{
    		url = new URL(this.urlHostName + this.urlExtnThermostats + "?auth=" + accessToken);
    	}
    	catch (MalformedURLException e)
    	{
    		e.printStackTrace();
    		return ErrorCode.InvalidRequest;
    	}
    	
    	GetDataTask task = new GetDataTask(CommandState.csRetrieveThermostats, url, listener);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
    		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{});
        }
        else
        {
        	task.execute(new Device[]{});
        }
    	return ErrorCode.None;
    }
    
    /**
     * Clearing the listener and both flags first makes a running stream loop break at its next
     * event even if the cancellation takes effect later. cancel(true) also interrupts the worker
     * thread.
     */
    public void stopMonitoring()
    {
    	this.updateListener = null;
    	this.bMonitoringThermometer = false;
    	this.bMonitoringStructure = false;
    	if(this.monitorThermostatTask!=null)
    		this.monitorThermostatTask.cancel(true);
    	if(this.monitorStructureTask!=null)
    		this.monitorStructureTask.cancel(true);
    }
    
    /**
     * The listener field is replaced even while a stream runs. That stream checks the field only
     * for null and keeps calling the listener it was built with; a second stream starts only when
     * none is active.
     */
    public void MonitorThermostat(Device device, NestThermostatUpdateListener listener)
    {
    	this.updateListener = listener;
    	if(!this.bMonitoringThermometer && listener!=null)
    	{
    		// The token comes from the device's key 2 and overwrites accessToken for every later
    		// request.
    		DeviceExtProperty extProp = device.findExtPropertyByKey(2);
    		if(extProp==null)
    		{
    			listener.onError(ErrorCode.Unauthorized, ThermostatManager.THERMOSTAT_ERROR.ERROR_NONE);
    		}
    		else
    		{
    			this.accessToken = extProp.value;
    			URL url = null;
    			try
    			{
    				// A malformed URL leaves url null; the task then returns None without
    				// connecting, and nothing is reported.
    				url = new URL(this.urlHostName + this.urlExtnThermostats + "/" + device.serialNumber + "?auth=" + this.accessToken);
    			}
    			catch (MalformedURLException e)
    			{
    				e.printStackTrace();
    			}
    			
    			// The cache must exist before the stream parser runs, because
    			// JSONDevicetoThermostatInfo ignores events while it is null.
    			if(this.mThermostatInfo==null)
    				this.mThermostatInfo = new ThermostatInfo();
    			
    			// A previous task that has already finished is left alone; one still running is
    			// interrupted before the new one starts.
    			if(this.monitorThermostatTask!=null && this.monitorThermostatTask.getStatus()!=AsyncTask.Status.FINISHED)
    				this.monitorThermostatTask.cancel(true);
    			
    			this.monitorThermostatTask = new MonitorThermostatEventsTask(CommandState.csRetrieveThermostats, url, listener);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	        {
    				this.monitorThermostatTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{});
    	        }
    	        else
    	        {
    	        	this.monitorThermostatTask.execute(new Device[]{});
    	        }
    		}
    	}
    }
    
    /**
     * Uses the same guard as MonitorThermostat, with bMonitoringStructure. The structure parser
     * also needs mThermostatInfo to exist, and this method does not create it.
     */
    public void MonitorStructure(Device device, NestThermostatUpdateListener listener)
    {
    	this.updateListener = listener;
    	if(!this.bMonitoringStructure && listener!=null)
    	{
    		DeviceExtProperty extProp = device.findExtPropertyByKey(2);
    		if(extProp==null)
    		{
    			listener.onError(ErrorCode.Unauthorized, ThermostatManager.THERMOSTAT_ERROR.ERROR_NONE);
    		}
    		else
    		{
    			this.accessToken = extProp.value;
    			
    			if(this.monitorStructureTask!=null && this.monitorStructureTask.getStatus()!=AsyncTask.Status.FINISHED)
    				this.monitorStructureTask.cancel(true);
    			
    			this.monitorStructureTask = new MonitorStructureEventsTask(device, listener);
    			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    	        {
    				this.monitorStructureTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{});
    	        }
    	        else
    	        {
    	        	this.monitorStructureTask.execute(new Device[]{});
    	        }
    		}
    	}
    }
    
    /**
     * Starts a csRetrieveSettings ControlTask only when the device has a non-empty key-2 token;
     * without one, nothing starts and nothing is reported.
     */
    @SuppressLint("NewApi")
    public void getThermostatSettings(Device device)
    {
    	this.commandState = CommandState.csRetrieveSettings;
    	String sAccessToken = hasAccessToken(device);
    	if(sAccessToken!=null && sAccessToken.length()>0)
    	{
    		// cancel(false) lets a running request finish, but AsyncTask then skips its
    		// onPostExecute, so only the newest command reports back.
    		if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
    			this.controlTask.cancel(false);
    		
    		this.controlTask = new ControlTask(CommandState.csRetrieveSettings);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
    			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
            }
            else
            {
            	this.controlTask.execute(new Device[]{device});
            }
    	}
    }
    
    /**
     * Stores the mode for ControlTask and starts the task whether or not the device has a token;
     * the method returns true in every case.
     */
    @SuppressLint("NewApi")
    public boolean setThermostatMode(Device device, ThermostatMode mode)
    {
    	this.commandState = CommandState.csSetThemostatMode;
    	this.settingToHeat = -1;
    	this.settingToCool = -1;
    	this.mThermostatMode = mode;
    	String sAccessToken = hasAccessToken(device);
    	if(sAccessToken!=null && sAccessToken.length()>0)
    	{
    		switch(mode)
    		{
    		default:
    			break;
    		}
    	}
    	
    	if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
			this.controlTask.cancel(false);
		
		this.controlTask = new ControlTask(CommandState.csSetThemostatMode);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
        }
        else
        {
        	this.controlTask.execute(new Device[]{device});
        }
		return true;
    }
    
    /**
     * Requires a non-empty accessToken field rather than the device token. When it is missing, the
     * method returns false without starting anything, although the event has already been tracked.
     */
    @SuppressLint("NewApi")
    public boolean setFanMode(Device device, boolean auto)
    {
    	boolean bResult = false;
    	this.fanModeAuto = auto;
    	this.commandState = CommandState.csSetFanMode;
    	if(auto)
    		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Fan - Auto");
    	else
    		TheApp.getInstance().trackEvent("THERMOSTAT", "Set Fan - On");
    	
    	if(this.accessToken!=null && this.accessToken.length()>0)
    	{
    		if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
    			this.controlTask.cancel(false);
    		
    		this.controlTask = new ControlTask(CommandState.csSetFanMode);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
    			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
            }
            else
            {
            	this.controlTask.execute(new Device[]{device});
            }
    		bResult = true;
    	}
    	return bResult;
    }
    
    /**
     * Writes the new heat point and Heat mode into the cache before starting the task, because
     * ControlTask builds its body from the cache. The unit suffix in the request comes from the
     * cached isFahrenheit flag.
     */
    @SuppressLint("NewApi")
    public boolean setThermostatHeatPoint(Device device, int heatPoint, boolean bIsFahrenheit)
    {
    	boolean bResult = false;
    	this.commandState = CommandState.csSetTargetHeatTemp;
    	TheApp.getInstance().trackEvent("THERMOSTAT", "Set Heating Point - " + heatPoint);
    	if(this.mThermostatInfo==null)
    		this.mThermostatInfo = new ThermostatInfo();
    	this.mThermostatInfo.heatPoint = heatPoint;
    	this.mThermostatInfo.sysMode = ThermostatMode.Heat.getModeValue();
    	
    	if(this.accessToken!=null && this.accessToken.length()>0)
    	{
    		if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
    			this.controlTask.cancel(false);
    		
    		this.controlTask = new ControlTask(CommandState.csSetTargetHeatTemp);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
    			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
            }
            else
            {
            	this.controlTask.execute(new Device[]{device});
            }
    		bResult = true;
    	}
    	return bResult;
    }
    
    /**
     * Same flow as setThermostatHeatPoint for the cool point, with Cool mode written into the
     * cache.
     */
    @SuppressLint("NewApi")
    public boolean setThermostatCoolPoint(Device device, int coolPoint, boolean bIsFahrenheit)
    {
    	boolean bResult = false;
    	this.commandState = CommandState.csSetTargetCoolTemp;
    	TheApp.getInstance().trackEvent("THERMOSTAT", "Set Cooling Point - " + coolPoint);
    	if(this.mThermostatInfo==null)
    		this.mThermostatInfo = new ThermostatInfo();
    	this.mThermostatInfo.coolPoint = coolPoint;
    	this.mThermostatInfo.sysMode = ThermostatMode.Cool.getModeValue();
    	
    	if(this.accessToken!=null && this.accessToken.length()>0)
    	{
    		if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
    			this.controlTask.cancel(false);
    		
    		this.controlTask = new ControlTask(CommandState.csSetTargetCoolTemp);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
    			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
            }
            else
            {
            	this.controlTask.execute(new Device[]{device});
            }
    		bResult = true;
    	}
    	return bResult;
    }
    
    /**
     * Sends both points in one body; the cache gets Auto mode, which matches the heat-cool
     * request.
     */
    @SuppressLint("NewApi")
    public boolean setThermostatSetPoints(Device device, int heatPoint, int coolPoint, boolean bIsFahrenheit)
    {
    	boolean bResult = false;
    	this.commandState = CommandState.csSetTargetHeatCoolTemp;
    	if(this.mThermostatInfo==null)
    		this.mThermostatInfo = new ThermostatInfo();
    	this.mThermostatInfo.heatPoint = heatPoint;
    	this.mThermostatInfo.coolPoint = coolPoint;
    	this.mThermostatInfo.sysMode = ThermostatMode.Auto.getModeValue();
    	TheApp.getInstance().trackEvent("THERMOSTAT", "Set Heating Point - " + heatPoint);
    	TheApp.getInstance().trackEvent("THERMOSTAT", "Set Cooling Point - " + coolPoint);
    	
    	if(this.accessToken!=null && this.accessToken.length()>0)
    	{
    		if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
    			this.controlTask.cancel(false);
    		
    		this.controlTask = new ControlTask(this.commandState);
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
    			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
            }
            else
            {
            	this.controlTask.execute(new Device[]{device});
            }
    		bResult = true;
    	}
    	return bResult;
    }
    
    /**
     * bIsAway appears only in the tracked event; the value sent is chosen in ControlTask from the
     * cached away flag. The task starts without a token check, and the method returns true.
     */
    @SuppressLint("NewApi")
    public boolean setAway(Device device, boolean bIsAway)
    {
    	this.commandState = CommandState.csSetAway;
    	TheApp.getInstance().trackEvent("THERMOSTAT", "Set Away - " + bIsAway);
    	
    	if(this.controlTask!=null && this.controlTask.getStatus()!=AsyncTask.Status.FINISHED)
			this.controlTask.cancel(false);
		
		this.controlTask = new ControlTask(this.commandState);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
			this.controlTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{device});
        }
        else
        {
        	this.controlTask.execute(new Device[]{device});
        }
		return true;
    }
    
    /**
     * Merges ti into the cache. Fields equal to -1 mean not provided and are skipped; the others
     * are copied and their bit is cleared from updateFlags. For example, starting from 0x1F, a ti
     * with only sysMode and temp set leaves 0x1F & ~0x04 & ~0x01 = 0x1A. The three boolean flags
     * at the end are copied unconditionally.
     */
    private void updateThermostatInfo(ThermostatInfo ti)
    {
    	if(mThermostatInfo==null)
    		mThermostatInfo = new ThermostatInfo();
    	
    	if(ti.sysMode!=-1)
    	{
    		this.updateFlags &= ~UpdateFlag.MODE_UPDATED;
    		this.mThermostatInfo.sysMode = ti.sysMode;
    	}
    	
    	if(ti.fanMode!=-1)
    	{
    		this.updateFlags &= ~UpdateFlag.FANMODE_UPDATED;
    		this.mThermostatInfo.fanMode = ti.fanMode;
    	}
    	
    	if(ti.temp!=-1)
    	{
    		if(!(ti.temp>=0 || ti.temp<100))
    		{
    			getDevices();
    			
    			return;
    		}
    		
    		this.updateFlags &= ~UpdateFlag.TEMP_UPDATED;
    		this.mThermostatInfo.temp = ti.temp;
    	}
    	
    	// Set points equal to ERROR_HEATPOINT are skipped, as are -1 values; both points clear the
    	// same SETPOINT bit.
    	if(ti.heatPoint!=-1 && ti.heatPoint!=ThermostatInfo.ERROR_HEATPOINT)
    	{
    		this.updateFlags &= ~UpdateFlag.SETPOINT_UPDATED;
    		this.mThermostatInfo.heatPoint = ti.heatPoint;
    	}
    	
    	if(ti.coolPoint!=-1 && ti.coolPoint!=ThermostatInfo.ERROR_HEATPOINT)
    	{
    		this.updateFlags &= ~UpdateFlag.SETPOINT_UPDATED;
    		this.mThermostatInfo.coolPoint = ti.coolPoint;
    	}
    	
    	if(ti.humidity!=-1)
    	{
    		this.updateFlags &= ~UpdateFlag.HUMIDITY_UPDATED;
    		this.mThermostatInfo.humidity = ti.humidity;
    	}
    	
    	this.mThermostatInfo.isFahrenheit = ti.isFahrenheit;
    	this.mThermostatInfo.isHeating = ti.isHeating;
    	this.mThermostatInfo.isCooling = ti.isCooling;
    }
    
    /**
     * The stream loops also read this field: setting it to null stops them at their next event.
     */
    public void setNestThermostatUpdateListener(NestThermostatUpdateListener thermostatUpdateListener) 
    {
        this.updateListener = thermostatUpdateListener;
    }
    
    /**
     * Replaces the cache with info itself; a null argument is refused, and false is returned.
     */
    public boolean setThermostatInfo(ThermostatInfo info)
    {
		boolean bResult = false;
		if (info!=null)
		{
			this.mThermostatInfo = info;
			bResult = true;
		}
		return bResult;
    }
    
    /**
     * Returns the value of the first extended property with key 2, or null when there is none;
     * callers treat null and empty alike.
     */
    private String hasAccessToken(Device dev) 
	{
    	String accessToken = null;
		for (DeviceExtProperty devExtProp : dev.extPropertyList) 
		{
			if (devExtProp.key==2) 
			{
				accessToken = new String();
				accessToken = devExtProp.value;
				break;
			}
		}

		return accessToken;
	}
    
    /**
     * Synchronous GET for a background thread. It fills data.jsonObjData from a non-empty JSON
     * body and sets data.errCode to NoResponse for a non-200 status, InvalidLogin for 401, or
     * InvalidRequest for other I/O failures. It returns the same data object.
     */
    private httpRequestData getHTTP(httpRequestData data)
    {
    	BufferedReader rd = null;
    	StringBuffer response = null;
    	HttpURLConnection conn = null;
    	int httpCode = 200;
    	
    	if(data.uri!=null)
    	{
    		try
    		{
    			URL url = new URL(data.uri);
    			conn = (HttpURLConnection) url.openConnection();
    			conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; U; Intel Mac OS X 10_5_8; en-US) AppleWebKit/532.5 (KHTML, like Gecko) Chrome/4.0.249.0 Safari/532.5");
    			conn.setRequestMethod("GET");
    			conn.setConnectTimeout(15000);
    			conn.setUseCaches(false);
    			conn.setInstanceFollowRedirects(true);
    			conn.addRequestProperty("Accept", "application/json");
    			conn.connect();
    			
    			// The code is read before the stream is opened, so the FileNotFoundException catch
    			// below can still see it in httpCode.
    			httpCode = conn.getResponseCode();
    			conn.getResponseMessage();
    			InputStream is = conn.getInputStream();
    			rd = new BufferedReader(new InputStreamReader(is));
    			String line;
    			response = new StringBuffer();
    			while ((line = rd.readLine()) != null)
    			{
    				response.append(line);
    				response.append('\r');
    				UtilLog.d(TAG, response.toString());
    			}
    			
    			if(httpCode!=HttpURLConnection.HTTP_OK)
    			{
    				data.errCode = ErrorCode.NoResponse;
    			}
    		}
    		catch (MalformedURLException e)
    		{
    			e.printStackTrace();
    			data.errCode = ErrorCode.InvalidRequest;
    		}
    		catch (FileNotFoundException e)
    		{
    			conn.getHeaderField("Location");
    			switch (httpCode)
    			{
    			case HttpURLConnection.HTTP_UNAUTHORIZED:
    				data.errCode = ErrorCode.InvalidLogin;
    				break;
    			default:
    				break;
    			}
    		}
    		catch (IOException e)
    		{
    			e.printStackTrace();
    			data.errCode = ErrorCode.InvalidRequest;
    			e.getMessage();
    			e.printStackTrace();
    		}
    		finally
    		{
    			if(rd!=null)
    			{
    				try
    				{
    					rd.close();
    				}
    				catch (IOException e)
    				{
    					e.printStackTrace();
    				}
    			}
    		}
    		
    		try
    		{
    			// A body that is not valid JSON is printed and leaves jsonObjData null with
    			// errCode unchanged.
    			if(response!=null && response.length()>0)
    			{
    				System.out.println(response.toString());
    				data.jsonObjData = new JSONObject(response.toString());
    			}
    		}
    		catch (JSONException e)
    		{
    			e.printStackTrace();
    		}
    		finally
    		{
    			if(conn!=null)
    			{
    				conn.disconnect();
    			}
    		}
    	}
    	return data;
    }
    
    /**
     * Requires jsonObjHouses to be loaded. Devices match when their prefixed entry contains
     * thermostatId as a substring, and if several structures match, the last one iterated decides.
     * Returns false when nothing matches or the JSON is malformed.
     */
    private boolean IsThermostatAway(String thermostatId)
	{
		boolean isAway = false;
		Iterator<?> iterStructure = jsonObjHouses.keys();
		try 
		{
			while(iterStructure.hasNext()) 
			{
				String keyGuid = (String) iterStructure.next();
				JSONObject jsonObjStructure = jsonObjHouses.getJSONObject(keyGuid);
				JSONArray arrDevices = jsonObjStructure.getJSONArray("devices");
				for (int dev = 0; dev < arrDevices.length(); dev++) 
				{
					String strDeviceId = arrDevices.getString(dev);
					if (strDeviceId.contains(thermostatId)) 
					{
						isAway = jsonObjStructure.getBoolean("away");
					}
				}
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return isAway;
	}
    
    /**
     * Returns the key of the last structure whose devices list contains thermostatId as a
     * substring. The result is null when nothing matches or no structures are cached, and "" on
     * malformed JSON.
     */
    private String GetDeviceStructure(String thermostatId)
	{
		String structureId = null;
		if (this.jsonObjHouses != null) 
		{
			Iterator<?> iterStructure = jsonObjHouses.keys();
			try 
			{
				while (iterStructure.hasNext()) 
				{
					String keyGuid = (String) iterStructure.next();
					JSONObject jsonObjStructure = jsonObjHouses.getJSONObject(keyGuid);
					JSONArray arrDevices = jsonObjStructure.getJSONArray("devices");
					for (int dev = 0; dev < arrDevices.length(); dev++) 
					{
						String strDeviceId = arrDevices.getString(dev);
						if (strDeviceId.contains(thermostatId)) 
						{
							structureId = keyGuid;
						}
					}
				}
			}
			catch (JSONException e) 
			{
				structureId = "";
			}
		}
		return structureId;
	}
    
    /**
     * A non-empty "name" in the device's shared entry wins; otherwise where_id is looked up in
     * each structure's "wheres" list. The break leaves only the row loop, so a later structure
     * with the same where_id overrides an earlier match. A missing key throws, and the method
     * returns whatever it has found so far, "" at worst.
     */
    private String GetDeviceName(String wheres_id, String device_id)
	{
		String strWheresName = "";
		JSONObject jsonObjWhere;
		if (this.jsonObjData != null) 
		{
			try 
			{
				JSONObject jsonObjDevice = jsonObjShared.getJSONObject(device_id);
				if (jsonObjDevice.isNull("name") == false && jsonObjDevice.getString("name").length() > 0) 
				{
					strWheresName = jsonObjDevice.getString("name");
				}
				else 
				{
					jsonObjWhere = this.jsonObjData.getJSONObject("where");

					if (jsonObjWhere != null) 
					{
						Iterator<?> iterStructure = jsonObjHouses.keys();
						while (iterStructure.hasNext()) 
						{
							String keyGuid = (String) iterStructure.next();
							
							JSONArray jsonArrWheres = jsonObjWhere.getJSONObject(keyGuid).getJSONArray("wheres");
							if (jsonArrWheres != null) {
								for (int i = 0; i < jsonArrWheres.length(); i++) {
									JSONObject row = jsonArrWheres.getJSONObject(i);
									String id = row.getString("where_id");
									if (id.compareTo(wheres_id) == 0) 
									{
										strWheresName = row.getString("name");
										break;
									}
								}
							}
						}							
					}
				}
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}
		return strWheresName;
	}
    
    /**
     * Finds the first structure whose "thermostats" array holds device.serialNumber, ignoring
     * case, and returns host + structures path + structure_id; structure_id "S1" gives a URL
     * ending in "/structures/S1". Returns null when device or JSON is null, nothing matches, or
     * the JSON is malformed before a match is found.
     */
    public String JSONStructureToUrl(Device device, JSONObject jsonObjStructures)
    {
    	StringBuilder sbUrl = new StringBuilder(NestCommManager.this.urlHostName + NestCommManager.this.urlExtnStructures + "/");

    	String strUrl = null;
    	boolean bFound = false;
    	
    	if(device==null || jsonObjStructures==null)
    		return strUrl;
    	
    	try 
    	{
    		Iterator<?> iterStructure = jsonObjStructures.keys();
    		while (iterStructure.hasNext()) 
    		{
    			String keyGuid = (String) iterStructure.next();
    			JSONObject jsonObjStructure = jsonObjStructures.getJSONObject(keyGuid);

    			if (jsonObjStructure.has("thermostats")) 
    			{
    				JSONArray arrThermostats = jsonObjStructure.getJSONArray("thermostats");
    				for (int i = 0; i < arrThermostats.length(); i++) 
    				{
    					if (arrThermostats.getString(i).compareToIgnoreCase(device.serialNumber) == 0) 
    					{
    						String structureId = jsonObjStructure.getString("structure_id");
    						sbUrl.append(structureId);

    						bFound = true;
    						break;
    					}
    				}
    				if (bFound)
    					break;
    			}
    		}
    	} catch (JSONException e) 
    	{
    		e.printStackTrace();
    	}
    	
    	if (bFound)
    		strUrl = sbUrl.toString();
    	
    	return strUrl;
    }
    
    /**
     * Maps one thermostat event, whose "data" object holds the device fields. The scale letter
     * picks the key suffixes, so scale "F" reads ambient_temperature_f, target_temperature_high_f
     * and target_temperature_low_f. In heat or cool mode, target_temperature_f then overwrites the
     * matching point. A missing key throws, and the catch leaves the fields parsed so far in
     * place.
     */
    private void JSONDevicetoThermostatInfo(JSONObject jsonObj)
    {
    	UtilLog.d("JSONDevicetoThermostatInfo", jsonObj.toString());
    	
    	try 
    	{
    		JSONObject objControlSettings = jsonObj.getJSONObject("data");
    		
    		if(this.mThermostatInfo!=null)
    		{
        		mThermostatInfo.isNest = true;
        		
        		String tempScale = objControlSettings.getString("temperature_scale");
        		this.mThermostatInfo.isFahrenheit = (tempScale.compareToIgnoreCase("F")==0);
        		mThermostatInfo.temp = objControlSettings.getDouble("ambient_temperature_" + tempScale.toLowerCase());
        		mThermostatInfo.coolPoint = objControlSettings.getDouble("target_temperature_high_" + tempScale.toLowerCase());
        		mThermostatInfo.heatPoint = objControlSettings.getDouble("target_temperature_low_" + tempScale.toLowerCase());
        		mThermostatInfo.canCool = objControlSettings.getBoolean("can_cool");
        		mThermostatInfo.canHeat = objControlSettings.getBoolean("can_heat");
        		mThermostatInfo.hasFan = objControlSettings.getBoolean("has_fan");
        		
        		String strHVACmode = objControlSettings.getString("hvac_mode");
        		if(strHVACmode.compareToIgnoreCase("OFF")==0)
        		{
        			this.mThermostatInfo.sysMode = ThermostatMode.Off.getModeValue();
        		}
        		else if(strHVACmode.compareToIgnoreCase("HEAT")==0)
        		{
        			this.mThermostatInfo.sysMode = ThermostatMode.Heat.getModeValue();
        			this.mThermostatInfo.heatPoint = objControlSettings.getDouble("target_temperature_" + tempScale.toLowerCase());
        		}
        		else if(strHVACmode.compareToIgnoreCase("COOL")==0)
        		{
        			this.mThermostatInfo.sysMode = ThermostatMode.Cool.getModeValue();
        			this.mThermostatInfo.coolPoint = objControlSettings.getDouble("target_temperature_" + tempScale.toLowerCase());
        		}
        		else if(strHVACmode.compareToIgnoreCase("HEAT-COOL")==0)
        		{
        			this.mThermostatInfo.sysMode = ThermostatMode.Auto.getModeValue();
        		}
        		
        		// Humidity is reset to -1 first, so an event without it drops the old reading, and
        		// updateThermostatInfo then skips the field.
        		mThermostatInfo.humidity = -1;
        		if(objControlSettings.has("humidity")==true)
        		{
        			mThermostatInfo.humidity = objControlSettings.getInt("humidity");
        		}
        		
        		// Read as text and compared with "false", ignoring case: false gives fanMode 0,
        		// anything else gives 1.
        		String sFanActive = objControlSettings.getString("fan_timer_active");
        		if(sFanActive.compareToIgnoreCase("FALSE")==0)
        		{
        			this.mThermostatInfo.fanMode = 0;
        		}
        		else
        		{
        			this.mThermostatInfo.fanMode = 1;
        		}
        		
        		mThermostatInfo.isOnline = objControlSettings.getBoolean("is_online");
    		}
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    }

    /**
     * Fills device from one thermostat entry, falling back to name_long when name is empty, and
     * appends extended properties. Key 2 holds the given token, key 28 the structure_id, and the
     * rest hold fixed strings and userId. An exception part-way stops the filling but keeps what
     * was already set; the same device object is returned.
     */
    public Device JSONtoDevice(Device device, JSONObject jsonObjDevice, String accessToken) 
	{
		UtilLog.d("JSONObjToDevice", jsonObjDevice.toString());
		try
		{
			String deviceName = jsonObjDevice.getString("name");
			if(deviceName.isEmpty())
				deviceName = jsonObjDevice.getString("name_long");
			device.deviceName = deviceName;
			device.serialNumber = jsonObjDevice.getString("device_id");
			device.ixmelixID = device.serialNumber;
            device.deviceType = ItemType.THERMOSTAT;
			// True only when the entry has a key spelled "Humidity", with a capital H.
			device.humidity = jsonObjDevice.has("Humidity");
			device.icon = 82;

			DeviceExtProperty extPropProductType = device.addExtProperty();
			extPropProductType.key = 1;
			extPropProductType.value = DeviceType.DeviceTypeName(device.deviceType);
			DeviceExtProperty extPropAccessToken = device.addExtProperty();
			extPropAccessToken.key = 2;
			extPropAccessToken.value = accessToken;
			DeviceExtProperty extPropUser = device.addExtProperty();
			extPropUser.key = 4;
			extPropUser.value = "user." + this.userId;
			DeviceExtProperty extPropUserID = device.addExtProperty();
			extPropUserID.key = 5;
			extPropUserID.value = this.userId;
			DeviceExtProperty extPropManuf = device.addExtProperty();
			extPropManuf.key = 6;
			extPropManuf.value = "Nest";
			DeviceExtProperty extPropApiVersion = device.addExtProperty();
			extPropApiVersion.key = 27;
			extPropApiVersion.value = "1.1";
			DeviceExtProperty extPropStructId = device.addExtProperty();
			extPropStructId.key = 28;
			extPropStructId.value = jsonObjDevice.getString("structure_id");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return device;
	}
    
    /**
     * Sets isAway when the structure event's "away" text is away or auto_away, ignoring case; any
     * other value, such as home, clears it. Events that arrive while the cache is null are
     * ignored.
     */
    private void JSONStructuretoThermostatInfo(Device device, JSONObject jsonObjStructure) 
   	{
   		UtilLog.d("JSONStructuretoThermostatInfo", jsonObjStructure.toString());
   		
   		try
   		{
   			if(this.mThermostatInfo!=null)
   			{
   				JSONObject jsonObj = jsonObjStructure.getJSONObject("data");
   	    		String currentAwayState = jsonObj.getString("away");
   	    		mThermostatInfo.isAway = (currentAwayState.compareToIgnoreCase("away") == 0 || currentAwayState.compareToIgnoreCase("auto_away") == 0);
   			}
   		}
   		catch (Exception e)
   		{
   			e.printStackTrace();
   		}
   	}
    
    private String GetRedirectAddress(String newUrl)
    {
    	String redirectAddress = null;
    	
    	if(newUrl!=null && newUrl.length()>5)
    	{
    		String[] splits = newUrl.split(":");
    		if(splits.length==3)
    		{
    			StringBuilder sb = new StringBuilder();
    			sb.append(splits[0]).append(":").append(splits[1]).append(":");
    			String[] locParts = splits[2].split("/");
    			
    			sb.append(locParts[0]);
    			
    			redirectAddress = sb.toString();
    		}
    		else
    		{
    		}
    	}
    	
    	return redirectAddress;
    }
    
    /**
     * Returns false without starting anything when dev or listener is null; otherwise it starts a
     * GetThermostatDataTask with no device parameters and returns true.
     */
    public boolean GetThermostatData(Device dev, NestThermostatUpdateListener listener)
    {
    	boolean bStarted = false;
    	
    	if(dev==null || listener==null)
    		return bStarted;
    	
    	GetThermostatDataTask obtd = new GetThermostatDataTask(listener);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
        	obtd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Device[]{});
        }
        else
        {
        	obtd.execute(new Device[]{});
        }
    	bStarted = true;
        
        return bStarted;
    }
    
    private class GetThermostatDataTask extends AsyncTask<Device, Integer, ErrorCode>
    {
    	private NestThermostatUpdateListener listener;
    	
    	public GetThermostatDataTask(NestThermostatUpdateListener listener)
    	{
    		this.listener = null;
    		
    		this.listener = listener;
    	}
    	
		@Override
		protected ErrorCode doInBackground(Device... params) 
		{
			return null;
		}
    }
    
    /**
     * Converts every entry of jsonObjDevices into a Device of house through JSONtoDevice and
     * appends it to the list. Each named structure in jsonObjStructures adds a key-29 property
     * carrying its name to every device, not just to the device's own structure. Returns the list
     * size, including entries that were already there; a JSONException stops the walk but keeps
     * the devices already added.
     */
    public int GetDevices(ArrayList<Device> listDevices, House house, JSONObject jsonObjStructures, JSONObject jsonObjDevices, String accessToken) 
   	{
   		try 
   		{
   			Iterator<?> iterDev = jsonObjDevices.keys();
   			while (iterDev.hasNext()) 
   			{
   				String keyGuid = (String) iterDev.next();
   				JSONObject jsonObjDev = jsonObjDevices.getJSONObject(keyGuid);
   				Device newDevice = new Device(house);
   				
   				JSONtoDevice(newDevice, jsonObjDev, accessToken);
   				
   				Iterator<?> iterStructure = jsonObjStructures.keys();
   				while (iterStructure.hasNext()) 
   				{
   					String keyGuidStructure = (String) iterStructure.next();
   					JSONObject jsonObjStructure = jsonObjStructures.getJSONObject(keyGuidStructure);
   					if(jsonObjStructure.has("name"))
   					{
   		        		DeviceExtProperty extProp = newDevice.addExtProperty();
   		        		extProp.key = 29;
   		        		extProp.value = jsonObjStructure.getString("name");
   					}
   				}
   				listDevices.add(newDevice);
   			}
   		} 
   		catch (JSONException e) 
   		{
   			e.printStackTrace();
   		}
   		return listDevices.size();
   	}
    
}
