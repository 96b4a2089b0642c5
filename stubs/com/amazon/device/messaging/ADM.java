// Stand-in for Amazon Device Messaging (not available here): the device is never registered, and registering does nothing.
package com.amazon.device.messaging;

import android.content.Context;

public final class ADM {
	public ADM(Context context) {
	}

	public String getRegistrationId() {
		return null;
	}

	public void startRegister() {
	}
}
