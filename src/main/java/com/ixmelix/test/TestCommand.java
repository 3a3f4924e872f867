/*
 * Prints sample hub request URLs and decodes sample hub responses to the console. main runs each
 * demo in a fixed order: it builds a string for every IxmelixCommand, prints a scene URL, decodes
 * alert status bytes, builds and parses the thermostat info and cool-point exchanges, shows a
 * checksum, and finally prints the buffer-clear URL. The thermostat demos search fixed response
 * strings with regular expressions built from the device ID, then read fields by character offset.
 * The only state the methods share is the static hub address placed in front of every printed URL.
 */
package com.ixmelix.test;

import com.ixmelix.CommandInfo;
import com.ixmelix.IxmelixCommand;
import com.ixmelix.SmartLincManager;
import com.ixmelix.ThermostatMode;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestCommand {
	/**
	 * Base URL placed in front of every URL printed here. It ends with a slash, so each path
	 * appended to it starts without one.
	 */
	public static String hubAddress = "http://10.0.1.41:25105/";
	public static String sampleCameraObject = "{\"CameraName\""
			+ " : \"Anonymous\",\"CameraID\" : 4270,\"Creds\" : "
			+ "\"admin:admin\",\"Url\" : \"http://10.0.1.2:25106/"
			+ "videostream.cgi\",\"HouseID\" : 8182,\"Icon\" : 25"
			+ ",\"Model\" : 75790,\"Favorite\" : true}";
	/**
	 * Bit masks that showAlertStatus tests against one status byte. Bit 0x08 has no mask and is
	 * ignored.
	 */
	public static final int ACTIVE_FLAG = 0x01;
	public static final int ON_FLAG = 0x02;
	public static final int OFF_FLAG = 0x04;
	public static final int USED_FLAG = 0x10;
	public static final int ALERT_FLAG = 0x20;
	private static final int MAX_PAGES = 16;
	private static final int MAX_ITEMS_PER_PAGE = 16;

	/**
	 * printCommands catches its own errors, so a failure while building commands is printed and
	 * the later demos still run.
	 */
	public static void main(String[] args) {
		try {
			printCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println("\nExample Add b.xml");
		printBXmlUrl();

		System.out.println("\nExample Alert Status 0x38");
		showAlertStatus(0x38);
		System.out.println("\nExample Alert Status 0x3D");
		showAlertStatus(0x3D);
		System.out.println("\nExample Alert Status 0x3B");
		showAlertStatus(0x3B);
		System.out.println("\n\nGet Thermostat Info Example");
		getThermostatInfo();
		
		System.out.println("\n\nSet Thermostat Cool Point Example");
		setThermostatCoolPoint();
		System.out.println("\nExample Checksum");
		System.out.println("cmd1 = " + 0x15 + " cmd2 = " + 0x1C);
		// For 0x15 and 0x1C the sum is 0x31, so the printed checksum is 0x100 - 0x31 = CF.
		System.out.println("Checksum:" + String.format("%02X", 
			calculateCheckSum(0x15,0x1C)));
		clearBuffStatus();
	}
	
	/**
	 * Builds the query for scene 1 from local sample values, joining fields with '=' in a fixed
	 * order; moving a step changes which field each value lands in.
	 */
	public static void printBXmlUrl() {
		int scene = 1;
		int j;
		String scene_name = "Dimmer Switch1";
		String name;
		String on_time = "00:00";
		String off_time = "00:00";
		int days = 0;

		boolean on = true; // for test
		boolean off = true;

		boolean isEnabled = true;
		boolean log_on_event = false;
		boolean log_off_event = false;
		String device = "195183";
		String off_param = "01";

		final StringBuilder bLineSelect = new StringBuilder();
		// The device ID followed by the off parameter rewritten as two uppercase hex digits:
		// "195183" + "01" gives "19518301".
		bLineSelect.append(String.format("%s%02X", device, Integer.parseInt(off_param, 16)));

		final StringBuilder strBuild = new StringBuilder();
		strBuild.append("2?S"+scene+"=");
		name = scene_name;
		// In the else branch spaces are stripped, so "Dimmer Switch1" is written as
		// "DimmerSwitch1".
		if(name == "-")
			strBuild.append("-=2=f=");
		else
			strBuild.append(name.replaceAll(" ","")+"=2=t=");
		strBuild.append(on_time);
		strBuild.append("=ff=");
		strBuild.append(off_time);
		strBuild.append("=ff=");
		// Bits 1 through 6 of days give six t/f flags in that order, and bit 0, tagged Sunday, is
		// written after them. With days at 0, all seven flags are "f=".
		for (j=1; j <7; j++) {
			if((((int) Math.pow(2.0, j)) & days)== 0) {
				strBuild.append("f=");
			} else {
				strBuild.append("t=");
			}
		}
		if((((int) Math.pow(2.0, 0)) & days)== 0)		//Sunday
			strBuild.append("f=");
		else 
			strBuild.append("t=");
		// Both on and isEnabled write "f" when true and "t" when false.
		if(on) 
			strBuild.append("f=");
		else 
			strBuild.append("t=");

		if (isEnabled) {
			strBuild.append("f");
		} else {
			strBuild.append("t");
		}

		if(off) 
			strBuild.append("=");
		else 
			strBuild.append("=");
		strBuild.append("f=");
		strBuild.append("f=");
		strBuild.append(bLineSelect.toString());
		strBuild.append("=t=f");
		// The two log flags end the query as digits, giving "00" here.
		strBuild.append(log_on_event ? 1 : 0);
		strBuild.append(log_off_event ? 1 : 0);

		System.out.println(hubAddress + strBuild.toString());
	}
	
	/**
	 * Decodes one status byte into five booleans. For 0x38 only Used and Alerts Enabled are true.
	 * For 0x3D, Active, Off, Used and Alerts Enabled are true. For 0x3B, Active, On, Used and
	 * Alerts Enabled are true.
	 */
	public static void showAlertStatus(int nTemp) {
		boolean bIsActive, bIsLightOn, bIsLightOff, bIsUsed, bIsOn;
		if ((nTemp & ACTIVE_FLAG) == 0) {
			bIsActive = false;
		} else {
			bIsActive = true;
		}

		if ((nTemp & ON_FLAG) == 0) {
			bIsLightOn = false;
		} else {
			bIsLightOn = true;
		}

		if ((nTemp & OFF_FLAG) == 0) {
			bIsLightOff = false;
		} else {
			bIsLightOff = true;
		}

		if ((nTemp & USED_FLAG) == 0) {
			bIsUsed = false;
		} else {
			bIsUsed = true;
		}

		if ((nTemp & ALERT_FLAG) == 0) {
			bIsOn = false;
		} else {
			bIsOn = true;
		}

		System.out.println("Active: " + bIsActive);
		System.out.println("On: " + bIsLightOn);
		System.out.println("Off: " + bIsLightOff);
		System.out.println("Used: " + bIsUsed);
		System.out.println("Alerts Enabled: " + bIsOn);
	}
	
	/**
	 * Tries to build a command string for every IxmelixCommand value against device "195183" with
	 * a default param of "FF". It prints one line per command, tagged with the param that worked.
	 */
	public static void printCommands() {
		SmartLincManager.getInstance();
		IxmelixCommand[] cmds = IxmelixCommand.values();
		System.out.println("Command Count: " + cmds.length);
		try {
			for (IxmelixCommand cmd : cmds) {
				CommandInfo cmdInfo = new CommandInfo(cmd, "195183", "FF");

				// These commands start with param "01" instead of the default "FF".
				if (cmd == IxmelixCommand.DeviceExtendedEnterLinkingModeWithGroup
					|| cmd == IxmelixCommand.DeviceExtendedEnterUnlinkingModeWithGroup
					|| cmd == IxmelixCommand.DeviceEnterUnlinkingModeWithGroup
					|| cmd == IxmelixCommand.DeviceEnterUnlinkingMode) {
					cmdInfo.param = "01";
				} else if (cmd == IxmelixCommand.DeviceExitLinkingMode) {
					// cmd1 is the first two hex characters of the command value. cmd2 is fixed at
					// 0x00 and the 0xFF data byte is included so the checksum matches the bytes in
					// the URL below.
					int cmd1 = Integer.parseInt(cmdInfo.command.getValue()
						.substring(0, 2), 16);
					int cmd2 = 0x00;
					int nCheckSum = calculateCheckSum(cmd1, cmd2, 0xFF);
					// The raw extended-command URL is printed here, and the loop moves on, so this
					// command never reaches the builders below.
					System.out.println(hubAddress + "3?0262" + cmdInfo.deviceID
						+ "1F0800FF0000000000000000000000000000"
						+ String.format("%02X", nCheckSum) + "=I=3" + " - "
						+ cmd.getName());
					continue;
				} else if (cmd == IxmelixCommand.MotionSensorProperties
					|| cmd == IxmelixCommand.IOLincGetDelay
					|| cmd == IxmelixCommand.IOLincSetDelay) {
					cmdInfo.param = "FFFF";
				} else if (cmd == IxmelixCommand.HubAddRawDevice
					|| cmd == IxmelixCommand.HubAddRawScene) {
					// %X renders 0xff00 as "FF00", followed by the literal "A2" and then "01",
					// giving "FF00A201".
					cmdInfo.param = String.format("%XA2%02X", 0xff00, 0x01);
				} else if (cmd == IxmelixCommand.ExtendedSet) {
					// Three bytes, giving "010101".
					cmdInfo.param = String.format("%02X%02X%02X", 0x01, 0x01, 0x01);
				}

				try {
					if (useXml(cmdInfo)) {
						buildXmlCommandString(cmdInfo);
						System.out.println("No Error" + " - " + cmd.getName());
					} else {
						SmartLincManager.buildCommandString(cmdInfo);
						System.out.println("No Error" + " - " + cmd.getName());
					}
				} catch (StringIndexOutOfBoundsException ex) {
					cmdInfo.param = "FFFF";
					if (useXml(cmdInfo)) {
						buildXmlCommandString(cmdInfo);
						System.out.println("length 4" + " - " + cmd.getName());
					} else {
						SmartLincManager.buildCommandString(cmdInfo);
						System.out.println("length 4" + " - " + cmd.getName());
					}
				} catch (NumberFormatException ex) {
					cmdInfo.param = "01";
					if (useXml(cmdInfo)) {
						buildXmlCommandString(cmdInfo);
						System.out.println("01" + " - " + cmd.getName());
					} else {
						SmartLincManager.buildCommandString(cmdInfo);
						System.out.println("01" + " - " + cmd.getName());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Only two-character command values get a suffix; longer values are used unchanged. The result
	 * is "sx.xml?", the device ID, "=", then the command.
	 */
	public static String buildXmlCommandString(CommandInfo cmdInfo) {
		String devCmd = cmdInfo.command.getValue();

		int nRamp = 0;
		int nLevel = 0;

		if (devCmd.length() == 2) {
			if (cmdInfo.command == IxmelixCommand.GetSensorOnLevel
				|| cmdInfo.command == IxmelixCommand.GetKeypadLEDStatus) {
				devCmd += "01";
			} else {
				if (cmdInfo.command == IxmelixCommand.TurnOn) {
					// TurnOn and SetOnLevel append param as given, so with param "FF" the command
					// value gains "FF".
					devCmd += cmdInfo.param;
				} else if (cmdInfo.command == IxmelixCommand.SetOnLevel) {
					devCmd += cmdInfo.param;
				} else if (cmdInfo.command == IxmelixCommand.GetOnLevel) {
					devCmd += "02";
				} else if (cmdInfo.command == IxmelixCommand.SetOnLevelWithRamp) {
					// Param needs four hex characters: a ramp byte, then a level byte. For "02FF",
					// ramp 2 becomes (2<<1)+1 = 5, and level 0xFF becomes 0xFF0>>4 = 0xFF, masked
					// to 0xF0. That gives 0xF5, appended as "F5". The shift binds tighter than the
					// mask.
					nRamp = Integer.parseInt(cmdInfo.param.substring(0, 2), 16);
					nLevel = Integer.parseInt(cmdInfo.param.substring(2, 4), 16);
					nRamp = ((nRamp << 1) + 1) & 0xF;
					nLevel = (nLevel * 0x10) >> 4 & 0xF0;
					nRamp |= nLevel;
					devCmd += String.format("%02X", nRamp);
				} else {
					devCmd += "00";
				}
			}
		}

		String strReturn = String.format("sx.xml?%s=%s", cmdInfo.deviceID, devCmd);

		return strReturn;
	}

	/**
	 * True for the listed commands, which printCommands sends to buildXmlCommandString; every
	 * other command goes to SmartLincManager.buildCommandString.
	 */
	public static boolean useXml(CommandInfo cmdInfo) {
		IxmelixCommand cmd = cmdInfo.command;

		boolean rt = false;

		if (cmd == IxmelixCommand.PingExtNoPlmRetry
			|| cmd == IxmelixCommand.PingExtWithPlmRetry) {

		}

		rt = (cmd == IxmelixCommand.GetOnLevel
			|| cmd == IxmelixCommand.GetKeypadLEDStatus
			|| cmd == IxmelixCommand.GetSensorOnLevel
			|| cmd == IxmelixCommand.GetIOLincSensorStatus
			|| cmd == IxmelixCommand.TurnOn
			|| cmd == IxmelixCommand.TurnOnFast
			|| cmd == IxmelixCommand.TurnOff
			|| cmd == IxmelixCommand.TurnOffFast
			|| cmd == IxmelixCommand.SetOnLevel
			|| cmd == IxmelixCommand.Bright
			|| cmd == IxmelixCommand.Dim
			|| cmd == IxmelixCommand.StartBright
			|| cmd == IxmelixCommand.StartDim
			|| cmd == IxmelixCommand.StopRamping
			|| cmd == IxmelixCommand.DeviceCommandType
			|| cmd == IxmelixCommand.EngineVersion
			|| cmd == IxmelixCommand.IOLincProperties
			|| cmd == IxmelixCommand.SetOnLevelWithRamp
			|| cmd == IxmelixCommand.GetOpFlags);

		return rt;
	}
	
	/**
	 * Prints the request URL, then parses a fixed sample buffer as the hub's buffer contents.
	 */
	public static void getThermostatInfo(){
		String deviceID = "1D6D6E";
		CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.GetThermostatInfo,
			deviceID);
		SmartLincManager.getInstance();
		try {
		
			System.out.println("\nSend Hub Get Thermostat Info Command URL");
			System.out.println(hubAddress +
				SmartLincManager.buildCommandString(cmdInfo) + " - "
				+ IxmelixCommand.GetThermostatInfo.getName());
			String buffer = "31513B0103E43A644E000000000000000000000092960602"
				+ "501D6D6E1E91B4272E0202511D6D6E1E91B4122E0201010C2E01";
			System.out.println("buffstatus.xml: " + buffer);
			// A match is "0251", the six-character device ID, then 40 hex characters, 50
			// characters in all.
			String DIRECT_ACK_REGEX_TEMP = "0251"
				+ cmdInfo.deviceID + "[0-9A-F-a-f]{40}";
			Pattern regexPattern = Pattern.compile(DIRECT_ACK_REGEX_TEMP);
			// Searching the buffer joined to itself lets a response that starts near the end of
			// the buffer run on into its start and still be found.
			Matcher matchPattern = regexPattern.matcher(buffer + buffer);
			boolean matchFound = matchPattern.find();
			if (!matchFound) {
				System.out.println("buffstatus.xml Does Not Contain Thermostat Response");
			}else {
				String result = matchPattern.group();
				// Fields are two-hex-character bytes read in sequence from offset 24 of the match.
				// The last one, heatPoint, ends at offset 46, which is the minimum length checked
				// above.
				int cur = 24;
				if (result.length() < 46) {
					System.out.println("buffstatus.xml Does Not Contain Complete Thermostat Response");
				} else {
					System.out.println("Regex: " + regexPattern.pattern());
					System.out.println("Parsed Result: " + result);
					
					int heatHumidityLimit = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int coolHumidityLimit = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int fanMode = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int coolTemp = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int tempFormat = Integer.parseInt(result.substring(cur, cur + 2),16);							
					// The high nibble is the system mode, and the low nibble replaces the fanMode
					// read earlier. For example, 0x31 gives mode 3 (Cool) and fan 1 (Always).
					int sysMode = (tempFormat & 0xF0) >> 4;
					fanMode = (tempFormat & 0x0F);
					
					// Raw modes 1 and 4 both map to Auto, and any value above 4 maps to Unknown.
					// The mapped value is turned back into a ThermostatMode for display.
					switch (sysMode) {
							case 0x00:
								sysMode = ThermostatMode.Off.getModeValue();
								break;
							case 0x01:
							case 0x04:
								sysMode = ThermostatMode.Auto.getModeValue();
								break;
							case 0x02:
								sysMode = ThermostatMode.Heat.getModeValue();
								break;
							case 0x03:
								sysMode = ThermostatMode.Cool.getModeValue();
								break;
							default:
								sysMode = ThermostatMode.Unknown.getModeValue();
								break;
						}
					cur += 2;
					int coolPoint = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int humidity = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int nTemp1 = Integer.parseInt(result.substring(cur, cur + 2), 16);
					cur += 2;
					int nTemp2 = Integer.parseInt(result.substring(cur,cur + 2), 16);
					// Two bytes scaled by 0.1. With nTemp1 0 and nTemp2 0xDC (220) this gives 22.0
					// C, printed as floor(22.0*1.8 + 32 + 0.5) = floor(72.1) = 72 F. Adding 0.5
					// before the floor rounds to the nearest degree.
					double dTemperatureC = (nTemp1 * 255 + nTemp2)*.1;
					cur += 2;
					int tempStatus = Integer.parseInt(result.substring(cur, cur + 2),16);						
					// Fahrenheit when bit 0x08 of the status byte is clear.
					boolean isFahrenheit = ((tempStatus & 0x08) == 0);
					cur += 2;
					int heatPoint = Integer.parseInt(result.substring(cur, cur + 2), 16);
					System.out.println("\nSystem Mode: " + ThermostatMode.getMode(sysMode).getModeDisplay());
					if (fanMode == 0x00) {
							System.out.println("Fan Mode: Auto");
					} else {
							System.out.println("Fan Mode: Always");
					}
					System.out.println ("Cool Point: " + coolPoint);
					System.out.println ("Heat Point: " + heatPoint);
					System.out.println ("Temperature Celcius: " + dTemperatureC);
					System.out.println ("Temperature Fahrenheit: " +
						(int) Math.floor(dTemperatureC * 1.8 + 32 + 0.5));
					System.out.println ("Humidity : "+humidity);
					System.out.println ("Fahrenheit: "+isFahrenheit);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the set-cool-point command with argument 0xAE, prints its URL, then looks for the
	 * device's acknowledgement in a sample buffer.
	 */
	public static void setThermostatCoolPoint(){
		String deviceID = "1D6D6E";
		CommandInfo cmdInfo = new CommandInfo(IxmelixCommand.SetThermostatCoolPoint,
			deviceID, 0xAE);
		SmartLincManager.getInstance();
		try {
			System.out.println("\nSend Hub Set Cool Point Command URL");
			System.out.println(hubAddress +
					SmartLincManager.buildCommandString(cmdInfo).toUpperCase()
					+ " - " + IxmelixCommand.SetThermostatCoolPoint.getName());
			String buffer = "02621D6D6E1F6CAE00000000000000000000000000E60602501D6D6E1E91B4276CAE00000000000000000000000000000000";
			System.out.println("buffstatus.xml: " + buffer);
			// Requires "0250", the device ID, six hex characters, a byte whose first hex digit is
			// 2, the command value, and one more byte. CASE_INSENSITIVE lets hex digits of either
			// case match.
			String DIRECT_ACK_REGEX_TEMP = "0250"+cmdInfo.deviceID+"[0-9A-Fa-f]{6}2[0-9A-Fa-f]{1}"+cmdInfo.command.getValue()+"[0-9A-Fa-f]{2}";
			Pattern regexPattern = Pattern.compile(DIRECT_ACK_REGEX_TEMP, Pattern.CASE_INSENSITIVE);
			// Doubled for the same reason as in getThermostatInfo, so a match that runs past the
			// end of the buffer into its start is still found.
			Matcher matchPattern = regexPattern.matcher(buffer + buffer);
			System.out.println("Regex: " + regexPattern.pattern());
			boolean matchFound = matchPattern.find();
			if (!matchFound) {
				System.out.println("buffstatus.xml Does Not Contain Thermostat Response");
			}else{
				System.out.println("Parsed Result: " + matchPattern.group());
				System.out.println("Command Sucessful, Now Send 'Get Thermostat Info' Command");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sums all bytes, keeps the low eight bits and returns their two's complement, so the params
	 * plus the checksum add up to a multiple of 256. With no arguments it returns 0.
	 */
	public static int calculateCheckSum( int... params){
		int nCommandTotal = 0;
		for (int nByte : params) {
			nCommandTotal += nByte;
		}
		nCommandTotal = nCommandTotal & 0xFF;
		return (~nCommandTotal +1)& 0xFF;
	}
	
	/**
	 * Prints, without sending, the URL labelled as clearing buffstatus.xml.
	 */
	public static void clearBuffStatus(){
		System.out.println("\nClear buffstatus.xml");
		System.out.println(hubAddress + "1?XB=M=1");
	}
}
