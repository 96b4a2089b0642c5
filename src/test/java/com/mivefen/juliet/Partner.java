package com.mivefen.juliet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.graphics.Bitmap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.mivefen.juliet.core.Romeo;

/** Test helper: the partner, a second client of the replacement backend over its HTTP API and live socket. */
public final class Partner {
	public final String email, password;
	public String token;
	/** The last answer's HTTP status. */
	public int code;
	/** The "user", "poll" and "db" objects of the last register/login. */
	public JSONObject user, poll, db;
	/** The app user's email, once pairWithApp ran. */
	public String appEmail;
	/** Frames received on the live socket once listen() ran, e.g. 5::/poll:{"name":"notify",...}. */
	public final LinkedBlockingQueue<String> frames = new LinkedBlockingQueue<String>();
	private WebSocketClient socket;

	private Partner(String email, String password) {
		this.email = email;
		this.password = password;
	}

	public static Partner register(String name, String email, String password) throws Exception {
		return new Partner(email, password).session("/register", "userName", name, "userEmail", email, "secretKey", password);
	}

	public static Partner login(String email, String password) throws Exception {
		return new Partner(email, password).session("/authenticate", "userID", email, "secretKey", password);
	}

	/** Registers the app user (tag, a unique id, @x.io) through Romeo and pairs it with a new partner Pat, who accepts. */
	public static Partner pairWithApp(String tag) throws Exception {
		String id = Long.toString(System.nanoTime(), 36);
		Partner partner = register("Pat", tag + "p" + id + "@x.io", "pw");
		partner.appEmail = tag + id + "@x.io";
		Romeo romeo = Romeo.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(romeo.register("Me", partner.appEmail, "pw", "female").didSucceed());
		assertTrue(romeo.pair(null, partner.email).didSucceed());
		partner.accept(partner.appEmail);
		assertTrue(romeo.user().didSucceed());
		return partner;
	}

	private Partner session(String path, String... kv) throws Exception {
		JSONObject r = call("POST", path, kv);
		if (code != 200) {
			throw new IllegalStateException(path + " " + code + " " + r);
		}
		token = r.getString("authenticationToken");
		user = r.getJSONObject("user");
		poll = r.getJSONObject("poll");
		db = r.getJSONObject("db");
		return this;
	}

	/** Sends a form request (GET: query string) with the session token; returns the JSON answer, status in code. */
	public JSONObject call(String method, String path, String... kv) throws Exception {
		return http(method, TestServer.url() + path, null, true, kv);
	}

