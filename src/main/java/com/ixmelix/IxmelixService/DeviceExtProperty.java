/*
 * One extended property as an ID/value pair, read from and written to JSON as ExtPropID and
 * PropValue. Its web request hooks and delete do nothing, so it travels only inside a parent's
 * data.
 */
package com.ixmelix.IxmelixService;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceExtProperty extends WebDataItem{

	/**
	 * Deviceextproperty structure definition
	 */	
	public int key;
	public String value;
	
	public DeviceExtProperty(){
		key = 0;
	}

	@Override
	protected void onCreate(WebMethodInfo data) {
		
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

	
	@Override
	public void load(JSONObject data) throws JSONException {
		key = data.getInt("ExtPropID");
		value = data.getString("PropValue");		
	}
	@Override
	public void delete() throws JSONException, IOException {
	}
	@Override
	public JSONObject save(){
		Map<String, Object> params = new TreeMap<String, Object>();
		// A key of 0 or below, as set by the constructor, produces an empty object.
		if (key> 0){
			params.put("ExtPropID", key);
			params.put("PropValue", value);			
		}
		return new JSONObject(params);
	}

	
}
