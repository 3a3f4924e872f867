// Stands in for the first-generation home-automation hub on the LAN: its raw HTTP/1.0 interface
// (Basic auth with the hub user and password, the 0?/1?/2?/3?/4? command URLs, buffstatus.xml,
// sx.xml, b.xml, Linkstatus.xml and the config/network/rooms/sun/scenes pages) over a HubModel.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HubServer {
	public static final String SEED = "stubs/servers/standin/cloud-seed.json";
	private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

	public final HubModel model;
	public String user, password;
	public String houseName, city = "";
	public String ip = "127.0.0.1", gateway, mask, mac;
	public boolean dhcp;
	public int networkPort;
	public final String[] rooms = new String[17];

	private volatile ServerSocket socket;
	private Thread clock;

	private HubServer(JSONObject seed, int port) throws Exception {
		model = new HubModel(seed);
		JSONObject house = CloudServer.findHouse(seed, model.hubId);
		user = house.getString("HubUserName");
		password = house.getString("HubPassword");
		houseName = house.getString("HouseName");
		city = house.getString("City");
		gateway = house.getString("Gateway");
		mask = house.getString("Mask");
		mac = house.getString("Mac");
		dhcp = house.getBoolean("DHCP");
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		networkPort = socket.getLocalPort();
	}

	public static HubServer start(int port) throws Exception {
		return start(port, SEED);
	}

	/** Starts the hub of the seed file's "hub" section on 127.0.0.1 (port 0: any free port). */
	public static HubServer start(int port, String seedPath) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(seedPath)), "UTF-8");
		final HubServer hub = new HubServer(new JSONObject(text), port);
		hub.accept();
		hub.clock = new Thread(new Runnable() {
			public void run() {
				hub.clockLoop();
			}
		}, "hub-standin-timers");
		hub.clock.setDaemon(true);
		hub.clock.start();
		return hub;
	}

	public int port() {
		return socket.getLocalPort();
	}

	public HubModel.Device device(String id) {
		return model.device(id);
	}

	public void stop() throws IOException {
		clock.interrupt();
		socket.close();
	}

	/** Serves the connections that come to the current socket until it is closed. */
	private void accept() {
		final ServerSocket server = socket;
		Thread accept = new Thread(new Runnable() {
			public void run() {
				acceptLoop(server);
			}
		}, "hub-standin");
		accept.setDaemon(true);
		accept.start();
	}

	private void acceptLoop(ServerSocket server) {
		while (!server.isClosed()) {
			try {
				final Socket s = server.accept();
				Thread t = new Thread(new Runnable() {
					public void run() {
						serve(s);
					}
				}, "hub-standin-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException ex) {
				// closed
			}
		}
	}

	private void clockLoop() {
		String last = "";
		while (!Thread.currentThread().isInterrupted()) {
			Calendar now = hubTime();
			String hhmm = new SimpleDateFormat("HH:mm", Locale.US).format(now.getTime());
			if (!hhmm.equals(last)) {
				last = hhmm;
				model.fireTimers(hhmm, (now.get(Calendar.DAY_OF_WEEK) + 5 + model.dayShift) % 7, now.get(Calendar.MONTH));
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException ex) {
				return;
			}
		}
	}

	private Calendar hubTime() {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis() + model.clockOffset);
		return now;
	}

	// ---- HTTP

	private void serve(Socket s) {
		try {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			String requestLine = readLine(in);
			Map<String, String> headers = new LinkedHashMap<String, String>();
			for (String line = readLine(in); line != null && line.length() > 0; line = readLine(in)) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
			}
			String body = "";
			if (headers.containsKey("content-length")) {
				byte[] b = new byte[Integer.parseInt(headers.get("content-length"))];
				int n = 0;
				while (n < b.length) {
					int r = in.read(b, n, b.length - n);
					if (r < 0)
						break;
					n += r;
				}
				body = new String(b, 0, n, LATIN1);
			}
			String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
			String reply;
			if (parts.length != 3 || !parts[2].startsWith("HTTP/"))
				reply = response(400, "Bad Request", "text/html", "Bad Request");
			else if (!authorized(headers.get("authorization")))
				reply = "HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"Hub\"\r\n\r\nUnauthorized";
			else {
				try {
					reply = handle(parts[0], parts[1].startsWith("/") ? parts[1].substring(1) : parts[1], body);
				} catch (RuntimeException ex) {
					reply = response(400, "Bad Request", "text/html", "Bad Request");
				}
			}
			OutputStream out = s.getOutputStream();
			out.write(reply.getBytes(LATIN1));
			out.flush();
			s.shutdownOutput();
			// let the client read the reply before the socket goes away
			s.setSoTimeout(2000);
			while (in.read() >= 0) {
			}
		} catch (IOException ex) {
			// client went away
		} finally {
			try {
				s.close();
			} catch (IOException ex) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			line.write(c);
		if (c < 0 && line.size() == 0)
			return null;
		String s = new String(line.toByteArray(), LATIN1);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private synchronized boolean authorized(String header) {
		if (header == null || !header.startsWith("Basic "))
			return false;
		try {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), "UTF-8");
			return pair.equals(user + ":" + password);
		} catch (IllegalArgumentException ex) {
			return false;
		} catch (IOException ex) {
			return false;
		}
	}

	private static String response(int status, String reason, String type, String body) {
		return "HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\n\r\n" + body;
	}

	private static String ok(String type, String body) {
		return response(200, "OK", type, body);
	}

	private String handle(String method, String target, String body) throws IOException {
		int q = target.indexOf('?');
		String path = q < 0 ? target : target.substring(0, q);
		String query = q < 0 ? "" : target.substring(q + 1);
		String cmd = query.indexOf('=') < 0 ? query : query.substring(0, query.indexOf('='));
		if (path.equals("buffstatus.xml"))
			return ok("text/xml", "<response><BS>" + model.buffer() + "</BS></response>");
		if (path.equals("sx.xml") && query.matches("[0-9A-Fa-f]{6}=([0-9A-Fa-f]{2}){2,}")) {
			String reply = model.send("0262" + query.substring(0, 6) + "0F" + query.substring(7));
			return ok("text/xml", "<X D=\"" + (reply != null ? reply : query.substring(0, 6).toUpperCase() + "XXXXXX") + "\"/>");
		}
		if (path.equals("sx.xml"))
			return response(400, "Bad Request", "text/html", "Bad Request");
		if (path.equals("b.xml"))
			return statusPage(query);
		if (path.equalsIgnoreCase("Linkstatus.xml"))
			return ok("text/xml", "<response><ID>" + model.lastLinked + "</ID></response>");
		if (path.equals("3")) {
			model.send(cmd);
			return ok("text/html", "");
		}
		if (path.equals("0") || path.equals("4"))
			return groupCommand(path.equals("4"), cmd, query);
		if (path.equals("1"))
			return adminCommand(query);
		if (path.equals("2")) {
			boolean done = query.startsWith("S") ? model.setTimer(query.substring(1))
					: query.startsWith("C") ? model.setCustom(query.substring(1))
					: query.startsWith("N=") && network(query.substring(2).split("="));
			return done ? ok("text/html", "") : response(400, "Bad Request", "text/html", "");
		}
		if (path.equals("hnetwork.htm") && query.startsWith("TD=")) {
			String[] hm = query.substring(3).split("=")[0].split(":");
			Calendar now = Calendar.getInstance();
			Calendar set = (Calendar) now.clone();
			set.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
			set.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
			model.clockOffset = set.getTimeInMillis() - now.getTimeInMillis();
			return ok("text/html", "");
		}
		if (path.equals("rooms.htm"))
			return rooms(method, body);
		if (path.equals("sun.htm"))
			return sun(method, body);
		if (path.equals("scenes.htm"))
			return scenes(query);
		if (path.equals("config.htm"))
			return config();
		if (path.equals("network.htm"))
			return ok("text/html", "<html><body><table><tr><td>MAC</td><td id=\"MA\">" + mac.replaceAll("(..)(?!$)", "$1:")
					+ "</td></tr></table></body></html>");
		return response(404, "Not Found", "text/html", "Not Found");
	}

	private String statusPage(String query) {
		String[] p = query.split("=");
		int page = p.length > 1 ? Integer.parseInt(p[1]) : 0;
		if (page < 1 || page > 16)
			return response(404, "Not Found", "text/html", "Not Found");
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?><Xs>");
		synchronized (model) {
			for (int i = 1; i <= 16; i++) {
				HubModel.Entry e = model.table[(page - 1) * 16 + i];
				sb.append("<S D=\"").append(e.address).append("\"/><S D=\"").append(HubModel.hex2(e.flags)).append("\"/>");
			}
		}
		return ok("text/xml", sb.append("</Xs>").toString());
	}

	/** "0?<cmd1><group>=I=0[=1|0]" (4?: the entry's custom commands), and 08/09/0A linking. */
	private String groupCommand(boolean custom, String cmd, String query) {
		if (cmd.length() < 2)
			return response(400, "Bad Request", "text/html", "");
		String code = cmd.substring(0, 2);
		String arg = cmd.substring(2);
		String[] p = query.split("=");
		if (code.equals("08")) {
			model.stopLinking();
		} else if (code.equals("09")) {
			int group = Integer.parseInt(arg, 16);
			model.startLinking(group == 0 ? 0 : 1, group);
		} else if (code.equals("0A")) {
			model.startLinking(0xFF, Integer.parseInt(arg, 16));
		} else if (custom) {
			model.runCustom(Integer.parseInt(arg, 16), code.equals("11") || code.equals("12"));
		} else {
			int c1 = Integer.parseInt(code, 16);
			int c2 = p.length > 3 ? Integer.parseInt(p[3]) : 0;
			model.group(Integer.parseInt(arg, 16), c1, c2);
		}
		return ok("text/html", "");
	}

	private String adminCommand(String query) throws IOException {
		String[] p = query.split("=", -1);
		if (p[0].equals("XB")) {
			model.clearBuffer();
		} else if (p[0].equals("L") && p.length >= 4) {
			synchronized (this) {
				user = p[1];
				password = p[3];
			}
		} else if (p[0].equals("MY") && p.length >= 2) {
			houseName = URLDecoder.decode(p[1], "UTF-8");
		} else if (p[0].equals("D") && p.length >= 4) {
			int day = p[3].indexOf('t');
			if (day >= 0)
				model.dayShift = ((day - (hubTime().get(Calendar.DAY_OF_WEEK) + 5) % 7) + 7) % 7;
		} else {
			return response(404, "Not Found", "text/html", "Not Found");
		}
		return ok("text/html", "");
	}

	private boolean network(String[] p) throws IOException {
		if (p.length < 7)
			return false;
		ip = p[2];
		gateway = p[3];
		mask = p[4];
		dhcp = Boolean.parseBoolean(p[5]);
		networkPort = Integer.parseInt(p[6]);
		// the hub restarts on its new port
		if (networkPort != socket.getLocalPort()) {
			ServerSocket old = socket;
			socket = new ServerSocket(networkPort, 50, InetAddress.getByName("127.0.0.1"));
			accept();
			old.close();
		}
		return true;
	}

	private String rooms(String method, String body) {
		if (method.equals("POST")) {
			for (Map.Entry<String, String> f : form(body).entrySet()) {
				int n = f.getKey().startsWith("S") ? Integer.parseInt(f.getKey().substring(1)) : 0;
				if (n >= 1 && n <= 16)
					rooms[n] = f.getValue();
			}
		}
		StringBuilder sb = new StringBuilder("<html><body><form method='post' action='rooms.htm?Post'>");
		for (int n = 1; n <= 16; n++) {
			String r = rooms[n] == null ? "f" : rooms[n];
			sb.append("<input type='checkbox' name='E").append(n).append(r.startsWith("t") ? "' checked>" : "'>")
					.append("<input name='S").append(n).append("' value='").append(r.length() > 0 ? r.substring(1) : "").append("'>");
		}
		return ok("text/html", sb.append("</form></body></html>").toString());
	}

	/** POST: "0&0&S00=<rise>AM<set>PM&...&S12=..&S13=<city>&S14=<dst>n.."; GET: the sun table page. */
	private String sun(String method, String body) {
		if (method.equals("POST")) {
			Map<String, String> f = form(body);
			synchronized (model) {
				for (int m = 0; m < 12; m++) {
					String v = f.get(String.format("S%02d", m));
					int am = v == null ? -1 : v.indexOf("AM");
					if (am > 0) {
						model.sunrise[m] = normalize(v.substring(0, am + 2));
						model.sunset[m] = normalize(v.substring(am + 2));
					}
				}
				if (f.containsKey("S13"))
					city = f.get("S13");
				if (f.containsKey("S14"))
					model.dst = f.get("S14").startsWith("1");
			}
		}
		StringBuilder sb = new StringBuilder("<html><body><SELECT id='DST' name='DST'><OPTION value='0'>Off<OPTION value='1'>On</SELECT>");
		sb.append("<script>for (i = 0; i < 2; i++) sel(i, ('").append(model.dst ? 1 : 0).append("' == i));</script>");
		sb.append("<table><tr class='cb'><td>");
		for (int m = 0; m < 12; m++)
			sb.append("<input class='cb'value='").append(model.sunrise[m]).append("' id='R").append(m).append("'>");
		for (int m = 0; m < 12; m++)
			sb.append("<input class='cb'value='").append(model.sunset[m]).append("' id='S").append(m).append("'>");
		return ok("text/html", sb.append("</td></tr></table></body></html>").toString());
	}

	private static String normalize(String time) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("hh:mma", Locale.US);
			return f.format(f.parse(time));
		} catch (Exception ex) {
			return time;
		}
	}

	/** "scenes.htm?16=<page>=F": names of the page's 16 entries as MA[0..15]. */
	private String scenes(String query) {
		String[] p = query.split("=");
		int page = p.length > 1 ? Integer.parseInt(p[1]) : 1;
		if (page < 1 || page > 16)
			return response(404, "Not Found", "text/html", "Not Found");
		StringBuilder sb = new StringBuilder("<html><head><script>var MA = new Array();\n");
		for (int i = 0; i < 16; i++)
			sb.append("MA[").append(i).append("] = \"").append(model.table[(page - 1) * 16 + i + 1].name).append("\";\n");
		return ok("text/html", sb.append("</script></head><body></body></html>").toString());
	}

	private String config() {
		String time = new SimpleDateFormat("HH:mm", Locale.US).format(hubTime().getTime());
		return ok("text/html", "<html><body><table><tr><td>Name</td><td>" + houseName + "</td></tr>"
				+ "<tr><td>Time</td><td id='FRT'>" + time + "</td></tr>"
				+ "<tr><td>Edit IP</td><td><input name='IP' value ='" + ip + "'></td></tr>"
				+ "<tr><td>Edit GateWay</td><td><input name='GW' value ='" + gateway + "'></td></tr>"
				+ "<tr><td>Edit Subnet Mask</td><td><input name='SM' value ='" + mask + "'></td></tr>"
				+ "<tr><td>Edit DHCP</td><td><input type='Radio' " + (dhcp ? "checked" : "UNChecked") + " name='DH'>Enabled</td></tr>"
				+ "<tr><td>Port</td><td>" + networkPort + "</td></tr></table></body></html>");
	}

	private static Map<String, String> form(String body) {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return f;
	}

	public static void main(String[] args) throws Exception {
		HubServer hub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : SEED);
		System.out.println("hub stand-in: 127.0.0.1:" + hub.port() + " (hub " + hub.model.hubId + ", user " + hub.user + ")");
		Thread.currentThread().join();
	}
}
