/*
 * Callbacks for socket connection events: connect, disconnect, failed connect, text or JSON
 * messages, and named events carrying optional JSON.
 */
package com.jalberix.socket.io;

import org.json.JSONObject;

public interface MessageCallback {

    public void onDisconnect();

    public void onConnect();

    public void onConnectFailure();

    public void onMessage(String data);

    public void onMessage(JSONObject json);

    public void on(String event, String data, JSONObject... json);

}
