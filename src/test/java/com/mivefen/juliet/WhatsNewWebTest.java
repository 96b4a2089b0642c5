package com.mivefen.juliet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.activity.WebActivity;
import com.mivefen.juliet.activity.WhatsNewActivity;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.manager.BadgeManager;

/** Jobs 45 and 46: what's new (badge, list, web page) and the help footer's web pages; the app user paired with a Partner. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewWebTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TimelineActivity timeline;

	private void open() throws Exception {
		TestServer.url();
		String id = Long.toString(System.nanoTime(), 36), me = "wn" + id + "@x.io";
		Partner partner = Partner.register("Pat", "wp" + id + "@x.io", "pw");
		Romeo romeo = Romeo.getInstance(app);
		assertTrue(romeo.register("Me", me, "pw", "female").didSucceed());
		assertTrue(romeo.pair(null, partner.email).didSucceed());
		partner.accept(me);
		assertTrue(romeo.user().didSucceed());
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		until(() -> menu().getExpandableListAdapter() != null);
	}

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

	/** The list row or clickable view showing text, or the view with that id. */
	private static View row(Activity a, Object textOrId) {
		View v = textOrId instanceof Integer ? a.findViewById((Integer) textOrId) : find(a.getWindow().getDecorView(), (String) textOrId);
		assertNotNull(String.valueOf(textOrId), v);
		while (!v.isClickable() && !(v.getParent() instanceof ListView)) {
			v = (View) v.getParent();
		}
		return v;
	}

	private static Intent tap(Activity a, Object textOrId) {
		View v = row(a, textOrId);
		if (v.isClickable()) {
			v.performClick();
		} else {
			ListView list = (ListView) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private ExpandableListView menu() {
		return (ExpandableListView) timeline.findViewById(R.id.sideMenuListView);
	}

	/** The side menu's What's New row as the menu draws it now. */
	private View whatsNewRow() {
		return menu().getExpandableListAdapter().getGroupView(5, false, null, menu());
	}

	private String whatsNewBadge() {
		TextView badge = (TextView) whatsNewRow().findViewById(R.id.badge);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void whatsNewListsItemsBadgesThemAndOpensTheirPage() throws Exception {
		open();
		until(() -> "1".equals(whatsNewBadge()));
		int total = BadgeManager.getInstance(app).getBadgeCount(BadgeManager.BADGE_SIDE_MENU);
		assertEquals(app.getString(R.string.whats_new), ((TextView) whatsNewRow().findViewById(R.id.title)).getText().toString());
		whatsNewRow().performClick();
		final WhatsNewActivity news = start(WhatsNewActivity.class, shadowOf(timeline).getNextStartedActivity());
		until(() -> Screen.text(news).contains("Local server"));
		Intent page = tap(news, "Local server");
		assertEquals(TestServer.url() + "/", page.getStringExtra(WebActivity.EXTRA_URL));
		assertEquals("Local server", page.getStringExtra(WebActivity.EXTRA_TITLE));
		until(() -> "".equals(whatsNewBadge()));
		assertEquals(total - 1, BadgeManager.getInstance(app).getBadgeCount(BadgeManager.BADGE_SIDE_MENU));
	}

	@Test
	public void helpFooterOpensFaqPrivacyAndTerms() throws Exception {
		// the footer's opening animation never ends under a paused looper, so its buttons are pressed directly
		open();
		int[] buttons = {R.id.faqButton, R.id.privatePolicyButton, R.id.tosButton};
		String[] pages = {"http://app.example/help_app", "http://app.example/privacy_app", "http://app.example/tos"};
		int[] titles = {R.string.settings_faq, R.string.settings_privacy, R.string.settings_terms};
		for (int i = 0; i < 3; i++) {
			WebActivity web = start(WebActivity.class, tap(timeline, buttons[i]));
			assertEquals(app.getString(titles[i]), web.getSupportActionBar().getTitle().toString());
			assertEquals(pages[i], shadowOf(firstWebView(web.getWindow().getDecorView())).getLastLoadedUrl());
		}
	}

	private static WebView firstWebView(View v) {
		if (v instanceof WebView) {
			return (WebView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = firstWebView(((ViewGroup) v).getChildAt(i));
			if (w != null) {
				return w;
			}
		}
		return null;
	}
}
