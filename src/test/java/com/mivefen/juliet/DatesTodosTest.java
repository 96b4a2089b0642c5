/*
 * Robolectric UI tests of the side menu: a Partner is paired, TimelineActivity opened, and dates
 * and to-do lists are driven by tapping views, typing into dialogs and starting the activities
 * each tap asks for. Results are checked in the partner's shared data rows, in alarms scheduled
 * through Romeo's context and in notifications. The partner's changes reach the app only through
 * sync, which forces the app's shared data sync, and waits on server work go through TestServer's
 * until and idle.
 */
package com.mivefen.juliet;

import static com.mivefen.juliet.Screen.start;
import static com.mivefen.juliet.TestServer.idle;
import static com.mivefen.juliet.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.DatePickerDialog;
import org.holoeverywhere.widget.Spinner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.mivefen.juliet.activity.DateActivity;
import com.mivefen.juliet.activity.DatesListActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.activity.TodosListActivity;
import com.mivefen.juliet.activity.TodosMasterListActivity;
import com.mivefen.juliet.core.DateReminderAlarmReceiver;
import com.mivefen.juliet.core.Romeo;

/** Side-menu jobs: shared dates and to-do lists, the app user paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class DatesTodosTest {
	private Partner partner;
	private TimelineActivity timeline;
	private final Context app = RuntimeEnvironment.getApplication();

	private void open() throws Exception {
		partner = Partner.pairWithApp("dt");
		// setup() takes the activity through create, start and resume.
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// the side menu fills itself in 500 ms after its view is made
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		idle(1000, 0);
	}

	/** Taps the shown view with that id or text (or its clickable parent); returns the activity it starts. */
	private static Intent tap(Activity a, Object key) {
		View v = Screen.find(a.getWindow().getDecorView(), key);
		assertNotNull(key.toString(), v);
		// Climbs from a text or icon view to the row or button that handles the click.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		ShadowLooper.idleMainLooper();
		// The activity the tap asked to start, or null if none.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The rows of the shared data store that the partner reads. */
	private JSONArray shared() throws Exception {
		return partner.data("shared", "GET", "/").getJSONArray("rows");
	}

	/** Taps the side menu's Dates group, which expands to the upcoming dates. */
	private void expandDates() throws Exception {
		ExpandableListView list = (ExpandableListView) timeline.findViewById(R.id.sideMenuListView);
		// performItemClick takes a flat position, so the packed position of group 0 (Dates) is
		// converted first.
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(0)), 0);
		idle(300, 0);
	}

	/** A date the partner puts into the shared store, then the app's data sync. */
	private String partnerDate(String title, int inDays) throws Exception {
		// nanoTime keeps ids distinct across calls.
		String id = "date-" + System.nanoTime();
		// startDate is in seconds: 3 days ahead adds 86400 × 3 = 259200 s.
		JSONObject d = new JSONObject().put("title", title).put("startDate", System.currentTimeMillis() / 1000 + 86400L * inDays)
				.put("reminders", new JSONArray().put(1440));
		partner.data("shared", "POST", "", "id", id, "type", "date", "data", d.toString());
		// Syncs so the app holds the date before the caller checks the screen.
		sync();
		return id;
	}

	private JSONObject row(String type, String text) throws Exception {
		JSONArray rows = shared();
		// Scans from the end so the newest matching row wins; the text may match anywhere in the
		// row's JSON.
		for (int i = rows.length() - 1; i >= 0; i--) {
			JSONObject r = rows.getJSONObject(i);
			if (r.getString("type").equals(type) && (text == null || r.toString().contains(text))) {
				return r;
			}
		}
		return null;
	}

	/** Alarms set through the context of the Romeo singleton (the application of the first test in this JVM). */
	private List<ScheduledAlarm> alarms() throws Exception {
		// Reads Romeo's private context by reflection, since its alarms are kept on that context's
		// AlarmManager.
		Field f = Romeo.class.getDeclaredField("context");
		f.setAccessible(true);
		return shadowOf((AlarmManager) ((Context) f.get(Romeo.getInstance(app))).getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void sideMenuShowsUpcomingDatesAndViewAllListsThem() throws Exception {
		open();
		partnerDate("Picnic", 3);
		expandDates();
		assertTrue(Screen.text(timeline).contains("Picnic"));
		DatesListActivity all = start(DatesListActivity.class, tap(timeline, R.id.buttonViewAllDates));
		assertTrue(Screen.text(all).contains("Picnic"));
		Intent one = tap(timeline, "Picnic");
		// The upcoming date row asks for the list with the first date's index.
		assertEquals(0, one.getIntExtra("dateIndex", -1));
		DatesListActivity list = start(DatesListActivity.class, one);
		// The list started with dateIndex goes straight on to DateActivity.
		assertEquals(DateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createEditAndDeleteADateReachThePartnerAndSetTheAlarms() throws Exception {
		open();
		expandDates();
		DateActivity a = start(DateActivity.class, tap(timeline, R.id.buttonNewDate));
		// Saving with no title shows the title message and stores nothing.
		tap(a, R.id.buttonRightLayout);
		assertEquals(a.getString(R.string.date_title_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(row("date", null));
		((EditText) a.findViewById(R.id.title)).setText("Our day");
		tap(a, R.id.date);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 10);
		// Sets the date 10 days ahead and confirms it.
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((Spinner) a.findViewById(R.id.repeatDate)).setSelection(1);
		idle(300, 0);
		tap(a, a.getString(R.string.date_add_reminder));
		((EditText) a.findViewById(R.id.note)).setText("Book a table");
		tap(a, R.id.buttonRightLayout);
		until(0, () -> row("date", "Our day") != null);
		JSONObject r = row("date", "Our day"), data = new JSONObject(r.getString("data"));
		// Repeat choice 1 is stored as "year".
		assertEquals("year", data.getString("repeat"));
		assertEquals("Book a table", data.getString("note"));
		String id = r.getString("id");
		until(0, () -> alarms(id).size() == 2);
		Intent fire = shadowOf(alarms(id).get(0).operation).getSavedIntent();
		// The alarm's saved intent must resolve to the reminder receiver.
		assertEquals(DateReminderAlarmReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(fire, 0).get(0).activityInfo.name);

		sync();
		DatesListActivity all = start(DatesListActivity.class, tap(timeline, R.id.buttonViewAllDates));
		// Each later edit opens the first row of the all-dates list.
		DateActivity b = start(DateActivity.class, pick(all, 0));
		((EditText) b.findViewById(R.id.title)).setText("Our big day");
		tap(b, R.id.buttonRightLayout);
		until(0, () -> row("date", "Our big day") != null);
		sync();
		DateActivity c = start(DateActivity.class, pick(all, 0));
		tap(c, R.id.deleteButton);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A delete marks the row is_deleted and removes the date's alarms.
		until(0, () -> row("date", "Our big day").has("is_deleted") && alarms(id).isEmpty());
		sync();
	}

	@Test
	public void reminderAlarmShowsTheNotificationThatOpensTheDate() throws Exception {
		open();
		String id = partnerDate("Picnic", 3);
		until(0, () -> alarms(id).size() == 1);
		// Robolectric registers manifest receivers by action only, so one with a data scheme gets no data intent; it is handed over as the system would
		new DateReminderAlarmReceiver().onReceive(app, shadowOf(alarms(id).get(0).operation).getSavedIntent());
		Notification n = latestNotification();
		assertTrue(shadowOf(n).getContentText().toString().endsWith("Picnic"));
		// Notification, timeline, dates list and date screen are followed in turn to reach the
		// title.
		TimelineActivity t = start(TimelineActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		DatesListActivity list = start(DatesListActivity.class, shadowOf(t).getNextStartedActivity());
		DateActivity date = start(DateActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Picnic", ((TextView) date.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void toDoListChangesReachThePartnerAndTheListsNotificationOpensThem() throws Exception {
		open();
		partner.listen();
		TodosMasterListActivity master = start(TodosMasterListActivity.class, tap(timeline, app.getString(R.string.lists)));
		// Robolectric does not build the options menu, so it is created here; item 1 opens the
		// name dialog that typeAndSave fills.
		master.onCreateOptionsMenu(new RoboMenu(master));
		shadowOf(master).clickMenuItem(1);
		typeAndSave("Groceries");
		// After the save the master screen starts the new list's screen.
		Intent open = shadowOf(master).getNextStartedActivity();
		until(0, () -> row("todo_list", "Groceries") != null);
		// Waits for a live message to the partner containing that text.
		partner.await("\"action\":9");
		TodosListActivity list = start(TodosListActivity.class, open);
		EditText add = (EditText) list.findViewById(R.id.text);
		add.setText("Milk");
		// The Done action adds the typed item.
		add.onEditorAction(EditorInfo.IME_ACTION_DONE);
		sync();
		until(0, () -> row("todo", "Milk") != null);
		ListView items = (ListView) list.findViewById(R.id.todo);
		// Rows must be laid out before they can be found and tapped.
		layout(items);
		tap(list, "Milk");
		// Tapping the item opens an edit dialog for the new text.
		typeAndSave("Oat milk");
		sync();
		until(0, () -> row("todo", "Oat milk") != null);
		layout(items);
		// The left button completes the item, which adds completed_by to its data.
		tap(list, R.id.leftButton);
		sync();
		until(0, () -> row("todo", "Oat milk").getString("data").contains("completed_by"));
		idle(300, 0);
		list.onCreateOptionsMenu(new RoboMenu(list));
		shadowOf(list).clickMenuItem(R.id.todos_show_hide_competed);
		// The item count must change between the two toggle states, 1 then 2.
		assertEquals(1, items.getAdapter().getCount());
		shadowOf(list).clickMenuItem(R.id.todos_show_hide_competed);
		assertEquals(2, items.getAdapter().getCount());
		idle(300, 0);
		layout(items);
		// The right button deletes the item, marking its row is_deleted.
		tap(list, R.id.rightButton);
		sync();
		until(0, () -> row("todo", "Oat milk").has("is_deleted"));
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Pat updated your shared lists").putExtra("payload", "{}");
		// Delivers the lists push straight to the GCM service.
		Robolectric.buildIntentService(GCMIntentService.class, push).create().startCommand(0, 1);
		until(0, () -> !shadowOf(notifications()).getAllNotifications().isEmpty());
		Notification n = latestNotification();
		assertEquals(app.getString(R.string.notification_todo, "Pat"), shadowOf(n).getContentText().toString());
		TimelineActivity t = start(TimelineActivity.class, shadowOf(n.contentIntent).getSavedIntent());
		// The notification opens the timeline, which forwards to the master list.
		assertEquals(TodosMasterListActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
	}

	/** Lays the list out now (the paused looper runs no layout pass). */
	private static void layout(View v) {
		// Fixed 480×800 bounds give the rows a size without a layout pass.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	private void typeAndSave(String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) Screen.find(d.getWindow().getDecorView(), EditText.class)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The app's data sync, as the list screen runs it 2 s after a change and the live socket's notify 9 does. */
	private void sync() throws Exception {
		Romeo romeo = Romeo.getInstance(app);
		// Retries until syncData returns a result.
		until(0, () -> romeo.syncData(Romeo.SHARED_DATA) != null);
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification latestNotification() {
		List<Notification> all = shadowOf(notifications()).getAllNotifications();
		assertFalse(all.isEmpty());
		// The last notification posted is the newest.
		return all.get(all.size() - 1);
	}

	private static Intent pick(Activity a, int position) {
		// The list activities use the platform list id.
		ListView list = (ListView) a.findViewById(android.R.id.list);
		list.performItemClick(null, position, 0);
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	private List<ScheduledAlarm> alarms(String dateId) throws Exception {
		List<ScheduledAlarm> set = new ArrayList<ScheduledAlarm>();
		for (ScheduledAlarm a : alarms()) {
			// The trailing slash keeps an id from matching a longer id with the same start.
			if (shadowOf(a.operation).getSavedIntent().getDataString().startsWith("mivefen:///" + dateId + "/")) {
				set.add(a);
			}
		}
		return set;
	}
}
