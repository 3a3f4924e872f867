/*
 * Keeps a scene's device entries as a list in which an entry is identified by device address
 * (ixmelixID, compared ignoring case) plus group number, so one device can appear once per group.
 * Entries are loaded from and saved to the server's JSON array format. The replace, remove and
 * diff methods find entries through findSceneDevice's address-and-group match rather than by
 * object identity. sort() orders the list by device name and then gathers each device's entries in
 * group order. The find helpers skip null elements.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.util.SceneDeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains a list of SceneDevice objects.
 */
public class SceneDeviceList extends ArrayList<SceneDevice> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Loads the SceneDeviceList from an array of JSON data.
	 * @param json The array of JSON data.
	 * @param devices A list of all available Devices.
	 * @param scene The Scene that may contain some of these devices.
	 * @throws JSONException
	 */
	public void load(JSONArray json, WebDataItemList<Device> devices, Scene scene) throws JSONException {
		// Clears the list first, so a parse failure partway through leaves only the entries read
		// so far. Entries whose DeviceID is not in devices are skipped, and each kept entry is
		// marked linked.
		clear();
		for (int index = 0; index < json.length(); index++) {
		    JSONObject curObj = json.getJSONObject(index);

		    int deviceID = curObj.getInt("DeviceID");
		    int onLevel = curObj.getInt("OnLevel");
		    int rampRate = curObj.getInt("RampRate");
		    int roleMask = curObj.getInt("DeviceRoleMask");
		    int deviceGroupID = curObj.getInt("DeviceGroupDetailID");
		    // Group number defaults to 1. A positive DeviceGroupDetailID that resolves among the
		    // device's groups replaces it with that group's number; otherwise an optional
		    // GroupNumber field is used. Example: detail ID 0 with GroupNumber 3 gives group 3,
		    // and detail ID 17 not found among the device's groups keeps group 1.
		    int groupNum = 1;

		    Device device = devices.find(deviceID);
		    if ( device != null ) {
		    	SceneDevice d = new SceneDevice(device, onLevel);
		    	d.linked = true;
		    	d.rampRate = rampRate;
		    	d.roleMask = roleMask;
		    	d.deviceDetailID = deviceGroupID;
		    	d.groupNum = groupNum;
		    	if ( deviceGroupID > 0 ) {
						DeviceGroup deviceGroup = device.deviceGroups.find(deviceGroupID);
			    	if( deviceGroup != null ){
			    		d.groupNum = deviceGroup.groupNum;
			    	}
		    	}else{
		    		if(curObj.has("GroupNumber")){
		    			d.groupNum = curObj.getInt("GroupNumber");
		    		}
		    	}
		    	this.add(d);
		    }
		}
	}
	
	/**
	 * Saves the SceneDeviceList to an array of JSON data.
	 * @return An array of JSON data.
	 */
	public JSONArray save() {
		// Writes the fields load reads, except GroupNumber; an entry whose put fails is logged and
		// left out of the array.
		final JSONArray result = new JSONArray();
		
		for(final SceneDevice sceneDevice : this) {
				JSONObject obj;
				try {
					obj = new JSONObject();
					obj.put("DeviceID", sceneDevice.device.ID);
					obj.put("OnLevel", sceneDevice.onLevel);
					obj.put("RampRate", sceneDevice.rampRate);
					obj.put("DeviceRoleMask", sceneDevice.roleMask);
					obj.put("DeviceGroupDetailID", sceneDevice.deviceDetailID);
					result.put(obj);
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}

		return result;
	}

	/**
	 * Saves the SceneDeviceList to an array of JSON data, including group numbers.
	 * @return An array of JSON data.
	 */
	public JSONArray saveDetails() {
		// Same as save but adds GroupNumber, which load uses only when DeviceGroupDetailID is not
		// positive.
		final JSONArray result = new JSONArray();
		
		for(final SceneDevice sceneDevice : this) {
				JSONObject obj;
				try {
					obj = new JSONObject();
					obj.put("DeviceID", sceneDevice.device.ID);
					obj.put("OnLevel", sceneDevice.onLevel);
					obj.put("RampRate", sceneDevice.rampRate);
					obj.put("DeviceRoleMask", sceneDevice.roleMask);
					obj.put("DeviceGroupDetailID", sceneDevice.deviceDetailID);
					obj.put("GroupNumber", sceneDevice.groupNum);
					result.put(obj);
				} catch (final JSONException e) {
					e.printStackTrace();
				}
			}

		return result;
	}
	
	/**
	 * Returns the first entry whose address matches ignoring case and whose group equals
	 * groupNumber exactly, or null; a null address finds nothing.
	 */
	public SceneDevice findSceneDevice(final String deviceAddr, final int groupNumber) {
		if (deviceAddr != null) {
			for (final SceneDevice device : this) {
					if(device != null 
							&& device.groupNum == groupNumber
							&& device.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0)
						return device;
			}
		}
		return null;
	}
	
	public SceneDevice findSceneDevice(final SceneDevice sceneDevice) {
		if (sceneDevice != null) {
			for (final SceneDevice device : this)
				if(device != null 
						&& device.groupNum == sceneDevice.groupNum
						&& device.device.ixmelixID.compareToIgnoreCase(sceneDevice.device.ixmelixID) == 0)
					return device;
		}
		return null;
	}
	
	/**
	 * Matches by address and group, not by object identity.
	 */
	public boolean containsSceneDevice(final SceneDevice sceneDevice) {
		final SceneDevice x = findSceneDevice(sceneDevice);
		return x != null;
	}
	
	/**
	 * This will return true if the given scene device has any groups in this scenedevice list.
	 * @param sceneDevice - the sceneDevice that you want to find. Only its ixmelix ID is used to find a match
	 * @return
	 */
	public boolean containsAnySceneDevice(final SceneDevice sceneDevice) {
		SceneDevice x = findFirstSceneDevice(sceneDevice.device.ixmelixID);
		return x != null;
	}
	
	public SceneDevice findFirstSceneDevice(final String deviceAddr) {
		for (final SceneDevice device : this) {
			if(device != null && device.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0)
				return device;
		}
		return null;
	}
	
	/**
	 * Like findFirstSceneDevice, but skips entries in group 0.
	 */
	public SceneDevice findFirstGroupSceneDevice(final String deviceAddr) {
		for (final SceneDevice device : this)
			if(device != null && device.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0 && device.groupNum > 0)
				return device;
		return null;
	}
	
	/**
	 * Sorts entries by device name (case-sensitive), then rebuilds the list so each device's
	 * entries sit together in ascending group order at that device's name position. Entries not
	 * reached from a main entry are left out of the result.
	 */
	public void sort(final int presetCount) {
		if (!this.isEmpty()) {
			Collections.sort(this, new Comparator<SceneDevice>() {
			    @Override
			    public int compare(SceneDevice lhs, SceneDevice rhs) {
			        return lhs.device.deviceName.compareTo(rhs.device.deviceName);
			    }
			});
			
			final ArrayList<SceneDevice> mainDeviceList = new ArrayList<SceneDevice>();
			for ( SceneDevice sceneDevice : this ) {
				System.out.println(String.format("Device Name: %s Configured Groups: %d Group Num: %d", sceneDevice.device.deviceName, sceneDevice.device.configuredGroups, sceneDevice.groupNum));
				// By operator precedence this reads as (configuredGroups > 0 and group 0) or
				// (group 1 and the device does not support multiple groups). Only these main
				// entries seed the regrouping below.
				if ( sceneDevice.device.configuredGroups > 0 
							&& sceneDevice.groupNum == 0 || 
							sceneDevice.groupNum == 1 && !SceneDeviceUtil.supportsMultipleGroups(sceneDevice)
							) {
					mainDeviceList.add(sceneDevice);
				}
			}
			
			final ArrayList<SceneDevice> newDeviceList = new ArrayList<SceneDevice>();
			for ( SceneDevice sceneDevice : mainDeviceList ) {
				// Devices that pass the player check get presetCount extra groups on top of
				// configuredGroups.
				final int groups = sceneDevice.device.isSonosPlayer() ? sceneDevice.device.configuredGroups + presetCount : sceneDevice.device.configuredGroups;
				// keep collecting groups while they are found, at least up to the configured count
				int i = 0;
				while (true) {
					SceneDevice newSceneDevice =  this.findSceneDevice(sceneDevice.device.ixmelixID, i);
					// Stops at the first missing group once i is past groups and at least 2; gaps
					// before that point are skipped. Example: with groups 3 and entries for groups
					// 0, 1 and 5, it collects 0 and 1, misses 2 to 4, and stops at 4, so group 5
					// is not collected.
					if ( newSceneDevice == null && i > groups && i >= 2 ) {
						break;
					}
					if ( newSceneDevice != null ) {
						newDeviceList.add(newSceneDevice);
					}
					i++;
				}	
			}
			// The contents are replaced only after the new order is built, because findSceneDevice
			// above searches this list.
			this.clear();
			this.addAll(newDeviceList);	
		}
	}
	
	/**
	 * Orders by ascending groupNum. Collections.sort is stable, so entries with equal groups keep
	 * their earlier order, such as the name order left by sort().
	 */
	public void sortByGroupNumber() {
		if (!this.isEmpty()) {
			Collections.sort(this, new Comparator<SceneDevice>() {
			    @Override
			    public int compare(SceneDevice lhs, SceneDevice rhs) {
			    		if(lhs.groupNum > rhs.groupNum) {
			    			return 1;
			    		}else if (lhs.groupNum < rhs.groupNum) {
			    			return -1;
			    		}else{
			    			return 0;
			    		}
			    }
			});
		}
	}
	
	/**
	 * Counts the entries for the address whose role includes the controller bit, across all
	 * groups.
	 */
	public int keypadControllerCount(String deviceAddr) {
		int controllerCount = 0;
		for (final SceneDevice device : this) {
			if(device != null && device.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0 && device.isController()){
				controllerCount++;
			}
		}
		return controllerCount;
	}
	
	/**
	 * Overwrites the entry with the same address and group in place, keeping its position, or
	 * appends when there is none. Adding through this method therefore never creates a second
	 * entry for the same address and group.
	 */
	public void replaceSceneDevice(SceneDevice sceneDevice) {
		if (sceneDevice != null) {
			SceneDevice currentSceneDevice = this.findSceneDevice(sceneDevice.device.ixmelixID, sceneDevice.groupNum);
			if(currentSceneDevice != null ) {
				int index = this.indexOf(currentSceneDevice);
				if ( index > -1 ) {
					this.set(index, sceneDevice);
				}else{
					this.add(sceneDevice);
				}
			}else{
				this.add(sceneDevice);
			}
		}
	}
	
	public void replaceSceneDevices(SceneDeviceList sceneDevices) {
		if (sceneDevices != null) {
			Iterator<SceneDevice> iterator = sceneDevices.iterator();
			while(iterator.hasNext()){
				SceneDevice device = iterator.next();
				this.replaceSceneDevice(device);
			}
		}
	}
	
	/**
	 * For each given entry, removes every entry here with the same address and group, looping
	 * until findSceneDevice finds none. Returns true if anything was removed.
	 */
	public boolean removeSceneDevices(SceneDeviceList sceneDevices) {
		SceneDevice sceneDevice;
		SceneDevice foundSceneDevice;
		boolean update = false;
		Iterator<SceneDevice> iterator = sceneDevices.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			foundSceneDevice = this.findSceneDevice(sceneDevice);
			while (foundSceneDevice != null ) {
				this.removeSceneDevice(foundSceneDevice);
				foundSceneDevice = this.findSceneDevice(foundSceneDevice);
				update = true;
			}
		}
	 return update;	
	}
	
	/**
	 * Removes the first entry matching sceneDevice's address and group, which may be a different
	 * object from the one passed. Returns true only if an element was removed.
	 */
	public boolean removeSceneDevice(SceneDevice sceneDevice) {
		boolean update = false;
		if (sceneDevice != null) {
			SceneDevice currentSceneDevice = this.findSceneDevice(sceneDevice.device.ixmelixID, sceneDevice.groupNum);
			if(this.remove(currentSceneDevice)){
				update = true;
			};
		}
	 return update;	
	}

	/**
	 * Repeatedly removes the first entry with this address until none remain, so every group is
	 * covered.
	 */
	public boolean removeAllSceneDevicesWithIxmelixID(String ixmelixID) {
		SceneDevice foundSceneDevice;
		boolean update = false;
		foundSceneDevice = this.findFirstSceneDevice(ixmelixID);
		while (foundSceneDevice != null ) {
			this.removeSceneDevice(foundSceneDevice);
			foundSceneDevice = this.findFirstSceneDevice(ixmelixID);
			update = true;
		}
	 return update;	
	}
	
	/**
	 * Two entries are duplicates when their address (compared with case) and deviceDetailID both
	 * match. The inner scan reaches the outer entry itself; if count is already above 1 at that
	 * point, an equal entry came earlier. So the first occurrence is kept and each later one is
	 * marked.
	 */
	public boolean removeDuplicates() {
		SceneDevice sceneDevice;
		SceneDeviceList removeDeviceList = new SceneDeviceList();
		boolean update = false;
		Iterator<SceneDevice> iterator = this.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			if(sceneDevice != null){
				int count = 0;
				Iterator<SceneDevice> iteratorX = this.iterator();
				 while(iteratorX.hasNext()){
					 SceneDevice sceneDeviceX = iteratorX.next();
					if ( sceneDeviceX.device.ixmelixID.compareTo(sceneDevice.device.ixmelixID) == 0 
								&& sceneDeviceX.deviceDetailID == sceneDevice.deviceDetailID ) {
						count++;
						if (count > 1 && sceneDeviceX == sceneDevice) {
							removeDeviceList.add(sceneDeviceX);
						}
					}
				}
			}
		}
		// Marked entries are removed through removeSceneDevice, which matches by address and group
		// number rather than by the marked object.
		iterator = removeDeviceList.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			if( sceneDevice != null ) {
				this.removeSceneDevice(sceneDevice);
				update = true;
			}
		}
		return update;
	}
	
	
	public SceneDeviceList removeDifference(SceneDeviceList sceneDevices) {
		return this.removeDifference(sceneDevices, null);
	}
	
	/*
	 * Removes devices not contained in the given list; returns the removed ones that the scene also contains,
	 * or null if nothing was removed.
	 */
	public SceneDeviceList removeDifference(SceneDeviceList sceneDevices, Scene scene) {
		SceneDevice sceneDevice;
		boolean update = false;
		// Entries of this list with no address-and-group match in sceneDevices are collected here,
		// without duplicates because they go through replaceSceneDevice, and are then removed.
		SceneDeviceList removeDeviceList = new SceneDeviceList();
		SceneDeviceList REALRemoveDeviceList = new SceneDeviceList();
		Iterator<SceneDevice> iterator = this.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			if(sceneDevice != null) {
				SceneDevice srcSceneDevice = sceneDevices.findSceneDevice(sceneDevice);
				if( srcSceneDevice == null ) {
					removeDeviceList.replaceSceneDevice(sceneDevice);
				}
			}
		}
		if (!removeDeviceList.isEmpty()){
			update = true;
			Iterator<SceneDevice> iteratorY = removeDeviceList.iterator();
			while(iteratorY.hasNext()) {
				sceneDevice=iteratorY.next();
				// Only entries that were actually removed and are also found by the scene go into
				// the result. With a null scene the result is an empty list, not null, when
				// something was removed.
				if(removeSceneDevice(sceneDevice)&& scene != null && scene.findSceneDevice(sceneDevice) != null) {
					REALRemoveDeviceList.replaceSceneDevice(sceneDevice);
				};
			}
		}
		removeDeviceList.clear();
		if(!update) {
			REALRemoveDeviceList = null;
		}
		return  REALRemoveDeviceList;
	}
	
	
	/**
	 * Returns a new list of all entries for the address in any group, in list order; it may be
	 * empty but is not null.
	 */
	public SceneDeviceList findAllDevices(final String deviceAddr) {
		SceneDeviceList sceneDevices = new SceneDeviceList();
		SceneDevice sceneDevice;
		Iterator<SceneDevice> iterator = this.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			if(sceneDevice != null && sceneDevice.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0 ) {
				sceneDevices.add(sceneDevice);
			}
		}
		return sceneDevices;
	}
	
	/**
	 * Like findAllDevices, but leaves out entries in group 0.
	 */
	public SceneDeviceList findAllGroupDevices(final String deviceAddr) {
		SceneDeviceList sceneDevices = new SceneDeviceList();
		SceneDevice sceneDevice;
		Iterator<SceneDevice> iterator = this.iterator();
		while(iterator.hasNext()){
			sceneDevice = iterator.next();
			if(sceneDevice != null && sceneDevice.device.ixmelixID.compareToIgnoreCase(deviceAddr) == 0 && sceneDevice.groupNum > 0 ) {
				sceneDevices.add(sceneDevice);
			}
		}
		return sceneDevices;
	}
	
}
