/*
 * Drives the side menu, the settings pages and the passcode lock screen under Robolectric while a
 * Partner account, paired with the app user, sits on the other side over HTTP. Results are checked
 * both locally (Preferences, User, Database, notifications) and on the server's copy of the app
 * user, which the partner reads. Each test starts with open(), which resets the app's singletons,
 * pairs a fresh partner and sets up the timeline; settings() then opens SettingsActivity from the
 * side menu. Activities are built by hand, so the helpers pass results between them with
 * receiveResult and pause or resume controllers to act out screens leaving and returning.
 */
package com.mivefen.juliet;

import static com.mivefen.juliet.Screen.start;
import static com.mivefen.juliet.Screen.tap;
import static com.mivefen.juliet.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;


import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.preference.EditTextPreference;
import org.holoeverywhere.preference.ListPreference;
import org.holoeverywhere.preference.PreferenceFragment;
import org.holoeverywhere.preference.PreferenceGroup;
import org.holoeverywhere.preference.SwitchPreference;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import com.mivefen.juliet.activity.BaseActivity;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.activity.NotificationSettingsActivity;
import com.mivefen.juliet.activity.OnboardingActivity;
import com.mivefen.juliet.activity.PasscodeLockActivity;
import com.mivefen.juliet.activity.ProfileSettingsActivity;
import com.mivefen.juliet.activity.SettingsActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.UserPreferences;
import com.mivefen.juliet.core.model.User;

