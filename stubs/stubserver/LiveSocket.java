/*
 * Stands in for the backend's socket.io 0.9 live socket (WebSocket transport) inside StubServer:
 * namespaces poll, thumbkiss and livesketch, heartbeats, events to and from one user's sockets.
 */
package stubserver;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

class LiveSocket extends WebSocketServer {
	private static class Sock {
		String uuid;
		final Set<String> ns = new HashSet<String>();
	}

	private final StubServer srv;
	private final CountDownLatch started = new CountDownLatch(1);
	/** handshake sid -> user uuid ("" until known) */
	final Map<String, String> sids = new ConcurrentHashMap<String, String>();
	final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

	LiveSocket(StubServer srv) {
		super(new InetSocketAddress(StubServer.LOOP, 0));
		this.srv = srv;
		setReuseAddr(true);
	}

	int begin() throws InterruptedException {
		start();
		started.await(10, TimeUnit.SECONDS);
		timer.scheduleAtFixedRate(new Runnable() {
			public void run() {
				broadcast("2::");
			}
		}, 20, 20, TimeUnit.SECONDS);
		return getPort();
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		Sock s = new Sock();
		String path = handshake.getResourceDescriptor();
		int q = path.indexOf('?');
		String sid = path.substring(path.lastIndexOf('/', q < 0 ? path.length() : q) + 1, q < 0 ? path.length() : q);
		s.uuid = sids.get(sid);
		if ((s.uuid == null || s.uuid.isEmpty()) && q >= 0) {
			s.uuid = srv.pollUser(StubServer.query(path.substring(q + 1)));
		}
		if (s.uuid != null && s.uuid.isEmpty()) {
			s.uuid = null;
		}
		conn.setAttachment(s);
		// A sid the handshake never issued is not refused: the socket still gets the connect
		// packet, and has no user unless the query's p and sig check out, whereas a socket.io 0.9
		// server rejects transports with an unknown sid.
		conn.send("1::");
	}

	@Override
	public void onMessage(WebSocket conn, String msg) {
		Sock s = conn.getAttachment();
		String[] f = msg.split(":", 4);
		String id = f.length > 1 ? f[1] : "", ep = f.length > 2 ? f[2] : "", query = null;
		int q = ep.indexOf('?');
		if (q >= 0) {
			query = ep.substring(q + 1);
			ep = ep.substring(0, q);
		}
		String ns = ep.startsWith("/") ? ep.substring(1) : ep;
		// Any packet id ending in + is acked at once with an empty ack before the packet is
		// handled, while a socket.io 0.9 server sends a data ack only when the handler calls back
		// with its arguments.
		if (id.endsWith("+")) {
			conn.send("6:::" + id.substring(0, id.length() - 1));
		}
		if (f[0].equals("0")) {
			if (ns.isEmpty()) {
				conn.close();
			} else {
				s.ns.remove(ns);
			}
		} else if (f[0].equals("1") && !ns.isEmpty()) {
			if (query != null && s.uuid == null) {
				s.uuid = srv.pollUser(StubServer.query(query));
			}
			if (s.uuid == null) {
				conn.send("7::/" + ns + ":unauthorized+");
				return;
			}
			s.ns.add(ns);
			conn.send("1::/" + ns);
			if (ns.equals("poll")) {
				srv.socketConnected(s.uuid);
			}
		} else if (f[0].equals("5") && s.uuid != null && f.length > 3) {
			Map<String, Object> ev = Json.obj(f[3]);
			if (ev != null && ev.get("name") instanceof String) {
				Object args = ev.get("args");
				Object a = args instanceof List && !((List<?>) args).isEmpty() ? ((List<?>) args).get(0) : null;
				@SuppressWarnings("unchecked")
				Map<String, Object> arg = a instanceof Map ? (Map<String, Object>) a : Json.o();
				srv.socketEvent(s.uuid, ns, (String) ev.get("name"), arg);
			}
		}
	}

	/** Sends event name with one argument to every socket of the user joined to ns. */
	void emit(String uuid, String ns, String name, Map<String, Object> arg) {
		String frame = "5::/" + ns + ":" + Json.str(Json.o("name", name, "args", Arrays.asList(arg)));
		for (WebSocket c : getConnections()) {
			Sock s = c.getAttachment();
			if (s != null && uuid.equals(s.uuid) && s.ns.contains(ns) && c.isOpen()) {
				c.send(frame);
			}
		}
	}

	boolean online(String uuid) {
		for (WebSocket c : getConnections()) {
			Sock s = c.getAttachment();
			if (s != null && uuid.equals(s.uuid) && s.ns.contains("poll") && c.isOpen()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		Sock s = conn.getAttachment();
		if (s != null && s.uuid != null && s.ns.contains("poll")) {
			s.ns.clear();
			srv.socketClosed(s.uuid);
		}
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			started.countDown();
		}
	}
}
