/*
 * Date entry stored as a data item of type "date", whose fields exist both as typed members and
 * inside the inherited data JSON string. setData parses that string into the title, repeat rule,
 * start and end dates, reminders and note. getData merges the members back into it. The JSON
 * constructor and updateFromJson call setData after the base class fills data, and toJson calls
 * getData before the base class serializes. Yearly repeating dates are moved forward to their next
 * occurrence when read through getStartDate.
 */
package com.mivefen.juliet.model;

import android.content.Context;

import com.mivefen.juliet.R;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateItem extends DataItem {
	/**
	 * One hour in milliseconds, the gap setStartDate puts between the start date and the end date.
	 */
	private static final long ONE_HOUR = 60 * 60 * 1000;

	public static final String REPEAT_EVERY_YEAR = "year";
	/**
	 * Reminder offsets are scaled so that one hour is 60, which makes them minutes. For example,
	 * REMINDER_TWO_DAYS is 2 × 24 × 60 = 2880.
	 */
	public static final int REMINDER_AT_TIME = 0;
	public static final int REMINDER_HOUR = 60;
	public static final int REMINDER_TWO_HOURS = 2 * REMINDER_HOUR;
	public static final int REMINDER_DAY = 24 * REMINDER_HOUR;
	public static final int REMINDER_TWO_DAYS = 2 * REMINDER_DAY;
	public static final int REMINDER_WEEK = 7 * REMINDER_DAY;
	public static final int REMINDER_TWO_WEEKS = 2 * REMINDER_WEEK;
	public static final int REMINDER_MONTH = 30 * REMINDER_DAY;

	private Date startDate;
	private Date endDate;
	private String note;
	private String repeat;
	private int[] reminders;
	private String title;

	public DateItem() {
		super();
		this.setType("date");
	}

	public DateItem(JSONObject json) throws JSONException {
		super(json);
		this.setType("date");
		// data has just been filled by the base constructor. Parsing it here fills the typed
		// fields.
		this.setData(data);
	}

	@Override
	protected JSONObject toJson() throws JSONException {
		String newData = this.getData();
		// If serialization fails, getData returns null. In that case the previous data string is
		// kept rather than wiped.
		if (newData != null) {
			data = newData;
		}
		JSONObject json = super.toJson();
		return json;
	}

	@Override
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		this.setData(data);
	}

	@Override
	public String getData() {
		try {
			JSONObject json = null;
			if (this.data != null) {
				// The fields are merged into the existing JSON, so keys this class does not know
				// about survive a round trip.
				json = new JSONObject(this.data);
			}
			else {
				json = new JSONObject();
			}
			// Empty strings are normalized to null on the field itself. put with a null value then
			// drops the key.
			if (title != null && title.length() == 0) {
				title = null;
			}
			json.put("title", title);
			if (repeat != null && repeat.length() == 0) {
				repeat = null;
			}
			json.put("repeat", repeat);
			// Dates are stored as whole seconds, so milliseconds are lost. For example, 1500 ms
			// becomes 1.
			json.put("startDate", startDate != null ? startDate.getTime() / 1000 : null);
			json.put("endDate", endDate != null ? endDate.getTime() / 1000 : null);
			if (reminders != null) {
				JSONArray array = new JSONArray();
				for (int i = 0; i < reminders.length; i++) {
					array.put(i, reminders[i]);
				}
				json.put("reminders", array);
			} else {
				json.put("reminders", null);
			}
			if (note != null && note.length() == 0) {
				note = null;
			}
			json.put("note", note);
			return json.toString();
		} catch (Exception e) {
		}
		// Any failure while building the JSON yields null.
		return null;
	}

	@Override
	public void setData(String data) {
		this.data = data;
		try {
			JSONObject json = new JSONObject(data);
			title = json.optString("title", null);
			repeat = json.optString("repeat", null);
			// Long.MIN_VALUE marks a missing or non-numeric value. In that case the date is
			// cleared.
			long seconds = json.optLong("startDate", Long.MIN_VALUE);
			if (seconds > Long.MIN_VALUE) {
				// Stored seconds are converted back to milliseconds. For example, 1 becomes 1000.
				startDate = new Date(seconds * 1000);
			} else {
				startDate = null;
			}
			seconds = json.optLong("endDate", Long.MIN_VALUE);
			if (seconds > Long.MIN_VALUE) {
				endDate = new Date(seconds * 1000);
			} else {
				endDate = null;
			}
			JSONArray array = json.optJSONArray("reminders");
			// A missing array clears the reminders.
			if (array != null) {
				reminders = new int[array.length()];
				for (int i = 0; i < array.length(); i++) {
					reminders[i] = array.getInt(i);
				}
			} else {
				reminders = null;
			}
			note = json.optString("note", null);
		} catch (JSONException e) {

		}
	}

	public String getTitle(Context context) {
		// subtype and createdBy come from the base class. Birthday and anniversary titles are
		// replaced by localized strings, and that replacement is written into the title field, so
		// a later getData stores it.
		if ("birthday".equalsIgnoreCase(subtype)) {
			User user = User.GetInstance(context);
			// The creator matching the current user gives "my birthday". Otherwise the other
			// user's name is used, and only if that user has a name.
			if (user.getUserUUID().equalsIgnoreCase(createdBy)) {
				title = context.getResources().getString(R.string.date_my_birthday);
			}
			else {
				User other = user.getOther();
				if (other != null && other.getName() != null) {
					title = context.getResources().getString(R.string.date_other_birthday, other.getName()).toString();
				}
			}
		}
		else if ("anniversary".equalsIgnoreCase(subtype)) {
			title = context.getResources().getString(R.string.date_anniversary);
		}
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getStartDate() {
		// For a yearly date, this returns the next occurrence at 00:01 local time. For example, if
		// today is 10 March, a start of 5 March 1990 gives next year's 5 March, while a start of
		// 10 March gives today.
		if (startDate != null && REPEAT_EVERY_YEAR.equalsIgnoreCase(this.getRepeat())) {
			GregorianCalendar now = new GregorianCalendar();
			int year = now.get(GregorianCalendar.YEAR);
			int month = now.get(GregorianCalendar.MONTH);
			int day = now.get(GregorianCalendar.DAY_OF_MONTH);

			GregorianCalendar test = new GregorianCalendar();
			test.setTime(startDate);

			if ((test.get(GregorianCalendar.MONTH) > month) || ((test.get(GregorianCalendar.MONTH) == month) && (test.get(GregorianCalendar.DAY_OF_MONTH) >= day))) {
				test.set(GregorianCalendar.YEAR, year); //Upcoming date in this year
			}
			else {
				test.set(GregorianCalendar.YEAR, year + 1); //Next year, as this year's date has already passed
			}
			test.set(GregorianCalendar.HOUR_OF_DAY, 0);
			test.set(GregorianCalendar.MINUTE, 1);
			test.set(GregorianCalendar.SECOND, 0);
			test.set(GregorianCalendar.MILLISECOND, 0);
			return test.getTime();
		}
		else {
			return startDate;
		}
	}

	/**
	 * Returns the stored date exactly as it is, without the yearly roll-forward.
	 */
	public Date getOriginalStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
		// Every call resets the end date to one hour after the start, or to null when the start is
		// null.
		if (startDate != null) {
			this.endDate = new Date(startDate.getTime() + ONE_HOUR);
		}
		else {
			this.endDate = null;
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getRepeat() {
		return repeat;
	}

	public void setRepeat(String repeat) {
		this.repeat = repeat;
	}

	public int[] getReminders() {
		return reminders;
	}

	public void setReminders(int[] reminders) {
		this.reminders = reminders;
	}

	@Override
	public boolean equals(Object object) {
		// Two items are equal when their id and all the parsed fields match. Type, subtype and the
		// raw data string are not compared.
		if (this == object) return true;
		if (!(object instanceof DateItem)) return false;

		DateItem otherItem = (DateItem) object;

		if ((id == null) ? (otherItem.id != null) : (!id.equals(otherItem.id)))
			return false;
		if ((title == null) ? (otherItem.title != null) : (!title.equals(otherItem.title)))
			return false;
		if ((repeat == null) ? (otherItem.repeat != null) : (!repeat.equals(otherItem.repeat)))
			return false;
		if ((startDate == null) ? (otherItem.startDate != null) : (!startDate.equals(otherItem.startDate)))
			return false;
		if ((endDate == null) ? (otherItem.endDate != null) : (!endDate.equals(otherItem.endDate)))
			return false;
		if ((reminders == null) ? (otherItem.reminders != null) : (!Arrays.equals(reminders, otherItem.reminders)))
			return false;
		if ((note == null) ? (otherItem.note != null) : (!note.equals(otherItem.note)))
			return false;
		return true;
	}
}
