// Stands in for Nest's cloud: its sign-in page (home.nest.com/login/oauth2), its token endpoint
// (api.home.nest.com/oauth2/access_token) and its developer API (developer-api.nest.com: structures,
// thermostats, their event streams and the PUTs that change them), for the accounts of nest-seed.json.
// The app keeps those HTTPS host names: this server is its HTTPS proxy (https.proxyHost/https.proxyPort);
// it answers CONNECT and speaks TLS itself, with a certificate for those hosts that keytool makes at the
// first start; clientSockets() gives the sockets that trust it (HttpsURLConnection's default factory).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NestServer {
	public static final String SEED = "stubs/servers/standin/nest-seed.json";
	private static final char[] STORE_PASSWORD = "changeit".toCharArray();
	private static KeyStore keyStore;

	/** Structures and thermostats by ID, with the fields the API serves. */
	public final Map<String, JSONObject> structures = new LinkedHashMap<String, JSONObject>();
	public final Map<String, JSONObject> thermostats = new LinkedHashMap<String, JSONObject>();
	private final JSONObject clients;
	private final JSONArray users;
	/** Users by authorization code and by access token. */
	private final Map<String, JSONObject> codes = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> tokens = new LinkedHashMap<String, JSONObject>();
	private final List<Stream> streams = new ArrayList<Stream>();
	private final ServerSocket socket;
	private final SSLContext tls;

	private static class Stream {
		final JSONObject user;
		final String path;
		final Socket socket;

		Stream(JSONObject user, String path, Socket socket) {
			this.user = user;
			this.path = path;
			this.socket = socket;
		}
	}

	private NestServer(JSONObject seed, int port) throws Exception {
		clients = seed.getJSONObject("clients");
		users = seed.getJSONArray("users");
		for (String kind : new String[] { "structures", "thermostats" }) {
			JSONObject items = seed.getJSONObject(kind);
			for (Iterator<String> it = items.keys(); it.hasNext();) {
				String id = it.next();
				(kind.equals("structures") ? structures : thermostats).put(id, items.getJSONObject(id));
			}
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore(), STORE_PASSWORD);
		tls = SSLContext.getInstance("TLS");
		tls.init(keys.getKeyManagers(), null, null);
		socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
	}

	public static NestServer start(int port) throws Exception {
		return start(port, SEED);
	}

	/** Starts on 127.0.0.1 (port 0: any free port) with the seed file's accounts. */
	public static NestServer start(int port, String seedPath) throws Exception {
		final NestServer nest = new NestServer(new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), "UTF-8")), port);
		Thread accept = new Thread(new Runnable() {
			public void run() {
				while (!nest.socket.isClosed()) {
					try {
						final Socket s = nest.socket.accept();
						Thread t = new Thread(new Runnable() {
							public void run() {
								nest.serve(s);
							}
						}, "nest-standin-conn");
						t.setDaemon(true);
						t.start();
					} catch (IOException ex) {
						// closed
					}
				}
			}
		}, "nest-standin");
		accept.setDaemon(true);
		accept.start();
		return nest;
	}

	public int port() {
		return socket.getLocalPort();
	}

	/** TLS sockets that trust this server's certificate. */
	public SSLSocketFactory clientSockets() throws Exception {
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		return context.getSocketFactory();
	}

	public synchronized void stop() throws IOException {
		socket.close();
		for (Stream s : streams)
			s.socket.close();
		streams.clear();
	}

	/** A key pair and certificate for the Nest hosts, made once a run by the JDK's keytool. */
	private static synchronized KeyStore keyStore() throws Exception {
		if (keyStore == null) {
			File file = File.createTempFile("nest-standin", ".p12");
			file.delete();
			file.deleteOnExit();
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", new String(STORE_PASSWORD), "-alias", "nest",
					"-keyalg", "RSA", "-validity", "3650", "-dname", "CN=developer-api.nest.com",
					"-ext", "SAN=dns:developer-api.nest.com,dns:home.nest.com,dns:api.home.nest.com").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
			KeyStore store = KeyStore.getInstance("PKCS12");
			FileInputStream in = new FileInputStream(file);
			store.load(in, STORE_PASSWORD);
			in.close();
			keyStore = store;
		}
		return keyStore;
	}

	// ---- the proxy and HTTP over TLS

	private void serve(Socket plain) {
		try {
			String[] connect = line(plain.getInputStream()).split(" ");
			while (line(plain.getInputStream()).length() > 0)
				;
			OutputStream out = plain.getOutputStream();
			if (!connect[0].equals("CONNECT")) {
				out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
				plain.close();
				return;
			}
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
			out.flush();
			SSLSocket s = (SSLSocket) tls.getSocketFactory().createSocket(plain, null, plain.getPort(), true);
			s.setUseClientMode(false);
			InputStream in = s.getInputStream();
			String[] request = line(in).split(" ");
			int length = 0;
			boolean events = false;
			for (String h = line(in); h.length() > 0; h = line(in)) {
				String header = h.toLowerCase();
				if (header.startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
				events |= header.startsWith("accept:") && header.contains("text/event-stream");
			}
			byte[] body = new byte[length];
			for (int n = 0; n < length;)
				n += Math.max(0, in.read(body, n, length - n));
			URI uri = new URI(request[1]);
			String host = connect[1].split(":")[0];
			if (!handle(host, request[0], uri.getPath(), form(uri.getRawQuery()), new String(body, "UTF-8"), events, s))
				s.close();
		} catch (Exception ex) {
			try {
				plain.close();
			} catch (IOException e) {
				// gone
			}
		}
	}

	/** Answers one request; true when the socket stays open as an event stream. */
	private synchronized boolean handle(String host, String method, String path, Map<String, String> query, String body, boolean events,
			Socket s) throws Exception {
		JSONObject client = clients.optJSONObject(String.valueOf(query.get("client_id")));
		if (host.equals("home.nest.com") && method.equals("POST") && path.equals("/login/oauth2")) {
			Map<String, String> f = form(body);
			JSONObject user = user(f.get("email"), f.get("password"));
			if (client == null || user == null) {
				reply(s, "200 OK", "text/html", "<html><body><form method=\"post\">Sign-in failed: check your email and password."
						+ "<input name=\"email\"><input name=\"password\" type=\"password\"><button>Sign in</button></form></body></html>", null);
			} else {
				String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase();
				codes.put(code, user);
				reply(s, "302 Found", "text/html", "", client.getString("redirect") + URLEncoder.encode(String.valueOf(query.get("state")), "UTF-8")
						+ "&code=" + code);
			}
			return false;
		}
		if (host.equals("api.home.nest.com") && method.equals("POST") && path.equals("/oauth2/access_token")) {
			JSONObject user = codes.get(query.get("code"));
			if (client == null || user == null || !client.getString("secret").equals(query.get("client_secret"))
					|| !"authorization_code".equals(query.get("grant_type"))) {
				reply(s, "400 Bad Request", "application/json", "{\"error\":\"oauth2_error\",\"error_description\":\"authorization code not found\"}", null);
			} else {
				codes.remove(query.get("code"));
				String token = "c." + UUID.randomUUID();
				tokens.put(token, user);
				reply(s, "200 OK", "application/json", new JSONObject().put("access_token", token).put("expires_in", 315360000).toString(), null);
			}
			return false;
		}
		// The access token is read only from the "auth" query parameter and every request header
		// except Content-Length and Accept is ignored, so a token sent as an Authorization: Bearer
		// header gets 401 here, unlike the real developer API, which accepts either form.
		JSONObject user = tokens.get(query.get("auth"));
		Object value = user == null ? null : at(user, path);
		// The real developer API answers data requests at this host with a 307 redirect to another
		// host that the client has to follow; this stub answers every request itself, with no
		// redirect.
		if (!host.equals("developer-api.nest.com") || user == null || value == null) {
			reply(s, user == null ? "401 Unauthorized" : "404 Not Found", "application/json", "{\"error\":\"" + (user == null ? "unauthorized" : "not found") + "\"}", null);
			return false;
		}
		// A PUT here overwrites any field that the path resolves to, read-only ones included,
		// unlike the real API, which refuses writes to fields that clients may not change.
		if (method.equals("PUT")) {
			int slash = path.lastIndexOf('/');
			JSONObject parent = (JSONObject) at(user, path.substring(0, slash));
			Object sent = new JSONTokener(body).nextValue();
			if (sent instanceof JSONObject && value instanceof JSONObject) {
				for (Iterator<String> it = ((JSONObject) sent).keys(); it.hasNext();) {
					String key = it.next();
					set((JSONObject) value, key, ((JSONObject) sent).get(key));
				}
			} else {
				set(parent, path.substring(slash + 1), sent);
			}
			reply(s, "200 OK", "application/json", body, null);
			for (Iterator<Stream> it = streams.iterator(); it.hasNext();) {
				Stream stream = it.next();
				if ((path.startsWith(stream.path) || stream.path.startsWith(path)) && !event(stream)) {
					stream.socket.close();
					it.remove();
				}
			}
			return false;
		}
		if (!events) {
			reply(s, "200 OK", "application/json", json(value), null);
			return false;
		}
		// After the first "put" event, the stream is written to only when a later PUT touches an
		// overlapping path. The real API also sends periodic keep-alive events and an auth_revoked
		// event, so a client that waits for keep-alives to judge the connection sees none here.
		s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
		Stream stream = new Stream(user, path, s);
		streams.add(stream);
		return event(stream);
	}

	/** Sends the stream's location as it is now ("put" event); false when the client has gone. */
	private boolean event(Stream stream) throws JSONException {
		try {
			String data = new JSONObject().put("path", stream.path).put("data", at(stream.user, stream.path)).toString();
			stream.socket.getOutputStream().write(("event: put\ndata: " + data + "\n\n").getBytes("UTF-8"));
			stream.socket.getOutputStream().flush();
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/** Sets a field; a temperature's twin in the other scale and the fan timer follow. */
	private static void set(JSONObject item, String key, Object value) throws JSONException {
		item.put(key, value);
		if (key.equals("fan_mode"))
			item.put("fan_timer_active", "on".equals(value));
		String twin = key.replaceAll("_f$", "_c").equals(key) ? key.replaceAll("_c$", "_f") : key.replaceAll("_f$", "_c");
		if (!twin.equals(key) && item.has(twin) && value instanceof Number) {
			double v = ((Number) value).doubleValue();
			item.put(twin, key.endsWith("_f") ? Math.round((v - 32) * 10 / 9) / 2.0 : Math.round(v * 9 / 5 + 32));
		}
	}

	/** The value at path (e.g. "/structures/<id>/away") among the user's structures and their thermostats, or null. */
	private Object at(JSONObject user, String path) throws JSONException {
		JSONObject mine = new JSONObject(), stats = new JSONObject();
		JSONArray ids = user.getJSONArray("structures");
		for (int i = 0; i < ids.length(); i++) {
			JSONObject structure = structures.get(ids.getString(i));
			mine.put(ids.getString(i), structure);
			JSONArray list = structure.getJSONArray("thermostats");
			for (int j = 0; j < list.length(); j++)
				stats.put(list.getString(j), thermostats.get(list.getString(j)));
		}
		Object node = new JSONObject().put("structures", mine).put("devices", new JSONObject().put("thermostats", stats));
		for (String name : path.split("/")) {
			if (name.length() > 0)
				node = node instanceof JSONObject ? ((JSONObject) node).opt(name) : null;
		}
		return node;
	}

	private JSONObject user(String email, String password) throws JSONException {
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (user.getString("email").equalsIgnoreCase(String.valueOf(email)) && user.getString("password").equals(password))
				return user;
		}
		return null;
	}

	private static String json(Object value) {
		return value instanceof String ? JSONObject.quote((String) value) : value.toString();
	}

	private static void reply(Socket s, String status, String type, String body, String location) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		String head = "HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
				+ (location == null ? "" : "\r\nLocation: " + location) + "\r\nConnection: close\r\n\r\n";
		OutputStream out = s.getOutputStream();
		out.write(head.getBytes("UTF-8"));
		out.write(bytes);
		out.flush();
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> f = new LinkedHashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				f.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return f;
	}

	/** One header line, read byte by byte so that nothing after it is taken from the stream. */
	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("closed");
			if (c != '\r')
				b.write(c);
		}
		return b.toString("UTF-8");
	}
}
