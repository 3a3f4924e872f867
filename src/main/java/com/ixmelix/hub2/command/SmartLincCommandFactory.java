/*
 * Builds device, scene, schedule, time and Sonos commands for home hubs and sends them
 * synchronously, returning the hub's response or a value derived from it. Houses with hubType
 * above 1 get Hub2Command objects with string parameters, sent through the PubNubHelper singleton
 * (or IFHSmartLincComms for standard and extended device commands); other houses get text web
 * commands or pages through the SmartLincManager singleton. Hub time setup first asks a cloud
 * solar service for DST and offset data using the Account singleton's credentials, then forwards
 * the result to the hub. The class keeps no state of its own, and several calls block the caller
 * with sleeps or retries, so they belong off the UI thread.
 */
package com.ixmelix.hub2.command;

import android.location.Location;
import android.util.Log;

import com.ixmelix.CommException;
import com.ixmelix.Const;
import com.ixmelix.DeviceStatus.DeviceStatusItem;
import com.ixmelix.DeviceStatus.DeviceStatusReader;
import com.ixmelix.IxmelixService.Account;
import com.ixmelix.IxmelixService.Credentials;
import com.ixmelix.IxmelixService.Device;
import com.ixmelix.IxmelixService.House;
import com.ixmelix.IxmelixService.Scene;
import com.ixmelix.SmartLincManager;
import com.ixmelix.comm.HttpUtil;
import com.ixmelix.hub2.bean.Hub2Command;
import com.ixmelix.hub2.bean.Hub2Command.Cmd;
import com.ixmelix.hub2.bean.Hub2Response;
import com.ixmelix.hub2.bean.response.Hub2BuffStatusResponse;
import com.ixmelix.hub2.bean.response.Hub2LinkstatusEntity;
import com.ixmelix.hub2.bean.response.Hub2RawMessageResponse;
import com.ixmelix.hub2.bean.response.Hub2StandCommandResponse;
import com.ixmelix.hub2.bean.response.Hub2SunsetSunriseResponse;
import com.ixmelix.hub2.bean.response.Hub2TimeInfoResponse;
import com.ixmelix.hub2.bean.response.Hub2UpdateConfigItem;
import com.ixmelix.hub2.status.IDeviceStatusReader;
import com.ixmelix.hub2.status.IFHHubTwoDeviceStatusReader;
import com.ixmelix.hub2.util.PubNubHelper;
import com.ixmelix.hub2.util.StringUtil;
import com.ixmelix.ui.LoginActivity;
import com.ixmelix.util.CommonUtils;
import com.ixmelix.util.HubSunRiseSunSetUtil;
import com.jallevan.sdk.UtilLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixmelix.ItemType;
public class SmartLincCommandFactory {

	private static final String TAG = SmartLincCommandFactory.class.getName();
	private static final String UTF8 = "UTF-8";
	private static final String userAgent = "IxmelixAndroid/1.0";

	/**
	 * All members are static, and the private constructor keeps the class from being instantiated.
	 */
	private SmartLincCommandFactory() {
	}

	public static String sendStandCommand(String deviceID, int cmd1, int cmd2) {
		// Dots are stripped from the id before sending, so "1A.2B.3C" becomes "1A2B3C"; the same
		// is done for the extended commands below.
		deviceID = deviceID.replace(".", "");
		Hub2Command hub2Cmd = new Hub2Command(deviceID, Cmd.StandCmd, cmd1, cmd2);
		Log.d(TAG, "Stand Cmd: " + deviceID + ", " + cmd1 + ", " + cmd2);
		Hub2StandCommandResponse response = (Hub2StandCommandResponse) IFHSmartLincComms.sendCommand(hub2Cmd);
		String result;
		// A missing response and a response with no R value both yield the empty string, so
		// callers never receive null from this method.
		if (response == null) {
			result = "";
		} else {
			result = response.getR();
			if (result == null) {
				result = "";
			}
		}
		return result;
	}

	/**
	 * Sends an extended command whose payload goes in the "d" parameter; it differs from
	 * sendExCommand only in using Cmd.Exw instead of Cmd.Ex.
	 */
	public static Hub2StandCommandResponse sendExwCommand(String deviceID, int cmd1, int cmd2, String d) {
		deviceID = deviceID.replace(".", "");
		Hub2Command hub2Cmd = new Hub2Command(deviceID, Cmd.Exw, cmd1, cmd2);
		Map<String, String> params = new HashMap<String, String>();
		params.put("d", d);
		hub2Cmd.setParams(params);
		return (Hub2StandCommandResponse) IFHSmartLincComms.sendCommand(hub2Cmd);
	}

	public static Hub2StandCommandResponse sendExCommand(String deviceID, int cmd1, int cmd2, String d) {
		deviceID = deviceID.replace(".", "");
		Hub2Command hub2Cmd = new Hub2Command(deviceID, Cmd.Ex, cmd1, cmd2);
		Map<String, String> params = new HashMap<String, String>();
		params.put("d", d);
		hub2Cmd.setParams(params);
		return (Hub2StandCommandResponse) IFHSmartLincComms.sendCommand(hub2Cmd);
	}

