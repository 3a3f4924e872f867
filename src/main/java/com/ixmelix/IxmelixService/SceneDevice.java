/*
 * Holds one device's membership in a scene. It stores the device, its on level and ramp rate, a
 * group number, and a role bitmask saying whether the device acts as a controller, a responder or
 * both. Instances pass between Android components as Parcelables. Only the device's integer ID is
 * written, and reading looks it up again in the device list of the app's current house, so that
 * list must be loaded on the receiving side. setLegacySceneDeviceSettings fills in defaults for
 * records that lack a group, role or ramp rate, and copy() makes an unlinked duplicate.
 */
package com.ixmelix.IxmelixService;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixmelix.TheApp;
import com.ixmelix.util.SceneDeviceUtil;

import com.ixmelix.ItemType;
public class SceneDevice implements android.os.Parcelable {	
	/**
	 * Role bits kept in roleMask; FLAG_BOTH is the OR of the other two (1 | 2 = 3).
	 */
	public static final int FLAG_CONTROLLER = 0x1;
	public static final int FLAG_RESPONDER = 0x2;
	public static final int FLAG_BOTH = 0x3;
	
	
	public Device device;
	public int onLevel;
	public int groupNum;
	/**
	 * Set to true by SceneDeviceList.load for entries read from the server, and reset to false by
	 * copy().
	 */
	public boolean linked;
	public int deviceDetailID;
	public int rampRate;
	public int roleMask;
	public boolean update; 
	public boolean placeHolder;
	
	public SceneDevice(){
		
	}
	
	/**
	 * Leaves groupNum and roleMask at 0, which setLegacySceneDeviceSettings later treats as unset.
	 */
	public SceneDevice(Device d, int _onLevel) {
		device = d;
		onLevel = _onLevel;
		rampRate = 31;
	}
	
	public SceneDevice(Device d, int _onLevel, int groupNumber) {
		device = d;
		onLevel = _onLevel;
		groupNum = groupNumber;
		roleMask = 0;
		rampRate = 31;
	}
	
	public boolean isController(){
		return (roleMask & FLAG_CONTROLLER) != 0;		
	}
	
	public boolean isResponder(){
		return (roleMask & FLAG_RESPONDER) != 0;
	}
	
	public boolean isSensor(){
		return device.isSensor();
	}
	
	public void setResponder(boolean value){
		if (value)	roleMask |= FLAG_RESPONDER;
		else roleMask &= ~FLAG_RESPONDER;
	}
	
	public void setController(boolean value){
		if (value)	roleMask |= FLAG_CONTROLLER;
		else roleMask &= ~FLAG_CONTROLLER;
	}
	
	/**
	 * Matches on ixmelixID ignoring case plus an exact groupNum; compareDevice below ignores the
	 * group.
	 */
	public boolean compareDeviceWithGroup(SceneDevice x) {
		return x.device.ixmelixID.compareToIgnoreCase(device.ixmelixID) == 0 && x.groupNum == groupNum;
	}
	
	public boolean compareDevice(SceneDevice x) {
		return x.device.ixmelixID.compareToIgnoreCase(device.ixmelixID) == 0;
	}
	
	/**
	 * Carries over the device, levels, group, role and detail ID, but not placeHolder or update,
	 * and marks the copy as not linked.
	 */
	public SceneDevice copy() {
		SceneDevice d = new SceneDevice(device, onLevel, groupNum);
		d.roleMask = roleMask;
		d.linked = false; // not yet linked;
		d.deviceDetailID = deviceDetailID;
		d.rampRate = rampRate;
		return d;
	}
	
	public boolean isPlaceHolder() {
		return placeHolder;
	}	
	
	/** 
	 * Parcelable
	 * @return Kind of flattened binder this Parcelable object contains.
	 */
	public int describeContents() {
        return 0;
	}
	
	/** Parcelable
     * Flatten this object in to a Parcel.
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written. May be 0 or PARCELABLE_WRITE_RETURN_VALUE.
     */
	public void writeToParcel( Parcel dest, int flags ) {
		dest.writeInt( device.ID );
		dest.writeInt( onLevel );
		dest.writeInt( linked ? 1 : 0 );
		dest.writeInt( roleMask );
		dest.writeInt( groupNum );
		dest.writeInt( deviceDetailID );
		dest.writeInt( rampRate );
		dest.writeInt( placeHolder ? 1 : 0 );
	}
	
	/**
	 * Parcelable
	 * Used to make this class parcelable.
	 */
	public static final Parcelable.Creator<SceneDevice> CREATOR =
		new Parcelable.Creator<SceneDevice>() {
            // Fields must be read in exactly the order writeToParcel wrote them. The device is
            // whatever find returns for the written ID in the current house's device list.
            public SceneDevice createFromParcel(Parcel in) {
                SceneDevice d = new SceneDevice();
                TheApp app = TheApp.getInstance();
                final WebDataItemList<Device> deviceList = app.getAccount().getHouse(null).devices;
                d.device = deviceList.find(in.readInt());
                d.onLevel = in.readInt();
                d.linked = in.readInt() != 0;
                d.roleMask = in.readInt();
                d.groupNum = in.readInt();
                d.deviceDetailID = in.readInt();
                d.rampRate = in.readInt();
                d.placeHolder = in.readInt() != 0;
                return d;
            }

            public SceneDevice[] newArray(int size) {
                return new SceneDevice[size];
            }
        };

	public boolean shouldHavePlaceHolder() {
		return SceneDeviceUtil.supportsMultipleGroups(device);
	}

	/**
	 * Fills defaults for records with missing data and returns true if any field changed; place
	 * holders are left untouched. The local update shadows the field of the same name, and that
	 * field is not written here.
	 */
	public boolean setLegacySceneDeviceSettings() {
		boolean update = false;
		if (placeHolder) return update;
		// Group 1 with no role also counts as unset, so this check must run before roleMask is
		// filled in below. For a smoke sensor, onLevel 1 gives group 2 and any other level gives
		// group 1; every other device gets group 1.
		if (groupNum == 0 || ( groupNum == 1 && roleMask == 0)) {
			if (device.deviceType == ItemType.SMOKE_SENSOR) {
				if (onLevel == 1) {
					groupNum = 2;
				}else{
					groupNum = 1;
				}
			}else{
				groupNum = 1;
			}
			update = true;
		}
		// With no role bits set, sensors become controllers and all other devices become
		// responders.
		if (roleMask == 0) {
			if (device.isSensor()){
				roleMask = FLAG_CONTROLLER;
			}else{
				roleMask = FLAG_RESPONDER;
			}
			update = true;
		}
		// Relay devices and sirens keep a ramp rate of zero.
		if (rampRate == 0 && !device.isRelayDevice() && device.deviceType != ItemType.SIREN ){
			rampRate = 31; // default ramp rate
			update = true;
		}
		
		return update;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("Device Name: ");
		sb.append(device.deviceName);
		sb.append(" - Group Num: ");
		sb.append(groupNum);
		sb.append(" - Role Mask: ");
		sb.append(roleMask);
		return sb.toString();
	}

}
