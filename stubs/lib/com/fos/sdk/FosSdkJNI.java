// Stand-in for the IP-camera SDK's JNI entry points (FosSdkJNI), whose native library can't be had.
// A handle holds a camera's address and credentials, and each call is a plain HTTP request to the
// camera's CGI (/cgi-bin/CGIProxy.fcgi?cmd=...&usr=...&pwd=..., XML answers): logIn/logOut, the
// ptzMove*/ptzStopRun commands, getP2PInfo (uid), getP2PEnable (enable), getP2PPort (port),
// getProductAllInfo (p2pFlag); a video frame is the JPEG of snapPicture2 decoded to ARGB_8888.
// P2P connections (no address, only a uid) can't be made here and time out. Discovery can't
// broadcast on a LAN here: it asks each camera listed in the system property fos.discovery
// ("ip:port,ip:port") for getDevInfo (devName, mac, uid) and reports those that answer. Audio gives
// no data. Integer out-parameters are filled in place, as the native library does.
package com.fos.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FosSdkJNI {
	private static final int UNAUTHORIZED = 11;
	private static final int TIMEOUT = 0xFF00000;
	private static final int FAILED = 1;
	private static final Pattern ELEMENT = Pattern.compile("<(\\w+)>([^<]*)</\\1>");

	private static final Map<Integer, Session> sessions = new HashMap<Integer, Session>();
	private static int lastHandle = 0;

	private static class Session {
		String ip;
		int port;
		String user;
		String pwd;
		boolean loggedIn;
		boolean videoOpen;
	}

	public static void Init() {
	}

	public static void DeInit() {
		synchronized (sessions) {
			sessions.clear();
		}
	}

	public static void SetLogLevel(int level) {
	}

	/**
	 * Returns a handle (> 0) for the camera at ip:webPort; an empty ip means a P2P connection by uid.
	 */
	public static int Create(String ip, String uid, String user, String pwd, int webPort, int mediaPort, int productType, int connectType) {
		Session s = new Session();
		s.ip = ip;
		s.port = webPort;
		s.user = user;
		s.pwd = pwd;
		synchronized (sessions) {
			sessions.put(++lastHandle, s);
			return lastHandle;
		}
	}

	/**
	 * Returns 0 when logged in, 11 for a wrong user or password, 0xFF00000 when the camera can't be
	 * reached in time; fills privilege from the camera's answer.
	 */
	public static int Login(int handle, Integer privilege, int timeoutMs) {
		Session s = session(handle);
		if (s == null || s.ip.isEmpty()) {
			return TIMEOUT;
		}
		Map<String, String> r;
		try {
			r = cgi(s, "logIn", "&usrName=" + encode(s.user), timeoutMs);
		} catch (IOException e) {
			return TIMEOUT;
		}
		String result = r.get("result");
		if ("-2".equals(result) || "-3".equals(result) || ("0".equals(result) && !"0".equals(r.get("logInResult")))) {
			return UNAUTHORIZED;
		}
		if ("-5".equals(result)) {
			return TIMEOUT;
		}
		if (!"0".equals(result)) {
			return FAILED;
		}
		s.loggedIn = true;
		if (r.get("privilege") != null) {
			setInteger(privilege, Integer.parseInt(r.get("privilege")));
		}
		return 0;
	}

	public static int Logout(int handle, int timeoutMs) {
		Session s = session(handle);
		if (s == null) {
			return FAILED;
		}
		s.loggedIn = false;
		s.videoOpen = false;
		return command(s, "logOut", timeoutMs, null);
	}

	public static void Release(int handle) {
		synchronized (sessions) {
			sessions.remove(handle);
		}
	}

	public static int OpenVideo(int handle, int streamType, int timeoutMs) {
		Session s = session(handle);
		if (s == null || !s.loggedIn) {
			return FAILED;
		}
		s.videoOpen = true;
		return 0;
	}

	public static int CloseVideo(int handle, int timeoutMs) {
		Session s = session(handle);
		if (s != null) {
			s.videoOpen = false;
		}
		return 0;
	}

	/**
	 * Returns 0 with the camera's current picture in frame (ARGB_8888, len = width * height * 4),
	 * or a positive value when there is no frame.
	 */
	public static int GetVideoData(int handle, FrameData frame, int timeoutSec) {
		Session s = session(handle);
		if (s == null || !s.videoOpen) {
			return FAILED;
		}
		byte[] jpeg;
		try {
			jpeg = get(s, "snapPicture2", "", timeoutSec * 1000);
		} catch (IOException e) {
			return FAILED;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (bmp == null) {
			return FAILED;
		}
		if (bmp.getConfig() != Bitmap.Config.ARGB_8888) {
			bmp = bmp.copy(Bitmap.Config.ARGB_8888, false);
		}
		int len = bmp.getWidth() * bmp.getHeight() * 4;
		if (frame.data == null || frame.data.length < len) {
			frame.data = new byte[len];
		}
		bmp.copyPixelsToBuffer(ByteBuffer.wrap(frame.data));
		frame.len = len;
		frame.picWidth = bmp.getWidth();
		frame.picHeight = bmp.getHeight();
		bmp.recycle();
		return 0;
	}

	public static int OpenAudio(int handle, int streamType, int timeoutMs) {
		Session s = session(handle);
		return (s != null && s.loggedIn) ? 0 : FAILED;
	}

	public static int CloseAudio(int handle, int timeoutMs) {
		return 0;
	}

	/**
	 * The camera's audio can't be had: there is never any data.
	 */
	public static int GetAudioData(int handle, FrameData frame) {
		frame.len = 0;
		return FAILED;
	}

	/**
	 * cmd: 0 up, 1 down, 2 left, 3 right, 9 stop.
	 */
	public static int PtzCmd(int handle, int cmd, int timeoutMs) {
		String name;
		switch (cmd) {
		case 0:
			name = "ptzMoveUp";
			break;
		case 1:
			name = "ptzMoveDown";
			break;
		case 2:
			name = "ptzMoveLeft";
			break;
		case 3:
			name = "ptzMoveRight";
			break;
		case 9:
			name = "ptzStopRun";
			break;
		default:
			return FAILED;
		}
		return command(session(handle), name, timeoutMs, null);
	}

	public static int GetP2PInfo(int handle, int timeoutMs, P2PInfo info) {
		Map<String, String> r = new HashMap<String, String>();
		int ret = command(session(handle), "getP2PInfo", timeoutMs, r);
		if (ret == 0) {
			info.uid = r.get("uid");
		}
		return ret;
	}

	public static int GetProductAllInfo(int handle, int timeoutMs, ProductAllInfo info) {
		Map<String, String> r = new HashMap<String, String>();
		int ret = command(session(handle), "getProductAllInfo", timeoutMs, r);
		if (ret == 0) {
			info.p2pFlag = Integer.parseInt(r.get("p2pFlag"));
		}
		return ret;
	}

	public static int GetProductP2pFlag(int handle, int timeoutMs, Integer p2pFlag) {
		ProductAllInfo info = new ProductAllInfo();
		int ret = GetProductAllInfo(handle, timeoutMs, info);
		if (ret == 0) {
			setInteger(p2pFlag, info.p2pFlag);
		}
		return ret;
	}

	public static int GetP2PEnable(int handle, int timeoutMs, Integer enable) {
		Map<String, String> r = new HashMap<String, String>();
		int ret = command(session(handle), "getP2PEnable", timeoutMs, r);
		if (ret == 0) {
			setInteger(enable, Integer.parseInt(r.get("enable")));
		}
		return ret;
	}

	public static int GetP2PPort(int handle, int timeoutMs, Integer port) {
		Map<String, String> r = new HashMap<String, String>();
		int ret = command(session(handle), "getP2PPort", timeoutMs, r);
		if (ret == 0) {
			setInteger(port, Integer.parseInt(r.get("port")));
		}
		return ret;
	}

	/**
	 * Fills nodes with the listed cameras that answer and sets count to their number.
	 */
	public static int Discovery2(FosDiscovery_Node[] nodes, int maxCount, Integer count, int timeoutSec) {
		int found = 0;
		for (String entry : System.getProperty("fos.discovery", "").split(",")) {
			if (entry.isEmpty() || found >= maxCount) {
				continue;
			}
			Session s = new Session();
			s.ip = entry.substring(0, entry.lastIndexOf(':'));
			s.port = Integer.parseInt(entry.substring(entry.lastIndexOf(':') + 1));
			s.user = "";
			s.pwd = "";
			Map<String, String> r = new HashMap<String, String>();
			if (command(s, "getDevInfo", timeoutSec * 1000, r) != 0) {
				continue;
			}
			FosDiscovery_Node node = new FosDiscovery_Node();
			node.ip = s.ip;
			node.port = s.port;
			node.mediaPort = s.port;
			node.type = 0;
			node.name = r.containsKey("devName") ? r.get("devName") : "";
			node.mac = r.containsKey("mac") ? r.get("mac") : "";
			node.uid = r.containsKey("uid") ? r.get("uid") : "";
			nodes[found++] = node;
		}
		setInteger(count, found);
		return 0;
	}

	private static Session session(int handle) {
		synchronized (sessions) {
			return sessions.get(handle);
		}
	}

	/**
	 * Runs a CGI command; returns 0 on result 0, 11 when refused for its credentials, 0xFF00000 when
	 * the camera can't be reached, 1 otherwise. The answer's elements go into out when given.
	 */
	private static int command(Session s, String cmd, int timeoutMs, Map<String, String> out) {
		if (s == null) {
			return FAILED;
		}
		Map<String, String> r;
		try {
			r = cgi(s, cmd, "", timeoutMs);
		} catch (IOException e) {
			return TIMEOUT;
		}
		if (out != null) {
			out.putAll(r);
		}
		String result = r.get("result");
		if ("-2".equals(result) || "-3".equals(result)) {
			return UNAUTHORIZED;
		}
		return "0".equals(result) ? 0 : FAILED;
	}

	private static Map<String, String> cgi(Session s, String cmd, String params, int timeoutMs) throws IOException {
		Map<String, String> r = new HashMap<String, String>();
		Matcher m = ELEMENT.matcher(new String(get(s, cmd, params, timeoutMs), "UTF-8"));
		while (m.find()) {
			r.put(m.group(1), m.group(2));
		}
		return r;
	}

	private static byte[] get(Session s, String cmd, String params, int timeoutMs) throws IOException {
		URL url = new URL("http://" + s.ip + ":" + s.port + "/cgi-bin/CGIProxy.fcgi?cmd=" + cmd + params
				+ "&usr=" + encode(s.user) + "&pwd=" + encode(s.pwd));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		try {
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			return body.toByteArray();
		} finally {
			conn.disconnect();
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/**
	 * Writes value into the Integer object itself, the way the native library fills its
	 * out-parameters.
	 */
	private static void setInteger(Integer out, int value) {
		try {
			Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
			Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
			theUnsafe.setAccessible(true);
			Object unsafe = theUnsafe.get(null);
			long offset = (Long) unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, Integer.class.getDeclaredField("value"));
			unsafeClass.getMethod("putInt", Object.class, long.class, int.class).invoke(unsafe, out, offset, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