/** Side-menu and settings jobs: the app user paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * Set in open(); its me() record holds the app user, as the server sees it, under "other".
	 */
	private Partner partner;
	/**
	 * Kept so leaveAndReturn can pause the timeline together with settings when the app goes to
	 * the background.
	 */
	private ActivityController<TimelineActivity> timelineController;
	private TimelineActivity timeline;
	private ActivityController<PasscodeLockActivity> lockController;
	/**
	 * Paused while a lock screen is up and resumed by closeLock, so settings goes through the same
	 * lifecycle as on a device.
	 */
	private ActivityController<SettingsActivity> settingsController;
	/**
	 * The intent the timeline used to start settings; backToTimeline hands it back as the request
	 * when delivering the settings result.
	 */
	private Intent settingsIntent;
	private final Context app = RuntimeEnvironment.getApplication();

	private void open() throws Exception {
		// Drops the cached User, Romeo, Preferences and Database singletons so a test never sees a
		// previous test's user or database; each string pairs one of those classes with a field
		// name.
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance");
		UserPreferences.currentUserPreferences = null;
		// Activities from a previous test would otherwise stay in this static list.
		BaseActivity.activities.clear();
		// Runs after the reset, so the pairing it sets up lands in the fresh state the timeline
		// reads next.
		partner = Partner.pairWithApp("st");
		timelineController = Robolectric.buildActivity(TimelineActivity.class).setup();
		timeline = timelineController.get();
		TestServer.idle(1000, 50);
	}

	private static void click(PreferenceFragment f, String key) {
		ListView list = f.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compared by identity: each adapter item is the Preference object itself. The click
			// supplies only the position i, with a null view.
			if (list.getAdapter().getItem(i) == f.findPreference(key)) {
				list.performItemClick(null, i, 0);
				// Runs queued main-thread work, so the dialog or activity that the click opens
				// exists before the caller looks for it.
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		// A key with no row in the list fails the test, and the message names the key.
		throw new AssertionError(key);
	}

	/** Opens the edit dialog of an EditTextPreference, types the value and presses OK. */
	private static void edit(PreferenceFragment f, String key, String value) {
		// The dialog must be open first: the text goes into the preference's own EditText and is
		// saved only when OK is pressed on the dialog.
		click(f, key);
		((EditTextPreference) f.findPreference(key)).getEditText().setText(value);
		okLatestDialog();
	}

	/** Opens a ListPreference and picks the entry at index. */
	private static void choose(PreferenceFragment f, String key, int index) {
		click(f, key);
		// The latest dialog is the one the click just opened; its list holds the preference's
		// entries in order.
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Index is passed as both position and row id.
		list.performItemClick(null, index, index);
		ShadowLooper.idleMainLooper();
	}

	/** Taps a photo preference and the picker entry at index; returns the activity it starts. */
	private static Intent pick(Activity a, PreferenceFragment f, String key, int index) {
		choose(f, key, index);
		// A picker entry starts an activity rather than storing a value, so the result is read as
		// the next started intent.
		return shadowOf(a).getNextStartedActivity();
	}

	private static void okLatestDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps the side menu's Settings row (group 4 of its list). */
	private SettingsActivity settings() {
		ExpandableListView menu = (ExpandableListView) timeline.findViewById(R.id.sideMenuListView);
		// Builds group 4's row straight from the adapter; the title check below fails the test if
		// Settings is no longer that group.
		View row = menu.getExpandableListAdapter().getGroupView(4, false, null, menu);
		assertEquals(timeline.getString(R.string.settings), ((TextView) row.findViewById(R.id.title)).getText().toString());
		row.performClick();
		// Clicking the row only queues the start; the intent is taken here, and settings is built
		// from it by hand.
		settingsIntent = shadowOf(timeline).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
		settingsController = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup();
		return settingsController.get();
	}

	/** Hands the finished settings screen's result back to the timeline; returns what the timeline starts. */
	private Intent backToTimeline(SettingsActivity settings) throws Exception {
		// Settings' result is final only once it is finishing, so wait for that before reading the
		// code and data.
		until(50, settings::isFinishing);
		// Hand-built activities do not deliver results to each other, so the timeline is given the
		// request intent, code and data here, as onActivityResult would get them.
		shadowOf(timeline).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		return shadowOf(timeline).getNextStartedActivity();
	}

	/** Types a code on the lock screen; returns the toast text it shows, if any. */
	private static void type(PasscodeLockActivity lock, String code) {
		// Cleared first, so a toast read afterwards comes from this code and not from an earlier
		// step.
		ShadowToast.reset();
		((EditText) lock.findViewById(R.id.passText)).setText(code);
		ShadowLooper.idleMainLooper();
	}

	private PasscodeLockActivity lockScreen(Activity from, int request) {
		Intent i = shadowOf(from).getNextStartedActivity();
		// The mode travels as the requestCode extra; -1 is the default, so a missing extra fails
		// the check.
		assertEquals(request, i.getIntExtra("requestCode", -1));
		// Settings is covered by the lock screen, so it is paused before the lock screen is built.
		settingsController.pause();
		lockController = Robolectric.buildActivity(PasscodeLockActivity.class, i).setup();
		return lockController.get();
	}

	/** The finished lock screen goes away and settings comes back. */
	private void closeLock() {
		lockController.pause();
		settingsController.resume();
	}

	/** Switches security on in settings and creates the code; the lock screen's result goes back to settings. */
	private void createCode(SettingsActivity settings, String code) {
		click(fragment(settings), "security");
		// peek leaves the intent queued for lockScreen to take; a reference is kept so the result
		// can be sent back to settings with it.
		Intent i = shadowOf(settings).peekNextStartedActivity();
		PasscodeLockActivity lock = lockScreen(settings, 0);
		// The first entry only moves the lock screen to asking for the code again; the second
		// matching entry finishes it.
		type(lock, code);
		assertEquals(lock.getString(R.string.passcode_reenter), ((TextView) lock.findViewById(R.id.title)).getText().toString());
		type(lock, code);
		assertTrue(lock.isFinishing());
		// Security is turned on only once settings receives the lock screen's result, which the
		// check below depends on.
		shadowOf(settings).receiveResult(i, shadowOf(lock).getResultCode(), null);
		closeLock();
		assertTrue(Preferences.getInstance(app).getBoolean("security", false));
	}

	/** The app goes to the background and comes back; settings then asks for the code. */
	private PasscodeLockActivity leaveAndReturn(SettingsActivity settings) throws Exception {
		// Pausing both the timeline and settings puts the whole app in the background, not just
		// one screen.
		timelineController.pause();
		settingsController.pause();
		// Resuming too early, while the code still counts as checked, would not bring up the lock
		// screen.
		until(50, () -> !User.getInstance(app).isPasscodeChecked);
		settingsController.resume();
		// PASS_CHECK is the request code for confirming the existing code on return.
		return lockScreen(settings, PasscodeLockActivity.PASS_CHECK);
	}

	private static PreferenceFragment fragment(Activity a) {
		// Settings pages are holoeverywhere activities whose preference fragment fills
		// android.R.id.content.
		return (PreferenceFragment) ((org.holoeverywhere.app.Activity) a).getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private JSONObject myServerCopy() throws Exception {
		// The app user's record as the server holds it, read from the partner's side.
		return partner.me().getJSONObject("other");
	}

	@Test
	public void contactSupportMailsTheUserId() throws Exception {
		open();
		Intent mail = tap(timeline, R.id.contactUsButton);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The app user's address, as held by the partner helper, must appear in the support mail's
		// body.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(partner.appEmail));
	}

	@Test
	public void tellFriendsBySmsAndMailAndRate() throws Exception {
		open();
		Intent sms = tap(timeline, R.id.smsButton);
		assertEquals("sms:", sms.getDataString());
		// Pat is the partner's name on the server (checked in the profile test), and the share
		// texts carry it.
		assertTrue(sms.getStringExtra("sms_body").contains("Pat"));
		Intent mail = tap(timeline, R.id.emailButton);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Pat"));
		// The rate button opens the store page for this app's own package.
		assertEquals("market://details?id=" + app.getPackageName(), tap(timeline, R.id.reviewButton).getDataString());
	}

	@Test
	public void settingsSwitchesReachTheServer() throws Exception {
		open();
		SettingsActivity settings = settings();
		PreferenceFragment f = fragment(settings);
		click(f, "enter_to_send");
		// Also accepts a missing settings object, since it may not exist on the server until the
		// first switch has synced.
		until(50, () -> myServerCopy().optJSONObject("settings") != null && myServerCopy().getJSONObject("settings").optBoolean("enter_to_send"));
		click(f, "hide_expired_events");
		until(50, () -> myServerCopy().getJSONObject("settings").optBoolean("hide_expired_events"));
		assertTrue(myServerCopy().getJSONObject("settings").getBoolean("enter_to_send"));
		ListPreference archive = (ListPreference) f.findPreference("archive");
		// The last entry's value is later compared as an int, so the archive entry values must be
		// numeric strings.
		String week = archive.getEntryValues()[archive.getEntryValues().length - 1].toString();
		choose(f, "archive", archive.getEntryValues().length - 1);
		until(50, () -> myServerCopy().getJSONObject("settings").optInt("archive") == Integer.parseInt(week));
		boolean music = ((SwitchPreference) f.findPreference("share_music_status")).isChecked();
		click(f, "share_music_status");
		// Only the local preference is checked for this switch, not the server copy.
		assertEquals(!music, Preferences.getInstance(app).getBoolean("share_music_status", music));
		click(f, "create_shortcut");
		// The newest broadcast the application sent is taken as the shortcut request.
		Intent shortcut = shadowOf(settings.getApplication()).getBroadcastIntents().get(shadowOf(settings.getApplication()).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
		assertEquals(app.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		edit(f, "shortcut_name", " Us ");
		// Spaces around the typed name are trimmed before it is saved.
		assertEquals("Us", Preferences.getInstance(app).getString("shortcut_name", null));
		Dialog before = ShadowDialog.getLatestDialog();
		click(f, "share_current_city");
		// This row opens a new dialog rather than toggling; the reference taken before the click
		// tells the new dialog apart from an old one.
		assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void profileSettingsReachThePartnerAndRollBack() throws Exception {
		open();
		SettingsActivity settings = settings();
		click(fragment(settings), "profile_settings");
		// start also asserts that the intent names ProfileSettingsActivity.
		ProfileSettingsActivity profile = start(ProfileSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
		PreferenceFragment f = fragment(profile);
		edit(f, "my_name", "Romy");
		edit(f, "my_email", "romy@x.io");
		edit(f, "my_phonenumber", "5551234567");
		ListPreference gender = (ListPreference) f.findPreference("my_gender");
		String male = gender.getEntryValues()[0].toString();
		choose(f, "my_gender", 0);
		edit(f, "partner_name", "Patty");
		until(50, () -> "Romy".equals(myServerCopy().optString("userName")) && "5551234567".equals(myServerCopy().optString("phoneNumber"))
			&& "romy@x.io".equals(myServerCopy().optString("facetime")) && male.equals(myServerCopy().optString("gender")));
		// partner_name is the app user's own label for the partner: it shows in the local User
		// after a refresh, while the partner's server name stays Pat.
		until(50, () -> Romeo.getInstance(app).user().didSucceed() && "Patty".equals(User.getInstance(app).other.name));
		assertEquals("Pat", partner.me().getString("userName"));
		// With a token the server will not accept, the next name change fails; the summary and
		// text must roll back to Romy, and an error toast is shown.
		User.getInstance(app).setAuthenticationToken("revoked");
		edit(f, "my_name", "Nobody");
		until(50, () -> "Romy".equals(f.findPreference("my_name").getSummary().toString()));
		assertEquals(app.getString(R.string.romeo_name_update_error), ShadowToast.getTextOfLatestToast());
		assertEquals("Romy", ((EditTextPreference) f.findPreference("my_name")).getText());
		edit(f, "my_phonenumber", "555");
		// Backing out of the latest dialog must leave both the stored number and the preference
		// text at the old value.
		ShadowDialog.getLatestDialog().onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals("5551234567", User.getInstance(app).phoneNumber);
		assertEquals("5551234567", ((EditTextPreference) f.findPreference("my_phonenumber")).getText());
		// Entry 0 of the photo picker goes to image selection; entry 1 of the wallet picker goes
		// to the camera.
		assertEquals(ImageSelectActivity.class.getName(), pick(profile, f, "photo", 0).getComponent().getClassName());
		assertEquals(CameraActivity.class.getName(), pick(profile, f, "wallet", 1).getComponent().getClassName());
	}

	@Test
	public void notificationSettingsAreReadWhenAMessageArrives() throws Exception {
		open();
		SettingsActivity settings = settings();
		// Adds three GCM tokens g1 to g3 and three ADM tokens a1 to a3, which the delete step must
		// remove.
		for (int i = 1; i <= 3; i++) {
			Romeo.getInstance(app).addGCMPushRegistrationIfNeeded("g" + i);
			Romeo.getInstance(app).addADMPushRegistrationIfNeeded("a" + i);
		}
		click(fragment(settings), "notification_settings");
		NotificationSettingsActivity page = start(NotificationSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
		PreferenceFragment f = fragment(page);
		click(f, "hide_preview");
		click(f, "vibrate");
		click(f, "alert_tone");
		Intent picker = shadowOf(page).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		// A fixed content URI is handed back as the picked tone, so the notification's sound can
		// be compared against it.
		shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		JSONObject sent = partner.sendText("secret words");
		// Feeds a push straight to the service, with the item id of the text just sent under
		// payload key i.
		new GCMIntentService().onMessage(app, new Intent().putExtra("message", "Pat: secret words")
			.putExtra("payload", new JSONObject().put("i", sent.getString("itemID")).toString()));
		ShadowNotificationManager nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		Notification n = nm.getAllNotifications().get(0);
		// The picked tone must be used, the vibrate default bit must be off after the toggle, and
		// the hidden preview keeps the message out of the extras.
		assertEquals(tone, n.sound);
		assertEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		assertFalse(n.extras.toString(), String.valueOf(n.extras).contains("secret"));
		assertNotNull(n.contentIntent);
		click(f, "status_bar");
		// deleting the devices removes every listed GCM and ADM token this device does not hold
		click(f, "delete_notification_tokens");
		okLatestDialog();
		// (?s) lets . match newlines, so this waits until no quoted g1 to g3 or a1 to a3 token
		// appears anywhere in either token list.
		until(50, () -> !(String.valueOf(User.getInstance(app).gcmData) + User.getInstance(app).admData).matches("(?s).*\"[ga][123]\".*"));
		// The category holds one preference more than there are remaining tokens.
		until(50, () -> ((PreferenceGroup) f.findPreference("category_notification_tokens")).getPreferenceCount()
			== 1 + User.getInstance(app).gcmData.length() + User.getInstance(app).admData.length());
		Preferences.getInstance(app).setBoolean("shared_list_notifications", false);
		new GCMIntentService().onMessage(app, new Intent().putExtra("message", "Pat updated your shared lists").putExtra("payload", "{}"));
		// With shared list notifications off, the second push adds nothing, so the count stays at
		// the one from the text.
		assertEquals(1, nm.getAllNotifications().size());
	}

	@Test
	public void passcodeCreateCheckChangeRemove() throws Exception {
		open();
		SettingsActivity settings = settings();
		createCode(settings, "1234");
		PasscodeLockActivity lock = leaveAndReturn(settings);
		type(lock, "0000");
		// A wrong code shows the wrong-passcode toast and keeps the lock screen open.
		assertEquals(app.getString(R.string.passcode_wrong), ShadowToast.getTextOfLatestToast());
		assertFalse(lock.isFinishing());
		type(lock, "1234");
		assertTrue(lock.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(lock).getResultCode());
		closeLock();
		click(fragment(settings), "security_change");
		lock = lockScreen(settings, PasscodeLockActivity.PASS_CHANGE);
		type(lock, "1234");
		// Changing first asks for the current code, then switches the title to ask for the new
		// one, which is entered twice.
		assertEquals(lock.getString(R.string.passcode_enter_new), ((TextView) lock.findViewById(R.id.title)).getText().toString());
		type(lock, "5678");
		type(lock, "5678");
		assertTrue(lock.isFinishing());
		closeLock();
		click(fragment(settings), "security");
		Intent remove = shadowOf(settings).peekNextStartedActivity();
		lock = lockScreen(settings, PasscodeLockActivity.PASS_REMOVE);
		type(lock, "1234");
		// After the change, the old code no longer unlocks.
		assertFalse(lock.isFinishing());
		type(lock, "5678");
		assertTrue(lock.isFinishing());
		// Only on this result does settings switch security off and delete the stored passcode.
		shadowOf(settings).receiveResult(remove, shadowOf(lock).getResultCode(), null);
		assertFalse(Preferences.getInstance(app).getBoolean("security", true));
		assertNull(Preferences.getInstance(app).getString("user_passcode", null));
	}

	@Test
	public void signOutFromTheLockScreen() throws Exception {
		open();
		SettingsActivity settings = settings();
		createCode(settings, "1234");
		PasscodeLockActivity lock = leaveAndReturn(settings);
		// The options menu is filled into a RoboMenu first, so clickMenuItem can find the sign-out
		// item.
		lock.onCreateOptionsMenu(new RoboMenu(lock));
		shadowOf(lock).clickMenuItem(R.id.signout_item);
		okLatestDialog();
		until(50, () -> !User.getInstance(app).isLoggedIn());
		until(50, lock::isFinishing);
		assertEquals(OnboardingActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
		// Signing out from the lock screen also turns passcode security off.
		assertFalse(Preferences.getInstance(app).getBoolean("security", false));
	}

	@Test
	public void unpairSendsBothBackAndClearsLocalData() throws Exception {
		open();
		SettingsActivity settings = settings();
		click(fragment(settings), "unpair");
		okLatestDialog();
		assertEquals(OnboardingActivity.class.getName(), backToTimeline(settings).getComponent().getClassName());
		// The server record loses pairID, and locally the timeline is emptied, so no last item id
		// remains.
		assertFalse(partner.me().has("pairID"));
		assertFalse(User.getInstance(app).isPaired());
		assertNull(Database.getInstance(app).getTimelineLastItemId());
	}

	@Test
	public void signOutFromSettings() throws Exception {
		open();
		SettingsActivity settings = settings();
		click(fragment(settings), "signout");
		okLatestDialog();
		assertEquals(OnboardingActivity.class.getName(), backToTimeline(settings).getComponent().getClassName());
		assertFalse(User.getInstance(app).isLoggedIn());
	}
}
