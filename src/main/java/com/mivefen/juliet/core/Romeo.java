/*
 * Singleton client that carries this app's calls to its HTTP server: authentication, pairing,
 * timeline paging, messages and media, push-token registration, and a two-way sync of generic data
 * items. Form-encoded calls go through get() or genericHTTPOperation(). These add the stored
 * authentication token and user id, retry up to three times when an exception is thrown, and
 * return the open connection; the caller reads its status and body and often calls authenticate()
 * and makes at most one more pass. Timeline paging keeps the oldest and newest loaded item ids in
 * fields seeded from Database, and flags checked under the instance lock keep one run per
 * direction. syncData first pushes local DataItem changes chosen by status, then pages server rows
 * newer than a stored updated_at into Database, rebuilds the in-memory User vectors and
 * broadcasts. Date items get AlarmManager reminders whose PendingIntents are told apart by a data
 * URI holding the item id and the offset.
 */
package com.mivefen.juliet.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mivefen.juliet.core.manager.BadgeManager;
import com.mivefen.juliet.core.manager.StoreManager;
import com.mivefen.juliet.core.media.MediaHelper;
import com.mivefen.juliet.core.model.DataItem;
import com.mivefen.juliet.core.model.DateItem;
import com.mivefen.juliet.core.model.InAppPurchaseItem;
import com.mivefen.juliet.core.model.StickerPack;
import com.mivefen.juliet.core.model.TimelineItem;
import com.mivefen.juliet.core.model.TodoItem;
import com.mivefen.juliet.core.model.TodoListItem;
import com.mivefen.juliet.core.model.UnlockItem;
import com.mivefen.juliet.core.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Built only through getInstance, so the timeline cursors, in-progress flags and authentication
 * flag below are shared by every caller in the process. Its request methods block on network I/O
 * until the server answers or the timeouts expire.
 */
public class Romeo {

	public static final String ACTION_USER_PICTURE_UPDATED = "com.mivefen.juliet.action.USER_PICTURE_UPDATED";
	public static final String ACTION_WALLET_PICTURE_UPDATED = "com.mivefen.juliet.action.WALLET_PICTURE_UPDATED";
	/**
	 * Sent by timeline() after every page that carries a timeline array, even an empty one;
	 * EXTRA_HAS_NEW_MESSAGES is true only for forward pages where the database reported important
	 * new items.
	 */
	public static final String ACTION_TIMELINE_UPDATED = "com.mivefen.juliet.action.TIMELINE_UPDATED";
	public static final String EXTRA_HAS_NEW_MESSAGES = "com.mivefen.juliet.extra.HAS_NEW_MESSAGES";
	/**
	 * Sent after local create, update and delete calls, after a sync that stored downloaded rows,
	 * and by updateUserObjectDataItems together with ACTION_USER_DATA_UPDATED.
	 */
	public static final String ACTION_SHARED_DATA_UPDATED = "com.mivefen.juliet.action.SHARED_DATA_UPDATED";
	public static final String ACTION_USER_DATA_UPDATED = "com.mivefen.juliet.action.USER_DATA_UPDATED";
	/**
	 * Default SharedPreferences keys holding one more than the newest server updatedAt stored for
	 * each store; 0 or absent means that store has never synced, and clearLocalData writes 0 to
	 * both.
	 */
	public static final String USER_DATA_UPDATED_AT = "userDataUpdatedAt";
	public static final String SHARED_DATA_UPDATED_AT = "sharedDataUpdatedAt";
	/**
	 * Store selectors compared with == throughout, not equals, so callers must pass these
	 * constants themselves; any other string, even one equal to "sharedData", selects the user
	 * store.
	 */
	public static final String SHARED_DATA = "sharedData";
	public static final String USER_DATA = "userData";
	/**
	 * Preferences flag set to true when timeline() drops an item older than the archive cutoff.
	 */
	public static final String TIMELINE_HAS_ARCHIVED_ITEMS = "hasArchivedItems";
	/**
	 * Preferences flag set once a backward run ends on a page without more items; while true,
	 * timeline(false) returns at once.
	 */
	public static final String TIMELINE_BACKWARD_DONE = "backwardDone";
	/**
	 * Used only by postMedia, which casts it to X509HostnameVerifier for its HTTPS scheme.
	 */
	private final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
	/**
	 * Set and cleared only around the nested call in authenticate(); a call that finds it true
	 * returns null instead of logging in again. It is read and written without a lock.
	 */
	private boolean authenticationInProgress = false;

	private static String TAG = "Romeo";
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static Romeo instance;
	
	private final Context context;
	/**
	 * Built once in the constructor and sent as User-Agent on every request, including multipart
	 * uploads.
	 */
	private final String userAgent;

	private Database database;
	/**
	 * Oldest timeline item id loaded so far; backward pages send it as itemID with order=desc.
	 * Seeded from the database, moved by timeline(false), recomputed by deleteTimelineItemsBefore
	 * and nulled by clearLocalData.
	 */
	private String lastBackwardTimelineItemId;
	/**
	 * Newest timeline item id loaded so far; forward pages send it as itemID. While it is null a
	 * forward request is refused, so a backward page or a non-empty database must seed it first.
	 */
	private String lastForwardTimelineItemId;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * isForwardTimelineRequestedAgain records that a forward call was turned away while a forward
	 * run was active, so that run starts one more forward run when it ends.
	 */
	private boolean isForwardTimelineRequestInProgress, isForwardTimelineRequestedAgain;
	private boolean isBackwardTimelineRequestInProgress;
	/**
	 * One flag for both stores: while any syncData call runs, every other syncData call returns
	 * null.
	 */
	private boolean isSyncDataRequestInProgress;
	
	/**
	 * Shared by get(), genericHTTPOperation() and getGeolocationURLConnection(): at most three
	 * attempts, with a 500 ms pause after each attempt that throws.
	 */
	private static final int HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT = 3;

	private Romeo(Context context) {
		this.context = context;
		
		// Fallback shown in the user agent when the package lookup below throws.
		String versionName = "---";
		
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// do nothing
		}
		
