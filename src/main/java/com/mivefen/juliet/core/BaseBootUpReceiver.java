package com.mivefen.juliet.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.User;

import java.util.ArrayList;

/**
 * After a boot, a logged-in user gets the live socket back and the date reminder alarms, which
 * the system drops on reboot, set again from the local data.
 */
public abstract class BaseBootUpReceiver extends BroadcastReceiver {
	private static final String TAG = BaseBootUpReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		User user = User.getInstance(context);
		if (!user.isLoggedIn()) {
			return;
		}
		Trace.d(TAG, "Boot completed, restoring the socket and date reminders.");
		context.startService(new Intent(context, PollingService.class));

		Romeo romeo = Romeo.getInstance(context);
		romeo.loadLocalSharedAndUserData();
		for (DateItem dateItem : new ArrayList<DateItem>(user.dateItems)) {
			romeo.setAlarmsForDate(dateItem);
		}
	}
}
