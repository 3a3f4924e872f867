// Stands in for a standard-definition IP camera on the LAN. Its CGI pages (get_params.cgi,
// get_camera_params.cgi, camera_control.cgi, set_users.cgi, set_network.cgi, set_wifi.cgi,
// set_upnp.cgi, wifi_scan.cgi, reboot.cgi) answer from its settings for its users (privilege 0
// view, 1 operate, 2 administer; 401 otherwise). On the same port it speaks the binary "MoIP"
// protocol: 23-byte headers ("MO_O" operations, "MO_V" audio/video; opcode, payload length,
// little-endian), login and verify, parameters, video and audio start/stop, pan/tilt; while video
// is on, the A/V connection gets a JPEG of the camera's picture every 100 ms, and while audio is
// on, 160 bytes of ADPCM silence.
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class SdCamera extends CameraServer {
	public String id = "00A1B2C3D4E5", sysVersion = "11.22.2.38";
	/** The users, each {name, password, privilege}. */
	public final List<String[]> users = new ArrayList<String[]>();
	public int brightness = 128, contrast = 4, resolution = 8;
	/** Bit 1 mirror, bit 2 flip, as camera_control.cgi param 5 sets them. */
	public int flip;
	public boolean dhcp = true, upnp;
	public String ip = "127.0.0.1", mask = "255.255.255.0", gateway = "", dns = "", wifiSsid = "", wifiKey = "";

	private final Map<Integer, boolean[]> sessions = new ConcurrentHashMap<Integer, boolean[]>();
	private final long start = System.currentTimeMillis();

	private SdCamera(int port, String user, String password) throws IOException {
		super(port, 320, 240);
		users.add(new String[] { user, password, "2" });
	}

	/** Starts a camera with one administrator on 127.0.0.1 (port 0: a free port below 32768). */
	public static SdCamera start(int port, String user, String password) throws IOException {
		return new SdCamera(port, user, password);
	}

	private synchronized int privilege(String user, String password) {
		for (String[] u : users)
			if (u[0].equals(user) && u[1].equals(password))
				return Integer.parseInt(u[2]);
		return -1;
	}

	@Override
	protected synchronized Reply http(String path, Map<String, String> q, String[] basic) throws IOException {
		int pri = q.containsKey("user") ? privilege(q.get("user"), q.get("pwd") == null ? "" : q.get("pwd"))
				: basic != null && basic.length == 2 ? privilege(basic[0], basic[1]) : -1;
		int needed = path.equals("camera_control.cgi") ? 1 : path.startsWith("set_") || path.equals("reboot.cgi") ? 2 : 0;
		if (pri < needed)
			return Reply.text(401, "Unauthorized");
		if (path.equals("get_params.cgi")) {
			StringBuilder page = new StringBuilder("var id='" + id + "';\nvar sys_ver='" + sysVersion + "';\nvar ip='" + (dhcp ? "0.0.0.0" : ip)
					+ "';\nvar mask='" + mask + "';\nvar gateway='" + gateway + "';\nvar dns='" + dns + "';\nvar port=" + port() + ";\n");
			for (int i = 0; i < users.size(); i++)
				page.append("var user" + (i + 1) + "_name='" + users.get(i)[0] + "';\nvar user" + (i + 1) + "_pwd='" + users.get(i)[1]
						+ "';\nvar user" + (i + 1) + "_pri=" + users.get(i)[2] + ";\n");
			page.append("var wifi_enable=" + (wifiSsid.isEmpty() ? 0 : 1) + ";\nvar wifi_ssid='" + wifiSsid + "';\n");
			return Reply.text(200, page.toString());
		}
		if (path.equals("get_camera_params.cgi"))
			return Reply.text(200, "var resolution=" + resolution + ";\nvar brightness=" + brightness + ";\nvar contrast=" + contrast
					+ ";\nvar mode=0;\nvar flip=" + flip + ";\nvar fps=0;\n");
		if (path.equals("camera_control.cgi")) {
			int value = Integer.parseInt(q.get("value"));
			switch (Integer.parseInt(q.get("param"))) {
			case 1:
				brightness = Math.max(0, Math.min(255, value));
				break;
			case 2:
				contrast = Math.max(0, Math.min(6, value));
				break;
			case 5:
				flip = value & 3;
				break;
			default:
				return Reply.text(200, "error: illegal params.\n");
			}
		} else if (path.equals("set_users.cgi")) {
			users.clear();
			for (int i = 1; q.get("user" + i) != null; i++)
				if (!q.get("user" + i).isEmpty())
					users.add(new String[] { q.get("user" + i), q.get("pwd" + i), q.get("pri" + i) });
		} else if (path.equals("set_network.cgi")) {
			if (q.containsKey("ip")) {
				dhcp = q.get("ip").isEmpty() || q.get("ip").equals("0.0.0.0");
				ip = dhcp ? ip : q.get("ip");
				mask = q.get("mask");
				gateway = q.get("gateway");
				dns = q.get("dns");
			}
			// the camera restarts with its new settings
			if (Integer.parseInt(q.get("port")) != port())
				listen(Integer.parseInt(q.get("port")));
		} else if (path.equals("set_wifi.cgi")) {
			wifiSsid = q.get("ssid");
			wifiKey = q.get(q.get("encrypt").equals("1") ? "key1" : "wpa_psk");
		} else if (path.equals("set_upnp.cgi")) {
			upnp = "1".equals(q.get("enable"));
		} else if (!path.equals("wifi_scan.cgi") && !path.equals("reboot.cgi")) {
			return Reply.text(404, "Not Found");
		}
		return Reply.text(200, "ok.\n");
	}

	@Override
	protected void binary(Socket s, DataInputStream in, String flag) throws IOException {
		OutputStream out = s.getOutputStream();
		if (flag.equals("MO_V")) {
			byte[] payload = read(in);
			boolean[] on = sessions.get(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN).getInt());
			for (int tick = 0; on != null && !s.isClosed(); tick++) {
				int now = (int) (System.currentTimeMillis() - start);
				if (on[0]) {
					byte[] jpeg;
					synchronized (this) {
						jpeg = picture(brightness, (flip & 1) != 0, (flip & 2) != 0);
					}
					out.write(message("MO_V", 1, le(13 + jpeg.length).putInt(now).putInt(now / 1000).put((byte) 1).putInt(jpeg.length).put(jpeg)));
				}
				if (on[1])
					out.write(message("MO_V", 2, le(177).putInt(now).putInt(tick).putInt(now / 1000).put((byte) 0).putInt(160).put(new byte[160])));
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					return;
				}
			}
			return;
		}
		boolean[] on = new boolean[2];
		int connection = new Random().nextInt();
		sessions.put(connection, on);
		try {
			for (boolean first = true;; first = false) {
				if (!first)
					in.readFully(new byte[4]);
				ByteBuffer header = ByteBuffer.wrap(new byte[19]).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(header.array());
				int op = header.getShort(0);
				ByteBuffer payload = ByteBuffer.wrap(new byte[header.getInt(11)]).order(ByteOrder.LITTLE_ENDIAN);
				in.readFully(payload.array());
				switch (op) {
				case 0: // login: result, camera id, protocol version 1, model, firmware version
					ByteBuffer login = le(31).putShort((short) 0).put((id + "\0").getBytes(LATIN1), 0, 13).putInt(1).putInt(0);
					for (String part : sysVersion.split("\\."))
						login.put((byte) Integer.parseInt(part));
					out.write(message("MO_O", 1, login));
					break;
				case 2: // verify user and password
					int pri = privilege(new String(payload.array(), 0, 13, LATIN1).trim(), new String(payload.array(), 13, 13, LATIN1).trim());
					out.write(message("MO_O", 3, le(3).putShort((short) (pri < 0 ? 5 : 0)).put((byte) Math.max(pri, 0))));
					break;
				case 0x10: // all parameters: resolution, brightness, contrast, saturation, hue, flip, frame rate
					synchronized (this) {
						out.write(message("MO_O", 0x11, le(7).put((byte) resolution).put((byte) brightness).put((byte) contrast)
								.put((byte) 0).put((byte) 0).put((byte) flip).put((byte) 0)));
					}
					break;
				case 4: // video start
				case 8: // audio start
					try {
						Thread.sleep(150);	// the camera starts its encoder before it answers
					} catch (InterruptedException ex) {
						return;
					}
					on[op / 8] = true;
					out.write(message("MO_O", op + 1, le(6).putShort((short) 0).putInt(connection)));
					break;
				case 6: // video end
				case 0x0A: // audio end
					on[op / 8] = false;
					break;
				case 0x0E: // pan/tilt: 0 up, 1 stop, 2 down, 4 right, 6 left
					int command = payload.getShort(0);
					move(command == 4 ? 1 : command == 6 ? -1 : 0, command == 0 ? 1 : command == 2 ? -1 : 0);
					break;
				default:
					break;
				}
			}
		} finally {
			sessions.remove(connection);
		}
	}

	private static ByteBuffer le(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	private static byte[] read(DataInputStream in) throws IOException {
		byte[] header = new byte[19];
		in.readFully(header);
		byte[] payload = new byte[ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getInt(11)];
		in.readFully(payload);
		return payload;
	}

	/** A message: flag, opcode, 9 zero bytes, the payload length twice, the payload. */
	private static byte[] message(String flag, int op, ByteBuffer payload) {
		int n = payload.position();
		return le(23 + n).put(flag.getBytes(LATIN1)).putShort((short) op).put(new byte[9]).putInt(n).putInt(n).put(payload.array(), 0, n).array();
	}
}
