/*
 * An abstract contract for code that shows, updates or clears the app's notifications. Core stores
 * one implementation at startup and hands it out through getNotificationManager. Callers such as
 * the date reminder receiver then use it without knowing the concrete class.
 */
package com.mivefen.juliet.core;

import android.content.Context;

import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.TimelineItem;

public abstract class BaseNotificationManager {

	public BaseNotificationManager() {
		
	}
	
	public abstract void showNotificationIfNeeded(Context context, String userGuid, String messageId, boolean silent);
	public abstract void showNotificationIfNeeded(Context context, TimelineItem timelineItem);
	public abstract void clearTimelineNotifications(Context context);
	public abstract void clearTodoListNotification(Context context);
	public abstract void showTodoListNotification(Context context);
	public abstract void updateNotification(Context context, TimelineItem timelineItem);
	public abstract void updateNotificationLastTag(Context context, String tag);
	public abstract void showUnknownNotification(Context context, String userGuid, String messageId, boolean silent);
	public abstract void clearAllNotifications(Context context);
	public abstract void clearLiveNotifications(Context context);
	public abstract void showLiveSketchNotification(Context context);
	public abstract void updateAudioNotification(Context context, String userGuid, String userName, boolean silent);
	public abstract void showThumbkissNotification(Context context);
	/**
	 * Called by DateReminderAlarmReceiver once an alarm has resolved to a stored DateItem.
	 */
	public abstract void showDateReminderNotification(Context context, DateItem dateItem);
	
}
