/*
 * Models one device group record that is kept in step with a web service through the WebDataItem
 * hooks. onCreate and onUpdate fill a WebMethodInfo with the AddDeviceGroup or ModifyDeviceGroup
 * method name and a JSON body, and onResponse takes the record ID from the reply. load fills the
 * fields from a server JSON object, and save produces the JSON form, checking the scene ID against
 * the owning house.
 */
package com.ixmelix.IxmelixService;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code DeviceGroup} class represents single group
 */
public class DeviceGroup extends WebDataItem 
{	
	
	public String groupName = "0";	// name of the group
	public boolean isIxmelixDeviceControl = true;

	public int DeviceGroupDetailID;
	public int deviceID;         // the ID of master device
    public int groupState;
    public int groupNum;
    public int sceneID = 0;

	private House house;


    /**
    * construct a group object
    * @param groupNum the number of the group
    * @param house the house the group belongs to
    */
	public DeviceGroup(int groupNum, House house)
	{
		super(house.credentials);
		// A new group is named from its number, so groupNum 3 gives "Group 3", replacing the "0"
		// default.
		this.groupName = String.format("Group %d", groupNum);
		this.groupNum = groupNum;    
		this.house = house;
	}
	
	protected void onCreate(WebMethodInfo data) 
	{		
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		params.put("DeviceID", deviceID);
  		params.put("GroupNum", groupNum);
		params.put("GroupName", groupName);
		params.put("GroupState", groupState);
		params.put("SceneID", sceneID);
		params.put("HouseID", house.ID);
		
		// Appends the method name to whatever base uri the caller placed in data.
		data.uri = data.uri +  "AddDeviceGroup";
		data.data = new JSONObject(params);
	}

	protected void onDelete(WebMethodInfo data) 
	{
	}

	protected void onUpdate(WebMethodInfo data)
	{	
		TreeMap<String, Object> params = new TreeMap<String, Object>();
		
		// required params
		params.put("DeviceID", deviceID);
		params.put("GroupNum", groupNum);
		params.put("GroupName", groupName);
		params.put("GroupState", groupState);
		params.put("SceneID", sceneID);

		// optional params
		if (ID > 0)
			params.put("DeviceGroupDetailID", ID);

		// auth params
		params.put("HouseID", house.ID);

		data.uri = data.uri + "ModifyDeviceGroup";
		data.data = new JSONObject(params);
	}

	protected void onResponse(String response) {
		try {
			// Parse errors are only printed, so ID keeps its previous value when the reply is bad.
			ID = parseIDResponse(response);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected static int parseIDResponse(String text) throws JSONException, IOException 
	{
		JSONObject response = new JSONObject(text);

		int ID = response.getInt("ID");
		int success = response.getInt("success");

		// Fails only when both values are 0, so a reply with ID 0 and success 1 returns 0 without
		// an error.
		if (ID == 0 && success == 0) {
			String error = response.getString("error");
			throw new IOException(error);
		}

		return ID;
	}	

	public void load(JSONObject jsonGroup) throws JSONException
	{
		ID = jsonGroup.getInt("DeviceGroupDetailID");
		groupNum = jsonGroup.getInt("GroupNum");
		// The same server field fills both ID and DeviceGroupDetailID, so the two are equal after
		// a load.
		DeviceGroupDetailID = jsonGroup.getInt("DeviceGroupDetailID");
		deviceID = jsonGroup.getInt("DeviceID");
		groupState = jsonGroup.getInt("GroupState");
		groupName = jsonGroup.getString("GroupName");
		sceneID = jsonGroup.getInt("SceneID");
	}

	public void delete() throws JSONException, IOException 
	{
	}
	
	/**
	 * Writes SceneID as 0 when the house has no scene with this group's sceneID; for example,
	 * sceneID 7 with no scene 7 is saved as 0.
	 */
	public JSONObject save()
	{
		TreeMap<String, Object> params = new TreeMap<String, Object>();

		if (ID > 0)
			params.put("DeviceGroupDetailID", ID);
		
		// When both are positive, this put replaces the ID written above, because the map keeps
		// one value per key.
		if (DeviceGroupDetailID > 0)
			params.put("DeviceGroupDetailID", DeviceGroupDetailID);
		
		params.put("DeviceID", deviceID);
		params.put("GroupName", groupName);
		params.put("GroupNum", groupNum);
		params.put("GroupState", groupState);

		// auth params
		params.put("HouseID", house.ID);
		
		// check that this scene exists in the list of scenes
		if (house.getSceneById(sceneID) != null)
			params.put("SceneID", sceneID);
		else
			params.put("SceneID", 0);

		return new JSONObject(params);
	}
}