	private JSONObject http(String method, String url, String dbAuth, boolean withToken, String... kv) throws Exception {
		StringBuilder form = new StringBuilder(withToken && token != null ? "authenticationToken=" + token : "");
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				form.append(form.length() > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
			}
		}
		boolean inUrl = method.equals("GET") || method.equals("DELETE");
		HttpURLConnection c = (HttpURLConnection) new URL(url + (inUrl && form.length() > 0 ? "?" + form : "")).openConnection();
		c.setRequestMethod(method);
		if (dbAuth != null) {
			c.setRequestProperty("x-juliet-db-auth", dbAuth);
		}
		if (!inUrl) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try (OutputStream o = c.getOutputStream()) {
				o.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		code = c.getResponseCode();
		try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
			String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return body.startsWith("{") ? new JSONObject(body) : new JSONObject();
		} finally {
			c.disconnect();
		}
	}

	/** Invites someone by email, or accepts the invitation of the one whose email this is. */
	public JSONObject invite(String otherEmail) throws Exception {
		return call("POST", "/pair", "otherID", otherEmail);
	}

	public JSONObject accept(String inviterEmail) throws Exception {
		return invite(inviterEmail);
	}

	/** Sends a text; returns the new event (itemID, from, text...). */
	public JSONObject sendText(String text) throws Exception {
		return call("POST", "/send/text", "text", text).getJSONArray("events").getJSONObject(0);
	}

	public JSONObject sticker(int pack, int sticker) throws Exception {
		return call("POST", "/send/sticker", "pack", String.valueOf(pack), "sticker", String.valueOf(sticker)).getJSONArray("events").getJSONObject(0);
	}

	/** A 64x48 picture of one colour, e.g. to send. */
	public static byte[] picture(int color, Bitmap.CompressFormat format) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(format, 90, out);
		return out.toByteArray();
	}

	/** Sends a photo/video/audio file (type e.g. image/jpeg) as /send/media with more fields kv (e.g. secret, sm); returns the new event. */
	public JSONObject sendMedia(byte[] data, String type, String... kv) throws Exception {
		String[] f = Arrays.copyOf(kv, kv.length + 2);
		f[kv.length] = "authenticationToken";
		f[kv.length + 1] = token;
		return multipart("/send/media", data, type, f).getJSONArray("events").getJSONObject(0);
	}

	/** Sets this user's profile photo as /send/profilephoto; returns the user object. */
	public JSONObject sendProfilePhoto(byte[] jpeg) throws Exception {
		return multipart("/send/profilephoto", jpeg, "image/jpeg", "authenticationToken", token);
	}

	/** Shares a place as /send/location: a map image (PNG) and its mapData JSON; returns the new event. */
	public JSONObject sendLocation(byte[] png, String mapData) throws Exception {
		return multipart("/send/location", png, "image/png", "authenticationToken", token, "mapData", mapData).getJSONArray("events").getJSONObject(0);
	}

	private JSONObject multipart(String path, byte[] data, String type, String... kv) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + path).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=pb");
		try (OutputStream o = c.getOutputStream()) {
			for (int i = 0; i + 1 < kv.length; i += 2) {
				o.write(("--pb\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n" + kv[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
			o.write(("--pb\r\n"
					+ "Content-Disposition: form-data; name=\"media-content\"; filename=\"f\"\r\nContent-Type: " + type + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			o.write(data);
			o.write("\r\n--pb--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** The whole timeline, oldest first. */
	public JSONArray timeline() throws Exception {
		return call("GET", "/timeline").getJSONObject("result").getJSONArray("timeline");
	}

	public void ack(String itemID) throws Exception {
		call("POST", "/timeline/ack", "itemID", itemID);
	}

	/** The current user object (with "other" once paired, "invitePool" for invitations). */
	public JSONObject me() throws Exception {
		return call("GET", "/user").getJSONObject("user");
	}

	/** A request to the data store ("shared" or "user"); rowPath is "" or "/ID". Refreshes db first (it changes on pairing). */
	public JSONObject data(String store, String method, String rowPath, String... kv) throws Exception {
		db = call("GET", "/user").getJSONObject("db");
		return http(method, db.getString(store) + rowPath, db.getString("auth"), false, kv);
	}

	/** Joins the live socket's poll namespace; frames then arrive in frames. */
	public void listen() throws Exception {
		JSONObject p = poll.getJSONObject("params");
		String q = "p=" + URLEncoder.encode(p.getString("p"), "UTF-8") + "&sig=" + URLEncoder.encode(p.getString("sig"), "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + "/socket.io/1/?" + q).openConnection();
		String sid;
		try (InputStream in = c.getInputStream()) {
			sid = new String(in.readAllBytes(), StandardCharsets.US_ASCII).split(":")[0];
		}
		socket = new WebSocketClient(new URI(TestServer.url().replace("http", "ws") + "/socket.io/1/websocket/" + sid)) {
			@Override
			public void onOpen(ServerHandshake h) {
				send("1::/poll");
			}

			@Override
			public void onMessage(String m) {
				frames.add(m);
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception e) {
			}
		};
		if (!socket.connectBlocking(10, TimeUnit.SECONDS)) {
			throw new IllegalStateException("socket did not open");
		}
		for (String f; !"1::/poll".equals(f = frames.poll(10, TimeUnit.SECONDS)); ) {
			if (f == null) {
				throw new IllegalStateException("poll namespace not joined");
			}
		}
	}

	/** Joins another namespace of the live socket (thumbkiss, livesketch). */
	public void join(String ns) throws Exception {
		socket.send("1::/" + ns);
		await("1::/" + ns);
	}

	/** Waits up to 10 s for a frame containing text. */
	public String await(String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		for (String f; (f = frames.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (f.contains(text)) {
				return f;
			}
		}
		throw new AssertionError("no frame with " + text);
	}

	/** Sends an event with one JSON argument on the live socket's poll namespace (after listen()). */
	public void emit(String name, String arg) {
		emit("poll", name, arg);
	}

	/** Sends an event on namespace ns (joined first for thumbkiss, livesketch). */
	public void emit(String ns, String name, String arg) {
		socket.send("5::/" + ns + ":{\"name\":\"" + name + "\",\"args\":[" + arg + "]}");
	}

	public void close() throws Exception {
		if (socket != null) {
			socket.closeBlocking();
		}
	}
}
