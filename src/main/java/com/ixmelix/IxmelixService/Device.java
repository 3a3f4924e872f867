/*
 * Models one device of a house for a web service. load fills the fields from a JSON record and
 * derives deviceType; save, onCreate, onUpdate and onDelete turn the fields back into parameter
 * maps sent as JSON. The type rules (setDeviceType and the keypad, relay, micro-module and
 * controller checks) mostly work from devCat and subCat, with a separate path for devices
 * recognised by ext properties keyed 1 and 6. Those devices are sent with SerialNumber and their
 * ext property list in place of the IxmelixID. Default names, icons, group limits and the create
 * endpoint all read deviceType, so setDeviceType has to run before them.
 */
package com.ixmelix.IxmelixService;

import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.GroupUtil;

import java.io.IOException;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixmelix.ItemType;
public class Device extends WebDataItem {
    /**
     * Derived by setDeviceType from devCat, subCat, ixmelixID and ext properties and stays 0 until
     * then; setDefaultDeviceName treats a value of 0 or below as an unnamed device.
     */
    public int deviceType = 0;
    public int alertOff;
    public int alertOn;
    public boolean alertsEnabled;
    public int configuredGroups;
    public String customOff = "";
    public String customOn = "";
    public byte dayMask;
    public int devCat = 0;
    public String deviceName = "";
    public int dimLevel;
    public boolean enableCustomOff;
    public boolean enableCustomOn;
    public boolean favorite;
    public int group;
    public int icon;
    public boolean humidity;
    public int ledLevel;
    public String offTime = "";
    public String onTime = "";
    public int operationFlags;
    public boolean beepOnPress;
    public int rampRate;
    public int subCat = 0;
    public boolean timerEnabled;
    public boolean localProgramLock;
    public boolean blinkOnTransmit;
    public int firmwareVersion;
    public String ixmelixID = "";
    /**
     * -1 means unknown: load only sets it when the key exists, and onCreate and onUpdate leave the
     * key out while it is -1, whereas save always sends it.
     */
    public int ixmelixEngine = -1;
    public boolean checkedIxmelixEngine = false;
    public DeviceStatusItem deviceStatusItem;
    public String serialNumber = "";
	public boolean failedAdding;
	
	/**
	 * Owning house, fixed for the device's life; it supplies credentials to the base item, the
	 * HouseID for every request, and the device list used by delete and default naming.
	 */
	public final House house;	

    /**
     * Rooms that list this device; delete removes the device from each room's devices list.
     */
    public final WebDataItemList<Room> rooms = new WebDataItemList<>();
    public final WebDataItemList<Alert> alerts = new WebDataItemList<>();
    /**
     * Looked up by groupNum through getDeviceGroup, which returns the first match, and sent as
     * DeviceGroupList by save but as GroupList by create and update.
     */
    public final DeviceGroupList deviceGroups = new DeviceGroupList();
    /**
     * Key/value properties; the keys read and written here are 1 (product type), 6 (manufacturer),
     * 40 (getIP), 41 (getPort) and 42 (getHubPlayerSlot).
     */
    public final DeviceExtPropertyList extPropertyList = new DeviceExtPropertyList();

	/**
	 * Picks the create endpoint that onCreate appends to info.uri; every type other than the leak
	 * and door sensors, including types not listed, falls to AddDevice.
	 */
	private static String getMethodName(int deviceType) {
		switch (deviceType) {
		case ItemType.LEAK_SENSOR:
			return "AddLeakDevice";
		case ItemType.DOOR_SENSOR:
			return "AddDoorLockDevice";
		case ItemType.DEFAULT_DEVICE:
		default:
			return "AddDevice";
		}
	}

	/**
	 * Hands the house's credentials to the base item so requests made for this device use them.
	 */
	public Device(final House house) {
			super(house.credentials);
			this.house = house;
    }

    /**
     * Creates an alert bound to this device and appends it; load uses it as the item creator, so
     * each JSON alert is appended through here.
     */
    public Alert addAlert() {
        final Alert alert = new Alert(this);
        alerts.add(alert);
        return alert;
    }

    /**
     * Reuses the group already holding this number, otherwise builds a new one for the house;
     * either way it stamps this device's current ID on the group and adds it to deviceGroups.
     */
    public DeviceGroup addGroup(final int groupNum) {
        DeviceGroup group = getDeviceGroup(groupNum);
		if (group == null)
			group = new DeviceGroup(groupNum, house);
        group.deviceID = ID;
        deviceGroups.add(group);
        return group;
    }

