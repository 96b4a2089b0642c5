/*
 * Robolectric tests that drive the app's background work against TestServer with a paired Partner.
 * They cover GCM and ADM registration and delivery, sign-out, the boot and time zone receivers,
 * the live socket kept by PollingService, timeline media download and video upload progress.
 * Server traffic runs on other threads, so each check waits through waitFor, which polls a
 * condition while running the main looper. Services the app starts are taken from the shadow
 * application's started-service queue and run by hand.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.core.Core;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.TimeUpdateBroadcastReceiver;
import com.mivefen.juliet.core.media.ImageAudioDownloadIntentService;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.media.VideoUploadIntentService;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;

/** Background jobs: push (GCM, ADM), boot and time-zone receivers, the live socket, timeline media downloads, video upload. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Application app;
	private Partner partner;
	private Romeo romeo;

	/**
	 * Before each test: pairs a fresh Partner with the app user, then takes the Romeo instance
	 * after the listed instances were cleared.
	 */
	@Before
	public void pairedUser() throws Exception {
		TestServer.url();
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance", "core.PollingService:instance");
		app = RuntimeEnvironment.getApplication();
		Core.getNotificationManager().clearTodoListNotification(app);
		partner = Partner.pairWithApp("bg");
		romeo = Romeo.getInstance(app);
	}

	/**
	 * Polls every 20 ms, idling the main looper between checks so posted work runs. It fails with
	 * "timed out" after seconds × 3000 ms, so 10 allows 30 s.
	 */
	private static void waitFor(Callable<Boolean> done, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 3000L; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Waits for the app to start a service of this class and returns its intent. */
	private Intent started(Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		waitFor(() -> {
			// Each getNextStartedService call removes the intent, so non-matching services are
			// dropped: looking for GCM in [PollingService, GCMIntentService] consumes both.
			for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
				found[0] = cls.getName().equals(i.getComponent().getClassName()) ? i : null;
			}
			return found[0] != null;
		}, 10);
		return found[0];
	}

	/** Runs the intent service the app started, as the system would. */
	private <T extends IntentService> T run(Class<T> cls) throws Exception {
		// handleIntent runs onHandleIntent on the test thread, so the job is done when this
		// returns.
		return Robolectric.buildIntentService(cls, started(cls)).create().handleIntent().get();
	}

	private void broadcast(String action, String permission, String... extras) {
		// The category carries the app's package, as push broadcasts addressed to an app do.
		Intent i = new Intent(action).addCategory(app.getPackageName());
		// Extras come as key/value pairs; an odd count would read past the end.
		for (int k = 0; k < extras.length; k += 2) {
			i.putExtra(extras[k], extras[k + 1]);
		}
		// The broadcast requires receivers to hold this permission, so the app is granted it
		// first.
		shadowOf(app).grantPermissions(permission);
		app.sendBroadcast(i, permission);
		ShadowLooper.idleMainLooper();
	}

	private Notification notification(String tag, int id) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = tag == null ? shadowOf(nm).getNotification(id) : shadowOf(nm).getNotification(tag, id);
		assertNotNull("notification " + id, n);
		return n;
	}

	/** The screen a notification opens: TimelineActivity with the pending extra (0 for none). */
	private int opens(Notification n) {
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(TimelineActivity.class.getName(), i.getComponent().getClassName());
		return i.getIntExtra("pending", 0);
	}

	private boolean pushTokenStored(String kind, String token) throws Exception {
		romeo.user();
		JSONArray data = "gcm".equals(kind) ? User.getInstance(app).gcmData : User.getInstance(app).admData;
		// True only when the user's gcm or adm data contains the token and the preference named
		// kind + "DeviceToken" equals it, e.g. "gcmDeviceToken" for "gcm".
		return data != null && data.toString().contains(token) && token.equals(Preferences.getInstance(app).getString(kind + "DeviceToken", null));
	}

	private interface Push {
		void send(String message, String payload) throws Exception;
	}

	/** Each kind of message shows its notification; a text also fetches the timeline. */
	private void showsEachKind(Push push) throws Exception {
		String[] kinds = {"Pat wants to thumbkiss", "Pat wants to sketch with you", "Pat updated your shared lists"};
		// Notification id per kind; the first two share id 1, so the second replaces the first.
		int[] ids = {1, 1, 2};
		for (int k = 0; k < kinds.length; k++) {
			push.send(kinds[k], "{}");
			// The k-th kind must open the timeline with pending value k + 1.
			assertEquals(k + 1, opens(notification(null, ids[k])));
		}
		// A real text from the partner, so the push payload names an item the server holds.
		String item = partner.sendText("hi there").getString("itemID");
		push.send("Pat: hi there", "{\"i\":\"" + item + "\"}");
		assertEquals(0, opens(notification(null, 0)));
		// The text push starts PollingService; running it is what fetches the timeline.
		ServiceController<PollingService> poller = Robolectric.buildService(PollingService.class, started(PollingService.class)).create().startCommand(0, 1);
		waitFor(() -> Database.getInstance(app).getTimelineItem(item) != null, 10);
		poller.destroy();
		// After the poller is destroyed the partner must see the app offline before the test ends.
		waitFor(() -> !appOnline(), 10);
	}

	@Test
	public void gcmRegistersAndShowsEachKind() throws Exception {
		JulietNotificationManager.setupPushNotifications(app);
		// The first setup cannot register, so the started service intent carries a
		// SERVICE_NOT_AVAILABLE error.
		assertEquals("SERVICE_NOT_AVAILABLE", started(GCMIntentService.class).getStringExtra("error"));
		// Delivers the registration result the system would send, with id gcm-1.
		broadcast("com.google.android.c2dm.intent.REGISTRATION", "com.google.android.c2dm.permission.SEND", "registration_id", "gcm-1");
		run(GCMIntentService.class);
		// Storing the token is asynchronous, so it is polled.
		waitFor(() -> pushTokenStored("gcm", "gcm-1"), 10);
		showsEachKind((message, payload) -> {
			broadcast("com.google.android.c2dm.intent.RECEIVE", "com.google.android.c2dm.permission.SEND", "message", message, "payload", payload);
			run(GCMIntentService.class);
		});
	}

	@Test
	public void pushAfterSignOutShowsNothing() throws Exception {
		romeo.logout();
		broadcast("com.google.android.c2dm.intent.RECEIVE", "com.google.android.c2dm.permission.SEND", "message", "Pat wants to thumbkiss", "payload", "{}");
		run(GCMIntentService.class);
		// After sign-out a push must leave no notification at all.
		assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void admWhenPlayServicesAreMissing() throws Exception {
		String adm = "com.amazon.device.messaging.";
		// The property makes setup take the ADM path; it is cleared in finally so later tests see
		// Play services again.
		System.setProperty("juliet.gms.missing", "true");
		try {
			JulietNotificationManager.setupPushNotifications(app);
			assertEquals("SERVICE_NOT_AVAILABLE", started(ADMMessageHandler.class).getStringExtra("error"));
			broadcast(adm + "intent.REGISTRATION", adm + "permission.SEND", "registration_id", "adm-1");
			run(ADMMessageHandler.class);
			waitFor(() -> pushTokenStored("adm", "adm-1"), 10);
			// registered once: the next setup keeps the id and starts no registration
			JulietNotificationManager.setupPushNotifications(app);
			// Drains every started service; none may be the ADM handler.
			for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
				assertNotEquals(ADMMessageHandler.class.getName(), i.getComponent().getClassName());
			}
		} finally {
			System.clearProperty("juliet.gms.missing");
		}
		// Runs after the property is cleared, with ADM already registered.
		showsEachKind((message, payload) -> {
			broadcast(adm + "intent.RECEIVE", adm + "permission.SEND", "message", message, "payload", payload);
			run(ADMMessageHandler.class);
		});
	}

	@Test
	public void bootRestoresSocketAndDateReminders() throws Exception {
		DateItem date = new DateItem();
		date.title = "Trip";
		date.setStartDate(System.currentTimeMillis() + 3 * 86400000L);
		date.reminders = new int[] {DateItem.REMINDER_DAY};
		romeo.createDataItem(Romeo.SHARED_DATA, date);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Intent alarm = new Intent("com.mivefen.juliet.action.DATE_REMINDER_ALARM", Uri.parse("mivefen:///" + date.id + "/1440"));
		// PendingIntent matching uses filterEquals (action and data), so one built this way
		// cancels the alarm the app set and boot must set it again.
		am.cancel(PendingIntent.getBroadcast(app, 0, alarm, 0));
		assertEquals(0, shadowOf(am).getScheduledAlarms().size());
		User.getInstance(app).dateItems.clear();
		// Boot is expected to restart the socket service and reschedule the date's reminder.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		started(PollingService.class);
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// The restored alarm must carry the same action and data URI.
		assertTrue(shadowOf(shadowOf(am).getScheduledAlarms().get(0).operation).getSavedIntent().filterEquals(alarm));
	}

	@Test
	public void timeZoneChangeSendsTheNewOffset() throws Exception {
		TimeZone before = TimeZone.getDefault();
		// Kathmandu is UTC+5:45, so the expected offset is 5 × 60 + 45 = 345 minutes.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
		try {
			app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
			ShadowLooper.idleMainLooper();
			// The receiver hands the work to TimeUpdateService, run here.
			run(TimeUpdateBroadcastReceiver.TimeUpdateService.class);
			assertEquals("345", partner.me().getJSONObject("other").getJSONObject("settings").getString("tz"));
		} finally {
			// Restores the default zone so later tests are unaffected.
			TimeZone.setDefault(before);
		}
	}

	private boolean appOnline() throws Exception {
		return partner.me().getJSONObject("other").getBoolean("isOnline");
	}

	@Test
	public void liveSocketConnectsReconnectsAndStopsOnSignOut() throws Exception {
		ServiceController<PollingService> poller = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		waitFor(this::appOnline, 10);
		String token = User.getInstance(app).getAuthenticationToken();
		// With a bad token in place and the sockets dropped, the app must go offline, come back
		// and end with its original token.
		User.getInstance(app).setAuthenticationToken("stale");
		PollingService.restartCount = 2;
		TestServer.server.dropSockets();
		waitFor(() -> !appOnline(), 10);
		// Reconnecting gets a longer wait than going offline.
		waitFor(this::appOnline, 30);
		assertEquals(token, User.getInstance(app).getAuthenticationToken());
		romeo.logout();
		poller.destroy();
		waitFor(() -> !appOnline(), 10);
	}

	@Test
	public void timelineFetchDownloadsMediaAndNotifies() throws Exception {
		// Sent before the poller starts, so the first timeline fetch starts the download service.
		String photo = partner.sendMedia(new byte[] {1, 2, 3}, "image/jpeg").getString("itemID");
		ServiceController<PollingService> poller = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		run(ImageAudioDownloadIntentService.class);
		assertTrue(new File(MediaHelper.getFilePathForItemId(app, photo, MediaHelper.IMAGE)).exists());
		waitFor(this::appOnline, 10);
		// Sent while the socket is live; no service is run by hand, so the file is polled for.
		String next = partner.sendMedia(new byte[] {4, 5, 6}, "image/jpeg").getString("itemID");
		waitFor(() -> new File(MediaHelper.getFilePathForItemId(app, next, MediaHelper.IMAGE)).exists(), 10);
		// The notification is tagged with the item id and opens the timeline with no pending
		// screen.
		assertEquals(0, opens(notification(next, 0)));
		poller.destroy();
		waitFor(() -> !appOnline(), 10);
	}

	@Test
	public void videoUploadShowsItsProgress() throws Exception {
		File clip = new File(app.getFilesDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(clip)) {
			// 1 << 19 bytes is a 512 KiB clip of zeros.
			out.write(new byte[1 << 19]);
		}
		TimelineItem item = new TimelineItem();
		item.itemId = "00000000000000001";
		item.eventType = "media";
		item.mediaType = "video";
		item.mediaLength = 3;
		item.file = clip.getPath();
		item.from = User.getInstance(app).userID;
		item.timestamp = System.currentTimeMillis();
		item.state = 3;
		Database.getInstance(app).insertTimelineItem(item);
		// Queues the start so started() can take the intent as the app's own.
		app.startService(new Intent(app, VideoUploadIntentService.class).putExtra(VideoUploadIntentService.EXTRA_ITEM_ID, item.itemId));
		final VideoUploadIntentService service = Robolectric.buildIntentService(VideoUploadIntentService.class, started(VideoUploadIntentService.class)).create().get();
		// onHandleIntent runs by reflection on a worker thread, so the test thread can keep idling
		// the main looper and sampling the notification during the upload.
		Method handle = VideoUploadIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		Thread worker = new Thread(() -> {
			try {
				handle.invoke(service, new Intent().putExtra(VideoUploadIntentService.EXTRA_ITEM_ID, item.itemId));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		final Set<Integer> sent = new HashSet<Integer>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records the current value of matching progress broadcasts and null for any
				// other; the null is removed afterwards.
				sent.add(intent.getIntExtra("action", 0) == 6002 ? intent.getIntExtra("current", 0) : null);
			}
		}, new IntentFilter("com.mivefen.juliet.progress_updates"));
		worker.start();
		Set<String> shown = new HashSet<String>();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Samples notification 1 on each pass while the worker runs, collecting every distinct
		// title and text.
		while (worker.isAlive()) {
			ShadowLooper.idleMainLooper();
			Notification n = shadowOf(nm).getNotification(1);
			if (n != null) {
				shown.add(n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
		}
		ShadowLooper.idleMainLooper();
		sent.remove(null);
		// More than one distinct progress value must have been broadcast.
		assertTrue(sent.toString(), sent.size() > 1);
		assertTrue(!shown.isEmpty());
		for (String text : shown) {
			// Every sampled notification must read "title: N% complete".
			assertTrue(text, text.matches(app.getString(R.string.couple_video_upload) + ": \\d+% " + app.getString(R.string.complete)));
		}
		// After the upload the local item is gone and the partner's last timeline entry is the
		// video.
		assertNull(Database.getInstance(app).getTimelineItem(item.itemId));
		JSONArray timeline = partner.timeline();
		assertEquals("video", timeline.getJSONObject(timeline.length() - 1).getString("mediaType"));
	}
}
