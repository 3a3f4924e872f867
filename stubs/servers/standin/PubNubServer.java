// Stands in for PubNub's service as its Java client 3.7.10 uses it over plain HTTP (the client
// keeps its host <origin>.pubnub.com and reaches this server as its HTTP proxy): publish,
// long-poll subscribe (/v2/subscribe, timetokens), time and presence leave. It relays each message
// to the channel's subscribers and hands the second-generation hub's own channels to Hub2.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PubNubServer implements HttpHandler {
	/** How long a subscribe waits for a message before it answers with none. */
	private static final long HOLD = 60000;

	public final Hub2 hub2;

	private final HttpServer server;
	/** Every message published: {timetoken, channel, message}. */
	private final List<Object[]> messages = new ArrayList<Object[]>();
	/** Channels whose first subscribe (timetoken 0) has been answered. */
	private final Set<String> joined = new HashSet<String>();
	private long timetoken;
	private boolean stopped;

	private PubNubServer(int port, HubServer hub, JSONObject seed) throws Exception {
		hub2 = new Hub2(this, hub, seed);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "pubnub-standin");
				t.setDaemon(true);
				return t;
			}
		}));
		server.start();
	}

	public static PubNubServer start(int port, HubServer hub) throws Exception {
		return start(port, hub, HubServer.SEED);
	}

	/**
	 * Starts on 127.0.0.1 (port 0: any free port) with a second-generation hub on hub's model; the
	 * app reaches it with http.proxyHost=127.0.0.1 and http.proxyPort=port().
	 */
	public static PubNubServer start(int port, HubServer hub, String seedPath) throws Exception {
		String text = new String(Files.readAllBytes(Paths.get(seedPath)), "UTF-8");
		return new PubNubServer(port, hub, new JSONObject(text));
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		synchronized (this) {
			stopped = true;
			notifyAll();
		}
		server.stop(0);
		hub2.stop();
	}

	/** Whether a client subscribes to the channel: from then on it gets each message published there. */
	public synchronized boolean joined(String channel) {
		return joined.contains(channel);
	}

	/** Stores the message under a new timetoken, wakes the channel's subscribers and returns the timetoken. */
	public synchronized long publish(String channel, Object message) {
		timetoken = Math.max(timetoken + 1, System.currentTimeMillis() * 10000);
		messages.add(new Object[] { timetoken, channel, message });
		notifyAll();
		if (message instanceof JSONObject)
			hub2.receive(channel, (JSONObject) message);
		return timetoken;
	}

	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			// proxy form: GET http://<origin>.pubnub.com/<path> HTTP/1.1
			String[] p = ex.getRequestURI().getRawPath().split("/");
			String query = ex.getRequestURI().getRawQuery();
			// The publish and subscribe keys and the signature in the path are never checked, so
			// any keys are accepted, unlike PubNub, which rejects an unknown key.
			if (p.length == 8 && p[1].equals("publish")) {
				reply = "[1,\"Sent\",\"" + publish(decode(p[5]), new JSONTokener(decode(p[7])).nextValue()) + "\"]";
			} else if (p.length == 6 && p[1].equals("v2") && p[2].equals("subscribe")) {
				long since = 0;
				for (String q : (query == null ? "" : query).split("&"))
					if (q.startsWith("tt="))
						since = Long.parseLong(q.substring(3));
				reply = subscribe(decode(p[4]).split(","), since);
			} else if (p.length == 3 && p[1].equals("time")) {
				synchronized (this) {
					reply = "[" + Math.max(timetoken, System.currentTimeMillis() * 10000) + "]";
				}
			} else if (p.length > 3 && p[p.length - 1].equals("leave")) {
				reply = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
			} else {
				status = 404;
				reply = "[0,\"Not Found\"]";
			}
		} catch (Exception e) {
			status = 400;
			reply = "[0,\"Invalid\"]";
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/**
	 * Timetoken 0 answers at once with the current timetoken; a later one waits until a message
	 * newer than it arrives on one of the channels (or HOLD passes) and answers with those.
	 */
	private synchronized String subscribe(String[] channels, long since) throws JSONException, InterruptedException {
		List<String> wanted = Arrays.asList(channels);
		JSONArray found = new JSONArray();
		long end = System.currentTimeMillis() + HOLD;
		while (since > 0 && found.length() == 0 && !stopped && System.currentTimeMillis() < end) {
			for (Object[] m : messages)
				if ((Long) m[0] > since && wanted.contains(m[1]))
					found.put(new JSONObject().put("c", m[1]).put("b", m[1]).put("d", m[2]));
			if (found.length() == 0)
				wait(Math.max(1, end - System.currentTimeMillis()));
		}
		if (since == 0)
			joined.addAll(wanted);
		long t = since == 0 ? Math.max(timetoken, System.currentTimeMillis() * 10000) : Math.max(since, timetoken);
		return new JSONObject().put("t", new JSONObject().put("t", Long.toString(t)).put("r", 1)).put("m", found).toString();
	}

	private static String decode(String s) throws UnsupportedEncodingException {
		return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
	}
}
