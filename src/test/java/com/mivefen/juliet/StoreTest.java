package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.mivefen.juliet.activity.StickerPackActivity;
import com.mivefen.juliet.activity.StoreActivity;
import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.model.User;

/** Job 43: the sticker store, a free pack unlocked and downloaded, a paid pack left locked; the app user paired with a Partner. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TimelineActivity timeline;

	private static void until(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 30000; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	private static Intent tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull(text, v);
		while (!v.isClickable() && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		if (!v.isClickable()) {
			ListView list = (ListView) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else {
			v.performClick();
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void freePackUnlocksAndDownloadsPaidPackStaysLocked() throws Exception {
		TestServer.url();
		String id = Long.toString(System.nanoTime(), 36), me = "so" + id + "@x.io";
		Partner partner = Partner.register("Pat", "sp" + id + "@x.io", "pw");
		final Romeo romeo = Romeo.getInstance(app);
		assertTrue(romeo.register("Me", me, "pw", "female").didSucceed());
		assertTrue(romeo.pair(null, partner.email).didSucceed());
		partner.accept(me);
		partner.data("shared", "POST", "", "id", "l" + id, "type", "todo_list", "data", "{\"title\":\"Groceries\"}");
		assertTrue(romeo.user().didSucceed());
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		until(() -> romeo.hasSyncedDataAtLeastOnce(Romeo.SHARED_DATA));
		for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}

		// the store, from the side menu: the manifest's packs with prices, and its banner
		final StoreActivity store = start(StoreActivity.class, tap(timeline, app.getString(R.string.store)));
		until(() -> Screen.text(store).contains("Smiles"));
		assertTrue(Screen.text(store), Screen.text(store).matches("(?s).*Hearts\nFree\nCritters\n0.99\nSmiles\nLike on Facebook\n.*"));
		assertEquals(1, ((ViewPager) store.findViewById(R.id.marketingPager)).getAdapter().getCount());

		// the free pack: claimed, unlocked by the server, downloaded and unzipped
		final StickerPackActivity hearts = start(StickerPackActivity.class, tap(store, "Hearts"));
		until(() -> Screen.text(hearts).contains(app.getString(R.string.sticker_pack_download)));
		tap(hearts, app.getString(R.string.sticker_pack_download));
		assertEquals(app.getString(R.string.sticker_pack_unlocked_subtitle, "Hearts"),
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.subtitle)).getText().toString());
		until(() -> Screen.text(hearts).contains(app.getString(R.string.sticker_pack_unlocked)));
		assertTrue(Screen.text(hearts).contains("Unlocked by Me"));
		assertEquals(8, new File(app.getFilesDir(), "stickers/1").list((d, n) -> n.matches("\\d+")).length);

		// the sticker keyboard shows the pack; its tabs open the pack and the store
		timeline.findViewById(R.id.stickerButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ViewGroup keyboard = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) keyboard.getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(3, tabs.getChildCount());
		tabs.getChildAt(2).performLongClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, start(StickerPackActivity.class, shadowOf(timeline).getNextStartedActivity()).getIntent().getIntExtra("packId", 0));
		timeline.findViewById(R.id.stickerButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		tabs.getChildAt(0).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(StoreActivity.class.getName(), shadowOf(timeline).getNextStartedActivity().getComponent().getClassName());

		// the paid pack: billing answers unpaid, so it stays locked
		final StickerPackActivity critters = start(StickerPackActivity.class, tap(store, "Critters"));
		until(() -> Screen.text(critters).contains(app.getString(R.string.sticker_pack_purchase)));
		tap(critters, app.getString(R.string.sticker_pack_purchase));
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		assertTrue(Screen.text(critters).contains(app.getString(R.string.sticker_pack_purchase)));
		assertEquals(1, User.getInstance(app).inAppPurchaseItems.size());
		assertEquals(1, User.getInstance(app).unlockItems.size());
	}
}
