// The part the IP-camera stand-ins (SdCamera, HdCamera) share: a camera on 127.0.0.1 whose one TCP
// port answers HTTP (its CGI pages, user and password from the query or from Basic auth) and, on a
// camera that speaks it, a binary protocol whose messages begin "MO_"; a pan/tilt head that keeps
// moving while a move command is in force; and the JPEG picture the camera takes, drawn from that
// state.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.imageio.ImageIO;

public abstract class CameraServer {
	protected static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	/** How far the head turns each way, in steps. */
	public static final int RANGE = 20;

	public final int width, height;
	private final Set<Socket> open = Collections.synchronizedSet(new HashSet<Socket>());
	private ServerSocket socket;
	private int pan, tilt, dx, dy;
	private long since;

	protected CameraServer(int port, int width, int height) throws IOException {
		this.width = width;
		this.height = height;
		listen(port);
	}

	/** An HTTP answer. */
	protected static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply text(int status, String body) {
			return new Reply(status, "text/plain", body.getBytes(LATIN1));
		}
	}

	/** Answers a request for path (no leading '/'); basic is the Basic auth {user, password} or null. */
	protected abstract Reply http(String path, Map<String, String> query, String[] basic) throws IOException;

	/** Serves a connection whose first message began with flag ("MO_O" or "MO_V"); closes it by default. */
	protected void binary(Socket s, DataInputStream in, String flag) throws IOException {
	}

	public synchronized int port() {
		return socket.getLocalPort();
	}

	/** A port that is free now, below 32768: the app keeps a standard-definition camera's port in a short. */
	public static int freePort() {
		for (Random random = new Random();;) {
			int port = 20000 + random.nextInt(12000);
			try {
				new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
				return port;
			} catch (IOException ex) {
				// taken
			}
		}
	}

	/** Moves the camera to port (0: a free port below 32768), as it does when it restarts with new settings. */
	protected synchronized void listen(int port) throws IOException {
		ServerSocket old = socket;
		for (;;) {
			try {
				socket = new ServerSocket(port != 0 ? port : freePort(), 50, InetAddress.getByName("127.0.0.1"));
				break;
			} catch (IOException ex) {
				if (port != 0)
					throw ex;
			}
		}
		final ServerSocket server = socket;
		daemon(() -> {
			while (!server.isClosed()) {
				try {
					final Socket s = server.accept();
					daemon(() -> serve(s));
				} catch (IOException ex) {
					// closed
				}
			}
		});
		if (old != null)
			old.close();
	}

	public void stop() throws IOException {
		synchronized (this) {
			socket.close();
		}
		synchronized (open) {
			for (Socket s : open)
				s.close();
		}
	}

	private void daemon(Runnable r) {
		Thread t = new Thread(r, "camera-standin");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket s) {
		open.add(s);
		try {
			PushbackInputStream in = new PushbackInputStream(s.getInputStream(), 4);
			byte[] flag = new byte[4];
			DataInputStream data = new DataInputStream(in);
			data.readFully(flag);
			String f = new String(flag, LATIN1);
			if (f.startsWith("MO_")) {
				binary(s, data, f);
				return;
			}
			in.unread(flag);
			String[] request = readLine(in).split(" ");
			String[] basic = null;
			int length = 0;
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
				String value = line.substring(line.indexOf(':') + 1).trim();
				if (name.equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(value);
				if (name.equalsIgnoreCase("Authorization") && value.startsWith("Basic "))
					basic = new String(Base64.getDecoder().decode(value.substring(6)), "UTF-8").split(":", 2);
			}
			data.skipBytes(length);
			String target = request[1].replaceFirst("^/+", "");
			int q = target.indexOf('?');
			Map<String, String> query = new LinkedHashMap<String, String>();
			for (String pair : (q < 0 ? "" : target.substring(q + 1)).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			Reply reply = http(q < 0 ? target : target.substring(0, q), query, basic);
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + reply.type
					+ "\r\nContent-Length: " + reply.body.length + "\r\nConnection: close\r\n\r\n").getBytes(LATIN1));
			out.write(reply.body);
			out.flush();
		} catch (IOException | RuntimeException ex) {
			// the client went away or sent what the camera can't read
		} finally {
			open.remove(s);
			try {
				s.close();
			} catch (IOException ex) {
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0)
				throw new IOException("closed");
			if (c != '\r')
				line.write(c);
		}
		return new String(line.toByteArray(), LATIN1);
	}

	/** Steps the head from the middle: right and up are positive. */
	public synchronized int pan() {
		settle();
		return pan;
	}

	public synchronized int tilt() {
		settle();
		return tilt;
	}

	public synchronized boolean moving() {
		return dx != 0 || dy != 0;
	}

	/** Starts the head moving (one step at once, then one each 100 ms, up to RANGE); (0, 0) stops it. */
	protected synchronized void move(int dx, int dy) {
		settle();
		this.dx = dx;
		this.dy = dy;
		pan = Math.max(-RANGE, Math.min(RANGE, pan + dx));
		tilt = Math.max(-RANGE, Math.min(RANGE, tilt + dy));
	}

	private void settle() {
		long now = System.currentTimeMillis();
		long steps = (now - since) / 100;
		pan = (int) Math.max(-RANGE, Math.min(RANGE, pan + dx * steps));
		tilt = (int) Math.max(-RANGE, Math.min(RANGE, tilt + dy * steps));
		since = moving() ? since + steps * 100 : now;
	}

	/**
	 * The picture: a grey field as light as brightness (0-255) with a white mark on the one fixed
	 * point of the scene, which moves against the head's turn, mirrored and flipped as set.
	 */
	protected byte[] picture(int brightness, boolean mirror, boolean flip) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(brightness, brightness, brightness));
		g.fillRect(0, 0, width, height);
		int x = width / 2 - pan() * width / (4 * RANGE);
		int y = height / 2 + tilt() * height / (4 * RANGE);
		g.setColor(Color.WHITE);
		g.fillRect((mirror ? width - x : x) - 8, (flip ? height - y : y) - 8, 16, 16);
		g.dispose();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", jpeg);
		return jpeg.toByteArray();
	}
}
