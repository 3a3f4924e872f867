package com.ixmelix;

import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.DeviceGroup;
import com.ixmelix.ixmelix3.R;

/**
 * Names, images and default setup of the groups (buttons) of multi-group devices. A keypad with 5
 * configured groups is the 6-button model (ON/OFF on group 1, A to D on groups 3 to 6); any other
 * keypad is the 8-button model (A to H on groups 1 to 8).
 */
public class GroupUtil {

	/**
	 * In these tables the index is group - 1; nameOf gives "Group n" outside them.
	 */
	private static final String[] FANLINC_GROUPS = { "Light", "Fan" };
	private static final String[] SMOKE_SENSOR_GROUPS = { "Smoke", "CO" };
	private static final String[] SIREN_GROUPS = { "Siren", "Armed", "Disarmed", "Arming", "Alarm", "Arm" };
	private static final String[] DUAL_OUTLET_GROUPS = { "Top Outlet", "Bottom Outlet" };
	// Sonos groups 1 to 7 are the player commands; groups from 8 on are the presets
	private static final String[] SONOS_GROUPS = { "Play/Pause", "Play", "Pause", "Next", "Previous", "Volume Up", "Volume Down" };
	/**
	 * Parallel to SONOS_GROUPS and of the same length, since both lengths fix where the presets
	 * start.
	 */
	private static final String[] SONOS_COMMANDS = { "play_pause", "play", "pause", "next", "previous", "vol_up", "vol_down" };
	/**
	 * Groups 1 to 7 are the player commands, 8 to 17 presets 1 to 10; higher groups get 0.
	 */
	private static final int[] SONOS_IMAGES = {
		R.drawable.sonos_scene_control_play_pause, R.drawable.sonos_scene_control_play,
		R.drawable.sonos_scene_control_pause, R.drawable.sonos_scene_control_next,
		R.drawable.sonos_scene_control_previous, R.drawable.sonos_scene_control_volume_up,
		R.drawable.sonos_scene_control_volume_down, R.drawable.sonos_scene_control_preset_1,
		R.drawable.sonos_scene_control_preset_2, R.drawable.sonos_scene_control_preset_3,
		R.drawable.sonos_scene_control_preset_4, R.drawable.sonos_scene_control_preset_5,
		R.drawable.sonos_scene_control_preset_6, R.drawable.sonos_scene_control_preset_7,
		R.drawable.sonos_scene_control_preset_8, R.drawable.sonos_scene_control_preset_9,
		R.drawable.sonos_scene_control_preset_10 };
	// indexed by group - 1; 0 for the groups the 6-button keypad has no button for
	private static final int[] KEYPAD6_IMAGES = { R.drawable.keypad6_on, 0, R.drawable.keypad6_a,
		R.drawable.keypad6_b, R.drawable.keypad6_c, R.drawable.keypad6_d, 0, 0 };
	private static final int[] KEYPAD8_IMAGES = { R.drawable.keypad8_a, R.drawable.keypad8_b,
		R.drawable.keypad8_c, R.drawable.keypad8_d, R.drawable.keypad8_e, R.drawable.keypad8_f,
		R.drawable.keypad8_g, R.drawable.keypad8_h };

	private static String nameOf(String[] names, int groupNum) {
		// Group 0, or group 3 on a two-name table, gives e.g. "Group 3".
		return (groupNum >= 1 && groupNum <= names.length) ? names[groupNum - 1] : String.format("Group %d", groupNum);
	}

	public static int getKeyPadImage(int configuredGroups, int groupNum) {
		// Five configured groups means the 6-button keypad.
		int[] images = (configuredGroups == 5) ? KEYPAD6_IMAGES : KEYPAD8_IMAGES;
		return (groupNum >= 1 && groupNum <= images.length) ? images[groupNum - 1] : 0;
	}

	/**
	 * The label printed on the button, e.g. "ON" or "C" on a 6-button keypad and "A" to "H" on an
	 * 8-button one.
	 */
	public static String getStaticKeypadButtonName(int configuredGroups, int groupNum) {
		if (configuredGroups == 5) {
			if (groupNum == 1)
				return "ON";
			if (groupNum >= 3 && groupNum <= 6)
				return String.valueOf((char) ('A' + groupNum - 3));
		}
		else if (groupNum >= 1 && groupNum <= 8)
			return String.valueOf((char) ('A' + groupNum - 1));
		return String.valueOf(groupNum);
	}

	public static String getKeypadDefaultGroupName(Device device, int groupNum) {
		if (device.configuredGroups == 5 && groupNum == 1)
			return "On/Off";
		return "Button " + getStaticKeypadButtonName(device.configuredGroups, groupNum);
	}

	public static String getSirenDefaultGroupName(int groupNum) {
		return nameOf(SIREN_GROUPS, groupNum);
	}

	public static String getDualOutletDefaultGroupName(int groupNum) {
		return nameOf(DUAL_OUTLET_GROUPS, groupNum);
	}

