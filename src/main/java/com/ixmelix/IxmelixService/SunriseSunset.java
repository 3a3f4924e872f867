/*
 * Fetches monthly sunrise and sunset times for a location from the web service and writes the
 * returned time zone and daylight-saving settings back into the caller's config map. getTimes
 * posts the config, builds a result map keyed by field name plus month number, and updates
 * configData in place. The WebDataItem hooks are empty, so the class is used only through
 * getTimes.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.Const;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SunriseSunset  extends WebDataItem {
	
	public final Account account;
	
	public SunriseSunset(Account acct) {
		
		super(acct.credentials);
		account = acct;
	}
	
	public TreeMap<String, Object> getTimes(TreeMap<String, Object> configData){
		// Refreshes the shared static base URL before building the request.
		Const.BASE_URL = Const.getWebServiceURL();
		
		final String uri = Const.BASE_URL
				+ "api-usr/SolarService/GetSunriseSunset";
		TreeMap<String, Object> jsonData = null;
		if (configData == null) {
			// Fallback request values, used when the caller passes no config.
			configData = new TreeMap<String, Object>();
			configData.put("Latitude", 33);
			configData.put("Longitude", -117);
			configData.put("Offset", -8);
			configData.put("StartMonth", 3);
			configData.put("EndMonth", 11);
		}
		// DST is sent as false in the request; the response decides the value stored afterwards.
		configData.remove("DST");
		configData.put("DST", false);
		JSONObject data = new JSONObject(configData);
		String response;
		try {
			response = postRequest(uri,data, account.credentials);
			Log.d("GetSunriseSunset", response);
			final JSONArray array = new JSONArray(
					response);
			jsonData = new TreeMap<String, Object>();
			JSONObject obj;
			String offset = "";
			String dstStart = "";
			String dstEnd = "";
			for (int index = 0; index < array.length(); index++) {
				obj = array.getJSONObject(index);
				dstStart = obj.getString("DSTStart");
				dstEnd = obj.getString("DSTEnd");
				String sunrise = obj.getString("Sunrise");
				String sunset = obj.getString("Sunset");
				int month = obj.getInt("Month");
				offset = obj.getString("UTCOffset");
				// Month 0 is stored under 13, so its keys read Sunrise13 rather than Sunrise0.
				if ( month == 0 ) {
					month = 13;
				}
				jsonData.put("Month" +month, month);
				jsonData.put("Sunrise" +month, sunrise);
				jsonData.put("Sunset" +month, sunset);
				jsonData.put("Offset"+month, offset);
			}
			
			// The offset and DST dates come from the last array element, because each loop pass
			// overwrites them.
			configData.remove("Offset");
			configData.put("UTCOffset", offset);
			configData.remove("DST");
			
			// DST applies when both start and end dates are given
			if ((dstStart.length() > 4 && dstStart.compareTo("null") != 0)
					&& (dstEnd.length() > 4 && dstEnd.compareTo("null") != 0)) {
				// A date string must be longer than four characters and not the literal "null" to
				// count. When both count, the start and end months are replaced by the DST dates.
				configData.put("DST", true);
				configData.remove("StartMonth");
				configData.put("DSTStart", dstStart);
				configData.remove("EndMonth");
				configData.put("DSTEnd", dstEnd);
			} else {
				configData.put("DST", false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// On a JSON or IO failure the error is printed. The result is null if the failure came
		// before the map was created, and a partly filled map otherwise.
		return jsonData;
	}
	@Override
	public JSONObject save() {
		return null;
	}
	@Override
	public void load(JSONObject json) throws JSONException {
		
	}
	@Override
	protected void onCreate(WebMethodInfo info) {
		
	}
	@Override
	protected void onUpdate(WebMethodInfo info) {
		
	}
	@Override
	protected void onDelete(WebMethodInfo info) {
		
	}
	@Override
	protected void onResponse(String response) {
		
	}
	

}
