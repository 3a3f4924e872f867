package com.ixmelix;

/**
 * One Insteon command for a device and, once SmartLincManager.sendCommand returns, its results.
 */
public class CommandInfo {
	public IxmelixCommand command;
	// 6 hex digits without dots (or an X10 code such as "A1")
	public String deviceID;
	// hex text sent after the command bytes
	public String param;

	public boolean succeeded;
	public boolean cmdRetried;
	public int result1;
	public int result2;
	public int result3;
	public int result4;
	public int result5;
	public String result1Text;
	public String result2Text;
	public String result3Text;
	// D1..D14 of an extended (0251) reply, 28 hex characters
	public String userdata;
	// pause after the command when sent by SendCommandTask
	public int sleepMili;

	public CommandInfo(IxmelixCommand command) {
		this(command, "", "");
	}

	public CommandInfo(IxmelixCommand command, String deviceID) {
		this(command, deviceID, "");
	}

	public CommandInfo(IxmelixCommand command, String deviceID, int param) {
		// Formatted as upper-case hex, at least two digits: 10 becomes "0A", 255 "FF".
		this(command, deviceID, String.format("%02X", param));
	}

	public CommandInfo(IxmelixCommand command, String deviceID, String param) {
		this.command = command;
		// "1A.2B.3C" becomes "1A2B3C"; a null ID stays null.
		this.deviceID = (deviceID == null) ? null : deviceID.replace(".", "").toUpperCase();
		this.param = param;
	}

	/**
	 * The first command byte (cmd1) as 2 hex characters.
	 */
	public String getCommand1() {
		String value = command.getValue();
		// Longer command values carry cmd2 after cmd1, so only the first two characters are kept.
		return (value.length() > 2) ? value.substring(0, 2) : value;
	}

	/**
	 * User data byte Dn (n counted from 1) as 2 hex characters.
	 */
	public String getUserDataString(int n) {
		// D1 is characters 0-1 and D14 characters 26-27; userdata must be set first.
		return userdata.substring((n - 1) * 2, n * 2);
	}

	public int getUserDataValue(int n) {
		return Integer.parseInt(getUserDataString(n), 16);
	}
}