    /**
     * Required keys use get*, which throw JSONException when absent, aborting the load partway;
     * optional keys are guarded by has or isNull, so records without them keep the field's current
     * value.
     */
    @Override
    public void load(final JSONObject data) throws JSONException {
        ID = data.getInt("DeviceID");
        alertOff = data.getInt("AlertOff");
        alertOn = data.getInt("AlertOn");
        alertsEnabled = data.getBoolean("AlertsEnabled");
        customOff = data.getString("CustomOff");
        customOn = data.getString("CustomOn");
        // Narrowed to byte, so only the low 8 bits survive: 0x17F becomes 0x7F, and values from
        // 128 to 255 become negative bytes.
        dayMask = (byte) data.getInt("DayMask");
        devCat = data.getInt("DevCat");
        deviceName = data.getString("DeviceName");
        dimLevel = data.getInt("DimLevel");
        enableCustomOff = data.getBoolean("EnableCustomOff");
        enableCustomOn = data.getBoolean("EnableCustomOn");
        favorite = data.getBoolean("Favorite");
        group = data.getInt("Group");
        humidity = data.getBoolean("Humidity");
        icon = data.getInt("Icon");
        ixmelixID = data.getString("IxmelixID");
        ledLevel = data.getInt("LEDLevel");
        offTime = data.getString("OffTime");
        onTime = data.getString("OnTime");
        operationFlags = data.getInt("OperationFlags");
        rampRate = data.getInt("RampRate");
        subCat = data.getInt("SubCat");
        timerEnabled = data.getBoolean("TimerEnabled");
        firmwareVersion = data.getInt("FirmwareVersion");
		// isNull is true for a missing key as well as a JSON null, so either leaves serialNumber
		// unchanged.
		if (!data.isNull("SerialNumber"))
			serialNumber = data.getString("SerialNumber");
		// has is false only for a missing key; a key present with a JSON null value would reach
		// getInt and throw.
		if (data.has("IxmelixEngine"))
			ixmelixEngine = data.getInt("IxmelixEngine");
		if (data.has("BeepOnPress"))
			beepOnPress = data.getBoolean("BeepOnPress");
		if (data.has("LocalProgramLock"))
			localProgramLock = data.getBoolean("LocalProgramLock");
		if (data.has("BlinkOnTraffic"))
			blinkOnTransmit = data.getBoolean("BlinkOnTraffic");
        if (data.has("ConfiguredGroups"))
			configuredGroups = data.getInt("ConfiguredGroups");

        // Cleared first so loading the same device again replaces its alerts and groups instead of
        // appending to them.
        alerts.clear();
        deviceGroups.clear();
        
        if (!data.isNull("AlertList")) {
        	JSONArray alertList = data.getJSONArray("AlertList");
			// Each array element receives a fresh Alert from addAlert, which creates it and
			// appends it to alerts in one step.
			alerts.load(alertList, new WebDataItemList.ItemCreator() {
				@Override
				public WebDataItem invoke() {
					return addAlert();
				}
			});
        }
        if (!data.isNull("DeviceGroupList")) {
        	JSONArray groupList = data.getJSONArray("DeviceGroupList");
        	deviceGroups.load(groupList, house);
        }
        if (!data.isNull("ExtPropertyList")) {
        	JSONArray extPropList = data.getJSONArray("ExtPropertyList");
        	extPropertyList.load(extPropList);
        }
        // Derives deviceType from devCat, subCat, ixmelixID and ext properties, so it has to come
        // after all of those are read.
        setDeviceType();
        // Nest thermostats and Sonos players are keyed by serial number, so after the type is
        // known the serial replaces the Ixmelix ID and humidity is forced on; this must run after
        // ExtPropertyList is loaded because both checks read ext properties.
        if (isNestThermostat() || isSonosPlayer()) {
        	humidity = true;
        	ixmelixID = serialNumber;
        }
    }

    /**
     * Full record: unlike onUpdate it carries AlertList, always includes IxmelixID and
     * IxmelixEngine (even -1) and never DeviceType; SerialNumber and ExtPropertyList are added
     * only for the ext-property device kinds.
     */
    @Override
    public JSONObject save() {
        final TreeMap<String, Object> params = new TreeMap<>();
        params.put("DeviceID", ID);
        params.put("HouseID", house.ID);
        params.put("AlertOff", alertOff);
        params.put("AlertOn", alertOn);
        params.put("AlertsEnabled", alertsEnabled);
        params.put("CustomOff", customOff);
        params.put("CustomOn", customOn);
        params.put("DayMask", dayMask);
        params.put("DevCat", devCat);
        params.put("DeviceName", deviceName);
        params.put("DimLevel", dimLevel);
        params.put("EnableCustomOff", enableCustomOff);
        params.put("EnableCustomOn", enableCustomOn);
        params.put("Favorite", favorite);
        params.put("Group", group);
        params.put("Humidity", humidity);
        params.put("Icon", icon);
        params.put("LEDLevel", ledLevel);
        params.put("OffTime", offTime);
        params.put("OnTime", onTime);
        params.put("OperationFlags", operationFlags);
        params.put("RampRate", rampRate);
        params.put("SubCat", subCat);
        params.put("TimerEnabled", timerEnabled);
        params.put("FirmwareVersion", firmwareVersion);
        params.put("BeepOnPress", beepOnPress);
        params.put("LocalProgramLock", localProgramLock);
        params.put("BlinkOnTraffic", blinkOnTransmit);
        params.put("ConfiguredGroups", configuredGroups);
        params.put("DevCat", devCat);
        params.put("SubCat", subCat);
	    params.put("IxmelixEngine", ixmelixEngine);
        params.put("DeviceGroupList", deviceGroups.save());
        params.put("AlertList", alerts.save());
        params.put("IxmelixID", ixmelixID);
        if (isNestThermostat() || isSonosPlayer()) {
        	params.put("SerialNumber", serialNumber);
        	params.put("ExtPropertyList", extPropertyList.save());
        }

        return new JSONObject(params);
    }

    /**
     * super.delete runs first; if it throws, the device stays linked to its rooms and to the house
     * list, otherwise it is unlinked from both.
     */
    @Override
    public void delete() throws JSONException, IOException {
        super.delete();
        for (Room room : rooms) {
            room.devices.remove(this);
        }
        house.devices.remove(this);
    }

