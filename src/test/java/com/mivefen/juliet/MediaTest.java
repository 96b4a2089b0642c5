package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.TextView;

import org.holoeverywhere.app.AlertDialog;

import com.actionbarsherlock.view.ActionMode;
import com.mivefen.juliet.activity.ImageActivity;
import com.mivefen.juliet.activity.LiveSketchActivity;
import com.mivefen.juliet.activity.MomentsActivity;
import com.mivefen.juliet.activity.SketchActivity;
import com.mivefen.juliet.activity.ThumbkissActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.camera.CameraActivity;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.media.VideoUploadIntentService;
import com.mivefen.juliet.fragment.TimelineFragment;

/** Media jobs: the app user on TimelineActivity, paired with a Partner over HTTP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaTest {
	static byte[] picture;
	private Partner partner;
	private TimelineActivity activity;
	private ServiceController<PollingService> service;

	private void open() throws Exception {
		TestServer.url();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		String id = Long.toString(System.nanoTime(), 36), me = "md" + id + "@x.io";
		partner = Partner.register("Pat", "mp" + id + "@x.io", "pw");
		Romeo romeo = Romeo.getInstance(RuntimeEnvironment.getApplication());
		assertTrue(romeo.register("Me", me, "pw", "female").didSucceed());
		assertTrue(romeo.pair(null, partner.email).didSucceed());
		partner.accept(me);
		assertTrue(romeo.user().didSucceed());
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.RED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		picture = out.toByteArray();
		activity = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		idle(2000);
	}

	private static void idle(long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	private static void until(String what, Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; !done.call(); idle(100)) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
		}
	}

	/** Clicks item n of the timeline's + menu; returns the activity it starts for a result. */
	private ShadowActivity.IntentForResult plusMenu(int n) throws Exception {
		activity.findViewById(R.id.plusButton).performClick();
		idle(300);
		ViewGroup menu = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0);
		menu.getChildAt(n).performClick();
		idle(300);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	/** The partner's media events, oldest first. */
	private JSONArray partnerMedia(int count) throws Exception {
		JSONArray all = partner.timeline(), media = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			if ("media".equals(all.getJSONObject(i).optString("eventType"))) {
				media.put(all.getJSONObject(i));
			}
		}
		return media.length() >= count ? media : null;
	}

	private CameraActivity camera(ShadowActivity.IntentForResult started) throws Exception {
		assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
		CameraActivity cam = Robolectric.buildActivity(CameraActivity.class, started.intent).setup().get();
		idle(500);
		return cam;
	}

	/** Clicks every filter of the preview's filter bar, ending on filter n; then confirms. */
	private void filterAndConfirm(CameraActivity cam, int n) throws Exception {
		final ViewGroup bar = (ViewGroup) cam.findViewById(R.id.bottomAdditionalBarContent);
		until("filters shown", () -> bar.getChildCount() == 6);
		for (int i = 5; i >= n; i--) {
			bar.getChildAt(i).performClick();
			idle(200);
		}
		cam.findViewById(R.id.buttonConfirm).performClick();
		idle(300);
	}

	private void returnResult(ShadowActivity.IntentForResult started, Activity from) {
		assertEquals(Activity.RESULT_OK, shadowOf(from).getResultCode());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(from).getResultIntent());
	}

	@Test
	public void photoFromCameraAndGalleryWithFiltersAndSecret() throws Exception {
		open();
		// camera: capture, Candlelight
		ShadowActivity.IntentForResult started = plusMenu(0);
		CameraActivity cam = camera(started);
		// the camera hardware's shot: the picture the test provides
		((Camera.PictureCallback) cam.getSupportFragmentManager().findFragmentById(android.R.id.content)).onPictureTaken(picture, null);
		filterAndConfirm(cam, 1);
		returnResult(started, cam);
		until("camera photo sent", () -> partnerMedia(1) != null);
		// gallery: a content URI, secret, Endless Love
		started = plusMenu(0);
		cam = camera(started);
		cam.findViewById(R.id.buttonGallery).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(cam).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
		Uri uri = Uri.parse("content://gallery.test/images/7");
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
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i + 2 == xy.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, xy[i], xy[i + 1], 0));
		}
	}

	private void sendSketch() throws Exception {
		ShadowActivity.IntentForResult started = plusMenu(3);
		assertEquals(SketchActivity.class.getName(), started.intent.getComponent().getClassName());
		SketchActivity sketch = Robolectric.buildActivity(SketchActivity.class, started.intent).setup().get();
		idle(300);
		drag(sketch.findViewById(R.id.canvas), 10, 10, 40, 30, 80, 60, 120, 90);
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
	public void momentsListThePhotoWhichOpensFullScreen() throws Exception {
		open();
		sendSketch();
		MomentsActivity moments = Robolectric.buildActivity(MomentsActivity.class).setup().get();
		final GridView grid = (GridView) moments.findViewById(R.id.media);
		until("moments listed", () -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		grid.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		grid.layout(0, 0, 320, 400);
		assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));
		Intent image = shadowOf(moments).getNextStartedActivity();
		assertEquals(ImageActivity.class.getName(), image.getComponent().getClassName());
		ImageActivity full = Robolectric.buildActivity(ImageActivity.class, image).setup().get();
		final ViewPager pager = (ViewPager) full.findViewById(R.id.viewPager);
		until("photo shown full screen", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);
		// save the selected moment through the multi-select action mode
		assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0));
		Object f = moments.getSupportFragmentManager().findFragmentById(R.id.moments_list_layout);
		ActionMode mode = (ActionMode) field(f, "mActionMode");
		((ActionMode.Callback) field(f, "mActionModeCallback")).onActionItemClicked(mode, mode.getMenu().findItem(R.id.moments_save));
		until("saved", () -> ShadowToast.getLatestToast() != null
			&& moments.getString(R.string.moments_saving_complete).equals(((TextView) ShadowToast.getLatestToast().getView()).getText().toString()));
	}

	@Test
	public void profilePhotoFromTheSideMenuCamera() throws Exception {
		open();
		assertTrue(partner.me().getJSONObject("other").optString("photo").isEmpty());
		((View) field(field(activity, "sideMenuFragment"), "avatarView")).performClick();
		cameraFromDialog();
		until("partner sees the photo", () -> !partner.me().getJSONObject("other").optString("photo").isEmpty());
	}

	/** Picks "camera" in the photo source dialog, takes the picture and returns it. */
	private void cameraFromDialog() throws Exception {
		idle(300);
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		idle(300);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		CameraActivity cam = camera(started);
		((Camera.PictureCallback) cam.getSupportFragmentManager().findFragmentById(android.R.id.content)).onPictureTaken(picture, null);
		filterAndConfirm(cam, 0);
		returnResult(started, cam);
	}

	@Test
	public void walletPhotoFromTheCamera() throws Exception {
		open();
		TimelineFragment timeline = (TimelineFragment) field(activity, "contentFragment");
		timeline.showWallet();
		idle(500);
		// the wallet's long press
		timeline.walletDidSelectWalletPhoto();
		cameraFromDialog();
		until("partner sees the wallet photo", () -> !partner.me().getJSONObject("other").optString("walletPhoto").isEmpty());
	}

	/** Opens the timeline with the live socket running; the partner listens on namespace ns. */
	private void live(String ns) throws Exception {
		open();
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(PollingService.class.getName())) {
				service = Robolectric.buildService(PollingService.class, i).create().startCommand(0, 1);
			}
		}
		partner.listen();
		partner.join(ns);
		idle(2000);
	}

	@Test
	public void liveSketchStrokesReachThePartnerAndTheSketchIsSent() throws Exception {
		live("livesketch");
		ShadowActivity.IntentForResult started = plusMenu(7);
		assertEquals(LiveSketchActivity.class.getName(), started.intent.getComponent().getClassName());
		LiveSketchActivity sketch = Robolectric.buildActivity(LiveSketchActivity.class, started.intent).setup().get();
		idle(300);
		partner.await("hello");
		drag(sketch.findViewById(R.id.canvas), 10, 10, 40, 30, 80, 60, 120, 90);
		idle(300);
		partner.await("\"data\"");
		shadowOf(sketch).clickMenuItem(R.id.send_item);
		returnResult(started, sketch);
		until("live sketch sent", () -> partnerMedia(1) != null);
	}

	@Test
	public void videoFromTheGalleryIsUploaded() throws Exception {
		open();
		ShadowActivity.IntentForResult started = plusMenu(6);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		File video = new File(activity.getFilesDir(), "clip.mp4");
		try (FileOutputStream out = new FileOutputStream(video)) {
			out.write(picture);
		}
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
		until("video sent", () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				if (i.getComponent().getClassName().equals(VideoUploadIntentService.class.getName())) {
					Robolectric.buildService(VideoUploadIntentService.class, i).create().startCommand(0, 1);
				}
			}
			return partnerMedia(1) != null;
		});
		assertEquals("video", partnerMedia(1).getJSONObject(0).getString("mediaType"));
	}

	@Test
	public void thumbkissTouchesReachThePartner() throws Exception {
		live("thumbkiss");
		activity.findViewById(R.id.plusButton).performClick();
		idle(300);
		((ViewGroup) ((ViewGroup) activity.findViewById(R.id.actionMenu)).getChildAt(0)).getChildAt(5).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThumbkissActivity.class.getName(), started.getComponent().getClassName());
		ThumbkissActivity kiss = Robolectric.buildActivity(ThumbkissActivity.class, started).setup().get();
		idle(300);
		partner.await("hello");
		drag(kiss.findViewById(R.id.thumbArea), 100, 100, 140, 160);
		assertTrue(partner.await("\"data\"").contains("\"type\":1"));
	}

	@After
	public void close() throws Exception {
		if (partner != null) {
			partner.close();
		}
		if (service != null) {
			service.destroy();
		}
	}

	private static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = (o instanceof TimelineActivity ? TimelineActivity.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void audioIsRecordedAndSent() throws Exception {
		open();
		assertEquals(null, plusMenu(1));
		until("audio input shown", () -> activity.findViewById(R.id.audioButton) != null);
		View record = activity.findViewById(R.id.audioButton);
		record.performClick();
		try (FileOutputStream out = new FileOutputStream(new File(activity.getExternalFilesDir(null), "newAudio"))) {
			out.write(picture);
		}
		idle(1200);
		record.performClick();
		activity.findViewById(R.id.audioSend).performClick();
		until("audio sent", () -> partnerMedia(1) != null);
		assertEquals("audio", partnerMedia(1).getJSONObject(0).getString("mediaType"));
	}
}