	public static String getBuffStatus() {
		Hub2Command hub2Cmd = new Hub2Command(Cmd.GetBuff);
		Hub2BuffStatusResponse response = (Hub2BuffStatusResponse) PubNubHelper.getInstance().sendSync(hub2Cmd);
		return response.getBuff();
	}

	/**
	 * Uses the location held statically by LoginActivity, which can be null; the two-argument
	 * overload then logs an error and returns null.
	 */
	public static Hub2Response setInitialHubTime(House house) {
		return setInitialHubTime(house, LoginActivity.location);
	}

	public static Hub2Response setInitialHubTime(House house, Location location) {
		Hub2Response response = null;
		if (location == null || house == null) {
			Log.e(TAG, "Can not get current location");
		} else {
			try {
				JSONArray arr = getSunriseSunset(location);
				// Only the first element of the solar service's array is read, and the command is
				// sent only when that array is non-empty and the PubNubHelper instance exists.
				if (arr != null && arr.length() > 0 && PubNubHelper.getInstance() != null) {
					Hub2Command hub2Cmd = new Hub2Command(Cmd.SetHubTime);
					String dststart = arr.getJSONObject(0).getString("DSTStart");
					String dstend = arr.getJSONObject(0).getString("DSTEnd");
					String offset = arr.getJSONObject(0).getString("UTCOffset");
					hub2Cmd.getParams().put("offset", offset);
					// DST is reported as "0" only when both the start and the end are empty; if
					// either one is present the hub receives "1".
					hub2Cmd.getParams().put("dst", StringUtil.isEmpty(dststart) && StringUtil.isEmpty(dstend) ? "0" : "1");
					hub2Cmd.getParams().put("dststart", StringUtil.isEmpty(dststart) ? "" : getFormatString(dststart));
					hub2Cmd.getParams().put("dstend", StringUtil.isEmpty(dstend) ? "" : getFormatString(dstend));
					response = PubNubHelper.getInstance().sendSync(hub2Cmd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Unlike setInitialHubTime, this takes the offset and DST dates from the caller rather than
	 * from the solar service, and the dst flag follows bObserveDST instead of whether the dates
	 * are empty.
	 */
	public static Hub2Response updateHubTimeDST(House house, String dststart, String dstend, String offset,
			boolean bObserveDST) {
		Hub2Response response = null;
		if (house == null) {
			Log.e(TAG, "Can not get current location");
		} else {
			try {
				{
					Hub2Command hub2Cmd = new Hub2Command(Cmd.SetHubTime);
					hub2Cmd.getParams().put("offset", offset);
					hub2Cmd.getParams().put("dst", bObserveDST ? "1" : "0");
					hub2Cmd.getParams().put("dststart", StringUtil.isEmpty(dststart) ? "" : getFormatString(dststart));
					hub2Cmd.getParams().put("dstend", StringUtil.isEmpty(dstend) ? "" : getFormatString(dstend));
					response = PubNubHelper.getInstance().sendSync(hub2Cmd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}

	/**
	 * Converts a dash-separated value into "month/day" form: one part is kept as is, "3-10" gives
	 * "3/10", and for "1-2-3" the first part is dropped, giving "2/3". Four or more parts give the
	 * empty string, and null input returns null.
	 */
	private static String getFormatString(String tem) {
		if (tem != null) {
			String[] temp = tem.split("-");
			System.out.println(temp.length);
			StringBuffer formatString = new StringBuffer();
			if (temp.length > 0) {
				switch (temp.length) {
				case 1:
					formatString.append(temp[0]);
					break;
				case 2:
					formatString.append(formatString(temp[0], temp[1]));
					break;
				case 3:
					formatString.append(formatString(temp[1], temp[2]));
					break;
				}
			}
			return formatString.toString();
		} else {
			return null;
		}

	}

	private static String formatString(String month, String day) {
		return String.format("%s/%s", month, day);
	}

	/**
	 * Posts the latitude and longitude as a JSON object to the cloud solar endpoint and parses the
	 * reply as a JSON array. Any exception, including a reply that is not an array, returns null.
	 */
	private static JSONArray getSunriseSunset(Location location) {
		JSONArray array;
		try {
			final String uri = Const.BASE_URL + "api-usr/SolarService/GetSunriseSunset";
			// A TreeMap keeps the JSON keys in sorted order, Latitude before Longitude.
			TreeMap<String, Object> params = new TreeMap<String, Object>();
			params.put("Latitude", location.getLatitude());
			params.put("Longitude", location.getLongitude());
			JSONObject data = new JSONObject(params);
			String result = postRequest(uri, data, Account.getInstance().credentials);
			UtilLog.d("getSunriseSunset result=" + result);
			array = new JSONArray(result);

		} catch (Exception e) {
			e.printStackTrace();
			array = null;
		}
		return array;
	}

	/**
	 * A null house yields no reader; a hubType above 1 selects the hub-two reader, and every other
	 * value selects the classic reader.
	 */
	public static IDeviceStatusReader getDeviceStatusReader(House house) {
		IDeviceStatusReader statusReader = null;
		if (house == null) {
			statusReader = null;
		} else if (house.hubType > 1) {
			statusReader = new IFHHubTwoDeviceStatusReader();
		} else {
			statusReader = new DeviceStatusReader();
		}
		return statusReader;
	}

	public static String getDeviceIdFromLinkStatus(House house) throws CommException {
		return getDeviceIdFromLinkStatus(house, 1);
	}

	/**
	 * For hub-two houses the retry count is remapped: 1 or less becomes 15 attempts and 2 becomes
	 * a single attempt, while other values pass through unchanged. Classic hubs use the given
	 * count as is.
	 */
	public static String getDeviceIdFromLinkStatus(House house, int _maxRetryCount) throws CommException {
		int maxRetryCount = _maxRetryCount;
		if (house.hubType > 1 && maxRetryCount <= 1) {
			maxRetryCount = 15;
		} else if (house.hubType > 1 && maxRetryCount == 2) {
			maxRetryCount = 1;
		}
		String deviceID = null;
		int count = 0;

		do {
			// The one-second pause comes only between attempts, so with 15 attempts the method can
			// sleep about 14 seconds before it gives up.
			if (count > 0) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			count++;
			if (house.hubType > 1) {
				Hub2Command linkStatus = new Hub2Command(Cmd.IFHGetLinkStatusCommand);
				Hub2LinkstatusEntity linkstatusEntity = (Hub2LinkstatusEntity) PubNubHelper.getInstance().sendSync(linkStatus);
				// Only a non-empty id from the hub replaces deviceID, and its dots are removed.
				if (!StringUtil.isEmpty(linkstatusEntity.getId())) {
					deviceID = linkstatusEntity.getId().replaceAll("\\.", "");
				}
			} else {
				// Classic hubs serve the link status as an XML page, and the id is extracted from
				// that text.
				String linkXml = SmartLincManager.getSmartLincPage(house.IP, house.port, house.authentication,
						"Linkstatus.xml", 2, 30000);
				if (linkXml != null) {
					Log.d("getSmartlinkPage ", "reponse: " + linkXml);
					deviceID = CommonUtils.extractIID(linkXml);
				}
			}
			// A null id or "000000" is treated as no device, so the loop keeps retrying and, if
			// every attempt fails, the method returns the empty string.
			if (deviceID == null || "000000".equals(deviceID)) {
				deviceID = "";
			}
			Log.w(TAG, "deviceID, " + deviceID);
		} while (StringUtil.isEmpty(deviceID) && count < maxRetryCount);

		return deviceID;

	}

	private static String postRequest(String uri, JSONObject content, Credentials credentials) throws JSONException,
			IOException {

		// Sends a POST with the JSON body and the account's credentials and returns the response
		// body as text.
		return HttpUtil.sendRequestCWS("POST", uri, credentials, null, null, content);
	}

	public static boolean setBXMLMessageForGroup(int group, String bID, String value) {
		Hub2Command hub2Cmd = new Hub2Command(Cmd.SetBXML);
		// The group is sent as four hex digits, so 10 becomes "000A", unlike the two-digit groups
		// used by the link and group commands.
		hub2Cmd.getParams().put("grp", String.format("%04X", group));
		hub2Cmd.getParams().put("val", value);
		hub2Cmd.getParams().put("id", bID);
		Hub2Response response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		return response != null && response.isSuccessed();
	}

	public static void exitLinkMode(House house) throws CommException {
		if (house != null) {
			if (house.hubType > 1) {
				Hub2Command eixtLinkMode = new Hub2Command(Cmd.ExitLinkingMode);
				// On hub-two houses nothing is sent when the PubNubHelper instance is null;
				// classic hubs instead get two web commands, in this order.
				if (PubNubHelper.getInstance() != null) {
					PubNubHelper.getInstance().sendSync(eixtLinkMode);
				}
			} else {
				SmartLincManager.getInstance().sendWebCommand(house, "0?08=I=0", "");
				SmartLincManager.getInstance().sendWebCommand(house, "0?0801=I=0", "");
			}
		}
	}

	/**
	 * The group goes to the web command and to the Hub 2 command as two hex digits, as in
	 * unlinking; for example 10 becomes "0A".
	 */
	public static void enterLinkMode(House house, int groupID) throws CommException {
		if (house != null) {
			String group = String.format("%02X", groupID);
			if (house.hubType > 1) {
				Map<String, String> mMap = new HashMap<String, String>();
				// "as_c" is "1" when a group is given and "0" in the overload without a group.
				mMap.put("as_c", "1");
				mMap.put("grp", String.format("%02X", groupID));
				Hub2Command enterLinkMode = new Hub2Command(Cmd.EnterLinkingMode, mMap);
				// call enter link mode
				Hub2Response mHub2Response = PubNubHelper.getInstance().sendSync(enterLinkMode);
				Log.d("Enter Linking Mode:", "#########" + mHub2Response.isSuccessed());
			} else {
				// On classic hubs the hex group is embedded in the web command, so group 1 sends
				// "0?0901=I=0".
				SmartLincManager.getInstance().sendWebCommand(house, "0?09" + group + "=I=0", "");
			}
		}

	}

	/**
	 * This overload takes no group; its classic web command is the same one enterLinkMode(house,
	 * 0) would send.
	 */
	public static void enterLinkMode(House house) throws CommException {
			if (house.hubType > 1) {
				Map<String, String> mMap = new HashMap<String, String>();
				mMap.put("as_c", "0");
				Hub2Command enterLinkMode = new Hub2Command(Cmd.EnterLinkingMode, mMap);
				Hub2Response mHub2Response = PubNubHelper.getInstance().sendSync(enterLinkMode);
				Log.d("Enter Linking Mode:", "#########" + mHub2Response.isSuccessed());
			} else {
				SmartLincManager.getInstance().sendWebCommand(house, "0?0900=I=0", "");
			}
	}

	public static void unlinkSceneDevice(House house, int groupID) throws CommException {
		// Groups are sent as two hex digits on both hub types; for example 26 becomes "1A", which
		// on a classic hub produces "0?0A1A=I=0".
		String group = String.format("%02X", groupID);
		Log.d(TAG, "unlinkSceneDevice, " + groupID + " , " + group);
		if (house.hubType > 1) {
			Map<String, String> mMap = new HashMap<String, String>();
			mMap.put("grp", group);
			Hub2Command unLinkMode = new Hub2Command(Cmd.IFHEnterUnlinkingCommand, mMap);
			PubNubHelper.getInstance().sendSync(unLinkMode);
		} else {
			String unlinking = String.format("0?0A%s=I=0", group);
			Log.d("Unlink Scene Device", unlinking);
			SmartLincManager.getInstance().sendWebCommand(house, unlinking, "");
		}
	}

	public static boolean setSmartRadioMode(House house, boolean enabled) {
		boolean z = false;
		// Returns false without sending when the house or the PubNubHelper instance is null;
		// otherwise true only for a non-null, successful raw-message response.
		if (house != null && PubNubHelper.getInstance() != null) {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.RawMsg);
			// The last character of the raw message is "0" when enabling and "1" when disabling.
			hub2Cmd.getParams().put("d", "027D8" + (enabled ? "0": "1"));
			Hub2RawMessageResponse response = (Hub2RawMessageResponse) PubNubHelper.getInstance().sendSync(hub2Cmd);
			if (response != null && response.isSuccessed()) {
				z = true;
			}
		}
		return z;
	}

	/**
	 * Group on and off send cmd1 through controlScene, which formats it in decimal, so 0x0b goes
	 * out as "11" and 0x0D as "13".
	 */
	public static void turnOnGroup(int grp) {
		final int cmd1 = 0x0b;
		final int cmd2 = 0;

		controlScene(grp, cmd1, cmd2);
	}

	public static void turnOffGroup(int grp) {
		final int cmd1 = 0x0D;
		final int cmd2 = 0x00;

		controlScene(grp, cmd1, cmd2);
	}

	public static void turnOnScene(Scene scene, boolean isFast) {
		final int group = getSceneGroup(scene);
		// The fast variants change only cmd1: 0x0C for on and 0x0E for off, which go out as "12"
		// and "14".
		final int cmd1 = isFast ? 0x0C : 0x0b;
		final int cmd2 = 0x00;
		controlScene(scene, group, cmd1, cmd2);
	}

	public static void turnOffScene(Scene scene, boolean isFast) {
		final int group = getSceneGroup(scene);
		final int cmd1 = isFast ? 0x0E : 0x0D;
		final int cmd2 = 0x00;
		controlScene(scene, group, cmd1, cmd2);
	}

	/**
	 * Bright and dim share cmd1 0x11 (sent as "17") and differ only in cmd2, which becomes the
	 * group bit; the matching stop commands below use 0x0F and 0x10.
	 */
	public static void startBrightScene(Scene scene) {
		final int group = getSceneGroup(scene);
		final int cmd1 = 0x11;
		final int cmd2 = 0x01;
		controlScene(scene, group, cmd1, cmd2);
	}

	public static void startDimScene(Scene scene) {
		final int group = getSceneGroup(scene);
		final int cmd1 = 0x11;
		final int cmd2 = 0;
		controlScene(scene, group, cmd1, cmd2);
	}

	public static void stopBrightScene(Scene scene) {
		final int group = getSceneGroup(scene);
		final int cmd1 = 0x0F;
		final int cmd2 = 0x01;
		controlScene(scene, group, cmd1, cmd2);
	}

	public static void stopDimScene(Scene scene) {
		final int group = getSceneGroup(scene);
		final int cmd1 = 0x10;
		final int cmd2 = 0;
		controlScene(scene, group, cmd1, cmd2);
	}

	private static boolean controlScene(Scene scene, int group, int cmd1, int theCmdBit) {

		// cmd1 is written with %02d, so the group command carries its decimal value, and cmd2
		// becomes the "gbt" parameter. Both overloads build the same command from the group, bit
		// and cmd1.
		return sendGroupCommandMessageForGroup(group, theCmdBit, String.format("%02d", cmd1));
	}

	private static boolean controlScene(int group, int cmd1, int theCmdBit) {

		return sendGroupCommandMessageForGroup(group, theCmdBit, String.format("%02d", cmd1));
	}

	private static boolean sendGroupCommandMessageForGroup(int group, int groupBit, String groupCmd) {
		Hub2Command hub2Cmd = new Hub2Command(Cmd.SendGroupCmd);
		// The group is sent as two hex digits, so 20 becomes "14", while the group bit is sent in
		// decimal.
		hub2Cmd.getParams().put("grp", String.format("%02X", group));
		hub2Cmd.getParams().put("gbt", groupBit + "");
		hub2Cmd.getParams().put("gcmd", groupCmd);
		Hub2Response response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		return response != null && response.isSuccessed();
	}

	/**
	 * Splits the group into a 16-wide room and a scene within it, then rebuilds the number. The
	 * arithmetic gives back scene.group itself: 16 gives room 0 and scene 15, which is 16 again,
	 * and 17 gives room 1 and scene 0, which is 17.
	 */
	private static int getSceneGroup(Scene scene) {
		int roomNumber = scene.group / 16;
		int sceneNumber = (scene.group - roomNumber * 16) - 1;
		if (scene.group % 16 == 0) {
			sceneNumber = 15;
			roomNumber = roomNumber - 1;
		}
		return roomNumber * 16 + sceneNumber + 1;
	}

	public static ArrayList<HubSunRiseSunSetUtil.SunriseSunsetPair> getHubSunriseSunsetTable(House house) {
		ArrayList<HubSunRiseSunSetUtil.SunriseSunsetPair> list = new ArrayList<HubSunRiseSunSetUtil.SunriseSunsetPair>();
		Hub2Command hub2Cmd = new Hub2Command(Cmd.GetSun);
		Hub2SunsetSunriseResponse response = (Hub2SunsetSunriseResponse) PubNubHelper.getInstance().sendSync(hub2Cmd);
		// The hub time is requested only after a successful sunrise and sunset reply with both
		// lists non-empty; otherwise the list comes back empty.
		if (response != null && response.isSuccessed() && !StringUtil.isEmpty(response.getSunrise())
				&& !StringUtil.isEmpty(response.getSunset())) {

			Hub2Command hub2Cmd1 = new Hub2Command(Cmd.GetHubTime);
			Hub2TimeInfoResponse timeResp = (Hub2TimeInfoResponse) PubNubHelper.getInstance().sendSync(hub2Cmd1);
			boolean z = timeResp != null && timeResp.isSuccessed() && "1".equals(timeResp.getDst());
			String sunriseArr[] = response.getSunrise().split("-");
			String sunsetArr[] = response.getSunset().split("-");
			// The dash-separated lists are paired by index. If their lengths differ, no pairs are
			// built and the list is returned empty.
			if (sunriseArr.length == sunsetArr.length) {
				for (int i = 0; i < sunriseArr.length; i++) {
					HubSunRiseSunSetUtil.SunriseSunsetPair pair = new HubSunRiseSunSetUtil.SunriseSunsetPair();
					pair.setFromHub(true);
					pair.setDST(house.daylightSavings);
					pair.setSunrise(sunriseArr[i]);
					pair.setSunset(sunsetArr[i]);
					// This second setDST call runs after the one that uses house.daylightSavings,
					// so each pair ends up with the hub's own DST flag.
					pair.setDST(z);
					list.add(pair);
				}
			}
		}
		return list;
	}

	public static void setDeviceSchedule(Device device, String onTime, String offTime) {
		String onCommand;
		String offCommand;

		// X10 devices derive their commands from customOn and may get null commands when it cannot
		// be decoded. IO_LINC devices use the plain on and off commands, and every other type uses
		// the full on and off commands.
		if (device.deviceType == ItemType.X10_DEVICE) {
			onCommand = SmartLincCommandFactory.customX10OnCommandForDevice(device);
			offCommand = SmartLincCommandFactory.customX10OffCommandForDevice(device);
		} else if (device.deviceType == ItemType.IO_LINC) {
			onCommand = SmartLincCommandFactory.customOnCommandForDevice(device);
			offCommand = SmartLincCommandFactory.customOffCommandForDevice(device);
		} else {
			onCommand = SmartLincCommandFactory.customFullOnCommandForDevice(device);
			offCommand = SmartLincCommandFactory.customFullOffCommandForDevice(device);
		}

		SmartLincCommandFactory.setTimersOnHubTwoForGroup(device.group, onTime.toLowerCase(), offTime.toLowerCase(),
				convertToHubWeekdayMask(device.dayMask), onCommand, offCommand);
		// The mask is logged as eight binary digits: the seven-zero prefix guarantees at least
		// eight characters, and the regex keeps the last eight, so 0x03 logs as "0b00000011".
		String s = "0b" + ("0000000" + Integer.toBinaryString(device.dayMask & 0xff)).replaceAll(".*(.{8})$", "$1");
		Log.d("Device daymask (app)", s);
		s = "0b"
				+ ("0000000" + Integer.toBinaryString(convertToHubWeekdayMask(device.dayMask) & 0xff)).replaceAll(
						".*(.{8})$", "$1");
		Log.d("Device daymask (hub)", s);
	}

	public static void setSceneSchedule(Scene scene, String onTime, String offTime) {
		// A scene with group 0 gets no schedule; nothing is sent.
		if (scene.group != 0) {
			String onCommand = SmartLincCommandFactory.customOnCommandForScene(scene);
			String offCommand = SmartLincCommandFactory.customOffCommandForScene(scene);
			SmartLincCommandFactory.setTimersOnHubTwoForGroup(scene.group, onTime.toLowerCase(), offTime.toLowerCase(),
					convertToHubWeekdayMask(scene.dayMask), onCommand, offCommand);
		}
	}

	// rotates a byte right by n bits
	private static byte rotr8(byte a, byte n) {
		return (byte) (((a >> n) | (a << (8 - n))) & 0xff);
	}

	// convert from the app's day bit mask to the hub's bit mask
	public static byte convertToHubWeekdayMask(byte appMask) {
		// Each app bit moves down one place, and bit 0 wraps into the top bit, which the next step
		// moves down to 0x40. For example 0x03 gives 0x81 here and then 0x41.
		byte dayMask = (byte) ((appMask >>> 1) | (appMask << 7));
		final byte bit7 = (byte) 0x40;
		final byte bit8 = (byte) 0x80;
		// Whenever 0x80 is set it is cleared and 0x40 is set in its place, so the result is never
		// negative and formats as two hex digits in the schedule command.
		if ((dayMask & bit8) == bit8) {
			dayMask = (byte) ((byte) (dayMask | bit7) & (byte) 0x7F);
		}
		return dayMask;
	}

	// hub-to-app mask conversion is not implemented; always returns 0
	public static int convertToAppWeekdayMask(int hubMask) {
		return 0;
	}

	private static String customFullOnCommandForDevice(Device device) {
		// The device id is inserted between a fixed prefix and a fixed suffix; the four device
		// templates differ only in the suffix.
		return String.format("0262%s0F12FF", device.ixmelixID);
	}

	private static String customFullOffCommandForDevice(Device device) {
		return String.format("0262%s0F14FF", device.ixmelixID);
	}

	private static String customOnCommandForDevice(Device device) {
		return String.format("0262%s0F11FF", device.ixmelixID);
	}

	private static String customOffCommandForDevice(Device device) {
		return String.format("0262%s0F13FF", device.ixmelixID);
	}

	private static String customX10OnCommandForDevice(Device device) {
		String preamble = customX10CommandPreambleForDevice(device);
		// An empty or null preamble makes both X10 commands null, and that null is passed on to
		// the schedule command.
		if (StringUtil.isEmpty(preamble)) {
			return null;
		}
		return String.format("%s280", preamble);
	}

	private static String customX10OffCommandForDevice(Device device) {
		String preamble = customX10CommandPreambleForDevice(device);
		if (StringUtil.isEmpty(preamble)) {
			return null;
		}
		return String.format("%s380", preamble);
	}

	/**
	 * Builds the X10 prefix from customOn, which takes the form of a house letter followed by a
	 * unit number, such as "A1". The unit is reformatted to two digits before lookup, so "A1" and
	 * "A01" match the same entry. A non-numeric unit makes parseInt throw NumberFormatException.
	 * The result is null when customOn is empty, "(null)" or "--", or names a house code outside
	 * A to P or a unit outside 1 to 16.
	 */
	private static String customX10CommandPreambleForDevice(Device device) {
		final String[] house_codes = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P" };
		final String[] house_code_values = { "6", "E", "2", "A", "1", "9", "5", "D", "7", "F", "3", "B", "0", "8",
				"4", "C" };
		final String[] unit_codes = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12", "13",
				"14", "15", "16" };
		final String[] unit_code_values = { "600", "E00", "200", "A00", "100", "900", "500", "D00", "700", "F00",
				"300", "B00", "000", "800", "400", "C00" };
		String preamble = null;
		String x10Code = device.customOn;

		// Values of fewer than two characters, and the "(null)" or "--" placeholders, skip the
		// lookup and leave the preamble null.
		if (!StringUtil.isEmpty(x10Code) && !is_null_or_unknown_value(x10Code) && x10Code.length() >= 2) {
			String house_code = null;
			String unit_code = null;
			String hc = x10Code.substring(0, 1);
			// The unit is normalized before lookup, so "A1" and "A01" both look up "01"; a unit
			// such as "17" formats fine but is not found.
			String uc = String.format("%02d", Integer.parseInt(x10Code.substring(1)));

			List<String> mList__house_codes = new ArrayList<String>(house_codes.length);
			for (String str : house_codes) {
				mList__house_codes.add(str);
			}

			List<String> mList__unit_codes = new ArrayList<String>(unit_codes.length);
			for (String str : unit_codes) {
				mList__unit_codes.add(str);
			}

			List<String> mList__house_code_values = new ArrayList<String>(house_code_values.length);
			for (String str : house_code_values) {
				mList__house_code_values.add(str);
			}

			List<String> mList__unit_code_values = new ArrayList<String>(unit_code_values.length);
			for (String str : unit_code_values) {
				mList__unit_code_values.add(str);
			}

			// indexOf compares with equals, so the house letter must be uppercase; "a1" finds
			// nothing and the preamble stays null.
			int iHouseCodeIndex = mList__house_codes.indexOf(hc);
			int iUnitCodeIndex = mList__unit_codes.indexOf(uc);

			// The four arrays are parallel: for "B12", house index 1 and unit index 11 select the
			// values at those same positions, and the house value appears twice in the preamble.
			if (iHouseCodeIndex >= 0 && iUnitCodeIndex >= 0) {
				house_code = mList__house_code_values.get(iHouseCodeIndex);
				unit_code = mList__unit_code_values.get(iUnitCodeIndex);
				preamble = String.format("0263%s%sP10263%s", house_code, unit_code, house_code);
			}
		}

		return preamble;
	}

	private static boolean is_null_or_unknown_value(String value) {
		// The match ignores case, so "(NULL)" also counts as a placeholder.
		boolean is_null = true;
		if (value != null && !"(null)".equalsIgnoreCase(value) && !"--".equalsIgnoreCase(value))
			is_null = false;
		return is_null;
	}

	private static void setTimersOnHubTwoForGroup(int group,  String onTime, String offTime, int dayMask,  String onCommand, String offCommand) {
		Hub2Command hub2Cmd = new Hub2Command(Cmd.SetSchd);
		// The group goes out as four hex digits and the day mask as two, so a converted mask of
		// 0x41 becomes "41". The hub's response is not returned.
		hub2Cmd.getParams().put("grp", String.format("%04X", group));
		hub2Cmd.getParams().put("on", onTime);
		hub2Cmd.getParams().put("off", offTime);
		hub2Cmd.getParams().put("days", String.format("%02X", dayMask));
		hub2Cmd.getParams().put("oncmd", onCommand);
		hub2Cmd.getParams().put("offcmd", offCommand);
		PubNubHelper.getInstance().sendSync(hub2Cmd);
	}

	private static String customOffCommandForScene(Scene scene) {
		// The scene group appears twice as two hex digits, so group 20 gives "0261141114". Groups
		// above 255 produce more than two digits in each place.
		return String.format("0261%02X13%02X", scene.group, scene.group);
	}

	private static String customOnCommandForScene(Scene scene) {
		return String.format("0261%02X11%02X", scene.group, scene.group);
	}

	/**
	 * The credentials are sent as plain string parameters, and the raw hub response is returned to
	 * the caller.
	 */
	public static Hub2Response updateHub2Auth(String username, String password) {
		Hub2Command hub2Cmd = new Hub2Command(Cmd.SetHubAuth);
		hub2Cmd.getParams().put("usr", username);
		hub2Cmd.getParams().put("pwd", password);
		return PubNubHelper.getInstance().sendSync(hub2Cmd);
	}

	public static boolean updateHub2(Hub2UpdateType updateType, Hub2UpdateConfigItem temp) {
		boolean success = false;
		try {
			Hub2UpdateConfigItem item = temp;
			Hub2Command.Cmd cmd;
			// Any update type other than UpdateFirm and UpdateBin falls to the default and sends
			// the PLM update.
			switch (updateType) {
			case UpdateFirm:
				cmd = Hub2Command.Cmd.UpdateHub2Firm;
				break;
			case UpdateBin:
				cmd = Hub2Command.Cmd.UpdateHub2Bin;
				break;
			default:
				cmd = Hub2Command.Cmd.UpdateHub2PLM;
				break;
			}
			// Nothing is sent unless both the h and u values are present, and the method then
			// returns false.
			if (item != null && !StringUtil.isEmpty(item.getH()) && !StringUtil.isEmpty(item.getU())) {
				Hub2Command hub2Cmd = new Hub2Command(cmd);
				hub2Cmd.getParams().put("h", item.getH());
				hub2Cmd.getParams().put("u", item.getU());
				Hub2Response resp = PubNubHelper.getInstance().sendSync(hub2Cmd);
				if (resp != null && resp.isSuccessed()) {
					// After the hub accepts the update, the method waits 20 seconds for UpdateBin
					// and 130 seconds for the others, then polls general settings until one
					// succeeds.
					Thread.sleep(updateType == Hub2UpdateType.UpdateBin ? 20000 : 130000);
					int maxCount = 30;
					do {
						resp = PubNubHelper.getInstance().sendSync(new Hub2Command(Cmd.GetGenerelSetting));
						if (resp != null && resp.isSuccessed()) {
							success = true;
							break;
						}
						Thread.sleep(30000);
					} while (--maxCount > 0);
				}
			}
		} catch (Exception e) {
		}
		return success;
	}

	public static Hub2Response sonosDiscoverDevices(int startingIndex) {

		Hub2Response response = null;

		// The starting index must lie from 0 to 256 inclusive; anything else is logged and returns
		// null without sending.
		if (startingIndex >= 0 && startingIndex <= 256) {
			try {
				{
					Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
					hub2Cmd.getParams().put("sn_discover", String.valueOf(startingIndex));
					response = PubNubHelper.getInstance().sendSync(hub2Cmd);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Log.e(TAG, "starting index out of valid range");
		}
		return response;
	}

	/**
	 * The player list request always carries "g_sonos" set to "0"; any exception yields null.
	 */
	public static Hub2Response sonosGetPlayerList() {

		Hub2Response response;

		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosGetPlayerListCommand);
			hub2Cmd.getParams().put("g_sonos", "0" );
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static Hub2Response sonosSetActivePlayer(int index, String macaddress, String ip, int port ) {

		Hub2Response response;

		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosSetPlayerCommand);
			hub2Cmd.getParams().put("s_speaker", String.valueOf(index));
			hub2Cmd.getParams().put("s_port", String.valueOf(port));
			hub2Cmd.getParams().put("s_mac", macaddress);
			hub2Cmd.getParams().put("s_url", ip);
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * First saves the speaker's state into the channel, and queries that channel's title only if
	 * that call returns status OK, ignoring case. If that first response is non-null but not OK,
	 * it is returned as is.
	 */
	public static Hub2Response sonosGetPlayerPreset( int channel, int speaker ) {

		Hub2Response response;
		try {

			response = SmartLincCommandFactory.sonosSetPlayerPreset( channel, speaker );
			// A null response, or one with no status, makes the whole call return null.
			if (response != null && response.getStatus() != null) {
				if( response.getStatus().compareToIgnoreCase("OK") == 0 ) {

					Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosGetPresetCommand);
					hub2Cmd.getParams().put("g_meta_title", String.valueOf(channel));
					response = PubNubHelper.getInstance().sendSync(hub2Cmd);
				}
			} else {
				response = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * The channel is sent as "chan_" followed by its number, so channel 3 becomes "chan_3".
	 */
	public static Hub2Response sonosSetPlayerPreset( int channel, int speaker ) {

		Hub2Response response;
		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
			String sChannel = "chan_" + String.valueOf( channel );
			hub2Cmd.getParams().put("s_state", sChannel );
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	/**
	 * This overload sends a caller-supplied group command name, while the next one builds "chan_N"
	 * from a channel number; both send the hub group as two hex digits.
	 */
	public static Hub2Response sonosSetHubGroup( int hubGroup, String groupName, int speaker ) {

		Hub2Response response;
		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
			hub2Cmd.getParams().put("s_group_cmd", groupName );
			hub2Cmd.getParams().put("s_group", String.format("%02X", hubGroup));
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static Hub2Response sonosSetHubGroup( int hubGroup, int channel, int speaker ) {

		Hub2Response response;
		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
			String sChannel = "chan_" + String.valueOf( channel );
			hub2Cmd.getParams().put("s_group_cmd", sChannel );
			hub2Cmd.getParams().put("s_group", String.format("%02X", hubGroup));
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static Hub2Response sonosSetBxmlEntry( House house, int deviceID, int deviceGroup, int hubGroup, String hubGroupName, int speaker ) {

		DeviceStatusItem deviceStatusItem = null;
		try {
			// Enabling the alert returns the status item whose index becomes the BXML group. If
			// this call fails, deviceStatusItem stays null, reading its index throws inside the
			// next try, and the method returns null.
			deviceStatusItem = SmartLincManager.setAlertEnabledHub2(house, deviceID, deviceGroup);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (CommException e) {
			e.printStackTrace();
		}

		Hub2Response response;
		try {
			Hub2Command hub2Cmd = new Hub2Command( Cmd.SetBXML );
			hub2Cmd.getParams().put("grp", String.format("%04X", deviceStatusItem.index ));
			hub2Cmd.getParams().put("val", "38");
			// The id is the device id as six hex digits followed by the device group as two, so
			// 0x1A2B3C with group 1 gives "1A2B3C01".
			hub2Cmd.getParams().put("id", String.format("%06X", deviceID) + (String.format("%02X", deviceGroup) ));
			hub2Cmd.getParams().put("s_sonos_cmd", hubGroupName );
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static Hub2Response sonosClearGroupEntry( int hubGroup, int speaker ) {

		Hub2Response response;
		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
			// The group to clear goes out as four hex digits, unlike the two-digit "s_group" used
			// when setting a group.
			hub2Cmd.getParams().put("c_group", String.format("%04X", hubGroup));
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			response = PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
			response = null;
		}

		return response;
	}

	public static Hub2Response sonosControlCommand( int speaker, int channel, String command ) {

		try {
			Hub2Command hub2Cmd = new Hub2Command(Cmd.SonosCommand);
			// The channel is used only when no command is given and the channel is 0 or more;
			// otherwise the command string is sent as is, even when it is null.
			if( command == null && channel > -1 ) {
				String sChannel = "chan_" + String.valueOf( channel );
				hub2Cmd.getParams().put("sn_sonos_cmd", sChannel );
			} else {
				hub2Cmd.getParams().put("sn_sonos_cmd", command );
			}
			hub2Cmd.getParams().put("s_speaker", String.valueOf( speaker));
			return PubNubHelper.getInstance().sendSync(hub2Cmd);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