	public static String getSonosGroupName(int groupNum) {
		// Group 8 gives "Preset 1".
		return groupNum > SONOS_GROUPS.length ? String.format("Preset %d", groupNum - SONOS_GROUPS.length) : nameOf(SONOS_GROUPS, groupNum);
	}

	public static int getSonosGroupImage(int groupNum) {
		return (groupNum >= 1 && groupNum <= SONOS_IMAGES.length) ? SONOS_IMAGES[groupNum - 1] : 0;
	}

	/**
	 * The hub's Sonos command for a group; preset groups select channel groupNum - 8.
	 */
	public static String getSonosGroupCmdName(int groupNum) {
		// Group 8, preset 1, gives "chan_0" and group 17 "chan_9".
		return groupNum > SONOS_COMMANDS.length ? "chan_" + (groupNum - SONOS_COMMANDS.length - 1) : nameOf(SONOS_COMMANDS, groupNum);
	}

	private static String getDefaultGroupName(Device device, int groupNum) {
		if (device.isKeypadDevice())
			return getKeypadDefaultGroupName(device, groupNum);
		switch (device.deviceType) {
			case ItemType.FANLINC:
				return nameOf(FANLINC_GROUPS, groupNum);
			case ItemType.SMOKE_SENSOR:
				return nameOf(SMOKE_SENSOR_GROUPS, groupNum);
			case ItemType.SIREN:
				return getSirenDefaultGroupName(groupNum);
			case ItemType.DUAL_OUTLET_LINC:
				return getDualOutletDefaultGroupName(groupNum);
			case ItemType.SONOS_PLAYER:
				return getSonosGroupName(groupNum);
			default:
				return String.format("Group %d", groupNum);
		}
	}

	/**
	 * The group's stored name, or its default name when the device has no such group. Group -1 is
	 * the main (load) button, which is group 1.
	 */
	public static String getGroupName(Device device, int groupNum) {
		// -1 is mapped before the lookup so group 1's stored name is found.
		if (groupNum == -1)
			groupNum = 1;
		DeviceGroup group = device.getDeviceGroup(groupNum);
		// A null or empty stored name falls back to the default.
		if (group != null && group.groupName != null && group.groupName.length() > 0)
			return group.groupName;
		return getDefaultGroupName(device, groupNum);
	}

	/**
	 * Adds the groups 1 to names.length the device lacks, named from names, and sets the
	 * configured group count. Returns true if anything changed.
	 */
	private static boolean setupGroups(Device device, String[] names) {
		boolean changed = false;
		for (int groupNum = 1; groupNum <= names.length; groupNum++) {
			if (device.getDeviceGroup(groupNum) == null) {
				// Groups that already exist keep their names; only missing groups are named from
				// the table.
				device.addGroup(groupNum).groupName = names[groupNum - 1];
				changed = true;
			}
		}
		// The count is set even when no group was missing.
		if (device.configuredGroups != names.length) {
			device.configuredGroups = names.length;
			changed = true;
		}
		return changed;
	}

	public static boolean setupFanLincGroups(Device device) {
		return setupGroups(device, FANLINC_GROUPS);
	}

	public static boolean setupSmokeSensorGroups(Device device) {
		return setupGroups(device, SMOKE_SENSOR_GROUPS);
	}

	public static boolean setupSirenGroups(Device device) {
		return setupGroups(device, SIREN_GROUPS);
	}

	public static boolean setupKeypadGroups(int toggleFlags, int onOffFlags, Device device) {
		return setupKeypadGroups(toggleFlags, onOffFlags, device, device.getMaxGroups());
	}

	/**
	 * Makes sure the keypad has groups 1 to maxGroups and stores each button's type from the
	 * device's masks: a clear toggle bit is toggle (0), else the on/off bit picks always on (1) or
	 * always off (2). A keypad with no configured groups yet gets maxGroups. Returns true if
	 * anything changed.
	 */
	public static boolean setupKeypadGroups(int toggleFlags, int onOffFlags, Device device, int maxGroups) {
		boolean changed = false;
		// This runs before the loop because getKeypadDefaultGroupName reads configuredGroups to
		// choose the 6- or 8-button names. A count already set is kept, even if it differs from
		// maxGroups.
		if (device.configuredGroups == 0) {
			device.configuredGroups = maxGroups;
			changed = true;
		}
		for (int groupNum = 1; groupNum <= maxGroups; groupNum++) {
			DeviceGroup group = device.getDeviceGroup(groupNum);
			if (group == null) {
				group = device.addGroup(groupNum);
				group.groupName = getKeypadDefaultGroupName(device, groupNum);
				changed = true;
			}
			int bit = 1 << (groupNum - 1);
			// Group 3 with toggleFlags 0x04 and onOffFlags 0x04 gives 1 (always on); with
			// toggleFlags 0 it gives 0 (toggle).
			int state = ((toggleFlags & bit) == 0) ? 0 : (((onOffFlags & bit) != 0) ? 1 : 2);
			if (group.groupState != state) {
				group.groupState = state;
				changed = true;
			}
		}
		return changed;
	}
}
