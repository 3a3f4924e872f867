/*
 * Models a scene of a house as a server-backed record holding timer, icon and display settings
 * plus a list of scene-device entries, each tying a house device to a group number and a role.
 * load and save convert to and from JSON, the onCreate, onUpdate and onDelete hooks build request
 * bodies, and onResponse stores the server ID. includeAllDevices, setupSceneDevices,
 * addPlaceHolders and cleanupScene rewrite the entry list: group-0 entries serve as per-device
 * placeholders from which numbered group entries are generated, and entries left with roleMask 0
 * are pruned.
 */
package com.ixmelix.IxmelixService;

import android.util.Log;

import com.ixmelix.Const;
import com.ixmelix.ui.scene.SceneDevicePH;
import com.ixmelix.util.SceneDeviceUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixmelix.ItemType;
public class Scene extends WebDataItem {
    public final House house;

    public String customOff         = "";
    public String customOn          = "";
    /**
     * Loaded from an int and narrowed to a byte, so only the low eight bits are kept.
     */
    public byte   dayMask;
    public boolean enableCustomOff;
    public boolean enableCustomOn;
    public boolean favorite;
    public int     group;
    public int     icon;
    public String offTime       = "";
    public String onTime        = "";
    public String sceneName;
	public String statusDevice  = "";
    public boolean timerEnabled;
    public boolean visible;
	public boolean addedSuccess;

    /**
     * Filled by Room.load and emptied by Room.delete; delete here walks it to unlink the scene
     * from each room.
     */
    public final WebDataItemList<Room> rooms   = new WebDataItemList<Room>();
    public final SceneDeviceList devices = new SceneDeviceList();

    private final String TAG = "Scene";

    public Scene(House house) {
        super(house.credentials);
        this.house = house;
        // Starts with a temporary ID from the house; load replaces it with the server's SceneID.
        ID = house.getNextAvailableTempId();
    }

    public void load(JSONObject data) throws JSONException {
        ID              = data.getInt("SceneID");
        customOff       = data.getString("CustomOff");
        customOn		= data.getString("CustomOn");
        dayMask         = (byte)data.getInt("DayMask");
        enableCustomOff = data.getBoolean("EnableCustomOff");
        enableCustomOn  = data.getBoolean("EnableCustomOn");
        favorite		= data.getBoolean("Favorite");
        group           = data.getInt("Group");
        icon			= data.getInt("Icon");
        // Icons past the last known index fall back to icon 26.
        if (icon > Const.getIconLastIndex())
            icon = 26;
        offTime			= data.getString("OffTime");
        onTime          = data.getString("OnTime");
        sceneName		= data.getString("SceneName");
        timerEnabled	= data.getBoolean("TimerEnabled");
        visible         = data.getBoolean("Visible");
        statusDevice    = data.getString("StatusDevice");
		// Reached only when every key above was present, so a failed load leaves this flag
		// unchanged.
		addedSuccess 	= true;

        // Clearing first makes a reload replace the entries instead of adding to them.
        devices.clear();
        if (!data.isNull("DeviceList")) {
            JSONArray devices = data.getJSONArray("DeviceList");
            this.devices.load(devices, house.devices, this);
        }
    }

    public JSONObject save() {
        return save(false);
    }