		// Fields in order: app version name, device model, Android release, then the configured
		// locale string such as en_US.
		userAgent = String.format("Couple %s (%s; Android OS %s; %s)", versionName, Build.MODEL, Build.VERSION.RELEASE, context.getResources().getConfiguration().locale.toString());
		database = Database.getInstance(context);
		// Seeding both cursors from stored rows lets paging continue where the last session
		// stopped instead of refetching the whole timeline.
		lastBackwardTimelineItemId = database.getTimelineFirstItemId();
		lastForwardTimelineItemId = database.getTimelineLastItemId();
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
	}
	
	/**
	 * Synchronized so two threads calling first cannot build two instances with separate cursors
	 * and flags.
	 */
	public static synchronized Romeo getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the long-lived singleton never holds the
			// shorter-lived context a caller passed in.
			instance = new Romeo(context.getApplicationContext());
		}
		
		return instance;
	}
	
	public String getUserAgent() {
		return userAgent;
	}

	/*
	 * Public API calls
	 */
	public JulietResponse checkConnection() {
		// Succeeds whenever getActiveNetworkInfo returns any network; it does not test isConnected
		// or reach the server, so a request made after a success can still fail.
		JulietResponse response = new JulietResponse();

		ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo == null) {
			// No active network or connection...
			response.setSucceeded(false);
			response.setErrorMessage(this.context.getResources().getString(R.string.no_internet_connection));
		} else {
			// There is active network or connection...
			response.setSucceeded(true);
		}

		return response;
	}
	
	/**
	 * Delete an event (timeline item) from the server
	 */
	public JulietResponse deleteEvent(String itemID) {
		JulietResponse response = new JulietResponse();
		// secondAttempt starts true and is flipped at the end of each pass. A 401 or IOException
		// on the first pass sets runAgain while it is still true; the flip then makes it false, so
		// the same failure on the second pass cannot set runAgain again. The loop runs at most
		// twice.
		boolean secondAttempt = true;
		boolean runAgain = true;
		while (runAgain) {
			// if successful the first time, just return
			// otherwise, only retry once.
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// A null itemID is simply left out of the form body.
				if (itemID != null)
					params.put("itemID", itemID);
				// post() has already sent the form body; getResponseCode() then reads the reply
				// status.
				HttpURLConnection con = post(JulietConfig.TIMELINE_EVENT_DELETE_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						String result = new String(baf.buffer(), "UTF-8");
						// The tokenizer reads successive top-level JSON values; only objects
						// carrying "timeline" set the data, so if the body held several such
						// objects the last one wins.
						JSONTokener jsonParser = new JSONTokener(result);
						while (jsonParser.more()) {
							Object jsonData = jsonParser.nextValue();
							if (jsonData instanceof JSONObject) {
								JSONObject ackResult = (JSONObject)jsonData;
								if (ackResult.has("timeline")) {
									JSONArray timelineEvents = ackResult.getJSONArray("timeline");
									response.setData(timelineEvents);
								}
							}
						}
						// Success is set on any 200, even when no "timeline" array was present and
						// getData() stays unset.
						response.setSucceeded(true);
						break;
					// After calling authenticate() this case falls into default, which logs the
					// 401.
					case 401:
						// Authentication error occurred
						if (secondAttempt)
							runAgain = true;
						authenticate();
					default:
						Trace.d(TAG, "The response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (UnknownHostException e) {
				Trace.d(TAG, "Unknown host error");
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				if (secondAttempt)
					runAgain = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (secondAttempt) {
				secondAttempt = false;
			} else {
				secondAttempt = true;
			}
		}

		return response;
	}
	
	/**
	 * Deletes the media files of old items first and the database rows after, because the item
	 * list read from the database is what gives the file paths; reversing the order would leave
	 * the files with no way to find them.
	 */
	public void deleteTimelineItemsBefore(long timestamp) {
		try {			
			// Cleaning up the timclines items with media.
			ArrayList<TimelineItem> timelineItems = database.getTimelineItemsBefore(timestamp);
			for (int i = 0; i < timelineItems.size(); i++) {
				TimelineItem timelineItem = timelineItems.get(i);
				// Only "media" events own files; a video also owns a thumbnail stored under its
				// own MediaHelper kind.
				if ("media".equalsIgnoreCase(timelineItem.eventType)) {
					boolean isVideo = "video".equalsIgnoreCase(timelineItem.mediaType);
					String mediaPath = MediaHelper.getFilePathForItemId(context, timelineItem.itemId, isVideo ? MediaHelper.VIDEO : MediaHelper.IMAGE);
					String videoThumbPath = null;
					if (isVideo) {
						videoThumbPath = MediaHelper.getFilePathForItemId(context, timelineItem.itemId, MediaHelper.VIDEO_THUMB);
					}

					// getFilePathForItemId may return null, in which case there is nothing to
					// delete for that kind.
					if (mediaPath != null) {
						File file = new File(mediaPath);
						if (file.exists())
							file.delete();
					}
					if (videoThumbPath != null) {
						File file = new File(videoThumbPath);
						if (file.exists())
							file.delete();
					}
				}
			}

			// And delete the timeline items from the database
			database.deleteTimelineItemsBefore(timestamp);
		} catch (Exception e) {
			// Any exception ends the method here, so if a file step throws, the database rows for
			// this timestamp are not deleted either.
			e.printStackTrace();
		}
		
		// Recomputed even after a failure, so the next backward page starts from whatever row is
		// now oldest rather than from a removed id.
		lastBackwardTimelineItemId = database.getTimelineFirstItemId();
	}
	
	/**
	 * Expire an event (timeline item) from the server
	 */
	public JulietResponse expireEvent(String itemID) {
		// Same at-most-two-pass retry as deleteEvent; success needs a 200 and the reply body is
		// not read.
		JulietResponse response = new JulietResponse();
		boolean secondAttempt = true;
		boolean runAgain = true;
		while (runAgain) {
			// if successful the first time, just return
			// otherwise, only retry once.
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if (itemID != null)
					params.put("itemID", itemID);
				// The expire request goes to its own endpoint with the same itemID form field as
				// delete.
				HttpURLConnection con = post(JulietConfig.TIMELINE_EVENT_EXPIRE_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						Trace.d(TAG, "Expire result is successful");
						response.setSucceeded(true);
						break;
					case 401:
						// Authentication error occurred
						if (secondAttempt)
							runAgain = true;
						authenticate();
					default:
						Trace.d(TAG, "The response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (UnknownHostException e) {
				Trace.d(TAG, "Unknown host error");
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				if (secondAttempt)
					runAgain = true;
			}

			if (secondAttempt) {
				secondAttempt = false;
			} else {
				secondAttempt = true;
			}
		}

		return response;
	}
	
	/**
	 * Get a single event for a given timeline item
	 */
	public JulietResponse event(String itemID) {
		// GET counterpart of deleteEvent: itemID travels in the query string and a "timeline"
		// array in the reply becomes the response data.
		JulietResponse response = new JulietResponse();
		boolean secondAttempt = true;
		boolean runAgain = true;
		while (runAgain) {
			// if successful the first time, just return
			// otherwise, only retry once.
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if (itemID != null)
					params.put("itemID", itemID);
				// No extra headers; get() appends the authentication token to the query.
				HttpURLConnection con = get(JulietConfig.TIMELINE_EVENT_URL, params, null);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						String result = new String(baf.buffer(), "UTF-8");
						JSONTokener jsonParser = new JSONTokener(result);
						while (jsonParser.more()) {
							Object jsonData = jsonParser.nextValue();
							if (jsonData instanceof JSONObject) {
								JSONObject ackResult = (JSONObject)jsonData;
								if (ackResult.has("timeline")) {
									JSONArray timelineEvents = ackResult.getJSONArray("timeline");
									response.setData(timelineEvents);
								}
							}
						}
						response.setSucceeded(true);
						break;
					case 401:
						// Authentication error occurred
						if (secondAttempt)
							runAgain = true;
						authenticate();
					default:
						Trace.d(TAG, "The response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (UnknownHostException e) {
				// A name lookup failure is logged and not retried, like the other event calls.
				Trace.d(TAG, "Unknown host error");
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				if (secondAttempt)
					runAgain = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (secondAttempt) {
				secondAttempt = false;
			} else {
				secondAttempt = true;
			}
		}

		return response;
	}

	/**
	 * Read without the lock that guards the flag, so the answer can be stale by the time the
	 * caller acts on it.
	 */
	public boolean isBackwardTimelineRequestInProgress() {
		return isBackwardTimelineRequestInProgress;
	}
	
	public boolean isForwardTimelineRequestInProgress() {
		return isForwardTimelineRequestInProgress;
	}

	/**
	 * Get the timeline from the server
	 */
	public void timeline(boolean isForward) {
		// Start time for the total-duration log written when the last page arrives.
		long t1 = System.currentTimeMillis();
		
		// Check-and-set under the instance lock so that only one run per direction is active;
		// forward also needs a forward cursor, and backward stops for good once
		// TIMELINE_BACKWARD_DONE is set.
		synchronized (this) {
			if (isForward && !isForwardTimelineRequestInProgress && lastForwardTimelineItemId != null) {
				isForwardTimelineRequestInProgress = true;
			} else if (!isForward && !isBackwardTimelineRequestInProgress && !Preferences.getInstance(context).getBoolean(TIMELINE_BACKWARD_DONE, false)) {
				isBackwardTimelineRequestInProgress = true;
			} else {
				// Only a forward call refused because a forward run is active is remembered;
				// refused backward calls and forward calls refused for a null cursor are dropped.
				isForwardTimelineRequestedAgain |= isForward && isForwardTimelineRequestInProgress;
				return;
			}
		}
		
		Log.v(null, "STARTING " + (isForward ? "FORWARD" : "BACKWARD"));
		
		User user = User.getInstance(context);
		
		boolean firstAttempt = true;
		boolean runAgain = true;
		boolean more = false;
		
		// Runs at least once, then continues while the last page reported more or a retry was
		// requested, and stops as soon as the user is no longer paired or logged in.
		while ((firstAttempt || more || runAgain) && user.isPaired() && user.isLoggedIn()) {
			runAgain = false;
			
			// Page size: 400 items forward; backward asks for 150 when the local timeline is empty
			// and 1600 once it has rows.
			int limit = isForward ? 400 : (database.getTimelineSize() == 0 ? 150 : 1600);
			
			InputStream is = null;
			ByteArrayOutputStream baos = null;
			
			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// Forward asks after the newest known id, backward before the oldest; a null id is
				// left out of the query.
				String id = isForward ? lastForwardTimelineItemId : lastBackwardTimelineItemId;
				if (id != null) {
					params.put("itemID", id);
				}
				params.put("limit", String.valueOf(limit));
				if (!isForward) {
					// Only backward pages are requested in descending order, which is what lets
					// the first backward item seed the forward cursor further down.
					params.put("order", "desc");
				}
				
				long t1prime = System.currentTimeMillis();
				HttpURLConnection con = get(JulietConfig.TIMELINE_URL, params, null);
				int code = con.getResponseCode();
				
				Log.v(null, "%%% Time to get timeline JSON: " + (System.currentTimeMillis() - t1prime) + " milliseconds.");
				
				if (code == 200) {
					// All okay
					is = con.getInputStream();
					
					// Reading of the response
					baos = new ByteArrayOutputStream(1024 * 100);
					// The body is copied in 4 KB chunks into a buffer that starts at 100 KB, then
					// parsed as one JSON object.
					byte[] buffer = new byte[1024 * 4];
					while (true) {
						final int len = is.read(buffer);
						if (len == -1)
							break;
						baos.write(buffer, 0, len);
					}
					
					JSONObject json = new JSONObject(baos.toString("UTF-8"));

					// We use this list to download items that contain media or a location.
					ArrayList<String> itemsToBeDownloaded = new ArrayList<String>();
					
					// Copies the partner's last acknowledged id onto the in-memory partner when
					// one is loaded.
					String otherLastAck = json.optString("otherLastAck");
					if (otherLastAck != null && user.other != null)
						user.other.lastAck = otherLastAck;
					
					JSONObject result = json.optJSONObject("result");
					if (result != null) {
						// optBoolean yields false when "more" is missing, which ends paging after
						// this page.
						more = result.optBoolean("more");
						
						JSONArray timelineArray = result.optJSONArray("timeline");
						if (timelineArray != null) {
							ArrayList<TimelineItem> timelineItems = new ArrayList<TimelineItem>(timelineArray.length());
							// Starts at the requested cursor, so a page whose items are all
							// skipped leaves the cursor where it was.
							String newId = id;

							long archiveTimestamp = 0;
							// The "archive" setting is read as an Integer count of seconds; 0 or
							// absent disables the cutoff. Example: 604800 gives a cutoff of now
							// minus 604,800,000 ms.
							Object archiveValue = User.getInstance(context).getSettings("archive");
							if (archiveValue != null) {
								long archiveSeconds = ((Integer)archiveValue).intValue();
								if (archiveSeconds != 0)
									archiveTimestamp = System.currentTimeMillis() - archiveSeconds * 1000;
							}
							
							for (int i = 0; i < timelineArray.length(); i++) {
								try {
									TimelineItem timelineItem = new TimelineItem(timelineArray.getJSONObject(i));
									
									// Items at or before the cutoff are not stored or notified;
									// the flag is recorded and more is forced false, so paging
									// stops after this page while later items on the same page are
									// still processed.
									if (archiveTimestamp != 0 && timelineItem.timestamp <= archiveTimestamp) {
										Preferences.getInstance(context).setBoolean(TIMELINE_HAS_ARCHIVED_ITEMS, true);
										
										more = false;
									} else {
										timelineItems.add(timelineItem);
										
										// Media and location items are queued so their content is
										// downloaded only after the page has been written to the
										// database.
										if ("media".equalsIgnoreCase(timelineItem.eventType) || "location".equalsIgnoreCase(timelineItem.eventType)) {
											itemsToBeDownloaded.add(timelineItem.itemId);
										}
										
										if (isForward) {
											// Forward items notify only if they come from someone
											// other than this user, are not deleted, have
											// secretExpirationState other than 1, and are not
											// delete or expire events.
											if (timelineItem.from != null && !timelineItem.from.equalsIgnoreCase(user.userID) && !timelineItem.isDeleted && timelineItem.secretExpirationState != 1 && !"delete".equalsIgnoreCase(timelineItem.eventType) && !"expire".equalsIgnoreCase(timelineItem.eventType)) {
												Core.getNotificationManager().showNotificationIfNeeded(context, timelineItem);
											}
										} else {
											// Backward pages never call showNotificationIfNeeded;
											// they only hand each id to updateNotificationLastTag.
											Core.getNotificationManager().updateNotificationLastTag(context, timelineItem.itemId);
										}
										
										// Track the newest (forward) or oldest (backward) item id of the batch
										if (newId == null || (isForward && timelineItem.itemId.compareTo(newId) > 0) || (!isForward && timelineItem.itemId.compareTo(newId) < 0))
											newId = timelineItem.itemId;
										
										// On a backward run with no forward cursor, this fires for
										// the first kept item, whose id is the newest of a
										// descending page, so forward paging can start from there.
										if (!isForward && lastForwardTimelineItemId == null) {
											lastForwardTimelineItemId = newId;
										}
									}
								} catch (Exception e) {
									// A malformed item is logged and skipped; the rest of the page
									// is still processed.
									e.printStackTrace();
									Analytics.logHandledException(e);
								}
							}
							
							boolean hasImportantNewItems = false;
							
							if (timelineItems.size() > 0) {
								// The batch is written before the cursor moves, so if the write
								// throws, the outer catch leaves the cursor on the old id and the
								// same page is asked for again later.
								hasImportantNewItems = database.processTimelineItems(timelineItems);
								
								if (isForward)
									lastForwardTimelineItemId = newId;
								else
									lastBackwardTimelineItemId = newId;
							}
							
							// Broadcast even for an empty page so that listeners can stop their
							// loading state.
							localBroadcastManager.sendBroadcast(new Intent(ACTION_TIMELINE_UPDATED).putExtra(EXTRA_HAS_NEW_MESSAGES, hasImportantNewItems && isForward));
						}
					}
					
					if (itemsToBeDownloaded.size() > 0) {
						for (String itemId : itemsToBeDownloaded) {
							// Downloads run one by one on this thread, after the database write.
							MediaHelper.downloadTimelineItem(context, itemId, isForward, false);
						}
					}
					
					if (more) {
						// Short pause between pages: 200 ms forward, 500 ms backward.
						Thread.sleep(isForward ? 200 : 500);
					} else {
						if (!isForward) {
							// Marks the backward history as fully loaded, which makes later
							// timeline(false) calls return at once.
							Preferences.getInstance(context).setBoolean(TIMELINE_BACKWARD_DONE, true);
						}
						
						Trace.v(TAG, "Timeline " + (isForward ? "forward" : "backward") + " loading done in " + (System.currentTimeMillis() - t1) + " milliseconds.");
					}
				} else if (code == 401) {
					// A 401 triggers re-authentication; only the first pass asks for a retry, and
					// a later pass goes on only if the previous page said more.
					if (firstAttempt)
						runAgain = true;
					authenticate();
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				
				Trace.v(TAG, "Authenticate and try again");
				// Other I/O failures re-authenticate and retry only when this was the first pass.
				authenticate();
				if (firstAttempt)
					runAgain = true;
			} catch (Exception e) {
				// Parse and other failures are reported to Analytics and not retried.
				e.printStackTrace();
				
				Analytics.logHandledException(e);
			} finally {
				try {
					// is and baos stay null when the status was not 200; the resulting
					// NullPointerException is swallowed by the empty catch.
					is.close();
				} catch (Exception e) {
					// do nothing
				}
				
				try {
					baos.close();
				} catch (Exception e) {
					// do nothing
				}
			}
			
			firstAttempt = false;
		}
		
		// The flags are cleared without the lock. A new request for this direction can start only
		// after this point; a forward request refused during the run makes one more run here.
		if (isForward) {
			// The flag is cleared before the queued forward run starts, so a call that arrives
			// during that run can be queued again.
			isForwardTimelineRequestInProgress = false;
			if (isForwardTimelineRequestedAgain) {
				isForwardTimelineRequestedAgain = false;
				timeline(true);
			}
		} else {
			isBackwardTimelineRequestInProgress = false;
		}
	}

	/**
	 * Send ACK for the timeline to the server
	 */
	public JulietResponse timelineAck(String itemID) {
		// Same at-most-two-pass retry as deleteEvent; a 200 is enough for success and the body is
		// not read.
		JulietResponse response = new JulietResponse();
		boolean secondAttempt = true;
		boolean runAgain = true;
		while (runAgain) {
			// if successful the first time, just return
			// otherwise, only retry once.
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if (itemID != null)
					params.put("itemID", itemID);
				HttpURLConnection con = post(JulietConfig.TIMELINE_ACK_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Timeline ACK sent successfully.");
						response.setSucceeded(true);
						break;
					case 401:
						// Authentication error occurred
						if (secondAttempt)
							runAgain = true;
						authenticate();
					default:
						Trace.d(TAG, "The Timeline ACK response code is "
								+ con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				if (secondAttempt)
					runAgain = true;
			}

			if (secondAttempt) {
				secondAttempt = false;
			} else {
				secondAttempt = true;
			}
		}

		return response;
	}

	/**
	 * Post a picture to romeo
	 */
	public JulietResponse sendPicture(String itemID, String pictureUri, boolean secret, String secretMeta, String format, int width, int height, String meta) {
		JulietResponse response = new JulietResponse();
		HashMap<String, String> params = new HashMap<String, String>();
		// Width and height are sent only when non-zero, and mediaMeta only when non-null.
		if (width != 0) {
			params.put("width", "" + width);
		}
		if (height != 0) {
			params.put("height", "" + height);
		}
		if (secret) {
			// This block runs only when secret is true, so the value sent is always "1";
			// secretMeta goes along with it.
			params.put("secret", secret ? "1" : "0");
			params.put("secretMeta", secretMeta);
		}
		if (meta != null) {
			params.put("mediaMeta", meta);
		}
		
		// MIME type is "image/" plus format; for example format "jpeg" gives image/jpeg.
		JulietResponse tempResponse = postMedia(JulietConfig.MEDIA_URL, itemID, pictureUri, "image/" + format, params);

		Trace.d(TAG, "postResponse is " + tempResponse);
		// postMedia succeeds on any reply that parses as JSON; this method succeeds only when that
		// JSON holds a non-empty "events" array, and then returns its first event.
		if (tempResponse.didSucceed()) {
			// The response contains the event
			JSONObject responseData = (JSONObject)tempResponse.getData();

			JSONArray events = new JSONArray();

			try {
				if (responseData.has("events")) {
					// A missing "events" key leaves the empty array, so the response stays
					// unsuccessful.
					events = responseData.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			if (events.length() > 0) {
				// Take the first event
				JSONObject firstEvent;
				try {
					firstEvent = events.getJSONObject(0);

					response.setSucceeded(true);
					response.setData(firstEvent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	/**
	 * Post a location to romeo
	 */
	public JulietResponse sendLocation(String itemID, String pictureUri, String format, String mapData) {
		// Location upload: the map image is sent as the file part and mapData as a text part when
		// present.
		JulietResponse response = new JulietResponse();
		HashMap<String, String> params = new HashMap<String, String>();
		if (mapData != null) {
			params.put("mapData", mapData);
		}
		// The map image uses the image/ MIME prefix like pictures, but goes to LOCATION_URL.
		JulietResponse tempResponse = postMedia(JulietConfig.LOCATION_URL, itemID, pictureUri, "image/" + format, params);

		if (tempResponse.didSucceed()) {
			// The response contains the event
			JSONObject responseData = (JSONObject)tempResponse.getData();

			JSONArray events = new JSONArray();

			try {
				if (responseData.has("events")) {
					events = responseData.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			// As for pictures, success needs at least one event in the reply, and the first one is
			// returned.
			if (events.length() > 0) {
				// Take the first event
				JSONObject firstEvent;
				try {
					firstEvent = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(firstEvent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return response;
	}

	public JulietResponse sendVideo(String itemID, String videoUri, int length) {
		// Overload that always sends the video with format "mp4".
		return sendVideo(itemID, videoUri, length, "mp4");
	}

	/**
	 * Post a video to romeo
	 */
	public JulietResponse sendVideo(String itemID, String videoUri, int length, String format) {
		
		JulietResponse response = new JulietResponse();
		HashMap<String, String> params = new HashMap<String, String>();
		// mediaLength is sent only when non-zero.
		if (length != 0) {
			params.put("mediaLength", "" + length);
		}
		
		// MIME type is "video/" plus format, for example video/mp4 from the overload above.
		JulietResponse postResponse = postMedia(JulietConfig.MEDIA_URL, itemID, videoUri, "video/" + format, params);
		if (postResponse.didSucceed()) {
			// The response contains the event
			JSONObject responseData = (JSONObject)postResponse.getData();

			JSONArray events = new JSONArray();

			try {
				if (responseData.has("events")) {
					events = responseData.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			// Success and data are set before "file" is read, so if getString throws for a missing
			// "file" key the response still reports success.
			if (events.length() > 0) {
				// Take the first event
				JSONObject firstEvent;
				try {
					firstEvent = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(firstEvent);
					Trace.d(TAG, "The item is " + firstEvent);
					String url = firstEvent.getString("file");
					if (url.indexOf('?') == -1) {
						url.length();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	public JulietResponse sendAudio(String itemID, String audioUri, int length) {
		// Overload that always sends the audio with format "mp4".
		return sendAudio(itemID, audioUri, length, "mp4");
	}

	/**
	 * Post an audio to romeo
	 */
	public JulietResponse sendAudio(String itemID, String audioUri, int length, String format) {
		JulietResponse response = new JulietResponse();
		HashMap<String, String> params = new HashMap<String, String>();
		// mediaLength is sent only when non-zero.
		if (length != 0) {
			params.put("mediaLength", "" + length);
		}
		
		// MIME type is "audio/" plus format.
		JulietResponse tempResponse = postMedia(JulietConfig.MEDIA_URL, itemID, audioUri, "audio/" + format, params);
		if (tempResponse.didSucceed()) {
			// The response contains the event
			JSONObject responseData = (JSONObject)tempResponse.getData();

			JSONArray events = new JSONArray();

			try {
				if (responseData.has("events")) {
					events = responseData.getJSONArray("events");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Trace.d(TAG, "The media has been posted. " + events.length());

			if (events.length() > 0) {
				// Take the first event
				JSONObject firstEvent;
				try {
					firstEvent = events.getJSONObject(0);
					response.setSucceeded(true);
					response.setData(firstEvent);
					Trace.d(TAG, "The item is " + firstEvent);
					String url = firstEvent.getString("file");
					if (url.indexOf('?') == -1) {
						url.length();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return response;
	}

	/**
	 * Send a nudge to romeo
	 */
	public JulietResponse sendNudge() {
		// runAgain is never set true inside, so the loop body runs once; failures re-authenticate
		// but do not resend the nudge.
		JulietResponse response = new JulietResponse();
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				// post() with no form parameters still carries the authentication token and userID
				// added by genericHTTPOperation.
				HttpURLConnection con = post(JulietConfig.NUDGE_URL);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Nudge sent successfully.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(
								1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						try {
							JSONObject jsonData = new JSONObject(new String(
									baf.buffer(), "UTF-8"));

							// The response contains the event
							if (jsonData.has("events")) {
								JSONArray events = jsonData.getJSONArray("events");
								// Take the first event
								JSONObject firstEvent = events.getJSONObject(0);
								response.setSucceeded(true);
								response.setData(firstEvent);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						// Any status other than 200 re-authenticates so the caller's next call can
						// succeed; this call is not repeated.
						runAgain = false;
						authenticate();
						Trace.d(TAG, "The response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				runAgain = false;
			}
		}

		return response;
	}

	/**
	 * Send a sticker to romeo
	 */
	public JulietResponse sendSticker(int pack, int sticker) {
		// Single attempt like sendNudge; pack and sticker go as decimal strings, and success needs
		// a non-empty "events" array.
		JulietResponse response = new JulietResponse();
		Trace.d(TAG, "Juliet is sending a sticker to romeo. " + pack + ", "
				+ sticker);
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// Example: pack 3 and sticker 12 are sent as pack=3 and sticker=12.
				params.put("pack", "" + pack);
				params.put("sticker", "" + sticker);

				HttpURLConnection con = post(JulietConfig.STICKER_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Sticker sent successfully.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(
								1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						try {
							JSONObject jsonData = new JSONObject(new String(
									baf.buffer(), "UTF-8"));

							// The response contains the event
							if (jsonData.has("events")) {
								JSONArray events = jsonData.getJSONArray("events");
								if (events.length() > 0) {
									// Take the first event
									JSONObject firstEvent = events.getJSONObject(0);
									response.setSucceeded(true);
									response.setData(firstEvent);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						runAgain = false;
						authenticate();
						Trace.d(TAG, "The sticker response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				runAgain = false;
			}
		}

		return response;
	}

	/**
	 * Send a message to romeo
	 */
	public JulietResponse sendMessage(String message) {
		// Single attempt; a null message leaves out the text field and the request is still sent.
		JulietResponse response = new JulietResponse();
		Trace.d(TAG, "Juliet is sending a message to romeo.");
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				if (message != null)
					params.put("text", message);

				HttpURLConnection con = post(JulietConfig.MESSAGE_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Message sent successfully.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(
								1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						try {
							JSONObject jsonData = new JSONObject(new String(
									baf.buffer(), "UTF-8"));

							// The response contains the event
							if (jsonData.has("events")) {
								JSONArray events = jsonData.getJSONArray("events");
								// Unlike sendNudge, an empty "events" array is checked here and
								// simply leaves the response unsuccessful.
								if (events.length() > 0) {
									// Take the first event
									JSONObject firstEvent = events.getJSONObject(0);
									response.setSucceeded(true);
									response.setData(firstEvent);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						break;
					default:
						runAgain = false;
						authenticate();
						Trace.d(TAG, "The message response code is " + con.getResponseCode());
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				runAgain = false;
			}
		}

		return response;
	}

	public JulietResponse sendMedia(String uri) {
		Trace.d(TAG, "Juliet is sending a media (" + uri + ") to romeo.");

		// No itemID, so no progress broadcasts; the file is always labelled image/png and the raw
		// postMedia response is returned.
		return postMedia(JulietConfig.MEDIA_URL, null, uri, "image/png", null);
	}

	/**
	 * Update a photo for wallet
	 */
	public JulietResponse sendWalletPhoto(String uri) {
		Trace.d(TAG, "Juliet is sending a wallet photo (" + uri + ") to romeo.");

		// On success the reply is treated as the updated user object.
		JulietResponse response = postMedia(JulietConfig.WALLET_PHOTO_URL, null, uri, "image/jpg", null);
		if (response.didSucceed()) {
			User user = User.getInstance(context);
			
			// An empty string when there is no partner, so any URL the reply brings for the
			// partner counts as changed.
			String oldOtherPhotoUrl = user.other != null ? user.other.walletPhotoURL : "";
			
			JSONObject responseData = (JSONObject) response.getData();
			// Applying the reply first lets the comparisons below see the new own and partner
			// URLs.
			user.UpdateUser(responseData);

			// The own wallet photo is deleted when the URL is gone and refreshed otherwise; the
			// partner's is refreshed only when the URL changed, compared case-insensitively.
			if (user.walletPhotoURL == null) {
				MediaHelper.deleteWalletPhoto(context, user);
			} else {
				MediaHelper.refreshWalletPhoto(context, user, false);
			}
			
			if (user.other != null) {
				String newOtherPhotoUrl = user.other.walletPhotoURL;
				
				if (newOtherPhotoUrl == null) {
					MediaHelper.deleteWalletPhoto(context, user.other);
				} else if (!newOtherPhotoUrl.equalsIgnoreCase(oldOtherPhotoUrl)) {
					MediaHelper.refreshWalletPhoto(context, user.other, true);
				}
			}
		}
		
		return response;
	}

	/**
	 * Update a photo for profile
	 */
	public JulietResponse sendProfilePhoto(String uri) {
		Trace.d(TAG, "Juliet is sending a profile photo (" + uri + ") to romeo.");

		// Same flow as sendWalletPhoto, but for profile photos via PROFILE_PHOTO_URL.
		JulietResponse response = postMedia(JulietConfig.PROFILE_PHOTO_URL, null, uri, "image/jpg", null);
		if (response.didSucceed()) {
			User user = User.getInstance(context);
			
			String oldOtherPhotoUrl = user.other != null ? user.other.photoURL : "";
			
			JSONObject responseData = (JSONObject) response.getData();
			user.UpdateUser(responseData);

			// The own profile photo is refreshed on every success; the partner's only when its URL
			// changed.
			if (user.photoURL == null) {
				MediaHelper.deleteProfilePhoto(context, user);
			} else {
				MediaHelper.refreshProfilePhoto(context, user, false, true);
			}
			
			if (user.other != null) {
				String newOtherPhotoUrl = user.other.photoURL;
				
				if (newOtherPhotoUrl == null) {
					MediaHelper.deleteProfilePhoto(context, user.other);
				} else if (!newOtherPhotoUrl.equalsIgnoreCase(oldOtherPhotoUrl)) {
					MediaHelper.refreshProfilePhoto(context, user.other, true, true);
				}
			}
		}
		
		return response;
	}

	/**
	 * Send a user update to romeo
	 * 
	 * @param params
	 *            the user fields to update
	 */
	public JulietResponse updateUserData(HashMap<String, String> params) {
		// Single attempt without re-authentication; on a 200 the reply is applied to User and also
		// returned as the response data.
		JulietResponse response = new JulietResponse();
		Trace.d(TAG, "Juliet is updating user data.");

		try {
			// genericHTTPOperation adds authenticationToken and, when absent, userID to the map
			// passed in, so the caller's map comes back with those entries.
			HttpURLConnection con = post(JulietConfig.USER_URL, params);
			switch (con.getResponseCode()) {
				case 200:
					// All okay
					Trace.d(TAG, "User data updated successfully.");
					InputStream is = con.getInputStream();
					// Reading of the response
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					int current = 0;
					try {
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					try {
						JSONObject jsonData = new JSONObject(new String(
								baf.buffer(), "UTF-8"));
						User user = User.getInstance(context);
						user.UpdateUser(jsonData);
						response.setSucceeded(true);
						response.setData(jsonData);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					Trace.d(TAG, "The message response code is " + con.getResponseCode());
					break;
			}
			if (con != null) {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * cancel a pair request
	 */
	public JulietResponse cancelPair() {
		// Single attempt; success needs the reply's "result" to equal "success", ignoring case.
		JulietResponse response = new JulietResponse();
		Trace.d(TAG, "Cancelling a pair request.");
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				User user = User.getInstance(context);

				HashMap<String, String> params = new HashMap<String, String>();
				// post() adds the same token again; the explicit put does not change the request.
				if (user.getAuthenticationToken() != null)
					params.put("authenticationToken", user.getAuthenticationToken());
				HttpURLConnection con = post(JulietConfig.PAIR_CANCEL_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Pair successfully cancelled.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(
								1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						JSONObject jsonData = new JSONObject(new String(baf.buffer(), "UTF-8"));
						// getString throws when "result" is missing; the JSONException catch below
						// then leaves the response unsuccessful.
						String result = jsonData.getString("result");
						if (result != null
								&& result.equalsIgnoreCase("success")) {
							// Clears the locally remembered invite only after the server confirms
							// the cancel.
							user.lastInviteLocalVideo = null;
							user.lastInvite = null;
							response.setSucceeded(true);
						} else {
							Trace.d(TAG, "The pair cancel result was not a success. ");
						}
						break;
					default:
						runAgain = false;
						Trace.d(TAG, "The pair cancel response code is " + con.getResponseCode());
						authenticate();
						break;
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Pair cancel Authenticate and try again");
				authenticate();
				runAgain = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * reset password for a user
	 * 
	 * @param email - the romeo user's email
	 */
	public JulietResponse resetPassword(String email) {
		// Needs no login: it checks connectivity first and, when offline, returns that response
		// with its message unchanged.
		JulietResponse response;
		Trace.d(TAG, "Reset Password.");

		JulietResponse result = checkConnection();
		if (!result.didSucceed()) {
			response = result;
		} else {
			JulietResponse innerResponse = new JulietResponse();

			try {
				HashMap<String, String> params = new HashMap<String, String>();
				// A null email is stored, but null values are skipped when the form body is
				// encoded.
				params.put("email", email);
				HttpURLConnection con = post(JulietConfig.PASSWORD_RESET_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Password reset successfully.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						JSONObject jsonData = new JSONObject(new String(baf.buffer(), "UTF-8"));
						String resultValue = jsonData.getString("result");
						// A 200 alone is not enough; the reply's "result" must also be "success".
						if (resultValue != null && resultValue.equalsIgnoreCase("success")) {
							innerResponse.setSucceeded(true);
						} else {
							Trace.d(TAG, "Password reset was not a success. ");
						}
						break;
					default:
						Trace.d(TAG, "The pair cancel response code is " + con.getResponseCode());
						break;
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			response = innerResponse;
		}

		return response;
	}

	/**
	 * Ignore a pair request
	 * 
	 * @param userID - the romeo user id
	 */
	public JulietResponse ignorePair(String userID) {
		// Single attempt; on a confirmed ignore it applies the returned user and poll settings and
		// then calls user() again, a second blocking request made before this method returns.
		JulietResponse response = new JulietResponse();
		Trace.d(TAG, "Ignoring a pair request.");
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				User user = User.getInstance(context);

				HashMap<String, String> params = new HashMap<String, String>();
				params.put("otherID", userID);
				if (user.getAuthenticationToken() != null)
					params.put("authenticationToken", user.getAuthenticationToken());
				HttpURLConnection con = post(JulietConfig.PAIR_IGNORE_URL, params);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						Trace.d(TAG, "Pair successfully ignored.");
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						JSONObject jsonData = new JSONObject(new String(
								baf.buffer(), "UTF-8"));
						// has() is checked before getString so that a reply without "result" does
						// not throw here.
						if (jsonData.has("result") && jsonData.getString("result").equalsIgnoreCase("success")) {
							if (jsonData.has("user")) {
								JSONObject jsonObject = (JSONObject) jsonData
										.get("user");
								user.UpdateUser(jsonObject);
							}
							if (jsonData.has("poll")) {
								JSONObject jsonObject = jsonData.getJSONObject("poll");
								JulietConfig
										.updatePollArguments(jsonObject);
							}
							// Trigger a user call
							user();

							response.setSucceeded(true);
						} else {
							Trace.d(TAG, "The ignore pair result was not a success. ");
						}
						break;
					default:
						runAgain = false;
						Trace.d(TAG, "The pair ignore response code is " + con.getResponseCode());
						authenticate();
						break;
				}
				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Pair ignore Authenticate and try again");
				authenticate();
				runAgain = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	public JulietResponse unpair() {
		// Single attempt with no loop; on a confirmed unpair all local shared and timeline data is
		// wiped.
		JulietResponse response = new JulietResponse();

		User user = User.getInstance(context);

		HashMap<String, String> params = new HashMap<String, String>();
		if (user.getAuthenticationToken() != null)
			params.put("authenticationToken", user.getAuthenticationToken());
		// The request is sent before the try; only reading the status and body is guarded.
		HttpURLConnection con = post(JulietConfig.UNPAIR_URL, params);
		try {
			int code = con.getResponseCode();
			Trace.d(TAG, "Unairing response code is " + code);
			switch (code) {
				case 200:
					InputStream is = con.getInputStream();
					// Reading of the response
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					int current = 0;
					try {
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					JSONObject jsonData = new JSONObject(new String(baf.buffer(),
							"UTF-8"));
					String result = jsonData.getString("result");
					// The user update and poll settings are applied before the wipe, since
					// clearLocalData does not touch those User fields.
					if (result != null && result.equalsIgnoreCase("success")) {
						// Update user
						if (jsonData.has("user")) {
							JSONObject jsonObject = (JSONObject) jsonData.get("user");
							user.UpdateUser(jsonObject);
						}
						// Get the poll objects
						if (jsonData.has("poll")) {
							JSONObject jsonObject = jsonData.getJSONObject("poll");
							if (jsonObject != null) {
								JulietConfig.updatePollArguments(jsonObject);
							}
						}

						// Clears timeline cursors, database rows, sync timestamps and the
						// in-memory item vectors of the old pairing.
						clearLocalData();

						response.setSucceeded(true);
					} else {
						Trace.d(TAG, "The unpair result was not a success. ");
					}
					break;
				default:
					Trace.d(TAG, "The unpairing response code is " + con.getResponseCode());
					// Any non-200 re-authenticates without retrying the unpair.
					authenticate();
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
			
			authenticate();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (con != null) {
			con.disconnect();
		}

		return response;
	}

	/**
	 * Send a pair request to romeo
	 * 
	 * @param fileUrl - the video/image file url
	 * @param otherID - the romeo user id
	 */
	public JulietResponse pair(String fileUrl, String otherID) {
		// Up to two uploads of the invite file; each failed try re-authenticates before the next,
		// and the error message of the last failure stays in the response.
		JulietResponse response = new JulietResponse();
		int tries = 0;

		while (true) {
			// Post-increment check: tries 0 and 1 run, and when tries reaches 2 the loop breaks.
			// Example: failure, then success, ends on the second pass with success.
			if (tries++ >= 2)
				break;

			User user = User.getInstance(context);

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("otherID", otherID);
			if (user.getAuthenticationToken() != null) {
				params.put("authenticationToken", user.getAuthenticationToken());
			}
			// The file is always labelled video/3gp whatever its real type, with otherID and the
			// token as text parts.
			JulietResponse tempResponse = postMedia(JulietConfig.PAIR_URL, null, fileUrl, "video/3gp", params);

			if (tempResponse.didSucceed()) {
				try {
					JSONObject jsonData = (JSONObject) tempResponse.getData();

					if (jsonData.has("result")) {
						String result = jsonData.getString("result");
						if (result != null && result.equalsIgnoreCase("success")) {
							if (jsonData.has("user")) {
								JSONObject jsonUserObject = jsonData.getJSONObject("user");

								// parseUserData also refreshes or deletes the profile and wallet
								// photos whose URLs changed.
								parseUserData(jsonUserObject, user);
							}

							if (jsonData.has("poll")) {
								JSONObject jsonObject = jsonData.getJSONObject("poll");
								JulietConfig.updatePollArguments(jsonObject);
							}

							response.setSucceeded(true);
							break;
						} else {
							response.setErrorMessage(this.context.getResources().getString(R.string.romeo_pairing_error));
							authenticate();
						}
					} else if (jsonData.has("error")) {
						response.setErrorMessage(jsonData.getString("error"));
						authenticate();
					} else {
						response.setErrorMessage(this.context.getResources().getString(R.string.romeo_pairing_error));
						authenticate();
					}
				} catch (JSONException e) {
					// A parse error does not re-authenticate, but the loop still makes its second
					// try.
					e.printStackTrace();
				}
			} else {
				authenticate();
			}
		}

		return response;
	}

	/**
	 * Get the user from romeo
	 */
	public JulietResponse user() {
		// Runs once; any non-200 or I/O failure re-authenticates without refetching.
		JulietResponse response = new JulietResponse();
		boolean runAgain = true;
		while (runAgain) {
			runAgain = false;

			try {
				// No parameters of its own; get() supplies authenticationToken in the query.
				HttpURLConnection con = get(JulietConfig.USER_URL, null, null);
				switch (con.getResponseCode()) {
					case 200:
						// All okay
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}

						User user = User.getInstance(context);
						// Decoded with the platform default charset, which is UTF-8 on Android.
						JSONTokener jsonParser = new JSONTokener(new String(baf.buffer()));
						while (jsonParser.more()) {
							Object jsonData = jsonParser.nextValue();
							if (jsonData instanceof JSONObject) {
								JSONObject userResult = (JSONObject) jsonData;
								// The reply is applied only while the user is logged in; otherwise
								// it is read and dropped, yet the call still reports success.
								if (user.isLoggedIn()) {
									if (userResult.has("user")) {
										JSONObject jsonObject = userResult.getJSONObject("user");
										parseUserData(jsonObject, user);
									}
									if (userResult.has("base")) {
										// "base" is passed as a string and "db" as an object to
										// their JulietConfig updaters.
										JulietConfig.updateBaseArguments(userResult.getString("base"));
									}
									if (userResult.has("db")) {
										JSONObject jsonObject = (JSONObject) userResult.get("db");
										JulietConfig.updateDbArguments(jsonObject);
									}
									if (userResult.has("poll")) {
										JSONObject jsonObject = userResult
												.getJSONObject("poll");
										JulietConfig
												.updatePollArguments(jsonObject);
									}
								}
							}
						}

						response.setSucceeded(true);
						break;
					default:
						Trace.d(TAG, "The response code is " + con.getResponseCode());
						authenticate();
						break;
				}

				if (con != null) {
					con.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				Trace.d(TAG, "Authenticate and try again");
				authenticate();
				runAgain = false;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return response;
	}

	/**
	 * Make a basic get request to a URL
	 */
	public JulietResponse basicGet(String url) {
		// GET to any URL with only the authentication token as query parameter; success is any
		// 200, and the body comes back as a string.
		JulietResponse response = new JulietResponse();

		try {
			HashMap<String, String> params = new HashMap<String, String>();
			HttpURLConnection con = get(url, params, null);
			switch (con.getResponseCode()) {
				case 200:
					// All okay
					Trace.d(TAG, "Basic get successfull. " + url);
					InputStream is = con.getInputStream();
					// Reading of the response
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					int current = 0;
					try {
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					response.setSucceeded(true);
					// toByteArray copies exactly the bytes read, unlike buffer(), which returns
					// the whole backing array.
					response.setData(new String(baf.toByteArray()));
					break;
				default:
					Trace.d(TAG, "The message response code is " + con.getResponseCode());
					break;
			}

			if (con != null) {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * Returns a connection whose status has already been fetched, so callers read getResponseCode
	 * without another network round trip.
	 */
	public HttpURLConnection get(String urlString, HashMap<String, String> params,
			HashMap<String, String> headers) {
		int attemptCount = 0;
		boolean tryAgain = false;

		// A null map is replaced so the token can be added; a non-null map from the caller gets
		// the token put into it.
		if (params == null) {
			params = new HashMap<String, String>();
		}

		User user = User.getInstance(context);
		String authenticationToken = user.getAuthenticationToken();
		if (authenticationToken != null) {
			params.put("authenticationToken", authenticationToken);
		}

		HttpURLConnection connection = null;

		// Up to three attempts. If all throw, the last connection opened, or null if none was, is
		// returned and the caller sees the failure when it uses it.
		do {
			try {
				// Installs a fresh default TLS socket factory before each attempt.
				setUpSSL();
				
				tryAgain = false;
				StringBuilder query = new StringBuilder();
				// Builds "key=value&" pairs, skipping null values and leaving a trailing "&".
				// Example: {limit:"400", order:"desc"} gives "limit=400&order=desc&", in HashMap
				// order.
				for (Iterator<String> i = params.keySet().iterator(); i.hasNext();) {
					String param = i.next();
					String value = params.get(param);
					if (value != null)
						query.append(String.format("%s=%s&", param, URLEncoder.encode(value, "UTF-8")));
				}
				// The query is always appended after "?", so urlString must not already contain a
				// query.
				URL url = new URL(urlString + "?" + query.toString());
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				connection.setRequestProperty("x-juliet-ver", "1.7");
				connection.setRequestProperty("Accept-Charset", "UTF-8");
				connection.setRequestProperty("User-Agent", userAgent);
				
				if (headers != null) {
					for (String key : headers.keySet()) {
						// Caller headers are set after the defaults, so a caller can override
						// User-Agent or the version header.
						connection.setRequestProperty(key, headers.get(key));
					}
				}
				
				// Forces the request inside the try, so network errors are retried here instead of
				// surfacing later in the caller.
				connection.getResponseCode();
			} catch (Exception e) {
				Log.v(null, "Exception in get(): " + e.toString());
				
				tryAgain = true;
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} while (++attemptCount < HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT && tryAgain);
		
		return connection;
	}

	/**
	 * Re-login with the stored password and device key; returns null when a re-login is already in
	 * progress, and callers in this class ignore the return value.
	 */
	public JulietResponse authenticate() {
		JulietResponse response = null;
		
		if (!this.authenticationInProgress) {
			this.authenticationInProgress = true;
			Trace.d(TAG, "Authenticating with no params");
			User user = User.getInstance(context);
			response = this.authenticate(user.getPassword(), user.deviceKey);
			this.authenticationInProgress = false;
		} else {
			Trace.d(TAG, "Authentication already in progress");
		}
		
		return response;
	}
	

	/**
	 * Authenticate with romeo
	 */
	public JulietResponse authenticate(String password, String deviceKey) {
		// Requires a known userID; without one it fails at once with no request.
		JulietResponse response = new JulietResponse();

		User user = User.getInstance(context);
		if (user.userID == null) {
			response.setSucceeded(false);
			response.setErrorMessage(this.context.getResources().getString(R.string.romeo_authentication_error));
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			// Null password or device key is left out of the form.
			if (password != null)
				params.put("secretKey", password);
			if (deviceKey != null)
				params.put("deviceKey", deviceKey);
			// genericHTTPOperation also sends the current token and userID with the credentials.
			HttpURLConnection con = post(JulietConfig.AUTHENTICATE_URL, params);
			try {
				int code = con.getResponseCode();
				Trace.d(TAG, "Authentication response code is " + code);
				switch (code) {
					case 200:
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						// Parsing happens before setLoggedIn, so a reply that is not JSON leaves
						// the login state unchanged.
						JSONObject jsonData = new JSONObject(new String(baf.buffer()));
						// Marked logged in before the token is stored; the token is replaced only
						// when the reply carries one.
						user.setLoggedIn(true);
						if (jsonData.has("authenticationToken")) {
							String authenticationToken = jsonData.getString("authenticationToken");
							user.setAuthenticationToken(authenticationToken);
						}
						if (jsonData.has("user")) {
							parseUserData(jsonData.getJSONObject("user"), user);
						}
						if (jsonData.has("poll")) {
							JSONObject jsonObject = jsonData.getJSONObject("poll");
							JulietConfig.updatePollArguments(jsonObject);
						}
						if (jsonData.has("base")) {
							JulietConfig.updateBaseArguments(jsonData.getString("base"));
						}
						if (jsonData.has("db")) {
							JSONObject jsonObject = (JSONObject) jsonData.get("db");
							JulietConfig.updateDbArguments(jsonObject);
						}
						response.setSucceeded(true);
						break;
					// A 401 logs out locally, which posts once more and wipes local data, then
					// tells listeners through the user_updates action; it then falls into default,
					// which sets the error message.
					case 401:
						// Authentication failed on the server: log out locally.
						logout();

						// Broadcast the logout finished intent to all activities
						Intent logoutFinishedIntent = new Intent();
						logoutFinishedIntent.setAction("com.mivefen.juliet.user_updates");
						logoutFinishedIntent.putExtra("action", JulietConfig.USER_UPDATED);
						localBroadcastManager.sendBroadcast(logoutFinishedIntent);
					default:
						Trace.d(TAG, "Authentication failed with error code " + code);
						response.setErrorMessage(this.context.getResources().getString(R.string.romeo_authentication_error));
						break;
				}
			} catch (IOException e) {
				// The status is read once more to learn whether the failure was a 401; if so the
				// same logout and broadcast as above run.
				try {
					int code = con.getResponseCode();
					Trace.d(TAG, "the new code is " + code);
					
					if (code == 401) {
						// logout to remove local token
						logout();
						
						// Broadcast the logout finished intent to all activities
						Intent logoutFinishedIntent = new Intent();
						logoutFinishedIntent.setAction("com.mivefen.juliet.user_updates");
						logoutFinishedIntent.putExtra("action", JulietConfig.USER_UPDATED);
						localBroadcastManager.sendBroadcast(logoutFinishedIntent);
					}
				} catch (IOException ignore) {
					// do nothing
				}
				
				e.printStackTrace();
				response.setErrorMessage(this.context.getResources().getString(R.string.romeo_authentication_error));
			} catch (JSONException e) {
				e.printStackTrace();
				response.setErrorMessage(this.context.getResources().getString(R.string.romeo_authentication_error));
			}

			if (con != null) {
				con.disconnect();
			}
		}

		return response;
	}

	/**
	 * Register with romeo
	 */
	public JulietResponse register(String username, String email, String password,
			String gender) {
		// Checks connectivity first and returns that response when offline.
		JulietResponse response;

		JulietResponse result = checkConnection();
		if (!result.didSucceed()) {
			response = result;
		} else {
			JulietResponse innerResponse = new JulietResponse();

			User user = User.getInstance(context);
			HashMap<String, String> params = new HashMap<String, String>();
			if (username != null)
				params.put("userName", username);
			if (email != null)
				params.put("userEmail", email);
			if (password != null)
				params.put("secretKey", password);
			if (gender != null)
				params.put("gender", gender);

			// Only username and email are logged, not the password.
			Trace.d(TAG, "Registering with " + username + ", " + email);
			HttpURLConnection con = post(JulietConfig.REGISTER_URL, params);
			try {
				int code = con.getResponseCode();
				Trace.d(TAG, "Register response code is " + code);
				switch (code) {
					case 200:
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						JSONObject jsonData = new JSONObject(
								new String(baf.buffer()));

						String result1 = jsonData.getString("result");
						// getString throws when "result" is missing, which lands in the
						// JSONException branch with the sign-up failure message.
						if (result1.equalsIgnoreCase("success")) {
							if (jsonData.has("authenticationToken")) {
								String authenticationToken = jsonData
										.getString("authenticationToken");
								if (authenticationToken != null) {
									user.setAuthenticationToken(authenticationToken);
								}
							}
							if (jsonData.has("user")) {
								JSONObject jsonObject = jsonData.getJSONObject("user");
								if (jsonObject != null) {
									user.UpdateUser(jsonObject);
								}
								// Initialize the profile picture
								MediaHelper.refreshProfilePhoto(context, user, true, true);
								if (user.other != null) {
									MediaHelper.refreshProfilePhoto(context, user.other, true, true);
								}
							}
							if (jsonData.has("poll")) {
								JSONObject jsonObject = jsonData.getJSONObject("poll");
								if (jsonObject != null) {
									JulietConfig.updatePollArguments(jsonObject);
								}
							}
							if (jsonData.has("db")) {
								JSONObject jsonObject = (JSONObject) jsonData.get("db");
								JulietConfig.updateDbArguments(jsonObject);
							}

							innerResponse.setSucceeded(true);

							// Logs in right away with email as the userID field; login's own
							// response is discarded, and login wipes local data and applies its
							// reply again.
							login(email, password);
						}
						break;
					default:
						is = con.getErrorStream();
						if (is == null) {
                            is = con.getInputStream();
                        }

						if (is != null) {
							// Reading of the response
							baf = new ByteArrayBuffer(1);
							current = 0;
							try {
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// do nothing
								}
							}
							// The server's "error" text is shown as is when present; otherwise the
							// generic sign-up failure message is used.
							jsonData = new JSONObject(new String(baf.buffer()));
							if (jsonData.has("error")) {
								innerResponse.setErrorMessage(jsonData.getString("error"));
							} else {
								innerResponse.setErrorMessage(this.context.getResources().getString(R.string.signup_failed));
							}
							
						}
						
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
				innerResponse.setErrorMessage(this.context.getResources().getString(R.string.signup_failed));
			} catch (JSONException e) {
				e.printStackTrace();
				innerResponse.setErrorMessage(this.context.getResources().getString(R.string.signup_failed));
			}

			if (con != null)
				con.disconnect();
			
			response = innerResponse;
		}

		return response;
	}

	/**
	 * Log in with romeo
	 */
	public JulietResponse login(String username, String password) {
		JulietResponse response;

		JulietResponse result = checkConnection();
		if (!result.didSucceed()) {
			response = result;
		} else {
			JulietResponse innerResponse = new JulietResponse();

			User user = User.getInstance(context);
			HashMap<String, String> params = new HashMap<String, String>();
			if (username != null)
				params.put("userID", username);
			if (password != null)
				params.put("secretKey", password);
			HttpURLConnection con = post(JulietConfig.LOGIN_URL, params);
			try {
				int code = con.getResponseCode();
				Trace.d(TAG, "Login response code is " + code);
				switch (code) {
					case 200:
						InputStream is = con.getInputStream();
						// Reading of the response
						ByteArrayBuffer baf = new ByteArrayBuffer(1);
						int current = 0;
						try {
							while ((current = is.read()) != -1) {
								baf.append((byte) current);
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								is.close();
							} catch (IOException e) {
								// do nothing
							}
						}
						JSONObject jsonData = new JSONObject(new String(baf.buffer()));
						// Local data of any earlier account is wiped before the new token and user
						// are stored.
						clearLocalData();
						if (jsonData.has("authenticationToken")) {
							String authenticationToken = jsonData.getString("authenticationToken");
							if (authenticationToken != null) {
								user.setAuthenticationToken(authenticationToken);
							}
						}
						if (jsonData.has("user")) {
							JSONObject jsonObject = jsonData.getJSONObject("user");
							// parseUserData applies the user object and refreshes photos; the
							// password is then stored and the object applied a second time.
							parseUserData(jsonObject, user);

							if (jsonObject != null) {
								user.setPassword(password);
								user.UpdateUser(jsonObject);
							}
						}
						if (jsonData.has("poll")) {
							JSONObject jsonObject = jsonData.getJSONObject("poll");
							if (jsonObject != null) {
								JulietConfig.updatePollArguments(jsonObject);
							}
						}
						if (jsonData.has("base")) {
							JulietConfig.updateBaseArguments(jsonData.getString("base"));
						}

						if (jsonData.has("db")) {
							JSONObject jsonObject = (JSONObject) jsonData.get("db");
							JulietConfig.updateDbArguments(jsonObject);
						}

						// Marked logged in only after every field of the reply was applied.
						user.setLoggedIn(true);

						innerResponse.setSucceeded(true);
						break;
					default:
						Trace.d(TAG, "Authentication failed with error code " + code);
						innerResponse.setErrorMessage(this.context.getResources().getString(R.string.romeo_login_error));
						break;
				}
			} catch (IOException e) {
				try {
					int code = con.getResponseCode();
					Trace.d(TAG, "the new code is " + code);
				} catch (IOException ignore) {
					// do nothing
				}

				e.printStackTrace();
				innerResponse.setErrorMessage(this.context.getResources().getString(R.string.romeo_login_invalid_combination));
			} catch (JSONException e) {
				e.printStackTrace();
				innerResponse.setErrorMessage(this.context.getResources().getString(R.string.romeo_login_error));
			}

			if (con != null)
				con.disconnect();
			
			response = innerResponse;
		}

		return response;
	}

	/**
	 * Posts an empty form, with token and userID, to USER_URL, then clears local state whatever
	 * the outcome.
	 */
	public JulietResponse logout() {
		Trace.d("R", "logging out");
		
		JulietResponse response = new JulietResponse();

		User user = User.getInstance(context);
		HashMap<String, String> params = new HashMap<String, String>();
		HttpURLConnection con = post(JulietConfig.USER_URL, params);
		try {
			int code = con.getResponseCode();
			Trace.d(TAG, "Logout response code is " + code);
			switch (code) {
				case 200:
					InputStream is = con.getInputStream();
					// Reading of the response
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					int current = 0;
					try {
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					Trace.d(TAG, new String(baf.buffer()));
					
					response.setSucceeded(true);
					break;
				default:
					Trace.d(TAG, "Logout failed with error code " + code);
					response.setErrorMessage(this.context.getResources().getString(R.string.romeo_logout_error));
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			response.setErrorMessage(this.context.getResources().getString(R.string.romeo_logout_error));
		}

		if (con != null)
			con.disconnect();

		// Local logout happens even when the server call failed.
		user.setLoggedIn(false);
		
		// Turning off all the reminders for dates

		ArrayList<DataItem> dataItems = Database.getInstance(context).getAllDataFilteredByType(SHARED_DATA, "date");
		// Alarms are cancelled here, from the database rows, before clearLocalData removes those
		// rows and the ids they give.
		for (int i = 0; i < dataItems.size(); i++) {
			DataItem dataItem = dataItems.get(i);
			if (dataItem instanceof DateItem) {
				cancelAlarmsForDate((DateItem)dataItem);
			}
		}
		
		clearLocalData();
		
		return response;
	}
	
	/**
	 * Applies a user object and syncs the cached photos with it: a null URL deletes the cached
	 * photo, and a URL that differs from the previous one, ignoring case, refreshes it. Example:
	 * previous "a.jpg" and new "A.JPG" cause no refresh.
	 */
	private void parseUserData(JSONObject jsonObject, User user) {
		String oldUserPhotoUrl = user.photoURL;
		String oldUserWalletPhotoUrl = user.walletPhotoURL;
		
		// An empty string when there was no partner, so a partner URL that appears now counts as
		// changed.
		String oldOtherPhotoUrl = user.other != null ? user.other.photoURL : "";
		
		user.UpdateUser(jsonObject);
		
		// Update the profile photos if needed
		if (user.photoURL == null) {
			MediaHelper.deleteProfilePhoto(context, user);
		} else if (!user.photoURL.equalsIgnoreCase(oldUserPhotoUrl)) {
			MediaHelper.refreshProfilePhoto(context, user, true, true);
		}
		
		if (user.other != null) {
			String newOtherPhotoUrl = user.other.photoURL;
			
			if (newOtherPhotoUrl == null) {
				MediaHelper.deleteProfilePhoto(context, user.other);
			} else if (!newOtherPhotoUrl.equalsIgnoreCase(oldOtherPhotoUrl)) {
				MediaHelper.refreshProfilePhoto(context, user.other, true, true);
			}
		}

		if (user.walletPhotoURL == null) {
			MediaHelper.deleteWalletPhoto(context, user);
		} else if (!user.walletPhotoURL.equalsIgnoreCase(oldUserWalletPhotoUrl)) {
			MediaHelper.refreshWalletPhoto(context, user, true);
		}
	}
	
	/**
	 * Wipes the database, resets timeline cursors and sync timestamps, and empties the in-memory
	 * item vectors.
	 */
	public void clearLocalData() {
		Database db = Database.getInstance(context);
		
		// Downloads are stopped before the database wipe.
		if (db != null) {
			// Stop any pending media downloads
			MediaHelper.stopAllDownloads();

			// The database is not null: clean everything up.
			db.cleanDataBase();
			
			// With both cursors null, forward paging stays refused until a backward page seeds it
			// again.
			lastBackwardTimelineItemId = null;
			lastForwardTimelineItemId = null;
			
			// Clean up the shared preferences.
			PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SHARED_DATA_UPDATED_AT, 0).putLong(USER_DATA_UPDATED_AT, 0).commit();
			
			// Clean up the current loaded user data
			User user = User.getInstance(context);
			
			// The vectors are emptied in place, so references held elsewhere see them empty.
			if (user != null) {
				if (user.dateItems != null) user.dateItems.removeAllElements();
				if (user.todoListItems != null) user.todoListItems.removeAllElements();
				if (user.todoItems != null) user.todoItems.removeAllElements();
				if (user.inAppPurchaseItems != null) user.inAppPurchaseItems.removeAllElements();
				if (user.unlockItems != null) user.unlockItems.removeAllElements();
			}
		}
	}

	/**
	 * Single attempt. Only when an old c2dm token is stored does it ask the server to delete it,
	 * and the token is removed from Preferences on a 200.
	 */
	public void cleanUpC2dm() {
		User user = User.getInstance(context);

		String c2dmDeviceToken = Preferences.getInstance(context).getString("c2dmDeviceToken", null);
		if (c2dmDeviceToken != null) {
			// Unregister with C2DM
			if (c2dmDeviceToken != null) {
				boolean runAgain = true;
				while (runAgain) {
					runAgain = false;

					try {
						HashMap<String, String> params = new HashMap<String, String>();
						params.put("c2dmToken", c2dmDeviceToken);
						params.put("c2dmAction", "delete");
						params.put("userID", user.userID);
						if (user.getAuthenticationToken() != null)
							params.put("authenticationToken", user.getAuthenticationToken());
						HttpURLConnection con = post(JulietConfig.USER_URL, params);
						switch (con.getResponseCode()) {
							case 200:
								// All okay
								Trace.d(TAG, "Push registration removed successfully.");
								// The stored token is removed as soon as the status is 200, before
								// the body is read or parsed.
								Preferences.getInstance(context).remove("c2dmDeviceToken");
								InputStream is = con.getInputStream();
								// Reading of the response
								ByteArrayBuffer baf = new ByteArrayBuffer(1);
								int current = 0;
								try {
									while ((current = is.read()) != -1) {
										baf.append((byte) current);
									}
								} catch (IOException e) {
									e.printStackTrace();
								} finally {
									try {
										is.close();
									} catch (IOException e) {
										// do nothing
									}
								}
								try {
									JSONObject jsonData = new JSONObject(new String(baf.buffer()));
									user.UpdateUser(jsonData);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								break;
							default:
								runAgain = false;
								authenticate();
								Trace.d(TAG, "The response code is " + con.getResponseCode());
								break;
						}

						if (con != null) {
							con.disconnect();
						}
					} catch (IOException e) {
						e.printStackTrace();
						Trace.d(TAG, "Authenticate and try again");
						authenticate();
						runAgain = false;
					}
				}
			}
		}
	}
	
	/**
	 * Only one token is handled per call: the gcm token when stored, otherwise the adm token; with
	 * neither it succeeds at once.
	 */
	public JulietResponse removePushRegistrationIfNeeded() {
		JulietResponse response = new JulietResponse();

		// Unregister with GCM
		String gcmDeviceToken = Preferences.getInstance(this.context).getString("gcmDeviceToken", null);
		if (gcmDeviceToken != null) {
			response = removeGCMPushRegistrationIfNeeded(gcmDeviceToken);
		} else {
			// Unregister with ADM
			String admDeviceToken = Preferences.getInstance(this.context).getString("admDeviceToken", null);
			if (admDeviceToken != null) {
				response = removeADMPushRegistrationIfNeeded(admDeviceToken);
			} else {
				response.setSucceeded(true);	
			}
		}
		return response;
	}

	/**
	 * A null token succeeds without a request; otherwise a single delete attempt is made.
	 */
	public JulietResponse removeGCMPushRegistrationIfNeeded(String gcmDeviceToken) {
		JulietResponse response = new JulietResponse();
		
		User user = User.getInstance(this.context);

		if (gcmDeviceToken == null) {
			response.setSucceeded(true);
		} else {
			// Unregister with GCM
			boolean runAgain = true;
			while (runAgain) {
				runAgain = false;

				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("gcmToken", gcmDeviceToken);
					params.put("gcmAction", "delete");
					params.put("userID", user.userID);
					if (user.getAuthenticationToken() != null)
						params.put("authenticationToken", user.getAuthenticationToken());
					HttpURLConnection con = post(JulietConfig.USER_URL, params);
					switch (con.getResponseCode()) {
						case 200:
							// All okay
							Trace.d(TAG, "Push registration removed successfully.");
							InputStream is = con.getInputStream();
							// Reading of the response
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
							int current = 0;
							try {
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// do nothing
								}
							}
							try {
								// Success is set before the body is parsed, so a reply that is not
								// JSON still counts as success.
								response.setSucceeded(true);
								JSONObject jsonData = new JSONObject(new String(baf.buffer()));
								user.UpdateUser(jsonData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							runAgain = false;
							authenticate();
							Trace.d(TAG, "The response code is " + con.getResponseCode());
							break;
					}

					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					runAgain = false;
				}
			}
		}
		
		return response;
	}

	/**
	 * Same flow as the gcm removal, using the admToken and admAction fields.
	 */
	public JulietResponse removeADMPushRegistrationIfNeeded(String admDeviceToken) {
		JulietResponse response = new JulietResponse();
		
		User user = User.getInstance(this.context);

		if (admDeviceToken == null) {
			response.setSucceeded(true);
		} else {
			// Unregister with ADM
			boolean runAgain = true;
			while (runAgain) {
				runAgain = false;

				try {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("admToken", admDeviceToken);
					params.put("admAction", "delete");
					params.put("userID", user.userID);
					if (user.getAuthenticationToken() != null)
						params.put("authenticationToken", user.getAuthenticationToken());
					HttpURLConnection con = post(JulietConfig.USER_URL, params);
					switch (con.getResponseCode()) {
						case 200:
							// All okay
							Trace.d(TAG, "Push registration removed successfully.");
							InputStream is = con.getInputStream();
							// Reading of the response
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
							int current = 0;
							try {
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// do nothing
								}
							}
							try {
								// As in the gcm variant, success does not depend on the body
								// parsing.
								response.setSucceeded(true);
								JSONObject jsonData = new JSONObject(new String(baf.buffer()));
								user.UpdateUser(jsonData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							runAgain = false;
							authenticate();
							Trace.d(TAG, "The response code is " + con.getResponseCode());
							break;
					}

					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					runAgain = false;
				}
			}
		}
		
		return response;
	}

	/**
	 * Register with GCM
	 */
	public JulietResponse addGCMPushRegistrationIfNeeded(String registrationId) {
		// cleanup any old pre-gcm c2dm registrations
		cleanUpC2dm();

		// Before this, cleanUpC2dm removes any old c2dm registration.
		JulietResponse response = new JulietResponse();
				
		// Skips the request when the user's gcmData already lists this token in the "t" field of
		// an entry, compared ignoring case.
		JSONArray gcmData = User.getInstance(context).gcmData;
		boolean found = false;
		if (gcmData != null) {
			for (int i = 0; i < gcmData.length(); i++) {
				try {
					String t = gcmData.getJSONObject(i).getString("t");
					if (t.equalsIgnoreCase(registrationId)) {
						found = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (found) {
			response.setSucceeded(true);
		} else {
			// Register with GCM
			boolean runAgain = true;
			// runAgain is cleared at the start of each pass and never set again, so the
			// registration is sent once.
			while (runAgain) {
				try {
					runAgain = false;
	
					User user = User.getInstance(context);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("gcmToken", registrationId);
					params.put("gcmAction", "add");
					params.put("userID", user.userID);
					if (user.getAuthenticationToken() != null)
						params.put("authenticationToken", user.getAuthenticationToken());
					HttpURLConnection con = post(JulietConfig.USER_URL,
							params);
					switch (con.getResponseCode()) {
						case 200:
							// All okay
							Trace.d(TAG, "Push registration sent successfully.");
							InputStream is = con.getInputStream();
							// Reading of the response
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
							int current = 0;
							try {
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// do nothing
								}
							}
							try {
								// Success is set before the reply is parsed and applied to User.
								response.setSucceeded(true);
								JSONObject jsonData = new JSONObject(new String(
										baf.buffer()));
								user.UpdateUser(jsonData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							runAgain = false;
							authenticate();
							Trace.d(TAG, "The response code is " + con.getResponseCode());
							break;
					}
	
					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					runAgain = false;
				}
			}
		}
		
		return response;
	}
	
	/**
	 * Register with ADM
	 */
	public JulietResponse addADMPushRegistrationIfNeeded(String registrationId) {
		// cleanup any old pre-adm c2dm registrations
		cleanUpC2dm();

		// Same flow as addGCMPushRegistrationIfNeeded, using admData and the admToken and
		// admAction fields.
		JulietResponse response = new JulietResponse();
				
		JSONArray admData = User.getInstance(context).admData;
		boolean found = false;
		if (admData != null) {
			for (int i = 0; i < admData.length(); i++) {
				try {
					String t = admData.getJSONObject(i).getString("t");
					if (t.equalsIgnoreCase(registrationId)) {
						found = true;
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (found) {
			response.setSucceeded(true);
		} else {
			// Register with ADM
			boolean runAgain = true;
			// Single pass, as in the gcm variant.
			while (runAgain) {
				try {
					runAgain = false;
	
					User user = User.getInstance(context);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("admToken", registrationId);
					params.put("admAction", "add");
					params.put("userID", user.userID);
					if (user.getAuthenticationToken() != null)
						params.put("authenticationToken", user.getAuthenticationToken());
					HttpURLConnection con = post(JulietConfig.USER_URL,
							params);
					switch (con.getResponseCode()) {
						case 200:
							// All okay
							Trace.d(TAG, "Push registration sent successfully.");
							InputStream is = con.getInputStream();
							ByteArrayBuffer baf = new ByteArrayBuffer(1);
							int current = 0;
							try {
								while ((current = is.read()) != -1) {
									baf.append((byte) current);
								}
							} catch (IOException e) {
								e.printStackTrace();
							} finally {
								try {
									is.close();
								} catch (IOException e) {
									// do nothing
								}
							}
							try {
								response.setSucceeded(true);
								JSONObject jsonData = new JSONObject(new String(
										baf.buffer()));
								user.UpdateUser(jsonData);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							break;
						default:
							runAgain = false;
							authenticate();
							Trace.d(TAG, "The response code is " + con.getResponseCode());
							break;
					}
	
					if (con != null) {
						con.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
					Trace.d(TAG, "Authenticate and try again");
					authenticate();
					runAgain = false;
				}
			}
		}
		
		return response;
	}

	/**
	 * Only logs the message.
	 */
	public void handlePushMessage(String message) {
		Trace.d(TAG, "Handling push message " + message);
	}

	/**
	 * Use this to upload the media to the server
	 * 
	 * @param itemID the item whose upload progress gets broadcast, or null
	 */
	private JulietResponse postMedia(final String url, final String itemID, final String dataPath,
			final String type, final HashMap<String, String> params) {
		// Multipart upload using Apache HttpClient instead of HttpURLConnection. Success means the
		// reply body parsed as a JSON object, whatever the HTTP status; callers check the fields
		// they need.
		JulietResponse response = new JulietResponse();
		ThreadSafeClientConnManager ccm = null;

		try {

			// setUpSSL changes the default factory of HttpsURLConnection; the HttpClient below
			// uses its own scheme registry.
			setUpSSL();
			
			// This client is used only to get a parameter set for the client built on ccm below.
			HttpClient defaultClient = new DefaultHttpClient();

            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
            sf.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);

            SchemeRegistry registry = new SchemeRegistry();
            // https on 443 with the shared SSL factory and hostname verifier, plain http on 80.
            registry.register(new Scheme("https", sf, 443));
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            defaultClient.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
            defaultClient.getParams().setParameter("http.useragent", userAgent);
            
            HttpParams httpParams = defaultClient.getParams();
            
			// A new connection manager on every call; it is shut down in the finally block.
			ccm = new ThreadSafeClientConnManager(httpParams, registry);
			HttpClient httpClient = new DefaultHttpClient(ccm, httpParams);
            
            HttpPost httppost = new HttpPost(url);
            
    		String authenticationToken = User.getInstance(context).getAuthenticationToken();

			// Progress is broadcast only when an itemID was given, with byte counts cast to int.
			// Example: a 1,048,576 byte file sends total 1048576.
			CustomMultiPartEntity mpEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
				@Override
				public void transferred(long num, long total) {
					if (itemID != null) {
						LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
						Intent intent = new Intent();
						intent.setAction("com.mivefen.juliet.progress_updates");
						intent.putExtra("action", JulietConfig.SEND_PROGRESS);
						intent.putExtra("itemID", itemID);
						intent.putExtra("current", (int) num);
						intent.putExtra("total", (int) total);
						localBroadcastManager.sendBroadcast(intent);
					}
				}
            });
            
			if (authenticationToken != null) {
				// The token is sent as a multipart field because this path does not go through
				// genericHTTPOperation.
				StringBody cbAuthenticationToken = new StringBody(authenticationToken);
				mpEntity.addPart("authenticationToken", cbAuthenticationToken);
			}

			// A null dataPath sends no file part; otherwise the file goes as "media-content" with
			// the given MIME type.
			if (dataPath != null) {
				File file = new File(dataPath);
				FileBody cbFile = new FileBody(file, type);
				mpEntity.addPart("media-content", cbFile);
			}
			if (params != null) {
				Iterator<String> keys = params.keySet().iterator();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = params.get(key);
					// Every extra parameter is a UTF-8 text part with its key as the field name.
					mpEntity.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
				}
			}

			httppost.setEntity(mpEntity);
			// The status line is not checked; only the entity body is read.
			HttpEntity resEntity = httpClient.execute(httppost).getEntity();

			if (resEntity != null) {
				// Reading of the response
				InputStream is = resEntity.getContent();
				ByteArrayBuffer baf = new ByteArrayBuffer(1);
				int current = 0;
				try {
					while ((current = is.read()) != -1) {
						baf.append((byte) current);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						is.close();
					} catch (IOException e) {
						// do nothing
					}
				}
				Trace.d(TAG,
						"Result is "
								+ new String(baf.buffer()));
				JSONObject jsonData = new JSONObject(new String(
						baf.buffer(), "UTF-8"));
				response.setSucceeded(true);
				response.setData(jsonData);
			} else {
				Trace.d(TAG, "The result entity is null.");
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			// Each call builds and shuts down its own connection manager.
			if (ccm != null) {
				ccm.shutdown();
			}
		}

		return response;
	}
	
	/**
	 * POST with no form parameters; genericHTTPOperation still adds token and userID.
	 */
	private HttpURLConnection post(String urlString) {
		return genericHTTPOperation("POST", urlString, null, null);
	}
	
	private HttpURLConnection post(String urlString, HashMap<String, String> params) {
		return genericHTTPOperation("POST", urlString, params, null);
	}

	/**
	 * Sends one request and returns its connection after the body is written; the caller reads the
	 * status. The params map is changed in place and no extra delay is added beyond the 500 ms
	 * retry pause.
	 */
	private HttpURLConnection genericHTTPOperation(String requestMethod, String urlString, HashMap<String, String> params, HashMap<String, String> headers) {
		int attemptCount = 0;
		boolean error = false;
		
		if (params == null) {
			params = new HashMap<String, String>();
		}
		
		User user = User.getInstance(context);
		String authenticationToken = user.getAuthenticationToken();
		// The current token replaces any earlier one in the map, so a retry after authenticate()
		// sends the fresh token.
		if (authenticationToken != null) {
			params.put("authenticationToken", authenticationToken);
		}
		String userID = user.userID;
		// userID is added only when the caller did not set one; login relies on this to send the
		// typed user name.
		if (userID != null && !params.containsKey("userID")) {
			params.put("userID", userID);
		}
		
		HttpURLConnection httpCon = null;
		
		// Up to three attempts with a 500 ms pause after each failed one; a MalformedURLException
		// is caught first, leaves error false and ends the loop at once.
		do {
			try {
				setUpSSL();
				
				error = false;
				URL url = new URL(urlString);
				
				Trace.d(null, "HTTP " + requestMethod + " to URL: " + url.toString());
	
				httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestMethod(requestMethod);
				// 15 s connect and read timeouts here; get() sets none and keeps the platform
				// defaults.
				httpCon.setConnectTimeout(15000);
				httpCon.setReadTimeout(15000);
				// DELETE requests write no body, so their params, token and userID included, are
				// never sent; uploadDeletedDataItem carries its data in the URL and headers.
				if (!requestMethod.equalsIgnoreCase("delete")) {
					httpCon.setDoOutput(true);
				}
				
				httpCon.setRequestProperty("Accept-Charset", "UTF-8");
				httpCon.setRequestProperty("x-juliet-ver", "1.7");
				httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
				httpCon.setRequestProperty("User-Agent", userAgent);
				
				// Add custom headers if needed
				if (headers != null) {
					Iterator<String> keys = headers.keySet().iterator();
	
					while (keys.hasNext()) {
						String key = keys.next();
						String value = headers.get(key);
						httpCon.setRequestProperty(key, value);
					}
				}
				
				if (!requestMethod.equalsIgnoreCase("delete")) {
					OutputStream fouts = httpCon.getOutputStream();
					
					// Add params to the request
					StringBuffer sb = new StringBuffer();
					Iterator<String> keys = params.keySet().iterator();
					
					while (keys.hasNext()) {
						String key = keys.next();
						String value = params.get(key);
						if (value != null)
							sb.append(String.format("%s=%s&", key, URLEncoder.encode(value, "UTF-8")));
					}
	
					String sParams = sb.toString();
					
					// The stream is not closed here; the caller's getResponseCode completes the
					// request.
					fouts.write(sParams.getBytes("UTF-8"));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
				
				error = true;
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} while (++attemptCount < HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT && error);
		
		return httpCon;
	}
	
	/**
	 * Builds a TLS context with the platform's default key and trust managers and a fresh
	 * SecureRandom, and installs it as the process-wide default for HttpsURLConnection; called
	 * before each attempt.
	 */
	public static void setUpSSL() {
	  try {
		  // Use the platform's default certificate validation
          SSLContext context = SSLContext.getInstance("TLS");
          context.init(null, null, new SecureRandom());
          HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
      } catch (KeyManagementException e) {
    	  e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
    	  e.printStackTrace();
      }

      // On API level 9 and below, keep-alive is turned off for the whole process through a system
      // property.
      if (Build.VERSION.SDK_INT <= 9) {
        System.setProperty("http.keepAlive", "false");
      }
    }
    
	/**
	 * True once syncData has stored rows for the store; the store is chosen by reference
	 * comparison with SHARED_DATA.
	 */
	public boolean hasSyncedDataAtLeastOnce(String dataDbType) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(dataDbType == SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT, 0) > 0;
	}
    
    /**
     * Rebuilds the in-memory User item lists from the database. It skips status 4 rows and keeps
     * the first unlock per productId, user-store unlocks before shared ones.
     */
    public void loadLocalSharedAndUserData() {
    	long t1 = System.currentTimeMillis();
    	
    	final Database db = Database.getInstance(context);
    	
    	try {
    		ArrayList<DataItem> userItems = db.getAllData(USER_DATA);
    		
    		int userItemCount = userItems.size();
    		
    		ArrayList<InAppPurchaseItem> inAppPurchaseItems = new ArrayList<InAppPurchaseItem>(userItemCount);
    		ArrayList<UnlockItem> unlockItems = new ArrayList<UnlockItem>(userItemCount);
    		HashSet<String> unlockItemsProductIds = new HashSet<String>(userItemCount);
    		
    		for (DataItem dataItem : userItems) {
    			// Status 4 is what deleteDataItemsLocally writes, so locally deleted rows stay out
    			// of the in-memory lists until they are synced.
    			if (dataItem instanceof InAppPurchaseItem && dataItem.status != 4) {
    				inAppPurchaseItems.add((InAppPurchaseItem) dataItem);
    			} else if (dataItem instanceof UnlockItem && dataItem.status != 4) {
    				UnlockItem unlockItem = (UnlockItem) dataItem;
    				
    				// The set is shared with the shared-store loop below, so a product unlocked in
    				// both stores appears once.
    				if (!unlockItemsProductIds.contains(unlockItem.productId)) {
    					unlockItems.add(unlockItem);
    					unlockItemsProductIds.add(unlockItem.productId);
    				}
    			}
    		}
    		
    		ArrayList<DataItem> sharedItems = db.getAllData(SHARED_DATA);
    		
    		int sharedItemCount = sharedItems.size();
    		
    		ArrayList<DateItem> dateItems = new ArrayList<DateItem>(sharedItemCount);
    		ArrayList<TodoItem> todoItems = new ArrayList<TodoItem>(sharedItemCount);
    		ArrayList<TodoListItem> todoListItems = new ArrayList<TodoListItem>(sharedItemCount);
    		
    		for (DataItem dataItem : sharedItems) {
    			if (dataItem instanceof DateItem && dataItem.status != 4) {
    				DateItem dateItem = (DateItem) dataItem;
    				
    				// Birthdays and anniversaries are forced to repeat yearly in memory only; the
    				// row is not rewritten. setAlarmsForDate then schedules them at 10:00.
    				if ("birthday".equalsIgnoreCase(dataItem.subtype) || "anniversary".equalsIgnoreCase(dataItem.subtype)) {
    					dateItem.repeat = "year";
    				}
    				
    				dateItems.add(dateItem);
    			} else if (dataItem instanceof TodoItem && dataItem.status != 4) {
    				todoItems.add((TodoItem) dataItem);
    			} else if (dataItem instanceof TodoListItem && dataItem.status != 4) {
    				todoListItems.add((TodoListItem) dataItem);
    			} else if (dataItem instanceof UnlockItem && dataItem.status != 4) {
    				UnlockItem unlockItem = (UnlockItem) dataItem;
    				
    				if (!unlockItemsProductIds.contains(unlockItem.productId)) {
    					unlockItems.add(unlockItem);
    					unlockItemsProductIds.add(unlockItem.productId);
    				}
    			}
    		}

    		// Replaces all five vectors and sends both data-updated broadcasts.
    		updateUserObjectDataItems(dateItems, todoItems, todoListItems, inAppPurchaseItems, unlockItems);
    		
    		long t2 = System.currentTimeMillis();
    		
    		Log.v(null, "Loaded " + dateItems.size() + " dates, " + todoItems.size() + " todos, " + todoListItems.size() + " todo lists, " + inAppPurchaseItems.size() + " in-app purchases and " + unlockItems.size() + " unlocks from local data base in " + (t2 - t1) + " milliseconds");
    		
    		return;
    	} catch (Exception e) {
    		// Any failure leaves the in-memory lists as they were.
    		Log.v(null, "Error loading local shared and user data: " + e.toString());
    	}
    }

    /**
     * Returns null without syncing when another sync of either store is running; otherwise it
     * uploads local changes, then downloads and stores server changes, and returns whether the
     * last download page succeeded.
     */
    public JulietResponse syncData(final String dataDbType) {
    	synchronized (this) {
    		if (isSyncDataRequestInProgress) {
    			return null;
    		}
    		
    		isSyncDataRequestInProgress = true;
    	}
    	
        JulietResponse response = new JulietResponse();
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        User user = User.getInstance(context);
        String userUUID = user.userUUID;
        
        String dataBaseUrl = null;
        // Reference comparison: only the SHARED_DATA constant selects the shared URL.
        if (dataDbType == SHARED_DATA) {
            dataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        } else {
            dataBaseUrl = JulietConfig.getUserDataBaseUrl();
        }
        
        BadgeManager badgeManager = BadgeManager.getInstance(context);
        
        // Runs when the store URL is known or the user is paired; otherwise it only clears the
        // in-progress flag and returns an unsuccessful response.
        if (dataBaseUrl != null || user.isPaired()) {
	        // process local data first
	        try {
	            long t1 = System.currentTimeMillis();
	            
	            // Upload phase: status 1 with no conflictingWithId is POSTed, status 2 or 3 is
	            // PUT, status 4 is DELETEd, and other statuses are skipped. The responses are only
	            // logged.
	            ArrayList<DataItem> itemsNotSynced = database.getAllDataNotSynced(dataDbType);

	            Trace.s(dataDbType + " not synced " + itemsNotSynced.size());
	            Log.v(null, dataDbType + " itemsNotSynced: " + itemsNotSynced.size());

	            for (int i = 0; i < itemsNotSynced.size(); i++) {
	                DataItem nextItemNotSynced = itemsNotSynced.get(i);
	                int status = nextItemNotSynced.status;
	                if (status == 1 && nextItemNotSynced.conflictingWithId == null) {
	                    JulietResponse nextUploadResponse = uploadNewDataItem(dataDbType, nextItemNotSynced);
	                    Trace.d(TAG, "Creating response " + nextUploadResponse);
	                } else if (status == 2 || status == 3) {
	                    JulietResponse nextUpdateResponse = uploadUpdatedDataItem(dataDbType, nextItemNotSynced);
	                    Trace.d(TAG, "Updating response " + nextUpdateResponse);
	                } else if (status == 4) {
	                    JulietResponse nextDeleteResponse = uploadDeletedDataItem(dataDbType, nextItemNotSynced);
	                    Trace.d(TAG, "Deleting response " + nextDeleteResponse);
	                }
	            }

	            long t2 = System.currentTimeMillis();
	            
	    		Log.v(null, "Uploaded " + itemsNotSynced.size() + " local changes in " + (t2 - t1) + " milliseconds for " + dataDbType);
	    		Trace.s("Uploaded " + itemsNotSynced.size() + " local changes in " + (t2 - t1) + " milliseconds for " + dataDbType);
	        } catch (Exception e) {
	    		Log.v(null, "Exception while syncing local changes for " + dataDbType + " to the server.");
	    		Trace.s("Exception while syncing local changes for " + dataDbType + " to the server.");
	        }

	        // Download data from the server
	        HttpURLConnection con = null;
	        HashMap<String, String> headers = new HashMap<String, String>();
	        // The database endpoints also take this auth header beside the form token.
	        headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());
	        HashMap<String, String> params = new HashMap<String, String>();
	        
	        // Only rows updated after this value are requested; 0 means the first sync.
	        long updated_at = preferences.getLong(dataDbType == SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT, 0);
	        
	        HashMap<String, TodoListItem> localTodoLists = new HashMap<String, TodoListItem>();
	        
	        try {
	        	for (TodoListItem todoListItem : user.todoListItems) {
	        		localTodoLists.put(todoListItem.id, todoListItem);
	        	}
	        } catch (Exception e) {
	        	// Do nothing
	        }
	        
	        HashMap<String, StickerPack> stickerPacks = new HashMap<String, StickerPack>();
	        
	        // Local sticker packs by productId, used to mark an unlocked pack as seen.
	        try {
	        	for (StickerPack stickerPack : StoreManager.getInstance(context).getStickerPacks()) {
	        		stickerPacks.put(stickerPack.productId, stickerPack);
	        	}
	        } catch (Exception e) {
	        	// Do nothing
	        }
	        
	        // On a first sync deleted rows are excluded, no badges are set, and date alarms are
	        // set but never cancelled.
	        boolean isFirstSync = updated_at <= 0;
	        boolean runAgain = true;
	    	boolean secondAttempt = false;
	        int pageCount = 1;
	        long t1 = System.currentTimeMillis();
	        
	        ArrayList<DataItem> dataItems = null;

	        // Each page asks from the newest updatedAt seen so far. Example: if page 1's newest
	        // row has updatedAt 500, page 2 asks with updated_at=500.
	        while (runAgain) {
	            InputStream is = null;
	            
	            try {
	            	// Get data from the Server using the updated_at
	            	params.put("updated_at", String.valueOf(updated_at));
	            	if (isFirstSync) {
	            		params.put("exclude_deleted", "1");
	            	}
	            	
	            	Trace.s(dataDbType + " last updated at " + updated_at);
	
	            	long t1prime = System.currentTimeMillis();
	            	
	            	con = get(dataBaseUrl + "/", params, headers);
	            	if (con.getResponseCode() == 200) {
	            		
	            		// ok
	            		is = con.getInputStream();
	            		
	            		// Reading of the response
	            		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
	            		byte[] buffer = new byte[1024 * 2];
	            		while (true) {
	            			final int len = is.read(buffer);
	            			if (len == -1)
	            				break;
	            			baos.write(buffer, 0, len);
	            		}
	            		
	            		// Decoded with the platform default charset, which is UTF-8 on Android.
	            		JSONObject jsonData = new JSONObject(new String(baos.toByteArray()));
	            		
	            		JSONArray dataList = jsonData.getJSONArray("rows");
	            		
	            		// Check if we need to run again
	            		runAgain = jsonData.has("has_more");
	            		
	            		Log.v(null, "Downloaded " + dataList.length() + " items for " + dataDbType + ". Page number: " + (pageCount++) + " in " + (System.currentTimeMillis() - t1prime) + " milliseconds.");
	            		
	            		Trace.s("Data Downloaded " + dataList.length() + " items for " + dataDbType + ". Run again: " + runAgain);
	            		
	            		if (dataItems == null) {
	            			dataItems = new ArrayList<DataItem>(dataList.length());
	            		}
	            		
	            		for (int i = 0; i < dataList.length(); i++) {
	            			DataItem dataItem;
	            			
	            			try {
	            				JSONObject jsonObject = dataList.getJSONObject(i);
	            				dataItem = DataItem.createFromJson(jsonObject);
	            				
	            				// Tracks the newest updatedAt across all pages; it is saved once,
	            				// after every page has been processed.
	            				if (dataItem.updatedAt > updated_at) {
	            					updated_at = dataItem.updatedAt;
	            				}
	            				
	            				if (dataItem instanceof DateItem) {
	            					DateItem dateItem = (DateItem)dataItem;
	            					// Date rows with status 5 lose their alarms (except on a first
	            					// sync); every other status re-arms them.
	            					if (dataItem.status == 5) {
	            						if (!isFirstSync) {
		            						cancelAlarmsForDate(dateItem);	            							
	            						}
	            					} else {
		            					setAlarmsForDate(dateItem);
	            					}
	            				}
	            				
	            				dataItems.add(dataItem);
	            			} catch (Exception e) {
	            				// Skip the item that could not be parsed
	            				Log.v(null, "Error downloading item " + i + ": " + e.toString() + " for " + dataDbType);
	            				continue;
	            			}
	            			
	            			try {
	            				String type = dataItem.type;
	            				if (!isFirstSync && !userUUID.equalsIgnoreCase(dataItem.updatedBy)) {
	            					// Statuses 4 and 5 both count as deletions for badges.
	            					boolean isDeleted = dataItem.status == 4 || dataItem.status == 5;
	            					
	            					if ("date".equalsIgnoreCase(type)) {
	            						badgeManager.setItemSeen(0, dataItem.id, isDeleted);
	            					} else if ("todo".equalsIgnoreCase(type)) {
	            						badgeManager.setItemSeen(1, dataItem.id, isDeleted);
	            					} else if ("todo_list".equalsIgnoreCase(type)) {
	            						TodoListItem originalItem = localTodoLists.get(dataItem.id);
	            						// Deleted lists always get a badge; a list that is not
	            						// deleted gets one only when it is new locally or its
	            						// title changed.
	            						if (isDeleted) {
		            						badgeManager.setItemSeen(2, dataItem.id, true);
	            						} else if (originalItem == null || !originalItem.title.equalsIgnoreCase(((TodoListItem)dataItem).title)) {
	            							// Badge lists that are new locally or whose title changed
	            							badgeManager.setItemSeen(2, dataItem.id, false);
	            						}
	            					}
	            				}
	            				
	            				if ("unlock".equalsIgnoreCase(type)) {
	            					UnlockItem unlockItem = (UnlockItem) dataItem;
	            					StickerPack localStickerPack = stickerPacks.get(unlockItem.productId);
	            					if (localStickerPack != null) {
	            						// Unlocked packs call setItemSeen with index 4 on the key
	            						// "sticker_pack_" plus the local pack id.
	            						badgeManager.setItemSeen(4, "sticker_pack_" + localStickerPack.id, true);
	            					}
	            				}
	            			} catch (Exception e) {
	            				// do nothing
	            			}
	            		}
	            		
	            		// Set per page; a later failed page turns it back to false.
	            		response.setSucceeded(true);
	            	} else {
	            	
	            		Log.v(null, "Sync " + dataDbType + " response code: " + con.getResponseCode());
	            		
	            		// The first failed page re-authenticates and repeats the request, since
	            		// runAgain keeps its previous true value; a second failure stops paging.
	            		if (!secondAttempt) {
	            			authenticate();
	            			secondAttempt = true;
	            		} else {
	            			runAgain = false;
	            		}
	            		
	            		response.setSucceeded(false);
	            	}
	            	
	            	if (con != null) {
	            		con.disconnect();
	            	}
	            } catch (Exception e) {
	            	Log.v(null, "Error while syncing " + dataDbType + ": " + e.toString());
	            	
	        		// Exceptions share the failure budget with bad statuses: one
	        		// re-authentication, then stop.
	        		if (!secondAttempt) {
	        			authenticate();
	        			secondAttempt = true;
	        		} else {
	        			runAgain = false;
	        		}
	        		
	        		response.setSucceeded(false);
	            } finally {
					try {
						// is is still null when the status was not 200; the NullPointerException
						// is swallowed.
						is.close();
					} catch (Exception ignore) {
						// do nothing
					}
	            }
	        }
	        
            long t2 = System.currentTimeMillis();
    		Log.v(null, "Downloaded and stored " + (dataItems != null ? dataItems.size() : 0) + " " + dataDbType + " items in " + (t2 - t1) + " milliseconds");
    		Trace.s("Total new items from server for " + dataDbType + ": " + ((dataItems != null ? dataItems.size() : dataItems)));
            
    		// Insert/update all the items
    		if (dataItems != null && dataItems.size() > 0) {
	            // Rows are stored and the timestamp saved only when something was downloaded; the
	            // value saved is one past the newest updatedAt, for example 501 after 500.
	            database.addOrReplaceData(dataDbType, dataItems);
	            
	            // save in prefs we have updated DataItem at least once, so we know in the future it is safe to display items for this type
	            preferences.edit().putLong(dataDbType == SHARED_DATA ? SHARED_DATA_UPDATED_AT : USER_DATA_UPDATED_AT, updated_at + 1).commit();
	            
	            // update the in-memory user object
	            loadLocalSharedAndUserData();
	            
	    		// Broadcast only for the store that received rows; loadLocalSharedAndUserData has
	    		// already broadcast both actions.
	    		Intent updatedIntent = new Intent(dataDbType == SHARED_DATA ? ACTION_SHARED_DATA_UPDATED : ACTION_USER_DATA_UPDATED);
	    		LocalBroadcastManager.getInstance(context).sendBroadcast(updatedIntent);
    		}
        }
        
        // Cleared without the lock, after every path through the method.
        isSyncDataRequestInProgress = false;
        
        return response;
    }
    
    /**
     * Fetches one row by id from the store's URL; returns null on any non-200 status, I/O error or
     * parse error.
     */
    public DataItem getRemoteDataItem(final String dataDbType, final String itemId) {
    	String serverDataBaseUrl;
    	if (dataDbType == SHARED_DATA) {
    		serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
    	} else {
    		serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();
    	}
    	
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());
		
		// The id is a path segment; get() still appends the token as a query string.
		HttpURLConnection con = get(serverDataBaseUrl + "/" + itemId, params, headers);
		
		DataItem remoteDataItem = null;
		
		try {
			int code = con.getResponseCode();
			Trace.d(TAG, "GetRemoteDataItem response code " + code);
			if (con.getResponseCode() == 200) {
				// ok
				InputStream is = con.getInputStream();
				
				// Reading of the response
				ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
				byte[] buffer = new byte[1024 * 2];
				while (true) {
					final int len = is.read(buffer);
					if (len == -1)
						break;
					baos.write(buffer, 0, len);
				}
				
				// Closed only on success; an exception while reading skips this close.
				is.close();
				try {
					JSONObject jsonData = new JSONObject(new String(baos.toByteArray()));
					Trace.d(TAG, "The get remote data item " + jsonData);
					remoteDataItem = DataItem.createFromJson(jsonData);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		if (con != null) {
			con.disconnect();
		}
		return remoteDataItem;
    }
    
    /**
     * Marks the item as status 1 (new, not yet on the server), stores it, arms date reminders, and
     * puts it into the matching in-memory vector.
     */
    public void createDataItemLocally(final String dataDbType, final DataItem dataItem) {
        final Database dataBase = Database.getInstance(context);

        try {
            dataItem.status = 1;

            dataBase.addOrReplaceDataItem(dataDbType, dataItem);
            
            // Arms reminders only after the database write succeeded; if the write throws, the
            // catch below skips them.
            if (dataItem instanceof DateItem) {
                setAlarmsForDate((DateItem)dataItem);
            }
            
            if (dataItem instanceof DateItem) {
                Vector<DateItem> localData = User.getInstance(context).dateItems;

                // Locks the same vector that updateUserObjectDataItems locks, and the monitor is
                // reentrant, so the nested call below does not block.
                synchronized (localData) {
                    // indexOf uses the item class's equals; a match is replaced in place without
                    // re-sorting.
                    int index = localData.indexOf(dataItem);
                    if (index >= 0) {
                        localData.setElementAt((DateItem)dataItem, index);
                    } else {
                        // A new item is appended, then the whole list is re-sorted through
                        // updateUserObjectDataItems. A copy is passed because that method empties
                        // the vector before refilling it from the list.
                        localData.add((DateItem) dataItem);

                        // update the user object
                        updateUserObjectDataItems(new ArrayList<DateItem>(localData), null, null, null, null);
                    }
                }
            } else if (dataItem instanceof TodoItem) {
                Vector<TodoItem> localData = User.getInstance(context).todoItems;

                synchronized (localData) {
                    int index = localData.indexOf(dataItem);
                    if (index >= 0) {
                        localData.setElementAt((TodoItem)dataItem, index);
                    } else {
                        localData.add((TodoItem) dataItem);

                        // update the user object
                        updateUserObjectDataItems(null, new ArrayList<TodoItem>(localData), null, null, null);
                    }
                }
            } else if (dataItem instanceof TodoListItem) {
                Vector<TodoListItem> localData = User.getInstance(context).todoListItems;

                synchronized (localData) {
                    int index = localData.indexOf(dataItem);
                    if (index >= 0) {
                        localData.setElementAt((TodoListItem)dataItem, index);
                    } else {
                        localData.add((TodoListItem) dataItem);

                        // update the user object
                        updateUserObjectDataItems(null, null, new ArrayList<TodoListItem>(localData), null, null);
                    }
                }
            } else if (dataItem instanceof InAppPurchaseItem) {
                Vector<InAppPurchaseItem> localData = User.getInstance(context).inAppPurchaseItems;

                synchronized (localData) {
                    int index = localData.indexOf(dataItem);
                    if (index >= 0) {
                        localData.setElementAt((InAppPurchaseItem)dataItem, index);
                    } else {
                        localData.add((InAppPurchaseItem) dataItem);

                        // update the user object
                        updateUserObjectDataItems(null, null, null, new ArrayList<InAppPurchaseItem>(localData), null);
                    }
                }
            } else if (dataItem instanceof UnlockItem) {
                Vector<UnlockItem> localData = User.getInstance(context).unlockItems;

                synchronized (localData) {
                    int index = localData.indexOf(dataItem);
                    if (index >= 0) {
                        localData.setElementAt((UnlockItem)dataItem, index);
                    } else {
                        localData.add((UnlockItem) dataItem);

                        // update the user object
                        updateUserObjectDataItems(null, null, null, null, new ArrayList<UnlockItem>(localData));
                    }
                }
            }
            
            // Logged only after the in-memory step; an exception skips it and logs the error
            // instead.
            Log.v(null, "Creating new " + dataDbType + " item locally: " + dataItem.id);
        } catch (Exception e) {
            Log.v(null, "Error while storing the new " + dataDbType + " item locally: " + e.toString());
        }
    }
    
    /**
     * Stores locally and broadcasts first so the UI shows the item at once, then uploads just this
     * item rather than running a full sync.
     */
    public void createDataItem(final String dataDbType, final DataItem dataItem) {
    	createDataItemLocally(dataDbType, dataItem);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(dataDbType == SHARED_DATA ? ACTION_SHARED_DATA_UPDATED : ACTION_USER_DATA_UPDATED));
    	
    	uploadNewDataItem(dataDbType, dataItem);
    }

    public void updateDataItemLocally(final String dataDbType, final DataItem dataItem) {
    	ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    	dataItems.add(dataItem);
    	updateDataItemsLocally(dataDbType, dataItems);
    }
    
    /**
     * Stamps each item with the current user's UUID. New items (status 1) go through
     * createDataItemLocally; existing ones become status 3 and are written back. Reminders are
     * re-armed for date items.
     */
    public void updateDataItemsLocally(final String dataDbType, final List<? extends DataItem> dataItems) {
    	final Database dataBase = Database.getInstance(context);
        User user = User.getInstance(context);
        boolean conflictsDetected = false;
        
    	for (int i = 0; i < dataItems.size(); i++) {
    		DataItem dataItem = dataItems.get(i);
    		
	        dataItem.updatedBy = user.userUUID;
	
	        try {
	        	if (dataItem.status == 1) {
	        		// This is a new record, not in the server
	        		createDataItemLocally(dataDbType, dataItem);
	        	} else {
	        		// This is an existing record
	                dataItem.status = 3;
	                
	                // addOrReplaceDataItem reports a conflict through its return value; once true
	                // the flag stays true for the rest of the loop.
	                conflictsDetected |= dataBase.addOrReplaceDataItem(dataDbType, dataItem);
	            }
	        	
	        	if (dataItem instanceof DateItem) {
	        		setAlarmsForDate((DateItem) dataItem);
	        	}
	        	
	            // Because the flag is cumulative, every item after the first conflict logs the
	            // conflict message.
	            if (conflictsDetected) {
	            	Log.v(null, "Conflict has been detected while updating new " + dataDbType + " item locally: " + dataItem.id + ". A new item has been created.");
	            } else {
	                Log.v(null, "Updating new " + dataDbType + " item locally: " + dataItem.id);
	            }
	        } catch (Exception e) {
	            Log.v(null, "Error while storing the updated " + dataDbType + " item locally: " + e.toString());
	        }
    	}
    	
        // Reload the in-memory data once after the loop if a conflict was detected
        if (conflictsDetected) {
            // Reloads once after the loop rather than once per conflicting item.
            loadLocalSharedAndUserData();
        }
    }
    
    public void updateDataItem(final String dataDbType, final DataItem dataItem) {
    	ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    	dataItems.add(dataItem);
    	updateDataItems(dataDbType, dataItems);
    }
    
    /**
     * syncData returns null without uploading when any sync is already running.
     */
    public void updateDataItems(final String dataDbType, final List<? extends DataItem> dataItems) {
    	updateDataItemsLocally(dataDbType, dataItems);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(dataDbType == SHARED_DATA ? ACTION_SHARED_DATA_UPDATED : ACTION_USER_DATA_UPDATED));
    	
		syncData(dataDbType);
    }
    
    public void deleteDataItemLocally(final String dataDbType, final DataItem dataItem) {
    	ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    	dataItems.add(dataItem);
    	deleteDataItemsLocally(dataDbType, dataItems);
    }
    
    /**
     * Soft delete: status 4 is written so that syncData later sends a DELETE; the item leaves the
     * in-memory vector at once and date reminders are cancelled.
     */
    public void deleteDataItemsLocally(final String dataDbType, final List<? extends DataItem> dataItems) {
    	final Database dataBase = Database.getInstance(context);
        User user = User.getInstance(context);
        
    	for (int i = 0; i < dataItems.size(); i++) {
            try {
                DataItem dataItem = dataItems.get(i);
                
                dataItem.status = 4;

                dataBase.addOrReplaceDataItem(dataDbType, dataItem);
                
                if (dataItem instanceof DateItem) {
                    // removeElement uses equals, so an equal copy of the item is also removed.
                    user.dateItems.removeElement(dataItem);
                    
                    cancelAlarmsForDate((DateItem) dataItem);
                } else if (dataItem instanceof TodoItem) {
                    user.todoItems.removeElement(dataItem);
                } else if (dataItem instanceof TodoListItem) {
                    user.todoListItems.removeElement(dataItem);
                } else if (dataItem instanceof InAppPurchaseItem) {
                    user.inAppPurchaseItems.removeElement(dataItem);
                } else if (dataItem instanceof UnlockItem) {
                    user.unlockItems.removeElement(dataItem);
                }

                Log.v(null, "Deleting " + dataDbType + " item locally: " + dataItem.id);
            } catch (Exception e) {
                Log.v(null, "Error while deleting the " + dataDbType + " item locally: " + e.toString());
            }
    	}
    }
    
    public void deleteDataItem(final String dataDbType, final DataItem dataItem) {
    	ArrayList<DataItem> dataItems = new ArrayList<DataItem>();
    	dataItems.add(dataItem);
    	deleteDataItems(dataDbType, dataItems);
    }
    
    public void deleteDataItems(final String dataDbType, final List<? extends DataItem> dataItems) {
    	deleteDataItemsLocally(dataDbType, dataItems);
    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(dataDbType == SHARED_DATA ? ACTION_SHARED_DATA_UPDATED : ACTION_USER_DATA_UPDATED));
    	// syncData uploads the deletions unless another sync is already running, in which case it
    	// returns null.
    	syncData(dataDbType);
    }
    
    /**
     * POSTs a new row to the store root. A non-200 status or an exception re-authenticates once
     * and retries; the result is not written back to the database.
     */
    public JulietResponse uploadNewDataItem(final String dataDbType, final DataItem dataItem) {
        JulietResponse response = new JulietResponse();

        String serverDataBaseUrl;
        if (dataDbType == SHARED_DATA) {
            serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        } else {
            serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();
        }

        // A null URL is only logged; the request below then targets a malformed address and fails
        // like any other error.
        if (serverDataBaseUrl == null) {
            Log.v(null, "Error while uploading new " + dataDbType + " item. The server data base URL is null.");
        }

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", dataItem.id);
        params.put("type", dataItem.type);
        params.put("data", dataItem.getData());

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());

        boolean secondAttempt = false;
        boolean runAgain;

        do {
            runAgain = false;

            try {
                Log.v(null, "Uploading new " + dataDbType + " item: " + dataItem.id);

                // The same params map is reused on the retry; genericHTTPOperation puts in the
                // token again, so the fresh one is sent.
                HttpURLConnection con = genericHTTPOperation("POST", serverDataBaseUrl + "/", params, headers);
                
                int code = con.getResponseCode();

                Log.v(null, "Response code: " + code);

                if (code == 200) {
                	response.setSucceeded(true);
                }
                // We got an HTTP error: authenticate and retry once
                else if (!secondAttempt) {
                    authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }

                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                Log.v(null, "Error while uploading new generic data item: " + e.toString());
                if (!secondAttempt) {
                    authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }
            }
        } while (runAgain);

        return response;
    }
    
    /**
     * PUTs a changed row. It re-reads the row before each pass, so after a 409 the retry sends
     * whatever the database holds once the remote copy has been stored.
     */
    public JulietResponse uploadUpdatedDataItem(final String dataDbType, DataItem dataItem) {
        JulietResponse response = new JulietResponse();

        String serverDataBaseUrl;
        if (dataDbType == SHARED_DATA) {
            serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        } else {
            serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();
        }

        if (serverDataBaseUrl == null) {
            Log.v(null, "Error while uploading updated " + dataDbType + " item. The server data base URL is null.");
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());

        boolean runAgain = false;
        boolean secondAttempt = false;

        do {
            runAgain = false;

            try {
                dataItem = database.getDataItemById(dataDbType, dataItem.id);

                HashMap<String, String> params = new HashMap<String, String>();
                params.put("id", dataItem.id);
                params.put("type", dataItem.type);
                params.put("data", dataItem.getData());
                // updated_at is the local row's timestamp as read from the database.
                params.put("updated_at", "" + dataItem.updatedAt);

                Log.v(null, "Uploading updated " + dataDbType + " item: " + dataItem.id);

                // PUT to the item's own path; unlike DELETE, the form body with token and userID
                // is still written.
                HttpURLConnection con = genericHTTPOperation("PUT", serverDataBaseUrl + "/" + dataItem.id, params, headers);
                
                int code = con.getResponseCode();
                Log.v(null, "Response code: " + code);

                if (code == 200) {
                	response.setSucceeded(true);
                }
                // Deleted remotely or conflict; we need to clean up the local copy
                else if (code == 404 || code == 409 || code == 410) {
                    // 404 and 410 delete the local row. A 409 fetches the server copy, stores it,
                    // and retries once if the fetch returned something.
                    Log.v(null, "Issue has been detected while updating " + dataDbType + " item to the server: " + dataItem.id + (code == 409 ? ". Will be resolved in the next sync." : ". Item deleted remotely."));
                    DataItem remoteItem = null;
                    if (code != 409) {
                        Database.getInstance(context).deleteDataItem(dataDbType, dataItem);
                    } else {
                        // Store the remote version and retry once
                        remoteItem = getRemoteDataItem(dataDbType, dataItem.id);
                        if (remoteItem != null) {
                            database.addOrReplaceDataItem(dataDbType, remoteItem);
                            if (!secondAttempt) {
                                secondAttempt = true;
                                runAgain = true;
                            }
                        }
                    }
                    
                    // The data is the Integer status code, so callers can tell these outcomes from
                    // a plain failure.
                    response.setData(code);
                } else if (!secondAttempt) {
                    authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }

                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
                Log.v(null, "Error while uploading updated " + dataDbType + " item: " + e.toString());
                if (!secondAttempt) {
                    authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }
            }
        } while (runAgain);

        return response;
    }
    
    /**
     * DELETEs a row on the server with the local updated_at in the query string and only the
     * header-based auth. 404, 409 and 410 all remove the local row; other failures re-authenticate
     * and retry once.
     */
    public JulietResponse uploadDeletedDataItem(final String dataDbType, final DataItem dataItem) {
        JulietResponse response = new JulietResponse();

        String serverDataBaseUrl;
        if (dataDbType == SHARED_DATA) {
            serverDataBaseUrl = JulietConfig.getSharedDataBaseUrl();
        } else {
            serverDataBaseUrl = JulietConfig.getUserDataBaseUrl();
        }
        
        if (serverDataBaseUrl == null) {
            Log.v(null, "Error while uploading deleted " + dataDbType + " item. The server data base URL is null.");
        }
        
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-juliet-db-auth", JulietConfig.getDataBaseAuthToken());
        
        boolean runAgain = false;
        boolean secondAttempt = false;

        do {
        	runAgain = false;

            try {
                Log.v(null, "Deleting " + dataDbType + " item on the server: " + dataItem.id);
                
                // Example: id "x1" with updatedAt 500 sends DELETE to the store URL plus
                // "/x1?updated_at=500".
                HttpURLConnection con = genericHTTPOperation("DELETE", serverDataBaseUrl + "/" + dataItem.id + "?updated_at=" + dataItem.updatedAt, null, headers);
                
                int code = con.getResponseCode();
                Log.v(null, "Response code: " + code);

                if (code == 200) {
                	response.setSucceeded(true);
                } else if (code == 404 || code == 409 || code == 410) {
                	// Deleted remotely or conflict; we need to clean up the local copy
                	Log.v(null, "Issue has been detected while deleting " + dataDbType + " item on the server: " + dataItem.id + ". Delete local item.");
                    // All three statuses are treated the same: the server copy is gone or
                    // rejected, so the local row is dropped.
                    Database.getInstance(context).deleteDataItem(dataDbType, dataItem);
                    
                    response.setData(code);
                } else if (!secondAttempt) {
                	authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }

                if (con != null) {
                    con.disconnect();
                }
            } catch (Exception e) {
            	Log.v(null, "Error while deleting the " + dataDbType + " item on the server: " + e.toString());
                if (!secondAttempt) {
                	authenticate();
                    secondAttempt = true;
                    runAgain = true;
                }
            }
        } while (runAgain);
        
        return response;
    }

    /**
     * Replaces the User vectors for each list that is not null and leaves the others unchanged.
     * The passed lists are sorted in place, so callers see them reordered.
     */
    public void updateUserObjectDataItems(AbstractList<DateItem> dateItems, AbstractList<TodoItem> todoItems, AbstractList<TodoListItem> todoListItems, AbstractList<InAppPurchaseItem> inAppPurchaseItems, AbstractList<UnlockItem> unlockItems) {
        if (dateItems != null) {
            Collections.sort(dateItems, new Comparator<DateItem>() { 
                @Override
                public int compare(DateItem lhs, DateItem rhs) {
                    Date lhsStartDate = lhs.getStartDate();
                    Date rhsStartDate = rhs.getStartDate();
                    long lhsTime, rhsTime;
                    
                    // Dates without a start date get Long.MIN_VALUE and sort first; equal start
                    // times are then ordered by title when both titles exist.
                    lhsTime = lhsStartDate != null ? lhsStartDate.getTime() : Long.MIN_VALUE;
                    rhsTime = rhsStartDate != null ? rhsStartDate.getTime() : Long.MIN_VALUE;

                    if (lhsTime > rhsTime) {
                        return 1;
                    } else if (lhsTime < rhsTime) {
                        return -1;
                    } else {
                        if (lhs.getTitle(context) != null && rhs.getTitle(context) != null) {
                            return lhs.getTitle(context).compareTo(rhs.getTitle(context));
                        } else {
                            return 0;
                        }
                    }
                }
            });

            Vector<DateItem> userDateItems = User.getInstance(context).dateItems;
            
            // Cleared and refilled under the vector's own lock, so a reader holding that lock
            // never sees a half-filled list.
            synchronized (userDateItems) {
                userDateItems.removeAllElements();
                userDateItems.addAll(dateItems);
            }
        }

        if (todoItems != null) {
            Vector<TodoItem> userTodoItems = User.getInstance(context).todoItems;

            synchronized (userTodoItems) {
                userTodoItems.removeAllElements();
                userTodoItems.addAll(todoItems);
            }
        }

        if (todoListItems != null) {
            Collections.sort(todoListItems, new Comparator<TodoListItem>() { 
                @Override
                public int compare(TodoListItem lhs, TodoListItem rhs) {
                    long lhsTime = lhs.createdAt;
                    long rhsTime = rhs.createdAt;
                    
                    // A createdAt of -1 becomes Long.MAX_VALUE, so such lists sort last. Example:
                    // createdAt values 5, -1, 3 give the order 3, 5, -1.
                    if (lhsTime == -1) {
                    	lhsTime = Long.MAX_VALUE;
                    }
                    
                    if (rhsTime == -1) {
                    	rhsTime = Long.MAX_VALUE;
                    }

                    if (lhsTime > rhsTime) {
                        return 1;
                    } else if (lhsTime < rhsTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            
            Vector<TodoListItem> userTodoListItems = User.getInstance(context).todoListItems;

            synchronized (userTodoListItems) {
                userTodoListItems.removeAllElements();
                userTodoListItems.addAll(todoListItems);
            }
        }

        if (inAppPurchaseItems != null) {
            Vector<InAppPurchaseItem> userInAppPurchaseItems = User.getInstance(context).inAppPurchaseItems;

            synchronized (userInAppPurchaseItems) {
                userInAppPurchaseItems.removeAllElements();
                userInAppPurchaseItems.addAll(inAppPurchaseItems);
            }
        }
        
        if (unlockItems != null) {
            Collections.sort(unlockItems, new Comparator<UnlockItem>() { 
                @Override
                public int compare(UnlockItem lhs, UnlockItem rhs) {
                    long lhsTime = lhs.createdAt;
                    long rhsTime = rhs.createdAt;
                    
                    if (lhsTime == -1) {
                    	lhsTime = Long.MAX_VALUE;
                    }
                    
                    if (rhsTime == -1) {
                    	rhsTime = Long.MAX_VALUE;
                    }

                    if (lhsTime > rhsTime) {
                        return 1;
                    } else if (lhsTime < rhsTime) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            
            Vector<UnlockItem> userUnlockItems = User.getInstance(context).unlockItems;

            synchronized (userUnlockItems) {
                userUnlockItems.removeAllElements();
                userUnlockItems.addAll(unlockItems);
            }
        }

        // Both broadcasts are sent whichever lists changed.
        Intent sharedUpdatedIntent = new Intent(ACTION_SHARED_DATA_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(sharedUpdatedIntent);

        Intent userUpdatedIntent = new Intent(ACTION_USER_DATA_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(userUpdatedIntent);
    }
    
    /**
     * Cancels every possible reminder of the date, then schedules one alarm per reminder offset
     * that still lies in the future.
     */
    void setAlarmsForDate(DateItem dateItem) {
        int[] reminders = dateItem.reminders;

        // Stopping all the alarms first
        cancelAlarmsForDate(dateItem);
        
        // One calendar is reused; setTime resets it to the start date on each iteration.
        GregorianCalendar dateToBeRemembered = new GregorianCalendar();
        PendingIntent pendingIntent;
        
        if (reminders != null) {
            for (int i = 0; i < reminders.length; i++) {
                Date startDate = dateItem.getStartDate();
                if (startDate != null) {
                    // Each offset is subtracted in minutes. Example: a yearly date starting on
                    // some day, with reminder 60, rings at 09:00 that day; if that moment is
                    // already past, no alarm is set. The stored start date is used as is and is
                    // not moved to a later year.
                    dateToBeRemembered.setTime(startDate);
                    // Yearly dates are reminded relative to 10AM.
                    if ("year".equalsIgnoreCase(dateItem.repeat)) {
                    	dateToBeRemembered.set(Calendar.HOUR_OF_DAY, 10);
                    	dateToBeRemembered.set(Calendar.MINUTE, 0);
                    	dateToBeRemembered.set(Calendar.SECOND, 0);
                    }

                    // Processing the date
                    dateToBeRemembered.add(Calendar.MINUTE, (-1 * reminders[i]));

                    long currentTimestamp = System.currentTimeMillis();

                    // Setting the time if the time is in the future
                    if (dateToBeRemembered.getTimeInMillis() > currentTimestamp) {
                        Intent intentAlarm = new Intent("com.mivefen.juliet.action.DATE_REMINDER_ALARM");
                        // The data URI holds the item id and offset, so each reminder of each item
                        // is a distinct PendingIntent. The request code is 0, as in cancelAlarmsForDate.
                        intentAlarm.setData(Uri.parse("mivefen:///" + dateItem.id + "/" + String.valueOf(reminders[i])));
                        // Request code 0 and flags 0, the same as cancelAlarmsForDate uses, so
                        // cancellation finds the same PendingIntent. Setting an alarm again with
                        // an equal PendingIntent replaces the earlier one.
                        pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // RTC_WAKEUP wakes the device at the wall-clock time; on API level 19 and
                        // above the platform may deliver set() alarms inexactly.
                        alarmManager.set(AlarmManager.RTC_WAKEUP, dateToBeRemembered.getTimeInMillis(), pendingIntent);
                    }
                }
            }
        }
    }
    
    /**
     * Cancellation matches on the intent's action and data URI, so it walks the eight offsets
     * listed below; an offset outside this list would not be cancelled here.
     */
    private void cancelAlarmsForDate(DateItem dateItem) {
        // All possible values of the reminders, in minutes
        int[] reminders = new int[] {0, 60, 60*2, 60*24, 60*24*2, 60*24*7, 60*24*7*2, 60*24*30};
        PendingIntent pendingIntent;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        for (int i = 0; i < reminders.length; i++) {
            Intent intentAlarm = new Intent("com.mivefen.juliet.action.DATE_REMINDER_ALARM");
            intentAlarm.setData(Uri.parse("mivefen:///" + dateItem.id + "/" + String.valueOf(reminders[i])));
            // getBroadcast with flags 0 creates the PendingIntent when none exists; cancelling one
            // with no alarm set has no effect.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
            alarmManager.cancel(pendingIntent);
        }
    }
    
    /**
     * GET to the geocoding endpoint whose base passes through JulietConfig.server; no token is
     * added. Same three-attempt loop as get().
     */
    private HttpURLConnection getGeolocationURLConnection(double latitude, double longitude) {
		int attemptCount = 0;
		boolean tryAgain = false;

		HttpURLConnection connection = null;

		do {
			try {
				setUpSSL();
				
				// Coordinates use Java's double-to-string form. Example: 10.5 and -20.25 give
				// latlng=10.5,-20.25.
				URL url = new URL(JulietConfig.server("https://maps.googleapis.com") + "/maps/api/geocode/json?latlng=" + latitude + "," + longitude + "&sensor=false");
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("GET");
				// Forces the request inside the try, so network errors are retried here.
				connection.getResponseCode();
			} catch (Exception e) {
				Log.v(null, "Exception in get(): " + e.toString());
				
				tryAgain = true;
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		} while (++attemptCount < HTTPS_EXCEPTION_WORKAROUND_ATTEMPT_COUNT && tryAgain);
		
		return connection;
    }
    
    /**
     * Returns the raw geocoding JSON string as the response data on a 200; other statuses and I/O
     * errors leave the response unsuccessful.
     */
    public JulietResponse getGeolocationResponse(double latitude, double longitude) {
		JulietResponse response = new JulietResponse();

		try {
			HttpURLConnection con = getGeolocationURLConnection(latitude, longitude);
			switch (con.getResponseCode()) {
				case 200:
					// All okay
					Trace.d(TAG, "Basic geo get successful at lat:" + latitude + " and lon:" + longitude);
					InputStream is = con.getInputStream();
					// Reading of the response
					ByteArrayBuffer baf = new ByteArrayBuffer(1);
					int current = 0;
					try {
						while ((current = is.read()) != -1) {
							baf.append((byte) current);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							// do nothing
						}
					}
					response.setSucceeded(true);
					response.setData(new String(baf.toByteArray()));
					break;
				default:
					Trace.d(TAG, "The message response code is " + con.getResponseCode());
					break;
			}

			if (con != null) {
				con.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
    }
}
