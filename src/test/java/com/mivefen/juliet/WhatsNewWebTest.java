/*
 * Robolectric tests for the timeline screen's side menu and help footer. Each test first calls
 * open(), which resets the listed instances through TestServer.clear, pairs with the app, builds
 * TimelineActivity and waits for the side menu's adapter. The first test follows the What's New
 * row into WhatsNewActivity and taps an item. It then checks the WebActivity extras and expects
 * the row badge and the side-menu badge count each to drop by one. The second test taps each
 * footer button and checks the web page's action bar title and the URL its WebView loaded.
 */
package com.mivefen.juliet;

import static com.mivefen.juliet.Screen.start;
import static com.mivefen.juliet.Screen.tap;
import static com.mivefen.juliet.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.mivefen.juliet.activity.TimelineActivity;
import com.mivefen.juliet.activity.WebActivity;
import com.mivefen.juliet.activity.WhatsNewActivity;
import com.mivefen.juliet.core.manager.BadgeManager;

/** What's new (badge, list, web page) and the help footer's web pages; the app user paired with a Partner. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewWebTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private TimelineActivity timeline;

	private void open() throws Exception {
		TestServer.clear("core.model.User:user", "core.Romeo:instance", "core.Preferences:instance", "core.Database:instance",
				"core.manager.StoreManager:instance", "core.manager.BadgeManager:instance", "core.manager.WhatsNewManager:instance");
		Partner.pairWithApp("wn");
		timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
		// The row helpers below read this adapter, so it has to exist before any test uses them.
		until(50, () -> menu().getExpandableListAdapter() != null);
	}

	private ExpandableListView menu() {
		return (ExpandableListView) timeline.findViewById(R.id.sideMenuListView);
	}

	/** The side menu's What's New row as the menu draws it now. */
	private View whatsNewRow() {
		// Group position 5 is taken to be the What's New row; the first test asserts this row's
		// title, so a reordered menu fails there rather than passing silently.
		return menu().getExpandableListAdapter().getGroupView(5, false, null, menu());
	}

	private String whatsNewBadge() {
		TextView badge = (TextView) whatsNewRow().findViewById(R.id.badge);
		// A hidden badge reads as an empty string, so the later check for no badge compares with
		// "".
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	@Test
	public void whatsNewListsItemsBadgesThemAndOpensTheirPage() throws Exception {
		open();
		until(50, () -> "1".equals(whatsNewBadge()));
		// The total is read once the badge shows 1, so after the item is opened the count must be
		// exactly one lower.
		int total = BadgeManager.getInstance(app).getBadgeCount(BadgeManager.BADGE_SIDE_MENU);
		assertEquals(app.getString(R.string.whats_new), ((TextView) whatsNewRow().findViewById(R.id.title)).getText().toString());
		whatsNewRow().performClick();
		final WhatsNewActivity news = start(WhatsNewActivity.class, shadowOf(timeline).getNextStartedActivity());
		until(50, () -> Screen.text(news).contains("Local server"));
		Intent page = tap(news, "Local server");
		// The expected extra is the test server's URL followed by a trailing slash.
		assertEquals(TestServer.url() + "/", page.getStringExtra(WebActivity.EXTRA_URL));
		assertEquals("Local server", page.getStringExtra(WebActivity.EXTRA_TITLE));
		until(50, () -> "".equals(whatsNewBadge()));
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
			// The three arrays are matched by index, and each button's tap must produce an intent
			// that starts a WebActivity.
			WebActivity web = start(WebActivity.class, tap(timeline, buttons[i]));
			assertEquals(app.getString(titles[i]), web.getSupportActionBar().getTitle().toString());
			assertEquals(pages[i], shadowOf((WebView) Screen.find(web.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		}
	}
}
