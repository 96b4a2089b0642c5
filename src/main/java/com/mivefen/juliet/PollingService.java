/*
 * Keeps one Socket.IO connection open in a long-running service and, when the server pushes
 * events, pulls timeline pages, user data and generic data through Romeo on worker threads.
 * Results are written to JulietDBAdapter and announced to the rest of the app by local broadcasts.
 * onStartCommand connects and, for a paired user, starts the backward and forward timeline syncs.
 * Socket callbacks pass "notify" payloads to handleAction, which dispatches on an action number.
 * Disconnects go to restartPolling, which reconnects after a random pause. Instance flags for
 * in-progress work, backlogs and stopRequested coordinate the threads; onDestroy sets
 * stopRequested so callbacks disconnect instead of reconnecting.
 */
package com.mivefen.juliet;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.jalberix.socket.io.IOSocket;
import com.jalberix.socket.io.MessageCallback;
import com.mivefen.juliet.media.MediaHelper;
import com.mivefen.juliet.model.TimelineItem;
import com.mivefen.juliet.model.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {

	public static final String TAG = "PollingService";

	/**
	 * Assigned in onCreate and returned by getInstance; the static helpers such as sendLiveStatus
	 * use it as their Context, so they need the service to have been created first.
	 */
	private static PollingService pollingService = null;

	/**
	 * Shared by every caller; created in startPolling and cleared by restartPolling and onDestroy
	 * under pollingHandle, while sendMessage only reads it after checking for null and
	 * isConnected.
	 */
	private static IOSocket pollingSocket = null;
	private static Object pollingHandle = new Object();
	/**
	 * Counts restarts since the last reauthentication; when restartPolling pushes it past two it
	 * calls romeo.authenticate and resets it to zero.
	 */
	public static int restartCount = 0;
	/**
	 * Reentry guard for restartPolling: a second call while one is still sleeping or reconnecting
	 * only logs and returns.
	 */
	public static boolean restartPollingInProgress = false;

	private LocalBroadcastManager localBroadcastManager;

	private Romeo romeo = null;
	private JulietDBAdapter db = null;

	/**
	 * Set in onDestroy; socket callbacks then disconnect rather than restart, and startPolling
	 * refuses to open a new socket.
	 */
	private boolean stopRequested = false;

	/**
	 * Set when updateUser is called while a UserUpdateTask is still running; that task then
	 * schedules one follow-up update 100 ms after its fetch, so several requests collapse into a
	 * single extra run.
	 */
	private boolean userUpdateBacklog = false;
	private UserUpdateTask userUpdate = null;

	/**
	 * Each is replaced by a fresh thread in the matching *Internal method, and that thread is
	 * started only after a Handler delay; the update methods therefore treat state NEW as not
	 * running.
	 */
	private ForwardTimelineThread forwardThread = null;
	private BackwardTimelineThread backwardThread = null;
	
	/**
	 * These stay true across a whole chain of paged requests, unlike thread state, which only
	 * covers one page. A thread constructor sets its flag, and it is cleared when the last page
	 * has no "more", when the user is no longer paired or logged in at start time, or in
	 * onDestroy.
	 */
	private boolean backwardTimelineRequestInProgress = false;
	private boolean forwardTimelineRequestInProgress = false;

	private long startBackwardRequest = 0;
	
	/**
	 * A Handler built with no arguments binds to the Looper of the constructing thread, which for
	 * a Service is the main thread, so delayed timeline starts and backlog reruns are posted
	 * there.
	 */
	private final Handler timelineLoadingHandler = new Handler();
	private final Handler userUpdateHandler = new Handler();

	private boolean genericDataBacklog = false;
	private GenericDataThread genericDataThread = null;
	private final Handler genericDataHandler = new Handler();
	
	/**
	 * Largest item ID (string order) seen in any forward response, deleted items included; the
	 * next forward request starts here instead of at the database's last stored item.
	 */
	private String lastForwardTimelineRequestItemID = null;

	/**
	 * Pages older items into the database, starting before the first stored item, and chains
	 * itself with a 500 ms gap while the server reports more.
	 */
	private class BackwardTimelineThread extends Thread {
		boolean hasMore = false;
		boolean received = false;

		int numItemsBefore = 0;

		public BackwardTimelineThread() {
			// Set at construction, before the delayed start, so updateTimelineBackwards rejects
			// overlapping requests while the start is still pending.
			backwardTimelineRequestInProgress = true;
		}

		@Override
		public void run() {
			ArrayList<String> toBeDownloaded = new ArrayList<String>();

			String lastItemID = db.getFirstItemId();
			numItemsBefore = db.getTimelineCount();

			// Display loading message
			TimerTask updatingNotificationTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction("com.mivefen.juliet.ui_updates");
					intent.putExtra("action", 5001);
					localBroadcastManager.sendBroadcast(intent);
				}
			};
			Timer updatingNotificationTimer = new Timer();
			updatingNotificationTimer.schedule(updatingNotificationTask, 1000);

			// make the first request smaller.
			int queryLimit;
			// Examples: an empty database gives 50, 1500 stored items give 800, and 300 stored
			// items give 400.
			if (numItemsBefore == 0)
				queryLimit = 50;
			else if (numItemsBefore > 1000)
				queryLimit = 800;
			else
				queryLimit = 400;

			// Blocks this worker thread until Romeo returns; the backward thread passes false
			// where the forward thread passes true.
			JSONObject result = romeo
					.timeline(lastItemID, false, queryLimit);

			User user = User.GetInstance(pollingService);

			if (result != null && user.isLoggedIn() && result.has("otherLastAck")) {
				try {
					String otherLastAck = result.getString("otherLastAck");

					User other = user.getOther();

					if (other != null) {
						String currentOtherLastAck = other.getLastAck();
						other.setLastAck(otherLastAck);

						otherLastAck.compareTo(currentOtherLastAck);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// received is set only when "result" parses; later it decides whether the backwardDone
			// preference may be stored.
			if (result != null && user.isLoggedIn() && result.has("result")) {
				JSONObject object = null;
				try {
					object = result.getJSONObject("result");
					received = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (object != null) {
					if (object.has("more")) {
						try {
							hasMore = object.getBoolean("more");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (object.has("timeline")) {
						try {
							JSONArray latestItems = object
									.getJSONArray("timeline");

							Trace.d(TAG, "The latest items are " + latestItems);

							if (latestItems != null) {

								String lastOtherAck = null;

								ArrayList<String> toBeDeleted = new ArrayList<String>();

								// The loop below closes and reopens the transaction whenever i is
								// a multiple of 100. For 250 items the groups are {0}, {1–100},
								// {101–200}, and finally {201–249}, which is closed by the
								// endTransaction after the deletes.
								db.beginTransaction();

								for (int i = 0; i < latestItems.length(); i++) {
									try {
										JSONObject timelineItem = latestItems
												.getJSONObject(i);
										TimelineItem item = TimelineItem
												.getItemFromObject(timelineItem);

										// Items carrying a "deleted" key are only stored; they
										// skip the event-type handling, download queueing and
										// notification tag update.
										if (timelineItem.has("deleted")) {
											db.insertItem(item);
										} else {
											// The delete event itself is stored, and its text is
											// queued as the ID to remove. Removal waits until
											// after the loop, so a target that appears later in
											// the same page is already stored when the delete
											// runs.
											if (item.getEventType()
													.equalsIgnoreCase("delete")) {
												db.insertItem(item);
												toBeDeleted.add(item.getText());
											} else if (item.getEventType()
													.equalsIgnoreCase("expire")) {
												db.insertItem(item);
												// Update the item in the db with the state 
												db.updateSecretExpirationState(
														1, item.getText());
											} else {
												db.insertItem(item);
											}

											// Downloads are queued here and started only after the
											// completion broadcasts and the hasMore decision
											// below.
											if (item.getEventType()
													.equalsIgnoreCase("media")
													|| item.getEventType()
															.equalsIgnoreCase(
																	"location")) {
												toBeDownloaded.add(item.getItemID());
											}

											// Update last other ack
											if (lastOtherAck == null
													|| lastOtherAck
															.compareTo(item
																	.getItemID()) < 0) {
												lastOtherAck = item.getItemID();
											}

											// Called for every non-deleted item in array order, so
											// the last such item in the page sets the final tag.
											JulietNotificationManager
													.updateNotificationLastTag(
															getApplicationContext(),
															item.getItemID());
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}

									if (i % 100 == 0) {
										db.endTransaction();
										db.beginTransaction();
									}
								}

								for (int i = 0; i < toBeDeleted.size(); i++)
									db.deleteItem(toBeDeleted.get(i));

								db.endTransaction();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Remove the loading message
			updatingNotificationTimer.cancel();
			// Both broadcasts are sent after every backward attempt, whether or not the request
			// returned data.
			Intent intent = new Intent();
			intent.setAction("com.mivefen.juliet.ui_updates");
			intent.putExtra("action", 5002);
			localBroadcastManager.sendBroadcast(intent);
			Intent updateIntent = new Intent();
			updateIntent.setAction("com.mivefen.juliet.timeline_updates");
			updateIntent.putExtra("action", 3001);
			localBroadcastManager.sendBroadcast(updateIntent);

			// With more pages the flag stays true and the next page starts 500 ms later. Otherwise
			// backwardDone is stored only if a result arrived, so a failed request leaves backward
			// sync eligible to run again.
			if (hasMore) {
				updateTimelineBackwardsInternal(500);
			} else {
				if (received)
					Preferences.getInstance(getInstance()).setBoolean(
							"backwardDone", true);
				backwardTimelineRequestInProgress = false;

				long endBackwardRequest = System.currentTimeMillis();
				Trace.d(TAG, "Total time to download all the messages. "
						+ (endBackwardRequest - startBackwardRequest));
			}

			// MUST CALL THIS AFTER THE ABOVE
			for (int i = 0; i < toBeDownloaded.size(); i++) {
				MediaHelper.downloadTimelineItem(getApplicationContext(),
						toBeDownloaded.get(i), false, false);
			}

		}
	}

	/**
	 * Pulls items newer than the forward cursor. It stores them, raises notifications for items
	 * from the other user, and broadcasts only when something changed. It chains itself after 1000
	 * ms while the server reports more.
	 */
	private class ForwardTimelineThread extends Thread {

		boolean newAdditions = false;
		boolean newDeletions = false;
		boolean refreshTimeline = false;

		boolean hasMore = false;

		public ForwardTimelineThread() {
			forwardTimelineRequestInProgress = true;
		}

		@Override
		public void run() {

			// The in-memory cursor takes priority over the database, so items that were never
			// stored, such as deleted ones, still move the next request forward.
			String lastItemID = null;
			
			if(lastForwardTimelineRequestItemID != null){
				// Take the ID of the last request
				lastItemID = lastForwardTimelineRequestItemID;
			} else{
				lastItemID = db.getLastItemId();
			}
			
			// With an empty database and no cursor there is nothing to start from, so the flag is
			// cleared and no request is made; backward sync fills the database first.
			if (lastItemID == null) {
				forwardTimelineRequestInProgress = false;
				return;
			}
			
			// Display loading message
			TimerTask updatingNotificationTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction("com.mivefen.juliet.ui_updates");
					intent.putExtra("action", 5001);
					localBroadcastManager.sendBroadcast(intent);
				}
			};
			Timer updatingNotificationTimer = new Timer();
			updatingNotificationTimer.schedule(updatingNotificationTask, 1000);

			JSONObject result = romeo.timeline(lastItemID, true, 400);
						
			if (result != null && result.has("otherLastAck")) {
				try {
					String otherLastAck = result.getString("otherLastAck");

					User user = User.GetInstance(pollingService);
					User other = user.getOther();

					if (other != null) {
						String currentOtherLastAck = other.getLastAck();
						other.setLastAck(otherLastAck);

						// Any change in the partner's acknowledged ID, forward or back, forces a
						// refresh broadcast even when no items arrived.
						if (otherLastAck.compareTo(currentOtherLastAck) != 0) {
							refreshTimeline = true;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (result != null && result.has("result")) {

				JSONObject object = null;
				try {
					object = result.getJSONObject("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (object != null) {
					try {
						Trace.d(TAG, object.getJSONArray("timeline").length()
								+ ", " + object.getBoolean("more"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if (object != null) {
					if (object.has("more")) {
						try {
							hasMore = object.getBoolean("more");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					if (object.has("timeline")) {
						try {
							JSONArray latestItems = object
									.getJSONArray("timeline");

							Trace.d(TAG, "The latest items are " + latestItems);

							if (latestItems != null) {

								ArrayList<String> toBeDownloaded = new ArrayList<String>();

								String lastOtherAck = null;

								newAdditions = false;

								ArrayList<String> toBeDeleted = new ArrayList<String>();

								// Walks the array from its last element to its first, the opposite
								// order to the backward thread.
								for (int i = latestItems.length() - 1; i >= 0; i--) {
									try {
										JSONObject timelineItem = latestItems
												.getJSONObject(i);

										Trace.d(TAG, "Object is "
												+ timelineItem);

										TimelineItem item = TimelineItem
												.getItemFromObject(timelineItem);

										if (!timelineItem.has("deleted")) {
											if (item.getEventType()
													.equalsIgnoreCase("delete")) {
												db.insertItem(item);
												toBeDeleted.add(item.getText());
											}
											// also update the secret
											else if (item.getEventType()
													.equalsIgnoreCase("expire")) {
												// The target named by the event's text gets
												// expiration state 1 and the event's expired value.
												// refreshTimeline is set even when the target is not
												// stored.
												db.insertItem(item);
												// Update the item in the db with the state 
												TimelineItem existingItem = db.getItem(item.getText());
												if(existingItem != null){
													existingItem.setSecretExpirationState(1);
													existingItem.setExpired(item.getExpired());
													db.updateItem(null, existingItem);
												}
												refreshTimeline = true;
											} else {
												// newAdditions accumulates across the loop, and pair
												// events never set it. Once any earlier item has
												// been inserted, later items from the other user
												// reach showNotificationIfNeeded even if their own
												// insert returned false.
												boolean inserted = db
														.insertItem(item);

												if (!item.getEventType()
														.equalsIgnoreCase("pair"))
													// Don't trigger an update if
													// newAdditions is false
													newAdditions |= inserted;

												// Create notification only if
												// required.
												User user = User
														.GetInstance(pollingService);
												if (newAdditions
														&& item.getFrom() != null
														&& !item.getFrom()
																.equalsIgnoreCase(
																		user.getUserID())) {
													JulietNotificationManager
															.showNotificationIfNeeded(
																	getApplicationContext(),
																	item);
												}
											}

											if (item.getEventType()
													.equalsIgnoreCase("media")
													|| item.getEventType()
															.equalsIgnoreCase(
																	"location")) {
												toBeDownloaded.add(item.getItemID());
											}

											// Update last other ack
											if (lastOtherAck == null
													|| lastOtherAck
															.compareTo(item
																	.getItemID()) < 0) {
												lastOtherAck = item.getItemID();
											}
										}

										// IDs are compared as strings; the largest one seen,
										// deleted items included, becomes the next request's
										// starting point.
										String itemId = item.getItemID();
										
										// update last request for forward timeline
										if(lastForwardTimelineRequestItemID == null || itemId.compareTo(lastForwardTimelineRequestItemID) > 0){
											lastForwardTimelineRequestItemID = itemId;
										}									
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								// Deletions run after all inserts, and newDeletions records
								// whether any deleteItem call reported a removal.
								for (int i = 0; i < toBeDeleted.size(); i++) {
									newDeletions |= db.deleteItem(toBeDeleted
											.get(i));
								}

								// MUST CALL THIS AFTER THE ABOVE
								for (int i = 0; i < toBeDownloaded.size(); i++) {
									MediaHelper
											.downloadTimelineItem(
													getApplicationContext(),
													toBeDownloaded.get(i),
													true, false);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// Unlike the backward thread, this sends 3001 only when something changed, with the
			// three flags as boolean extras.
			if (newAdditions || newDeletions || refreshTimeline) {
				Intent intent = new Intent();
				intent.setAction("com.mivefen.juliet.timeline_updates");
				intent.putExtra("action", 3001);
				intent.putExtra("additions", newAdditions);
				intent.putExtra("deletions", newDeletions);
				intent.putExtra("refresh", refreshTimeline);
				localBroadcastManager.sendBroadcast(intent);
			}

			updatingNotificationTimer.cancel();
			Intent intent = new Intent();
			intent.setAction("com.mivefen.juliet.ui_updates");
			intent.putExtra("action", 5002);
			localBroadcastManager.sendBroadcast(intent);

			// MUST CALL THE BELOW AFTER
			if (hasMore) {
				updateTimelineForwardsInternal(1000);
			} else {
				forwardTimelineRequestInProgress = false;
			}

		}
	}

	/**
	 * Syncs "userData" and then "sharedData". If another request arrived meanwhile, it clears the
	 * backlog and asks for one more run 100 ms later on the handler's thread.
	 */
	private class GenericDataThread extends Thread {

		@Override
		public void run() {
			romeo.syncData("userData");
			romeo.syncData("sharedData");
			if (genericDataBacklog) {
				genericDataHandler.postDelayed(new Runnable() {
					public void run() {
						genericDataBacklog = false;
						updateGenericData();
					}
				}, 100);
			}
		}

	}

	/**
	 * User update task. Reads the user from the romeo service.
	 * */
	private class UserUpdateTask extends Thread {

		@Override
		public void run() {
			romeo.user();
			if (userUpdateBacklog) {
				userUpdateHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						userUpdateBacklog = false;
						updateUser();
					}
				}, 100);
			}
		}
	}

	/**
	 * Android creates services through a public no-argument constructor; all setup happens in
	 * onCreate.
	 */
	public PollingService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
		romeo = Romeo.getInstance(this);
		pollingService = this;

		db = JulietDBAdapter.GetInstance(getApplicationContext());

		localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());

		backwardTimelineRequestInProgress = false;
		forwardTimelineRequestInProgress = false;

		stopRequested = false;
	}

	public static PollingService getInstance() {
		return pollingService;
	}

	/**
	 * stopRequested is set first, so socket callbacks that fire during teardown disconnect instead
	 * of scheduling a restart. The socket itself is closed on a low-priority background task, and
	 * null is checked again under the lock because restartPolling may already have cleared it.
	 */
	@Override
	public void onDestroy() {
		Trace.d(TAG, "Destroying the socket.");
		stopRequested = true;

		backwardTimelineRequestInProgress = false;
		forwardTimelineRequestInProgress = false;

		if (userUpdate != null && userUpdate.getState() != Thread.State.TERMINATED)
			userUpdate.interrupt();

		if (forwardThread != null
				&& forwardThread.getState() != Thread.State.TERMINATED)
			forwardThread.interrupt();

		if (backwardThread != null
				&& backwardThread.getState() != Thread.State.TERMINATED)
			backwardThread.interrupt();

		if (pollingSocket != null) {

			GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {

				@Override
				public void run() {

					synchronized (pollingHandle) {
						if (pollingSocket != null) {
							pollingSocket.disconnect();
							pollingSocket = null;
						}
					}
				}
			});
		}

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Resends the own current status without a "music" key.
	 */
	public static void clearMusicFromLiveStatus() {
		try {
			int status = User.GetInstance(PollingService.getInstance())
					.getStatus();
			JSONObject data = new JSONObject();
			data.put("status", status);

			sendMessage("liveStatus", data, "poll");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}	
	
	public static void sendLiveStatusWithMusic(JSONObject music) {
		try {
			int status = User.GetInstance(PollingService.getInstance())
					.getStatus();
			JSONObject data = new JSONObject();
			data.put("status", status);
			data.put("music", music);

			sendMessage("liveStatus", data, "poll");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the two music variants, this also stores the new status on the own User before
	 * sending. All three send on the "poll" namespace through sendMessage.
	 */
	public static void sendLiveStatus(int status) {
		PollingService service = PollingService.getInstance();
		User me = User.GetInstance(service);
		if (me != null) {
			me.setStatus(status);
		}

		try {

			JSONObject data = new JSONObject();
			data.put("status", status);

			sendMessage("liveStatus", data, "poll");
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The emit runs on a high-priority background task. If the socket is missing or not connected
	 * when that task runs, the message is dropped, not queued.
	 */
	public static void sendMessage(String event, JSONObject data,
			String namespace) {

		final String finalEvent = event;
		final JSONObject finalData = data;
		final String finalNamespace = namespace;

		GrandCentralDispatch.dispatchAsyncHighPriority(new Runnable() {

			@Override
			public void run() {
				if (pollingSocket != null && pollingSocket.isConnected()) {
					try {
						pollingSocket.emit(finalEvent, finalData,
								finalNamespace, null);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		startPolling();

		if (User.GetInstance(getApplicationContext()).isPaired()) {
			updateTimelineBackwards();
			updateTimelineForwards();
		}

		return Service.START_STICKY;
	}

	/**
	 * Applies a pushed status to the other user: 6 shows the thumbkiss notification, 7 the live
	 * sketch notification, and any other value clears live notifications. Music is stored only
	 * when it is a JSONObject. The status broadcast is sent even when there is no other user.
	 */
	private void updateUserStatus(int action, int status, Object music) {
		User user = User.GetInstance(getApplicationContext());
		User other = user.getOther();
		if (other != null) {
			other.setStatus(status);
			
			if (status == 6)
				JulietNotificationManager
						.showThumbkissNotification(getApplicationContext());
			else if (status == 7)
				JulietNotificationManager
						.showLiveSketchNotification(getApplicationContext());
			else
				JulietNotificationManager
						.clearLiveNotifications(getApplicationContext());

			if (music instanceof JSONObject)
				other.setMusicStatus(music.toString());
		}

		Intent intent = new Intent();
		intent.setAction("com.mivefen.juliet.status_updates");
		intent.putExtra("action", action);
		intent.putExtra("status", status);

		if (music != null && music instanceof JSONObject)
			intent.putExtra("music", music.toString());

		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * At most one UserUpdateTask runs at a time; a call during a run sets the backlog flag instead
	 * of starting a second thread.
	 */
	public void updateUser() {
		Trace.d(TAG,
				"Get user update " + userUpdate
						+ ", "
						+ ((userUpdate == null) ? "" : userUpdate.getState()));
		if (userUpdate != null && userUpdate.getState() != Thread.State.TERMINATED) {
			userUpdateBacklog = true;
			Trace.d(TAG, "User update already in progress.");
		} else {
			userUpdate = new UserUpdateTask();
			userUpdate.start();
		}
	}

	public void updateGenericData() {
		Trace.v(null, "Generic data thread state: " + ((genericDataThread != null) ? genericDataThread.getState() : null));
		if (genericDataThread != null && genericDataThread.getState() != Thread.State.TERMINATED) {
			genericDataBacklog = true;
			Trace.v(null, "Generic data already in progress.");
		} else {
			genericDataThread = new GenericDataThread();
			genericDataThread.start();
		}
	}
	
	/**
	 * Returns right away once the backwardDone preference is stored. It also refuses while the
	 * in-progress flag is set or the current thread has been started and not yet finished. The
	 * start time is recorded for the total-duration log.
	 */
	public synchronized void updateTimelineBackwards() {
		boolean backwardDone = Preferences.getInstance(
				PollingService.getInstance()).getBoolean("backwardDone", false);

		if (backwardDone)
			return;

		Trace.d(TAG,
				"Update Timeline Backwards "
						+ backwardThread
						+ ", "
						+ ((backwardThread == null) ? "" : backwardThread
								.getState()));

		if (backwardTimelineRequestInProgress
				|| (backwardThread != null
						&& backwardThread.getState() != Thread.State.TERMINATED 
						&& backwardThread.getState() != Thread.State.NEW)) {
			Trace.d(TAG, "Backward timeline request already in progress");
			return;
		}

		startBackwardRequest = System.currentTimeMillis();

		updateTimelineBackwardsInternal(0);
	}
	
	/**
	 * The thread is created now, which sets the in-progress flag, but started after delay ms on
	 * the main-thread handler. If the user is no longer paired and logged in by then, the flag is
	 * cleared instead, so later requests are not blocked.
	 */
	private void updateTimelineBackwardsInternal(int delay){
		backwardThread = new BackwardTimelineThread();
		timelineLoadingHandler.postDelayed(new Runnable() {
			public void run() {
				User user = User.GetInstance(getApplicationContext());
				if(user.isPaired() && user.isLoggedIn())
					backwardThread.start();
				else
					backwardTimelineRequestInProgress = false;
			}
		}, delay);
	}

	/**
	 * Same guard as the backward variant, without the completed-preference check, since new items
	 * can always arrive.
	 */
	public synchronized void updateTimelineForwards() {
		Trace.d(TAG,
				"Update Timeline Forwards "
						+ forwardThread
						+ ", "
						+ ((forwardThread == null) ? "" : forwardThread
								.getState()));

		if (forwardTimelineRequestInProgress
				|| (forwardThread != null
						&& forwardThread.getState() != Thread.State.TERMINATED && forwardThread
						.getState() != Thread.State.NEW)) {
			Trace.d(TAG, "Forward timeline request already in progress");
			return;
		}

		updateTimelineForwardsInternal(0);
	}
	
	private void updateTimelineForwardsInternal(int delay){
		forwardThread = new ForwardTimelineThread();
		timelineLoadingHandler.postDelayed(new Runnable() {
			public void run() {
				User user = User.GetInstance(getApplicationContext());
				if(user.isPaired() && user.isLoggedIn())
					forwardThread.start();
				else
					forwardTimelineRequestInProgress = false;
			}
		}, delay);
	}

	/**
	 * Action 1 and 4 sync the timeline forward; 2 updates the user; 3 does both; 5 and 6 set the
	 * other user's status to 0 and -1; 8 takes status and optional music from the payload; 9 syncs
	 * generic data. Any other value is ignored. Every exception is caught, so a payload with
	 * action 8 and no integer "status" is logged and dropped.
	 */
	private synchronized void handleAction(JSONObject json) {
		try {
			if (json.has("action")) {
				int action = json.getInt("action");
				switch (action) {
				case 1:
					updateTimelineForwards();
					break;
				case 2:
					updateUser();
					break;
				case 3:
					updateUser();
					updateTimelineForwards();
					break;
				case 4:
					updateTimelineForwards();
					break;
				case 5:
					updateUserStatus(action, 0, null);
					break;
				case 6:
					updateUserStatus(action, -1, null);
					break;			
				case 8:
					updateUserStatus(
							action,
							json.getInt("status"),
							(json.has("music") ? json
									.get("music") : null));
					break;
				case 9:
					updateGenericData();
					break;
				case 0:				
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Monitors the incoming messages from the service.
	 * */
	class PollingMessageCallback implements MessageCallback {

		public IOSocket socket;

		@Override
		public void on(String namespace, String event, JSONObject... data) {

			if (stopRequested && socket != null)
				socket.disconnect();

			Trace.d(TAG, "The incoming event " + event + ", data "
					+ data[0].toString() + ", " + socket);
			if (event != null) {
				// Only "notify" and "data" events are handled. Each "data" object is forwarded as
				// a JSON string, with the socket namespace as the "endpoint" extra.
				if (event.equalsIgnoreCase("notify")) {
					for (JSONObject json : data) {
						handleAction(json);
					}
				} else if (event.equalsIgnoreCase("data")) {
					for (JSONObject json : data) {
						Intent intent = new Intent();
						intent.setAction("com.mivefen.juliet.data_updates");
						intent.putExtra("endpoint", namespace);
						intent.putExtra("data", json.toString());
						localBroadcastManager.sendBroadcast(intent);
					}
				}
			}
		}

		@Override
		public void onMessage(String message) {
			Trace.d("LPT", "Got a message " + message);

			if (stopRequested && socket != null)
				socket.disconnect();
		}

		@Override
		public void onMessage(JSONObject json) {
			Trace.d("LPT", "Got a message json");

			if (stopRequested && socket != null)
				socket.disconnect();
		}

		/**
		 * On a live connection: start music listening, publish status 0 in the foreground or -1
		 * otherwise, then request generic data and a forward timeline sync.
		 */
		@Override
		public void onConnect() {
			Trace.d("LPT", "Connected");

			if (stopRequested && socket != null)
				socket.disconnect();
			else {
				JulietMusicHelper.startListening(PollingService.getInstance());

				if (JulietUtilities.isAppInForeground())
					sendLiveStatus(0);
				else
					sendLiveStatus(-1);
				
				updateGenericData();
				
				updateTimelineForwards();
			}
		}

		/**
		 * A lost connection stops music listening and, unless the service is stopping, goes
		 * through restartPolling with a random pause; a failed connect is handled the same way.
		 */
		@Override
		public void onDisconnect() {
			Trace.d("LPT", "Disconnected");

			JulietMusicHelper.stopListening(PollingService.getInstance());

			if (!stopRequested)
				restartPolling(false);
		}

		@Override
		public void onConnectFailure() {
			Trace.d("LPT", "Connect failure");

			JulietMusicHelper.stopListening(PollingService.getInstance());

			if (!stopRequested)
				restartPolling(false);

		}
	}

	/**
	 * Connects to the Socket.IO daemon to receive push updates about user
	 * status.
	 * */
	public synchronized void startPolling() {

		ArrayList<String> namespace = new ArrayList<String>();
		namespace.add("poll");
		namespace.add("thumbkiss");
		namespace.add("livesketch");

		String socketURL = JulietConfig.getSocketURL();
		Trace.d(TAG, "Socket URL is " + socketURL);
		Trace.d(TAG, "Polling socket is " + pollingSocket);

		if (socketURL == null) {
			GrandCentralDispatch.dispatchAsyncLowPriorityDelayed(
					new Runnable() {
						@Override
						public void run() {
							// We need to log in...
							romeo.authenticate();
						}
					}, 1000);
			return;
		}

		synchronized (pollingHandle) {
			if (!stopRequested && socketURL != null
					&& (pollingSocket == null || (!pollingSocket.isConnected() && !pollingSocket
							.isConnecting()))) {
				Trace.d(TAG, "Starting the polling.");
				JulietConfig.currentSocketUrl = socketURL;

				PollingMessageCallback pollingCallback = new PollingMessageCallback();
				pollingSocket = new IOSocket(JulietConfig.getSocketURL(),
						namespace, pollingCallback);
				pollingCallback.socket = pollingSocket;
				pollingSocket.connect();
			}
		}

	}

	/**
	 * Marks the other user offline (status -1, broadcast as action 8) and drops the current
	 * socket. Example: the third call without a reset raises restartCount to 3, triggers
	 * authentication and sets it back to 0.
	 */
	public void restartPolling(boolean now) {
		if (!restartPollingInProgress) {
			restartPollingInProgress = true;
			Trace.d(TAG, "Restarting polling");
			restartCount++;

			User user = User.GetInstance(getApplicationContext());
			if (user != null) {
				User other = user.getOther();
				if (other != null) {
					other.setStatus(-1);
					updateUserStatus(8, -1, null);
				}
			}
			synchronized (pollingHandle) {
				if (pollingSocket != null) {
					pollingSocket.disconnect();
					pollingSocket = null;
				}
			}

			if (!stopRequested) {
				if (restartCount > 2) {
					GrandCentralDispatch.dispatchAsyncLowPriority(new Runnable() {
						@Override
						public void run() {
							// We need to log in...
							romeo.authenticate();
						}
					});

					restartCount = 0;
				}

				// The random sleep blocks the calling thread, which for disconnect callbacks is
				// the thread that delivered the callback.
				if (!now) {
					randomSleep();
				}

				// When offline it retries every 15 seconds through a one-shot Timer that cancels
				// itself first. The in-progress flag is cleared at the end of this call, so the
				// later retry is not rejected.
				if (JulietUtilities.isOnline(getApplicationContext())) {
					startPolling();
				} else {
					final Timer restartTimer = new Timer();

					TimerTask timerTask = new TimerTask() {

						@Override
						public void run() {
							restartTimer.cancel();
							restartPolling(false);
						}
					};

					restartTimer.schedule(timerTask, 15000);
				}
			}
			restartPollingInProgress = false;
		} else {
			Trace.d(TAG, "Restart polling already in progress.");
		}
	}

	/**
	 * nextFloat lies in [0, 1), so the pause ranges from 5000 ms up to just under 10000 ms; for
	 * example, 0.25 gives 6250 ms. An interrupt ends the sleep early and is only logged.
	 */
	public void randomSleep() {
		try {
			Random random = new Random();
			int sleepMillis = (int) (random.nextFloat() * 5000.0f + 5000.0f);
			Trace.d(TAG, "Sleeping for " + sleepMillis);
			Thread.sleep(sleepMillis);
			Trace.d(TAG, "Done sleeping for " + sleepMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
