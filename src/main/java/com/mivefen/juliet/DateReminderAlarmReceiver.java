/*
 * Turns a date reminder alarm broadcast into a status-bar notification. The intent's data URI
 * carries the item id as its first path segment, and onReceive looks that id up in "sharedData"
 * through JulietDBAdapter, going on only for a DateItem. The text joins the start date (plus the
 * time unless the date repeats yearly) with the title. Tapping the notification opens
 * TimelineActivity with the date's id. Sound and vibration follow the "alert" and "vibrate"
 * preferences, and a stored ringtone URI replaces the default sound.
 */
package com.mivefen.juliet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.model.DataItem;
import com.mivefen.juliet.model.DateItem;

import java.text.DateFormat;
import java.util.List;

public class DateReminderAlarmReceiver extends BroadcastReceiver {
	public static final String ACTION_DATE_REMINDER_ALARM = "com.mivefen.juliet.action.DATE_REMINDER_ALARM";
	
	/**
	 * Both formatters are built once per receiver instance, in the default locale: medium date and
	 * short time.
	 */
	private final DateFormat dateFormat;
	private final DateFormat timeFormat;
	
	public DateReminderAlarmReceiver() {
		super();
		
		dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		List<String> pathSegments = null;
		Uri uri = intent.getData();
		if (uri != null) {
			pathSegments = uri.getPathSegments();
		}
		
		// Broadcasts with another action, or with no URI path, are ignored; for a path "/abc" the
		// item id looked up is "abc".
		if (intent.getAction().equals(ACTION_DATE_REMINDER_ALARM) && pathSegments != null && pathSegments.size() > 0) {
			JulietDBAdapter dataBase = JulietDBAdapter.GetInstance(context);
			DataItem dataItem = dataBase.getDataItemById("sharedData", pathSegments.get(0));
			if (dataItem != null && dataItem instanceof DateItem) {
				DateItem dateItem = (DateItem) dataItem;
				final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
				// Collects DEFAULT_SOUND and DEFAULT_VIBRATE flags, which are applied together by
				// setDefaults below.
				int defaults = 0;
				builder.setSmallIcon(R.drawable.notification_icon);
				builder.setContentTitle(context.getText(R.string.date_notification_title));
				String date = "";
				// With no start date the text is only the title; otherwise it reads "<date>
				// <time>: <title>".
				if (dateItem.getStartDate() != null) {
					// Yearly dates show only the day, without the time
					String time = "";
					if (!"year".equalsIgnoreCase(dateItem.getRepeat())) {
						time = " " + timeFormat.format(dateItem.getStartDate());
					}
					date = dateFormat.format(dateItem.getStartDate()) + time + ": ";
				}
				builder.setContentText(date + dateItem.getTitle(context));
				builder.setTicker(context.getText(R.string.date_notification_title));
				builder.setAutoCancel(true);
				builder.setLights(context.getResources().getColor(R.color.blue_pair), 1000, 300);
				builder.setWhen(0);
				
				Intent notificationIntent = new Intent(context, TimelineActivity.class);
				// TimelineActivity reads these extras, and "date" carries the reminder's item id.
				notificationIntent.putExtra("pending", 4);
				notificationIntent.putExtra("date", dateItem.getId());
				// SINGLE_TOP with CLEAR_TOP reuses a running TimelineActivity, clearing the
				// activities above it instead of stacking a new copy.
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				// A request code from the current time gives each notification its own
				// PendingIntent, and FLAG_CANCEL_CURRENT replaces any matching one with these
				// extras.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				builder.setContentIntent(pendingIntent);
				
				// Both preferences count as on when unset, and sound plays only when "alert" is
				// on, falling back to the default sound when no ringtone URI is stored.
				if (Preferences.getInstance(context).getBoolean("alert", true)) {
					UserPreferences settings = UserPreferences.getInstance(context);
					Uri ringtoneUri = null;
					final String uriStr = settings.getString("juliet_notification_uri");
					if (uriStr != null)
						ringtoneUri = Uri.parse(uriStr);
					if (ringtoneUri == null)
						defaults |= Notification.DEFAULT_SOUND;
					else
						builder.setSound(ringtoneUri);
				}
				if (Preferences.getInstance(context).getBoolean("vibrate", true))
					defaults |= Notification.DEFAULT_VIBRATE;
				builder.setDefaults(defaults);

				Notification notification = builder.build();
				
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// A time-based id makes each reminder a separate notification rather than
				// replacing an earlier one.
				manager.notify((int)System.currentTimeMillis(), notification);
			}
		}
	}
}
