/*
 * Represents one media preset stored under the house's media setting on the v2 web API, pairing a
 * hub-side index and name with an app-side label. load and save use the same JSON keys, so saved
 * output can be loaded back. The WebDataItem hooks fill a WebMethodInfo with a full v2 URL, a JSON
 * body and the v2 API key, and onResponse stores the preset ID from the reply. getPresetImage
 * picks a drawable from the hub index.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.Const;
import com.ixmelix.ixmelix3.R;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPreset extends WebDataItem
{	
	  public int ID;
	  
	  /**
	   * Preset type
	   */
	  public int type;

	  /**
	   * Hub side index
	   */
	  public int hubIndex;

	  /**
	   * Hub side name
	   */
	  public String presetName;

	  /**
	   * App side name
	   */
	  public String presetLabel;
	  
	  public House house;
	  
	  public MediaPreset(House house)
	  {
		  // type starts as 1 and is overwritten by load.
		  this.type = 1; // Sonos
		  this.house = house;
		  // Credentials come from the house rather than from a constructor argument.
		  this.credentials = house.credentials;
	  }
	  
	  public void load(JSONObject jsonPreset) throws JSONException
	  {
		  // a sonos preset
		  
		  ID = jsonPreset.getInt("PresetID");
		  type = jsonPreset.getInt("PresetType");
		  hubIndex = jsonPreset.getInt("PresetHubIndex");
		  presetName = jsonPreset.getString("PresetHubName");
		  presetLabel = jsonPreset.getString("PresetAppName");
	  }
	  
	public JSONObject save() 
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();

		params.put("PresetID", ID);
		params.put("PresetType", type);
		params.put("PresetHubIndex", hubIndex);
		params.put("PresetHubName", presetName);
		params.put("PresetAppName", presetLabel);

		return new JSONObject(params);
	}
        
    @Override
    protected void onCreate(WebMethodInfo data) 
    {
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        params.put("PresetType", type);
        params.put("PresetHubIndex", hubIndex);
        params.put("PresetHubName", presetName);
        params.put("PresetAppName", presetLabel);

        MediaSetting ms = house.getSonosMediaSettings();
        
        // The URL nests the preset collection under the hub ID and the ID of the house's media
        // setting, so getSonosMediaSettings has to return a setting for this call to build.
        data.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings/" + ms.ID + "/presets";
        data.data = new JSONObject(params);
        data.apiKey = Const.getV2ApiKey();
    }

    @Override
    protected void onDelete(WebMethodInfo data)
    {
        // add the ID of the object
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        // Delete names the preset by ID in the URL path, and the body repeats that ID.
        params.put("PresetID", ID);

        MediaSetting ms = house.getSonosMediaSettings();
        
        // add the hub ID into the REST call
        data.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings/" + ms.ID + "/presets/" + ID;
        data.data = new JSONObject(params);
        data.apiKey = Const.getV2ApiKey();
    }

    @Override
    protected void onUpdate(WebMethodInfo data) 
    {
        TreeMap<String, Object> params = new TreeMap<String, Object>();

        params.put("PresetID", ID);
        params.put("PresetType", type);
        params.put("PresetHubIndex", hubIndex);
        params.put("PresetHubName", presetName);
        params.put("PresetAppName", presetLabel);

        MediaSetting ms = house.getSonosMediaSettings();
        
        // Update uses the same collection URL as create and identifies the record by the PresetID
        // added to the body.
        data.uri = Const.BASE_URL + "api/v2/hubs/" + house.ixmelixHubID + "/media_settings/" + ms.ID + "/presets";
        data.data = new JSONObject(params);
        data.apiKey = Const.getV2ApiKey();
    }

    @Override
    protected void onResponse(String response) 
    {
        try
        {
            this.ID = parseIDResponse(response);
        }
        catch (IOException e)
        {
            // Any bad reply resets ID to 0, so after a failed create the preset still looks
            // unsaved.
            this.ID = 0;
        }
        catch (JSONException e)
        {
            this.ID = 0;
        }
    }

    protected static int parseIDResponse(String text) throws JSONException, IOException
    {
        JSONObject response = new JSONObject(text);

        int ID = response.getInt("PresetID");

        // Only PresetID is read here, with no success flag or error field, so a 0 alone signals
        // failure.
        if (ID == 0)
        {
            String error = "Invalid PresetID";
            throw new IOException(error);
        }

        return ID;
    }
    
    public int getPresetImage ()
    {
    	int resourceID = 0; 
    	
        // Hub indexes 0 to 9 map to preset images 1 to 10, so hubIndex 4 gives the preset_5 image;
        // any other index returns 0.
        switch (hubIndex)
        {
            case 0:
                resourceID = R.drawable.sonos_scene_control_preset_1; break;
            case 1:
                resourceID = R.drawable.sonos_scene_control_preset_2; break;
            case 2:
                resourceID = R.drawable.sonos_scene_control_preset_3; break;
            case 3:
                resourceID = R.drawable.sonos_scene_control_preset_4; break;
            case 4:
                resourceID = R.drawable.sonos_scene_control_preset_5; break;
            case 5:
                resourceID = R.drawable.sonos_scene_control_preset_6; break;
            case 6:
                resourceID = R.drawable.sonos_scene_control_preset_7; break;
            case 7:
                resourceID = R.drawable.sonos_scene_control_preset_8; break;
            case 8:
                resourceID = R.drawable.sonos_scene_control_preset_9; break;
            case 9:
                resourceID = R.drawable.sonos_scene_control_preset_10; break;
        }   	
    	
    	return resourceID;
    }
}
