// Stands in for a high-definition IP camera on the LAN: its CGI, /cgi-bin/CGIProxy.fcgi?cmd=...
// &usr=...&pwd=..., answering <CGI_Result><result>N</result><key>value</key>...</CGI_Result> (0 done,
// -1 unknown command or refused, -2 wrong user or password) from its accounts and settings:
// logIn/logOut, getUserList, addAccount/changePassword/changeUserName, the gets and sets
// of its settings groups, ptzMove*/ptzStopRun for its head and snapPicture2, a JPEG of its
// picture. getDevInfo answers without credentials, as the camera answers a search on its LAN (the
// camera SDK stand-in's discovery asks it).
package standin;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class HdCamera extends CameraServer {
	/** The accounts: name to {password, privilege (2 administrator)}. */
	public final Map<String, String[]> accounts = new LinkedHashMap<String, String[]>();
	/** The settings by group; a set command changes only the keys its group has. */
	public final Map<String, Map<String, String>> settings = new LinkedHashMap<String, Map<String, String>>();

	private static final String[][] COMMANDS = {
			// group, its get commands, its set commands, its keys and first values
			{ "dev", "getDevInfo", "", "devName=HD Camera", "mac=00626E0A0B0C", "uid=HDCAM00A0B0C" },
			{ "product", "getProductAllInfo", "", "p2pFlag=0" },
			{ "p2p", "getP2PInfo getP2PEnable getP2PPort", "", "uid=HDCAM00A0B0C", "enable=0", "port=0" },
			{ "ip", "getIPInfo", "setIpInfo", "isDHCP=1", "ip=127.0.0.1", "gate=127.0.0.1", "mask=255.0.0.0", "dns1=127.0.0.1", "dns2=0.0.0.0" },
			{ "port", "getPortInfo", "setPortInfo", "webPort=0", "mediaPort=0", "httpsPort=443" },
			{ "wifi", "", "setWifiSetting", "isEnable=0", "isUseWifi=0", "ssid=", "encryptType=0", "psk=", "key1=" },
			{ "upnp", "", "setUPnPConfig", "isEnable=0" },
			{ "image", "getImageSetting", "setBrightness setContrast", "brightness=50", "contrast=50", "hue=50", "saturation=50", "sharpness=50",
					"denoiseLevel=0" },
			{ "mirrorFlip", "getMirrorAndFlipSetting", "mirrorVideo flipVideo", "isMirror=0", "isFlip=0" } };

	private HdCamera(int port, String user, String password) throws IOException {
		super(port, 640, 360);
		accounts.put(user, new String[] { password, "2" });
		for (String[] group : COMMANDS) {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (int i = 3; i < group.length; i++)
				values.put(group[i].substring(0, group[i].indexOf('=')), group[i].substring(group[i].indexOf('=') + 1));
			settings.put(group[0], values);
		}
		setting("port", "webPort", "" + port());
		setting("port", "mediaPort", "" + port());
	}

	/** Starts a camera with one administrator on 127.0.0.1 (port 0: a free port below 32768). */
	public static HdCamera start(int port, String user, String password) throws IOException {
		return new HdCamera(port, user, password);
	}

	public synchronized String setting(String group, String key) {
		return settings.get(group).get(key);
	}

	private synchronized void setting(String group, String key, String value) {
		settings.get(group).put(key, value);
	}

	@Override
	protected synchronized Reply http(String path, Map<String, String> q, String[] basic) throws IOException {
		if (!path.equals("cgi-bin/CGIProxy.fcgi"))
			return Reply.text(404, "Not Found");
		String cmd = q.get("cmd") == null ? "" : q.get("cmd");
		String[] account = accounts.get(q.get("usr"));
		boolean admin = account != null && account[0].equals(q.get("pwd") == null ? "" : q.get("pwd")) && account[1].equals("2");
		if (account == null || !account[0].equals(q.get("pwd") == null ? "" : q.get("pwd"))) {
			if (!cmd.equals("getDevInfo"))
				return result(-2, "");
		}
		if (cmd.equals("snapPicture2"))
			return new Reply(200, "image/jpeg", picture(Integer.parseInt(setting("image", "brightness")) * 255 / 100,
					setting("mirrorFlip", "isMirror").equals("1"), setting("mirrorFlip", "isFlip").equals("1")));
		if (cmd.equals("logIn"))
			return result(0, "<logInResult>0</logInResult><privilege>" + account[1] + "</privilege>");
		if (cmd.equals("logOut"))
			return result(0, "");
		if (cmd.startsWith("ptz")) {
			move(cmd.equals("ptzMoveRight") ? 1 : cmd.equals("ptzMoveLeft") ? -1 : 0, cmd.equals("ptzMoveUp") ? 1 : cmd.equals("ptzMoveDown") ? -1 : 0);
			return result(0, "");
		}
		if (cmd.equals("getUserList")) {
			StringBuilder list = new StringBuilder("<usrCnt>" + accounts.size() + "</usrCnt>");
			int i = 0;
			for (String name : accounts.keySet())
				list.append("<usr" + ++i + ">" + escape(name) + "</usr" + i + ">");
			return result(0, list.toString());
		}
		String user = q.get("usrName");
		if (cmd.equals("addAccount") && admin && user != null && !accounts.containsKey(user)) {
			accounts.put(user, new String[] { q.get("usrPwd"), q.get("privilege") });
			return result(0, "");
		}
		if (cmd.equals("changePassword") && accounts.containsKey(user) && accounts.get(user)[0].equals(q.get("oldPwd"))
				&& (admin || user.equals(q.get("usr")))) {
			accounts.get(user)[0] = q.get("newPwd");
			return result(0, "");
		}
		if (cmd.equals("changeUserName") && admin && accounts.containsKey(user) && !accounts.containsKey(q.get("newUsrName"))) {
			accounts.put(q.get("newUsrName"), accounts.remove(user));
			return result(0, "");
		}
		for (String[] group : COMMANDS) {
			Map<String, String> values = settings.get(group[0]);
			if ((" " + group[1] + " ").contains(" " + cmd + " ")) {
				StringBuilder xml = new StringBuilder();
				for (Map.Entry<String, String> e : values.entrySet())
					xml.append("<" + e.getKey() + ">" + escape(e.getValue()) + "</" + e.getKey() + ">");
				return result(0, xml.toString());
			}
			if ((" " + group[2] + " ").contains(" " + cmd + " ") && admin) {
				// setContrast takes its value as "constrast", as the app sends it
				if (cmd.equals("setContrast") && q.containsKey("constrast"))
					q.put("contrast", q.get("constrast"));
				for (String key : values.keySet())
					if (q.containsKey(key))
						values.put(key, q.get(key));
				// the camera restarts on its new web port
				if (group[0].equals("port") && Integer.parseInt(values.get("webPort")) != port())
					listen(Integer.parseInt(values.get("webPort")));
				return result(0, "");
			}
		}
		return result(-1, "");
	}

	private static Reply result(int result, String xml) {
		return Reply.text(200, "<CGI_Result>\n<result>" + result + "</result>\n" + xml + "\n</CGI_Result>\n");
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
