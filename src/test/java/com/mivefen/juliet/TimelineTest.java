/*
 * Exercises TimelineActivity against the stub backend, with a Partner on the other end of each
 * pairing. pair() clears the app's cached singletons and pairs a fresh account. open() builds the
 * activity, runs the services it started and waits for a given text. Tests then act through the UI
 * and wait for effects on either side, reading the partner's timeline or profile over HTTP.
 * waitFor polls every 50 ms for up to 30 s and idles the main looper between polls. close() runs
 * after every test to close the partner and destroy the polling service, and some tests call it
 * mid-way before opening again.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivefen.juliet.activity.SettingsActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.media.ImageAudioDownloadIntentService;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.User;
import com.mivefen.juliet.fragment.TutorialSelfieFragment;
import com.mivefen.juliet.fragment.TutorialShowcaseFragment;

/** Timeline jobs: the app user on TimelineActivity, paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineTest {
	private Partner partner;
	private TimelineActivity activity;
	/**
	 * Controller of the PollingService built by services(); close() destroys it after each test.
	 */
	private ServiceController<PollingService> service;

	/** Registers the app user through Romeo, pairs it with a new Partner, then opens the timeline and its live socket. */
	private void pair() throws Exception {
		// Clears these singletons once background work has settled. Each pairing then builds a new
		// user, database, preferences and managers instead of reusing the last test's.
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance",
				"core.manager.StoreManager:instance", "core.manager.BadgeManager:instance", "core.manager.WhatsNewManager:instance");
		partner = Partner.pairWithApp("tl");
	}

	private void open(String first) throws Exception {
		activity = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// Robolectric leaves the window's visibility GONE; a shown window tells its views so
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// Must follow the activity's setup, because the services run here are the ones it started.
		services();
		// Returns once the given text is on screen, or fails after 30 s.
		waitFor(() -> shows(first));
	}

	/** Runs the services the app started: the live socket's PollingService and image downloads. */
	private void services() {
		// Drains every service intent the app has started so far. Intents for any other service
		// are taken off the queue and dropped.
		for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(PollingService.class.getName())) {
				// A later PollingService intent replaces this controller, so close() destroys only
				// the last one.
				service = Robolectric.buildService(PollingService.class, i).create().startCommand(0, 1);
			} else if (i.getComponent().getClassName().equals(ImageAudioDownloadIntentService.class.getName())) {
				// handleIntent runs the download on this thread, so the file exists before the
				// loop goes on.
				Robolectric.buildIntentService(ImageAudioDownloadIntentService.class, i).create().handleIntent();
			}
		}
	}

	@After
	public void close() throws Exception {
		if (partner != null) {
			partner.close();
		}
		if (service != null) {
			service.destroy();
			Thread.sleep(300);
		}
	}

	private void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
			// On timeout, the assertion message is the whole screen text, which shows what was
			// displayed instead.
			assertTrue(Screen.text(activity), System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
		}
		// One more idle after the condition holds runs the work posted by the last step before the
		// caller continues.
		ShadowLooper.idleMainLooper();
	}

	private boolean shows(String text) {
		// Idles first so that pending UI updates reach the views before their text is read.
		ShadowLooper.idleMainLooper();
		return Screen.text(activity).contains(text);
	}

	private boolean partnerHas(String field, String value) throws Exception {
		// A plain substring match on the serialized JSON, so the value must be a string and match
		// exactly: partnerHas("text", "ping") looks for "text":"ping".
		return partner.timeline().toString().contains("\"" + field + "\":\"" + value + "\"");
	}

	private View find(Predicate<View> p) {
		return Screen.find(activity.getWindow().getDecorView(), p);
	}

	private static Predicate<View> shown(int id) {
		// Hidden views with the same id do not match.
		return v -> v.getId() == id && v.isShown();
	}

	/** Waits, the clock running, until the timeline shows a tutorial of that type; returns its view. */
	private View tutorial(Class<?> type) throws Exception {
		waitFor(() -> {
			// Advances the clock 60 ms per poll so that timed posts, such as a delayed tutorial,
			// can run.
			ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
			return type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment));
		});
		return activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment).getView();
	}

	private void type(String text) {
		EditText edit = (EditText) activity.findViewById(R.id.textEdit);
		edit.setText(text);
		// Leaves the cursor at the end, where typing would leave it.
		edit.setSelection(edit.length());
	}

	/** Whether the picture's middle is red. */
	private static boolean red(Bitmap b) {
		// A null bitmap counts as pixel 0, which fails the test. Color.RED gives 255, 0, 0 and
		// passes.
		int p = b == null ? 0 : b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
		return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
	}

	private void sheet(String text, int action) throws Exception {
		sheet(v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()), action);
	}

	private void sheet(Predicate<View> item, int action) throws Exception {
		// Only a shown view is long-pressed, which opens the action sheet for that item.
		find(v -> item.test(v) && v.isShown()).performLongClick();
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		View sheet = activity.findViewById(R.id.actionSheetFragment);
		// Clicks the action only once it is shown inside the sheet.
		waitFor(() -> sheet.findViewById(action) != null && sheet.findViewById(action).isShown());
		sheet.findViewById(action).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void timelineShowsHistoryLiveItemsOlderItemsAndReadReceipts() throws Exception {
		pair();
		// 150 texts, so the first screen cannot list them all and older ones are left for
		// scrolling.
		for (int i = 0; i < 150; i++) {
			partner.sendText("old " + i);
		}
		open("old 149");
		ListView list = (ListView) activity.findViewById(R.id.timelineList);
		// Only part of the history is listed at first: exactly 101 rows.
		waitFor(() -> list.getCount() == 101);
		partner.sendText("live one");
		waitFor(() -> shows("live one"));
		type("ping");
		activity.findViewById(R.id.sendButton).performClick();
		// The sent text shows Delivered until the partner acknowledges its item.
		waitFor(() -> shows("Delivered"));
		JSONArray all = partner.timeline();
		// The partner acknowledges the last item in its timeline, the text just sent, and
		// Delivered must then disappear.
		partner.ack(all.getJSONObject(all.length() - 1).getString("itemID"));
		waitFor(() -> !shows("Delivered"));
		// Scrolling to the top loads older items. The wait ends when the row at index 1 is the
		// earliest text, old 0.
		list.setSelection(0);
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Object second = list.getAdapter().getItem(1);
			return second != null && "old 0".equals(((TimelineItem) second).text);
		});
	}

	@Test
	public void sendTextWithButtonAndEnterShowsTyping() throws Exception {
		pair();
		open("You paired with Pat");
		partner.listen();
		type("hello partner");
		// Typing alone, before any send, must give the partner a live status 5 event, which the
		// header test shows as Typing.
		partner.await("\"status\":5");
		activity.findViewById(R.id.sendButton).performClick();
		waitFor(() -> partnerHas("text", "hello partner"));
		// With enter_to_send true, a typed trailing newline sends the text without the button.
		User.getInstance(activity).putSettings("enter_to_send", true);
		type("by enter\n");
		waitFor(() -> partnerHas("text", "by enter"));
	}

	@Test
	public void nudgeReachesPartner() throws Exception {
		pair();
		open("You paired with Pat");
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		activity.findViewById(R.id.plusButton).performClick();
		ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0);
		// The fifth child of the action menu is the nudge item, so this depends on the menu's
		// child order.
		menu.getChildAt(4).performClick();
		waitFor(() -> partnerHas("eventType", "nudge"));
	}

	@Test
	public void actionSheetCopiesSavesUsesAsProfileAndWalletPhotoAndDeletes() throws Exception {
		pair();
		partner.sendText("keep me");
		// The photo's item id is kept: the photo's view is tagged with it, and its downloaded file
		// in the files directory is named by it.
		String photo = partner.sendMedia(Partner.picture(Color.RED, Bitmap.CompressFormat.JPEG), "image/jpeg").getString("itemID");
		open("You paired with Pat");
		waitFor(() -> shows("keep me"));
		sheet("keep me", R.id.copyLayout);
		assertEquals("keep me", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Runs the download services the timeline started until the photo's file exists.
		waitFor(() -> {
			services();
			return new File(activity.getFilesDir(), photo).exists();
		});
		sheet(v -> v.getId() == R.id.photoView && photo.equals(v.getTag()), R.id.saveLayout);
		// The saved copy goes to external storage as a PNG, and the wait decodes it and checks
		// that its middle is red.
		File saved = new File(Environment.getExternalStorageDirectory(), "Couple/Photos/IMG_Pat_1.png");
		waitFor(() -> saved.length() > 0 && red(BitmapFactory.decodeFile(saved.getPath())));
		// the photo as my profile photo, then as my wallet photo: the camera screen shows it to confirm
		int[] actions = {R.id.profileLayout, R.id.walletLayout};
		// Each action's profile field, which the partner's view of this user must then fill.
		String[] seen = {"photo", "walletPhoto"};
		for (int i = 0; i < actions.length; i++) {
			String field = seen[i];
			sheet(v -> v.getId() == R.id.photoView && photo.equals(v.getTag()), actions[i]);
			// The action starts CameraActivity for a result. The test builds that activity itself
			// and hands its result back to the timeline.
			ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
			CameraActivity camera = Screen.start(CameraActivity.class, started.intent);
			// Waits for the camera screen's bottom bar to hold six views before confirming.
			waitFor(() -> ((ViewGroup) camera.findViewById(R.id.bottomAdditionalBarContent)).getChildCount() == 6);
			camera.findViewById(R.id.buttonConfirm).performClick();
			ShadowLooper.idleMainLooper();
			Shadows.shadowOf(activity).receiveResult(started.intent, Shadows.shadowOf(camera).getResultCode(), Shadows.shadowOf(camera).getResultIntent());
			// optString gives an empty string for a missing field, so the loop ends once the
			// partner sees that photo field set on this user.
			waitFor(() -> !partner.me().getJSONObject("other").optString(field).isEmpty());
		}
		sheet("keep me", R.id.deleteLayout);
		// Delete asks for confirmation in a dialog, and its positive button confirms it.
		Dialog confirm = ShadowDialog.getLatestDialog();
		((org.holoeverywhere.app.AlertDialog) confirm).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// The text must leave the screen, and a delete event must reach the partner's timeline.
		waitFor(() -> !shows("keep me") && partnerHas("eventType", "delete"));
	}

	@Test
	public void newTimelineShowsTutorialUntilTheSelfieIsTakenOrTheShowcaseTappedThrough() throws Exception {
		// new accounts get the sticker, selfie and showcase tutorials in turn; the app user is every second account
		Set<String> tutorials = new HashSet<String>();
		String assigned;
		// Keeps pairing fresh accounts until tut has taken all three values and the current
		// account's value is selfie.
		do {
			pair();
			tutorials.add(assigned = User.getInstance(RuntimeEnvironment.getApplication()).appSettings.getString("tut"));
		} while (tutorials.size() < 3 || !assigned.equals("selfie"));
		open("You paired with Pat");
		tutorial(TutorialSelfieFragment.class);
		// the account's starter pack downloads, so the tutorial outlasts its 5 s check
		waitFor(() -> {
			StickerPack pack = StoreManager.getInstance(activity).getPackByProductId(User.getInstance(activity).unlockItems.get(0).productId);
			return pack != null && pack.status == 2;
		});
		// Ten seconds pass on the clock, and the selfie tutorial must still be the one shown.
		ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment) instanceof TutorialSelfieFragment);
		// The partner's view of this user gains the selfie entry with s set to "s"; after the
		// picture, s becomes "f".
		waitFor(() -> partner.me().getJSONObject("other").toString().contains("\"t\":\"selfie\",\"s\":\"s\""));
		View tutorial = activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment).getView();
		tutorial.findViewById(R.id.middle).performClick();
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		tutorial.findViewById(R.id.actionMiddle).performClick();
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		ShadowActivity.IntentForResult started = Shadows.shadowOf(activity).getNextStartedActivityForResult();
		// The tutorial's camera intent must carry pictureShowTutorial set to true.
		assertTrue(started.intent.getBooleanExtra("pictureShowTutorial", false));
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		// Registers a front-facing camera at index 0 so that CameraActivity has a camera to open.
		ShadowCamera.addCameraInfo(0, front);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
		((Camera.PictureCallback) camera.getSupportFragmentManager().findFragmentById(android.R.id.content)).onPictureTaken(Partner.picture(Color.RED, Bitmap.CompressFormat.JPEG), null);
		waitFor(() -> ((ViewGroup) camera.findViewById(R.id.bottomAdditionalBarContent)).getChildCount() == 6);
		camera.findViewById(R.id.buttonConfirm).performClick();
		waitFor(() -> partner.me().getJSONObject("other").toString().contains("\"t\":\"selfie\",\"s\":\"f\""));
		// close() also closes the partner and destroys the service. The activity is then opened
		// again, and the finished tutorial must not come back within 2 s.
		close();
		open("You paired with Pat");
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment) == null);
		// the showcase comes back after Skip and ends for good once tapped through all its captions
		do {
			// Pairs fresh accounts until one is assigned the showcase tutorial.
			pair();
		} while (!User.getInstance(RuntimeEnvironment.getApplication()).appSettings.getString("tut").equals("showcase"));
		open("You paired with Pat");
		tutorial(TutorialShowcaseFragment.class);
		// Skip ends the showcase only for this opening: after reopening, it is shown again.
		Screen.tap(activity, activity.getString(R.string.tutorial_showcase_skip));
		close();
		open("You paired with Pat");
		View showcase = tutorial(TutorialShowcaseFragment.class);
		// Eight taps step through all of its captions.
		for (int caption = 0; caption < 8; caption++) {
			showcase.performClick();
		}
		waitFor(() -> partner.me().getJSONObject("other").toString().contains("\"t\":\"showcase\",\"s\":\"f\""));
		close();
		open("You paired with Pat");
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.tutorialFragment) == null);
	}

	@Test
	public void emojiFromTheKeyboardGoIntoTheText() throws Exception {
		pair();
		open("You paired with Pat");
		type("hi ");
		// Opens the sticker keyboard and taps the first item of the first grid found in it.
		GridView emoticons = (GridView) Screen.find(keyboard(), GridView.class::isInstance);
		emoticons.performItemClick(null, 0, 0);
		String text = ((EditText) activity.findViewById(R.id.textEdit)).getText().toString();
		// The text must keep its prefix and gain at least one character.
		assertTrue(text, text.startsWith("hi ") && text.length() > 3);
	}

	@Test
	public void walletShowsPartnerTimeCityAndPhotoAndCallDialsOrAsksForNumber() throws Exception {
		pair();
		open("You paired with Pat");
		// With no partner number yet, tapping call shows a dialog, and its positive button opens
		// settings.
		activity.findViewById(R.id.call).performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(SettingsActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The tz value is this machine's raw UTC offset in minutes plus 120, so the two zones
		// differ: at UTC+1 it is 60 + 120 = 180.
		partner.call("POST", "/user", "phoneNumber", "+33 1 23", "settings", "{\"tz\":\"" + (java.util.TimeZone.getDefault().getRawOffset() / 60000 + 120) + "\"}",
				"location", "{\"city\":\"Lyon\",\"country\":\"FR\"}");
		TextView time = (TextView) activity.findViewById(R.id.partnerTime);
		waitFor(() -> {
			// the system's minute tick, which keeps the partner's clock current, also shows it once both time zones are known
			activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			return shows("Lyon, FR") && time.isShown() && time.getText().length() > 0;
		});
		activity.findViewById(R.id.call).performClick();
		Intent dial = Shadows.shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial intent carries the number exactly as posted, after tel:.
		assertEquals("tel:+33 1 23", dial.getData().toString());
		partner.sendProfilePhoto(Partner.picture(Color.RED, Bitmap.CompressFormat.JPEG));
		ImageView avatar = (ImageView) activity.findViewById(R.id.wallet).findViewById(R.id.avatarView);
		// Waits until the wallet avatar holds a bitmap with a red middle, the partner's new
		// profile photo.
		waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && red(((BitmapDrawable) avatar.getDrawable()).getBitmap()));
	}

	@Test
	public void headerShowsPartnerPresenceAndStatus() throws Exception {
		pair();
		open("You paired with Pat");
		partner.listen();
		// The header follows the partner's live status events: 0 shows Online, 5 shows Typing, and
		// closing the partner's connection shows Offline.
		partner.emit("liveStatus", "{\"status\":0}");
		waitFor(() -> shows("Online"));
		partner.emit("liveStatus", "{\"status\":5}");
		waitFor(() -> shows("Typing"));
		partner.close();
		waitFor(() -> shows("Offline"));
	}

	@Test
	public void failedSendShowsErrorAndTapRetriesWhenServerIsBack() throws Exception {
		pair();
		open("You paired with Pat");
		// While down is set, the send fails and shows the error marker. The finally block restores
		// the server even if the wait times out.
		TestServer.server.down = true;
		try {
			type("retry me");
			activity.findViewById(R.id.sendButton).performClick();
			waitFor(() -> find(shown(R.id.errorView)) != null);
		} finally {
			TestServer.server.down = false;
		}
		// Tapping the error marker asks to retry. Confirming resends the text, and the marker must
		// go once the partner has it.
		find(shown(R.id.errorView)).performClick();
		((org.holoeverywhere.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> partnerHas("text", "retry me") && find(shown(R.id.errorView)) == null);
	}

	@Test
	public void stickerFromTheKeyboardReachesPartner() throws Exception {
		pair();
		open("You paired with Pat");
		// Waits, the clock moving 100 ms per poll, until some sticker pack has finished
		// downloading.
		waitFor(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return !StoreManager.getInstance(activity).getDownloadedStickerPacks().isEmpty();
		});
		ViewGroup keyboard = keyboard();
		ViewPager pager = (ViewPager) Screen.find(keyboard, ViewPager.class::isInstance);
		// Switches to page 1 without animation, then lays the keyboard out again so the new page's
		// grids get sizes.
		pager.setCurrentItem(1, false);
		keyboard.layout(0, 0, 480, 300);
		for (int i = 0; i < pager.getChildCount(); i++) {
			GridView grid = (GridView) pager.getChildAt(i);
			// Taps the second item in every grid laid out in four columns.
			if (grid.getNumColumns() == 4) {
				grid.performItemClick(null, 1, 1);
			}
		}
		// Splitting on the sticker event gives two parts only when exactly one sticker event is in
		// the partner's timeline.
		waitFor(() -> partner.timeline().toString().split("\"eventType\":\"sticker\"").length == 2);
	}

	private ViewGroup keyboard() {
		activity.findViewById(R.id.stickerButton).performClick();
		// Advances 900 ms so the popup opens. It is then measured and laid out at 480 by 300 so
		// that its views have sizes for clicks.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		ViewGroup keyboard = (ViewGroup) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		keyboard.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		keyboard.layout(0, 0, 480, 300);
		return keyboard;
	}
}
