/*
 * Models a calendar date entry whose title, repeat rule, start and end, reminders and note live as
 * JSON inside the inherited data string. setData parses that string into the fields, and getData
 * writes the fields back over it. For yearly repeats, getStartDate projects the stored start onto
 * its next local occurrence. getTitle substitutes localized text for the birthday and anniversary
 * subtypes. setStartDate takes milliseconds and derives a one-hour end.
 */
package com.mivefen.juliet.core.model;

import android.content.Context;

import com.mivefen.juliet.core.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateItem extends DataItem {
	public static final String REPEAT_EVERY_YEAR = "year";
	
	/**
	 * Reminder offsets are in minutes before the event; for example, a day is 24 * 60 = 1440.
	 */
	public static final int REMINDER_AT_TIME = 0;
	public static final int REMINDER_TWO_HOURS = 120;
	public static final int REMINDER_HOUR = 60;
	public static final int REMINDER_TWO_DAYS = 2880;
	public static final int REMINDER_DAY = 1440;
	public static final int REMINDER_TWO_WEEKS = 20160;
	public static final int REMINDER_WEEK = 10080;
	public static final int REMINDER_MONTH = 43200;
	
	private static final long ONE_HOUR = 3600000L; // in milliseconds
	
	public String title;
	public Date endDate;
	public String repeat; // REPEAT_*
	/**
	 * Seconds since the epoch. getData writes it as "startDate" only while startDate is non-null.
	 */
	public long startDateSeconds;
	public int[] reminders;
	public String note;
	
	/**
	 * Private so that getStartDate can apply the yearly projection; getOriginalStartDate returns
	 * the raw value.
	 */
	private Date startDate;
	
	public DateItem() {
		super();
		type = TYPE_DATE;
	}
	
	public DateItem(JSONObject json) throws JSONException {
		super(json);
		type = TYPE_DATE;
		setData(data);
	}
	
	@Override
	protected JSONObject toJson() throws JSONException {
		// When getData fails and returns null, the previous data string is kept instead of being
		// cleared.
		String newData = getData();
		if (newData != null) {
			data = newData;
		}
		return super.toJson();
	}
	
	@Override
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		setData(data);
	}
	
	@Override
	public String getData() {
		JSONObject dataItem = null;
		try {
			dataItem = data != null ? new JSONObject(data) : new JSONObject();

			// Empty strings are turned into null, and putting null removes the key from the JSON.
			if(title != null && title.length() == 0)
				title = null;
			dataItem.put("title", title);
			
			if(repeat != null && repeat.length() == 0)
				repeat = null;
			dataItem.put("repeat", repeat);
			
			// The seconds field is written, not startDate itself, so the stored value survives the
			// yearly re-anchoring done in setData.
			dataItem.put("startDate", startDate != null ? Long.valueOf(startDateSeconds) : null);
			
			dataItem.put("endDate", endDate != null ? Long.valueOf(endDate.getTime() / 1000L) : null);
			
			if(reminders != null) {
				JSONArray remindersArray = new JSONArray();
				for(int i = 0; i < reminders.length; i++) {
					remindersArray.put(i, reminders[i]);
				}
				dataItem.put("reminders", remindersArray);
			}
			else {
				dataItem.put("reminders", null);
			}
			
			if(note != null && note.length() == 0)
				note = null;
			dataItem.put("note", note);
			
			return dataItem.toString();
		}
		catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public void setData(String data) {
		this.data = data;
		
		if(data != null) {
			try {
				JSONObject dataItem = new JSONObject(data);
				
				title = dataItem.optString("title", null);
				repeat = dataItem.optString("repeat", null);
				
				// Long.MIN_VALUE marks an absent key; startDate then keeps its previous value and
				// endDate is cleared.
				startDateSeconds = dataItem.optLong("startDate", Long.MIN_VALUE);
				if(startDateSeconds > Long.MIN_VALUE) {
					startDate = new Date(startDateSeconds * 1000);
					
					// For yearly repeats, the GMT calendar fields are reapplied as local time
					// through the Date field constructor. A start stored as midnight GMT thus
					// becomes local midnight on the same calendar day, instead of shifting to the
					// previous evening in time zones behind GMT.
					if(REPEAT_EVERY_YEAR.equalsIgnoreCase(repeat)) {
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("GMT"));
						cal.setTime(startDate);
						startDate = new Date(cal.get(Calendar.YEAR) - 1900, cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
					}
				}
				
				long endDateLong = dataItem.optLong("endDate", Long.MIN_VALUE);
				if(endDateLong > Long.MIN_VALUE) {
					endDate = new Date(endDateLong * 1000);
				} else {
					endDate = null;
				}
				
				JSONArray remindersArray = dataItem.optJSONArray("reminders");
				// A missing array clears the reminders.
				if(remindersArray != null) {
					reminders = new int[remindersArray.length()];
					for(int i = 0; i < remindersArray.length(); i++) {
						// A non-numeric entry throws here. The catch below then skips the rest of
						// the parse, so note keeps its old value.
						reminders[i] = remindersArray.getInt(i);
					}
				} else {
					reminders = null;
				}
				
				note = dataItem.optString("note", null);
			}
			catch(JSONException ignore) {}
		}
	}
	
	/**
	 * For the birthday and anniversary subtypes this overwrites the title field with localized
	 * text, which the next getData then writes into data. The other person's name is used only
	 * when it is known; otherwise the previous title is returned.
	 */
	public String getTitle(Context context) {
		if(SUBTYPE_BIRTHDAY.equalsIgnoreCase(subtype)) {
			User user = User.getInstance(context);
			if(user.userUUID.equalsIgnoreCase(createdBy)) {
				title = context.getResources().getString(R.string.date_my_birthday);
			}
			else {
				User other = user.other;
				if(other != null && other.name != null)
					title = context.getResources().getString(R.string.date_other_birthday, other.name).toString();
			}
		}
		else if(SUBTYPE_ANNIVERSARY.equalsIgnoreCase(subtype)) {
			title = context.getResources().getString(R.string.date_anniversary);
		}
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	/**
	 * Keeps the month and day and picks this year or next. For example, if today is month 5 day
	 * 10, a start in month 3 moves to next year, while one on month 5 day 10 stays in this year.
	 * The time is then fixed at 00:01 local.
	 */
	public Date getStartDate() {
		if(startDate != null && REPEAT_EVERY_YEAR.equalsIgnoreCase(repeat)) {
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTimeZone(TimeZone.getDefault());
			
			int currentYear = gc.get(Calendar.YEAR);
			int currentMonth = gc.get(Calendar.MONTH);
			int currentDay = gc.get(Calendar.DAY_OF_MONTH);

			gc.setTime(startDate);
			// already passed this year: next occurrence is next year
			if(gc.get(Calendar.MONTH) < currentMonth
					|| (gc.get(Calendar.MONTH) == currentMonth && gc.get(Calendar.DATE) < currentDay))
				gc.set(Calendar.YEAR, currentYear + 1);
			else					
				gc.set(Calendar.YEAR, currentYear);
			gc.set(Calendar.HOUR_OF_DAY, 0);
			gc.set(Calendar.MINUTE, 1);
			gc.set(Calendar.SECOND, 0);
			gc.set(Calendar.MILLISECOND, 0);
			
			return gc.getTime();
		}
		
		return startDate;
	}
	
	public Date getOriginalStartDate() {
		return startDate;
	}
	
	/**
	 * The value is in milliseconds. For -1, integer division makes startDateSeconds 0, startDate
	 * keeps its old value and endDate is cleared.
	 */
	public void setStartDate(long value) {
		startDateSeconds = value / 1000;
		if(value != -1) {
			startDate = new Date(value);
			// The end defaults to one hour after the start; for example, a start of 1000 ms gives
			// 3601000 ms.
			endDate = new Date(value + ONE_HOUR); // 1 hour
		}
		else {
			endDate = null;
		}
	}
	
	@Override
	public boolean equals(Object o) {
		if(this == o)
			return true;
		
		if(!(o instanceof DateItem))
			return false;
		
		DateItem that = (DateItem)o;
		// Compares id case-sensitively along with the date fields, and ignores startDateSeconds
		// and subtype. hashCode remains DataItem's case-insensitive id hash.
		return !(!(id == null ? that.id == null : id.equals(that.id))
				|| !(title == null ? that.title == null : title.equals(that.title))
				|| !(repeat == null ? that.repeat == null : repeat.equals(that.repeat))
				|| !(startDate == null ? that.startDate == null : startDate.equals(that.startDate))
				|| !(endDate == null ? that.endDate == null : endDate.equals(that.endDate))
				|| !(reminders == null ? that.reminders == null : Arrays.equals(reminders, that.reminders))
				|| !(note == null ? that.note == null : note.equals(that.note)));
	}
}
