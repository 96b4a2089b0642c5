// Stand-in for Amazon Device Messaging (not available here): with no ADM service, registering ends in SERVICE_NOT_AVAILABLE; an id arrives only in a REGISTRATION intent (e.g. from a test).
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;

public final class ADM {
	private final Context context;

	public ADM(Context context) {
		this.context = context;
	}

	public String getRegistrationId() {
		return null;
	}

	public void startRegister() {
		context.startService(new Intent("com.amazon.device.messaging.intent.REGISTRATION").setClassName(context, context.getPackageName() + ".ADMMessageHandler")
				.putExtra("error", "SERVICE_NOT_AVAILABLE"));
	}
}
