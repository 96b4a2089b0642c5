/*
 * Runs a socket.io 0.9 client. connect starts a thread that makes the HTTP handshake, builds a
 * WebSocketClient on the returned session id and opens it. Each incoming frame goes through
 * receive, which answers heartbeats and acks and hands events to the MessageCallback through a
 * one-thread executor, so they reach it in arrival order. The flags connecting, connected and
 * closed are guarded by the instance lock, and closed is never reset, so an instance serves one
 * session only. emit stores an Acknowledge under a rising id in acks, and a later type-6 frame
 * removes it and runs it.
 */
package com.jalberix.socket.io;

import android.util.Log;

import com.mivefen.juliet.core.JulietConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * socket.io 0.9 client over one WebSocket shared by the given endpoints. The URL gives the host;
 * the handshake carries the poll parameters. Callbacks run in order on a thread of their own.
 */
public class IOSocket {

    /**
     * Called on the event thread with the array the server sent in its ack frame, or with an empty
     * array if the frame carried none.
     */
    public interface Acknowledge {
        void ack(JSONArray args);
    }

    private static final String TAG = "IOSocket";

    private final String url;
    private final ArrayList<String> namespaces;
    private final MessageCallback callback;
    /**
     * With no core threads, at most one thread and an unbounded queue, posted tasks run one at a
     * time in submission order. The thread ends after five idle seconds and is started again when
     * needed.
     */
    private final Executor events = new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    /**
     * Keyed by the numeric id without its "+", and guarded by its own lock rather than the
     * instance lock.
     */
    private final Map<String, Acknowledge> acks = new HashMap<String, Acknowledge>();
    private int ackId = 0;
    private WebSocketClient webSocket;
    /**
     * connecting is true from connect until the server's connect frame or a close. connected is
     * true from that frame until the close. closed stays set once set.
     */
    private boolean connecting, connected, closed;

    public IOSocket(String url, ArrayList<String> namespaces, MessageCallback callback) {
        this.url = url;
        this.namespaces = namespaces;
        this.callback = callback;
    }

    public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized boolean isConnecting() {
        return connecting;
    }

