/*
 * Holds a date entry of type "date". Its title, repeat rule, start and end dates, reminders and
 * note are kept as fields and stored as a JSON string in the inherited data. setData parses that
 * string into the fields, and getData writes the fields back into it, keeping any other keys
 * already present. toJson and updateFromJson call these so the fields and the stored string stay
 * in step. getStartDate moves a yearly date to its next occurrence, and getTitle replaces the
 * title for birthday and anniversary subtypes.
 */
package com.mivefen.juliet;

import android.content.Context;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateItem extends DataItem {

	public static final String REPEAT_EVERY_YEAR = "year";
	
	/**
	 * Reminder offsets in minutes: an hour is 60, a day 1440, a week 10080, and a month is taken
	 * as 30 days, 43200.
	 */
	public static final int REMINDER_AT_TIME = 0;
	public static final int REMINDER_HOUR = 60;
	public static final int REMINDER_TWO_HOURS = REMINDER_HOUR*2;
	public static final int REMINDER_DAY = REMINDER_HOUR*24;
	public static final int REMINDER_TWO_DAYS = REMINDER_DAY*2;
	public static final int REMINDER_WEEK = REMINDER_DAY*7;
	public static final int REMINDER_TWO_WEEKS = REMINDER_WEEK*2;
	public static final int REMINDER_MONTH = REMINDER_DAY*30;
	
	private String title;
	
	private String note;
	
	private String repeat;
	
	private Date startDate, endDate;
	
	private int[] reminders;
	
	/**
	 * One hour in milliseconds, 3,600,000; used as the default length of a date.
	 */
	private static final long ONE_HOUR = 1000*60*60;
	
	
	public DateItem() {
		super.setType("date");
	}
	
	public DateItem(JSONObject json) throws JSONException {
		super(json);
		super.setType("date");
		setData(data);
	}
	
	protected JSONObject toJson() throws JSONException {
		String newData = getData();
		// If serialising fails, the previous data string is kept unchanged.
		if (newData != null)
			data = newData;
		return super.toJson();
	}
	
	public void updateFromJson(JSONObject json) throws JSONException {
		super.updateFromJson(json);
		setData(data);
	}
	
	public String getData() {
		try {
			JSONObject jobj;
			if(data!=null)
				jobj = new JSONObject(data);
			else
				jobj = new JSONObject();
			
			// Empty strings become null, here and in the field itself; putting a null value
			// removes the key, so an empty field is left out of the JSON instead of being stored
			// empty.
			if(title!=null && title.length()==0)
				title = null;
			jobj.put("title", title);
			
			if(repeat !=null && repeat.length()==0)
				repeat = null;
			jobj.put("repeat", repeat);
			
			// Dates are stored in whole seconds with the milliseconds cut off, so
			// 1,700,000,000,999 ms is stored as 1,700,000,000.
			jobj.put("startDate", startDate!=null?startDate.getTime()/1000:null);
			
			jobj.put("endDate", endDate!=null?endDate.getTime()/1000:null);
			
			if(reminders!=null) {
				JSONArray json = new JSONArray();
				for(int i=0;i<reminders.length;i++) {
					json.put(i, reminders[i]);
				}
				jobj.put("reminders", json);
			} else {
				jobj.put("reminders", null);
			}
			
			if(note!=null && note.length()==0)
				note = null;
			jobj.put("note", note);
			 
			return jobj.toString();
		} catch (Exception e) {
			// Any failure, such as existing data that is not valid JSON, yields null.
			return null;
		}
	}
	
	public void setData(String data) {
		this.data = data;
		try {
			// Keys that are missing clear the dates and reminders. A parse error partway
			// through leaves some fields updated and others not.
			JSONObject jsonObj = new JSONObject(data);
			title = jsonObj.optString("title", null);
			repeat = jsonObj.optString("repeat", null);
			// Long.MIN_VALUE marks a missing key; stored seconds are multiplied back to
			// milliseconds.
			long s = jsonObj.optLong("startDate", Long.MIN_VALUE);
			if(s>Long.MIN_VALUE)
				startDate = new Date(s*1000);
			else
				startDate = null;
			
			long e = jsonObj.optLong("endDate", Long.MIN_VALUE);
			if(e>Long.MIN_VALUE)
				endDate = new Date(e*1000);
			else
				endDate = null;
			
			JSONArray reminderArray = jsonObj.optJSONArray("reminders");
			// A missing array clears the reminders.
			if(reminderArray!=null) {
				reminders = new int[reminderArray.length()];
				for(int i=0;i<reminderArray.length();i++) {
					reminders[i] = reminderArray.getInt(i);
				}
			} else {
				reminders = null;
			}
			note = jsonObj.optString("note", null);
		} catch (JSONException e) {}
	}
 
	public String getTitle(Context context) {
		// The title field itself is overwritten here, so a later getData stores the localised
		// title. For a birthday created by another user, the stored title stays if that user or
		// their name is unknown.
		if("birthday".equalsIgnoreCase(subtype)) {
			User me = User.GetInstance(context);
			if(me.getUserUUID().equalsIgnoreCase(createdBy))
				title = context.getResources().getString(R.string.date_my_birthday);
			else {
				User other = me.getOther();
				if(other!=null && other.getName()!=null)
					title = context.getResources().getString(R.string.date_other_birthday, other.getName()).toString();
			}
		} else if("anniversary".equalsIgnoreCase(subtype)) {
			title = context.getResources().getString(R.string.date_anniversary);
		}
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public Date getStartDate() {
		if(startDate!=null && "year".equalsIgnoreCase(getRepeat())) {
			GregorianCalendar now = new GregorianCalendar();
			int year = now.get(GregorianCalendar.YEAR);
			int month = now.get(GregorianCalendar.MONTH);
			int day = now.get(GregorianCalendar.DAY_OF_MONTH);

			// Move the yearly date to its next occurrence
			GregorianCalendar then = new GregorianCalendar();
			then.setTime(startDate);
			// Example: if today is day 10 of a month, a stored day 5 of that month has passed and
			// moves to next year, while a stored day 10 stays in this year. A stored 29 February
			// moved to a non-leap year rolls over to 1 March, because the calendar is lenient.
			if(then.get(GregorianCalendar.MONTH)<month || (then.get(GregorianCalendar.MONTH)==month && then.get(GregorianCalendar.DAY_OF_MONTH)<day))
				then.set(GregorianCalendar.YEAR, year+1);
			else
				then.set(GregorianCalendar.YEAR, year);
			// The time of day becomes 00:01:00.000, whatever time was stored.
			then.set(GregorianCalendar.HOUR_OF_DAY, 0);
			then.set(GregorianCalendar.MINUTE, 1);
			then.set(GregorianCalendar.SECOND, 0);
			then.set(GregorianCalendar.MILLISECOND, 0);
			
			return then.getTime();
		} else {
			return startDate;
		}
	}
	
	public Date getOriginalStartDate() {
		return startDate;
	}
	
	public void setStartDate(Date startDate) {
		// Any earlier end date is replaced: the end becomes one hour after the start, or null
		// along with it.
		this.startDate = startDate;
		if(startDate!=null)
			this.endDate = new Date(startDate.getTime()+ONE_HOUR);
		else
			this.endDate = null;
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
	
	public boolean equals(Object other) {
		if(this==other)
			return true;
		else if(!(other instanceof DateItem))
			return false;
		
		DateItem dateItem = (DateItem)other;
		// Compares id, title, repeat, both dates, reminders element by element, and note; other
		// inherited fields are not compared.
		return !(id==null?dateItem.id!=null:!id.equals(dateItem.id)) &&
			   !(title==null?dateItem.title!=null:!title.equals(dateItem.title)) &&
			   !(repeat==null?dateItem.repeat!=null:!repeat.equals(dateItem.repeat)) &&
			   !(startDate==null?dateItem.startDate!=null:!startDate.equals(dateItem.startDate)) &&
			   !(endDate==null?dateItem.endDate!=null:!endDate.equals(dateItem.endDate)) &&
			   !(reminders==null?dateItem.reminders!=null:!Arrays.equals(reminders, dateItem.reminders)) &&
			   !(note==null?dateItem.note!=null:!note.equals(dateItem.note));
	}
}
