package com.mivefen.juliet;

import static com.mivefen.juliet.Screen.start;
import static com.mivefen.juliet.Screen.tap;
import static com.mivefen.juliet.TestServer.idle;
import static com.mivefen.juliet.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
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

/** The sticker store: a free pack unlocked and downloaded, a paid pack left locked; the app user paired with a Partner. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TimelineActivity timeline;

	@Test
	public void freePackUnlocksAndDownloadsPaidPackStaysLocked() throws Exception {
		Partner partner = Partner.pairWithApp("so");
		// The shared item gives Romeo shared data to sync; the nanoTime suffix keeps its id from
		// repeating across runs.
		partner.data("shared", "POST", "", "id", "l" + System.nanoTime(), "type", "todo_list", "data", "{\"title\":\"Groceries\"}");
		final Romeo romeo = Romeo.getInstance(app);
		// Started by hand, since Robolectric only records the services an app starts and does not
		// run them.
		Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// Polls until Romeo reports one sync of shared data, failing after 30 s.
		until(50, () -> romeo.hasSyncedDataAtLeastOnce(Romeo.SHARED_DATA));
		idle(1000, 50);

		// the store, from the side menu: the manifest's packs with prices, and its banner
		final StoreActivity store = start(StoreActivity.class, tap(timeline, app.getString(R.string.store)));
		until(50, () -> Screen.text(store).contains("Smiles"));
		// The (?s) flag lets .* cross the newlines between views, so the packs must appear in this
		// order, each price or Free line right under its pack name.
		assertTrue(Screen.text(store), Screen.text(store).matches("(?s).*Hearts\nFree\nCritters\n0.99\nSmiles\nLike on Facebook\n.*"));
		// The marketing pager must hold exactly one banner page.
		assertEquals(1, ((ViewPager) store.findViewById(R.id.marketingPager)).getAdapter().getCount());

		// the free pack: claimed, unlocked by the server, downloaded and unzipped
		final StickerPackActivity hearts = start(StickerPackActivity.class, tap(store, "Hearts"));
		until(50, () -> Screen.text(hearts).contains(app.getString(R.string.sticker_pack_download)));
		// Tapping download shows a dialog at once, and its subtitle names the unlocked pack.
		tap(hearts, app.getString(R.string.sticker_pack_download));
		assertEquals(app.getString(R.string.sticker_pack_unlocked_subtitle, "Hearts"),
			((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.subtitle)).getText().toString());
		until(50, () -> Screen.text(hearts).contains(app.getString(R.string.sticker_pack_unlocked)));
		assertTrue(Screen.text(hearts).contains("Unlocked by Me"));
		// Pack 1 is unzipped into stickers/1. Only entries whose names are all digits are counted,
		// and there must be eight.
		assertEquals(8, new File(app.getFilesDir(), "stickers/1").list((d, n) -> n.matches("\\d+")).length);

		// the sticker keyboard shows the pack; its tabs open the pack and the store
		timeline.findViewById(R.id.stickerButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ViewGroup keyboard = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// Walks fixed child positions down the popup's view tree to the row of tabs, so any change
		// to the keyboard layout breaks this chain of casts.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) ((ViewGroup) ((ViewGroup) keyboard.getChildAt(1)).getChildAt(0)).getChildAt(0)).getChildAt(0);
		assertEquals(4, tabs.getChildCount());
		// By the checks that follow, tab 2 opens the Hearts pack (packId 1) on a long press, and
		// tab 0 opens the store on a click.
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
		until(50, () -> Screen.text(critters).contains(app.getString(R.string.sticker_pack_purchase)));
		tap(critters, app.getString(R.string.sticker_pack_purchase));
		// Two seconds of real time, with the clock stepping, let the purchase attempt and its
		// billing answer run.
		idle(2000, 50);
		assertTrue(Screen.text(critters).contains(app.getString(R.string.sticker_pack_purchase)));
		// After the refused purchase, the user record lists one in-app purchase item and two
		// unlock items.
		assertEquals(1, User.getInstance(app).inAppPurchaseItems.size());
		assertEquals(2, User.getInstance(app).unlockItems.size());
	}
}