    /**
     * Create payload: it has no DeviceID, which onResponse reads from the reply, sends groups
     * under GroupList, and leaves out BeepOnPress, LocalProgramLock and BlinkOnTraffic.
     */
    @Override
    protected void onCreate(WebMethodInfo info) {
        final TreeMap<String, Object> params = new TreeMap<>();
        params.put("HouseID", house.ID);
        params.put("AlertOff", alertOff);
        params.put("AlertOn", alertOn);
        params.put("AlertsEnabled", alertsEnabled);
        params.put("CustomOff", customOff);
        params.put("CustomOn", customOn);
        params.put("DayMask", dayMask);
        params.put("DevCat", devCat);
        params.put("DeviceName", deviceName);
        params.put("DimLevel", dimLevel);
        params.put("EnableCustomOff", enableCustomOff);
        params.put("EnableCustomOn", enableCustomOn);
        params.put("Favorite", favorite);
        params.put("Group", group);
        params.put("Humidity", humidity);
        params.put("Icon", icon);
        params.put("LEDLevel", ledLevel);
        params.put("OffTime", offTime);
        params.put("OnTime", onTime);
        params.put("OperationFlags", operationFlags);
        params.put("RampRate", rampRate);
        params.put("SubCat", subCat);
        params.put("TimerEnabled", timerEnabled);
        params.put("FirmwareVersion", firmwareVersion);
        params.put("ConfiguredGroups", configuredGroups);
	    // -1 means unknown, so the key is left out rather than sent.
	    if (ixmelixEngine != -1)
		    params.put("IxmelixEngine", ixmelixEngine);
	    params.put("GroupList", deviceGroups.save());

        params.put("IxmelixID", ixmelixID);
        // Nest and Sonos devices are created with an empty IxmelixID plus SerialNumber and ext
        // properties; every other device sends its ixmelixID. The earlier put is overwritten in
        // both branches.
        if (isNestThermostat() || isSonosPlayer()) {
        	params.put("IxmelixID", "");
        	params.put("SerialNumber", serialNumber);
        	params.put("ExtPropertyList", extPropertyList.save());
        }
        else
        	params.put("IxmelixID", ixmelixID);

	    // The endpoint depends on deviceType, so setDeviceType must have run first; load does
	    // that, but a device built in code needs a call before create.
	    info.uri += getMethodName(deviceType);
        info.data = new JSONObject(params);
    }

    /**
     * Update payload adds DeviceID, DeviceType and the three behaviour flags that create omits,
     * and goes to ModifyDevice with the same identity rule as create.
     */
    @Override
    protected void onUpdate(WebMethodInfo info) {
        final TreeMap<String, Object> params = new TreeMap<>();
        params.put("DeviceID", ID);
        params.put("HouseID", house.ID);
        params.put("AlertOff", alertOff);
        params.put("AlertOn", alertOn);
        params.put("AlertsEnabled", alertsEnabled);
        params.put("CustomOff", customOff);
        params.put("CustomOn", customOn);
        params.put("DayMask", dayMask);
        params.put("DevCat", devCat);
        params.put("DeviceName", deviceName);
        params.put("DeviceType", deviceType);
        params.put("DimLevel", dimLevel);
        params.put("EnableCustomOff", enableCustomOff);
        params.put("EnableCustomOn", enableCustomOn);
        params.put("Favorite", favorite);
        params.put("Group", group);
        params.put("Humidity", humidity);
        params.put("Icon", icon);
        params.put("LEDLevel", ledLevel);
        params.put("OffTime", offTime);
        params.put("OnTime", onTime);
        params.put("OperationFlags", operationFlags);
        params.put("RampRate", rampRate);
        params.put("SubCat", subCat);
        params.put("TimerEnabled", timerEnabled);
        params.put("FirmwareVersion", firmwareVersion);
        params.put("ConfiguredGroups", configuredGroups);
        params.put("BeepOnPress", beepOnPress);
        params.put("LocalProgramLock", localProgramLock);
        params.put("BlinkOnTraffic", blinkOnTransmit);

        params.put("GroupList", deviceGroups.save());
	    if (ixmelixEngine != -1)
		    params.put("IxmelixEngine", ixmelixEngine);

        // Same identity rule as create: Nest and Sonos devices send an empty IxmelixID and are
        // identified by SerialNumber.
        if (isNestThermostat() || isSonosPlayer()) {
        	params.put("IxmelixID", "");
        	params.put("SerialNumber", serialNumber);
        	params.put("ExtPropertyList", extPropertyList.save());
        }
        else
        	params.put("IxmelixID", ixmelixID);

	    info.uri += "ModifyDevice";
        info.data = new JSONObject(params);
    }

    /**
     * Only DeviceID and HouseID are sent to delete a device.
     */
    @Override
    protected void onDelete(WebMethodInfo info) {
        final TreeMap<String, Object> params = new TreeMap<>();
        params.put("DeviceID", ID);
        params.put("HouseID", house.ID);

        info.uri += "DeleteDevice";
        info.data = new JSONObject(params);
    }

    /**
     * Reads the new ID, then the returned group IDs, then the unapproved contacts; an IOException
     * or JSONException at any step skips the later steps but keeps the fields already set.
     */
    @Override
    public void onResponse(String response) {
        try {
    	    ID = parseIDResponse(response);
            parseIDList(response);
     	    unApprovedContacts = parseContactsResponse(response);
        }
        catch (IOException | JSONException error)
        {
        }
    }

