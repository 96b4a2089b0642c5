/*
 * Drives the app end to end under Robolectric against a test server. Each test pairs the app user
 * with a Partner, opens TimelineActivity and works the UI to send or receive photos, sketches,
 * videos and audio, then checks the partner's timeline or profile. Helpers chain in a set order:
 * open() pairs if needed and builds the timeline, plusMenu() starts a screen for a result, the
 * child activity is built and driven, and returnResult() hands its result back. Waiting is
 * real-time polling in idle() and until(), with services() draining the services the app started.
 * The static picture bytes serve as the camera shot, the gallery stream and the contents of
 * written video and audio files.
 */
package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.holoeverywhere.app.AlertDialog;

import com.actionbarsherlock.view.ActionMode;
import com.mivefen.juliet.activity.ImageActivity;
import com.mivefen.juliet.activity.ImageSelectActivity;
import com.mivefen.juliet.activity.LiveSketchActivity;
import com.mivefen.juliet.activity.MomentsActivity;
import com.mivefen.juliet.activity.SketchActivity;
import com.mivefen.juliet.activity.ThumbkissActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.activity.VideoActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.camera.CameraView;
import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.JulietAudioManager;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.media.VideoUploadIntentService;
import com.mivefen.juliet.fragment.TimelineFragment;
import com.mivefen.juliet.view.SecretView;
import com.mivefen.juliet.view.ZoomImageView;

