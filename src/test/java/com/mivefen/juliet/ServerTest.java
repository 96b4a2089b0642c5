/*
 * Runs the app's client singleton Romeo, the PollingService and the stored User against a live
 * backend, with a Partner object acting as the second account over HTTP. setUp gives each test its
 * own address, and most tests begin with pair(), which registers both accounts and links them.
 * Each test then acts through Romeo and checks the result twice: in the app's local state (User,
 * Database, broadcasts) and in what the partner reads back from the server. Server-side effects
 * that arrive later are awaited with TestServer.until and a condition lambda.
 */
package com.mivefen.juliet;

import static com.mivefen.juliet.TestServer.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mivefen.juliet.core.Database;
import com.mivefen.juliet.core.PollingService;
import com.mivefen.juliet.core.Romeo;
import com.mivefen.juliet.core.model.TodoItem;
import com.mivefen.juliet.core.model.User;

/** The app's own client (Romeo, PollingService, User) against the replacement backend, with a Partner as the other side. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
	private Context app;
	private Romeo romeo;
	private String email;

	@Before
	public void setUp() throws Exception {
		// Called first in every test, before the Romeo singleton is fetched; its return value is
		// not kept.
		TestServer.url();
		app = RuntimeEnvironment.getApplication();
		romeo = Romeo.getInstance(app);
		// nanoTime makes the address differ on every run, so register creates a new account rather
		// than meeting one left by an earlier test.
		email = "ann" + System.nanoTime() + "@example.org";
	}

	/** Registers the app user, who invites a new partner; the partner accepts. */
	private Partner pair() throws Exception {
		// The partner exists before the app user registers, so the invite below can name it by
		// email.
		Partner partner = Partner.register("Bob", "bob" + System.nanoTime() + "@example.org", "pw2");
		assertTrue(romeo.register("Ann", email, "pw1", "female").didSucceed());
		assertTrue(romeo.pair(null, partner.email).didSucceed());
		// The invite lands in the partner's invitePool under the inviter's email; index 0 is
		// enough because the partner was just created.
		assertEquals(email, partner.me().getJSONArray("invitePool").getJSONObject(0).getString("userID"));
		partner.accept(email);
		assertEquals(200, partner.code);
		// Refreshes the local User from the server, so isPaired and other reflect the partner's
		// acceptance.
		assertTrue(romeo.user().didSucceed());
		User user = User.getInstance(app);
		assertTrue(user.isPaired());
		assertEquals(partner.email, user.other.userID);
		return partner;
	}

	@Test
	public void registerThenLoginRefusesAWrongPassword() throws Exception {
		assertTrue(romeo.register("Ann", email, "pw1", "female").didSucceed());
		assertTrue(User.getInstance(app).isLoggedIn());
		assertEquals(email, User.getInstance(app).userID);
		// A failed login must leave the stored session alone: the right password still works, and
		// userID is unchanged afterwards.
		assertFalse(romeo.login(email, "wrong").didSucceed());
		assertTrue(romeo.login(email, "pw1").didSucceed());
		assertEquals(email, User.getInstance(app).userID);
	}

	@Test
	public void pairedTextReachesThePartnerWhoAcks() throws Exception {
		Partner partner = pair();
		partner.listen();
		assertTrue(romeo.sendMessage("hello Bob").didSucceed());
		// Blocks until the partner's listener receives a payload containing that action field,
		// after which the text should be on its timeline.
		partner.await("\"action\":1");
		JSONArray timeline = partner.timeline();
		// The newest item is last, so the message just sent is read from the end of the array.
		JSONObject text = timeline.getJSONObject(timeline.length() - 1);
		assertEquals("hello Bob", text.getString("text"));
		assertEquals(email, text.getString("from"));
		partner.ack(text.getString("itemID"));
		// Pulling the timeline is what brings the ack into the local User as other.lastAck.
		romeo.timeline(false);
		assertEquals(text.getString("itemID"), User.getInstance(app).other.lastAck);
		partner.close();
	}

	@Test
	public void pollingServiceFetchesTheTimelineOnNotify() throws Exception {
		final Partner partner = pair();
		// A one-element array lets the anonymous receiver store the intent in a final local that
		// the test then polls.
		final Intent[] got = new Intent[1];
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getBooleanExtra(Romeo.EXTRA_HAS_NEW_MESSAGES, false)) {
					got[0] = intent;
				}
			}
		}, new IntentFilter(Romeo.ACTION_TIMELINE_UPDATED));
		// startCommand(0, 1) passes no flags and start id 1, as the system would for the first
		// start.
		ServiceController<PollingService> service = Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
		// The partner sees the app user go online only once the service is running; the text is
		// sent after that, so it is delivered to the running service.
		until(0, () -> partner.me().getJSONObject("other").optBoolean("isOnline"));
		final String id = partner.sendText("hi Ann").getString("itemID");
		until(0, () -> got[0] != null);
		assertEquals("hi Ann", Database.getInstance(app).getTimelineItem(id).text);
		service.destroy();
		// Destroying the service must flip the app user back to offline on the server.
		until(0, () -> !partner.me().getJSONObject("other").optBoolean("isOnline"));
	}

	@Test
	public void sharedRowIsCreatedUpdatedOverAConflictAndDeleted() throws Exception {
		Partner partner = pair();
		TodoItem todo = new TodoItem();
		todo.title = "milk";
		romeo.createDataItem(Romeo.SHARED_DATA, todo);
		assertNotNull(romeo.syncData(Romeo.SHARED_DATA));
		// The partner reads the row straight from the shared data endpoint to confirm the sync
		// uploaded it.
		JSONObject row = partner.data("shared", "GET", "/" + todo.id);
		assertTrue(row.toString(), row.getString("data").contains("milk"));
		// The PUT carries the row's current updated_at, so the partner's change to eggs is
		// accepted (code 200) and the app's copy is now stale.
		partner.data("shared", "PUT", "/" + todo.id, "data", row.getString("data").replace("milk", "eggs"),
			"updated_at", row.getString("updated_at"));
		assertEquals(200, partner.code);
		todo.title = "bread";
		// Updating with the stale copy conflicts: the server keeps eggs, and the local row is
		// replaced by the server's version rather than keeping bread.
		romeo.updateDataItem(Romeo.SHARED_DATA, todo);
		row = partner.data("shared", "GET", "/" + todo.id);
		assertTrue(row.toString(), row.getString("data").contains("eggs"));
		TodoItem local = (TodoItem) Database.getInstance(app).getDataItemById(Romeo.SHARED_DATA, todo.id);
		assertEquals("eggs", local.title);
		romeo.deleteDataItem(Romeo.SHARED_DATA, local);
		// Deletion is soft: the row can still be fetched, but is_deleted is true.
		assertTrue(partner.data("shared", "GET", "/" + todo.id).optBoolean("is_deleted"));
	}
}
