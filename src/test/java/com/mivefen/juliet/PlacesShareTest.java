/*
 * Exercises place sharing, live location, city sharing, sharing a photo out to other services and
 * shares coming in from other apps, with the app user on a TimelineActivity paired to a Partner.
 * open pairs the two through the backend, builds the timeline and, for live tests, starts
 * PollingService and waits until the partner sees the app online; close stops it and waits for
 * offline. Screens and services the timeline starts are only recorded, so the tests build them by
 * hand from those intents and feed activity results back to the timeline. Waiting goes through
 * until, which alternates a condition check with idle, running the main looper while real time
 * passes for the network threads.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.location.LocationClient;
import com.mivefen.juliet.activity.FoursquareTipsActivity;
import com.mivefen.juliet.activity.ImportActivity;
import com.mivefen.juliet.activity.LocationActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.media.ImageAudioDownloadIntentService;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.service.CitySharingService;
import com.mivefen.juliet.service.LiveBeaconService;

/** Places, location and share out / share in jobs: the app user on TimelineActivity, paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class PlacesShareTest {
	/**
	 * The Robolectric application, used for system services, preferences and the started-service
	 * queue.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private Partner partner;
	private ActivityController<TimelineActivity> controller;
	private TimelineActivity activity;
	/**
	 * Set only by open(true); close uses it to decide whether polling has to be stopped.
	 */
	private ServiceController<PollingService> polling;
	/**
	 * The location-screen request recorded by placeScreen; sendPlace answers it with that screen's
	 * result.
	 */
	private ShadowActivity.IntentForResult started;

	/** Pairs the app user (through Romeo) with a new Partner and opens the timeline, with its live socket if asked. */
	private void open(boolean live) throws Exception {
		// Entries are class:field pairs relative to the app package, cleared before pairing so the
		// new app user starts from scratch.
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance", "external.TwitterManager:manager");
		// Both generated addresses carry the tag "pl"; the app user is named "Me" and the partner
		// "Pat".
		partner = Partner.pairWithApp("pl");
		// All three providers are switched on so the app's location requests find an enabled
		// source.
		for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
			shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(p, true);
		}
		controller = Robolectric.buildActivity(TimelineActivity.class).setup();
		activity = controller.get();
		if (live) {
			// Flags 0 and start id 1.
			polling = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
			// isOnline in the partner's view of "other" turns true once the app's polling
			// connection is up.
			until("online", () -> partner.me().getJSONObject("other").optBoolean("isOnline"));
		}
		// Half a second of idling lets the timeline's first loads run.
		idle(500);
	}

	@After
	public void close() throws Exception {
		if (polling != null) {
			polling.destroy();
			// The test ends only after the partner sees the app user go offline.
			until("offline", () -> !partner.me().getJSONObject("other").optBoolean("isOnline"));
		}
		if (partner != null) {
			// Closes the partner's socket if listen opened it.
			partner.close();
		}
	}

	private static void idle(long ms) throws InterruptedException {
		// Each round runs 50 ms of main-looper time, then sleeps 20 ms of real time, until ms of
		// real time have passed; idle(500) thus makes at most about 25 rounds.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	private static void until(String what, Callable<Boolean> done) throws Exception {
		// The condition is checked first, so one that already holds costs no wait; otherwise the
		// test fails with "timed out: " and what after 30 s.
		for (long end = System.currentTimeMillis() + 30000; !done.call(); idle(100)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	private static Location at(double lat, double lng) {
		// A GPS fix at the current time with 5 m accuracy, also set as LocationClient's last
		// location and returned so it can be passed to simulateLocation as well.
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		LocationClient.setLastLocation(l);
		return l;
	}

	/** The first shown view under v with the given text, or (text null) whose tag is tag. */
	private static View find(View v, String text, Object tag) {
		// Only shown views match; text must equal the view's whole text, and with text null the
		// tag is compared by tag.equals, so tag must not be null then. The search is depth-first
		// in child order.
		if (v.isShown() && (text != null ? v instanceof TextView && text.equals(((TextView) v).getText().toString()) : tag.equals(v.getTag()))) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text, tag);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private JSONArray partnerGot(String eventType, int count) throws Exception {
		JSONArray all = partner.timeline(), got = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if (eventType.equals(all.getJSONObject(i).optString("eventType"))) {
				got.put(all.getJSONObject(i));
			}
		}
		// Returns null until at least count events of the type exist, so it can serve as an until
		// condition; matches keep the timeline's order.
		return got.length() >= count ? got : null;
	}

	/** On the location screen, picks a venue found by search (or category, or with an empty search a preset section), or none, and sends; returns the map data sent. */
	private JSONObject sendPlace(String search, String category) throws Exception {
		LocationActivity loc = placeScreen();
		if (search == null) {
			loc.findViewById(R.id.venueCenter).performClick();
			until("centred", () -> Screen.text(loc).contains("Send current location"));
			loc.findViewById(R.id.sendCurrentLocationLayout).performClick();
		} else {
			EditText field = (EditText) loc.findViewById(R.id.search);
			field.requestFocus();
			field.setText(search);
			ExpandableListView list = (ExpandableListView) loc.findViewById(R.id.sectionsList);
			// an empty search shows the ten preset sections; Outdoors is the ninth
			int group = search.isEmpty() ? 1 : category == null ? 3 : 2;
			until("suggestions", () -> list.getExpandableListAdapter().getChildrenCount(group) > 0);
			// The group/child pair is packed and turned into the flat row index that
			// performItemClick needs.
			list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, search.isEmpty() ? 8 : 0)), 0);
			if (category != null) {
				ListView venues = (ListView) loc.findViewById(R.id.venueList);
				// The chosen category's venues are listed once Golden Gate Park shows and the
				// nearby Market Street Grill no longer does.
				until("venues of " + category, () -> Screen.text(loc).contains("Golden Gate Park") && !Screen.text(loc).contains("Market Street Grill"));
				venues.performItemClick(null, 1, 0);
			}
			until("venue details", () -> loc.findViewById(R.id.send_button) != null && loc.findViewById(R.id.send_button).isShown());
			loc.findViewById(R.id.send_button).performClick();
		}
		// The location screen finishes once its map snapshot is taken, leaving its result intent
		// set.
		until("map snapshot", () -> loc.isFinishing());
		// Robolectric does not pass results between activities, so the result is delivered to the
		// timeline by hand against the recorded request.
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(loc).getResultIntent());
		// mapData arrives as a JSON string extra.
		return new JSONObject(shadowOf(loc).getResultIntent().getStringExtra("mapData"));
	}

	/** Opens the location screen from the + menu and waits for the nearby venues. */
	private LocationActivity placeScreen() throws Exception {
		// The + button opens the action menu; the third child of its first row starts the location
		// screen, which the class check below confirms.
		activity.findViewById(R.id.plusButton).performClick();
		idle(300);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0)).getChildAt(2).performClick();
		idle(300);
		started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LocationActivity.class.getName(), started.intent.getComponent().getClassName());
		// The started intent is only recorded, so the location screen is built from it here.
		LocationActivity loc = Robolectric.buildActivity(LocationActivity.class, started.intent).setup().get();
		// Nearby venues have loaded once a venue name and the city both appear.
		until("nearby venues", () -> Screen.text(loc).contains("Market Street Grill") && Screen.text(loc).contains("San Francisco"));
		return loc;
	}

	@Test
	public void aVenueSeenBeforeShowsItsDetailsAgain() throws Exception {
		open(false);
		at(37.7750, -122.4195);
		LocationActivity loc = placeScreen();
		// The same venue is opened twice with a back press between, so the second opening follows
		// an earlier look at that venue.
		for (int i = 0; i < 2; i++) {
			((ListView) loc.findViewById(R.id.venueList)).performItemClick(null, 1, 0);
			until("venue details", () -> loc.findViewById(R.id.send_button) != null && loc.findViewById(R.id.send_button).isShown());
			loc.onBackPressed();
			idle(300);
		}
	}

	@Test
	public void currentLocationAndVenuesFoundBySearchAndCategoryReachThePartner() throws Exception {
		open(false);
		at(37.7750, -122.4195);
		// The current location is sent first, then two venues found by search and by category.
		assertTrue(sendPlace(null, null).getBoolean("isCurrentLocation"));
		assertEquals("Blue Door Coffee", sendPlace("Blue Door", null).getJSONObject("venue").getString("name"));
		assertEquals("Golden Gate Park", sendPlace("Park", "Park").getJSONObject("venue").getString("name"));
		// The partner's timeline lists the three places in the order sent.
		until("three places", () -> partnerGot("location", 3) != null);
		JSONArray got = partnerGot("location", 3);
		JSONObject here = new JSONObject(got.getJSONObject(0).getString("mapData"));
		// The title is the app user's name, "Me", as registered by pairWithApp.
		assertEquals("Me", here.getString("title"));
		assertEquals("San Francisco", here.getString("subtitle"));
		assertEquals(37.775, here.getJSONObject("center").getDouble("latitude"), 0.001);
		assertEquals("v1", new JSONObject(got.getJSONObject(1).getString("mapData")).getJSONObject("venue").getString("id"));
		assertEquals("Park", new JSONObject(got.getJSONObject(2).getString("mapData")).getJSONObject("venue").getString("categoryName"));
		// With a null default, optString yields null only when the event has no file field.
		assertNotNull(got.getJSONObject(2).optString("file", null));
		// a preset section (Outdoors) explores by its section key, so no restaurant is listed
		assertEquals("Twin Peaks", sendPlace("", "Outdoors").getJSONObject("venue").getString("name"));
		until("four places", () -> partnerGot("location", 4) != null);
	}

	@Test
	public void sharedVenueShowsDetailsDirectionsCallAndTips() throws Exception {
		open(true);
		at(37.7750, -122.4195);
		// The partner shares a place directly: a blue PNG and mapData naming venue v1 with its
		// coordinates.
		String id = partner.sendLocation(Partner.picture(Color.BLUE, Bitmap.CompressFormat.PNG), "{\"isVenue\":true,\"isCurrentLocation\":false,\"title\":\"Blue Door Coffee\","
			+ "\"subtitle\":\"315 Linden St\",\"venue\":{\"id\":\"v1\",\"name\":\"Blue Door Coffee\"},\"location\":{\"latitude\":37.7763,\"longitude\":-122.4233}}")
			.getString("itemID");
		// Each check also runs any download service the app has started; the place counts as shown
		// once no new start is pending, its title is on screen and no Downloading label remains.
		until("place shown", () -> runStarted(ImageAudioDownloadIntentService.class, null) == null && Screen.text(activity).contains("Blue Door Coffee")
			&& !Screen.text(activity).contains("Downloading"));
		// Tapping the place's title opens LocationActivity for the shared venue.
		find(activity.getWindow().getDecorView(), "Blue Door Coffee", null).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), open.getComponent().getClassName());
		LocationActivity loc = Robolectric.buildActivity(LocationActivity.class, open).setup().get();
		// The phone number appears once the venue's details are loaded.
		until("venue details", () -> Screen.text(loc).contains("Blue Door Coffee") && Screen.text(loc).contains("(415) 555-0101"));
		loc.findViewById(R.id.venueDetailsHeaderRight).performClick();
		Intent directions = shadowOf(loc).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, directions.getAction());
		// Directions are an ACTION_VIEW of a maps URL with the venue's name and coordinates as
		// destination.
		assertTrue(directions.getDataString(), directions.getDataString().startsWith("http://maps.google.com/maps?f=d&daddr=Blue+Door+Coffee@37.7763"));
		loc.findViewById(R.id.venueDetailsPhoneLayout).performClick();
		Intent call = shadowOf(loc).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		// The phone row opens the dialler with the number rather than calling.
		assertEquals("tel:(415) 555-0101", call.getData().toString());
		loc.findViewById(R.id.venueDetailsTipsLayout).performClick();
		Intent tips = shadowOf(loc).getNextStartedActivity();
		assertEquals(FoursquareTipsActivity.class.getName(), tips.getComponent().getClassName());
		FoursquareTipsActivity tipsScreen = Robolectric.buildActivity(FoursquareTipsActivity.class, tips).setup().get();
		// The tips screen, built from its intent, must list both tips.
		until("tips", () -> Screen.text(tipsScreen).contains("Lovely spot at Blue Door Coffee.") && Screen.text(tipsScreen).contains("Worth a visit."));
	}

	/** Runs the service the app started last (by class), or the one given, with its intent. */
	private <T extends Service> ServiceController<T> runStarted(Class<T> type, ServiceController<T> running) {
		// Drains the started-service queue up to the first intent for type; intents for other
		// services before it are consumed and dropped.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				// A new controller starts with start id 1; an existing one gets the intent with
				// start id 2.
				return running == null ? Robolectric.buildService(type, i).create().startCommand(0, 1) : running.withIntent(i).startCommand(0, 2);
			}
		}
		// With nothing of that type pending, returns what was given, which is null on a first run.
		return running;
	}

	@Test
	public void liveBeaconStartsShowsTheDistanceStopsAndExpires() throws Exception {
		open(true);
		// The partner joins the live socket so it can see the app's beacon frames and send its
		// own.
		partner.listen();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		activity.findViewById(R.id.startLocation).performClick();
		// The start is announced on the socket before the beacon service has been run.
		partner.await("\"action\":\"start\"");
		ServiceController<LiveBeaconService> beacon = runStarted(LiveBeaconService.class, null);
		assertNotNull(beacon);
		shadowOf(lm).simulateLocation(at(37.7750, -122.4195));
		idle(200);
		// The service gets the intent the app started after the fix, and its update carries the
		// latitude.
		runStarted(LiveBeaconService.class, beacon);
		assertTrue(partner.await("\"action\":\"update\"").contains("37.775"));
		// The partner starts its own beacon with a ttl of 1800 and reports a point to the west.
		partner.emit("beacon", "{\"action\":\"start\",\"ttl\":1800}");
		partner.emit("beacon", "{\"action\":\"update\",\"lat\":37.7694,\"long\":-122.4862}");
		TextView address = (TextView) activity.findViewById(R.id.locationAddress);
		// The distance between the two points shows as 3.6 plus one more digit, in miles, beside
		// the partner's name Pat.
		until("distance", () -> address.getText().toString().matches(".*3\\.6\\d miles.*Pat.*"));
		activity.findViewById(R.id.stopLocation).performClick();
		partner.await("\"action\":\"stop\"");
		assertFalse(LiveBeaconService.isEnabled(app));
		// The same stopLocation view, pressed again, starts the beacon once more.
		activity.findViewById(R.id.stopLocation).performClick();
		partner.await("\"action\":\"start\"");
		// Backdating the start by the beacon lifetime plus 1 s makes the running beacon expired.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
			.putLong("LiveBeaconStartTimestamp", System.currentTimeMillis() - LiveBeaconService.LIVE_BEACON_LIFETIME_MILLIS - 1000).commit();
		// Each check hands the service any new start intent; on expiry the beacon is disabled, a
		// stop frame follows and a notification with the expired title as its text is posted.
		until("expired", () -> runStarted(LiveBeaconService.class, beacon) != null && !LiveBeaconService.isEnabled(app));
		partner.await("\"action\":\"stop\"");
		String title = app.getString(R.string.location_beacon_expired_title);
		assertTrue(shadowOf((android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
			.anyMatch(n -> title.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))));
		beacon.destroy();
	}

	@Test
	public void shareMyCityFromTheSideMenuThenTurnItOff() throws Exception {
		open(false);
		// The first tap on the location title shows an explanation whose positive button turns
		// city sharing on.
		activity.findViewById(R.id.locationTitle).performClick();
		Dialog explain = ShadowDialog.getLatestDialog();
		((org.holoeverywhere.app.AlertDialog) explain).getButton(Dialog.BUTTON_POSITIVE).performClick();
		idle(200);
		assertTrue(CitySharingService.isEnabled(app));
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at(51.5080, -0.1270));
		idle(300);
		// The app has started CitySharingService by now; running it sends the city to the server.
		ServiceController<CitySharingService> city = runStarted(CitySharingService.class, null);
		assertNotNull(city);
		until("partner sees the city", () -> partner.me().getJSONObject("other").optJSONObject("location") != null);
		JSONObject where = partner.me().getJSONObject("other").getJSONObject("location");
		assertEquals("London", where.getString("city"));
		// A second tap turns sharing off without a dialog, and the partner's view of the location
		// is then cleared.
		activity.findViewById(R.id.locationTitle).performClick();
		assertFalse(CitySharingService.isEnabled(app));
		until("city cleared", () -> partner.me().getJSONObject("other").optJSONObject("location") == null);
		city.destroy();
	}

	/** The partner sends a photo; once the app has it, a long press opens the action sheet; returns the item id. */
	private String photoWithSheet() throws Exception {
		// The item id is also the tag of the photo's view, which find uses to locate it.
		String id = partner.sendMedia(Partner.picture(Color.BLUE, Bitmap.CompressFormat.JPEG), "image/jpeg").getString("itemID");
		until("photo shown", () -> find(activity.getWindow().getDecorView(), null, id) != null);
		// Download starts are run until none is pending and the file for the item at index 0
		// exists.
		until("photo downloaded", () -> runStarted(ImageAudioDownloadIntentService.class, null) == null
			&& new File(MediaHelper.getFilePathForItemId(app, id, 0)).exists());
		find(activity.getWindow().getDecorView(), null, id).performLongClick();
		// The long press opens the action sheet; its Facebook row being shown marks it open.
		until("sheet", () -> activity.findViewById(R.id.facebookLayout) != null && activity.findViewById(R.id.facebookLayout).isShown());
		return id;
	}

	@Test
	public void photoIsPostedToFacebookFromTheActionSheet() throws Exception {
		open(true);
		photoWithSheet();
		activity.findViewById(R.id.facebookLayout).performClick();
		idle(500);
		Dialog post = ShadowDialog.getLatestDialog();
		((EditText) post.findViewById(R.id.editText)).setText("us");
		post.findViewById(R.id.post).performClick();
		// With no Facebook session the upload fails: the dialog and sheet close and the failure
		// toast shows.
		until("upload request completed", () -> !post.isShowing() && activity.findViewById(R.id.facebookLayout) == null);
		assertTrue(ShadowToast.showedToast(app.getString(R.string.sticker_pack_facebook_share_failed)));
		assertEquals(null, com.facebook.Session.getActiveSession());
	}

	@Test
	public void tweetRunsTwitter4jUpToTheNetworkAndTheOAuthCallbackIsHandled() throws Exception {
		LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		// Port 0 picks a free local port for a minimal HTTP server answering twitter4j's OAuth
		// requests.
		ServerSocket twitter = new ServerSocket(0);
		Thread t = new Thread(() -> {
			try {
				// n counts connections: the first gets 200 with request token rt1 and its secret,
				// every later one a 401 with an empty body.
				for (int n = 0; ; n++) {
					try (Socket s = twitter.accept()) {
						InputStream in = s.getInputStream();
						byte[] buf = new byte[8192];
						String req = "";
						// Reads until the blank line after the headers and at least Content-Length
						// body characters past it; the regex leaves the digits behind a "0", so
						// "Content-Length: 42" gives "042", that is 42, and no header gives "0".
						for (int len; (!req.contains("\r\n\r\n") || req.length() - req.indexOf("\r\n\r\n") - 4 < Integer.parseInt(
							req.replaceFirst("(?s).*Content-Length: (\\d+).*|(?s).*", "0$1"))) && (len = in.read(buf)) > 0; ) {
							req += new String(buf, 0, len, StandardCharsets.UTF_8);
						}
						// Each full request is queued for the test in arrival order.
						requests.add(req);
						String body = n == 0 ? "oauth_token=rt1&oauth_token_secret=rs1&oauth_callback_confirmed=true" : "";
						OutputStream o = s.getOutputStream();
						o.write(((n == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 401 Unauthorized") + "\r\nContent-Length: " + body.length()
							+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
					}
				}
			} catch (Exception e) {
				// closed
			}
		});
		// The server thread runs until twitter.close() in the finally block makes accept throw.
		t.start();
		String base = "http://127.0.0.1:" + twitter.getLocalPort() + "/oauth/";
		// twitter4j reads these system properties for its OAuth URLs, so both point at the local
		// server.
		System.setProperty("twitter4j.oauth.requestTokenURL", base + "request_token");
		System.setProperty("twitter4j.oauth.accessTokenURL", base + "access_token");
		try {
			open(true);
			String photo = photoWithSheet();
			activity.findViewById(R.id.twitterLayout).performClick();
			idle(500);
			Dialog post = ShadowDialog.getLatestDialog();
			((EditText) post.findViewById(R.id.editText)).setText("us");
			post.findViewById(R.id.post).performClick();
			// Posting first asks for a request token.
			assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("POST /oauth/request_token"));
			Intent[] browser = new Intent[1];
			// The authorization page opens as a browser intent; the array lets the lambda keep the
			// intent it found.
			until("browser", () -> (browser[0] = shadowOf(activity).getNextStartedActivity()) != null && Intent.ACTION_VIEW.equals(browser[0].getAction()));
			assertTrue(browser[0].getDataString(), browser[0].getDataString().contains("oauth_token=rt1"));
			// The OAuth callback with verifier ver9 arrives as a new TimelineActivity launch.
			Robolectric.buildActivity(TimelineActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://com.mivefen.juliet?oauth_verifier=ver9"))).setup();
			String exchange = requests.poll(10, TimeUnit.SECONDS);
			// The token exchange names rt1 and sends the verifier; the server answers 401, so no
			// token may be stored.
			assertTrue(exchange, exchange.startsWith("POST /oauth/access_token") && exchange.endsWith("oauth_verifier=ver9") && exchange.contains("oauth_token=\"rt1\""));
			assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("twitter_oauth_token"));
			// a request token that keeps failing starts the login once more, not without end
			find(activity.getWindow().getDecorView(), null, photo).performLongClick();
			until("sheet", () -> activity.findViewById(R.id.twitterLayout) != null && activity.findViewById(R.id.twitterLayout).isShown());
			activity.findViewById(R.id.twitterLayout).performClick();
			idle(500);
			// Posting again must bring exactly two request-token attempts, then no request for 2
			// s.
			ShadowDialog.getLatestDialog().findViewById(R.id.post).performClick();
			for (int i = 0; i < 2; i++) {
				assertTrue(requests.poll(10, TimeUnit.SECONDS).startsWith("POST /oauth/request_token"));
			}
			assertEquals(null, requests.poll(2, TimeUnit.SECONDS));
		} finally {
			// Closing the server socket also ends the server thread; the properties are cleared so
			// later tests use twitter4j's defaults.
			twitter.close();
			System.clearProperty("twitter4j.oauth.requestTokenURL");
			System.clearProperty("twitter4j.oauth.accessTokenURL");
		}
	}

	@Test
	public void instagramShareSendsItsIntent() throws Exception {
		// With the Instagram package installed, the sheet's Instagram row can send its share
		// intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo("com.instagram.android"));
		open(true);
		photoWithSheet();
		activity.findViewById(R.id.instagramLayout).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.instagram.android", share.getPackage());
		Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
		// EXTRA_STREAM is a file Uri whose file must have content.
		assertTrue(new File(file.getPath()).length() > 0);
	}

	private static android.content.pm.PackageInfo packageInfo(String name) {
		// Only the package names are set.
		android.content.pm.PackageInfo p = new android.content.pm.PackageInfo();
		p.packageName = name;
		p.applicationInfo = new android.content.pm.ApplicationInfo();
		p.applicationInfo.packageName = name;
		return p;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void textAndImageSharedFromAnotherAppAreSent() throws Exception {
		Camera.CameraInfo info = new Camera.CameraInfo();
		// A back-facing camera at index 0 for CameraActivity to open.
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, info);
		open(false);
		Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "from another app");
		ImportActivity imp = Robolectric.buildActivity(ImportActivity.class, text).setup().get();
		// ImportActivity forwards the share as an intent to the timeline, delivered here through
		// newIntent.
		controller.newIntent(shadowOf(imp).getNextStartedActivity());
		until("text sent", () -> partner.timeline().toString().contains("from another app"));
		// Set before the provider is registered, since openFile writes these bytes.
		Gallery.jpeg = Partner.picture(Color.BLUE, Bitmap.CompressFormat.JPEG);
		Robolectric.setupContentProvider(Gallery.class, "com.example.gallery");
		Uri uri = Uri.parse("content://com.example.gallery/photos/42");
		Intent image = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri);
		imp = Robolectric.buildActivity(ImportActivity.class, image).setup().get();
		controller.newIntent(shadowOf(imp).getNextStartedActivity());
		// The shared image passes through CameraActivity as a preview before it is sent.
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		idle(500);
		ViewGroup bar = (ViewGroup) cam.findViewById(R.id.bottomAdditionalBarContent);
		// The preview is ready once the bottom bar has children.
		until("photo preview", () -> bar.getChildCount() > 0);
		cam.findViewById(R.id.buttonConfirm).performClick();
		idle(300);
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
		until("image sent", () -> partnerGot("media", 1) != null);
		// The partner's first media event must be of mediaType image.
		assertEquals("image", partnerGot("media", 1).getJSONObject(0).getString("mediaType"));
	}

	/** Another app's photo provider: one JPEG, with its type and orientation. */
	public static class Gallery extends TestProvider {
		/**
		 * Set by the test before the provider is queried.
		 */
		static byte[] jpeg;

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// One row of nulls for whatever columns were asked for.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[projection.length]);
			return c;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			try {
				// Each open writes the bytes to a fresh temporary file and opens it read-only.
				File f = File.createTempFile("shared", ".jpg");
				java.nio.file.Files.write(f.toPath(), jpeg);
				return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
			} catch (IOException e) {
				// openFile may only throw FileNotFoundException, so other I/O errors are wrapped
				// in one.
				throw new FileNotFoundException(e.toString());
			}
		}
	}
}