    /**
     * allDetails selects saveDetails instead of save for the device list; copy passes true.
     */
    public JSONObject save(boolean allDetails) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID",		    house.ID);
        data.put("SceneID",		    ID);
        data.put("CustomOff", 	    customOff);
        data.put("CustomOn",        customOn);
        data.put("DayMask",         dayMask);
        data.put("EnableCustomOff", enableCustomOff);
        data.put("EnableCustomOn",  enableCustomOn);
        data.put("Favorite", 		favorite);
        data.put("Group",           group);
        data.put("Icon", 			icon);
        data.put("OffTime",         offTime);
        data.put("OnTime",		    onTime);
        data.put("SceneName", 		sceneName);
        data.put("TimerEnabled",    timerEnabled);
        data.put("Visible",         visible);
        data.put("StatusDevice",    statusDevice);
        if (allDetails) {
            data.put("DeviceList",      devices.saveDetails());
        } else {
            data.put("DeviceList", devices.save());
        }
        return new JSONObject(data);
    }

    public void delete() throws JSONException, IOException {
        // Only a positive ID reaches the server. Unlinking from the rooms and the house runs in
        // either case.
        if (ID > 0)
            super.delete();
        for (Room room : rooms) room.scenes.remove(this);
        house.scenes.remove(this);
    }

    @Override
    protected void onCreate(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID",		    house.ID);
        data.put("CustomOff",       customOff);
        data.put("CustomOn",	    customOn);
        data.put("DayMask",         dayMask);
        data.put("EnableCustomOff", enableCustomOff);
        data.put("EnableCustomOn",  enableCustomOn);
        data.put("Favorite",        favorite);
        data.put("Group",           group);
        data.put("Icon", 		    icon);
        data.put("OnTime",          onTime);
        data.put("OffTime",         offTime);
        data.put("SceneName",       sceneName);
        data.put("TimerEnabled",    timerEnabled);
        data.put("Visible",         visible);
        data.put("StatusDevice",    statusDevice);
        data.put("DeviceList",      devices.save());
        info.uri  += "AddScene";
        info.data = new JSONObject(data);
    }

    @Override
    protected void onUpdate(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("HouseID",		    house.ID);
        data.put("SceneID",		    ID);
        data.put("CustomOff", 	    customOff);
        data.put("CustomOn",        customOn);
        data.put("DayMask",         dayMask);
        data.put("EnableCustomOff", enableCustomOff);
        data.put("EnableCustomOn",  enableCustomOn);
        data.put("Favorite", 		favorite);
        data.put("Group",           group);
        data.put("Icon", 			icon);
        data.put("OffTime",         offTime);
        data.put("OnTime",		    onTime);
        data.put("SceneName", 		sceneName);
        data.put("TimerEnabled",    timerEnabled);
        data.put("Visible",         visible);
        data.put("StatusDevice",    statusDevice);
        data.put("DeviceList",      devices.save());
        info.uri += "ModifyScene";
        info.data = new JSONObject(data);
    }

    @Override
    protected void onDelete(WebMethodInfo info) {
        TreeMap<String, Object> data = new TreeMap<String, Object>();
        data.put("SceneID",     ID);
        data.put("HouseID",	house.ID);
        info.uri  += "DeleteScene";
        info.data = new JSONObject(data);
    }

    @Override
    protected void onResponse(String result) throws JSONException, IOException {
        try {
            ID = parseIDResponse(result);
        } catch (final IOException e) {
            e.printStackTrace();
            throw e;
        } catch (final JSONException e) {
            e.printStackTrace();
            throw e;
        }
    }

    protected static int parseIDResponse(String text) throws JSONException, IOException {
        JSONObject json = new JSONObject(text);
        int ID = json.getInt("ID");
        int success = json.getInt("success");
        if (ID == 0 && success == 0) {
            String error = json.getString("error");
            throw new IOException(error);
        }
        return ID;
    }

    public SceneDevice findSceneDevice(String ixmelixId) {
        for (SceneDevice sceneDevice : devices) {
            // Entries without a device are skipped. The first case-insensitive match in list order
            // is returned, whatever its group.
            if (sceneDevice.device != null && sceneDevice.device.ixmelixID.equalsIgnoreCase(ixmelixId)) {
                return sceneDevice;
            }
        }
        return null;
    }

    public SceneDevice findSceneDevice(SceneDevice otherDevice, int groupNum) {
        for (SceneDevice sceneDevice : devices) {
            // Reads otherDevice.device directly, so the argument must carry a device.
            if (sceneDevice.device != null && sceneDevice.device.ixmelixID.equalsIgnoreCase(otherDevice.device.ixmelixID) && sceneDevice.groupNum == groupNum) {
                return sceneDevice;
            }
        }
        return null;
    }

    public SceneDevice findSceneDevice(SceneDevice otherDevice) {
        for (SceneDevice sceneDevice : devices) {
            if (sceneDevice.device != null && sceneDevice.device.ixmelixID.equalsIgnoreCase(otherDevice.device.ixmelixID) && sceneDevice.groupNum == otherDevice.groupNum) {
                return sceneDevice;
            }
        }
        return null;
    }

    public SceneDevice findSceneDevice(String ixmelixId, int group) {
        for (SceneDevice sceneDevice : devices) {
            // compareToIgnoreCase returning 0 is the same test as the equalsIgnoreCase used by the
            // other overloads.
            if (sceneDevice.device != null && sceneDevice.device.ixmelixID.compareToIgnoreCase(ixmelixId) == 0 && sceneDevice.groupNum == group) {
                return sceneDevice;
            }
        }
        return null;
    }

    public void removeSceneDevice(SceneDevice devToRemove) {
        devices.remove(devToRemove);
    }

    /**
     * Every entry is visited even after one reports a change. The result is true when at least one
     * entry changed.
     */
    public boolean setupLegacySceneSupport() {
        boolean touched = false;

        for (SceneDevice sceneDevice : devices) {
            if (sceneDevice.setLegacySceneDeviceSettings()) {
                touched = true;
            }
        }
        return touched;
    }

    /**
     * Walks every house device that canBeSceneMember allows. A single-group device that is not a
     * Sonos player gets one group-1 entry: an existing group-0 entry moves to group 1; otherwise a
     * new entry with 255 and ramp rate 31 is added unless group 1 already exists. Other devices
     * get a group-0 placeholder if they have none, except Sonos players, which get no new entry.
     */
    public void includeAllDevices() {
        Log.d(TAG, "includeAllDevices() called with: ");
        for (Device device : house.devices) {
            if (Scene.canBeSceneMember(device)) {
                // An existing group-0 entry gets legacy settings before it may be regrouped below.
                SceneDevice sceneDevice = devices.findSceneDevice(device.ixmelixID, 0);
				if (sceneDevice != null) {
					sceneDevice.setLegacySceneDeviceSettings();
				}
                if (!SceneDeviceUtil.supportsMultipleGroups(device) && !device.isSonosPlayer()) {
                    if (sceneDevice != null) {
                        sceneDevice.groupNum = 1;
                    } else if (devices.findSceneDevice(device.ixmelixID, 1) == null) {
                        sceneDevice = new SceneDevice(device, 255, 1);
                        sceneDevice.rampRate = 31;
                        devices.add(sceneDevice);
                    }
                } else if (devices.findSceneDevice(device.ixmelixID, 0) == null) {
                    if (!device.isSonosPlayer()) {
                        devices.add(new SceneDevicePH(device));
                    }
                }
            }
        }
    }

    /**
     * Expands each group-0 entry into the group entries its device type needs and sets roles on
     * the rest. Existing entries are edited in place, while new ones are gathered in tempDevices
     * and passed to replaceSceneDevices after the loop. A group is generated only when
     * findSceneDevice finds no entry for that device and group in devices; tempDevices is not
     * searched. setAllMembersToResponders forces the responder role on entries that would
     * otherwise get it only with roleMask 0.
     */
    public void setupSceneDevices(boolean setAllMembersToResponders) {
        Log.d(TAG, "setupSceneDevices() called with: setAllMembersToResponders = [" + setAllMembersToResponders + "]");
		 SceneDeviceList tempDevices = new SceneDeviceList();

		int sceneMembers = tempDevices.size();
		System.out.println(sceneMembers);
		 int y = 0;

		// Every branch but the last requires groupNum 0, so Sonos, keypad and other typed entries
		// already in a numbered group go through the generic branch at the end.
		for (SceneDevice sceneDevice : devices ) {

            if (sceneDevice.device.isSonosPlayer() && sceneDevice.groupNum == 0) {
                // A group-0 placeholder gets roleMask 0. Any other group-0 entry becomes a
                // responder, and a fresh placeholder is queued through replaceSceneDevice.
                if (sceneDevice.groupNum == 0 && sceneDevice.placeHolder) {
                    sceneDevice.roleMask = 0;
                } else {
                    sceneDevice.setResponder(true);
                    SceneDevicePH device = new SceneDevicePH(sceneDevice.device);
                    tempDevices.replaceSceneDevice(device);
                }
                // With seven configured groups, each missing group from 1 to 7 is generated, and
                // currentIndex ends at 8.
                if (sceneDevice.device.configuredGroups == 7) {
					int currentIndex;
                    for (currentIndex = 1; currentIndex <= 7; currentIndex++) {
                        if (findSceneDevice(sceneDevice.device.ixmelixID, currentIndex) == null) {
							SceneDevice tempSceneDevice = new SceneDevice(sceneDevice.device, 255, currentIndex);
							if (setAllMembersToResponders || tempSceneDevice.roleMask == 00) {
								tempSceneDevice.setResponder(true);
							}
							tempDevices.add(tempSceneDevice);
						}
                    }
                    MediaSetting mediaSetting = house.mediaSettings.getMediaSetting(1);
					if (mediaSetting != null) {
						if (mediaSetting.mediaPresets != null) {
							int incrementedGroup = (mediaSetting.mediaPresets.size() + 7);

							// Preset members continue with the groups after the seven fixed ones
							for (MediaPreset preset : mediaSetting.mediaPresets) {
								// Presets take the groups after the fixed seven: presets with
								// hubIndex 0 and 1 add groups 8 and 9 with value and onLevel 8 and
								// 9. currentIndex advances only when a group is added.
								if (findSceneDevice(sceneDevice.device.ixmelixID, currentIndex) == null) {
									SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, preset.hubIndex + 7 + 1, currentIndex);
									if (setAllMembersToResponders || tempScenedevice.roleMask == 0) {
										tempScenedevice.setResponder(true);
									}
									tempScenedevice.onLevel = preset.hubIndex + 7 + 1;
									tempDevices.add(tempScenedevice);
									currentIndex += 1;
								}
							}
						}
					}
                }
            } else if (sceneDevice.device.isKeypadDevice() && sceneDevice.groupNum == 0) {
                if (sceneDevice.groupNum == 0 && sceneDevice.placeHolder) {
                    sceneDevice.roleMask = 0;
                } else {
                    sceneDevice.setLegacySceneDeviceSettings();
					SceneDevicePH device = new SceneDevicePH(sceneDevice.device);
					tempDevices.replaceSceneDevice(device);
                }
                // Keypads with five configured groups get groups 3 to 6, others groups 2 to 8, and
                // both get group 1 below. Generated entries use ramp rate 31, and those made
                // responders lose the controller role.
                if (sceneDevice.device.configuredGroups == 5) {
                    for (int i = 3; i <= 6; i++) {
                        if (findSceneDevice(sceneDevice.device.ixmelixID, i) == null) {
							SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, i);
							if (setAllMembersToResponders || tempScenedevice.roleMask == 0) {
								tempScenedevice.setController(false);
								tempScenedevice.setResponder(true);
							}
							tempScenedevice.rampRate = 31;
							tempDevices.add(tempScenedevice);
						}

                    }
                } else {
                    for (int i = 2; i <= 8; i++) {
                        if (findSceneDevice(sceneDevice.device.ixmelixID, i) == null) {
							SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, i);
							if (setAllMembersToResponders || tempScenedevice.roleMask == 0) {
								tempScenedevice.setController(false);
								tempScenedevice.setResponder(true);
							}
							tempScenedevice.rampRate = 31;
							tempDevices.add(tempScenedevice);
						}
                    }
                }
                // Group 1 is made a responder without clearing the controller role, unlike the
                // groups above.
                if (findSceneDevice(sceneDevice.device.ixmelixID, 1) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 1);
					if (setAllMembersToResponders || tempScenedevice.roleMask == 0) {
						tempScenedevice.setResponder(true);
					}
					tempScenedevice.rampRate = 31;
					tempDevices.add(tempScenedevice);
				}
            } else if (sceneDevice.device.deviceType == ItemType.SMOKE_SENSOR && sceneDevice.groupNum == 0) {
                // Smoke sensor groups 1 and 2 are controller only, whatever
                // setAllMembersToResponders says.
                sceneDevice.groupNum = 0;
                if (findSceneDevice(sceneDevice.device.ixmelixID, 1) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 1);
					tempScenedevice.setController(true);
					tempScenedevice.setResponder(false);
					tempDevices.add(tempScenedevice);
				}
                if (findSceneDevice(sceneDevice.device.ixmelixID, 2) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 2);
					tempScenedevice.setController(true);
					tempScenedevice.setResponder(false);
					tempDevices.add(tempScenedevice);
				}
            } else if (sceneDevice.device.deviceType == ItemType.FANLINC && sceneDevice.groupNum == 0) {
                // FANLINC entries, like DUAL_OUTLET_LINC entries below, get groups 1 and 2 as
                // responders only.
                sceneDevice.groupNum = 0;
                if (findSceneDevice(sceneDevice.device.ixmelixID, 1) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 1);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempDevices.add(tempScenedevice);
				}
                if (findSceneDevice(sceneDevice.device.ixmelixID, 2) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 2);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempDevices.add(tempScenedevice);
				}
            } else if (sceneDevice.device.deviceType == ItemType.DUAL_OUTLET_LINC && sceneDevice.groupNum == 0) {
                sceneDevice.groupNum = 0;
                if (findSceneDevice(sceneDevice.device.ixmelixID, 1) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 1);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempDevices.add(tempScenedevice);
				}
                if (findSceneDevice(sceneDevice.device.ixmelixID, 2) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 2);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempDevices.add(tempScenedevice);
				}
            } else if (sceneDevice.device.deviceType == ItemType.SIREN && sceneDevice.groupNum == 0) {
                // Siren groups 5 and 6 are responders with ramp rate 0, with onLevel 3 for group 5
                // and 0 for group 6.
                sceneDevice.groupNum = 0;
                if (findSceneDevice(sceneDevice.device.ixmelixID, 5) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 5);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempScenedevice.onLevel = 3;
					tempScenedevice.rampRate = 0;
					tempDevices.add(tempScenedevice);
				}
                if (findSceneDevice(sceneDevice.device.ixmelixID, 6) == null) {
					SceneDevice tempScenedevice = new SceneDevice(sceneDevice.device, 255, 6);
					tempScenedevice.setController(false);
					tempScenedevice.setResponder(true);
					tempScenedevice.onLevel = 0;
					tempScenedevice.rampRate = 0;
					tempDevices.add(tempScenedevice);
				}
            } else {
                // Generic entries: group 0 moves to group 1, sensors become controller only, and
                // others become responders when forced or when roleMask is 0.
                if (sceneDevice.groupNum == 0) {
                    sceneDevice.groupNum = 1;
                }
                if (sceneDevice.device.isSensor()) {
                    sceneDevice.setController(true);
                    sceneDevice.setResponder(false);
                } else if (setAllMembersToResponders || sceneDevice.roleMask == 0) {
                    sceneDevice.setResponder(true);
                }
            }
			y += 1;
        }
        devices.replaceSceneDevices(tempDevices);
		System.out.println(sceneMembers);
		System.out.println(y);
    }

    public void addPlaceHolders() {
		// Iterating a snapshot keeps the placeholders added below out of the loop, yet
		// findSceneDevice sees them. A device with entries in groups 1 and 2 therefore gets one
		// placeholder, not two.
		CopyOnWriteArrayList<SceneDevice> devicesCopy = new CopyOnWriteArrayList<>(devices);
		int size = devicesCopy.size();
		System.out.println(size);
        for (SceneDevice sceneDevice : devicesCopy) {
            if (sceneDevice.shouldHavePlaceHolder()) {
                SceneDevice existingPlaceHolder = devices.findSceneDevice(sceneDevice.device.ixmelixID, 0);
                if (existingPlaceHolder == null) {
                    devices.add(new SceneDevicePH(sceneDevice.device));
                }
            }
        }
    }


    public void cleanupScene() {
        SceneDeviceList toRemove = new SceneDeviceList();

        for (SceneDevice sceneDevice : devices) {
            // Together the two tests match every entry with roleMask 0 and a group of 0 or above,
            // including placeholders that setupSceneDevices set to roleMask 0. Removal waits until
            // the scan ends.
            if ((sceneDevice.roleMask == 0 && sceneDevice.groupNum > 0) || (sceneDevice.groupNum == 0 && sceneDevice.roleMask == 0)) {
                toRemove.add(sceneDevice);
            }
        }
        for (SceneDevice devToRemove : toRemove) {
            removeSceneDevice(devToRemove);
        }
    }

    public SceneDeviceList findAllDevicesByIxmelixID(String ixmelixId) {
        SceneDeviceList result = new SceneDeviceList();
        for (SceneDevice sceneDevice : devices) {
            // Reads sceneDevice.device without a null check, so every entry must carry a device
            // here. Results keep list order.
            if (sceneDevice.device.ixmelixID.compareToIgnoreCase(ixmelixId) == 0) {
                result.add(sceneDevice);
            }
        }
        return result;
    }

    public Scene copy() {
        // The new scene takes a temporary ID, then load overwrites it with this scene's SceneID,
        // so the copy has the same ID. Any failure in the round trip returns null.
        Scene newScene = new Scene(house);
        try {
            newScene.load(save(true));
            return newScene;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts distinct devices by ixmelixID, so one device in several groups counts once.
     */
    public int countSceneDevices() {
        int result = 0;
        SceneDeviceList uniqueDevices = new SceneDeviceList();

        for (SceneDevice dev : devices) {
            // With device A in groups 0, 1 and 2 and device B in group 1, only the first A entry
            // and the B entry are kept, giving 2.
            SceneDevice existingTarget = uniqueDevices.findFirstSceneDevice(dev.device.ixmelixID);
            if (existingTarget == null) {
                uniqueDevices.add(dev);

				result += 1;
            }
        }
		result = uniqueDevices.size();
		uniqueDevices.clear();
		return result;
    }

	public static boolean canBeSceneMember(Device device) {
		// Excludes thermostats, IP cameras, range extenders and X10 devices; every other type
		// qualifies.
		return device.deviceType != ItemType.THERMOSTAT && device.deviceType != ItemType.IP_CAMERA && device.deviceType != ItemType.RANGE_EXT && device.deviceType != ItemType.X10_DEVICE;
	}

	public boolean hasSonosPlayer() {
		boolean bFound = false;
		// Tests deviceType for SONOS_PLAYER rather than calling isSonosPlayer, and stops at the
		// first match; an empty list gives false.
		for (int i=0; i<devices.size(); i++) {
			SceneDevice sceneDev = devices.get(i);
			if (sceneDev.device.deviceType == ItemType.SONOS_PLAYER){
				bFound = true;
				break;
			}
		}
		return bFound;
	}
}
