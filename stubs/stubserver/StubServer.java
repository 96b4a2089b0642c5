/*
 * Stands in for the app's backend (REST API, media, data DB, socket.io 0.9 live socket), its CDN
 * (manifests, sticker packs, images), Foursquare and Google reverse geocoding, for local runs and
 * tests. In-memory state, plain http on 127.0.0.1; one public port routes WebSocket upgrades to
 * LiveSocket and everything else to the JDK HttpServer. Start: java -cp ... stubserver.StubServer [port]
 */
package stubserver;

import static stubserver.Json.o;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
	static final InetAddress LOOP = InetAddress.getLoopbackAddress();

	private static class User {
		String id, uuid, name, pass, token, dbAuth, facetime, phone, gender, photo, walletPhoto, pairId, lastInvite, lastInviteVideo, tut;
		String lastAck = "0";
		Object settings = new LinkedHashMap<String, Object>(), location, music;
		Map<String, Object> otherEdits = new LinkedHashMap<String, Object>();
		final Map<String, List<String>> push = new HashMap<String, List<String>>();
		final Set<String> ignored = new HashSet<String>();
		int status = -1;
		long beaconUntil;
	}

	private static class Pair {
		String id, a, b;
		final TreeMap<String, Map<String, Object>> events = new TreeMap<String, Map<String, Object>>();
	}

	private static class Part {
		byte[] data;
		String type;
	}

	private static class Req {
		String method, path;
		final Map<String, String> p = new HashMap<String, String>();
		final Map<String, Part> files = new HashMap<String, Part>();
		User user;
	}

	private static class Res {
		int code;
		byte[] body;
		String type = "application/json";

		Res(int code, Object json) {
			this.code = code;
			this.body = Json.str(json).getBytes(StandardCharsets.US_ASCII);
		}

		Res(byte[] body, String type) {
			this.code = body == null ? 404 : 200;
			this.body = body == null ? new byte[0] : body;
			this.type = type;
		}
	}

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, User> byToken = new HashMap<String, User>();
	private final Map<String, Pair> pairs = new HashMap<String, Pair>();
	private final Map<String, Part> media = new HashMap<String, Part>();
	private final Map<String, Map<String, Map<String, Object>>> stores = new HashMap<String, Map<String, Map<String, Object>>>();
	private final byte[] secret = UUID.randomUUID().toString().getBytes(StandardCharsets.US_ASCII);
	private final long startSec = System.currentTimeMillis() / 1000;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private long lastId, lastStamp;
	/** New accounts get the timeline's tutorials in turn. */
	private static final String[] TUTORIALS = {"sticker", "selfie", "showcase"};
	private int registered;
	private ServerSocket front;
	private HttpServer http;
	private LiveSocket live;
	private int port;

	public static StubServer start(int port) throws IOException {
		final StubServer s = new StubServer();
		s.http = HttpServer.create(new InetSocketAddress(LOOP, 0), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.live = new LiveSocket(s);
		final int wsPort;
		try {
			wsPort = s.live.begin();
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		s.front = new ServerSocket(port, 50, LOOP);
		s.port = s.front.getLocalPort();
		s.pool.execute(() -> {
			while (!s.front.isClosed()) {
				try {
					Socket c = s.front.accept();
					s.pool.execute(() -> s.route(c, wsPort));
				} catch (IOException e) {
					// closed
				}
			}
		});
		return s;
	}

	/** While set, every connection and request is closed unanswered, as if the server were down. */
	public volatile boolean down;

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/** Closes every live socket from the server's side, as a server restart would. */
	public void dropSockets() {
		for (org.java_websocket.WebSocket c : live.getConnections()) {
			c.close();
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(s.baseUrl());
	}

	/** Reads the request head, then pipes the connection to LiveSocket (upgrades) or the HttpServer. */
	private void route(Socket c, int wsPort) {
		try (Socket client = c) {
			if (down) {
				return;
			}
			InputStream in = client.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int b, n = 0;
			while (n < 4 && (b = in.read()) >= 0 && head.size() < 65536) {
				head.write(b);
				n = (b == '\r' || b == '\n') ? n + 1 : 0;
			}
			String h = head.toString("ISO-8859-1").toLowerCase();
			int target = h.contains("\nupgrade: websocket") ? wsPort : http.getAddress().getPort();
			try (Socket back = new Socket(LOOP, target)) {
				back.getOutputStream().write(head.toByteArray());
				pool.execute(() -> {
					try {
						in.transferTo(back.getOutputStream());
						back.shutdownOutput();
					} catch (IOException e) {
						// peer gone
					}
				});
				back.getInputStream().transferTo(client.getOutputStream());
			}
		} catch (IOException e) {
			// peer gone
		}
	}

	static Map<String, String> query(String q) {
		Map<String, String> m = new HashMap<String, String>();
		if (q != null) {
			for (String kv : q.split("&")) {
				int e = kv.indexOf('=');
				if (kv.length() > 0) {
					m.put(dec(e < 0 ? kv : kv.substring(0, e)), e < 0 ? "" : dec(kv.substring(e + 1)));
				}
			}
		}
		return m;
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private void handle(HttpExchange x) throws IOException {
		if (down) {
			x.close();
			return;
		}
		Res res;
		try {
			Req r = new Req();
			r.method = x.getRequestMethod();
			r.path = x.getRequestURI().getPath();
			r.p.putAll(query(x.getRequestURI().getRawQuery()));
			byte[] body = x.getRequestBody().readAllBytes();
			String ct = x.getRequestHeaders().getFirst("Content-Type");
			if (ct != null && ct.toLowerCase().startsWith("multipart/form-data")) {
				multipart(body, ct, r);
			} else if (body.length > 0) {
				r.p.putAll(query(new String(body, StandardCharsets.US_ASCII)));
			}
			res = dispatch(r, x.getRequestHeaders().getFirst("x-juliet-db-auth"));
		} catch (RuntimeException e) {
			e.printStackTrace();
			res = new Res(500, o("error", String.valueOf(e)));
		}
		x.getResponseHeaders().set("Content-Type", res.type);
		x.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
		try (OutputStream o = x.getResponseBody()) {
			o.write(res.body);
		}
	}

	private static void multipart(byte[] b, String ct, Req r) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) {
			return;
		}
		byte[] bd = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(b, bd, 0);
		while (pos >= 0) {
			int start = pos + bd.length + 2, next = indexOf(b, bd, start);
			int headEnd = indexOf(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(b, start, headEnd - start, StandardCharsets.ISO_8859_1);
			byte[] data = Arrays.copyOfRange(b, headEnd + 4, next - 2);
			Matcher name = Pattern.compile(";\\s*name=\"([^\"]*)\"").matcher(head);
			Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) {
					Part p = new Part();
					p.data = data;
					p.type = type.find() ? type.group(1) : "application/octet-stream";
					r.files.put(name.group(1), p);
				} else {
					r.p.put(name.group(1), new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] b, byte[] pat, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - pat.length; i++) {
			for (int k = 0; k < pat.length; k++) {
				if (b[i + k] != pat[k]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private Res dispatch(Req r, String dbAuth) throws IOException {
		String path = r.path, base = baseUrl();
		if (r.method.equals("GET")) {
			if (path.matches("(/poll)?/socket\\.io/1/?")) {
				String sid = UUID.randomUUID().toString().replace("-", "");
				String uuid = pollUser(r.p);
				live.sids.put(sid, uuid == null ? "" : uuid);
				// Only the websocket transport is listed in the handshake reply, whereas a
				// socket.io 0.9 server by default also offers its polling transports there.
				return new Res((sid + ":60:60:websocket").getBytes(StandardCharsets.US_ASCII), "text/plain");
			} else if (path.startsWith("/media/")) {
				Part m;
				synchronized (this) {
					m = media.get(path.substring(7));
				}
				return m == null ? new Res(null, "text/plain") : new Res(m.data, m.type);
			} else if (path.startsWith("/img/")) {
				return new Res(Cdn.image(path.substring(5)), "image/png");
			} else if (path.matches("/packs/\\d+\\.zip")) {
				return new Res(Cdn.packZip(Integer.parseInt(path.replaceAll("\\D", ""))), "application/zip");
			} else if (path.matches("/stickers_v5\\.android(\\.dev)?\\.manifest\\.json")) {
				return new Res(200, Cdn.stickerManifest(base, startSec - 86400));
			} else if (path.matches("/whatsnew/whatsnew_v1(\\.dev)?\\.manifest\\.json(\\.gz)?")) {
				return new Res(200, Cdn.whatsNew(base, startSec));
			} else if (path.startsWith("/v2/venues")) {
				Map<String, Object> fs = Cdn.foursquare(base, path, r.p);
				// When Cdn.foursquare gives null, the reply is HTTP 404 with meta code 400, while
				// Foursquare's v2 API puts the same number in the HTTP status and in meta.code and
				// adds an errorType.
				return fs == null ? new Res(404, o("meta", o("code", 400))) : new Res(200, fs);
			} else if (path.equals("/maps/api/geocode/json")) {
				// Only latlng is read; the key, language and result_type parameters that Google's
				// Geocoding API takes are ignored here.
				return new Res(200, Cdn.geocode(r.p.get("latlng")));
			}
		}
		synchronized (this) {
			if (path.startsWith("/db/")) {
				return data(r, dbAuth);
			}
			String key = r.method + " " + path;
			if (key.equals("POST /register")) {
				return register(r);
			} else if (key.equals("POST /authenticate")) {
				User u = find(r.p.get("userID"));
				if (u == null || !u.pass.equals(r.p.get("secretKey"))) {
					return new Res(401, o("error", "Wrong email or password"));
				}
				return new Res(200, session(u));
			} else if (key.equals("POST /user/password/deviceforgot")) {
				return find(r.p.get("email")) == null ? new Res(404, o("error", "No account with this email"))
					: new Res(200, o("result", "success"));
			}
			r.user = byToken.get(r.p.get("authenticationToken"));
			if (r.user == null) {
				return new Res(401, o("error", "Not authenticated"));
			}
			User u = r.user, other = partner(u);
			Pair pair = u.pairId == null ? null : pairs.get(u.pairId);
			switch (key) {
				case "GET /user":
					return new Res(200, o("user", userObj(u), "db", db(u), "poll", poll(u)));
				case "POST /user":
					return updateUser(r);
				case "POST /pair":
					return pair(r);
				case "POST /pair/cancel":
					User target = find(u.lastInvite);
					u.lastInvite = null;
					u.lastInviteVideo = null;
					notify(target, 2);
					return new Res(200, o("result", "success"));
				case "POST /pair/ignore":
					User inviter = find(r.p.get("otherID"));
					if (inviter != null) {
						u.ignored.add(inviter.id);
						if (u.id.equals(inviter.lastInvite)) {
							inviter.lastInvite = null;
							inviter.lastInviteVideo = null;
						}
						notify(inviter, 2);
					}
					return new Res(200, o("result", "success", "user", userObj(u), "poll", poll(u)));
				case "POST /unpair":
					if (pair != null) {
						event(pair, u, o("eventType", "pair", "pairType", "unpair", "pairID", pair.id));
						u.pairId = null;
						if (other != null) {
							other.pairId = null;
							notify(other, 3);
						}
					}
					return new Res(200, o("result", "success", "user", userObj(u), "poll", poll(u)));
				case "GET /timeline":
					return timeline(r, pair, other);
				case "POST /timeline/ack":
					String ack = r.p.get("itemID");
					if (ack != null && ack.compareTo(u.lastAck) > 0) {
						u.lastAck = ack;
						notify(other, 4);
					}
					return new Res(200, o("result", "success"));
				case "POST /send/profilephoto":
				case "POST /send/walletphoto":
					Part f = r.files.get("media-content");
					if (f == null) {
						return new Res(400, o("error", "No photo"));
					}
					if (path.endsWith("profilephoto")) {
						u.photo = store(f);
					} else {
						u.walletPhoto = store(f);
					}
					notify(other, 2);
					return new Res(200, userObj(u));
			}
			if (pair == null) {
				return new Res(400, o("error", "Not paired"));
			}
			Map<String, Object> target = pair.events.get(r.p.getOrDefault("itemID", ""));
			switch (key) {
				case "GET /timeline/event":
					return target == null ? new Res(404, o("error", "No such item")) : new Res(200, o("timeline", Arrays.asList(target)));
				case "POST /timeline/event/delete":
					if (target == null) {
						return new Res(404, o("error", "No such item"));
					}
					Map<String, Object> del = pair.events.get(String.valueOf(target.get("deleted")));
					if (del == null) {
						del = event(pair, u, o("eventType", "delete", "text", target.get("itemID")));
						target.put("deleted", del.get("itemID"));
					}
					return new Res(200, o("timeline", Arrays.asList(del)));
				case "POST /timeline/event/expire":
					if (target == null) {
						return new Res(404, o("error", "No such item"));
					}
					if (target.get("expired") == null) {
						long now = System.currentTimeMillis() / 1000;
						target.put("expired", now);
						event(pair, u, o("eventType", "expire", "text", target.get("itemID"), "expired", now));
					}
					return new Res(200, o("result", "success"));
				case "POST /send/text":
					return sent(pair, u, o("eventType", "text", "text", r.p.get("text") == null ? "" : r.p.get("text")));
				case "POST /send/nudge":
					return sent(pair, u, o("eventType", "nudge"));
				case "POST /send/sticker":
					return sent(pair, u, o("eventType", "sticker", "pack", num(r.p.get("pack")), "sticker", num(r.p.get("sticker"))));
				case "POST /send/media":
				case "POST /send/location":
					Part m = r.files.get("media-content");
					if (m == null) {
						return new Res(400, o("error", "No media"));
					}
					boolean isSecret = "1".equals(r.p.get("secret"));
					if (path.endsWith("location")) {
						return sent(pair, u, o("eventType", "location", "mediaType", "image", "file", store(m), "mapData", r.p.get("mapData")));
					}
					String mt = m.type.startsWith("video") ? "video" : m.type.startsWith("audio") ? "audio" : "image";
					return sent(pair, u, o("eventType", "media", "mediaType", mt, "file", store(m), "w", num(r.p.get("width")),
						"h", num(r.p.get("height")), "ml", num(r.p.get("mediaLength")), "secret", isSecret ? 1 : null,
						"sm", isSecret ? r.p.get("secretMeta") : null, "text", r.p.get("mediaMeta")));
			}
			return new Res(404, o("error", "Unknown path " + path));
		}
	}

	private static Integer num(String s) {
		try {
			return Integer.valueOf(s);
		} catch (Exception e) {
			return null;
		}
	}

	private User find(String idOrEmail) {
		return idOrEmail == null ? null : users.get(idOrEmail.trim().toLowerCase());
	}

	private User partner(User u) {
		Pair p = u.pairId == null ? null : pairs.get(u.pairId);
		return p == null ? null : users.get(u.id.equals(p.a) ? p.b : p.a);
	}

	private static String rnd() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	private Res register(Req r) {
		String email = r.p.get("userEmail"), name = r.p.get("userName"), pass = r.p.get("secretKey");
		if (email == null || !email.contains("@") || pass == null || pass.isEmpty()) {
			return new Res(400, o("error", "Please enter an email address and a password"));
		}
		User u = find(email);
		if (u != null && !u.pass.equals(pass)) {
			return new Res(409, o("error", "This email address is already registered"));
		}
		if (u == null) {
			u = new User();
			u.id = email.trim().toLowerCase();
			u.uuid = UUID.randomUUID().toString();
			u.pass = pass;
			u.token = "t" + rnd();
			u.dbAuth = "d" + rnd();
			u.facetime = email.trim();
			u.tut = TUTORIALS[registered++ % TUTORIALS.length];
			grant(u, "user/" + u.uuid, Cdn.starterPack(), null);
			users.put(u.id, u);
			byToken.put(u.token, u);
		}
		u.name = name == null || name.isEmpty() ? u.id : name;
		Map<String, Object> res = session(u);
		res.put("result", "success");
		return new Res(200, res);
	}

	private Map<String, Object> session(User u) {
		return o("authenticationToken", u.token, "user", userObj(u), "poll", poll(u), "db", db(u));
	}

	private Map<String, Object> db(User u) {
		return o("shared", baseUrl() + "/db/shared/" + (u.pairId != null ? u.pairId : "u-" + u.uuid),
			"user", baseUrl() + "/db/user/" + u.uuid, "auth", u.dbAuth);
	}

	private String sig(String p) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			StringBuilder b = new StringBuilder();
			for (byte x : mac.doFinal(p.getBytes(StandardCharsets.UTF_8))) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Map<String, Object> poll(User u) {
		return o("host", "127.0.0.1", "port", port, "ssl", false, "params", o("p", u.uuid, "sig", sig(u.uuid)));
	}

	/** The uuid of the user whose poll parameters p/sig these are, or null. */
	String pollUser(Map<String, String> q) {
		String p = q.get("p");
		return p != null && sig(p).equals(q.get("sig")) ? p : null;
	}

	private User byUuid(String uuid) {
		for (User u : users.values()) {
			if (u.uuid.equals(uuid)) {
				return u;
			}
		}
		return null;
	}

	private Map<String, Object> profile(User u, Map<String, Object> edits) {
		Map<String, Object> m = o("userID", u.id, "uuid", u.uuid, "userName", u.name, "facetime", u.facetime,
			"phoneNumber", u.phone, "gender", u.gender, "photo", u.photo, "walletPhoto", u.walletPhoto, "lastAck", u.lastAck,
			"settings", u.settings, "location", u.location, "isOnline", live.online(u.uuid));
		m.putAll(edits);
		return m;
	}

	private Map<String, Object> userObj(User u) {
		Map<String, Object> m = profile(u, new HashMap<String, Object>());
		m.putAll(o("pairID", u.pairId, "lastInvite", u.lastInvite, "lastInviteVideo", u.lastInviteVideo,
			"appSettings", o("whatsNewVersion", 1, "stickersVersion", 1, "tut", u.tut)));
		for (String k : new String[] {"gcm", "adm", "c2dm"}) {
			List<Object> l = new ArrayList<Object>();
			for (String t : u.push.getOrDefault(k, new ArrayList<String>())) {
				l.add(o("t", t));
			}
			m.put(k + "Data", l);
		}
		List<Object> invites = new ArrayList<Object>();
		for (User x : users.values()) {
			if (u.pairId == null && u.id.equals(x.lastInvite) && x.pairId == null && !u.ignored.contains(x.id)) {
				invites.add(o("userID", x.id, "userName", x.name, "videoFile", x.lastInviteVideo, "photo", x.photo, "hidden", 0));
			}
		}
		m.put("invitePool", invites);
		User other = partner(u);
		if (other != null) {
			m.put("other", profile(other, u.otherEdits));
		}
		return m;
	}

	private Res updateUser(Req r) {
		User u = r.user;
		Map<String, String> p = r.p;
		u.name = p.getOrDefault("userName", u.name);
		u.facetime = p.getOrDefault("facetime", u.facetime);
		u.phone = p.getOrDefault("phoneNumber", u.phone);
		u.gender = p.getOrDefault("gender", u.gender);
		if (Json.obj(p.get("settings")) != null) {
			u.settings = Json.obj(p.get("settings"));
		}
		if (Json.obj(p.get("location")) != null) {
			u.location = Json.obj(p.get("location")).isEmpty() ? null : Json.obj(p.get("location"));
		}
		if (Json.obj(p.get("other")) != null) {
			for (Map.Entry<String, Object> e : Json.obj(p.get("other")).entrySet()) {
				if (Arrays.asList("userName", "facetime", "phoneNumber").contains(e.getKey())) {
					u.otherEdits.put(e.getKey(), e.getValue());
				}
			}
		}
		for (String k : new String[] {"gcm", "adm", "c2dm"}) {
			String token = p.get(k + "Token");
			if (token != null) {
				List<String> l = u.push.computeIfAbsent(k, x -> new ArrayList<String>());
				l.remove(token);
				if (!"delete".equals(p.get(k + "Action"))) {
					l.add(token);
				}
			}
		}
		notify(partner(u), 2);
		return new Res(200, userObj(u));
	}

	private Res pair(Req r) throws IOException {
		User u = r.user, other = find(r.p.get("otherID"));
		String otherId = r.p.get("otherID") == null ? "" : r.p.get("otherID").trim().toLowerCase();
		if (u.pairId != null) {
			return other != null && other.id.equals(partnerId(u)) ? new Res(200, o("result", "success", "user", userObj(u), "poll", poll(u)))
				: new Res(400, o("error", "You are already paired"));
		}
		if (otherId.isEmpty() || otherId.equals(u.id)) {
			return new Res(400, o("error", "Please enter your partner's email address"));
		}
		if (other != null && u.id.equals(other.lastInvite) && other.pairId == null) {
			Pair p = new Pair();
			p.id = "p" + rnd();
			p.a = other.id;
			p.b = u.id;
			pairs.put(p.id, p);
			u.pairId = other.pairId = p.id;
			u.lastInvite = u.lastInviteVideo = other.lastInvite = other.lastInviteVideo = null;
			u.ignored.remove(other.id);
			event(p, u, o("eventType", "pair", "pairType", "pair", "pairID", p.id));
			notify(other, 3);
			notify(u, 3);
		} else {
			User old = find(u.lastInvite);
			u.lastInvite = otherId;
			Part video = r.files.get("media-content");
			u.lastInviteVideo = video == null ? null : store(video);
			if (other != null) {
				other.ignored.remove(u.id);
			}
			if (old != other) {
				notify(old, 2);
			}
			notify(other, 2);
		}
		return new Res(200, o("result", "success", "user", userObj(u), "poll", poll(u)));
	}

	private String partnerId(User u) {
		User p = partner(u);
		return p == null ? null : p.id;
	}

	private String store(Part p) {
		String id = rnd();
		media.put(id, p);
		return baseUrl() + "/media/" + id;
	}

	private Map<String, Object> event(Pair p, User from, Map<String, Object> fields) {
		long now = System.currentTimeMillis();
		lastId = Math.max(lastId + 1, now * 10000);
		Map<String, Object> e = o("itemID", String.format("%017d", lastId), "from", from.id, "timeStamp", now);
		e.putAll(fields);
		p.events.put((String) e.get("itemID"), e);
		notify(users.get(from.id.equals(p.a) ? p.b : p.a), 1);
		return e;
	}

	private Res sent(Pair p, User from, Map<String, Object> fields) {
		return new Res(200, o("events", Arrays.asList(event(p, from, fields))));
	}

	private Res timeline(Req r, Pair pair, User other) {
		List<Object> items = new ArrayList<Object>();
		boolean more = false;
		if (pair != null) {
			String cursor = r.p.get("itemID");
			boolean desc = "desc".equals(r.p.get("order"));
			Map<String, Map<String, Object>> range = cursor == null ? (desc ? pair.events.descendingMap() : pair.events)
				: desc ? pair.events.headMap(cursor, false).descendingMap() : pair.events.tailMap(cursor, false);
			Integer limit = num(r.p.get("limit"));
			for (Map<String, Object> e : range.values()) {
				if (limit != null && items.size() >= limit) {
					more = true;
					break;
				}
				items.add(e);
			}
		}
		return new Res(200, o("result", o("timeline", items, "more", more), "otherLastAck", other == null ? "0" : other.lastAck));
	}

	private void notify(User u, int action) {
		if (u != null) {
			live.emit(u.uuid, "poll", "notify", o("action", action));
		}
	}

	/* ---- data DB: /db/(shared|user)/<key>[/<id>] ---- */

	private long stamp() {
		lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
		return lastStamp;
	}

	private Map<String, Map<String, Object>> rows(String key) {
		return stores.computeIfAbsent(key, k -> new LinkedHashMap<String, Map<String, Object>>());
	}

	private Res data(Req r, String auth) {
		String[] seg = r.path.split("/");
		if (seg.length < 4) {
			return new Res(404, o("error", "No such store"));
		}
		User u = null;
		for (User x : users.values()) {
			if (x.dbAuth.equals(auth)) {
				u = x;
			}
		}
		boolean shared = seg[2].equals("shared");
		if (u == null || !seg[3].equals(shared ? (u.pairId != null ? u.pairId : "u-" + u.uuid) : u.uuid)) {
			return new Res(401, o("error", "Not authenticated"));
		}
		Map<String, Map<String, Object>> rows = rows(seg[2] + "/" + seg[3]);
		String id = seg.length > 4 ? seg[4] : null;
		Map<String, Object> row = id == null ? null : rows.get(id);
		Object given = r.p.containsKey("updated_at") ? Long.valueOf(r.p.get("updated_at")) : null;
		switch (r.method + (id == null ? "" : " id")) {
			case "GET":
				long since = given == null ? 0 : (Long) given;
				List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
				for (Map<String, Object> x : rows.values()) {
					if ((Long) x.get("updated_at") >= since && !("1".equals(r.p.get("exclude_deleted")) && x.containsKey("is_deleted"))) {
						found.add(x);
					}
				}
				found.sort((a, b) -> Long.compare((Long) a.get("updated_at"), (Long) b.get("updated_at")));
				boolean more = found.size() > 200;
				return new Res(200, o("rows", more ? found.subList(0, 200) : found, "has_more", more ? Boolean.TRUE : null));
			case "GET id":
				return row == null ? new Res(404, o("error", "No such row")) : new Res(200, row);
			case "POST":
				id = r.p.get("id");
				if (id == null || r.p.get("type") == null) {
					return new Res(400, o("error", "id and type are required"));
				}
				if (rows.containsKey(id)) {
					return new Res(rows.get(id).get("created_by").equals(u.uuid) ? 200 : 409, o("result", "exists"));
				}
				long now = stamp();
				row = o("id", id, "type", r.p.get("type"), "subtype", "", "data", r.p.get("data"), "created_at", now,
					"created_by", u.uuid, "updated_at", now, "updated_by", u.uuid);
				rows.put(id, row);
				break;
			case "PUT id":
			case "DELETE id":
				if (row == null) {
					return new Res(404, o("error", "No such row"));
				} else if (row.containsKey("is_deleted")) {
					return new Res(410, o("error", "Row deleted"));
				} else if (given != null && (Long) row.get("updated_at") > (Long) given) {
					return new Res(409, o("error", "Row changed"));
				}
				if (r.method.equals("PUT")) {
					row.put("type", r.p.getOrDefault("type", (String) row.get("type")));
					row.put("data", r.p.getOrDefault("data", (String) row.get("data")));
				} else {
					row.put("is_deleted", true);
				}
				row.put("updated_at", stamp());
				row.put("updated_by", u.uuid);
				break;
			default:
				return new Res(405, o("error", "Method not allowed"));
		}
		if (!shared && String.valueOf(row.get("type")).endsWith("_iap") && !row.containsKey("is_deleted")) {
			unlock(u, row);
		}
		notify(u, 9);
		notify(partner(u), 9);
		return new Res(200, o("result", "success"));
	}

	/** A free pack "bought" (transaction android.purchase.free) gets an unlock row: shared when paired, else the user's own. */
	private void unlock(User u, Map<String, Object> iap) {
		Map<String, Object> d = Json.obj((String) iap.get("data"));
		if (d == null || !"android.purchase.free".equals(d.get("transaction_identifier"))
			|| !Cdn.isFreePack(String.valueOf(d.get("product_identifier")))) {
			return;
		}
		grant(u, u.pairId != null ? "shared/" + u.pairId : "user/" + u.uuid, d.get("product_identifier"), iap.get("id"));
	}

	/** Adds an unlock row for the pack productId to the store, unless one with the same data is there. */
	private void grant(User u, String store, Object productId, Object reference) {
		Map<String, Map<String, Object>> rows = rows(store);
		String data = Json.str(o("resource_identifier", productId, "reference_uuid", reference));
		for (Map<String, Object> x : rows.values()) {
			if (data.equals(x.get("data"))) {
				return;
			}
		}
		long now = stamp();
		String id = UUID.randomUUID().toString();
		rows.put(id, o("id", id, "type", "unlock", "subtype", "", "data", data, "created_at", now, "created_by", u.uuid,
			"updated_at", now, "updated_by", u.uuid));
	}

	/* ---- live socket callbacks ---- */

	synchronized void socketConnected(String uuid) {
		User u = byUuid(uuid), other = u == null ? null : partner(u);
		if (other != null) {
			live.emit(uuid, "poll", "notify", o("action", other.status < 0 || !live.online(other.uuid) ? 6 : 8,
				"status", other.status, "music", other.music, "device", "android"));
		}
	}

	synchronized void socketClosed(String uuid) {
		User u = byUuid(uuid);
		if (u != null && !live.online(uuid)) {
			u.status = -1;
			notify(partner(u), 6);
		}
	}

	synchronized void socketEvent(String uuid, String ns, String name, Map<String, Object> arg) {
		final User u = byUuid(uuid), other = u == null ? null : partner(u);
		if (u == null) {
			return;
		}
		if (ns.equals("poll") && name.equals("liveStatus")) {
			u.status = arg.get("status") instanceof Long ? ((Long) arg.get("status")).intValue() : 0;
			u.music = arg.get("music");
			if (other != null) {
				live.emit(other.uuid, "poll", "notify", o("action", 8, "status", u.status, "music", u.music, "device", "android"));
			}
		} else if (ns.equals("poll") && name.equals("beacon")) {
			Object ttl = arg.get("ttl");
			if ("start".equals(arg.get("action")) && ttl instanceof Long) {
				u.beaconUntil = System.currentTimeMillis() + (Long) ttl * 1000;
				live.timer.schedule(() -> beaconTimeout(u), (Long) ttl, TimeUnit.SECONDS);
			} else if ("stop".equals(arg.get("action"))) {
				u.beaconUntil = 0;
			}
			if (other != null) {
				live.emit(other.uuid, "poll", "beacon", arg);
			}
		} else if ((ns.equals("thumbkiss") || ns.equals("livesketch")) && other != null) {
			live.emit(other.uuid, ns, name, arg);
		}
	}

	private synchronized void beaconTimeout(User u) {
		User other = partner(u);
		if (u.beaconUntil != 0 && u.beaconUntil <= System.currentTimeMillis()) {
			u.beaconUntil = 0;
			if (other != null) {
				live.emit(other.uuid, "poll", "beacon", o("action", "stop"));
			}
		}
	}
}
