// Stands in for the insides of the first-generation home-automation hub: its power-line modem (PLM)
// and the devices it reaches (state, link database), the modem's message buffer, and the hub's
// 256-entry status/timer table. HubServer serves it over HTTP; another transport can reuse it.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HubModel {
	/** X10 house and unit codes in code order: index = letter (A..P) or unit (1..16) - 1. */
	private static final String X10_CODES = "6E2A195D7F3B084C";

	public static class Link {
		public final boolean controller;
		public final int group;
		public final String other;
		public int onLevel, rampRate;

		public Link(boolean controller, int group, String other, int onLevel, int rampRate) {
			this.controller = controller;
			this.group = group;
			this.other = other;
			this.onLevel = onLevel;
			this.rampRate = rampRate;
		}
	}

	public static class Device {
		public final String id;
		public int devCat, subCat, firmware, engine;
		public int onLevel, rampRate, opFlags, ledMask, aldbDelta, fanSpeed;
		/** D1..D14 of the extended get reply (D7 ramp rate, D8 local on level). */
		public final int[] ext = new int[14];
		/** false: the device is out of reach and answers nothing. */
		public boolean responds = true;
		public final List<Link> links = new ArrayList<Link>();
		/** Thermostat: mode 0 off, 1 heat, 2 cool, 3 auto; set points and temperature in F. */
		public int mode, coolPoint, heatPoint, humidity;
		public boolean fanOn;
		public double temperature;
		int rampDir;
		long rampStart;

		Device(String id) {
			this.id = id;
		}
	}

	public static class Entry {
		public String address = "00.00.00.00";
		public int flags;
		public String name = "";
		public boolean timer;
		public String onTime = "00:00", offTime = "00:00";
		/** Monday first, 't' or 'f' for each day. */
		public String days = "fffffff";
		/** 1 sunset, 2 clock time, 3 sunrise. */
		public int onFlag = 2, offFlag = 2;
		public String customOn = "", customOff = "";
	}

	public final String hubId;
	public final Map<String, Device> devices = new LinkedHashMap<String, Device>();
	/** Devices that join when the hub next enters linking mode, in order. */
	public final List<Device> waiting = new ArrayList<Device>();
	/** The hub's own link database. */
	public final List<Link> links = new ArrayList<Link>();
	/** Status/timer table, entries 1..256 (index 0 unused). */
	public final Entry[] table = new Entry[257];
	/** Sun table of the hub, "hh:mmAM" per month January..December. */
	public final String[] sunrise = new String[12], sunset = new String[12];
	public boolean dst, radioEnabled = true;
	public final Map<String, Integer> x10 = new TreeMap<String, Integer>();
	/** Device ID reported by Linkstatus.xml, "000000" until something links. */
	public String lastLinked = "000000";
	/** Hub clock as an offset from this machine's clock, and the weekday shift (Monday = 0). */
	public long clockOffset;
	public int dayShift;

	private final char[] ring = new char[200];
	private int ringPos;
	private final int[] x10Unit = new int[16];
	private int linkCode = -1, linkGroup;
	private Device pending;
	private int pendingGroup;
	private boolean pendingUnlink;

	/** Builds the hub of the house whose IxmelixHubID is hubId from the seed (see cloud-seed.json). */
	public HubModel(JSONObject seed) throws JSONException {
		JSONObject hub = seed.getJSONObject("hub");
		hubId = hub.getString("IxmelixHubID").toUpperCase();
		for (int i = 1; i < table.length; i++)
			table[i] = new Entry();
		clearBuffer();
		JSONObject house = CloudServer.findHouse(seed, hubId);
		JSONObject state = hub.optJSONObject("devices");
		JSONArray list = house.getJSONArray("DeviceList");
		Map<Integer, Device> byCloudId = new TreeMap<Integer, Device>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject d = list.getJSONObject(i);
			Device dev = device(d, state == null ? null : state.optJSONObject(d.getString("IxmelixID").toUpperCase()));
			devices.put(dev.id, dev);
			byCloudId.put(d.getInt("DeviceID"), dev);
			int g = d.getInt("Group");
			if (g > 0 && g <= 256) {
				links.add(new Link(true, g, dev.id, 0, 0));
				dev.links.add(new Link(false, g, hubId, 255, 0x1C));
				dev.links.add(new Link(true, 1, hubId, 0, 0));
				links.add(new Link(false, 1, dev.id, 0, 0));
				Entry e = table[g];
				e.address = address(dev.id, 1);
				e.flags = 0x11 | (d.getBoolean("AlertsEnabled") ? 0x20 : 0);
				e.name = d.getString("DeviceName").replace(" ", "");
				status(dev);
			}
		}
		// a sensor's other groups, in the next free entries, as the app writes them
		for (int i = 0, free = 1; i < list.length(); i++) {
			JSONObject d = list.getJSONObject(i);
			Device dev = byCloudId.get(d.getInt("DeviceID"));
			for (int group : sensorGroups(dev)) {
				while (!table[free].address.equals("00.00.00.00"))
					free++;
				table[free].address = address(dev.id, group);
				table[free].flags = 0x10 | (d.getBoolean("AlertsEnabled") ? 0x20 : 0);
			}
		}
		JSONArray scenes = house.getJSONArray("SceneList");
		for (int i = 0; i < scenes.length(); i++) {
			JSONObject s = scenes.getJSONObject(i);
			int g = s.getInt("Group");
			JSONArray members = s.getJSONArray("DeviceList");
			for (int j = 0; j < members.length(); j++) {
				JSONObject m = members.getJSONObject(j);
				Device dev = byCloudId.get(m.getInt("DeviceID"));
				if (dev == null)
					continue;
				int button = m.optInt("GroupNumber", 1);
				if ((m.getInt("DeviceRoleMask") & 2) != 0) {
					links.add(new Link(true, g, dev.id, 0, 0));
					dev.links.add(new Link(false, g, hubId, m.getInt("OnLevel"), m.getInt("RampRate")));
				}
				if ((m.getInt("DeviceRoleMask") & 1) != 0) {
					dev.links.add(new Link(true, button, hubId, 0, 0));
					links.add(new Link(false, button, dev.id, 0, 0));
				}
			}
		}
		JSONArray wait = hub.optJSONArray("waiting");
		for (int i = 0; wait != null && i < wait.length(); i++)
			waiting.add(device(wait.getJSONObject(i), null));
		double[] location = CloudServer.location(house);
		for (int m = 0; m < 12; m++) {
			int[] t = Sun.times(location[0], location[1], Math.round(location[1] / 15), Calendar.getInstance().get(Calendar.YEAR), m + 1, 15);
			sunrise[m] = clock12(t[0]);
			sunset[m] = clock12(t[1]);
		}
		dst = house.getBoolean("DaylightSavings");
	}

	/** The status-table groups besides 1 that the app writes for a sensor (its alerts' groups), by kind. */
	private static int[] sensorGroups(Device dev) {
		if (dev.devCat != 0x10)
			return new int[0];
		switch (dev.subCat) {
		case 0x08: case 0x0D: case 0x0E:	// leak: wet, heartbeat
		case 0x02: case 0x07: case 0x11: case 0x14: case 0x15:	// open/close: closed, heartbeat
			return new int[] { 2, 4 };
		case 0x06: case 0x09:	// door: heartbeat
			return new int[] { 4 };
		case 0x0A:	// smoke: CO, test, clear, clear, battery, malfunction
			return new int[] { 2, 3, 4, 5, 6, 7 };
		case 0x01: case 0x03: case 0x04: case 0x05: case 0x16: case 0x17: case 0x18:	// motion: battery
			return new int[] { 3 };
		default:
			return new int[0];
		}
	}

	private Device device(JSONObject d, JSONObject state) throws JSONException {
		Device dev = new Device(d.getString("IxmelixID").toUpperCase());
		dev.devCat = d.getInt("DevCat");
		dev.subCat = d.getInt("SubCat");
		dev.firmware = d.optInt("FirmwareVersion");
		dev.engine = Math.max(0, d.optInt("IxmelixEngine", 2));
		dev.opFlags = d.optInt("OperationFlags");
		dev.rampRate = d.optInt("RampRate", 0x1C);
		dev.ext[6] = dev.rampRate;
		dev.ext[7] = d.optInt("DimLevel", 255);
		dev.ext[8] = d.optInt("LEDLevel");
		if (state != null) {
			dev.onLevel = state.optInt("level");
			dev.mode = state.optInt("mode");
			dev.fanOn = state.optBoolean("fanOn");
			dev.coolPoint = state.optInt("cool");
			dev.heatPoint = state.optInt("heat");
			dev.humidity = state.optInt("humidity");
			dev.temperature = state.optDouble("temperature", 0);
		}
		return dev;
	}

	public synchronized Device device(String id) {
		return devices.get(id.replace(".", "").toUpperCase());
	}

	// ---- the modem's message buffer

	public synchronized void clearBuffer() {
		for (int i = 0; i < ring.length; i++)
			ring[i] = '0';
		ringPos = 0;
	}

	public synchronized String buffer() {
		return new String(ring);
	}

	/** The last n characters put into the buffer, oldest first. */
	public synchronized String last(int n) {
		String twice = buffer() + buffer();
		return twice.substring(ringPos + ring.length - n, ringPos + ring.length);
	}

	private void put(String hex) {
		for (int i = 0; i < hex.length(); i++) {
			ring[ringPos] = hex.charAt(i);
			ringPos = (ringPos + 1) % ring.length;
		}
	}

	// ---- messages sent to the modem

	/**
	 * Sends one modem message (hex, e.g. "0262AABBCC0F11FF") and answers as the modem does in its
	 * buffer. Returns the reply of the addressed device (ID, flags, cmd1, cmd2) or null.
	 */
	public synchronized String send(String hex) {
		hex = hex.toUpperCase();
		if (!hex.matches("(02[0-9A-F]{2})([0-9A-F]{2})*")) {
			put(hex.replaceAll("[^0-9A-F]", "") + "15");
			return null;
		}
		String cmd = hex.substring(0, 4);
		if (cmd.equals("0262") && hex.length() >= 16)
			return direct(hex);
		if (cmd.equals("0261") && hex.length() >= 10) {
			put(hex.substring(0, 10) + "06");
			group(hx(hex, 4), hx(hex, 6), hx(hex, 8));
		} else if (cmd.equals("0263") && hex.length() >= 8) {
			put(hex.substring(0, 8) + "06");
			x10(hx(hex, 4), hx(hex, 6));
		} else if (cmd.equals("0264") && hex.length() >= 8) {
			put(hex.substring(0, 8) + "06");
			startLinking(hx(hex, 4), hx(hex, 6));
		} else if (cmd.equals("0265")) {
			put("026506");
			linkCode = -1;
		} else if (cmd.equals("0260")) {
			put("0260" + hubId + "03159E06");
		} else if (cmd.equals("0267")) {
			links.clear();
			put("026706");
		} else if (cmd.equals("0276") && hex.length() >= 30) {
			links.add(new Link((hx(hex, 8) & 0x40) != 0, hx(hex, 10), hex.substring(12, 18), hx(hex, 18), hx(hex, 20)));
			put(hex.substring(0, 24) + "06");
		} else if (cmd.equals("026F") && hex.length() >= 22) {
			String id = hex.substring(10, 16);
			int g = hx(hex, 8);
			boolean found = false;
			for (Iterator<Link> it = links.iterator(); it.hasNext() && !found;) {
				Link l = it.next();
				if (l.group == g && l.other.equals(id)) {
					it.remove();
					found = true;
				}
			}
			put(hex.substring(0, 22) + (found ? "06" : "15"));
		} else if (cmd.equals("027D") && hex.length() >= 6) {
			radioEnabled = hex.charAt(5) == '0';
			put(hex.substring(0, 6) + "06");
		} else {
			put(hex + "15");
		}
		return null;
	}

	private String direct(String hex) {
		String id = hex.substring(4, 10);
		int flags = hx(hex, 10), c1 = hx(hex, 12), c2 = hx(hex, 14);
		boolean extended = (flags & 0x10) != 0;
		int[] d = new int[14];
		for (int i = 0; extended && i < 14 && 18 + i * 2 <= hex.length(); i++)
			d[i] = hx(hex, 16 + i * 2);
		put(hex.substring(0, extended ? Math.min(hex.length(), 44) : 16) + "06");
		// The device's answer goes into the buffer during this same call, with no power-line
		// delay, whereas a real device answers only some time after the modem has acknowledged the
		// message.
		Device dev = devices.get(id);
		if (dev == null || !dev.responds)
			return null;
		// an I2CS device (engine 2) refuses standard messages from a modem it holds no link to
		if (dev.engine == 2 && !extended && !linkedTo(dev, hubId)) {
			put("0250" + dev.id + hubId + "AB" + hex2(c1) + "FF");
			return dev.id + "AB" + hex2(c1) + "FF";
		}
		switch (c1) {
		case 0x11:
			return level(dev, c1, c2);
		case 0x12:
			return level(dev, c1, 0xFF);
		case 0x13:
		case 0x14:
			return level(dev, c1, 0);
		case 0x15:
			return level(dev, c1, Math.min(255, dev.onLevel + 8));
		case 0x16:
			return level(dev, c1, Math.max(0, dev.onLevel - 8));
		case 0x17:
			dev.rampDir = c2 == 1 ? 1 : -1;
			dev.rampStart = System.currentTimeMillis();
			return ack(dev, c1, c2);
		case 0x18:
			int step = (int) ((System.currentTimeMillis() - dev.rampStart) * 255 / 4500);
			return level(dev, c1, Math.max(0, Math.min(255, dev.onLevel + dev.rampDir * step)));
		case 0x19:
			int value = c2 == 1 && isKeypad(dev) ? dev.ledMask : c2 == 3 ? dev.fanSpeed : dev.onLevel;
			return ack(dev, dev.aldbDelta, value);
		case 0x10:
			String reply = ack(dev, c1, c2);
			put("0250" + dev.id + hex2(dev.devCat) + hex2(dev.subCat) + hex2(dev.firmware) + "8B0100");
			return reply;
		case 0x0D:
			return ack(dev, c1, dev.engine);
		case 0x1F:
			return ack(dev, c1, c2 == 0 ? dev.opFlags : dev.aldbDelta);
		case 0x20:
			if ((c2 & 1) == 0)
				dev.opFlags = (dev.opFlags | (1 << (c2 / 2))) & 0xFF;
			else
				dev.opFlags = dev.opFlags & ~(1 << (c2 / 2));
			return ack(dev, c1, c2);
		case 0x2E:
			if (!extended)
				return level(dev, c1, (c2 >> 4) * 17);
			return extendedData(dev, c2, d);
		case 0x09:
			reply = ack(dev, c1, c2);
			enterLinking(dev, c2);
			return reply;
		case 0x0A:
			reply = ack(dev, c1, c2);
			unlink(dev, c2);
			return reply;
		case 0x08:
			if (pending == dev)
				pending = null;
			return ack(dev, c1, c2);
		case 0x6B:
			return thermostat(dev, c2);
		case 0x6A:
			if (c2 == 0x60)
				return ack(dev, c1, dev.humidity);
			reply = ack(dev, c1, dev.coolPoint * 2);
			put("0250" + dev.id + hubId + "0B6A" + hex2(dev.heatPoint * 2));
			return reply;
		case 0x6C:
			dev.coolPoint = c2 / 2;
			return ack(dev, c1, c2);
		case 0x6D:
			dev.heatPoint = c2 / 2;
			return ack(dev, c1, c2);
		case 0xF0:
			return ack(dev, c1, dev.fanOn ? 0x10 : 0);
		default:
			return ack(dev, c1, c2);
		}
	}

	private String ack(Device dev, int c1, int c2) {
		String reply = dev.id + "2B" + hex2(c1) + hex2(c2);
		put("0250" + dev.id + hubId + "2B" + hex2(c1) + hex2(c2));
		return reply;
	}

	private String level(Device dev, int c1, int level) {
		dev.onLevel = level;
		status(dev);
		return ack(dev, c1, level);
	}

	private String extendedData(Device dev, int c2, int[] d) {
		String reply = ack(dev, 0x2E, c2);
		StringBuilder sb = new StringBuilder("0251" + dev.id + hubId + "1B2E" + hex2(c2));
		if (c2 == 0x02) {
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis() + clockOffset);
			int tenths = (int) Math.round((dev.temperature - 32) * 50 / 9);
			int status = dev.mode == 2 && dev.temperature > dev.coolPoint ? 1 : dev.mode == 1 && dev.temperature < dev.heatPoint ? 2 : 0;
			int[] modes = { 0, 2, 3, 1 };
			int[] data = { 2, (now.get(Calendar.DAY_OF_WEEK) + 5) % 7, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND),
					(modes[dev.mode & 3] << 4) | (dev.fanOn ? 1 : 0), dev.coolPoint, dev.humidity, tenths >> 8, tenths & 0xFF,
					status, dev.heatPoint, 0, 0 };
			for (int v : data)
				sb.append(hex2(v));
		} else if (d[1] == 0) {
			sb.append(hex2(d[0])).append("01");
			for (int i = 2; i < 14; i++)
				sb.append(hex2(dev.ext[i]));
		} else {
			if (d[1] + 1 < 14)
				dev.ext[d[1] + 1] = d[2];
			if (d[1] == 5)
				dev.rampRate = d[2];
			return reply;
		}
		put(sb.toString());
		return reply;
	}

	private String thermostat(Device dev, int c2) {
		switch (c2) {
		case 0x02:
			return ack(dev, 0x6B, dev.mode);
		case 0x03:
			return ack(dev, 0x6B, (int) Math.round(dev.temperature * 2));
		case 0x04:
			dev.mode = 1;
			break;
		case 0x05:
			dev.mode = 2;
			break;
		case 0x06:
			dev.mode = 3;
			break;
		case 0x07:
			dev.fanOn = true;
			break;
		case 0x08:
			dev.fanOn = false;
			break;
		case 0x09:
			dev.mode = 0;
			break;
		}
		return ack(dev, 0x6B, c2);
	}

	private static boolean linkedTo(Device dev, String other) {
		for (Link l : dev.links)
			if (l.other.equals(other))
				return true;
		return false;
	}

	private static boolean isKeypad(Device dev) {
		return (dev.devCat == 1 && ",09,0C,1B,1C,29,41,42,".contains("," + hex2(dev.subCat) + ","))
				|| (dev.devCat == 2 && ",0F,1E,20,24,05,2C,".contains("," + hex2(dev.subCat) + ","));
	}

	// ---- groups (scenes) over the link database

	/** The hub sends group command cmd1 (11 on, 12 fast on, 13 off, 14 fast off, 17 start change). */
	public synchronized void group(int g, int c1, int c2) {
		put("0261" + hex2(g) + hex2(c1) + "0006");
		boolean failed = false;
		for (Link l : links) {
			Device dev = devices.get(l.other);
			if (!l.controller || l.group != g || dev == null)
				continue;
			if (!dev.responds) {
				put("0256" + hex2(g) + dev.id + "01");
				failed = true;
				continue;
			}
			respond(dev, hubId, g, c1, c2);
			put("0250" + dev.id + hubId + "6B" + hex2(c1) + hex2(g));
		}
		put(failed ? "025815" : "025806");
	}

	private void respond(Device dev, String controller, int g, int c1, int c2) {
		for (Link r : dev.links) {
			if (r.controller || r.group != g || !r.other.equals(controller))
				continue;
			if (c1 == 0x11)
				dev.onLevel = r.onLevel;
			else if (c1 == 0x12)
				dev.onLevel = 255;
			else if (c1 == 0x13 || c1 == 0x14)
				dev.onLevel = 0;
			else if (c1 == 0x17)
				dev.onLevel = c2 == 1 ? Math.min(255, dev.onLevel + 32) : Math.max(0, dev.onLevel - 32);
			status(dev);
		}
	}

	/** A device sends group on/off (a sensor trips, a keypad button is pressed). */
	public synchronized void broadcast(String id, int g, boolean on) {
		Device dev = device(id);
		if (g == 1)
			dev.onLevel = on ? 255 : 0;
		put("0250" + dev.id + "0000" + hex2(g) + "CB" + (on ? "11" : "13") + "00");
		String key = address(dev.id, g);
		boolean known = false;
		for (int i = 1; i < table.length; i++)
			known |= table[i].address.equals(key);
		for (int i = 1; i < table.length; i++) {
			if (table[i].address.equals(key))
				table[i].flags = (table[i].flags & ~6) | (on ? 2 : 4);
			// the group's entry becomes the active one (0x01) of the device's entries
			if (known && table[i].address.startsWith(key.substring(0, 9)))
				table[i].flags = (table[i].flags & ~1) | (table[i].address.equals(key) ? 1 : 0);
		}
		for (Link l : dev.links) {
			Device r = devices.get(l.other);
			if (l.controller && l.group == g && r != null)
				respond(r, dev.id, g, on ? 0x11 : 0x13, 0);
		}
	}

	// ---- linking

	/** The hub enters linking mode: code 0 responder, 1 controller, 3 either, 0xFF unlinking. */
	public synchronized void startLinking(int code, int group) {
		linkCode = code;
		linkGroup = group;
		lastLinked = "000000";
		if (code != 0xFF && !waiting.isEmpty()) {
			Device dev = waiting.remove(0);
			devices.put(dev.id, dev);
			enterLinking(dev, 1);
		}
	}

	public synchronized void stopLinking() {
		linkCode = -1;
		pending = null;
	}

	private void enterLinking(Device dev, int group) {
		if (linkCode == 0xFF) {
			unlink(dev, group);
		} else if (linkCode >= 0) {
			if (linkCode == 0) {
				dev.links.add(new Link(true, group, hubId, 0, 0));
				links.add(new Link(false, group, dev.id, 0, 0));
			} else {
				links.add(new Link(true, linkGroup, dev.id, 0, 0));
				dev.links.add(new Link(false, linkGroup, hubId, dev.onLevel, dev.rampRate));
			}
			linked(dev, linkCode, linkCode == 0 ? group : linkGroup);
		} else if (pending != null && pending != dev && pendingUnlink) {
			unlink(dev, pendingGroup);
		} else if (pending != null && pending != dev) {
			pending.links.add(new Link(true, pendingGroup, dev.id, 0, 0));
			dev.links.add(new Link(false, pendingGroup, pending.id, dev.onLevel, dev.rampRate));
			pending.aldbDelta++;
			dev.aldbDelta++;
			pending = null;
		} else {
			pending = dev;
			pendingGroup = group;
			pendingUnlink = false;
		}
	}

	private void unlink(Device dev, int group) {
		if (linkCode == 0xFF) {
			// the hub deletes its group's link (a scene's); group 0 leaves the choice to the device
			group = linkGroup != 0 ? linkGroup : group;
			remove(links, group, dev.id);
			remove(dev.links, group, hubId);
			linked(dev, 0xFF, group);
		} else if (pending != null && pending != dev) {
			remove(pending.links, group, dev.id);
			remove(dev.links, group, pending.id);
			pending.aldbDelta++;
			dev.aldbDelta++;
			pending = null;
		} else {
			// a controller put into unlinking mode first waits for its responder, as in linking
			pending = dev;
			pendingGroup = group;
			pendingUnlink = true;
		}
	}

	private void linked(Device dev, int code, int group) {
		put("0253" + hex2(code) + hex2(group) + dev.id + hex2(dev.devCat) + hex2(dev.subCat) + hex2(dev.firmware));
		dev.aldbDelta++;
		lastLinked = dev.id;
		linkCode = -1;
	}

	private static void remove(List<Link> list, int group, String other) {
		for (Iterator<Link> it = list.iterator(); it.hasNext();) {
			Link l = it.next();
			if (l.group == group && l.other.equals(other))
				it.remove();
		}
	}

	// ---- X10

	private void x10(int raw, int flag) {
		int house = X10_CODES.indexOf(Character.toUpperCase(Character.forDigit(raw >> 4, 16)));
		int low = X10_CODES.indexOf(Character.toUpperCase(Character.forDigit(raw & 0xF, 16)));
		if (flag == 0) {
			x10Unit[house] = low + 1;
			return;
		}
		String key = String.format("%c%02d", (char) ('A' + house), x10Unit[house]);
		int now = x10.containsKey(key) ? x10.get(key) : 0;
		int cmd = raw & 0xF;
		x10.put(key, cmd == 2 ? 255 : cmd == 3 ? 0 : cmd == 5 ? Math.min(255, now + 16) : cmd == 4 ? Math.max(0, now - 16) : now);
	}

	// ---- status and timer table

	private void status(Device dev) {
		for (int i = 1; i < table.length; i++) {
			if (table[i].address.equals(address(dev.id, 1)))
				table[i].flags = (table[i].flags & ~6) | (dev.onLevel > 0 ? 2 : 4);
		}
	}

	/** Writes entry n from "n=name=2=t=HH:MM=ff=HH:MM=ff=" + 7 days + 4 flags + "AABBCCGG=t=" + alert + on/off flags. */
	public synchronized boolean setTimer(String spec) {
		String[] p = spec.split("=", -1);
		if (p.length < 22)
			return false;
		int n = Integer.parseInt(p[0]);
		if (n < 1 || n > 256)
			return false;
		Entry e = table[n];
		e.name = p[1];
		e.timer = p[3].equals("t");
		e.onTime = p[4];
		e.offTime = p[6];
		StringBuilder days = new StringBuilder();
		for (int i = 8; i < 15; i++)
			days.append(p[i]);
		e.days = days.toString();
		int flags = 0;
		int[] bits = { 1, 2, 4, 0x10 };
		for (int i = 0; i < 4; i++)
			flags |= p[15 + i].equals("t") ? bits[i] : 0;
		String last = p[21];
		e.flags = flags | (last.startsWith("t") ? 0x20 : 0);
		if (p[19].matches("[0-9A-Fa-f]{8}"))
			e.address = address(p[19].substring(0, 6).toUpperCase(), Integer.parseInt(p[19].substring(6), 16));
		else if (p[19].startsWith("00.00.00"))
			e.address = "00.00.00.00";
		if (last.length() >= 3) {
			e.onFlag = last.charAt(1) - '0';
			e.offFlag = last.charAt(2) - '0';
		}
		return true;
	}

	/** Writes the custom commands of entry n from "n=<on messages>=2tt<off messages>". */
	public synchronized boolean setCustom(String spec) {
		String[] p = spec.split("=", -1);
		if (p.length < 3 || p[2].length() < 3)
			return false;
		int n = Integer.parseInt(p[0]);
		if (n < 1 || n > 256)
			return false;
		table[n].customOn = p[1].equals("-") ? "" : p[1];
		table[n].customOff = p[2].substring(3).equals("-") ? "" : p[2].substring(3);
		return true;
	}

	/** Runs the custom on (or off) commands of entry n. */
	public synchronized void runCustom(int n, boolean on) {
		if (n < 1 || n > 256)
			return;
		for (String msg : (on ? table[n].customOn : table[n].customOff).split("P\\d"))
			if (msg.length() > 0)
				send(msg);
	}

	/** Fires the timers due at hhmm ("HH:mm") on weekday day (Monday = 0). */
	public synchronized void fireTimers(String hhmm, int day, int month) {
		for (int n = 1; n < table.length; n++) {
			Entry e = table[n];
			if (!e.timer || e.days.length() <= day || e.days.charAt(day) != 't')
				continue;
			if (hhmm.equals(due(e.onFlag, e.onTime, month)))
				runCustom(n, true);
			if (hhmm.equals(due(e.offFlag, e.offTime, month)))
				runCustom(n, false);
		}
	}

	private String due(int flag, String time, int month) {
		if (flag == 2)
			return time;
		String t = flag == 3 ? sunrise[month] : sunset[month];
		try {
			return new SimpleDateFormat("HH:mm", Locale.US).format(new SimpleDateFormat("hh:mma", Locale.US).parse(t));
		} catch (Exception ex) {
			return "";
		}
	}

	// ---- helpers

	public static String address(String id, int group) {
		return String.format("%s.%s.%s.%02X", id.substring(0, 2), id.substring(2, 4), id.substring(4, 6), group);
	}

	static String clock12(int minutes) {
		int h = minutes / 60 % 12;
		return String.format("%02d:%02d%s", h == 0 ? 12 : h, minutes % 60, minutes >= 720 ? "PM" : "AM");
	}

	static String hex2(int v) {
		return String.format("%02X", v & 0xFF);
	}

	private static int hx(String s, int at) {
		return Integer.parseInt(s.substring(at, at + 2), 16);
	}
}