    /**
     * Returns at once; the outcome arrives as onConnect or onConnectFailure.
     */
    public synchronized void connect() {
        // A call while a handshake is running, or after any close, does nothing, so a closed
        // instance cannot be reused.
        if (connecting || connected || closed) {
            return;
        }
        connecting = true;
        // The handshake makes a blocking HTTP request, so it runs on its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    handshake();
                } catch (Exception e) {
                    Log.w(TAG, "Handshake failed: " + e);
                    // connected is still false here, so closed() reports onConnectFailure.
                    closed();
                }
            }
        }, TAG).start();
    }

    /**
     * Ends the socket for good; onDisconnect follows on this thread if it was connected.
     */
    public void disconnect() {
        WebSocketClient ws;
        boolean wasConnected;
        // The flags change under the lock, but the frame, the close and the callback run after it
        // is released.
        synchronized (this) {
            if (closed) {
                return;
            }
            // Setting closed first makes the later onClose call into closed() return at once, so
            // the disconnect is reported only here.
            closed = true;
            wasConnected = connected;
            connected = connecting = false;
            // webSocket is still null while the handshake runs; handshake then sees closed and
            // never opens a socket.
            ws = webSocket;
        }
        if (ws != null) {
            if (ws.isOpen()) {
                ws.send("0::");
            }
            ws.close();
        }
        if (wasConnected) {
            callback.onDisconnect();
        }
    }

    /**
     * Builds a type-5 frame. With an ack and ackId at 2, emit("hi", {"a":1}, "chat", ack) sends
     * 5:3+:/chat:{"name":"hi","args":[{"a":1}]} and stores ack under "3". Null data gives an empty
     * args array.
     */
    public void emit(String event, JSONObject data, String namespace, Acknowledge ack) throws IOException {
        String id = "";
        if (ack != null) {
            synchronized (acks) {
                id = ++ackId + "+";
                acks.put(String.valueOf(ackId), ack);
            }
        }
        send("5:" + id + ":/" + namespace + ":{\"name\":" + JSONObject.quote(event) + ",\"args\":["
                + (data != null ? data.toString() : "") + "]}");
    }

    private void send(String frame) throws IOException {
        WebSocketClient ws;
        synchronized (this) {
            // The socket is handed out only after the server's connect frame; until then every
            // send throws, even if the WebSocket is already open.
            ws = connected ? webSocket : null;
        }
        if (ws == null) {
            throw new IOException("Socket is not connected");
        }
        try {
            ws.send(frame);
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
    }

    /**
     * GET /socket.io/1/ answers "sid:heartbeat:closeTimeout:transports"; the WebSocket then opens
     * at /socket.io/1/websocket/sid.
     */
    private void handshake() throws Exception {
        URI uri = new URI(url);
        // The two legs share the scheme choice: wss or https gives TLS on both, any other scheme
        // plain http and ws.
        boolean secure = "wss".equals(uri.getScheme()) || "https".equals(uri.getScheme());
        String base = "://" + uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "") + "/socket.io/1/";
        String params = JulietConfig.getPollParameters();
        // The millisecond timestamp makes every handshake URL differ; the configured poll
        // parameters are appended after it when present.
        HttpURLConnection connection = (HttpURLConnection) new URL((secure ? "https" : "http") + base
                + "?t=" + System.currentTimeMillis() + (params != null ? "&" + params : "")).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        String[] session;
        try {
            // Any code but 200 fails the handshake, and connect's catch turns that into
            // onConnectFailure.
            if (connection.getResponseCode() != 200) {
                throw new IOException("Handshake answered " + connection.getResponseCode());
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first line is read; field 0 is the session id and field 2 the close
            // timeout.
            session = reader.readLine().split(":");
            reader.close();
        } finally {
            // Runs on every path, including a bad status or a failed read.
            connection.disconnect();
        }
        WebSocketClient ws = new WebSocketClient(new URI((secure ? "wss" : "ws") + base + "websocket/" + session[0])) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String frame) {
                // A frame that fails to parse is logged and dropped; the socket stays open.
                try {
                    receive(frame);
                } catch (Exception e) {
                    Log.w(TAG, "Bad frame " + frame + ": " + e);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Every close, local or remote, ends here; after disconnect has run, closed()
                // returns at once.
                closed();
            }

            @Override
            public void onError(Exception e) {
                Log.w(TAG, "Socket error: " + e);
            }
        };
        // A missing or empty third field leaves the library's default. A non-numeric one makes
        // parseInt throw, which fails the handshake.
        if (session.length > 2 && session[2].length() > 0) {
            ws.setConnectionLostTimeout(Integer.parseInt(session[2]));
        }
        // Checked under the lock, so a disconnect during the HTTP request keeps the socket from
        // being stored or opened.
        synchronized (this) {
            if (!closed) {
                webSocket = ws;
                ws.connect();
            }
        }
    }

    /**
     * Frames are "type:id:endpoint:data".
     */
    private void receive(String frame) throws Exception {
        // The limit of 4 keeps colons inside the data. "5:1+:/chat?x=1:{...}" gives id "1+",
        // endpoint "chat" (leading slash and query removed) and data "{...}".
        String[] parts = frame.split(":", 4);
        String id = parts.length > 1 ? parts[1] : "";
        String endpoint = parts.length > 2 ? parts[2].replaceFirst("^/", "").replaceFirst("\\?.*", "") : "";
        final String data = parts.length > 3 ? parts[3] : "";
        // Any frame with an id, except an ack itself, is answered before it is handled; id "4+"
        // sends "6:::4".
        if (id.length() > 0 && frame.charAt(0) != '6') {
            send("6:::" + id.replace("+", ""));
        }
        switch (frame.charAt(0)) {
            case '0':
                // Only a disconnect for the default endpoint closes the socket; one for a
                // namespace is ignored.
                if (endpoint.length() == 0) {
                    webSocket.close();
                }
                break;
            case '1':
                if (endpoint.length() == 0) {
                    synchronized (this) {
                        // A repeated connect frame, or one after a close, is ignored, so onConnect
                        // fires at most once.
                        if (connected || closed) {
                            break;
                        }
                        connected = true;
                        connecting = false;
                    }
                    // Namespaces are joined only after connected is set, because send refuses to
                    // run before that.
                    for (String namespace : namespaces) {
                        send("1::/" + namespace);
                    }
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onConnect();
                        }
                    });
                }
                break;
            case '2':
                // Each heartbeat is echoed back.
                send("2::");
                break;
            case '3':
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessage(data);
                    }
                });
                break;
            case '4':
                // Parsed on the socket thread, so malformed JSON is logged by onMessage and never
                // reaches the callback.
                final JSONObject json = new JSONObject(data);
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onMessage(json);
                    }
                });
                break;
            case '5':
                final String namespace = endpoint;
                final JSONObject event = new JSONObject(data);
                JSONArray args = event.optJSONArray("args");
                final ArrayList<JSONObject> objects = new ArrayList<JSONObject>();
                // Arguments that are not objects are skipped. If none remain, one empty object is
                // passed, so the callback always gets at least one element.
                for (int i = 0; args != null && i < args.length(); i++) {
                    if (args.optJSONObject(i) != null) {
                        objects.add(args.optJSONObject(i));
                    }
                }
                if (objects.isEmpty()) {
                    objects.add(new JSONObject());
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.on(namespace, event.optString("name"), objects.toArray(new JSONObject[objects.size()]));
                    }
                });
                break;
            case '6':
                // Ack data "3+[1,2]" removes id "3" and passes [1,2]; "3" alone passes an empty
                // array. An unknown id is ignored.
                int plus = data.indexOf('+');
                final Acknowledge ack;
                synchronized (acks) {
                    ack = acks.remove(plus < 0 ? data : data.substring(0, plus));
                }
                if (ack != null) {
                    final JSONArray ackArgs = plus < 0 ? new JSONArray() : new JSONArray(data.substring(plus + 1));
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ack.ack(ackArgs);
                        }
                    });
                }
                break;
            case '7':
                Log.w(TAG, "Server error " + frame);
                // Closing leads to onClose and then closed(), which reports the end to the
                // callback.
                webSocket.close();
                break;
        }
    }

    /**
     * Shared by a failed handshake and a socket close. The callback is queued behind any events
     * already posted.
     */
    private void closed() {
        final boolean wasConnected;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            wasConnected = connected;
            connected = connecting = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (wasConnected) {
                    callback.onDisconnect();
                } else {
                    callback.onConnectFailure();
                }
            }
        });
    }

    /**
     * Every callback except the one disconnect makes goes through this queue.
     */
    private void post(Runnable runnable) {
        events.execute(runnable);
    }
}
