/*
 * Drives the sign-up, sign-in, password reset, invitation and sign-out screens of a freshly built
 * OnboardingActivity, one job per test. Accounts and invitations on the other side are made and
 * checked through Partner, which talks to the same backend as the app, so each test can compare
 * what the screen shows with what the server stored. Input is typed straight into the views and
 * confirmed through the options menu. Each asynchronous step is awaited with waitFor, which keeps
 * running the main looper until a condition holds, and dialogs are read back as plain text with
 * dialogText.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import com.mivefen.juliet.activity.OnboardingActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.activity.WebActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.PictureDescriptor;
import com.mivefen.juliet.core.MailCheck;
import com.mivefen.juliet.core.Preferences;
import com.mivefen.juliet.core.model.User;

/** Onboarding jobs, through OnboardingActivity's screens against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
	/**
	 * Shared by every test in the class and never reset, so together with the clock remainder in
	 * mail it keeps each generated address distinct.
	 */
	private static int count;
	/**
	 * Built anew in fresh before each test and torn down in stop; a is the activity it holds.
	 */
	private ActivityController<OnboardingActivity> c;
	private OnboardingActivity a;

	@Before
	public void fresh() throws Exception {
		TestServer.url();
		// Entries are class:field pairs relative to the app package; they are cleared before the
		// activity is created so none of them carries over from an earlier test.
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance",
				"core.manager.StoreManager:instance", "core.manager.BadgeManager:instance", "core.manager.WhatsNewManager:instance");
		// setup() runs create, start, resume and visible, so the welcome screen is already showing
		// when a test begins.
		c = Robolectric.buildActivity(OnboardingActivity.class).setup();
		a = c.get();
	}

	@After
	public void stop() {
		// Finishes the lifecycle so each test's activity is destroyed before the next one is
		// built.
		c.pause().stop().destroy();
	}

	static String mail(String who) {
		return who + (++count) + System.nanoTime() % 100000 + "@example.com";
	}

	@Test
	public void welcomePagesAndPrivacy() {
		ViewPager pager = (ViewPager) a.findViewById(R.id.welcomePager);
		// The test expects seven welcome pages and an automatic advance every 4 s of looper time.
		assertEquals(7, pager.getAdapter().getCount());
		assertTrue(Screen.text(a).contains(a.getString(R.string.welcome_title1)));
		for (int i = 1; i <= 7; i++) {
			ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
			// i % 7 lets the seventh advance wrap from the last page, 6, back to page 0.
			assertEquals(i % 7, pager.getCurrentItem());
		}
		a.findViewById(R.id.privacy).performClick();
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The privacy link is checked through the intent it starts: WebActivity with a URL extra
		// ending in privacy_app.
		assertTrue(web.getStringExtra("intent.extra.URL").endsWith("privacy_app"));
	}

	@Test
	public void signUpWithPhoto() throws Exception {
		a.findViewById(R.id.signup_button).performClick();
		// On the sign-up form the gender choices are laid out but not shown.
		assertTrue(hidden(R.id.male) && hidden(R.id.female));
		type(R.id.nameEdit, "");
		// The misspelt domain makes the next Next click propose a corrected address in a dialog
		// once a name is given.
		type(R.id.emailEdit, "anna@gmial.com");
		type(R.id.passwordEdit, "secret1");
		menu(R.id.signup_next_item);
		assertTrue(dialogText(), dialogText().contains(a.getString(R.string.signup_no_name_msg)));
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.nameEdit, "Anna");
		menu(R.id.signup_next_item);
		assertTrue(dialogText(), dialogText().contains("anna@gmail.com"));
		ShadowDialog.getLatestDialog().cancel();
		// An unusual but valid top-level domain must pass mailCheck unchanged.
		assertEquals("ok", MailCheck.mailCheck("anna@example.photography"));

		a.findViewById(R.id.signupPhoto).performClick();
		// The photo button starts CameraActivity; the test plays its part and writes the picture
		// to the file path the intent names in EXTRA_OUTPUT.
		Intent cam = shadowOf(a).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), cam.getComponent().getClassName());
		Bitmap pic = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// A solid red 64x48 bitmap is saved as JPEG at quality 90.
		pic.eraseColor(0xffff0000);
		try (FileOutputStream out = new FileOutputStream(cam.getStringExtra(MediaStore.EXTRA_OUTPUT))) {
			pic.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PictureDescriptor d = new PictureDescriptor();
		d.setPath(cam.getStringExtra(MediaStore.EXTRA_OUTPUT));
		// The camera's RESULT_OK answer carries a PictureDescriptor pointing at the same file,
		// delivered against the request recorded above.
		shadowOf(a).receiveResult(cam, Activity.RESULT_OK, new Intent(cam).putExtra(CameraActivity.EXTRA_PICTURE_DESCRIPTOR, d));

		// A fresh unique address replaces the misspelt one so the registration can succeed on
		// every run.
		String email = mail("anna");
		type(R.id.emailEdit, email);
		menu(R.id.signup_next_item);
		// The invite-video view exists only once sign-up has ended and the next screen is built.
		waitFor(() -> a.findViewById(R.id.inviteVideo) != null);
		assertTrue(User.getInstance(a).isLoggedIn());
		assertEquals(email, User.getInstance(a).userID);
		Partner me = Partner.login(email, "secret1");
		// The photo is checked through a second login as the same user; waiting for the photo
		// field lets the upload end after the next screen is already shown.
		waitFor(() -> !me.me().isNull("photo"));
		assertEquals("Anna", me.user.getString("userName"));
	}

	@Test
	public void logIn() throws Exception {
		String email = mail("bert");
		// The account is made through Partner, so only the app's sign-in path is exercised here.
		Partner.register("Bert", email, "pw1");
		a.findViewById(R.id.signin_button).performClick();
		assertTrue(hidden(R.id.signinButton));
		type(R.id.emailEdit, email);
		type(R.id.passwordEdit, "wrong");
		menu(R.id.signin_next_item);
		// A wrong password gives a login-failed dialog whose text also holds the app's login error
		// message.
		waitFor(() -> dialogText().contains(a.getString(R.string.login_failed)));
		assertTrue(dialogText(), dialogText().contains(a.getString(R.string.romeo_login_error)));
		ShadowDialog.getLatestDialog().dismiss();
		type(R.id.passwordEdit, "pw1");
		menu(R.id.signin_next_item);
		// Both conditions are needed: the next screen can appear before the sign-in task has
		// stored the address (see signInEnded).
		waitFor(() -> a.findViewById(R.id.inviteVideo) != null && signInEnded(email));
		assertEquals(email, User.getInstance(a).userID);
		assertTrue(hidden(R.id.inviteButton));

		// the same account again keeps this device's media; another account wipes it
		File media = new File(a.getFilesDir(), "media.jpg");
		// A one-byte file in the app's files directory marks whether a new sign-in keeps or
		// removes local media.
		Files.write(media.toPath(), new byte[] {1});
		signOutAndIn(email, "pw1");
		assertTrue(media.exists());
		String other = mail("cleo");
		Partner.register("Cleo", other, "pw2");
		signOutAndIn(other, "pw2");
		assertFalse(media.exists());
	}

	/**
	 * Signs out from the menu, waits for the sign-in form (its recover link), signs in with the
	 * given credentials and waits as logIn does.
	 */
	private void signOutAndIn(String email, String password) throws Exception {
		menu(R.id.signout_item);
		waitFor(() -> a.findViewById(R.id.recoverPassword) != null);
		type(R.id.emailEdit, email);
		type(R.id.passwordEdit, password);
		menu(R.id.signin_next_item);
		waitFor(() -> a.findViewById(R.id.inviteVideo) != null && signInEnded(email));
		TestServer.quiet();
	}

	@Test
	public void resetPassword() throws Exception {
		a.findViewById(R.id.signin_button).performClick();
		// The recover link sits on the sign-in form and opens the reset form, whose address field
		// reuses the emailEdit id.
		a.findViewById(R.id.recoverPassword).performClick();
		type(R.id.emailEdit, "nobody@example.com");
		a.findViewById(R.id.resetButton).performClick();
		// An unregistered address must produce the not-found dialog.
		waitFor(() -> dialogText().contains(a.getString(R.string.password_reset_email_not_found)));
		ShadowDialog.getLatestDialog().dismiss();
		String email = mail("carl");
		Partner.register("Carl", email, "pw");
		type(R.id.emailEdit, email);
		a.findViewById(R.id.resetButton).performClick();
		waitFor(() -> dialogText().contains(a.getString(R.string.password_reset_confirmation_message)));
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-looper work so the confirmation's button has taken the app back to the
		// sign-in form.
		shadowOf(a.getMainLooper()).idle();
		assertNotNull(a.findViewById(R.id.recoverPassword));
	}

	@Test
	public void inviteWithVideo() throws Exception {
		String mine = mail("dora"), his = mail("emil");
		Partner.register("Dora", mine, "pw");
		Partner emil = Partner.register("Emil", his, "pw");
		signIn(mine, "pw");
		// From here on the MediaStore authority is served by MediaTest's provider while the app
		// handles the recorded video.
		Robolectric.setupContentProvider(MediaTest.MediaScanner.class, MediaStore.AUTHORITY);
		a.findViewById(R.id.inviteVideo).performClick();
		Intent rec = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.getAction());
		// The capture intent names its output as a Uri; the test writes the text bytes there as
		// the recorded video.
		Files.write(new File(((Uri) rec.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).toPath(), "a short video".getBytes());
		// The result has no data intent, so the app must rely on the output Uri it chose.
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, null);
		type(R.id.emailEdit, his);
		menu(R.id.invite_next_item);
		waitFor(() -> a.findViewById(R.id.inviteInfo) != null);
		assertTrue(text(R.id.inviteInfo).contains(his));
		// The invitation lands first in the invitee's invitePool, naming the inviter and a URL
		// whose download must return the same bytes.
		JSONObject invite = emil.me().getJSONArray("invitePool").getJSONObject(0);
		assertEquals(mine, invite.getString("userID"));
		try (java.io.InputStream in = new java.net.URL(invite.getString("videoFile")).openStream()) {
			assertEquals("a short video", new String(in.readAllBytes()));
		}
	}

	@Test
	public void cancelInvite() throws Exception {
		String mine = mail("fay"), his = mail("gus");
		// Fay invites gus's address before gus registers, so signing in as Fay lands on the
		// pending-invite screen.
		Partner.register("Fay", mine, "pw").invite(his);
		Partner gus = Partner.register("Gus", his, "pw");
		signIn(mine, "pw");
		assertTrue(text(R.id.inviteInfo).contains(his));
		a.findViewById(R.id.cancelButton).performClick();
		waitFor(() -> a.findViewById(R.id.inviteInfo) == null && a.findViewById(R.id.inviteVideo) != null);
		// Cancelling empties the invitee's pool on the server.
		assertEquals(0, gus.me().getJSONArray("invitePool").length());
	}

	@Test
	public void declineThenAcceptInvitation() throws Exception {
		String mine = mail("hana"), his = mail("ivo");
		Partner.register("Hana", mine, "pw");
		Partner ivo = Partner.register("Ivo", his, "pw");
		// Here the partner invites the app user, so sign-in shows the incoming invitation with the
		// inviter's name.
		ivo.invite(mine);
		signIn(mine, "pw");
		assertTrue(text(R.id.inviteName).contains("Ivo"));
		a.findViewById(R.id.declineButton).performClick();
		waitFor(() -> a.findViewById(R.id.inviteName) == null && a.findViewById(R.id.inviteVideo) != null);
		// Declining clears the inviter's lastInvite on the server.
		assertTrue(ivo.me().isNull("lastInvite"));
		ivo.invite(mine);
		// A new invitation sent while the screen is open must appear without another sign-in.
		waitFor(() -> a.findViewById(R.id.inviteName) != null);
		a.findViewById(R.id.acceptButton).performClick();
		// Accepting finishes onboarding and starts TimelineActivity; both sides then hold the
		// pairing.
		waitFor(() -> a.isFinishing());
		assertEquals(TimelineActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(mine, ivo.me().getJSONObject("other").getString("userID"));
		assertTrue(User.getInstance(a).isPaired());
	}

	@Test
	public void signOut() throws Exception {
		String mine = mail("jan");
		Partner.register("Jan", mine, "pw");
		signIn(mine, "pw");
		menu(R.id.signout_item);
		waitFor(() -> a.findViewById(R.id.recoverPassword) != null);
		assertFalse(User.getInstance(a).isLoggedIn());
	}

	@Test
	public void signUpWithoutPhotoForATakenAddressShowsTheServersError() throws Exception {
		String email = mail("kim");
		Partner.register("Kim", email, "pw");
		a.findViewById(R.id.signup_button).performClick();
		type(R.id.nameEdit, "Kim");
		type(R.id.emailEdit, email);
		type(R.id.passwordEdit, "other");
		menu(R.id.signup_next_item);
		// With no photo picked, Next first asks whether to go on without one; its positive button
		// sends the sign-up.
		assertTrue(dialogText().contains(a.getString(R.string.signup_photo_no_photo)));
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> dialogText().contains(a.getString(R.string.signup_failed)));
		// The server's own message for a taken address appears in the failure dialog, and the user
		// stays signed out.
		assertTrue(dialogText(), dialogText().contains("This email address is already registered"));
		assertFalse(User.getInstance(a).isLoggedIn());
	}

	@Test
	public void invitingYourselfShowsTheServersError() throws Exception {
		String mine = mail("lea");
		Partner.register("Lea", mine, "pw");
		signIn(mine, "pw");
		// The app user's own address is typed as the partner's.
		type(R.id.emailEdit, mine);
		menu(R.id.invite_next_item);
		waitFor(() -> dialogText().contains(a.getString(R.string.invite_failed)));
		assertTrue(dialogText(), dialogText().contains("Please enter your partner's email address"));
		// After the error the invite screen stays in place.
		assertNotNull(a.findViewById(R.id.inviteVideo));
	}

	/**
	 * Signs in through the app's form and returns with the app on whatever screen follows, its
	 * follow-up requests finished.
	 */
	private void signIn(String email, String password) throws Exception {
		a.findViewById(R.id.signin_button).performClick();
		type(R.id.emailEdit, email);
		type(R.id.passwordEdit, password);
		menu(R.id.signin_next_item);
		// The recover link is gone once the next screen has replaced the sign-in form.
		waitFor(() -> a.findViewById(R.id.recoverPassword) == null && signInEnded(email));
		// the updates that follow a sign-in (the time zone setting) are done
		TestServer.quiet();
		ShadowLooper.idleMainLooper();
	}

	/** The sign-in's task has ended, having stored the address it signed in with (the user's update can show the next screen before). */
	private boolean signInEnded(String email) {
		// The null default means an unset key never matches, so this stays false until the address
		// is stored.
		return email.equals(Preferences.getInstance(a).getString("lastUsedEmail", null));
	}

	private void menu(int id) {
		RoboMenu m = new RoboMenu(a);
		// Filling a RoboMenu from the activity lets assertNotNull fail at once if the current
		// screen's menu lacks the item.
		a.onCreateOptionsMenu(m);
		assertNotNull(m.findItem(id));
		shadowOf(a).clickMenuItem(id);
	}

	/** The view is laid out but not shown: the action bar's item does its job. */
	private boolean hidden(int id) {
		// Only GONE counts as hidden; an INVISIBLE view would not.
		return a.findViewById(id).getVisibility() == View.GONE;
	}

	private String text(int id) {
		// Casts the found view, so the id must name a TextView on the current screen.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void type(int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Returns the latest dialog's texts one per line, or an empty string when there is none or it
	 * no longer shows, so conditions on it stay false until a dialog is up.
	 */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		StringBuilder b = new StringBuilder();
		if (d != null && d.isShowing()) {
			collect(d.getWindow().getDecorView(), b);
		}
		return b.toString();
	}

	private static void collect(View v, StringBuilder b) {
		if (v instanceof TextView) {
			// A TextView's text is taken whole, EditText and Button included as subclasses; views
			// that are neither add nothing.
			b.append(((TextView) v).getText()).append('\n');
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), b);
			}
		}
	}

	/**
	 * The condition is checked before each round; once 25 s of wall-clock time have passed the
	 * test fails with "timed out", and each round runs 100 ms of main-looper time.
	 */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 25000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		}
	}
}