    /**
     * ID and success are required, so a missing key throws; the GroupList is applied only when at
     * least one of them is nonzero. Each entry's DeviceGroupDetailID goes into both ID fields of
     * the local group with the same GroupNum, and entries with no local group are ignored.
     * Example: ID 12, success 1, GroupList [GroupNum 3, DeviceGroupDetailID 77] sets group 3's ID
     * to 77.
     */
    @Override    
    public void parseIDList(String response) throws JSONException, IOException {
    	final JSONObject json = new JSONObject(response);
    	System.out.println(response);
    	final int id = json.getInt("ID");
    	final int success = json.getInt("success");
    	if (id != 0 || success != 0) {
	        if (json.has("GroupList") && !json.isNull("GroupList")) {
		        JSONArray groupList = json.getJSONArray("GroupList");
		        for (int i = 0; i < groupList.length(); i++) {
			        JSONObject group = groupList.getJSONObject(i);
			        int groupNum = group.getInt("GroupNum");
			        int deviceGroupDetailID = group.getInt("DeviceGroupDetailID");
			        DeviceGroup deviceGroup = getDeviceGroup(groupNum);
			        if (deviceGroup != null) {
				        deviceGroup.ID = deviceGroupDetailID;
				        deviceGroup.DeviceGroupDetailID = deviceGroupDetailID;
			        }
		        }
	        }
    	}
    }
    
    /**
     * Case-insensitive match on alertName where the first hit wins; a null name, or no match,
     * returns null.
     */
    @Deprecated
    public Alert getAlert(final String alertName) {
	    for (Alert alert : alerts)
            if ((alertName != null) &&
                    (alert.alertName != null) &&
                    alert.alertName.equalsIgnoreCase(alertName))
                return alert;

        return null;
    }

    /**
     * Same lookup as getAlert but on deviceState, ignoring case; a null state returns null.
     */
    public Alert getAlertFromState(final String deviceState) {
        for (Alert alert : alerts)
            if ((deviceState != null) &&
                    (alert.deviceState != null) &&
                    alert.deviceState.equalsIgnoreCase(deviceState))
                return alert;

        return null;
    }

    /**
     * Returns true only when the derived type differs from the type held before the call. Branch
     * order matters: devCat 0x10 and 0x05 win over an X10 ixmelixID, and the Nest and Sonos checks
     * are reached only for devCats not tested earlier. When no branch matches, deviceType keeps
     * its old value.
     */
    public boolean setDeviceType() {
	    // Saved before the branches so the return value can tell whether this call changed the
	    // type.
	    int currentDeviceType = deviceType;
        // Example: devCat 0x10 with subCat 0x0D gives LEAK_SENSOR, while subCat 0x0C matches no
        // inner test and keeps the previous type. Only "X10" and "x10" match the ID test, and
        // devCat 0x07 with an unlisted subCat falls through to the ext-property checks.
        if (devCat == 0x10) {
            if ((subCat == 0x08) || (subCat == 0x0D) || (subCat == 0x0E))
                deviceType = ItemType.LEAK_SENSOR;
            else if ((subCat == 0x09) || (subCat == 0x06))
                deviceType = ItemType.DOOR_SENSOR;
            else if ((subCat == 0x02) || (subCat == 0x07) || (subCat == 0x11) || (subCat == 0x14) || (subCat == 0x15))
                deviceType = ItemType.OPEN_CLOSE_SENSOR;
            else if (subCat == 0x0A)
                deviceType = ItemType.SMOKE_SENSOR;
            else if ((subCat == 0x01) || (subCat == 0x03) || (subCat == 0x04) || (subCat == 0x05))
                deviceType = ItemType.MOTION_SENSOR;
            else if ((subCat == 0x16) || (subCat == 0x17) || (subCat == 0x18))
                deviceType = ItemType.MOTION_SENSOR2;
        }
        else if (devCat == 0x05)
            deviceType = ItemType.THERMOSTAT;
        else if (ixmelixID.contains("X10") || ixmelixID.contains("x10"))
            deviceType = ItemType.X10_DEVICE;
        else if ((devCat == 0x07) && ((subCat == 0x00) || (subCat == 0x0D) || (subCat == 0x0E) || (subCat == 0x0F) || (subCat == 0x10) || (subCat == 0x11)))
            deviceType = ItemType.IO_LINC;
        else if ((devCat == 0x07) && (subCat == 0x1E))
            deviceType = ItemType.SIREN;
        else if (devCat == 0x01) {
            // Explicit subCats are tested before the keypad and micro-module checks, so a subCat
            // matching both is taken by the first explicit list it appears in.
            if ((subCat == 0x0E) || (subCat == 0x50))
                deviceType = ItemType.PLUGIN_MODULE;
            else if ((subCat == 0x3A) || (subCat == 0x3B) || (subCat == 0x3C) || (subCat == 0x49) || (subCat == 0x4A) || (subCat == 0x4B) 
            		|| (subCat == 0x4C) || (subCat == 0x4D) || (subCat == 0x4E) || (subCat == 0x4F) || (subCat == 0x51))
                deviceType = ItemType.LED_BULB;
            else if (subCat == 0x2E)
                deviceType = ItemType.FANLINC;
            else if (isKeypadDevice())
                deviceType = ItemType.KEYPADLINC;
            else if (isMicroModule())
                deviceType = getMicroModuleType();
        }
	    else if (devCat == 2) {
		    // Example: devCat 2 with subCat 0x39 gives DUAL_OUTLET_LINC, and subCat 0x2F reaches
		    // the micro check and becomes MICRO_ON_OFF.
		    if (subCat == 0x3A)
			    deviceType = ItemType.PLUGIN_MODULE;
		    else if (subCat == 0x39)
			    deviceType = ItemType.DUAL_OUTLET_LINC;
		    else if (isKeypadDevice())
                deviceType = ItemType.KEYPADLINC;
		    else if (isMicroModule())
			    deviceType = getMicroModuleType();
	    }
	    else if (devCat == 0x0e) {
			// Only subCats 1 to 3 set a type here; any other subCat keeps the old type and, being
			// inside this branch, never reaches the ext-property checks.
			if (isMicroModule())
			    deviceType = getMicroModuleType();
	    }
	    else if (isNestThermostat())
			deviceType = ItemType.THERMOSTAT;
	    else if (isSonosPlayer())
			deviceType = ItemType.SONOS_PLAYER;
		else if (devCat == 0x0f) {
			// Any other subCat under devCat 0x0f keeps the previous type.
			if (subCat == 6)
				deviceType = ItemType.MORNING_LINC;
		}
		else if (devCat == 0x00) {
			// devCat 0 is reached only after the ext-property checks fail, so a device carrying
			// those properties is typed by them even with devCat 0.
			if (subCat == 0x0b)
				deviceType = ItemType.RANGE_EXT;
			else if ((subCat == 5) || (subCat == 0xE) || (subCat == 0x10) || (subCat == 0x11) || (subCat == 0x12) || (subCat == 0x14)
				|| (subCat == 0x15) || (subCat == 0x16)	|| (subCat == 0x17)	|| (subCat == 0x18)	|| (subCat == 0x19)	|| (subCat == 0x1A)
				|| (subCat == 0x1B)	|| (subCat == 0x1C))
				deviceType = ItemType.REMOTE;
		}
        // True only when the type moved, e.g. from 0 to LEAK_SENSOR; a call where no branch
        // matched always returns false.
        return currentDeviceType != deviceType;
    }

