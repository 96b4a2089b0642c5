// Stand-in for Amazon Device Messaging's ADMMessageHandlerBase (not available here): routes the intents ADMMessageReceiver passes on.
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {
	protected ADMMessageHandlerBase(String className) {
		super(className);
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (!"com.amazon.device.messaging.intent.REGISTRATION".equals(intent.getAction())) {
			onMessage(intent);
		} else if (intent.getStringExtra("error") != null) {
			onRegistrationError(intent.getStringExtra("error"));
		} else if (intent.getStringExtra("unregistered") != null) {
			// Cleared first, so onUnregistered already sees no id.
			getSharedPreferences(ADM.PREFS, MODE_PRIVATE).edit().remove("regId").commit();
			onUnregistered(intent.getStringExtra("unregistered"));
		} else {
			// A null registration_id clears the entry, as putString(null) does.
			getSharedPreferences(ADM.PREFS, MODE_PRIVATE).edit().putString("regId", intent.getStringExtra("registration_id")).commit();
			onRegistered(intent.getStringExtra("registration_id"));
		}
	}

	protected abstract void onMessage(Intent intent);

	protected abstract void onRegistered(String registrationId);

	protected abstract void onRegistrationError(String errorId);

	protected abstract void onUnregistered(String registrationId);
}
