/*
 * Holds a house's default camera and thermostat IDs and keeps them in step with the service
 * through WebDataItem. Create and update both send the same SetHousePreference body, load reads
 * the two IDs from a JSON reply, and save returns that same body without a uri.
 */
package com.ixmelix.IxmelixService;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HousePreferences extends WebDataItem 
{	
	public final House house;
	
	/**
	 * Both start at -1 until load runs or a caller sets them.
	 */
	public int defaultCameraID = -1;
	public int defaultThermostatID = -1;
	
	public HousePreferences(House house)
	{
		super(house.account.credentials);
		this.house = house;
	}

	
	protected void onCreate(WebMethodInfo data) 
	{		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		// required params
		params.put("HouseID", house.ID);
		params.put("DefaultCameraID", defaultCameraID);
		params.put("DefaultThermostatID", defaultThermostatID);

		data.uri = data.uri +  "SetHousePreference";
		data.data = new JSONObject(params);
	}

	protected void onUpdate(WebMethodInfo data)
	{
		// An update sends exactly what a create sends, so both go to SetHousePreference.
		onCreate(data);
	}

	public void load(JSONObject response) throws JSONException 
	{
		defaultCameraID = response.getInt("DefaultCameraID");
		defaultThermostatID = response.getInt("DefaultThermostatID");
	}

	
	protected void onDelete(WebMethodInfo data) {
	}
	
	
	/**
	 * Unlike a handler that only prints errors, this rethrows after printing, so the caller sees a
	 * failed save.
	 */
	protected void onResponse(String response) throws JSONException, IOException {
		try {
			ID = parseIDResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		}		
	}

	protected static int parseIDResponse(String text) throws JSONException, IOException 
	{
		JSONObject response = new JSONObject(text);

		int ID = response.getInt("ID");
		int success = response.getInt("success");

		if (ID == 0 && success == 0) {
			String error = response.getString("error");
			throw new IOException(error);
		}

		return ID;
	}

	public JSONObject save() {
		TreeMap<String, Object> params = new TreeMap<String, Object>();

		// required params
		params.put("HouseID", house.ID);
		params.put("DefaultCameraID", defaultCameraID);
		params.put("DefaultThermostatID", defaultThermostatID);
		
		return new JSONObject(params);
	}
	

}