    /**
     * False for LED bulbs, range extenders, thermostats and devCat 0. devCats 0x01, 0x02, 0x09,
     * 0x0f and 0xff are false only for their listed subCats and true otherwise, and any other
     * devCat is true unless it is 0x05 or 0x0d. Example: devCat 0x02 with subCat 0x2A is true.
     */
    public boolean isController() {
	    if (deviceType == ItemType.LED_BULB || deviceType == ItemType.RANGE_EXT || deviceType == ItemType.THERMOSTAT || devCat == 0x00)
		    return false;
	    else {
		    if (devCat == 0x01) {
                if ((subCat == 0x02) || (subCat == 0x07) || (subCat == 0x0D) || (subCat == 0x1A) || (subCat == 0x21) ||
	                (subCat == 0x25) || (subCat == 0x23) || (subCat == 0x2E) )
                    return false;
	        }
	        else if (devCat == 0x02) {
                if ((subCat == 0x06) || (subCat == 0x07) || (subCat == 0x08) || (subCat == 0x09) || (subCat == 0x0C) || (subCat == 0x12) ||
			        (subCat == 0x14) || (subCat == 0x17) || (subCat == 0x21) || (subCat == 0x22))
		            return false;
	        }
	        else if (devCat == 0x09) {
                if (subCat == 0x07)
		            return false;
	        }
	        else if (devCat == 0x0f) {
		        if (subCat == 6)
			        return false;
	        }
	        else if (devCat == 0xff) {
		        if ((subCat == 0) || (subCat == 1))
			        return false;
	        }
			else
				return (devCat != 0x05) && (devCat != 0x09) && (devCat != 0x0d);
	    }
	    return true;
    }

    /**
     * Every devCat 0x02 device counts as relay; the other listed devCats count only for the given
     * subCats, and unlisted devCats, including 0x01, are false.
     */
    public boolean isRelayDevice() {
        if (devCat == 0x00)
            return false;
        else if (devCat == 0x02)
            return true;
        else if (devCat == 0x07)
            return ((subCat == 0x00) || (subCat == 0x0D));
        else if (devCat == 0x0f)
            return (subCat == 0x06);
        else if (devCat == 0x09)
            return (subCat == 0x0A) || (subCat == 0x0B) || (subCat == 0x10);
        else if (devCat == 0x0e)
            return (subCat == 0x01) || (subCat == 0x02) || (subCat == 0x03);
        else
            return false;
    }

    /**
     * Keypad status depends only on devCat and subCat; devCats other than 0x01 and 0x02 are never
     * keypads.
     */
    public boolean isKeypadDevice() {
        if (devCat == 0x01)
            return (subCat == 0x09) || (subCat == 0x0C) || (subCat == 0x1B) || (subCat == 0x1C) || (subCat == 0x29) || (subCat == 0x41) ||
                (subCat == 0x42);
        if (devCat == 0x02)
            return (subCat == 0x0F) || (subCat == 0x1E) || (subCat == 0x20) || (subCat == 0x24) ||
            	(subCat == 0x05) || (subCat == 0x2c);
        else
            return false;
    }

    /**
     * The local deviceType shadows the field, so this reads neither the field nor changes it; it
     * is true exactly when getMicroModuleType found a micro type.
     */
    public boolean isMicroModule() {
    	final int deviceType = getMicroModuleType();
    	return (deviceType == ItemType.MICRO_DIMMER) || (deviceType == ItemType.MICRO_ON_OFF) || (deviceType == ItemType.MICRO_OPEN_CLOSE);
    }

    /**
     * Returns 0 when no micro type applies, e.g. devCat 0x02 with subCat 0x30.
     */
    public int getMicroModuleType() {
        int deviceType = 0;
    	if (devCat == 0x01) {
	        switch (subCat) {
	        	case 0x35:
	        	case 0x38:
                case 0x39:
	        		deviceType = ItemType.MICRO_DIMMER;
	        		break;
	        	default:
	        		break;
	        }
	    }
        else if (devCat == 0x02) {
                switch (subCat) {
                	case 0x2f:
                	case 0x31:
                	case 0x32:
                	    deviceType = ItemType.MICRO_ON_OFF;
                	    break;
                	default:
                		break;
                }
	    }
    	else if (devCat == 0x0e) {
	        switch (subCat) {
	        	case 1:
	        	case 2:
	        	case 3:
	        		deviceType = ItemType.MICRO_OPEN_CLOSE;
	        		break;
	        	default:
	        		break;
	        }
    	}
        return deviceType;
    }

