/*
 * Keeps one shared socket.io connection alive for the paired user and turns what the server pushes
 * into local work. onStartCommand opens the socket with startPolling and queues timeline fetches.
 * Incoming "notify" events go to handleAction, which starts user, generic-data, timeline or
 * partner-status updates, while "data" and "beacon" events are re-sent as local broadcasts. Static
 * helpers push live status, music and location beacons out over the same socket. Loss of the
 * connection runs restartPolling, which waits, checks the network and calls startPolling again,
 * until onDestroy sets stopRequested; every swap of the static socket is done while holding
 * pollingHandle.
 */
package com.mivefen.juliet.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.jalberix.socket.io.IOSocket;
import com.jalberix.socket.io.MessageCallback;
import com.mivefen.juliet.core.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {
    private static final String TAG = PollingService.class.getSimpleName();

    private User user;
    private Romeo romeo;

    /**
     * Server-side action codes, read from the "action" field of a "notify" payload in
     * handleAction; 7 is not used here.
     */
    private static final int ACTION_TIMELINE_UPDATE = 1;
    private static final int ACTION_USER_UPDATE = 2;
    private static final int ACTION_USER_AND_TIMELINE_UPDATE = 3;
    private static final int ACTION_ACK_UPDATE = 4;
    private static final int ACTION_STATUS_ONLINE = 5;
    private static final int ACTION_STATUS_OFFLINE = 6;
    private static final int ACTION_STATUS_UPDATE = 8;
    private static final int ACTION_GENERIC_DATA_UPDATE = 9;

    public static final String ACTION_HEADER_STATUS_UPDATED = "intent.action.HEADER_STATUS_UPDATED";
    public static final String EXTRA_HEADER_STATUS = "intent.extra.HEADER_STATUS";
    public static final String EXTRA_MUSIC_STATUS = "intent.extra.MUSIC_STATUS";

    /**
     * Status codes sent to the server in liveStatus messages and broadcast in EXTRA_HEADER_STATUS;
     * OFFLINE (-1) also marks that no status is waiting in pendingStatus.
     */
    public static final int HEADER_STATUS_AUDIO = 10;
    public static final int HEADER_STATUS_LOCATION = 11;
    public static final int HEADER_STATUS_TODOLIST = 9;
    public static final int HEADER_STATUS_CALENDAR = 8;
    public static final int HEADER_STATUS_LIVESKETCH = 7;
    public static final int HEADER_STATUS_THUMBKISS = 6;
    public static final int HEADER_STATUS_TYPING = 5;
    public static final int HEADER_STATUS_SKETCH = 4;
    public static final int HEADER_STATUS_VIDEO = 3;
    public static final int HEADER_STATUS_PHOTO = 2;
    public static final int HEADER_STATUS_MINIMIZED = 1;
    public static final int HEADER_STATUS_ONLINE = 0;
    public static final int HEADER_STATUS_OFFLINE = -1;

    /**
     * Static so the send helpers can reach the connection without a service reference; null when
     * no connection is open, and set or cleared only while holding pollingHandle.
     */
    private static IOSocket pollingSocket;
    private static Object pollingHandle = new Object();

    private static PollingService instance;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last status asked for through sendLiveStatus; onConnect re-sends it, so a status set while
     * offline still reaches the server once the socket connects.
     */
    private static int pendingStatus = HEADER_STATUS_OFFLINE;

    /**
     * Set once in onDestroy; it stops reconnection and makes callbacks of a socket that outlives
     * the service disconnect it.
     */
    private boolean stopRequested = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Publishes this instance for static helpers and callbacks that reach the service through
        // getInstance().
        instance = this;
        user = User.getInstance(getApplicationContext());
        romeo = Romeo.getInstance(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        stopRequested = false;
    }

    public static PollingService getInstance() {
        return instance;
    }

    @Override
    public void onDestroy() {
        Trace.d(TAG, "Destroying the socket.");
        // Set before the socket is torn down, so a disconnect callback fired by that teardown sees
        // it and does not start restartPolling.
        stopRequested = true;

        if (userUpdate != null) {
            if (userUpdate.getState() != Thread.State.TERMINATED) {
                userUpdate.interrupt();
            }
        }

        if (pollingSocket != null) {
            // Disconnects off the calling thread; the null check is repeated inside the lock
            // because restartPolling may clear the socket in between.
            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    synchronized (pollingHandle) {
                        if (pollingSocket != null) {
                            pollingSocket.disconnect();
                            pollingSocket = null;
                        }
                    }
                }
            });
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives the socket's events; socket is set by startPolling after the IOSocket is built,
     * since the callback is passed into that constructor.
     */
    class PollingMessageCallback implements MessageCallback {
        public IOSocket socket;

        @Override
        public void on(final String endpoint, final String event, final JSONObject... data) {
            // A callback on a socket that is still live after onDestroy shuts it; the event is
            // still handled below.
            if (stopRequested && socket != null) {
                this.socket.disconnect();
            }

            Trace.d(TAG, "The incoming event " + event + ", " + endpoint + ", data " + data[0].toString() + ", " + socket);

            if (event != null) {
                if (event.equalsIgnoreCase("notify")) {
                    // One event may carry several payloads; each is handled on its own.
                    for (JSONObject json : data) {
                        handleAction(json);
                    }
                } else if (event.equalsIgnoreCase("data")) {
                    for (JSONObject json : data) {
                        // Each payload becomes its own local broadcast carrying the namespace
                        // endpoint and the JSON as a string.
                        Intent intent = new Intent();
                        intent.setAction("com.mivefen.juliet.data_updates");
                        intent.putExtra("endpoint", endpoint);
                        intent.putExtra("data", json.toString());
                        localBroadcastManager.sendBroadcast(intent);
                    }
                } else if (event.equalsIgnoreCase("beacon")) {
                    for (JSONObject json : data) {
                        Intent intent = new Intent();
                        intent.setAction("com.mivefen.juliet.location_updates");
                        intent.putExtra("endpoint", endpoint);
                        intent.putExtra("beacon", json.toString());
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }

            }
        }

        @Override
        public void onMessage(String s) {
            Trace.d("LPT", "Got a message " + s);

            if (stopRequested && socket != null) {
                this.socket.disconnect();
            }
        }

        @Override
        public void onMessage(JSONObject jsonObject) {
            Trace.d("LPT", "Got a message json");
            if (stopRequested && socket != null) {
                this.socket.disconnect();
            }
        }

        @Override
        public void onConnect() {
            Trace.d("LPT", "Connected");

            if (stopRequested && socket != null) {
                this.socket.disconnect();
            } else {
                // Re-announces the last requested status, or MINIMIZED when none has been
                // requested, since the server was out of touch with this client until now.
                if (pendingStatus != HEADER_STATUS_OFFLINE) {
                    sendLiveStatus(pendingStatus);
                } else {
                    sendLiveStatus(PollingService.HEADER_STATUS_MINIMIZED);
                }

                JulietMusicHelper.startListening(getInstance());

                // Catches up on generic data and newer timeline items that may have been missed
                // while disconnected.
                updateGenericData();
                updateTimelineForwards();
            }

            // A successful connect resets the count that restartPolling uses to decide when to
            // re-authenticate.
            restartCount = 0;
        }

        @Override
        public void onDisconnect() {
            User user = User.getInstance(getInstance());

            if (user != null) {
                // Marks the local user offline, so the next sendLiveStatus call differs from it
                // and is sent again.
                user.status = -1;
            }

            Trace.d("LPT", "Disconnected");
            JulietMusicHelper.stopListening(getInstance());

            // Any drop not caused by onDestroy leads to a delayed reconnect.
            if (stopRequested == false) {
                restartPolling(false); // resurrect!
            }
        }

        @Override
        public void onConnectFailure() {
            Trace.d("LPT", "Connect failure");
            JulietMusicHelper.stopListening(getInstance());

            if (stopRequested == false) {
                restartPolling(false); // resurrect!
            }
        }
    }

    /**
     * Sends the current status with no "music" key, in contrast to sendLiveStatusWithMusic.
     */
    public static void clearMusicFromLiveStatus() {
        try {
            int status = User.getInstance(getInstance()).status;

            final JSONObject liveStatusThreadsafe = new JSONObject();
            liveStatusThreadsafe.put("status", status);

            sendMessage("liveStatus", liveStatusThreadsafe, "poll");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendLiveStatusWithMusic(JSONObject music) {
        try {
            int status = User.getInstance(getInstance()).status;

            final JSONObject liveStatusThreadsafe = new JSONObject();
            liveStatusThreadsafe.put("status", status);
            liveStatusThreadsafe.put("music", music);

            sendMessage("liveStatus", liveStatusThreadsafe, "poll");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the status first so onConnect can replay it; nothing is sent when it equals
     * user.status, or when the socket is not connected at the time the background job runs.
     */
    public static void sendLiveStatus(final int status) {
        final User user = User.getInstance(getInstance());
        pendingStatus = status;

        if (user == null || status != user.status) {
            GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    if (pollingSocket != null && pollingSocket.isConnected()) {
                        try {
                            JSONObject liveStatusThreadSafe = new JSONObject();
                            liveStatusThreadSafe.put("status", status);
                            pollingSocket.emit("liveStatus", liveStatusThreadSafe, "poll", null);
                            // user.status is updated only after a successful emit, so a failed or
                            // skipped send is retried by the next call with the same status.
                            user.status = status;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }


    /**
     * Runs on a high-priority background job; a message sent while the socket is missing or not
     * connected is dropped, not queued.
     */
    public static void sendMessage(final String rpc, final JSONObject message, final String namespace) {
        GrandCentralDispatch.runInBackgroundHigh(new GrandCentralDispatch.Dispatchable() {
            @Override
            public void run() {
                if (pollingSocket != null && pollingSocket.isConnected()) {
                    try {
                        pollingSocket.emit(rpc, message, namespace, null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    public static void sendLiveBeaconStart() {
        try {
            JSONObject liveBeacon = new JSONObject();
            liveBeacon.put("action", "start");
            // ttl of 1800 is passed to the server with the start request; stop and update messages
            // carry none.
            liveBeacon.put("ttl", 1800);
            PollingService.sendMessage("beacon", liveBeacon, "poll");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendLiveBeaconStop() {
        try {
            JSONObject liveBeacon = new JSONObject();
            liveBeacon.put("action", "stop");
            PollingService.sendMessage("beacon", liveBeacon, "poll");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void sendLiveBeaconUpdate(double latitude, double longitude) {
        try {
            JSONObject liveBeacon = new JSONObject();
            liveBeacon.put("action", "update");
            liveBeacon.put("lat", latitude);
            liveBeacon.put("long", longitude);
            PollingService.sendMessage("beacon", liveBeacon, "poll");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        startPolling();
        updateTimelineBackwards();
        updateTimelineForwards();
        return START_STICKY;
    }


    /**
     * Changes the partner's state only when the status differs or music is present; a repeat of
     * the same status with no music sends no broadcast and no notification change.
     */
    private void updateUserStatus(int status, Object music, String device) {
        User user = User.getInstance(getApplicationContext());
        User otherUser = user.other;

        if (otherUser != null && (status != otherUser.status || music != null)) {
            otherUser.status = status;
            otherUser.device = device;

            // Only thumbkiss and livesketch keep a live notification; every other status clears
            // them.
            if (status == HEADER_STATUS_THUMBKISS) {
                Core.getNotificationManager().showThumbkissNotification(getApplicationContext());
            } else if (status == HEADER_STATUS_LIVESKETCH) {
                Core.getNotificationManager().showLiveSketchNotification(getApplicationContext());
            } else {
                Core.getNotificationManager().clearLiveNotifications(getApplicationContext());
            }

            // Music arrives as a raw JSON value; it is stored and broadcast only when it is a JSON
            // object.
            if (music instanceof JSONObject) {
                otherUser.musicStatus = music.toString();
            }

            Intent intent = new Intent(ACTION_HEADER_STATUS_UPDATED)
                    .putExtra(EXTRA_HEADER_STATUS, status);

            if (music != null && music instanceof JSONObject) {
                intent.putExtra(EXTRA_MUSIC_STATUS, music.toString());
            }

            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * userUpdateBacklog records that an update was asked for while one was running; the handler
     * uses the looper of the thread that created the service to run the follow-up.
     */
    private boolean userUpdateBacklog = false;
    private UserUpdateTask userUpdate = null;
    private final Handler userUpdateHandler = new Handler();

    public void updateUser() {
        Trace.d(TAG, "Get user update " + userUpdate + ", " +
                (userUpdate == null ? "" : userUpdate.getState()));
        // At most one UserUpdateTask runs; a request during a run is folded into one re-run
        // started after it ends.
        if (userUpdate == null || userUpdate.getState() == Thread.State.TERMINATED) {
            userUpdate = new UserUpdateTask();
            userUpdate.start();
        } else {
            userUpdateBacklog = true;
            Trace.d(TAG, "User update already in progress.");
        }
    }

    /**
     * Same coalescing scheme as the user update: one thread at a time plus a backlog flag.
     */
    private boolean genericDataBacklog = false;
    private GenericDataThread genericDataThread = null;
    private final Handler genericDataHandler = new Handler();

    public void updateGenericData() {
        Trace.v(null, "Generic data thread state: "
                + (genericDataThread != null ? genericDataThread.getState() : null));

        if (genericDataThread == null || genericDataThread.getState() == Thread.State.TERMINATED) {
            genericDataThread = new GenericDataThread();
            genericDataThread.start();
        } else {
            genericDataBacklog = true;
            Trace.v(null, "Generic data already in progress.");
        }
    }

    private class UserUpdateTask extends Thread {
        public void run() {
            // After the fetch, a backlog re-runs updateUser 100 ms later on the handler's thread,
            // where the flag is cleared.
            romeo.user();

            if (userUpdateBacklog) {
                userUpdateHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        userUpdateBacklog = false;
                        updateUser();
                    }
                }, 100L);
            }
        }
    }

    private class GenericDataThread extends Thread {
        public void run() {
            // A sync already running elsewhere makes syncData return null; run again after it.
            if (romeo.syncData("userData") == null | romeo.syncData("sharedData") == null) {
                genericDataBacklog = true;
            }

            if (genericDataBacklog) {
                // Re-runs through updateGenericData after 100 ms, which starts a new thread only
                // if this one has terminated by then.
                genericDataHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        genericDataBacklog = false;
                        updateGenericData();
                    }
                }, 100L);
            }
        }
    }

    /**
     * Single reusable job objects, so cancelAllBackground can remove earlier queued copies of the
     * same request.
     */
    private GrandCentralDispatch.Dispatchable timelineBackwardDispatchable
            = new GrandCentralDispatch.Dispatchable() {
        @Override
        public void run() {
            romeo.timeline(false);
        }

    };

    private GrandCentralDispatch.Dispatchable timelineForwardDispatchable
            = new GrandCentralDispatch.Dispatchable() {
        @Override
        public void run() {
            romeo.timeline(true);
        }
    };

    /**
     * Drops a queued backward fetch and queues a new one only when none is running, so at most one
     * older-timeline request is active.
     */
    public synchronized void updateTimelineBackwards() {
        if (!user.isPaired() || !user.isLoggedIn()) {
            return;
        }

        // Not paired or not logged in means no timeline to fetch; the same check guards the
        // forward fetch.
        GrandCentralDispatch.cancelAllBackground(timelineBackwardDispatchable);

        if (romeo.isBackwardTimelineRequestInProgress() == false) {
            GrandCentralDispatch.runInBackgroundLow(timelineBackwardDispatchable);
        }
    }

    /**
     * Unlike the backward fetch, a forward fetch is always queued after cancelling queued copies,
     * at high priority; user and romeo are loaded lazily because this can run from a socket
     * callback.
     */
    public synchronized void updateTimelineForwards() {

        if (user == null) {
            user = User.getInstance(this);
        }

        if (user == null || !user.isPaired() || !user.isLoggedIn()) {
            return;
        }

        GrandCentralDispatch.cancelAllBackground(timelineForwardDispatchable);

        if (romeo == null) {
            romeo = Romeo.getInstance(this);
        }

        GrandCentralDispatch.runInBackgroundHigh(timelineForwardDispatchable);
    }

    /**
     * Unknown action codes and payloads without "action" are ignored; a malformed field such as a
     * missing "status" throws and is only logged.
     */
    private synchronized void handleAction(JSONObject payload) {
        try {
            if (payload.has("action")) {
                int action = payload.getInt("action");

                switch (action) {
                    // An ack update is handled exactly like a timeline update: fetch newer items.
                    case ACTION_ACK_UPDATE:
                    case ACTION_TIMELINE_UPDATE:
                        updateTimelineForwards();
                        break;
                    case ACTION_USER_UPDATE:
                        updateUser();
                        break;
                    case ACTION_USER_AND_TIMELINE_UPDATE:
                        updateUser();
                        updateTimelineForwards();
                        break;
                    case ACTION_STATUS_OFFLINE:
                        String device = payload.optString("device");
                        updateUserStatus(HEADER_STATUS_OFFLINE, null, device);
                        break;
                    case ACTION_STATUS_UPDATE:
                        device = payload.optString("device");
                        // A status update may also carry a beacon, which is sent on as a location
                        // broadcast without an endpoint extra.
                        updateUserStatus(payload.getInt("status"),
                                payload.has("music")
                                        ? payload.get("music")
                                        : null,
                                device);

                        if (payload.has("beacon")) {
                            Intent intent = new Intent();
                            intent.setAction("com.mivefen.juliet.location_updates");
                            intent.putExtra("beacon", payload.getString("beacon"));
                            localBroadcastManager.sendBroadcast(intent);
                        }

                        break;
                    // Online notices need no handling; the partner's state comes with status
                    // updates.
                    case ACTION_STATUS_ONLINE:
                        break;
                    case ACTION_GENERIC_DATA_UPDATE:
                        updateGenericData();
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subscribes to three namespaces on one socket; only "poll" is used for outgoing messages
     * here.
     */
    public synchronized void startPolling() {
        ArrayList<String> namespaces = new ArrayList<String>();
        namespaces.add("poll");
        namespaces.add("thumbkiss");
        namespaces.add("livesketch");

        final String socketUrl = JulietConfig.getSocketURL();
        Trace.d(TAG, "Socket URL is " + socketUrl);
        Trace.d(TAG, "Polling socket is " + pollingSocket);

        // Without a socket URL no connection is tried; authentication is queued after 1000 ms and
        // a later start call must follow.
        if (socketUrl == null) {
            GrandCentralDispatch.runInBackgroundLowDelayed(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    romeo.authenticate();
                }
            }, 1000);
            return;
        }

        synchronized (pollingHandle) {
            if (stopRequested) {
                return;
            } else if (socketUrl != null
                    && (pollingSocket == null ||
                    (!pollingSocket.isConnected() && !pollingSocket.isConnecting()))) {
                Trace.d("PollingService", "Starting the polling.");
                // Stores the URL in use; the socket is then built from a fresh getSocketURL()
                // call.
                JulietConfig.currentSocketUrl = socketUrl;
                PollingMessageCallback runner = new PollingMessageCallback();
                pollingSocket = new IOSocket(JulietConfig.getSocketURL(), namespaces, runner);
                runner.socket = pollingSocket;
                pollingSocket.connect();
            }
        }
    }

    /**
     * restartPollingInProgress stops overlapping restarts; restartCount counts restarts since the
     * last successful connect.
     */
    public static boolean restartPollingInProgress = false;
    public static int restartCount = 0;

    /**
     * Runs on the calling thread and may sleep there; instantRestart skips only the random wait,
     * not the network check.
     */
    public void restartPolling(final boolean instantRestart) {
        if (restartPollingInProgress == false) {
            restartPollingInProgress = true;
            Trace.d(TAG, "Restarting polling");
            restartCount++;

            User user = User.getInstance(getApplicationContext());

            if (user != null) {
                User other = user.other;

                // The partner is shown offline because no status updates can arrive until
                // reconnection.
                if (other != null) {
                    updateUserStatus(HEADER_STATUS_OFFLINE, null, null);
                    other.status = HEADER_STATUS_OFFLINE;
                }
            }

            synchronized (pollingHandle) {
                if (pollingSocket != null) {
                    pollingSocket.disconnect();
                    pollingSocket = null;
                }
            }

            if (!stopRequested) {
                // On the third restart without a connect in between (count 3), authentication is
                // queued and the count starts over at 0.
                if (restartCount > 2) {
                    // Force reauthentication if we have to restart 3x
                    GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                        @Override
                        public void run() {
                            romeo.authenticate();
                        }
                    });
                    restartCount = 0;
                }

                if (!instantRestart) {
                    try {
                        Random rand = new Random();
                        // Waits a random time in [5000, 20000) ms, e.g. nextFloat 0.4 gives
                        // 0.4*15000+5000 = 11000 ms, so clients do not all reconnect at once.
                        final int sleepTimeMillis = (int) (rand.nextFloat() * 15000 + 5000);
                        Trace.d(TAG, "Sleeping for " + sleepTimeMillis);
                        Thread.sleep(sleepTimeMillis);
                        Trace.d(TAG, "Done sleeping for " + sleepTimeMillis);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                ConnectivityManager connectivityManager
                        = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetworkInfo
                        = connectivityManager.getActiveNetworkInfo();

                // With no active network, a one-shot timer retries the whole restart in 15000 ms;
                // the timer cancels itself so its thread ends.
                if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                    startPolling();
                } else {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            restartPolling(false);
                        }
                    }, 15000);
                }
            }

            // Cleared only when this call returns, so a restart made meanwhile, such as from a
            // disconnect callback, is skipped.
            restartPollingInProgress = false;
        } else {
            Trace.d(TAG, "Restart polling already in progress.");
        }
    }
}
