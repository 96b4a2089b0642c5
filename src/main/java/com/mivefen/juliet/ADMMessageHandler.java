/*
 * Handles ADM push events for the app. Registration stores the new token in Preferences and, if it
 * differs from the current user's c2dmToken, passes it to Romeo on a low-priority background task.
 * Unregistration removes the stored token and asks Romeo to drop it. Incoming messages are logged
 * and their text and JSON payload are read. For a logged-in user, the text picks one of three
 * special notifications by substring, or else a general notification followed by a forward
 * timeline update through PollingService.
 */
package com.mivefen.juliet;

import android.content.Intent;
import android.os.Bundle;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ADMMessageHandler extends ADMMessageHandlerBase {

    private static final String TAG = "ADM";
    /**
     * Passes this handler class to the base receiver so that incoming push intents are routed to
     * the callbacks below.
     */
    public static class Receiver extends ADMMessageReceiver {
        public Receiver() {
            super(ADMMessageHandler.class);
        }
    }

    @Override
    protected void onRegistered(final String newRegistrationId) {
        Trace.d(TAG, "onRegistered " + newRegistrationId);
        if (newRegistrationId != null) {
            Preferences.getInstance(getApplicationContext()).setString("admDeviceToken", newRegistrationId);
            User currentUser = User.getInstance(getApplicationContext());
            // The comparison ignores case, so a token that differs from c2dmToken only in letter
            // case counts as unchanged and no server call is made. Without a user the token is
            // still saved above but not sent.
            if(currentUser!=null && !newRegistrationId.equalsIgnoreCase(currentUser.c2dmToken)) {
                // The server call runs off the callback thread; newRegistrationId is final so the
                // anonymous task can capture it.
                GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
				
					@Override
					public void run() {
						Romeo.getInstance(getApplicationContext()).addADMPushRegistrationIfNeeded(newRegistrationId);					
					}
				});
        	}
        }
    }

    public ADMMessageHandler() {
        super("Test");
    }

    @Override
    protected void onUnregistered(final String registrationID) {
        Trace.d("JR", "Got a push unregistration " + registrationID + "...");
        if (registrationID != null) {
            // The stored token is removed for any non-null id, even when no user exists; only the
            // server-side removal depends on the user.
            Preferences.getInstance(getApplicationContext()).remove("admDeviceToken");
            User currentUser = User.getInstance(getApplicationContext());
            if(currentUser!=null) {
            	GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
					
					@Override
					public void run() {
						Romeo.getInstance(getApplicationContext()).removeADMPushRegistrationIfNeeded(registrationID);					
					}
				});
            }
        }
    }

    @Override
    protected void onRegistrationError(String errorId) {
        // Errors are only logged, with no retry and no change to stored state.
        Trace.d(TAG, "onRegistrationError " + errorId);
    }

    @Override
    protected void onMessage(Intent intent) {
        Bundle extras = intent.getExtras();
        Set<String> keySet = extras.keySet();
        Iterator<String> iter = keySet.iterator();
        // Every extra is logged, whatever its type, before any of them is interpreted.
        while(iter.hasNext()) {
            String key = iter.next();
            Trace.d("JR", "Key = " + key + ", value = " + extras.get(key));
        }

        String message = extras.getString("message");
        // The text falls back to the "default" extra; if both are missing, message stays null and
        // nothing is shown below.
        if(message==null) {
            message = extras.getString("default");
        }
        String payload = extras.getString("payload");
        String itemId = null;
        boolean silent = false;
        if (payload!=null) {
            try {
                JSONObject jsonPayload = new JSONObject(payload);
                // Checking isNull first means a JSON null leaves itemId null instead of being read
                // as text.
                itemId = jsonPayload.has("i") && !jsonPayload.isNull("i") ? jsonPayload.getString("i") : null;
                silent = jsonPayload.optBoolean("silent", false);
            } catch(JSONException e) {
                // A payload that is not valid JSON is printed and ignored, leaving itemId null and
                // silent false.
                e.printStackTrace();
            }
        }

        User currentUser = User.getInstance(getApplicationContext());
        // Notifications are shown only for a logged-in user and only when there is message text.
        if(currentUser!=null && currentUser.isLoggedIn() && message!=null) {
            // The phrases are plain substring checks tried in order, so text containing several of
            // them takes the first matching branch. The three special branches do not touch the
            // timeline.
            if(message.indexOf("wants to thumbkiss")!=-1) {
                Core.getNotificationManager().showThumbkissNotification(getApplicationContext());
            } else if(message.indexOf("wants to sketch with you")!=-1) {
                Core.getNotificationManager().showLiveSketchNotification(getApplicationContext());
            } else if(message.indexOf("updated your shared lists")!=-1) {
                Core.getNotificationManager().showTodoListNotification(getApplicationContext());
            } else {
                Core.getNotificationManager().showNotificationIfNeeded(getApplicationContext(), itemId, message, silent);
                PollingService pollingService = PollingService.getInstance();
                // An existing PollingService instance fetches newer timeline items directly;
                // otherwise the service is started instead.
                if (pollingService != null) {
                    pollingService.updateTimelineForwards();
                } else {
                    Intent intentt = new Intent(getApplicationContext(), PollingService.class);
                    getApplicationContext().startService(intentt);
                }
            }
        }
    }
}