    /**
     * Recomputes deviceType first, so calling this can change the field; isMotionSensor then
     * recomputes it again with the same inputs.
     */
    public boolean isSensor() {
	    setDeviceType();

	    return (deviceType == ItemType.LEAK_SENSOR) ||
		    (deviceType == ItemType.DOOR_SENSOR) ||
		    (deviceType == ItemType.OPEN_CLOSE_SENSOR) ||
		    (deviceType == ItemType.SMOKE_SENSOR) ||
		    isMotionSensor();
    }

    public boolean isMotionSensor() {
	    setDeviceType();

	    return (deviceType == ItemType.MOTION_SENSOR) ||
		    (deviceType == ItemType.MOTION_SENSOR2);
    }


    public boolean isBeepable() {
	    return true;
    }

    /**
     * Acts only when the icon is 0, 27, or force is set. It first resets the icon to 27 for devCat
     * 0x05 or to 0 otherwise, then overrides it for keypads (75 with eight configured groups, else
     * 76), fanlincs (14) and micro modules (79 to 81 by type). Example: a keypad with icon 0 and
     * six groups keeps 0 at reset, then takes 76, so true is returned.
     */
    public boolean setDefaultDeviceIcon(boolean force) {
        boolean changed = false;

        if ((icon == 27) || (icon == 0) || force) {
            if (devCat == 0x05) {
                if(icon != 27) {
                    icon = 0x1b;
                    changed = true;
                }
            }
            else
                if(icon != 0) {
                    icon = 0x00;
                    changed = true;
                }

            // Compared against the icon after the reset, so the keypad and fanlinc overrides
            // report a change only when they differ from that reset value.
            int currentIcon = icon;
            setDeviceType();
            if(deviceType == ItemType.KEYPADLINC) {
                icon = 76;
                if(configuredGroups == 8)
                    icon = 75;
                if(icon != currentIcon) {
                    changed = true;
                }
            }
            else if(deviceType == ItemType.FANLINC) {
                icon = 14;
                if(icon != currentIcon) {
                    changed = true;
                }
            }
            else if(isMicroModule()) {
                // Switches on deviceType just recomputed by setDeviceType; a type that is not one
                // of the three micro types leaves the reset icon in place.
                switch (deviceType) {
                    case ItemType.MICRO_DIMMER:
                        icon = 79;
                        break;
                    case ItemType.MICRO_ON_OFF:
                        icon = 80;
                        break;
                    case ItemType.MICRO_OPEN_CLOSE:
                        icon = 81;
                        break;
                }
            }
        }

		return changed;
	}

    public boolean setDefaultDeviceName(boolean force) {
        // Helper function to set the device's default name if the user hasn't already set one
        // Returns true if the name has been changed; false if the name was already explicitly set by the user
	    boolean changed;
        // A name counts as unset when it is empty, starts with "device" in any case, or deviceType
        // is 0 or below; the switch reads deviceType, so setDeviceType should have run first.
        if (force || deviceName.toLowerCase().startsWith("device") || deviceName.length() <= 0 || deviceType <= 0) {
			switch (deviceType) {
				case ItemType.DEFAULT_DEVICE:
					// Uses the house's current device count rather than a unique-name search, e.g.
					// "Device 4" when the house holds four devices.
					deviceName = "Device " + house.devices.size();
					break;
				case ItemType.LEAK_SENSOR:
				    deviceName = house.createUniqueDeviceName("Leak Sensor");
				    break;
				case ItemType.DOOR_SENSOR:
					deviceName = house.createUniqueDeviceName("Door Sensor");
					break;
				case ItemType.PLUGIN_MODULE:
					deviceName = house.createUniqueDeviceName("Plug In Module");
					break;
				case ItemType.LED_BULB:
					deviceName = house.createUniqueDeviceName("LED Bulb");
					break;
				case ItemType.WIREDIN_DEVICE:
					deviceName = house.createUniqueDeviceName("Wire In Switch");
					break;
				case ItemType.OPEN_CLOSE_SENSOR:
					// subCats 17, 20 and 21 (0x11, 0x14, 0x15) are the open/close subCats given
					// the hidden-door name.
					if ((subCat == 17) || (subCat == 20) || (subCat == 21))
						deviceName = house.createUniqueDeviceName("Hidden Door Sensor");
					else
						deviceName = house.createUniqueDeviceName("Open/Close Sensor");
					break;
				case ItemType.MOTION_SENSOR:
				case ItemType.MOTION_SENSOR2:
					deviceName = house.createUniqueDeviceName("Motion Sensor");
					break;
				case ItemType.IO_LINC:
					deviceName = house.createUniqueDeviceName("I/O Linc");
					break;
				case ItemType.RANGE_EXT:
					deviceName = house.createUniqueDeviceName("Range Extender");
					break;
			    case ItemType.KEYPADLINC:
				    // Named by relay status: a devCat 0x02 keypad is always relay and a devCat
				    // 0x01 keypad never is.
				    if (isRelayDevice()) {
					    deviceName = house.createUniqueDeviceName("Keypad On/Off");
				    }
				    else
					    deviceName = house.createUniqueDeviceName("Keypad Dimmer");
				    break;
			    case ItemType.FANLINC:
				    deviceName = house.createUniqueDeviceName("Fanlinc");
				    break;
			    case ItemType.THERMOSTAT:
				    if (subCat == 10)
					    deviceName = house.createUniqueDeviceName("Wireless Thermostat");
				    else
				        deviceName = house.createUniqueDeviceName("Thermostat");
				    break;
				case ItemType.MICRO_DIMMER:
					deviceName = house.createUniqueDeviceName("Micro Dimmer");
					break;
				case ItemType.MICRO_ON_OFF:
					deviceName = house.createUniqueDeviceName("Micro On/Off");
					break;
				case ItemType.MICRO_OPEN_CLOSE:
					deviceName = house.createUniqueDeviceName("Micro Open/Close");
					break;
			    case ItemType.OUTLET_LINC:
			    case ItemType.DUAL_OUTLET_LINC:
				    deviceName = house.createUniqueDeviceName("OutletLinc");
				    break;
				case ItemType.SMOKE_SENSOR:
					deviceName = house.createUniqueDeviceName("Smoke Bridge");
					break;
				case ItemType.SIREN:
					deviceName = house.createUniqueDeviceName("Siren");
					break;
				default:
					// Types without their own case, such as X10_DEVICE or SONOS_PLAYER, land here;
					// devCat 5 still gets a thermostat name and everything else a unique "Device"
					// name.
					if (devCat == 5) {
						if (subCat == 10)
						    deviceName = house.createUniqueDeviceName("Wireless Thermostat");
						else
				            deviceName = house.createUniqueDeviceName("Thermostat");
					}
					else
					    deviceName = house.createUniqueDeviceName("Device");
					break;
			}

			changed = true;
        }
        else
			changed = false;

		return changed;
    }

