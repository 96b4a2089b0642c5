/*
 * Handles the date reminder alarm broadcast. The first path segment of the intent's data URI is
 * used as an item id and looked up in the "sharedData" store. A reminder notification is shown
 * only when that item exists and is a DateItem.
 */
package com.mivefen.juliet.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.mivefen.juliet.core.model.DataItem;
import com.mivefen.juliet.core.model.DateItem;

import java.util.List;

public class DateReminderAlarmReceiver extends BroadcastReceiver {

	public static final String ACTION_DATE_REMINDER_ALARM = "com.mivefen.juliet.action.DATE_REMINDER_ALARM";

	@Override
	public void onReceive(Context context, Intent intent) {
		List<String> pathSegments = null;
		Uri data = intent.getData();
		if(data != null) {
			pathSegments = data.getPathSegments();
		}
		// Any other action, or a URI with no path segments, is ignored.
		if(intent.getAction().equals(ACTION_DATE_REMINDER_ALARM) && pathSegments != null && pathSegments.size() > 0) {
			Database db = Database.getInstance(context);
			DataItem item = db.getDataItemById("sharedData", pathSegments.get(0));
			if(item != null && item instanceof DateItem) {
				Core.getNotificationManager().showDateReminderNotification(context, (DateItem)item);
			}
		}
	}

}
