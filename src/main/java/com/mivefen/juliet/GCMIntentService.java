/*
 * Handles Google Cloud Messaging callbacks. On registration or unregistration it stores or clears
 * the token in Preferences under "gcmDeviceToken". When a user exists, the matching server update
 * goes to Romeo on a low-priority background task. Incoming messages are logged and their JSON
 * payload is read for an item ID and a silent flag. For a logged-in user only, a message is then
 * routed by text to a thumbkiss, live sketch or shared-list notification, or else to a general
 * notification followed by a timeline refresh through PollingService.
 */
package com.mivefen.juliet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.GrandCentralDispatch;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.Trace;
import com.mivefen.juliet.core.model.User;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    /**
     * Passed to the base service constructor as the sender it registers with.
     */
    public static final String SENDER_ID = "3584830994";

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(final Context context, final String registrationId) {
        Trace.d("JR", "Got a push registration "+registrationId+"...");

        // A null token is ignored, so nothing is stored or sent.
        if(registrationId == null) return;

        Preferences.getInstance(context).setString("gcmDeviceToken", registrationId);
        User user = User.getInstance(context);
        // The server call is skipped when the user's stored token already equals the new one,
        // ignoring case.
        if(user != null && !registrationId.equalsIgnoreCase(user.c2dmToken)) {
            // The Romeo request runs on a low-priority background task rather than on this
            // callback's thread.
            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    Romeo romeo = Romeo.getInstance(context);
                    romeo.addGCMPushRegistrationIfNeeded(registrationId);
                }
            });
        }
    }

    /**
     * Method called on device unregistered
     **/
    @Override
    protected void onUnregistered(final Context context, final String registrationId) {
        Trace.d("JR", "Got a push unregistration "+registrationId+"...");

        if(registrationId == null) return;

        // Asks the server to remove the token whenever a user exists.
        Preferences.getInstance(context).remove("gcmDeviceToken");
        User user = User.getInstance(context);
        if(user != null) {
            GrandCentralDispatch.runInBackgroundLow(new GrandCentralDispatch.Dispatchable() {
                @Override
                public void run() {
                    Romeo romeo = Romeo.getInstance(context);
                    romeo.removeGCMPushRegistrationIfNeeded(registrationId);
                }
            });
        }
    }

    /**
     * Method called on Receiving a new message
     **/
    @Override
    protected void onMessage(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        // Logs every extra key and value for debugging.
        for (String key : bundle.keySet()) {
            Trace.d("JR", "Key = " + key + ", value = " + bundle.get(key));
        }

        String message = bundle.getString("message");
        String payload = bundle.getString("payload");

        // Starts empty so that a failed parse leaves itemID null and isSilent false.
        JSONObject pushData = new JSONObject();
        String itemID = null;
        boolean isSilent = false;
        try {
            pushData = new JSONObject(payload);
            // The item ID is read only when "i" is present and not JSON null; otherwise it stays
            // null.
            if(pushData.has("i") && !pushData.isNull("i")) {
                itemID = pushData.getString("i");
            }
            isSilent = pushData.optBoolean("silent", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        User user = User.getInstance(context);
        // The payload is parsed first, but nothing is shown or refreshed unless a user is logged
        // in.
        if(user == null || !user.isLoggedIn()) return;

        // Routing matches English phrases in the message text, and the first match wins. These
        // three kinds skip the timeline refresh done in the final branch.
        if (message.indexOf("wants to thumbkiss") != -1) {
            Core.getNotificationManager().showThumbkissNotification(context);
        } else if (message.indexOf("wants to sketch with you") != -1) {
            Core.getNotificationManager().showLiveSketchNotification(context);
        } else if (message.indexOf("updated your shared lists") != -1) {
            Core.getNotificationManager().showTodoListNotification(context);
        } else {
            Core.getNotificationManager().showNotificationIfNeeded(context, itemID, message, isSilent);

            // A running poller is asked to update its timeline forwards; without one, the
            // PollingService is started instead.
            PollingService poller = PollingService.getInstance();
            if (poller != null) {
                poller.updateTimelineForwards();
            } else {
                context.startService(new Intent(context, PollingService.class));
            }
        }
    }

    /**
     * Method called on Error
     **/
    @Override
    protected void onError(Context context, String errorId) {
    }

}
