/*
 * One media setting record of a hub, together with its preset list. load and save map the fields
 * to the MediaSettingID, MediaSettingType and MediaSettingName keys. The onCreate, onUpdate and
 * onDelete hooks fill a WebMethodInfo with the v2 media_settings URL, a JSON body and the API key,
 * and onResponse then takes the ID the server returns.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.Const;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaSetting extends WebDataItem
{
	public int ID;
	
	public int type = 1;
	
	public String mediaName;
	
	public MediaPresetsList mediaPresets;
	
	private House house;
	
	/**
	 * house must be non-null: its credentials are copied, and it is handed to the preset list.
	 */
	public MediaSetting(House house)
	{
		this.house = house;
		this.credentials = house.credentials;
		
		mediaPresets = new MediaPresetsList(house);
	}
	
	/**
	 * All three keys are required; a missing one throws JSONException with only the fields read
	 * before it updated.
	 */
	public void load(JSONObject data) throws JSONException
	{
		ID = data.getInt("MediaSettingID");
		type = data.getInt("MediaSettingType");
		mediaName = data.getString("MediaSettingName");
	}
	
	public JSONObject save()
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		params.put("MediaSettingID", ID);
		params.put("MediaSettingType", type);
		params.put("MediaSettingName", mediaName);
		
		return new JSONObject(params);
	}
	
	/**
	 * Resets type and name locally but sends only the type in the create body.
	 */
	protected void onCreate(WebDataItem.WebMethodInfo info)
	{
		type = 1;
		mediaName = "Sonos Media";
		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		params.put("MediaSettingType", type);
		
		info.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings";
		info.data = new JSONObject(params);
		info.apiKey = Const.getV2ApiKey(); 
	}
	
	protected void onDelete(WebDataItem.WebMethodInfo info)
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		params.put("MediaSettingID", ID);
		params.put("MediaSettingType", type);
		params.put("MediaSettingName", mediaName);

		info.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings/" + ID;
		info.data = new JSONObject(params);
		info.apiKey = Const.getV2ApiKey();
	}
	
	protected void onUpdate(WebDataItem.WebMethodInfo info)
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		params.put("MediaSettingID", ID);
		params.put("MediaSettingType", type);
		params.put("MediaSettingName", mediaName);
		
		info.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings/" + ID;
		info.data = new JSONObject(params);
		info.apiKey = Const.getV2ApiKey();
	}
	
	/**
	 * Errors are swallowed, so after a failed or error response ID keeps its previous value.
	 */
	protected void onResponse(String response)
	{
		try
		{
			ID = parseIDResponse(response);
		}
		catch (IOException | JSONException e)
		{
		}		
	}
	/**
	 * Throws an IOException carrying the server's error text only when MediaSettingID and success
	 * are both 0. For example, MediaSettingID 0 with success 1 returns 0. A missing success key
	 * throws JSONException.
	 */
	protected static int parseIDResponse(String text) throws JSONException, IOException
	{
		JSONObject json = new JSONObject(text);
		int id = json.getInt("MediaSettingID");
		int success = json.getInt("success");
		
		if (id == 0 && success == 0)
		{
			String error = json.getString("error");
			throw new IOException(error);
		}
		return id;
	}

	/**
	 * Returns the first preset whose hubIndex equals channel, or null when none matches.
	 */
	public MediaPreset getPresetByChannel(int channel)
	{
		MediaPreset preset = null;
		
		for (MediaPreset p : this.mediaPresets)
		{
			if (p.hubIndex == channel)
			{
				preset = p;
				
				break;
			}
		}         
        
        return preset;
	}
}
