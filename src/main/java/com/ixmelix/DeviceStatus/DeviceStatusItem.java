package com.ixmelix.DeviceStatus;

/**
 * One device and group entry from the hub's status table, with where it was found.
 */
public class DeviceStatusItem {
	public static enum DeviceStatus {
		NONE,
		PENDING,
		ON,
		OFF,
		OPEN,
		CLOSED,
		SUCCESS,
		FAILURE,
		IGNORE;
	}
	
	public static enum DeviceType {
		DEFAULT,
		DOOR,
		LEAK,
		SMOKE,
		MOTION,
		OPEN_CLOSE
	}
	
	/**
	 * Device address packed in the low 24 bits, three bytes as in formatAddress.
	 */
	public final int device;
	public final DeviceType deviceType;
	
	public int group;
	public DeviceStatus status, status2;
	public int flags;
	public boolean isAlert, isUsed;
	
	/* page & index are from the SmartHub. 
	 * They denote the location in SmartHub's device status file 
	 * in which this device is found
	 * 
	 * The page number is in the range of 1..16
	 * 
	 * The index number is in the range of 0..16
	 *   The index is the line number in the page.
	 *   0 - means the entry is not in a page file 
	 */ 
	public int page;
	public int index;
	public int onLevel; 
	
	public DeviceStatusItem(int device) {
		this.device = device;
		this.deviceType = DeviceType.DEFAULT;
		this.group = 1;
		this.status = DeviceStatus.NONE;
		this.status2 = DeviceStatus.NONE;
		this.flags = 0;
		this.isAlert = false;
		this.page = 0;
		this.index = 0;
		// -1 means no on level has been read.
		this.onLevel = -1;
	}
	
	public DeviceStatusItem(int device, int group) {
		this.device = device;
		this.deviceType = DeviceType.DEFAULT;
		this.group = group;
		this.status = DeviceStatus.NONE;
		this.status2 = DeviceStatus.NONE;
		this.flags = 0;
		this.isAlert = false;
		this.page = 0;
		this.index = 0;
		this.onLevel = -1;
	}
	
	public DeviceStatusItem(int device, DeviceType deviceType) {
		this.device = device;
		this.deviceType = deviceType;
		// Default and door sensors start on group 1; every other type starts on group 0.
		this.group = deviceType == DeviceType.DEFAULT || deviceType == DeviceType.DOOR ? 1 : 0;
		this.status = DeviceStatus.NONE;
		this.status2 = DeviceStatus.NONE;
		this.flags = 0;
		this.isAlert = false;
		this.page = 0;
		this.index = 0;
		this.onLevel = -1;
	}
}