/** Media jobs: the app user on TimelineActivity, paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTest.CameraShot.class)
public class MediaTest {
	/**
	 * JPEG bytes built in pair(). The field is static so the CameraShot shadow, which Robolectric
	 * creates on its own, can return them from takePicture.
	 */
	static byte[] picture;
	/**
	 * Null until pair() runs. open() pairs only while it is still null, so a test can pair first,
	 * send media from the partner, and only then open the timeline.
	 */
	private Partner partner;
	private TimelineActivity activity;
	/**
	 * Kept so a test can pause, stop, start and resume the timeline, moving the app between
	 * background and foreground.
	 */
	private ActivityController<TimelineActivity> controller;
	/**
	 * The single PollingService controller reused across services() calls. When it is non-null,
	 * close() destroys the service and waits for its socket.
	 */
	private ServiceController<PollingService> service;

	/** Pairs the app user with a new Partner, then opens the timeline. */
	private void open() throws Exception {
		// Tests that need partner media before the timeline exists call pair() themselves; pairing
		// again here would replace that partner.
		if (partner == null) {
			pair();
		}
		controller = Robolectric.buildActivity(TimelineActivity.class).setup();
		activity = controller.get();
		// Marks the decor view visible, then runs the main looper for two seconds so startup work
		// and the first server replies can finish.
		activity.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		idle(2000);
	}

	private void pair() throws Exception {
		// The listed core singletons are passed to TestServer.clear before the partner pairs, so
		// this test starts from fresh app state.
		TestServer.url();
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance",
				"core.manager.StoreManager:instance", "core.manager.BadgeManager:instance", "core.manager.WhatsNewManager:instance");
		// Registers camera 0 so code that looks up camera info finds one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		partner = Partner.pairWithApp("md");
		// A 64 by 48 solid red bitmap, compressed as JPEG at quality 90.
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		picture = out.toByteArray();
	}

	/** Runs the services the app started: the live socket, downloads and the video upload. */
	@SuppressWarnings("unchecked")
	private void services() throws Exception {
		// Pops started-service intents until none is left and dispatches each by component class
		// name; intents for any other class are consumed and do nothing.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			String c = i.getComponent().getClassName();
			if (c.equals(PollingService.class.getName())) {
				// The first PollingService intent creates the service with start id 1. Later
				// intents reuse the same controller with start id 2, so the running service and
				// its socket persist instead of a second instance being built.
				service = service != null ? service.withIntent(i).startCommand(0, 2) : Robolectric.buildService(PollingService.class, i).create().startCommand(0, 1);
			} else if (c.equals(VideoUploadIntentService.class.getName())) {
				Robolectric.buildService(VideoUploadIntentService.class, i).create().startCommand(0, 1);
			} else if (c.endsWith("DownloadIntentService")) {
				// Any class whose name ends in DownloadIntentService is loaded by name, and its
				// intent is handled on this thread before the loop goes on.
				Robolectric.buildIntentService((Class<IntentService>) Class.forName(c), i).create().handleIntent();
			}
		}
	}

	/** The shown view with this id whose tag is the item's id (a timeline row's part). */
	private View row(int id, String itemId) {
		// Matches only shown views, so a hidden view with the same id and tag is skipped; callers
		// compare the result with null while polling.
		return Screen.find(activity.getWindow().getDecorView(), v -> v.getId() == id && itemId.equals(v.getTag()) && v.isShown());
	}

	private static void idle(long ms) throws InterruptedException {
		// Alternates 50 ms of main-looper time with 20 ms real sleeps until the wall-clock budget
		// runs out, giving background threads and the server real time to answer.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	private static void until(String what, Callable<Boolean> done) throws Exception {
		// Checks the condition first, then fails with "timed out: " plus what once 15 seconds of
		// wall clock have passed; between checks it idles 100 ms. An exception thrown by the
		// condition fails the test at once.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); idle(100)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	/** Clicks item n of the timeline's + menu; returns the activity it starts for a result. */
	private ShadowActivity.IntentForResult plusMenu(int n) throws Exception {
		// The action menu's first child holds the entries, so n indexes its children. The result
		// is null when the click opens a dialog or starts an activity without a result, as
		// videoSource and the audio test assert.
		activity.findViewById(R.id.plusButton).performClick();
		idle(300);
		ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0);
		menu.getChildAt(n).performClick();
		idle(300);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The partner's media events, oldest first. */
	private JSONArray partnerMedia(int count) throws Exception {
		// Keeps only events whose eventType is media, in the order the server returns them.
		JSONArray all = partner.timeline(), media = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if ("media".equals(all.getJSONObject(i).optString("eventType"))) {
				media.put(all.getJSONObject(i));
			}
		}
		// Returning null until at least count media events exist lets until() poll with
		// partnerMedia(n) != null. With one media event, for example, partnerMedia(2) is null and
		// partnerMedia(1) is a one-element array.
		return media.length() >= count ? media : null;
	}

	private CameraActivity camera(ShadowActivity.IntentForResult started) throws Exception {
		// Fails unless the started intent targets CameraActivity, then builds that activity from
		// the same intent so its extras reach it.
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		idle(500);
		return cam;
	}

	/** The platform shows the camera's surface, then the shutter is pressed. */
	private void shoot(CameraActivity cam) throws Exception {
		// The fake surface holder has no real surface. Calling each registered callback with
		// created and a 480 by 640 change is what lets the camera view start its preview.
		CameraView view = (CameraView) Screen.find(cam.getWindow().getDecorView(), v -> v instanceof CameraView);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			c.surfaceCreated(holder);
			c.surfaceChanged(holder, PixelFormat.OPAQUE, 480, 640);
		}
		// Reads the view's private isPreviewActive flag; the shutter is pressed only once it is
		// true and the looper has run 300 ms more.
		until("preview started", () -> (Boolean) field(view, "isPreviewActive"));
		idle(300);
		cam.findViewById(R.id.buttonPhoto).performClick();
	}

	/** The camera hardware: its shot is the picture the test provides. */
	@Implements(Camera.class)
	public static class CameraShot extends ShadowCamera {
		/**
		 * The Camera object being shadowed, passed back to the callback as the camera that took
		 * the picture.
		 */
		@RealObject
		private Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is invoked, at once, with the shared picture; the shutter and
			// raw callbacks are ignored.
			jpeg.onPictureTaken(picture, real);
		}
	}

	/** Clicks every filter of the preview's filter bar, ending on filter n; then confirms. */
	private void filterAndConfirm(CameraActivity cam, int n) throws Exception {
		final ViewGroup bar = (ViewGroup) cam.findViewById(R.id.bottomAdditionalBarContent);
		// Waits until the bar holds six filter entries, indices 0 to 5.
		until("filters shown", () -> bar.getChildCount() == 6);
		// Clicks from index 5 down to n, so the last click selects filter n: n = 5 clicks one
		// entry, n = 0 clicks all six, and n = 1 ends on the entry whose text the first test
		// checks for CL.
		for (int i = 5; i >= n; i--) {
			bar.getChildAt(i).performClick();
			idle(200);
		}
		cam.findViewById(R.id.buttonConfirm).performClick();
		idle(300);
	}

	private void returnResult(ShadowActivity.IntentForResult started, Activity from) {
		// The child must have finished with RESULT_OK. Its result intent is then delivered to the
		// timeline under the request of the original start.
		assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(from).getResultIntent());
	}

	@Test
	public void photoFromCameraAndGalleryWithFiltersAndSecret() throws Exception {
		open();
		// camera: capture, Candlelight
		ShadowActivity.IntentForResult started = plusMenu(0);
		CameraActivity cam = camera(started);
		shoot(cam);
		filterAndConfirm(cam, 1);
		returnResult(started, cam);
		// Waits for the first media event before the second shot, so the gallery photo is the
		// later event in partnerMedia order.
		until("camera photo sent", () -> partnerMedia(1) != null);
		// gallery: a content URI, secret, Endless Love
		started = plusMenu(0);
		cam = camera(started);
		cam.findViewById(R.id.buttonGallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(cam).getNextStartedActivityForResult();
		// The gallery button opens a chooser, which the test answers itself with a content URI.
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		Uri uri = Uri.parse("content://gallery.test/images/7");
		// The content resolver serves the shared JPEG for that URI, and the cursor reports a first
		// row whose integer columns all read 0.
		shadowOf(cam.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(picture));
		shadowOf(cam.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getInt(int column) {
				return 0;
			}

			@Override
			public void close() {
			}
		});
		shadowOf(cam).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
		idle(500);
		// The secret preview button is pressed, the destruct switch and threeLayout are clicked,
		// and the button is pressed again before the filters open; the partner's event then
		// carries secret 1.
		cam.findViewById(R.id.buttonSecretPhotoPreview).performClick();
		idle(400);
		cam.findViewById(R.id.destructSwitch).performClick();
		cam.findViewById(R.id.threeLayout).performClick();
		cam.findViewById(R.id.buttonSecretPhotoPreview).performClick();
		idle(400);
		cam.findViewById(R.id.buttonFilters).performClick();
		filterAndConfirm(cam, 5);
		returnResult(started, cam);
		until("gallery photo sent", () -> partnerMedia(2) != null);
		JSONArray media = partnerMedia(2);
		JSONObject first = media.getJSONObject(0), second = media.getJSONObject(1);
		// Only the first event's type is checked. The markers CL and EL in the texts tie the two
		// events to filters 1 and 5 in send order.
		assertEquals("image", first.getString("mediaType"));
		assertTrue(first.optString("text").contains("CL"));
		assertTrue(second.optString("text").contains("EL"));
		assertEquals(1, second.optInt("secret"));
		assertEquals(0, first.optInt("secret"));
		assertNotNull(second.optString("file", null));
	}

	private static void drag(View v, float... xy) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2) {
			// The values are x,y pairs: the first pair is a down, the last an up, and any between
			// are moves. With the eight values used here that is a down at 10,10, moves at 40,30
			// and 80,60, and an up at 120,90. A single pair sends only a down.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// Event times grow by 20 ms per point, since i steps by two.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
	}

	private void sendSketch() throws Exception {
		ShadowActivity.IntentForResult started = plusMenu(3);
		// Plus-menu item 3 must start SketchActivity for a result.
		assertEquals(SketchActivity.class.getName(), started.intent.getComponent().getClassName());
		SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, started.intent).setup().get();
		idle(300);
		drag(sketch.findViewById(R.id.canvas), 10, 10, 40, 30, 80, 60, 120, 90);
		// Sending goes through the menu item; the activity then finishes with a result that the
		// timeline turns into a media event.
		shadowOf(sketch).clickMenuItem(R.id.send_item);
		returnResult(started, sketch);
		until("sketch sent", () -> partnerMedia(1) != null);
	}

	@Test
	public void sketchIsDrawnAndSent() throws Exception {
		open();
		sendSketch();
		assertEquals("image", partnerMedia(1).getJSONObject(0).getString("mediaType"));
	}

	@Test
	public void momentsListAPhotoAndAVideoWhichOpenFullScreen() throws Exception {
		open();
		sendSketch();
		// The partner's video arrives after the sketch, so the moments list the sketch at index 0
		// and the video at index 1.
		String video = partnerVideo();
		// Each poll drains started services so the download runs; the video is ready once its .mp4
		// copy exists in the files directory.
		until("video downloaded", () -> {
			services();
			return new File(activity.getFilesDir(), video + ".mp4").exists();
		});
		MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class).setup().get();
		final GridView grid = (GridView) moments.findViewById(R.id.media);
		// the photo, then the video
		clickMoment(grid, 2, 1);
		Intent play = shadowOf(moments).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(video, play.getStringExtra("itemId"));
		// Index 0 is the sketch photo. It opens ImageActivity, whose pager must hold exactly one
		// page showing a ZoomImageView.
		assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));
		Intent image = shadowOf(moments).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		ImageActivity full = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		final ViewPager pager = (ViewPager) full.findViewById(R.id.viewPager);
		until("photo shown full screen", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1
			&& Screen.find(pager, v -> v instanceof ZoomImageView) != null);
		// a double tap zooms in
		View page = Screen.find(pager, v -> v instanceof ZoomImageView);
		float[] before = new float[9], after = new float[9];
		((ImageView) page).getImageMatrix().getValues(before);
		long t = SystemClock.uptimeMillis();
		// Down, up, down, up at the same point at t, t+60, t+120 and t+180 ms form a double tap;
		// the check then needs the horizontal scale to more than double.
		for (int i = 0; i < 4; i++) {
			page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 50, 50, 0));
		}
		((ImageView) page).getImageMatrix().getValues(after);
		assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 2);
		// save both through the multi-select action mode
		momentsAction(moments, grid, R.id.moments_save, 0, 1);
		// Saving is done once the latest toast shows the saving-complete string. Each of the two
		// folders under external storage must then hold exactly one file.
		until("saved", () -> ShadowToast.getLatestToast() != null
			&& moments.getString(R.string.moments_saving_complete).equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
		for (String folder : new String[] {"Photos", "Videos"}) {
			assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Couple/" + folder).list().length);
		}
		// share it: the action sheet's share button hands it to the sharing app
		PackageInfo app = new PackageInfo();
		app.packageName = "com.instagram.android";
		shadowOf(moments.getPackageManager()).installPackage(app);
		momentsAction(moments, grid, R.id.moments_share, 0);
		idle(300);
		moments.findViewById(R.id.instagramLayout).performClick();
		Intent share = shadowOf(moments).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
		idle(300);
		momentsAction(moments, grid, R.id.moments_delete, 0, 1);
		// Both moments must leave the grid, and the partner's timeline must hold two delete
		// events: two matches of the delete marker split its text into three pieces.
		until("deleted on both sides", () -> grid.getAdapter().getCount() == 0 && partner.timeline().toString().split("\"eventType\":\"delete\"").length == 3);
	}

	/** Waits for count moments, lays the grid out and clicks moment n. */
	private static void clickMoment(GridView grid, int count, int n) throws Exception {
		// Waits for exactly count items; any other count keeps waiting until the timeout.
		until("moments listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == count);
		// Measuring and laying out at 320 by 400 makes the grid create its child views; without
		// that, getChildAt(n) gives null for the click.
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 400);
		assertTrue(grid.performItemClick(grid.getChildAt(n), n, 0));
	}

	/** Selects the first of these moments by a long press and the others by a tap, then clicks the multi-select action. */
	private static void momentsAction(MomentsActivity moments, GridView grid, int action, int... selected) throws Exception {
		// The long press must be handled, which starts the multi-select mode; with a single
		// selected index no taps follow.
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(selected[0]), selected[0], 0));
		for (int i = 1; i < selected.length; i++) {
			grid.performItemClick(grid.getChildAt(selected[i]), selected[i], 0);
		}
		// The action mode and its callback are private fields of the fragment in
		// moments_list_layout. Calling onActionItemClicked with the menu item for action runs
		// save, share or delete on the current selection.
		Object f = moments.getSupportFragmentManager().findFragmentById(R.id.moments_list_layout);
		ActionMode mode = (ActionMode) field(f, "mActionMode");
		((ActionMode.Callback) field(f, "mActionModeCallback")).onActionItemClicked(mode, mode.getMenu().findItem(action));
	}

	@Test
	public void profilePhotoFromTheCameraAndFromMoments() throws Exception {
		open();
		sendSketch();
		// Starts empty, so the first round passes as soon as the partner sees any non-empty photo
		// value.
		String before = "";
		// Source 1, the camera, runs first; source 0 then picks from the moments, which hold the
		// sketch sent above.
		for (int source = 1; source >= 0; source--) {
			((View) field(field(activity, "sideMenuFragment"), "avatarView")).performClick();
			photoFromDialog(source);
			// seen is an effectively final copy for the lambda; before then moves to the new photo
			// so the next round waits for a change from it.
			String seen = before;
			until("partner sees the photo", () -> !partner.me().getJSONObject("other").optString("photo").equals(seen));
			before = partner.me().getJSONObject("other").optString("photo");
		}
	}

	/** Picks source 1 (camera: a shot) or 0 (moments: the first one) in the photo dialog, then confirms it. */
	private void photoFromDialog(int source) throws Exception {
		idle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, source, source);
		idle(300);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		if (source == 1) {
			CameraActivity cam = camera(started);
			shoot(cam);
			// Filter 0 is reached after clicking all six entries.
			filterAndConfirm(cam, 0);
			returnResult(started, cam);
			return;
		}
		// The moments source starts ImageSelectActivity. Picking its single moment starts
		// CameraActivity for editing; its result goes back to the select activity, which in turn
		// must finish with RESULT_OK for the timeline.
		assertEquals(ImageSelectActivity.class.getName(), started.intent.getComponent().getClassName());
		ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class, started.intent).setup().get();
		clickMoment((GridView) select.findViewById(R.id.media), 1, 0);
		ShadowActivity.IntentForResult edit = shadowOf(select).getNextStartedActivityForResult();
		CameraActivity cam = camera(edit);
		filterAndConfirm(cam, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(cam).getResultCode());
		shadowOf(select).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(cam).getResultIntent());
		returnResult(started, select);
	}

	@Test
	public void walletPhotoFromTheCameraAndFromMoments() throws Exception {
		open();
		sendSketch();
		// The timeline's contentFragment field holds the TimelineFragment. Its wallet is shown
		// once, and its long-press handler is called directly each round.
		TimelineFragment timeline = (TimelineFragment) field(activity, "contentFragment");
		timeline.showWallet();
		idle(500);
		String before = "";
		for (int source = 1; source >= 0; source--) {
			// the wallet's long press
			timeline.walletDidSelectWalletPhoto();
			photoFromDialog(source);
			String seen = before;
			until("partner sees the wallet photo", () -> !partner.me().getJSONObject("other").optString("walletPhoto").equals(seen));
			before = partner.me().getJSONObject("other").optString("walletPhoto");
		}
	}

	/** Opens the timeline with the live socket running; the partner listens on namespace ns. */
	private void live(String ns) throws Exception {
		// services() starts PollingService and its live socket before the partner listens and
		// joins namespace ns; two seconds of idling let both connect.
		open();
		services();
		partner.listen();
		partner.join(ns);
		idle(2000);
	}

	@Test
	public void liveSketchStrokesReachThePartnerAndTheSketchIsSent() throws Exception {
		live("livesketch");
		// Plus-menu item 7 must start LiveSketchActivity for a result.
		ShadowActivity.IntentForResult started = plusMenu(7);
		assertEquals(LiveSketchActivity.class.getName(), started.intent.getComponent().getClassName());
		LiveSketchActivity sketch = Robolectric.buildActivity(LiveSketchActivity.class, started.intent).setup().get();
		idle(300);
		// The partner first waits for a message containing hello, then for one containing "data"
		// after the local drag.
		partner.await("hello");
		drag(sketch.findViewById(R.id.canvas), 10, 10, 40, 30, 80, 60, 120, 90);
		idle(300);
		partner.await("\"data\"");
		// the partner's half-transparent stroke of four points is drawn once, not once per point
		View canvas = sketch.findViewById(R.id.canvas);
		// Each point is 24 zero bytes with little-endian floats x and 300 at offsets 8 and 12,
		// Base64-encoded; x runs 40, 80, 120, 160.
		JSONArray points = new JSONArray();
		for (int x = 40; x <= 160; x += 40) {
			points.put(android.util.Base64.encodeToString(java.nio.ByteBuffer.allocate(24).order(java.nio.ByteOrder.LITTLE_ENDIAN)
				.putFloat(8, x).putFloat(12, 300).array(), android.util.Base64.NO_WRAP));
		}
		// The segment JSON holds color [1,0,0,0.5], size 10 and the four points. It is UTF-8
		// encoded, Base64-encoded again under seg, and emitted as a data event in namespace
		// livesketch.
		byte[] seg = new JSONObject().put("c", new JSONArray("[1,0,0,0.5]")).put("s", 10).put("p", points).toString().getBytes("UTF-8");
		partner.emit("livesketch", "data", new JSONObject().put("seg", android.util.Base64.encodeToString(seg, android.util.Base64.NO_WRAP)).toString());
		// x = 100 lies between the points at 80 and 120, so the pixel is on the stroke. The point
		// is scaled by width/320 and height/356; a 640-wide canvas gives px = 200.
		int px = 100 * canvas.getWidth() / 320, py = 300 * canvas.getHeight() / 356;
		until("partner's stroke drawn", () -> Color.alpha(((Bitmap) field(canvas, "bitmap")).getPixel(px, py)) > 0);
		// An alpha of 0.5 is about 127 of 255, so a single drawing of the stroke lands within 2 of
		// it.
		assertEquals(127, Color.alpha(((Bitmap) field(canvas, "bitmap")).getPixel(px, py)), 2);
		shadowOf(sketch).clickMenuItem(R.id.send_item);
		returnResult(started, sketch);
		until("live sketch sent", () -> partnerMedia(1) != null);
	}

	@Test
	public void videoFromTheGalleryAndTheCameraIsUploaded() throws Exception {
		open();
		// The package manager reports a camera before the video dialog opens.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ShadowActivity.IntentForResult started = videoSource(0);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		// The gallery's pick is a file URI to clip.mp4, whose content is the JPEG bytes.
		File video = new File(activity.getFilesDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// the server answers the upload only once its progress notification shows
		synchronized (TestServer.server) {
			until("upload progress shown", () -> {
				services();
				Notification n = shadowOf(nm).getNotification(1);
				return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) == 100;
			});
		}
		until("video sent", () -> partnerMedia(1) != null);
		assertEquals("video", partnerMedia(1).getJSONObject(0).getString("mediaType"));
		// the camera app records into the file the intent names
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		started = videoSource(1);
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, started.intent.getAction());
		// The file named by the capture intent's EXTRA_OUTPUT is written directly, and the result
		// comes back with no data intent.
		try (FileOutputStream out = new FileOutputStream(((Uri) started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
		// Each poll runs services(), starting the upload service that the result triggers.
		until("camera video sent", () -> {
			services();
			return partnerMedia(2) != null;
		});
		assertEquals("video", partnerMedia(2).getJSONObject(1).getString("mediaType"));
	}

	/** The platform's media provider, which scans a file an intent hands on: the file keeps its own URI. */
	public static class MediaScanner extends TestProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			// Answers any method by returning arg's file URI as EXTRA_STREAM; method and extras
			// are ignored.
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
	}

	/** Picks source n of the + menu's video dialog (0 gallery, 1 camera); returns the activity it starts. */
	private ShadowActivity.IntentForResult videoSource(int n) throws Exception {
		// Plus-menu item 6 opens a dialog, so no activity is started for a result.
		assertEquals(null, plusMenu(6));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, n, n);
		idle(300);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void thumbkissTouchesReachThePartner() throws Exception {
		live("thumbkiss");
		// Plus-menu item 5 is opened by hand, because it starts ThumbkissActivity without a
		// result.
		activity.findViewById(R.id.plusButton).performClick();
		idle(300);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0)).getChildAt(5).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThumbkissActivity.class.getName(), started.getComponent().getClassName());
		ThumbkissActivity kiss = Robolectric.buildActivity(ThumbkissActivity.class, started).setup().get();
		idle(300);
		partner.await("hello");
		// One drag from 100,100 to 140,160: a down, then an up.
		drag(kiss.findViewById(R.id.thumbArea), 100, 100, 140, 160);
		// down and up go out on separate background tasks, so either may arrive first
		assertTrue(partner.await("\"type\":1").contains("\"data\""));
		// the partner's touch shows
		View thumb = kiss.findViewById(R.id.partnerThumb);
		// The partner's thumb stays hidden until the partner sends anything; a data event with
		// type 1 must make it visible.
		assertEquals(View.INVISIBLE, thumb.getVisibility());
		partner.emit("thumbkiss", "data", "{\"x\":160,\"y\":230,\"type\":1}");
		until("partner's thumb shown", () -> thumb.getVisibility() == View.VISIBLE);
	}

	@After
	public void close() throws Exception {
		// Runs after every test.
		if (partner != null) {
			partner.close();
		}
		if (service != null) {
			// Destroying the service starts the socket shutdown; the static pollingSocket field is
			// polled until it is null.
			service.destroy();
			// the socket closes in the background, before this test's application goes
			until("socket closed", () -> field(PollingService.class, "pollingSocket") == null);
		}
	}

	private static Object field(Object o, String name) throws Exception {
		// A Class argument reads a static field of that class, with a null receiver. A
		// TimelineActivity is looked up on TimelineActivity itself, and anything else on its
		// runtime class. getDeclaredField does not search superclasses, so the field must be
		// declared on exactly that class.
		java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o instanceof TimelineActivity ? TimelineActivity.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	@Test
	public void audioIsRecordedAndSent() throws Exception {
		open();
		// Plus-menu item 1 shows the audio input inside the timeline instead of starting an
		// activity.
		assertEquals(null, plusMenu(1));
		until("audio input shown", () -> activity.findViewById(R.id.audioButton) != null);
		View record = activity.findViewById(R.id.audioButton);
		record.performClick();
		// While recording, newAudio in the external files directory is filled with the shared
		// bytes. After 1.2 s the second click stops recording and audioSend sends it.
		try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "newAudio"))) {
			out.write(picture);
		}
		idle(1200);
		record.performClick();
		activity.findViewById(R.id.audioSend).performClick();
		until("audio sent", () -> partnerMedia(1) != null);
		assertEquals("audio", partnerMedia(1).getJSONObject(0).getString("mediaType"));
	}

	@Test
	public void secretPhotoFromThePartnerIsHeldToViewAndExpiresOnBothSides() throws Exception {
		pair();
		// The partner sends the photo first, marked secret with expires -1 in its secret metadata;
		// the timeline opens only afterwards.
		String id = partner.sendMedia(picture, "image/jpeg", "secret", "1", "secretMeta", "{\"expires\":-1}").getString("itemID");
		open();
		until("secret photo listed", () -> {
			services();
			return row(R.id.photoView, id) != null;
		});
		SecretView secret = (SecretView) field(field(activity, "contentFragment"), "secretView");
		View photo = row(R.id.photoView, id);
		long t = SystemClock.uptimeMillis();
		// A down at 5,5 holds the photo. The secret view must show while it is held and close on
		// the up 900 ms later.
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		until("secret shown while held", secret::isShowing);
		photo.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, 5, 5, 0));
		assertFalse(secret.isShowing());
		// Expiry must be recorded locally as secretExpirationState 1 and on the partner's media
		// event as an expired key.
		until("expired on both sides", () -> Database.getInstance(activity).getTimelineItem(id).secretExpirationState == 1
			&& partnerMedia(1).getJSONObject(0).has("expired"));
	}

	@Test
	public void audioFromThePartnerPlaysFromTheRowAndTheNotification() throws Exception {
		// Every media source reports a 3000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		pair();
		partner.listen();
		open();
		services();
		// the app is online, then in the background: the partner's audio arrives live, with its notification
		partner.await("\"action\":8");
		// Once the partner has a message with action 8, pausing and stopping the timeline puts the
		// app in the background.
		controller.pause().stop();
		idle(2500);
		// The audio is sent while the app is in the background; its download lands in the files
		// directory under the item id.
		String id = partner.sendMedia(picture, "audio/mp4", "mediaLength", "3").getString("itemID");
		File audio = new File(activity.getFilesDir(), id);
		until("audio downloaded", () -> {
			services();
			return audio.exists();
		});
		// Play, pause, play and stop are each driven through the notification's actions; stop ends
		// the manager's hold on the file.
		audioAction(R.string.audio_play);
		assertTrue(JulietAudioManager.isThisAudioBeingManaged(audio.getPath()) && JulietAudioManager.getCurrentMediaPlayer().isPlaying());
		audioAction(R.string.audio_pause);
		assertFalse(JulietAudioManager.getCurrentMediaPlayer().isPlaying());
		audioAction(R.string.audio_play);
		assertTrue(JulietAudioManager.getCurrentMediaPlayer().isPlaying());
		audioAction(R.string.audio_stop);
		assertFalse(JulietAudioManager.isThisAudioBeingManaged(audio.getPath()));
		// back in the app: the row's play button
		controller.start().resume();
		// Back in the foreground, this item's audioImage row must appear, and a click must start
		// playing the same file.
		until("audio listed", () -> {
			services();
			return row(R.id.audioImage, id) != null;
		});
		row(R.id.audioImage, id).performClick();
		idle(300);
		assertTrue(JulietAudioManager.isThisAudioBeingManaged(audio.getPath()) && JulietAudioManager.getCurrentMediaPlayer().isPlaying());
		// Resets the audio manager so its player does not carry into later tests.
		JulietAudioManager.reset();
	}

	/** Sends the audio notification's action with this title. */
	private void audioAction(int title) throws Exception {
		// Polls all posted notifications for an action whose title equals the string, sends its
		// pending intent once, and retries until one exists; notifications without actions are
		// skipped.
		String text = activity.getString(title);
		until("notification action " + text, () -> {
			for (Notification n : shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
					if (text.equals(a.title.toString())) {
						a.actionIntent.send();
						return true;
					}
				}
			}
			return false;
		});
		idle(300);
	}

	/** The partner sends a video; the platform's decoder knows its size, length and middle frame. */
	private String partnerVideo() throws Exception {
		// The video is sent with length 2. Its metadata is keyed by the path of the app's copy in
		// the external files directory, since the shadow answers only for registered paths.
		String id = partner.sendMedia(picture, "video/mp4", "mediaLength", "2").getString("itemID");
		String copy = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + File.separator + id;
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		// The frame sits at 1,000,000 µs, which is 1 s and the middle of the 2000 ms duration; its
		// size matches the 64 by 48 picture.
		ShadowMediaMetadataRetriever.addFrame(copy, 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return id;
	}

	@Test
	public void receivedVideoOpensFullScreenAndPlays() throws Exception {
		pair();
		String id = partnerVideo();
		open();
		until("video downloaded", () -> {
			services();
			// Both the .mp4 in the files directory and the shown row must exist before the click.
			return new File(activity.getFilesDir(), id + ".mp4").exists() && row(R.id.photoView, id) != null;
		});
		row(R.id.photoView, id).performClick();
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), play.getComponent().getClassName());
		VideoActivity full = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
		// The player window must carry FLAG_FULLSCREEN, and its VideoView must reach the started
		// state with a URI ending in the item's .mp4.
		assertTrue((full.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ShadowVideoView video = shadowOf((VideoView) full.findViewById(R.id.videoView));
		until("video plays", () -> video.getCurrentVideoState() == ShadowVideoView.START);
		assertTrue(video.getVideoURIString().endsWith(id + ".mp4"));
	}
}