    /**
     * Linear scan that returns the first group with that number, or null.
     */
    public DeviceGroup getDeviceGroup(final int groupNum) {
        for (DeviceGroup it : deviceGroups)
            if (it.groupNum == groupNum)
                return it;
        return null;
    }

    /**
     * Returns 0 when no group has that number.
     */
    public int getDeviceGroupID(int group) {
        final DeviceGroup deviceGroup = getDeviceGroup(group);
	    return deviceGroup != null ? deviceGroup.ID : 0;
    }

	/**
	 * Requires a group with that number in deviceGroups; its number is mapped to a command name by
	 * GroupUtil.
	 */
	public String getSonosCommandFromGroupID(int group) {
		DeviceGroup deviceGroup = getDeviceGroup(group);
		return GroupUtil.getSonosGroupCmdName(deviceGroup.groupNum);
	}

    /**
     * 8 for keypads, 6 for sirens, 2 for smoke sensors, fanlincs and dual outlets, and 1 for every
     * other type; the starting value of 2 is always replaced.
     */
    public int getMaxGroups() {
        int max = 2;
	    if (deviceType == ItemType.KEYPADLINC)
		    max = 8;
	    else if ((deviceType == ItemType.SMOKE_SENSOR) || (deviceType == ItemType.FANLINC) || (deviceType == ItemType.DUAL_OUTLET_LINC))
            max = 2;
	    else if (deviceType == ItemType.SIREN)
		    max = 6;
        else
            max = 1;
        return max;
    }

    /**
     * Same mapping as getMaxGroups except keypads, whose minimum is 5 rather than 8.
     */
    public int getMinGroups() {
        int max = 2;
	    if (deviceType == ItemType.KEYPADLINC)
		    max = 5;
	    else if ((deviceType == ItemType.SMOKE_SENSOR) || (deviceType == ItemType.FANLINC) || (deviceType == ItemType.DUAL_OUTLET_LINC))
            max = 2;
	    else if (deviceType == ItemType.SIREN)
		    max = 6;
        else
            max = 1;
        return max;
    }

    /**
     * Depends only on devCat and subCat, unlike isNestThermostat, which reads ext properties.
     */
    public boolean isIxmelixThermostat() {
        return (devCat == 0x05) &&
	        ((subCat == 0x0B) ||
	        (subCat == 0x0E) ||
	        (subCat == 0x0F) ||
	        (subCat == 0x10) ||
	        (subCat == 0x0A)|| //wireless thermostat
		    (subCat == 0x16) ||
		    (subCat == 0x17) ||
		    (subCat == 0x18));

    }

	/**
	 * Both keys 1 and 6 must be present, but only the manufacturer value is compared with the
	 * literal, ignoring case, so any product type qualifies.
	 */
	public boolean isNestThermostat() {
    	boolean isNestThermostat = false;
    	// ext property keys: 1 = product type, 6 = manufacturer
    	final DeviceExtProperty extPropProductType = this.findExtPropertyByKey(1);
    	final DeviceExtProperty extPropManuf = this.findExtPropertyByKey(6);
    	if (extPropProductType != null && extPropManuf != null) {
            if ("Nest".compareToIgnoreCase(extPropManuf.value) == 0) {
                isNestThermostat = true;
            }
    	}
    	return isNestThermostat;
	}

	/**
	 * The manufacturer and product type values must both match their literals, ignoring case.
	 */
	public boolean isSonosPlayer() {
    	boolean isSonosPlayer = false;
    	final DeviceExtProperty extPropProductType = this.findExtPropertyByKey(1);
    	final DeviceExtProperty extPropManuf = this.findExtPropertyByKey(6);
    	if (extPropProductType != null && extPropManuf != null) {
            if (("Sonos".compareToIgnoreCase(extPropManuf.value) == 0) &&
                    ("Speaker".compareToIgnoreCase(extPropProductType.value) == 0)) {
                isSonosPlayer = true;
            }
    	}
    	return isSonosPlayer;
	}

