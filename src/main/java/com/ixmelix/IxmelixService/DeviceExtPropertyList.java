/*
 * Converts between a JSON array of extension property objects and this list: load reads ExtPropID
 * as an int key and PropValue as a string for each element, and save builds a new array from each
 * entry's own save output, in list order.
 */
package com.ixmelix.IxmelixService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceExtPropertyList extends ArrayList<DeviceExtProperty> {
	private static final long serialVersionUID = 1L;
	public DeviceExtPropertyList()
	{
	}
	
	public void load(JSONArray jsonProps) throws JSONException
	{
		// Clearing first makes a load replace the contents rather than append, and an exception
		// partway through leaves only the entries read so far.
		clear();
		for (int index = 0; index < jsonProps.length(); ++index)
        {
            JSONObject jsonProp = jsonProps.getJSONObject(index);

            int key  = jsonProp.getInt("ExtPropID");
            String value = jsonProp.getString("PropValue");
            
            
    		DeviceExtProperty prop = new DeviceExtProperty();
    		prop.key = key;
    		prop.value = value;
    		add (prop);
        }		
	}
	
	public JSONArray save()
	{
		JSONArray properties = new JSONArray ();

		for (DeviceExtProperty prop : this)
        {
            JSONObject property = prop.save();

            properties.put(property);
        }
        return properties;		
	}



}
