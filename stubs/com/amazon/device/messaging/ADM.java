// Stand-in for Amazon Device Messaging (not available here): with no ADM service, registering ends in SERVICE_NOT_AVAILABLE; an id arrives only in a REGISTRATION intent (e.g. from a test), and is kept until one unregisters it.
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public final class ADM {
	static final String PREFS = "adm_stand_in";
	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public String getRegistrationId() {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", null);
	}

	public void startRegister() {
		context.startService(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setClassName(context, context.getPackageName() + ".ADMMessageHandler")
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
	}
}
