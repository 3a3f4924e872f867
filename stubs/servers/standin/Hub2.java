// Stands in for the second-generation hub: it takes the JSON commands published on its channels
// "<hub>-cc" and "<hub>-ad" of the PubNub stand-in and answers each on "<channel>-r" from the
// first-generation hub's model (devices, modem buffer, status/timer table, links), pushes "alert"
// when a device with alerts on sends a group message, and keeps the Sonos players of the seed.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Hub2 {
	public static class Player {
		public String serial, ip, label, title;
		public int port, volume = 20, track;
		public boolean playing;
		/** Saved states: channel number -> title. */
		public final Map<Integer, String> channels = new LinkedHashMap<Integer, String>();
	}

	public final HubServer hub;
	public final HubModel model;
	public final String uuid;
	public String firmware, plm, bin;
	/** Time settings: UTC offset, "1" when DST is observed, DST start and end ("M/D"). */
	public String offset, dstStart = "", dstEnd = "";
	/** The Sonos players on the hub's network, and the hub's four player slots. */
	public final List<Player> players = new ArrayList<Player>();
	public final Player[] slots = new Player[4];

	private final PubNubServer relay;
	private final ExecutorService queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "hub2-standin");
			t.setDaemon(true);
			return t;
		}
	});
	/** The slot whose state s_state last saved. */
	private int speaker;

	Hub2(PubNubServer relay, HubServer hub, JSONObject seed) throws JSONException {
		this.relay = relay;
		this.hub = hub;
		model = hub.model;
		uuid = "hub2-" + model.hubId;
		JSONObject house = CloudServer.findHouse(seed, model.hubId);
		firmware = house.getString("FirmwareVer");
		plm = house.getString("PLMVer");
		bin = house.getString("BinVer");
		offset = Long.toString(Math.round(CloudServer.location(house)[1] / 15));
		JSONArray list = seed.getJSONObject("hub").optJSONArray("sonos");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject s = list.getJSONObject(i);
			Player p = new Player();
			p.serial = s.getString("serial");
			p.ip = s.getString("ip");
			p.port = s.getInt("port");
			p.label = s.getString("label");
			p.title = s.getString("title");
			players.add(p);
		}
	}

	void stop() {
		queue.shutdownNow();
	}

	/** A message published on any channel: the hub answers those on its own channels, in order. */
	void receive(final String channel, final JSONObject message) {
		if (channel.equals(model.hubId + "-cc") || channel.equals(model.hubId + "-ad")) {
			queue.execute(new Runnable() {
				public void run() {
					answer(channel, message);
				}
			});
		}
	}

	/**
	 * A device sends group on/off (a sensor trips, a keypad button is pressed); the hub pushes an
	 * alert "<id><11|13><group>" when the device's status entry has alerts on (flag 0x20).
	 */
	public void broadcast(String id, int group, boolean on) throws JSONException {
		id = id.toUpperCase();
		boolean alert = false;
		synchronized (model) {
			model.broadcast(id, group, on);
			for (int i = 1; i < model.table.length; i++)
				if (model.table[i].address.startsWith(HubModel.address(id, 0).substring(0, 9)))
					alert |= (model.table[i].flags & 0x20) != 0;
		}
		if (alert)
			push(new JSONObject().put("cmd", "alert").put("c", id + (on ? "11" : "13") + HubModel.hex2(group)));
	}

	private void push(JSONObject message) {
		relay.publish(model.hubId + "-cc-r", message);
	}

	private void answer(String channel, JSONObject m) {
		String cmd = m.optString("cmd");
		JSONObject r = new JSONObject();
		boolean ok;
		try {
			synchronized (model) {
				ok = command(cmd, m, r);
			}
		} catch (JSONException | RuntimeException ex) {
			ok = false;
		}
		try {
			r.put("cmd", cmd).put("ser", m.optString("ser")).put("uuid", uuid).put("msgid", m.optString("msgid"));
			relay.publish(channel + "-r", r.put("status", ok ? "OK" : "FAIL"));
			if (ok && cmd.equals("s_sonos") && m.has("sn_discover"))
				discover(Integer.parseInt(m.getString("sn_discover")));
		} catch (JSONException ex) {
			// not reached: the keys and values are plain strings
		}
	}

	/** Does what cmd asks of the hub, puts the reply's fields into r and tells whether it worked. */
	private boolean command(String cmd, JSONObject m, JSONObject r) throws JSONException {
		HubModel.Entry e;
		switch (cmd) {
		case "sn_sx":
		case "sn_ex":
		case "sn_exw":
			String id = m.getString("id").toUpperCase();
			String reply = model.send("0262" + id + (cmd.equals("sn_sx") ? "0F" : "1F") + m.getString("cmd1") + m.getString("cmd2") + m.optString("d"));
			String ext = model.last(50);
			r.put("id", id);
			if (reply == null) {
				r.put("r", "XXXXXX");
				return false;
			}
			// sn_sx: r = flags cmd1 cmd2 of the reply; sn_ex/exw: cmd1 cmd2 [+ D1..D14 of the extended reply]
			boolean extended = cmd.equals("sn_exw") && ext.startsWith("0251" + id);
			String flags = extended ? ext.substring(16, 18) : reply.substring(6, 8);
			r.put("flg", flags).put("cmd1", extended ? ext.substring(18, 20) : reply.substring(8, 10));
			r.put("r", cmd.equals("sn_sx") ? reply.substring(6) : extended ? ext.substring(18) : reply.substring(8));
			return true;
		case "sn_raw":
			model.send(m.getString("d"));
			return true;
		case "sn_grp":
			model.group(hex(m, "grp"), hex(m, "gcmd"), Integer.parseInt(m.getString("gbt")));
			return true;
		case "e_l":
			model.startLinking("1".equals(m.optString("as_c")) ? 1 : 0, m.has("grp") ? hex(m, "grp") : 0);
			return true;
		case "x_l":
			model.stopLinking();
			return true;
		case "e_u":
			model.startLinking(0xFF, hex(m, "grp"));
			return true;
		case "g_ls":
			r.put("id", model.lastLinked);
			return true;
		case "l_b":
			// up to 15 entries holding an address, from entry grp on: "0" + entry (3 hex) + address + flags
			StringBuilder p = new StringBuilder();
			int n = 0;
			for (int i = hex(m, "grp"); i < model.table.length && n < 15; i++) {
				e = model.table[i];
				if (!e.address.equals("00.00.00.00")) {
					p.append(String.format("0%03X%s%02X", i, e.address.replace(".", ""), e.flags));
					n++;
				}
			}
			r.put("tn", String.format("%02X", n)).put("p", p.toString());
			return true;
		case "g_b":
			e = model.table[hex(m, "grp")];
			r.put("id", e.address).put("val", String.format("%02X", e.flags));
			return true;
		case "s_b":
			e = model.table[hex(m, "grp")];
			String bid = m.getString("id");
			e.address = HubModel.address(bid.substring(0, 6).toUpperCase(), Integer.parseInt(bid.substring(6, 8), 16));
			e.flags = hex(m, "val");
			return true;
		case "s_schd":
			e = model.table[hex(m, "grp")];
			e.timer = true;
			e.onTime = m.getString("on");
			e.offTime = m.getString("off");
			e.onFlag = sunFlag(e.onTime);
			e.offFlag = sunFlag(e.offTime);
			int days = hex(m, "days");
			StringBuilder d = new StringBuilder();
			for (int i = 0; i < 7; i++)
				d.append((days >> i & 1) != 0 ? 't' : 'f');
			e.days = d.toString();
			e.customOn = m.optString("oncmd");
			e.customOff = m.optString("offcmd");
			return true;
		case "s_time":
			model.dst = "1".equals(m.getString("dst"));
			dstStart = m.optString("dststart");
			dstEnd = m.optString("dstend");
			// fall through: the offset too
		case "s_utc":
			offset = m.getString("offset");
			return true;
		case "g_time":
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis() + model.clockOffset);
			r.put("time", new SimpleDateFormat("HH:mm", Locale.US).format(now.getTime())).put("dst", model.dst ? "1" : "0");
			r.put("dststart", dstStart).put("dstend", dstEnd).put("offset", offset);
			return true;
		case "g_sun":
			StringBuilder rise = new StringBuilder(), set = new StringBuilder();
			for (int i = 0; i < 12; i++) {
				rise.append(i > 0 ? "-" : "").append(clock24(model.sunrise[i]));
				set.append(i > 0 ? "-" : "").append(clock24(model.sunset[i]));
			}
			r.put("sunrise", rise.toString()).put("sunset", set.toString());
			return true;
		case "s_sun":
			// Jan..Dec, then today's times
			String[] rises = m.getString("sunrise").split("-"), sets = m.getString("sunset").split("-");
			for (int i = 0; i < 12 && i < rises.length && i < sets.length; i++) {
				model.sunrise[i] = HubModel.clock12(minutes(rises[i]));
				model.sunset[i] = HubModel.clock12(minutes(sets[i]));
			}
			return true;
		case "s_name":
			hub.houseName = m.getString("name");
			hub.city = m.optString("city");
			return true;
		case "g_gen":
			r.put("firm", firmware).put("plm", plm).put("bin", bin).put("city", hub.city).put("name", hub.houseName);
			return true;
		case "g_net":
			r.put("mac", hub.mac.replaceAll("(..)(?!$)", "$1:")).put("ip", hub.ip).put("gate", hub.gateway).put("sub", hub.mask);
			r.put("dhcp", hub.dhcp ? "1" : "0");
			return true;
		case "s_net":
			hub.ip = m.getString("ip");
			hub.networkPort = Integer.parseInt(m.getString("port"));
			hub.gateway = m.getString("gate");
			hub.mask = m.getString("sub");
			hub.dhcp = "1".equals(m.getString("dhcp"));
			return true;
		case "s_auth":
			synchronized (hub) {
				hub.user = m.getString("usr");
				hub.password = m.getString("pwd");
			}
			return true;
		case "g_buff":
			r.put("buff", model.buffer());
			return true;
		case "c_buff":
			model.clearBuffer();
			return true;
		case "up_firm":
		case "up_bin":
		case "up_plm":
			// the hub fetches the image from http://<h>/<u>
			return m.optString("h").length() > 0 && m.optString("u").length() > 0;
		case "s_sonos":
			return sonos(m);
		case "g_sonos_players":
			for (int i = 0; i < slots.length; i++) {
				r.put("mac_" + i, slots[i] == null ? "" : slots[i].serial).put("url_" + i, slots[i] == null ? "open" : slots[i].ip);
				r.put("port_" + i, slots[i] == null ? "" : Integer.toString(slots[i].port));
			}
			return true;
		case "g_sonos_preset":
			Player player = slots[speaker];
			String title = player == null ? null : player.channels.get(Integer.parseInt(m.getString("g_meta_title")));
			r.put("title", title == null ? "" : title);
			return title != null;
		default:
			return false;
		}
	}

	/** s_sonos: start discovery, put a player into a slot, save a player's state, or send a player a command. */
	private boolean sonos(JSONObject m) throws JSONException {
		if (m.has("sn_discover"))
			return Integer.parseInt(m.getString("sn_discover")) >= 0;
		int slot = Integer.parseInt(m.getString("s_speaker"));
		if (m.has("s_mac")) {
			for (Player p : players) {
				if (p.serial.equalsIgnoreCase(m.getString("s_mac"))) {
					p.ip = m.getString("s_url");
					p.port = Integer.parseInt(m.getString("s_port"));
					slots[slot] = p;
					return true;
				}
			}
			return false;
		}
		Player p = slots[slot];
		if (p == null)
			return false;
		if (m.has("s_state")) {
			p.channels.put(Integer.parseInt(m.getString("s_state").substring(5)), p.title);
			speaker = slot;
			return true;
		}
		String c = m.optString("sn_sonos_cmd");
		if (c.equals("play") || c.equals("pause"))
			p.playing = c.equals("play");
		else if (c.equals("next") || c.equals("previous"))
			p.track = Math.max(0, p.track + (c.equals("next") ? 1 : -1));
		else if (c.equals("vol_up") || c.equals("vol_down"))
			p.volume = Math.max(0, Math.min(100, p.volume + (c.equals("vol_up") ? 5 : -5)));
		else if (c.startsWith("chan_") && p.channels.containsKey(Integer.parseInt(c.substring(5)))) {
			p.title = p.channels.get(Integer.parseInt(c.substring(5)));
			p.playing = true;
		} else
			return false;
		return true;
	}

	/** Pushes the first player whose address ends at or above from (last octet), or serial "none". */
	private void discover(int from) throws JSONException {
		Player next = null;
		for (Player p : players) {
			int quad = Integer.parseInt(p.ip.substring(p.ip.lastIndexOf('.') + 1));
			if (quad >= from && (next == null || quad < Integer.parseInt(next.ip.substring(next.ip.lastIndexOf('.') + 1))))
				next = p;
		}
		JSONObject found = new JSONObject().put("cmd", "sonos_url").put("serial", next == null ? "none" : next.serial);
		push(found.put("url", next == null ? "" : next.ip + ":" + next.port).put("label", next == null ? "" : next.label));
	}

	private static int hex(JSONObject m, String key) throws JSONException {
		return Integer.parseInt(m.getString(key), 16);
	}

	/** 1 sunset, 3 sunrise, 2 a clock time. */
	private static int sunFlag(String time) {
		return time.equalsIgnoreCase("sunset") ? 1 : time.equalsIgnoreCase("sunrise") ? 3 : 2;
	}

	/** "HH:mm" -> minutes of the day. */
	private static int minutes(String time) {
		String[] hm = time.trim().split(":");
		return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
	}

	/** "hh:mmAM" -> "HH:mm". */
	private static String clock24(String time) {
		int h = Integer.parseInt(time.substring(0, 2)) % 12 + (time.endsWith("PM") ? 12 : 0);
		return String.format("%02d:%s", h, time.substring(3, 5));
	}
}
