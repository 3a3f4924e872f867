// Stands in for the vendor's cloud web service (account, houses, devices, scenes, rooms, cameras,
// alerts, customer info, hub lookup, solar times, push registration, media settings) and the
// vendor's house admin page (the app's internet check): keeps the accounts of the seed file and
// what the app adds, changes and deletes for the run.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class CloudServer implements HttpHandler {
	/** Accounts by lower-case user name: UserName, Password, SiteID, CustomerInfo, NotifyList, Houses. */
	public final Map<String, JSONObject> accounts = new LinkedHashMap<String, JSONObject>();
	/** Media settings (each with its PresetList) by upper-case hub ID. */
	public final Map<String, JSONArray> mediaSettings = new LinkedHashMap<String, JSONArray>();
	/**
	 * The hubs on the caller's network, as NetLincService/GetInfo lists them (whatever account asks):
	 * at the start the seed's hub, the hub stand-in.
	 */
	public final JSONArray visibleHubs = new JSONArray();

	private final HttpServer server;
	private int nextId = 10000;

	private CloudServer(JSONObject seed, int port) throws IOException, JSONException {
		JSONArray list = seed.getJSONArray("accounts");
		for (int i = 0; i < list.length(); i++) {
			JSONObject account = list.getJSONObject(i);
			accounts.put(account.getString("UserName").toLowerCase(), account);
		}
		if (seed.has("hub"))
			visibleHubs.put(hubInfo(findHouse(seed, seed.getJSONObject("hub").getString("IxmelixHubID"))));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "cloud-standin");
				t.setDaemon(true);
				return t;
			}
		}));
	}

	public static CloudServer start(int port, int hubPort) throws Exception {
		return start(port, hubPort, HubServer.SEED);
	}

	/** Starts on 127.0.0.1 (port 0: any free port); the seed's "${hubPort}" becomes hubPort. */
	public static CloudServer start(int port, int hubPort, String seedPath) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(seedPath)), "UTF-8");
		CloudServer cloud = new CloudServer(new JSONObject(text.replace("\"${hubPort}\"", Integer.toString(hubPort))), port);
		cloud.server.start();
		return cloud;
	}

	/** The base URL, for the app's ixmelix.webServiceURL setting. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	/** The stored house with this ID, as GetHouseConfig returns it. */
	public synchronized JSONObject house(int houseId) throws JSONException {
		for (JSONObject account : accounts.values()) {
			JSONObject house = find(account.getJSONArray("Houses"), "HouseID", houseId);
			if (house != null)
				return house;
		}
		return null;
	}

	static JSONObject findHouse(JSONObject seed, String hubId) throws JSONException {
		JSONArray accounts = seed.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONArray houses = accounts.getJSONObject(i).getJSONArray("Houses");
			for (int j = 0; j < houses.length(); j++)
				if (houses.getJSONObject(j).getString("IxmelixHubID").equalsIgnoreCase(hubId))
					return houses.getJSONObject(j);
		}
		throw new JSONException("no house with hub " + hubId);
	}

	/** The house's hub as the hub lookups (GetInfo, GetuserResInfo) give it. */
	static JSONObject hubInfo(JSONObject h) throws JSONException {
		JSONObject hub = new JSONObject();
		hub.put("HouseID", h.getInt("HouseID"));
		hub.put("IxmelixID", h.getString("IxmelixHubID"));
		hub.put("MacAddress", h.getString("Mac"));
		hub.put("local_ip", h.optString("LocalIP", h.getString("IP")));
		hub.put("local_port", h.getInt("Port"));
		hub.put("remote_ip", h.optString("RemoteIP", h.getString("IP")));
		hub.put("remote_port", h.getInt("Port"));
		hub.put("UnitType", h.optInt("hubType", 1) > 1 ? "HUB2" : "HUB");
		hub.put("Firmware", h.getString("FirmwareVer"));
		hub.put("Gateway", h.getString("Gateway"));
		hub.put("PLMFW", h.getString("PLMVer"));
		hub.put("SubnetMask", h.getString("Mask"));
		return hub;
	}

	/** {latitude, longitude} from the house's extended properties 7 and 8. */
	static double[] location(JSONObject house) throws JSONException {
		double[] location = new double[2];
		JSONArray props = house.optJSONArray("ExtPropertyList");
		for (int i = 0; props != null && i < props.length(); i++) {
			int key = props.getJSONObject(i).getInt("ExtPropID");
			if (key == 7 || key == 8)
				location[key - 7] = Double.parseDouble(props.getJSONObject(i).getString("PropValue"));
		}
		return location;
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
			String body = read(ex.getRequestBody());
			JSONObject json = body.trim().startsWith("{") ? new JSONObject(body) : new JSONObject();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			synchronized (this) {
				String route = path.toLowerCase();
				if (route.equals("houseadmin")) {
					reply = "<html><body>House Admin</body></html>";
				} else if (route.equals("api/account/createaccount")) {
					reply = createAccount(json);
				} else if (route.equals("api/account/resetpassword")) {
					JSONObject account = accounts.get(json.optString("UserName").toLowerCase());
					if (account != null)
						account.put("PasswordResetRequested", true);
					reply = account != null ? idReply(1) : error("Unknown user name");
				} else {
					JSONObject account = authorize(ex.getRequestHeaders().getFirst("Authorization"));
					if (account == null || (route.startsWith("api/v2/") && ex.getRequestHeaders().getFirst("Authentication") == null)) {
						status = 401;
						reply = "Unauthorized";
					} else {
						reply = route(account, ex.getRequestMethod(), path, query, json, ex.getRequestHeaders().getFirst("handle"));
						if (reply == null) {
							status = 404;
							reply = "Not Found";
						}
					}
				}
			}
		} catch (Exception e) {
			status = 400;
			reply = "Bad Request: " + e.getMessage();
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", reply.startsWith("{") || reply.startsWith("[") ? "application/json" : "text/plain");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private JSONObject authorize(String header) throws JSONException {
		if (header == null || header.indexOf(':') < 0)
			return null;
		JSONObject account = accounts.get(header.substring(0, header.indexOf(':')).toLowerCase());
		if (account == null || !account.getString("Password").equals(header.substring(header.indexOf(':') + 1)))
			return null;
		return account;
	}

	private String route(JSONObject account, String method, String path, Map<String, String> query, JSONObject json, String handle)
			throws JSONException {
		String route = path.toLowerCase();
		JSONArray houses = account.getJSONArray("Houses");
		if (route.startsWith("api-usr/userconfig/"))
			return userConfig(account, route.substring(19), query, json);
		if (route.equals("api-usr/customerconfig/getcustomerinfo"))
			return account.optJSONObject("CustomerInfo") != null ? account.getJSONObject("CustomerInfo").toString() : "{}";
		if (route.equals("api-usr/customerconfig/setcustomerinfo")) {
			JSONObject address = json.optJSONObject("DefaultAddress");
			if (address != null && address.optInt("AddressID") <= 0)
				address.put("AddressID", nextId++);
			account.put("CustomerInfo", json);
			return idReply(1);
		}
		if (route.equals("api-usr/customerconfig/deletecustomer")) {
			account.remove("CustomerInfo");
			return idReply(1);
		}
		if (route.equals("api/pns_register")) {
			JSONArray handles = account.optJSONArray("PnsHandles");
			JSONArray kept = without(handles == null ? new JSONArray() : handles, "handle", method.equals("DELETE") ? handle : json.optString("handle"));
			if (method.equals("POST"))
				kept.put(json);
			account.put("PnsHandles", kept);
			return idReply(1);
		}
		if (route.equals("api-usr/netlincservice/getinfo"))
			return visibleHubs.toString();
		if (route.equals("api-usr/netlincservice/getuserresinfo")) {
			JSONArray hubs = new JSONArray();
			for (int i = 0; i < houses.length(); i++)
				hubs.put(hubInfo(houses.getJSONObject(i)));
			return hubs.toString();
		}
		if (route.equals("api-usr/solarservice/getsunrisesunset"))
			return sunTable(json);
		if (route.equals("api/ipubnub/getchannels") || route.equals("api-usr/hubservice/gethubupdateinfo")) {
			String hubId = route.startsWith("api/") ? query.get("insteonid") : query.get("HubID");
			JSONObject house = hubId == null ? null : find(houses, "IxmelixHubID", hubId);
			if (house == null)
				return null;
			if (route.startsWith("api-usr/"))
				return house.optJSONArray("HubUpdates") != null ? house.getJSONArray("HubUpdates").toString() : "[]";
			if (!account.has("PubNubAuthKey"))
				account.put("PubNubAuthKey", UUID.randomUUID().toString());
			String id = house.getString("IxmelixHubID").toUpperCase();
			JSONObject channels = new JSONObject();
			channels.put("cc", id + "-cc");
			channels.put("cc_r", id + "-cc-r");
			channels.put("ad", id + "-ad");
			channels.put("ad_r", id + "-ad-r");
			channels.put("ak", account.getString("PubNubAuthKey"));
			return channels.toString();
		}
		if (route.startsWith("api/v2/hubs/"))
			return media(houses, method, path.substring(12).split("/"), json);
		return null;
	}

	private String userConfig(JSONObject account, String call, Map<String, String> query, JSONObject json) throws JSONException {
		JSONArray houses = account.getJSONArray("Houses");
		if (call.equals("gethouselist")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < houses.length(); i++) {
				JSONObject item = new JSONObject();
				item.put("HouseID", houses.getJSONObject(i).getInt("HouseID"));
				item.put("HouseName", houses.getJSONObject(i).getString("HouseName"));
				list.put(item);
			}
			return list.toString();
		}
		if (call.equals("gethouseconfig")) {
			JSONObject house = query.containsKey("HouseID") ? find(houses, "HouseID", Integer.parseInt(query.get("HouseID"))) : null;
			return house == null ? null : house.toString();
		}
		if (call.equals("getpreferredusercontact")) {
			JSONObject reply = new JSONObject();
			reply.put("success", 1);
			reply.put("NotifyList", account.optJSONArray("NotifyList") != null ? account.getJSONArray("NotifyList") : new JSONArray());
			return reply.toString();
		}
		if (call.equals("setpreferredusercontact")) {
			account.put("NotifyList", new JSONArray().put(json));
			return idReply(1);
		}
		if (call.equals("deleteaccount")) {
			accounts.remove(account.getString("UserName").toLowerCase());
			return idReply(1);
		}
		if (call.equals("addhouse")) {
			JSONObject house = copy(json);
			int id = nextId++;
			house.put("HouseID", id);
			for (String list : new String[] { "DeviceList", "SceneList", "CameraList", "RoomList", "ExtPropertyList" })
				if (!house.has(list))
					house.put(list, new JSONArray());
			if (!house.has("LocalIP"))
				house.put("LocalIP", house.optString("IP"));
			if (!house.has("RemoteIP"))
				house.put("RemoteIP", house.optString("IP"));
			if (!house.has("IsReplacementSent"))
				house.put("IsReplacementSent", false);
			house.put("HousePreference", new JSONObject().put("DefaultCameraID", -1).put("DefaultThermostatID", -1));
			houses.put(house);
			return idReply(id);
		}
		JSONObject house = null;
		if (json.has("HouseID"))
			house = find(houses, "HouseID", json.getInt("HouseID"));
		else if (json.has("CameraID"))
			for (int i = 0; i < houses.length() && house == null; i++)
				if (find(houses.getJSONObject(i).getJSONArray("CameraList"), "CameraID", json.getInt("CameraID")) != null)
					house = houses.getJSONObject(i);
		if (house == null)
			return call.matches("(add|modify|delete|set).*") ? error("Unknown house") : null;
		if (call.equals("modifyhouse")) {
			merge(house, json);
			return idReply(house.getInt("HouseID"));
		}
		if (call.equals("deletehouse")) {
			account.put("Houses", without(houses, "HouseID", house.getInt("HouseID")));
			return idReply(house.getInt("HouseID"));
		}
		if (call.equals("sethousepreference")) {
			house.put("HousePreference", new JSONObject().put("DefaultCameraID", json.getInt("DefaultCameraID"))
					.put("DefaultThermostatID", json.getInt("DefaultThermostatID")));
			return idReply(house.getInt("HouseID"));
		}
		if (call.equals("adddevice") || call.equals("addleakdevice") || call.equals("adddoorlockdevice") || call.equals("modifydevice"))
			return saveDevice(house, call.startsWith("add"), json);
		if (call.endsWith("scene"))
			return save(house, call, "SceneList", "SceneID", json);
		if (call.endsWith("room"))
			return save(house, call, "RoomList", "RoomID", json);
		if (call.endsWith("camera"))
			return save(house, call, "CameraList", "CameraID", json);
		if (call.equals("deletedevice"))
			return save(house, call, "DeviceList", "DeviceID", json);
		JSONObject device = find(house.getJSONArray("DeviceList"), "DeviceID", json.optInt("DeviceID"));
		if (device == null)
			return error("Unknown device");
		if (call.endsWith("alert"))
			return save(device, call, "AlertList", "AlertID", json);
		if (call.equals("adddevicegroup") || call.equals("modifydevicegroup")) {
			JSONArray groups = device.getJSONArray("DeviceGroupList");
			JSONObject group = json.has("DeviceGroupDetailID") ? find(groups, "DeviceGroupDetailID", json.getInt("DeviceGroupDetailID"))
					: find(groups, "GroupNum", json.getInt("GroupNum"));
			if (group == null || call.startsWith("add")) {
				group = new JSONObject();
				group.put("DeviceGroupDetailID", nextId++);
				groups.put(group);
			}
			merge(group, json);
			return idReply(group.getInt("DeviceGroupDetailID"));
		}
		return null;
	}

	private String saveDevice(JSONObject house, boolean add, JSONObject json) throws JSONException {
		JSONObject device;
		if (add) {
			device = new JSONObject();
			device.put("DeviceID", nextId++);
			device.put("AlertList", new JSONArray());
			device.put("DeviceGroupList", new JSONArray());
			house.getJSONArray("DeviceList").put(device);
		} else {
			device = find(house.getJSONArray("DeviceList"), "DeviceID", json.getInt("DeviceID"));
			if (device == null)
				return error("Unknown device");
		}
		JSONArray sent = json.optJSONArray("GroupList");
		json.remove("GroupList");
		merge(device, json);
		JSONArray groups = new JSONArray();
		JSONArray ids = new JSONArray();
		for (int i = 0; sent != null && i < sent.length(); i++) {
			JSONObject group = copy(sent.getJSONObject(i));
			group.remove("HouseID");
			if (group.optInt("DeviceGroupDetailID") <= 0)
				group.put("DeviceGroupDetailID", nextId++);
			group.put("DeviceID", device.getInt("DeviceID"));
			groups.put(group);
			ids.put(new JSONObject().put("GroupNum", group.getInt("GroupNum")).put("DeviceGroupDetailID", group.getInt("DeviceGroupDetailID")));
		}
		if (sent != null)
			device.put("DeviceGroupList", groups);
		return new JSONObject().put("ID", device.getInt("DeviceID")).put("success", 1).put("GroupList", ids).toString();
	}

	/** Add, Modify or Delete of one item of parent's list; a deleted item is also dropped from the rooms and scenes. */
	private String save(JSONObject parent, String call, String list, String key, JSONObject json) throws JSONException {
		JSONArray items = parent.getJSONArray(list);
		if (call.startsWith("add")) {
			JSONObject item = copy(json);
			item.remove("HouseID");
			if (list.equals("AlertList"))
				item.remove("DeviceID");
			item.put(key, nextId++);
			items.put(item);
			return idReply(item.getInt(key));
		}
		JSONObject item = find(items, key, json.optInt(key));
		if (item == null)
			return error("Unknown item");
		if (call.startsWith("modify")) {
			merge(item, json);
			if (list.equals("AlertList"))
				item.remove("DeviceID");
			return idReply(item.getInt(key));
		}
		int id = item.getInt(key);
		parent.put(list, without(items, key, id));
		for (String other : new String[] { "RoomList", "SceneList" }) {
			JSONArray holders = parent.optJSONArray(other);
			for (int i = 0; holders != null && i < holders.length(); i++) {
				JSONObject holder = holders.getJSONObject(i);
				if (holder.optJSONArray(list) != null)
					holder.put(list, without(holder.getJSONArray(list), key, id));
			}
		}
		return idReply(id);
	}

	/** v2 hubs/{hub}/media_settings[/{id}[/presets[/{id}]]]. */
	private String media(JSONArray houses, String method, String[] p, JSONObject json) throws JSONException {
		JSONObject house = find(houses, "IxmelixHubID", p[0]);
		if (house == null || p.length < 2 || !p[1].equals("media_settings"))
			return null;
		String hub = p[0].toUpperCase();
		if (!mediaSettings.containsKey(hub))
			mediaSettings.put(hub, new JSONArray());
		JSONArray settings = mediaSettings.get(hub);
		if (p.length == 2 && method.equals("GET")) {
			JSONArray list = new JSONArray();
			for (int i = 0; i < settings.length(); i++) {
				JSONObject s = copy(settings.getJSONObject(i));
				s.remove("PresetList");
				list.put(s);
			}
			return new JSONObject().put("MediaSettingList", list).toString();
		}
		if (p.length == 2 && method.equals("POST")) {
			JSONObject s = new JSONObject();
			s.put("MediaSettingID", nextId++);
			s.put("MediaSettingType", json.optInt("MediaSettingType", 1));
			s.put("MediaSettingName", json.optString("MediaSettingName"));
			s.put("PresetList", new JSONArray());
			settings.put(s);
			return reply("MediaSettingID", s.getInt("MediaSettingID"));
		}
		JSONObject setting = p.length > 2 ? find(settings, "MediaSettingID", Integer.parseInt(p[2])) : null;
		if (setting == null)
			return null;
		if (p.length == 3) {
			int id = setting.getInt("MediaSettingID");
			if (method.equals("DELETE"))
				mediaSettings.put(hub, without(settings, "MediaSettingID", id));
			else if (method.equals("POST"))
				merge(setting, json);
			else
				return null;
			return reply("MediaSettingID", id);
		}
		if (!p[3].equals("presets"))
			return null;
		JSONArray presets = setting.getJSONArray("PresetList");
		if (p.length == 4 && method.equals("GET"))
			return new JSONObject().put("PresetList", presets).toString();
		if (p.length == 4 && method.equals("POST")) {
			JSONObject preset = json.optInt("PresetID") > 0 ? find(presets, "PresetID", json.getInt("PresetID")) : null;
			if (preset == null) {
				preset = new JSONObject().put("PresetID", nextId++);
				presets.put(preset);
			}
			merge(preset, json);
			return reply("PresetID", preset.getInt("PresetID"));
		}
		int id = p.length == 5 ? Integer.parseInt(p[4]) : 0;
		if (find(presets, "PresetID", id) == null || method.equals("GET"))
			return null;
		setting.put("PresetList", without(presets, "PresetID", id));
		return reply("PresetID", id);
	}

	private String createAccount(JSONObject json) throws JSONException {
		String user = json.getString("UserName");
		if (accounts.containsKey(user.toLowerCase()))
			return error("User name is already taken");
		JSONObject account = new JSONObject();
		account.put("UserName", user);
		account.put("Password", json.getString("Password"));
		account.put("SiteID", json.optInt("SiteID"));
		if (json.optJSONObject("CustomerInfo") != null)
			account.put("CustomerInfo", json.getJSONObject("CustomerInfo"));
		account.put("Houses", new JSONArray());
		int id = nextId++;
		account.put("AccountID", id);
		accounts.put(user.toLowerCase(), account);
		return idReply(id);
	}

	/**
	 * Months 1..12 (the 15th of each) and month 0 (today) of this year, times "HH:mm" in local
	 * standard time (UTC + Offset, or the longitude's zone); DST runs from the second Sunday of
	 * StartMonth to the first Sunday of EndMonth when both are given.
	 */
	private String sunTable(JSONObject json) throws JSONException {
		double latitude = json.getDouble("Latitude");
		double longitude = json.getDouble("Longitude");
		double offset = json.has("Offset") ? json.getDouble("Offset") : Math.round(longitude / 15);
		Calendar today = Calendar.getInstance();
		int year = today.get(Calendar.YEAR);
		int start = json.optInt("StartMonth"), end = json.optInt("EndMonth");
		boolean dst = start >= 1 && start <= 12 && end >= 1 && end <= 12 && start != end;
		String utc = offset == Math.rint(offset) ? Long.toString((long) offset) : Double.toString(offset);
		JSONArray rows = new JSONArray();
		for (int month = 0; month <= 12; month++) {
			int m = month == 0 ? today.get(Calendar.MONTH) + 1 : month;
			int[] t = Sun.times(latitude, longitude, offset, year, m, month == 0 ? today.get(Calendar.DAY_OF_MONTH) : 15);
			JSONObject row = new JSONObject();
			row.put("Month", month);
			row.put("Sunrise", String.format("%02d:%02d", t[0] / 60, t[0] % 60));
			row.put("Sunset", String.format("%02d:%02d", t[1] / 60, t[1] % 60));
			row.put("UTCOffset", utc);
			row.put("DSTStart", dst ? sunday(year, start, 2) : "");
			row.put("DSTEnd", dst ? sunday(year, end, 1) : "");
			rows.put(row);
		}
		return rows.toString();
	}

	private static String sunday(int year, int month, int nth) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, 1);
		while (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			c.add(Calendar.DAY_OF_MONTH, 1);
		c.add(Calendar.DAY_OF_MONTH, 7 * (nth - 1));
		return String.format("%04d-%02d-%02d", year, month, c.get(Calendar.DAY_OF_MONTH));
	}

	// ---- JSON helpers

	private static String idReply(int id) throws JSONException {
		return reply("ID", id);
	}

	private static String reply(String key, int id) throws JSONException {
		return new JSONObject().put(key, id).put("ID", id).put("success", 1).toString();
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("ID", 0).put("success", 0).put("error", message).toString();
	}

	private static JSONObject find(JSONArray list, String key, Object value) throws JSONException {
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if (item.has(key) && item.get(key).toString().equalsIgnoreCase(value.toString()))
				return item;
		}
		return null;
	}

	private static JSONArray without(JSONArray list, String key, Object value) throws JSONException {
		JSONArray kept = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject item = list.getJSONObject(i);
			if (value == null || !item.has(key) || !item.get(key).toString().equalsIgnoreCase(value.toString()))
				kept.put(item);
		}
		return kept;
	}

	private static void merge(JSONObject target, JSONObject changes) throws JSONException {
		for (Iterator<?> it = changes.keys(); it.hasNext();) {
			String key = (String) it.next();
			if (!key.equals("HouseID") || target.has("HouseID"))
				target.put(key, changes.get(key));
		}
	}

	private static JSONObject copy(JSONObject json) throws JSONException {
		return new JSONObject(json.toString());
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}

	public static void main(String[] args) throws Exception {
		int hubPort = args.length > 1 ? Integer.parseInt(args[1]) : 25105;
		CloudServer cloud = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, hubPort, args.length > 2 ? args[2] : HubServer.SEED);
		System.out.println("cloud stand-in: " + cloud.url() + " (hub port " + hubPort + ")");
		Thread.currentThread().join();
	}
}