	/**
	 * The new property keeps its default key and value until the caller sets them; the setters
	 * below set both right after adding it.
	 */
	public DeviceExtProperty addExtProperty() {
	    final DeviceExtProperty extProp = new DeviceExtProperty();
	    this.extPropertyList.add(extProp);
    	return extProp;
	}

	/**
	 * Removes only the first property with the key; later duplicates stay.
	 */
	public boolean deleteExtPropertyByKey(int key) {
	    boolean found = false;

	    final DeviceExtProperty extProp = findExtPropertyByKey(key);
	    if (extProp != null) {
	    	found = true;
	    	extPropertyList.remove(extProp);
	    }
	    return found;
	}

	/**
	 * Linear scan where the first match wins, so duplicate keys hide later entries from every
	 * getter and setter.
	 */
	public DeviceExtProperty findExtPropertyByKey(final int key) {
	    for (DeviceExtProperty ext : extPropertyList) {
	        if (key == ext.key) {
	    	    return ext;
	        }
	    }
	    return null;
	}

	public String getManufacturer() {
		String value = null;

    	DeviceExtProperty extProp = this.findExtPropertyByKey(6);
    	if (extProp != null) {
    		value = extProp.value;
    	}
    	return value;
	}

	/**
	 * Overwrites key 6 in place when present, otherwise appends a new property; addExtProperty
	 * returns a new object, so this returns true.
	 */
	public boolean setManufacturer(String manufacturer) {
		boolean result = false;

		DeviceExtProperty extProp = this.findExtPropertyByKey(6);
    	if (extProp == null)
    		extProp = addExtProperty();
    	if (extProp != null) {
    		extProp.key = 6;
    		extProp.value = manufacturer;
    		result = true;
    	}
    	return result;
	}

	public String getProductType() {
		String value = null;

    	DeviceExtProperty extProp = this.findExtPropertyByKey(1);
    	if (extProp != null) {
    		value = extProp.value;
    	}
    	return value;
	}

	/**
	 * Same upsert as setManufacturer but for key 1.
	 */
	public boolean setProductType(String productType) {
		boolean result = true;

		DeviceExtProperty extProp = this.findExtPropertyByKey(1);
    	if (extProp == null) {
    		extProp = addExtProperty();
    	}
    	if (extProp != null) {
    		extProp.key = 1;
    		extProp.value = productType;
    	}
    	else {
    		result = false;
    	}
    	return result;
	}

	/**
	 * Returns the raw value stored under key 40, or null when there is none.
	 */
	public String getIP() {
		String value = null;

    	DeviceExtProperty extProp = findExtPropertyByKey(40);
    	if (extProp != null) {
    		value = extProp.value;
    	}
    	return value;
	}

	public boolean setIP(String ip) {
		boolean result = false;

		DeviceExtProperty extProp = this.findExtPropertyByKey(40);
    	if (extProp == null) {
    		extProp = addExtProperty();
    	}
    	if (extProp != null) {
    		extProp.key = 40;
    		extProp.value = ip;
    		result = true;
    	}
    	return result;
	}

	/**
	 * Returns 0 when key 41 is missing or its value is not an integer; the parse error is printed
	 * rather than thrown.
	 */
	public int getPort() {
		int value = 0;

    	DeviceExtProperty extProp = findExtPropertyByKey(41);
    	if (extProp != null) {
    		try {
				value = Integer.parseInt(extProp.value);
			}
			catch (NumberFormatException e) {
				e.printStackTrace();
			}
    	}
    	return value;
	}

	/**
	 * Stores the port as its decimal string, e.g. 8080 becomes "8080", which getPort parses back.
	 */
	public boolean setPort(int port) {
		boolean result = false;

		DeviceExtProperty extProp = this.findExtPropertyByKey(41);
    	if (extProp == null) {
    		extProp = addExtProperty();
    	}
    	if (extProp != null) {
    		extProp.key = 41;
    		extProp.value = String.valueOf(port);
    		result = true;
    	}
    	return result;
	}

	/**
	 * Returns 0 when key 42 is missing or its value does not parse as an integer; the error is
	 * printed.
	 */
	public int getHubPlayerSlot() {
        int hubPlayerSlot = 0;
		DeviceExtProperty extProp = this.findExtPropertyByKey(42);
    	if (extProp != null) {
    		try {
    			hubPlayerSlot = Integer.parseInt(extProp.value);
    		}
    		catch (NumberFormatException e) {
    			e.printStackTrace();
    		}
    	}
    	return hubPlayerSlot;
	}
	
	/**
	 * Same upsert as setPort but under key 42.
	 */
	public boolean setHubPlayerSlot(int slot) {
		boolean result = false;

		DeviceExtProperty extProp = this.findExtPropertyByKey(42);
    	if (extProp == null) {
    		extProp = addExtProperty();
    	}
    	if (extProp != null) {
    		extProp.key = 42;
    		extProp.value = String.valueOf(slot);
    		result = true;
    	}
    	return result;
	}

	/**
	 * Appends new property objects holding the same keys and values to list, so later edits to the
	 * copies leave this device's entries untouched; list is not cleared first.
	 */
	public void copyExtPropertList(final DeviceExtPropertyList list) {
	    for (DeviceExtProperty ext : extPropertyList) {
	    	DeviceExtProperty newExtProp = new DeviceExtProperty();
	    	newExtProp.key = ext.key;
	    	newExtProp.value = ext.value;
	    	list.add(newExtProp);
	    }
	}
}
