package com.ixmelix.IxmelixService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceGroupList extends ArrayList<DeviceGroup> {
	private static final long serialVersionUID = 1L;

	public DeviceGroupList() {
	}

	public void load(JSONArray jsonGroups, House house) throws JSONException 
	{
		// Clears first so a reload replaces the groups; a missing key in any entry throws and
		// leaves the list partly filled.
		clear();

		for (int index = 0; index < jsonGroups.length(); ++index) {
			JSONObject jsonGroup = jsonGroups.getJSONObject(index);

			int DeviceGroupDetailID = jsonGroup.getInt("DeviceGroupDetailID");
			int deviceID = jsonGroup.getInt("DeviceID");
			String sGroupName = jsonGroup.getString("GroupName");
			int iGroupNum = jsonGroup.getInt("GroupNum");
			int iGroupState = jsonGroup.getInt("GroupState");
			int iSceneID = jsonGroup.getInt("SceneID");

			DeviceGroup dg = new DeviceGroup(iGroupNum, house);
			// ID and DeviceGroupDetailID hold the same value, which is what lets find() match on
			// ID.
			dg.ID = DeviceGroupDetailID;
			dg.DeviceGroupDetailID = DeviceGroupDetailID;
			dg.deviceID = deviceID;
			dg.groupName = sGroupName;
			dg.groupState = iGroupState;
			dg.groupNum = iGroupNum;
			dg.sceneID = iSceneID;

			add(dg);
		}
	}

	public JSONArray save() {
		JSONArray groups = new JSONArray();

		for (DeviceGroup group : this) {
			JSONObject jsonGroup = group.save();

			groups.put(jsonGroup);
		}

		return groups;
	}
	
	/**
	 * find a device group using its detail ID 
	 * @param DeviceGroupID the detail ID to search for
	 * @return the matching group, or null if none
	 */
	public DeviceGroup find (int DeviceGroupID)
	{
		DeviceGroup dg = null;

		for (DeviceGroup group : this)
		{
			// Returns the first match only if detail IDs repeat.
			if (group.ID == DeviceGroupID)
			{
				dg = group;
				break;
			}
		}
		return dg;
	}
	
	/**
	 * call this function with any of the group IDs of a link to check if any of them is a controller.
	 * if yes, return the Scene number associated with that controller
	 * @param groupNum - the group ID to search for
	 * @return the scene id of the first group with that number. 0 if none
	 */
	public int controllerSceneId (int groupNum)
	{
		int sceneId = 0;
		
		for (DeviceGroup group : this)
		{
			// Only the first group with this number is checked; if its scene ID is 0 or below,
			// later groups with the same number are not searched and 0 is returned.
			if (group.groupNum == groupNum)
			{
				if (group.sceneID > 0)
					sceneId = group.sceneID;
				break;
			}
		}
		
		return sceneId;
	}
}
