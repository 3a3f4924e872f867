// Stands in for the home router's UPnP Internet Gateway Device: answers SSDP M-SEARCH discovery
// (on a loopback UDP port, in place of the LAN broadcast), serves its device description and takes
// the WANIPConnection AddPortMapping SOAP call, keeping the port mappings it holds.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * SSDP replies run on a daemon thread and SOAP calls on the HTTP server's threads; addPortMapping
 * changes mappings under the router's lock.
 */
public class RouterServer implements HttpHandler {
	private static final String SERVICE = "urn:schemas-upnp-org:service:WANIPConnection:1";

	/** Port mappings by external port: "<protocol> <internal client>:<internal port>". */
	public final Map<Integer, String> mappings = new LinkedHashMap<Integer, String>();
	/** Set: the router refuses every mapping (UPnP error 606, as when its UPnP is read-only). */
	public volatile boolean refusing;

	private final DatagramSocket ssdp;
	private final HttpServer http;

	private RouterServer() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		ssdp = new DatagramSocket(new InetSocketAddress(loopback, 0));
		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this);
	}

	/** Starts on 127.0.0.1, any free ports: the app's ixmelix.ssdpHost / ixmelix.ssdpPort settings take ssdpPort(). */
	public static RouterServer start() throws IOException {
		final RouterServer router = new RouterServer();
		router.http.start();
		Thread t = new Thread(new Runnable() {
			public void run() {
				router.discoveryLoop();
			}
		}, "router-standin-ssdp");
		t.setDaemon(true);
		t.start();
		return router;
	}

	public int ssdpPort() {
		return ssdp.getLocalPort();
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	private void discoveryLoop() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String search = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
				if (!search.startsWith("M-SEARCH") || !search.contains("ssdp:discover"))
					continue;
				// The reply always gives ST upnp:rootdevice and goes out at once, whereas a UPnP
				// device echoes the search target it was sent and may wait up to MX seconds.
				byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
						+ http.getAddress().getPort() + "/rootDesc.xml\r\nSERVER: Linux UPnP/1.0 Router/1.0\r\nST: upnp:rootdevice\r\n"
						+ "USN: uuid:5e1f0000-0000-0000-0000-000000000001::upnp:rootdevice\r\n\r\n").getBytes("US-ASCII");
				ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = ex.getRequestHeaders().getFirst("SOAPAction");
		int status = 200;
		String reply;
		if (ex.getRequestMethod().equals("GET") && path.equals("/rootDesc.xml")) {
			reply = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
					+ "<device><deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType><friendlyName>Router</friendlyName>"
					+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANDevice:1</deviceType>"
					+ "<deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1</deviceType>"
					+ "<serviceList><service><serviceType>" + SERVICE + "</serviceType><serviceId>urn:upnp-org:serviceId:WANIPConn1</serviceId>"
					+ "<controlURL>/ctl/IPConn</controlURL><eventSubURL>/evt/IPConn</eventSubURL><SCPDURL>/WANIPCn.xml</SCPDURL></service></serviceList>"
					+ "</device></deviceList></device></deviceList></device></root>";
		} else if (ex.getRequestMethod().equals("POST") && path.equals("/ctl/IPConn") && action != null && action.contains(SERVICE + "#AddPortMapping")) {
			int error = addPortMapping(read(ex.getRequestBody()));
			status = error == 0 ? 200 : 500;
			reply = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
					+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
					+ (error == 0 ? "<u:AddPortMappingResponse xmlns:u=\"" + SERVICE + "\"/>"
							: "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
							+ "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + error + "</errorCode></UPnPError></detail></s:Fault>")
					+ "</s:Body></s:Envelope>";
		} else {
			// Other actions and the listed /WANIPCn.xml description get a plain 404 here, where a
			// real gateway serves the description and answers an unknown action with a SOAP fault.
			status = 404;
			reply = "Not Found";
		}
		byte[] bytes = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain" : "text/xml; charset=\"utf-8\"");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** 0 when mapped; else the UPnP error: 402 invalid args, 606 not authorized, 718 port taken by another client. */
	private synchronized int addPortMapping(String body) {
		String external = arg(body, "NewExternalPort"), protocol = arg(body, "NewProtocol");
		String internal = arg(body, "NewInternalPort"), client = arg(body, "NewInternalClient");
		if (external == null || internal == null || client == null || client.length() == 0 || !external.matches("\\d{1,5}")
				|| !internal.matches("\\d{1,5}") || !("TCP".equals(protocol) || "UDP".equals(protocol)))
			return 402;
		if (refusing)
			return 606;
		String target = protocol + " " + client + ":" + internal;
		String held = mappings.get(Integer.valueOf(external));
		if (held != null && !held.startsWith(protocol + " " + client + ":"))
			return 718;
		// Lease duration, NewEnabled and NewRemoteHost are ignored, so a mapping here never
		// expires, unlike a gateway's leased one.
		mappings.put(Integer.valueOf(external), target);
		return 0;
	}

	private static String arg(String body, String name) {
		Matcher m = Pattern.compile("<" + name + "(?:\\s[^>]*)?>([^<]*)</" + name + ">").matcher(body);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toString("UTF-8");
	}

	public static void main(String[] args) throws Exception {
		RouterServer router = start();
		System.out.println("router stand-in: SSDP on 127.0.0.1:" + router.ssdpPort() + " (-Dixmelix.ssdpHost=127.0.0.1 -Dixmelix.ssdpPort="
				+ router.ssdpPort() + ")");
		Thread.currentThread().join();
	}
}
